/*
 * Wizard screen that offers a list of choices, where each Choice holds Parameters, a next screen
 * uid and tags. Each Parameter holds an object type/id/member mapping and a string value that is
 * read according to its ClimatixDataType. Change events travel upward. A Parameter's notifyChange
 * reaches its Choice's listener, which calls the Choice's notifyChange, which in turn reaches this
 * screen's listener and this screen's notifyChange. initialize must run before choices are edited,
 * because it restores the listener and the list when they are null and attaches the listeners to
 * every existing choice and parameter.
 */
package eu.ixmero.info.wizardinfo;

import eu.ixmero.binding.BindingInfo;
import eu.ixmero.info.InfoListener;
import eu.ixmero.info.InfoRegistrator;
import eu.ixmero.utils.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.ObjectUtils;

public class ChoiceWizardScreenInfo extends WizardScreenInfo {

    private String text;
    /**
     * Null means unset; getRequireMatch reads null as true.
     */
    private Boolean requireMatch;
    private List<Choice> choices;

    /**
     * Relays any change event from a child Choice to this screen's notifyChange; it is transient,
     * so it is not stored, and initialize recreates it when it is null.
     */
    private transient InfoListener listener = InfoListener.create((e) -> notifyChange());

    public ChoiceWizardScreenInfo(String name) {
        super(name);
    }

    @Override
    public void initialize() {
        super.initialize();

        // An unset list would make the loop below and addChoice fail, so it becomes an empty list.
        if (choices == null) {
            choices = new ArrayList<>();
        }

        if (listener == null) {
            listener = InfoListener.create((e) -> notifyChange());
        }

        // Each choice is initialized first, which attaches its own listener to its parameters, and
        // is then observed, so an edit deep in a parameter reaches this screen.
        for (Choice choice : choices) {
            choice.initialize();
            choice.addListener(listener);
        }
    }

    public boolean getRequireMatch() {
        if (requireMatch == null) {
            return true;
        }
        return requireMatch;
    }

    public void setRequireMatch(Boolean requireMatch) {
        this.requireMatch = requireMatch;
        notifyChange();
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
        notifyChange();
    }

    /**
     * Read-only view; changes must go through addChoice and removeChoice so the listener wiring
     * and notifications stay in step with the list.
     */
    public List<Choice> getChoices() {
        return Collections.unmodifiableList(choices);
    }

    /**
     * The listener is attached before the choice joins the list, so later edits to the choice
     * reach this screen.
     */
    public void addChoice(Choice choice) {
        choice.addListener(listener);
        choices.add(choice);
        notifyChange();
    }

    /**
     * An index outside 0..size-1 is ignored without notifying.
     */
    public void removeChoice(int index) {
        if (index >= 0 && index < choices.size()) {
            choices.remove(index);
            notifyChange();
        }
    }

    public void removeChoice(Choice choice) {
        // Notifies even when the choice was not in the list.
        choices.remove(choice);
        notifyChange();
    }

    /**
     * One option of the screen: a name, its parameters, the uid of the screen to go to, and
     * optional tags; its own listener relays parameter changes upward.
     */
    public static class Choice extends InfoRegistrator {

        private String name;
        private List<Parameter> parameters;
        private String nextScreenUid;
        private Set<String> tags;

        private transient InfoListener listener = InfoListener.create((e) -> notifyChange());

        public Choice() {
            // Created empty here; initialize attaches the listener to whatever parameters the list
            // holds.
            parameters = new ArrayList<>();
        }

        @Override
        public void initialize() {
            super.initialize();

            if (listener == null) {
                listener = InfoListener.create((e) -> notifyChange());
            }

            for (Parameter parameter : parameters) {
                parameter.addListener(listener);
            }
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
            notifyChange();
        }

        public List<Parameter> getParameters() {
            return Collections.unmodifiableList(parameters);
        }

        public void addParameter(Parameter parameter) {
            parameter.addListener(listener);
            parameters.add(parameter);
            notifyChange();
        }

        public void removeParameter(int index) {
            // The removed parameter is detached from the listener, so it no longer notifies this
            // choice; an out-of-range index throws from List.remove.
            parameters.remove(index).removeListener(listener);
            notifyChange();
        }

        public String getNextScreenUid() {
            return nextScreenUid;
        }

