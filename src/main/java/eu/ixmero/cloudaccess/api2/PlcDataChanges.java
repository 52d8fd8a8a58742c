/*
 * Reads a JSON array of data changes from a character stream on a background thread and hands each
 * parsed change to registered listeners. A stream-backed instance is built from a Reader; start()
 * launches a single reader thread, addListener() registers callbacks, and stop() clears the
 * listeners and interrupts the thread. Registration, notification, start and stop all share the
 * object's monitor, so each listener callback runs while that lock is held. The reader is closed
 * when the thread ends, whether at the end of the array, on interrupt or on an error.
 */
package eu.ixmero.cloudaccess.api2;

import com.google.gson.annotations.Expose;
import com.google.gson.stream.JsonReader;

import eu.ixmero.context.GlobalContext;
import eu.ixmero.utils.Log;

import java.io.IOException;
import java.io.Reader;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class PlcDataChanges extends CloudApiStatus {

    /**
     * Null for failure instances, which makes start() refuse to run.
     */
    private final JsonReader jsonReader;

    public static class Change {

        @Expose private Map<String, Object> data;
        @Expose private Long time;

        /** Changed data values */
        public final Map<String, Object> getData() {
            return data;
        }

        /** Time of the change */
        public final Long getTime() {
            return time;
        }
    }

    public interface Listener {
        void onChange(Change change);
        void onError(Exception e);
    }

    /**
     * Insertion-ordered and duplicate-free, so listeners are notified in the order they were first
     * added.
     */
    private final Set<Listener> listeners = new LinkedHashSet<>();
    private Thread thread;

    public PlcDataChanges(boolean success, String message) {
        super(false, message);
        jsonReader = null;
    }

    public PlcDataChanges(Reader reader) {
        super(true, "OK");
        jsonReader = new JsonReader(reader);
    }

    public final synchronized boolean start() {
        if(thread != null) {
            Log.error("Change processing already started");
            return false;
        }

        if(jsonReader == null) {
            Log.error("No stream to process");
            return false;
        }

        thread = new Thread(() -> {
            try {
                jsonReader.beginArray();

                // The interrupt flag is checked only between array elements, so stop() takes
                // effect once the current element has been read; Thread.interrupted() also clears
                // the flag.
                while(!Thread.interrupted() && jsonReader.hasNext()) {
                    Change change = (Change) GlobalContext.gson.fromJson(jsonReader, Change.class);
                    if(change.getData() != null)
                        notifyChange(change);
                    else
                        skipChange(change);
                }
            } catch (Exception e) {
                Log.error("Change read exception " + e);
                notifyError(e);
            } finally {
                try {
                    jsonReader.close();
                } catch (IOException e) {}
            }
        }, "PLC data changes");
        thread.start();
        return true;
    }

    public final synchronized void stop() {
        listeners.clear();
        if(thread != null)
            thread.interrupt();
    }

    public final synchronized void addListener(Listener l) {
        listeners.add(l);
    }

    private synchronized void notifyChange(Change change) {
        for (Listener l : listeners) {
            l.onChange(change);
        }
    }

    private synchronized void skipChange(Change change) {
        for (Listener l : listeners) {

        }
    }

    private synchronized void notifyError(Exception e) {
        for (Listener l : listeners) {
            l.onError(e);
        }
    }
}
