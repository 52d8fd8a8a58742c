/*
 * Persists settings for each config in application preferences and in two directories, and
 * switches the process-wide GlobalContext from one stored config to another. initialize creates
 * the configs and configsBin directories under the instance id and installs a ConfigCallback. It
 * then runs the preference migrations in sequence and empties the binary cache when the stored app
 * version differs. storeConfig writes a config's JSON file and its metadata keys. activateConfig
 * clears the current context, loads the config through loadConfig and fills GlobalContext from
 * preferences before reloadAuthorization runs. Most per-controller getters and setters build keys
 * from a prefix, then GlobalContext.version (the active config id), then the controller id, so
 * they return null or do nothing while no config is active.
 */
package eu.ixmero.config;

import eu.ixmero.app.Application;
import eu.ixmero.app.mc.ListenersMC;
import eu.ixmero.app.mc.MC;
import eu.ixmero.app.mc.TranslationsMC;
import eu.ixmero.cloudaccess.api2.CloudConfig;
import eu.ixmero.cloudaccess.api2.CloudConfig.Feature;
import eu.ixmero.context.GlobalContext;
import eu.ixmero.controller.Controller;
import eu.ixmero.controller.ControllerRegistry;
import eu.ixmero.controller.PollSpeed;
import eu.ixmero.controller.climatix.DelegatingController;
import eu.ixmero.action.dispatch.GenericMemberDatabase;
import eu.ixmero.database.MemberDatabase;
import eu.ixmero.devices.TopologyItem;
import eu.ixmero.info.RoleInfo;
import eu.ixmero.info.controllerinfo.ClimatixJSONControllerInfo;
import eu.ixmero.info.controllerinfo.ClimatixModbusControllerInfo;
import eu.ixmero.info.controllerinfo.CloudType;
import eu.ixmero.info.controllerinfo.ConnectionSelection;
import eu.ixmero.info.deviceinfo.AdvancedPresetsInfo;
import eu.ixmero.poller.PollerDatabase;
import eu.ixmero.register.RegisterDatabase;
import eu.ixmero.resourcemanagment.ResourceCache;
import eu.ixmero.topic.TopicRegistrar;
import eu.ixmero.topic.WeatherService;
import eu.ixmero.utils.ConfigCallback;
import eu.ixmero.utils.GzipSerializationUtils;
import eu.ixmero.utils.IdCodes;
import eu.ixmero.utils.Log;
import eu.ixmero.utils.Notifier;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.lang3.ObjectUtils;

/**
 * Static-only helper whose own state is the four fields below; everything else lives in
 * GlobalContext or preferences. initialize must run before configsDir and configsBinDir hold
 * paths; activateConfig calls it when GlobalContext.systemInfo is still null.
 */
public final class ConfigUtils {

    /**
     * The config id and stored timestamp that activateConfig last loaded. A later activateConfig
     * call with the same id and the same timestamp returns early, and clearGlobalContext resets
     * both so the next activation reloads.
     */
    private static Long lastUsedConfigTimestamp;
    private static String lastUsedConfigId;
    /**
     * configsDir holds the JSON config text, one file per normalized config id; configsBinDir
     * holds serialized ProjectConfig objects that loadConfig uses as a cache rebuilt from those
     * JSON files.
     */
    private static File configsDir;
    private static File configsBinDir;


    /**
     * Synchronized on the class, like activateConfig and the MAC methods, so it cannot run
     * concurrently with them.
     */
    public static synchronized void initialize(){
        Log.info("Initializing ConfigUtils");
        configsDir = new File(GlobalContext.getInstanceId(), "configs");
        configsBinDir = new File(GlobalContext.getInstanceId(), "configsBin");
        if(!configsDir.isDirectory()){
            configsDir.mkdir();
        }
        if(!configsBinDir.isDirectory()){
            configsBinDir.mkdir();
        }
        // The callback forwards most calls to the static getters below, so other components read
        // connection settings for whichever config is active at the moment of the call;
        // activateConfig takes a null systemInfo as the sign that initialize has not run yet.
        GlobalContext.systemInfo = new ConfigCallback() {
            @Override
            public String getHost(String projectId) {
                return ConfigUtils.getHost(projectId);
            }

            @Override
            public Long getPort(String projectId) {
                return ConfigUtils.getPort(projectId);
            }

            @Override
            public String getCloudApId(String projectId) {
                return ConfigUtils.getCloudApId(projectId);
            }

            @Override
            public String getPassword(String projectId) {
                return ConfigUtils.getPassword(projectId);
            }

            // Resolves the cloud port in three steps: a preference override under "cloud-port-"
            // plus version plus controller id, then the cloud port of a JSON or Modbus controller
            // info in the loaded config, then 1. Example: no override and a Modbus info with cloud
            // port 5 gives 5; the same info with a null port gives 1.
            @Override
            public Long getCloudPort(String controllerId) {
                if(GlobalContext.version == null || GlobalContext.application == null || controllerId == null){
                    return null;
                }
                Long value = null;
                // The contains check is needed because get falls back to its default of 1 when the
                // key is absent, which would hide the value in the config.
                if(GlobalContext.application.contains("cloud-port-"+GlobalContext.version+controllerId)){
                    value = GlobalContext.application.get("cloud-port-"+GlobalContext.version+controllerId,1L);
                }
                if(value != null){
                    return value;
                }
                if(GlobalContext.config != null
                        && GlobalContext.config.getControllers() != null
                        && GlobalContext.config.getControllers().find(controllerId) != null){
                    value = null;
                    // Both type checks run, and a non-null port from whichever one matches is
                    // returned; if neither type matches, value stays null and the default applies.
                    if(GlobalContext.config.getControllers().find(controllerId) instanceof ClimatixJSONControllerInfo) {
                        value = ((ClimatixJSONControllerInfo)GlobalContext.config.getControllers().find(controllerId)).getCloudPort();
                    }
                    if(GlobalContext.config.getControllers().find(controllerId) instanceof ClimatixModbusControllerInfo) {
                        value = ((ClimatixModbusControllerInfo)GlobalContext.config.getControllers().find(controllerId)).getCloudPort();
                    }
                    if(value != null){
                        return value;
                    }
                }
                return 1L;
            }

            @Override
            public CloudType getCloudType(String controllerId) {
                return ConfigUtils.getCloudType(controllerId);
            }

            @Override
            public Collection<AdvancedPresetsInfo.AdvancedPresetInfo> getCustomPresets(String configId, String projectId) {
                return ConfigUtils.getAdvancedPresets(configId, projectId);
            }

            // Runs clearGlobalContext first so pollers and controllers stop before removeConfig
            // deletes the files and preference keys they use. It then clears the OTS credentials,
            // removes every stored config, asks MC to navigate to the login page and shows a
            // translated error.
            @Override
            public void logoutAndRestart() {
                clearGlobalContext();
                setOtsUser(null);
                setOtsPass(null);
                // getConfigIdList returns a copy, so removeConfig can rewrite config_id_list while
                // this loop iterates.
                for(String configId : getConfigIdList()){
                    removeConfig(configId);
                }
                String url = "https://ots-services.example/otsapp/login";
                Log.info("App navigate to url " + url);
                MC.call("navigate::url", url);
                Notifier.notifyError(TranslationsMC.TS("Wrong password"));
            }
        };
        // The migrations are chained: each one writes the next prefsVersion before the next check
        // reads it. A store at version 0 therefore passes through all three in one call, one at
        // version 2 runs only the last, and one at 3 runs none.
        if(getPrefsVersion() == 0){
            migrateV0ToV1();
        }
        if(getPrefsVersion() == 1){
            migrateV1ToV2();
        }
        if(getPrefsVersion() == 2){
            migrateV2ToV3();
        }
        // The null default means a first run, with no stored appVersion, also purges the binary
        // cache.
        String storedVersion = GlobalContext.application.get("appVersion", (String)null);
        // Unless ObjectUtils.equals accepts the stored appVersion, every cached binary config is deleted.
        // loadConfig rebuilds each one from its JSON file the next time it is activated.
        if (!ObjectUtils.equals("3.4.2", storedVersion)){
            Log.info("Updating stored app version: " + storedVersion + " -> 3.4.2");
            for (File file : configsBinDir.listFiles()) {
                Log.info("Removing cached binary config file + " + file.getName());
                file.delete();
            }
            GlobalContext.application.edit()
                    .put("appVersion", "3.4.2")
                    .apply();
        }
    }

    /**
     * A missing prefsVersion reads as 0, which covers a fresh install; migrateV0ToV1 then finds no
     * config ids and only writes version 1.
     */
    private static long getPrefsVersion(){
        return GlobalContext.application.get("prefsVersion",0L);
    }

