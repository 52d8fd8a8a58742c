package eu.ixmero.app.mc;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import eu.ixmero.cloudaccess.api2.CloudApiStatus;
import eu.ixmero.context.GlobalContext;
import eu.ixmero.function.Quadruple;
import eu.ixmero.function.QuadFunction;
import eu.ixmero.function.ThrowingBiConsumer;
import eu.ixmero.function.ThrowingBiFunction;
import eu.ixmero.function.ThrowingConsumer;
import eu.ixmero.function.ThrowingFunction;
import eu.ixmero.function.ThrowingSupplier;
import eu.ixmero.function.TriConsumer;
import eu.ixmero.function.TriFunction;
import eu.ixmero.utils.Log;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.LocalTime;

/**
 * Bridge for method calls between backend and frontend
 */
public class MC {

    /**
     * String when {@code true}
     */
    public final static String TRUE = Boolean.toString(true);
    /**
     * String when {@code false}
     */
    public final static String FALSE = Boolean.toString(false);

    /**
     * Marker used on the bridge in place of {@code null} arguments and return values.
     */
    public final static String NULL = "__NULL__";

    /**
     * Constant to be returned by methods which return an empty list of strings
     */
    public final static String EMPTY_LIST = "[]";

    /**
     * Constant to be used as a separator of method arguments. Used to split the string into
     * single arguments for processing.
     */
    public final static String DELIMITER = "__:__";

    /**
     * Shared instance of GSON for JSON serialization / deserialization
     */
    public final static Gson GSON = (new GsonBuilder()).disableHtmlEscaping().serializeNulls().enableComplexMapKeySerialization().create();

    /**
     * Flag indicating whether to log returns from handler methods. Can be used for debugging.
     */
    private static final Boolean LOG_CALLS = false;

    /**
     * Null until setMethodInvoker runs; while it is null, call() defers to a waiting thread
     * instead of calling.
     */
    private static MethodInvoker methodInvoker;
    /**
     * Lock used for waiting while the front-end is being initialized
     */
    public static final Object lock = new Object();

    /**
     * Keyed by method name. A concurrent map lets handle() look up handlers while others are
     * registered or removed, with no external locking.
     */
    private static final Map<String, ThrowingFunction<String, String>> handlers = new ConcurrentHashMap<>();

    /**
     * init() runs in list order, so if two implementations register the same name, the one later
     * in this list wins.
     */
    private static final List<Impl> mcImplementations = Arrays.asList(
            new LogMC(),
            new LifecycleMC(),
            new GCMC(),
            new CliMC(),
            new ConfigMC(),
            new InfoMC(),
            new CustomerMC(),
            new BrandMC(),
            new ControllersMC(),
            new PollersMC(),
            new HouseMC(),
            new ListenersMC(),
            new ThemeMC(),
            new TopologyItemMC(),
            new ResourcesMC(),
            new PairingMC(),
            new TranslationsMC(),
            new TrendsMC(),
            new AlarmsMC(),
            new HubMC(),
            new OtsMC()
    );

    static {
        // Runs once when the class loads. An exception from any init() fails initialization of MC,
        // and every later use of MC then throws as well.
        for (Impl i : mcImplementations) {
            i.init();
        }
    }

    /**
     * Initialize the MC implementation. The handler registration is performed when the class is
     * loaded; this method only makes sure that this has happened.
     */
    public static void init() {
        // The only work is the log line; referencing MC here is enough to load it and run the
        // static block above.
        Log.info("MC initialized");
    }

    /**
     * String conversion for general objects. Use instead of {@link String#valueOf(Object)} to have
     * consistent conversions to strings.
     */
    public static String valueOf(Object obj) {
        // Null stays null, and handle() later sends it as NULL. Collections, maps and
        // CloudApiStatus go through GSON. Enums give their constant name, not toString(). Anything
        // else uses toString(). Example: Boolean true gives "true", equal to TRUE.
        return (obj == null)
                ? null
                : (
                        (obj instanceof Collection || obj instanceof Map || obj instanceof CloudApiStatus)
                                ? GSON.toJson(obj)
                                : (
                        (obj instanceof Enum)
                                ? ((Enum) obj).name()
                                :(
                                    (obj instanceof LocalTime)
                                        ? Integer.toString(((LocalTime) obj).millisOfDay().get())
                                        : obj.toString()
                            )
                        )
                );
    }

