/*
 * Builds authenticated cloud resource requests and parses their JSON replies into status objects.
 * getResource chooses between an ID lookup and a path, name and extension lookup, both sent
 * through requestResource, while getResourceList fetches the whole list in one call. Each request
 * checks its arguments, normalizes a token that IdCodes reports as C-prefixed, sends the token in
 * the X-Auth-Token header, and turns any exception, including an unreachable server, into a failed
 * status carrying the exception message instead of throwing.
 */
package eu.ixmero.cloudaccess.api2;

import eu.ixmero.cloudaccess.Http;
import eu.ixmero.context.GlobalContext;
import eu.ixmero.utils.IdCodes;
import eu.ixmero.utils.Log;

import java.io.IOException;
import java.util.Collections;

import org.apache.commons.io.FilenameUtils;

public class Resources {

    /** Looks up a resource by its UUID, or else by its file path. */
    public static CloudResourceStatus getResource(String token, String id, boolean includeData) {
        // Both lookup kinds request the resource data only when includeData is true.
        if(IdCodes.isUuid(id))
            return requestResource(token, id, null, null, null, includeData, null);

        // For example, "docs/a/report.pdf" splits into path "docs/a", name "report" and extension
        // "pdf".
        String path = FilenameUtils.getPathNoEndSeparator(id);
        String name = FilenameUtils.getBaseName(id);
        String extension = FilenameUtils.getExtension(id);

        return requestResource(token, null, path, name, extension, includeData, null);
    }

    private static CloudResourceStatus requestResource(String token, String id, String path, String name,
                                                    String extension, boolean data, Boolean optimized) {

        try {
            // && binds tighter than ||, so this rejects a missing token, or a missing ID together
            // with any missing path part.
            if(token == null || id == null && (path == null || name == null || extension == null))
                throw new IllegalArgumentException("Invalid argument.");

            if(IdCodes.isCPrefixed(token))
                token = IdCodes.normalizeId(token);

            String url;
            if(id != null) {
                url = "https://portal.example/2/resource/{id}".replace("{id}", id);
                if(optimized != null)
                    url += "?optimized=" + optimized;
                // The query starts with "?" unless optimized has already opened it; with optimized
                // null and data false, ID "abc" yields .../resource/abc?data=false.
                if(!data)
                    url += (optimized == null ? "?" : "&") + "data=false";
            } else {
                url = "https://portal.example/2/resource/?path={path}&name={name}&extension={extension}"
                        .replace("{path}", path)
                        .replace("{name}", name)
                        .replace("{extension}", extension);
                // The path form already has a query string, so extra parameters are appended with
                // "&".
                if(optimized != null)
                    url += "&optimized=" + optimized;
                if(!data)
                    url += "&data=false";
            }

            String res = Http.request(url, null, Collections.singletonMap("X-Auth-Token", token));

            if(res == null)
                throw new IOException("Unable to connect to the Sample Server");

            return GlobalContext.gson.fromJson(res, CloudResourceStatus.class);

        } catch (Exception e) {
            Log.error("Can't get the resource", e);

            // The failed status carries no resource, only the exception message.
            return new CloudResourceStatus(false, null, e.getMessage());
        }
    }

    public static CloudResourceListStatus getResourceList(String token) {
        try {
            if(token == null)
                throw new IllegalArgumentException("Invalid argument.");

            if(IdCodes.isCPrefixed(token))
                token = IdCodes.normalizeId(token);

            String res = Http.request("https://portal.example/2/resource", null,
                    Collections.singletonMap("X-Auth-Token", token));

            if(res == null)
                throw new IOException("Unable to connect to the Sample Server");

            return GlobalContext.gson.fromJson(res, CloudResourceListStatus.class);

        } catch (Exception e) {
            Log.error("Can't get resource list", e);

            return new CloudResourceListStatus(false, null, e.getMessage());
        }
    }
}
