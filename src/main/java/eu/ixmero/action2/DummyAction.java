/*
 * Action of the DUMMY request kind with priority 0, null parameters and an empty function name.
 */
package eu.ixmero.action2;

public final class DummyAction extends Action {
	
	public DummyAction() {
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
	public final String getFunctionName() {
		return "";
	}
}
