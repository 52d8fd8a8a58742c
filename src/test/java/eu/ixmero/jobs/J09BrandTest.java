/*
 * Starts the app with the default app id and checks the variant's answers. These are collected by
 * answers, which J09BrandAgroelTest reuses for its own app id.
 */
package eu.ixmero.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;

import eu.ixmero.TestApp;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/**
 * J9: the app id handed to Windows.init picks the variant that customer::* and brand::* answer;
 * an app id the runner does not know (as the default eu.ixmero.app) runs as IXMERO. J09BrandAgroelTest
 * runs cz.agroel.app in a JVM of its own.
 */
class J09BrandTest {
    /**
     * The order of this array fixes the order of the expected lists in both test classes.
     */
    static final String[] CALLS = {"customer::id", "customer::name", "brand::name", "brand::identity", "brand::isBranded", "brand::isRebranded", "brand::isOts"};

    /**
     * Calls each entry with no arguments, in array order, and collects the answer strings.
     */
    static List<String> answers() {
        return Arrays.stream(CALLS).map(call -> TestApp.call(call)).collect(Collectors.toList());
    }

    @Test
    void answersTheDefaultVariant() {
        TestApp.start("eu.ixmero.app");
        assertEquals(List.of("ixmero", "IXMERO", "IXMERO", "Homebase", "false", "false", "false"), answers());
    }
}
