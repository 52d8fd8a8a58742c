/*
 * Presents one logical Climatix controller that forwards every call to one of up to three
 * transports: a direct HTTP link, a cloud link, or a serial FT12 link. Which transports exist
 * depends on the platform flags read in the constructor, and currentController names the one in
 * use. Settings are pushed to every transport, while queries such as authentication state, model
 * name and queue size come from the active one only. In auto mode, a special MAC read request is
 * sent over both cloud and direct, and the replies decide which of the two becomes active.
 */
package eu.ixmero.climatix.connection;

import eu.ixmero.context.GlobalContext;
import eu.ixmero.controller.Controller;
import eu.ixmero.controller.Request2;
import eu.ixmero.action.NullAction;
import eu.ixmero.action.ReadAction;
import eu.ixmero.devices.SpecialDeviceDatabase;
import eu.ixmero.generic.NoArgCallable;
import eu.ixmero.generic.ParamCallable;
import eu.ixmero.info.controllerinfo.ClimatixJSONControllerInfo;
import eu.ixmero.info.controllerinfo.ConnectionType;
import eu.ixmero.poller.PollerDatabase;
import eu.ixmero.utils.Log;

public final class ClimatixGenericController extends Controller {
	
	/**
	 * Each transport stays null when the platform flags in the constructor do not create it, so
	 * every fan-out method checks for null first.
	 */
	private SerialController serial;
	private DirectController direct;
	private CloudController cloud;
	
	// last MAC requests results
	private ActionResult lastCloudMacResult;
	/**
	 * Both MAC results are written by the reply callbacks in executeRequest and cleared by
	 * setConnectionType, so a comparison only uses replies received since the last switch.
	 */
	private ActionResult lastDirectMacResult;

	/**
	 * All single-target calls such as executeRequest, pause and getAuthentication go through this
	 * reference.
	 */
	private Controller currentController;

	/**
	 * Off mobile, direct and cloud are built and cloud becomes active. On mobile or tablet, serial
	 * is also built, and on mobile it replaces cloud as the active transport.
	 */
	public ClimatixGenericController(final ClimatixJSONControllerInfo info) {
		super(info);
		if (!GlobalContext.getMobile()) {
			direct = new DirectController(info);
			cloud = new CloudController(info);
			Log.info("Setting cloud connection by default for ClimatixGenericController "+getInfo().getName()+" "+hashCode());
			currentController = cloud;
		}
		if (GlobalContext.isMobileOrTablet()) {
			serial = new SerialController(info);
			if (GlobalContext.getMobile()) {
				Log.info("Setting serial connection by default for ClimatixGenericController "+getInfo().getName()+" "+hashCode());
				currentController = serial;
			}
		}
	}

	@Override
	public final void setEnabled(final boolean enabled) {
		// Every existing transport is switched along with this wrapper, so the inactive ones are
		// ready if the connection type changes.
		super.setEnabled(enabled);
		if (direct != null) {
			direct.setEnabled(enabled);
		}
		if (cloud != null) {
			cloud.setEnabled(enabled);
		}
		if (serial != null) {
			serial.setEnabled(enabled);
		}
	}

	@Override
	public final void setSpecialDevices(final SpecialDeviceDatabase devices) {
		if (direct != null) {
			direct.setSpecialDevices(devices);
		}
		if (cloud != null) {
			cloud.setSpecialDevices(devices);
		}
		if (serial != null) {
			serial.setSpecialDevices(devices);
		}
		// The database is handed to the transports before the wrapper records it itself.
		super.setSpecialDevices(devices);
	}

	@Override
	public final void setAuthentication(final AuthenticationState state) {
		if (direct != null) {
			direct.setAuthentication(state);
		}
		if (cloud != null) {
			cloud.setAuthentication(state);
		}
		if (serial != null) {
			serial.setAuthentication(state);
		}
	}
	
	@Override
	public final AuthenticationState getAuthentication() {
		return currentController.getAuthentication();
	}

