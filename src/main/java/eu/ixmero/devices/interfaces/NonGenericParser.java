/*
 * Lets a device read state from a parsed controller JSON record, either when reading or after a
 * write.
 */
package eu.ixmero.devices.interfaces;

import eu.ixmero.climatix.ClimatixJson;

public interface NonGenericParser {
    void parseJson(ClimatixJson json);
    void parseWrite(Object o, ClimatixJson json);
}
