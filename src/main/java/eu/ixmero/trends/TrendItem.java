/*
 * Carries one trend sample as a mutable bean: a sequence number, a time in epoch milliseconds, a
 * state code and untyped value and status objects, each set through chainable setters that return
 * the same instance. Equality and hashing cover all five fields, but ordering uses only date and
 * then seq, so a sorted set treats two samples with the same date and seq as one even when their
 * values differ. Any field may be null; the ordering places a null date or seq before a set one.
 */
package eu.ixmero.trends;

import java.io.Serializable;

import org.joda.time.LocalDateTime;

/**
 * Custom trend item
 */
public class TrendItem implements Serializable, Comparable<TrendItem>
{
	private static final long serialVersionUID = -5160028441877286920L;
	
	
	private Integer seq;

	private Long      date;

	private Integer   state;

	private Object    value;

	private Object    status;

		
	
	
	public TrendItem()
	{
		super();
	}
	
	/**
	 * Shallow copy: value and status references are shared with the original, so mutating those
	 * objects shows through both.
	 */
	public final TrendItem copy()
	{
		TrendItem item = new TrendItem();
		
		item.seq = seq;
		item.date = date;
		item.state = state;
		item.value = value;
		item.status = status;
		
		return item;
	}
		
	public final Integer getSeq()
	{
		return seq;
	}
	
	public final TrendItem setSeq(Integer seq)
	{
		this.seq = seq;
		
		return this;
	}
	
	public final Long getDate()
	{
		return date;
	}
	
	public final TrendItem setDate(Long date)
	{
		this.date = date;
		
		return this;
	}
	
	public final Integer getState()
	{
		return state;
	}
	
	public final TrendItem setState(Integer state)
	{
		this.state = state;
		
		return this;
	}
	
	public final Object getValue()
	{
		return value;
	}
	
	public final TrendItem setValue(Object value)
	{
		this.value = value;
		
		return this;
	}
	
	public final Object getStatus()
	{
		return status;
	}
	
	public final TrendItem setStatus(Object status)
	{
		this.status = status;
		
		return this;
	}
	
	@Override
	public String toString()
	{
		// A null date prints as the current time, because Joda reads a null instant as now.
		return new StringBuilder("[").append(seq).append("] ").append(new LocalDateTime(date)).append(" : ").append(value).toString();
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
        
        TrendItem rhs = (TrendItem) obj;

        return new org.apache.commons.lang3.builder.EqualsBuilder()
                        .append(seq, rhs.seq)
                        .append(date, rhs.date)
                        .append(state, rhs.state)
                        .append(value, rhs.value)
                        .append(status, rhs.status)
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
        return new org.apache.commons.lang3.builder.HashCodeBuilder()
	            .append(seq)
	            .append(date)
	            .append(state)
	            .append(value)
	            .append(status)
	            .toHashCode();
    }
    
    @Override
    public int compareTo(TrendItem another)
    {
    	TrendItem lhs = this;
    	
    	// A null argument ranks below this item.
    	if (another == null) return 1;
    	
    	// build() returns an Integer, unboxed here; seq only matters when dates are equal.
    	return new org.apache.commons.lang3.builder.CompareToBuilder()
    			.append(lhs.date, another.date)
    			.append(lhs.seq, another.seq)
		    	.build();
    }
}
