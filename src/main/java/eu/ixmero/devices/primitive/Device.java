package eu.ixmero.devices.primitive;

import eu.ixmero.context.GlobalContext;
import eu.ixmero.controller.Controller;
import eu.ixmero.controller.ControllerRegistry;
import eu.ixmero.controller.climatix.DelegatingController;
import eu.ixmero.controller.climatix.MemberErrorCode;
import eu.ixmero.climatix.connection.ActionResult;
import eu.ixmero.climatix.connection.SerialController;
import eu.ixmero.action.dispatch.ActionDispatcher;
import eu.ixmero.action.dispatch.ActionListener;
import eu.ixmero.action.dispatch.GenericMemberDatabase;
import eu.ixmero.climatix.ClimatixJson;
import eu.ixmero.database.ActionHandle;
import eu.ixmero.database.MemberDatabase;
import eu.ixmero.devices.DeviceFactory;
import eu.ixmero.devices.DeviceGroup;
import eu.ixmero.devices.DeviceStatus;
import eu.ixmero.devices.StateUpdateMode;
import eu.ixmero.devices.TopologyItem;
import eu.ixmero.devices.hardware.scheduler.Scheduler;
import eu.ixmero.devices.interfaces.GenericParser;
import eu.ixmero.devices.interfaces.ModbusParser;
import eu.ixmero.devices.interfaces.NonGenericParser;
import eu.ixmero.generic.Observable;
import eu.ixmero.info.TopologyInfo;
import eu.ixmero.info.controllerinfo.ControllerType;
import eu.ixmero.info.deviceinfo.DeviceInfo;
import eu.ixmero.register.ValueBinding;
import eu.ixmero.state.Status;
import eu.ixmero.state.Value;
import eu.ixmero.localization.Translator;
import eu.ixmero.utils.Log;

import java.util.Collection;
import java.util.Set;

import org.apache.commons.lang3.ObjectUtils;

/**
 * An item that is meant to be read/written.
 */
public abstract class Device<T> extends TopologyItem
{
	/**
	 * Current measured state. getState hands out copies, so changes reach it only through
	 * applyState.
	 */
	protected Value<T> state;
	protected DeviceStatus status = DeviceStatus.OK;
	
	/**
	 * Only one of the three subscriptions can be set, because each needs a different controller
	 * type.
	 */
	private ActionHandle readSubscription;
	private ActionDispatcher genericReadSubscription;
	private ValueBinding modbusSubscription;
	
	//separate device for the setpoint, created when read and write bindings differ
	private Device<T> setpointDevice;
	
	//resolved once and cached
	private Controller controller;
	
	private eu.ixmero.database.ActionListener climatixListener;
	
	private ActionListener genericListener;
	
	private eu.ixmero.generic.ObservableBase.ChangeListener modbusListener;
	
	//AutoLog for development
	protected boolean loggingEnabled = GlobalContext.isDebug();
	
	/**
	 * When true, every read is forced as if a new state were expected. It is propagated to the
	 * setpoint device.
	 */
	private boolean forceWrite;
	
	private long lastUpdateMillis;
	
	/**
	 * Counts consecutive NO_CONNECTION reports. Any other status resets it.
	 */
	protected int readErrorCount = 0;

