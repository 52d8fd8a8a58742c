/*
 * Registers MC handlers that each resolve a uid to an item of GlobalContext.rootGroup through
 * item, which also checks the kind the handler needs, then read or write that item. Arguments
 * arrive as strings and are parsed on the spot (numbers, millisecond times, JSON event lists).
 * Answers go back as strings: plain text, uids of linked items, or JSON built by MC.valueOf and
 * MC.GSON. A missing root group, an unknown uid or a wrong kind throws IllegalArgumentException,
 * and unparsable numbers throw NumberFormatException. The scheduler handlers share day and modes,
 * so event modes travel as indexes into the scheduler's mode list.
 */
package eu.ixmero.app.mc;

import com.google.gson.reflect.TypeToken;

import eu.ixmero.config.ConfigUtils;
import eu.ixmero.context.GlobalContext;
import eu.ixmero.devices.DeviceGroup;
import eu.ixmero.devices.TopologyItem;
import eu.ixmero.devices.hardware.AdvancedThermostat;
import eu.ixmero.devices.hardware.DateTimeDevice;
import eu.ixmero.devices.hardware.MultiAnalogDevice;
import eu.ixmero.devices.hardware.scheduler.ClimatixSchedulerEvent;
import eu.ixmero.devices.hardware.scheduler.JsonSchedulerSlave;
import eu.ixmero.devices.hardware.scheduler.Scheduler;
import eu.ixmero.devices.hardware.scheduler.SchedulerDay;
import eu.ixmero.devices.interfaces.StringSetter;
import eu.ixmero.devices.primitive.AnalogDevice;
import eu.ixmero.devices.primitive.BinaryDevice;
import eu.ixmero.devices.primitive.BitFieldDevice;
import eu.ixmero.devices.primitive.Device;
import eu.ixmero.devices.primitive.StatesDevice;
import eu.ixmero.devices.primitive.StringDevice;
import eu.ixmero.devices.primitive.TimeDevice;
import eu.ixmero.function.ThrowingConsumer;
import eu.ixmero.function.ThrowingSupplier;
import eu.ixmero.generic.Pair;
import eu.ixmero.info.deviceinfo.EnumStateInfo;
import eu.ixmero.info.deviceinfo.SchedulerDeviceInfo;
import eu.ixmero.widgets.AdvancedPresetsWidget;
import eu.ixmero.widgets.AdvancedSchemaWidget;
import eu.ixmero.widgets.ClockWidget;
import eu.ixmero.widgets.HeaderWidget;
import eu.ixmero.widgets.HtmlWidget;
import eu.ixmero.widgets.NavigationWidget;
import eu.ixmero.widgets.Shortcut;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.LocalTime;

/**
 * Handlers for one item of the house tree, found by its uid: its texts, writing its value, and
 * what its kind of device or widget offers. An unknown uid, or an item of another kind than the
 * handler needs, is answered with the error marker.
 */
public class TopologyItemMC implements MC.Impl {

