/*
 * Exposes configuration, role, EULA, location and per-controller connection settings as
 * string-keyed handlers registered on MC, with every result turned into a string through
 * MC.valueOf, MC.TRUE/MC.FALSE or Boolean.toString. Most handlers read the shared GlobalContext
 * state: config, version, application, sessionId and features. Loading a configuration goes
 * through loadFromCloud, which fills that state via ConfigLoader. The setters write
 * per-configuration overrides into the application's preference store under keys built from a
 * prefix, GlobalContext.version and, where present, the controller id. When a controller's
 * effective setting changes, the setters reinitialize it through ControllerRegistry.
 */
package eu.ixmero.app.mc;

import eu.ixmero.config.ConfigUtils;
import eu.ixmero.config.ConfigLoader;
import eu.ixmero.cloudaccess.api2.CloudConfig;
import eu.ixmero.cloudaccess.api2.CloudConfigStatus;
import eu.ixmero.cloudaccess.api2.CloudResource;
import eu.ixmero.cloudaccess.api2.Configs;
import eu.ixmero.context.GlobalContext;
import eu.ixmero.controller.ControllerRegistry;
import eu.ixmero.controller.climatix.DelegatingController;
import eu.ixmero.controller.Controller.FetchState;
import eu.ixmero.function.ThrowingBiConsumer;
import eu.ixmero.function.ThrowingConsumer;
import eu.ixmero.function.ThrowingFunction;
import eu.ixmero.function.ThrowingSupplier;
import eu.ixmero.info.DeviceGroupInfo;
import eu.ixmero.info.Info;
import eu.ixmero.info.RoleInfo;
import eu.ixmero.info.SettingsSectionInfo;
import eu.ixmero.info.controllerinfo.ClimatixJSONControllerInfo;
import eu.ixmero.info.controllerinfo.CloudType;
import eu.ixmero.info.controllerinfo.ConnectionSelection;
import eu.ixmero.info.controllerinfo.ControllerInfo;
import eu.ixmero.localization.Translator;
import eu.ixmero.poller.PollerDatabase;
import eu.ixmero.resourcemanagment.ResourceCache;
import eu.ixmero.utils.AppIdentity;
import eu.ixmero.utils.IdCodes;
import eu.ixmero.utils.Log;
import eu.ixmero.topic.WeatherService;
import eu.ixmero.widgets.WeatherWidget;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.IterableUtils;
import org.apache.commons.collections4.Transformer;
import org.apache.commons.lang3.ObjectUtils;

/**
 * Implements MC.Impl so that init can register all handlers in one pass; the class keeps no
 * fields, and all state lives in GlobalContext and the preference store.
 */
public class ConfigMC implements MC.Impl{

