/*
 * Holds a fixed list of bundled third-party libraries, each tied to one License constant whose
 * name and text the licences screen shows. The list is built once and shared. Adding a library
 * means one more entry, plus one more constant when it brings a new licence.
 */
package eu.ixmero.utils;

import java.util.Arrays;
import java.util.List;

/**
 * Third-party libraries of the app and their licences, for the licences screen.
 */
public final class LibraryDatabase {

    public enum License {
        /**
         * name is the short title. text is a longer title, then a newline, then a link, so a
         * screen can split the two at the newline.
         */
        APACHE_2_0("Apache License 2.0",
                "Apache License, Version 2.0\nhttps://www.apache.org/licenses/LICENSE-2.0"),
        JDOM("JDOM License",
                "JDOM License (Apache-style)\nhttps://github.com/hunterhacker/jdom/blob/master/LICENSE.txt"),
        CC0_1_0("CC0 1.0 Universal",
                "Creative Commons Zero v1.0 Universal\nhttps://creativecommons.org/publicdomain/zero/1.0/");

        public final String name;
        public final String text;

        License(final String name, final String text) {
            this.name = name;
            this.text = text;
        }
    }

    /**
     * Immutable value holder. Its constructor is package-private, so only code in this package
     * creates entries.
     */
    public static final class Library {
        public final String name;
        public final String version;
        public final License license;

        Library(final String name, final String version, final License license) {
            this.name = name;
            this.version = version;
            this.license = license;
        }
    }

    /**
     * Arrays.asList gives a fixed-size list: add or remove throws UnsupportedOperationException.
     * getAppLibraries returns this same instance to every caller.
     */
    private static final List<Library> APP_LIBRARIES = Arrays.asList(
            new Library("Gson", "2.10.1", License.APACHE_2_0),
            new Library("Apache Commons Lang", "3.14.0", License.APACHE_2_0),
            new Library("Apache Commons Collections", "4.4", License.APACHE_2_0),
            new Library("Apache Commons IO", "2.15.1", License.APACHE_2_0),
            new Library("Apache Commons Net", "3.10.0", License.APACHE_2_0),
            new Library("Apache Commons CLI", "1.6.0", License.APACHE_2_0),
            new Library("Apache Commons CSV", "1.10.0", License.APACHE_2_0),
            new Library("Joda-Time", "2.12.7", License.APACHE_2_0),
            new Library("OkHttp", "4.12.0", License.APACHE_2_0),
            new Library("Kotlin Standard Library", "1.8.21", License.APACHE_2_0),
            new Library("JDOM", "2.0.6.1", License.JDOM),
            new Library("Apache log4j", "1.2.17", License.APACHE_2_0),
            new Library("MapDB", "3.0.10", License.APACHE_2_0),
            new Library("Apache Batik", "1.17", License.APACHE_2_0),
            new Library("Simple Java API for ODF", "0.9.0", License.APACHE_2_0),
            new Library("EdDSA-Java", "0.3.0", License.CC0_1_0),
            new Library("Java Deep Cloning Library", "1.9.12", License.APACHE_2_0)
    );

    public static List<Library> getAppLibraries() {
        return APP_LIBRARIES;
    }
}
