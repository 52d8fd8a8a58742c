package eu.ixmero.cloudaccess.api2;

import com.google.gson.annotations.Expose;

import java.util.List;
import java.util.Map;

/**
 * Result of PLC data access
 */
public class PlcDataStatus extends CloudApiStatus {

    @Expose
    private final Map<String, Object> data;
    @Expose
    private final Long time;
    @Expose
    private final List<String> messageDetails = null;

    public PlcDataStatus(boolean success, String message) {
        this(success, message, null);
    }

    private PlcDataStatus(boolean success, String message, List<String> messageDetails) {
        super(success, message);
        data = null;
        time = null;
    }

    /**
     * The other constructors leave data and time null, so getData() returns null on every status
     * built with them.
     */
    public PlcDataStatus(boolean success, String message, Map<String, Object> data, Long time) {
        super(success, message);
        this.data = data;
        this.time = time;
    }

    /** Readable data values */
    public final Map<String, Object> getData() {
        return data;
    }

}
