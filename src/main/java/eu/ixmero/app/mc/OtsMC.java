/*
 * Bridges the OTS account login to the frontend through four handlers: a logged-in check, the
 * stored user name, login and logout. Login calls OtsServices and, on success, stores the
 * credentials and registers each returned plant's config ID with its description and site ID. It
 * then prunes stored configs that are no longer listed. Logged-in state is just whether a user
 * name is stored in ConfigUtils, so login and logout drive it by setting or clearing the stored
 * credentials.
 */
package eu.ixmero.app.mc;

import eu.ixmero.config.ConfigUtils;
import eu.ixmero.cloudaccess.ochsner.OtsServices;
import eu.ixmero.cloudaccess.ochsner.OtsStatus;
import eu.ixmero.context.GlobalContext;
import eu.ixmero.function.ThrowingSupplier;
import eu.ixmero.utils.IdCodes;
import eu.ixmero.utils.Log;

import java.util.HashSet;
import java.util.Set;

/**
 * MC implementation of the OTS login.
 */
public class OtsMC implements MC.Impl {

    @Override
    public void init() {
        // Reports "true" while a user name is stored; logout and an HTTP 401 login failure both
        // clear it.
        MC.on("ots::isLoggedIn", () -> MC.valueOf(ConfigUtils.getOtsUser() != null));
        // The cast selects the string-returning overload of MC.on, so the stored user name, or the
        // null marker, is sent back rather than discarded.
        MC.on("ots::user", (ThrowingSupplier<String>) ConfigUtils::getOtsUser);
        // Bound as a two-argument handler, so a missing argument or the null marker arrives as
        // null. A call with no arguments therefore logs in with the stored credentials.
        MC.on("ots::login", OtsMC::login);
        MC.on("ots::logout", OtsMC::logout);
    }

    /**
     * Execute OTS login with given credentials, or with the stored ones if none are given
     */
    public  static String login(String username, String password) {
        // Stored credentials are used only when both arguments are null; a single null argument is
        // passed to the service as it is.
        if (username == null  && password == null) {
            username = ConfigUtils.getOtsUser();
            password = ConfigUtils.getOtsPass();
        }

        final OtsStatus.Login status = OtsServices.login(username, password);

        // Holds the formatted IDs of configs to keep; the pruning step below removes every stored
        // config whose formatted ID is not in this set.
        final Set<String> otsConfigIds = new HashSet<>();
        // demo config ID which is always kept
        otsConfigIds.add("C-DEMO-OCHS-NER1");

        // Credentials are saved only after a successful login; a failed attempt leaves the
        // previous ones stored unless it fails with HTTP 401.
        if(status.isSuccess()) {
            ConfigUtils.setOtsUser(username);
            ConfigUtils.setOtsPass(password);

            if(status.getPlantInfos() != null){
                for(OtsStatus.PlantInfo info : status.getPlantInfos()){
                    if(info.getConfigID() != null)
                    {
                        final String configId = IdCodes.formatId(info.getConfigID());
                        otsConfigIds.add(configId);

                        ConfigUtils.addConfigId(configId);
                        // A newly seen config is marked not initialized, while a config that is
                        // already initialized keeps its flag.
                        if(!ConfigUtils.isInitialized(configId)){
                            ConfigUtils.setInitialized(configId, false);
                        }

                        // The plant's display name is only a default; an existing description is
                        // kept.
                        if(ConfigUtils.getConfigDescription(configId) == null){
                            ConfigUtils.setConfigDescription(configId, info.getDisplayName());
                        }

                        final String siteId = info.getSiteID();
                        if (configId != null && GlobalContext.application != null) {
                            final String normalizedOtsId = IdCodes.normalizeId(configId);
                            // A missing or empty site ID removes the stored "ots-siteid-" entry,
                            // so no earlier site ID stays mapped to this config.
                            if (siteId == null || siteId.isEmpty()) {
                                GlobalContext.application
                                        .edit()
                                        .remove("ots-siteid-"+ normalizedOtsId)
                                        .apply();
                            } else {
                                GlobalContext.application
                                        .edit()
                                        .put("ots-siteid-" + normalizedOtsId, siteId)
                                        .apply();
                            }
                        }
                    }
                }
            }
        }

        /*
        Remove all configs which are no longer among the plant infos.
        Only done when the login was successful or failed with HTTP 401.
         */
        if (status.isSuccess() || status.getMessage().contains("HTTP 401")){
            // Pruning also runs after an HTTP 401, when the set holds only the demo ID, so every
            // other stored config is removed. needToForceLogin records whether the active config
            // was among the removed ones.
            boolean needToForceLogin = false;
            for(String existingConfigId : ConfigUtils.getConfigIdList()){
                final String existingConfigIdFormat = IdCodes.formatId(existingConfigId);
                if(!otsConfigIds.contains(existingConfigIdFormat)){
                    Log.info("Removing config " + existingConfigIdFormat);
                    // The active config is the one equal to GlobalContext.version; removing it
                    // first clears the global context and the selected config ID.
                    if (existingConfigId.equals(GlobalContext.version)) {
                        needToForceLogin = true;
                        Log.warn("Removing currently active config ID");
                        ConfigUtils.clearGlobalContext();
                        ConfigUtils.setSelectedConfigId(null);
                    }
                    ConfigUtils.removeConfig(existingConfigId);
                }
            }

            // Sends the frontend to the OTS login page through MC.call, which waits on a separate
            // thread if the UI is not ready yet.
            if( needToForceLogin){
                final String url = "https://ots-services.ochsner.com/otsapp/login";
                Log.info("App navigate to url " + url);
                MC.call("navigate::url", url);
            }
        }

        /*
        Only reset user and password on an authentication failure
         */
        if (status.getMessage().contains("HTTP 401")) {
            // Credentials are cleared only on this authentication failure; any other failure keeps
            // them stored.
            ConfigUtils.setOtsUser(null);
            ConfigUtils.setOtsPass(null);
        }

        // Answers "true" or "false", as MC.valueOf renders a Boolean.
        return MC.valueOf(status.isSuccess());
    }

    /**
     * Logout user and remove previous configIds
     */
    private static void logout() {
        // Unlike the pruning after login, logout removes every stored config and keeps no
        // exception for the demo ID.
        ConfigUtils.setOtsUser(null);
        ConfigUtils.setOtsPass(null);

        for(final String existingConfigId : ConfigUtils.getConfigIdList()){
            ConfigUtils.removeConfig(existingConfigId);
        }
    }

}