  @Override
  public void init(){
    // The explicit casts on later lines fix the functional shape under which each method reference
    // is registered.
    MC.on("config::list", ConfigMC.this::getConfigList);
    MC.on("config::lastConfigId", (ThrowingSupplier<String>) ConfigUtils::getSelectedConfigId);
    MC.on("config::setLastConfigId", (ThrowingConsumer<String>) ConfigUtils::setSelectedConfigId);
    MC.on("config::initialized", (String s) -> MC.valueOf(ConfigUtils.isInitialized(s)));
    // Only the exact MC.TRUE string counts as true; any other value stores false.
    MC.on("config::setInitialized", (String s, String s1) -> ConfigUtils.setInitialized(s, s1.equals(MC.TRUE)));
    MC.on("config::loadFromCloud", this::loadFromCloud);
    MC.on("config::loadCached", (String s) -> MC.valueOf(ConfigUtils.activateConfig(s)));
    MC.on("config::label", (ThrowingFunction<String, String>) ConfigUtils::getConfigDescription);
    MC.on("config::setLabel", (ThrowingBiConsumer<String, String>) ConfigUtils::setConfigDescription);
    MC.on("config::remove", (ThrowingConsumer<String>) ConfigUtils::removeConfig);
    MC.on("config::fixedScreens", this::getFixedScreens);
    MC.on("config::update", () -> MC.valueOf(ConfigLoader.updateConfig(true)));
    MC.on("config::downloadUpdate", () -> MC.valueOf(ConfigLoader.updateConfig(false)));
    MC.on("config::applyStoredUpdate", () -> MC.valueOf(ConfigLoader.applyStoredUpdate()));
    MC.on("config::clearGC", (Runnable) ConfigUtils::clearGlobalContext);
    MC.on("config::purge", (Runnable) ConfigUtils::removeCurrentConfig);
    MC.on("config::controllers", this::getControllers);
    MC.on("config::isDevelopment", this::isDevelopment);
    // Reads sessionId, which setLocation refreshes from the stored location after each change.
    MC.on("config::location", () -> GlobalContext.sessionId);
    MC.on("config::setLocation", this::setLocation);
    MC.on("config::reloadAuthorization", (Runnable) ConfigUtils::reloadAuthorization);
    MC.on("config::hasEula", this::hasEula);
    MC.on("config::needsEulaAccepted", this::getNeedsEulaAccepted);
    MC.on("config::setEulaAccepted", this::setEulaAccepted);
    MC.on("config::eulaDescription", this::getEulaDescription);
    MC.on("config::eulaResource", this::getEulaResource);
    MC.on("config::startWeather", this::weatherTokenChanged);
    MC.on("config::roles", this::getRoles);
    MC.on("config::isRoleLoggedIn", this::isRoleLoggedIn);
    MC.on("config::roleLogin", this::roleLogin);
    MC.on("config::roleLogout", this::roleLogout);
    MC.on("config::additionalSettings", this::getAdditionalSettings);
    MC.on("controller::host", (ThrowingFunction<String, String>) ConfigUtils::getHost);
    MC.on("controller::port", this::getControllerPort);
    MC.on("controller::password", (ThrowingFunction<String, String>) ConfigUtils::getPassword);
    MC.on("controller::hubId", (ThrowingFunction<String, String>) ConfigUtils::getCloudApId);
    MC.on("controller::demoAvailable", this::demoAvailable);
    MC.on("controller::localAvailable", this::localAvailable);
    MC.on("controller::ixmeroCloudAvailable", this::ixmeroCloudAvailable);
    MC.on("controller::siemensCloudAvailable", this::siemensCloudAvailable);
    MC.on("controller::setHost", (ThrowingBiConsumer<String, String>) ConfigUtils::setHost);
    MC.on("controller::setPort", this::setControllerPort);
    MC.on("controller::setPassword", (ThrowingBiConsumer<String, String>) ConfigUtils::setPassword);
    MC.on("controller::setHubId", (ThrowingBiConsumer<String, String>) ConfigUtils::setCloudApId);
    MC.on("controller::skip", this::skipController);
    MC.on("controller::enabled", this::isControllerEnabled);
    MC.on("controller::connectionSelection", this::getConnectionSelection);
    MC.on("controller::setConnectionSelection", this::setConnectionSelection);
    MC.on("controller::setAutomaticConnectionType", this::setAutomaticConnectionType);
    MC.on("controller::setCloudType", this::setCloudType);
  }
  
