package eu.ixmero.utils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Climatix JSON member ids: Base64 of the object type, object id and member id as unsigned
 * 16-bit little-endian numbers. The JSON id (ID=) adds two zero bytes to the six of the generic
 * id (OA=).
 */
public final class JsonIds {

    public static String createJsonId(final Integer objectType, final Integer objectId, final Integer memberId) {
        return encode(ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN)
                .putShort((short) objectType.intValue())
                .putShort((short) objectId.intValue())
                .putShort((short) memberId.intValue())
                .putShort((short) 0));
    }

    public static String createGenericJsonId(final Integer objectType, final Integer objectId, final Integer memberId) {
        return encode(ByteBuffer.allocate(6).order(ByteOrder.LITTLE_ENDIAN)
                .putShort((short) objectType.intValue())
                .putShort((short) objectId.intValue())
                .putShort((short) memberId.intValue()));
    }

    /**
     * Generic id of a whole object, e.g. format(45, 2) for trend object 2; the member id is 0.
     */
    public static String format(final int objectType, final int objectId) {
        return createGenericJsonId(objectType, objectId, 0);
    }

    private static String encode(final ByteBuffer buffer) {
        return new String(Base64Util.encode(buffer.array()));
    }
}
