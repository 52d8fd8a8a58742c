package eu.ixmero.widgets;

import eu.ixmero.devices.DeviceGroup;
import eu.ixmero.devices.StateUpdateMode;
import eu.ixmero.generic.ParamCallable;
import eu.ixmero.info.widgetinfo.WeatherWidgetInfo;
import eu.ixmero.topic.WeatherService;
import eu.ixmero.weather.response.WeatherForecastResponse;
import eu.ixmero.weather.response.WeatherStatusResponse;

/**
 * Shows the weather of the configured location. While attached it keeps WeatherService
 * refreshing, and every weather update is passed on as a change of this widget.
 */
public class WeatherWidget extends Widget {
    private volatile WeatherStatusResponse weatherStatus;
    private volatile WeatherForecastResponse weatherForecast;

    /**
     * WeatherService passes the current status and the forecast one by one, and null when the
     * weather is no longer available.
     */
    private final ParamCallable<Void, Object> weatherListener = (data) -> {
        if (data == null) {
            weatherStatus = null;
            weatherForecast = null;
        } else if (data instanceof WeatherStatusResponse) {
            weatherStatus = (WeatherStatusResponse) data;
        } else if (data instanceof WeatherForecastResponse) {
            weatherForecast = (WeatherForecastResponse) data;
        }
        notifyListeners(StateUpdateMode.CHANGE);
        return null;
    };

    public WeatherWidget(WeatherWidgetInfo info) {
        super(info);
    }

    @Override
    protected final void attach(DeviceGroup parent) {
        super.attach(parent);
        // The first listener starts the refresh thread of WeatherService.
        WeatherService.addListener(weatherListener);
    }

    @Override
    public final void dispose() {
        super.dispose();
        // The refresh stops once the last listener is gone.
        WeatherService.removeListener(weatherListener);
    }

    /**
     * Null until the weather has been downloaded.
     */
    public final WeatherStatusResponse getWeatherStatus() {
        return weatherStatus;
    }

    /**
     * Null until the weather has been downloaded.
     */
    public final WeatherForecastResponse getWeatherForecast() {
        return weatherForecast;
    }

    @Override
    public final WeatherWidgetInfo getInfo() {
        return (WeatherWidgetInfo) super.getInfo();
    }
}
