/*
 * Exposes controller management to MC as string-keyed handlers that read and change the
 * controllers held by ControllerRegistry, the configuration in ConfigUtils, and the special
 * devices each controller carries. Results go back as strings: booleans as MC.TRUE or MC.FALSE,
 * and collections through MC.valueOf. Several handlers unwrap a DelegatingController to the
 * controller it is currently using, so the report and the cloud check follow the live connection.
 * The registry is filled by the "controllers::init" handler, and the other handlers work on
 * whatever controllers it holds. Password change stops pollers and pauses all controllers while it
 * exchanges requests with the device.
 */
package eu.ixmero.app.mc;

import eu.ixmero.cloudaccess.Http;
import eu.ixmero.config.ConfigUtils;
import eu.ixmero.context.GlobalContext;
import eu.ixmero.controller.Controller;
import eu.ixmero.controller.ControllerRegistry;
import eu.ixmero.controller.ResultCode;
import eu.ixmero.controller.climatix.DelegatingController;
import eu.ixmero.climatix.ClimatixJsonHttpController;
import eu.ixmero.climatix.ConnectionSwitchingController;
import eu.ixmero.climatix.connection.ClimatixGenericController;
import eu.ixmero.devices.DeviceGroup;
import eu.ixmero.devices.SpecialDeviceDatabase;
import eu.ixmero.devices.TopologyItem;
import eu.ixmero.devices.hardware.DateTimeDevice;
import eu.ixmero.devices.primitive.BinaryDevice;
import eu.ixmero.devices.primitive.Device;
import eu.ixmero.devices.primitive.StringDevice;
import eu.ixmero.function.ThrowingConsumer;
import eu.ixmero.info.controllerinfo.ClimatixJSONControllerInfo;
import eu.ixmero.info.controllerinfo.ConnectionSelection;
import eu.ixmero.info.controllerinfo.ConnectionType;
import eu.ixmero.poller.PollerDatabase;
import eu.ixmero.state.Value;
import eu.ixmero.state.Status;
import eu.ixmero.state.StringValue;
import eu.ixmero.localization.Translator;
import eu.ixmero.utils.AppIdentity;
import eu.ixmero.utils.AppVariant;
import eu.ixmero.utils.DateUtils;
import eu.ixmero.utils.IdCodes;
import eu.ixmero.utils.Log;
import eu.ixmero.topic.AppPairing;
import eu.ixmero.widgets.WidgetWithController;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.Transformer;
import org.apache.commons.lang3.ObjectUtils;

public class ControllersMC implements MC.Impl {
    @Override
    public void init() {
        MC.on("controllers::init", this::initDatabase);
        MC.on("controllers::reload", (ThrowingConsumer<String>) ControllerRegistry::reinitializeController);
        MC.on("controllers::reloadConnectionType", this::reloadConnectionType);
        // Returns the uid of each registered controller, in the registry's iteration order, as one
        // MC value.
        MC.on("controllers::list", () -> MC.valueOf(CollectionUtils.collect(ControllerRegistry.getControllers(), (Transformer<Controller, String>) Controller::getUid)));
        MC.on("controllers::initializedUrls", this::getInitializedUrls);
        // Only the exact MC.TRUE string asks for the detailed report; any other value, including
        // null, gives the short two-line summary.
        MC.on("controllers::connectionStatus", (String value) -> connectionStatus(MC.TRUE.equals(value)));
        MC.on("controllers::showSettings", this::getShowSettings);
        MC.on("controller::isValidPassword", this::isValidPassword);
        MC.on("controller::changePassword", this::changePassword);
        // True only when the unwrapped delegate is on the cloud path checked by isIcCloudEnabled
        // and the controller's connection type is currently CLOUD; a controller that is
        // temporarily set to DIRECT therefore reports false.
        MC.on("controller::isCurrentlyIcCloud", (String controllerId) -> MC.valueOf(isIcCloudEnabled(controllerId) && ControllerRegistry.getController(controllerId).getConnectionType() == ConnectionType.CLOUD));
        MC.on("controller::name", this::getControllerName);
        MC.on("controller::time", this::getControllerTime);
        MC.on("controller::setTime", this::setControllerTime);
    }

