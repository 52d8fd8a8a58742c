/*
 * Queues Climatix actions, runs them in batches on a worker thread through the subclass's
 * executeBatch, and passes each batch with its JSON results to a second thread that gives every
 * action a result. Both threads start on first need, are restarted if they have died, and are
 * interrupted when the controller is disabled. Pausing takes queued reads (or, when flushing
 * writes, every non-dummy action) out of the queue and answers them with cancelled results. Two or
 * more consecutive timeouts on the connection currently in use mark the poller as disconnected.
 * The static JSON objects serve both as error results and as sentinels compared by identity.
 */
package eu.ixmero.climatix;

import com.google.gson.JsonObject;

import eu.ixmero.cloudaccess.Http;
import eu.ixmero.controller.Controller;
import eu.ixmero.controller.ControllerRegistry;
import eu.ixmero.controller.Request2;
import eu.ixmero.controller.climatix.ActionBatchWorker;
import eu.ixmero.controller.climatix.DelegatingController;
import eu.ixmero.controller.climatix.MemberErrorCode;
import eu.ixmero.action2.Action;
import eu.ixmero.action2.DummyAction;
import eu.ixmero.action2.ReadAction;
import eu.ixmero.context.GlobalContext;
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

import org.apache.commons.collections4.iterators.PeekingIterator;

abstract class ClimatixJsonControllerBase extends Controller {

    /**
     * Read only when the executor thread is created, so a change takes effect once a new worker
     * thread is built.
     */
    protected int QUERY_ID_CAPACITY = 10;

    /**
     * Filled by executeRequest, drained by the ActionBatchWorker, and emptied in part by pause
     * under locks on mutex and on the queue itself.
     */
    private final LeveledQueue<Action> actionQueue = new LeveledQueue<>(4);

    /**
     * Unbounded, so put never waits for space; only ResultDeliveryRunnable takes from it.
     */
    private final LinkedBlockingQueue<ActionBatch> resultQueue = new LinkedBlockingQueue<>();
    /**
     * Built while this class's fields are initialized, before any subclass field is set, so
     * createHttpClient must not rely on subclass state; it stays null on mobile.
     */
    protected final OkHttpClient httpClient = !GlobalContext.getMobile() ? createHttpClient() : null;

    private Thread actionExecutorThread;
    private Thread resultDeliverThread;

    /**
     * Counts consecutive batches whose first result is the timeout sentinel; it is reset by any
     * other batch.
     */
    private int timeoutsCount;

    ClimatixJsonControllerBase(ClimatixJSONControllerInfo controllerInfo) {
        super(controllerInfo);
    }

    public ClimatixJSONControllerInfo getControllerInfo() {
        return (ClimatixJSONControllerInfo) super.getInfo();
    }

