/*
 * Holds a date state and treats status alone as deciding whether it is known. toString prints a
 * date equal to a default-constructed ClimatixDate as ANY plus its status.
 */
package eu.ixmero.state;

import eu.ixmero.devices.hardware.calendar.ClimatixDate;

import org.apache.commons.lang3.ObjectUtils;

/**
 * Date value state.
 */
public final class DateValue extends Value<ClimatixDate> {
	// ---------------------------------------------------------------------------------------------
	// Constants and variables
	// ---------------------------------------------------------------------------------------------
	private static final long serialVersionUID = 3360143799129422514L;
	
	/**
	 * Default-constructed date, used only as the comparison target in toString.
	 */
	private static final ClimatixDate ANY_DATE = new ClimatixDate();
	
	// ---------------------------------------------------------------------------------------------
	// Attributes
	// ---------------------------------------------------------------------------------------------
	// none
	
	// ---------------------------------------------------------------------------------------------
	// Methods
	// ---------------------------------------------------------------------------------------------
	
	@Override
	public final boolean isKnown(){
		// A KNOWN status counts as known even with a null date, where the base class would return
		// false.
		if(this.status == Status.KNOWN)
			return true;
		
		return false;
	}

	@Override
	public final String toString(){
		// A null date never equals this non-null constant, so it prints through the base format,
		// e.g. "null (KNOWN)".
		if(ObjectUtils.equals(value, ANY_DATE))
			return "ANY ("+status+")";
		else
			return super.toString();
	}
	
	
}