    /**
     * Rewrites the old single-controller keys into keys for each controller by appending the fixed
     * controller id used in this method, matching the key format of getHost, getPort and the rest.
     * All changes, including prefsVersion 1, go into one editor that is applied once at the end.
     */
    private static void migrateV0ToV1(){
        Set<String> configIds = getConfigIdList();
        if(configIds.isEmpty()){
            Log.info("Creating v1 preferences");
        }else{
            Log.info("Converting preferences from v0 to v1 for "+configIds.size() + " configs");
        }
        Application.Editor editor = GlobalContext.application.edit();
        for(String configId : configIds){
            {
                // A MAC value that already starts with "[" is copied as is; any other non-empty
                // value becomes a JSON map with one entry, keyed by the fixed controller id, that
                // holds the MAC. The old "mac-" key is removed in both cases.
                String macStr = GlobalContext.application.get("mac-" + configId, (String) null);
                if(macStr != null && !macStr.isEmpty()){
                    if(macStr.startsWith("[")){
                        editor.put("macs-" + configId, macStr);
                    }else{
                        HashMap<String, String> macs = new HashMap<>();
                        macs.put("climatix", macStr);
                        editor.put("macs-" + configId, new com.google.gson.Gson().toJson(macs));
                    }
                }
                editor.remove("mac-" + configId);
            }
            // A true "initialized-" flag becomes an init-status map with INITIALIZED for the fixed
            // controller, in the format loadControllerInitStatus parses. The flag itself is left
            // in place.
            boolean initialized = GlobalContext.application.get("initialized-" + configId, false);
            if(initialized){
                HashMap<String, Controller.FetchState> statuses = new HashMap<>();
                statuses.put("climatix", Controller.FetchState.INITIALIZED);
                editor.put("controllers-init-status-" + configId, new com.google.gson.Gson().toJson(statuses));
            }
            {
                // Same pattern for each string setting: a non-empty old value moves to the key
                // with the controller suffix, an empty or missing one is dropped, and the old key
                // is removed either way.
                String tmp = GlobalContext.application.get("host-" + configId, (String) null);
                if(tmp != null && !tmp.isEmpty()){
                    editor.put("host-" + configId + "climatix", tmp);
                }
                editor.remove("host-" + configId);
            }
            {
                String tmp = GlobalContext.application.get("cloud-ap-id-" + configId, (String) null);
                if(tmp != null && !tmp.isEmpty()){
                    editor.put("cloud-ap-id-" + configId + "climatix", tmp);
                }
                editor.remove("cloud-ap-id-" + configId);
            }
            {
                String tmp = GlobalContext.application.get("password-" + configId, (String) null);
                if(tmp != null && !tmp.isEmpty()){
                    editor.put("password-" + configId + "climatix", tmp);
                }
                editor.remove("password-" + configId);
            }
            {
                // Only positive ports are carried over; 0, which is also the default when the key
                // is absent, is discarded.
                long tmp = GlobalContext.application.get("port-" + configId, 0L);
                if(tmp > 0){
                    editor.put("port-" + configId + "climatix", tmp);
                }
                editor.remove("port-" + configId);
            }
            {
                long tmp = GlobalContext.application.get("cloud-port-" + configId, 0L);
                if(tmp > 0){
                    editor.put("cloud-port-" + configId + "climatix", tmp);
                }
                editor.remove("cloud-port-" + configId);
            }
            {
                // The old connection-type value is renamed to the connection-selection key that
                // getConnectionSelection reads.
                String tmp = GlobalContext.application.get("connection-type-" + configId, (String) null);
                if(tmp != null && !tmp.isEmpty()){
                    editor.put("connection-selection-" + configId + "climatix", tmp);
                }
                editor.remove("connection-type-" + configId);
            }
        }
        editor.put("prefsVersion", 1L);
        editor.apply();
        Log.info("v1 preferences ready");
    }

    /**
     * Marks every existing config id with "stored-" set to true and raises prefsVersion to 2; with
     * no configs only the version is written.
     */
    private static void migrateV1ToV2(){
        Set<String> configIds = getConfigIdList();
        if(configIds.isEmpty()){
            Log.info("Creating v2 preferences");
        }else{
            Log.info("Converting preferences from v1 to v2 for "+configIds.size() + " configs");
        }
        Application.Editor editor = GlobalContext.application.edit();
        for(String configId : configIds){
            editor.put("stored-"+configId, true);
        }
        editor.put("prefsVersion", 2L);
        editor.apply();
        Log.info("v2 preferences ready");
    }

    /**
     * Moves each config from the compressed "config-" preference entry to a file in the configs
     * folder, decompressing it first. The preference entry is queued for removal only after the
     * file write returns.
     */
    private static void migrateV2ToV3(){
        Log.info("Converting preferences v2 -> v3");
        Application.Editor editor = GlobalContext.application.edit();

        // Same path as configsDir, which initialize has already assigned at this point.
        File configsFolder = new File(GlobalContext.getInstanceId(), "configs");
        if(!configsFolder.isDirectory()){
            configsFolder.mkdir();
        }
        // Ids are processed in sorted order; a failure for one id is logged and the loop continues
        // with the next.
        List<String> ids = new ArrayList<>(getConfigIdList());
        Collections.sort(ids);
        for(String configId : ids){
            try{
                String confData = GzipSerializationUtils.decompressString(GlobalContext.application.get("config-"+configId, (String)null));
                if(confData == null){
                    Log.info("Not upgrading config location - no data stored for id " + configId);
                    continue;
                }
                GzipSerializationUtils.writeStringToFile(new File(configsFolder, configId).getAbsolutePath(), confData);
                editor.remove("config-"+configId);
            }catch (Exception ex){
                Log.error(ex);
            }
            // The preference copy is dropped only after the write succeeded. The null-data path and
            // a failed write keep it.
        }
        // Version 3 is written even when some configs failed to move; loadConfig still reads any
        // remaining "config-" preference entry as its last source.
        editor.put("prefsVersion", 3L);
        editor.apply();
    }

    /**
     * Sorts config ids by description, case-insensitive under Locale.US, with a missing
     * description treated as "" and the id as tie-breaker. Example: ids b1 "beta", z9 without a
     * description and a2 "Alpha" sort as z9, a2, b1. Each comparison reads two descriptions from
     * preferences.
     */
    public static List<String> getSortedConfigIds(){
        List<String> sortedIds = new ArrayList<>(getConfigIdList());
        Collections.sort(sortedIds, (s1, s2) -> {
            String key1 = getConfigDescription(s1);
            if(key1 == null) {
                key1 = "";
            }
            String key2 = getConfigDescription(s2);
            if(key2 == null) {
                key2 = "";
            }
            return new org.apache.commons.lang3.builder.CompareToBuilder().append(key1.toLowerCase(Locale.US), key2.toLowerCase(Locale.US)).append(s1, s2).toComparison();
        });
        return sortedIds;
    }

    /**
     * Tries three sources in order: the binary cache, the JSON file, then the compressed JSON in
     * the "config-" preference. A null or empty id gives null, and so does an id for which every
     * source is missing or fails.
     */
    private static ProjectConfig loadConfig(String configId){
        ProjectConfig config = null;
        if(configId == null || configId.isEmpty()){
            return null;
        }
        configId = IdCodes.normalizeId(configId);
        File confFile = new File(configsDir, configId);
        File confBinFile = new File(configsBinDir, configId);
        // The binary cache is read only while the JSON file beside it also exists, so deleting or
        // replacing the JSON file makes a stale binary irrelevant.
        if(confBinFile.exists() && confFile.exists()){
            try{
                Log.info("Loading binary config");
                config = GzipSerializationUtils.readObjectFromFile(confBinFile.getAbsolutePath(), ProjectConfig.class);
                Log.info("Binary config loaded");
                // Only this path calls config.initialize() here; the JSON paths use the object
                // that ConfigTypeAdapter returns.
                config.initialize();
                Log.info("Binary config initialized");
            }catch (Exception | Error ex){
                Log.error("Cached config could not be loaded", ex);
                config = null;
            }
        }
        if(config == null && confFile.exists()){
            try{
                Log.info("Deserializing JSON config from file");
                config = (ProjectConfig) new ConfigTypeAdapter().fromJson(GzipSerializationUtils.readStringFromFile(confFile.getAbsolutePath(), null));
                Log.info("Config deserialized");
                // The binary is written only if the JSON file still exists after parsing, which
                // keeps the rule that a binary is used only next to its JSON file.
                if(!confFile.exists()){
                    Log.info("Config file was deleted while loading");
                }else{
                    Log.info("Storing binary config");
                    GzipSerializationUtils.writeObjectToFile(confBinFile.getAbsolutePath(), config);
                    Log.info("Binary config stored");
                }
            }catch (Exception | Error ex){
                Log.error("JSON config could not be loaded from file", ex);
            }
        }
        // On success this path writes the binary cache and then removes the preference entry; a
        // parse failure is logged and leaves the entry in place.
        if(config == null && GlobalContext.application.contains("config-"+configId)){
            try{
                Log.info("Deserializing JSON config from preferences");
                String compressedStr = GlobalContext.application.get("config-"+configId, (String)null);
                config = (ProjectConfig) new ConfigTypeAdapter().fromJson(GzipSerializationUtils.decompressString(compressedStr));
                Log.info("Config deserialized and initialized");
                if(!GlobalContext.application.contains("config-"+configId)){
                    Log.info("Config data was deleted from preferences while loading");
                }else{
                    Log.info("Storing binary config");
                    GzipSerializationUtils.writeObjectToFile(confBinFile.getAbsolutePath(), config);
                    Log.info("Binary config stored");
                }
                GlobalContext.application.edit().remove("config-"+configId).apply();
                Log.info("JSON config removed from preferences");
            }catch (Exception ex){
                Log.error("Cached config could not be loaded", ex);
            }
        }
        if(config == null){
            Log.warn("No cached config");
        }
        return config;
    }

