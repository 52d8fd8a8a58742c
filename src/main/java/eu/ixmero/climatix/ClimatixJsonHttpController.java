/*
 * Sends a batch of actions as one raw HTTP GET over the FT12 link and turns the reply into one
 * JSON object per action. The query is the first action's function name followed by each action's
 * URL-encoded parameters, plus the PIN when set, with basic authorization from the credentials
 * loaded by reloadConfiguration. Failures become per-action copies of the shared sentinels:
 * timeout (which also pauses reads), unauthorized, cancelled or deserialization error.
 */
package eu.ixmero.climatix;

import com.google.gson.JsonObject;

import eu.ixmero.controller.Controller;
import eu.ixmero.controller.Ft12Link;
import eu.ixmero.action2.Action;
import eu.ixmero.action2.ActionStatus;
import eu.ixmero.action2.DummyAction;
import eu.ixmero.context.GlobalContext;
import eu.ixmero.info.controllerinfo.ClimatixJSONControllerInfo;
import eu.ixmero.utils.Log;

import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import okhttp3.Credentials;
import okhttp3.OkHttpClient;

public final class ClimatixJsonHttpController extends ClimatixJsonControllerBase {

    private String username;
    private String password;
    /**
     * Link instance obtained once per controller and used for every request.
     */
    private final Ft12Link ft12 = Ft12Link.getInstance(0);

    ClimatixJsonHttpController(ClimatixJSONControllerInfo info) {
        super(info);
    }

    @Override
    protected final OkHttpClient createHttpClient() {
        // No HTTP client is created, because traffic goes through the FT12 link.
        return null;
    }

    @Override
    protected final List<JsonObject> executeBatch(List<Action> batch) {
        String responseText;

        try {
            // Batches starting with a DummyAction never reach the link and are answered as
            // cancelled.
            if (batch.size() > 0 && batch.get(0) instanceof DummyAction) {
                return Collections.nCopies(batch.size(), cancelledObject);
            }

            StringBuilder sb = new StringBuilder();
            // An empty batch throws here and is caught below, which returns an empty list.
            sb.append(batch.get(0).getFunctionName());

            for (Action action : batch) {
                String query = action.getParameters();
                if (query != null) {
                    // Parameters are encoded whole, so "a=b" is sent as "&a%3Db".
                    sb.append("&").append(URLEncoder.encode(query, "UTF-8"));
                }
            }

            String query = sb.toString();
            String pin = super.getControllerInfo().getPin();
            String basicAuthorization = Credentials.basic(username, password);

            // The HTTP request is sent as raw text over the FT12 link
            String httpRequest;
            if (pin != null && !pin.isEmpty()) {
                httpRequest = String.format("GET /JSON.HTML?%s&PIN=%s&LNG=-1&US=1" +
                        " HTTP/1.1\r\nAuthorization: %s\r\n\r\n", query, pin, basicAuthorization);
            } else {
                httpRequest = String.format("GET /JSON.HTML?%s&LNG=-1&US=1" +
                        " HTTP/1.1\r\nAuthorization: %s\r\n\r\n", query, basicAuthorization);
            }

            String response = ft12.sendRequest(httpRequest);
            if (response == null) {
                Log.warn("FT12 communication timed out");
                pause(false);
                return Collections.nCopies(batch.size(), timeoutObject);
            }

            // Header and body are split at blank lines; only the first part after the header is
            // used as the body.
            String[] s = response.split("\r\n\r\n");
            if(s.length < 2){
                Log.warn("Response structure incorrect: " + response);
                pause(false);
                return Collections.nCopies(batch.size(), timeoutObject);
            }

            // Only a status line starting exactly with "HTTP/1.1 200 OK" counts as success.
            if (s[0].startsWith("HTTP/1.1 200 OK")) {
                responseText = s[1];
            } else if (s[0].contains("401") || s[0].contains("403")) {
                Log.warn("Controller authentication error, header:" + s[0]);
                return Collections.nCopies(batch.size(), unauthorizedObject);
            } else {
                Log.warn("Controller communication error, header:" + s[0]);
                pause(false);
                return Collections.nCopies(batch.size(), timeoutObject);
            }
        } catch (Exception ex) {
            // A failure whose message contains "Canceled" returns cancelled results and does not
            // pause; any other failure counts as a timeout.
            if (ex.getMessage() != null && ex.getMessage().contains("Canceled")) {
                Log.warn("Controller communication canceled");
                return Collections.nCopies(batch.size(), cancelledObject);
            }
            Log.warn("Controller communication failure: " + ex);
            pause(false);
            return Collections.nCopies(batch.size(), timeoutObject);
        }

        try {
            // The body must be a JSON array; its length is not compared with the batch size.
            JsonObject[] parsedAsArray = GlobalContext.gson.fromJson(responseText, JsonObject[].class);
            return Collections.unmodifiableList(Arrays.asList(parsedAsArray));
        } catch (Exception ex) {
            try {
                // This second parse only serves logging; the result is a deserialization error
                // either way.
                ActionStatus status = GlobalContext.gson.fromJson(responseText, ActionStatus.class);
                if (status.hasError()) {
                    Log.warn("JSON returned error: " + status.getStatus() + "\n" + responseText);
                }
            } catch (Exception ex2) {
                Log.warn("Could not parse JSON response: " + ex2);
            }

            return Collections.nCopies(batch.size(), deserializationErrorObject);
        }
    }

    @Override
    public final void reloadConfiguration() {
        username = super.getControllerInfo().getUsername();
        password = GlobalContext.systemInfo.getPassword(super.getControllerInfo().getUid());
        // Goes through the base override, so a controller that was authenticated first has its
        // in-flight calls cancelled.
        super.setAuthentication(Controller.AuthenticationState.NOT_AUTHENTICATED);
    }
}
