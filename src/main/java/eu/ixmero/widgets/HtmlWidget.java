/*
 * Renders an HTML snippet that shows live device values. Attach translates the info's source and
 * drops newlines that follow ">". It then registers one shared CHANGE listener on every tree
 * device named by a [[uuid]] placeholder, so device changes reach this widget's own listeners.
 * getHtml rescans the cached source on each call and replaces each placeholder with the device's
 * translated state text, or "?" when no device is cached for it. dispose unhooks the listener from
 * every cached device and empties the map.
 */
package eu.ixmero.widgets;

import eu.ixmero.devices.DeviceGroup;
import eu.ixmero.devices.StateListener;
import eu.ixmero.devices.StateUpdateMode;
import eu.ixmero.devices.primitive.Device;
import eu.ixmero.info.widgetinfo.HTMLWidgetInfo;
import eu.ixmero.localization.Translator;
import eu.ixmero.utils.IdCodes;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HtmlWidget extends Widget {
    /**
     * Filled in attach, read by getHtml and collectDevices, and cleared in dispose.
     */
    private Map<String, Device<?>> devices = new ConcurrentHashMap<>();

    /**
     * The match is non-greedy, so "[[a]] x [[b]]" yields two matches, "a" and "b", not one match
     * spanning both.
     */
    private static final Pattern PLACEHOLDER_PATTERN = Pattern.compile("\\[\\[(.+?)]]");


    private String source;

    public HtmlWidget(HTMLWidgetInfo info) {
        super(info);
    }

    /**
     * Cache の作成
     */
    @Override
    protected final void attach(DeviceGroup tree) {
        super.attach(tree);

        String localizedSource = Translator.translate(getInfo().getSource());
        // When translation yields null, source keeps its previous value, which is null on the
        // first attach. getHtml then returns null.
        if (localizedSource == null) return;

        // For example, "<p>\nText" becomes "<p>Text". Only a line feed directly after '>' is
        // removed.
        this.source = localizedSource.replace(">\n", ">");

        Matcher matcher = PLACEHOLDER_PATTERN.matcher(source);
        String deviceUid;
        while (matcher.find()) {
            deviceUid = matcher.groupCount() > 0 ? matcher.group(1) : null;
            // Placeholder text that IdCodes does not accept as a UUID is skipped here and left
            // verbatim by getHtml.
            if (IdCodes.isUuid(deviceUid)) {
                Device<?> device = tree.findDeviceByUid(deviceUid);
                if (device != null) {
                    // Keyed by getUid while getHtml looks up by placeholder text, so the two must
                    // be equal for the state text to appear.
                    devices.put(device.getUid(), device);
                    device.addListener(false, StateUpdateMode.CHANGE, deviceListener);
                }
            }
        }
    }

    /**
     * A single listener instance is used for all devices so that dispose can remove it from each
     * of them.
     */
    private StateListener deviceListener = () -> notifyListeners(StateUpdateMode.CHANGE);

    public final String getHtml() {
        if (source == null) return null;
        String result = source;

        String deviceUid;
        Device<?> device;
        Matcher matcher = PLACEHOLDER_PATTERN.matcher(source);
        while (matcher.find()) {

            deviceUid = matcher.groupCount() > 0 ? matcher.group(1) : null;
            if (IdCodes.isUuid(deviceUid)) {
                if ((device = devices.get(deviceUid)) != null) {
                    // String.replace swaps every occurrence at once. With source "[[u]]/[[u]]" and
                    // state text "20 °C", the result is "20 °C/20 °C", and the second match then
                    // replaces nothing.
                    result = result.replace("[[" + deviceUid + "]]", device.getTranslatedStateText());
                } else {
                    result = result.replace("[[" + deviceUid + "]]", "?");
                }
            }
        }
        return result;
    }

    @Override
    public final void dispose() {
        super.dispose();
        for (Device<?> device : devices.values()) {
            device.removeListener(StateUpdateMode.CHANGE, deviceListener);
        }
        devices.clear();
    }

    @Override
    public final void collectDevices(Collection<Device<?>> collectionToFill) {
        super.collectDevices(collectionToFill);
        collectionToFill.addAll(devices.values());
    }

    @Override
    public final HTMLWidgetInfo getInfo() {
        return (HTMLWidgetInfo) super.getInfo();
    }
}
