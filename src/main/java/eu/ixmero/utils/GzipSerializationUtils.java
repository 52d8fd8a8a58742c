package eu.ixmero.utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import org.apache.commons.io.ByteOrderMark;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.input.BOMInputStream;

/**
 * Utility class for serialization of objects using Java serialization to compressed gzip files or compressed strings.
 *
 * For serialization of string to compressed file we are not using Java serialization, instead we "compress" the string
 * itself, writing its text directly into the gzip stream.
 */
public final class GzipSerializationUtils {

    /**
     * Serialize given object into a gzip compressed file.
     *
     * @param filename The file name where to store serialized Object.
     * @param object The object to be serialized.
     * @return true if serialization succeeded, false when there was an exception.
     */
    public static boolean writeObjectToFile(final String filename, final Object object) {
        try {
            //serialize object into file
            try (
                    FileOutputStream fileOut = new FileOutputStream(filename);
                    GZIPOutputStream gzip = new GZIPOutputStream(fileOut, 65536);
                    BufferedOutputStream bos = new BufferedOutputStream(gzip, 65536)
            )
            {
                // Closing the object stream first flushes its buffered data through bos and gzip
                // before the gzip trailer is written.
                try (ObjectOutputStream objectOut = new ObjectOutputStream(bos)) {
                    objectOut.writeObject(object);
                }
            }

            return true;
        } catch (Exception | Error ex) {
            Log.error("Serialization error to file " + filename, ex);

            return false;
        }
    }

    /**
     * Deserialize object from given file.
     *
     * @see #writeObjectToFile(String, Object)
     *
     * @param filename The file name where previously Object was stored, and which we want to read from.
     * @param clazz The expected class as return type of deserialized object.
     * @return The deserialized object, or null when there was an error.
     */
    public static <T> T readObjectFromFile(final String filename, Class<T> clazz) {
        try {
            //deserialize object from file
            try (
                    FileInputStream fileIn = new FileInputStream(filename);
                    GZIPInputStream gzip = new GZIPInputStream(fileIn, 65536);
                    BufferedInputStream bis = new BufferedInputStream(gzip, 65536)
            ) {
                // The ObjectInputStream constructor reads the stream header at once. A file that
                // is not gzip fails even earlier, in the GZIPInputStream constructor.
                try (ObjectInputStream objectIn = new ObjectInputStream(bis)) {
                    // A stored object of another type fails the cast and returns null. A stored
                    // null returns null too.
                    return clazz.cast(objectIn.readObject());
                }
            }
        } catch (Exception | Error ex) {
            Log.error("Deserialization error of file " + filename, ex);

            return null;
        }
    }

    /**
     * Write given string into given file as compressed string with UTF-8 encoding (no byte-order mark is written).
     *
     * @see #writeStringToFileWithEncoding(String, String, ByteOrderMark, boolean)
     *
     * @param filename The file name where to store serialized string.
     * @param text The string to be serialized.
     * @return true if serialization succeeded, false when there was an exception.
     */
    public static boolean writeStringToFile(final String filename, final String text) {
        // DEFAULT_ENCODING is UTF-8, so no BOM is written.
        return writeStringToFileWithEncoding(filename, text, DEFAULT_ENCODING, true);
    }

    /**
     * Write given string into given file as compressed string.
     *
     * String is serialized directly into gzip stream, without Java serialization. This way
     * you will have to read the file as normal gzip regular file. A byte-order mark is written
     * for every encoding except UTF-8.
     *
     * @param filename The file name where to store serialized string.
     * @param text The string to be serialized.
     * @param encoding The encoding of the string.
     * @param forceByteOrderMark Currently unused.
     * @return true if serialization succeeded, false when there was an exception.
     */
    private static boolean writeStringToFileWithEncoding(final String filename, final String text, final ByteOrderMark encoding, final boolean forceByteOrderMark) {
        try {
            //serialize string into file
            try (
                    FileOutputStream fileOut = new FileOutputStream(filename);
                    OutputStream gzip = new GZIPOutputStream(fileOut, 65536); //do not serialize this, write directly to gzip stream
                    BufferedOutputStream bos = new BufferedOutputStream(gzip, 65536);
                    OutputStreamWriter writer = new OutputStreamWriter(bos, encoding.getCharsetName());
                    PrintWriter printWriter = new PrintWriter(writer)
            ) {
                // The BOM is written as a decoded string through the same charset, so the bytes
                // that reach the file are the BOM bytes. UTF-8 output never gets a BOM, and
                // readers then default to UTF-8.
                if (encoding != DEFAULT_ENCODING) {
                    printWriter.write(new String(encoding.getBytes(), encoding.getCharsetName()));
                }

                printWriter.print(text);
            }

            return true;
        } catch (Exception ex) {
            Log.error("String serialization error", ex);

            return false;
        }
    }

