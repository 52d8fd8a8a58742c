/*
 * Exposes the poller database to the frontend: creating, starting and stopping pollers, disabling
 * devices with progress reporting, per-config stored disabled-device state, problem flags and
 * per-device auth mode. startListening sends poller changes back to the frontend as
 * pollers::notify calls. Most handlers return MC.TRUE or a value converted by MC.valueOf.
 */
package eu.ixmero.app.mc;

import eu.ixmero.config.ConfigUtils;
import eu.ixmero.context.GlobalContext;
import eu.ixmero.poller.ClimatixPoller;
import eu.ixmero.poller.Poller;
import eu.ixmero.poller.PollerDatabase;
import eu.ixmero.utils.IdCodes;
import eu.ixmero.utils.Log;

/**
 * MC wrapper for controller polling services
 */
public class PollersMC implements MC.Impl {

    @Override
    public void init() {

        MC.on("pollers::init", this::initDatabase);
        MC.on("pollers::clearDisabledDevices", this::clearDisabledDevices);
        MC.on("pollers::hasStoredDisabledDevices", this::hasStoredDisabledDevices);
        MC.on("pollers::disableDevices", this::disableDevices);
        MC.on("pollers::disableDevicesProgress", this::disableDevicesProgress);
        MC.on("pollers::start", this::start);
        MC.on("pollers::stop", this::stop);
        MC.on("pollers::startListening", this::startListening);
        MC.on("pollers::connectionProblem", () -> MC.valueOf(PollerDatabase.hasConnectionProblem()));
        MC.on("pollers::licensingProblem", () -> MC.valueOf(PollerDatabase.hasLicensingProblem()));

        // Registered under the "poller::" prefix, not "pollers::", and the frontend must call it
        // by that name.
        MC.on("poller::authMode", this::isAuthMode);
    }

    private String initDatabase() {
        PollerDatabase.createPollers();
        Log.info("Poller database initialized");
        return MC.TRUE;
    }

    private String clearDisabledDevices(String configId2) {
        final String configId = IdCodes.normalizeId(configId2);
        // Without an application store nothing is removed, yet MC.TRUE is still returned.
        if (GlobalContext.application != null) {
            GlobalContext.application.edit()
                .remove("disabled-topology-items-" + IdCodes.normalizeId(configId))
                .remove("macTPlicenced-")
                .apply();
        }
        return MC.TRUE;
    }

    private String hasStoredDisabledDevices(String configId2) {
        // True whenever ConfigUtils returns a non-null value for the normalized config ID.
        return MC.valueOf(ConfigUtils.getDisabledTopologyItems(IdCodes.normalizeId(configId2)) != null);
    }

    private String disableDevices() throws InterruptedException {
        // Disables devices for the active config, GlobalContext.version, under the current root
        // group. An InterruptedException reaches MC.handle, which answers with an __MC_Error__
        // reply.
        return MC.valueOf(PollerDatabase.disableDevices(GlobalContext.version, GlobalContext.rootGroup));
    }

    private String disableDevicesProgress() {
        return MC.valueOf(PollerDatabase.getProgress());
    }

    private void startListening() {
        for (final Poller poller : PollerDatabase.getPollers()) {
            // Each poller notifies with its own controller UID; MC.call defers to a waiting thread
            // if the UI is not ready.
            poller.addListener(poller2 -> {
                MC.call("pollers::notify", poller.getController().getUid());
            });
        }
        // A single "all" notification is sent once the listeners are attached.
        MC.call("pollers::notify", "all");
    }

    private String start() {
        PollerDatabase.startPollers();
        return MC.TRUE;
    }

    private String stop() {
        PollerDatabase.stopPollers();
        return MC.TRUE;
    }

    /**
     * Check if the poller of the device is in auth mode
     */
    private String isAuthMode(String mac) {
        final Poller poller = PollerDatabase.getPoller(mac);
        // Answers "false" when no poller exists for the MAC or it is not a ClimatixPoller;
        // otherwise reports isAuthenticated.
        return MC.valueOf((poller instanceof ClimatixPoller) && ((ClimatixPoller) poller).isAuthenticated());
    }
}
