/*
 * Sends a batch of controller actions as one HTTPS GET through one of two cloud routes, and turns
 * the JSON reply into a result for each action. reloadConfiguration must run first: it reads the
 * route, credentials, hub ID and port for this controller's uid, clears the session and marks the
 * client unauthenticated. executeActions joins the actions into one query string. On the Siemens
 * IC Cloud route it logs in when needed and keeps the session ID; on the hub route it checks the
 * hub ID. It then returns the parsed JSON or one of the inherited status objects. handleResults
 * gives every action either a shared failure or its own value, looked up by action id.
 */
package eu.ixmero.climatix.connection;

import com.google.gson.JsonObject;

import eu.ixmero.cloudaccess.Http;
import eu.ixmero.cloudaccess.ochsner.OtsServices;
import eu.ixmero.cloudaccess.ochsner.OtsStatus;
import eu.ixmero.cloudaccess.siemens.IcCloud;
import eu.ixmero.cloudaccess.siemens.IcResponse;
import eu.ixmero.cloudaccess.siemens.IcStatus;
import eu.ixmero.config.ConfigUtils;
import eu.ixmero.context.GlobalContext;
import eu.ixmero.controller.climatix.ErrorCode;
import eu.ixmero.action.GenericAction;
import eu.ixmero.action.NullAction;
import eu.ixmero.action.ReadTrendAction;
import eu.ixmero.info.controllerinfo.ClimatixJSONControllerInfo;
import eu.ixmero.info.controllerinfo.CloudType;
import eu.ixmero.utils.AppIdentity;
import eu.ixmero.utils.ByteUtils;
import eu.ixmero.utils.IdCodes;
import eu.ixmero.utils.Log;

import java.util.Arrays;
import java.util.List;

import okhttp3.Credentials;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Sends each action batch as a single GET, either through the Siemens IC Cloud or through the hub
 * cloud. The route is chosen in reloadConfiguration().
 */
public final class CloudController extends AbstractClimatixClient {

    /**
     * username and password are used only for the Basic Authorization header on the hub route.
     */
    private String username, password;
    /**
     * sessionId is kept between batches. Null makes the next IC Cloud batch log in again; it is
     * cleared by reloadConfiguration, by a failed access-code lookup and by a 400/401/403 reply.
     * accessCode is resolved again on each IC request and is also read by getModelName.
     */
    private String cloudApId, accessCode, sessionId;
    private String icCloudUsername, icCloudPassword, icCloudSiteId;
    private Long cloudPort;
    /**
     * Set in reloadConfiguration when the cloud type is SIEMENS. It chooses the login step, the
     * URL form, whether headers are added and whether the "success" flag is checked.
     */
    private boolean useIcCloud;

    CloudController(ClimatixJSONControllerInfo info) {
        super(info);
    }

    @Override
    protected OkHttpClient createHttpClient() {
        return Http.createClient(false, true, true, false, true,
                5000, 10000);
    }

