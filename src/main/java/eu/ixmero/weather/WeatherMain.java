package eu.ixmero.weather;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Gson-mapped main weather readings: temperature from temp, plus pressure and humidity, using
 * boxed types so each stays null when its JSON property is missing.
 */
public final class WeatherMain implements Serializable {

	private static final long serialVersionUID = 4550322830562723679L;

	@SerializedName("temp")
	@Expose
	public Float temperature;

	@SerializedName("pressure")
	@Expose
	public Float pressure;

	@SerializedName("humidity")
	@Expose
	public Long humidity;

}
