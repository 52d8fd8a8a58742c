/*
 * Maps controller values to states and back, either by position in the states list or through the
 * stateParts array read with the states string. isPositionBased makes that choice in one place, so
 * the device switches mode as soon as a states string is known. findState and findValue translate
 * in the two directions. The current state, formatting, setting, getEnumValue and the string
 * conversions all go through them, and whatever they do not handle is left to StatesDevice.
 */
package eu.ixmero.devices.primitive;

import eu.ixmero.info.deviceinfo.EnumStateInfo;
import eu.ixmero.info.deviceinfo.StringBasedStatesDeviceInfo;
import eu.ixmero.state.LongValue;
import eu.ixmero.state.Status;
import eu.ixmero.state.Value;
import eu.ixmero.utils.Log;

import org.apache.commons.lang3.ObjectUtils;

/**
 * States device whose states are matched by their string read and write ids.
 * 
 * <p>
 * An order-based device reads and writes the position of the state in the states list. Otherwise
 * the controller value is an index into the states string read with it (stateParts), and the name
 * found there is matched with the read ids of the states; while no states string is known,
 * positions are used.
 * 
 * @param <S> Encapsulated state type
 */
public class StringBasedStatesDevice<S extends EnumStateInfo> extends StatesDevice<S>
{
	public StringBasedStatesDevice(StringBasedStatesDeviceInfo<S> info)
	{
		super(info);
	}
	
	@SuppressWarnings("unchecked")
	private StringBasedStatesDeviceInfo<S> getStringBasedInfo()
	{
		return (StringBasedStatesDeviceInfo<S>) getStatesDeviceInfo();
	}
	
	/**
	 * True when the controller value is the position of the state.
	 */
	private boolean isPositionBased()
	{
		// The order-based flag wins even when a states string is known.
		return getStringBasedInfo().isOrderBased() || stateParts == null;
	}
	
	/**
	 * Returns the state of a controller value, or null when none matches. Example: with the states
	 * string "WINTER*SUMMER", the value 1 gives the state whose read id is "SUMMER".
	 */
	private S findState(long value)
	{
		if (isPositionBased())
			return getStringBasedInfo().getStateAtPosition(value);
		
		// Example: with two parts, a value of 2 or -1 gives null; after this check the cast to int
		// cannot lose bits.
		if (value < 0 || value >= stateParts.length)
			return null;
		return getStringBasedInfo().findStateInfoAccordingToReadId(stateParts[(int) value]);
	}
	
	/**
	 * Returns the index of the state's write id in the states string, or null when it is not there.
	 */
	private Long findValue(S stateInfo)
	{
		// Only reached when a states string is known, since setState checks isPositionBased first.
		// The first matching part wins when write ids repeat.
		for (int i = 0; i < stateParts.length; i++)
		{
			if (ObjectUtils.equals(stateParts[i], stateInfo.getWriteId()))
				return (long) i;
		}
		return null;
	}
	
	@Override
	public S getCurrentState()
	{
		LongValue state = getIntegerState();
		// The last value is still mapped during NO_CONNECTION. A null value yields null.
		if (state.isKnown() || state.getStatus() == Status.NO_CONNECTION)
			if (state.getValue() != null)
				return findState(state.getValue());
		
		return null;
	}
	
	@Override
	public String formatState(Value<?> state)
	{
		// Positions, unknown states and the automatic mode are shown as StatesDevice shows them.
		if (isPositionBased() || (!state.isKnown() && state.getStatus() != Status.NO_CONNECTION) || ((LongValue) state).getValue() == null)
			return super.formatState(state);
		
		// A value whose part matches no read id gives NA.
		S stateInfo = findState(((LongValue) state).getValue());
		if (stateInfo != null)
			return stateInfo.getLabel();
		return Value.NA;
	}
	
	/**
	 * Writes the controller value of the state: its position, or the index of its write id in the
	 * states string. A null state requests the automatic mode.
	 */
	@Override
	public void setState(S stateInfo)
	{
		// Values for another setpoint device, the automatic mode and positions are all left to
		// StatesDevice.
		if (getSetpointDevice() != this || stateInfo == null || isPositionBased())
		{
			super.setState(stateInfo);
			return;
		}
		
		// Example: write id SUMMER in WINTER*SUMMER writes 1.
		Long value = findValue(stateInfo);
		if (value == null)
			Log.error("Unable to set value. Can't find write id " + stateInfo.getWriteId() + " in the states of " + getDisplayName());
		else
			setStatePosition(value);
	}
	
	/**
	 * Returns the state as the position of the current state in the states list, with the status of
	 * the controller value. A value without a matching state gives null.
	 */
	public final LongValue getEnumValue()
	{
		// Example: with the states list [SUMMER, WINTER] and the states string WINTER*SUMMER, the
		// value 0 finds WINTER and returns position 1.
		LongValue state = getIntegerState();
		if (isPositionBased() || state.getValue() == null)
			return state;
		
		S stateInfo = findState(state.getValue());
		Status status = state.getStatus();
		state.setKnownValue(stateInfo != null ? (long) getStringBasedInfo().getStatePosition(stateInfo) : null);
		// Restores the status of the controller value after setKnownValue, so that the returned
		// state keeps it.
		state.setStatus(status);
		return state;
	}
	
	/**
	 * Selects the state at this position of the states list.
	 */
	public final void setLongValue(long position)
	{
		// setState turns the state back into its index in the states string when positions are not
		// used.
		S stateInfo = getStringBasedInfo().getStateAtPosition(position);
		if (stateInfo == null)
			Log.error("Unable to set value. No state at position " + position + " of " + getDisplayName());
		else
			setState(stateInfo);
	}
	
	/**
	 * An order-based device compares the number with its position. Otherwise the text is compared
	 * with the read and write id of the current state.
	 */
	@Override
	public boolean isEqualTo(String value)
	{
		// Null or empty text is left to StatesDevice.
		if (getStringBasedInfo().isOrderBased() || value == null || value.isEmpty())
			return super.isEqualTo(value);
		
		// if value is state name of enum state
		S current = getCurrentState();
		// Either id matches, so SUMMER is found whether it is the read or the write name.
		return current != null && (value.equals(current.getReadId()) || value.equals(current.getWriteId()));
	}
	
	/**
	 * A device that is not order-based takes the write id of the state to select.
	 */
	@Override
	public void setFromString(String value)
	{
		if (getStringBasedInfo().isOrderBased() || value == null || value.isEmpty())
		{
			super.setFromString(value);
			return;
		}
		
		// A write id that matches no state is only logged, and nothing is written.
		S stateInfo = getStringBasedInfo().findStateInfoAccordingToWriteId(value);
		if (stateInfo == null)
			Log.warn("Unable to find state with write id " + value + " in " + getDisplayName());
		else
			setState(stateInfo);
	}
}
