/*
 * Status result of a weather request, holding the location, the current conditions and the
 * forecast alongside the success flag and message of CloudApiStatus.
 */
package eu.ixmero.cloudaccess.api2;

import com.google.gson.annotations.Expose;

import eu.ixmero.weather.response.WeatherForecastResponse;
import eu.ixmero.weather.response.WeatherStatusResponse;

public class CloudWeatherStatus extends CloudApiStatus {
    /**
     * No constructor assigns these fields, so they remain null unless they are set when the status
     * is read from a reply.
     */
    @Expose private final String location = null;
    @Expose private final WeatherStatusResponse current = null;
    @Expose private final WeatherForecastResponse forecast = null;

    /**
     * Builds a failure status: success is recorded as false and no weather data is kept.
     */
    public CloudWeatherStatus(boolean success, String message) {
        this(false, null, null, null, message);
    }

    private CloudWeatherStatus(boolean success, String location,
                               WeatherStatusResponse current, WeatherForecastResponse forecast,
                               String message) {
        super(success, message);
    }

    public final WeatherStatusResponse getCurrent() {
        return current;
    }

    public final WeatherForecastResponse getForecast() {
        return forecast;
    }
}
