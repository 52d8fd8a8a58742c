/*
 * Talks to a Climatix controller through one of two cloud relays, and reloadConfiguration picks
 * which one from the configured cloud type. The IC Cloud path logs in for a session id and puts an
 * access code and that session in the URL. The hub path addresses the controller by cloudApId and
 * cloudPort and sends basic-auth credentials. executeBatch joins a batch of actions into one
 * JSON.HTML query, sends a single GET, and turns every outcome into either the parsed response
 * array or one shared status object per action. reloadConfiguration must run before the first
 * batch, because it fills every field that executeBatch and getModelName read.
 */
package eu.ixmero.climatix;

import com.google.gson.JsonObject;

import eu.ixmero.cloudaccess.Http;
import eu.ixmero.cloudaccess.siemens.IcCloud;
import eu.ixmero.cloudaccess.siemens.IcResponse;
import eu.ixmero.cloudaccess.siemens.IcStatus;
import eu.ixmero.config.ConfigUtils;
import eu.ixmero.context.GlobalContext;
import eu.ixmero.action2.Action;
import eu.ixmero.action2.ActionStatus;
import eu.ixmero.action2.DummyAction;
import eu.ixmero.info.controllerinfo.ClimatixJSONControllerInfo;
import eu.ixmero.info.controllerinfo.CloudType;
import eu.ixmero.utils.AppIdentity;
import eu.ixmero.utils.ByteUtils;
import eu.ixmero.utils.IdCodes;
import eu.ixmero.utils.Log;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import okhttp3.Credentials;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * http, non-generic Climatix controller operating in the cloud connection mode.
 */
public final class CloudController extends ClimatixJsonControllerBase {
    /**
     * Hub-mode basic-auth user name and password, loaded by reloadConfiguration; the user name
     * comes from the controller info and the password from system info.
     */
    private String username;
    private String password;
    /**
     * IC Cloud login credentials and site id, filled only when useIcCloud is set; in app builds
     * any blank value falls back to a ConfigUtils default.
     */
    private String icCloudUsername;
    private String icCloudPassword;
    private String icCloudSiteId;
    /**
     * Hub-mode address parts: a cloudApId that fails IdCodes.isHrPrefixed makes every batch fail
     * before any network call, and cloudPort becomes a path segment of the request URL.
     */
    private String cloudApId;
    private Long cloudPort;
    /**
     * Access code resolved for IC Cloud; it is recomputed on every batch that has a PIN and is
     * also read by getModelName.
     */
    private String accessCode;
    /**
     * IC Cloud session, where null means the next batch logs in first; it is cleared on reload, on
     * a failed access-code lookup and on a 400/401/403 reply, which forces a fresh login.
     */
    private String sessionId;
    /**
     * Chooses between the IC Cloud and hub paths in executeBatch and getModelName; it is derived
     * from the configured cloud type on each reload.
     */
    private boolean useIcCloud;

    /**
     * Package-private: ConnectionSwitchingController builds the instances.
     */
    CloudController(ClimatixJSONControllerInfo info) {
        super(info);
    }

    /**
     * Creates OkHttp client suitable for the http Climatix communication.
     */
    @Override
    protected final OkHttpClient createHttpClient() {
        // Same first three flags as DirectController's client, but the next two are true and the
        // last argument is larger.
        return Http.createClient(
            false, true, true,
            true, true,
            5_000, 20_000);
    }

