/*
 * Runs id actions against a cloud access point through PlcData. executeRequest puts IdActions on a
 * bounded queue, and an executor thread drains it in same-kind batches of up to 200. Each batch is
 * sent as one writeData or fetchStatus call, and its status is queued together with the actions as
 * a ResultBatch. A deliverer thread takes these batches and calls deliverResult on every action.
 * startPushListening feeds subscribed change notifications into the same result queue, retrying
 * every two seconds. Both worker threads start on first use and are replaced once they are no
 * longer alive.
 */
package eu.ixmero.cloud;

import eu.ixmero.cloudaccess.api2.PlcData;
import eu.ixmero.cloudaccess.api2.PlcDataChanges;
import eu.ixmero.cloudaccess.api2.PlcDataStatus;
import eu.ixmero.context.GlobalContext;
import eu.ixmero.controller.Controller;
import eu.ixmero.controller.Request2;
import eu.ixmero.action3.IdAction;
import eu.ixmero.action3.PriorityReadAction;
import eu.ixmero.action3.ReadAction;
import eu.ixmero.action3.WriteAction;
import eu.ixmero.generic.UniqueBlockingQueue;
import eu.ixmero.info.controllerinfo.ConnectionType;
import eu.ixmero.info.controllerinfo.ControllerInfo;
import eu.ixmero.utils.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Calls are queued and executed in sequence.
 */
public final class CloudController extends Controller {
	
	/**
	 * The executor and deliverer threads are created on demand; the push starter thread is
	 * replaced on every startPushListening call.
	 */
	private Thread actionExecutorThread;
	private Thread resultDeliverThread;
	private Thread actionPushExecutorStarterThread;
	
	private PushExecutor pushActionExecutor = new PushExecutor();

	/**
	 * Pending actions, bounded at 6000. executeRequest fills this queue, and takeBatch drains it
	 * or puts actions back into it.
	 */
	private final UniqueBlockingQueue<IdAction> actionQueue;
	/**
	 * Result batches from the executor, the push listener and rejectAction, consumed only by
	 * ResultDeliverer.
	 */
	private final LinkedBlockingQueue<ResultBatch> resultQueue;
	/**
	 * Set to AUTHENTICATED in the constructor; setAuthentication leaves it unchanged.
	 */
	private Controller.AuthenticationState authentification;
	
	/**
	 * Access point id for this controller's uid, read by reloadConfiguration and passed to every
	 * PlcData call.
	 */
	String cloudApId;
	
	/**
	 * Interrupts any earlier starter thread, then starts a new one. The new thread drops the old
	 * subscription and calls subscribe again every 2 seconds until it succeeds or is interrupted.
	 */
	public final synchronized void startPushListening(Map<String, ReadAction> idsToListen) {
		if(actionPushExecutorStarterThread != null) {
			actionPushExecutorStarterThread.interrupt();
			actionPushExecutorStarterThread = null;
		}
		// keep trying to connect if error occurs (for example internet connection)		
		actionPushExecutorStarterThread = new Thread(() -> {
			// Holding the PushExecutor monitor keeps two starter threads from unsubscribing and
			// subscribing at the same time.
			synchronized(pushActionExecutor) {
				pushActionExecutor.unsubscribe();
				while(!Thread.currentThread().isInterrupted() && !pushActionExecutor.subscribe(idsToListen)) {
					// retry after two seconds
					try {
						Thread.sleep(2000L);
					} catch (InterruptedException e) {
						Log.debug("Sleep interrupted");
						// Restores the interrupt flag, so the loop condition sees it and stops
						// retrying.
						Thread.currentThread().interrupt();
					}
				}
			}
		});
		actionPushExecutorStarterThread.start();
	}
	
	public CloudController(ControllerInfo info) {
		super(info);
		// Loads cloudApId before any action can be executed.
		reloadConfiguration();
		authentification = Controller.AuthenticationState.AUTHENTICATED;
		actionQueue = new UniqueBlockingQueue<>(6000);
		resultQueue = new LinkedBlockingQueue<>(6000);
	}
	
	@Override
	public final void setAuthentication(Controller.AuthenticationState authentification) {
	}
	
	@Override
	public final Controller.AuthenticationState getAuthentication() {
		return authentification;
	}

	@Override
	public final void setConnectionType(ConnectionType com) {
		
	}
	
	@Override
	public final void pause(boolean pause) {
		
	}

	@Override
	public final void executeRequest(Request2 a) {
		// The executor is made sure to be running before the action is queued, so the queue always
		// has a live consumer.
		if(a instanceof IdAction) {
			startActionExecutor();
			actionQueue.offerUnique((IdAction)a, false);
		} else {
			Log.error("Submitting wrong action type");
		}
	}
	
