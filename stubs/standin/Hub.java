/*
 * Stand-in for the hub device's HTTP API (http://{address}:8080), used to run the app on this machine.
 * Written from the app's callers src/main/java/eu/ixmero/app/mc/HubMC.java and
 * src/main/java/eu/ixmero/hub/Hub.java (request body fields).
 *
 * Every call needs Basic auth with the hub's user and password (else 401).
 *   GET  /                          {"id","name","version"} of the hub (HubMC.checkAuth)
 *   GET  /api/network/wan/status    {"success":true,"interface":"wan","mode":"dhcp"|"static",
 *   GET  /api/network/wwan/status     "ipAddress","netmask","gateway","dns"} (wwan also "ssid"; no
 *                                     address while not connected to a Wi-Fi network)
 *   GET  /api/network/wan/dhcp      switch the interface to DHCP (the lease the hub keeps)
 *   GET  /api/network/wwan/dhcp
 *   POST /api/network/wan/static    {ipAddress,netmask,gateway,dns}: switch the interface to these
 *   POST /api/network/wwan/static
 *   GET  /api/wifi/scan             {"success":true,"networks":[{"ssid","signal","secured","connected"}]}
 *   POST /api/wifi/client/connect   {ssid,password}: join a network of the scan list (password checked)
 *   GET  /api/wifi/client/disconnect leave the joined network
 *   POST /api/wifi/password         {newPassword}: the password of the hub's own Wi-Fi (8 to 63 characters);
 *                                   the API login stays as it is
 * Changes answer {"success":true|false,"message"} and show in the next status or scan.
 *
 * Hub, login, interfaces and networks are read from the data file (second argument, else
 * stubs/data/hub.json when it exists, else the defaults below). Usage: java standin.Hub [port] [data file]
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

public class Hub {
	private static final String DEFAULTS = """
			{
			  "id": "H-0000-0000-0001", "name": "Test hub", "version": 1,
			  "user": "admin", "password": "HubAdmin1",
			  "wifiPassword": "HubWifi-01",
			  "wan":  {"mode": "dhcp", "lease": {"ipAddress": "192.168.1.50", "netmask": "255.255.255.0",
			           "gateway": "192.168.1.1", "dns": "192.168.1.1"}},
			  "wwan": {"mode": "dhcp", "lease": {"ipAddress": "192.168.2.60", "netmask": "255.255.255.0",
			           "gateway": "192.168.2.1", "dns": "192.168.2.1"}},
			  "networks": [
			    {"ssid": "HomeNet", "password": "home-wifi-1", "signal": -48},
			    {"ssid": "Guest", "password": "", "signal": -71}
			  ],
			  "connected": null
			}
			""";

	private static final Gson gson = new GsonBuilder().serializeNulls().create();
	private static JsonObject state;

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		Path file = Path.of(args.length > 1 ? args[1] : "stubs/data/hub.json");
		state = gson.fromJson(args.length > 1 || Files.exists(file) ? Files.readString(file) : DEFAULTS, JsonObject.class);

		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", Hub::handle);
		server.start();
		System.out.println("standin hub listening on 127.0.0.1:" + port);
	}

	private static synchronized void handle(HttpExchange ex) throws IOException {
		int status;
		try {
			status = route(ex, ex.getRequestMethod(), ex.getRequestURI().getPath());
		} catch (Exception e) {
			status = send(ex, 500, answer(false, String.valueOf(e)));
		}
		System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + status);
		ex.close();
	}

	private static int route(HttpExchange ex, String method, String path) throws IOException {
		String credentials = state.get("user").getAsString() + ":" + state.get("password").getAsString();
		String expected = "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8));
		if (!expected.equals(ex.getRequestHeaders().getFirst("Authorization"))) {
			ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"hub\"");
			return send(ex, 401, answer(false, "Unauthorized"));
		}

		boolean get = method.equals("GET");
		boolean post = method.equals("POST");
		if (get && path.equals("/")) {
			JsonObject hub = new JsonObject();
			hub.add("id", state.get("id"));
			hub.add("name", state.get("name"));
			hub.add("version", state.get("version"));
			return send(ex, 200, hub);
		}
		if (get && path.matches("/api/network/w?wan/status")) {
			return send(ex, 200, status(path.split("/")[3]));
		}
		if (get && path.matches("/api/network/w?wan/dhcp")) {
			String name = path.split("/")[3];
			// Switching to DHCP only sets the mode and drops the static settings, so the next
			// status reports the fixed lease from the data file rather than an address obtained
			// from a DHCP server.
			state.getAsJsonObject(name).addProperty("mode", "dhcp");
			state.getAsJsonObject(name).remove("static");
			return send(ex, 200, answer(true, name + " uses DHCP"));
		}
		if (post && path.matches("/api/network/w?wan/static")) {
			String name = path.split("/")[3];
			JsonObject body = body(ex);
			if (body == null || !body.has("ipAddress") || !body.has("netmask") || !body.has("gateway")) {
				return send(ex, 400, answer(false, "ipAddress, netmask and gateway are needed"));
			}
			JsonObject params = new JsonObject();
			for (String key : new String[] {"ipAddress", "netmask", "gateway", "dns"}) {
				params.add(key, body.get(key));
			}
			state.getAsJsonObject(name).addProperty("mode", "static");
			state.getAsJsonObject(name).add("static", params);
			return send(ex, 200, answer(true, name + " uses the static address " + params.get("ipAddress").getAsString()));
		}
		if (get && path.equals("/api/wifi/scan")) {
			JsonObject answer = new JsonObject();
			answer.addProperty("success", true);
			JsonArray networks = new JsonArray();
			// The scan answer is built from the fixed network list of the data file rather than
			// from networks actually in range, and a network counts as connected only when its
			// SSID is the one last joined here.
			for (JsonElement e : state.getAsJsonArray("networks")) {
				JsonObject n = e.getAsJsonObject();
				JsonObject network = new JsonObject();
				network.add("ssid", n.get("ssid"));
				network.add("signal", n.get("signal"));
				network.addProperty("secured", !n.get("password").getAsString().isEmpty());
				network.addProperty("connected", n.get("ssid").getAsString().equals(connected()));
				networks.add(network);
			}
			answer.add("networks", networks);
			return send(ex, 200, answer);
		}
		if (post && path.equals("/api/wifi/client/connect")) {
			JsonObject body = body(ex);
			String ssid = body != null && body.has("ssid") && !body.get("ssid").isJsonNull() ? body.get("ssid").getAsString() : null;
			JsonObject network = null;
			for (JsonElement e : state.getAsJsonArray("networks")) {
				if (e.getAsJsonObject().get("ssid").getAsString().equals(ssid)) network = e.getAsJsonObject();
			}
			if (network == null) {
				return send(ex, 200, answer(false, "Network not found: " + ssid));
			}
			String password = body.has("password") && !body.get("password").isJsonNull() ? body.get("password").getAsString() : "";
			String needed = network.get("password").getAsString();
			if (!needed.isEmpty() && !needed.equals(password)) {
				return send(ex, 200, answer(false, "Wrong password for " + ssid));
			}
			// Joining only records the SSID in the state, and no radio association takes place;
			// from then on the wwan status reports the stored lease as its address.
			state.addProperty("connected", ssid);
			return send(ex, 200, answer(true, "Connected to " + ssid));
		}
		if (get && path.equals("/api/wifi/client/disconnect")) {
			String was = connected();
			state.add("connected", null);
			return send(ex, 200, answer(true, was == null ? "Not connected" : "Disconnected from " + was));
		}
		if (post && path.equals("/api/wifi/password")) {
			JsonObject body = body(ex);
			String newPassword = body != null && body.has("newPassword") && !body.get("newPassword").isJsonNull()
					? body.get("newPassword").getAsString() : null;
			if (newPassword == null || newPassword.length() < 8 || newPassword.length() > 63) {
				return send(ex, 200, answer(false, "The Wi-Fi password needs 8 to 63 characters"));
			}
			state.addProperty("wifiPassword", newPassword);
			return send(ex, 200, answer(true, "Wi-Fi password changed"));
		}
		return send(ex, 404, answer(false, "Not found"));
	}

	/** Status of interface "wan" or "wwan": the static settings or the DHCP lease. */
	private static JsonObject status(String name) {
		JsonObject iface = state.getAsJsonObject(name);
		String mode = iface.get("mode").getAsString();
		JsonObject status = new JsonObject();
		status.addProperty("success", true);
		status.addProperty("interface", name);
		status.addProperty("mode", mode);
		boolean up = name.equals("wan") || connected() != null;
		if (name.equals("wwan")) {
			status.addProperty("ssid", connected());
		}
		JsonObject params = iface.getAsJsonObject(mode.equals("static") ? "static" : "lease");
		for (String key : new String[] {"ipAddress", "netmask", "gateway", "dns"}) {
			status.add(key, up && params != null ? params.get(key) : null);
		}
		return status;
	}

	private static String connected() {
		JsonElement c = state.get("connected");
		return c == null || c.isJsonNull() ? null : c.getAsString();
	}

	private static JsonObject body(HttpExchange ex) throws IOException {
		String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		try {
			return gson.fromJson(text, JsonObject.class);
		} catch (Exception e) {
			return null;
		}
	}

	private static JsonObject answer(boolean success, String message) {
		JsonObject answer = new JsonObject();
		answer.addProperty("success", success);
		answer.addProperty("message", message);
		return answer;
	}

	private static int send(HttpExchange ex, int status, JsonObject body) throws IOException {
		byte[] bytes = gson.toJson(body).getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		ex.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
		return status;
	}
}
