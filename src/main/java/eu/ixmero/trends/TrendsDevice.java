/*
 * Exposes a controller's trend history and alarm timeline as a device. At construction it decides
 * whether trends live in a file-backed MapDB store or in memory (optionally seeded with demo
 * trends), and which sync paths apply: JSON reads through the controller and Rainbow archive
 * reads. When JSON sync is on, an inner count device drives the creation of one IdDevice per
 * configured trend, and their ids fill configuredTrendIds so that trend addresses map to
 * controller trend objects. Each sendState poll refreshes these devices and periodically starts
 * full syncs, while syncTrends runs on demand. When export is enabled, attach turns controller
 * date-time ticks into alarm start and end records in the store.
 */
package eu.ixmero.trends;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import eu.ixmero.config.ConfigUtils;
import eu.ixmero.context.GlobalContext;
import eu.ixmero.controller.Controller;
import eu.ixmero.controller.climatix.DelegatingController;
import eu.ixmero.action.ReadTrendAction;
import eu.ixmero.devices.DeviceGroup;
import eu.ixmero.devices.StateListener;
import eu.ixmero.devices.StateUpdateMode;
import eu.ixmero.devices.hardware.DateTimeDevice;
import eu.ixmero.devices.hardware.IdDevice;
import eu.ixmero.devices.hardware.alarm.Alarm;
import eu.ixmero.devices.hardware.alarm.AlarmManagerDevice;
import eu.ixmero.devices.primitive.AnalogDevice;
import eu.ixmero.devices.primitive.Device;
import eu.ixmero.function.Consumer;
import eu.ixmero.generic.Pair;
import eu.ixmero.localization.Translator;
import eu.ixmero.info.Info;
import eu.ixmero.info.controllerinfo.ClimatixJSONControllerInfo;
import eu.ixmero.info.deviceinfo.AnalogDeviceInfo;
import eu.ixmero.info.deviceinfo.DeviceInfo;
import eu.ixmero.info.deviceinfo.IdDeviceInfo;
import eu.ixmero.info.widgetinfo.TrendsWidgetInfo;
import eu.ixmero.state.DateTimeValue;
import eu.ixmero.state.DecimalValue;
import eu.ixmero.state.EmptyValue;
import eu.ixmero.state.Status;
import eu.ixmero.state.StringValue;
import eu.ixmero.utils.AppVariant;
import eu.ixmero.utils.JsonIds;
import eu.ixmero.utils.Log;
import eu.ixmero.utils.GzipSerializationUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.NavigableSet;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.lang3.ObjectUtils;
import org.joda.time.LocalDateTime;

/**
 * Iterating yields the inner count device as the only child, and only when it exists outside demo
 * mode.
 */
public final class TrendsDevice extends Device implements Iterable<Device<?>> {

  /**
   * Receives the merged trend rows, the requested addresses and the address-to-label map, and
   * writes them to filePath; implementations may throw.
   */
  public interface TrendExporter { void export(Controller controller, String filePath, List<String> trendAddresses, Map<String, String> labels, NavigableSet<TrendItem2> allTrends) throws Exception; }

  /**
   * Durations in milliseconds; ONE_HOUR also floors timestamps to the start of the hour in attach.
   */
  private static final long ONE_HOUR = 60 * 60 * 1000;
  private static final long FOUR_HOURS = 4 * ONE_HOUR;
  private static final long TEN_MINUTES = 60 * 1000 * 10;

  private final boolean demoMode;
  private final boolean storeTrends;
  private final TrendStore trendStore;
  /**
   * Maps a trend address, as read by a config device, to the formatted id of the trend object with
   * that trend's index; getTrendId looks it up.
   */
  private final Map<String, String> configuredTrendIds = new HashMap<>();
  /**
   * Address to translated widget label; its key set is also the list of addresses scanned for demo
   * data and walked by full syncs.
   */
  private final Map<String, String> trendLabels = new HashMap<>();
  private final boolean exportEnabled;
  /**
   * Created only when JSON sync is enabled, so it stays null otherwise and every use checks for
   * null.
   */
  private AnalogDevice countDevice;
  /**
   * Replaced wholesale under the lock on this, never edited in place, so sendState can iterate it
   * safely while holding the same lock.
   */
  private List<IdDevice> configDevices = new ArrayList<>();
  /**
   * Newest item date across all labelled demo trends; query windows are shifted so that the
   * current time lines up with it.
   */
  private long latestDemoTime;

