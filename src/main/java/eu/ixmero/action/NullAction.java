/*
 * Placeholder request with priority 0, DUMMY kind, null parameters and an empty function name.
 */
package eu.ixmero.action;

public final class NullAction extends GenericAction{
	public NullAction(){
		priority = 0;
	}
	
	@Override
	public final int getKind() {
		return RequestType.DUMMY;
	}

	@Override
	public final String getParameters() {
		return null;
	}

	@Override
	public final String functionName() {
		return "";
	}
}
