/*
 * Status result of a resource list request, exposing a list of CloudResource entries alongside the
 * success flag and message of CloudApiStatus.
 */
package eu.ixmero.cloudaccess.api2;

import java.util.ArrayList;
import java.util.List;

public class CloudResourceListStatus extends CloudApiStatus {

    private final List<CloudResource> resources = new ArrayList<>();

    /**
     * Keeps only the message; success is stored as false and the list field starts empty.
     */
    public CloudResourceListStatus(boolean success, List<CloudResource> resources, String message) {
        super(false, message);
    }

    public final List<CloudResource> getResources() {
        return this.resources;
    }

}
