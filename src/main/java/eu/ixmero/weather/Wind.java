package eu.ixmero.weather;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Gson-mapped wind reading with speed and the deg value as boxed floats, which stay null when the
 * JSON lacks them.
 */
public final class Wind implements Serializable {

	private static final long serialVersionUID = -2490637265232609716L;

	@SerializedName("speed")
	@Expose
	public Float speed;

	@SerializedName("deg")
	@Expose
	public Float degrees;

}
