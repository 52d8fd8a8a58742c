package eu.ixmero.app.mc;

import eu.ixmero.cloudaccess.Http;
import eu.ixmero.context.GlobalContext;
import eu.ixmero.controller.Controller;
import eu.ixmero.controller.ControllerRegistry;
import eu.ixmero.hub.Hub;
import eu.ixmero.info.controllerinfo.ClimatixJSONControllerInfo;
import eu.ixmero.info.controllerinfo.ControllerInfo;
import eu.ixmero.utils.Log;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Credentials;
import okhttp3.Response;

import org.apache.commons.net.util.SubnetUtils;

public class HubMC implements MC.Impl {

    static {
        // references Hub.Info so that it is loaded together with this class
        new Hub.Info("id", "name", "address", 1).hashCode();
    }

    @Override
    public void init() {
        MC.on("hubs::configHasHub", this::configHasHub);

        MC.on("hubs::list", this::getList);

        // The cast selects the Runnable form of MC.on, since the method reference alone could fit
        // more than one handler shape.
        MC.on("hubs::clearListCache", (Runnable) Hub::clearListCache);

        MC.on("hubs::isValidPassword", (String hubPassword) -> MC.valueOf(Hub.isValidPassword(hubPassword)));
        MC.on("hubs::checkAuth", this::checkAuth);

        MC.on("hubs::ethWanStatus", this::getEthWanNetworkStatus);
        MC.on("hubs::wifiWanStatus", this::getWifiWanNetworkStatus);
        MC.on("hubs::activateEthWanDhcp", this::activateEthWanDhcp);
        MC.on("hubs::activateWifiWanDhcp", this::activateWifiWanDhcp);
        MC.on("hubs::activateEthWanStaticIp", this::activateEthWanStaticIp);
        MC.on("hubs::activateWifiWanStaticIp", this::activateWifiWanStaticIp);
        MC.on("hubs::wifiScan", this::getWifiScan);
        MC.on("hubs::connectToWifi", this::connectToWifi);
        MC.on("hubs::disconnectFromWifi", this::disconnectFromWifi);
        MC.on("hubs::changeWifiPassword", this::changeWifiPassword);

        MC.on("hubs::cidrPrefixToNetmask", this::cidrPrefixToNetmask);
    }

    /**
     * Returns MC.TRUE as soon as one registered Climatix JSON controller reports the cloud as
     * available. Other controller types are ignored, and any exception while iterating is logged
     * and treated as no hub.
     */
    private String configHasHub() {
        try {
            for (Controller controller : ControllerRegistry.getControllers()) {
                ControllerInfo info = controller.getInfo();
                if (info instanceof ClimatixJSONControllerInfo) {
                    if (((ClimatixJSONControllerInfo) info).isIxmeroCloudAvailable()) return MC.TRUE;
                }
            }
        } catch (Exception e) {
            Log.warn(e);
        }

        return MC.FALSE;
    }

    /**
     * Discovery failures are logged and reported as an empty list, so callers cannot tell an error
     * apart from finding no hubs.
     */
    private String getList() {
        try {
            return MC.valueOf(Hub.findHubs());
        } catch (Exception e) {
            Log.warn("Could not find hubs", e);
        }
        return MC.valueOf(Collections.emptyList());
    }

    /**
     * Probes the hub's root on port 8080 instead of an /api path. Unlike getApiStatus, it wraps a
     * success in HubResponse(true, body, null), so callers always receive the same response shape.
     */
    public synchronized String checkAuth(String address, String username, String password) {
        Map<String, String> headers = new HashMap<>();
        // Both values must be non-null for the header to be sent; if either is missing, the
        // request goes out unauthenticated.
        if (username != null && password != null) {
            headers.put("Authorization", Credentials.basic(username, password));
        }

        try (Response response = Http.request("GET", "http://" + address + ":8080", null, headers, Hub.HTTP_CLIENT)) {
            // A null response and a non-2xx status both become IOExceptions, so the single catch
            // below builds the failure reply. A status such as 401 ends up as the detail "401".
            if(response == null) throw new IOException();
            if(!response.isSuccessful()) throw new IOException(String.valueOf(response.code()));

            return GlobalContext.gson.toJson(new Hub.HubResponse(true, Http.readBody(response), null));
        } catch (Exception e) {
            Log.warn(e);
            return GlobalContext.gson.toJson(new Hub.HubResponse(false, TranslationsMC.TS("Connection problem"), e.getMessage()));
        }
    }

    private String getEthWanNetworkStatus(String address, String username, String password) {
        return getApiStatus("network/wan/status", address, username, password);
    }

    public String getWifiWanNetworkStatus(String address, String username, String password) {
        return getApiStatus("network/wwan/status", address, username, password);
    }

    public String activateEthWanDhcp(String address, String username, String password) {
        return getApiStatus("network/wan/dhcp", address, username, password);
    }

    public String activateWifiWanDhcp(String address, String username, String password) {
        return getApiStatus("network/wwan/dhcp", address, username, password);
    }

