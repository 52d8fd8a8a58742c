/*
 * Reads a controller's MAC over its direct and cloud connections, reconciles the two reads and
 * records the outcome in ConfigUtils as a stored MAC with FetchState FETCHED, or as no MAC with
 * FetchState NONE. activateApp then pairs the app, either with the cloud activation service or, on
 * mobile or after certain cloud failures, with offline license checks. A success promotes FETCHED
 * controllers to INITIALIZED and a failure drops them back to NONE, so a fetch has to come before
 * activation for it to count. A successful cloud pairing also rebuilds the wanted notification
 * topics for this app version and starts a background topic sync.
 */
package eu.ixmero.topic;

import eu.ixmero.app.mc.TranslationsMC;
import eu.ixmero.climatix.connection.SerialController;
import eu.ixmero.cloudaccess.api2.Activations;
import eu.ixmero.cloudaccess.api2.AppActivationStatus;
import eu.ixmero.cloudaccess.api2.DeviceType;
import eu.ixmero.config.ConfigUtils;
import eu.ixmero.context.GlobalContext;
import eu.ixmero.controller.Controller;
import eu.ixmero.controller.ControllerRegistry;
import eu.ixmero.controller.PairingState;
import eu.ixmero.controller.ResultCode;
import eu.ixmero.controller.climatix.DelegatingController;
import eu.ixmero.controller.other.OtherController;
import eu.ixmero.devices.hardware.MultiStringDevice;
import eu.ixmero.devices.primitive.StringDevice;
import eu.ixmero.info.controllerinfo.ClimatixJSONControllerInfo;
import eu.ixmero.info.controllerinfo.ClimatixModbusControllerInfo;
import eu.ixmero.info.controllerinfo.ConnectionSelection;
import eu.ixmero.info.controllerinfo.ConnectionType;
import eu.ixmero.info.controllerinfo.ControllerInfo;
import eu.ixmero.info.deviceinfo.BinaryDeviceInfo;
import eu.ixmero.localization.Language;
import eu.ixmero.state.Status;
import eu.ixmero.state.StringValue;
import eu.ixmero.state.Value;
import eu.ixmero.utils.BinaryInfoUtils;
import eu.ixmero.utils.IdCodes;
import eu.ixmero.utils.Log;
import eu.ixmero.utils.VerificationCache;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.ObjectUtils;

/**
 * Stateless holder of static pairing steps; all shared state lives in ConfigUtils, GlobalContext
 * and ControllerRegistry.
 */
public final class AppPairing {

    /**
     * Only DelegatingController and SerialController are probed. Every other controller type gets
     * UNKNOWN_ERROR at once and its stored MAC and FetchState are left untouched.
     */
    public static ResultCode fetchMacAddress(Controller c) {
        if(c instanceof DelegatingController || c instanceof SerialController) {
            return fetchDirectAndCloudMac(c);
        } else if(c instanceof OtherController) {
            return ResultCode.UNKNOWN_ERROR;
        } else {
            return ResultCode.UNKNOWN_ERROR;
        }
    }

