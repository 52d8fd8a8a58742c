package eu.ixmero.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.ixmero.TestApp;
import eu.ixmero.action.ReadTrendAction;
import eu.ixmero.climatix.ClimatixJson;
import eu.ixmero.climatix.connection.ActionResult;
import eu.ixmero.context.GlobalContext;
import eu.ixmero.controller.Controller.AuthenticationState;
import eu.ixmero.controller.climatix.ErrorCode;
import eu.ixmero.controller.climatix.MemberErrorCode;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The three request stacks: classic (JSON.HTML) and generic (jsongen.html) on the PLC stand-in,
 * direct; Modbus on the cloud stand-in. The PLC's MAC carries no valid signature, so its controllers
 * stay unauthenticated, as the poller leaves them: only the special reads of the licence members pass.
 */
class RequestStacksTest {
    // ids of stubs/data/plc.json: classic ID / generic OA
    private static final String MAC = "ACIAAAABAAA-", GMAC = "IgABAAAAAAA=";
    /**
     * Each pair holds the same member as a classic id and as a generic id, and each test uses the
     * one that fits the controller's stack.
     */
    private static final String OUTSIDE = "AGQAAAABAAE-", GOUTSIDE = "ZAABAAAAAQA=";
    private static final String SIGNATURE = "ACIAAAABADI-", GSIGNATURE = "IgABAAAAMgA=";
    private static final String SETPOINT = "AGQAAAACAAE-", GSETPOINT = "ZAACAAAAAQA=";

    /** A classic (firmware 10) and a generic (firmware 11) controller: UID and UID + "G". */
    private static String controllers(String uid, int port, String password, String pin) {
        // Written with single quotes so it can sit in Java text; start replaces them with double
        // quotes over the whole config. The trailing comma lets further entries follow, and the
        // Modbus entry closes the list. For uid "pin" the result is "pin" at firmware 10 and
        // "pinG" at firmware 11.
        String c = "{'class':'ClimatixJSONControllerInfo','uid':'%s','name':'%s','host':'127.0.0.1','port':%d,'username':'admin','password':'%s','pin':'%s','firmwareVersion':%d}";
        return String.format(c, uid, uid, port, password, pin, 10) + "," + String.format(c, uid + "G", uid + "G", port, password, pin, 11) + ",";
    }

    private static int plc;

