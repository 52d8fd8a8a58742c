/*
 * Integer codes 1 to 8 for value kinds, plus ordered access by position through a copy of the
 * private array.
 */
package eu.ixmero.controller.climatix;

import eu.ixmero.utils.Log;

public final class ValueType {
    public static final int STRING = 1;
    public static final int REAL = 2;
    public static final int INTEGER = 3;
    public static final int ENUM = 4;
    public static final int BIT_FIELD = 5;
    public static final int TIME = 6;
    public static final int DATE = 7;
    public static final int WEEK_N_DAY = 8;

    private static final int[] VALUES = new int[]{
            STRING,REAL,INTEGER,ENUM,BIT_FIELD,TIME,DATE,WEEK_N_DAY
    };

    public static final int[] values = cloneValues();

    /**
     * Each call returns a new copy, so changes to the result never reach VALUES.
     */
    public static int[] cloneValues() {
        return VALUES.clone();
    }

    /**
     * Position 0 gives STRING (1). An out-of-range position such as 8 or -1 is logged and gives 0,
     * which matches no value kind.
     */
    public static int valueAt(int position) {
        try {
            return values[position];
        } catch (Exception ex) {
            Log.error((Object) ex);
            return 0;
        }
    }
}