    /**
     * Builds the registry from the loaded configuration. Success returns MC.TRUE; failure returns
     * the error message text itself rather than MC.FALSE, so callers must compare against MC.TRUE.
     */
    private String initDatabase() {
        if(GlobalContext.version != null && GlobalContext.config != null) {
            // The formatted id is used only in the log line below.
            String id = IdCodes.formatId(GlobalContext.version);

            ControllerRegistry.createControllers(GlobalContext.config.getControllers());
            Log.info("Controller database for " + id + " initialized");

            return MC.TRUE;
        }
        else {
            Log.error("Configuration not loaded yet");
            return "Configuration not loaded yet";
        }
    }

    /**
     * Re-reads each controller's connection selection from the configuration by uid. The selection
     * maps to a ConnectionType, and only BOTH turns on automatic switching, so a controller set to
     * a single path stays fixed on it.
     */
    private void reloadConnectionType() {
        for(Controller c : ControllerRegistry.getControllers()) {
            c.setConnectionType(ConnectionType.fromConnectionSelection(ConfigUtils.getConnectionSelection(c.getInfo().getUid())));
            c.setAutoConnectionType(ConfigUtils.getConnectionSelection(c.getInfo().getUid()) == ConnectionSelection.BOTH);
        }
    }

    /**
     * Returns the configured name, or null when the registry has no controller for that id.
     */
    private String getControllerName(String controllerId) {
        Controller controller = ControllerRegistry.getController(controllerId);
        if(controller != null) {
            return controller.getInfo().getName();
        }
        else {
            return null;
        }
    }

    private String getControllerPassword(String controllerId) {
        return ConfigUtils.getPassword(controllerId);
    }

    /**
     * The rule is a length of 8 to 15 inclusive, at least one ASCII lowercase and one ASCII
     * uppercase letter, plus either an ASCII digit or a printable non-alphanumeric ASCII
     * character. For example, "Abcdefgh" fails for lack of a digit or symbol, while "Abcdefg1" and
     * "Abcdefg!" pass; non-ASCII characters count toward the length but satisfy no class.
     */
    private String isValidPassword(String password) {
        boolean valid;
        if(password == null) {
            valid = false;
        }
        else if(password.length() < 8 || password.length() > 15) {
            valid = false;
        }
        else {
            boolean hasC = false;
            boolean hasB = false;
            boolean hasD = false;
            boolean special = false;
            for(int i = 0; i < password.length(); i++) {
                hasC |= org.apache.commons.lang3.CharUtils.isAsciiAlphaLower(password.charAt(i));
                hasB |= org.apache.commons.lang3.CharUtils.isAsciiAlphaUpper(password.charAt(i));
                hasD |= org.apache.commons.lang3.CharUtils.isAsciiNumeric(password.charAt(i));
                // Printable ASCII runs from space to tilde, so a space counts as a special
                // character here.
                special |= org.apache.commons.lang3.CharUtils.isAsciiPrintable(password.charAt(i)) && !org.apache.commons.lang3.CharUtils.isAsciiAlphanumeric(password.charAt(i));
            }
            valid = hasC && hasB && (hasD || special);
        }

        return MC.valueOf(valid);
    }