  /**
   * For a controller that is not a DelegatingController, every flag stays false, trendStore stays
   * null and no inner devices are created.
   */
  public TrendsDevice(DeviceInfo info, boolean allowExport) {
    super(info);
    state = new EmptyValue();
    Controller c = getController();
    if (!(c instanceof DelegatingController)) {
      Log.error("Trends not supported for " + c);
      demoMode = false;
      storeTrends = false;
      trendStore = null;
      exportEnabled = false;
      return;
    }
    exportEnabled = allowExport && ((DelegatingController) c).hasGenericMapping();
    demoMode = ((DelegatingController) getController()).getInfo().isDemoMode();
    // Storing is possible only on Windows, and is then forced on for the AGROEL variant even if
    // the controller info does not request it.
    storeTrends = GlobalContext.isWindows() && (((DelegatingController) c).getInfo().isStoreTrends() || AppVariant.isActive(AppVariant.AGROEL));
    // The persistent store file lives under the instance directory, then trends, then the version,
    // and is named after the controller uid.
    trendStore = storeTrends
        ? new MapDbTrendStore(getController().getInfo().getName(), !storeTrends ? null : new File(new File(new File(GlobalContext.getInstanceId(), "trends"), GlobalContext.version), getController().getInfo().getUid() + ".iht"))
        : new MemoryTrendStore(getController().getInfo().getName(), demoMode ? ((DelegatingController) getController()).getInfo().getDemoTrends() : null);
    localOnly = !(((DelegatingController) c).hasGenericMapping());
    rainbowAvailable = GlobalContext.isWindows() && ((DelegatingController) c).getInfo().isRainbowAvailable();
    // Under AGROEL with Rainbow available, JSON sync is switched off so that Rainbow is the only
    // sync source; without a generic mapping, JSON sync is never possible.
    jsonSyncEnabled = !localOnly && (!AppVariant.isActive(AppVariant.AGROEL) || !rainbowAvailable);
    // Labels must be loaded before the demo scan below, because that scan only visits labelled
    // addresses.
    trendLabels.putAll(loadTrendLabels());
    // Trends with no items are skipped; latestDemoTime stays 0 if none of them has data.
    if (demoMode) {
      for(String trendId : trendLabels.keySet()) {
        final NavigableSet<TrendItem> items = trendStore.getTrendItems(trendId);
        if (items.isEmpty()) continue;
        if (items.last().getDate() > latestDemoTime) {
          latestDemoTime = items.last().getDate();
        }
      }
    }

    // Without JSON sync there is no count device and no config devices, so hasState depends on
    // demo mode or Rainbow.
    if (!jsonSyncEnabled) return;

    // number of configured trends
    final AnalogDeviceInfo trendsCount = new AnalogDeviceInfo("Trends count");
    trendsCount.setReadonly(true);
    trendsCount.setInner(true);
    trendsCount.setControllerId(info.getControllerId());
    trendsCount.getReadBinding().setObjectType(44).setObjectId(1).setMemberId(3);
    // The suffix keeps the inner device's uid distinct from this device's uid.
    trendsCount.setUid(info.getUid() + "-Count");
    countDevice = new AnalogDevice(trendsCount);
    // Rebuilds only when the count is known and differs from the current number of config devices.
    // For example, a count of 3 with 2 devices disposes both and creates 3 fresh ones.
    countDevice.addListener(true, StateUpdateMode.CHANGE, () -> {
      final DecimalValue count = countDevice.getState();
      if (count.isKnown() && configDevices.size() != count.getValue().intValue()) {
        Log.info("Number of configured trends changed, recreating config devices");
        // Holds the same lock sendState uses while iterating configDevices.
        synchronized (TrendsDevice.this) {
          // recreate config devices
          for (IdDevice d : configDevices) {
            d.dispose();
          }
          final int numberOfTrends = count.getValue().intValue();

          final List<IdDevice> newDevices = new ArrayList<>();
          for (int trendNo = 1; trendNo <= numberOfTrends; trendNo++) {
            // Effectively final copy of the loop index so the anonymous listener can capture it.
            final int trendIndex = trendNo;
            final IdDeviceInfo trendConfig = new IdDeviceInfo("Trend config " + trendNo);
            trendConfig.setReadonly(true);
            trendConfig.setInner(true);
            trendConfig.setControllerId(getController().getInfo().getUid());
            // The three bindings read the object type, id and member of the same trend slot;
            // together they form the id that becomes the address key.
            trendConfig.getObjectTypeBinding().setObjectType(45).setObjectId(trendNo).setMemberId(345);
            trendConfig.getObjectIdBinding().setObjectType(45).setObjectId(trendNo).setMemberId(346);
            trendConfig.getMemberIdBinding().setObjectType(45).setObjectId(trendNo).setMemberId(347);
            final IdDevice configDevice = new IdDevice(trendConfig);
            // Each device keeps its own lastId. On a change, the old mapping is dropped before the
            // new one is added, so a moved address never keeps a stale entry. The state becomes
            // KNOWN once every device in configDevices has a non-null id.
            configDevice.addListener(false, StateUpdateMode.ALWAYS, new StateListener() {
              String lastId;
              @Override
              public void stateUpdated() {
                final StringValue id = configDevice.getIdState();
                if (id.isKnown() && !ObjectUtils.equals(lastId, id.getValue())) {
                  configuredTrendIds.remove(lastId);
                  lastId = id.getValue();
                  configuredTrendIds.put(id.getValue(), JsonIds.format(45, trendIndex));
                  if (org.apache.commons.collections4.IterableUtils.matchesAll(configDevices, d -> d.getIdState().getValue() != null)) {
                    Log.info("Trend configuration changed (last was " + trendIndex + ")");
                    setState(Status.KNOWN);
                  }
                }
              }
            });
            // Requests the first read right away, without waiting for the next poll.
            configDevice.sendState(false, false);
            newDevices.add(configDevice);
          }
          // The new list is published only after every device has been created and has started
          // reading.
          configDevices = newDevices;
        }
      }
    });
  }