    private static ResultCode fetchDirectAndCloudMac(Controller c) {
        // The controller's monitor is held for the whole sequence, so the connection-type switches
        // and device reads below cannot interleave with other code that synchronizes on the same
        // controller.
        synchronized (c) {
            c.setEnabled(true);
            c.pause(true);

            StringDevice strDev = c.getSpecialDevices().getMacDevice();
            // Without a MAC device nothing can be read. Any stored MAC is dropped and the state
            // reset so that activation will not treat this controller as fetched.
            if(strDev == null) {
                Log.error("Config does not contain MAC device");
                ConfigUtils.removeMac(c.getInfo().getUid());
                ConfigUtils.setControllerInitStatus(c.getInfo().getUid(), Controller.FetchState.NONE);
                return ResultCode.CONFIG_BROKEN;
            }
            // Automatic connection choice is switched off so that the explicit setConnectionType
            // calls below hold. It is switched back on only when the direct and cloud reads agree.
            c.setAutoConnectionType(false);
            ConnectionSelection connectionSelection = ConfigUtils.getConnectionSelection(c.getUid());


            // Both paths start as UNREACHABLE, so a path that is never tried counts as unreachable
            // in the merge below.
            ResultCode statusDirect = ResultCode.UNREACHABLE;
            String macDirect = null;
            ResultCode statusCloud = ResultCode.UNREACHABLE;
            String macCloud = null;
            // The direct read depends on the stored selection, but the cloud read below ignores it
            // and checks only the cloud availability flags.
            if(connectionSelection == ConnectionSelection.DIRECT || connectionSelection == ConnectionSelection.BOTH) {
                c.setConnectionType(ConnectionType.DIRECT);
                // The device state is reset to NONE before the dummy request. If nothing updates
                // it, toFetchStatus maps the leftover NONE to UNREACHABLE instead of reusing a
                // value read over another connection.
                strDev.setConnectionState(Status.NONE);
                strDev.sendState(false, false);
                MultiStringDevice multiStringDevice;
                if((multiStringDevice = c.getSpecialDevices().getSignatureDevice()) != null) {
                    multiStringDevice.setConnectionState(Status.NONE);
                    multiStringDevice.sendState(false, false);
                }
                c.sendDummyRequest();
                
                Value<String> fetchStatus = strDev.getStringState();
                statusDirect = toFetchStatus(fetchStatus);
                if(statusDirect == ResultCode.OK) {
                    macDirect = fetchStatus.getValue();
                }
            }

            // Only a DelegatingController with either cloud flag gets a cloud read. A
            // SerialController always keeps statusCloud at UNREACHABLE.
            if(c instanceof DelegatingController && (((DelegatingController) c).getInfo().isIxmeroCloudAvailable()
                    || ((DelegatingController) c).getInfo().isSiemensIcCloudAvailable())) {
                c.setConnectionType(ConnectionType.CLOUD);
                strDev.setConnectionState(Status.NONE);
                strDev.sendState(false, false);
                c.sendDummyRequest();

                Value<String> fetchStatus = strDev.getStringState();
                statusCloud = toFetchStatus(fetchStatus);
                if(statusCloud == ResultCode.OK) {
                    macCloud = fetchStatus.getValue();
                }
            }

            // Merge examples: both OK with equal MACs gives OK, DIRECT and auto connection on;
            // both OK with different MACs gives DIFFERENT_PLCS and no MAC; direct UNREACHABLE with
            // cloud UNAUTHORIZED reports UNAUTHORIZED; direct WRONG_MAPPING with any non-OK cloud
            // status reports WRONG_MAPPING.
            ResultCode fetchStatus = null;
            String mac = null;
            if(statusDirect == ResultCode.OK && statusCloud == ResultCode.OK) {
                // Both values are non-empty here, because toFetchStatus returns OK only for a
                // non-empty string.
                if(ObjectUtils.equals(macDirect, macCloud)) {
                    fetchStatus = ResultCode.OK;
                    mac = macDirect;
                    c.setConnectionType(ConnectionType.DIRECT);
                    c.setAutoConnectionType(true);
                } else {
                    fetchStatus = ResultCode.DIFFERENT_PLCS;
                }
            } else if(statusDirect == ResultCode.OK) {
                fetchStatus = ResultCode.OK;
                mac = macDirect;
                // When only one path succeeded, the controller is left on that path and automatic
                // connection choice stays off.
                c.setConnectionType(ConnectionType.DIRECT);
            } else if(statusCloud == ResultCode.OK) {
                fetchStatus = ResultCode.OK;
                mac = macCloud;
                c.setConnectionType(ConnectionType.CLOUD);
            } else if(statusDirect == ResultCode.UNREACHABLE) {
                fetchStatus = statusCloud;
            } else {
                fetchStatus = statusDirect;
            }

            // Only OK stores the MAC and marks it FETCHED. Every failure, DIFFERENT_PLCS included,
            // clears the MAC and resets the state, so a later activation neither promotes nor
            // reports this controller.
            if(fetchStatus == ResultCode.OK) {
                ConfigUtils.setMac(c.getInfo().getUid(), mac);
                ConfigUtils.setControllerInitStatus(c.getInfo().getUid(), Controller.FetchState.FETCHED);
            } else {
                ConfigUtils.removeMac(c.getInfo().getUid());
                ConfigUtils.setControllerInitStatus(c.getInfo().getUid(), Controller.FetchState.NONE);
            }
            StringBuilder sb = new StringBuilder();
            sb.append("Direct fetch status: ");
            sb.append(statusDirect);
            sb.append(", direct mac: ");
            sb.append(macDirect);
            sb.append(", cloud fetch status: ");
            sb.append(statusCloud);
            sb.append(", cloud mac: ");
            sb.append(macCloud);
            return fetchStatus;
        }
    }

