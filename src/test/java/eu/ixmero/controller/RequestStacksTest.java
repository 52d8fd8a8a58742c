package eu.ixmero.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;

import eu.ixmero.TestApp;
import eu.ixmero.climatix.ClimatixJson;
import eu.ixmero.climatix.connection.ActionResult;
import eu.ixmero.context.GlobalContext;
import eu.ixmero.controller.Controller.AuthenticationState;
import eu.ixmero.controller.climatix.ErrorCode;
import eu.ixmero.controller.climatix.MemberErrorCode;
import eu.ixmero.devices.primitive.Device;
import eu.ixmero.state.Status;

import java.io.File;
import java.math.BigDecimal;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** The three request stacks: classic (JSON.HTML) and generic (jsongen.html) on the PLC stand-in, direct; Modbus on the cloud stand-in. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class RequestStacksTest {
    // ids of stubs/data/plc.json: classic ID / generic OA
    private static final String MAC = "ACIAAAABAAA-", GMAC = "IgABAAAAAAA=";
    private static final String OUTSIDE = "AGQAAAABAAE-", GOUTSIDE = "ZAABAAAAAQA=";
    private static final String MODE = "AGUAAAABAAE-"; // ENUM 1
    private static final String SETPOINT = "AGQAAAACAAE-", GSETPOINT = "ZAACAAAAAQA=";

    /** A classic (firmware 10) and a generic (firmware 11) controller: UID and UID + "G". */
    private static String controllers(String uid, int port, String password, String pin) {
        String c = "{'class':'ClimatixJSONControllerInfo','uid':'%s','name':'%s','host':'127.0.0.1','port':%d,'username':'admin','password':'%s','pin':'%s','firmwareVersion':%d}";
        return String.format(c, uid, uid, port, password, pin, 10) + "," + String.format(c, uid + "G", uid + "G", port, password, pin, 11) + ",";
    }

    @BeforeAll
    static void start() throws Exception {
        int port = TestApp.standIn("Plc", new File(TestApp.BASE, "stubs/data/plc.json").getPath(), "admin", "Standin1", "1234");
        // the maker's cloud, for the Modbus controller, with holding register H1 = 215
        File cloudData = new File("cloud-data");
        FileUtils.deleteQuietly(cloudData);
        FileUtils.writeStringToFile(new File(cloudData, "registers.json"), "{\"H-0000-0000-0001/M1-S1\": {\"H1\": 215}}", StandardCharsets.UTF_8);
        int cloud = TestApp.standIn("Cloud", cloudData.getAbsolutePath(), "http://127.0.0.1:" + port);
        System.setProperty("IXMERO_HOSTS", TestApp.hosts(cloud, 9, 9));
        TestApp.start("eu.ixmero.app");
        String config = ("{'version':5,'controllers':{'class':'DeviceGroupInfo','name':'Controllers','children':["
                + controllers("plc", port, "Standin1", "1234") + controllers("pin", port, "Standin1", "9999")
                + controllers("password", port, "Wrong-pass1", "1234") + controllers("off", port, "Standin1", "1234")
                + "{'class':'ClimatixModbusControllerInfo','uid':'modbus','name':'modbus','cloudApId':'H-0000-0000-0001'}]},"
                + "'topology':{'class':'DeviceGroupInfo','name':'Fixed','children':[{'class':'DeviceGroupInfo','uid':'screen','name':'Screen','children':["
                + " {'class':'AnalogDeviceInfo','uid':'outside','name':'Outside','controllerId':'plc','readBinding':{'jsonId':'" + OUTSIDE + "'}},"
                + " {'class':'AnalogDeviceInfo','uid':'gOutside','name':'Outside','controllerId':'plcG','readBinding':{'genericJsonId':'" + GOUTSIDE + "'}},"
                + " {'class':'BinaryDeviceInfo','uid':'pump','name':'Pump','isOrderBased':true,'controllerId':'plc','readBinding':{'jsonId':'" + MODE + "'}},"
                + " {'class':'EnumDeviceInfo','uid':'gMode','name':'Mode','controllerId':'pinG','readBinding':{'genericJsonId':'" + GOUTSIDE + "'}}]}]}}").replace('\'', '"');
        FileUtils.writeStringToFile(new File(GlobalContext.getInstanceId(), "configs/0000000000000005"), config, StandardCharsets.UTF_8);
        assertEquals("true", TestApp.call("config::loadCached", "C-0000-0000-0000-0005"));
        int closed;
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        for (String uid : new String[] {"plc", "pin", "password", "off"}) {
            TestApp.call("controller::setConnectionSelection", uid, "DIRECT");
            TestApp.call("controller::setConnectionSelection", uid + "G", "DIRECT");
        }
        TestApp.call("controller::setPort", "off", Integer.toString(closed));
        TestApp.call("controller::setPort", "offG", Integer.toString(closed));
        assertEquals("true", TestApp.call("controllers::init"));
        assertEquals("true", TestApp.call("house::init"));
    }

    private static Device<?> read(String uid) throws InterruptedException {
        Device<?> device = GlobalContext.rootGroup.findDeviceByUid(uid);
        device.getController().setAuthentication(AuthenticationState.AUTHENTICATED);
        device.sendState(true, false);
        for (int i = 0; i < 100 && device.getState().getStatus() == Status.NONE; i++) {
            Thread.sleep(50);
        }
        return device;
    }

    @Test
    void devicesReadThroughTheirStack() throws Exception {
        assertEquals("9", read("outside").getStateText());
        assertEquals("9", read("gOutside").getStateText());
        assertEquals("Active", read("pump").getStateText()); // position 1 of the two default states
        assertEquals(Status.UNAUTHORIZED, read("gMode").getState().getStatus());
    }

    private static ClimatixJson classic(String uid, eu.ixmero.action2.Action action) {
        ControllerRegistry.getController(uid).setAuthentication(AuthenticationState.AUTHENTICATED);
        ControllerRegistry.getController(uid).executeRequest(action);
        return action.awaitResult();
    }

    private static ActionResult generic(String uid, eu.ixmero.action.GenericAction action) {
        ControllerRegistry.getController(uid).setAuthentication(AuthenticationState.AUTHENTICATED);
        ControllerRegistry.getController(uid).executeRequest(action);
        return action.awaitResult();
    }

    @Test
    void classicReplyArrayReachesItsActions() {
        Controller c = ControllerRegistry.getController("plc");
        c.setAuthentication(AuthenticationState.AUTHENTICATED);
        eu.ixmero.action2.ReadAction known = new eu.ixmero.action2.ReadAction(OUTSIDE);
        eu.ixmero.action2.ReadAction unknown = new eu.ixmero.action2.ReadAction("AP8AAAABAAE-");
        c.executeRequest(known);
        c.executeRequest(unknown);
        assertEquals(new BigDecimal("8.5"), known.awaitResult().getParsedValue());
        assertEquals(MemberErrorCode.OBJECT_ID_DOESNT_EXIST, unknown.awaitResult().getState());
    }

    @Test
    void genericValuesAndStatesReachTheirActions() {
        Controller c = ControllerRegistry.getController("plcG");
        c.setAuthentication(AuthenticationState.AUTHENTICATED);
        eu.ixmero.action.ReadAction known = new eu.ixmero.action.ReadAction(GOUTSIDE);
        eu.ixmero.action.ReadAction unknown = new eu.ixmero.action.ReadAction("/wABAAAAAQA=");
        c.executeRequest(known);
        c.executeRequest(unknown);
        assertEquals(8.5, ((Number) known.awaitResult().getResponse().getValue()).doubleValue());
        assertEquals(MemberErrorCode.OBJECT_ID_DOESNT_EXIST, unknown.awaitResult().getResponse().getState());
    }

    @Test
    void refusalsFailTheWholeBatch() {
        // wrong PIN: classic {"JSONError":7} is no reply array; generic {"error":7}
        assertEquals(MemberErrorCode.DESERIALIZATION_ERROR, classic("pin", new eu.ixmero.action2.ReadAction(OUTSIDE)).getState());
        assertEquals(ErrorCode.NO_OR_WRONG_PIN, generic("pinG", new eu.ixmero.action.ReadAction(GOUTSIDE)).getError());
        // wrong password: HTTP 401
        assertEquals(MemberErrorCode.UNAUTHORIZED, classic("password", new eu.ixmero.action2.ReadAction(OUTSIDE)).getState());
        assertEquals(ErrorCode.UNAUTHORIZED, generic("passwordG", new eu.ixmero.action.ReadAction(GOUTSIDE)).getError());
        // nobody listening
        assertEquals(MemberErrorCode.TIMEOUT, classic("off", new eu.ixmero.action2.ReadAction(OUTSIDE)).getState());
        assertEquals(ErrorCode.TIMEOUT, generic("offG", new eu.ixmero.action.ReadAction(GOUTSIDE)).getError());
    }

    /** First, while the controllers are still unauthenticated as built (the AUTHENTICATED to NOT_AUTHENTICATED change cancels calls). */
    @Test
    @Order(1)
    void unauthenticatedOnlySpecialActionsPass() {
        Controller c = ControllerRegistry.getController("plc"), g = ControllerRegistry.getController("plcG");
        assertEquals(AuthenticationState.NOT_AUTHENTICATED, c.getAuthentication());
        assertEquals(AuthenticationState.NOT_AUTHENTICATED, g.getAuthentication());
        eu.ixmero.action2.ReadAction read = new eu.ixmero.action2.ReadAction(OUTSIDE);
        eu.ixmero.action2.ReadAction mac = new eu.ixmero.action2.ReadAction(MAC);
        mac.setSpecial(true);
        c.executeRequest(read);
        c.executeRequest(mac);
        assertEquals(MemberErrorCode.CANCELLED, read.awaitResult().getState());
        assertEquals("00:1A:2B:3C:4D:5E", mac.awaitResult().getParsedValue());

        eu.ixmero.action.ReadAction gread = new eu.ixmero.action.ReadAction(GOUTSIDE);
        eu.ixmero.action.ReadAction gmac = new eu.ixmero.action.ReadAction(GMAC);
        gmac.setSpecial(true);
        g.executeRequest(gread);
        g.executeRequest(gmac);
        assertEquals(ErrorCode.CANCELLED, gread.awaitResult().getError());
        assertEquals("00:1A:2B:3C:4D:5E", gmac.awaitResult().getResponse().getValue());
    }

    @Test
    void oneKindPerBatch() {
        Controller c = ControllerRegistry.getController("plc");
        c.setAuthentication(AuthenticationState.AUTHENTICATED);
        eu.ixmero.action2.WriteAction write = new eu.ixmero.action2.WriteAction(SETPOINT, "22.5");
        eu.ixmero.action2.ReadAction read = new eu.ixmero.action2.ReadAction(OUTSIDE);
        c.executeRequest(write);
        c.executeRequest(read);
        assertEquals(MemberErrorCode.SUCCESS, write.awaitResult().getState());
        assertEquals(new BigDecimal("8.5"), read.awaitResult().getParsedValue());
        assertEquals(new BigDecimal("22.5"), classic("plc", new eu.ixmero.action2.ReadAction(SETPOINT)).getParsedValue());

        Controller g = ControllerRegistry.getController("plcG");
        g.setAuthentication(AuthenticationState.AUTHENTICATED);
        eu.ixmero.action.WriteAction gwrite = new eu.ixmero.action.WriteAction(GSETPOINT, "23.5");
        eu.ixmero.action.ReadAction gread = new eu.ixmero.action.ReadAction(GOUTSIDE);
        g.executeRequest(gwrite);
        g.executeRequest(gread);
        assertEquals(MemberErrorCode.SUCCESS, gwrite.awaitResult().getResponse().getState());
        assertEquals(8.5, ((Number) gread.awaitResult().getResponse().getValue()).doubleValue());
    }

    @Test
    void modbusRegisterReadReachesItsAction() {
        eu.ixmero.action3.ReadAction h1 = new eu.ixmero.action3.ReadAction("H1");
        ControllerRegistry.getController("modbus").executeRequest(h1);
        assertEquals(Character.valueOf((char) 215), h1.awaitResult());
    }
}
