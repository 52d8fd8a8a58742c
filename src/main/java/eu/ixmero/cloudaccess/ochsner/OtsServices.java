/*
 * Calls three HTTPS endpoints of the OTS service through one lazily created OkHttp client that all
 * three static methods share. Each method checks its arguments and sends a GET request. Login and
 * config map the JSON body into an OtsStatus subtype with the shared Gson instance, while
 * verification maps the status code to an authorization flag. Failures of any kind, including null
 * arguments and unsuccessful replies, are caught and turned into a status object carrying the
 * exception message, so callers get a result instead of an exception.
 */
package eu.ixmero.cloudaccess.ochsner;

import eu.ixmero.cloudaccess.Http;
import eu.ixmero.context.GlobalContext;
import eu.ixmero.utils.IdCodes;
import eu.ixmero.utils.Log;

import java.io.IOException;

import lombok.SneakyThrows;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class OtsServices {
	private static OkHttpClient client;

	/**
	 * Synchronized so concurrent first calls build a single client, which every later call then
	 * reuses.
	 */
	private synchronized static OkHttpClient getClient()  {
		if(client ==null){
			client = Http.createClient(
					false,
					true,
					true,
					false,
					true,
					10000,
					Http.DATA_TIMEOUT_MILLIS);
		}
		return client;
	}

	@SneakyThrows
	public static OtsStatus.Login login(String username, String password) {
		// Declared outside the try so the catch can log the raw body; it stays null when the
		// failure happens before the body is read.
		String response = null;
		try {
			// Throwing here sends null credentials through the same catch block, so they produce
			// the same failure status as a network error.
			if (username == null || password == null) throw new IOException("Invalid parameters");

			// Credentials travel as request headers rather than in the URL, and try-with-resources
			// closes the response on every path.
			try (Response resp =
					getClient().newCall(new Request.Builder()
							.url("https://ots-services.ochsner.com/app/login")
							.header("userName", username)
							.header("userPass", password)
							.get()
							.build()).execute()) {
				if (!resp.isSuccessful()) throw new IOException("HTTP " + resp.code());

				// Reading the body consumes it, so it is read once into a string that is used for
				// both logging and parsing.
				response = resp.body().string();
				Log.debug(response);
				OtsStatus.Login result = GlobalContext.gson.fromJson(
						response,
						OtsStatus.Login.class);

				return result;
			}

		} catch (Exception e) {
			Log.warn("OTS login failed: " + response, e);
			return new OtsStatus.Login(false, "Login failed: " + e.getMessage(), null);
		}
	}

	@SneakyThrows
	public static OtsStatus.Verify verifyLogin(String username, String password) {
		try {
			if (username == null || password == null)  return new OtsStatus.Verify(true, "FAILED: No credentials", false);

			try (Response resp =
					getClient().newCall(new Request.Builder()
							.url("https://ots-services.ochsner.com/app/isvalidclimatixlogin")
							.header("IcUserName", username)
							.header("IcUserPass", password)
							.get()
							.build()).execute()) {

				// Only 200 and 401 have a meaning here; any other code, including other 2xx codes,
				// is thrown and reported as a failure below.
				if (resp.code() == 200) {
					Log.debug("OTS login verification: authorized");
					return new OtsStatus.Verify(true, null, true);
				} else if (resp.code() == 401) {
					Log.warn("OTS login verification: unauthorized");
					return new OtsStatus.Verify(true, null, false);
				} else {
					throw new IOException("HTTP " + resp.code());
				}
			}

		} catch (Exception e) {
			Log.warn("OTS login verification: failed: " + e.getMessage(), e);
			return new OtsStatus.Verify(false, "FAILED: " + e.getMessage(), true);
		}
	}


	@SneakyThrows
	public static OtsStatus.GetConfig getConfig(
			String configId,
			String siteId,
			long timestamp) {
		String response = null;
		try {
			if (configId == null || siteId == null) throw new IOException("Invalid parameters");

			// The placeholders are filled by plain string replacement: configId is first passed
			// through IdCodes.formatId, while siteId and the timestamp are inserted as given,
			// without URL encoding.
			String sUrl = "https://ots-services.ochsner.com/app/getconfig?configID={CONFIGID}&siteID={SITEID}&stamp={TIMESTAMP}"
					.replace("{CONFIGID}", IdCodes.formatId(configId))
					.replace("{SITEID}", siteId)
					.replace("{TIMESTAMP}", Long.toString(timestamp));

			try (Response resp =
					getClient().newCall(new Request.Builder()
							.url(sUrl)
							.get()
							.build()).execute()) {
				if (!resp.isSuccessful()) throw new IOException("HTTP " + resp.code());

				response = resp.body().string();
				Log.debug(response);

				OtsStatus.GetConfig result = GlobalContext.gson.fromJson(
						response,
						OtsStatus.GetConfig.class);
				return result;
			}

		} catch (Exception e) {
			Log.warn("OTS GetConfig failed: " + response, e);
			return new OtsStatus.GetConfig(false, "GetConfig failed: " + e.getMessage());
		}
	}

}