    /**
     * Factory method for callbacks allowing throwing exceptions in {@link Callback#onSuccess(String)}
     * @implNote {@link Callback#onError(String)} only logs the returned errors; use lambdas for
     * general callbacks
     */
    public static Callback callback(ThrowingConsumer<String> onSuccess) {
        return new Callback() {
            @Override
            public void onSuccess(String result) {
                // Exceptions from onSuccess are logged and swallowed, so they never reach the
                // invoker that delivered the result.
                try {
                    onSuccess.accept(result);
                } catch (Exception e) {
                    Log.warn("MC onSuccess callback error: " + e);
                }
            }

            @Override
            public void onError(String err) {
                Log.warn("MC error: " + err);
            }
        };
    }

    /**
     * Set a {@link MethodInvoker} for sending messages from the backend to the frontend
     * @throws RuntimeException if the {@code methodInvoker} is {@code null}
     */
    public static void setMethodInvoker(MethodInvoker methodInvoker) {
        // Checked before taking the lock, so a null invoker fails without waking any deferred
        // call.
        if (methodInvoker == null)
            throw new RuntimeException("MC MethodInvoker cannot be set to null");

        // The assignment and notifyAll happen under the lock the deferred threads wait on, so a
        // waiter cannot test the condition and then miss the wake-up.
        synchronized (lock) {
            MC.methodInvoker = methodInvoker;
            Log.info("MC MethodInvoker set");
            // Wakes every deferred thread. Each one re-checks both conditions, so threads still
            // waiting for uiReady go back to waiting.
            lock.notifyAll();
        }
    }

    /**
     * Register a handler method for zero arguments returning nothing
     * @param method fully-qualified name of the method's handler
     */
    public static void on(String method, Runnable runnable) {
        warnOnDuplicate(method);

        // Replaces any earlier handler of the same name; warnOnDuplicate only logs.
        handlers.put(method, arg -> {
            // Zero-argument handlers split the input only to warn about an unexpected count. The
            // argument itself is ignored.
            argsSplit(arg, method, 0);
            runnable.run();
            return null;
        });
    }

    /**
     * Register a handler method for zero arguments returning a string
     * @param method fully-qualified name of the method's handler
     */
    public static void on(String method, ThrowingSupplier<String> func) {
        warnOnDuplicate(method);

        handlers.put(method, arg -> {
            argsSplit(arg, method, 0);
            return func.get();
        });
    }

    /**
     * Register a handler method for one argument returning nothing
     * @param method fully-qualified name of the method's handler
     */
    public static void on(String method, ThrowingConsumer<String> func) {
        warnOnDuplicate(method);

        handlers.put(method, arg -> {
            argsSplit(arg, method, 1);
            // The handler gets the whole raw string, not a split part. A value containing
            // DELIMITER still arrives intact, only with a warning.
            func.accept(decodeNull(arg));
            return null;
        });
    }

    /**
     * Register a handler method for one argument returning a string
     * @param method fully-qualified name of the method's handler
     */
    public static void on(String method, ThrowingFunction<String, String> func) {
        warnOnDuplicate(method);

        handlers.put(method, arg -> {
            argsSplit(arg, method, 1);
            return func.apply(decodeNull(arg));
        });
    }

    /**
     * Register a handler method for two arguments returning nothing
     * @param method fully-qualified name of the method's handler
     */
    public static void on(String method, ThrowingBiConsumer<String,String> func) {
        warnOnDuplicate(method);

        handlers.put(method, arg -> {
            // Missing trailing arguments become null. Parts beyond the second are dropped, so a
            // three-part split loses the third. Each part is decoded from NULL separately.
            String[] args = argsSplit(arg, method, 2);
            func.accept(
                    (args.length > 0) ? decodeNull(args[0]) : null,
                    (args.length > 1) ? decodeNull(args[1]) : null);
            return null;
        });
    }

    /**
     * Register a handler method for two arguments returning a string
     * @param method fully-qualified name of the method's handler
     */
    public static void on(String method, ThrowingBiFunction<String,String,String> func) {
        warnOnDuplicate(method);

        handlers.put(method, arg -> {
            String[] args = argsSplit(arg, method, 2);
            return func.apply(
                    (args.length > 0) ? decodeNull(args[0]) : null,
                    (args.length > 1) ? decodeNull(args[1]) : null);
        });
    }

    /**
     * Register a handler method for three arguments returning nothing
     * @param method fully-qualified name of the method's handler
     */
    public static void on(String method, TriConsumer<String,String,String> func) {
        warnOnDuplicate(method);

        handlers.put(method, arg -> {
            String[] args = argsSplit(arg, method, 3);
            func.accept(
                    (args.length > 0) ? decodeNull(args[0]) : null,
                    (args.length > 1) ? decodeNull(args[1]) : null,
                    (args.length > 2) ? decodeNull(args[2]) : null);
            return null;
        });
    }

