/*
 * Holds process-wide static state shared between business logic and the user interface: platform
 * flags, configuration, session data and callbacks. The five platform flags are fixed at class
 * load by probing for marker classes, while most other values are plain static fields or setters
 * that other code must fill before use. Platform-specific behaviour such as opening links or
 * files, clipboard access, feature tests and trend export is injected as callbacks through
 * setters, and the matching call methods invoke whatever was registered. Most call methods catch
 * exceptions, log them and return a neutral value such as false or null; exportTrends rethrows
 * instead.
 */
package eu.ixmero.context;

import com.rits.cloning.Cloner;

import eu.ixmero.app.Application;
import eu.ixmero.config.ProjectConfig;
import eu.ixmero.cloudaccess.api2.CloudConfig;
import eu.ixmero.controller.Controller;
import eu.ixmero.controller.PollSpeed;
import eu.ixmero.devices.DeviceGroup;
import eu.ixmero.devices.primitive.Device;
import eu.ixmero.function.ThrowingConsumer;
import eu.ixmero.function.ThrowingFunction;
import eu.ixmero.function.ThrowingSupplier;
import eu.ixmero.generic.ParamCallable;
import eu.ixmero.hub.Hub;
import eu.ixmero.info.RoleInfo;
import eu.ixmero.info.TopologyInfo;
import eu.ixmero.localization.Language;
import eu.ixmero.trends.TrendItem2;
import eu.ixmero.trends.TrendsDevice;
import eu.ixmero.utils.ClassChecker;
import eu.ixmero.utils.ConfigCallback;
import eu.ixmero.utils.Log;
import eu.ixmero.utils.SvgConverter;

import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.NavigableSet;
import java.util.Set;
import java.util.Timer;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Provides global context for communication between BL and GUI.
 */
public final class GlobalContext {
  public static AtomicBoolean started = new AtomicBoolean(false);

  public static final com.google.gson.Gson gson = new com.google.gson.Gson();
  public static final Cloner cloner = new Cloner();
  /**
   * Defaults: enabled true, locked false; both change only through their setters and are read
   * without synchronization.
   */
  private static boolean _enabled = true;
  private static boolean _locked = false;
  private static org.apache.commons.cli.CommandLine _cmdLine;
  /**
   * Each platform flag is computed once at class initialization by checking whether a marker class
   * is on the classpath, so the packaged build decides the platform; none of these five flags has
   * a setter here.
   */
  private static boolean _android = ClassChecker.isClassAvailable("eu.ixmero.app.android.Application");
  private static boolean _ios = ClassChecker.isClassAvailable("eu.ixmero.app.ios.natj.AppDelegate");
  private static boolean _studio = ClassChecker.isClassAvailable("eu.ixmero.studio.Program");
  private static boolean _cloud = ClassChecker.isClassAvailable("eu.ixmero.cloud.FrontController");
  private static boolean _windows = ClassChecker.isClassAvailable("eu.ixmero.platform.win.Windows");
  private static boolean _debug = false;

  static {
    // Transient fields come out null in clones made with cloner instead of being deep-copied.
    cloner.setNullTransient(true);
  }

  public static boolean isDebug() {
    return _debug;
  }

  private static ParamCallable<Collection<Device<?>>, Void> _deviceListener;

  public static ParamCallable<Collection<Device<?>>, Void> getDeviceListener() {
    return _deviceListener;
  }

  public static void setDeviceListener(ParamCallable<Collection<Device<?>>, Void> listener) {
    _deviceListener = listener;
  }

  public static boolean isAndroid() {
    return _android;
  }

  /**
   * Counts Android, iOS and Windows builds as apps; studio and cloud builds are not, which makes
   * getThreadCount return -1 for them.
   */
  public static boolean isApp() {
    return _android || _ios || _windows;
  }

  private static Boolean _programFiles86;
  /**
   * Reads the environment once and caches the answer in a Boolean, where null means not yet
   * checked; synchronized keeps two first callers from racing on the cache. Only the presence of
   * the variable matters, not its value.
   */
  public static synchronized boolean isProgramFiles86() {
    if (_programFiles86 != null)
      return _programFiles86;
    return _programFiles86 = (System.getenv("ProgramFiles(x86)") != null);
  }

  public static boolean isAndroidApp() {
    return _android;
  }

  public static boolean isIos() {
    return _ios;
  }

  public static boolean isWindows() {
    return _windows;
  }

  public static boolean isStudio() {
    return _studio;
  }

  public static boolean isCloud() {
    return _cloud;
  }

