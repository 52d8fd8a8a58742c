/*
 * Activation status for app activations, adding the outcome code and a plc field to
 * ActivationStatus, with the type fixed to APP.
 */
package eu.ixmero.cloudaccess.api2;

import com.google.gson.annotations.Expose;

public class AppActivationStatus extends ActivationStatus {
    public enum Result {
        ACTIVATED,
        REACTIVATED,
        DEACTIVATED,

        FAILED_BAD_PLC,
        FAILED_BAD_TOKEN,
        FAILED_TOO_MANY_DEVICES,

        FAILED_OTHER
    }

    /**
     * Outcome read from the portal reply, or FAILED_OTHER in the failure statuses built by
     * Activations.
     */
    @Expose protected final Result result;
    @Expose protected final String plc = null;

    /**
     * Used for locally built results; the stored success flag is false and plc stays null.
     */
    public AppActivationStatus(boolean success, String message, Result result) {
        this(false, message, result, null);
    }

    private AppActivationStatus(boolean success, String message, Result result, String plc) {
        super(success, message, Type.APP);
        this.result = result;
    }

    public final Result getResult() {
        return result;
    }
}
