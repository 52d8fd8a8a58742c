/*
 * Lets a device be set and compared through text values, and report whether it holds a state.
 */
package eu.ixmero.devices.interfaces;

public interface StringSetter {
    void setFromString(String value);
    boolean isEqualTo(String value);
    boolean hasState();
}
