/*
 * Records the start of one alarm as an immutable value: its start time in epoch milliseconds, four
 * integer codes and a message, all copied from an Alarm at construction. Equality, hashing and
 * ordering run over the same six fields in the same order, so two items compare as zero exactly
 * when they are equal, and a sorted set keyed by them drops only true duplicates. TrendStore sorts
 * its alarm pairs through compareItems and looks up end times by these items in a navigable map,
 * which relies on that ordering.
 */
package eu.ixmero.trends;

import eu.ixmero.devices.hardware.alarm.Alarm;
import eu.ixmero.utils.DurationFormatter;

import java.io.Serializable;

import org.joda.time.LocalDateTime;

/**
 * Trend item for alarm start
 */
public class AlarmStartTrendItem implements Serializable, Comparable<AlarmStartTrendItem>
{
	private static final long serialVersionUID = -5263228462877386922L;
	
	protected final long dateStart;
	protected final int  objectType;
	protected final int  objectId;
	protected final int  eventMemberId;
	protected final int  alarmClass;
	protected final String message;

		
	private AlarmStartTrendItem(long dateStart, int objectType, int objectId, int eventMemberId, int alarmClass, String message)
	{
		super();
		this.dateStart = dateStart;
		this.objectType = objectType;
		this.objectId = objectId;
		this.eventMemberId = eventMemberId;
		this.alarmClass = alarmClass;
		this.message = message;
	}
	
	public AlarmStartTrendItem(Alarm alarm)
	{
		// Maps the alarm's getters onto fields: millis to dateStart, index to objectType, group id
		// to objectId, sub index to eventMemberId, class id to alarmClass, title to message.
		this(alarm.getMillis(), alarm.getIndex(), alarm.getGroupId(), alarm.getSubIndex(), alarm.getClassId(), alarm.getTitle());
	}
	
		public final long getDateStart()
		{
			return dateStart;
		}
	
	@Override
	public String toString()
	{
		return new StringBuilder("AlarmTrendItem: Start ")
			.append(new LocalDateTime(dateStart)).append(" ")
			.append(DurationFormatter.describe(objectType)).append(" ")
			.append(DurationFormatter.describeId(objectId)).append(" - EventMember ")
			.append(DurationFormatter.describe(eventMemberId)).append(" - Class ")
			.append(alarmClass).append(" - ")
			.append(message).toString();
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
        
        AlarmStartTrendItem rhs = (AlarmStartTrendItem) obj;

        return new org.apache.commons.lang3.builder.EqualsBuilder()
                        .append(dateStart, rhs.dateStart)
                        .append(objectType, rhs.objectType)
                        .append(objectId, rhs.objectId)
                        .append(eventMemberId, rhs.eventMemberId)
                        .append(alarmClass, rhs.alarmClass)
                        .append(message, rhs.message)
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
        return new org.apache.commons.lang3.builder.HashCodeBuilder().append(dateStart)
        				.append(objectType)
        				.append(objectId)
        				.append(eventMemberId)
        				.append(alarmClass)
        				.append(message)
        				.toHashCode();
    }
    
    public final int compareItems(AlarmStartTrendItem another)
    {
    	// A null argument ranks below this item, so non-null items sort after null.
    	if (another == null) return 1;
    	
    	AlarmStartTrendItem lhs = this;
    	
    	// Start time is the primary key; later fields only break ties, and a null message sorts
    	// before any non-null one.
    	return new org.apache.commons.lang3.builder.CompareToBuilder().append(lhs.dateStart, another.dateStart)
    				  .append(lhs.objectType, another.objectType)
    				  .append(lhs.objectId, another.objectId)
    				  .append(lhs.eventMemberId, another.eventMemberId)
    				  .append(lhs.alarmClass, another.alarmClass)
    				  .append(lhs.message, another.message)
    				  .toComparison();
    }

	@Override
	public int compareTo(AlarmStartTrendItem another)
	{
		// Delegates so the Comparable ordering and compareItems stay identical.
		return compareItems(another);
	}
	
}
