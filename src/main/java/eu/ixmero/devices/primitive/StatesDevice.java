/*
 * Maps a device's numeric register value to a position in its list of state infos and back. Values
 * from Climatix JSON, generic and Modbus connections come in through the parser callbacks, are
 * turned into a Long (booleans become 1 or 0), and pass through setStateValue, which accepts a
 * null position only on automatable devices. Writes go the other way through setState and
 * setStatePosition, which first hand off to the setpoint device when one exists. Formatting,
 * tooltip and subtitle look up the state at the current position for its label, color or icon,
 * with device-wide fallbacks. Climatix reads also refresh a star-separated states spec taken from
 * the result description.
 */
package eu.ixmero.devices.primitive;

import eu.ixmero.climatix.connection.ActionResult;
import eu.ixmero.climatix.ClimatixJson;
import eu.ixmero.devices.StateUpdateMode;
import eu.ixmero.devices.interfaces.GenericParser;
import eu.ixmero.devices.interfaces.ModbusParser;
import eu.ixmero.devices.interfaces.NonGenericParser;
import eu.ixmero.devices.interfaces.StringComparator;
import eu.ixmero.devices.interfaces.StringSetter;
import eu.ixmero.devices.system.IntegerDevice;
import eu.ixmero.info.TopologyInfo;
import eu.ixmero.info.deviceinfo.DeviceInfo;
import eu.ixmero.info.deviceinfo.StateInfo;
import eu.ixmero.info.deviceinfo.StatesDeviceInfo;
import eu.ixmero.register.ValueBinding;
import eu.ixmero.state.LongValue;
import eu.ixmero.state.Status;
import eu.ixmero.state.Value;
import eu.ixmero.utils.Log;

import java.util.List;

import org.apache.commons.lang3.ObjectUtils;

/**
 * Base implementation for state-oriented devices.
 * 
 * <p>
 * Implements binding between presentation state type and its
 * numerical position in the device status register.
 * 
 * @param <StateType> Encapsulated state type
 */
