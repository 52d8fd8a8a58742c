/*
 * Compares a device's current value against a value given as text, in five ways.
 */
package eu.ixmero.devices.interfaces;

public interface StringComparator {
    boolean isEqualTo(String o);
    boolean isLessThan(String o);
    boolean isLessOrEqual(String o);
    boolean isGreaterThan(String o);
    boolean isGreaterOrEqual(String o);
}
