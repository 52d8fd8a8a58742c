/*
 * Checks what the theme:: calls answer as configs are loaded from the Cloud server in turn: first
 * with no config, then the house config, then the flat config. Each load replaces the theme that
 * the calls read, so these assertions hold only in this order.
 */
package eu.ixmero.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;

import eu.ixmero.TestApp;
import eu.ixmero.app.mc.MC;

import java.io.File;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * J25: the theme of the loaded config: the house config's custom light theme, the flat config's
 * default, and the default dark one while no config is loaded.
 */
class J25ThemeTest {

    @BeforeAll
    static void start() throws Exception {
        int cloud = TestApp.standIn("Cloud", new File(TestApp.BASE, "stubs/data").getPath());
        System.setProperty("IXMERO_HOSTS", TestApp.hosts(cloud, 9, 9));
        TestApp.start("eu.ixmero.app");
    }

    @Test
    void answersTheConfigsTheme() {
        // Before any config is loaded, the base style is DARK and every colour and the dots flag
        // answer MC.NULL.
        assertEquals("DARK", TestApp.call("theme::baseStyle"));
        assertEquals(MC.NULL, TestApp.call("theme::primaryColor"));
        assertEquals(MC.NULL, TestApp.call("theme::dots"));

        assertEquals("true", TestApp.call("config::loadFromCloud", "C-HOME-0000-0000-0001"));
        assertEquals("LIGHT", TestApp.call("theme::baseStyle"));
        assertEquals("#1565C0", TestApp.call("theme::primaryColor"));
        assertEquals("#FFFFFF", TestApp.call("theme::headerForegroundColor"));
        // A custom theme can still leave single colours unset, and those answer MC.NULL.
        assertEquals(MC.NULL, TestApp.call("theme::dialogItemColor"));
        assertEquals("true", TestApp.call("theme::dots"));
        assertEquals("#FF9800", TestApp.call("theme::dotsColor"));
        assertEquals("false", TestApp.call("theme::hmiWebMenu"));
        assertEquals("icons/standin.svg", TestApp.call("theme::tabBarImage"));

        // a theme that is not custom gives no colours
        assertEquals("true", TestApp.call("config::loadFromCloud", "C-FLAT-0000-0000-0002"));
        // The second load replaces the house theme, so the style falls back to DARK.
        assertEquals("DARK", TestApp.call("theme::baseStyle"));
        assertEquals(MC.NULL, TestApp.call("theme::primaryColor"));
    }
}
