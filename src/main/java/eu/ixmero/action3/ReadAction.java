/*
 * A read request for one id. It reports size 1 and passes the id as its parameters. Equality and
 * hashing depend only on the id.
 */
package eu.ixmero.action3;

import eu.ixmero.utils.Log;

public final class ReadAction extends IdAction {
	public ReadAction(String id) {
		this.id = id;
		
		if(id == null) Log.warn("Creating ReadAction with null ID");
	}
	
	@Override
	public final int getKind() {
		return RequestType.READ;
	}

	@Override
	public final int size() {
		return 1;
	}

	@Override
	public final String getParameters() {
		return id;
	}

	@Override
	public final boolean equals(Object obj) {
		// A null id is never equal to anything, not even to another null-id ReadAction or to the
		// same instance.
		if(obj instanceof  ReadAction) return id != null ? id.equals(((ReadAction) obj).id) : false;
		return false;
	}

	@Override
	public final int hashCode() {
		return id == null ? 0 : id.hashCode();
	}
}
