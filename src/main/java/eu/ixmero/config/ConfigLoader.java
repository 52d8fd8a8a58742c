/*
 * Fetches a configuration either from OTS as one bundle, or from the cloud as the configuration
 * plus the resources the local cache lacks, and wraps the result in LoadedConfig. Storing writes
 * the configuration through ConfigUtils and then updates the resource cache, and activating
 * afterwards makes ConfigUtils load what was stored. updateConfig reads the shared
 * GlobalContext.version and GlobalContext.timestamp to find the active configuration and its
 * modification time. It either stores and activates a newer version at once, or only stores it for
 * applyStoredUpdate to activate later. The resource cache is always opened by the instance id
 * directory and the normalized configuration id.
 */
package eu.ixmero.config;

import eu.ixmero.cloudaccess.api2.CloudConfig;
import eu.ixmero.cloudaccess.api2.CloudConfigStatus;
import eu.ixmero.cloudaccess.api2.CloudResource;
import eu.ixmero.cloudaccess.api2.CloudResourceListStatus;
import eu.ixmero.cloudaccess.api2.Configs;
import eu.ixmero.cloudaccess.api2.Resources;
import eu.ixmero.cloudaccess.ochsner.OtsServices;
import eu.ixmero.cloudaccess.ochsner.OtsStatus;
import eu.ixmero.context.GlobalContext;
import eu.ixmero.resourcemanagment.ResourceCache;
import eu.ixmero.utils.AppIdentity;
import eu.ixmero.utils.IdCodes;
import eu.ixmero.utils.Log;

import java.io.File;
import java.util.List;

import org.apache.commons.lang3.ObjectUtils;

/**
 * Loads configurations from the cloud or from OTS, and stores and activates them.
 */
public class ConfigLoader {

    /**
     * A configuration fetched with its resources, not stored or applied yet.
     */
    public static class LoadedConfig {
        public final CloudConfig config;
        /**
         * Resources to put into the resource cache; null when the cache needs no change.
         */
        public final List<CloudResource> resources;

        public LoadedConfig(CloudConfig config, List<CloudResource> resources) {
            this.config = config;
            this.resources = resources;
        }
    }

    /**
     * Only static methods are offered, so the class is never instantiated.
     */
    private ConfigLoader() {
    }

    /**
     * Loads a configuration from OTS: the bundle of configuration and resources of the site.
     * Returns null when OTS gives no valid bundle.
     */
    public static LoadedConfig loadConfig(String configId, String otsSiteId) {
        Log.info("Loading config " + IdCodes.formatId(configId) + " from OTS");
        // The OTS timestamp stored for this configuration goes with the request.
        OtsStatus.GetConfig status = OtsServices.getConfig(configId, otsSiteId, ConfigUtils.getOtsTimestamp(configId));

        // A successful status without content counts as a failure too.
        if (!status.isSuccess() || status.getContent() == null) {
            Log.error("Could not get config from OTS: " + status.getMessage());
            return null;
        }

        // A bundle that cannot be read gives null, which is passed on as a failure.
        CloudBundle bundle = CloudBundle.load(status.getContent(), true);
        if (bundle == null) {
            return null;
        }

        // The bundle's resources are passed as they are, not reduced against the cache as the
        // cloud path does.
        return new LoadedConfig(bundle.getCloudConfig(), bundle.getCloudResources());
    }