	protected Device(DeviceInfo info)
	{
		super(info);
		// Resolved before the bindings below, because each binding branch is chosen by the
		// controller type.
		controller = getController();
		
		// Binary devices get no bindings and no setpoint device, and their setpoint flag is left
		// untouched.
		if (this instanceof BinaryDevice) //binary devices skip the bindings below
			return;
		
		//Attach only supported connection
		if (this instanceof NonGenericParser && //if implements interface for climatix
			controller != null &&
			controller.getInfo().getType() == ControllerType.CLIMATIX &&
			info.getReadBinding() != null &&
			info.getReadBinding().supports(getControllerType())) //Climatix binding exists
		{
			// Obtained from MemberDatabase per controller and member. dispose removes only this
			// device's listener from it.
			readSubscription = MemberDatabase.getOrCreate(controller, info.getReadBinding().getJsonId());
			climatixListener = new eu.ixmero.database.ActionListener()
			{
				@Override
				public final void onReadStarted()
				{
					setStatus(DeviceStatus.READING);
				}

				@Override
				public final void onReadCompleted(ClimatixJson result)
				{
					if (result == null)
						Log.error("Result null");
					else if (result.isError())
					{
						if (loggingEnabled)
						{
							if (result.getState() != MemberErrorCode.CANCELLED)
								Log.error("Error JSON state: " + result.getState() + " for " + Device.this.getClass().getSimpleName() + " device " + Device.this.getDisplayName() + " " + Device.this.getUid());
						}
						
						// Maps member error codes to a state status. CANCELLED is neither logged
						// nor reported.
						switch (result.getState())
						{
						case TIMEOUT:
							reportConnectionState(Status.NO_CONNECTION);
							break;
						case NULL_STATE:
						case OBJECT_ID_DOESNT_EXIST:
							reportConnectionState(Status.NOT_EXISTS);
							break;
						case UNAUTHORIZED:
							reportConnectionState(Status.UNAUTHORIZED);
							break;
						case CANCELLED: break;
						default:
							reportConnectionState(Status.UNKNOWN);
							break;
						}
					}
					else
						((NonGenericParser)Device.this).parseJson(result);
				}

				@Override
				public final void onWriteStarted()
				{
					setStatus(DeviceStatus.WRITING);
				}

				// Mirrors the read handler, but a successful write is parsed with parseWrite from
				// the value that was sent.
				@Override
				public final void onWriteCompleted(String name, Object value, ClimatixJson result)
				{
					if (result == null)
						Log.error("Result null");
					else if (result.isError())
					{
						if (loggingEnabled)
						{
							if (result.getState() != MemberErrorCode.CANCELLED)
								Log.error("Error JSON state: " + result.getState() + " for " + Device.this.getClass().getSimpleName() + " device " + Device.this.getDisplayName() + " " + Device.this.getUid());
						}
						
						switch (result.getState())
						{
						case TIMEOUT:
							reportConnectionState(Status.NO_CONNECTION);
							break;
						case NULL_STATE:
						case OBJECT_ID_DOESNT_EXIST:
							reportConnectionState(Status.NOT_EXISTS);
							break;
						case UNAUTHORIZED:
							reportConnectionState(Status.UNAUTHORIZED);
							break;
						case CANCELLED: break;
						default:
							reportConnectionState(Status.UNKNOWN);
							break;
						}
					}
					else
						((NonGenericParser)Device.this).parseWrite(value, result);
				}
			};
			readSubscription.addListener(climatixListener);
		}
		
		
		// The instanceof tests also rule out a null controller.
		if (this instanceof GenericParser && //if implements interface for generic climatix
			(controller instanceof DelegatingController || controller instanceof SerialController) &&
			controller.getInfo().getType() == ControllerType.CLIMATIX_GENERIC &&
			info.getReadBinding() != null &&
			info.getReadBinding().supports(getControllerType())) //Climatix binding exists
		{
			genericReadSubscription = GenericMemberDatabase.obtain(controller, info.getReadBinding().getGenericJsonId());
			genericListener = new ActionListener()
			{
				@Override
				public void beforeRead()
				{
					setStatus(DeviceStatus.READING);
				}
				
				@Override
				public void afterRead(ActionResult result)
				{
					// Errors arrive at two levels: a transport error on the result, then a state
					// on the response. Only a SUCCESS response reaches the parser.
					if (result == null)
						Log.error("Result null");
					else if (result.isError())
					{
						if (loggingEnabled)
							Log.error("Generic JSON error: " + result.getError() + " for " + Device.this.getClass().getSimpleName() + " device " + Device.this.getDisplayName() + " " + Device.this.getUid());
						
						switch (result.getError())
						{
						case TIMEOUT:
							reportConnectionState(Status.NO_CONNECTION);
							break;
						case NO_OR_WRONG_PIN:
						case UNAUTHORIZED:
							reportConnectionState(Status.UNAUTHORIZED);
							break;
						case CANCELLED: break;
						default:
							reportConnectionState(Status.UNKNOWN);
							break;
						}
					}
					else
					{
						if (result.getResponse() == null)
							Log.error("Incorrect result: response null");
						else if (result.getResponse().getState() != MemberErrorCode.SUCCESS)
						{
							if (loggingEnabled)
								Log.error("Generic error JSON state: " + result.getResponse().getState() + " for " + Device.this.getClass().getSimpleName() + " device " + Device.this.getDisplayName() + " " + Device.this.getUid());
							
							// Any non-success response state other than OBJECT_ID_DOESNT_EXIST is
							// reported as UNKNOWN.
							reportConnectionState(result.getResponse().getState() == MemberErrorCode.OBJECT_ID_DOESNT_EXIST ? Status.NOT_EXISTS : Status.UNKNOWN);
						}
						else
							((GenericParser)Device.this).parseSimpleResult(result);
					}
				}
				
				@Override
				public void beforeWrite()
				{
					setStatus(DeviceStatus.WRITING);
				}
				
				// On a successful write the value that was sent is parsed, not the response.
				@Override
				public void afterWrite(String genericId, Object value, ActionResult result)
				{
					if (result == null)
						Log.error("Result null");
					else if (result.isError())
					{
						if (loggingEnabled)
							Log.error("Generic JSON error: " + result.getError() + " for " + Device.this.getClass().getSimpleName() + " device " + Device.this.getDisplayName() + " " + Device.this.getUid());
						
						switch (result.getError())
						{
						case TIMEOUT:
							reportConnectionState(Status.NO_CONNECTION);
							break;
						case NO_OR_WRONG_PIN:
						case UNAUTHORIZED:
							reportConnectionState(Status.UNAUTHORIZED);
							break;
						case CANCELLED: break;
						default:
							reportConnectionState(Status.UNKNOWN);
							break;
						}
					}
					else
					{
						if (result.getResponse() == null)
							Log.error("Incorrect result: response null");
						else if (result.getResponse().getState() != MemberErrorCode.SUCCESS)
						{
							if (loggingEnabled)
								Log.error("Generic error JSON state: " + result.getResponse().getState() + " for " + Device.this.getClass().getSimpleName() + " device " + Device.this.getDisplayName() + " " + Device.this.getUid());
							
							reportConnectionState(result.getResponse().getState() == MemberErrorCode.OBJECT_ID_DOESNT_EXIST ? Status.NOT_EXISTS : Status.UNKNOWN);
						}
						else
							((GenericParser)Device.this).parseObject(value);
					}
				}
			};
			genericReadSubscription.addListener(genericListener);
		}
		
		if (this instanceof ModbusParser && //if implements interface for climatix modbus
			controller != null &&
			controller.getInfo().getType() == ControllerType.CLIMATIX_MODBUS)
		{
			// Built from the controller id and the read binding. Every notification reparses the
			// whole binding.
			modbusSubscription = new ValueBinding(info.getControllerId(), info.getReadBinding());
			modbusListener = (observable) -> ((ModbusParser)this).parseModbusValue(modbusSubscription);
			modbusSubscription.addListener(modbusListener);
		}
		
		// A separate setpoint device is needed only when read and write bindings both exist, both
		// support this controller type and differ.
		if (getDeviceInfo().isCheckedReadonly() || //if checkedreadonly - we don't need setpoint device
			controller == null || //if no controller then we can't read/write 
			getDeviceInfo().getReadBinding() == null || getDeviceInfo().getWriteBinding() == null || //if missing read or write action
			!getDeviceInfo().getReadBinding().supports(getControllerType()) || //doesn't support required controller type
			!getDeviceInfo().getWriteBinding().supports(getControllerType()) || //doesn't support required controller type
			getDeviceInfo().getReadBinding().matches(getControllerType(), getDeviceInfo().getWriteBinding())) //read and write are same
		{//we don't need setpoint device
			if (setpointDevice != null)
			{
				setpointDevice.dispose();
				setpointDevice = null;
			}
		}
		else
		{
			//we need setpoint device
			DeviceInfo setpointInfo = (DeviceInfo) getDeviceInfo().makeCopy();
			// The copy gets a distinct name and the setpoint flag.
			setpointInfo.setName(getDeviceInfo().getName() + " - setpoint");
			setpointInfo.makeAsSetpoint(true);
			
			setpointDevice = (Device<T>) DeviceFactory.create(setpointInfo);
			if (setpointDevice != null)
			{
				// A setpoint change rereads the main device, but only once GlobalContext reports
				// ready.
				setpointDevice.addListener(false, StateUpdateMode.CHANGE, () ->
				{
					if (GlobalContext.getReady()) //only once the application is ready
						sendState(true, false);
				});
			}
		}
		
		// Covers both the no-setpoint branch and a factory create that returned null.
		if (setpointDevice == null)
			getDeviceInfo().makeAsSetpoint(false);
	}
	
