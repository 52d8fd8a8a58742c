/*
 * Gson-mapped weather condition holding the numeric JSON id as conditionId; it stays null when
 * that property is absent.
 */
package eu.ixmero.weather;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public final class WeatherCondition implements Serializable {

	private static final long serialVersionUID = -5552922335589917378L;

	@SerializedName("id")
	@Expose
	public Integer conditionId;

}
