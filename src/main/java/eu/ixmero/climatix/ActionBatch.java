/*
 * Holds a list of actions together with a list of JSON results, both stored as given.
 */
package eu.ixmero.climatix;

import com.google.gson.JsonObject;
import eu.ixmero.action2.Action;

import java.util.List;

final class ActionBatch {
	List<Action> actions;
	List<JsonObject> results;
	
	ActionBatch(List<Action> actions, List<JsonObject> results){
		this.actions = actions;
		this.results = results;
	}
}
