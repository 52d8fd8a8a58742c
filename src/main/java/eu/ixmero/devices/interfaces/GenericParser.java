/*
 * Lets a device load its state from an action result or a plain object.
 */
package eu.ixmero.devices.interfaces;

import eu.ixmero.climatix.connection.ActionResult;

public interface GenericParser {

    void parseSimpleResult(ActionResult result);
    void parseObject(Object o);
}
