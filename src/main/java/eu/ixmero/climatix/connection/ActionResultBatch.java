/*
 * Holds a list of actions together with the JSON object returned for them, in package-private
 * fields.
 */
package eu.ixmero.climatix.connection;

import com.google.gson.JsonObject;
import eu.ixmero.action.GenericAction;

import java.util.List;

public final class ActionResultBatch {

    List<GenericAction> actions;
    JsonObject results;

    public ActionResultBatch(List<GenericAction> actions, JsonObject results) {
        this.actions = actions;
        this.results = results;
    }
}