	/**
	 * Returns Device that contains GUI setpoint options
	 */
	@SuppressWarnings("unchecked")
	public final <K extends Device<T>> K getSetpointDevice()
	{
		// Returns this when there is no separate setpoint, so callers test getSetpointDevice() !=
		// this.
		if (setpointDevice == null)
			return (K) this;
		return (K) setpointDevice;
	}
	
	@Override
	protected void attach(DeviceGroup tree)
	{
		super.attach(tree);
		// The setpoint device joins the same tree as its main device.
		if (getSetpointDevice() != this)
			setpointDevice.attach(tree);
	}
	
	/**
	 * Returns information data
	 */
	public DeviceInfo getDeviceInfo()
	{
		return (DeviceInfo) super.getInfo();
	}
	
	public void setForceWrite(boolean forceWrite)
	{
		this.forceWrite = forceWrite;
		if (setpointDevice != null)
			setpointDevice.setForceWrite(forceWrite);
	}
	
	/**
	 * Checkedreadonly is always enabled
	 */
	@Override
	public boolean isEnabled()
	{
		// Checked-readonly devices count as enabled regardless of the inherited flag.
		return getDeviceInfo().isCheckedReadonly() || super.isEnabled();
	}

	@Override
	public void refreshVisibility()
	{
		super.refreshVisibility();
		if (setpointDevice != null)
			setpointDevice.refreshVisibility();
	}