    /**
     * Loads a configuration with its data from the cloud, and downloads the resources that the
     * resource cache lacks. With a timestamp, returns null when the cloud configuration has the
     * same modification time, so nothing is downloaded; with null it is always loaded. Returns
     * null on failure.
     */
    public static LoadedConfig loadConfig(String configId, Long timestamp) {
        if (timestamp != null) {
            // This first fetch, made with false, is only used to compare modification times, so
            // the full fetch below runs only when they differ.
            CloudConfigStatus status = Configs.fetchConfig(configId, false);
            if (!status.isSuccess() || status.getCloudConfig() == null) {
                Log.error("Could not check config " + IdCodes.formatId(configId) + ": " + status.getMessage());
                return null;
            }
            // Example: timestamp 1000 with cloud modified 1000 returns null; cloud modified 1200
            // goes on to the full fetch. A null modified time never equals the non-null timestamp,
            // so it also goes on.
            if (timestamp.equals(status.getCloudConfig().getModified())) {
                Log.info("Config " + IdCodes.formatId(configId) + " is up to date");
                return null;
            }
        }

        CloudConfigStatus status = Configs.fetchConfig(configId);
        if (!status.isSuccess() || status.getCloudConfig() == null) {
            Log.error("Could not load config " + IdCodes.formatId(configId) + ": " + status.getMessage());
            return null;
        }

        // Stays null when the list fails or no cache opens, which storeLoadedConfig takes as leave
        // the cache unchanged.
        List<CloudResource> resources = null;
        CloudResourceListStatus resourceList = Resources.getResourceList(configId);
        if (resourceList.isSuccess()) {
            // storeLoadedConfig opens the cache with the same two keys, so both places must build
            // them alike.
            ResourceCache cache = ResourceCache.getInstance(new File(GlobalContext.getInstanceId()), IdCodes.normalizeId(configId));
            if (cache != null) {
                resources = cache.getDifferential(resourceList.getResources());
            }
        } else {
            // The configuration is still usable; missing resources are only not shown.
            Log.warn("Could not get resource list: " + resourceList.getMessage());
        }

        return new LoadedConfig(status.getCloudConfig(), resources);
    }

    /**
     * Stores the configuration and its resources, then activates it, so GlobalContext.version
     * and GlobalContext.config are set when it succeeds.
     */
    public static void applyLoadedConfig(String configId, LoadedConfig loaded) {
        // Storing comes first because activateConfig loads the stored version; the other order
        // would activate the previous one.
        storeLoadedConfig(configId, loaded);
        ConfigUtils.activateConfig(configId);
    }

    /**
     * Looks for a newer version of the active configuration. With apply, a newer version is
     * stored and activated; otherwise it is only stored, and {@link #applyStoredUpdate()}
     * activates it later.
     * @return whether a newer version was found
     */
    public static boolean updateConfig(boolean apply) {
        // The active configuration id; null means nothing has been activated.
        final String configId = GlobalContext.version;
        if (configId == null) {
            Log.warn("No config to update");
            return false;
        }

        final LoadedConfig loaded;
        // Same choice of source as the first load of the configuration.
        if (AppIdentity.isOtsMode() && !configId.equals("demoochsner1")) {
            loaded = loadConfig(configId, ConfigUtils.getOtsSiteId(configId));
        } else {
            loaded = loadConfig(configId, GlobalContext.timestamp);
        }

        // The OTS path and a null timestamp never compare modification times, so this check also
        // catches an unchanged version. Example: GlobalContext.timestamp 500 and an OTS bundle
        // modified at 500 give false. ObjectUtils.equals counts two nulls as equal.
        if (loaded == null || ObjectUtils.equals(loaded.config.getModified(), GlobalContext.timestamp)) {
            Log.info("No config update");
            return false;
        }

        Log.info("Config update " + loaded.config.getModified() + " found");
        if (apply) {
            applyLoadedConfig(configId, loaded);
        } else {
            storeLoadedConfig(configId, loaded);
        }
        return true;
    }

    /**
     * Activates the active configuration again, which loads a version stored since it was
     * activated.
     * @return whether a stored version was activated
     */
    public static boolean applyStoredUpdate() {
        if (GlobalContext.version == null) {
            return false;
        }
        // The result is whatever activateConfig reports.
        return ConfigUtils.activateConfig(GlobalContext.version);
    }

    private static void storeLoadedConfig(String configId, LoadedConfig loaded) {
        // The configuration is stored before the resources, and even when no resources change.
        ConfigUtils.storeConfig(loaded.config);

        // Null means no change; an empty list is still passed to updateResources.
        if (loaded.resources != null) {
            ResourceCache cache = ResourceCache.getInstance(new File(GlobalContext.getInstanceId()), IdCodes.normalizeId(configId));
            // When no cache can be opened, the resources are skipped without a log entry.
            if (cache != null) {
                cache.updateResources(loaded.resources);
            }
        }
    }
}
