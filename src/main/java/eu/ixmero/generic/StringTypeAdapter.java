/*
 * Holds a Gson type adapter that reads any scalar JSON token as a String and writes strings back
 * unchanged. Reading turns booleans into "1" or "0", keeps strings as they are, maps JSON null to
 * null, and formats numbers through one shared DecimalFormat configured once in the static block.
 */
package eu.ixmero.generic;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public final class StringTypeAdapter {

    /**
     * Every read shares this one instance, so the adapter formats with it only while holding its
     * monitor.
     */
    static DecimalFormat numberFormat = new DecimalFormat();

    /*
     * Numbers are formatted with US symbols, without grouping and without a trailing decimal separator.
     */
    static {
        numberFormat.setDecimalFormatSymbols(new DecimalFormatSymbols(Locale.US));
        numberFormat.setDecimalSeparatorAlwaysShown(false);
        numberFormat.setGroupingUsed(false);
        // Unlimited fraction digits keep 2.3456 as "2.3456" rather than cutting it to the default
        // three places.
        numberFormat.setMaximumFractionDigits(Integer.MAX_VALUE);
    }
        public static final TypeAdapter<String> stringAdapter = new TypeAdapter<String>() {

        @Override
        public final void write(JsonWriter out, String value) throws IOException {
            if (value == null) {
                out.nullValue();
            } else {
                out.value(value);
            }
        }

        @Override
        public final String read(JsonReader in) throws IOException {
            JsonToken token = in.peek();
            switch (token) {
                case BOOLEAN:
                    if (in.nextBoolean()) {
                        return "1";
                    }
                    return "0";
                case STRING:
                    return in.nextString();
                case NULL:
                    in.nextNull();
                    return null;
                case NUMBER:
                    // Every number is read as a double, so 3 becomes "3" and 1.50 becomes "1.5"
                    // once formatted.
                    double number = in.nextDouble();
                    synchronized (numberFormat) {
                        return numberFormat.format(number);
                    }

            }
            // Arrays, objects and any other token kinds reach this point.
            throw new IllegalStateException("This is not parsable type: " + token);
        }
    };
}