	/**
	 * Returns a copy of the measured state
	 */
	public Value<T> getState()
	{
		if (state == null)
			return null;
		// A copy lets callers edit the result, for example setStatus followed by applyState,
		// without touching the stored state.
		return state.copy();
	}
	
	/**
	 * Sets the new value to a controller. The new state variable is updated and listeners are notified
	 * only when/if the value is actually read, not write. 
	 * If this device is checkedreadonly, the call is ignored.
	 * @param value
	 */
	public void setState(T value)
	{
		if (getDeviceInfo().isCheckedReadonly())
			return;
		
		// With a separate setpoint the write goes to the setpoint device, and the main device is
		// then reread immediately.
		if (setpointDevice != null)
		{
			setpointDevice.setState(value);
			sendState(true, false); //additionally send state after writing setpoint
		}
		else
		{
			if (loggingEnabled)
				Log.debug("Setting new state value for " + getDisplayName() + " (" + getUid() + "): " + getState() + " [" + formatState(getState()) + "] -> " + value);
			
			// Writes go to whichever binding is attached. The stored state changes only when a
			// result arrives.
			if (readSubscription != null)
				readSubscription.write(valueToString(value), value);
			
			if (genericReadSubscription != null)
				genericReadSubscription.write(valueToString(value), value);
			
			if (modbusSubscription != null)
				modbusSubscription.setValue(value);
		}
	}
	
