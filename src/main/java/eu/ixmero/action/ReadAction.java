/*
 * Read request for one id, sent as parameters "OA=<id>" under "FN=Read"; priority starts at 1 and
 * promote raises it to 2.
 */
package eu.ixmero.action;

import eu.ixmero.utils.Log;

public final class ReadAction extends GenericAction {
	public ReadAction(String id){
		priority = 1;
		this.id = id;
		
		if (id == null){
			Log.error("Creating ReadAction with null GenericJsonID");
		}
	}
	
	public final void promote(){
		priority = 2;
	}
	
	@Override
	public final int getKind() {
		return RequestType.READ;
	}
	
	@Override
	public final String getParameters() {
		if (id == null){
			Log.warn("Querying incomplete ReadAction");
			return "";
		}
		return String.format("OA=%s", id);
	}
	
	/**
	 * Equality and hash follow the id alone, so two reads of the same id count as duplicates, for
	 * example in a set.
	 */
	@Override
	public final boolean equals(Object o) {
		if (o instanceof ReadAction){
			final ReadAction ra = (ReadAction) o;
			if (id != null){
				return id.equals(ra.id);
			}
		}return false;
	}
	
	@Override
	public final int hashCode(){
		if (id == null) return 0;
		return id.hashCode();
	}

	@Override
	public final String functionName() {
		return "FN=Read";
	}
}
