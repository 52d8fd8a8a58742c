/*
 * Turns a Climatix JSON response into per-key ResponseValues, merging the "values" and "states"
 * sections by key. parse never throws. Null input or any parsing failure yields an empty
 * ResponseData, for which getValue returns null for every key.
 */
package eu.ixmero.climatix.connection;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import eu.ixmero.context.GlobalContext;
import eu.ixmero.controller.climatix.MemberErrorCode;
import eu.ixmero.utils.Log;
import eu.ixmero.utils.NumberUtils;

import java.util.HashMap;
import java.util.Map;

public final class ResponseData {

    private HashMap<String, ResponseValue> values = new HashMap<>();

    public static ResponseData parse(JsonObject element) {
        if (element == null) {
            return new ResponseData();
        }
        try {
            JsonObject object = GlobalContext.gson.fromJson(element, JsonObject.class);
            ResponseData data = new ResponseData();
            // "values" is read first so that "states" can attach to the same ResponseValue.
            // Example: {"values":{"a":[21.5,22]},"states":{"a":3}} gives key a a value of 21.5
            // after NumberUtils.normalize, a setpoint of 22, and the state
            // MemberErrorCode.fromCode(3).
            if (object.has("values")) {
                JsonObject values = object.getAsJsonObject("values");
                for (Map.Entry<String, JsonElement> value : values.entrySet()) {
                    ResponseValue responseValue = data.values.get(value.getKey());
                    if (responseValue == null) {
                        responseValue = new ResponseValue();
                    }
                    responseValue.parseElement(value.getValue());
                    data.values.put(value.getKey(), responseValue);
                }
            }
            if (object.has("states")) {
                JsonObject states = object.getAsJsonObject("states");
                for (Map.Entry<String, JsonElement> state : states.entrySet()) {
                    ResponseValue responseValue = data.values.get(state.getKey());
                    // A key present only in "states" gets an entry with a null value that holds
                    // just the state.
                    if (responseValue == null) {
                        responseValue = new ResponseValue();
                    }
                    JsonElement value = state.getValue();
                    // A non-numeric state leaves the state at SUCCESS but still registers the key.
                    if (value instanceof JsonPrimitive && state.getValue().getAsJsonPrimitive().isNumber()) {
                        int stateValue = state.getValue().getAsInt();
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
         * Stays SUCCESS unless a numeric state is parsed for this key.
         */
        MemberErrorCode state = MemberErrorCode.SUCCESS;

        /**
         * A null element leaves all fields unchanged. For an array, item 0 is the value and item 1
         * the setpoint. If item 0 is a JsonObject, the whole array becomes the value.
         */
        final void parseElement(JsonElement element) {
            if (element == null) {
                return;
            }
            // JsonNull and JsonObject elements match neither branch and change nothing.
            if (element instanceof JsonPrimitive) {
                value = toJavaValue(element.getAsJsonPrimitive());
            } else if (element instanceof JsonArray) {
                JsonArray array = element.getAsJsonArray();
                if (array.size() > 0 && array.get(0) instanceof JsonPrimitive) {
                    value = toJavaValue(array.get(0).getAsJsonPrimitive());
                }
                if (array.size() >= 2 && array.get(1) instanceof JsonPrimitive) {
                    setpoint = toJavaValue(array.get(1).getAsJsonPrimitive());
                }
                // Checked last, so an object as item 0 replaces any value set above, while a
                // primitive item 1 still sets the setpoint. Example: [{"t":1},5] makes the whole
                // array the value and 5 the setpoint.
                if (array.size() > 0 && array.get(0) instanceof JsonObject) {
                    value = array;
                }
            }
        }

        /**
         * Numbers pass through NumberUtils.normalize, while booleans and strings are returned as
         * Java Boolean and String.
         */
        private static Object toJavaValue(JsonPrimitive element) {
            if (element.isNumber()) {
                return NumberUtils.normalize(element.getAsNumber());
            }
            if (element.isBoolean()) {
                return element.getAsBoolean();
            }
            if (element.isString()) {
                return element.getAsString();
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
