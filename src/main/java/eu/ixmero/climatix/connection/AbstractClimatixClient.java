/*
 * Queues Climatix controller requests, runs them in batches on background worker threads, and
 * hands each batch's JSON result to subclasses on a single delivery thread. executeRequest either
 * answers from the info's demo values or, when the controller is enabled, routes requests by type.
 * Trend reads go to a trend queue that is processed one action at a time. Other GenericActions go
 * to the main queue, which is processed in batches of up to QUERY_ID_CAPACITY. Worker threads call
 * the subclass's executeActions and push an ActionResultBatch onto resultQueue, which
 * ResultDelivery drains into handleResults in order. Threads start lazily, are interrupted and
 * dropped when the controller is disabled, and pause removes queued work by delivering it with the
 * shared cancelled object.
 */
package eu.ixmero.climatix.connection;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import eu.ixmero.cloudaccess.Http;
import eu.ixmero.context.GlobalContext;
import eu.ixmero.controller.Controller;
import eu.ixmero.controller.ControllerRegistry;
import eu.ixmero.controller.Request2;
import eu.ixmero.controller.climatix.ActionBatchWorker;
import eu.ixmero.controller.climatix.DelegatingController;
import eu.ixmero.controller.climatix.ErrorCode;
import eu.ixmero.controller.climatix.MemberErrorCode;
import eu.ixmero.action.GenericAction;
import eu.ixmero.action.NullAction;
import eu.ixmero.action.ReadAction;
import eu.ixmero.action.ReadTrendAction;
import eu.ixmero.action.WriteAction;
import eu.ixmero.generic.LeveledQueue;
import eu.ixmero.info.controllerinfo.ClimatixJSONControllerInfo;
import eu.ixmero.info.controllerinfo.ControllerInfo;
import eu.ixmero.poller.ClimatixPoller;
import eu.ixmero.poller.PollerDatabase;
import eu.ixmero.utils.Async;
import eu.ixmero.utils.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

import okhttp3.OkHttpClient;

/**
 * This class handles the result batches and errors. Also pausing, demo mode and disabling here.
 */
abstract class AbstractClimatixClient extends Controller {

    /**
     * These are shared, preset error results. executeActions must return the exact timeoutObject
     * instance for a timeout to be counted, because handleTimeouts compares by reference.
     */
    protected static final JsonObject timeoutObject = new JsonObject();
    protected static final JsonObject deserializationErrorObject = new JsonObject();

    protected static final JsonObject unauthorizedObject = new JsonObject();
    protected static final JsonObject cancelledObject = new JsonObject();

    static {
        timeoutObject.addProperty("error", ErrorCode.TIMEOUT.getCode());
        deserializationErrorObject.addProperty("error", ErrorCode.DESERIALIZATION_ERROR.getCode());
        unauthorizedObject.addProperty("error", ErrorCode.UNAUTHORIZED.getCode());
        cancelledObject.addProperty("error", ErrorCode.CANCELLED.getCode());
    }

    /**
     * Batch size of the main action worker. It is read when that worker thread is created, so a
     * change only affects workers started afterwards.
     */
    protected int QUERY_ID_CAPACITY = 50;

    private final LeveledQueue<GenericAction> actionQueue = new LeveledQueue<>(4);
    private final LeveledQueue<GenericAction> trendsActionQueue = new LeveledQueue<>(3);
    private final LinkedBlockingQueue<ActionResultBatch> resultQueue = new LinkedBlockingQueue<>();

    protected final OkHttpClient httpClient;
    /**
     * Created lazily by startTrendActionExecutor with the default client settings, unlike
     * httpClient, which comes from the subclass and is null on mobile.
     */
    protected OkHttpClient trendsHttpClient;

    private Thread actionExecutorThread;
    private Thread trendActionExecutorThread;
    private Thread resultDeliverThread;

    /**
     * Counts consecutive timed-out batches of the main worker and is reset by any other result. It
     * is only touched from that worker thread.
     */
    private int timeoutsCount;

    AbstractClimatixClient(ClimatixJSONControllerInfo info) {
        super(info);
        httpClient = GlobalContext.getMobile() ? null : createHttpClient();
    }

    /**
     * Number of consecutive timeouts that triggers marking the poller as disconnected. With 2, the
     * second timeout in a row does it.
     */
    protected int timeoutThreshold() {
        return 2;
    }