    /**
     * The returned writer wraps bos, and closing it closes bos.
     */
    public static Writer createEncodedWriter(final OutputStream bos, final ByteOrderMark encoding, final boolean forceByteOrderMark) {
        try {
            PrintWriter printWriter = new PrintWriter(new OutputStreamWriter(new BufferedOutputStream(bos, 65536), encoding.getCharsetName()));

            // Same BOM rule as for files. The flush pushes the BOM through every wrapper down to
            // bos before the writer is handed out.
            if (encoding != DEFAULT_ENCODING) {
                printWriter.write(new String(encoding.getBytes(), encoding.getCharsetName()));
                printWriter.flush();
            }

            return printWriter;
        } catch (Exception ex) {
            Log.error("Stream serialization error", ex);
            // On failure the caller's stream is closed and null is returned, so the caller must
            // not keep using bos.
            IOUtils.closeQuietly(bos);

            return null;
        }
    }

    /**
     * Deserialize string from given file.
     *
     * @see #writeStringToFile(String, String)
     *
     * @param filename The file name where previously string was stored, and which we want to read from.
     * @param encoding Currently unused; encoding is detected from BOM, otherwise UTF-8 is used.
     * @return The deserialized string data.
     */
    public static String readStringFromFile(final String filename, String encoding) {
        try {
            //deserialize string data from file
            try (
                    FileInputStream fileIn = new FileInputStream(filename);
            ) {
                // Passing null as the fallback means UTF-8. The encoding argument has no effect.
                return readStringFromStream(fileIn, null);
            }
        } catch (Exception ex) {
            Log.error("String deserialization error", ex);

            return null;
        }
    }

    /**
     * Deserialize string from given stream, which may be gzip compressed or plain.
     *
     * @see #writeStringToFile(String, String)
     *
     * @param stream The stream where previously string was serialized.
     * @param fallbackEncoding The encoding used when no BOM is found. Use null for UTF-8.
     * @return The deserialized string data.
     */
    public static String readStringFromStream(final InputStream stream, final String fallbackEncoding) {
        try {
            //deserialize string data from stream
            try (BufferedInputStream bi = new BufferedInputStream(stream, 65536)) {
                // Two bytes are peeked and then reset; the 64 KiB buffer easily holds the mark.
                bi.mark(2);

                // Reads the first two bytes little-endian: 0x1f then 0x8b gives 0x8b1f, which is
                // GZIP_MAGIC. At end of stream, read() returns -1, which masks to 0xffff, so
                // streams shorter than two bytes are read as plain text.
                int header = (bi.read() & 0xff) | ((bi.read() << 8) & 0xff00);

                boolean gzip = header == GZIPInputStream.GZIP_MAGIC;

                //we have to detect if string was not accidentally saved as a plain text, to be able to load correctly
                bi.reset();

                // Plain streams are read as they are. Only gzip streams get the decompressing
                // wrapper.
                try (InputStream bis = gzip ? new BufferedInputStream(new GZIPInputStream(bi), 65536) : bi) {
                    try (
                            //detect encoding from BOM (ByteOrderMark)
                            BOMInputStream bomInputStream = createBomInputStream(bis);
                            final InputStreamReader isr = new InputStreamReader(bomInputStream, bomInputStream.hasBOM() ? bomInputStream.getBOMCharsetName() :
                                    (fallbackEncoding != null ? fallbackEncoding : DEFAULT_ENCODING.getCharsetName()));
                    ) {
                        //return valid string
                        return IOUtils.toString(isr);
                    }
                }
            }
        } catch (Exception ex) {
            Log.error("String deserialization error", ex);

            return null;
        }
    }

