/*
 * Talks to a Climatix controller on the local network over plain HTTP, at the host and port taken
 * from system info. executeBatch joins a batch of actions into one JSON.HTML query and sends it
 * with basic authentication. It returns either the parsed response array or one shared status
 * object per action. reloadConfiguration must run first to load host, port and credentials, and it
 * also resets authentication to NOT_AUTHENTICATED.
 */
package eu.ixmero.climatix;

import com.google.gson.JsonObject;

import eu.ixmero.cloudaccess.Http;
import eu.ixmero.info.controllerinfo.ClimatixJSONControllerInfo;
import eu.ixmero.utils.ByteUtils;
import eu.ixmero.utils.Log;
import eu.ixmero.action2.ActionStatus;
import eu.ixmero.action2.Action;
import eu.ixmero.action2.DummyAction;
import eu.ixmero.context.GlobalContext;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import okhttp3.Credentials;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Implementation of a direct access to the Climatix controller in order to read data.
 */
public final class DirectController extends ClimatixJsonControllerBase {
    /**
     * Connection settings keyed by controller uid and loaded by reloadConfiguration; host and port
     * also make up getModelName.
     */
    private String host;
    private Long port;
    private String username;
    private String password;

    DirectController(ClimatixJSONControllerInfo info) {
        super(info);
    }

    /**
     * Creates OkHttp based HTTP client suitable for the direct Climatix communication.
     */
    @Override
    protected final OkHttpClient createHttpClient() {
        // Same first three flags as CloudController's client, but the next two are false and the
        // last argument is smaller.
        return Http.createClient(
            false, true, true,
            false, false,
            5_000, 10_000);
    }

    /**
     * Places the HTTP request for the given JSON request encoded in the the JSON parameters.
     */
    @Override
    protected final List<JsonObject> executeBatch(List<Action> jsonRequests) {
        try {
            // A DummyAction-led batch is never sent and every slot gets cancelledObject.
            if (jsonRequests.size() > 0 && jsonRequests.get(0) instanceof DummyAction) {
                return Collections.nCopies(jsonRequests.size(), cancelledObject);
            }
            StringBuilder jsonRequest = new StringBuilder();
            // For example, actions sharing function F with parameters x and y give the query
            // F&x&y.
            jsonRequest.append(jsonRequests.get(0).getFunctionName());
            for (Action action : jsonRequests) {
                if (action.getEncodedParameters() != null) {
                    jsonRequest.append("&").append(action.getEncodedParameters());
                }
            }
            String url;
            String pin = super.getControllerInfo().getPin();
            if (pin != null && pin.length() > 0) {
                url = String.format("http://%s:%s/JSON.HTML?%s&PIN=%s&LNG=-1&US=1", host, port, jsonRequest, pin);
            } else {
                url = String.format("http://%s:%s/JSON.HTML?%s&LNG=-1&US=1", host, port, jsonRequest);
            }
            // Credentials go in a basic Authorization header on every request; no session is kept
            // between batches.
            String credentials = Credentials.basic(username, password);
            Request httpRequest = new Request.Builder()
                    .get()
                    .url(url)
                    .header("Authorization", credentials)
                    .tag(this.hashCode())
                    .build();
            try (Response httpResponse = httpClient.newCall(httpRequest).execute()) {
                // Only 401 and 403 count as authentication failures here, so 400 falls into the
                // generic HTTP-error branch.
                if (Arrays.asList(401, 403).contains(httpResponse.code())) {
                    String authError = "Controller authentication error: " + httpResponse.code() + ": " + httpResponse.message();
                    Log.warn(authError);
                    pause(true);
                    return Collections.nCopies(jsonRequests.size(), unauthorizedObject);
                } else if (httpResponse.code() != 200) {
                    Log.warn("Controller HTTP error: " + httpResponse.code() + ": " + httpResponse.message());
                    pause(false);
                    return Collections.nCopies(jsonRequests.size(), timeoutObject);
                }
                // The body is read in full before parsing, and the response is closed by the
                // try-with-resources.
                String body = ByteUtils.asString(httpResponse.body().bytes());
                try {
                    return Collections.unmodifiableList(Arrays.asList(GlobalContext.gson.fromJson(body, JsonObject[].class)));
                } catch (Exception ex) {
                    try {
                        // A body that is not an array is parsed again as an ActionStatus only to
                        // log its error; either way every slot gets deserializationErrorObject.
                        ActionStatus status = GlobalContext.gson.fromJson(body, ActionStatus.class);
                        if (status.hasError()) {
                            Log.warn("JSON returned error: " + status.getStatus() + "\n" + body);
                        }
                    } catch (Exception exexex) {
                        Log.warn("Could not parse JSON response: " + exexex);
                    }
                }
                return Collections.nCopies(jsonRequests.size(), deserializationErrorObject);
            }
        } catch (Exception ex) {
            // A cancelled call maps to cancelledObject without pausing; every other exception
            // pauses and fills every slot with timeoutObject.
            if (ex.getMessage() != null && ex.getMessage().contains("Canceled")) {
                Log.warn("Controller communication canceled");
                return Collections.nCopies(jsonRequests.size(), cancelledObject);
            }
            Log.warn("Controller communication failure: " + ex);
            pause(false);
            return Collections.nCopies(jsonRequests.size(), timeoutObject);
        }
    }

    /**
     * Prepares the Climatix for the communication.
     */
    @Override
    public final void reloadConfiguration() {
        // Settings are read by controller uid: the user name comes from the controller info and
        // the rest from system info.
        host = GlobalContext.systemInfo.getHost(super.getControllerInfo().getUid());
        port = GlobalContext.systemInfo.getPort(super.getControllerInfo().getUid());
        username = super.getControllerInfo().getUsername();
        password = GlobalContext.systemInfo.getPassword(super.getControllerInfo().getUid());
        // Every reload marks this controller NOT_AUTHENTICATED, which CloudController's reload
        // does not do.
        super.setAuthentication(AuthenticationState.NOT_AUTHENTICATED);
    }

    @Override
    public final String getModelName() {
        return "http://" + host + (port != 80 ? ":" + port : "");
    }
}
