/*
 * Sends Climatix jsongen.html requests over the FT12 link instead of a network socket.
 * executeActions writes the raw HTTP/1.1 request text itself and splits the returned text into
 * header and body by hand. It maps a missing reply, a malformed reply, a non-200 status or an
 * exception to the base class's markers, always calling pause(false). handleResults spreads a
 * device error code over the batch or delivers each action its own value by id. Only the
 * credentials come from reloadConfiguration.
 */
package eu.ixmero.climatix.connection;

import com.google.gson.JsonObject;

import eu.ixmero.context.GlobalContext;
import eu.ixmero.controller.Ft12Link;
import eu.ixmero.controller.climatix.ErrorCode;
import eu.ixmero.action.GenericAction;
import eu.ixmero.action.NullAction;
import eu.ixmero.info.controllerinfo.ClimatixJSONControllerInfo;
import eu.ixmero.utils.Log;

import java.net.URLEncoder;
import java.util.List;

import okhttp3.Credentials;
import okhttp3.OkHttpClient;

public final class SerialController extends AbstractClimatixClient {

	private String username;
	private String password;

	/**
	 * This is the shared link returned by Ft12Link.getInstance(0), and every request is sent
	 * through it.
	 */
	private final Ft12Link ft12Connection;
	
	SerialController(final ClimatixJSONControllerInfo info) {
		super(info);
		// This overrides the inherited QUERY_ID_CAPACITY with 10 for this transport.
		QUERY_ID_CAPACITY = 10;
		ft12Connection = Ft12Link.getInstance(0);
	}
	
	@Override
	protected final OkHttpClient createHttpClient() {
		// No HTTP client is used, because all traffic goes through ft12Connection.
		return null;
	}
	
	@Override
	protected final OkHttpClient createDefaultHttpClient() {
		return null;
	}
	
	@Override
	protected final int timeoutThreshold() {
		// The threshold here is 1, while DirectController keeps the inherited value.
		return 1;
	}

	@Override
	protected final JsonObject executeActions(final List<GenericAction> actions) {
		try {
			if (actions.size() == 1 && actions.get(0) instanceof NullAction) {
				return cancelledObject;
			}
			
			final StringBuilder params = new StringBuilder().append(actions.get(0).functionName());
			for (final GenericAction action : actions) {
				// Unlike the direct client, the raw parameters are URL-encoded here with UTF-8.
				// Because the whole parameter string is encoded, "a=1" is sent as "a%3D1".
				if (action.getParameters() != null) {
					params.append("&").append(URLEncoder.encode(action.getParameters(), "UTF-8"));
				}
			}
	
			final String authorization = Credentials.basic(username, password);
			// The request is a single GET line plus an Authorization header, ended by an empty
			// line as HTTP/1.1 requires.
			final String httpRequest = String.format("GET /jsongen.html?%s&PIN=%s&LNG=-1&US=1 HTTP/1.1\r\nAuthorization: %s\r\n\r\n", params.toString(), getClimatixInfo().getPin(), authorization);
			final String response = ft12Connection.sendRequest(httpRequest);
			
			// A null reply from the link counts as a timeout.
			if (response == null) {
				Log.warn("FT12 communication timed out");
				pause(false);
				return timeoutObject;
			}
	
			// The header is the text before the first empty line, and the body is the second
			// piece. A reply with no empty line is rejected as malformed.
			final String[] responseParts = response.split("\r\n\r\n");
			if (responseParts.length < 2) {
				Log.warn("Response structure incorrect: "+response);
				pause(false);
				return timeoutObject;
			}
			
			if (!responseParts[0].startsWith("HTTP/1.1 200 OK")) {
				// Any 401 or 403 appearing in the header returns the unauthorized marker. Unlike
				// the direct client, it still calls pause(false).
				if (responseParts[0].contains("401") || responseParts[0].contains("403")) {
					Log.warn("Controller authentication error, header:"+responseParts[0]);
					pause(false);
					return unauthorizedObject;
				} else {
					Log.warn("Controller communication error, header:"+responseParts[0]);
					pause(false);
					return timeoutObject;	
				}
			}
			
			final String body = responseParts[1];
			try {
				return GlobalContext.gson.fromJson(body, JsonObject.class);
			} catch (final Exception e) {
				Log.error("Generic JSON deserialization error: "+body, e);
				return deserializationErrorObject;
			}
		} catch (final Exception e) {
			// An exception whose message contains "Canceled" returns the cancelled marker without
			// pausing. Any other exception counts as a timeout.
			if (e.getMessage() != null && e.getMessage().contains("Canceled")) {
				Log.warn("Controller communication canceled");
				return cancelledObject;
			}
			Log.warn("Controller communication failure: "+e);
			pause(false);
			return timeoutObject;
		}
	}

	@Override
	protected final void handleResults(final List<GenericAction> actions, final JsonObject jsonData) {
		// handle error
		if (jsonData.has("error") || jsonData.has("Error")) {
			final ErrorCode errorCode = jsonData.has("error") ? ErrorCode.fromCode(jsonData.get("error").getAsInt()) : ErrorCode.fromCode(jsonData.get("Error").getAsInt());
			final ActionResult res = new ActionResult(errorCode);
			for (final GenericAction action : actions) {
				action.deliverResult(res);
			}
			return;
		}
		
		// read response data
		final ResponseData response = ResponseData.parse(jsonData);

		// deliver results
		for (final GenericAction action : actions) {
			// Each action looks up its own id in the parsed response data.
			action.deliverResult(new ActionResult(response.getValue(action.getId())));
		}
	}

	
	// configuration
	
	@Override
	public final void reloadConfiguration() {
		// The FT12 link needs no host or port, so only the credentials are refreshed.
		// Authentication is then reset.
		username = getClimatixInfo().getUsername();
		password = GlobalContext.systemInfo.getPassword(getClimatixInfo().getUid());
		setAuthentication(AuthenticationState.NOT_AUTHENTICATED);
	}
	
}
