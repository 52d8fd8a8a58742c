/*
 * Abstract base for controllers outside the Climatix and cloud kinds; it only passes the
 * controller info on to Controller.
 */
package eu.ixmero.controller.other;

import eu.ixmero.controller.Controller;
import eu.ixmero.info.controllerinfo.ControllerInfo;

/**
 * Base of the controllers that are neither Climatix nor cloud controllers. Pairing does not
 * support them.
 */
public abstract class OtherController extends Controller {

	public OtherController(ControllerInfo info) {
		super(info);
	}
}