    /**
     * @return the controller info as ClimatixJSONControllerInfo
     */
    public ClimatixJSONControllerInfo getClimatixInfo() {
        return (ClimatixJSONControllerInfo) super.getInfo();
    }

    @Override
    public void executeRequest(Request2 request) {
        // Demo mode never uses the network. Each request gets a synthetic result that still
        // travels through the normal delivery queue.
        if (getClimatixInfo().isDemoMode()) {
            if (request instanceof ReadAction) {
                String demoValue = (String) getClimatixInfo().getDemoValues().get(((ReadAction) request).getId());
                // A demo value wrapped as "__...__" stands for a member error. The inner text is
                // parsed as JSON into a MemberErrorCode, and its code is reported under "states"
                // for this id. For "__x__" the inner text is "x". A missing value is null and
                // skips this branch.
                if (demoValue != null && demoValue.startsWith("__") && demoValue.endsWith("__")) {
                    String demoErrorValue = demoValue.substring(2, demoValue.length() - 2);
                    MemberErrorCode memberErrorCode = GlobalContext.gson.fromJson(demoErrorValue, MemberErrorCode.class);
                    JsonPrimitive memberError = null;
                    try {
                        memberError = new JsonPrimitive(memberErrorCode.getCode());
                    } catch (Exception e) {
                        Log.error("Can't parse demo error value: " + demoErrorValue, e);
                    }
                    // If the inner text parses to null or its code cannot be read, the read is
                    // answered with the deserialization error object.
                    if (memberError == null) {
                        queueResults(Collections.singletonList((GenericAction) request), deserializationErrorObject);
                    } else {
                        JsonObject obj = new JsonObject();
                        obj.add("values", new JsonObject());
                        obj.add("states", new JsonObject());
                        obj.getAsJsonObject("states").add(((ReadAction) request).getId(), memberError);
                        queueResults(Collections.singletonList((GenericAction) request), obj);
                    }
                } else {
                    // Plain demo values are parsed as JSON. If that throws, they are retried
                    // wrapped in quotes as a JSON string. A missing value parses to null with Gson
                    // and so ends as a deserialization error.
                    JsonElement element = null;
                    try {
                        element = GlobalContext.gson.fromJson(demoValue, JsonElement.class);
                    } catch (Exception e1) {
                        // retry as a JSON string literal
                        try {
                            element = GlobalContext.gson.fromJson("\"" + demoValue + "\"", JsonElement.class);
                        } catch (Exception e) {
                            Log.error("Can't parse demo value: " + demoValue, e);
                        }
                    }
                    if (element == null) {
                        queueResults(Collections.singletonList((GenericAction) request), deserializationErrorObject);
                    } else {
                        JsonObject obj = new JsonObject();
                        obj.add("values", new JsonObject());
                        obj.getAsJsonObject("values").add(((ReadAction) request).getId(), element);
                        queueResults(Collections.singletonList((GenericAction) request), obj);
                    }
                }
            } else if (request instanceof WriteAction) {
                // Writes update the demo map, so later demo reads of the same id return the
                // written value.
                getClimatixInfo().getDemoValues().put(((WriteAction) request).getId(), ((WriteAction) request).getValue());
                queueResults(Collections.singletonList((GenericAction) request), new JsonObject());
            } else if (request instanceof NullAction) {
                queueResults(Collections.singletonList((GenericAction) request), new JsonObject());
            } else {
                // Any other request type is answered as cancelled in demo mode.
                queueResults(Collections.singletonList((GenericAction) request), cancelledObject);
            }
        } else {
            if (!isEnabled()) {
                // A disabled controller answers immediately on the caller's thread, bypassing the
                // result queue.
                request.deliverResult(new ActionResult(ErrorCode.UNAUTHORIZED));
                return;
            }
            if (request instanceof ReadTrendAction) {
                // The worker is started before the entry is added. Entries are added under mutex,
                // the same lock pause holds while it drains the queues.
                startTrendActionExecutor();
                synchronized (mutex) {
                    trendsActionQueue.addEntry((GenericAction) request);
                }
            } else if (request instanceof GenericAction) {
                startActionExecutor();
                synchronized (mutex) {
                    actionQueue.addEntry((GenericAction) request);
                }
            }
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Interrupted threads are dropped, and nulling the fields makes the start methods create
        // new ones once the controller is enabled again. The delivery loop stops because it
        // re-checks isEnabled().
        if (!enabled) {
            if (trendActionExecutorThread != null) {
                trendActionExecutorThread.interrupt();
                trendActionExecutorThread = null;
            }
            if (actionExecutorThread != null) {
                actionExecutorThread.interrupt();
                actionExecutorThread = null;
            }
            if (resultDeliverThread != null) {
                resultDeliverThread.interrupt();
                resultDeliverThread = null;
            }
        }
    }

    protected abstract OkHttpClient createHttpClient();

    protected OkHttpClient createDefaultHttpClient() {
        return Http.createClient(false, true, true, false, true, 5000, 5 * 60 * 1000);
    }

    /**
     * Starts the thread that executes the queued trend actions, one per batch.
     */
    private synchronized void startTrendActionExecutor() {
        // Re-checked here because the enabled state can change between executeRequest's check and
        // this synchronized call.
        if (!isEnabled()) {
            return;
        }
        if (trendsHttpClient == null) {
            trendsHttpClient = createDefaultHttpClient();
        }
        // A missing or finished thread is replaced, so a worker that has died is restarted by the
        // next request.
        if (trendActionExecutorThread == null || !trendActionExecutorThread.isAlive()) {
            // With a batch size of 1, each trend read is handed to executeActions on its own.
            trendActionExecutorThread = new Thread(new ActionBatchWorker<GenericAction, Object>(this, trendsActionQueue, 1) {
                @Override
                protected final void handleResults(List<GenericAction> actions, Object results) {
                    queueResults(actions, (JsonObject) results); //-> delivery
                }

                @Override
                protected final void requeue(List<GenericAction> actions) {
                    // Actions handed back by the worker are not put back into a queue; they are
                    // delivered as cancelled.
                    queueResults(actions, cancelledObject);
                }

                @Override
                protected final Object processBatch(List<GenericAction> batch) {
                    return executeActions(batch);
                }
            });
            trendActionExecutorThread.setName("Climatix Client Trends Action Executor");
            trendActionExecutorThread.start();
        }
    }

    private synchronized void startActionExecutor() {
        if (!isEnabled()) {
            return;
        }
        if (actionExecutorThread == null || !actionExecutorThread.isAlive()) {
            // The main worker batches up to QUERY_ID_CAPACITY actions per executeActions call and
            // wraps each call in timeout tracking.
            actionExecutorThread = new Thread(new ActionBatchWorker<GenericAction, Object>(this, actionQueue, QUERY_ID_CAPACITY) {
                @Override
                protected final void handleResults(List<GenericAction> actions, Object results) {
                    queueResults(actions, (JsonObject) results); //-> delivery
                }

                @Override
                protected final void requeue(List<GenericAction> actions) {
                    queueResults(actions, cancelledObject);
                }

                @Override
                protected final Object processBatch(List<GenericAction> batch) {
                    return handleTimeouts(batch);
                }

                // after repeated timeouts of the active controller, mark the poller as disconnected and pause
                private JsonObject handleTimeouts(List<GenericAction> batch) {
                    JsonObject results = executeActions(batch);
                    // Reference comparison: only the shared timeoutObject counts as a timeout, not
                    // an equal copy.
                    if (timeoutObject == results) {
                        timeoutsCount++;
                        try {
                            // Example with a threshold of 2: timeout, then timeout, makes the
                            // count 2 and triggers the check. The counter is not reset here, so
                            // every later consecutive timeout repeats the check until a
                            // non-timeout result arrives.
                            if (timeoutsCount >= timeoutThreshold()) {
                                ClimatixGenericController controller = (ClimatixGenericController) ((DelegatingController) ControllerRegistry.getController(getUid())).getDelegate();
                                // Only the client currently active for this uid disconnects the
                                // poller. A client that is not active can time out without
                                // affecting it.
                                if (controller.getActiveController() == AbstractClimatixClient.this) {
                                    ClimatixPoller poller = (ClimatixPoller) PollerDatabase.getPoller(getUid());
                                    poller.markNoConnection();
                                    // A soft pause cancels queued reads and leaves writes queued.
                                    pause(false);
                                }
                            }
                        } catch (Exception e) {
                            // Lookup or cast failures are only logged, and the timeout result is
                            // still returned.
                            Log.error(e);
                        }
                    } else {
                        timeoutsCount = 0;
                    }
                    return results;
                }
            });
            actionExecutorThread.setName("Climatix Client Action Executor");
            actionExecutorThread.start();
        }
    }

    /**
     * Started on demand from queueResults and pause, so while the controller is enabled no batch
     * is queued without a running consumer.
     */
    private synchronized void startResultDelivery() {
        if (!isEnabled()) {
            return;
        }
        if (resultDeliverThread == null || !resultDeliverThread.isAlive()) {
            // explicit 1 MiB stack size
            resultDeliverThread = new Thread(null, new ResultDelivery(), "Climatix Client Result Delivering Thread", 1024 * 1024);
            resultDeliverThread.start();
        }
    }

    /**
     * Executes a batch of actions.
     *
     * @param actions
     * @return Result(JsonObject)
     */
    protected abstract JsonObject executeActions(List<GenericAction> actions);

    /**
     * resultQueue is unbounded, so put never waits for space. An interrupt loses this batch after
     * it is logged.
     */
    private void queueResults(List<GenericAction> actions, JsonObject results) {
        startResultDelivery();
        try {
            resultQueue.put(new ActionResultBatch(actions, results));
        } catch (InterruptedException e) {
            Log.error("Adding results interrupted", e);
        }
    }

    /**
     * Called only from the delivery thread, one batch at a time, in queue order.
     */
    protected abstract void handleResults(List<GenericAction> actions, JsonObject results);

    @Override
    public void pause(boolean hard) {
        // A hard pause takes out every queued action except NullActions, plus all trend actions.
        // It also asynchronously cancels in-flight calls on both clients tagged with this
        // hashCode. A soft pause only takes ReadActions out of the main queue, so writes and trend
        // reads keep going.
        synchronized (mutex) {
            // remove queued requests and deliver them as cancelled
            startResultDelivery();
            try {
                List<GenericAction> list = new ArrayList<>();
                if (hard) {
                    synchronized (actionQueue) {
                        for (Iterator<GenericAction> iterator = actionQueue.iterator(); iterator.hasNext(); ) {
                            GenericAction action = iterator.next();
                            if (!(action instanceof NullAction)) {
                                list.add(action);
                                iterator.remove();
                            }
                        }
                    }
                    list.addAll(trendsActionQueue.drainAll());
                    if (httpClient != null) {
                        // Cancellation runs on another thread, so pause does not block on it while
                        // holding mutex.
                        Async.run(() -> Http.cancelCalls(httpClient, hashCode(), true));
                    }
                    if (trendsHttpClient != null) {
                        Async.run(() -> Http.cancelCalls(trendsHttpClient, hashCode(), true));
                    }
                } else {
                    synchronized (actionQueue) {
                        for (Iterator<GenericAction> iterator = actionQueue.iterator(); iterator.hasNext(); ) {
                            GenericAction action = iterator.next();
                            if (action instanceof ReadAction) {
                                list.add(action);
                                iterator.remove();
                            }
                        }
                    }
                }
                if (!list.isEmpty()) {
                    // Removed actions are delivered as one cancelled batch. Nothing is queued if
                    // none were removed.
                    resultQueue.add(new ActionResultBatch(list, cancelledObject));
                }
            } catch (Exception e) {
                Log.error("Pausing interrupted", e);
            }
        }
    }

    @Override
    public Request2<?> createDummyRequest() {
        return new NullAction();
    }

    @Override
    public void setAuthentication(AuthenticationState authenticationState) {
        synchronized (mutex) {
            // Only the step from authenticated to not authenticated cancels in-flight calls on the
            // main client. Other transitions just record the new state.
            if (getAuthentication() == AuthenticationState.AUTHENTICATED && authenticationState == AuthenticationState.NOT_AUTHENTICATED) {
                Async.run(() -> Http.cancelCalls(httpClient, hashCode(), true));
            }
            super.setAuthentication(authenticationState);
        }
    }

    @Override
    public int getQueueSize() {
        // Counts only the main queue; trend reads waiting in trendsActionQueue are not included.
        return actionQueue.size();
    }

    @Override
    public final ClimatixJSONControllerInfo getInfo() {
        return getClimatixInfo();
    }

    private final class ResultDelivery implements Runnable {
        @Override
        public final void run() {
            // take() blocks until a batch arrives. An interrupt leaves results null, so the loop
            // re-checks isEnabled() and exits after setEnabled(false).
            while (isEnabled()) {
                ActionResultBatch results = null;
                try {
                    results = resultQueue.take();
                } catch (InterruptedException e) {
                    Log.debug("Waiting for results interrupted", e);
                }
                if (results != null) {
                    handleResults(results.actions, results.results);
                }
            }
        }
    }
}
