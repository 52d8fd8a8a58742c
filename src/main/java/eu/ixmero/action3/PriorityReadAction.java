/*
 * A read request with no id parameter, whose size is its priority field, which starts at 1.
 */
package eu.ixmero.action3;

public final class PriorityReadAction extends IdAction{

	@Override
	public final int getKind() {
		return RequestType.READ;
	}
	
	int priority = 1;

	@Override
	public final int size() {
		return priority;
	}

	@Override
	public final String getParameters() {
		return null;
	}

}
