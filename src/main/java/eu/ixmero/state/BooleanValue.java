package eu.ixmero.state;

/**
 * Boolean value state.
 */
public final class BooleanValue extends Value<Boolean> {
	// ---------------------------------------------------------------------------------------------
	// Constants and variables
	// ---------------------------------------------------------------------------------------------
	private static final long serialVersionUID = -182165411956675074L;
	
	// ---------------------------------------------------------------------------------------------
	// Attributes
	// ---------------------------------------------------------------------------------------------
	// none
	
	// ---------------------------------------------------------------------------------------------
	// Methods
	// ---------------------------------------------------------------------------------------------
	/**
	 * Returns whether value is true or not. The value must be set and true. Other states are considered false.
	 * @return True if the value is set and true
	 */
	public final boolean isTrue(){
		// Ignores the status: null reads as false, while a stored true is returned even if the
		// status is not KNOWN.
		if(value != null)
			return value.booleanValue();
		return false;
	}
	
}
