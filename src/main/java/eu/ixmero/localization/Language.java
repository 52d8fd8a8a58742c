/*
 * Lists the supported languages with their code, English name and native name. Each constant
 * carries @SerializedName with its lowercase code, so Gson writes and reads "de" instead of "DE".
 * fromCode does the same mapping in code through a linear, case-insensitive search, and
 * AppTranslations uses getCode to name the translation resource of each language.
 */
package eu.ixmero.localization;

import com.google.gson.annotations.SerializedName;

/**
 * Languages of the app and of the configurations, identified by their ISO 639-1 code.
 */
public enum Language {
    /**
     * EN is the language of the source texts, and AppTranslations.getLanguages always includes it.
     */
    @SerializedName("en") EN("en", "English", "English"),
    @SerializedName("cs") CS("cs", "Czech", "\u010ce\u0161tina"),
    @SerializedName("sk") SK("sk", "Slovak", "Sloven\u010dina"),
    @SerializedName("de") DE("de", "German", "Deutsch"),
    @SerializedName("pl") PL("pl", "Polish", "Polski"),
    @SerializedName("hu") HU("hu", "Hungarian", "Magyar"),
    @SerializedName("fi") FI("fi", "Finnish", "Suomi"),
    @SerializedName("sv") SV("sv", "Swedish", "Svenska"),
    @SerializedName("fr") FR("fr", "French", "Fran\u00e7ais"),
    @SerializedName("it") IT("it", "Italian", "Italiano"),
    @SerializedName("es") ES("es", "Spanish", "Espa\u00f1ol"),
    @SerializedName("nl") NL("nl", "Dutch", "Nederlands"),
    @SerializedName("ru") RU("ru", "Russian", "\u0420\u0443\u0441\u0441\u043a\u0438\u0439");

    private final String code;
    private final String name;
    private final String nativeName;

    Language(String code, String name, String nativeName) {
        this.code = code;
        this.name = name;
        this.nativeName = nativeName;
    }

    /**
     * Returns null for a null or unknown code. Case is ignored.
     */
    public static Language fromCode(String code) {
        if (code == null) {
            return null;
        }
        for (Language language : values()) {
            // The comparison ignores case, so "DE", "De" and "de" all return DE; an unknown code
            // such as "xx" falls through and returns null.
            if (language.code.equalsIgnoreCase(code)) {
                return language;
            }
        }
        return null;
    }

    public String getCode() {
        return code;
    }

    /**
     * English name of the language.
     */
    public String getName() {
        return name;
    }

    /**
     * Name of the language in the language itself.
     */
    public String getNativeName() {
        return nativeName;
    }
}
