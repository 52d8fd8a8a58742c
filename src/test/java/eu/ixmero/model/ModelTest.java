/*
 * Builds one small fixed house from a config written by the test and checks what the app makes of
 * it: the device class chosen for each info type, the handling of an unknown type, default binary
 * state labels, visibility rules and state texts. loadAndBuild writes the config into the
 * instance's cache before config::loadCached and house::init, so the tests only read
 * GlobalContext.rootGroup and GlobalContext.config. Values are fed straight into devices through
 * parseJson with replies from reply, and they stay set for the later tests, because the house is
 * built once and never reset.
 */
package eu.ixmero.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;

import eu.ixmero.TestApp;
import eu.ixmero.climatix.ClimatixJson;
import eu.ixmero.config.ProjectConfig;
import eu.ixmero.context.GlobalContext;
import eu.ixmero.devices.primitive.AnalogDevice;
import eu.ixmero.devices.primitive.BinaryDevice;
import eu.ixmero.devices.primitive.EnumDevice;
import eu.ixmero.info.deviceinfo.BinaryDeviceInfo;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ModelTest {
    /** One fixed screen with analog, binary and enum devices and one child of an unknown type. */
    private static final String CONFIG = ("{'version':5,"
            + "'topology':{'class':'DeviceGroupInfo','name':'Fixed','children':["
            + " {'class':'DeviceGroupInfo','uid':'screen','name':'Screen','children':["
            + "  {'class':'AnalogDeviceInfo','uid':'temp','name':'Temperature','readPrecision':0.1},"
            + "  {'class':'BinaryDeviceInfo','uid':'pump','name':'Pump'},"
            + "  {'class':'EnumDeviceInfo','uid':'mode','name':'Mode','states':[{'label':'Off'},{'label':'On'}],'visibilityReference':'temp','visibilityReferenceInverted':true},"
            + "  {'class':'AnalogDeviceInfo','uid':'level','name':'Level'},"
            + "  {'class':'AnalogDeviceInfo','uid':'flow','name':'Flow','dynamicVisibilityRules':{'rules':[{'visibilityAction':'HIDE','visibilityCondition':'UNKNOWN_VALUE','targetUid':'level'}]}},"
            + "  {'class':'NoSuchDeviceInfo','uid':'ghost','name':'Ghost'}]}]}}").replace('\'', '"');

    @BeforeAll
    static void loadAndBuild() throws Exception {
        TestApp.start("eu.ixmero.app");
        // The file name is the config id without its "C-" prefix and dashes, C-0000-0000-0000-0004
        // giving 0000000000000004; it must exist before loadCached runs.
        FileUtils.writeStringToFile(new File(GlobalContext.getInstanceId(), "configs/0000000000000004"), CONFIG, StandardCharsets.UTF_8);
        assertEquals("true", TestApp.call("config::loadCached", "C-0000-0000-0000-0004"));
        assertEquals("true", TestApp.call("house::init"));
    }

    @Test
    void buildsTheScreenDevicesFromTheirTypeLabels() {
        assertTrue(GlobalContext.rootGroup.findDeviceByUid("temp") instanceof AnalogDevice);
        assertTrue(GlobalContext.rootGroup.findDeviceByUid("pump") instanceof BinaryDevice);
        assertTrue(GlobalContext.rootGroup.findDeviceByUid("mode") instanceof EnumDevice);
        // an unknown label gives no item and marks the config as not fully compatible
        assertNull(GlobalContext.rootGroup.findItemByUid("ghost"));
        assertTrue(GlobalContext.config.hasFlag(ProjectConfig.CompatibilityFlag.NOT_FULLY_COMPATIBLE));
        BinaryDeviceInfo pump = (BinaryDeviceInfo) GlobalContext.config.findInfo("pump");
        // CONFIG gives the pump no states, so these Passive and Active labels are defaults
        // supplied on load.
        assertEquals("Passive", pump.getPassiveState().getLabel());
        assertEquals("Active", pump.getActiveState().getLabel());
    }

    @Test
    void visibilityRulesHideItems() {
        // All five built items in config order; ghost got no item and does not appear.
        assertEquals("[\"temp\",\"pump\",\"mode\",\"level\",\"flow\"]", TestApp.call("house::children", "screen"));
        // mode is shown only while temp is not (inverted reference); flow is hidden while level has no value
        assertEquals("[\"temp\",\"pump\",\"level\"]", TestApp.call("house::visibleItemsInGroup", "screen"));
        ((AnalogDevice) GlobalContext.rootGroup.findDeviceByUid("level")).parseJson(reply(1, "3"));
        // Level got the value 3 through a REAL reply just above, so flow's UNKNOWN_VALUE rule no
        // longer hides it.
        assertEquals("[\"temp\",\"pump\",\"level\",\"flow\"]", TestApp.call("house::visibleItemsInGroup", "screen"));
    }

    /**
     * A minimal reply with the fixed id "x" and state 0; rep gives the value's type and value is
     * passed as text.
     */
    private static ClimatixJson reply(int rep, String value) {
        return ClimatixJson.fromJson(JsonParser.parseString("{\"id\":\"x\",\"state\":0,\"rep\":" + rep + ",\"value\":\"" + value + "\"}").getAsJsonObject());
    }

    @Test
    void stateTextFollowsTheParsedValue() {
        AnalogDevice temp = (AnalogDevice) GlobalContext.rootGroup.findDeviceByUid("temp");
        temp.parseJson(reply(1, "21.46")); // rep 1: REAL
        assertEquals("21.5", temp.getStateText()); // read precision 0.1
        EnumDevice mode = (EnumDevice) GlobalContext.rootGroup.findDeviceByUid("mode");
        mode.parseJson(reply(3, "1")); // rep 3: ENUM
        // Enum value 1 picks the second entry of the states list, On.
        assertEquals("On", mode.getStateText());
    }
}
