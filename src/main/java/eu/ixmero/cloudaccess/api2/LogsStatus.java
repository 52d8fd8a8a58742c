/*
 * Status result of a log upload, adding nothing to the success flag and message of CloudApiStatus.
 */
package eu.ixmero.cloudaccess.api2;

public class LogsStatus extends CloudApiStatus {

    public LogsStatus(boolean success, String message) {
        super(success, message);
    }

}