	/**
	 * Reports device connection state. If the state is NO_CONNECTION and the device was
	 * never read/written (NONE state), the status stays NONE.
	 * Otherwise, if the request count >2 the NO_CONNECTION is accepted.
	 */
	public boolean reportConnectionState(Status status)
	{
		boolean changed = false;
		Value value = getState();
		
		//skip reported state if device is not yet been initialized and new state is NO_CONNECTION
		if (status == Status.NO_CONNECTION &&
			value.getStatus() == Status.NONE)
			status = Status.NONE;
		
		//we don't put the device immediately to NO_CONNECTION
		if (status != Status.NO_CONNECTION)
			readErrorCount = 0;
		else
			readErrorCount += 1;
		
		// Example: three TIMEOUTs in a row give counts 1, 2 and 3, and only the third sets
		// NO_CONNECTION. An ignored report still calls applyState, so listeners get ALWAYS and
		// DeviceStatus returns to OK.
		if (status != Status.NO_CONNECTION || //received new status different from NO_CONNECTION
			readErrorCount > 2) //or counter is greater than 2
		{ //then set new status. Otherwise, just ignore NO_CONNECTION status until reading is fixed or counter is greater than 2 
			value.setStatus(status);
			changed = applyState(value);
		}
		else //ignore new state and update changes according to old state
			changed = applyState(value);
		
		return changed;
	}
	
	/**
	 * Sets only state status. The NO_CONNECTION status may be overriden to NONE if device was
	 * never read/written before. <br>
	 * The difference between setConnectionState and {@link #reportConnectionState(Status)} is that
	 * {@link #reportConnectionState(Status)} tolerates a few NO_CONNECTION reports before finally setting connection state.
	 */
	public boolean setConnectionState(Status status)
	{
		// Unlike reportConnectionState, this applies NO_CONNECTION at once and also propagates to
		// the setpoint device.
		boolean changed;
		Value value = getState();
		
		//skip reported state if device is not yet been initialized and new state is NO_CONNECTION
		if (status == Status.NO_CONNECTION &&
			value.getStatus() == Status.NONE)
			status = Status.NONE;
		
		//put final device state
		value.setStatus(status);
		changed = applyState(value);
		// The result is true if either device changed.
		if (setpointDevice != null && setpointDevice != this) //propagate state to setpoint device
			changed |= setpointDevice.setConnectionState(status);
		
		return changed;
	}
	
	/**
	 * Changes device state of refreshing.
	 * @param newStatus new device state
	 * @return true if the state has been changed
	 */
	public final boolean setStatus(DeviceStatus newStatus)
	{
		// A null status is ignored and reports no change.
		if (newStatus == null)
			return false;
		
		if (status != newStatus)
		{
			status = newStatus;
			return true;
		}
		return false;
	}
	
	/**
	 * Method for fetching device request state (no status information is included)
	 */
	public final DeviceStatus getStatus()
	{
		return status;
	}
	
	/**
	 * Always clears READING/WRITING first. CHANGE listeners are notified on a change, otherwise
	 * ALWAYS listeners, so every non-null call notifies someone.
	 */
	protected final boolean applyState(Value<T> newState)
	{
		setStatus(DeviceStatus.OK);
		boolean changed = false;
		if (newState != null)
		{
			//detect change
			Value oldState = getState();
			changed = state.update(newState); //check if value or status changed
			// For analog devices, a raw change whose old and new formatted texts pass ObjectUtils.equals is not
			// treated as a change.
			if (changed && this instanceof AnalogDevice && oldState.isKnown() && newState.isKnown()) //special case: different raw values with same unit formatted value! 
				changed = !ObjectUtils.equals(formatState(oldState), formatState(newState));
			
			//process change
			if (changed)
			{
				if (loggingEnabled)
					Log.debug("State changed for " + getDisplayName() + " (" + getUid() + "): " + oldState + " [" + formatState(oldState) + "] -> " + state + " [" + formatState(newState) + "]");
				notifyListeners(StateUpdateMode.CHANGE);
			}
			else //state hasn't changed
				notifyListeners(StateUpdateMode.ALWAYS);
		}
		else
			Log.error("State or NewState is null");
		return changed;
	}
	
	/**
	 * Sets only value and ignores the status
	 */
	public boolean updateValue(T value)
	{
		// The copy keeps the current status, and setKnownValue replaces only the value.
		Value<T> newState = getState();
		newState.setKnownValue(value);
		return applyState(newState);
	}
	
