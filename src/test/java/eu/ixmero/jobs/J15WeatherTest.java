/*
 * Checks the per-config location and the weather widget's notification on the flat config, loaded
 * from a local Cloud server. setLocation answers true only when the stored value changes. A
 * listener added for flat-weather turns the next location change into a UI call recorded in
 * TestApp.uiCalls, which is cleared just before so only that change's calls are seen. The location
 * is kept with the stored config, so it comes back after clearGC and loadCached.
 */
package eu.ixmero.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.ixmero.TestApp;
import eu.ixmero.app.mc.MC;

import java.io.File;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * J15: the location stored per config, and the weather of the flat config's weather widget
 * (flat-weather). The weather needs the auth token that only an activation gives; the cloud
 * stand-in's activation refuses, so the widget's listeners only hear that the weather was reset.
 */
class J15WeatherTest {
    private static final String FLAT = "C-FLAT-0000-0000-0002";

    @BeforeAll
    static void start() throws Exception {
        int cloud = TestApp.standIn("Cloud", new File(TestApp.BASE, "stubs/data").getPath());
        System.setProperty("IXMERO_HOSTS", TestApp.hosts(cloud, 9, 9));
        TestApp.start("eu.ixmero.app");
    }

    @Test
    void storesTheLocationAndResetsTheWeather() throws Exception {
        assertEquals("true", TestApp.call("config::loadFromCloud", FLAT));
        assertEquals(MC.NULL, TestApp.call("config::location"));
        assertEquals("true", TestApp.call("config::setLocation", "Prague"));
        assertEquals("Prague", TestApp.call("config::location"));
        // Setting the same value again answers false because nothing changes.
        assertEquals("false", TestApp.call("config::setLocation", "Prague"));

        assertEquals("true", TestApp.call("controllers::init"));
        assertEquals("true", TestApp.call("house::init"));
        assertEquals("true", TestApp.call("listeners::addStateUpdateListener", "flat-weather"));
        TestApp.uiCalls.clear();
        assertEquals("true", TestApp.call("config::setLocation", "Brno"));
        // The recorded UI call is the listener key and the widget uid, with CHANGE joined by
        // MC.DELIMITER.
        assertTrue(TestApp.uiCalls.contains("listeners::notifyStateUpdated flat-weather" + MC.DELIMITER + "CHANGE"), TestApp.uiCalls.toString());
        // With no auth token, starting the weather answers MC.NULL.
        assertEquals(MC.NULL, TestApp.call("config::startWeather"));

        // the location belongs to the stored config
        TestApp.call("config::clearGC");
        assertEquals(MC.NULL, TestApp.call("config::location"));
        assertEquals("true", TestApp.call("config::loadCached", FLAT));
        assertEquals("Brno", TestApp.call("config::location"));
        // An empty string clears the location, so it answers MC.NULL again.
        assertEquals("true", TestApp.call("config::setLocation", ""));
        assertEquals(MC.NULL, TestApp.call("config::location"));
    }
}
