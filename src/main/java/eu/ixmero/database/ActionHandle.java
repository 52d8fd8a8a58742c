/*
 * Binds one JSON id on one controller to read and write requests. Each call creates a ReadAction
 * or WriteAction and submits it to the controller. Listeners are told when the request starts and
 * again when its callback brings the response. The listener set is copy-on-write, so callbacks on
 * other threads can iterate it while listeners are added or removed.
 */
package eu.ixmero.database;

import eu.ixmero.controller.Controller;
import eu.ixmero.controller.climatix.DelegatingController;
import eu.ixmero.climatix.connection.SerialController;
import eu.ixmero.climatix.ClimatixJson;
import eu.ixmero.action2.ReadAction;
import eu.ixmero.action2.WriteAction;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Reference to id action available in particular controller.
 * 
 * Handle can not handle multiple controllers.
 */
public final class ActionHandle {
	
	/**
	 * Controller command is intended for.
	 */
	private Controller controller;
	
	/**
	 * Json data access point of action. 
	 */
	private String jsonId;
	
	/**
	 * Package-private, so code outside this package obtains handles through
	 * MemberDatabase.getOrCreate. Only a DelegatingController or SerialController and a non-empty
	 * id are accepted; anything else throws RuntimeException.
	 */
	ActionHandle(Controller c, String jsonId) {
		if(c == null ||
				!(c instanceof DelegatingController) && 
				!(c instanceof SerialController)) {
			throw new RuntimeException("controller is null or wrong type: " + c);
		}
		if(jsonId == null || jsonId.isEmpty()) {
			throw new RuntimeException("jsonId is null or empty");
		}
		this.controller = c;
		this.jsonId = jsonId;
	}
	
	/**
	 * Creates read action and reports read to client.
	 */
	public synchronized final void read(boolean promote, boolean special) {
		// Listeners hear onReadStarted before the request is submitted to the controller.
		for(ActionListener listener : listeners) {
			listener.onReadStarted();
		}
		ReadAction action = new ReadAction(jsonId);
		if(promote) {
			// Promotion raises the read from priority 1 to 2.
			action.promote();
		}
		action.setSpecial(special);
		// The callback notifies the listeners registered when the response arrives, not those
		// present at submit time.
		action.setCallback((r) -> {
			ClimatixJson res = r;
			for(ActionListener listener : listeners) {
				listener.onReadCompleted(res);
			}
			return null;
		});
		controller.executeRequest(action);
	}
	
	/**
	 * Creates write action and reports write to client.
	 */
	public synchronized final void write(String value, Object data) {
		for(ActionListener listener : listeners) {
			listener.onWriteStarted();
		}
		WriteAction action = new WriteAction(jsonId, value);
		action.setCallback((r) -> {
			ClimatixJson res = r;
			for(ActionListener listener : listeners) {
				// Completion passes back the written value and the caller's data object unchanged,
				// together with the response.
				listener.onWriteCompleted(value, data, res);
			}
			return null;
		});
		controller.executeRequest(action);
	}
	
	private final transient Set<ActionListener> listeners = new CopyOnWriteArraySet<>();

	public final void addListener(ActionListener listener) {
		listeners.add(listener);
	}
	
	public final void removeListener(ActionListener listener) {
		listeners.remove(listener);
	}
	
	public final void clearListeners() {
		listeners.clear();
	}
}
