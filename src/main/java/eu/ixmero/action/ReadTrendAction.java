/*
 * Trend-read request for one id over a start/end range, producing "OA=<id>&start=<s>&end=<e>"
 * under "FN=ReadTrend" at priority 1.
 */
package eu.ixmero.action;

import eu.ixmero.utils.Log;

public final class ReadTrendAction extends GenericAction {
	private Long start, end;
	
	public ReadTrendAction(String id, Long start, Long end){
		priority = 1;
		this.id = id;
		// Null bounds get fixed defaults, so the formatted string never holds "null"; id "X",
		// start null and end 5 give "OA=X&start=1&end=5".
		this.start = start != null ? start : 1;
		this.end = end != null ? end : 9999999999999L;
		
		if (id == null){
			Log.error("Creating ReadTrendAction with null GenericJsonID");
		}
	}
	
	@Override
	public final int getKind() {
		return RequestType.READ_TREND;
	}
	
	@Override
	public final String getParameters() {
		if (id == null){
			Log.warn("Querying incomplete ReadAction");
			return "";
		}
		return String.format("OA=%s&start=%s&end=%s", id, start, end);
	}

	@Override
	public final String getEncodedParameters() {
		return getParameters();
	}
	
	@Override
	public final boolean equals(Object o) {
		if (o instanceof ReadTrendAction){
			ReadTrendAction rta = (ReadTrendAction) o;
			// Equal only when the full parameter strings match, so the id and both bounds must
			// agree; hashCode uses the id alone, which stays consistent with this.
			return this.getParameters().equals(rta.getParameters());
		}else{
			return false;
		}
	}
	
	@Override
	public final int hashCode(){
		if (id == null) return 0;
		return id.hashCode();
	}

	@Override
	public final String functionName() {
		return "FN=ReadTrend";
	}
}
