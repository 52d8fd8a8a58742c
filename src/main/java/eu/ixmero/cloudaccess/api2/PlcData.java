package eu.ixmero.cloudaccess.api2;

import eu.ixmero.cloudaccess.Http;
import eu.ixmero.context.GlobalContext;
import eu.ixmero.utils.IdCodes;
import eu.ixmero.utils.Log;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import okhttp3.Response;

import org.apache.commons.lang3.StringUtils;

/**
 * Data point related cloud API
 */
public class PlcData {

    /**
     * Fetches the latest readable data of the device.
     * @param mac MAC address of the device or of the parent device
     * @param id Source ID that identifies the device
     * @param tags Tags appended to the request path
     * @return The data
     */
    public static PlcDataStatus fetchStatus(String mac, String id, List<String> tags) {
        // Every failure, including a parse error, is logged and returned as an unsuccessful status
        // rather than thrown, so callers check isSuccess() instead of catching.
        try {
            String url = "https://portal.example/2/data/{id}/{port}"
                    .replace("{id}", mac)
                    .replace("{port}", id);

            // Tags are joined with commas into one extra path segment, e.g. ["a","b"] gives
            // ".../data/{mac}/{id}/a,b". With no tags the path ends at the source ID. A null list
            // throws and ends up as a failed status.
            if(!tags.isEmpty())
                url += "/" + StringUtils.join(tags, ',');

            String res = Http.request(url, null, null);

            // A null body is treated as a connection failure.
            if(res == null)
                throw new IOException("Unable to connect to the Sample Server");

            return GlobalContext.gson.fromJson(res, PlcDataStatus.class);

        } catch (Exception e) {
            Log.error("Can't get PLC data for " + mac + ":" + id, e);

            return new PlcDataStatus(false, e.getMessage());
        }
    }

    /**
     * Opens a stream of the readable data changes of the device
     * @param token User token
     * @param mac MAC address of the device or of the parent device
     * @param id Source ID that identifies the device
     * @param tags Tags appended to the request path
     * @return A PlcDataChanges object that can be used for change processing control.
     *         In case of an exception, this object's isSuccess() method returns false.
     */
    public static PlcDataChanges fetchChanges(String token, String mac, String id, List<String> tags) {
        // Declared outside the try so the catch can close a response opened before the failure.
        Response res = null;
        try {
            String url = "https://portal.example/2/data/{id}/{port}"
                    .replace("{id}", mac)
                    .replace("{port}", id);

            if(!tags.isEmpty())
                url += "/" + StringUtils.join(tags, ',');

            // "/changes" always follows the tags segment, e.g. ".../a,b/changes".
            url += "/changes";

            res = Http.execute("GET", url, null, Collections.singletonMap("X-Auth-Token", token));

            if(res == null || !res.isSuccessful())
                throw new IOException("Unable to connect to the Sample Server");

            // The response stays open here. Its body stream passes to PlcDataChanges, which reads
            // it and closes the reader once start() has run.
            return new PlcDataChanges(res.body().charStream());

        } catch (Exception e) {
            Log.error("Can't get PLC data changes for " + mac + ":" + id, e);

            // An unsuccessful response still holds its connection, so it is closed before the
            // failure is returned.
            if(res != null)
                res.close();

            return new PlcDataChanges(false, e.getMessage());
        }
    }

    /**
     * Writes data point(s) of the device
     * @param token User token
     * @param mac MAC address of the device or of the parent device
     * @param id Source ID that identifies the device
     * @param data Values mapped to Ids to write
     * @return The result of the write
     */
    public static PlcDataStatus writeData(String token, String mac, String id, Map<String, String> data) {
        try {
            // Format checks run before any request, so a malformed token or MAC fails without
            // network traffic.
            if(!IdCodes.isUuid(token) || !IdCodes.isHrPrefixed(mac))
                throw new IllegalArgumentException("Invalid argument format.");

            String url = "https://portal.example/2/data/write/{id}/{port}"
                    .replace("{id}", mac)
                    .replace("{port}", id);

            String res = Http.request(url, data, Collections.singletonMap("X-Auth-Token", token));

            if(res == null)
                throw new IOException("Unable to connect to the Sample Server");

            return GlobalContext.gson.fromJson(res, PlcDataStatus.class);

        } catch (Exception e) {
            Log.error("Can't get PLC data for " + mac + ":" + id, e);

            return new PlcDataStatus(false, e.getMessage());
        }
    }
}