    /**
     * Returns MC.FALSE without touching anything when the controller is not authenticated. It
     * returns MC.TRUE only when the device stops accepting the stored password after the write,
     * and in that case the new password is saved to the configuration.
     */
    private String changePassword(String controllerId, String password) {
        Log.info("Changing password in PLC");

        Controller controller = ControllerRegistry.getController(controllerId);

        if(controller.getAuthentication() == Controller.AuthenticationState.NOT_AUTHENTICATED) {
            return MC.FALSE;
        }

        // Saved so the finally block can restore the connection settings that the cloud case
        // overrides.
        boolean oldAutoConnectionType = controller.isAutoConnectionType();
        ConnectionType oldConnectionType = controller.getConnectionType();
        boolean icCloud = isIcCloudEnabled(controllerId);

        try {
            // Polling stops and all controllers pause so no other traffic mixes with the request
            // sequence below; the finally block restarts the pollers on every exit path.
            PollerDatabase.stopPollers();
            ControllerRegistry.pauseAll(true);

            StringDevice mac = controller.getSpecialDevices().getMacDevice();
            // On the cloud path the controller is pinned to a direct connection for the duration
            // of the change.
            if(icCloud) {
                controller.setAutoConnectionType(false);
                controller.setConnectionType(ConnectionType.DIRECT);
            }
            // Clearing the MAC device status, sending it, and then sending a dummy request makes a
            // fresh round trip; its result shows whether the controller answers before the
            // password is written.
            mac.setConnectionState(Status.NONE);
            mac.sendState(false, false);
            controller.sendDummyRequest();

            StringValue macState = mac.getStringState();
            ResultCode result = AppPairing.toFetchStatus(macState);
            // A failed MAC read aborts before the password device is written.
            if(result != ResultCode.OK) {
                return MC.FALSE;
            }

            StringDevice jsonPassword = controller.getSpecialDevices().getJsonPasswordDevice();
            BinaryDevice applicationSave = controller.getSpecialDevices().getApplicationSaveDevice();

            // Writing the password device, activating application save and then flushing with a
            // dummy request hands the new password to the controller.
            jsonPassword.setState(password);
            applicationSave.activate();
            controller.sendDummyRequest();

            // The MAC round trip repeats so the authentication state reflects the controller's
            // answer after the save.
            mac.setConnectionState(Status.NONE);
            mac.sendState(false, false);
            controller.sendDummyRequest();

            // Losing authentication with the stored password means the new one is in effect
            if(controller.getAuthentication() == Controller.AuthenticationState.NOT_AUTHENTICATED) {
                ConfigUtils.setPassword(controllerId, password);
                return MC.TRUE;
            }

            return MC.FALSE;
        }
        finally {
            // Restored only in the cloud case, since only that case changed them; this runs even
            // on early returns and exceptions.
            if(icCloud) {
                controller.setAutoConnectionType(oldAutoConnectionType);
                controller.setConnectionType(oldConnectionType);
            }

            PollerDatabase.startPollers();
        }
    }

    /**
     * Returns false for any controller that is not a DelegatingController, including a null lookup
     * result. One switching or generic wrapper is unwrapped, then each of the two cloud controller
     * kinds decides through its own flag; any other delegate gives false.
     */
    private boolean isIcCloudEnabled(String controllerId) {
        Controller controller = ControllerRegistry.getController(controllerId);

        if(!(controller instanceof DelegatingController)) {
            return false;
        }

        // Unwrap to the controller that is actually in use
        Controller delegate = ((DelegatingController) controller).getDelegate();
        if(delegate instanceof ConnectionSwitchingController) {
            delegate = ((ConnectionSwitchingController) delegate).getCurrentController();
        }
        else if(delegate instanceof ClimatixGenericController) {
            delegate = ((ClimatixGenericController) delegate).getActiveController();
        }

        // For the classic cloud controller, the result of isIcCloud decides.
        return (delegate instanceof eu.ixmero.climatix.connection.CloudController && ((eu.ixmero.climatix.connection.CloudController) delegate).usesIcCloud()) ||
            (delegate instanceof eu.ixmero.climatix.CloudController && ((eu.ixmero.climatix.CloudController) delegate).isIcCloud());
    }

    /**
     * Returns the controller's clock as epoch milliseconds read from its date-time device.
     * Non-delegating controllers give null, while a missing device or an unknown state falls back
     * to the local system time.
     */
    private String getControllerTime(String controllerId) {
        Controller controller = ControllerRegistry.getController(controllerId);
        
        if(!(controller instanceof DelegatingController)) {
            return null;
        }
        
        DateTimeDevice device = controller.getSpecialDevices().getDateTimeDevice();
        org.joda.time.DateTime time = null;

        if(device != null && device.getState().isKnown()) {
            time = device.getState().getValue();
        }
        
        if(time != null) {
            return MC.valueOf(time.getMillis());
        }
        else {
            Log.info("No time for controller " + controllerId + ", returning system time");
            return MC.valueOf(System.currentTimeMillis());
        }
    }

    /**
     * A null millis means now; any other text must parse as a long, or NumberFormatException
     * propagates. The time is written, returning MC.TRUE, only when the device exists and its
     * current state is known; otherwise nothing is sent and MC.FALSE comes back.
     */
    private String setControllerTime(String controllerId, String millis) {
        long millis2 = millis != null ? Long.parseLong(millis) : System.currentTimeMillis();
        
        Controller controller = ControllerRegistry.getController(controllerId);
        
        if(!(controller instanceof DelegatingController)) {
            return MC.FALSE;
        }
        
        DateTimeDevice device = controller.getSpecialDevices().getDateTimeDevice();
        
        if(device != null && device.getState().isKnown()) {
            device.setDateTime(new org.joda.time.DateTime(millis2));
            return MC.TRUE;
        }
        else {
            return MC.FALSE;
        }
    }