    /**
     * Open a reader on given file, which may be gzip compressed or plain.
     * Encoding is detected from BOM, otherwise UTF-8 is used; fallbackEncoding is currently unused.
     */
    public static Reader openReader(final String filename, final String fallbackEncoding) {
        FileInputStream fis = null;
        BufferedInputStream bi = null;
        BufferedInputStream bis = null;
        BOMInputStream bomInputStream = null;
        try {
            fis = new FileInputStream(filename);

            bi = new BufferedInputStream(fis, 65536);
            bi.mark(2);

            int header = (bi.read() & 0xff) | ((bi.read() << 8) & 0xff00);

            boolean gzip = header == GZIPInputStream.GZIP_MAGIC;

            //we have to detect if string was not accidentally saved as a plain text, to be able to load correctly
            bi.reset();

            bis = gzip ? new BufferedInputStream(new GZIPInputStream(bi), 65536) : bi;

            //detect encoding from BOM (ByteOrderMark)
            bomInputStream = createBomInputStream(bis);

            // On success the reader owns the whole chain, and closing it closes the file. The
            // caller must close it.
            return new InputStreamReader(bomInputStream, bomInputStream.hasBOM() ? bomInputStream.getBOMCharsetName() :
                    DEFAULT_ENCODING.getCharsetName());
        } catch (Exception ex) {
            Log.error("Stream deserialization error", ex);

            // Streams are closed from outermost to innermost. Those not yet created are still
            // null, which closeQuietly ignores.
            IOUtils.closeQuietly(bomInputStream);
            IOUtils.closeQuietly(bis);
            IOUtils.closeQuietly(bi);
            IOUtils.closeQuietly(fis);

            return null;
        }
    }

    /**
     * Compress bytes array into base-64 encoded string.
     *
     * @param data The data we want to encode into compressed string.
     * @return Encoded and compressed string.
     */
    public static String compressToString(byte[] data) {
        try {
            // Null input returns null without logging.
            if (data == null) {
                return null;
            }

            try (
                    ByteArrayOutputStream baos = new ByteArrayOutputStream(65536);
                    GZIPOutputStream gout = new GZIPOutputStream(baos)
            ) {
                gout.write(data);

                // Closing writes the gzip trailer, and it must happen before toByteArray or the
                // bytes are truncated. The later automatic close does nothing once the stream is
                // closed.
                gout.close();

                //get compressed bytes
                data = baos.toByteArray();

                return new String(Base64Util.encode(data));
            }
        } catch (Exception ex) {
            Log.error("Encoding error", ex);

            return null;
        }
    }

    /**
     * Decompress base-64 encoded string into bytes.
     *
     * @param data The data we want to decode from compressed string.
     * @return Decoded and decompressed bytes.
     */
    public static byte[] decompressToBytes(String data) {
        try {
            // Null input returns null without logging.
            if (data == null) {
                return null;
            }

            try (
                    //read compressed data from the decoded string
                    ByteArrayInputStream bais = new ByteArrayInputStream(Base64Util.decode(data));
                    GZIPInputStream gzipInputStream = new GZIPInputStream(bais);
                    BufferedInputStream bis = new BufferedInputStream(gzipInputStream, 65536)
            ) {
                //get decompressed bytes
                return IOUtils.toByteArray(bis);
            }
        } catch (Exception ex) {
            Log.error("Decoding error", ex);

            return null;
        }
    }

    //UTF-8, written without byte-order mark
    private static final ByteOrderMark DEFAULT_ENCODING = ByteOrderMark.UTF_8;

    /**
     * Decompress base-64 encoded string when we expect it to be compressed string.
     * When the string cannot be base-64 decoded, it is returned as it is.
     *
     * @param data The data we want to decode from compressed string.
     * @return Decoded and decompressed string.
     */
    public static String decompressString(String data) {
        try {
            if (data == null) {
                return null;
            }

            byte[] decodedBytes;
            try {
                // Input that is not valid base-64 is treated as an uncompressed string and
                // returned unchanged.
                decodedBytes = Base64Util.decode(data);
            } catch (Exception ex) {
                return data;
            }

            // Input that decodes as base-64 but is not gzip throws here and returns null, not the
            // input.
            try (
                    ByteArrayInputStream bais = new ByteArrayInputStream(decodedBytes);
                    GZIPInputStream gzipInputStream = new GZIPInputStream(bais);
                    BufferedInputStream bufferedInputStream = new BufferedInputStream(gzipInputStream, 65536)
            ) {
                // The decompressed bytes are always decoded as UTF-8.
                return IOUtils.toString(bufferedInputStream, "UTF-8");
            }
        } catch (Exception ex) {
            Log.error("Decompression error", ex);

            return null;
        }
    }

    /**
     * Only these five marks are recognised. Any other leading bytes stay part of the text.
     */
    private static BOMInputStream createBomInputStream(final InputStream gzipInputStream) {
        return new BOMInputStream(gzipInputStream,
                ByteOrderMark.UTF_8,
                ByteOrderMark.UTF_16BE,
                ByteOrderMark.UTF_16LE,
                ByteOrderMark.UTF_32BE,
                ByteOrderMark.UTF_32LE);
    }
}
