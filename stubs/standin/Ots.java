/*
 * Stand-in for the OTS services (ots-services.ochsner.com), used to run the app on this machine.
 * Written from the app's callers src/main/java/eu/ixmero/cloudaccess/ochsner/OtsServices.java,
 * OtsStatus.java, src/main/java/eu/ixmero/app/mc/OtsMC.java and src/main/java/eu/ixmero/config/ConfigLoader.java.
 *
 *   GET app/login                 headers userName, userPass: {"success":true,"message":"OK","plantInfos":
 *                                 [{displayName,configID,siteID}]}; a wrong user or password is HTTP 401
 *                                 (OtsMC reads "HTTP 401" as an authentication failure)
 *   GET app/isvalidclimatixlogin  headers IcUserName, IcUserPass: 200 for a known IC login, else 401
 *   GET app/getconfig?configID=&siteID=&stamp=
 *                                 {"success","message","content"}: content is the bundle that
 *                                 config/CloudBundle.load reads, base64 of gzip of the UTF-8 JSON
 *                                 {"cloudConfig":{id,customer,features,data,modified},"cloudResources":[…]},
 *                                 built from configs/<id>.json (id normalized: lower case, no "C-" and dashes;
 *                                 else the configID as sent). The file is such a bundle, or a bare cloudConfig
 *                                 (wrapped with no resources), or a project config (taken as cloudConfig.data,
 *                                 modified = the file's time). The plant (configID with siteID) must belong to
 *                                 a user, else 404. With a stamp not older than modified, content is left out.
 *
 * Users, plants and IC logins are read from the data file (second argument, else stubs/data/ots.json
 * when it exists, else the defaults below); configsDir there (default stubs/data/configs) holds the
 * configs. Usage: java standin.Ots [port] [data file]
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

public class Ots {
	private static final String DEFAULTS = """
			{
			  "configsDir": "stubs/data/configs",
			  "users": [
			    {"user": "demo@example.com", "password": "demo1234",
			     "plants": [
			       {"displayName": "Test plant", "configID": "C-TEST-0000-0001",
			        "siteID": "5a0c6f42-3b7e-4d1a-9c55-2f8e1b7d4a61"}
			     ]}
			  ],
			  "icLogins": [
			    {"user": "demo@example.com", "password": "demo1234"}
			  ]
			}
			""";

	private static final Gson gson = new Gson();
	private static JsonObject data;

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8094;
		Path file = Path.of(args.length > 1 ? args[1] : "stubs/data/ots.json");
		data = gson.fromJson(args.length > 1 || Files.exists(file) ? Files.readString(file) : DEFAULTS, JsonObject.class);

		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", Ots::handle);
		server.start();
		System.out.println("standin ots listening on 127.0.0.1:" + port);
	}

	private static void handle(HttpExchange ex) throws IOException {
		int status;
		try {
			String path = ex.getRequestURI().getPath();
			if (path.equals("/app/login")) {
				status = login(ex);
			} else if (path.equals("/app/isvalidclimatixlogin")) {
				status = isValidClimatixLogin(ex);
			} else if (path.equals("/app/getconfig")) {
				status = getConfig(ex);
			} else {
				status = send(ex, 404, answer(false, "Not found"));
			}
		} catch (Exception e) {
			status = send(ex, 500, answer(false, String.valueOf(e)));
		}
		System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + status);
		ex.close();
	}

	private static int login(HttpExchange ex) throws IOException {
		JsonObject user = find(data.getAsJsonArray("users"),
				ex.getRequestHeaders().getFirst("userName"), ex.getRequestHeaders().getFirst("userPass"));
		if (user == null) {
			return send(ex, 401, answer(false, "Wrong user name or password"));
		}
		JsonObject answer = answer(true, "OK");
		answer.add("plantInfos", user.getAsJsonArray("plants"));
		return send(ex, 200, answer);
	}

	private static int isValidClimatixLogin(HttpExchange ex) throws IOException {
		JsonObject login = find(data.getAsJsonArray("icLogins"),
				ex.getRequestHeaders().getFirst("IcUserName"), ex.getRequestHeaders().getFirst("IcUserPass"));
		return login == null ? send(ex, 401, answer(false, "Invalid Climatix login")) : send(ex, 200, answer(true, "OK"));
	}

	private static int getConfig(HttpExchange ex) throws IOException {
		Map<String, String> query = query(ex);
		String configId = query.get("configID");
		String siteId = query.get("siteID");
		boolean plant = false;
		for (JsonElement u : data.getAsJsonArray("users")) {
			for (JsonElement p : u.getAsJsonObject().getAsJsonArray("plants")) {
				JsonObject o = p.getAsJsonObject();
				plant |= configId != null && normalize(configId).equals(normalize(o.get("configID").getAsString()))
						&& o.has("siteID") && o.get("siteID").getAsString().equals(siteId);
			}
		}
		if (!plant) {
			return send(ex, 404, answer(false, "Unknown plant"));
		}

		Path dir = Path.of(data.has("configsDir") ? data.get("configsDir").getAsString() : "stubs/data/configs");
		Path file = dir.resolve(normalize(configId) + ".json");
		if (!Files.exists(file)) file = dir.resolve(configId + ".json");
		if (!Files.exists(file)) {
			return send(ex, 404, answer(false, "No config " + configId));
		}

		String text = Files.readString(file);
		JsonObject json = gson.fromJson(text, JsonObject.class);
		JsonObject bundle;
		if (json.has("cloudConfig")) {
			bundle = json;
		} else {
			JsonObject cloudConfig = json;
			if (!json.has("data")) {
				cloudConfig = new JsonObject();
				cloudConfig.addProperty("id", configId);
				cloudConfig.addProperty("data", text);
				cloudConfig.addProperty("modified", Files.getLastModifiedTime(file).toMillis());
			}
			bundle = new JsonObject();
			bundle.add("cloudConfig", cloudConfig);
			bundle.add("cloudResources", new JsonArray());
		}

		JsonObject cloudConfig = bundle.getAsJsonObject("cloudConfig");
		long stamp = query.containsKey("stamp") ? Long.parseLong(query.get("stamp")) : -1;
		if (stamp > 0 && cloudConfig.has("modified") && cloudConfig.get("modified").getAsLong() <= stamp) {
			return send(ex, 200, answer(true, "Up to date"));
		}

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (GZIPOutputStream gzip = new GZIPOutputStream(bytes)) {
			gzip.write(gson.toJson(bundle).getBytes(StandardCharsets.UTF_8));
		}
		JsonObject answer = answer(true, "OK");
		answer.addProperty("content", Base64.getEncoder().encodeToString(bytes.toByteArray()));
		return send(ex, 200, answer);
	}

	/** Same normal form as the app's config ids: lower case, without a "C-" prefix and its dashes. */
	private static String normalize(String id) {
		String n = id.toUpperCase(Locale.US).startsWith("C-") ? id.substring(2).replace("-", "") : id;
		return n.toLowerCase(Locale.US).trim();
	}

	private static JsonObject find(JsonArray entries, String user, String password) {
		if (user == null || password == null) return null;
		for (JsonElement e : entries) {
			JsonObject o = e.getAsJsonObject();
			if (o.get("user").getAsString().equals(user) && o.get("password").getAsString().equals(password)) return o;
		}
		return null;
	}

	private static JsonObject answer(boolean success, String message) {
		JsonObject answer = new JsonObject();
		answer.addProperty("success", success);
		answer.addProperty("message", message);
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
