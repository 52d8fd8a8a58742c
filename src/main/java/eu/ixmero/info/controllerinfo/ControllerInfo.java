/*
 * Abstract base for controller infos, adding a type, static bindings and a display string to
 * NamedInfo.
 */
package eu.ixmero.info.controllerinfo;

import eu.ixmero.info.NamedInfo;
import eu.ixmero.info.SpecialDeviceInfoDatabase;

public abstract class ControllerInfo extends NamedInfo {
	private static final long serialVersionUID = 7982427866118940938L;

	public ControllerInfo(String uid) {
		super(uid);
	}

	@Override
	public String toString(){
		// Shows the name and the first 8 characters of the uid, so the uid must be at least 8
		// characters long or substring throws.
		return getName()+" - "+getUid().substring(0, 8);
	}

	public abstract ControllerType getType();

	public abstract SpecialDeviceInfoDatabase getStaticBindings();
}