    /**
     * Turns the MAC device's state into a ResultCode. A KNOWN state still fails as WRONG_MAPPING
     * when its value is null or empty, so OK always carries a usable string. Statuses that are not
     * listed give UNKNOWN_ERROR, and a null argument throws NullPointerException on getStatus.
     */
    public static ResultCode toFetchStatus(Value<String> fetchStatus) {
        switch(fetchStatus.getStatus()) {
            case NONE:
            case NO_CONNECTION:
            case UNKNOWN:
                Log.error("Can't check Climatix MAC address " + fetchStatus.getStatus());
                return ResultCode.UNREACHABLE;
            case NOT_EXISTS:
                Log.error("Climatix mapping does not contain MAC member");
                return ResultCode.WRONG_MAPPING;
            case UNAUTHORIZED:
                Log.error("Wrong Climatix credentials");
                return ResultCode.UNAUTHORIZED;
            case KNOWN:
                String result = fetchStatus.getValue();
                Log.info("Climatix MAC fetched successfully");
                if(result == null || result.isEmpty()) {
                    Log.error("Climatix mac address is null or empty");
                    return ResultCode.WRONG_MAPPING;
                }
                return ResultCode.OK;
            default:
                return ResultCode.UNKNOWN_ERROR;
        }
    }

    /**
     * Pairs the app with the cloud account.
     * If {@code allowOffline} is true, controllers whose license could not be read count as paired during offline pairing.
     * @return appropriate {@link PairingState}
     */
    public static PairingState activateApp(boolean allowOffline) {
        Log.info("(Re)activating App");
        // On mobile the cloud is never contacted, and pairing rests entirely on the offline
        // license checks.
        if(GlobalContext.getMobile()) {
            return pairOffline(allowOffline);
        } else {
            // The device list is built from GlobalContext.settings, each entry mapping a
            // controller key to a MAC. Only Climatix JSON and Climatix Modbus controllers are
            // sent; any other type, or a key with no controller, fails both instanceof tests and
            // is skipped.
            List<Activations.Device> devices = new ArrayList<>();
            if(GlobalContext.settings != null) {
                for(Map.Entry<String, String> entry : GlobalContext.settings.entrySet()) {
                    String controller = entry.getKey();
                    String mac = entry.getValue();

                    ControllerInfo relatedController = GlobalContext.config.getController(controller);
                    DeviceType serviceType = null;
                    if(relatedController instanceof ClimatixJSONControllerInfo) {
                        serviceType = DeviceType.CLIMATIX;
                    } else if(relatedController instanceof ClimatixModbusControllerInfo) {
                        serviceType = DeviceType.CLOUD_AP;
                    }

                    if(serviceType != null) {
                        Activations.Device device = new Activations.Device(serviceType, mac);
                        devices.add(device);
                    }
                }
            }

            Log.info("(Re)activating App in Cloud");
            GlobalContext.gson.toJson(devices);
            AppActivationStatus result = null;
            // A non-null GlobalContext.locale is passed as the first argument of
            // activateAppWithToken. The failure branch below also reads a non-null value as proof
            // of an earlier activation.
            if(GlobalContext.locale == null) {
                result = Activations.activateApp(GlobalContext.version, devices);
            } else {
                result = Activations.activateAppWithToken(GlobalContext.locale, GlobalContext.version, devices);
            }
            if(result.isSuccess()) {
                // The success message is stored as the token, and FETCHED controllers are
                // promoted. Controllers in NONE or already INITIALIZED keep their state.
                ConfigUtils.setToken(result.getMessage());
                Log.info("Pairing MAC in Cloud successful");
                for(Controller controller : ControllerRegistry.getControllers()) {
                    Controller c = controller;
                    if(ConfigUtils.getControllerInitStatus(c.getInfo().getUid()) == Controller.FetchState.FETCHED) {
                        ConfigUtils.setControllerInitStatus(c.getInfo().getUid(), Controller.FetchState.INITIALIZED);
                    }
                }
                
                // Topic errors are logged and swallowed, so a failure here never turns a
                // successful pairing into an error. PAIRED is returned either way.
                try {
                    Map<String, Set<String>> topics = ConfigUtils.getWantedRegisteredTopics();
                
                    Set<String> myTopics = new LinkedHashSet<>();
                    // This version's entry is replaced with a fresh set, which drops topics from
                    // an earlier run while keeping other keys. The LinkedHashSet keeps insertion
                    // order and ignores duplicates.
                    topics.put(GlobalContext.version, myTopics);
                    Language language = TranslationsMC.getSystemLanguage();
                    // With cloud notifications off, the empty set is still saved for this version.
                    if(GlobalContext.config.getAlarmSettings().isShowCloudNotifications()) {
                        myTopics.add(IdCodes.formatId(GlobalContext.version));
                        for(Activations.Device device : devices) {
                            // Locale.US keeps the upper-casing independent of the device's default
                            // locale.
                            myTopics.add(device.getId().toUpperCase(Locale.US));
                        }
                        boolean bAllowBySeverity;
                        BinaryDeviceInfo binaryDeviceInfoJustFound  = GlobalContext.config.getAlarmSettings().getDefaultAlarmClass(); // As reference
                        // Per-class topics are used only when at least one configured alarm class
                        // differs from the default class. If all of them match, or the list is
                        // empty, each controller gets a single "all" topic.
                        bAllowBySeverity = false;
                        for ( BinaryDeviceInfo binaryDeviceInfoAlarmList : GlobalContext.config.getAlarmSettings().getAlarmClasses())
                        {
                            if ( !BinaryInfoUtils.isEquivalent( binaryDeviceInfoAlarmList, binaryDeviceInfoJustFound))
                            {
                                // An entry differs from the reference
                                bAllowBySeverity = true;
                                break;
                            }
                        }
                        if (bAllowBySeverity)
                        {
                            for(Controller controller : ControllerRegistry.getControllers()) {
                                if(controller instanceof DelegatingController && ((DelegatingController) controller).getInfo().isIxmeroCloudAvailable()) {
                                    String macAddress = GlobalContext.systemInfo.getControllerMac(controller.getInfo().getUid());
                                    Long hubUid = GlobalContext.systemInfo.getHubUid(controller.getInfo().getUid());
                                    // Controllers whose MAC fails IdCodes.isHrPrefixed get no
                                    // alarm topics.
                                    if(!IdCodes.isHrPrefixed(macAddress)) {
                                        continue;
                                    }
                                    // One topic per alarm class matching the reference
                                    for (int i = 0; i < 16; i++ ) {
                                        BinaryDeviceInfo binaryDeviceInfoAlarmList = GlobalContext.config.getAlarmSettings().getAlarmClasses().get(i);
                                        if (BinaryInfoUtils.isEquivalent(binaryDeviceInfoAlarmList, binaryDeviceInfoJustFound)) {
                                            // Example: a controller with MAC M, hub uid 5 and
                                            // language code "en" whose class 3 matches the default
                                            // gets "M.H5.alarms.class.3.en", with M upper-cased.
                                            myTopics.add(macAddress.toUpperCase(Locale.US) + ".H"+ hubUid +".alarms.class." + i + "." + language.getCode());
                                        }
                                    }
                                }
                            }
                        }
                        else
                        {
                            for(Controller controller : ControllerRegistry.getControllers()) {
                                if(controller instanceof DelegatingController && ((DelegatingController) controller).getInfo().isIxmeroCloudAvailable()) {
                                    String macAddress = GlobalContext.systemInfo.getControllerMac(controller.getInfo().getUid());
                                    Long hubUid = GlobalContext.systemInfo.getHubUid(controller.getInfo().getUid());
                                    if(!IdCodes.isHrPrefixed(macAddress)) {
                                        continue;
                                    }
                                    myTopics.add(macAddress.toUpperCase(Locale.US) + ".H"+ hubUid +".alarms.class.all." + language.getCode());
                                }
                            }
                        }
                    }
                    ConfigUtils.saveWantedRegisteredTopics(topics);
                    // Topics are saved first and synced on a new thread, so activateApp returns
                    // without waiting for the registration.
                    new Thread(TopicRegistrar::syncTopics, "Firebase synchronize topics").start();
                } catch(Exception e) {
                    Log.error("Could not subscribe to alarm notifications", e);
                }

                return PairingState.PAIRED;
            } else {
                Log.warn("Online pairing result: "+result.getMessage());
                // A missing result or FAILED_OTHER is the only failure that is retried. With a
                // stored locale, the app is treated as already activated. Without one, offline
                // pairing is tried, and anything other than PAIRED falls through to the rollback.
                if(result.getResult() == null || result.getResult() == AppActivationStatus.Result.FAILED_OTHER) {
                    if(GlobalContext.locale != null) {
                        for(Controller controller : ControllerRegistry.getControllers()) {
                            Controller c = controller;
                            if(ConfigUtils.getControllerInitStatus(c.getInfo().getUid()) == Controller.FetchState.FETCHED) {
                                ConfigUtils.setControllerInitStatus(c.getInfo().getUid(), Controller.FetchState.INITIALIZED);
                            }
                        }
                        Log.info("Online activation failed but activated before.");
                        return PairingState.PAIRED;
                    } else {
                        Log.info("Online activation failed. Trying offline");
                        PairingState state = pairOffline(allowOffline);
                        if(state == PairingState.PAIRED) {
                            return state;
                        }
                    }
                }
                // Rollback: only controllers still in FETCHED lose their MAC and return to NONE.
                // INITIALIZED controllers keep their pairing.
                for(Controller controller : ControllerRegistry.getControllers()) {
                    Controller c = controller;
                    if(ConfigUtils.getControllerInitStatus(c.getInfo().getUid()) == Controller.FetchState.FETCHED) {
                        ConfigUtils.setControllerInitStatus(c.getInfo().getUid(), Controller.FetchState.NONE);
                        ConfigUtils.removeMac(c.getInfo().getUid());
                    }
                }
                if(result.getResult() != null) {
                    switch(result.getResult()) {
                        // A refused PLC or token also wipes every saved MAC and the token, which
                        // forces a full re-pair. DEACTIVATED and the other results keep them.
                        case FAILED_BAD_PLC:
                            Log.error("PLC refused by Cloud");
                            ConfigUtils.saveMacs(null);
                            ConfigUtils.setToken(null);
                            return PairingState.WRONG_MAC;
                        case FAILED_BAD_TOKEN:
                            ConfigUtils.saveMacs(null);
                            ConfigUtils.setToken(null);
                            return PairingState.WRONG_TOKEN;
                        case DEACTIVATED:
                            Log.error("Configuration has been deactivated.");
                            return PairingState.DEACTIVATED;
                        case FAILED_OTHER:
                            return PairingState.PAIRING_ERROR;
                        default:
                            Log.error("Pairing MAC in Cloud failed");
                            return PairingState.PAIRING_ERROR;
                    }
                }
                Log.error("Pairing MAC in Cloud failed");
                return PairingState.PAIRING_ERROR;
            }
        }
    }
    