    @BeforeAll
    static void start() throws Exception {
        int port = plc = TestApp.standIn("Plc", new File(TestApp.BASE, "stubs/data/plc.json").getPath(), "admin", "Standin1", "1234");
        // the maker's cloud, for the Modbus controller, with holding register H1 = 215
        File cloudData = new File("cloud-data");
        FileUtils.deleteQuietly(cloudData);
        FileUtils.writeStringToFile(new File(cloudData, "registers.json"), "{\"H-0000-0000-0001/M1-S1\": {\"H1\": 215}}", StandardCharsets.UTF_8);
        int cloud = TestApp.standIn("Cloud", cloudData.getAbsolutePath(), "http://127.0.0.1:" + port);
        // Set before TestApp.start, which keeps an existing IXMERO_HOSTS instead of its
        // closed-port default.
        System.setProperty("IXMERO_HOSTS", TestApp.hosts(cloud, 9, 9));
        TestApp.start("eu.ixmero.app");
        String config = ("{'version':5,'controllers':{'class':'DeviceGroupInfo','name':'Controllers','children':["
                + controllers("plc", port, "Standin1", "1234") + controllers("pin", port, "Standin1", "9999")
                + controllers("password", port, "Wrong-pass1", "1234") + controllers("off", port, "Standin1", "1234")
                + "{'class':'ClimatixModbusControllerInfo','uid':'modbus','name':'modbus','cloudApId':'H-0000-0000-0001'}]}}").replace('\'', '"');
        // The config is written straight into the app's cache folder under the instance id, so
        // config::loadCached can load it.
        FileUtils.writeStringToFile(new File(GlobalContext.getInstanceId(), "configs/0000000000000005"), config, StandardCharsets.UTF_8);
        assertEquals("true", TestApp.call("config::loadCached", "C-0000-0000-0000-0005"));
        int closed;
        // A port taken and freed at once, so nothing listens on it; the "off" pair is pointed
        // there.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        for (String uid : new String[] {"plc", "pin", "password", "off"}) {
            // Both stacks of every PLC pair are switched to direct connection before
            // controllers::init, which comes last.
            TestApp.call("controller::setConnectionSelection", uid, "DIRECT");
            TestApp.call("controller::setConnectionSelection", uid + "G", "DIRECT");
        }
        TestApp.call("controller::setPort", "off", Integer.toString(closed));
        TestApp.call("controller::setPort", "offG", Integer.toString(closed));
        assertEquals("true", TestApp.call("controllers::init"));
    }

    /** A read of the licence members, marked special as the poller marks them. */
    private static ClimatixJson classic(String uid, String id) {
        // The classic stack's read is marked special before it is queued, and awaitResult blocks
        // until its result is set.
        eu.ixmero.action2.ReadAction action = new eu.ixmero.action2.ReadAction(id);
        action.setSpecial(true);
        ControllerRegistry.getController(uid).executeRequest(action);
        return action.awaitResult();
    }

    private static ActionResult generic(String uid, String id) {
        // The same read on the generic stack, whose result wraps a response with value and state.
        eu.ixmero.action.ReadAction action = new eu.ixmero.action.ReadAction(id);
        action.setSpecial(true);
        ControllerRegistry.getController(uid).executeRequest(action);
        return action.awaitResult();
    }

    @Test
    void specialReadsReachThePlcWhileUnauthenticated() {
        // Both controllers of the pair stay unauthenticated, yet the special reads below still get
        // real answers.
        assertEquals(AuthenticationState.NOT_AUTHENTICATED, ControllerRegistry.getController("plc").getAuthentication());
        assertEquals(AuthenticationState.NOT_AUTHENTICATED, ControllerRegistry.getController("plcG").getAuthentication());
        assertEquals("00:1A:2B:3C:4D:5E", classic("plc", MAC).getParsedValue());
        // The signature member exists but holds an empty string.
        assertEquals("", classic("plc", SIGNATURE).getParsedValue());
        assertEquals(MemberErrorCode.OBJECT_ID_DOESNT_EXIST, classic("plc", "AP8AAAABAAE-").getState());
        assertEquals("00:1A:2B:3C:4D:5E", generic("plcG", GMAC).getResponse().getValue());
        assertEquals("", generic("plcG", GSIGNATURE).getResponse().getValue());
        assertEquals(MemberErrorCode.OBJECT_ID_DOESNT_EXIST, generic("plcG", "/wABAAAAAQA=").getResponse().getState());
    }

    @Test
    void refusalsFailTheWholeBatch() {
        // wrong PIN: classic {"JSONError":7} is no reply array; generic {"error":7}
        assertEquals(MemberErrorCode.DESERIALIZATION_ERROR, classic("pin", MAC).getState());
        // The classic stack reports a refusal through the member state, and the generic stack
        // through the action's error.
        assertEquals(ErrorCode.NO_OR_WRONG_PIN, generic("pinG", GMAC).getError());
        // wrong password: HTTP 401
        assertEquals(MemberErrorCode.UNAUTHORIZED, classic("password", MAC).getState());
        assertEquals(ErrorCode.UNAUTHORIZED, generic("passwordG", GMAC).getError());
        // nobody listening
        assertEquals(MemberErrorCode.TIMEOUT, classic("off", MAC).getState());
        assertEquals(ErrorCode.TIMEOUT, generic("offG", GMAC).getError());
    }

    /** The stand-in's own answer for the room setpoint, asked directly */
    private static String plcSetpoint() throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + plc + "/JSON.HTML?FN=Read&ID=" + SETPOINT + "&PIN=1234").openConnection();
        connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:Standin1".getBytes(StandardCharsets.UTF_8)));
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    void ordinaryReadsWritesAndTrendReadsStayInTheApp() throws Exception {
        Controller c = ControllerRegistry.getController("plc"), g = ControllerRegistry.getController("plcG");
        eu.ixmero.action2.ReadAction read = new eu.ixmero.action2.ReadAction(OUTSIDE);
        eu.ixmero.action2.WriteAction write = new eu.ixmero.action2.WriteAction(SETPOINT, "22.5");
        c.executeRequest(read);
        c.executeRequest(write);
        // Without the special marking, both the read and the write are cancelled on the
        // unauthenticated classic controller.
        assertEquals(MemberErrorCode.CANCELLED, read.awaitResult().getState());
        assertEquals(MemberErrorCode.CANCELLED, write.awaitResult().getState());

        eu.ixmero.action.ReadAction gread = new eu.ixmero.action.ReadAction(GOUTSIDE);
        eu.ixmero.action.WriteAction gwrite = new eu.ixmero.action.WriteAction(GSETPOINT, "23.5");
        ReadTrendAction trend = new ReadTrendAction("LQABAAAAAAA=", null, null);
        g.executeRequest(gread);
        g.executeRequest(gwrite);
        g.executeRequest(trend);
        // On the generic stack, the trend read is cancelled as well as the ordinary read and
        // write.
        assertEquals(ErrorCode.CANCELLED, gread.awaitResult().getError());
        assertEquals(ErrorCode.CANCELLED, gwrite.awaitResult().getError());
        assertEquals(ErrorCode.CANCELLED, trend.awaitResult().getError());
        assertTrue(plcSetpoint().contains("\"value\":\"21.0\""), plcSetpoint());
    }

    @Test
    void modbusRegisterReadReachesItsAction() {
        eu.ixmero.action3.ReadAction h1 = new eu.ixmero.action3.ReadAction("H1");
        ControllerRegistry.getController("modbus").executeRequest(h1);
        // The register value 215 arrives as the Character with code 215.
        assertEquals(Character.valueOf((char) 215), h1.awaitResult());
    }
}
