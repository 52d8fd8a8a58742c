/*
 * Gson maps a forecast reply: the City under the JSON key "city" and the forecast entries under
 * "list". The class is Java-serializable.
 */
package eu.ixmero.weather.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class WeatherForecastResponse implements Serializable {
    private static final long serialVersionUID = -3522617411882211500L;

    @Expose
    @SerializedName("city")
    public City city;

    /**
     * Starts empty, so a newly built response has no entries rather than a null list.
     */
    @Expose
    @SerializedName("list")
    public List<ForecastWeatherData> list = new ArrayList<>();
}
