package eu.ixmero.trends;

import eu.ixmero.utils.AppIdentity;
import eu.ixmero.utils.AppVariant;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * <p>
 * <code>TrendsInterval</code>
 * </p>
 * 
 * Intervals for trends.
 * 
 */
public enum TrendsInterval
{
	LAST_HOUR, 
	LAST_24_HOURS, 
	LAST_WEEK, 
	LAST_MONTH, 
	LAST_3_MONTHS, 
	LAST_6_MONTHS, 
	LAST_YEAR,
	EVERYTHING;

	
	public static TrendsInterval[] values = AppIdentity.isAnyOf(new AppVariant[] {}) ? 
			new TrendsInterval[] {LAST_HOUR, LAST_24_HOURS, LAST_WEEK, LAST_MONTH} :
			TrendsInterval.values();

	
	//	------------------------------------------------------------------------------------------------------	HELPERS
	
	/**
	 * Compute start time of the interval ending at given stop time (or now)
	 * @param stop stop time in millis, or null for now
	 * @return start time in millis, or null for the whole history
	 */
	public final Long computeStart(Long stop)
	{
		DateTime startTime = stop != null ? new DateTime(stop, DateTimeZone.UTC) : DateTime.now(DateTimeZone.UTC);
		
		switch (this)
		{
			case EVERYTHING:
				return null;
			case LAST_24_HOURS:
				return startTime.withMillis(startTime.getChronology().days().subtract(startTime.getMillis(), 1)).getMillis();
			case LAST_HOUR:
				return startTime.withMillis(startTime.getChronology().hours().subtract(startTime.getMillis(), 1)).getMillis();
			case LAST_3_MONTHS:
				return startTime.minusMonths(3).getMillis();
			case LAST_6_MONTHS:
				return startTime.minusMonths(6).getMillis();
			case LAST_MONTH:
				return startTime.minusMonths(1).getMillis();
			case LAST_WEEK:
				return startTime.withMillis(startTime.getChronology().weeks().subtract(startTime.getMillis(), 1)).getMillis();
			case LAST_YEAR:
				return startTime.withMillis(startTime.getChronology().years().subtract(startTime.getMillis(), 1)).getMillis();
			default:
				return null;
		}
	}
}
