/*
 * Sends app activation requests to the portal's activation endpoint and turns the JSON reply into
 * an AppActivationStatus. Both entry points validate the config ID and the device list. They build
 * the same form parameters (normalized config ID, devices as JSON, type APP) and post them through
 * Http.sendRequest; the token variant also requires a UUID token and puts it in the URL path.
 * Every failure, from bad input to a missing connection, is returned as a FAILED_OTHER status
 * carrying the exception message instead of being thrown.
 */
package eu.ixmero.cloudaccess.api2;

import eu.ixmero.cloudaccess.Http;
import eu.ixmero.context.GlobalContext;
import eu.ixmero.utils.IdCodes;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class Activations {

    /**
     * Device identity sent in the devices parameter; equals and hashCode use both type and id, so
     * the same id under two types counts as two devices.
     */
    public static class Device {
        private DeviceType type;
        private String id;

        public Device(DeviceType type, String id) {
            this.type = type;
            this.id = id;
        }

        public final String getId() {
            return id;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            Device device = (Device) o;
            return new EqualsBuilder()
                    .append(type, device.type)
                    .append(id, device.id)
                    .isEquals();
        }

        @Override
        public int hashCode() {
            return new HashCodeBuilder()
                    .append(type)
                    .append(id)
                    .toHashCode();
        }
    }

    public static AppActivationStatus activateApp(
            String pcl,
            List<Device> devices
    ) {
        try {
            // Rejects a config ID that IdCodes does not accept as C-prefixed, and a null or empty
            // device list; the exception is caught below and becomes a failure status.
            if (!IdCodes.isCPrefixed(pcl) ||
                    (devices == null) ||
                    devices.isEmpty()
            ) throw new IllegalArgumentException("Invalid argument.");

            Map<String, String> parameters = new HashMap<>();

            parameters.put("config", IdCodes.normalizeId(pcl));
            // The whole list is serialized with the shared Gson instance into a single JSON string
            // value.
            parameters.put("devices", GlobalContext.gson.toJson(devices));
            parameters.put("type", ActivationStatus.Type.APP.name());

            String url = "https://acmeportal.example/2/activation";

            String json = Http.sendRequest(url, parameters, null);

            // A null reply is treated as no connection.
            if (json == null) throw new IOException("Unable to connect to the Acme Portal");

            return GlobalContext.gson.fromJson(json, AppActivationStatus.class);

        } catch (Exception e) {
            // The same path handles validation errors, I/O errors and JSON parsing errors.
            return new AppActivationStatus(false, e.getMessage(), AppActivationStatus.Result.FAILED_OTHER);
        }
    }

    public static AppActivationStatus activateAppWithToken(
            String token,
            String pcl,
            List<Device> devices
    ) {
        try {
            // Same checks as activateApp, plus the token must pass the UUID check before it is put
            // into the URL.
            if (!IdCodes.isCPrefixed(pcl) ||
                    !IdCodes.isUuid(token) ||
                    (devices == null) ||
                    devices.isEmpty()
            ) throw new IllegalArgumentException("Invalid argument.");

            Map<String, String> parameters = new HashMap<>();

            parameters.put("config", IdCodes.normalizeId(pcl));
            parameters.put("devices", GlobalContext.gson.toJson(devices));
            parameters.put("type", ActivationStatus.Type.APP.name());

            String url = "https://acmeportal.example/2/activation/{token}";

            // Replaces the {token} placeholder in the path with the token.
            url = url.replace("{token}", token);

            String json = Http.sendRequest(url, parameters, null);

            if (json == null) throw new IOException("Unable to connect to the Acme Portal");

            return GlobalContext.gson.fromJson(json, AppActivationStatus.class);

        } catch (Exception e) {
            return new AppActivationStatus(false, e.getMessage(), AppActivationStatus.Result.FAILED_OTHER);
        }
    }

}
