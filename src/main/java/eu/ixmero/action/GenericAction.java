/*
 * Base of requests yielding an ActionResult; subclasses name their function and may leave id null.
 */
package eu.ixmero.action;

import eu.ixmero.controller.Request2;
import eu.ixmero.climatix.connection.ActionResult;

public abstract class GenericAction extends Request2<ActionResult>{
	protected String id;
	
	abstract public String functionName();
	
	/** Can return null!! */
	public final String getId(){
		return id;
	}
}
