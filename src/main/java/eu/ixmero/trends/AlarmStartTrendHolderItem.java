package eu.ixmero.trends;

import java.io.Serializable;

import org.joda.time.m;

/**
 * Trend item for alarm start
 */
public class AlarmStartTrendHolderItem implements Serializable, Comparable<AlarmStartTrendHolderItem>
{
	private static final long serialVersionUID = -5160028441877286920L;
	
	private final long date;
	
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
		return new StringBuilder("AlarmHolder: snapshot at ").append(new m(date)).append(" - ").append(alarmTrendItem).toString();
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

        return new org.apache.commons.lang3.a.b_2()
                        .a(date, rhs.date)
                        .a(alarmTrendItem, rhs.alarmTrendItem)
                        .a();
    }
	
	/*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode()
    {
        return new org.apache.commons.lang3.a.c().a(date).a(alarmTrendItem).a();
    }
    
    @Override
    public int compareTo(AlarmStartTrendHolderItem another)
    {
    	AlarmStartTrendHolderItem lhs = this;
    	
    	return new org.apache.commons.lang3.a.a_2().a(lhs.date, another.date)
    			      .a(lhs.alarmTrendItem, another.alarmTrendItem)
    			      .a();
    }
	
}
