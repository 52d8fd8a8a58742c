/*
 * Turns the stored numeric JSON error code into an ErrorCode; anything other than SUCCESS counts
 * as an error.
 */
package eu.ixmero.action2;

import eu.ixmero.controller.climatix.ErrorCode;

public class ActionStatus {
	
	protected int JSONError;
	
	public final ErrorCode getStatus() {
		return ErrorCode.fromCode(JSONError);
	}
	
	public final boolean hasError() {
		return getStatus() != ErrorCode.SUCCESS;
	}
	
}