	@Override
	public final void executeRequest(final Request2 request) {
		// special handling of MAC read requests to check connection type - only for auto
		if (request.isSpecial() && isAutoConnectionType() && !GlobalContext.trace && request instanceof ReadAction &&
				"IgABAAAAAAA=".equals(((ReadAction)request).getId())) {
			
			// Runs after each MAC reply. While on cloud, a direct reply whose value is in
			// GlobalContext.settings moves to direct. While on direct, a known cloud reply moves
			// to cloud only if the direct reply is missing or unknown. Errors are logged so a
			// callback never throws.
			final NoArgCallable checkConnection = () -> {
				try {
					if (currentController == cloud) {
						if (lastDirectMacResult != null && lastDirectMacResult.getResponse() != null &&
								GlobalContext.settings.values().contains(lastDirectMacResult.getResponse() != null ? lastDirectMacResult.getResponse().value : null)) {
								
							setConnectionType(ConnectionType.DIRECT);
							// After a switch, the poller for this controller's uid is reset so
							// that polling restarts on the new transport.
							PollerDatabase.getPoller(getInfo().getUid()).reset();
						}
					} else if (currentController == direct && lastCloudMacResult != null) {
						if ((lastDirectMacResult == null || !GlobalContext.settings.values().contains(lastDirectMacResult.getResponse() != null ? lastDirectMacResult.getResponse().value : null)) &&
								GlobalContext.settings.values().contains(lastCloudMacResult.getResponse() != null ? lastCloudMacResult.getResponse().value : null)) {
							setConnectionType(ConnectionType.CLOUD);
							PollerDatabase.getPoller(getInfo().getUid()).reset();
						}
					}
				} catch (final Exception e) {
					Log.error(e);
				}
			};
			
			// execute on both controllers, check MACs as results arrive and determine main controller
			final ParamCallable callback = request.getCallback();
			request.setCallback((ParamCallable<Void, ActionResult>) p -> {
				lastCloudMacResult = p;
				checkConnection.call();
				if (callback != null && currentController == cloud) {
					callback.call(p);
				}
				return null;
			});
			cloud.executeRequest(request);
			
			// Direct gets its own copy so that it can carry a separate callback recording
			// lastDirectMacResult. The original request, now carrying the cloud callback, has
			// already gone to cloud.
			final ReadAction directRequest = (ReadAction) request.copy();
			directRequest.setCallback((ParamCallable<Void, ActionResult>) p -> {
				lastDirectMacResult = p;
				checkConnection.call();
				// currentController is read when the reply arrives, not when the request was sent.
				// For example, if checkConnection has just switched to direct, the caller gets
				// this direct reply.
				if (callback != null && currentController == direct) {
					callback.call(p);
				}
				return null;
			});
			direct.executeRequest(directRequest);
			
		} else {
			currentController.executeRequest(request);
		}
	}

	@Override
	public final synchronized void setConnectionType(final ConnectionType connectionType) {
		// On mobile, the serial link is kept no matter what type is asked for, and a null type is
		// ignored.
		if (connectionType == null || GlobalContext.getMobile()) return;
		Log.info("Setting "+connectionType+" connection for ClimatixGenericController "+hashCode());
		// reset auto check last MAC results
		lastCloudMacResult = null;
		lastDirectMacResult = null;
		
		if (connectionType == ConnectionType.DIRECT && currentController != direct) {
			// The transport being left is marked unauthenticated before the switch, so it must
			// authenticate again if it becomes active later. Asking for the type already in use
			// changes nothing.
			currentController.setAuthentication(Controller.AuthenticationState.NOT_AUTHENTICATED);
			currentController = direct;
		} else if (connectionType == ConnectionType.CLOUD && currentController != cloud) {
			currentController.setAuthentication(Controller.AuthenticationState.NOT_AUTHENTICATED);
			currentController = cloud;
		} else if (connectionType == ConnectionType.SERIAL && currentController != serial) {
			currentController.setAuthentication(Controller.AuthenticationState.NOT_AUTHENTICATED);
			currentController = serial;
		}
	}
	
	@Override
	public final ConnectionType getConnectionType() {
		if (currentController == direct) {
			return ConnectionType.DIRECT;
		} else if (currentController == cloud) {
			return ConnectionType.CLOUD;
		} else if (currentController == serial) {
			return ConnectionType.SERIAL;
		} 
		// Returns null when currentController matches none of the three transports.
		return null;
	}

	@Override
	public final void reloadConfiguration() {
		// The configuration is reloaded on every transport, not just the active one.
		if (direct != null) {
			direct.reloadConfiguration();
		}
		if (cloud != null) {
			cloud.reloadConfiguration();
		}
		if (serial != null) {
			serial.reloadConfiguration();
		}
	}
	
	@Override
	public final void pause(final boolean pause) {
		// Only the active transport is paused or resumed.
		currentController.pause(pause);
	}

	@Override
	public final Request2<?> createDummyRequest() {
		// Returns a NullAction, which the transports below answer with their cancelled result
		// without any network traffic.
		return new NullAction();
	}

	// getters
	
	public final Controller getActiveController() {
		// Returns the transport object itself, so callers can reach members the wrapper does not
		// forward.
		return currentController;
	}
	
	@Override
	public final String getModelName() {
		return currentController.getModelName();
	}
	
	@Override
	public final int getQueueSize() {
		return currentController.getQueueSize();
	}
	
	@Override
	public final ClimatixJSONControllerInfo getInfo() {
		// The cast holds because the only constructor takes a ClimatixJSONControllerInfo.
		return (ClimatixJSONControllerInfo) super.getInfo();
	}
	
}
