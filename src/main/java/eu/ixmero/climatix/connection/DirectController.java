/*
 * Talks to a Climatix controller over plain HTTP at the host and port stored for its uid, using
 * basic authentication. executeActions turns a batch of actions into one jsongen.html GET request
 * and maps every failure to one of the base class's shared marker objects. handleResults then
 * either spreads a device error code over the whole batch or gives each action its own value by
 * id. reloadConfiguration must have filled in the host, port and credentials before the first
 * request.
 */
package eu.ixmero.climatix.connection;

import com.google.gson.JsonObject;

import eu.ixmero.cloudaccess.Http;
import eu.ixmero.context.GlobalContext;
import eu.ixmero.controller.climatix.ErrorCode;
import eu.ixmero.action.GenericAction;
import eu.ixmero.action.NullAction;
import eu.ixmero.info.controllerinfo.ClimatixJSONControllerInfo;
import eu.ixmero.utils.ByteUtils;
import eu.ixmero.utils.Log;

import java.util.Arrays;
import java.util.List;

import okhttp3.Credentials;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public final class DirectController extends AbstractClimatixClient {

	/**
	 * These fields are filled by reloadConfiguration and stay null until then.
	 */
	private String host;
	private Long port;
	private String username;
	private String password;
	
	DirectController(final ClimatixJSONControllerInfo info) {
		super(info);
	}
	
	@Override
	protected final OkHttpClient createHttpClient() {
		return Http.createClient(false, true, true, false, false, 5000, 10000);
	}

	@Override
	protected final JsonObject executeActions(final List<GenericAction> actions) {
		
		try {
			// A batch holding only a NullAction is answered with the cancelled marker and never
			// reaches the network.
			if (actions.size() == 1 && actions.get(0) instanceof NullAction) {
				return cancelledObject;
			}
			
			// The first action's function name leads the query, followed by every action's encoded
			// parameters joined with "&". For example, function F with parameters a=1 and b=2
			// gives "F&a=1&b=2".
			final StringBuilder params = new StringBuilder().append(actions.get(0).functionName());
			for (final GenericAction action : actions) {
				if (action.getEncodedParameters() != null) {
					params.append("&").append(action.getEncodedParameters());
				}
			}
	
			final String url = String.format("http://%s:%s/jsongen.html?%s&PIN=%s&LNG=-1&US=1", host, port, params.toString(), getClimatixInfo().getPin());
			final String authorization = Credentials.basic(username, password);
			
			final Request request = new Request.Builder()
					.get()
					.url(url)
					.header("Authorization", authorization)
					.tag(hashCode())
					.build();
			
			// The try-with-resources block closes the response body on every return path.
			try (final Response response = httpClient.newCall(request).execute()) {
				// For 401 or 403, the client calls pause(true) and returns the unauthorized
				// marker. Other non-200 codes use pause(false) and the timeout marker instead.
				if (Arrays.asList(401, 403).contains(response.code())) {
					Log.warn("Controller authentication error: "+response.code()+": "+response.message());
					pause(true);
					return unauthorizedObject;
				} else if (response.code() != 200) {
					Log.warn("Controller HTTP error: "+response.code()+": "+response.message());
					pause(false);
					return timeoutObject;
				}
				final String body = ByteUtils.bytesToString(response.body().bytes());
				try {
					return GlobalContext.gson.fromJson(body, JsonObject.class);
				} catch (final Exception e) {
					Log.error("Generic JSON deserialization error: "+body, e);
					return deserializationErrorObject;
				}
			}
		} catch (final Exception e) {
			if (e.getMessage() != null && e.getMessage().contains("Canceled")) {
				Log.warn("Controller communication canceled");
				return cancelledObject;
			}
			Log.warn("Controller communication failure: "+e);
			pause(true);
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
		host = GlobalContext.systemInfo.getHost(getClimatixInfo().getUid());
		port = GlobalContext.systemInfo.getPort(getClimatixInfo().getUid());
		username = getClimatixInfo().getUsername();
		password = GlobalContext.systemInfo.getPassword(getClimatixInfo().getUid());
		// Changing the address or credentials invalidates any earlier login, so authentication is
		// reset.
		setAuthentication(AuthenticationState.NOT_AUTHENTICATED);
	}

	// getters
	
	@Override
	public final String getModelName() {
		return "http://"+host+(port != 80 ? ":"+port : "");
	}
	
}