  @Override
  protected void attach(DeviceGroup tree) {
    super.attach(tree);
    if (exportEnabled) {
      final AlarmManagerDevice alarmManager = getController().getSpecialDevices().getAlarmManagerDevice();
      final DateTimeDevice dateTimeDevice = getController().getSpecialDevices().getDateTimeDevice();
      dateTimeDevice.addListener(false, StateUpdateMode.CHANGE, () -> {
        try {
          final DateTimeValue dt = dateTimeDevice.getState();
          if (dt.isKnown() && alarmManager.getState().isKnown()) {
            final TrendStore store = trendStore;
            final List<Alarm> alarms = alarmManager.getAlarms();
            long now = dt.getValue().getMillis();
            // Held in a one-element array because the lambda can only capture effectively final
            // locals.
            final boolean[] hasChanged = {false};
            final Set<AlarmStartTrendItem> alarmStartsSet = new HashSet<AlarmStartTrendItem>(alarms.size());
            // Only active alarms with a date are collected; alarms with a null date or a year
            // before 1980 are skipped.
            for (final Alarm alarm : alarms) {
              if (alarm.isActive()) {
                if (alarm.getMillis() == null) {
                  new StringBuilder("Ignoring alarm with no date set: ")
                      .append(alarm);
                  continue;
                }
                if (new org.joda.time.DateTime(alarm.getMillis()).getYear() < 1980) {
                  new StringBuilder("Ignoring alarm with wrong date set: ")
                      .append(alarm);
                  continue;
                }
                alarmStartsSet.add(new AlarmStartTrendItem(alarm));
              }
            }
            // Floors now to the hour; 10:37:12 becomes 10:00:00. When now falls exactly on the
            // hour it is moved forward by 1 ms, so now is always strictly after thisHour.
            final long thisHour = now / ONE_HOUR * ONE_HOUR;
            if (now == thisHour) {
              now = now + 1;
            }
            // These are the store's own collections; they are changed in place and then written
            // back by refresh().
            final NavigableMap<AlarmStartTrendItem, Long> alarmEnds = store.getAlarmEndTimes();
            final NavigableSet<AlarmStartTrendHolderItem> alarmHolders = store.getAlarmHolderItems();
            final Set<AlarmStartTrendItem> alarmStarts = store.getAlarmStartItems();
            // newAlarms holds active alarms that are not yet recorded as open; endingAlarms holds
            // open alarms that are no longer active.
            final List<AlarmStartTrendItem> newAlarms = new ArrayList<>(alarmStartsSet);
            newAlarms.removeAll(alarmStarts);
            final Set<AlarmStartTrendItem> endingAlarms = new HashSet<>(alarmStarts);
            endingAlarms.removeAll(alarmStartsSet);

            // check which alarms are new
            for (final AlarmStartTrendItem s : newAlarms) {
              alarmHolders.add(new AlarmStartTrendHolderItem(s.getDateStart(), s));
              alarmStarts.add(s);
              Log.info("Adding new alarm: " + s);
              hasChanged[0] = true;
            }
            // for each alarm starting before this hour, add it also to this hour
            for (final AlarmStartTrendItem s : alarmStarts) {
              if (s.getDateStart() < thisHour && alarmHolders.add(new AlarmStartTrendHolderItem(thisHour, s))) {
                new StringBuilder("Adding alarm to whole hour (")
                    .append(new LocalDateTime(thisHour))
                    .append("): ").append(s);
              }
            }

            // add End date for disappearing alarms
            for (final AlarmStartTrendItem ending : endingAlarms) {
              // The end time is the adjusted now, and the alarm leaves the open set.
              alarmEnds.put(ending, now);
              alarmStarts.remove(ending);
              Log.info("Adding alarm end: " + ending);
              hasChanged[0] = true;
            }

            // remove end date for reappearing alarms
            for (final AlarmStartTrendItem reappearing : alarmStartsSet) alarmEnds.remove(reappearing);

            // Listeners are notified only for new or ending alarms; hour holders alone do not
            // notify.
            store.refresh();
            if (hasChanged[0]) {
              notifyListeners(StateUpdateMode.CHANGE);
            }
          }
        } catch (final Exception ex) {
          Log.error(ex);
        }
      });
    }
  }

