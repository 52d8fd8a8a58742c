package eu.ixmero.trends;

import eu.ixmero.utils.AppIdentity;
import eu.ixmero.utils.AppVariant;

import org.joda.time.b_2;
import org.joda.time.f_2;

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
		b_2 startTime = stop != null ? new b_2(stop, f_2.a) : b_2.a(f_2.a);
		
		switch (this)
		{
			case EVERYTHING:
				return null;
			case LAST_24_HOURS:
				return startTime.a_(startTime.d().s().b(startTime.c(), 1)).c();
			case LAST_HOUR:
				return startTime.a_(startTime.d().l().b(startTime.c(), 1)).c();
			case LAST_3_MONTHS:
				return startTime.a(3).c();
			case LAST_6_MONTHS:
				return startTime.a(6).c();
			case LAST_MONTH:
				return startTime.a(1).c();
			case LAST_WEEK:
				return startTime.a_(startTime.d().w().b(startTime.c(), 1)).c();
			case LAST_YEAR:
				return startTime.a_(startTime.d().D().b(startTime.c(), 1)).c();
			default:
				return null;
		}
	}
}
