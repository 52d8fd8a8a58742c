/*
 * Registers message handlers that translate keys and report or switch languages, keeping three
 * static choices: device, system (application) and config language. setDeviceLanguage supplies the
 * fallback that setSystemLanguage and setConfigLanguage use for unknown codes, so it should run
 * before them. initTranslations installs TC as the Translator function, loads the application
 * translations and then applies the stored "language" preference. Each setter persists the request
 * in the application preferences, resolves it to a supported language or EN, and copies the result
 * into a GlobalContext field. All translated text passes through replaceLineBreakHints before it
 * is returned.
 */
package eu.ixmero.app.mc;

import eu.ixmero.context.GlobalContext;
import eu.ixmero.localization.AppTranslations;
import eu.ixmero.localization.Language;
import eu.ixmero.localization.Translator;
import eu.ixmero.utils.Log;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.collections4.Transformer;

/**
 * Translation handlers registered with MC
 */
public class TranslationsMC implements MC.Impl {

    /**
     * Fallback for setSystemLanguage and setConfigLanguage when the requested code does not
     * resolve; stays EN until setDeviceLanguage runs.
     */
    private static Language deviceLanguage = Language.EN;
    private static Language systemLanguage = Language.EN;
    private static Language configLanguage = Language.EN;

    /**
     * translations::config                  TC = Translate Config, translate string from configuration
     * translations::configP                 TC = Translate Config, translate string from configuration with params
     * translations::system                  TS = Translate System, translate string from source text
     * translations::systemP                 TS = Translate System, translate string from source text with params
     * translations::systemTranslations      all system translations in JSON format
     * translations::systemLanguages         all system supported languages in JSON format
     * translations::configLanguages         all config supported languages in JSON format
     * translations::systemLanguage          current application language
     * translations::configLanguage          current config language
     * translations::setSystemLanguage       set current application language and store it,
     *                                       return language code
     * translations::setConfigLanguage       set current config language and store it,
     *                                       return language code
     * language::info                        get language info
     */
    @Override
    public void init() {

        // Single-argument handlers call TC or TS with no parameters, so the key is translated as
        // is.
        MC.on("translations::config", (key) -> {
            return TC(key);
        });

        MC.on("translations::system", (key) -> {
            return TS(key);
        });

        // The second argument is passed on as the single translation parameter of TC; TS receives
        // it the same way in the handler below.
        MC.on("translations::configP", (key, widgetId) -> {
            return TC(key, widgetId);
        });

        MC.on("translations::systemP", (key, widgetId) -> {
            return TS(key, widgetId);
        });

        // Serializes the translations of whatever system language is current at call time, so the
        // result changes after setSystemLanguage.
        MC.on("translations::systemTranslations", () -> {
            return MC.valueOf(AppTranslations.getTranslations(systemLanguage));
        });

        MC.on("translations::configLanguages", () -> {
            return getConfigLanguages();
        });

        MC.on("translations::systemLanguages", () -> {
            return getSystemLanguages();
        });

        MC.on("translations::configLanguage", () -> {
            return configLanguage.getCode();
        });

        MC.on("translations::systemLanguage", () -> {
            return systemLanguage.getCode();
        });

        MC.on("translations::setConfigLanguage", (language) -> {
            return setConfigLanguage(language);
        });

        MC.on("translations::setSystemLanguage", (language) -> {
            return setSystemLanguage(language);
        });

        MC.on("language::info", (language) -> {
            return languageInfo(language);
        });

    }

    /**
     * When fromCode gives null for the code, EN is used, so deviceLanguage is never left null by
     * this method.
     */
    public static void setDeviceLanguage(String deviceLanguage) {
        Log.info("Requested system language " + deviceLanguage);
        TranslationsMC.deviceLanguage = Language.fromCode(deviceLanguage);
        if (TranslationsMC.deviceLanguage == null) {
            TranslationsMC.deviceLanguage = Language.EN;
        }
        Log.info("Applied device language " + TranslationsMC.deviceLanguage);
    }

    /**
     * Null or empty input removes the stored key, so the next initTranslations starts from the
     * device language. Resolution example: "xx" does not resolve, the device language (say DE) is
     * tried, and if AppTranslations has no DE the result is EN. Without an application object
     * nothing is persisted, but the language is still applied.
     */
    public static String setSystemLanguage(String systemLanguage) {
        Log.info("Requested app language " + systemLanguage);
        if (GlobalContext.application != null) {
            if (systemLanguage != null && !systemLanguage.isEmpty()) {
                GlobalContext.application.edit().put("language", systemLanguage).apply();
            } else {
                GlobalContext.application.edit().remove("language").apply();
            }
        }
        Language language = Language.fromCode(systemLanguage);
        if (language == null) {
            language = deviceLanguage;
        }
        if (isAppTranslated(language)) {
            TranslationsMC.systemLanguage = language;
        } else {
            TranslationsMC.systemLanguage = Language.EN;
        }
        Log.info("Applied system language " + TranslationsMC.systemLanguage);
        // Publishes the resolved system language to GlobalContext.logger.
        GlobalContext.logger = TranslationsMC.systemLanguage;
        return TranslationsMC.systemLanguage.getCode();
    }

