/*
 * Builds member ids by packing three integers into eight bytes with ByteBuffer and Base64-encoding
 * them. The two id forms differ only in byte order and in the padding character. Eight bytes
 * always encode to twelve characters ending in one padding character.
 */
package eu.ixmero.utils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Climatix JSON member ids: Base64 of the object type (16 bits), object id (32 bits) and member id
 * (16 bits). The classic id (ID=) is big-endian with '-' in place of the '=' padding, e.g.
 * "ACIAAAABAAA-" for 34/1/0; the generic id (OA=) is little-endian, e.g. "IgABAAAAAAA=".
 */
public final class JsonIds {

    public static String createJsonId(final Integer objectType, final Integer objectId, final Integer memberId) {
        // The single '=' becomes '-', and Base64Util.decode turns it back.
        return encode(ByteOrder.BIG_ENDIAN, objectType, objectId, memberId).replace('=', '-');
    }

    public static String createGenericJsonId(final Integer objectType, final Integer objectId, final Integer memberId) {
        return encode(ByteOrder.LITTLE_ENDIAN, objectType, objectId, memberId);
    }

    /**
     * Generic id of a whole object, e.g. format(45, 2) for trend object 2; the member id is 0.
     */
    public static String format(final int objectType, final int objectId) {
        return createGenericJsonId(objectType, objectId, 0);
    }

    private static String encode(final ByteOrder order, final Integer objectType, final Integer objectId, final Integer memberId) {
        // The casts keep only the low 16 bits of the type and member id, so larger values wrap. A
        // null argument throws NullPointerException when it is unboxed.
        return new String(Base64Util.encode(ByteBuffer.allocate(8).order(order)
                .putShort((short) objectType.intValue())
                .putInt(objectId)
                .putShort((short) memberId.intValue())
                .array()));
    }
}