  /**
   * Returns true when the file was written and false after logging any exception. Rows from all
   * addresses are merged into one sorted set, so the order follows TrendItem2's ordering.
   */
  public boolean exportTrends(String filePath, List<String> trendAddresses, Long from, Long to, boolean exportOds) {
    try {
      Log.info("Exporting " + (exportOds ? "ODS" : "CSV") + " trends for " + trendAddresses + " from " + from + " to " + to + " to file " + filePath);
      final File f = new File(filePath);
      // Creates missing parent directories so that writing the file does not fail on a fresh path.
      org.apache.commons.io.FileUtils.forceMkdirParent(f);
      final NavigableSet<TrendItem2> allTrends = new TreeSet<>();
      for (final String trendAddress : trendAddresses) {
        for (final TrendItem t : getTrendItems(trendAddress, from, to)) {
          // Addresses without a widget label get a null label.
          allTrends.add(new TrendItem2().setPoint(trendAddress).setLabel(trendLabels.get(trendAddress)).setTimestamp(t.getDate()).setSequence(t.getSeq()).setValueKind(t.getState()).setValue(t.getValue()).setAltValue(t.getStatus()));
        }
      }
      if (exportOds) {
        // ODS writing is delegated to GlobalContext.
        GlobalContext.exportTrends(getController(), filePath, trendAddresses, trendLabels, allTrends);
      } else {
        final String EXCEL_DATE = "Date Excel";
        final String UNIX_DATE = "Date Unix";
        final String ADDRESS = "Member address";
        final String LABEL = "Member label";
        final String SEQUENCE = "Sequence";
        final String VALUE_KIND = "State";
        final String VALUE = "Value";
        final String QUALITY = "Status";
        // csv only
        try (final FileOutputStream fos = new FileOutputStream(f);
             final Writer writer = GzipSerializationUtils.createEncodedWriter(fos, org.apache.commons.io.ByteOrderMark.UTF_16LE, false);
             final org.apache.commons.csv.CSVPrinter csvPrinter = new org.apache.commons.csv.CSVPrinter(writer, org.apache.commons.csv.CSVFormat.TDF.withHeader(EXCEL_DATE, UNIX_DATE, ADDRESS, LABEL, SEQUENCE, VALUE_KIND, VALUE, QUALITY))) {
          // The first column subtracts a fixed negative millisecond offset and divides by the
          // milliseconds in a day, giving fractional days; a timestamp exactly 86,400,000 ms past
          // that offset yields 1.0. The second column is whole seconds, truncated by integer
          // division.
          for (final TrendItem2 t : allTrends) csvPrinter.printRecord(Arrays.asList(
              (t.getTimestamp() - -2209161600000L) / (24 * 60 * 60 * 1000.0),
              t.getTimestamp() / 1000,
              t.getPoint(),
              t.getLabel(),
              t.getSequence(),
              t.getValueKind(),
              t.getValue(),
              t.getAltValue()
          ));
        }
      }
      return true;
    } catch (final Exception e) {
      Log.warn("Could not export trends", e);
      return false;
    }
  }