  /**
   * Returns MC.TRUE on success; on any failure it returns the error message itself, so callers
   * must compare the result against MC.TRUE rather than test for an empty string.
   */
  private String loadFromCloud(String s){
    // Initializes configuration support lazily when no system info has been set up yet.
    if (GlobalContext.systemInfo == null){
      ConfigUtils.initialize();
    }
    
    ConfigLoader.LoadedConfig loaded;
    final String configId;
    
    // Only ids accepted by isCPrefixed are loaded; the normalized form is the one used for storage
    // and for the ConfigLoader calls below.
    if (IdCodes.isCPrefixed(s)){
      configId = IdCodes.normalizeId(s);
    }else{
      Log.error("Invalid config ID "+s);
      return "Invalid Config ID";
    }
    
    // The global context is cleared before the fetch, so a failure further down leaves no
    // configuration active rather than keeping the previous one.
    ConfigUtils.clearGlobalContext();
    
    
    // In OTS mode the config is loaded using a site id from ConfigUtils and no cloud fetch
    // happens; the one id named here, and every non-OTS case, take the cloud path.
    if (AppIdentity.isOtsMode() && !configId.equals("demoochsner1")){
      loaded = ConfigLoader.loadConfig(configId, ConfigUtils.getOtsSiteId(configId));
    }else{
      CloudConfigStatus status = Configs.fetchConfig(configId, false);
  
      if (!status.isSuccess()){
        Log.error(status.getMessage());
        return status.getMessage();
      }
  
      Log.info("Loaded config "+IdCodes.formatId(configId));
      // After a successful fetch, the config is loaded without a site id.
      loaded = ConfigLoader.loadConfig(configId, (Long) null);
    }
    
    if (loaded == null){
      Log.error("Configuration not loaded");
      return "Configuration not loaded";
    }

    // A branded app refuses configurations whose customer does not belong to its company, before
    // the id is recorded or applied.
    if (AppIdentity.isBranded() && !AppIdentity.belongsToCompany(loaded.config.getCustomer())){
      Log.error("This configuration belongs to a different company than this branded app");
      return "This configuration belongs to a different company than this branded app";
    }
    
    // The id is recorded in the known-config list before the loaded data is applied.
    ConfigUtils.addConfigId(configId);
    ConfigLoader.applyLoadedConfig(configId, loaded);
    
    // Success is judged by the global state that applyLoadedConfig should have set, not by its
    // return.
    if (GlobalContext.version != null && GlobalContext.config != null){
      return MC.TRUE;
    }else{
      Log.error("Configuration not loaded");
      return "Configuration not loaded";
    }
  }
  
  private String getConfigList(){
    // LinkedHashMap keeps the order from getSortedConfigIds; ids that format to the same display
    // string collapse into one entry, and the later description wins.
    final Map<String, String> list = new LinkedHashMap<>();
    for (String cid : ConfigUtils.getSortedConfigIds()){
      list.put(IdCodes.formatId(cid), ConfigUtils.getConfigDescription(cid));
    }
    
    return MC.valueOf(list);
  }
  
  private String isDevelopment(){
    // Reports false when no feature set has been loaded.
    return Boolean.toString(GlobalContext.features != null && GlobalContext.features.contains(CloudConfig.Feature.DEVELOPMENT));
  }
  
  private String getFixedScreens(){
    // Collects the uids of the device groups directly under the topology root; this needs a loaded
    // config.
    return MC.valueOf(CollectionUtils.collect(GlobalContext.config.getTopology().getDirect(DeviceGroupInfo.class), (Transformer<DeviceGroupInfo, String>) Info::getUid));
  }
  
  private String getRoles(){
    // Each entry is a four-item list: uid, translated name, whether the stored login equals the
    // role password, and whether the role has a non-empty password.
    final List<List> list = new ArrayList<>();
    // Without a config or roles, this returns an empty list instead of failing.
    if (GlobalContext.config == null || GlobalContext.config.getRoles() == null){
      return MC.valueOf(list);
    }
    
    for (RoleInfo info : GlobalContext.config.getRoles().getDirect(RoleInfo.class)){
      // ObjectUtils.equals treats two nulls as equal, so a role with no password and no stored
      // login shows as logged in here.
      list.add(Arrays.asList(info.getUid(), Translator.translate(info.getName()), ObjectUtils.equals(info.getPassword(), ConfigUtils.getStoredLogin(GlobalContext.version, info.getUid())), info.getPassword()!= null && !info.getPassword().isEmpty()));
    }
    
    return MC.valueOf(list);
  }
  
  /**
   * Unlike getRoles, this requires a stored login to exist; a role with no password and nothing
   * stored therefore reports false. An unknown roleId also gives false.
   */
  private String isRoleLoggedIn(String roleId){
    final RoleInfo role = (RoleInfo) GlobalContext.config.getRoles().find(roleId);
    if (role == null){
      return MC.FALSE;
    }
    
    return MC.valueOf(ConfigUtils.getStoredLogin(GlobalContext.version, roleId) != null && ObjectUtils.equals(role.getPassword(), ConfigUtils.getStoredLogin(GlobalContext.version, roleId)));
  }
  
  private String roleLogin(String roleId, String pass){
    // The password is trimmed before storing, so surrounding whitespace from input fields does not
    // affect the comparison.
    if (pass != null){
      pass = pass.trim();
    }
    
    // The login is stored whether or not it matches; the returned flag tells the caller if it did.
    ConfigUtils.setStoredLogin(GlobalContext.version, roleId, pass);
    return isRoleLoggedIn(roleId);
  }
  
