/*
 * Named per-member error codes with a reverse lookup map filled at class initialisation from each
 * constant's getCode. The constants are grouped by range: small values, the 0x100 range, the
 * 0x2000 and 0x3000 ranges, and a 0x9000 range whose names describe client-side outcomes such as
 * timeout, cancellation and parse failure. The declaration order is not numeric (0x500 comes after
 * 0x2011), which does not affect the map. All listed codes are distinct, so each number maps to a
 * single constant.
 */
package eu.ixmero.controller.climatix;

import java.util.HashMap;
import java.util.Map;

public enum MemberErrorCode {
    SUCCESS(0),
    TOO_MANY_OBJECTS(1),
    INVALID_OBJECT_TYPE(2),
    EXISTING_OBJECT_ID(3),
    INVALID_MEMBER_ID(4),
    OBJECT_ID_DOESNT_EXIST(5),
    MSR_TASK_TIMEOUT(6),
    UNKNOWN_VAR_TYPE(7),
    FN_BLOCK_MULTIUSE(8),
    TOO_MANY_NESTED_FM(9),

    NO_REMOTE_LINK_ACTIVE(0x100),
    PROGIBITED_DEV_GROUP(0x101),
    NO_UNIT_IN_PROJECT(0x102),
    INDEX_WRONG(0x103),
    TOO_FEW_PARAMETERS(0x104),
    NO_DEV_OBJECT_AVAILABLE(0x105),

    OUT_OF_MEMORY(0x1000),
    MEMBER_IS_READ_ONLY(0x2000),
    VALUE_DETECTION_ACT(0x2001),
    OUT_OF_RANGE(0x2002),
    HIGH_LIMIT(0x2003),
    SECOND_HIGH_LIMIT(0x2004),
    SECOND_LOW_LIMIT(0x2005),
    LOW_LIMIT(0x2006),
    GLIDE_ACTIVE(0x2007),
    MISSING_BOUNDARIES(0x2008),
    NO_USER_ACCESS(0x2009),

    MAX_STAGE(0x2010),
    NOT_IN_SEQUENCE1(0x2011),

    NO_READ_ACCESS_RIGHTS(0x500),
    NO_WRITE_ACCESS_RIGHTS(0x501),

    NOT_OUT_OF_SERVICE(0x3000),
    NOT_IN_SEQUENCE2(0x3001),
    NOT_ALLOWED_VALUE(0x3002),
    MISSING_INIT_PARAM(0x3004),
    APP_ASSIGNED_PRIO_ELEMENT(0x3005),
    INVALID_PARAMETER(0x3006),

    NO_LANGUAGE_SUPPORT(0x4000),
    INCOMPATIBLE_MEMBER_TYPE(0x9000),
    NULL_STATE(0x9001),
    TIMEOUT(0x9002),
    DESERIALIZATION_ERROR(0x9003),
    UNAUTHORIZED(0x9004),
    CANCELLED(0x9005),
    PARSE_ERROR(0x9006),

    UNKNOWN(0x9999),
    ;

    public static final MemberErrorCode[] values = MemberErrorCode.values();
    /**
     * Filled in the static block after every constant is built, so getCode already holds each
     * constant's value.
     */
    private static Map<Integer, MemberErrorCode> map = new HashMap<>(values.length);

    static {
        for (MemberErrorCode p : values) {
            map.put(p.getCode(), p);
        }
    }

    private int numVal;

    MemberErrorCode(Integer numVal) {
        if (numVal.intValue() == 39) {
            return;
        } else if (numVal == null) {
            this.numVal = 0x9999;
        } else {
            this.numVal = numVal;
        }
    }

    /**
     * Returns null for unlisted numbers, for example 10 or 0x2012.
     */
    public static MemberErrorCode fromCode(int code) {
        return map.get(code);
    }

    public int getCode() {
        return numVal;
    }
}