    /**
     * Stores the normalized id under "configID". A null or empty id, or one that normalizeId turns
     * into null, removes the key instead; nothing is activated here.
     */
    public static void setSelectedConfigId(String configId){
        if(GlobalContext.application == null){
            return;
        }
        Log.info("Storing selected configId " + configId);
        String normalizedId = IdCodes.normalizeId(configId);
        if(configId == null || configId.isEmpty()){
            GlobalContext.application.edit()
                    .remove("configID")
                    .apply();
        }else{
            if(normalizedId != null){
                GlobalContext.application.edit()
                        .put("configID", normalizedId)
                        .apply();
            }else{
                Log.warn("Unable to normalize config ID " + configId);
                GlobalContext.application.edit()
                        .remove("configID")
                        .apply();
                return;
            }
        }
        Log.info("Config ID " + configId + " selected");
    }

    /**
     * Returns the stored selection only; the active config is GlobalContext.version, which
     * activateConfig sets.
     */
    public static String getSelectedConfigId(){
        if(GlobalContext.application == null){
            return null;
        }
        return GlobalContext.application.get("configID", (String)null);
    }

    /**
     * Rejects a null config and an id that normalizes to null. When GlobalContext.getMobile() is
     * false, it also rejects a config whose getConfig() is null. Otherwise it writes
     * config.getData() as the JSON file and records customer, modified timestamp and features
     * under the normalized id. It neither adds the id to config_id_list nor activates it.
     */
    public static void storeConfig(CloudConfig config){
        Log.info("Storing config");
        if(config == null){
            Log.error("Storing null config");
            return;
        }
        String configId = IdCodes.normalizeId(config.getId());
        if(!(configId == null //invalid cloud key
                || (!GlobalContext.getMobile() && config.getConfig() == null) //no config stored
        )){
            File confBinFile = new File(configsBinDir, configId);
            // The old binary must go first: loadConfig prefers the binary whenever both files
            // exist, so leaving it would hide the new JSON.
            if(confBinFile.delete()){
                Log.info("Config binary file deleted");
            }
            Log.info("Writing JSON config file");
            GzipSerializationUtils.writeStringToFile(new File(configsDir, configId).getAbsolutePath(), config.getData());
            Log.info("Writing JSON config file finished");
            // Drops any preference copy from before migrateV2ToV3 so loadConfig cannot fall back
            // to outdated data.
            if(GlobalContext.application.contains("config-"+configId)){
                GlobalContext.application.edit().remove("config-"+configId).apply();
                Log.info("Config data deleted from preferences");
            }

            // activateConfig later copies this value into GlobalContext.baseUrl; a null or empty
            // customer clears the key.
            String customer = config.getCustomer();
            if (configId != null && GlobalContext.application != null) {
                configId = IdCodes.normalizeId(configId);
                if (customer != null && !customer.isEmpty()) {
                    GlobalContext.application.edit()
                            .put("customer-" + configId, customer)
                            .apply();
                } else {
                    GlobalContext.application.edit()
                            .remove("customer-" + configId)
                            .apply();
                }
            }

            // This timestamp is what activateConfig compares with lastUsedConfigTimestamp, so
            // storing a changed modified time makes the next activation of the same id reload it.
            Long timestamp = config.getModified();
            if (configId != null && GlobalContext.application != null) {
                configId = IdCodes.normalizeId(configId);
                if (timestamp == null) {
                    GlobalContext.application.edit()
                            .remove("config-timestamp-" + configId)
                            .apply();
                } else {
                    GlobalContext.application.edit()
                            .put("config-timestamp-" + configId, timestamp.longValue())
                            .apply();
                }
            }

            saveFeatures(configId, config.getFeatures());
            Log.info("Config " + config.getId() + " successfully stored");
        }else{
            Log.error("Storing invalid config");
        }
    }

    /**
     * Returns true only when a config was freshly loaded into GlobalContext. It returns false for
     * a null id, for the same id and timestamp as the last load, and when no stored config is
     * found.
     */
    public static synchronized boolean activateConfig(String configId){
        if(configId == null){
            return false;
        }
        if(GlobalContext.systemInfo == null){
            initialize();
        }
        configId = IdCodes.normalizeId(configId);
        Long timestamp = null;
        if (configId != null && GlobalContext.application != null) {
            configId = IdCodes.normalizeId(configId);
            // A missing timestamp reads as -1. Example: the last load was id A at 100; activating
            // A again while 100 is stored returns false, and after storeConfig writes 200 it
            // reloads.
            timestamp = GlobalContext.application.get("config-timestamp-" + configId, -1L);
        }
        if(lastUsedConfigTimestamp != null
                && lastUsedConfigId != null
                && lastUsedConfigId.equals(configId)
                && lastUsedConfigTimestamp.equals(timestamp)){
            Log.info("Config already loaded: " + configId);
            return false;
        }
        Log.info("Clearing global context before loading config: "+configId);
        // The context is cleared before loading, so when loadConfig fails the method returns false
        // with nothing active and GlobalContext.version null.
        clearGlobalContext();
        Log.info("Loading config for configId: " + configId);
        GlobalContext.config = loadConfig(configId);
        if(GlobalContext.config == null){
            Log.info("No stored config for configId " + configId + " found");
            return false;
        }
        // The version must be set before loadFeatures, loadMacs and reloadAuthorization, because
        // they read their keys through GlobalContext.version.
        GlobalContext.version = configId;
        String customer = null;
        if (configId != null && GlobalContext.application != null) {
            configId = IdCodes.normalizeId(configId);
            customer = GlobalContext.application.get("customer-" + configId, (String)null);
        }
        GlobalContext.baseUrl = customer;
        try{
            // The stored name is upper-cased under Locale.US and looked up in PollSpeed, so
            // "normal" maps to NORMAL. A missing key reads as "", which valueOf rejects; that case
            // and any unknown name remove the key and fall back to NORMAL.
            GlobalContext.runMode = PollSpeed.valueOf(GlobalContext.application.get("polling","").toUpperCase(Locale.US));
        }catch(Exception e){
            GlobalContext.application.edit().remove("polling").apply();
            GlobalContext.runMode = PollSpeed.NORMAL;
        }
        GlobalContext.features = loadFeatures();
        GlobalContext.settings = loadMacs();
        GlobalContext.legacyName = GlobalContext.version == null || GlobalContext.application == null ? null : GlobalContext.application.get("secret-"+GlobalContext.version, (String)null);
        GlobalContext.sessionId = getLocation(GlobalContext.version);
        // The timestamp read here feeds both GlobalContext.timestamp and lastUsedConfigTimestamp,
        // so the early return above compares against exactly what was loaded.
        GlobalContext.timestamp = timestamp = GlobalContext.version == null || GlobalContext.application == null ? null : GlobalContext.application.get("config-timestamp-"+GlobalContext.version, -1L);
        lastUsedConfigTimestamp = timestamp;
        lastUsedConfigId = GlobalContext.version;
        // Starts as a set that holds only null, which is also what reloadAuthorization leaves when
        // no role counts as logged in; a config without roles keeps this set.
        GlobalContext.roles = new HashSet<>();
        GlobalContext.roles.add(null);

        reloadAuthorization();

        // GlobalContext.locale receives the stored token for this config, the same value setToken
        // mirrors into it.
        GlobalContext.locale = getToken(GlobalContext.version);

        String lang = null;
        if (configId != null && GlobalContext.application != null) {
            configId = IdCodes.normalizeId(configId);
            lang = GlobalContext.application.get("language-" + configId, (String)null);
        }
        // Passes null when the config has no "language-" entry.
        TranslationsMC.setConfigLanguage(lang);

        WeatherService.reset();
        return true;
    }

