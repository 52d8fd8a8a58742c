/*
 * Typed preference store: each reader takes a key and a default that is returned when the key is
 * absent, and writes go through an Editor that collects changes until commit. The get and put
 * overloads only forward to the typed methods, so an implementation supplies just the abstract
 * ones.
 */
package eu.ixmero.app;

import java.util.Map;
import java.util.Set;

/**
 * Key-value store of the application preferences, implemented by each platform.
 */
public interface Application {

    Map<String, ?> asMap();

    String getString(String key, String defValue);

    Set<String> getStringSet(String key, Set<String> defValues);

    long getLong(String key, long defValue);

    boolean getBoolean(String key, boolean defValue);

    boolean contains(String key);

    Editor edit();

    default Map<String, ?> getAll() {
        return asMap();
    }

    /**
     * The overload is picked by the static type of the default: an int literal widens to the long
     * version, and a bare null matches both the String and Set versions, so it does not compile
     * without a cast.
     */
    default String get(String key, String defValue) {
        return getString(key, defValue);
    }

    default Set<String> get(String key, Set<String> defValues) {
        return getStringSet(key, defValues);
    }

    default long get(String key, long defValue) {
        return getLong(key, defValue);
    }

    default boolean get(String key, boolean defValue) {
        return getBoolean(key, defValue);
    }

    /**
     * Changes made through an editor are stored by {@link #commit()} or {@link #apply()}.
     */
    interface Editor {

        Editor putString(String key, String value);

        Editor putStringSet(String key, Set<String> values);

        Editor putLong(String key, long value);

        Editor putBoolean(String key, boolean value);

        Editor remove(String key);

        boolean commit();

        default Editor put(String key, String value) {
            return putString(key, value);
        }

        default Editor put(String key, Set<String> values) {
            return putStringSet(key, values);
        }

        default Editor put(String key, long value) {
            return putLong(key, value);
        }

        default Editor put(String key, boolean value) {
            return putBoolean(key, value);
        }

        /**
         * The success flag of commit is dropped, so a caller that must know whether the write went
         * through calls commit instead.
         */
        default void apply() {
            commit();
        }
    }
}
