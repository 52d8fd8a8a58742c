/*
 * Lists the connection choices; fromString() returns null for a null or unknown name.
 */
package eu.ixmero.info.controllerinfo;

public enum ConnectionSelection {

	DIRECT,
	CLOUD,
	BOTH,
	SERIAL;

	public static ConnectionSelection fromString(String s){
		try{
			return valueOf(s);
		}catch(Exception e){
			return null;
		}
	}
		
}
