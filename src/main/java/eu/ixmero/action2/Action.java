package eu.ixmero.action2;

import eu.ixmero.controller.Request2;
import eu.ixmero.climatix.ClimatixJson;
import org.apache.commons.lang3.ObjectUtils;

/**
 * Most basic id action - can only compare by control name
 */
public abstract class Action extends Request2<ClimatixJson> {
	
	/**
	 * Left unset by DummyAction; set by ReadAction and WriteAction from their constructor
	 * argument, which may be null.
	 */
	protected String id;
	
	public final String getId() {
		return id;
	}
	
	public abstract String getFunctionName();
	
	// matches responses without state or responses for the same id
	public final boolean matches(ClimatixJson r) {		
		if ( r != null && (r.hasNoState() || ObjectUtils.equals(r.getId(), id))) {
			return true;
		} else {
			return false;
		}
	}
}
