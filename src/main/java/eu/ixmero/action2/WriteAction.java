/*
 * Write request for one id and value with priority 3. Its parameters take the form
 * ID=<id>;<value>, e.g. id T1 and value 5 give ID=T1;5.
 */
package eu.ixmero.action2;

import eu.ixmero.utils.Log;

/**
 * Third most basic ID action - write action
 */
public final class WriteAction extends Action {

	private final String value;
	
	public WriteAction(String id, String value) {
		this.priority = 3;
		this.id = id;
		this.value = value;
		if(id == null) {
			Log.error("Creating WriteAction with null JsonID");
		}
	}

	@Override
	public final int getKind() {
		return RequestType.WRITE;
	}

	@Override
	public final String getParameters() {
		// A null id, or a null or empty value, gives empty parameters after a warning instead of
		// the ID=…;… string.
		if(id == null || value == null || value.isEmpty()) {
			Log.warn("Querying incomplete WriteAction");
			return "";
		}
		return String.format("ID=%s;%s", id, value);
	}

	@Override
	public final String getFunctionName() {
		return "FN=Write";
	}
}
