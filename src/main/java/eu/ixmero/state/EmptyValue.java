/*
 * State with a Void payload, so only the status carries meaning: isKnown checks status alone and
 * toString prints only the status.
 */
package eu.ixmero.state;

/**
 * Empty value state.
 */
public class EmptyValue extends Value<Void> {
	// ---------------------------------------------------------------------------------------------
	// Constants and variables
	// ---------------------------------------------------------------------------------------------
	private static final long serialVersionUID = 34853495720387L;
	
	// ---------------------------------------------------------------------------------------------
	// Attributes
	// ---------------------------------------------------------------------------------------------
	// none
	
	// ---------------------------------------------------------------------------------------------
	// Methods
	// ---------------------------------------------------------------------------------------------
	
	@Override
	public boolean isKnown(){
		// A Void field can only hold null, so the base check for a non-null value would never
		// pass.
		if(this.status == Status.KNOWN)
			return true;
		
		return false;
	}
	
	@Override
	public String toString(){
		// A KNOWN state prints as "(KNOWN)".
		return "("+status+")";
	}
	
	
}