    /**
     * Register a handler method for three arguments returning a string
     * @param method fully-qualified name of the method's handler
     */
    public static void on(String method, TriFunction<String,String,String,String> func) {
        warnOnDuplicate(method);

        handlers.put(method, arg -> {
            String[] args = argsSplit(arg, method, 3);
            return func.apply(
                    (args.length > 0) ? decodeNull(args[0]) : null,
                    (args.length > 1) ? decodeNull(args[1]) : null,
                    (args.length > 2) ? decodeNull(args[2]) : null);
        });
    }

    /**
     * Register a handler method for four arguments returning nothing
     * @param method fully-qualified name of the method's handler
     */
    public static void on(String method, Quadruple<String,String,String,String> func) {
        warnOnDuplicate(method);

        handlers.put(method, arg -> {
            String[] args = argsSplit(arg, method, 4);
            func.accept(
                    (args.length > 0) ? decodeNull(args[0]) : null,
                    (args.length > 1) ? decodeNull(args[1]) : null,
                    (args.length > 2) ? decodeNull(args[2]) : null,
                    (args.length > 3) ? decodeNull(args[3]) : null);
            return null;
        });
    }

    /**
     * Register a handler method for four arguments returning a string
     * @param method fully-qualified name of the method's handler
     */
    public static void on(String method, QuadFunction<String,String,String,String,String> func) {
        warnOnDuplicate(method);

        handlers.put(method, arg -> {
            String[] args = argsSplit(arg, method, 4);
            return func.apply(
                    (args.length > 0) ? decodeNull(args[0]) : null,
                    (args.length > 1) ? decodeNull(args[1]) : null,
                    (args.length > 2) ? decodeNull(args[2]) : null,
                    (args.length > 3) ? decodeNull(args[3]) : null);
        });
    }

    /**
     * Removing an unknown name does nothing. Afterwards handle() answers __MC_Not_Implemented__
     * for that name.
     */
    public static void remove(String method) {
        handlers.remove(method);
    }

    /**
     * Handle a method and the arguments returning a value for MC communication through the bridge.
     * Logs and handles errors from exceptions thrown by the handling methods, both of
     * {@link Error} and {@link Exception} subclasses.
     * @param method fully-qualified name of the handler
     * @param arg arguments of the handler method, split by {@link #DELIMITER} if there are multiple
     * @return the returned value as a string, {@code __MC_Not_Implemented__} if the method is not
     *  implemented, and {@code __MC_Error__<ExceptionType>__:__<ExceptionMessage>} on errors
     */
    public static String handle(String method, String arg) {
        try {
            if (handlers.containsKey(method)) {
                // The wrapper stored by on() does the splitting and NULL decoding; here the
                // arguments are still one string.
                String ret = handlers.get(method).apply(arg);
                if (LOG_CALLS && !method.startsWith("log::")) {
                    String line = str(method, arg) + " --> " + ret;
                }
                // A null result goes back as the NULL marker, never as null. Every void handler
                // returns null, so it answers NULL.
                return encodeNull(ret);

            } else {
                Log.error(str(method, arg) + " not implemented");
                // Unknown names get this marker instead of an exception, so the frontend can tell
                // them apart from handler failures.
                return "__MC_Not_Implemented__";
            }

        } catch (Exception | Error e) {
            // Error is caught too, so a StackOverflowError in a handler still answers with the
            // error marker.
            Log.error("Error while processing " + str(method, arg), e);
            // Example: IllegalStateException("x") gives
            // "__MC_Error__java.lang.IllegalStateException__:__x". A null message appears as the
            // text "null".
            return "__MC_Error__" + e.getClass().getName() + DELIMITER + e.getMessage();
        }
    }

    /**
     * Call a method from backend to frontend with no callback.
     * If the {@link MethodInvoker} is not set yet or the UI is not ready, defers the call to
     * another thread until it is.
     * @see #setMethodInvoker(MethodInvoker)
     * @see #call(String, String, Callback)
     */
    public static void call(String method, String arg) {
        // The invoker receives null as the callback.
        call(method, arg, null);
    }