  private static boolean _mobile;

  public static boolean getMobile() {
    return _mobile;
  }

  private static boolean _tablet;

  public static boolean isMobileOrTablet() {
    return _mobile || _tablet;
  }

  /**
   * Maps a required device type to whether this runtime can show it. Example on a Windows build
   * that is neither mobile nor tablet: ANY, DESKTOP, DESKTOP_TP and MOBILE_DESKTOP give true,
   * while MOBILE, TP and MOBILE_TP give false; any other constant falls to false.
   */
  public static boolean supportsDeviceType(TopologyInfo.DeviceType type) {
    switch (type) {
    case ANY:
      return true;
    case MOBILE:
      return (!isMobileOrTablet()) && (!_windows);
    case TP:
      return isMobileOrTablet();
    case DESKTOP:
      return _windows;
    case MOBILE_TP:
      return (!_windows);
    case DESKTOP_TP:
      return _windows || isMobileOrTablet();
    case MOBILE_DESKTOP:
      return (!isMobileOrTablet());
    default:
      return false;
    }
  }

  private static int _threadCount = 15;

  /**
   * Outside app builds -1 is returned as a marker instead of a count; app builds get the fixed
   * value 15.
   */
  public static int getThreadCount() {
    if (!isApp())
      return -1;
    return _threadCount;
  }

  public static Long timestamp;

  public static String baseUrl;

  public static DeviceGroup rootGroup;

  public static String version;

  public static Application application;

  public static Set<RoleInfo> roles;

  public static boolean uiReady = false;

  private static boolean _ready = false;

  public static boolean getReady() {
    return _ready;
  }

  /**
   * Logs on every call, including calls that do not change the flag, so the log shows each
   * readiness report.
   */
  public static void setReady(boolean ready) {
    Log.info("GlobalContext " + ((ready) ? "" : "not ") + "ready");
    GlobalContext._ready = ready;
  }

  private static String _instanceId;

  public static String getInstanceId() {
    return _instanceId;
  }

  public static void setInstanceId(String id) {
    _instanceId = id;
  }

  private static ThrowingConsumer<String> _linkOpener;

  public static void setLinkOpener(ThrowingConsumer<String> opener) {
    _linkOpener = opener;
  }

  /**
   * False covers both a missing opener and an opener that threw; true only means the opener
   * returned without throwing.
   */
  public static boolean openLink(String link) {
    try {
      if (_linkOpener == null)
        return false;

      _linkOpener.accept(link);
      return true;
    } catch (Exception ex) {
      Log.warn("Could not open link " + link, ex);
      return false;
    }
  }

  private static ThrowingConsumer<String> _fileOpener;

  public static void setFileOpener(ThrowingConsumer<String> opener) {
    _fileOpener = opener;
  }

  /**
   * Same contract as openLink, applied to the registered file opener.
   */
  public static boolean openFile(String file) {
    try {
      if (_fileOpener == null)
        return false;

      _fileOpener.accept(file);
      return true;
    } catch (Exception ex) {
      Log.warn("Could not open file " + file, ex);
      return false;
    }
  }

  private static ThrowingConsumer<String> _clipboardSetter;
  private static ThrowingSupplier<String> _clipboardGetter;

  public static void setClipboardSetter(ThrowingConsumer<String> setter) {
    _clipboardSetter = setter;
  }

  public static void setClipboardGetter(ThrowingSupplier<String> getter) {
    _clipboardGetter = getter;
  }

  /**
   * Any failure, including the NullPointerException when no setter was registered, is logged
   * together with the text and not rethrown.
   */
  public static void setClipboard(String text) {
    try {
      _clipboardSetter.accept(text);
    } catch (Exception ex) {
      Log.warn("Could not set clipboard to " + text, ex);
    }
  }

  /**
   * Returns null on any failure, so a null result cannot be told apart from a getter that itself
   * returned null.
   */
  public static String getClipboard() {
    try {
      return _clipboardGetter.get();
    } catch (Exception ex) {
      Log.warn("Could not get clipboard contents", ex);
      return null;
    }
  }

  private static TrendsDevice.TrendExporter _trendExporter;

  public static void setTrendExporter(TrendsDevice.TrendExporter exporter) {
    _trendExporter = exporter;
  }

  /**
   * Unlike the other callback wrappers, exceptions from the exporter propagate to the caller, and
   * an exporter must be registered first.
   */
  public static void exportTrends(Controller controller, String name, List<String> ids, Map<String, String> colors, NavigableSet<TrendItem2> trends) throws Exception {
    _trendExporter.export(controller, name, ids, colors, trends);
  }

