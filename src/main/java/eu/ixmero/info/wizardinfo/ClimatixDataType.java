/*
 * Value types a wizard parameter can hold, each paired with the display label that toString
 * returns.
 */
package eu.ixmero.info.wizardinfo;

public enum ClimatixDataType {

    STRING("String"),
    INTEGER("Integer number"),
    DECIMAL("Decimal number"),
    DECIMAL_NULL("Decimal NULL (NaN)"),
    BIT_FIELD("Bit field");

    private String text;

    ClimatixDataType(String text) {
        this.text = text;
    }

    public final String toString() {
        return text;
    }

}