  private void roleLogout(String roleId){
    // Clearing the stored login makes isRoleLoggedIn return false for this role under the current
    // version.
    ConfigUtils.setStoredLogin(GlobalContext.version, roleId, null);
  }
  
  private String getAdditionalSettings(){
    new SettingsSectionInfo("").getSubtitle();
    // Yields MC.valueOf(null) when there is no config or no additional settings section.
    return MC.valueOf(GlobalContext.config != null && GlobalContext.config.getAdditionalSettingsInfo() != null ? GlobalContext.config.getAdditionalSettingsInfo().getChildren() : null);
  }
  
  private String getControllers(){
    return MC.valueOf(CollectionUtils.collect(GlobalContext.config.getControllers(), (Transformer<Info, String>) Info::getUid));
  }
  
  private String getControllerName(String controllerId){
    final ClimatixJSONControllerInfo info = (ClimatixJSONControllerInfo) GlobalContext.config.getController(controllerId);
    if (info != null){
      return info.getName();
    }else{
      return "";
    }
  }
  
  /**
   * Returns an empty string when ConfigUtils has no port for the controller.
   */
  private String getControllerPort(String controllerId){
    final Long port = ConfigUtils.getPort(controllerId);
    if (port != null){
      return String.valueOf(port);
    }else{
      return "";
    }
  }
  
  /**
   * Any exception inside the try block, including a parse failure of the string or an error while
   * reinitializing, is rethrown as an "Invalid port" exception carrying the raw input.
   */
  private void setControllerPort(String controllerId, String newPortString)
      throws Exception{
    try{
      final Long newPort = newPortString != null ? Long.valueOf(newPortString) : null;
      
      // The port is parsed before this guard, so malformed input fails even when no configuration
      // is active.
      if (GlobalContext.version == null || GlobalContext.application == null){
        return;
      }
      
      // The port in effect before the edit is captured so that a reinitialization only happens on
      // a real change.
      final Long oldPort = ConfigUtils.getPort(controllerId);
      Long configPort = null;
      if (GlobalContext.config != null && GlobalContext.config.getControllers() != null
          && GlobalContext.config.getControllers().find(controllerId) instanceof ClimatixJSONControllerInfo){
        configPort = ((ClimatixJSONControllerInfo) GlobalContext.config.getControllers().find(controllerId)).getPort();
      }
      
      // The override is removed instead of stored when the value is missing, outside 1..65535, or
      // equal to the port in the config. For example, "70000" or the config's own port leaves only
      // the config value in effect, while "8080" with a config port of 80 is stored.
      if (newPort == null || newPort <= 0 || newPort > 65535 || ObjectUtils.equals(newPort, configPort)){
        GlobalContext.application.edit().remove("port-"+GlobalContext.version+controllerId).apply();
      }else{
        GlobalContext.application.edit().putLong("port-"+GlobalContext.version+controllerId, newPort).apply();
      }
      
      // The comparison uses the parsed value against the earlier port, not the value actually
      // stored.
      boolean refresh = !ObjectUtils.equals(newPort, oldPort);
      if (refresh){
        ControllerRegistry.reinitializeController(controllerId);
      }
    }catch (Exception e){
      throw new Exception("Invalid port "+newPortString);
    }
  }
  
  private String isControllerEnabled(String controllerId){
    // Assumes the registry has a controller for this id.
    return MC.valueOf(ControllerRegistry.getController(controllerId).isEnabled());
  }
  
  private void skipController(String controllerId){
    // Marks the controller as skipped, drops its stored MAC and poller, then disables the live
    // instance.
    ConfigUtils.setControllerInitStatus(controllerId, FetchState.SKIPPED);
    ConfigUtils.removeMac(controllerId);
    PollerDatabase.removePoller(controllerId);
    ControllerRegistry.getController(controllerId).setEnabled(false);
  }
  
