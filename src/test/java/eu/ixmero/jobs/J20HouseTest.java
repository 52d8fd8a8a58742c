package eu.ixmero.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.ixmero.TestApp;

import java.io.File;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * J20: the house built from the cached house config. Its "Service" screen is for the Service role
 * only, its date device has a hidden gui type, and "Burner starts" is hidden by a rule while the
 * config language is German.
 */
class J20HouseTest {
    private static final String HOME = "C-HOME-0000-0000-0001";

    @BeforeAll
    static void store() throws Exception {
        int cloud = TestApp.standIn("Cloud", new File(TestApp.BASE, "stubs/data").getPath());
        System.setProperty("IXMERO_HOSTS", TestApp.hosts(cloud, 9, 9));
        TestApp.start("eu.ixmero.app");
        assertEquals("true", TestApp.call("config::loadFromCloud", HOME));
        // The config is fetched here only to fill the cache. Clearing it makes each test load it
        // again through `loadCached`.
        TestApp.call("config::clearGC");
    }

    private static void build() {
        // Clearing before every load keeps the previous test's house from carrying over.
        TestApp.call("config::clearGC");
        assertEquals("true", TestApp.call("config::loadCached", HOME));
        assertEquals("true", TestApp.call("controllers::init"));
        assertEquals("true", TestApp.call("house::init"));
    }

    @Test
    void listsAndCountsWhatIsVisible() {
        TestApp.call("translations::setConfigLanguage", "en");
        build();
        String fixed = TestApp.call("house::fixedScreens");
        // "system" comes first, and the service screen is listed among the fixed screens even
        // though it is not visible below.
        assertTrue(fixed.startsWith("[\"system\",") && fixed.endsWith("\"screen-home\",\"screen-boiler\",\"screen-overview\",\"screen-service\"]"), fixed);
        assertEquals("[\"screen-home\",\"screen-boiler\",\"screen-overview\"]", TestApp.call("house::visibleFixedScreens"));
        assertEquals("[\"screen-schedule\"]", TestApp.call("house::floatingScreens"));
        assertEquals("[\"screen-schedule\"]", TestApp.call("house::visibleFloatingScreensInMenu"));
        assertEquals("[\"schedule-heating\"]", TestApp.call("house::schedulers"));
        assertEquals("[\"schedule-heating\"]", TestApp.call("house::visibleSchedulers"));

        String all = TestApp.call("house::children", "screen-home");
        // `children` includes nested items, which `directChildren` does not, as the next line
        // shows for the holiday start.
        assertTrue(all.contains("\"home-holiday-start\"") && all.contains("\"home-burner-starts\""), all);
        assertFalse(TestApp.call("house::directChildren", "screen-home").contains("home-holiday-start"));
        // With English, "home-burner-starts" is the last visible child.
        assertEquals("[\"home-outside-temp\",\"home-room-setpoint\",\"home-pump\",\"home-mode\",\"home-comfort-start\",\"home-plant-name\",\"home-burner-starts\"]",
                TestApp.call("house::visibleChildren", "screen-home"));
        assertEquals("[\"overview-html\",\"overview-clock\",\"overview-schema\",\"overview-trends\"]",
                TestApp.call("house::visibleItemsInGroup", "screen-overview"));
        // The count of all items equals the count of available ones here.
        assertEquals(TestApp.call("house::allItemCount"), TestApp.call("house::availableItemCount"));
    }

    @Test
    void aRuleHidesWhatItNames() {
        // The language is set before `build`, so the German rule is in force when the house is
        // built.
        TestApp.call("translations::setConfigLanguage", "de");
        build();
        assertEquals("de", TestApp.call("translations::configLanguage"));
        assertEquals("[\"home-outside-temp\",\"home-room-setpoint\",\"home-pump\",\"home-mode\",\"home-comfort-start\",\"home-plant-name\"]",
                TestApp.call("house::visibleChildren", "screen-home"));
        assertEquals("[\"home-outside-temp\",\"home-room-setpoint\",\"home-pump\",\"home-mode\",\"home-comfort-start\",\"home-plant-name\"]",
                TestApp.call("house::visibleItemsInGroup", "screen-home"));
    }
}