    /**
     * Rebuilds GlobalContext.roles from the roles in the loaded config. A role counts as logged in
     * when its password, with null read as "", equals the stored login for this config and uid; a
     * null stored login matches no role. Any earlier logout timer is cancelled first, and nothing
     * more happens when roles or config is null.
     */
    public static void reloadAuthorization(){
        Log.info("Reloading authorization");
        TimerTask run;
        if(GlobalContext.timer != null){
            GlobalContext.timer.cancel();
            GlobalContext.timer = null;
        }
        if(GlobalContext.roles == null){
            Log.error("GlobalContext.authorizedUsers == null");
            return;
        }
        if(GlobalContext.config == null){
            Log.error("GlobalContext.config == null");
            return;
        }
        GlobalContext.timer = new Timer("User logout timer");
        Set<RoleInfo> userList = new HashSet<>();
        userList.add(null);
        // Each matching role replaces the null placeholder in userList; roles that do not match
        // are left out.
        for(final RoleInfo user : GlobalContext.config.getRoles().getDirect(RoleInfo.class)){
            if(user == null){
                Log.error("User is null", new Exception());
                continue;
            }
            String savedPsw = getStoredLogin(GlobalContext.version, user.getUid()); //authorization is filled after successfull login
            String psw = user.getPassword();
            if(psw == null)psw = "";
            if(ObjectUtils.equals(psw, savedPsw)){ //not require authorization
                userList.remove(null);
                userList.add(user);
                // A timeout of 0 means no expiry. Otherwise the first evaluation without a stored
                // login time records the current time, so the timeout runs from the first check
                // after login.
                if(user.getTimeout() != 0){
                    org.joda.time.DateTime loginTime = loadLoginTime(GlobalContext.version, user.getUid());
                    if(loginTime == null){
                        loginTime = org.joda.time.DateTime.now();
                        saveLoginTime(GlobalContext.version, user.getUid(), loginTime);
                    }
                    loginTime = new org.joda.time.DateTime(loginTime);
                    int timeout = user.getTimeout().intValue();
                    if(timeout != 0){
                        // Adds the timeout in minutes to the login time. Example: timeout 30,
                        // login at 10:00 and current time 10:20 give ms = 600000, so logout runs
                        // at 10:30; at 10:45 ms is negative and the role is logged out at once.
                        loginTime = loginTime.withMillis(loginTime.getChronology().minutes().add(loginTime.getMillis(), timeout));
                    }
                    long ms = loginTime.getMillis() - System.currentTimeMillis();
                    if(ms < 0){
                        // An expired role loses both its stored login and its login time, so the
                        // next successful login starts a fresh timeout.
                        setStoredLogin(GlobalContext.version, user.getUid(),null);
                        saveLoginTime(GlobalContext.version, user.getUid(), null);
                        userList.remove(user);
                    }else{
                        // The task captures the config id it was scheduled for. It returns early
                        // when ObjectUtils.equals rejects the then-current GlobalContext.version against it, so
                        // a timer left from another config does not log users out here.
                        final String currentConfigId = GlobalContext.version;
                        // Runs on the Timer thread. It clears the stored login for the role and
                        // calls reloadAuthorization again, which cancels the current timer and
                        // schedules tasks for the roles that are still valid.
                        run = new TimerTask(){
                            @Override
                            public void run() {
                                if(!ObjectUtils.equals(GlobalContext.version, currentConfigId)){
                                    return;
                                }
                                Log.warn("User "+user.getName()+" auto logout");
                                setStoredLogin(GlobalContext.version, user.getUid(), null);
                                Notifier.notifyInfo(TranslationsMC.TS("You have been logged out"));
                                reloadAuthorization();
                            }
                        };
                        GlobalContext.timer.schedule(run,ms);
                    }
                }
            }
            // Once the last matching role has expired, null is put back so roles returns to the
            // state for no logged-in user.
            if (userList.isEmpty()){
                userList.add(null);  //if prazdne vyzaduj overenie
            }
            // The assignment and the visibility refresh sit inside the loop, so they take effect
            // after each role and refreshVisibility runs once per role.
            GlobalContext.roles = userList;

            if(GlobalContext.rootGroup != null){
                for(TopologyItem item : GlobalContext.rootGroup){
                    item.refreshVisibility();
                }
            }
            Log.info("Authorization of "+user.getName()+" reloaded");
        }
    }

    /**
     * Deletes everything stored for one config: its wanted topics, which are then synced on a new
     * thread; every preference key whose name contains the normalized id; both files; its
     * hub-cache entries; its place in config_id_list; and its resource cache. It does not stop
     * pollers or clear GlobalContext, which removeCurrentConfig does first.
     */
    public static void removeConfig(String configId){
        if(IdCodes.normalizeId(configId) == null){
            return;
        }
        final String removedConfig = IdCodes.normalizeId(configId);
        Log.info("Removing stored config for configId: "+removedConfig);
        Map<String, Set<String>> regTopics = getWantedRegisteredTopics();
        regTopics.remove(removedConfig);
        saveWantedRegisteredTopics(regTopics);
        new Thread(TopicRegistrar::syncTopics, "Firebase synchronize topics").start();
        Map<String, ?> globalConf = GlobalContext.application.getAll();
        Application.Editor editor = GlobalContext.application.edit();
        // The match is a substring test on the key name, whatever the key's prefix, so it covers
        // all the keys built with the id.
        for(String key : globalConf.keySet()){
            if(key.contains(removedConfig)){
                editor.remove(key);
            }
        }
        editor.apply();
        new File(configsDir, removedConfig).delete();
        new File(configsBinDir, removedConfig).delete();
        Map<String, LinkedHashSet<String>> hubIdToConfigIdMap = getHubIdConfigCache();
        for(LinkedHashSet<String> configs : hubIdToConfigIdMap.values()){
            configs.remove(removedConfig);
        }
        // The cache is saved only when it changed; saveHubIdConfigCache also drops hubs whose set
        // has become empty.
        if(!ObjectUtils.equals(getHubIdConfigCache(), hubIdToConfigIdMap)){
            saveHubIdConfigCache(hubIdToConfigIdMap);
        }
        // config_id_list does not contain the id in its key name, so the sweep above leaves it
        // alone and it is rewritten here without the id.
        if (removedConfig != null && GlobalContext.application != null) {
            configId = IdCodes.normalizeId(removedConfig);
            Set<String> configIds = getConfigIdList();
            configIds.remove(configId);
            GlobalContext.application.edit()
                    .put("config_id_list", configIds)
                    .remove("config-desc-" + configId).apply();
        }
        // When the removed config was the selected one, the selection is cleared and
        // GlobalContext.version set to null; the other GlobalContext fields stay as they are.
        if(ObjectUtils.equals(getSelectedConfigId(),removedConfig) && GlobalContext.application != null){
            GlobalContext.version = null;
            GlobalContext.application.edit()
                    .remove("configID")
                    .apply();
        }
        Log.info("Flushing resource cache for "+removedConfig);
        ResourceCache.getInstance(new File(GlobalContext.getInstanceId()), removedConfig).clear();
        Log.info("Config "+removedConfig+" successfuly removed");
    }

