/*
 * Converts numbers and numeric text to BigDecimal, rounds to a step, and picks the largest or
 * smallest value while skipping nulls. round passes its value through toDecimal(Number), so every
 * Number type it accepts follows the same conversion rules. normalize works from the number's text
 * instead and keeps whole numbers as Long. All methods are static and share no state.
 */
package eu.ixmero.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;

public final class NumberUtils {

    /**
     * Null gives null. Doubles and floats go through their shortest decimal text, so 0.1 gives
     * 0.1, not the binary expansion.
     */
    public static BigDecimal toDecimal(final Number number) {
        if (number == null) return null;
        // An existing BigDecimal is returned as it is and keeps its scale, so 2.50 stays 2.50.
        if (number instanceof BigDecimal) return (BigDecimal) number;
        if (number instanceof Double || number instanceof Float) return BigDecimal.valueOf(number.doubleValue());
        if (number instanceof Long || number instanceof Integer || number instanceof Short || number instanceof Byte)
            return BigDecimal.valueOf(number.longValue());
        // Any other Number, such as a BigInteger, is rebuilt from its toString text, so no digits
        // are lost to a long or double conversion.
        return new BigDecimal(number.toString());
    }

    /**
     * Null gives null; text that is not a number throws NumberFormatException.
     */
    public static BigDecimal toDecimal(final String text) {
        if (text == null) return null;
        return new BigDecimal(text.trim());
    }

    public static BigDecimal toBigDecimal(final int value) {
        return BigDecimal.valueOf(value);
    }

    /**
     * Text that is not a number throws NumberFormatException.
     */
    public static BigDecimal parseDecimal(final String text) {
        return new BigDecimal(text.trim());
    }

    /**
     * Rounds half up to a multiple of step, with as many decimals as step has: round(21.47, 0.1)
     * gives 21.5, round(21.5, 1.0) gives 22, round(21.3, 0.5) gives 21.5. A null value gives
     * null; a null or non-positive step leaves the value unrounded.
     */
    public static BigDecimal round(final Number value, final Double step) {
        BigDecimal decimal = toDecimal(value);
        if (decimal == null || step == null || step <= 0) return decimal;
        BigDecimal s = BigDecimal.valueOf(step);
        // Dividing to scale 0 counts whole steps, rounded half up, and multiplying restores the
        // magnitude: 21.47 / 0.1 = 214.7 becomes 215, and 215 × 0.1 = 21.5.
        BigDecimal rounded = decimal.divide(s, 0, RoundingMode.HALF_UP).multiply(s);
        // The scale comes from the step with trailing zeros stripped, so a step of 1.0 gives scale
        // 0. A step of 10.0 strips to scale -1, which max raises to 0: round(21.5, 10.0) gives 20.
        return rounded.setScale(Math.max(0, s.stripTrailingZeros().scale()), RoundingMode.HALF_UP);
    }

    /**
     * Largest of the values; nulls are skipped, and all nulls give null.
     */
    public static BigDecimal max(final BigDecimal... values) {
        BigDecimal result = null;
        for (BigDecimal v : values) {
            // The comparison is strict, so among equal values such as 2.0 and 2.00 the first one
            // seen is kept; an empty argument list gives null.
            if (v != null && (result == null || v.compareTo(result) > 0)) result = v;
        }
        return result;
    }

    /**
     * Smallest of the values; nulls are skipped, and all nulls give null.
     */
    public static BigDecimal min(final BigDecimal... values) {
        BigDecimal result = null;
        for (BigDecimal v : values) {
            if (v != null && (result == null || v.compareTo(result) < 0)) result = v;
        }
        return result;
    }

    /**
     * Turns a parsed JSON number into a plain Java number: integer text gives a Long, anything
     * else (a fraction, an exponent, or too large for a long) a BigDecimal.
     */
    public static Object normalize(final Number number) {
        if (number == null) return null;
        String text = number.toString();
        // Only text with no decimal point and no exponent is tried as a long. A value beyond the
        // long range makes Long.valueOf throw, and the catch sends it on to BigDecimal.
        if (text.indexOf('.') < 0 && text.indexOf('e') < 0 && text.indexOf('E') < 0) {
            try {
                return Long.valueOf(text);
            } catch (NumberFormatException e) {
                // falls through to BigDecimal
            }
        }
        return new BigDecimal(text);
    }

    public static Integer clamp(final Integer value, final int min, final int max) {
        return Math.max(min, Math.min(max, value));
    }
}
