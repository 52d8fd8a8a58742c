package eu.ixmero.controller;

import eu.ixmero.context.GlobalContext;
import eu.ixmero.devices.SpecialDeviceDatabase;
import eu.ixmero.devices.primitive.Device;
import eu.ixmero.info.controllerinfo.ConnectionType;
import eu.ixmero.info.controllerinfo.ControllerInfo;
import eu.ixmero.state.Status;
import eu.ixmero.utils.Log;

/**
 * Controller class represents Climatix controller without citing which connection is used.
 */
public abstract class Controller {
	
	/**
	 * Controller authentication state.
	 */
	public enum AuthenticationState {
		AUTHENTICATED, NOT_AUTHENTICATED;
	}
	
	/** 
	 * Controller connection state.
	 */
	public static final class ConnectionState {
		/** Unknown state. */
		public static final int UNKNOWN = 1;
		/** Is connected. */
		public static final int CONNECTED = 2;
		/** Is not connected. */
		public static final int NOT_CONNECTED = 3;
		/** An error occurred. */
		public static final int ERROR = 4;
	}
	
	/**
	 * Controller fetch state.
	 */
	public enum FetchState {
		NONE, INITIALIZED, FETCHED, SKIPPED
	}
	
	private boolean autoConnectionType = true;	
	/**
	 * volatile, so a change is seen by other threads without locking.
	 */
	private volatile boolean isEnabled = true;
	private volatile AuthenticationState authentication = AuthenticationState.NOT_AUTHENTICATED;
	
	/** It is final as the controller info does not change after the creation of the device. */
	protected final ControllerInfo info;
	private SpecialDeviceDatabase specialDevices;
	protected Device<?> connectionQualityDevice;
		
	protected final Object mutex = new Object();
	
	/**
	 * @param info to construct controller with
	 */
	public Controller(ControllerInfo info) {
		this.info = info;		
		// reloadConfiguration() runs before the subclass constructor body and field initializers. Fields set in reloadConfiguration()
		// can be overwritten afterwards.
		reloadConfiguration();
	}
	
	/**
	 * Initializes the controller; called from the constructor
	 * and on reinitialization.
	 */
	public abstract void reloadConfiguration();
	
	/** Get controller info. */
	public ControllerInfo getInfo() {
		return info;
	}
	/**
	 * @return the globally unique uid
	 */
	public String getUid() {
		return info.getUid();
	}
	
	/** Get special devices. */
	public final SpecialDeviceDatabase getSpecialDevices() {
		return specialDevices;
	}
	
	/**
	 * @param specialDevices database to use; ignored if null
	 */
	public void setSpecialDevices(SpecialDeviceDatabase specialDevices) {
		if(specialDevices == null) {
			// A null argument keeps the previous database and connection quality device.
			return;
		}
		this.specialDevices = specialDevices;
		// getConnectionState reads this device.
		connectionQualityDevice = specialDevices.getMacDevice();
	}
	
	/** Set authentication. */
	public void setAuthentication(AuthenticationState state) {
		if(state != authentication) {
			Log.info("Authentication set for controller " + getInfo().getName() + " to " + state);
		}		
		this.authentication = state;
	}
	/** Get authentication. */
	public AuthenticationState getAuthentication() {
		// When trace is on, AUTHENTICATED is always reported, so getConnectionState never returns
		// ERROR for authentication then.
		if(GlobalContext.trace) {
			return AuthenticationState.AUTHENTICATED;
		}
		return authentication;
	}
		
	public abstract Request2<?> createDummyRequest();
	 
	 /** Sends a dummy request and waits for its result. */
	public final void sendDummyRequest()  {
		Request2<?> dummyRequest = createDummyRequest();
		if(dummyRequest == null) {
			Log.warn("No dummy action for this controller type: " + getClass());
			return;
		}
		// Flagged before executeRequest, so the flag is already set when the request is executed.
		dummyRequest.setSpecial(true);
		executeRequest(dummyRequest);
		// Blocks until some thread calls deliverResult on this request, or until interrupted.
		dummyRequest.awaitResult();
	}
	
	/**
	 * @param request to be executed
	 */
	public abstract void executeRequest(Request2 request);
		
	/**
	 * @param type to be set.
	 */
	public void setConnectionType(ConnectionType type) {
	}
	
	/** Get type of the connection. */
	public ConnectionType getConnectionType() {
		// The base class has no connection type. setConnectionType above does nothing.
		return null;
	}
		
	/** sets whether connection type is auto or manual */
	public void setAutoConnectionType(boolean isAuto) {
		Log.info("Setting " + (isAuto ? "automatic" : "manual") + " connection type for " + getInfo().getName());		
		autoConnectionType = isAuto;
	}
	/** Returns true if connection type is automatic. */
	public final boolean isAutoConnectionType() {
		return autoConnectionType;
	}
	/** Returns true if controller is enabled. */
	public final boolean isEnabled() {
		return isEnabled;
	}
	/**
	 * @param enabled enables or disables the controller
	 */
	public void setEnabled(boolean enabled) {		
		Log.info("Controller " + getInfo().getName() + " " + (enabled ? "enabled" : "disabled"));
		isEnabled = enabled;	
		Log.info("Setting controller " + getInfo().getName() + (isEnabled ? " enabled" : " disabled"));
	}
	
	/**
	 * @param pause whether to pause the controller
	 */
	public abstract void pause(boolean pause);
	
	public String getModelName() {
		return null;
	}
	
	public int getConnectionState() {
		try {			
			// Order of checks: not authenticated gives ERROR, then device status KNOWN gives
			// CONNECTED and any other status NOT_CONNECTED. Without a device the result is
			// UNKNOWN. Any exception gives ERROR.
			if(getAuthentication() == AuthenticationState.NOT_AUTHENTICATED) {
				return ConnectionState.ERROR;
			}
			if(connectionQualityDevice != null) {
				if(connectionQualityDevice.getState().getStatus() == Status.KNOWN) {
					return ConnectionState.CONNECTED;
				} else {
					return ConnectionState.NOT_CONNECTED;
				}
			}
		} catch (Exception e) {
			Log.warn("Could not get connection state of controller" + getInfo().getName(), e);
			return ConnectionState.ERROR;
		}
		return ConnectionState.UNKNOWN;
	}
	
	public int getQueueSize() {
		// Controllers that do not override this add nothing to getTotalQueueSize.
		return 0;
	}
}