	/**
	 * Synchronized so that concurrent submitters create at most one executor thread; a thread that
	 * is no longer alive is replaced.
	 */
	private synchronized void startActionExecutor() {
		if(actionExecutorThread == null) {
			// just started
			actionExecutorThread = new Thread(new ActionExecutor());
			actionExecutorThread.setName("Climatix Modbus Client Action Executor");
			actionExecutorThread.start();
		} else if(!actionExecutorThread.isAlive()) {
			// interrupted
			actionExecutorThread = new Thread(new ActionExecutor());
			actionExecutorThread.setName("Climatix Modbus Client Action Executor");
			actionExecutorThread.start();
		} else {
			// already running
		}
	}
	
	private final class PushExecutor {
		
		private PlcDataChanges changes;
	
		/**
		 * Returns true when there is nothing to listen for or the change feed has started. It
		 * returns false when fetchChanges reports failure, and the starter thread then retries.
		 */
		public synchronized final boolean subscribe(Map<String, ReadAction> idsToListen) {
			if(changes != null) {
				unsubscribe();
			}
			if(idsToListen == null || idsToListen.isEmpty()) {
				return true;
			}
			changes = PlcData.fetchChanges(GlobalContext.locale, cloudApId, "M1-S1", new ArrayList<>(idsToListen.keySet()));
			if(changes.isSuccess()) {
				changes.addListener(new PlcDataChanges.Listener() {

					@Override
					public final void onChange(PlcDataChanges.Change change) {
						new StringBuilder("Change listener data @ ")
							.append(change.getTime())
							.append(": ")
							.append(GlobalContext.gson.toJson(change.getData()));
						// The deliverer is started before any change is queued.
						startResultDeliverer();
						// Each changed key with a registered ReadAction gets its own one-action
						// batch that carries the whole change data. The deliverer then picks that
						// action's value out by getParameters.
						for(Map.Entry<String, Object> update : change.getData().entrySet()) {
							ReadAction action = idsToListen.get(update.getKey());
							if(action != null) {
								PlcDataStatus status = new PlcDataStatus(true, "OK", change.getData(), change.getTime());
								ResultBatch batch = new ResultBatch(action, status);
								// offer does not block: if 6000 batches are already waiting, this
								// update is not queued.
								resultQueue.offer(batch);
							}
						}
					}

					@Override
					public final void onError(Exception e) {
						new StringBuilder("Change listener error")
							.append(e);
						// Drops the failed feed and starts a fresh starter thread, which keeps
						// retrying until it subscribes again.
						unsubscribe();
						startPushListening(idsToListen);
					}
				});
				changes.start();
				return true;
			} else {
				return false;
			}
		}

		public synchronized final void unsubscribe() {
			if(changes != null) {
				changes.stop();
				changes = null;
			}
		}
	}
	
	private final class ActionExecutor implements Runnable {

		@SuppressWarnings({ "unchecked", "rawtypes" })
		@Override
		public final void run() {
			while(true) {
				List<IdAction> batch = takeBatch();
				PlcDataStatus results;
				// takeBatch returns an empty batch only when it is interrupted; the failure status
				// then goes to no action.
				if(batch.isEmpty()) {
					results = new PlcDataStatus(false, "Actions empty");
				} else {
					// The first action decides between a write and a read call, since takeBatch
					// builds each batch from one kind of action.
					if(batch.get(0) instanceof WriteAction) {
						Map<String, String> data = new HashMap(batch.size());
						for(IdAction a : batch) {
							// PriorityReadAction entries are left out of the remote call but stay
							// in the batch, so they still receive a delivery.
							if(a instanceof PriorityReadAction) {
								continue;
							}
							if(a instanceof WriteAction) {
								// Keys are the action's parameters, and values are its value as
								// decimal text, e.g. 21 becomes "21".
								data.put(a.getParameters(), Integer.toString(((WriteAction) a).getValue()));
							}
						}
						results = PlcData.writeData(GlobalContext.locale, cloudApId, "M1-S1", data);
					} else {// read
						List<String> data = new ArrayList<>(batch.size());
						for(IdAction a : batch) {
							if(a instanceof PriorityReadAction) {
								continue;
							}
							data.add(a.getParameters());
						}
						results = PlcData.fetchStatus(cloudApId, "M1-S1", data);
					}
				}
				List<IdAction> resultBatch = batch;
				startResultDeliverer();
				try {
					// put blocks while the result queue is full, which holds back the next batch.
					resultQueue.put(new ResultBatch(resultBatch, results));
				} catch (InterruptedException e) {
					Log.warn("Adding results interrupted", e);
				}
			}
		}
		
