package eu.ixmero.controller;

import eu.ixmero.config.ConfigUtils;
import eu.ixmero.controller.Controller.AuthenticationState;
import eu.ixmero.controller.Controller.FetchState;
import eu.ixmero.controller.climatix.DelegatingController;
import eu.ixmero.cloud.CloudController;
import eu.ixmero.devices.SpecialDeviceDatabase;
import eu.ixmero.info.DeviceGroupInfo;
import eu.ixmero.info.SpecialDeviceInfoDatabase;
import eu.ixmero.info.controllerinfo.ClimatixJSONControllerInfo;
import eu.ixmero.info.controllerinfo.ClimatixModbusControllerInfo;
import eu.ixmero.info.controllerinfo.ConnectionSelection;
import eu.ixmero.info.controllerinfo.ConnectionType;
import eu.ixmero.info.controllerinfo.ControllerInfo;
import eu.ixmero.utils.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * This class is used to manage (create/clear/pause/enable) controllers. It offers access of controllers via method getController.
 */
public final class ControllerRegistry {

	/**
	 * The synchronized map locks single calls only. Iterating values() must hold the map's own
	 * monitor, so snapshots and sums below synchronize on it. LinkedHashMap keeps insertion order.
	 */
	private static final Map<String, Controller> controllers = Collections.synchronizedMap(new LinkedHashMap<String, Controller>());

	/**
	 * Clears controllers. Disables them and sets them not authenticated.
	 */
	public static void clearControllers() {
		Log.info("Clearing controllers");
				
		List<Controller> toClear;
		synchronized (controllers) {			
			// Snapshot under the lock, so pause, setAuthentication and setEnabled run without
			// holding the map lock.
			toClear = new ArrayList<Controller>(controllers.values());
		}
		
		// Remove all still running controllers
		for (Controller controller : toClear) {
			controller.pause(true);
			controller.setAuthentication(AuthenticationState.NOT_AUTHENTICATED);
			controller.setEnabled(false);
		}
		// Entries are removed only after every snapshot controller has been paused,
		// deauthenticated and disabled.
		controllers.clear();
	}

	/**
	 * Creates controllers from device group info.
	 * @param deviceGroupInfo containing controller infos
	 */
	public static void createControllers(DeviceGroupInfo deviceGroupInfo) {
        Log.info("Creating controllers");		
		List<ControllerInfo> newControllers = deviceGroupInfo.getDirect(ControllerInfo.class);
		
		for (ControllerInfo controllerInfo : newControllers) {
			// For a duplicate uid, also within the same list, the registered controller is kept
			// and the new info is ignored, including its init status.
			if (controllers.containsKey(controllerInfo.getUid())) {
				Log.info("Controller already created: " + controllerInfo.getUid());	
				continue;
			}

			if (controllerInfo instanceof ClimatixJSONControllerInfo) {
				DelegatingController controller = new DelegatingController((ClimatixJSONControllerInfo)controllerInfo);
				controllers.put(controllerInfo.getUid(), controller);
				controller.setSpecialDevices(new SpecialDeviceDatabase(new SpecialDeviceInfoDatabase(controllerInfo)));
				controller.setConnectionType(ConnectionType.fromConnectionSelection(ConfigUtils.getConnectionSelection(controller
						.getInfo().getUid())));
				// Connection type is automatic only when the stored selection is BOTH. Any other
				// selection fixes it to manual.
				controller.setAutoConnectionType(ConfigUtils.getConnectionSelection(controller.getInfo().getUid()) == 
						ConnectionSelection.BOTH);
			} else if (controllerInfo instanceof ClimatixModbusControllerInfo) {
				CloudController controller = new CloudController(controllerInfo);
				controllers.put(controllerInfo.getUid(), controller);
				controller.setSpecialDevices(new SpecialDeviceDatabase(controllerInfo.getStaticBindings()));
			}
			final FetchState initState = ConfigUtils.getControllerInitStatus(controllerInfo.getUid());
			// A SKIPPED init status leaves the controller registered but disabled.
			if (FetchState.SKIPPED.equals(initState)) {
				controllers.get(controllerInfo.getUid()).setEnabled(false);
			}
		}
	}

	/**
	 * Reinitializes a controller.
	 * @param uid of the controller to reinitialize
	 */
	public static void reinitializeController(String uid) {
		Controller controller = getController(uid);
		if (null != controller) {
			// Re-runs reloadConfiguration() on the same instance. The registry entry is not replaced.
			controller.reloadConfiguration();
		}
	}

	/**
	 * @param uid of the controller to get
	 * @return controller with UID uid
	 */
	public static Controller getController(String uid) {
		// A null uid is logged with Log.warn and an unknown uid with Log.error. Both return null.
		if (null == uid) {
			Log.warn("Controller " + uid + " not found in database");
			return null;
		} else {
			Controller controller = controllers.get(uid);
			if (null == controller) {
				Log.error("Controller " + uid + " not found in database");
				return null;
			} else {
				return controller;
			}
		}
	}
	
	/** Get a copy of all controllers.
	 *
	 */
	public static Collection<Controller> getControllers() {
		synchronized (controllers) {
			// The returned list is a copy, so changing it does not affect the registry.
			return new ArrayList<Controller>(controllers.values());
		}
	}

	/**
	 * Pause all controllers.
	 */
	public static void pauseAll(boolean pause) {
		Collection<Controller> snapshot;
		synchronized (controllers) {			
			snapshot = new ArrayList<Controller>(controllers.values());			
		}
		// The count is taken from the snapshot.
		Log.info("Pausing all controllers: " + snapshot.size());
		for (Controller controller : snapshot) {			
			controller.pause(pause);
		}
	}

	public static int getTotalQueueSize() {
		synchronized (controllers) {		
			// The sum is taken while holding the map lock, so the set of controllers cannot change
			// during it. Each getQueueSize call runs under that lock.
			int ret = 0;
			for (Controller c : controllers.values()) {				
				ret += c.getQueueSize();
			}
			return ret;
		}	
	}

}
