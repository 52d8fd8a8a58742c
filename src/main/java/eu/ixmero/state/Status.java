/*
 * Status carried by each Value; its constructors set NONE or KNOWN.
 */
package eu.ixmero.state;

/**
 * State status.
 */
public enum Status {
	NONE, 
	KNOWN, 
	UNKNOWN,
	NO_CONNECTION, 
	NOT_EXISTS, 
	UNAUTHORIZED
}