    /**
     * Call a method from backend to frontend with callback. Same as {@link #call(String, String)} in other regards.
     * @param method fully-qualified name of the frontend method
     * @param arg argument of the frontend method
     * @param callback callback for the event; may be {@code null}
     */
    public static void call(String method, String arg, Callback callback) {
        // Fast path: both conditions hold, so the call goes out directly on the caller's thread.
        if (methodInvoker != null && GlobalContext.uiReady) {
            if (LOG_CALLS) {
                str(method, arg);
            }
            methodInvoker.call(method, arg, callback);

        } else {
            Log.warn("Cannot call UI yet, deferred");
            // Each deferred call holds its own thread until released. Once woken, the threads
            // compete for the lock, so order among deferred calls is not preserved.
            Thread t = new Thread(() -> {
                synchronized (lock) {
                    // A loop rather than an if. It covers spurious wake-ups, and a notifyAll that
                    // arrives while uiReady is still false.
                    while (methodInvoker == null || !GlobalContext.uiReady) {
                        try {
                            lock.wait();
                        } catch (InterruptedException e) {
                            // noop
                        }
                    }
                    if (LOG_CALLS) {
                        str(method, arg);
                    }
                    // Made while still holding lock. Released calls therefore pass through the
                    // invoker one at a time, and setMethodInvoker blocks meanwhile.
                    methodInvoker.call(method, arg, callback);
                }
            }, "Deferred MC call to " + method);
            t.start();
        }
    }

    /**
     * Log a warning message if a handling method has been duplicated
     */
    private static void warnOnDuplicate(String method) {
        // Only warns; the caller's put still replaces the existing handler.
        if (handlers.containsKey(method)) {
            Log.warn("Registering duplicate MC method definition for " + method);
        }
    }

    /**
     * String representation for a MC communication event.
     * @return string representation containing a method and its arguments, e.g. {@code method(a,b)}
     */
    private static String str(String method, String arg) {
        String joined;
        // Both null and the literal text "null" log as empty parentheses. Example: str("a::b",
        // null) gives "a::b()".
        if (arg != null && !arg.equals("null")) {
            String[] args = argsSplit(arg);
            joined = (args == null) ? null : StringUtils.join(args, ",", 0, args.length);
        } else {
            joined = "";
        }
        return new StringBuilder()
                .append(method)
                .append("(")
                .append(joined)
                .append(")")
                .toString();
    }

    /**
     * Split method's arguments string to arguments array. Split is performed based on string separator.
     * @see #DELIMITER
     */
    private static String[] argsSplit(String arg) {
        return StringUtils.splitByWholeSeparator(arg, DELIMITER);
    }

    /**
     * Split method's arguments string to arguments array and log a warning if the number of
     * arguments is not the expected one. Split is performed based on string separator.
     * @param arg argument of the called method
     * @param method fully-qualified name of the called method
     * @param expectedArgs expected number of arguments of the method
     * @see #DELIMITER
     */
    private static String[] argsSplit(String arg, String method, int expectedArgs) {
        String[] args = StringUtils.splitByWholeSeparator(arg, DELIMITER);

        // Only a warning. A wrong count never stops the call; the wrappers pad missing arguments
        // with null.
        if (args.length != expectedArgs)
            Log.warn("Method " + method + " called with unexpected number of arguments: " + args.length + ", expected " + expectedArgs);
        return args;
    }

    /**
     * Decode the {@link #NULL} marker of an argument to {@code null}
     */
    private static String decodeNull(String arg) {
        // Compared by value, so any argument equal to the marker text arrives as null. A real
        // argument can never carry that text.
        if (NULL.equals(arg))
            return null;
        else
            return arg;
    }

    /**
     * Encode a {@code null} return value as the {@link #NULL} marker
     */
    private static String encodeNull(String arg) {
        if (arg != null)
            return arg;
        else
            return NULL;
    }

    /**
     * Interface for a wrapper class for {@code MC} implementations such as:
     * @see GCMC
     * @see HubMC
     * @see LogMC
     * @see AlarmsMC
     */
    public interface Impl {
        /**
         * Initialize the wrapper class, e.g. register its handlers.
         */
        void init();
    }

    /**
     * Method invoker used for sending messages through the MC bridge from back-end to front-end and
     * backward with response for method calls.
     */
    public interface MethodInvoker {
        /**
         * Call a client function from backend
         * @param method fully-qualified name of called method
         * @param arg string representation of the argument, may be empty string if the method
         *            should be called with no argument. Multiple arguments are separated by
         *            {@link #DELIMITER}
         * @param callback callback for the result, may be {@code null}
         */
        void call(String method, String arg, Callback callback);
    }

    /**
     * Standard callback instance for {@link MC} calls
     */
    public interface Callback {
        /**
         * Standard error from {@link MC} callback
         * @param err error message passed from the invoked method when an error occurs
         */
        void onError(String err);

        /**
         * Standard success call for callbacks
         * @param retval return value from the method to client
         */
        void onSuccess(String retval);
    }
}
