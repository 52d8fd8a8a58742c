/*
 * Compares the versions libraries::app reports with the versions in the project's pom.xml, which
 * is read with regular expressions. Both lists are sorted before the comparison, so order does not
 * matter, but each version must appear as often in both. Each reported library's licence key must
 * also map to a two-element entry in libraries::licenses.
 */
package eu.ixmero.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.reflect.TypeToken;

import eu.ixmero.TestApp;
import eu.ixmero.app.mc.MC;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;

/**
 * J8: libraries::app lists the libraries the app ships, that is the pom's dependencies other than
 * test and provided ones, each with its version and the key of a licence that libraries::licenses
 * answers as [name, text].
 */
class J08LibrariesTest {
    @Test
    void listsThePomsLibrariesWithTheirLicences() throws Exception {
        String pom = FileUtils.readFileToString(new File(TestApp.BASE, "pom.xml"), StandardCharsets.UTF_8);
        List<String> pomVersions = new ArrayList<>();
        // DOTALL lets the lazy match span lines, so each find captures one dependency block by
        // itself.
        Matcher dependency = Pattern.compile("<dependency>(.*?)</dependency>", Pattern.DOTALL).matcher(pom);
        while (dependency.find()) {
            // (?s) lets .* cross lines inside the block. Test and provided dependencies are
            // skipped because they are not shipped.
            if (dependency.group(1).matches("(?s).*<scope>(test|provided)</scope>.*"))
                continue;
            Matcher version = Pattern.compile("<version>(.*?)</version>").matcher(dependency.group(1));
            // Every shipped dependency must carry its own version element; the first one in the
            // block is taken.
            assertTrue(version.find());
            pomVersions.add(version.group(1));
        }

        List<Map<String, String>> libraries = MC.GSON.fromJson(TestApp.call("libraries::app"), new TypeToken<List<Map<String, String>>>() {}.getType());
        Map<String, List<String>> licenses = MC.GSON.fromJson(TestApp.call("libraries::licenses"), new TypeToken<Map<String, List<String>>>() {}.getType());
        List<String> versions = new ArrayList<>();
        for (Map<String, String> library : libraries) {
            versions.add(library.get("version"));
            // The two elements are the licence's name and its text; the library is shown in the
            // message on failure.
            assertEquals(2, licenses.get(library.get("license")).size(), library.toString());
        }
        Collections.sort(pomVersions);
        Collections.sort(versions);
        assertEquals(pomVersions, versions);
    }
}
