/*
 * Starts the app with the branded app id and expects the seven answers of J09BrandTest.CALLS, in
 * that order, for the branded variant.
 */
package eu.ixmero.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;

import eu.ixmero.TestApp;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * J9 for the app id cz.agroel.app: a branded variant.
 */
class J09BrandAgroelTest {
    @Test
    void answersTheAgroelVariant() {
        TestApp.start("cz.agroel.app");
        assertEquals(List.of("agroel", "AGROEL", "AGROEL", "Agroel", "true", "true", "false"), J09BrandTest.answers());
    }
}