  /**
   * Result passed to sync callbacks: CHANGED means the newest stored item differs after the sync.
   */
  public enum SyncResult {
    CHANGED, NOT_CHANGED, ERROR
  }

  /**
   * In demo mode the callback reports NOT_CHANGED after about a second. Otherwise JSON and Rainbow
   * sync can both run, so the callback may fire twice, or never if neither is enabled.
   */
  public void syncTrends(final String trendAddress, Long from, Long to, Consumer<SyncResult> callback) {
    if (demoMode) {
      new Thread(() -> {
        try {
          Thread.sleep(1000);
        } catch (final InterruptedException ignored) {}
        callback.accept(SyncResult.NOT_CHANGED);
        notifyListeners(StateUpdateMode.META);
      }, "Trend demo delayed sync callback").start();
    } else {
      if (jsonSyncEnabled) {
        syncJsonTrends(trendAddress, from, to, callback);
      }
      if (rainbowAvailable) {
        syncRainbowTrends(trendAddress, from, to, callback);
      }
    }
  }

  /**
   * An address without a configured trend fails at once with ERROR. If an exception occurs before
   * the request is sent, it is only logged and the callback is not called.
   */
  private void syncJsonTrends(final String trendAddress, Long from, Long to, Consumer<SyncResult> callback) {
    try {
      final String configuredTrendId = getTrendId(trendAddress);
      if (configuredTrendId == null) {
        new StringBuilder("No configured trend for ")
            .append(trendAddress);
        callback.accept(SyncResult.ERROR);
        notifyListeners(StateUpdateMode.META);
        return;
      }

      final long start = System.currentTimeMillis();
      final ReadTrendAction readTrendAction = new ReadTrendAction(configuredTrendId, from, to);
      readTrendAction.setCallback(result -> {
        final Consumer<SyncResult> consumer = r -> {
          callback.accept(r);
          notifyListeners(StateUpdateMode.META);
        };
        // Elapsed time in whole seconds.
        final String extra = " in " + (System.currentTimeMillis() - start) / 1000 + "s";
        if (result.isError()) {
          Log.warn("Trends for " + trendAddress + " error response: " + result.getError() + extra);
          consumer.accept(SyncResult.ERROR);
        } else {
          final JsonArray jsonArray = (JsonArray) result.getResponse().getValue();
          if (jsonArray == null) {
            Log.warn("Trends for " + trendAddress + " no data" + extra);
            consumer.accept(SyncResult.NOT_CHANGED);
          } else {
            // Items go straight into the store's set, where equal items collapse. The result is
            // CHANGED only when the last item differs: fetching items up to 10:15 over a stored
            // last item at 10:00 is CHANGED, while backfilling only older items is NOT_CHANGED
            // even though the set grew.
            final NavigableSet<TrendItem> trendItems = trendStore.getTrendItems(trendAddress);
            TrendItem oldTrend = trendItems.isEmpty() ? null : trendItems.last();
            for (final JsonElement element : jsonArray) {
              final TrendItem item = GlobalContext.gson.fromJson(element.toString(), TrendItem.class);
              trendItems.add(item);
            }
            trendStore.refresh();
            TrendItem newTrend = trendItems.isEmpty() ? null : trendItems.last();
            final SyncResult r = (oldTrend == null && newTrend != null) || !ObjectUtils.equals(oldTrend, newTrend) ? SyncResult.CHANGED : SyncResult.NOT_CHANGED;
            Log.info("Trends for " + trendAddress + " " + r + ", " + trendItems.size() + " entries" + extra);
            consumer.accept(r);
          }
        }
        // The action callback must return a value; nothing uses it.
        return null;
      });
      getController().executeRequest(readTrendAction);
    } catch (final Exception e) {
      Log.warn("Could not sync trends for " + trendAddress, e);
    }
  }

