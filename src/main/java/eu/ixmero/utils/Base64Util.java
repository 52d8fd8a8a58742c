/*
 * Thin wrappers over java.util.Base64. encode gives standard padded output, and decode also
 * accepts the substituted characters.
 */
package eu.ixmero.utils;

import java.util.Base64;

public final class Base64Util {

    /**
     * Standard alphabet with padding.
     */
    public static byte[] encode(final byte[] data) {
        return Base64.getEncoder().encode(data);
    }

    /**
     * Takes the standard alphabet and the code's own form of it, which writes '-' for the '='
     * padding (as the classic Climatix ids do) and '_' for '/'. Invalid input throws
     * IllegalArgumentException.
     */
    public static byte[] decode(final String data) {
        // The characters are replaced before the standard decoder sees the text. A null string
        // throws NullPointerException.
        return Base64.getDecoder().decode(data.replace('-', '=').replace('_', '/'));
    }
}
