/*
 * Registers trend handlers that each look up a controller through ControllerRegistry and work on
 * its trends device. Interval arguments are turned into start and end timestamps by
 * getIntervalStart and getIntervalEnd, which accept null (last 24 hours, open end), a JSON array
 * [start, end] or a TrendsInterval name, with named intervals computed back from the device's last
 * sync time. getItems rounds, limit-filters and thins the values of one widget trend, the export
 * handlers write a file under the user's Desktop and notify the user, and the date handlers find
 * the earliest or latest item across several trends. Results are returned as JSON through
 * MC.valueOf or MC.GSON.
 */
package eu.ixmero.app.mc;

import eu.ixmero.context.GlobalContext;
import eu.ixmero.controller.Controller;
import eu.ixmero.controller.ControllerRegistry;
import eu.ixmero.devices.TopologyItem;
import eu.ixmero.devices.primitive.BinaryDevice;
import eu.ixmero.devices.primitive.Device;
import eu.ixmero.devices.primitive.EnumDevice;
import eu.ixmero.generic.Pair;
import eu.ixmero.info.widgetinfo.TrendsWidgetInfo;
import eu.ixmero.localization.Translator;
import eu.ixmero.trends.AlarmStartTrendItem;
import eu.ixmero.trends.TrendItem;
import eu.ixmero.trends.TrendsDevice;
import eu.ixmero.trends.TrendsInterval;
import eu.ixmero.utils.AppIdentity;
import eu.ixmero.utils.DateUtils;
import eu.ixmero.utils.Log;
import eu.ixmero.utils.Notifier;
import eu.ixmero.utils.NumberUtils;
import eu.ixmero.widgets.TrendsWidget;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableSet;

import org.apache.commons.collections4.IterableUtils;
import org.apache.commons.lang3.ObjectUtils;

public class TrendsMC implements MC.Impl {

    /**
     * Upper bound on returned items: getItems thins any list of this size or larger by keeping
     * every n-th item.
     */
    private static final int MAX_RESULTS = 1000;

    /**
     * trends::sync                 sync trends of given trend ids
     * trends::items                return trend items json
     * trends::previousItem         return previous trend item json
     * trends::alarms               return trend items json with alarms
     * trends::odsExport            export trend items of given trend ids in ods format
     * trends::csvExport            export trend items of given trend ids in csv format
     * trends::firstDate            get first date from trends of given trend ids
     * trends::lastDate             get last date from trends of given trend ids
     * trends::stateInfoOfValue     get state info of binary or enum device for specific state value
     */
    @Override
    public void init() {
        MC.on("trends::sync", this::sync);
        MC.on("trends::items", this::getItems);
        MC.on("trends::previousItem", this::getPreviousItem);
        MC.on("trends::alarms", this::getAlarms);
        MC.on("trends::odsExport", this::odsExport);
        MC.on("trends::csvExport", this::csvExport);
        MC.on("trends::firstDate", this::getFirstDate);
        MC.on("trends::lastDate", this::getLastDate);
        MC.on("trends::stateInfoOfValue", this::getStateInfoOfValue);
    }

    /**
     * The interval is resolved once before the loop, so every trend id is synced over the same
     * window. Any exception, for example from JSON parsing or a failed lookup, is logged and
     * reported as MC.FALSE.
     */
    private String sync(String controllerId, String trendIdsJson, String intervalOrStartAndEndDate) {
        try {
            List<String> trendIds = MC.GSON.fromJson(trendIdsJson, List.class);
            Controller controller = ControllerRegistry.getController(controllerId);
            TrendsDevice trendsDevice = controller.getSpecialDevices().getTrendsManager();
            Long start = getIntervalStart(intervalOrStartAndEndDate, trendsDevice.getLastSyncTime());
            Long end = getIntervalEnd(intervalOrStartAndEndDate, trendsDevice.getLastSyncTime());
            for (String trendId : trendIds) {
                trendsDevice.syncTrends(trendId,
                    start,
                    end,
                    (m) -> new StringBuilder("Trends sync ").append(trendId).append(" : ").append(m)
                );
            }
            return MC.TRUE;
        } catch (Exception ex) {
            Log.warn("Could not sync trends for " + controllerId, ex);
            return MC.FALSE;
        }
    }

