/*
 * Packs a UTF-8 text with non-ASCII characters through GzipSerializationUtils and unpacks it both
 * as a string and as bytes, and checks that a string that is not Base64 comes back unchanged.
 */
package eu.ixmero.utils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class GzipSerializationUtilsTest {
    @Test
    void compressedStringsComeBackAndPlainOnesPassThrough() {
        String text = "Vorlauftemperatur 42,5 °C – ÄÖÜ";
        String packed = GzipSerializationUtils.compressToString(text.getBytes(StandardCharsets.UTF_8));

        assertEquals(text, GzipSerializationUtils.decompressString(packed));
        assertArrayEquals(text.getBytes(StandardCharsets.UTF_8), GzipSerializationUtils.decompressToBytes(packed));
        // not Base64: handed back as it is
        assertEquals("plain text!", GzipSerializationUtils.decompressString("plain text!"));
    }
}