    /**
     * Builds a text summary from counts taken by walking the root device group and the registry.
     * The detailed form appends per-controller blocks, the cloud connection, the connection
     * description and the app uptime. Any exception yields Value.NA instead of partial text.
     */
    private String connectionStatus(boolean detailed) {
        try {
            int deviceCount = 0;
            int devicesWithState = 0;
            DeviceGroup rootGroup = GlobalContext.rootGroup;
            for(Iterator<?> iterator = org.apache.commons.collections4.IteratorUtils.asIterable(rootGroup.iterator()).iterator(); iterator.hasNext();) {
                TopologyItem item = (TopologyItem) iterator.next();
                // Only devices and controller-bound widgets count, and an item counts as available
                // once it has a state; with 40 such items of which 30 hold state, the line reads
                // "30 / 40".
                if(item instanceof Device || item instanceof WidgetWithController) {
                    deviceCount++;

                    if(item.hasState()) {
                        devicesWithState++;
                    }
                }
            }

            int controllerCount = 0;
            int initializedControllerCount = 0;
            for(Controller controller : ControllerRegistry.getControllers()) {
                controllerCount++;

                // A controller counts as available only in state CONNECTED.
                if(controller.getConnectionState() == Controller.ConnectionState.CONNECTED) {
                    initializedControllerCount++;
                }
            }

            String info = TranslationsMC.TS("Available controllers") + ": " + initializedControllerCount + " / " + controllerCount + "\n" +
                TranslationsMC.TS("Available items") + ": " + devicesWithState + " / " + deviceCount + "\n";

            if(detailed) {
                info += getAllControllersInfo() + "\n";
                info += TranslationsMC.TS("Cloud connection") + ": " + (Http.getCloudConnection() != null ? Http.getCloudConnection() : Value.NA) + "\n";

                // The connection line is left out only when the description equals "direct
                // connection"; ObjectUtils.equals tolerates a null description, which is then
                // printed.
                if(!ObjectUtils.equals(Http.getConnectionDescription(), "direct connection")) {
                    info += TranslationsMC.TS("Connection") + ": " + Http.getConnectionDescription() + "\n";
                }

                // Uptime is the current time minus GlobalContext.startTime in milliseconds,
                // formatted by DateUtils.formatDuration.
                info += AppIdentity.getIdentity() + " " + TranslationsMC.TS("uptime") + ": " + DateUtils.formatDuration(System.currentTimeMillis() - GlobalContext.startTime);
            }

            return info;
        } catch (Exception ex) {
            Log.error("Could not update dialog text", ex);
            return Value.NA;
        }
    }

    /**
     * Each block is preceded by a newline and also ends with one, so consecutive blocks are
     * separated by a blank line.
     */
    private static String getAllControllersInfo() {
        String info = "";
        for(Controller controller : ControllerRegistry.getControllers()) {
            info += "\n" + getControllerInfo(controller);
        }

        return info;
    }