    /**
     * Does nothing while no config is active. Otherwise it marks the context not ready, stops,
     * flushes and clears the pollers, pauses and clears the controllers, and cancels the logout
     * timer. After that it nulls the per-config fields, disposes the topology, clears the
     * databases and listeners, and runs the start hook.
     */
    public static void clearGlobalContext(){
        if(GlobalContext.version == null){
            return;
        }
        Log.info("Clearing GlobalContext, current configId: "+GlobalContext.version);
        // Resetting the last-loaded pair makes the next activateConfig reload even the same id and
        // timestamp.
        lastUsedConfigId = null;
        lastUsedConfigTimestamp = null;
        GlobalContext.setReady(false);
        PollerDatabase.stopPollers();
        PollerDatabase.pollAll();
        PollerDatabase.clearPollers();
        ControllerRegistry.pauseAll(true);
        ControllerRegistry.clearControllers();
        if(GlobalContext.timer != null){
            GlobalContext.timer.cancel();
            GlobalContext.timer = null;
        }
        GlobalContext.setDeviceListener(null);
        GlobalContext.config = null;
        GlobalContext.version = null;
        GlobalContext.baseUrl = null;
        GlobalContext.settings = null;
        GlobalContext.legacyName = null;
        GlobalContext.sessionId = null;
        GlobalContext.timestamp = null;
        GlobalContext.features = null;
        GlobalContext.locale = null;
        // The group and then each of its items are disposed in separate try blocks, so one failing
        // item is logged and the rest are still disposed.
        if(GlobalContext.rootGroup != null){
            try{
                GlobalContext.rootGroup.dispose();
            }catch(Exception e){
                Log.warn(e);
            }
            for(TopologyItem item : GlobalContext.rootGroup){
                try{
                    item.dispose();
                }catch(Exception e){
                    Log.warn(e);
                }
            }
        }
        GlobalContext.rootGroup = null;
        GlobalContext.roles = null;
        RegisterDatabase.clearAll();
        GenericMemberDatabase.clearAll();
        MemberDatabase.clearAll();
        ListenersMC.clear();
        WeatherService.reset();
        GlobalContext.runStartHook();
    }

    /**
     * The id is captured first because clearGlobalContext sets GlobalContext.version to null.
     */
    public static void removeCurrentConfig(){
        String current = GlobalContext.version;
        clearGlobalContext();
        removeConfig(current);
    }

    /**
     * Returns null when no set is stored for the id.
     */
    public static Set<String> getDisabledTopologyItems(String configId){
        configId = IdCodes.normalizeId(configId);
        return GlobalContext.application.get("disabled-topology-items-"+configId,(Set<String>)null);
    }

    /**
     * Returns an override stored under "password-" plus version plus controller id, including an
     * empty string, before falling back to the password of a JSON controller info in the loaded
     * config.
     */
    public static String getPassword(String controllerId){
        if(GlobalContext.version == null || GlobalContext.application == null || controllerId == null){
            return null;
        }
        String value = GlobalContext.application.get("password-" + GlobalContext.version+controllerId,(String)null);
        if(value != null){
            return value;
        }
        if(GlobalContext.config != null
                && GlobalContext.config instanceof ProjectConfig
                && GlobalContext.config.getControllers() != null
                && GlobalContext.config.getControllers().find(controllerId) instanceof ClimatixJSONControllerInfo){
            return ((ClimatixJSONControllerInfo)GlobalContext.config.getControllers().find(controllerId)).getPassword();
        }
        return null;
    }

    /**
     * @param controllerId Controller id
     * @param value New value
     * @return false if value was not changed
     */
    public static boolean setPassword(String controllerId, String value){
        if(GlobalContext.version == null || GlobalContext.application == null || controllerId == null){
            return false;
        }
        // oldValue is the effective value before the change. Example: config password "a" and no
        // override; setPassword("b") stores the override, returns true and reinitializes the
        // controller; a later setPassword("a") removes the override and also returns true, since
        // "a" differs from "b".
        String oldValue = getPassword(controllerId);
        String configVal = null;
        if(GlobalContext.config != null
                && GlobalContext.config instanceof ProjectConfig
                && GlobalContext.config.getControllers() != null
                && GlobalContext.config.getControllers().find(controllerId) instanceof ClimatixJSONControllerInfo){
            configVal = ((ClimatixJSONControllerInfo)GlobalContext.config.getControllers().find(controllerId)).getPassword();
        }
        // An override is kept only when the value is non-empty and ObjectUtils.equals(value, configVal) is
        // false. Otherwise the key is removed and the config's own value applies again. The result
        // compares against the previous effective value, and the controller is reinitialized only
        // when it reports a change.
        if(value == null ||
                value.isEmpty() ||
                ObjectUtils.equals(value, configVal)){
            GlobalContext.application.edit().remove("password-" + GlobalContext.version+controllerId).apply();
        }else{
            GlobalContext.application.edit().put("password-" + GlobalContext.version+controllerId,value).apply();
        }
        boolean updated = !ObjectUtils.equals(value,oldValue);
        if (updated){
            ControllerRegistry.reinitializeController(controllerId);
        }
        return updated;
    }

    /**
     * Unlike getPassword, an empty override is skipped and the host of the JSON controller info
     * applies.
     */
    public static String getHost(String controllerId){
        if(GlobalContext.version == null || GlobalContext.application == null || controllerId == null){
            return null;
        }
        String value = GlobalContext.application.get("host-" + GlobalContext.version+controllerId,(String)null);
        if(value != null && !value.isEmpty()){
            return value;
        }
        if(GlobalContext.config != null
                && GlobalContext.config.getControllers() != null
                && GlobalContext.config.getControllers().find(controllerId) instanceof ClimatixJSONControllerInfo){
            return ((ClimatixJSONControllerInfo)GlobalContext.config.getControllers().find(controllerId)).getHost();
        }
        return null;
    }

    /**
     *
     * @param controllerId Controller id
     * @param value New value
     * @return false if value was not changed
     */
    public static boolean setHost(String controllerId, String value){
        if(GlobalContext.version == null || GlobalContext.application == null || controllerId == null){
            return false;
        }
        String oldValue = getHost(controllerId);
        String configVal = null;
        if(GlobalContext.config != null
                && GlobalContext.config.getControllers() != null
                && GlobalContext.config.getControllers().find(controllerId) instanceof ClimatixJSONControllerInfo){
            configVal = ((ClimatixJSONControllerInfo)GlobalContext.config.getControllers().find(controllerId)).getHost();
        }
        // Same rule as setPassword: the preference override is removed on null, empty, or when
        // ObjectUtils.equals pairs the value with the config's host.
        if(value == null ||
                value.isEmpty() ||
                ObjectUtils.equals(value, configVal)){
            GlobalContext.application.edit().remove("host-" + GlobalContext.version+controllerId).apply();
        }else{
            GlobalContext.application.edit().put("host-" + GlobalContext.version+controllerId,value).apply();
        }
        boolean updated = !ObjectUtils.equals(value,oldValue);
        if (updated){
            ControllerRegistry.reinitializeController(controllerId);
        }
        return updated;
    }

    /**
     * The order is a stored override, then the port of the JSON controller info when it is
     * non-null, then 80. Example: no override and a config port of 8080 give 8080; neither gives
     * 80.
     */
    public static Long getPort(String controllerId){
        if(GlobalContext.version == null || GlobalContext.application == null || controllerId == null){
            return null;
        }
        Long value = null;
        // The contains check keeps the default of 80 from masking the config's port when no
        // override exists.
        if(GlobalContext.application.contains("port-"+GlobalContext.version+controllerId)){
            value = GlobalContext.application.get("port-" + GlobalContext.version+controllerId,80L);
        }
        if(value != null){
            return value;
        }
        if(GlobalContext.config != null
                && GlobalContext.config.getControllers() != null
                && GlobalContext.config.getControllers().find(controllerId) instanceof ClimatixJSONControllerInfo
                && ((ClimatixJSONControllerInfo)GlobalContext.config.getControllers().find(controllerId)).getPort() != null){
            return ((ClimatixJSONControllerInfo)GlobalContext.config.getControllers().find(controllerId)).getPort();
        }
        return 80L;
    }

    /**
     * The fallback covers both JSON and Modbus controller infos, unlike getHost and getPassword,
     * which read only the JSON type.
     */
    public static String getCloudApId(String projectId){
        if(GlobalContext.version == null || GlobalContext.application == null || projectId == null){
            return null;
        }
        String value = GlobalContext.application.get("cloud-ap-id-" + GlobalContext.version+projectId,(String)null);
        if(value != null && !value.isEmpty()){
            return value;
        }
        if(GlobalContext.config != null
                && GlobalContext.config.getControllers() != null
                && GlobalContext.config.getControllers().find(projectId) != null){
            if(GlobalContext.config.getControllers().find(projectId) instanceof ClimatixJSONControllerInfo) {
                return ((ClimatixJSONControllerInfo) GlobalContext.config.getControllers().find(projectId)).getCloudApId();
            }else if(GlobalContext.config.getControllers().find(projectId) instanceof ClimatixModbusControllerInfo) {
                return ((ClimatixModbusControllerInfo) GlobalContext.config.getControllers().find(projectId)).getCloudApId();
            }
        }
        return null;
    }