	/**
	 * Requests a refresh of the device state from its bindings and from the setpoint device.
	 * @param immediate passed to the read request
	 * @param newStateExpected forces the read request like {@link #setForceWrite(boolean)}
	 */
	public void sendState(boolean immediate, boolean newStateExpected)
	{
		// Records when the request was made, not when data arrives.
		lastUpdateMillis = System.currentTimeMillis();
		
		if (readSubscription != null)
			readSubscription.read(immediate, forceWrite || newStateExpected);
		
		if (genericReadSubscription != null)
			genericReadSubscription.read(immediate, forceWrite || newStateExpected);
		
		// Modbus ignores both flags and refreshes the whole binding.
		if (modbusSubscription != null)
			modbusSubscription.refreshAll();
		
		// The setpoint device is refreshed with the same flags.
		if (setpointDevice != null)
			setpointDevice.sendState(immediate, newStateExpected);
	}
	
	protected final void touch()
	{
		lastUpdateMillis = System.currentTimeMillis();
	}
	
	/**
	 * Last update time
	 */
	public long getLastUpdateTime()
	{
		return lastUpdateMillis;
	}
	
	public String toString()
	{
		return getDeviceInfo().getName();
	}
	
	public final String getStateText()
	{
		return formatState(getState());
	}
	
	public String formatState(Value<?> state)
	{
		// A NO_CONNECTION state keeps showing its last value. Other unknown states show NA.
		if (state.getValue() == null)
			return Value.NA;
		if (!state.isKnown() && state.getStatus() != Status.NO_CONNECTION)
			return Value.NA;
		return state.getValue().toString();
	}
	
	public final String getTranslatedStateText()
	{
		return translateState(getState());
	}
	
	public final String translateState(Value<?> state)
	{
		// Only devices flagged to translate values pass the formatted text through Translator,
		// with no arguments.
		if (getDeviceInfo().getTranslateValue())
			return Translator.translate(formatState(state), new String[0]);
		return formatState(state);
	}
	
	public Controller getController()
	{
		// Looked up lazily and cached. A null result is looked up again on the next call.
		if (controller == null)
			controller = ControllerRegistry.getController(getDeviceInfo().getControllerId());
		return controller;
	}
	
	public final ControllerType getControllerType()
	{
		if (getController() == null)
			return null;
		return getController().getInfo().getType();
	}
	
	protected String valueToString(T value)
	{
		if (value == null)
			return null;
		return value.toString();
	}
	
	@Override
	protected boolean checkVisibilityRules(Set<TopologyItem> path)
	{
		// Both hidden GUI types are never visible, whether refreshed or not.
		if (getDeviceInfo().getGuiType() == TopologyInfo.GuiType.HIDDEN_NOT_REFRESHED ||
			getDeviceInfo().getGuiType() == TopologyInfo.GuiType.HIDDEN_REFRESHED)
			return false;
		return true;
	}
	
	@Override
	public void dispose()
	{
		super.dispose();
		// Pending requests are cancelled before the listeners are detached.
		cancelPending();
		
		if (readSubscription != null)
			readSubscription.removeListener(climatixListener);
		
		if (genericReadSubscription != null)
			genericReadSubscription.removeListener(genericListener);
		
		if (modbusSubscription != null)
			modbusSubscription.removeListener(modbusListener);
		
		// The setpoint device belongs to this device and is disposed with it.
		if (setpointDevice != null) //dispose setpoint as well
			setpointDevice.dispose();
	}
	
	/**
	 * Logging of binding state changes. Enable this option only for testing/debuging purpose.
	 * @param enable
	 */
	public final void enableLogging(boolean enable)
	{
		this.loggingEnabled = enable;
	}
	
	@Override
	public void collectDevices(Collection<Device<?>> devices)
	{
		// A Scheduler is not collected itself, but super still collects what lies below it.
		if (!(this instanceof Scheduler))
		{
			devices.add(this);
			if (getSetpointDevice() != this) //also add setpoint device
				devices.add(getSetpointDevice());
		}
		
		super.collectDevices(devices);
	}
	
	@Override
	public TopologyInfo getInfo()
	{
		return getDeviceInfo();
	}

}