    /**
     * The widget must be a TrendsWidget under rootGroup; its trend entry is the one whose address
     * equals trendId, compared with ObjectUtils.equals so null addresses are handled. A missing
     * controller or widget, or a null item set, yields an empty JSON list.
     */
    private String getItems(String controllerId, String widgetId, String trendId, String startOrDate) {
        Controller controller = ControllerRegistry.getController(controllerId);
        if (controller == null) {
            Log.warn("No such controller: "+ controllerId);
            return MC.valueOf(Collections.emptyList());
        }
        TopologyItem widget = GlobalContext.rootGroup != null ? GlobalContext.rootGroup.findItemByUid(widgetId) : null;
        TrendsWidget trendsWidget = null;
        if (widget instanceof TrendsWidget) {
            trendsWidget = (TrendsWidget)widget;
        }
        if (trendsWidget == null) {
            Log.warn("No such trends widget: "+ widgetId);
            return MC.valueOf(Collections.emptyList());
        }
        TrendsWidgetInfo.TrendInfo trendInfo = IterableUtils.find(
            trendsWidget.getTrendsInfo().getTrends(),
            (ti) -> ObjectUtils.equals(ti.address, trendId)
        );
        TrendsDevice trendsDevice = controller.getSpecialDevices().getTrendsManager();
        NavigableSet<TrendItem> items = trendsDevice.getTrendItems(
            trendId,
            getIntervalStart(startOrDate, trendsDevice.getLastSyncTime()),
            getIntervalEnd(startOrDate, trendsDevice.getLastSyncTime())
        );
        if (items == null) {
            return MC.valueOf(Collections.emptyList());
        }
        List<TrendItem> list = new ArrayList<>(items.size());
        // Precision and limits come from the widget's trend entry and apply only to numeric
        // values.
        Double precision = trendInfo.precision;
        Double low = trendInfo.lowLimit != null ? trendInfo.lowLimit.doubleValue() : null;
        Double high = trendInfo.highLimit != null ? trendInfo.highLimit.doubleValue() : null;
        // Boolean values pass unchanged, numbers are rounded and then limit-checked, and every
        // other value, including null, is dropped.
        for (TrendItem next : items) {
            if (next.getValue() instanceof Boolean) {
                list.add(next);
            } else if (next.getValue() instanceof Number) {
                TrendItem item = next;
                if (precision != null) {
                    // The rounded value is set on a copy rather than on the item taken from the
                    // set; the limit check below uses the rounded value.
                    item = next.copy().setValue(NumberUtils.round((Number)next.getValue(), trendInfo.precision));
                }
                if (
                    (low != null && ((Number)item.getValue()).doubleValue() < low) ||
                    (high != null && ((Number)item.getValue()).doubleValue() > high)
                ) {
                    continue;
                }
                list.add(item);
            }
        }
        // Under 1000 items the list is returned whole; exactly 1000 goes to thinning with ratio 1
        // and keeps every item.
        if (list.size() < MAX_RESULTS) {
            return MC.valueOf(list);
        }
        // keep only every n-th item so that about MAX_RESULTS items are returned
        int ratio = (int) Math.ceil((double)list.size() / (double)MAX_RESULTS);
        // Example: 2500 items give ratio ceil(2.5) = 3, so indexes 0, 3, ..., 2499 are kept, which
        // is 834 items and matches the initial capacity 2500 / 3 + 1.
        List<TrendItem> showedList = new ArrayList<>(list.size() / ratio + 1);
        int i = 0;
        for (TrendItem item : list) {
            if (i % ratio == 0) {
                showedList.add(item);
            }
            i ++;
        }
        Log.warn("Showing only " + showedList.size() + " of total " + list.size());
        return MC.valueOf(showedList);
    }

    /**
     * Loads the whole trend (null bounds) and walks downward with set.lower from a probe item that
     * carries only a date. A missing controller returns an empty JSON list, but a missing trend
     * set or no earlier item returns null.
     */
    private String getPreviousItem(String controllerId, String trendId, String fromDateOrNull, String startOrDate) {
        Controller controller = ControllerRegistry.getController(controllerId);
        if (controller == null) {
            Log.warn("No such controller: "+ controllerId);
            return MC.valueOf(Collections.emptyList());
        }
        TrendsDevice trends = controller.getSpecialDevices().getTrendsManager();
        NavigableSet<TrendItem> set = trends.getTrendItems(trendId, null, null);
        if (set == null) {
            return null;
        }
        TrendItem item = null;
        if (fromDateOrNull != null) {
            // An explicit date in milliseconds takes priority over startOrDate; otherwise the
            // probe sits at the interval start.
            item = new TrendItem().setDate(Long.parseLong(fromDateOrNull));
        } else {
            item = new TrendItem().setDate(
                getIntervalStart(startOrDate, trends.getLastSyncTime())
            );
        }
        // skip items without a value
        while ((item = set.lower(item)) != null) {
            if (item.getValue() == null) {
                continue;
            }
            break;
        }
        if (item != null) {
            return MC.GSON.toJson(item);
        }
        return null;
    }

