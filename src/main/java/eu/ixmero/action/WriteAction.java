/*
 * Write request at priority 3 that sets one id to a value under "FN=Write".
 */
package eu.ixmero.action;

import eu.ixmero.utils.Log;

public final class WriteAction extends GenericAction {
	/**
	 * Kept as given, so getValue may return null.
	 */
	private final String value;
	
	public WriteAction(String id, String value) {
		priority = 3;
		this.id = id;
		this.value = value;
		
		if (id == null){
			Log.error("Creating WriteAction with null JsonID");
		}
	}
	
	/** Can be null! */
	public final String getValue(){
		return value;
	}
	
	@Override
	public final int getKind() {
		return RequestType.WRITE;
	}

	@Override
	public final String getParameters() {
		// An empty value also counts as incomplete; otherwise id "A" and value "7" give "OA=A;7".
		if (id == null || value == null || value.isEmpty()){
			Log.warn("Querying incomplete WriteAction");
			return "";
		}
		return String.format("OA=%s;%s", id, value);
	}

	
	@Override
	public final String functionName() {
		return "FN=Write";
	}
}
