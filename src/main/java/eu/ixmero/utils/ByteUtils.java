/*
 * Turns byte arrays into strings through one shared UTF-8 charset instance from the app's own
 * charset package.
 */
package eu.ixmero.utils;

import eu.ixmero.charset.Utf8Charset;

import java.nio.charset.Charset;

/**
 * Decodes UTF-8 bytes to text.
 */
public final class ByteUtils {

    private static final Charset UTF_8 = new Utf8Charset();

    public static String asString(final byte[] bytes) {
        return bytesToString(bytes);
    }

    public static String bytesToString(final byte[] bytes) {
        return new String(bytes, UTF_8);
    }

    /**
     * offset and length select the range to decode. Values out of bounds throw
     * IndexOutOfBoundsException.
     */
    public static String bytesToString(final byte[] bytes, final int offset, final int length) {
        return new String(bytes, offset, length, UTF_8);
    }
}