    /**
     * @param controllerId Controller id
     * @param value New value
     * @return false if value was not changed
     */
    public static boolean setCloudApId(String controllerId, String value){
        if(GlobalContext.version == null || GlobalContext.application == null || controllerId == null){
            return false;
        }
        String oldValue = getCloudApId(controllerId);
        // configVal is read only from a JSON controller info. For a Modbus controller it stays
        // null, so any non-empty value is stored as an override, even one equal to the config's
        // own cloud AP id.
        String configVal = null;
        if(GlobalContext.config != null
                && GlobalContext.config.getControllers() != null
                && GlobalContext.config.getControllers().find(controllerId) instanceof ClimatixJSONControllerInfo){
            configVal = ((ClimatixJSONControllerInfo)GlobalContext.config.getControllers().find(controllerId)).getCloudApId();
        }
        if(value == null ||
                value.isEmpty() ||
                ObjectUtils.equals(value, configVal)){
            GlobalContext.application.edit().remove("cloud-ap-id-" + GlobalContext.version+controllerId).apply();
        }else{
            GlobalContext.application.edit().put("cloud-ap-id-" + GlobalContext.version+controllerId,value).apply();
        }
        boolean updated = !ObjectUtils.equals(value,oldValue);
        if (updated){
            ControllerRegistry.reinitializeController(controllerId);
        }
        return updated;
    }

    /**
     * Reads only the preference under "connection-selection-" and passes its value, null when
     * unset, to ConnectionSelection.fromString; nothing falls back to the loaded config.
     */
    public static ConnectionSelection getConnectionSelection(String projectId){
        if(GlobalContext.version == null || GlobalContext.application == null || projectId == null || projectId.isEmpty()){
            return null;
        }
        return ConnectionSelection.fromString(GlobalContext.application.get("connection-selection-" + GlobalContext.version+projectId, (String)null));
    }

    /**
     * Same lookup as getConnectionSelection under the "cloud-type-" prefix, parsed by
     * CloudType.fromString.
     */
    public static CloudType getCloudType(String projectId){
        if(GlobalContext.version == null || GlobalContext.application == null || projectId == null || projectId.isEmpty()){
            return null;
        }
        return CloudType.fromString(GlobalContext.application.get("cloud-type-" + GlobalContext.version+projectId, (String)null));
    }

    /**
     * Read-modify-write of the JSON map stored for the active config. A null status or NONE
     * removes the entry, so a missing entry and NONE mean the same to getControllerInitStatus.
     */
    public static void setControllerInitStatus(String controllerId, Controller.FetchState status){
        if(GlobalContext.version == null || GlobalContext.application == null){
            return;
        }
        Map<String, Controller.FetchState> statuses = loadControllerInitStatus();
        if(status == null || status == Controller.FetchState.NONE){
            statuses.remove(controllerId);
        }else{
            statuses.put(controllerId, status);
        }
        saveControllerInitStatus(statuses);
    }

    /**
     * Returns null only while no config is active; an unknown controller gives NONE.
     */
    public static Controller.FetchState getControllerInitStatus(String controllerId){
        if(GlobalContext.version == null || GlobalContext.application == null){
            return null;
        }
        Controller.FetchState status = loadControllerInitStatus().get(controllerId);
        if(status == null){
            return Controller.FetchState.NONE;
        }
        return status;
    }

    /**
     * A null map removes the key, while an empty map is still written, as "{}".
     */
    private static void saveControllerInitStatus(Map<String, Controller.FetchState> states){
        if(GlobalContext.version == null || GlobalContext.application == null){
            return;
        }
        if(states == null){
            GlobalContext.application.edit().remove("controllers-init-status-"+GlobalContext.version).apply();
        }else{
            GlobalContext.application.edit().put("controllers-init-status-"+GlobalContext.version, new com.google.gson.Gson().toJson(states)).apply();
        }
    }

    /**
     * A missing key, unparsable JSON or a null parse result all give a new mutable empty map,
     * which setControllerInitStatus then modifies.
     */
    private static Map<String, Controller.FetchState> loadControllerInitStatus(){
        if(GlobalContext.version == null || GlobalContext.application == null){
            return new HashMap<>();
        }else{
            try {
                String tmp = GlobalContext.application.get("controllers-init-status-" + GlobalContext.version, (String) null);
                final Map<String, Controller.FetchState> data = new com.google.gson.Gson().fromJson(tmp, new com.google.gson.reflect.TypeToken<Map<String, Controller.FetchState>>(){}.getType());
                if(data != null){
                    return data;
                }
            }catch(Exception ex){
                //no data
            }
            return new HashMap<>();
        }
    }

    /**
     * Acts only on ids that IdCodes.isCPrefixed accepts. The key is "initialized-" plus the
     * normalized id, with no config scope; true stores the flag, while null or false removes it.
     */
    public static void setInitialized(String controllerId, Boolean value){
        if(!IdCodes.isCPrefixed(controllerId) || GlobalContext.application == null){
            return;
        }
        controllerId = IdCodes.normalizeId(controllerId);
        if(value != null && value){
            GlobalContext.application.edit().put("initialized-"+controllerId,value.booleanValue()).apply();
        }else{
            GlobalContext.application.edit().remove("initialized-"+controllerId).apply();
        }
    }

    /**
     * Unlike setInitialized, there is no prefix check; a missing key reads as false.
     */
    public static boolean isInitialized(String controllerId){
        if (controllerId == null || GlobalContext.application == null) {
            return false;
        }
        controllerId = IdCodes.normalizeId(controllerId);
        return GlobalContext.application.get("initialized-"+controllerId,false);
    }

    /**
     * Recomputes which hubs the active config uses. It removes the config from every hub's set,
     * then adds it under the cloud AP id of each enabled DelegatingController for which
     * IdCodes.isHrPrefixed holds. Example: cache {H1: [c1, c2]}, active c2, whose only controller
     * now points to H2, gives {H1: [c1], H2: [c2]}.
     */
    public static void refreshHubConfigCache(){
        Map<String, LinkedHashSet<String>> hubIdToConfigIdMap = getHubIdConfigCache();
        for(LinkedHashSet<String> configs : hubIdToConfigIdMap.values()){
            configs.remove(GlobalContext.version);
        }
        for(Controller controller : ControllerRegistry.getControllers()){
            if(controller instanceof DelegatingController && controller.isEnabled()){
                String hubId = getCloudApId(controller.getInfo().getUid());
                if(IdCodes.isHrPrefixed(hubId)){
                    if(!hubIdToConfigIdMap.containsKey(hubId)){
                        hubIdToConfigIdMap.put(hubId, new LinkedHashSet<String>());
                    }
                    hubIdToConfigIdMap.get(hubId).add(GlobalContext.version);
                }
            }
        }
        // Writes only on change; a hub whose set became empty is dropped during the save.
        if(!ObjectUtils.equals(getHubIdConfigCache(), hubIdToConfigIdMap)){
            saveHubIdConfigCache(hubIdToConfigIdMap);
        }
    }

    /**
     * Stores or, for null or empty input, removes the token of the active config, then re-reads it
     * into GlobalContext.locale so both stay in step.
     */
    public static void setToken(String token){
        if(GlobalContext.version == null || GlobalContext.application == null){
            return;
        }
        if(token == null || token.isEmpty()){
            GlobalContext.application.edit().remove("token-"+GlobalContext.version).apply();
        }else{
            GlobalContext.application.edit().put("token-"+GlobalContext.version,token).apply();
        }
        GlobalContext.locale = getToken(GlobalContext.version);
    }

    /**
     * activateConfig uses this to fill GlobalContext.locale for the config it loads.
     */
    public static String getToken(String configId){
        if(configId == null || GlobalContext.application == null){
            return null;
        }
        configId = IdCodes.normalizeId(configId);
        return GlobalContext.application.get("token-"+configId,(String)null);
    }

    /**
     * activateConfig stores this value in GlobalContext.sessionId.
     */
    public static String getLocation(String configId){
        if(configId == null || GlobalContext.application == null){
            return null;
        }
        configId = IdCodes.normalizeId(configId);
        return GlobalContext.application.get("location-"+configId,(String)null);
    }

    /**
     * A null or empty MAC delegates to removeMac. The token is cleared only when the stored MAC
     * for that controller actually changes; setting the same value keeps it. saveMacs runs in both
     * cases.
     */
    public static synchronized void setMac(String controllerId, String mac){
        if(GlobalContext.version == null || GlobalContext.application == null || controllerId == null){
            return;
        }
        if(mac == null || mac.isEmpty()){
            removeMac(controllerId);
        }else{
            Map<String, String> settings = loadMacs();
            if(!mac.equals(settings.get(controllerId))){
                settings.put(controllerId, mac);
                setToken(null);
            }
            saveMacs(settings);
        }
    }

