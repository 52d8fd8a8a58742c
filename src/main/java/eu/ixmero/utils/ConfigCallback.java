/*
 * Lets utility code read the connection settings of each controller without knowing where the
 * configuration is stored. The default methods reuse other getters: the cloud password is the
 * normal password, the controller MAC is the cloud AP id, and the hub uid is the cloud port. An
 * implementation overrides them only where the values differ.
 */
package eu.ixmero.utils;

import eu.ixmero.info.controllerinfo.CloudType;
import eu.ixmero.info.deviceinfo.AdvancedPresetsInfo;

import java.util.Collection;

/**
 * Per-controller settings of the active configuration, installed in GlobalContext.systemInfo by
 * ConfigUtils.initialize(). Each getter takes the controller's uid.
 */
public interface ConfigCallback {

    String getHost(String controllerId);

    Long getPort(String controllerId);

    String getPassword(String controllerId);

    String getCloudApId(String controllerId);

    Long getCloudPort(String controllerId);

    default String getCloudPassword(String controllerId) { return getPassword(controllerId); }

    CloudType getCloudType(String controllerId);

    default String getControllerMac(String controllerId) { return getCloudApId(controllerId); }

    default Long getHubUid(String controllerId) { return getCloudPort(controllerId); }

    /**
     * Unlike the other getters, this one is keyed by configuration id and uid.
     */
    Collection<AdvancedPresetsInfo.AdvancedPresetInfo> getCustomPresets(String configId, String uid);

    /**
     * Logs the user out: the active configuration and all stored ones are removed.
     */
    void logoutAndRestart();
}