  /**
   * Starts at construction, so the first full JSON sync happens no earlier than four hours later.
   */
  private volatile long lastJsonSync = System.currentTimeMillis();

  /**
   * Starts nine minutes back, so with the ten-minute interval the first full Rainbow sync comes
   * about one minute after construction.
   */
  private volatile long lastRainbowSync = System.currentTimeMillis() - 9 * 60 * 1000;

  /**
   * Reads the controller's archive over TCP using the Rainbow port and auth from the controller
   * info; the time bounds are sent only when given. A null or empty result reports NOT_CHANGED.
   */
  private void syncRainbowTrends(final String trendAddress, Long from, Long to, Consumer<SyncResult> callback) {
    try {
      final long start = System.currentTimeMillis();
      final ClimatixJSONControllerInfo controllerInfo = (ClimatixJSONControllerInfo) getController().getInfo();
      final Map<String, String> params = new HashMap<>();
      params.put("commType", "TCP");
      params.put("ip", ConfigUtils.getHost(controllerInfo.getUid()));
      params.put("port", String.valueOf(controllerInfo.getRainbowPort()));
      params.put("auth", controllerInfo.getRainbowAuth());
      if (from != null) params.put("startTime", String.valueOf(from));
      if (to != null) params.put("endTime", String.valueOf(to));
      ArchiveTrendLoader.readArchive(getController().getInfo().getUid(), null, params, trendAddress, trends -> {
        if (trends != null && !trends.isEmpty()) {
          final NavigableSet<TrendItem> trendItems = trendStore.getTrendItems(trendAddress);
          TrendItem oldTrend = trendItems.isEmpty() ? null : trendItems.last();
          trendItems.addAll(trends);
          trendStore.refresh();
          TrendItem newTrend = trendItems.isEmpty() ? null : trendItems.last();
          final SyncResult r = (oldTrend == null && newTrend != null) || !ObjectUtils.equals(oldTrend, newTrend) ? SyncResult.CHANGED : SyncResult.NOT_CHANGED;
          Log.info("Trends for " + trendAddress + " " + r + ", " + trendItems.size() + " entries in " + (System.currentTimeMillis() - start) / 1000 + "s");
          callback.accept(r);
          notifyListeners(StateUpdateMode.META);
        } else {
          Log.warn("Trends for " + trendAddress + ": no data");
          callback.accept(SyncResult.NOT_CHANGED);
          notifyListeners(StateUpdateMode.META);
        }
      });
    } catch (final Exception e) {
      Log.warn("Could not sync trends for " + trendAddress, e);
    }
  }

