/*
 * Names the two cloud kinds; fromString() returns null for a null or unknown name.
 */
package eu.ixmero.info.controllerinfo;

public enum CloudType {

	IXMERO,
	SIEMENS;

	public static CloudType fromString(String s){
		try{
			return valueOf(s);
		}catch(Exception e){
			return null;
		}
	}

}
