package eu.ixmero.state;

/**
 * Long value state.
 */
public final class LongValue extends Value<Long> {
	// ---------------------------------------------------------------------------------------------
	// Constants and variables
	// ---------------------------------------------------------------------------------------------
	private static final long serialVersionUID = -2136841426385857259L;
	
	// ---------------------------------------------------------------------------------------------
	// Attributes
	// ---------------------------------------------------------------------------------------------
	// none
	
	// ---------------------------------------------------------------------------------------------
	// Methods
	// ---------------------------------------------------------------------------------------------
	
	/**
	 * Number constructor. Known status is set.
	 * @param number Number state
	 */
	public LongValue(final Long number){
		// The status is KNOWN even for null. isKnown() is not overridden here, so a KNOWN null
		// long still reports not known.
		super(number);
	}
	
	/**
	 * Number constructor. None status is set.
	 */
	public LongValue(){
		// No known status for long
	}
	
}
