/*
 * Shared base for requests that carry a string id, set by subclasses.
 */
package eu.ixmero.action3;

import eu.ixmero.controller.Request2;

public abstract class IdAction extends Request2<Character> {
	protected String id;
}
