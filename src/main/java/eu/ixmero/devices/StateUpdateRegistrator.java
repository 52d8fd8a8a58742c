package eu.ixmero.devices;

import eu.ixmero.utils.Log;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

/**
 * This class is used to keep track of listeners that should be notified when certain things happen such as e.g. if a device gets a new state from
 * the controller, it should notify all listeners that have registered as listeners.
 */
public class StateUpdateRegistrator {
	private static class Delayed {
		/**
		 * Per-mode delay, in milliseconds, between scheduling and firing.
		 */
		private long delayMillis = 500;
		private volatile TimerTask task;
		private final Object lock = new Object();
	}
	/**
	 * Static, so all registrators share one timer thread and their delayed notifications run one
	 * after another.
	 */
	private static final Timer timer = new Timer("StateUpdateRegistrator Delayed Notifications Timer");


	/**
	 * Created lazily on the first scheduleNotify; stays null until then, which cancelPending
	 * checks.
	 */
	private volatile ConcurrentHashMap<StateUpdateMode, Delayed> delayedByMode;
	private final transient Map<StateUpdateMode, Set<StateListener>> listenersByMode = new ConcurrentHashMap<>();


	// ----------------- Operations: -----------------------------------------

	/**
	 * Adds a listener that will be notified on state updates of the given mode.
	 *
	 * @param notifyNow whether the listener is notified right away
	 * @param updateMode determines if the call should be only on specific update of state, or equivalent to simply not providing a parameter
	 */
	public void addListener(boolean notifyNow, StateUpdateMode updateMode, StateListener listener) {
		if (updateMode == null || listener == null) return;

		Set<StateListener> listeners;
		listeners = listenersByMode.computeIfAbsent(updateMode, m -> Collections.newSetFromMap(new ConcurrentHashMap<>()));
		listeners.add(listener);

		if (notifyNow)
			listener.stateUpdated(updateMode);
	}

	/**
	 * Removes connection between the device and listener.
	 *
	 * @param updateMode the mode the listener was registered for
	 */
	public void removeListener(StateUpdateMode updateMode, StateListener listener) {
		if (listener == null) return;

		Set<StateListener> listeners;
		if ((listeners = listenersByMode.get(updateMode)) != null)
			listeners.remove(listener);
	}

	/**
	 * Clears all listeners.
	 */
	public void clearListeners() {
		listenersByMode.clear();
	}


	/**
	 * "Pushes the button" of this device. This will notify any connected listeners that the device state has changed.
	 *
	 * @param updateMode determines if the call should be only on specific update of state or equivalent to simply not providing a parameter
	 */
	public final void notifyListeners(StateUpdateMode updateMode) {
		if (updateMode == null) return;

		// Target listeners specific for the given mode:
		Set<StateListener> listeners;
		if ((listeners = listenersByMode.get(updateMode)) != null)
			for (StateListener listener : listeners)
				listener.stateUpdated(updateMode);

		// Target listeners that accept whatever update cause:
		if (updateMode != StateUpdateMode.ALWAYS && (listeners = listenersByMode.get(StateUpdateMode.ALWAYS)) != null)
			for (StateListener listener : listeners)
				listener.stateUpdated(updateMode);
	}

	/** Schedules a notification for the given mode after a short delay, unless one is already pending. */
	public final void scheduleNotify(StateUpdateMode mode) {
		if(mode == null){
			return;
		}

		synchronized (this) {
			if(delayedByMode == null){
				delayedByMode = new ConcurrentHashMap<>();
			}
		}

		Delayed current = delayedByMode.computeIfAbsent(mode, m -> new Delayed());
		synchronized (current.lock) {
			// Coalesces bursts: calls at 0, 100 and 400 ms for the same mode produce one
			// notification at about 500 ms.
			if (current.task == null) { // not yet pending
				current.task = new TimerTask() {
					@Override
					public void run() {
						synchronized (current.lock) {
							// cancelPending may clear the task after the timer already started it;
							// then nothing fires.
							if (current.task == null) return; // actually not pending anymore
							current.task = null; // mark it as complete
						}
						// Called outside the lock so listeners can schedule again without
						// blocking.
						try {
							notifyListeners(mode); // now really fire all
						} catch (RuntimeException e) {
							// Logged, so the shared timer thread lives on for every registrator.
							Log.error(e);
						}
					}
				};
				timer.schedule(current.task, current.delayMillis);
			}
		}
	}

	/** Cancels all pending delayed notifications. */
	public final void cancelPending() {
		if(delayedByMode == null){
			return;
		}
		for(Delayed pending : delayedByMode.values()){
			synchronized (pending.lock) {
				if (pending.task != null) {
					pending.task.cancel();
					pending.task = null; // mark it as complete.
				}
			}
		}
		// Removes cancelled tasks from the shared timer's queue.
		timer.purge();
	}

	public final boolean hasListeners() {
		// Sets are never removed when emptied, so each one's contents must be checked.
		for (Set<StateListener> listeners : listenersByMode.values())
			if (!listeners.isEmpty())
				return true;
		return false;
	}
}
