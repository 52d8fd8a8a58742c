/*
 * A write request that pairs an id with a single char value. Its size is 0 and its parameters are
 * just the id, so callers read the value through getValue.
 */
package eu.ixmero.action3;

import eu.ixmero.utils.Log;

public final class WriteAction extends IdAction {
	private final char value;
	
	public WriteAction(String id, char value) {
		this.id = id;
		this.value = value;
		
		if(id == null) Log.warn("Creating ReadAction with null ID");
	}
	
	@Override
	public final int getKind() {
		return RequestType.WRITE;
	}

	@Override
	public final int size() {
		return 0;
	}

	@Override
	public final String getParameters() {
		return id;
	}
	
	public final char getValue() {
		return value;
	}

}
