/*
 * Gson maps a current-weather reply: WeatherCondition items from "weather", a WeatherMain block
 * from "main" and Wind data from "wind". Each field carries @Expose, so it survives a Gson
 * instance that drops unannotated fields.
 */
package eu.ixmero.weather.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import eu.ixmero.weather.Wind;
import eu.ixmero.weather.WeatherCondition;
import eu.ixmero.weather.WeatherMain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class WeatherStatusResponse implements Serializable {
    private static final long serialVersionUID = -5586722581018477179L;

    /**
     * Initialized empty, so a new instance holds no conditions instead of null.
     */
    @Expose
    @SerializedName("weather")
    public List<WeatherCondition> weather = new ArrayList<>();

    @Expose
    @SerializedName("main")
    public WeatherMain main;

    @Expose
    @SerializedName("wind")
    public Wind wind;
}
