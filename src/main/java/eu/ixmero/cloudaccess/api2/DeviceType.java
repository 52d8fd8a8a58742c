/*
 * Device kinds, each with a regular expression for its ID that is upper-cased with Locale.US when
 * the constant is created.
 */
package eu.ixmero.cloudaccess.api2;

import java.util.Locale;

public enum DeviceType {

    /**
     * Matches six two-digit hex groups joined by hyphens, e.g. 00-1A-2B-3C-4D-5E.
     */
    CLIMATIX("^([0-9A-F]{2}-){5}([0-9A-F]{2})$"),
    CLOUD_AP("^(H|R)(-([0-9A-F]){4}){3}$"),
    WINDOWS(".*"),
    MAC(".*");

    private String pattern;

    DeviceType(String pattern) {
        this.pattern = pattern.toUpperCase(Locale.US);
    }

}
