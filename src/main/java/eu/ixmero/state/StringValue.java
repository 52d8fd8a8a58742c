package eu.ixmero.state;

/**
 * String value state.
 */
public final class StringValue extends Value<String> {
	// ---------------------------------------------------------------------------------------------
	// Constants and variables
	// ---------------------------------------------------------------------------------------------
	private static final long serialVersionUID = -1753630682938764160L;
	
	// ---------------------------------------------------------------------------------------------
	// Attributes
	// ---------------------------------------------------------------------------------------------
	// none
	
	// ---------------------------------------------------------------------------------------------
	// Methods
	// ---------------------------------------------------------------------------------------------
	/**
	 * None known status constructor
	 */
	public StringValue(){
		
	}
	
	/**
	 * String value constructor. Known status is set.
	 * @param text String state
	 */
	public StringValue(final String text){
		// A null text still sets KNOWN, but the inherited isKnown() then reports false because the
		// value is null.
		super(text);
	}
	
}
