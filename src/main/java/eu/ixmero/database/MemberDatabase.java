/*
 * Keeps exactly one ActionHandle per controller and JSON id in a static two-level map. Entries are
 * created lazily under the class lock. A null controller or a null or empty id yields null instead
 * of a handle. clearAll removes every listener before emptying the maps, so handles still held
 * elsewhere stop notifying.
 */
package eu.ixmero.database;

import eu.ixmero.controller.Controller;
import eu.ixmero.utils.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds linking data for data 
 * requesters to sent writes/reads as objects
 * without knowing concrete writeable/readable data.
 */
public final class MemberDatabase {
	
	/**
	 * Guarded by the class monitor through the synchronized methods; lookups depend on
	 * Controller's equals and hashCode.
	 */
	static Map<Controller, Map<String, ActionHandle>> database = new HashMap<>();

	public static synchronized ActionHandle getOrCreate(Controller c, String jsonId) {
		if(c == null || jsonId == null || jsonId.isEmpty()) {
			return null;
		}
		Map<String, ActionHandle> map = database.get(c);
		if(map == null) {
			map = new HashMap<String, ActionHandle>();
			database.put(c, map);
		}
		ActionHandle handle = map.get(jsonId);
		if(handle == null) {
			handle = new ActionHandle(c, jsonId);
			map.put(jsonId, handle);
		}
		return handle;
	}
	
	public static synchronized void clearAll() {
		Log.debug("Clearing NonGenericMemberDatabase");
		for(Map<String, ActionHandle> map : database.values()) {
			for(ActionHandle handle : map.values()) {
				handle.clearListeners();
			}
			map.clear();
		}
		database.clear();
	}
}