    /**
     * Only DelegatingControllers are considered, and with none of them the result is
     * PAIRING_ERROR. One verified license is enough for PAIRED, as is one unreadable license when
     * allowOffline is true. A failed license in any other controller does not cancel that success.
     */
    private static PairingState pairOffline(boolean allowOffline) {
        boolean pairedSuccessful = false;
        for(Controller controller : ControllerRegistry.getControllers()) {
            if(controller instanceof DelegatingController) {
                Boolean result = checkOfflineLicense((DelegatingController) controller);
                // The cached device states are tried first. A fresh read, meaning enabling the
                // controller, sending state on the MAC and signature devices and a dummy request,
                // happens only when that check is not true.
                if(result == null || !result) {
                    if(!controller.isEnabled()) {
                        Log.warn("Controller is disabled while offline pairing!");
                        // A controller enabled here stays enabled unless a false result below
                        // disables it while it is in FETCHED.
                        controller.setEnabled(true);
                    }
                    StringDevice mac = controller.getSpecialDevices().getMacDevice();
                    MultiStringDevice license = controller.getSpecialDevices().getSignatureDevice();
                    mac.sendState(true, true);
                    if(license != null) {
                        license.sendState(true, true);
                    }
                    controller.sendDummyRequest();
                    result = checkOfflineLicense((DelegatingController) controller);
                }
                Log.info("Offline pairing for controller "+controller.getInfo().getName()+" "+controller.getInfo().getUid()+": "+result);
                if(result == null) {
                    // License could not be read
                    pairedSuccessful |= allowOffline;
                } else {
                    if(result) {
                        // Only FETCHED controllers change state. An INITIALIZED controller keeps
                        // its state on both true and false.
                        if(ConfigUtils.getControllerInitStatus(controller.getInfo().getUid()) == Controller.FetchState.FETCHED) {
                            ConfigUtils.setControllerInitStatus(controller.getInfo().getUid(), Controller.FetchState.INITIALIZED);
                            controller.setEnabled(true);
                        }
                        pairedSuccessful = true;
                    } else {
                        if(ConfigUtils.getControllerInitStatus(controller.getInfo().getUid()) == Controller.FetchState.FETCHED) {
                            ConfigUtils.setControllerInitStatus(controller.getInfo().getUid(), Controller.FetchState.NONE);
                            controller.setEnabled(false);
                            ConfigUtils.removeMac(controller.getInfo().getUid());
                        }
                    }
                }
            }
        }
        if(pairedSuccessful) {
            return PairingState.PAIRED;
        } else {
            return PairingState.PAIRING_ERROR;
        }
    }
    
