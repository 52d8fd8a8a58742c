/*
 * Pairs a snapshot time in epoch milliseconds with an alarm start item, giving a key that sorted
 * sets order by time first and by item second. Equality, hashing and ordering use the same two
 * fields, so they agree. Instances built with a null item serve as range bounds: the comparison
 * ranks a null item below any real item at the same time, so a bound at time t precedes every
 * holder stamped t.
 */
package eu.ixmero.trends;

import java.io.Serializable;

import org.joda.time.LocalDateTime;

/**
 * Trend item for alarm start
 */
public class AlarmStartTrendHolderItem implements Serializable, Comparable<AlarmStartTrendHolderItem>
{
	private static final long serialVersionUID = -5160028441877286920L;
	
	private final long date;
	
	/**
	 * May be null, as in the range bounds built by TrendStore.
	 */
	private final AlarmStartTrendItem alarmTrendItem;

		
	
	
	public AlarmStartTrendHolderItem(long date, AlarmStartTrendItem alarmTrendItem)
	{
		super();
		this.date = date;
		this.alarmTrendItem = alarmTrendItem;
	}
		
		public final long getDate()
		{
			return date;
		}
		
		public final AlarmStartTrendItem getAlarmTrendItem()
		{
			return alarmTrendItem;
		}
	
	@Override
	public String toString()
	{
		return new StringBuilder("AlarmHolder: snapshot at ").append(new LocalDateTime(date)).append(" - ").append(alarmTrendItem).toString();
	}
	
	//	------------------------------------------------------------------------------------------------------	STANDARD OPERATIONS
	
	/*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#equals(java.lang.Object)
     */
	@Override
    public boolean equals(Object obj)
    {
        if (this == obj)
        {
            return true;
        }
        if (obj == null)
        {
            return false;
        }
        if (getClass() != obj.getClass())
        {
            return false;
        }
        
        AlarmStartTrendHolderItem rhs = (AlarmStartTrendHolderItem) obj;

        return new org.apache.commons.lang3.builder.EqualsBuilder()
                        .append(date, rhs.date)
                        .append(alarmTrendItem, rhs.alarmTrendItem)
                        .isEquals();
    }
	
	/*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode()
    {
        return new org.apache.commons.lang3.builder.HashCodeBuilder().append(date).append(alarmTrendItem).toHashCode();
    }
    
    @Override
    public int compareTo(AlarmStartTrendHolderItem another)
    {
    	AlarmStartTrendHolderItem lhs = this;
    	
    	// Example: (1000, null) against (1000, item) is negative because the builder ranks null
    	// lower; (999, item) against (1000, null) is negative on the date alone.
    	return new org.apache.commons.lang3.builder.CompareToBuilder().append(lhs.date, another.date)
    			      .append(lhs.alarmTrendItem, another.alarmTrendItem)
    			      .toComparison();
    }
	
}
