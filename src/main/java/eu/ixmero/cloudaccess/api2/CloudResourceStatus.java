/*
 * Status result of a single-resource request, carrying one CloudResource alongside the success
 * flag and message of CloudApiStatus.
 */
package eu.ixmero.cloudaccess.api2;

import com.google.gson.annotations.Expose;

public class CloudResourceStatus extends CloudApiStatus {
    @Expose
    private final CloudResource resource = null;

    /**
     * Keeps only the message; success is false and resource is null.
     */
    public CloudResourceStatus(boolean success, CloudResource resource, String message) {
        super(false, message);
    }

    public final CloudResource getResource() {
        return this.resource;
    }
}
