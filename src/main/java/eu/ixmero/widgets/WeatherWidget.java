/*
 * Displays the weather for the configured location and turns every WeatherService update into a
 * CHANGE notification of the widget. attach registers the single listener instance held in a
 * field, and dispose removes that same instance, so the widget is subscribed exactly between those
 * two calls.
 */
package eu.ixmero.widgets;

import eu.ixmero.devices.DeviceGroup;
import eu.ixmero.devices.StateUpdateMode;
import eu.ixmero.generic.ParamCallable;
import eu.ixmero.info.widgetinfo.WeatherWidgetInfo;
import eu.ixmero.topic.WeatherService;

/**
 * Shows the weather of the configured location. While attached it keeps WeatherService
 * refreshing, and every weather update is passed on as a change of this widget.
 */
public class WeatherWidget extends Widget {
    /**
     * WeatherService passes the current status and the forecast one by one, and null when the
     * weather is no longer available.
     */
    private final ParamCallable<Void, Object> weatherListener = (data) -> {
        // The data is ignored, so a null update also notifies listeners as a change.
        notifyListeners(StateUpdateMode.CHANGE);
        return null;
    };

    public WeatherWidget(WeatherWidgetInfo info) {
        super(info);
    }

    @Override
    protected final void attach(DeviceGroup tree) {
        super.attach(tree);
        // The first listener starts the refresh thread of WeatherService.
        WeatherService.addListener(weatherListener);
    }

    @Override
    public final void dispose() {
        super.dispose();
        // The refresh stops once the last listener is gone.
        WeatherService.removeListener(weatherListener);
    }

    @Override
    public final WeatherWidgetInfo getInfo() {
        return (WeatherWidgetInfo) super.getInfo();
    }
}