    /**
     * Same resolution as setSystemLanguage, but the preference key is "language-" plus
     * GlobalContext.version, so each version keeps its own choice; persisting needs both version
     * and application set.
     */
    public static String setConfigLanguage(String configLanguage) {
        Log.info("Requested config language " + configLanguage);
        if (GlobalContext.version != null && GlobalContext.application != null) {
            if (configLanguage != null && !configLanguage.isEmpty()) {
                GlobalContext.application.edit().put("language-" + GlobalContext.version, configLanguage).apply();
            } else {
                GlobalContext.application.edit().remove("language-" + GlobalContext.version).apply();
            }
        }
        Language language = Language.fromCode(configLanguage);
        if (language == null) {
            language = deviceLanguage;
        }
        // isConfigTranslated is false while no config is loaded, so before loading this always
        // resolves to EN.
        if (isConfigTranslated(language)) {
            TranslationsMC.configLanguage = language;
        } else {
            TranslationsMC.configLanguage = Language.EN;
        }
        Log.info("Applied config language " + TranslationsMC.configLanguage);
        // Publishes the resolved config language to GlobalContext.fallbackLogger.
        GlobalContext.fallbackLogger = TranslationsMC.configLanguage;
        return TranslationsMC.configLanguage.getCode();
    }

    /**
     * Each configured language becomes a [code, name, nativeName] list; GlobalContext.config is
     * dereferenced without a null check, so a config must already be loaded.
     */
    private static String getConfigLanguages() {
        return MC.valueOf(
            org.apache.commons.collections4.CollectionUtils.collect(
                GlobalContext.config.getTranslations().getLanguages(),
                (Transformer<Language, List>) TranslationsMC::getLanguageInfoArray
            )
        );
    }

    private static String getSystemLanguages() {
        return MC.valueOf(
            org.apache.commons.collections4.CollectionUtils.collect(
                AppTranslations.getLanguages(),
                (Transformer<Language, List>) TranslationsMC::getLanguageInfoArray
            )
        );
    }

    public static Language getDeviceLanguage() {
        return deviceLanguage;
    }

    public static Language getSystemLanguage() {
        return systemLanguage;
    }

    public static Language getConfigLanguage() {
        return configLanguage;
    }

    /**
     * Resolves the code with fromCode and returns its [code, name, nativeName] list as JSON.
     */
    private static String languageInfo(String language) {
        return MC.valueOf(getLanguageInfoArray(Language.fromCode(language)));
    }

    private static List<String> getLanguageInfoArray(Language language) {
        return Arrays.asList(language.getCode(), language.getName(), language.getNativeName());
    }

    private static boolean isAppTranslated(Language language) {
        return AppTranslations.getLanguages().contains(language);
    }

    private static boolean isConfigTranslated(Language language) {
        return GlobalContext.config != null && GlobalContext.config.getTranslations().supports(language);
    }

    /**
     * Order matters: AppTranslations.load must precede setSystemLanguage, because isAppTranslated
     * checks the loaded language list.
     */
    public static void initTranslations() {
        Translator.setTranslator(TranslationsMC::TC);
        AppTranslations.load();
        setSystemLanguage(GlobalContext.application == null ? null : GlobalContext.application.get("language", (String) null));
    }

    /**
     * Without a loaded config the key itself is returned (after hint replacement) and the
     * parameters are ignored.
     */
    public static String TC(String key, String... params) {
        if (GlobalContext.config != null) {
            return replaceLineBreakHints(GlobalContext.config.getTranslations().translate(key, configLanguage, params));
        }
        return replaceLineBreakHints(key);
    }

    public static String TS(String key, String... params) {
        return replaceLineBreakHints(AppTranslations.translate(key, systemLanguage, params));
    }

    /**
     * Example: "10~kW|h" becomes "10", a non-breaking space, "kW", a zero-width space, "h". The
     * pipe is escaped because replaceAll takes a regular expression where "|" means alternation.
     */
    private static String replaceLineBreakHints(String text) {
        if (text == null) {
            return null;
        }
        // '~' becomes a non-breaking space, '|' a zero-width space (possible break point)
        return text.replaceAll("~", "\u00A0").replaceAll("\\|", "\u200B");
    }

}