  private String demoAvailable(String controllerId){
    final ControllerInfo controllerInfo = GlobalContext.config.getController(controllerId);
    // Each availability check answers false for controllers that are not
    // ClimatixJSONControllerInfo, as well as for ids with no controller.
    return Boolean.toString(controllerInfo instanceof ClimatixJSONControllerInfo && ((ClimatixJSONControllerInfo) controllerInfo).isDemoMode());
  }
  
  private String localAvailable(String controllerId){
    final ControllerInfo controllerInfo = GlobalContext.config.getController(controllerId);
    return Boolean.toString(controllerInfo instanceof ClimatixJSONControllerInfo && ((ClimatixJSONControllerInfo) controllerInfo).isLocalAvailable());
  }
  
  private String ixmeroCloudAvailable(String controllerId){
    final ControllerInfo controllerInfo = GlobalContext.config.getController(controllerId);
    return Boolean.toString(controllerInfo instanceof ClimatixJSONControllerInfo && ((ClimatixJSONControllerInfo) controllerInfo).isIxmeroCloudAvailable());
  }
  
  private String siemensCloudAvailable(String controllerId){
    final ControllerInfo controllerInfo = GlobalContext.config.getController(controllerId);
    return Boolean.toString(controllerInfo instanceof ClimatixJSONControllerInfo && ((ClimatixJSONControllerInfo) controllerInfo).isSiemensIcCloudAvailable());
  }
  
  private String getConnectionSelection(String controllerId){
    return MC.valueOf(ConfigUtils.getConnectionSelection(controllerId));
  }
  
  private void setConnectionSelection(String controllerId, String newSelection){
    // When fromString yields null, the stored selection is removed, which falls back to whatever
    // ConfigUtils.getConnectionSelection reports without an override.
    final ConnectionSelection newCs = ConnectionSelection.fromString(newSelection);
    // Without an active version, an application store or a controller id, nothing is written and
    // nothing is reinitialized.
    if (GlobalContext.version == null || GlobalContext.application == null || controllerId == null || controllerId.isEmpty()){
      return;
    }
    
    final ConnectionSelection oldCs = ConfigUtils.getConnectionSelection(controllerId);
    
    if (newCs == null){
      GlobalContext.application.edit().remove("connection-selection-"+GlobalContext.version+controllerId).apply();
    }else{
      GlobalContext.application.edit().putString("connection-selection-"+GlobalContext.version+controllerId, newCs.toString()).apply();
    }
    
    // Reinitializes the controller only when the selection differs from the one read before the
    // write.
    boolean refresh = !ObjectUtils.equals(newCs, oldCs);
    if (refresh){
      ControllerRegistry.reinitializeController(controllerId);
    }
  }
  
  private void setCloudType(String controllerId, String newCsVal){
    // Same pattern as setConnectionSelection, with cloud types under the "cloud-type-" key: a null
    // result removes the override, and a change triggers reinitialization.
    final CloudType newCt = CloudType.fromString(newCsVal);
    if (GlobalContext.version == null || GlobalContext.application == null || controllerId == null || controllerId.isEmpty()){
      return;
    }
    
    final CloudType oldCt = ConfigUtils.getCloudType(controllerId);
    
    if (newCt == null){
      GlobalContext.application.edit().remove("cloud-type-"+GlobalContext.version+controllerId).apply();
    }else{
      GlobalContext.application.edit().putString("cloud-type-"+GlobalContext.version+controllerId, newCt.toString()).apply();
    }
    
    boolean refresh = !ObjectUtils.equals(oldCt, newCt);
    if (refresh){
      ControllerRegistry.reinitializeController(controllerId);
    }
  }
  
  private void setAutomaticConnectionType(String controllerId, String newState){
    // The cast fails for controllers that are not DelegatingController instances.
    DelegatingController controller = (DelegatingController) ControllerRegistry.getController(controllerId);
    // Boolean.parseBoolean yields true only for "true" in any letter case; anything else, null
    // included, disables automatic selection.
    controller.setAutoConnectionType(Boolean.parseBoolean(newState));
  }
  
