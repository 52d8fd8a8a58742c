package eu.ixmero.climatix.connection;

import com.google.gson.t;
import com.google.gson.v;
import com.google.gson.x;
import com.google.gson.y;

import eu.ixmero.context.GlobalContext;
import eu.ixmero.controller.climatix.MemberErrorCode;
import eu.ixmero.utils.Log;
import eu.ixmero.utils.NumberUtils;

import java.util.HashMap;
import java.util.Map;

public final class ResponseData {

    private HashMap<String, ResponseValue> values = new HashMap<>();

    /**
     * Null input, or any failure while parsing, yields an empty ResponseData, so getValue returns
     * null for every key.
     */
    public static ResponseData parse(x element) {
        if (element == null) {
            return new ResponseData();
        }
        try {
            x object = GlobalContext.gson.a(element, x.class);
            ResponseData data = new ResponseData();
            if (object.b("values")) {
                x values = object.e("values");
                // Entries under "values" and "states" are merged into one ResponseValue per key.
                // Values are read first, so a state attaches to the matching value entry.
                for (Map.Entry<String, v> value : values.a()) {
                    ResponseValue responseValue = data.values.get(value.getKey());
                    if (responseValue == null) {
                        responseValue = new ResponseValue();
                    }
                    responseValue.parseElement(value.getValue());
                    data.values.put(value.getKey(), responseValue);
                }
            }
            if (object.b("states")) {
                x states = object.e("states");
                for (Map.Entry<String, v> state : states.a()) {
                    ResponseValue responseValue = data.values.get(state.getKey());
                    if (responseValue == null) {
                        responseValue = new ResponseValue();
                    }
                    v value = state.getValue();
                    // A state that fails either check still gets an entry but keeps the default
                    // SUCCESS state.
                    if (value instanceof y && state.getValue().j().k()) {
                        int stateValue = state.getValue().f();
                        responseValue.state = MemberErrorCode.fromCode(stateValue);
                    }
                    data.values.put(state.getKey(), responseValue);
                }
            }
            return data;
        } catch (Exception e) {
            Log.error("Unable to parse generic json response: " + element, e);
            return new ResponseData();
        }
    }

    public final ResponseValue getValue(String key) {
        return values.get(key);
    }

    public static final class ResponseValue {

        Object value;
        Object setpoint;
        /**
         * Stays SUCCESS unless a usable state entry was found.
         */
        MemberErrorCode state = MemberErrorCode.SUCCESS;

        /**
         * A null element leaves all fields unchanged. For an array, item 0 is the value and item 1
         * the setpoint. If item 0 is an x, the whole array becomes the value.
         */
        final void parseElement(v element) {
            if (element == null) {
                return;
            }
            if (element instanceof y) {
                value = toJavaValue(element.j());
            } else if (element instanceof t) {
                t array = element.i();
                if (array.a() > 0 && array.a(0) instanceof y) {
                    value = toJavaValue(array.a(0).j());
                }
                if (array.a() >= 2 && array.a(1) instanceof y) {
                    setpoint = toJavaValue(array.a(1).j());
                }
                if (array.a() > 0 && array.a(0) instanceof x) {
                    value = array;
                }
            }
        }

        /**
         * Returns null when none of the three checks matches.
         */
        private static Object toJavaValue(y element) {
            if (element.k()) {
                return NumberUtils.normalize(element.b());
            }
            if (element.a()) {
                return element.g();
            }
            if (element.l()) {
                return element.c();
            }
            return null;
        }

        public final Object getValue() {
            return value;
        }

        public final MemberErrorCode getState() {
            return state;
        }
    }
}
