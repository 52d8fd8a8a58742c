package eu.ixmero.state;

import java.io.Serializable;
import java.util.Objects;

import eu.ixmero.utils.AppIdentity;
import eu.ixmero.utils.Log;

import org.apache.commons.lang3.ObjectUtils;

/**
 * Abstract value class that contains value of concrete type and state. 
 *
 * @param <T> Type of state
 */
public abstract class Value<T> implements Serializable, Cloneable {
	// ---------------------------------------------------------------------------------------------
	// Constants and variables
	// ---------------------------------------------------------------------------------------------
	private static final long serialVersionUID = -47716074001330615L;
	
	// ---------------------------------------------------------------------------------------------
	// Attributes
	// ---------------------------------------------------------------------------------------------
	/**
	 * NA constant
	 */
	public static final String NA = AppIdentity.notAvailableText();
	
	/**
	 * Internal state representation holding state value.
	 */
	protected T value;
	
	/**
	 * Internal state representation holding state.
	 */
	@SuppressWarnings("javadoc")
	protected Status status;
	
	/**
	 * Default constructor. None status set.
	 */
	public Value(){
		// The value stays null and the status is NONE, so isKnown() is false until a value is set.
		status = Status.NONE;
	}
	
	/**
	 * Value constructor. Known status is set.
	 * 
	 * @param value Value state
	 */
	public Value(final T value){
		this.value = value;
		this.status = Status.KNOWN;
	}
	
	// ---------------------------------------------------------------------------------------------
	// Methods
	// ---------------------------------------------------------------------------------------------
	/**
	 * Copies this object to the specific type
	 * 
	 * @return Copied object
	 */
	@SuppressWarnings("unchecked")
	public final Value<T> copy(){
		// super.clone() is shallow: the copy shares the same value object.
		try {
			return (Value<T>) super.clone();
		} catch (CloneNotSupportedException e) {
			Log.error(e);
			return null;
		} 
	}
	
	/*
	 * @see java.lang.Object#equals(java.lang.Object)
	 * 
	 * Note: equals here considers also status!
	 */
	@Override
	public boolean equals(final Object obj){
		// Values of different subclasses never compare equal, even LongValue and DecimalValue.
		// Status must match too, so KNOWN and NONE with the same content differ.
		if(!(obj instanceof Value))
			return false;
		
		@SuppressWarnings("unchecked")
		Value<T> v = (Value<T>)obj;
		
		// Check class and value and return result
		return this != null 
				&& v != null
				&& getClass() == v.getClass()
				&& v.status == status
				&& equalsValue(v.value);
	}
	
	/*
	 * @see java.lang.Object#hashCode()
	 * 
	 * Consistent with equals: considers status and value.
	 */
	@Override
	public int hashCode(){
		return Objects.hash(status, value);
	}
	
	/**
	 * Check for equality.
	 * @param other Other value to compare with
	 * @return True if the values are equal
	 */
	public final boolean equalsValue(final T other){
		return ObjectUtils.equals(this.value, other);
	}
	
	/**
	 * Updates state value. If new value is different (taking together status and value state), this method return true. 
	 * Otherwise false.
	 * 
	 * @param v Value to copy status and value from
	 * @return True if one of the value was different from current value. Otherwise false.
	 */
	public final boolean update(final Value<T> v){
		// Check new value 
		if (v == null)
			return false;
		
		// Check classes, allow long+decimal
		if (v.getClass() != this.getClass())
		{
			// LongValue and DecimalValue may update each other in either direction. Any other
			// class mismatch returns false and leaves this value unchanged.
			if (!((v instanceof DecimalValue) && (this instanceof LongValue)))
			{
				if (!((v instanceof LongValue) && (this instanceof DecimalValue)))
				 return false;
			}
		}
		
		// Both differences are taken before assignment; afterwards they would always compare
		// equal.
		final boolean statusDifferent = status != v.status;
		final boolean valueDifferent = !equalsValue(v.value);
		
		status = v.status;
		this.value = v.value;
		
		if(statusDifferent || valueDifferent)
			return true;
		
		return false;
	}
	
	/**
	 * Sets known value. If existing value is different from the new one, this method return true. 
	 * Otherwise false.  
	 * 
	 * @param v New value
	 * @return True if existing value is different from the new one, this method return true. Otherwise false.
	 */
	public final boolean setKnownValue(final T v){
		// Returns true whenever the previous status was not KNOWN, even if the value is unchanged,
		// e.g. NONE holding null set to null.
		final boolean valueNotKnown = !Status.KNOWN.equals(status);
		final boolean valueDifferent = !equalsValue(v);
		
		status = Status.KNOWN;
		this.value = v;
		
		if(valueNotKnown || valueDifferent)
			return true;
		
		return false;
	}
	
	@Override
	public String toString(){
		return value+" ("+status+")";
	}
	
	/**
	 * Gets concrete state.  
	 * 
	 * @return Concrete state value
	 */
	public final T getValue(){
		return value;
	}
	
	/**
	 * Gets current state status.
	 * 
	 * @return Current state status.
	 */
	public Status getStatus(){
		return status;
	}
	
	/**
	 * Sets state's status.
	 * 
	 * @param status New status
	 * @return True if status was changed. False otherwise
	 */
	public final boolean setStatus(Status status){
		// Compared before assigning; a null argument counts as a change.
		final boolean statusDifferent = !this.status.equals(status);
		this.status = status;
		return statusDifferent;
	}
	
	/**
	 * Checks whether this value is marked Known - value is set and status is Known (not Unavailable or None).
	 * @return True if value is set and status is Known
	 */
	public boolean isKnown(){
		// The base rule needs a non-null value. Several subclasses check the status only.
		return (value != null && this.status == Status.KNOWN);
	}

	/**
	 * Delegates to copy(), so a failed clone returns null instead of throwing.
	 */
	@Override
	public Object clone(){
		return copy();
	}
}