    /**
     * Indentation is eight spaces on Windows and four elsewhere. Type and connection stay "?" when
     * the controller is not a DelegatingController or its unwrapped delegate matches none of the
     * listed kinds. Any exception while reading the special devices, for example a missing device,
     * reduces the block to a single "[?]" line with the translated name.
     */
    private static String getControllerInfo(Controller controller) {
        try {
            String s = GlobalContext.isWindows() ? "        " : "    ";
            String type = "?";
            String connection = "?";

            if (controller instanceof DelegatingController) {
                type = "Climatix";

                Controller delegate = ((DelegatingController) controller).getDelegate();
                if(delegate instanceof ConnectionSwitchingController) {
                    delegate = ((ConnectionSwitchingController) delegate).getCurrentController();
                }
                else if(delegate instanceof ClimatixGenericController) {
                    delegate = ((ClimatixGenericController) delegate).getActiveController();
                }
                // Demo mode is checked first, so it overrides whichever delegate is active.
                if (((DelegatingController) controller).getInfo().isDemoMode()) {
                    type = "Climatix JSON v11+";
                    connection = "DEMO";
                }
                else if (delegate instanceof eu.ixmero.climatix.DirectController) {
                    type = "Climatix JSON";
                    connection = delegate.getModelName().replaceAll("http://", "");
                }
                else if (delegate instanceof eu.ixmero.climatix.connection.DirectController) {
                    type = "Climatix JSON v11+";
                    connection = delegate.getModelName();
                }
                else if (delegate instanceof eu.ixmero.climatix.CloudController) {
                    type = "Climatix JSON";
                    // The cloud kinds show the cloud or the local address according to the same
                    // flags that isIcCloudEnabled reads.
                    connection = ((eu.ixmero.climatix.CloudController) delegate).isIcCloud() ? AppIdentity.getCloudAddress() : AppIdentity.getLocalAddress();
                }
                else if (delegate instanceof eu.ixmero.climatix.connection.CloudController) {
                    type = "Climatix JSON v11+";
                    connection = ((eu.ixmero.climatix.connection.CloudController) delegate).usesIcCloud() ? AppIdentity.getCloudAddress() :  AppIdentity.getLocalAddress();
                } else if (delegate instanceof ClimatixJsonHttpController) {
                    type = "Climatix JSON";
                    connection = "Serial FT1.2";
                } else if (delegate instanceof eu.ixmero.climatix.connection.SerialController) {
                    type = "Climatix JSON v11+";
                    connection = "Serial FT1.2";
                }
            }

            String icon = controller.getConnectionState() == Controller.ConnectionState.CONNECTED ? "[OK]" : "[N/A]";

            SpecialDeviceDatabase database = controller.getSpecialDevices();

            return icon + " " + TranslationsMC.TC(controller.getInfo().getName()) + "\n" +
                s + TranslationsMC.TS("Connection") + ": " + connection + "\n" +
                s + TranslationsMC.TS("Type") + ": " + type + "\n" +
                s + TranslationsMC.TS("MAC") + ": " + database.getMacDevice().getStringState() + "\n" +
                s + TranslationsMC.TS("PLC time") + ": " + database.getDateTimeDevice().getStateText() + "\n" +
                s + TranslationsMC.TS("Firmware") + ": " + database.getBspVersionDevice().getStateText() + "\n" +
                s + TranslationsMC.TS("Serial number") + ": " + database.getSerialNumberDevice().getStateText() + "\n" +
                s + TranslationsMC.TS("PLC application ID") + ": " + database.getGuidAppDevice().getStateText().split("-")[0] + "\n" +
                s + TranslationsMC.TS("Language mapping ID") + ": " + database.getGuidObhDevice().getStateText().split("-")[0] + "\n";
        }
        catch(Exception ex) {
            Log.error("Could not prepare controller info", ex);
            return "[?] " + Translator.translate(controller.getInfo().getName()) + "\n";
        }
    }

    /**
     * Settings are visible on a mobile or tablet device unless the app runs as the variant named
     * in the check. Any controller whose info reports local or cloud availability also makes them
     * visible. Each registered controller is read as a DelegatingController.
     */
    private String getShowSettings() {
        boolean visible = GlobalContext.isMobileOrTablet() && !AppVariant.isVariant(AppVariant.OCHSNER);

        for(Controller iController : ControllerRegistry.getControllers()) {
            DelegatingController controller = (DelegatingController) iController;
            ClimatixJSONControllerInfo info = controller.getInfo();
            visible |= info.isLocalAvailable() || info.isIxmeroCloudAvailable();
        }

        return MC.valueOf(visible);
    }

    /**
     * Maps each controller's translated name to its model name, keeping registry order through
     * LinkedHashMap. Only controllers marked INITIALIZED in the configuration and having a
     * non-null model name are listed, and when two translated names are equal the later
     * controller's entry replaces the earlier one.
     */
    private String getInitializedUrls() {
        Map<String, String> urls = new LinkedHashMap<>();

        for(Controller controller : ControllerRegistry.getControllers()) {
            if(ConfigUtils.getControllerInitStatus(controller.getInfo().getUid()) == Controller.FetchState.INITIALIZED && controller.getModelName() != null) {
                urls.put(Translator.translate(controller.getInfo().getName()), controller.getModelName());
            }
        }

        return MC.valueOf(urls);
    }
}