    /**
     * The widget is only checked to exist as a TrendsWidget; the alarms come from the controller's
     * trends device for the interval and are not filtered by the widget.
     */
    private String getAlarms(String controllerId, String widgetId, String intervalOrStartAndEndDate) {
        Controller controller = ControllerRegistry.getController(controllerId);
        if (controller == null) {
            Log.warn("No such controller: "+ controllerId);
            return MC.valueOf(Collections.emptyList());
        }
        TopologyItem widget = GlobalContext.rootGroup != null ? GlobalContext.rootGroup.findItemByUid(widgetId) : null;
        TrendsWidget trendsWidget = null;
        if (widget instanceof TrendsWidget) {
            trendsWidget = (TrendsWidget)widget;
        }
        if (trendsWidget == null) {
            Log.warn("No such trends widget: "+ widgetId);
            return MC.valueOf(Collections.emptyList());
        }
        TrendsDevice trendsDevice = controller.getSpecialDevices().getTrendsManager();
        List<Pair<AlarmStartTrendItem, Long>> items = trendsDevice.getAlarmTrends(
            getIntervalStart(intervalOrStartAndEndDate, trendsDevice.getLastSyncTime()),
            getIntervalEnd(intervalOrStartAndEndDate, trendsDevice.getLastSyncTime())
        );
        if (items == null) {
            return MC.valueOf(Collections.emptyList());
        }
        return MC.valueOf(items);
    }

    private String odsExport(String controllerId, String trendIdsJson, String from, String to) {
        return export(controllerId, trendIdsJson, from, to, true);
    }

    private String csvExport(String controllerId, String trendIdsJson, String from, String to) {
        return export(controllerId, trendIdsJson, from, to, false);
    }

    /**
     * from and to are millisecond strings parsed with Long.parseLong. The same flag selects the
     * file extension and the format passed to exportTrends. On success the file is shown to the
     * user, otherwise an error is shown; the boolean result is returned either way.
     */
    private String export(String controllerId, String trendIdsJson, String from, String to, boolean isOds) {
        Controller controller = ControllerRegistry.getController(controllerId);
        // The file goes into "Desktop" under the directory returned by
        // org.apache.commons.io.FileUtils.getUserDirectory().
        File home = new File(org.apache.commons.io.FileUtils.getUserDirectory(), "Desktop");
        // The name is the optional prefix (left out when rebranded), the translated controller
        // name and both formatted dates, ending in ".ods" or ".txt" for CSV.
        File fileToExport = new File(home,
            (AppIdentity.isRebranded() ? "" : "Homebase - ")+ Translator.translate(controller.getInfo().getName())+" - "+
            DateUtils.formatDate(Long.parseLong(from))+" - "+
            DateUtils.formatDate(Long.parseLong(to))+
            (isOds ? ".ods" : ".txt")
        );
        TrendsDevice trendsDevice = controller.getSpecialDevices().getTrendsManager();
        List<String> trendIds = MC.GSON.fromJson(trendIdsJson, List.class);
        boolean result = trendsDevice.exportTrends(
            fileToExport.getAbsolutePath(),
            trendIds,
            Long.parseLong(from),
            Long.parseLong(to),
            isOds
        );
        if (result) {
            Notifier.showFile(fileToExport.getAbsolutePath());
        } else {
            Notifier.showError("Could not export trends");
        }
        return MC.valueOf(result);
    }

    /**
     * Takes the earliest first-item date across all given trends. A null startOrDate searches the
     * whole trend with null bounds and may return null; otherwise, when no trend has items, the
     * interval start is returned instead.
     */
    private String getFirstDate(String controllerId, String trendIdsJson, String startOrDate) {
        Controller controller = ControllerRegistry.getController(controllerId);
        TrendsDevice trends = controller.getSpecialDevices().getTrendsManager();
        List<String> trendIds = MC.GSON.fromJson(trendIdsJson, List.class);
        Long earliestDate = null;
        for (String trendId : trendIds) {
            NavigableSet<TrendItem> set = trends.getTrendItems(
                trendId,
                startOrDate == null ? null : getIntervalStart(startOrDate, trends.getLastSyncTime()),
                startOrDate == null ? null : getIntervalEnd(startOrDate, trends.getLastSyncTime())
            );
            Long date = null;
            if (set != null && !set.isEmpty()) {
                date = set.first().getDate();
            }
            if (date != null) {
                if (earliestDate == null || date < earliestDate) {
                    earliestDate = date;
                }
            }
        }
        if (earliestDate == null && startOrDate != null) {
            earliestDate = getIntervalStart(startOrDate, trends.getLastSyncTime());
        }
        return MC.valueOf(earliestDate);
    }

