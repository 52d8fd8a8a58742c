/*
 * Fetches a project configuration from the portal by its C-prefixed ID and returns the parsed
 * CloudConfigStatus. Both fetchConfig variants go through requestConfig, which validates and
 * normalizes the ID and requests the config URL with query flags. It logs a warning on any error
 * and returns an unsuccessful status instead of throwing.
 */
package eu.ixmero.cloudaccess.api2;

import eu.ixmero.cloudaccess.Http;
import eu.ixmero.context.GlobalContext;
import eu.ixmero.utils.IdCodes;
import eu.ixmero.utils.Log;

import java.io.IOException;

public class Configs {

    public static CloudConfigStatus fetchConfig(String pcl) {
        return requestConfig(null, pcl, true, false);
    }

    public static CloudConfigStatus fetchConfig(String pcl, boolean data) {
        return requestConfig(null, pcl, data, false);
    }

    private static CloudConfigStatus requestConfig(String scope, String pcl, boolean data, boolean licenses) {
        try {
            if (!IdCodes.isCPrefixed(pcl))
                throw new IllegalArgumentException("Invalid config ID format.");

            pcl = IdCodes.normalizeId(pcl);

            String url = "https://acmeportal.example/2/config/{id}".replace("{id}", pcl);

            // With data true the URL ends in ?data=true&licenses=false, and with data false it
            // ends in ?data=false&licenses=false.
            String json = Http.send(url + "?data=" + data + "&licenses=false", null, null);

            if (json == null) throw new IOException("Unable to connect to the Acme Portal");

            return GlobalContext.gson.fromJson(json, CloudConfigStatus.class);

        } catch(Exception e) {
            // The logged ID is the normalized form if normalization had already run, otherwise the
            // ID as passed in.
            Log.warn("Can't get config " + pcl, e);
            return new CloudConfigStatus(false, null, null, e.getMessage());
        }
    }



}
