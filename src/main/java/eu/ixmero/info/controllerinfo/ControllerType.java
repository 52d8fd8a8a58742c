/*
 * Lists the controller kinds; fromString() returns null for a null or unknown name.
 */
package eu.ixmero.info.controllerinfo;

public enum ControllerType {
	CLIMATIX,
	CLIMATIX_GENERIC,
	CLIMATIX_MODBUS;

	public static ControllerType fromString(String s){
		try{
			return valueOf(s);
		}catch(Exception e){
			return null;
		}
	}
		
}
