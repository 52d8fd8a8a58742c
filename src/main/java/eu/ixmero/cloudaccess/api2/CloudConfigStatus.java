/*
 * Status result of a config request, exposing the returned CloudConfig alongside the success flag
 * and message of CloudApiStatus.
 */
package eu.ixmero.cloudaccess.api2;

public class CloudConfigStatus extends CloudApiStatus {

    private final String id = null;
    private final CloudConfig cloudConfig = null;

    /**
     * Only the message is kept; success is recorded as false, and the id and config fields stay
     * null.
     */
    public CloudConfigStatus(boolean success, String id, CloudConfig cloudConfig, String message) {
        super(false, message);
    }

    public final CloudConfig getCloudConfig() {
        return this.cloudConfig;
    }
}
