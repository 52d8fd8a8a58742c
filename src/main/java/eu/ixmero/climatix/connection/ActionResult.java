/*
 * Holds one action's outcome: an error code that defaults to SUCCESS, and, when built from a
 * value, a response that is never null.
 */
package eu.ixmero.climatix.connection;

import eu.ixmero.controller.climatix.ErrorCode;

public final class ActionResult {

    private ErrorCode error = ErrorCode.SUCCESS;
    private ResponseData.ResponseValue response;

    public ActionResult(ResponseData.ResponseValue value) {
        if (value != null) {
            response = value;
        } else {
            response = new ResponseData.ResponseValue();
        }
    }

    public ActionResult(ErrorCode code) {
        error = code;
    }

    public final boolean isError() {
        // A null code, which the error constructor accepts, also counts as an error.
        return error == null || error != ErrorCode.SUCCESS;
    }

    public final ErrorCode getError() {
        return error;
    }

    public final ResponseData.ResponseValue getResponse() {
        return response;
    }
}