    /**
     * Places the HTTP request for the given JSON request encoded in the the JSON parameters and parses the JSON result.
     */
    @Override
    protected final List<JsonObject> executeBatch(List<Action> jsonRequests) {
        // The whole batch runs inside one try, so any exception, including a cancelled call, still
        // yields one result per action.
        try {
            // A batch led by a DummyAction is never sent and every slot gets cancelledObject; only
            // the first action is checked.
            if (jsonRequests.size() > 0 && jsonRequests.get(0) instanceof DummyAction) {
                return Collections.nCopies(jsonRequests.size(), cancelledObject);
            }
            StringBuilder jsonRequest = new StringBuilder();
            // The function name comes from the first action only, and each action then adds its
            // encoded parameters after '&'; for example, function F with parameters a=1 and b=2
            // gives F&a=1&b=2.
            jsonRequest.append(jsonRequests.get(0).getFunctionName());
            for (Action action : jsonRequests) {
                if (action.getEncodedParameters() != null) {
                    jsonRequest.append("&").append(action.getEncodedParameters());
                }
            }
            // Login is lazy and happens only in IC Cloud mode when no session is held; on success
            // the session id is taken from the login result.
            if (useIcCloud && sessionId == null) {
                String loginError;
                IcStatus loginStatus = IcCloud.login(
                    icCloudUsername,
                    icCloudPassword
                );
                if (loginStatus.isSuccess()) {
                    sessionId = ((IcResponse.LoginResponse) loginStatus.getResult()).sessionId;
                } else {
                    // A message containing HTTP 40 (any 40x status) counts as rejected credentials
                    // and fills every slot with unauthorizedObject; any other login failure counts
                    // as a connection problem and gets timeoutObject.
                    if (loginStatus.getMessage().contains("HTTP 40")) {
                        loginError = "Unable to login to Siemens IC Cloud: " + loginStatus.getMessage();
                        Log.warn(loginError);
                        pause(false);
                        return Collections.nCopies(jsonRequests.size(), unauthorizedObject);
                    }
                    loginError = "Unable to connect to Siemens IC Cloud: " + loginStatus.getMessage();
                    Log.info(loginError);
                    pause(false);
                    return Collections.nCopies(jsonRequests.size(), timeoutObject);
                }
            }
            // Unlike the other failure branches, this invalid hub id check does not pause the
            // controller.
            if (!useIcCloud && !IdCodes.isHrPrefixed(cloudApId)) {
                String connError = "Unable to connect to Hubline Cloud: Invalid Hub ID " + cloudApId;
                Log.info(connError);
                return Collections.nCopies(jsonRequests.size(), timeoutObject);
            }
            String url;
            // The PIN decides both the URL shape and whether the query carries PIN=.
            final String pin = super.getControllerInfo().getPin();
            if (pin != null && pin.length() > 0) {
                if (useIcCloud) {
                    // The stored access code is passed only when no site id is configured;
                    // otherwise null goes in its place alongside the site id.
                    String access = (icCloudSiteId != null && icCloudSiteId.length() > 0
                        ? null
                        : super.getControllerInfo().getSiemensIcCloudAccessCode()
                    );
                    accessCode = IcCloud.resolveAccessCode(
                        sessionId,
                        access,
                        icCloudSiteId
                    );
                    // Dropping the session as well makes the next batch log in again before
                    // retrying the lookup.
                    if (accessCode == null) {
                        String accError = "Could not resolve access code";
                        Log.warn(accError);
                        sessionId = null;
                        pause(true);
                        return Collections.nCopies(jsonRequests.size(), timeoutObject);
                    }
                    // Session id and PIN travel in the query string, and the joined request is
                    // appended after the trailing '&'.
                    url = "https://www.climatixic.com/Site/RemoteWeb/{ACCESS_CODE}/web/JSON.HTML?PIN={PIN}&LNG=-1&US=1&SessionId={SESSION_ID}&"
                        .replace("{ACCESS_CODE}", accessCode)
                        .replace("{SESSION_ID}", sessionId)
                        .replace("{PIN}", pin) + jsonRequest;
                } else {
                    // Hub URL: the ap id and port form path segments, and the joined request comes
                    // before PIN and the fixed LNG and US parameters.
                    url = String.format(
                        "%sap/%s/%s/JSON.HTML?%s&PIN=%s&LNG=-1&US=1",
                        "https://hubline.example/2/", cloudApId, cloudPort,
                        jsonRequest, pin);
                }
            } else {
                if (useIcCloud) {
                    // Siemens IC Cloud has no URL without a PIN; the empty URL makes the request fail
                    url = "";
                } else {
                    url = String.format(
                        "%sap/%s/%s/JSON.HTML?%s&LNG=-1&US=1",
                        "https://hubline.example/2/", cloudApId,
                        cloudPort, jsonRequest);
                }
            }
            Request httpRequest;
            if (useIcCloud) {
                // IC Cloud auth is part of the URL
                httpRequest = new Request.Builder()
                    .get()
                    .url(url)
                    .tag(this.hashCode())
                    .build();
            } else {
                // Hub mode sends basic auth plus an X-Auth-Token header that carries
                // GlobalContext.locale, or GlobalContext.version when locale is null.
                String credentials = Credentials.basic(
                    username,
                    password
                );
                httpRequest = new Request.Builder()
                    .get()
                    .url(url)
                    .header("Authorization", credentials)
                    .header("X-Auth-Token", GlobalContext.locale != null ? GlobalContext.locale : GlobalContext.version)
                    .tag(this.hashCode())
                    .build();
            }
            // try-with-resources closes the response on every return path below.
            try(Response httpResponse = httpClient.newCall(httpRequest).execute()) {
                // Here 400, 401 and 403 all count as authentication failures, unlike in
                // DirectController, which leaves out 400; clearing sessionId makes IC Cloud log in
                // afresh on the next batch.
                if(Arrays.asList(400, 401, 403).contains(httpResponse.code())) {
                    String authError = "Controller authentication error: " + httpResponse.code() + ": " + httpResponse.message();
                    Log.warn(authError + (useIcCloud ? ", logging out" : ""));
                    sessionId = null;
                    pause(true);
                    return Collections.nCopies(jsonRequests.size(), unauthorizedObject);
                } else if (httpResponse.code() != 200) {
                    Log.warn("Controller HTTP error: " + httpResponse.code() + ": " + httpResponse.message());
                    pause(false);
                    return Collections.nCopies(jsonRequests.size(), timeoutObject);
                }
                String body = ByteUtils.asString(httpResponse.body().bytes());
                try {
                    // A JSON array body is returned as an unmodifiable list of its objects, one
                    // per action.
                    return Collections.unmodifiableList(Arrays.asList(GlobalContext.gson.fromJson(body, JsonObject[].class)));
                } catch (Exception ex) {
                    try {
                        ActionStatus status = GlobalContext.gson.fromJson(body, ActionStatus.class);
                        if(status.hasError()) {
                            Log.warn("JSON returned error: " + status.getStatus() + "\n" + body);
                        }
                    }catch (Exception exexex) {
                        Log.warn("Could not parse JSON response: " + exexex);
                    }
                }
                return Collections.nCopies(jsonRequests.size(), deserializationErrorObject);
            }
        } catch(Exception ex) {
            // An exception whose message contains Canceled maps to cancelledObject without
            // pausing; every other exception pauses and returns timeoutObject.
            if(ex.getMessage() != null && ex.getMessage().contains("Canceled")) {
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
        // Reads all connection settings by controller uid and clears sessionId, so every reload
        // forces a fresh IC Cloud login.
        cloudApId = GlobalContext.systemInfo.getCloudApId(super.getControllerInfo().getUid());
        cloudPort = GlobalContext.systemInfo.getCloudPort(super.getControllerInfo().getUid());
        username = super.getControllerInfo().getUsername();
        password = GlobalContext.systemInfo.getPassword(super.getControllerInfo().getUid());
        useIcCloud = GlobalContext.systemInfo.getCloudType(super.getControllerInfo().getUid()) == CloudType.SIEMENS;
        sessionId = null;
        if (useIcCloud) {
            // In app builds each blank IC Cloud field falls back to a ConfigUtils default, and the
            // site id default is keyed by GlobalContext.version; other builds take the controller
            // info values as they are.
            if (AppIdentity.isApp()) {
                icCloudUsername = super.getControllerInfo().getSiemensIcCloudUsername();
                if (icCloudUsername == null || icCloudUsername.isEmpty()) {
                    icCloudUsername = ConfigUtils.getOtsUser();
                }
                icCloudPassword = super.getControllerInfo().getSiemensIcCloudPassword();
                if (icCloudPassword == null || icCloudPassword.isEmpty()) {
                    icCloudPassword = ConfigUtils.getOtsPass();
                }
                icCloudSiteId = super.getControllerInfo().getSiemensIcCloudSiteId();
                if (icCloudSiteId == null || icCloudSiteId.isEmpty()) {
                    icCloudSiteId = ConfigUtils.getOtsSiteId(GlobalContext.version);
                }
            } else {
                icCloudUsername = super.getControllerInfo().getSiemensIcCloudUsername();
                icCloudPassword = super.getControllerInfo().getSiemensIcCloudPassword();
                icCloudSiteId = super.getControllerInfo().getSiemensIcCloudSiteId();
            }
        }
    }

    @Override
    public final String getModelName() {
        return useIcCloud ? "https://www.climatixic.com/Site/RemoteWeb/{ACCESS_CODE}/web/?SessionId={SESSION_ID}"
            .replace("{ACCESS_CODE}", accessCode != null ? accessCode : "").replace("{SESSION_ID}", sessionId != null ? sessionId : "") : "https://" + cloudApId + (cloudPort > 1 ? "-" + cloudPort : "") + ".hubline.example";
    }

    /**
     * Reports which cloud path the last reload selected.
     */
    public final boolean isIcCloud() {
        return useIcCloud;
    }
}