    /**
     * Returns null when the MAC or signature state has not been read yet (NONE or NO_CONNECTION),
     * and false when there is no signature device or the values are unusable. Otherwise it returns
     * VerificationCache's verdict. Because a missing signature device gives false and not null,
     * such a controller never counts as paired, even with allowOffline.
     */
    private static Boolean checkOfflineLicense(DelegatingController controller) {
        MultiStringDevice license = controller.getSpecialDevices().getSignatureDevice();
        StringDevice mac = controller.getSpecialDevices().getMacDevice();
        if(license != null) {
            StringValue macV = mac.getStringState();
            StringValue licV = license.getStringState();
            if(macV.getStatus() != Status.NO_CONNECTION && macV.getStatus() != Status.NONE) {
                if(licV.getStatus() != Status.NO_CONNECTION && licV.getStatus() != Status.NONE) {
                    String licString = license.toText(licV);
                    String macString = mac.formatState(macV);
                    // The formatted MAC must be exactly 17 characters and the license text
                    // non-empty. Anything else fails without consulting VerificationCache.
                    if(licString == null || licString.isEmpty() || macString == null || macString.length() != 17) {
                        Log.info("License verification result: false");
                        return false;
                    } else {
                        boolean result = VerificationCache.isVerified(macString, licString);
                        if(!result) {
                            Log.info("License verification result: "+result);
                        }
                        return result;
                    }
                } else {
                    Log.info("Could not pair offline (Signature): "+macV);
                    return null;
                }
            } else {
                Log.info("Could not pair offline (MAC): "+macV);
                return null;
            }
        } else {
            return false;
        }
    }
}
