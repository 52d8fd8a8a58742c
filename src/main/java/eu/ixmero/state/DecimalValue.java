package eu.ixmero.state;

import java.math.BigDecimal;

/**
 * Decimal value state.
 */
public final class DecimalValue extends Value<BigDecimal> {
	// ---------------------------------------------------------------------------------------------
	// Constants and variables
	// ---------------------------------------------------------------------------------------------
	private static final long serialVersionUID = 8983977873989153444L;
	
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
	public DecimalValue(final BigDecimal number){
		// The status is KNOWN even when number is null.
		super(number);
	}
	
	/**
	 * Number constructor. None status is set.
	 */
	public DecimalValue(){
		// Status stays NONE
	}
	
	/**
	 * Checks the status only, so a KNOWN DecimalValue holding null still reports known, unlike the
	 * base rule.
	 */
	@Override
	public final boolean isKnown(){
		if(status == Status.KNOWN)
			return true;
		
		return false;
	}
}