    /**
     * The token is cleared when an entry existed; saveMacs clears it again if the map is now
     * empty.
     */
    public static synchronized void removeMac(String controllerId){
        if(GlobalContext.version == null || GlobalContext.application == null || controllerId == null){
            return;
        }
        Map<String, String> settings = loadMacs();
        if(settings.remove(controllerId) != null){
            setToken(null);
        }
        saveMacs(settings);
    }

    /**
     * An empty or null map removes the key and clears the token. Either way GlobalContext.settings
     * is reloaded from preferences, so it reflects what was stored rather than the map passed in.
     */
    public static synchronized void saveMacs(Map<String, String> settings){
        if(GlobalContext.version == null || GlobalContext.application == null){
            return;
        }
        if(settings != null && !settings.isEmpty()){
            GlobalContext.application.edit().put("macs-"+GlobalContext.version, new com.google.gson.Gson().toJson(settings)).apply();
        }else{
            GlobalContext.application.edit().remove("macs-"+GlobalContext.version).apply();
            setToken(null);
        }
        GlobalContext.settings = loadMacs();
    }

    /**
     * Returns a mutable map parsed from JSON; a missing key or unparsable data gives an empty map.
     */
    private static synchronized Map<String, String> loadMacs(){
        if(GlobalContext.version == null || GlobalContext.application == null){
            return new HashMap<>();
        }else{
            try {
                String tmp = GlobalContext.application.get("macs-"+GlobalContext.version,(String)null);
                final Map<String,String> data = new com.google.gson.Gson().fromJson(tmp,new com.google.gson.reflect.TypeToken<Map<String,String>>(){}.getType());
                if(data != null){
                    return data;
                }
            }catch(Exception ex){
                //no data
            }
            return new HashMap<>();
        }
    }

    /**
     * Stores the favorites JSON as given, without validation; null or empty removes the key.
     */
    public static void setFavorites(String jsonFavorites){
        if(GlobalContext.version == null || GlobalContext.application == null){
            return;
        }
        if(jsonFavorites == null || jsonFavorites.isEmpty()){
            GlobalContext.application.edit().remove("favorites-"+GlobalContext.version).apply();
        }else{
            GlobalContext.application.edit().put("favorites-"+GlobalContext.version,jsonFavorites).apply();
        }
    }

    public static String getFavorites(){
        if(GlobalContext.version == null || GlobalContext.application == null){
            return null;
        }
        return GlobalContext.application.get("favorites-"+GlobalContext.version,(String)null);
    }

    /**
     * Stores enum names as a string set, skipping null entries; a null or empty set removes the
     * key.
     */
    private static void saveFeatures(String configId, Set<Feature> features){
        if(configId == null || GlobalContext.application == null){
            return;
        }
        configId = IdCodes.normalizeId(configId);
        if(features == null || features.isEmpty()){
            GlobalContext.application.edit().remove("features-"+configId).apply();
        }else{
            Set<String> rawFeatures = new HashSet<>();
            for(Feature feature : features){
                if(feature != null){
                    rawFeatures.add(feature.name());
                }
            }
            GlobalContext.application.edit().put("features-"+configId, rawFeatures).apply();
        }
    }

    /**
     * Returns null while no config is active and an immutable empty set when nothing is stored.
     * Unknown names are logged and skipped, so a stored {A, X} where X is no Feature constant
     * gives {A}.
     */
    private static Set<Feature> loadFeatures(){
        if(GlobalContext.version == null || GlobalContext.application == null){
            return null;
        }else{
            Set<String> rawFeatures = GlobalContext.application.get("features-"+GlobalContext.version,(Set<String>)null);
            if(rawFeatures != null){
                Set<Feature> features = new HashSet<>();
                for(String rawFeature : rawFeatures){
                    try{
                        features.add(Feature.valueOf(rawFeature));
                    }catch(Exception ex){
                        Log.warn("Unknown feature "+rawFeature);
                    }
                }
                return features;
            }
            return Collections.emptySet();
        }
    }



    /**
     * An absent list is created empty and stored. The returned copy can be modified freely;
     * changes persist only when written back under "config_id_list".
     */
    public static Set<String> getConfigIdList(){
        if(GlobalContext.application == null){
            return new HashSet<>();
        }else{
            Set<String> ret = GlobalContext.application.get("config_id_list", (Set<String>) null);
            if(ret == null){
                ret = new HashSet<>();
                GlobalContext.application.edit().put("config_id_list", ret).apply();
            }
            return new HashSet<>(ret);
        }
    }

    /**
     * Adds the normalized id only if missing, so duplicates are ignored.
     */
    public static void addConfigId(String configId){
        if(configId == null || GlobalContext.application == null){
            return;
        }
        configId = IdCodes.normalizeId(configId);
        Set<String> ids = getConfigIdList();
        if(ids.contains(configId)){
            return;
        }
        ids.add(configId);
        GlobalContext.application.edit().put("config_id_list", ids).apply();
    }

    public static String getConfigDescription(String configId){
        if(configId == null || GlobalContext.application == null){
            return null;
        }else{
            configId = IdCodes.normalizeId(configId);
            return GlobalContext.application.get("config-desc-"+configId,(String) null);
        }
    }

    /**
     * For the active config, an empty description is stored and only null removes the key; for any
     * other config, empty also removes it.
     */
    public static void setConfigDescription(String configId, String desc){
        if(configId == null || GlobalContext.application == null){
            return;
        }
        configId = IdCodes.normalizeId(configId);
        if (configId.equals(GlobalContext.version)) {
            if(GlobalContext.version == null || GlobalContext.application == null){
                return;
            }
            if(desc == null){
                GlobalContext.application.edit().remove("config-desc-"+GlobalContext.version).apply();
            }else{
                GlobalContext.application.edit().put("config-desc-"+GlobalContext.version,desc).apply();
            }
        } else {
            if(desc == null || desc.isEmpty()){
                GlobalContext.application.edit().remove("config-desc-"+configId).apply();
            }else{
                GlobalContext.application.edit().put("config-desc-"+configId,desc).apply();
            }
        }
    }

    /**
     * Keeps a JSON map from uid to epoch millis for the config. A null time removes the uid, the
     * key is removed once the map is empty, and unreadable data is replaced by a fresh map.
     */
    private static void saveLoginTime(String configId, String uid, org.joda.time.DateTime time){
        if(configId == null || uid == null || GlobalContext.application == null){
            return;
        }
        configId = IdCodes.normalizeId(configId);
        Map<String, Long> data;
        try {
            data = new com.google.gson.Gson().fromJson(GlobalContext.application.get("login-time-"+configId,(String)null),new com.google.gson.reflect.TypeToken<Map<String, Long>>(){}.getType());
        }catch (Exception ex){
            data = new HashMap<>();
        }
        if(data == null){
            data = new HashMap<>();
        }
        if(time == null){
            data.remove(uid);
        }else{
            data.put(uid, time.getMillis());
        }
        if(data.isEmpty()){
            GlobalContext.application.edit().remove("login-time-"+configId).apply();
        }else{
            GlobalContext.application.edit().put("login-time-"+configId, new com.google.gson.Gson().toJson(data)).apply();
        }
    }

    /**
     * Returns null for a missing config, missing uid entry or unparsable data; reloadAuthorization
     * then records the current time.
     */
    private static org.joda.time.DateTime loadLoginTime(String configId, String uid){
        if(configId == null || GlobalContext.application == null){
            return null;
        }
        configId = IdCodes.normalizeId(configId);
        Map<String, Long> data;
        try {
            data = new com.google.gson.Gson().fromJson(GlobalContext.application.get("login-time-"+configId,(String)null),new com.google.gson.reflect.TypeToken<Map<String, Long>>(){}.getType());
            if(data == null || data.get(uid) == null){
                return null;
            }
            return new org.joda.time.DateTime(data.get(uid));
        }catch (Exception ex){
            return null;
        }
    }

    /**
     * Looks up the uid in the JSON login map of the config; reloadAuthorization compares the
     * result with the role's password.
     */
    public static String getStoredLogin(String configId, String uid){
        if(configId == null || GlobalContext.application == null){
            return null;
        }
        configId = IdCodes.normalizeId(configId);
        Map<String, String> data;
        try {
            data = new com.google.gson.Gson().fromJson(GlobalContext.application.get("login-"+configId,(String)null),new com.google.gson.reflect.TypeToken<Map<String, String>>(){}.getType());
            if(data == null){
                return null;
            }
            return data.get(uid);
        }catch (Exception ex){
            return null;
        }
    }

