/*
 * Gson maps a city's name and country from the JSON keys "name" and "country". The class is also
 * Java-serializable.
 */
package eu.ixmero.weather.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class City implements Serializable {
    private static final long serialVersionUID = -5456418357149899181L;

    @Expose
    @SerializedName("name")
    public String name;

    @Expose
    @SerializedName("country")
    public String country;
}