  private static SvgConverter.SvgToPngConverter _infoProvider;

  public static void setInfoProvider(SvgConverter.SvgToPngConverter provider) {
    _infoProvider = provider;
  }

  public static SvgConverter.SvgToPngConverter getInfoProvider() {
    return _infoProvider;
  }

  public static PollSpeed runMode = PollSpeed.NORMAL;

  private static Runnable _startHook;

  public static void setStartHook(Runnable runnable) {
    _startHook = runnable;
  }

  /**
   * Does nothing when no hook is set; exceptions from the hook are logged so the caller carries
   * on.
   */
  public static void runStartHook() {
    try {
      if (_startHook != null)
        _startHook.run();
    } catch (Exception ex) {
      Log.warn(ex);
    }
  }

  private static Runnable _stopHook;

  public static void runStopHook() {
    try {
      _stopHook.run();
    } catch (Exception ex) {
      Log.warn(ex);
    }
  }

  private static ThrowingFunction<String, Boolean> _featureTest;
  private static ThrowingFunction<String, Boolean> _secondaryFeatureTest;
  private static ThrowingSupplier<String> _selectionGetter;
  private static ThrowingSupplier<Boolean> _availabilityGetter;
  private static ThrowingSupplier<Set<Hub.Info>> _hubInfoSupplier;

  /**
   * Returns false on any exception, which includes no tester registered and a tester returning
   * null, since unboxing a null Boolean throws; false therefore also means the test could not run.
   */
  public static boolean testFeature(String name) {
    try {
      return _featureTest.apply(name);
    } catch (Exception ex) {
      Log.warn(ex);
      return false;
    }
  }

  /**
   * Same false-on-failure behaviour as testFeature, using the secondary tester.
   */
  public static boolean testSecondaryFeature(String name) {
    try {
      return _secondaryFeatureTest.apply(name);
    } catch (Exception ex) {
      Log.warn(ex);
      return false;
    }
  }

  /**
   * Null stands for failure as well as for a null result from the supplier.
   */
  public static String getSelection() {
    try {
      return _selectionGetter.get();
    } catch (Exception ex) {
      Log.warn(ex);
      return null;
    }
  }

  /**
   * As in testFeature, a missing supplier or a null Boolean result becomes false through the
   * caught exception.
   */
  public static boolean isAvailable() {
    try {
      return _availabilityGetter.get();
    } catch (Exception ex) {
      Log.warn(ex);
      return false;
    }
  }

  /**
   * The desktop has no notification permission to ask for, so it is always granted.
   */
  public static boolean hasNotificationPermission() {
    return true;
  }

  /**
   * Grants without prompting, consistent with hasNotificationPermission.
   */
  public static boolean requestNotificationPermission() {
    return true;
  }

  /**
   * Hands out the supplier itself rather than its result, so callers must handle a null supplier
   * and its exceptions.
   */
  public static ThrowingSupplier<Set<Hub.Info>> getHubInfoSupplier() {
    return _hubInfoSupplier;
  }

  public static void setHubInfoSupplier(ThrowingSupplier<Set<Hub.Info>> supplier) {
    _hubInfoSupplier = supplier;
  }

  public static boolean getEnabled() {
    return _enabled;
  }

  public static void setEnabled(boolean enabled) {
    GlobalContext._enabled = enabled;
  }

  public static boolean getLocked() {
    return _locked;
  }

  public static void setLocked(boolean locked) {
    GlobalContext._locked = locked;
  }

  public static org.apache.commons.cli.CommandLine getCmdLine() {
    return _cmdLine;
  }

  public static void setCmdLine(org.apache.commons.cli.CommandLine cmdLine) {
    GlobalContext._cmdLine = cmdLine;
  }

  public static String projectId;

  public static String locale;

  public static ProjectConfig config;

  public static Set<CloudConfig.Feature> features;

  @Deprecated
  public static String legacyName;

  public static ConfigCallback systemInfo;

  /**
   * Volatile makes a newly assigned map visible to other threads; it covers the reference only,
   * not changes made inside the map.
   */
  public static volatile Map<String, String> settings;

  @Deprecated
  public static Language logger;

  @Deprecated
  public static Language fallbackLogger;

  public static Timer timer;

  public static String sessionId;

  public static boolean trace;

  public static SimpleDateFormat dateFormat;

  /**
   * Fixed when the class is initialized, so it marks the first use of GlobalContext rather than
   * process start.
   */
  public static final long startTime = System.currentTimeMillis();
}
