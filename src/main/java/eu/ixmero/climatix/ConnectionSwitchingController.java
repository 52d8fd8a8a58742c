/*
 * Wraps up to three Climatix controllers (direct, cloud and serial) and forwards each call to
 * whichever one is current, so the rest of the program sees a single Controller. Configuration,
 * enable state, special devices and authentication are pushed to every inner controller that
 * exists. Authentication state, pause, queue size and model name come from the current one. In
 * automatic mode one special read is sent over both cloud and direct, and its two results decide
 * which path to keep.
 */
package eu.ixmero.climatix;

import eu.ixmero.context.GlobalContext;
import eu.ixmero.controller.Controller;
import eu.ixmero.controller.Request2;
import eu.ixmero.action2.DummyAction;
import eu.ixmero.action2.ReadAction;
import eu.ixmero.devices.SpecialDeviceDatabase;
import eu.ixmero.generic.NoArgCallable;
import eu.ixmero.generic.ParamCallable;
import eu.ixmero.info.controllerinfo.ClimatixJSONControllerInfo;
import eu.ixmero.info.controllerinfo.ConnectionType;
import eu.ixmero.poller.PollerDatabase;
import eu.ixmero.utils.Log;

/**
 * Handles both direct and cloud communication automatically when switching the connection type.
 */
public final class ConnectionSwitchingController extends Controller {
    /**
     * Inner controllers, any of which may be null depending on the platform flags seen in the
     * constructor, so the fan-out methods null-check each one.
     */
    private ClimatixJsonHttpController serial;
    private DirectController direct;
    private CloudController cloud;
    /**
     * Latest results of the special read over each path; every setConnectionType call clears them,
     * so an old result cannot trigger a switch.
     */
    private ClimatixJson lastCloudMacResult;
    private ClimatixJson lastDirectMacResult;
    /**
     * Target of all ordinary calls; after construction it is cloud, except when getMobile is true,
     * where it is serial.
     */
    private Controller currentController;

    public ConnectionSwitchingController(ClimatixJSONControllerInfo info) {
        super(info);
        // When not mobile, direct and cloud both exist and cloud is current; a tablet also gets
        // serial, but cloud stays current.
        if (!GlobalContext.getMobile()) {
            this.direct = new DirectController(info);
            this.cloud = new CloudController(info);
            Log.info("Setting cloud connection by default for ClimatixNonGenericController " + this.getInfo().getName() + " " + this.hashCode());
            this.currentController = this.cloud;
        }
        if (GlobalContext.isMobileOrTablet()) {
            this.serial = new ClimatixJsonHttpController(info);
            // Only when getMobile is true, in which case direct and cloud stay null, does serial
            // become current.
            if (GlobalContext.getMobile()) {
                Log.info("Setting serial connection by default for ClimatixNonGenericController " + this.getInfo().getName() + " " + this.hashCode());
                this.currentController = this.serial;
            }
        }
    }

