/*
 * Read request for one id. Its priority is 1, or 2 after promote. Its parameters take the form
 * ID=<id>, and equality and hashing rely only on the id.
 */
package eu.ixmero.action2;

import eu.ixmero.utils.Log;

/**
 * Second most basic ID action - read action
 */
public final class ReadAction extends Action {
	
	public ReadAction(String id) {
		this.priority = 1;
		this.id = id;
		// A null id is only logged, so the object still exists, and getParameters later returns an
		// empty string.
		if(id == null) {
			Log.error("Creating ReadAction with null JsonID");
		}
	}
	
	// marks itself as higher priority
	public final void promote() {
		priority = 2;
	}
	
	@Override
	public final int getKind() {
		return RequestType.READ;
	}

	@Override
	public final String getParameters() {
		if(id == null) {
			Log.warn("Querying incomplete ReadAction");
			return "";
		}
		return String.format("ID=%s", id);
	}
	
	@Override
	public final boolean equals(Object obj) {
		if (obj instanceof ReadAction) {
			ReadAction read = (ReadAction) obj;
			// Two reads are equal only when this id is non-null and equals the other one's id,
			// e.g. ID T1 on both gives true.
			if(id != null) {
				return id.equals(read.id);
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	@Override
	public final int hashCode() {
		if(id == null) {
			return 0;
		} else {
			return id.hashCode();
		}
	}

	@Override
	public final String getFunctionName() {
		return "FN=Read";
	}
}
