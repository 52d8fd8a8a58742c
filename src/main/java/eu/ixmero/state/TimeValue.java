package eu.ixmero.state;

import org.apache.commons.lang3.ObjectUtils;
import org.joda.time.LocalTime;

import eu.ixmero.utils.DurationFormatter;

/**
 * Time value state.
 */
public final class TimeValue extends Value<LocalTime> {
	// ---------------------------------------------------------------------------------------------
	// Constants and variables
	// ---------------------------------------------------------------------------------------------
	/**
	 * Value that says that there is no time specified. This constant has a special case and should be checked after acquiring a value.
	 */
	public static final LocalTime ANY_TIME = DurationFormatter.toTime(Long.valueOf(0xffffffffL));
	private static final long serialVersionUID = 3360143799129422514L;
	
	// ---------------------------------------------------------------------------------------------
	// Attributes
	// ---------------------------------------------------------------------------------------------
	// none
	
	// ---------------------------------------------------------------------------------------------
	// Methods
	// ---------------------------------------------------------------------------------------------
	/**
	 * Return true if state has value ANY_TIME. This value has a special case and should be checked after acquiring a value.
	 * 
	 * @return True if the value equals ANY_TIME
	 */
	public final boolean isAnyTime(){
		// ANY_TIME is a valid value, so isKnown() can be true for it. Callers must test for it
		// separately.
		return ObjectUtils.equals(value, ANY_TIME);
	}
	
	@Override
	public final boolean isKnown(){
		// Checks the status only; a KNOWN value holding null or ANY_TIME counts as known.
		if(status == Status.KNOWN)
			return true;
		
		return false;
	}
	
	@Override
	public final String toString(){
		// ANY_TIME prints as ANY with its status instead of the raw time.
		if(isAnyTime())
			return "ANY ("+status+")";
		else
			return super.toString();
	}
	
	
}