    /**
     * Same read-modify-write scheme as saveLoginTime, with login strings in place of times.
     */
    public static void setStoredLogin(String configId, String uid, String login){
        if(configId == null || uid == null || GlobalContext.application == null){
            return;
        }
        configId = IdCodes.normalizeId(configId);
        Map<String, String> data;
        try {
            data = new com.google.gson.Gson().fromJson(GlobalContext.application.get("login-"+configId, (String) null), new com.google.gson.reflect.TypeToken<Map<String, String>>() {
            }.getType());
        }catch (Exception ex){
            data = new HashMap<>();
        }
        if(data == null){
            data = new HashMap<>();
        }
        if(login == null){
            data.remove(uid);
        }else{
            data.put(uid, login);
        }
        if(data.isEmpty()){
            GlobalContext.application.edit().remove("login-"+configId).apply();
        }else{
            GlobalContext.application.edit().put("login-"+configId, new com.google.gson.Gson().toJson(data)).apply();
        }
    }

    /**
     * The stored JSON maps a project id to presets keyed by name; the values of the inner map are
     * returned. Absent, unparsable or empty data gives null. ConfigCallback.getCustomPresets
     * delegates here.
     */
    public static Collection<AdvancedPresetsInfo.AdvancedPresetInfo> getAdvancedPresets(String configId, String projectId){
        if(configId == null || projectId == null || GlobalContext.application == null){
            return null;
        }
        configId = IdCodes.normalizeId(configId);
        Map<String, Map<String, AdvancedPresetsInfo.AdvancedPresetInfo>> advancedPresets = null;
        try {
            advancedPresets = new com.google.gson.Gson().fromJson(GlobalContext.application.get("advancedPreset-" + configId,(String)null),new com.google.gson.reflect.TypeToken<Map<String, Map<String, AdvancedPresetsInfo.AdvancedPresetInfo>>>(){}.getType());
        }catch (Exception ex){
            Log.warn("Unable to deserialize advanced presets", ex);
        }
        if(advancedPresets == null){
            return null;
        }
        Map<String, AdvancedPresetsInfo.AdvancedPresetInfo> infoMap = advancedPresets.get(projectId);
        if(infoMap == null || infoMap.isEmpty()){
            return null;
        }
        return infoMap.values();
    }

    public static String getOtsUser(){
        if(GlobalContext.application == null){
            return null;
        }else{
            return GlobalContext.application.get("ots-user", (String) null);
        }
    }

    /**
     * A null or empty user removes the key; logoutAndRestart uses this to clear it.
     */
    public static void setOtsUser(String user){
        if(GlobalContext.application == null){
            return;
        }else{
            if(user == null || user.isEmpty()){
                GlobalContext.application.edit().remove("ots-user").apply();
            }else{
                GlobalContext.application.edit().put("ots-user", user).apply();
            }
        }
    }

    public static String getOtsPass(){
        if(GlobalContext.application == null){
            return null;
        }else{
            return GlobalContext.application.get("ots-pass", (String) null);
        }
    }

    /**
     * Same rule as setOtsUser for the "ots-pass" key.
     */
    public static void setOtsPass(String pass){
        if(GlobalContext.application == null){
            return;
        }else{
            if(pass == null || pass.isEmpty()){
                GlobalContext.application.edit().remove("ots-pass").apply();
            }else{
                GlobalContext.application.edit().put("ots-pass", pass).apply();
            }
        }
    }

    public static String getOtsSiteId(String configId){
        if(configId == null || GlobalContext.application == null){
            return null;
        }
        configId = IdCodes.normalizeId(configId);
        return GlobalContext.application.get("ots-siteid-" + configId, (String) null);
    }

    /**
     * -1 is returned both when no value is stored and when the id or application is missing.
     */
    public static long getOtsTimestamp(String configId){
        if(configId == null || GlobalContext.application == null){
            return -1;
        }
        configId = IdCodes.normalizeId(configId);
        return GlobalContext.application.get("ots-timestamp-" + configId, -1L);
    }

    /**
     * Returns null only when no application exists; a missing or unparsable value gives an empty
     * map.
     */
    public static Map<String, Set<String>> getRegisteredTopics(){
        if(GlobalContext.application == null){
            return null;
        }
        String json = GlobalContext.application.get("registered-topics", (String)null);
        if(json == null){
            return new HashMap<>();
        }
        final Map<String, Set<String>> data;
        try {
            data = new com.google.gson.Gson().fromJson(json, new com.google.gson.reflect.TypeToken<HashMap<String, HashSet<String>>>(){}.getType());
            return data;
        } catch (Exception ex) {
            Log.error(ex);
            return new HashMap<>();
        }
    }

    /**
     * Removes entries with empty sets from the map passed in before writing, so the caller's map
     * changes too; an empty result removes the key.
     */
    public static void saveRegisteredTopics(Map<String, Set<String>> data){
        if(GlobalContext.application == null){
            return;
        }
        if(data != null) {
            Iterator<Map.Entry<String, Set<String>>> entries = data.entrySet().iterator();
            while (entries.hasNext()) {
                final Map.Entry<String, Set<String>> entry = entries.next();
                if (entry.getValue().isEmpty()) {
                    entries.remove();
                }
            }
        }
        if (data != null && !data.isEmpty()) {
            GlobalContext.application.edit().put("registered-topics", new com.google.gson.Gson().toJson(data)).apply();
        } else {
            GlobalContext.application.edit().remove("registered-topics").apply();
        }
    }

    /**
     * Keyed by config id here, as removeConfig drops the entry for a removed config before saving.
     */
    public static Map<String, Set<String>> getWantedRegisteredTopics(){
        if(GlobalContext.application == null){
            return null;
        }
        String json = GlobalContext.application.get("wanted-registered-topics", (String)null);
        if(json == null){
            return new HashMap<>();
        }
        final Map<String, Set<String>> data;
        try {
            data = new com.google.gson.Gson().fromJson(json, new com.google.gson.reflect.TypeToken<HashMap<String, HashSet<String>>>(){}.getType());
            return data;
        } catch (Exception ex) {
            Log.error(ex);
            return new HashMap<>();
        }
    }

    /**
     * Same pruning and removal rules as saveRegisteredTopics.
     */
    public static void saveWantedRegisteredTopics(Map<String, Set<String>> data){
        if(GlobalContext.application == null){
            return;
        }
        if(data != null){
            Iterator<Map.Entry<String, Set<String>>> entries = data.entrySet().iterator();
            while(entries.hasNext()) {
                final Map.Entry<String, Set<String>> entry = entries.next();
                if(entry.getValue().isEmpty()) {
                    entries.remove();
                }
            }
        }
        if(data != null && !data.isEmpty()){
            GlobalContext.application.edit().put("wanted-registered-topics", new com.google.gson.Gson().toJson(data)).apply();
        }else{
            GlobalContext.application.edit().remove("wanted-registered-topics").apply();
        }
    }

    /**
     * Maps a hub id to the config ids that use it; LinkedHashSet keeps the order in which configs
     * were added.
     */
    private static Map<String, LinkedHashSet<String>> getHubIdConfigCache(){
        if(GlobalContext.application == null){
            return new HashMap<>();
        }
        String json = GlobalContext.application.get("hubid-config-cache", (String)null);
        if(json == null){
            return new HashMap<>();
        }
        final Map<String, LinkedHashSet<String>> data;
        try {
            data = new com.google.gson.Gson().fromJson(json, new com.google.gson.reflect.TypeToken<HashMap<String, LinkedHashSet<String>>>(){}.getType());
            return data;
        } catch (Exception ex) {
            Log.error(ex);
            return new HashMap<>();
        }
    }

    /**
     * Prunes empty sets in the caller's map, then writes JSON or removes the key when nothing
     * remains.
     */
    private static void saveHubIdConfigCache(Map<String, LinkedHashSet<String>> data){
        if(GlobalContext.application == null){
            return;
        }
        if(data != null){
            Iterator<Map.Entry<String, LinkedHashSet<String>>> entries = data.entrySet().iterator();
            while(entries.hasNext()) {
                final Map.Entry<String, LinkedHashSet<String>> entry = entries.next();
                if(entry.getValue().isEmpty()) {
                    entries.remove();
                }
            }
        }
        if(data != null && !data.isEmpty()){
            GlobalContext.application.edit().put("hubid-config-cache", new com.google.gson.Gson().toJson(data)).apply();
        }else{
            GlobalContext.application.edit().remove("hubid-config-cache").apply();
        }
    }

}