        public void setNextScreenUid(String nextScreenUid) {
            this.nextScreenUid = nextScreenUid;
            notifyChange();
        }

        /**
         * When unset, a new empty set is returned on each call, so adding to it changes nothing
         * here; use setTags instead.
         */
        public Set<String> getTags() {
            if (tags == null) {
                return new HashSet<>();
            }
            return tags;
        }

        public void setTags(Set<String> tags) {
            // An empty set is stored as null, so an empty set and no tags are held the same way,
            // and getTags turns both back into an empty set.
            this.tags = (tags == null || !tags.isEmpty()) ? tags : null;
            notifyChange();
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * A device value mapping (object type, object id, member id) plus a string value that
     * getDataType decides how to parse, compare and display.
     */
    public static class Parameter extends InfoRegistrator {

        private Integer objectType;
        private Integer objectId;
        private Integer memberId;
        private String value;
        private ClimatixDataType dataType;

        public Integer getObjectType() {
            return objectType;
        }

        public void setObjectType(Integer objectType) {
            this.objectType = objectType;
            notifyChange();
        }

        public Integer getObjectId() {
            return objectId;
        }

        public void setObjectId(Integer objectId) {
            this.objectId = objectId;
            notifyChange();
        }

        public Integer getMemberId() {
            return memberId;
        }

        public void setMemberId(Integer memberId) {
            this.memberId = memberId;
            notifyChange();
        }

        /**
         * Sets all three mapping fields with a single notification instead of three.
         */
        public void setMapping(Integer objectType, Integer objectId, Integer memberId) {
            this.objectType = objectType;
            this.objectId = objectId;
            this.memberId = memberId;
            notifyChange();
        }

        /**
         * Compares the stored value with the given value
         * @param compare (Climatix value notation)
         * @return boolean result
         */
        public boolean equalsValue(String compare) {
            return equalsValue(value, compare);
        }

        /**
         * The stored string is parsed first only to check it; if it fails to parse, the result is
         * false. Null on either side also gives false.
         */
        public boolean equalsValue(String storedCompare, String compare) {
            if (storedCompare == null || compare == null)
                return false;

            Object storedValue;
            try {
                storedValue = getParsedValue(storedCompare);
            } catch (Exception e) {
                return false;
            }
            try {
                // STRING compares the raw strings. INTEGER and DECIMAL compare the parsed Long or
                // Double with compare parsed the same way, so "5" equals "05" as INTEGER.
                switch (getDataType()) {
                    case STRING:
                        return ObjectUtils.equals(storedCompare, compare);
                    case INTEGER:
                        return ObjectUtils.equals(storedValue, Long.parseLong(compare));
                    case DECIMAL:
                        return ObjectUtils.equals(storedValue, Double.parseDouble(compare));
                    case DECIMAL_NULL:
                        // The stored value is not looked at here; only the literal texts null,
                        // NULL and NaN match.
                        if (ObjectUtils.equals("null", compare) || ObjectUtils.equals("NULL", compare) || ObjectUtils.equals("NaN", compare))
                            return true;
                        else
                            return false;
                    case BIT_FIELD:
                        // stored is a pattern of 0, 1 and -, and compare is a decimal number whose
                        // binary digits are left-padded to the pattern's length, where - matches
                        // any bit. Example: with stored "1-0", compare "6" gives "110", which
                        // matches, while compare "3" gives "011", which fails at the first digit.
                        // A negative compare gives 64 binary digits, so it is longer than a short
                        // pattern and gives false.
                        String binaryValue = Long.toBinaryString(Long.parseLong(compare));
                        if (storedCompare.length() < binaryValue.length())
                            return false;
                        while (storedCompare.length() > binaryValue.length()) {
                            binaryValue = '0' + binaryValue;
                        }
                        for (int i = 0; i < storedCompare.length(); i++) {
                            if ((storedCompare.charAt(i) == '0' || storedCompare.charAt(i) == '1') && storedCompare.charAt(i) != binaryValue.charAt(i))
                                return false;
                        }
                        return true;
                }
            } catch (Exception e) {
                Log.error(e);
            }

            return false;
        }

        /**
         * Gets the displayable String
         * @return displayable String
         * @throws Exception if the value failed to be parsed
         */
        public String getDisplayValue() throws Exception {

            Object parsed = getParsedValue();
            if (parsed instanceof Double && Double.isNaN((Double) parsed)) {
                return "NULL";
            } else {
                return String.valueOf(parsed);
            }

        }

        /**
         * Gets the displayable String
         * @param storedValue to display
         * @return displayable String
         * @throws Exception if the value failed to be parsed
         */
        public String getDisplayValue(String storedValue) throws Exception {
            if (storedValue == null)
                return null;
            // For BIT_FIELD the input is a decimal number and is turned into binary digits first,
            // so "5" displays as "101".
            if (getDataType() == ClimatixDataType.BIT_FIELD) {
                storedValue = Long.toBinaryString(Long.parseLong(storedValue));
            }
            Object parsed = getParsedValue(storedValue);
            if (parsed instanceof Double && Double.isNaN((Double) parsed)) {
                return "NULL";
            } else {
                return String.valueOf(parsed);
            }
        }

        /**
         * STRING is returned as is; INTEGER gives a Long and DECIMAL a Double, and a parse failure
         * is rethrown as "Bad format". DECIMAL_NULL ignores the input and gives NaN. BIT_FIELD
         * needs one or more of 0, 1 or -, so "10-1" passes while "" and "102" throw.
         */
        public Object getParsedValue(String storedValue) throws Exception {

            if (storedValue == null)
                return null;

            switch (getDataType()) {
                case STRING:
                    return storedValue;
                case INTEGER:
                    try {
                        return Long.parseLong(storedValue);
                    } catch (Exception e) {
                        throw new Exception("Bad format");
                    }
                case DECIMAL:
                    try {
                        return Double.parseDouble(storedValue);
                    } catch (Exception e) {
                        throw new Exception("Bad format");
                    }
                case DECIMAL_NULL:
                    return Double.NaN;
                case BIT_FIELD:
                    if (storedValue == null || !storedValue.matches("^(0|1|-)+$")) {
                        throw new Exception("Bad format");
                    }
                    return storedValue;
            }
            if (storedValue == null)
                return "";
            else
                return storedValue;

        }

        public Object getParsedValue() throws Exception {
            return getParsedValue(value);
        }

        public Long getBifFieldWriteValue(String storedValue) {
            return getBifFieldWriteValue(value, storedValue);
        }

        /**
         * Fills the - positions of the pattern currentValue with the matching bits of
         * storedValue's binary form and keeps the fixed 0 and 1 bits. Example: pattern "1-0" with
         * stored "3" gives "011", so the result is "110", which is 6. It returns null for a type
         * other than BIT_FIELD, or when the binary form is longer than the pattern. A non-numeric
         * storedValue makes Long.parseLong throw, and nothing here catches it.
         */
        public Long getBifFieldWriteValue(String currentValue, String storedValue) {
            if (getDataType() != ClimatixDataType.BIT_FIELD)
                return null;

            String binaryValue = Long.toBinaryString(Long.parseLong(storedValue));
            if (currentValue.length() < binaryValue.length())
                return null;
            while (currentValue.length() > binaryValue.length()) {
                binaryValue = '0' + binaryValue;
            }

            String binary = "";
            for (int i = 0; i < currentValue.length(); i++) {
                if (currentValue.charAt(i) == '-')
                    binary += binaryValue.charAt(i);
                else
                    binary += currentValue.charAt(i);
            }

            return Long.parseLong(binary, 2);
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
            notifyChange();
        }

        public ClimatixDataType getDataType() {
            // An unset type reads as STRING.
            if (dataType == null)
                return ClimatixDataType.STRING;
            return dataType;
        }

        public void setDataType(ClimatixDataType dataType) {
            this.dataType = dataType;
            // DECIMAL_NULL parses every value to NaN, so any value held before is dropped.
            if (dataType == ClimatixDataType.DECIMAL_NULL)
                value = null;
            notifyChange();
        }

        /**
         * Interprets the mapping of this parameter as a BindingInfo
         * @return binding with an empty name; without mapping if the mapping is incomplete
         */
        public BindingInfo getAsBindingInfo() {
            // Any exception from the mapped constructor, which receives the possibly null
            // Integers, falls back to a binding without a mapping.
            try {
                return new BindingInfo("", false, getObjectType(), getObjectId(), getMemberId());
            } catch (Exception e) {
                return new BindingInfo("", false);
            }
        }

    }

}