  private String setLocation(String newLoc){
    // true when the stored location has changed
    boolean doReloadDialog = false;
    
    // With no active version or application store, nothing is stored and the result is false,
    // though weather refresh is still stopped below.
    if (GlobalContext.version != null && GlobalContext.application != null){
      final String oldLocation;
      oldLocation = ConfigUtils.getLocation(GlobalContext.version);
      
      // An empty or null location removes the stored entry instead of saving an empty string.
      if (newLoc != null && !newLoc.isEmpty()){
        GlobalContext.application.edit().putString("location-"+GlobalContext.version, newLoc).apply();
      }else{
        GlobalContext.application.edit().remove("location-"+GlobalContext.version).apply();
      }
      
      // sessionId is re-read from storage rather than copied from newLoc, so it reflects whatever
      // getLocation derives from the stored value.
      GlobalContext.sessionId = ConfigUtils.getLocation(GlobalContext.version);
      WeatherService.reset();
      // The result tells the caller whether the effective location differs from the one before the
      // call.
      doReloadDialog = !ObjectUtils.equals(oldLocation, GlobalContext.sessionId);
    }
    
    WeatherService.stopRefresh();
    return MC.valueOf(doReloadDialog);
  }
  
  private void weatherTokenChanged(){
    // Refresh is stopped only when some item in the root group is a WeatherWidget.
    if (IterableUtils.matchesAny(GlobalContext.rootGroup, item -> item instanceof WeatherWidget)){
      WeatherService.stopRefresh();
    }
  }
  
  private String hasEula(){
    // True only if the config names both a description and a resource, and the resource can be
    // found in the default cache.
    return MC.valueOf(
        GlobalContext.config != null &&
            GlobalContext.config.getEulaDescription() != null &&
            GlobalContext.config.getEulaResource() != null &&
            ResourceCache.getDefault().findResource(GlobalContext.config.getEulaResource()) != null
    );
  }
  
  /**
   * Acceptance is tracked by the EULA resource's modified timestamp; any difference from the
   * stored value, including none stored, means it must be accepted again.
   */
  private String getNeedsEulaAccepted(){
    if (GlobalContext.config == null || GlobalContext.config.getEulaResource() == null){
      return MC.FALSE;
    }
    
    final CloudResource resource = ResourceCache.getDefault().findResource(GlobalContext.config.getEulaResource());
    if (resource == null){
      return MC.FALSE;
    }
    
    final Long storedTimestamp;
    if (GlobalContext.version != null && GlobalContext.application != null){
      final String configId = IdCodes.normalizeId(GlobalContext.version);
      // -1 stands for "never accepted"; a resource with a null modified time never equals it, so
      // such a EULA always counts as unaccepted.
      storedTimestamp = GlobalContext.application.getLong("eula-timestamp-"+configId, -1L);
    }else{
      storedTimestamp = -1L;
    }
    
    return MC.valueOf(!ObjectUtils.equals(resource.getModified(), storedTimestamp));
  }
  
  private void setEulaAccepted(){
    if (GlobalContext.config == null || GlobalContext.config.getEulaResource() == null){
      return;
    }
    
    final CloudResource resource = ResourceCache.getDefault().findResource(GlobalContext.config.getEulaResource());
    if (resource == null){
      return;
    }
    
    // The same normalized version id is used as the key here as in getNeedsEulaAccepted, so both
    // methods read and write one entry.
    final String configId = GlobalContext.version;
    final Long newTimestamp = resource.getModified();
    if (configId == null || GlobalContext.application == null){
      return;
    }
    final String normalizedConfigId = IdCodes.normalizeId(configId);
    
    // A resource without a modified time removes the stored entry, so getNeedsEulaAccepted keeps
    // reporting true for it.
    if (newTimestamp == null){
      GlobalContext.application.edit().remove("eula-timestamp-"+normalizedConfigId).apply();
    }else{
      GlobalContext.application.edit().putLong("eula-timestamp-"+normalizedConfigId, newTimestamp).apply();
    }
  }
  
  /**
   * Returns null when no config is loaded; MC passes that through to the caller.
   */
  private String getEulaDescription(){
    if (GlobalContext.config != null){
      return GlobalContext.config.getEulaDescription();
    }else{
      return null;
    }
  }
  
  /**
   * Returns only the resource name from the config; hasEula checks separately whether the resource
   * is cached.
   */
  private String getEulaResource(){
    if (GlobalContext.config != null){
      return GlobalContext.config.getEulaResource();
    }else{
      return null;
    }
  }
}