    @Override
    protected JsonObject executeActions(List<GenericAction> actions) {
        String content = null;

        try {

            // A batch made of one NullAction is answered as cancelled, without any network
            // traffic.
            if(actions.size() == 1 && actions.get(0) instanceof NullAction) {
                return cancelledObject;
            }

            // Build the query string for all actions

            StringBuilder sb = new StringBuilder();
            // Only the first action's function name is used, so all actions in a batch share one
            // request function. Parameters from every action follow, each after "&". For example,
            // name N with parameters p1 and p2 gives "N&p1&p2". An action with null parameters
            // adds nothing.
            sb.append(actions.get(0).functionName());
            for (GenericAction action : actions) {
                if (action.getParameters() != null) {
                    sb.append("&").append(action.getParameters());
                }
            }

            if (useIcCloud) {
                // Logging in happens only when no session is cached, so a single login serves many
                // batches.
                if(sessionId == null) {

                    // In the OTS app a failed credential check clears the IC credentials and
                    // starts a logout and restart before any IC Cloud login.
                    if(AppIdentity.isOtsApp()) {
                        OtsStatus.Verify resp = OtsServices.verifyLogin(icCloudUsername, icCloudPassword);
                        if (!resp.isAuthorized()) {
                            Log.warn("OTS unauthorized. Logging out and restarting");
                            icCloudUsername = icCloudPassword = null;
                            GlobalContext.systemInfo.logoutAndRestart();
                            return unauthorizedObject;
                        }
                    }

                    IcStatus icStatus = IcCloud.login(icCloudUsername, icCloudPassword);
                    if (!icStatus.isSuccess()) {
                        // A message containing "HTTP 40" (any 40x status) counts as rejected
                        // credentials; any other login failure is reported as a timeout.
                        if (icStatus.getMessage().contains("HTTP 40")) {
                            Log.warn("Unable to login to Siemens IC Cloud: " + icStatus.getMessage());
                            pause(false);
                            return unauthorizedObject;
                        }
                        Log.error("Unable to connect to Siemens IC Cloud: " + icStatus.getMessage());
                        pause(false);
                        return timeoutObject;
                    }
                    // The cached session is reused until one of the paths that clear sessionId
                    // runs.
                    sessionId = ((IcResponse.LoginResponse) icStatus.getResult()).sessionId;
                }
            }

            // The hub route accepts only an ID that passes IdCodes.isHrPrefixed. Otherwise it
            // returns a timeout without pausing.
            if (!useIcCloud && !IdCodes.isHrPrefixed(cloudApId)) {
                Log.error("Unable to connect to Hub Cloud: Invalid Hub ID " + cloudApId);
                return timeoutObject;
            }

            String action = sb.toString();
            String pin = getInfo().getPin();

            String url;
            if(useIcCloud) {
                // When a site ID is configured, accId is null and the access code is resolved from
                // the site ID; otherwise the configured access code is used.
                String accId = (icCloudSiteId != null && !icCloudSiteId.isEmpty()) ? null : getInfo().getSiemensIcCloudAccessCode();
                accessCode = IcCloud.resolveAccessCode(sessionId, accId, icCloudSiteId);
                // A null access code may mean the session is stale. Clearing sessionId forces a
                // new login on the next batch.
                if(accessCode == null) {
                    Log.warn("Could not resolve access code");
                    sessionId = null;
                    pause(true);
                    return timeoutObject;
                }
                // The fixed query ends in "&" so the action string can be appended directly.
                url = "https://www.climatixic.com/Site/RemoteWeb/{ACCESS_CODE}/web/JSONGen.HTML?PIN={PIN}&LNG=-1&US=1&SessionId={SESSION_ID}&"
                        .replace("{ACCESS_CODE}", accessCode)
                        .replace("{SESSION_ID}", sessionId)
                        .replace("{PIN}", pin) + action;
            } else {
                url = String.format(
                        "%sap/%s/%s/jsongen.html?%s&PIN=%s&LNG=-1&US=1",
                        "https://hub-cloud.example/2/",
                        cloudApId, cloudPort, action, pin);
            }

            Request.Builder requestBuilder = new Request.Builder()
                    .get()
                    .url(url)
                    .tag(hashCode());
            if(!useIcCloud) {
                // The Siemens IC Cloud request is sent without these headers
                String credentials = Credentials.basic(username, password);
                // X-Auth-Token carries the locale when it is set, and the version otherwise.
                requestBuilder.header("Authorization", credentials)
                        .header("X-Auth-Token",
                                GlobalContext.locale != null ?
                                        GlobalContext.locale :
                                        GlobalContext.version
                        );
            }
            Request request = requestBuilder.build();

            // Trend reads go through the separate trendsHttpClient. Try-with-resources closes the
            // response on every return path.
            try (Response response = (actions.get(0) instanceof ReadTrendAction ?
                    trendsHttpClient : httpClient).newCall(request).execute()) {

                // Authorization errors drop the session and call pause(true). Other non-200 codes
                // below call pause(false) and are reported as timeouts.
                if (Arrays.asList(400, 401, 403).contains(response.code())) {
                    Log.warn("Controller authentication error: " + response.code() + ": " + response.message() +
                            (useIcCloud ? ", logging out" : ""));
                    sessionId = null;
                    pause(true);
                    return unauthorizedObject;
                }
                if (response.code() != 200) {
                    Log.warn("Controller HTTP error: " + response.code() + ": " + response.message());
                    pause(false);
                    return timeoutObject;
                }

                // Only the body text is kept. It is parsed after the try block so that parse
                // errors are told apart from transport errors.
                content = ByteUtils.asString(response.body().bytes());
            }

        } catch (Exception e) {
            // OkHttp reports a cancelled call with an exception whose message contains "Canceled".
            // That case returns cancelledObject without pausing.
            if (e.getMessage() != null && e.getMessage().contains("Canceled")) {
                Log.warn("Controller communication canceled");
                return cancelledObject;
            }
            Log.warn("Controller communication failure: " + e);
            pause(false);
            return timeoutObject;
        }

        try {
            return GlobalContext.gson.fromJson(content, JsonObject.class);
        } catch (Exception e) {
            // Malformed JSON is logged with the raw content and reported as a deserialization
            // error, not a timeout.
            Log.info("Generic JSON deserialization error: " + content, e);
            return deserializationErrorObject;
        }
    }

