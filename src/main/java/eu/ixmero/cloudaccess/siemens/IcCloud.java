/*
 * Talks to the Climatix IC web API. Login obtains a session ID, and resolveAccessCode uses that
 * session to list the account's sites and extract an access code from the matching site's URI.
 * Resolved codes are kept in a static map whose entries expire ten minutes after insertion, so
 * repeated lookups for the same site skip the site listing until then. Both HTTP methods share one
 * lazily created client and report their outcomes through IcStatus instead of throwing.
 */
package eu.ixmero.cloudaccess.siemens;

import com.google.gson.JsonParseException;

import eu.ixmero.cloudaccess.Http;
import eu.ixmero.context.GlobalContext;
import eu.ixmero.utils.Log;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.SneakyThrows;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.commons.collections4.IterableUtils;
import org.apache.commons.collections4.map.PassiveExpiringMap;
import org.apache.commons.lang3.ObjectUtils;

public class IcCloud {
	private static OkHttpClient client;

	private synchronized static OkHttpClient getClient() {
		if (client == null) {
			client = Http.createClient(
					false,
					true,
					false,
					false,
					true,
					10000,
					Http.DATA_TIMEOUT_MILLIS);
		}
		return client;
	}

	/**
	 * PassiveExpiringMap drops each entry ten minutes after it was put; it is read and written
	 * only inside the synchronized resolveAccessCode.
	 */
	private static Map<String, String> siteIdToAccessCode = new PassiveExpiringMap<>(10, TimeUnit.MINUTES);

	@SneakyThrows
	public static IcStatus<IcResponse.LoginResponse> login(String username, String password) {
		String sessionId;
		// Kept outside the try so that a failed login still returns whatever response was parsed,
		// for the caller to inspect.
		IcResponse.LoginResponse loginResponse = null;
		try {
			// The username and password are URL-encoded into the query string.
			try (Response response =
					getClient().newCall(new Request.Builder()
							.url("https://www.climatixic.com/api/auth/login.json?user={USERNAME}&pwd={PASSWORD}"
									.replace("{USERNAME}", URLEncoder.encode(username, "UTF-8"))
									.replace("{PASSWORD}", URLEncoder.encode(password, "UTF-8")))
							.build()).execute()) {
				if (!response.isSuccessful()) throw new IOException("HTTP " + response.code() + " " + response.message());

				String stringResponse = response.body().string();

				loginResponse = GlobalContext.gson.fromJson(stringResponse, IcResponse.LoginResponse.class);
				// A missing Success flag counts as failure, and the whole body becomes the
				// exception message; a missing Result object raises an exception that the catch
				// reports the same way.
				if (loginResponse.result.success == null || !loginResponse.result.success) throw new IOException(stringResponse);
				if (loginResponse.sessionId == null || loginResponse.sessionId.isEmpty()) throw new IOException("No session id");
				sessionId = loginResponse.sessionId;
			}
		} catch (Exception e) {
			Log.warn("IC login failed", e);
			return new IcStatus<>(
					false,
					"IC login failed: " + e.getMessage(),
					loginResponse);
		}

		// The session ID is written to the log only in debug mode.
		Log.debug("Login OK, session ID " + (GlobalContext.isDebug() ? sessionId : "(redacted)"));
		// On success the message slot carries the session ID instead of a text message.
		return new IcStatus<>(true, sessionId, loginResponse);
	}

	/**
	 * Returns the cached access code for siteId, looking it up on first use, and otherwise returns
	 * defaultAccessCode. For example, an unknown siteId triggers listSites; if that site's URI
	 * contains a UUID, the UUID is cached and returned. If the listing fails or no UUID is found,
	 * nothing is cached and the default is returned, so the lookup is repeated on the next call.
	 * The method is synchronized so that concurrent callers do not list sites twice for the same
	 * ID.
	 */
	public synchronized static String resolveAccessCode(String sessionId, String defaultAccessCode, String siteId) {
		// With no session nothing can be looked up, and with neither a site nor a default there is
		// nothing to return.
		if (sessionId == null || (siteId == null && defaultAccessCode == null)) return null;

		if (siteId != null
				&& !siteId.isEmpty()
				&& !siteIdToAccessCode.containsKey(siteId)) {
			final String site = siteId;
			String accessCode = null;
			IcStatus<IcResponse.ListSitesResponse> status = IcCloud.listSites(sessionId);
			if (!status.isSuccess()) {
				Log.warn("Could not convert site ID " + site + " to access code: " + status.getMessage());
			} else {
				List<IcResponse.Site> sites = status.getResult().sites;
				// Matches on exact siteId equality; ObjectUtils.equals tolerates a candidate whose
				// siteId is null.
				IcResponse.Site matchingSite = IterableUtils.find(sites, candidate -> ObjectUtils.equals(site, candidate.siteId));
				if (matchingSite != null) {
					if (matchingSite.uri != null) {
						// the access code is the UUID contained in the site's URI
						Pattern p = Pattern.compile("\\p{XDigit}{8}-\\p{XDigit}{4}-\\p{XDigit}{4}-\\p{XDigit}{4}-\\p{XDigit}{12}");
						Matcher m = p.matcher(matchingSite.uri);
						// Only the first UUID-shaped substring of the URI is used.
						if (m.find()) {
							accessCode = m.group(0);
						}
					}
				}
			}

			if (accessCode != null) {
				siteIdToAccessCode.put(siteId, accessCode);
			}
		}

		// Reading from the cache instead of the local variable also returns codes that earlier
		// calls cached.
		if (siteIdToAccessCode.get(siteId) != null) {
			return siteIdToAccessCode.get(siteId);
		} else {
			return defaultAccessCode;
		}
	}

	@SneakyThrows
	private static IcStatus<IcResponse.ListSitesResponse> listSites(String sessionId) {
		IcResponse.ListSitesResponse listSitesResponse = null;
		try {
			try (Response response =
					getClient().newCall(new Request.Builder()
							.url("https://www.climatixic.com/api/site/list.json?SessionId={SESSION_ID}"
									.replace("{SESSION_ID}", sessionId))
							.build()).execute()) {
				if (!response.isSuccessful()) throw new IOException("HTTP " + response.code() + " " + response.message());

				String stringResponse = response.body().string();

				try {
					listSitesResponse = GlobalContext.gson.fromJson(stringResponse, IcResponse.ListSitesResponse.class);
					if (listSitesResponse.result.success == null || !listSitesResponse.result.success)
						throw new IOException(stringResponse);
					if (listSitesResponse.sites == null || listSitesResponse.sites.isEmpty())
						throw new IOException("No sites for this account");
				} catch (JsonParseException je) {
					throw new IOException(stringResponse);
				}
			}

		} catch (Exception e) {
			Log.warn("IC list sites failed", e);
			return new IcStatus<>(
					false,
					"IC list sites failed: " + e.getMessage(),
					listSitesResponse);
		}

		Log.debug("IC list sites OK");
		// The one-argument constructor marks the result as successful with the message OK.
		return new IcStatus<>(listSitesResponse);
	}
}