    @Override
    public final void setEnabled(boolean enabled) {
        // Enable state goes to this wrapper and to every inner controller, current or not, so a
        // later switch lands on a controller in the same state.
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
    public final void setSpecialDevices(SpecialDeviceDatabase specialDevices) {
        // Inner controllers are updated first and this wrapper last.
        if (direct != null) {
            direct.setSpecialDevices(specialDevices);
        }
        if (cloud != null) {
            cloud.setSpecialDevices(specialDevices);
        }
        if (serial != null) {
            serial.setSpecialDevices(specialDevices);
        }
        super.setSpecialDevices(specialDevices);
    }

    @Override
    public final void setAuthentication(AuthenticationState authentication) {
        // Authentication is pushed to all inner controllers but not stored here; getAuthentication
        // reads it back from the current one.
        if (direct != null) {
            direct.setAuthentication(authentication);
        }
        if (cloud != null) {
            cloud.setAuthentication(authentication);
        }
        if (serial != null) {
            serial.setAuthentication(authentication);
        }
    }

    @Override
    public final AuthenticationState getAuthentication() {
        return currentController.getAuthentication();
    }

    @Override
    public final void executeRequest(Request2 request) {
        // Ordinary requests go straight to the current controller.
        if (!request.isSpecial()) {
            currentController.executeRequest(request);
            return;
        }
        // In automatic mode a ReadAction with this fixed id is duplicated: the original goes to
        // cloud and a copy to direct, each with a wrapped callback. Other special requests fall
        // through to the current controller.
        if (isAutoConnectionType() && request instanceof ReadAction && "ACIAAAABAAA-".equals(((ReadAction) request).getId())) {
            // Runs after either result arrives. On cloud it switches to direct once the direct
            // result's parsed value is among GlobalContext.settings values. On direct it switches
            // to cloud only if a cloud result exists, the direct result is missing or does not
            // match, and the cloud result matches. If both match, the pair ends on direct.
            NoArgCallable switchCallback = () -> {
                try {
                    if (currentController == cloud) {
                        if (lastDirectMacResult != null && GlobalContext.settings.values().contains(lastDirectMacResult.getParsedValue())) {
                            setConnectionType(ConnectionType.DIRECT);
                            PollerDatabase.getPoller(getInfo().getUid()).reset();
                        }
                    } else if (currentController == direct && lastCloudMacResult != null) {
                        if (lastDirectMacResult == null || !GlobalContext.settings.values().contains(lastDirectMacResult.getParsedValue())) {
                            if (GlobalContext.settings.values().contains(lastCloudMacResult.getParsedValue())) {
                                setConnectionType(ConnectionType.CLOUD);
                                PollerDatabase.getPoller(getInfo().getUid()).reset();
                            }
                        }
                    }
                } catch (Exception ex) {
                    Log.error(ex);
                }
            };
            // The caller's callback is kept, and a path's result is passed to it only if that path
            // is current right after the switch check has run.
            ParamCallable<Void, ClimatixJson> callback = request.getCallback();
            request.setCallback((ParamCallable<Void, ClimatixJson>) o -> {
                lastCloudMacResult = o;
                switchCallback.call();
                if (callback != null && currentController == cloud) {
                    callback.call(o);
                }
                return null;
            });
            cloud.executeRequest(request);
            // The copy gets its own callback so the direct result is recorded separately from the
            // cloud one.
            ReadAction request2 = (ReadAction) request.copy();
            request2.setCallback(o -> {
                lastDirectMacResult = o;
                switchCallback.call();
                if (callback != null && currentController == direct) {
                    callback.call(o);
                }
                return null;
            });
            direct.executeRequest(request2);
            return;
        }
        currentController.executeRequest(request);
    }

    @Override
    public final void setConnectionType(ConnectionType type) {
        // Ignored for null and on mobile, where only serial exists; both stored results are
        // dropped on any other call, even when the type already matches.
        if (type == null || GlobalContext.getMobile()) return;
        Log.info("Setting " + type + " connection for ClimatixNonGenericController " + this.hashCode());
        lastCloudMacResult = null;
        lastDirectMacResult = null;
        // The outgoing controller is marked NOT_AUTHENTICATED before the switch; asking for the
        // type that is already current changes nothing else.
        if (type == ConnectionType.DIRECT && currentController != direct) {
            currentController.setAuthentication(AuthenticationState.NOT_AUTHENTICATED);
            currentController = direct;
        } else if (type == ConnectionType.CLOUD && currentController != cloud) {
            currentController.setAuthentication(AuthenticationState.NOT_AUTHENTICATED);
            currentController = cloud;
        } else if (type == ConnectionType.SERIAL && currentController != serial) {
            currentController.setAuthentication(AuthenticationState.NOT_AUTHENTICATED);
            currentController = serial;
        }
    }

    @Override
    public final ConnectionType getConnectionType() {
        // The type is derived from which inner instance is current, and is null if none matches.
        if (currentController == direct) {
            return ConnectionType.DIRECT;
        } else if (currentController == cloud) {
            return ConnectionType.CLOUD;
        } else if (currentController == serial) {
            return ConnectionType.SERIAL;
        }
        return null;
    }

    @Override
    public final void reloadConfiguration() {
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
    public final void pause(boolean pause) {
        // Only the current controller is paused; the inactive ones keep their state.
        currentController.pause(pause);
    }

    /**
     * Returns a dummy request for this type of controller
     */
    @Override
    public final Request2<?> createDummyRequest() {
        // Both DirectController and CloudController answer a DummyAction-led batch with
        // cancelledObject without sending anything.
        return new DummyAction();
    }

    @Override
    public final String getModelName() {
        return currentController.getModelName();
    }

    /**
     * Returns the active inner controller, not this wrapper.
     */
    public final Controller getCurrentController() {
        return currentController;
    }

    @Override
    public final int getQueueSize() {
        return currentController.getQueueSize();
    }
}