  /**
   * Returns a read-only view of the stored set, or null for a null address or a missing set.
   * Bounds are inclusive and matched by probe items that carry only a date. In demo mode, with now
   * 10:00 and latestDemoTime 08:00, a request for 09:00 to 10:00 reads 07:00 to 08:00, and a
   * missing end becomes latestDemoTime.
   */
  public NavigableSet<TrendItem> getTrendItems(final String trendAddress, Long from, Long to) {
    if (trendAddress == null) {
      return null;
    } else {
      final NavigableSet<TrendItem> trendItems = trendStore.getTrendItems(trendAddress);
      if (trendItems == null) {
        return null;
      }
      if (from == null && to == null) {
        return org.apache.commons.collections4.set.UnmodifiableNavigableSet.unmodifiableNavigableSet(trendItems);
      }
      if (demoMode) {
        final long diff = System.currentTimeMillis() - latestDemoTime;
        if (from != null) from = from - diff;
        if (to != null) to = to - diff;
        else to = latestDemoTime;
      }
      if (to == null) {
        return org.apache.commons.collections4.set.UnmodifiableNavigableSet.unmodifiableNavigableSet(trendItems.tailSet(new TrendItem().setDate(from), true));
      }
      if (from == null) {
        return org.apache.commons.collections4.set.UnmodifiableNavigableSet.unmodifiableNavigableSet(trendItems.headSet(new TrendItem().setDate(to), true));
      }
      return org.apache.commons.collections4.set.UnmodifiableNavigableSet.unmodifiableNavigableSet(trendItems.subSet(new TrendItem().setDate(from), true, new TrendItem().setDate(to), true));
    }
  }

  /**
   * Applies the same demo time shift as getTrendItems before querying the store; outside demo mode
   * either bound may be null.
   */
  public List<Pair<AlarmStartTrendItem, Long>> getAlarmTrends(Long from, Long to) {
    if (demoMode) {
      final long diff = System.currentTimeMillis() - latestDemoTime;
      if (from != null) from = from - diff;
      if (to != null) to = to - diff;
      else to = latestDemoTime;
    }
    return trendStore.getAlarmTrendsBetween(from, to);
  }

  /**
   * Returns the controller's current date-time in milliseconds, or null while it is unknown.
   */
  public Long getLastSyncTime() {
    final DateTimeValue v = getController().getSpecialDevices().getDateTimeDevice().getState();
    if (v != null && v.isKnown()) return v.getValue().getMillis();
    return null;
  }

  private String getTrendId(final String trendAddress) {
    return configuredTrendIds.get(trendAddress);
  }

  /**
   * Collects trend labels from every trends widget bound to this controller; if an address appears
   * in several widgets, the last one seen wins.
   */
  private Map<String, String> loadTrendLabels() {
    final Map<String, String> labels = new HashMap<>();
    for (Info i : GlobalContext.config.getAllScreens().getAll()) {
      if (i instanceof TrendsWidgetInfo && ((TrendsWidgetInfo) i).getControllerId().equals(getController().getInfo().getUid())) {
        for (final TrendsWidgetInfo.TrendInfo t : ((TrendsWidgetInfo) i).getTrends()) {
          labels.put(t.address, Translator.translate(t.label, new String[0]));
        }
      }
    }
    return labels;
  }

  /**
   * Uses non-short-circuit OR so the count device is always updated, and returns true if either
   * state changed.
   */
  @Override
  public boolean setConnectionState(Status status) {
    if (demoMode) return super.setConnectionState(status);
    else return super.setConnectionState(status) | (countDevice != null && countDevice.setConnectionState(status));
  }

