/*
 * Named error codes with a reverse lookup from number to constant, built once at class
 * initialisation from getCode. CloudController uses fromCode to read the reply's error field, and
 * it uses TIMEOUT for failed queries. fromCode returns null for any unlisted number; for example 9
 * and 0x4004 both give null. Every code is distinct, so each number maps to exactly one constant.
 */
package eu.ixmero.controller.climatix;

import java.util.HashMap;
import java.util.Map;

public enum ErrorCode {
    SUCCESS(0),
    MAPPING_NOT_AVAILABLE(1),
    REQUEST_SYNAX_ERROR(2),
    REQUEST_FN_NOT_AVAILABLE(3),
    UNIT_SYSTEM_NOT_SUPPORTED(4),
    TOO_MANY_OBJECTS_REQUESTED(5),
    RESERVED(6),
    NO_OR_WRONG_PIN(7),
    REQUESTED_ID_TOO_LONG(8),
    RESPONSE_TOO_LONG(256),

    MAPPING_SYNTAX_INCORRECT(0x4000),
    MAPPING_HAS_DOUBLE_ID(0x4001),
    MAPPING_HAS_TOO_LONG_ID(0x4002),
    TOO_MANY_MAPPINGS(0x4003),

    UNKNOWN_ERROR(0xffff),
    TIMEOUT(0x9002),
    DESERIALIZATION_ERROR(0x9003),
    UNAUTHORIZED(0x9004),
    CANCELLED(0x9005),
    ;

    public static final ErrorCode[] values = ErrorCode.values();
    private static Map<Integer, ErrorCode> map = new HashMap<>(values.length);

    static {
        for (ErrorCode p : values) {
            map.put(p.getCode(), p);
        }
    }

    private int JSONError;

    /**
     * Every constant passes a literal, so the branch for null is not reached by the declared
     * constants.
     */
    ErrorCode(Integer code) {
        if (code == null) {
            JSONError = 0;
        } else {
            JSONError = code;
        }
    }

    public static ErrorCode fromCode(int code) {
        return map.get(code);
    }

    public int getCode() {
        return JSONError;
    }
}
