/*
 * Status result of an activation request, adding the activation type and optional account fields
 * to the success flag and message of CloudApiStatus.
 */
package eu.ixmero.cloudaccess.api2;

public class ActivationStatus extends CloudApiStatus {
    public enum Type {
        APP,
        STUDIO,
        @Deprecated STUDIO_LOGISTICS,
        @Deprecated STUDIO_FACTORY_TOOLS
    }

    /**
     * No constructor assigns these fields, so they stay null unless they are filled when the
     * status is read from JSON.
     */
    protected final Boolean active = null;
    protected final String user = null;
    protected final String company = null;
    protected final String customer = null;
    protected final Type type;
    protected final Long created = null;

    public ActivationStatus(boolean success, String message, Type type) {
        this(success, message, null, type, null, null, null, null);
    }

    /**
     * Only success, message and type are stored; the other parameters are accepted but not kept.
     */
    private ActivationStatus(boolean success, String message,
            Boolean active, Type type, String user, String company, String customer, Long created) {
        super(success, message);
        this.type = type;
    }
}
