/*
 * Marker interface with no members.
 */
package eu.ixmero.info;

public interface StringSetterInfo {
}
