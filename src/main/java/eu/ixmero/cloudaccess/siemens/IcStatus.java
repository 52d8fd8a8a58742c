/*
 * Generic outcome wrapper for IC calls, holding a success flag, a message and the parsed result,
 * which can still be present when the call failed.
 */
package eu.ixmero.cloudaccess.siemens;

public class IcStatus<T> {
	private boolean success;
	private String message;
	private T result;

	public IcStatus(T result) {
		success = true;
		message = "OK";
		this.result = result;
	}

	public IcStatus(boolean success, String message, T result) {
		this.success = success;
		this.message = message;
		this.result = result;
	}

	public final boolean isSuccess() {
		return this.success;
	}

	public final String getMessage() {
		return this.message;
	}

	public final T getResult() {
		return this.result;
	}
}