public class StatesDevice<StateType extends StateInfo> extends IntegerDevice
	implements
	GenericParser,
	ModbusParser,
	NonGenericParser, StringComparator, StringSetter
{
	/**
	 * Last description seen in a Climatix JSON result; kept only to detect when it changes.
	 */
	private String statesSpec; //states in format like WINTER*SUMMER
	/**
	 * Pieces of statesSpec split on '*', e.g. WINTER*SUMMER gives [WINTER, SUMMER]; when the spec
	 * becomes null the previous pieces stay.
	 */
	protected String[] stateParts;
	
	public StatesDevice(StatesDeviceInfo<StateType> info)
	{
		super(info);
	}
	
	/**
	 * Returns state information for the current status register value.
	 */
	public StateType getCurrentState()
	{
		LongValue state = super.getIntegerState();
		// A position is looked up while the value is known, or under NO_CONNECTION so the last
		// value stays visible; any other case, or a null value, returns null.
		if (state.isKnown() || state.getStatus() == Status.NO_CONNECTION)
			if (state.getValue() != null)
				return getStatesDeviceInfo().getStateAtPosition(state.getValue());
		
		return null;
	}
	
	/**
	 * Return the numeric value of the status register.
	 */
	@Override
	public final LongValue getIntegerState()
	{
		return super.getIntegerState();
	}
	
	@SuppressWarnings("unchecked")
	public StatesDeviceInfo<StateType> getStatesDeviceInfo()
	{
		// Must use super: getDeviceInfo is overridden below to call this method, so calling it
		// here would recurse without end.
		return (StatesDeviceInfo<StateType>) super.getDeviceInfo();
	}

	/**
	 * Returns list of all associated states
	 */
	public List<StateType> getStates()
	{
		return getStatesDeviceInfo().getStates();
	}
	
	@Override
	public String formatState(Value<?> state)
	{
		// Same rule as the base class: an unknown value is still formatted when the status is
		// NO_CONNECTION.
		if (!state.isKnown() && state.getStatus() != Status.NO_CONNECTION)
			return Value.NA;
		
		Long value = ((LongValue)state).getValue();
		if (value == null)
		{
			// On automatable devices a null position is shown as Auto.
			if (getStatesDeviceInfo().isAutomatable())
				return "Auto";
			else
				return Value.NA;
		}
		// If the lookup finds no state info for the position, the text is NA.
		StateInfo stateInfo = getStatesDeviceInfo().getStateAtPosition(value);
		if (stateInfo != null)
			return stateInfo.getLabel();
		return Value.NA;
	}
	
	@Override
	public String getTooltip()
	{
		try
		{
			LongValue state = super.getIntegerState();
			// Unlike the subtitle, any unknown value, including one under NO_CONNECTION, falls
			// back to the device-wide color.
			if (!state.isKnown())
				return getStatesDeviceInfo().getColor();
			
			StateInfo stateInfo = getCurrentState();
			if (stateInfo != null)
				return stateInfo.getColor();
			else return getStatesDeviceInfo().getColor();
		}
		catch (Exception e)
		{
			// Any exception during the lookup is logged and null is returned instead of being
			// thrown.
			Log.error(e);
			return null;
		}
	}
	
	@Override
	public String getSubtitle()
	{
		try
		{
			LongValue state = super.getIntegerState();
			// Follows the formatState rule, so the last icon stays shown during a connection loss.
			if (!state.isKnown() && state.getStatus() != Status.NO_CONNECTION)
				return getStatesDeviceInfo().getIcon();
			
			StateInfo stateInfo = getCurrentState();
			if (stateInfo != null)
				return stateInfo.getIcon();
			else return getStatesDeviceInfo().getIcon();
		}
		catch (Exception e)
		{
			Log.error(e);
			return null;
		}
	}
	
	/**
	 * Writes the requested state position. A null position is written
	 * only if the device is automatable.
	 */
	public final void setStatePosition(Long pos)
	{
		// When read and write bindings differ, the write goes to the setpoint device and this
		// device's own bindings are not written.
		if (getSetpointDevice() != this)
		{
			getSetpointDevice().setState(pos);
			return;
		}
		
		// A null position is written only on automatable devices; otherwise it is logged and
		// nothing is sent.
		if (pos == null)
		{
			if (getStatesDeviceInfo().isAutomatable())
				super.setState((Long) null);
			else
				Log.error("Object is not automatable");
			return;
		}

		//Set position value for position parsing
		super.setState(pos);
	}
	
	/**
	 * Writes the position of the requested state; a null state
	 * requests the automatic mode.
	 */
	public void setState(StateType stateInfo)
	{
		if (getSetpointDevice() != this)
		{
			((StatesDevice<StateType>)getSetpointDevice()).setState(stateInfo);
			return;
		}
		
		// A null state stands for automatic mode and goes through the same automatable check.
		if (stateInfo == null)
		{
			setStatePosition(null);
			return;
		}
		
		// The state's index in the info's list is the value written; a negative index means the
		// state is not in the list and nothing is written.
		int position = getStatesDeviceInfo().getStatePosition(stateInfo);
		if (position < 0)
			Log.error("Unable to set value. Can't find according state info");
		else
			setStatePosition((long)position);
	}
	
	/**
	 * Every incoming value ends here; it returns whether the state changed, and a null on a
	 * non-automatable device turns the status to UNKNOWN instead.
	 */
	private boolean setStateValue(Long stateIndex)
	{
		if (stateIndex == null)
		{
			if (getStatesDeviceInfo().isAutomatable())
				return super.updateValue((Long) null);
			else
			{
				Log.error(getDisplayName() + ": Unable to set null state - not automatable");
				return reportConnectionState(Status.UNKNOWN);
			}
		}
		else
			return super.updateValue(stateIndex);
	}
	
	private boolean setNumericValue(Number value)
	{
		// longValue truncates, e.g. 2.7 becomes position 2.
		return setStateValue(value.longValue());
	}
	
	/**
	 * @param statesSpec map of states in format: OPEN*CLOSED*...
	 * @return true if info has changed
	 */
	protected final boolean updateStatesSpec(String statesSpec)
	{
		// Listeners get a CHANGE event only when the description really differs, so repeated reads
		// with the same spec stay quiet.
		if (!ObjectUtils.equals(this.statesSpec, statesSpec)) //dynamic device, keeps info fresh
		{
			this.statesSpec = statesSpec;
			if (statesSpec != null)
				stateParts = this.statesSpec.split("\\*");
			
			notifyListeners(StateUpdateMode.CHANGE);
			
			return true;
		}
		return false;
	}
	
	@Override
	public final void parseJson(ClimatixJson result)
	{
		// A null parsed value clears the position through the parent updateValue, not through the
		// automatable check in setStateValue.
		if (result.getParsedValue() == null)
			super.updateValue((Long) null);
		else
		{
			if (result.getParsedValue() instanceof Number)
			{
				// The spec is updated before the value, so when the value change is announced
				// stateParts already match.
				updateStatesSpec(result.getDescr()); //actualize device definition
				setNumericValue((Number) result.getParsedValue());
			}
			else
			{
				// A non-numeric result marks the state UNKNOWN rather than guessing a position.
				reportConnectionState(Status.UNKNOWN);
				if (loggingEnabled)
					Log.error(getDisplayName() + ": ClimatixJSON result is different type as Number: " + result.getParsedValue().getClass().getSimpleName());
			}
		}
	}
	
	@Override
	public final void parseWrite(Object rawValue, ClimatixJson result)
	{
		// Takes the value that was sent, not the content of the write result.
		if (rawValue == null)
			super.updateValue((Long) null);
		else
		{
			if (rawValue instanceof Number)
			{
				setNumericValue((Number) rawValue);
			}
			else
			{
				reportConnectionState(Status.UNKNOWN);
				if (loggingEnabled)
					Log.error(getStatesDeviceInfo().getName() + ": written raw value is type of " + rawValue.getClass() + " but needed Number or EnumStateInfo: " + rawValue.getClass().getSimpleName());
			}
		}
	}
	
	@Override
	public final void parseSimpleResult(ActionResult result)
	{
		// The response is non-null here: the generic listener in Device checks it before calling
		// this method.
		Object val = result.getResponse().getValue();
		if (val == null)
			super.updateValue((Long) null);
		else
		{
			if (val instanceof Number)
				setStateValue(((Number)val).longValue());
			else if (val instanceof Boolean)
				setNumericValue(((Boolean)val) ? 1 : 0);
			else
			{
				reportConnectionState(Status.UNKNOWN);
				if (loggingEnabled)
					Log.error(getDisplayName() + ": Simple result is different type as Number or Boolean: " + val.getClass().getSimpleName());
			}
		}
	}
	
	@Override
	public final void parseObject(Object obj)
	{
		// Handles the value passed to a generic write, with the same conversions as
		// parseSimpleResult.
		if (obj == null)
			super.updateValue((Long) null);
		else
		{
			if (obj instanceof Number)
			{
				setNumericValue((Number) obj);
			}
			else if (obj instanceof Boolean)
			{
				setNumericValue((Boolean)obj ? 1 : 0);
			}
			else
			{
				reportConnectionState(Status.UNKNOWN);
				if (loggingEnabled)
					Log.error(getDisplayName() + ": Written value is different type as Number, Boolean or EnumStateInfo: " + obj.getClass().getSimpleName());
			}
		}
	}

	@Override
	public final void parseModbusValue(ValueBinding binding)
	{
		// Modbus values carry no states description, so only the position is updated.
		setNumericValue(binding.getNumber());
	}

	@Override
	public final String valueToString(Long value)
	{
		Long val = value;
		// On automatable devices a null position is written as the literal text null; on other
		// devices it stays a Java null.
		if (val == null)
		{
			if (getStatesDeviceInfo().isAutomatable())
				return "null";
			else
				return null;
		}
		else
			return val.toString();
	}

	@Override
	public final boolean updateValue(Long value)
	{
		// Routes the inherited update path, e.g. Device.updateValue callers, through the
		// automatable check.
		return setStateValue(value);
	}

	@Override
	public final void setState(Long value)
	{
		// Every Long write, including those made by base-class code, passes the setpoint and
		// automatable checks.
		setStatePosition(value);
	}

	@Override
	public final Value getState()
	{
		// Base-class code such as reportConnectionState and applyState then works on the LongValue
		// that formatState casts to.
		return super.getIntegerState();
	}
	
	@Override
	public DeviceInfo getDeviceInfo()
	{
		// Base-class callers of getDeviceInfo get the typed states info.
		return getStatesDeviceInfo();
	}
	
	@Override
	public TopologyInfo getInfo()
	{
		return getStatesDeviceInfo();
	}
}