    @Override
    public void init() {
        // Texts of any item. For devices, tooltip holds the colour and subtitle the icon.
        MC.on("topologyItem::name", (String uid) -> item(uid, TopologyItem.class).getTranslatedName());
        // Any TopologyItem qualifies here, while color and icon need a DeviceGroup and stateText
        // needs a Device.
        MC.on("topologyItem::tooltip", (String uid) -> item(uid, TopologyItem.class).getTooltip());
        MC.on("topologyItem::subtitle", (String uid) -> item(uid, TopologyItem.class).getSubtitle());
        MC.on("topologyItem::color", (String uid) -> item(uid, DeviceGroup.class).getColor());
        MC.on("topologyItem::icon", (String uid) -> item(uid, DeviceGroup.class).getIcon());
        MC.on("topologyItem::stateText", (String uid) -> item(uid, Device.class).getTranslatedStateText());

        // Writing through the devices' own setters
        MC.on("topologyItem::setValue", TopologyItemMC::setValue);
        // The cast to ThrowingConsumer gives MC.on a one-argument action that sends back no
        // answer.
        MC.on("topologyItem::toggle", (ThrowingConsumer<String>) uid -> item(uid, BinaryDevice.class).toggle());
        // The position arrives as a number, or as the NULL marker for the automatic mode.
        MC.on("topologyItem::setStatePosition", (String uid, String position) -> {
            // A null position is passed on as null; any other text must parse as a long, e.g. "2"
            // gives 2L.
            item(uid, StatesDevice.class).setStatePosition(position != null ? Long.valueOf(position) : null);
        });
        // Milliseconds of the day
        MC.on("topologyItem::setTime", (String uid, String millis) -> {
            // Example: "23400000" becomes 06:30.
            item(uid, TimeDevice.class).setState(LocalTime.fromMillisOfDay(Long.parseLong(millis)));
        });
        // Milliseconds since the epoch
        MC.on("topologyItem::setDateTime", (String uid, String millis) -> {
            // new DateTime(long) places the instant in the JVM's default time zone.
            item(uid, DateTimeDevice.class).setDateTime(new DateTime(Long.parseLong(millis)));
        });

        // Analog and states devices
        MC.on("topologyItem::minLimit", (String uid) -> plain(item(uid, AnalogDevice.class).getMinLimit()));
        MC.on("topologyItem::maxLimit", (String uid) -> plain(item(uid, AnalogDevice.class).getMaxLimit()));
        MC.on("topologyItem::unit", (String uid) -> item(uid, AnalogDevice.class).getUnit());
        MC.on("topologyItem::states", (String uid) -> MC.valueOf(item(uid, StatesDevice.class).getStates()));
        // json answers null, not the text "null", when there is no current state.
        MC.on("topologyItem::currentState", (String uid) -> json(item(uid, StatesDevice.class).getCurrentState()));

        // Widgets
        MC.on("topologyItem::html", (String uid) -> item(uid, HtmlWidget.class).getHtml());
        MC.on("topologyItem::elapsedTime", (String uid) -> MC.valueOf(item(uid, ClockWidget.class).getElapsedTime()));
        MC.on("topologyItem::headerItem", (String uid) -> uidOf(item(uid, HeaderWidget.class).getTopologyItem()));
        MC.on("topologyItem::nameDevice", (String uid) -> uidOf(item(uid, NavigationWidget.class).getNameDevice()));
        MC.on("topologyItem::target", (String uid) -> uidOf(item(uid, Shortcut.class).getTarget()));
        MC.on("topologyItem::loadSvg", (ThrowingConsumer<String>) uid -> item(uid, AdvancedSchemaWidget.class).loadSvg());
        MC.on("topologyItem::unloadSvg", (ThrowingConsumer<String>) uid -> item(uid, AdvancedSchemaWidget.class).unloadSvg());
        // Base64 PNG of the schema, rendered at the given size in pixels
        MC.on("topologyItem::svg", (String uid, String width, String height) ->
                item(uid, AdvancedSchemaWidget.class).getSvg(integer(width), integer(height)));
        MC.on("topologyItem::svgString", (String uid) -> item(uid, AdvancedSchemaWidget.class).getSvgString());
        MC.on("topologyItem::setSize", (String uid, String width, String height) -> {
            item(uid, AdvancedSchemaWidget.class).setSize(integer(width), integer(height));
        });
        MC.on("topologyItem::scale", (String uid) -> MC.valueOf(item(uid, AdvancedSchemaWidget.class).getScale()));
        // Coordinates in percent of the width and height of the schema
        MC.on("topologyItem::actionTarget", (String uid, String x, String y) ->
                item(uid, AdvancedSchemaWidget.class).findActionTarget(Float.parseFloat(x), Float.parseFloat(y)));
        // Presets are identified by their index in the widget.
        MC.on("topologyItem::presets", (String uid) -> {
            List<Boolean> active = new ArrayList<>();
            // Each entry is the preset's getActive value, so a position in this list is the index
            // that applyPreset expects.
            for (AdvancedPresetsWidget.AdvancedPreset preset : item(uid, AdvancedPresetsWidget.class).getPresets()) {
                active.add(preset.getActive());
            }
            return MC.valueOf(active);
        });
        MC.on("topologyItem::applyPreset", (String uid, String index) -> {
            // Integer.parseInt rejects non-numeric text; the parsed index picks the preset from
            // getPresets.
            item(uid, AdvancedPresetsWidget.class).getPresets().get(Integer.parseInt(index)).applyValues();
        });

        // Thermostats and multi-analog devices
        MC.on("topologyItem::scheduler", (String uid) -> uidOf(item(uid, AdvancedThermostat.class).getScheduler()));
        MC.on("topologyItem::activeDevice", (String uid) -> uidOf(item(uid, AdvancedThermostat.class).getActiveDevice()));
        // Each entry is [label, uid of the analog device].
        MC.on("topologyItem::multiAnalogEntries", (String uid) -> {
            List<List<String>> entries = new ArrayList<>();
            for (Pair<String, AnalogDevice> entry : item(uid, AdvancedThermostat.class).getMultiAnalogEntries()) {
                // Each pair becomes a two-element list holding its label and the analog device's
                // uid.
                entries.add(Arrays.asList(entry.getFirst(), entry.getSecond().getUid()));
            }
            return MC.valueOf(entries);
        });
        MC.on("topologyItem::devices", (String uid) -> {
            List<String> uids = new ArrayList<>();
            for (AnalogDevice device : item(uid, MultiAnalogDevice.class).getDevicesView()) {
                uids.add(device.getUid());
            }
            return MC.valueOf(uids);
        });

        // Schedulers. Days are indexed from 0 (Monday); modes by their index in the scheduler's
        // modes.
        MC.on("topologyItem::currentMode", (String uid) -> json(item(uid, Scheduler.class).getCurrentMode()));
        // day parses the index with Integer.parseInt; dayMode answers the mode as JSON, or null
        // when the day has none.
        MC.on("topologyItem::dayMode", (String uid, String day) -> json(day(uid, day).getMode()));
        MC.on("topologyItem::dayEvents", TopologyItemMC::getDayEvents);
        MC.on("topologyItem::setDayEvents", TopologyItemMC::setDayEvents);
        MC.on("topologyItem::commitAll", (ThrowingConsumer<String>) uid -> item(uid, Scheduler.class).commitAll());
        MC.on("topologyItem::anyDayRefreshing", (String uid) -> MC.valueOf(item(uid, Scheduler.class).anyDayRefreshing()));
        MC.on("topologyItem::refreshDays", (String uid, String includeMode) -> {
            // Only text equal to MC.TRUE counts as true; null or any other text refreshes without
            // the mode.
            item(uid, Scheduler.class).refreshDays(MC.TRUE.equals(includeMode));
        });
        MC.on("topologyItem::allDaysEmpty", (String uid) -> MC.valueOf(item(uid, Scheduler.class).allDaysEmpty()));
        MC.on("topologyItem::controllable", (String uid) -> MC.valueOf(item(uid, JsonSchedulerSlave.class).isControllable()));

        // Favorites of the active configuration, as the JSON the front end stores
        MC.on("topologyItem::favorites", (ThrowingSupplier<String>) ConfigUtils::getFavorites);
        MC.on("topologyItem::setFavorites", (ThrowingConsumer<String>) ConfigUtils::setFavorites);
    }

