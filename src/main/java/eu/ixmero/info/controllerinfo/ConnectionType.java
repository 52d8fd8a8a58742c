/*
 * Names a single concrete connection; both converters return null instead of throwing on bad
 * input.
 */
package eu.ixmero.info.controllerinfo;

public enum ConnectionType {
	SERIAL,
	DIRECT,
	CLOUD;

	public static ConnectionType fromString(String s){
		try{
			return valueOf(s);
		}catch(Exception e){
			return null;
		}
	}

	/**
	 * BOTH maps to CLOUD. A null argument makes the switch throw, and the catch turns that into
	 * null.
	 */
	public static ConnectionType fromConnectionSelection(ConnectionSelection s){
		try{
			switch(s){
				case CLOUD:
					return CLOUD;
				case DIRECT:
					return DIRECT;
				case SERIAL:
					return SERIAL;
				case BOTH:
					return CLOUD;
			}
			return null;
		}catch(Exception e){
			return null;
		}
	}
}