    /**
     * params is JSON parsed into the static IP body and validated locally first. An invalid body
     * returns a failure HubResponse with the translated validation error, and no request reaches
     * the hub.
     */
    public String activateEthWanStaticIp(String params, String address, String username, String password) {
        Hub.StaticIpParamsRequestBody data = MC.GSON.fromJson(params, Hub.StaticIpParamsRequestBody.class);
        Hub.ValidationInfo validationInfo = data.validate();
        if (!validationInfo.isValid) {
            return GlobalContext.gson.toJson(new Hub.HubResponse(false, TranslationsMC.TS("Validation problem"), TranslationsMC.TS(validationInfo.error)));
        }

        return postApiStatus("network/wan/static", data, address, username, password);
    }

    public String activateWifiWanStaticIp(String params, String address, String username, String password) {
        Hub.StaticIpParamsRequestBody data = MC.GSON.fromJson(params, Hub.StaticIpParamsRequestBody.class);
        Hub.ValidationInfo validationInfo = data.validate();
        if (!validationInfo.isValid) {
            return GlobalContext.gson.toJson(new Hub.HubResponse(false, TranslationsMC.TS("Validation problem"), TranslationsMC.TS(validationInfo.error)));
        }

        return postApiStatus("network/wwan/static", data, address, username, password);
    }

    public String getWifiScan(String address, String username, String password) {
        return getApiStatus("wifi/scan", address, username, password);
    }

    public String connectToWifi(String ssid, String address, String username, String password) {
        // The argument is parsed as JSON into WifiConnectRequestBody, so it must be an object
        // matching that body.
        Hub.WifiConnectRequestBody data = MC.GSON.fromJson(ssid, Hub.WifiConnectRequestBody.class);
        return postApiStatus("wifi/client/connect", data, address, username, password);
    }

    public String disconnectFromWifi(String address, String username, String password) {
        return getApiStatus("wifi/client/disconnect", address, username, password);
    }

    public String changeWifiPassword(String newPassword, String address, String username, String password) {
        Hub.WifiSetPasswordRequestBody data = new Hub.WifiSetPasswordRequestBody(newPassword);
        return postApiStatus("wifi/password", data, address, username, password);
    }

    /**
     * Normalises a mask argument to a dotted netmask, or returns null when neither accepted form
     * parses.
     */
    public String cidrPrefixToNetmask(String ipAddress, String cidrPrefix) {
        try {
            // already a valid netmask
            new SubnetUtils(ipAddress, cidrPrefix);
            return cidrPrefix;
        } catch (Exception ignore) {
        }

        try {
            SubnetUtils subnetUtils = new SubnetUtils(ipAddress + (cidrPrefix.startsWith("/") ? cidrPrefix : "/" + cidrPrefix));
            return subnetUtils.getInfo().getNetmask();
        } catch (Exception ignore) {
        }

        return null; // invalid address/cidr-prefix/netmask
    }

    /**
     * Sends a GET to the given API path and returns the raw response text. The DHCP, scan and
     * disconnect handlers above all go through this same GET.
     */
    public synchronized String getApiStatus(String path, String address, String username, String password) {
        Map<String, String> headers = new HashMap<>();
        if (username != null && password != null) {
            headers.put("Authorization", Credentials.basic(username, password));
        }

        try (Response response = Http.request("GET", "http://" + address + ":8080/api/" + path, null, headers, Hub.HTTP_CLIENT)) {
            if(response == null) throw new IOException();
            if(!response.isSuccessful()) throw new IOException(String.valueOf(response.code()));

            String responseBody = Http.readBody(response);
            // A missing body is handled like a connection failure, so this method never returns
            // null to callers.
            if(responseBody != null) {
                return responseBody;
            } else {
                throw new IOException(TranslationsMC.TS("Connection problem"));
            }
        } catch (Exception e) {
            Log.warn(e);
            return GlobalContext.gson.toJson(new Hub.HubResponse(false, TranslationsMC.TS("Connection problem"), e.getMessage()));
        }
    }

    /**
     * Follows the same flow as getApiStatus but POSTs data, whose serialisation is left to
     * Http.request; the failure reply has the identical shape.
     */
    public synchronized String postApiStatus(String path, Object data, String address, String username, String password) {
        Map<String, String> headers = new HashMap<>();
        if(username != null && password != null) {
            headers.put("Authorization", Credentials.basic(username, password));
        }

        try(Response response = Http.request("POST", "http://" + address + ":8080/api/" + path, data, headers, Hub.HTTP_CLIENT)) {
            if(response == null) throw new IOException();
            if(!response.isSuccessful()) throw new IOException(String.valueOf(response.code()));

            String responseBody = Http.readBody(response);
            if(responseBody != null) {
                return responseBody;
            } else {
                throw new IOException(TranslationsMC.TS("Connection problem"));
            }
        } catch (Exception e) {
            Log.warn(e);
            return GlobalContext.gson.toJson(new Hub.HubResponse(false, TranslationsMC.TS("Connection problem"), e.getMessage()));
        }
    }
}
