package eu.ixmero.controller.climatix;

import eu.ixmero.controller.Controller;
import eu.ixmero.controller.Request2;
import eu.ixmero.generic.LeveledQueue;
import eu.ixmero.utils.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Worker for fetching queue items from a batch request queue.
 * Process the batch.
 */
public abstract class ActionBatchWorker<ActionClass extends Request2, ResultClass> implements Runnable {

    private int queryIdCapacity;
    private Controller controller;
    private LeveledQueue<ActionClass> actionQueue;

    /**
     * maxQueryIdCapacity caps how many actions one batch may hold. fetchActions stops adding once
     * the list reaches it.
     */
    public ActionBatchWorker(Controller controller, LeveledQueue<ActionClass> actionQueue, int maxQueryIdCapacity) {
        super();
        this.queryIdCapacity = maxQueryIdCapacity;
        this.controller = controller;
        this.actionQueue = actionQueue;
    }

    @Override
    public void run() {
        // Loop endlessly
        while (true) {
            // Check controller is still able to run
            if(!controller.isEnabled() || Thread.currentThread().isInterrupted()) {
                break;
            }

            // Accumulate queued items into a list
            List<ActionClass> actions = fetchActions();

            // Recheck controller again
            if(!controller.isEnabled() || Thread.currentThread().isInterrupted()) {
                // fetchActions sets the interrupt flag again when it gives up, so this check ends
                // the worker instead of processing its empty list.
                break;
            }

            // Execute actions
            ResultClass results = processBatch(actions);

            // Recheck controller again
            if(!controller.isEnabled() || Thread.currentThread().isInterrupted()) {
                // If the controller stopped during processing, the results are dropped and never
                // handed back to the actions.
                break;
            }

            // Return results to waiting actions
            handleResults(actions, results);
        }
    }

    /**
     * Gather actions from queue.
     * @return list of batch actions
     */
    private List<ActionClass> fetchActions() {
        // Returns at most queryIdCapacity actions, all of one kind and without duplicates. When
        // stopped or interrupted it returns an empty list with the thread's interrupt flag set.
        try {
            // actions to execute queued into a list
            List<ActionClass> actions = new ArrayList<>();

            // Stays -1 until the first pass records when the batch started.
            long start = -1;

            // Try to fill it with as much actions as possible
            while (actions.size() < queryIdCapacity) {
                // rerun?
                boolean cont = false;

                // Is this the beginning
                boolean first = actions.isEmpty();

                // Stop loop if controller is no longer running
                if(!controller.isEnabled() || Thread.currentThread().isInterrupted()) {
                    // The flag is set even when only isEnabled() failed, so run() sees the stop
                    // too.
                    Thread.currentThread().interrupt();
                    return Collections.emptyList();
                }

                // Fetch actionQueue
                ActionClass actionClass;
                if (actions.isEmpty()) {
                    // The first action is waited for without a limit, so an empty batch is never
                    // sent because of a timeout.
                    actionClass = actionQueue.take(); // Blocking
                } else {
                    // Once one action is held, the wait is only brief. A null result ends the
                    // batch.
                    actionClass = actionQueue.poll(10); // Short wait as soon as at least one is received
                }

                // Recheck controller again
                if(!controller.isEnabled() || Thread.currentThread().isInterrupted()) {
                    Thread.currentThread().interrupt();
                    return Collections.emptyList();
                }

                // Note start time for batch size aggregation
                if (first) {
                    start = System.currentTimeMillis();
                }

                // Process action if acquired
                if (actionClass != null) {

                    // Only authenticated and special login actions allowed, requeue the rest
                    if (controller.getAuthentication() != Controller.AuthenticationState.AUTHENTICATED && !actionClass.isSpecial()) {
                        // While unauthenticated, ordinary actions go back through requeue(). The
                        // continue skips the cont/break decision and fetches again.
                        requeue(Collections.singletonList(actionClass));
                        continue;
                    }

                    if (actions.isEmpty()) {
                        // start new batch with this item
                        actions.add(actionClass);
                        cont = true;
                    } else if (actions.contains(actionClass)) {
                        // skip duplicates
                        cont = true;
                    } else if (actions.get(0).getKind() == actionClass.getKind()) {
                        // Add to existing batch of same action kind
                        actions.add(actionClass);
                        cont = true;
                    } else {
                        // Verify controller is still able to run before touching the queue
                        if(!controller.isEnabled() || Thread.currentThread().isInterrupted()) {
                            Thread.currentThread().interrupt();
                            return Collections.emptyList();
                        }

                        // The kind with the larger size wins. The current batch goes back to the
                        // front and the new action starts a fresh batch. On a tie, or when the new
                        // action is smaller, it is pushed back and the current batch is sent.
                        if (actions.get(0).size() < actionClass.size()) {
                            // requeue the current batch and start a new one with this action
                            actionQueue.moveAllToFront(actions);
                            actions.clear();
                            actions.add(actionClass);
                            cont = true;
                        } else {
                            // requeue this action and send the current batch
                            actionQueue.moveToFront(actionClass);
                        }
                    }
                } else if (!actions.isEmpty()) {
                    // The poll timed out with actions in hand, so send them.
                    break; // Request what is already in the actions
                } else {
                    cont = true; // Restart search upon timeout when actions are empty
                }

                // Acquire another element
                if (cont) {
                    continue;
                }
                // Reached only after moveToFront, when a kind mismatch ends the batch.
                break;
            }


            if (actions.isEmpty()) {
                Log.info("Empty actions");
            }

            new StringBuilder("Fetching ").append(actions.size()).append(" items took ")
                    .append(System.currentTimeMillis() - start);

            return actions;
        } catch (InterruptedException e) {
            // The flag is restored so run() exits at its next check.
            Thread.currentThread().interrupt();
            Log.warn("Interrupted", e);
            return Collections.emptyList();
        }
    }

    /////////////////////////////////////////////////////////////////
    // Actions delegated to implementation
    protected abstract ResultClass processBatch(List<ActionClass> actions);
    protected abstract void handleResults(List<ActionClass> actions, ResultClass results);
    /**
     * Receives a one-element list whenever authentication is missing and the action is not
     * special.
     */
    protected abstract void requeue(List<ActionClass> actionClass);
}
