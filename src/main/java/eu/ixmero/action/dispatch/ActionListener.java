/*
 * Hooks run before and after each dispatched read or write; after-hooks get the result.
 */
package eu.ixmero.action.dispatch;

import eu.ixmero.climatix.connection.ActionResult;

public interface ActionListener {
	void beforeRead(); 
	void afterRead(ActionResult result);
	void beforeWrite();
	void afterWrite(String value, Object token, ActionResult result);
}
