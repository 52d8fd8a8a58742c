/*
 * Loads the bundled app translations, one JSON map per language, and answers lookups from them.
 * load reads every language that has a resource, collects the maps into a new map and then swaps
 * it into a volatile field. Until load has run, the field holds an empty map, so every lookup
 * returns its key unchanged. translate falls back to the key and then formats the parameters with
 * Translator.
 */
package eu.ixmero.localization;

import com.google.gson.reflect.TypeToken;

import eu.ixmero.context.GlobalContext;
import eu.ixmero.utils.Log;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Translations of the texts of the app itself. The source texts are English; each other language
 * has a JSON object of source text to translation in the bundled resource
 * {@code /translations/<code>.json}.
 */
public class AppTranslations {

    /**
     * Replaced as a whole by load and never changed in place. Readers therefore see either the old
     * map or the new one, never one half filled.
     */
    private static volatile Map<Language, Map<String, String>> translations = Collections.emptyMap();

    private AppTranslations() {
    }

    /**
     * Reads the bundled translations of every language that has a file.
     */
    public static synchronized void load() {
        Map<Language, Map<String, String>> loaded = new EnumMap<>(Language.class);
        for (Language language : Language.values()) {
            // The file name comes from the language code, for example "/translations/de.json";
            // getResourceAsStream returns null when no such resource is bundled.
            try (InputStream stream = AppTranslations.class.getResourceAsStream("/translations/" + language.getCode() + ".json")) {
                if (stream == null) {
                    continue;
                }
                try (Reader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
                    // Gson returns null for an empty document, and such a language is skipped
                    // rather than stored.
                    Map<String, String> texts = GlobalContext.gson.fromJson(reader, new TypeToken<Map<String, String>>() {}.getType());
                    if (texts != null) {
                        loaded.put(language, texts);
                    }
                }
            } catch (Exception e) {
                // A failure on one language only logs a warning; the remaining languages still
                // load.
                Log.warn("Could not load app translations " + language.getCode(), e);
            }
        }
        // Assigned only after the loop ends, so lookups never see a partly built map.
        translations = loaded;
        Log.info("App translations loaded: " + loaded.keySet());
    }

    /**
     * The languages with translations, and English, the language of the source texts.
     */
    public static Collection<Language> getLanguages() {
        Set<Language> languages = new LinkedHashSet<>(translations.keySet());
        // English is always included even without a file, and the set keeps it only once when a
        // file for it exists too.
        languages.add(Language.EN);
        return languages;
    }

    /**
     * All translations of the language, keyed by the source text; empty for a language without
     * translations.
     */
    public static Map<String, String> getTranslations(Language language) {
        Map<String, String> texts = translations.get(language);
        return texts != null ? texts : Collections.emptyMap();
    }

    /**
     * A text without a translation stays as it is. Parameters then replace the placeholders
     * {0}, {1}, ... in order.
     */
    public static String translate(String key, Language language, String... params) {
        if (key == null) {
            return null;
        }
        String text = getTranslations(language).get(key);
        // An empty translation counts as missing. With {"Save": ""} the key "Save" is returned;
        // with {"Save": "Speichern"}, "Speichern" is.
        if (text == null || text.isEmpty()) {
            text = key;
        }
        return Translator.format(text, params);
    }
}