    /**
     * Mirrors getFirstDate, taking the latest last-item date. The fallback is the interval end,
     * and since named intervals give a null end, lastSyncTime is used then.
     */
    private String getLastDate(String controllerId, String trendIdsJson, String endOrDate) {
        Controller controller = ControllerRegistry.getController(controllerId);
        TrendsDevice trends = controller.getSpecialDevices().getTrendsManager();
        List<String> trendIds = MC.GSON.fromJson(trendIdsJson, List.class);
        Long latestDate = null;
        for (String trendId : trendIds) {
            NavigableSet<TrendItem> set = trends.getTrendItems(
                trendId,
                endOrDate == null ? null : getIntervalStart(endOrDate, trends.getLastSyncTime()),
                endOrDate == null ? null : getIntervalEnd(endOrDate, trends.getLastSyncTime())
            );
            Long date = null;
            if (set != null && !set.isEmpty()) {
                date = set.last().getDate();
            }
            if (date != null) {
                if (latestDate == null || date > latestDate) {
                    latestDate = date;
                }
            }
        }
        if (latestDate == null && endOrDate != null) {
            latestDate = getIntervalEnd(endOrDate, trends.getLastSyncTime());
            if (latestDate == null) {
                latestDate = trends.getLastSyncTime();
            }
        }
        return MC.valueOf(latestDate);
    }

    /**
     * Example: "[1000, 2000]" gives 1000. Gson reads untyped JSON numbers as Double, hence the
     * cast to Number before longValue. An unknown interval name makes TrendsInterval.valueOf throw
     * IllegalArgumentException.
     */
    private Long getIntervalStart(String intervalOrStartAndEndDate, Long endDate) {
        if (intervalOrStartAndEndDate == null) {
            return TrendsInterval.LAST_24_HOURS.computeStart(endDate);
        } else if (intervalOrStartAndEndDate.startsWith("[")) {
            return ((Number)MC.GSON.fromJson(intervalOrStartAndEndDate, List.class).get(0)).longValue();
        } else {
            return TrendsInterval.valueOf(intervalOrStartAndEndDate).computeStart(endDate);
        }
    }

    /**
     * Null gives an open end (null), and an array gives its second element, e.g. "[1000, 2000]"
     * gives 2000.
     */
    private Long getIntervalEnd(String intervalOrStartAndEndDate, Long endDate) {
        if (intervalOrStartAndEndDate == null) {
            return null;
        } else if (intervalOrStartAndEndDate.startsWith("[")) {
            return ((Number)MC.GSON.fromJson(intervalOrStartAndEndDate, List.class).get(1)).longValue();
        } else {
            // fails for an unknown interval name; named intervals have an open end
            TrendsInterval.valueOf(intervalOrStartAndEndDate);
            return null;
        }
    }

    /**
     * For a BinaryDevice, "true", "false", 0 and 1 map to state info. Other values accepted by
     * org.apache.commons.lang3.math.NumberUtils.isCreatable return {"label": value}, and anything else gives null. For an EnumDevice, the value is
     * read as a number and used as the state position.
     */
    private String getStateInfoOfValue(String deviceId, String value) {
        // A null value returns null before any device lookup.
        if (value == null) {
            return null;
        }
        // A device that is missing or neither binary nor enum falls through to null.
        Device device = GlobalContext.rootGroup != null ? GlobalContext.rootGroup.findDeviceByUid(deviceId) : null;
        if (device instanceof BinaryDevice) {
            if ("true".equals(value)) {
                return MC.GSON.toJson(((BinaryDevice)device).getStateInfo(true));
            } else if ("false".equals(value)) {
                return MC.GSON.toJson(((BinaryDevice)device).getStateInfo(false));
            } else if (org.apache.commons.lang3.math.NumberUtils.isCreatable(value)) {
                // Examples: "1.0" has longValue 1 and maps to the true state; "0.5" truncates to 0
                // and maps to false; "2" returns {"label":"2"}; a non-numeric text such as "abc"
                // skips this branch and returns null.
                long longValue = org.apache.commons.lang3.math.NumberUtils.createNumber(value).longValue();
                if (longValue == 0) {
                    return MC.GSON.toJson(((BinaryDevice)device).getStateInfo(false));
                } else if (longValue == 1) {
                    return MC.GSON.toJson(((BinaryDevice)device).getStateInfo(true));
                } else {
                    Map<String, String> labelMap = new HashMap<>();
                    labelMap.put("label", value);
                    return MC.valueOf(labelMap);
                }
            }
        } else if (device instanceof EnumDevice) {
            // The value is truncated to a whole number, e.g. "2.7" selects position 2; a
            // non-numeric value makes createNumber throw NumberFormatException.
            long longValue = org.apache.commons.lang3.math.NumberUtils.createNumber(value).longValue();
            return MC.GSON.toJson(((EnumDevice)device).getStatesDeviceInfo().getStateAtPosition(longValue));
        }
        return null;
    }

}
