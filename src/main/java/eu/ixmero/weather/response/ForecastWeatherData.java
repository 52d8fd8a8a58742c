/*
 * Gson maps one forecast entry: the JSON "dt" value, a WeatherMain block under "main" and the
 * weather conditions under "weather". Fields marked @Expose are kept when Gson excludes fields
 * without that annotation.
 */
package eu.ixmero.weather.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import eu.ixmero.weather.WeatherCondition;
import eu.ixmero.weather.WeatherMain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ForecastWeatherData implements Serializable {
    private static final long serialVersionUID = 7594622225640942642L;

    @Expose
    @SerializedName("dt")
    public Long date;

    @Expose
    @SerializedName("main")
    public WeatherMain main;

    /**
     * Starts as an empty list, so a newly built entry reports no conditions instead of null.
     */
    @Expose
    @SerializedName("weather")
    public List<WeatherCondition> weather = new ArrayList<>();
}
