/*
 * Process-wide registry that hands out one ActionDispatcher per controller and id, creating it on
 * first request; every access is synchronized on the class.
 */
package eu.ixmero.action.dispatch;

import eu.ixmero.controller.Controller;
import eu.ixmero.utils.Log;

import java.util.HashMap;
import java.util.Map;

public final class GenericMemberDatabase {
	private static Map<Controller, Map<String, ActionDispatcher>>  database = new HashMap<>();

	public synchronized static final ActionDispatcher obtain(Controller controller, String jsonId){
		// Returns null rather than throwing for a null controller or a null or empty id.
		if (controller == null || jsonId == null || jsonId.isEmpty()) return null;
		
		Map<String, ActionDispatcher> controllerMap = database.get(controller);
		if (controllerMap == null){
			controllerMap = new HashMap<>();
			database.put(controller, controllerMap);
		}
		
		ActionDispatcher dispatcher = controllerMap.get(jsonId);
		if (dispatcher == null){
			dispatcher = new ActionDispatcher(controller, jsonId);
			controllerMap.put(jsonId, dispatcher);
		}
		
		return dispatcher;
	}
	
	public synchronized static final void clearAll(){
		Log.info("Clearing GenericMemberDatabase");
		// Listeners are cleared before the maps are emptied, so dispatchers still held elsewhere
		// stop notifying their old listeners.
		for (Map<String, ActionDispatcher> map : database.values()){
			for (ActionDispatcher d : map.values()){
				d.clearListeners();
			}
			map.clear();
		}database.clear();
	}
}
