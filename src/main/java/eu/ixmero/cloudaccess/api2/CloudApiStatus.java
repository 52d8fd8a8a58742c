/*
 * Immutable success flag and message shared by the cloud API answers: Gson fills the @Expose
 * fields when parsing an answer, and the constructor builds a status in code.
 */
package eu.ixmero.cloudaccess.api2;

import com.google.gson.annotations.Expose;

/**
 * Common part of every cloud API answer. Filled by JSON deserialization, or built locally for a
 * failure.
 */
public class CloudApiStatus {

    @Expose
    private final boolean success;
    @Expose
    private final String message;

    public CloudApiStatus(boolean success, String message) {
        this.success = success;
        this.message = message;
    }

    /**
     * Being final, the two getters cannot be overridden, so every subclass reports success and
     * message as stored.
     */
    public final boolean isSuccess() {
        return success;
    }

    /** Error text, or on a successful activation the new auth token */
    public final String getMessage() {
        return message;
    }
}
