/*
 * Holds the translations of a configuration's texts and offers two ways to translate. Instance
 * lookups translate into a chosen language and fill in numbered placeholders. Static calls hand
 * the text to one process-wide function set through setTranslator. A deserialized instance must go
 * through initialize() before lookups or listener registration, because its maps and its transient
 * listener set may be null. Both paths fall back to the untranslated text.
 */
package eu.ixmero.localization;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.function.BiFunction;

/**
 * Translations of the texts of a configuration: for each source text, its translation into each
 * language the configuration supports. An instance is the "translation" section of a
 * configuration.
 * <p>
 * The static methods translate a text into the current configuration language through the
 * translator set by {@link #setTranslator(BiFunction)}.
 */
public class Translator implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Until a translator is set, texts are returned untranslated.
     */
    private static volatile BiFunction<String, String[], String> translator;

    private List<Language> languages;
    private Map<String, Map<Language, String>> translations;

    /**
     * Transient, so it is null after deserialization until initialize() recreates it.
     */
    private transient Set<TranslationChangeListener> listeners;

    public Translator() {
        // The set ignores a listener added twice, and it can be iterated safely while other
        // threads add listeners.
        this.listeners = new CopyOnWriteArraySet<>();
    }

    /**
     * Fills in what a loaded section lacks: without languages the texts are English.
     */
    public void initialize() {
        if (listeners == null) {
            listeners = new CopyOnWriteArraySet<>();
        }
        // An empty list counts as a missing one, so after initialize() the list always holds at
        // least English.
        if (languages == null || languages.isEmpty()) {
            languages = new ArrayList<>();
            languages.add(Language.EN);
        }
        if (translations == null) {
            translations = new LinkedHashMap<>();
        }
    }

    public void addTranslationListener(TranslationChangeListener listener) {
        listeners.add(listener);
    }

    public Collection<Language> getLanguages() {
        return languages;
    }

    public boolean supports(Language language) {
        return languages.contains(language);
    }

    /**
     * A text without a translation into the language stays as it is. Parameters then replace the
     * placeholders {0}, {1}, ... in order.
     */
    public String translate(String key, Language language, String... params) {
        if (key == null) {
            return null;
        }
        String text = null;
        // Throws NullPointerException if translations is still null, which happens when
        // initialize() was not called on a deserialized instance.
        Map<Language, String> texts = translations.get(key);
        if (texts != null) {
            text = texts.get(language);
        }
        // An empty translation counts as missing: translate("Save", DE) with an entry of "" for DE
        // returns "Save".
        if (text == null || text.isEmpty()) {
            text = key;
        }
        return format(text, params);
    }

    public static void setTranslator(BiFunction<String, String[], String> translator) {
        Translator.translator = translator;
    }

    public static String translate(String text) {
        // Passes an empty array rather than null, so the translator function gets a non-null
        // params argument on this path.
        return translate(text, new String[0]);
    }

    public static String translate(String text, String... params) {
        // The volatile field is read once into a local, so a setTranslator(null) on another thread
        // between the check and the call cannot cause a NullPointerException.
        BiFunction<String, String[], String> t = translator;
        if (t == null) {
            return text;
        }
        return t.apply(text, params);
    }

    /**
     * Replaces {i} by the i-th parameter. A null or empty parameter list leaves the text as it is.
     */
    static String format(String text, String... params) {
        if (text == null || params == null) {
            return text;
        }
        // Trace: format("{0} of {1}", "3", "5") replaces {0} and then {1}, giving "3 of 5". A null
        // parameter becomes the text "null" through String.valueOf, and a placeholder with no
        // parameter stays in the text.
        for (int i = 0; i < params.length; i++) {
            text = text.replace("{" + i + "}", String.valueOf(params[i]));
        }
        return text;
    }

    /**
     * Listener of changes of the translations.
     */
    public interface TranslationChangeListener {
        void onTranslationChanged();
    }
}