    /**
     * Writes a value given as text to a string, analog or bit field device.
     */
    private static void setValue(String uid, String value) {
        TopologyItem item = item(uid, TopologyItem.class);
        // Only these three kinds are written through StringSetter; any other kind fails here,
        // before the cast.
        if (!(item instanceof StringDevice || item instanceof AnalogDevice || item instanceof BitFieldDevice)) {
            throw new IllegalArgumentException("Item " + uid + " does not accept a value");
        }
        ((StringSetter) item).setFromString(value);
    }

    /**
     * Each event is [milliseconds of the day, mode index].
     */
    private static String getDayEvents(String uid, String day) {
        List<EnumStateInfo> modes = modes(uid);
        List<List<Object>> events = new ArrayList<>();
        for (ClimatixSchedulerEvent event : day(uid, day).getEvents()) {
            // A state that is not among the scheduler's modes gives index -1, per List.indexOf.
            // Example: an event at 06:30 in the second mode becomes [23400000, 1].
            events.add(Arrays.asList(event.getTime().getMillisOfDay(), modes.indexOf(event.getState())));
        }
        return MC.valueOf(events);
    }

    /**
     * Takes the events as getDayEvents gives them. Answers false when the day does not accept
     * them (more than six events).
     */
    private static String setDayEvents(String uid, String day, String json) {
        List<EnumStateInfo> modes = modes(uid);
        // Gson reads every number as a Long, so [[23400000, 1]] becomes an event at 06:30 with
        // mode modes.get(1).
        List<List<Long>> raw = MC.GSON.fromJson(json, new TypeToken<List<List<Long>>>() {}.getType());
        List<ClimatixSchedulerEvent> events = new ArrayList<>();
        for (List<Long> event : raw) {
            // An index outside the modes list throws, as does an event with fewer than two
            // numbers.
            events.add(new ClimatixSchedulerEvent(LocalTime.fromMillisOfDay(event.get(0)), modes.get(event.get(1).intValue())));
        }
        // All events are built before the day is touched, so a bad entry leaves the day unchanged;
        // the answer is the result of setEvents as text.
        return MC.valueOf(day(uid, day).setEvents(events));
    }

    private static SchedulerDay day(String uid, String day) {
        return item(uid, Scheduler.class).getDay(Integer.parseInt(day));
    }

    private static List<EnumStateInfo> modes(String uid) {
        // The device info is cast to SchedulerDeviceInfo to reach its modes; the order of that
        // list defines the mode indexes used by the event handlers.
        return ((SchedulerDeviceInfo) item(uid, Scheduler.class).getDeviceInfo()).getModes();
    }

    private static <T> T item(String uid, Class<T> type) {
        // Without a root group every uid counts as unknown.
        TopologyItem item = GlobalContext.rootGroup != null ? GlobalContext.rootGroup.findItemByUid(uid) : null;
        if (item == null) {
            throw new IllegalArgumentException("Unknown item " + uid);
        }
        if (!type.isInstance(item)) {
            throw new IllegalArgumentException("Item " + uid + " is not a " + type.getSimpleName());
        }
        // isInstance has already passed, so this cast cannot fail.
        return type.cast(item);
    }

    private static String uidOf(TopologyItem item) {
        return item != null ? item.getUid() : null;
    }

    private static String json(Object obj) {
        // Null stays null instead of becoming the JSON text "null".
        return obj != null ? MC.GSON.toJson(obj) : null;
    }

    private static String plain(BigDecimal value) {
        return value != null ? value.toPlainString() : null;
    }

    private static Integer integer(String value) {
        return value != null ? Integer.valueOf(value) : null;
    }
}