    @Override
    protected void handleResults(List<GenericAction> actions, JsonObject root) {

        // Both "error" and "Error" are accepted, and lowercase wins when both are present.
        // ErrorCode.fromCode returns null for numbers it does not list, so the shared result may
        // carry a null code.
        if (root.has("error") || root.has("Error")) {

            ErrorCode errorCode;
            if (root.has("error")) {
                errorCode = ErrorCode.fromCode(root.get("error").getAsInt());
            } else {
                errorCode = ErrorCode.fromCode(root.get("Error").getAsInt());
            }

            // One ActionResult instance is delivered to every action in the batch.
            ActionResult failedResult = new ActionResult(errorCode);
            for (GenericAction action : actions) {
                action.deliverResult(failedResult);
            }
            // Report failure to all of them and exit
            return;
        }

        // Only the hub route checks the "success" flag. A false value fails every action with
        // TIMEOUT.
        if(!useIcCloud && root.has("success") && !root.get("success").getAsBoolean()) {
            // Failed JSON query
            ActionResult failedResult = new ActionResult(ErrorCode.TIMEOUT);
            for (GenericAction action : actions) {
                action.deliverResult(failedResult);
            }
            return;
        }

        // List of values
        ResponseData response = ResponseData.parse(root);

        for (GenericAction action : actions) {
            // Each action receives the value stored under its own id in the parsed response.
            ActionResult currentResult = new ActionResult(response.getValue(action.getId()));
            action.deliverResult(currentResult);
        }
    }

    ////////////////////////////////////////
    // Getters / Setters

    @Override
    public void reloadConfiguration() {
        // Hub ID, port, cloud password and cloud type all come from systemInfo and are keyed by
        // this controller's uid.
        cloudApId = GlobalContext.systemInfo.getCloudApId(getInfo().getUid());
        cloudPort = GlobalContext.systemInfo.getCloudPort(getInfo().getUid());

        username = getInfo().getUsername();
        password = GlobalContext.systemInfo.getCloudPassword(getInfo().getUid());

        useIcCloud = GlobalContext.systemInfo.getCloudType(getInfo().getUid()) == CloudType.SIEMENS;
        // Clearing the session makes the next IC batch log in with the freshly loaded credentials.
        sessionId = null;

        if(useIcCloud) {

            // In the OTS app, an empty username, password or site ID falls back to the ConfigUtils
            // default. The site ID default depends on GlobalContext.version.
            if(AppIdentity.isOtsApp()) {

                icCloudUsername = getInfo().getSiemensIcCloudUsername();
                if (icCloudUsername == null || icCloudUsername.isEmpty()) {
                    icCloudUsername = ConfigUtils.getOtsUser();
                }
                icCloudPassword = getInfo().getSiemensIcCloudPassword();
                if (icCloudPassword == null || icCloudPassword.isEmpty()) {
                    icCloudPassword = ConfigUtils.getOtsPass();
                }

                icCloudSiteId = getInfo().getSiemensIcCloudSiteId();
                if (icCloudSiteId == null || icCloudSiteId.isEmpty()) {
                    icCloudSiteId = ConfigUtils.getOtsSiteId(GlobalContext.version);
                }

            } else {
                // Other apps use the configured values as they are. If the site ID is empty,
                // executeActions resolves the access code from getSiemensIcCloudAccessCode
                // instead.
                icCloudUsername = getInfo().getSiemensIcCloudUsername();
                icCloudPassword = getInfo().getSiemensIcCloudPassword();
                icCloudSiteId = getInfo().getSiemensIcCloudSiteId();
            }
        }

        // Every reloadConfiguration starts unauthenticated. Until that changes, ActionBatchWorker only lets
        // special actions through.
        setAuthentication(AuthenticationState.NOT_AUTHENTICATED);
    }

    @Override
    public String getModelName() {
        // Before the first successful IC request, the access code and session are empty strings in
        // this URL.
        if(useIcCloud) {
            return "https://www.climatixic.com/Site/RemoteWeb/{ACCESS_CODE}/web/?SessionId={SESSION_ID}"
                    .replace("{ACCESS_CODE}", accessCode != null ? accessCode : "")
                    .replace("{SESSION_ID}", sessionId != null ? sessionId : "");
        }
        return "https://"+ cloudApId +(cloudPort > 1 ? "-"+cloudPort:"")+".hub-cloud.example";
    }

    /**
     * Reflects the route chosen by the most recent reloadConfiguration.
     */
    public boolean usesIcCloud() {
        return useIcCloud;
    }
}