		/**
		 * Blocks for the first action, then keeps polling with a 10 ms wait. Collecting ends at
		 * 200 actions, when the queue stays empty for 10 ms, or when an action of another kind
		 * ends the batch.
		 */
		private List<IdAction> takeBatch() {
			try {
				IdAction action = actionQueue.take();
				int batchKind = action.getKind();
				int length = action.size();
				List<IdAction> batch = new ArrayList<>();
				batch.add(action);
				IdAction next;
				while(batch.size() < 200 && (next = actionQueue.poll(10L, TimeUnit.MILLISECONDS)) != null) {
					if(next.getKind() == batchKind) {
						// A same-kind action joins only when authenticated or marked special;
						// otherwise it is answered at once with a failure status.
						if(authentification == AuthenticationState.AUTHENTICATED || next.isSpecial()) {
							batch.add(next);
						} else {
							rejectAction(next, new PlcDataStatus(false, "Not authentificated"));
						}
					} else if(next.size() < length) {
						// return to heap and start again
						actionQueue.addAll(batch);
						batchKind = next.getKind();
						length = next.size();
						batch = new ArrayList<>();
						if(authentification == AuthenticationState.AUTHENTICATED || next.isSpecial()) {
							batch.add(next);
						} else {
							rejectAction(next, new PlcDataStatus(false, "Not authentificated"));
						}
					} else {
						// different kind -> return it to the queue and end the batch
						if(authentification == AuthenticationState.AUTHENTICATED || next.isSpecial()) {
							actionQueue.add(next);
						} else {
							rejectAction(next, new PlcDataStatus(false, "Not authentificated"));
						}
						break;
					}
				}
				return Collections.unmodifiableList(batch);
			} catch (InterruptedException e) {
				Log.error("Interrupted", e);
				// An interrupt yields an empty batch, which run turns into a failure status.
				return Collections.emptyList();
			}
		}
	}
	
	// starts the result delivering thread if it is not running
	private synchronized void startResultDeliverer() {
		// Synchronized, so the executor, the push listener and rejectAction all share a single
		// deliverer thread.
		if(resultDeliverThread == null) {
			// just started
			resultDeliverThread = new Thread(new ResultDeliverer());
			resultDeliverThread.setName("Climatix Mobus Client Result Delivering Thread");
			resultDeliverThread.start();
		} else if(!resultDeliverThread.isAlive()) {
			// interrupted
			resultDeliverThread = new Thread(new ResultDeliverer());
			resultDeliverThread.setName("Climatix Mobus Client Result Delivering Thread");
			resultDeliverThread.start();
		} else {
			// already running
		}
	}
	
	private final class ResultDeliverer implements Runnable {

		@Override
		public final void run() {
			// Loops forever; an interrupt while waiting leaves batch null, and the loop simply
			// waits again.
			while(true) {
				ResultBatch batch = null;
				try {
					batch = resultQueue.take();
				} catch (InterruptedException e) {
					Log.debug("Waiting for results interrupted", e);
				}
				if(batch != null) {
					ResultBatch results = batch;
					List<IdAction> batchActions = results.actions;
					PlcDataStatus batchResults = results.results;
					for(IdAction a : batchActions) {
							if(a instanceof WriteAction) {
								// Writes receive their own value as a Character when the batch
								// succeeded, and null otherwise.
								a.deliverResult(batchResults.isSuccess() ? Character.valueOf(((WriteAction) a).getValue()) : null);
							} else if(batchResults != null && batchResults.getData() != null 
									&& a != null && a.getParameters() != null) {
								// Read values arrive as Double, keyed by the action's parameters,
								// and are narrowed through short to char, e.g. 21.7 becomes 21.
								Double d = (Double) batchResults.getData().get(a.getParameters());
								a.deliverResult(d != null ? ((char)d.shortValue()) : null);
							} else {
								// A missing status, data map or parameters gives a null result.
								a.deliverResult((Character) null);
							}
					}
				}
			}
		}
	}
	
	/**
	 * Pairs a list of actions with the one status that answers all of them.
	 */
	private final class ResultBatch {
		
		List<IdAction> actions;
		PlcDataStatus results;
		
		ResultBatch(List<IdAction> actions, PlcDataStatus results) {
			this.actions = actions;
			this.results = results;
		}
		
		ResultBatch(IdAction action, PlcDataStatus results) {
			this.actions = new ArrayList<>(1);
			actions.add(action);
			this.results = results;
		}
	}
	
	/**
	 * Answers one action with the given failure status through the deliverer; put blocks while the
	 * result queue is full.
	 */
	private void rejectAction(IdAction action, PlcDataStatus results) {
		startResultDeliverer();
		try {
			resultQueue.put(new ResultBatch(Arrays.asList(action), results));
		} catch (InterruptedException e) {
			Log.warn("Adding results interrupted", e);
		}
	}
	
	@Override
	public final void reloadConfiguration() {
		cloudApId = GlobalContext.systemInfo.getCloudApId(getInfo().getUid());
	}
	
	@Override
	public final Request2<?> createDummyRequest() {
		// The returned PriorityReadAction is left out of remote calls by ActionExecutor but still
		// receives a delivery.
		return new PriorityReadAction();
	}
}
