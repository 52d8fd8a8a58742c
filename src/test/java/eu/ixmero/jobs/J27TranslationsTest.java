/*
 * Runs through the two language settings in order: the system language for the app's own texts and
 * the config language for the loaded config's texts. The config language depends on the loaded
 * config, so setConfigLanguage is called once before the house config is loaded and again after.
 */
package eu.ixmero.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.ixmero.TestApp;

import java.io.File;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * J27: app translations (bundled translations/de.json) and the house config's translations
 * (English and German).
 */
class J27TranslationsTest {

    @BeforeAll
    static void start() throws Exception {
        int cloud = TestApp.standIn("Cloud", new File(TestApp.BASE, "stubs/data").getPath());
        System.setProperty("IXMERO_HOSTS", TestApp.hosts(cloud, 9, 9));
        TestApp.start("eu.ixmero.app");
    }

    @Test
    void switchesSystemAndConfigLanguage() {
        String languages = TestApp.call("translations::systemLanguages");
        // Each language is a JSON array of code, English name and own name. contains is used so
        // that other languages in the list do not break the check.
        assertTrue(languages.contains("[\"en\",\"English\",\"English\"]") && languages.contains("[\"de\",\"German\",\"Deutsch\"]"), languages);
        // setSystemLanguage answers the language it chose, not the one that was asked for.
        assertEquals("de", TestApp.call("translations::setSystemLanguage", "de"));
        assertEquals("Falsches Passwort", TestApp.call("translations::system", "Wrong password"));
        assertTrue(TestApp.call("translations::systemTranslations").contains("\"Wrong password\":\"Falsches Passwort\""));
        // a language without app translations gives English
        assertEquals("en", TestApp.call("translations::setSystemLanguage", "fr"));
        assertEquals("Wrong password", TestApp.call("translations::system", "Wrong password"));

        // without a config, every config language is English
        assertEquals("en", TestApp.call("translations::setConfigLanguage", "de"));
        assertEquals("true", TestApp.call("config::loadFromCloud", "C-HOME-0000-0000-0001"));
        assertEquals("[[\"en\",\"English\",\"English\"],[\"de\",\"German\",\"Deutsch\"]]", TestApp.call("translations::configLanguages"));
        assertEquals("Pump", TestApp.call("translations::config", "Pump"));
        assertEquals("de", TestApp.call("translations::setConfigLanguage", "de"));
        assertEquals("Pumpe", TestApp.call("translations::config", "Pump"));
        // configP translates the pattern first and then fills {0}, so Setpoint {0} with 21 gives
        // Sollwert 21.
        assertEquals("Sollwert 21", TestApp.call("translations::configP", "Setpoint {0}", "21"));
        // Role names from config::roles come in the config language too.
        assertTrue(TestApp.call("config::roles").contains("\"Benutzer\""));
        assertEquals("en", TestApp.call("translations::setConfigLanguage", "fr"));
        assertEquals("Pump", TestApp.call("translations::config", "Pump"));

        assertEquals("[\"de\",\"German\",\"Deutsch\"]", TestApp.call("language::info", "de"));
        // an unknown code has no language
        assertTrue(TestApp.call("language::info", "xx").startsWith("__MC_Error__"));
    }
}