  /**
   * Set only by the constructor; they stay false for unsupported controllers.
   */
  private boolean jsonSyncEnabled;
  private boolean rainbowAvailable;
  private boolean localOnly;

  /**
   * In demo mode a poll only marks the device known. Otherwise it polls this device and the count
   * device, then the config devices and the periodic full syncs under the lock.
   */
  @Override
  public void sendState(boolean ignoreCache, boolean copyTile) {
    if (demoMode) {
      if (!getState().isKnown()) setConnectionState(Status.KNOWN);
    } else {
      super.sendState(ignoreCache, copyTile);
      if (countDevice != null) countDevice.sendState(ignoreCache, copyTile);
      boolean timedRefresh = false;
      synchronized (this) {
        // Every 30th poll is a timed refresh that re-reads all config devices; other polls re-read
        // only devices whose id is still unknown.
        timedRefresh = ++refreshCounter == 30;
        if (timedRefresh) {
          refreshCounter = 0;
        }
        if (configDevices != null) {
          for (final IdDevice d : configDevices) {
            if (timedRefresh || !d.getIdState().isKnown()) {
              d.sendState(ignoreCache, copyTile);
            }
          }
        }

        // The timestamp is set before the syncs start so that polls during the sync do not start
        // another round. Each completion sets it again, so the next round comes four hours after
        // the last completion.
        if (jsonSyncEnabled && storeTrends && System.currentTimeMillis() - lastJsonSync > FOUR_HOURS) {
          lastJsonSync = System.currentTimeMillis();
          Log.info("Full JSON sync started for " + getController().getInfo().getName());
          for (final String trendAddress : trendLabels.keySet()) {
            syncJsonTrends(trendAddress, null, null, r -> {
              new StringBuilder("Full JSON sync finished for ")
                  .append(getController().getInfo().getName())
                  .append(" ")
                  .append(trendAddress);
              lastJsonSync = System.currentTimeMillis();
            });
          }
        }
        // Same scheme as the JSON round, with the ten-minute interval.
        if (rainbowAvailable && storeTrends && System.currentTimeMillis() - lastRainbowSync > TEN_MINUTES) {
          lastRainbowSync = System.currentTimeMillis();
          Log.info("Full Rainbow sync started for " + getController().getInfo().getName());
          for (final String trendAddress : trendLabels.keySet()) {
            syncRainbowTrends(trendAddress, null, null, r -> {
              new StringBuilder("Full Rainbow sync finished for ")
                  .append(getController().getInfo().getName())
                  .append(" ")
                  .append(trendAddress);
              lastRainbowSync = System.currentTimeMillis();
            });
          }
        }
      }
      // Listeners are notified outside the lock.
      if (timedRefresh) {
        Log.info("Trends timed refresh");
        notifyListeners(StateUpdateMode.SAME_STATE);
      }
    }
  }

  @Override
  public Iterator<Device<?>> iterator() {
    if (demoMode || countDevice == null) return org.apache.commons.collections4.IteratorUtils.emptyIterator();
    return org.apache.commons.collections4.IteratorUtils.singletonIterator(countDevice);
  }

  /**
   * Counts polls for the timed refresh; it is read and reset only while holding the lock on this.
   */
  private int refreshCounter = 0;

  /**
   * This device has no string form; a call logs an error with a stack trace and returns null.
   */
  @Override
  protected String valueToString(Object value) {
    Log.error("DO NOT USE THIS METHOD", new Exception());
    return null;
  }

  /**
   * In demo mode or with Rainbow the device has a state at once; otherwise it follows the count
   * device.
   */
  @Override
  public boolean hasState() {
    return demoMode || rainbowAvailable || countDevice != null && countDevice.hasState();
  }

  /**
   * Also disposes the inner count and config devices, which this device created and owns.
   */
  @Override
  public void dispose() {
    super.dispose();
    if (countDevice != null) countDevice.dispose();
    for(IdDevice configDevice : configDevices) configDevice.dispose();
    if (trendStore != null) trendStore.isLive();
  }
}
