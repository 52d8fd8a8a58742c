/*
 * Stand-in for the Siemens IC cloud (www.climatixic.com), used to run the app on this machine.
 * Written from the app's caller src/main/java/eu/ixmero/cloudaccess/siemens/IcCloud.java and the IC
 * routes of the two cloud controllers (src/main/java/eu/ixmero/climatix/CloudController.java,
 * src/main/java/eu/ixmero/climatix/connection/CloudController.java).
 *
 *   GET api/auth/login.json?user=&pwd=      {"Result":{"Success":true},"SessionId":"…"}; a wrong user or
 *                                           password is HTTP 401 (the controllers read "HTTP 40" as
 *                                           unauthorized)
 *   GET api/site/list.json?SessionId=       {"Result":{"Success":true},"Sites":[{Name,Type,SerialNr,Uri,SiteId}]},
 *                                           the sites of the session's user; Uri holds the access code
 *   GET Site/RemoteWeb/{access}/web/JSON.HTML|JSONGen.HTML?…&SessionId=…
 *                                           relayed to the PLC (JSON.HTML or jsongen.html) with the query
 *                                           minus SessionId and the PLC's Basic credentials; the PLC's
 *                                           status and body are handed back. Unknown session: 401;
 *                                           access code not among the user's sites: 403.
 *
 * Users, sites and the PLC are read from the data file (second argument, else stubs/data/ic.json when
 * it exists, else the defaults below). Usage: java standin.IcCloud [port] [data file]
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public class IcCloud {
	private static final String DEFAULTS = """
			{
			  "plc": {"url": "http://127.0.0.1:8090", "user": "JSON", "password": "SBTAdmin!"},
			  "users": [
			    {"user": "demo@example.com", "password": "demo1234",
			     "sites": [
			       {"Name": "Test plant", "Type": "Climatix", "SerialNr": "000000000001",
			        "SiteId": "5a0c6f42-3b7e-4d1a-9c55-2f8e1b7d4a61",
			        "access": "0f1e2d3c-4b5a-4978-8695-a4b3c2d1e0f9"}
			     ]}
			  ]
			}
			""";

	private static final Gson gson = new Gson();
	private static final HttpClient plcClient = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(5)).build();

	private static JsonObject data;
	/** session id -> user name */
	private static final Map<String, String> sessions = new ConcurrentHashMap<>();

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8093;
		Path file = Path.of(args.length > 1 ? args[1] : "stubs/data/ic.json");
		data = gson.fromJson(args.length > 1 || Files.exists(file) ? Files.readString(file) : DEFAULTS, JsonObject.class);

		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", IcCloud::handle);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		System.out.println("standin ic-cloud listening on 127.0.0.1:" + port);
	}

	private static void handle(HttpExchange ex) throws IOException {
		int status;
		try {
			String path = ex.getRequestURI().getPath();
			if (path.equals("/api/auth/login.json")) {
				status = login(ex);
			} else if (path.equals("/api/site/list.json")) {
				status = listSites(ex);
			} else if (path.startsWith("/Site/RemoteWeb/")) {
				status = relay(ex, path.substring("/Site/RemoteWeb/".length()));
			} else {
				status = send(ex, 404, "text/plain", "Not found");
			}
		} catch (Exception e) {
			status = send(ex, 500, "text/plain", String.valueOf(e));
		}
		System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI().toString().replaceAll("pwd=[^&]*", "pwd=***") + " -> " + status);
		ex.close();
	}

	private static int login(HttpExchange ex) throws IOException {
		Map<String, String> query = query(ex);
		JsonObject user = findUser(query.get("user"));
		if (user == null || !user.get("password").getAsString().equals(query.get("pwd"))) {
			return send(ex, 401, "application/json", "{\"Result\":{\"Success\":false}}");
		}
		String sessionId = UUID.randomUUID().toString();
		sessions.put(sessionId, user.get("user").getAsString());
		JsonObject answer = result();
		answer.addProperty("SessionId", sessionId);
		return send(ex, 200, "application/json", gson.toJson(answer));
	}

	private static int listSites(HttpExchange ex) throws IOException {
		JsonObject user = sessionUser(query(ex).get("SessionId"));
		if (user == null) {
			return send(ex, 401, "application/json", "{\"Result\":{\"Success\":false}}");
		}
		JsonArray sites = new JsonArray();
		for (JsonElement e : user.getAsJsonArray("sites")) {
			JsonObject s = e.getAsJsonObject();
			JsonObject site = new JsonObject();
			site.add("Name", s.get("Name"));
			site.add("Type", s.get("Type"));
			site.add("SerialNr", s.get("SerialNr"));
			site.addProperty("Uri", "http://" + ex.getRequestHeaders().getFirst("Host")
					+ "/Site/RemoteWeb/" + s.get("access").getAsString() + "/web/");
			site.add("SiteId", s.get("SiteId"));
			sites.add(site);
		}
		JsonObject answer = result();
		answer.add("Sites", sites);
		return send(ex, 200, "application/json", gson.toJson(answer));
	}

	/** rest = "{access}/web/{page}" */
	private static int relay(HttpExchange ex, String rest) throws Exception {
		String[] parts = rest.split("/", -1);
		String page = parts.length == 3 && parts[1].equals("web") ? parts[2] : "";
		String plcPage = page.equals("JSON.HTML") ? "JSON.HTML" : page.equals("JSONGen.HTML") ? "jsongen.html" : null;
		if (plcPage == null) {
			return send(ex, 404, "text/plain", "Not found");
		}

		String rawQuery = ex.getRequestURI().getRawQuery();
		String sessionId = null;
		List<String> kept = new ArrayList<>();
		for (String token : rawQuery == null ? new String[0] : rawQuery.split("&")) {
			if (token.startsWith("SessionId=")) {
				sessionId = token.substring("SessionId=".length());
			} else if (!token.isEmpty()) {
				kept.add(token);
			}
		}

		JsonObject user = sessionUser(sessionId);
		if (user == null) {
			return send(ex, 401, "text/plain", "Invalid session");
		}
		boolean known = false;
		for (JsonElement e : user.getAsJsonArray("sites")) {
			known |= e.getAsJsonObject().get("access").getAsString().equalsIgnoreCase(parts[0]);
		}
		if (!known) {
			return send(ex, 403, "text/plain", "Unknown access code");
		}

		JsonObject plc = data.getAsJsonObject("plc");
		String credentials = plc.get("user").getAsString() + ":" + plc.get("password").getAsString();
		HttpRequest request = HttpRequest.newBuilder(URI.create(plc.get("url").getAsString() + "/" + plcPage + "?" + String.join("&", kept)))
				.header("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)))
				.timeout(Duration.ofSeconds(60))
				.GET()
				.build();
		HttpResponse<byte[]> response;
		try {
			response = plcClient.send(request, HttpResponse.BodyHandlers.ofByteArray());
		} catch (IOException e) {
			return send(ex, 502, "text/plain", "PLC not reachable: " + e);
		}
		ex.getResponseHeaders().set("Content-Type", response.headers().firstValue("Content-Type").orElse("application/json"));
		byte[] body = response.body();
		ex.sendResponseHeaders(response.statusCode(), body.length == 0 ? -1 : body.length);
		if (body.length > 0) {
			try (OutputStream out = ex.getResponseBody()) {
				out.write(body);
			}
		}
		return response.statusCode();
	}

	private static JsonObject findUser(String name) {
		if (name == null) return null;
		for (JsonElement e : data.getAsJsonArray("users")) {
			if (e.getAsJsonObject().get("user").getAsString().equals(name)) return e.getAsJsonObject();
		}
		return null;
	}

	private static JsonObject sessionUser(String sessionId) {
		return sessionId == null ? null : findUser(sessions.get(sessionId));
	}

	private static JsonObject result() {
		JsonObject result = new JsonObject();
		result.addProperty("Success", true);
		JsonObject answer = new JsonObject();
		answer.add("Result", result);
		return answer;
	}

	private static Map<String, String> query(HttpExchange ex) {
		Map<String, String> map = new HashMap<>();
		String raw = ex.getRequestURI().getRawQuery();
		if (raw == null) return map;
		for (String token : raw.split("&")) {
			int eq = token.indexOf('=');
			if (eq > 0) {
				map.put(URLDecoder.decode(token.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(token.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return map;
	}

	private static int send(HttpExchange ex, int status, String type, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
		ex.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
		return status;
	}
}