    @Override
    public void executeRequest(Request2 request) {
        // Requests that are not Actions are ignored, and a disabled controller answers at once
        // with an unauthorized result instead of queueing.
        if (request instanceof Action) {
            if (!isEnabled()) {
                request.deliverResult(ClimatixJson.fromJson(unauthorizedObject));
                return;
            }
            // The worker is started before the entry is added, so a queued action always has a
            // live thread to drain it.
            startActionExecutor();
            synchronized (mutex) {
                actionQueue.addEntry((Action) request);
            }
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);

        if (!enabled) {
            // Threads are dropped here and recreated by the start methods on the next request.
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

    /**
     * Synchronized on this, so concurrent requests create at most one executor thread.
     */
    private synchronized void startActionExecutor() {
        if (!isEnabled()) return;

        if (actionExecutorThread == null || !actionExecutorThread.isAlive()) {
            actionExecutorThread = new Thread(new ActionBatchWorker<Action, Object>(this, actionQueue, QUERY_ID_CAPACITY) {

                @Override
                protected final List<JsonObject> processBatch(List<Action> batch) {

                    List<JsonObject> results = executeBatch(batch);

                    // Identity check: only the shared timeoutObject counts, not a parsed response
                    // that merely looks like a timeout.
                    if(results.size() > 0 && results.get(0) == timeoutObject){
                        timeoutsCount++;
                        try{
                            // Repeated timeouts on the active connection mark the poller as disconnected
                            if(timeoutsCount >= 2 && ((ConnectionSwitchingController)((DelegatingController) ControllerRegistry.getController(getUid())).getDelegate()).getCurrentController() == ClimatixJsonControllerBase.this) {
                                ((ClimatixPoller) PollerDatabase.getPoller(getUid())).markNoConnection();
                                // Runs on the second consecutive timeout and again on each further
                                // one, and only when this instance is the connection currently
                                // selected for this uid.
                                pause(false);
                            }
                        }
                        catch (Exception ex){
                            // A failed lookup or cast is only logged, so the batch's results are
                            // still returned.
                            Log.error(ex);
                        }
                    }
                    else {
                        timeoutsCount = 0;
                    }

                    return results;
                }

                @Override
                protected final void requeue(List<Action> batch) {
                    // The batch is not retried; every action gets a cancelled result, one copy per
                    // action.
                    startResultDeliverer();

                    try {
                        resultQueue.put(new ActionBatch(batch, Collections.nCopies(batch.size(), cancelledObject)));
                    } catch (InterruptedException e) {
                        Log.error("Adding results interrupted", e);
                    }
                }

                @Override
                protected final void handleResults(List<Action> batch, Object results) {
                    startResultDeliverer();

                    try {
                        // The worker passes on executeBatch's list, which the delivery loop walks
                        // in step with the actions.
                        resultQueue.put(new ActionBatch(batch, (List<JsonObject>) results));
                    } catch (InterruptedException e) {
                        Log.error("Adding results interrupted", e);
                    }
                }
            });

            actionExecutorThread.setName("Climatix Client Action Executor");
            actionExecutorThread.start();
        }
    }

    private synchronized void startResultDeliverer() {
        if (!isEnabled()) return;

        if (resultDeliverThread == null || !resultDeliverThread.isAlive()) {
            // Requests a 1 MiB stack for the delivery thread.
            resultDeliverThread = new Thread(null, new ResultDeliveryRunnable(), "Climatix Client Result Delivering Thread", 1024 * 1024L);

            resultDeliverThread.start();
        }
    }

    // Returns one JSON result per action of the batch
    protected abstract List<JsonObject> executeBatch(List<Action> batch);

    @Override
    public void pause(boolean flushWrites) {
        Log.debug("ClimatixNonGenericController pause, flushWrites=" + flushWrites);

        // Held while the queue is edited, so executeRequest cannot add entries in the meantime;
        // the deliverer is started first so the cancelled batch put below is consumed.
        synchronized (mutex) {
            startResultDeliverer();
            try {
                List<Action> actions;
                if (flushWrites) {
                    actions = new ArrayList<>();
                    synchronized (actionQueue) {
                        Iterator<Action> iter = actionQueue.iterator();
                        while (iter.hasNext()) {
                            Action action = iter.next();
                            // Flushing removes everything except DummyActions and also cancels
                            // in-flight HTTP calls tagged with this controller's hashCode.
                            if (!(action instanceof DummyAction)) {
                                actions.add(action);
                                iter.remove();
                            }
                        }
                    }

                    if (httpClient != null) {
                        // Cancellation runs asynchronously so pause does not wait on the network.
                        Async.run(() -> Http.cancelCalls(httpClient, Integer.valueOf(hashCode()), true));
                    }
                } else {
                    actions = new ArrayList<>();
                    synchronized (actionQueue) {
                        Iterator<Action> iter = actionQueue.iterator();
                        while (iter.hasNext()) {
                            Action action = iter.next();
                            // Without flushing only reads are removed; writes stay queued and run
                            // after the pause.
                            if (action instanceof ReadAction) {
                                actions.add(action);
                                iter.remove();
                            }
                        }
                    }
                }

                if (!actions.isEmpty()) {
                    // Nothing is put for an empty selection, so no empty batch reaches the
                    // deliverer.
                    resultQueue.put(new ActionBatch(actions, Collections.nCopies(actions.size(), cancelledObject)));
                }
            } catch (Exception ex) {
                Log.error("Pausing interrupted", ex);
            }
        }
    }

    @Override
    public Request2<?> createDummyRequest() {
        return new DummyAction();
    }

    @Override
    public void setAuthentication(AuthenticationState authentication) {
        synchronized (mutex) {
            // Only the change from authenticated to not authenticated cancels in-flight calls.
            if (getAuthentication() == AuthenticationState.AUTHENTICATED &&
                    authentication == AuthenticationState.NOT_AUTHENTICATED) {
                Async.run(() -> Http.cancelCalls(httpClient, Integer.valueOf(hashCode()), true));
            }

            super.setAuthentication(authentication);
        }
    }

    @Override
    public int getQueueSize() {
        return actionQueue.size();
    }

    @Override
    public final ControllerInfo getInfo() {
        return getControllerInfo();
    }

    /**
     * Built once from ClimatixJson factories; executeBatch returns these same instances so
     * identity checks work.
     */
    protected static final JsonObject timeoutObject = GlobalContext.gson.toJsonTree(ClimatixJson.timeout()).getAsJsonObject();
    protected static final JsonObject deserializationErrorObject = GlobalContext.gson.toJsonTree(ClimatixJson.deserializationError()).getAsJsonObject();
    protected static final JsonObject unauthorizedObject = GlobalContext.gson.toJsonTree(ClimatixJson.unauthorized()).getAsJsonObject();
    protected static final JsonObject cancelledObject = GlobalContext.gson.toJsonTree(ClimatixJson.cancelled()).getAsJsonObject();

    private final class ResultDeliveryRunnable implements Runnable {
        @Override
        public final void run() {
            // Interruption from setEnabled(false) leaves actionBatch null, and the loop ends once
            // isEnabled turns false.
            while (isEnabled()) {
                ActionBatch actionBatch = null;

                try {
                    actionBatch = resultQueue.take();
                } catch (InterruptedException ex) {
                    Log.debug("Waiting for results interrupted", ex);
                }

                if (actionBatch != null) {
                    List<Action> batch = actionBatch.actions;
                    List<JsonObject> responses = actionBatch.results;
                    Iterator<Action> rqIter = batch.iterator();
                    List<ClimatixJson> list = new ArrayList<>(responses.size());
                    for (JsonObject response : responses) {
                        list.add(ClimatixJson.fromJson(response));
                    }
                    // Peeking lets each action be tested against the next result without consuming
                    // it.
                    PeekingIterator<ClimatixJson> result = new PeekingIterator<>(list.iterator());

                    while (rqIter.hasNext()) {
                        Action request = rqIter.next();
                        // Error results are delivered to every action, other results only to matching ones
                        if (result.hasNext() && request.matches(result.peek()) ||
                                result.hasNext() && (result.peek().getState() == MemberErrorCode.TIMEOUT ||
                                        result.peek().getState() == MemberErrorCode.DESERIALIZATION_ERROR ||
                                        result.peek().getState() == MemberErrorCode.UNAUTHORIZED ||
                                        result.peek().getState() == MemberErrorCode.CANCELLED)) {
                            // Unless the controller is authenticated or the action is special, a
                            // cancelled result is delivered in place of the real one.
                            if (getAuthentication() == AuthenticationState.AUTHENTICATED || request.isSpecial()) {
                                request.deliverResult(result.next());
                            } else {
                                request.deliverResult(ClimatixJson.fromJson(cancelledObject));
                            }
                        } else {
                            // An action that matches no result gets nullState and the result
                            // pointer stays put, so results [A, C] for actions [A, B, C] deliver
                            // A, nullState, C when B does not match C.
                            request.deliverResult(ClimatixJson.nullState());
                        }
                    }
                }
            }
        }
    }
}
