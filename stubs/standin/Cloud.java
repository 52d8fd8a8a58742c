/*
 * Stand-in for the maker's cloud: the "/2/" API the app calls on acmeportal.example, portal.example,
 * hubline.example and hub-cloud.example, used to run the app on this machine. The app reaches it when
 * those hosts are pointed at it with IXMERO_HOSTS (see src/main/java/eu/ixmero/cloudaccess/Http.java).
 * Written from the app's callers in src/main/java/eu/ixmero/cloudaccess/api2/ and the hub-cloud
 * controllers src/main/java/eu/ixmero/climatix/CloudController.java,
 * src/main/java/eu/ixmero/climatix/connection/CloudController.java and
 * src/main/java/eu/ixmero/cloud/CloudController.java.
 *
 * Every answer is JSON with "success" and "message" (the relay passes on the PLC's answer).
 *   GET  /2/config/{id}?data=&licenses=        {id, cloudConfig{id, customer, features, data, modified}}
 *   POST /2/activation[/{token}] (form)        the licence service: always refused, result FAILED_BAD_PLC
 *   GET  /2/resource                           {resources[]} without data          (X-Auth-Token)
 *   GET  /2/resource/{uuid}[?data=false]       {resource{id, type, path, name, extension, data, created,
 *   GET  /2/resource/?path=&name=&extension=     modified}}, data = base64 of the gzipped file (X-Auth-Token)
 *   GET  /2/weather/{location}                 {location, current, forecast} computed from the location
 *                                              text and the time (X-Auth-Token)
 *   GET  /2/version/{brand}/{app|studio}/{platform}/{stable|beta|latest|all}   {stable, beta, latest}
 *   POST /2/feedback (JSON)                    kept in memory (X-Auth-Token if the app has one)
 *   POST /2/logs/{token} (JSON array)          kept in memory (X-Auth-Token = token)
 *   GET  /2/data/{hubId}/{port}[/{tags}]       {data{tag: value}, time} of Modbus registers S|C|I|H + number
 *   GET  /2/data/{hubId}/{port}[/{tags}]/changes   streamed array of {data, time}: the current values, then
 *                                              each write of the tags, until the client goes (X-Auth-Token)
 *   POST /2/data/write/{hubId}/{port} (form)   {tag: value} into the C and H registers (X-Auth-Token)
 *   GET  /2/ap/{hubId}/{port}/JSON.HTML|jsongen.html?...   relayed with its query and Authorization to
 *                                              the PLC at plcUrl; its status and body are handed back
 *
 * Arguments: [port] [dataDir] [plcUrl], defaults 8091, stubs/data, http://127.0.0.1:8090.
 *
 * Data it keeps:
 *  - dataDir/configs/<id>.json: project configs; <id> is the id as the app normalizes it (lower case,
 *    without the "C-" prefix and dashes, e.g. C-0000-0000-0000-0001 is 0000000000000001).
 *  - dataDir/resources/<path>/<name>.<extension>: resource files (svg, png, jpg, pdf, ihw, ihp); the id of
 *    a resource is the name-based UUID of "<path>/<name>.<extension>".
 *  - dataDir/versions.json: {"<brand>/<app|studio>/<platform>": {"stable": {...}, "beta": ..., "latest": ...}}
 *  - dataDir/registers.json (optional): start values of Modbus registers, {"<hubId>/<port>": {"H1": 5}}
 *  - in memory: Modbus registers written through the API, feedback, uploaded logs.
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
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
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.GZIPOutputStream;

public class Cloud {

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private static final Map<String, String> RESOURCE_TYPES = Map.of(
            "svg", "ICON", "png", "IMAGE", "jpg", "IMAGE", "pdf", "DOCUMENT", "ihw", "WIZARD", "ihp", "PROJECT");

    private final Path dataDir;
    private final String plcUrl;
    private final HttpClient plc = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(3)).build();

    /** Modbus registers by "<hubId>/<port>", register id (S|C|I|H + number) to value */
    private final Map<String, Map<String, Integer>> registers = new ConcurrentHashMap<>();
    private final Set<Subscriber> subscribers = ConcurrentHashMap.newKeySet();
    private final List<JsonObject> feedback = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, List<JsonElement>> logs = new ConcurrentHashMap<>();

    /** An open change stream of one device */
    private static final class Subscriber {
        final String device;
        final Set<String> tags;
        final BlockingQueue<Map<String, Object>> changes = new LinkedBlockingQueue<>();

        Subscriber(String device, Set<String> tags) {
            this.device = device;
            this.tags = tags;
        }
    }

    /** Refusal that ends a request with an HTTP code and {success:false, message} */
    private static final class Refused extends Exception {
        final int code;

        Refused(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    Cloud(Path dataDir, String plcUrl) throws IOException, Refused {
        this.dataDir = dataDir;
        this.plcUrl = plcUrl.endsWith("/") ? plcUrl.substring(0, plcUrl.length() - 1) : plcUrl;
        Path seed = dataDir.resolve("registers.json");
        if (Files.isRegularFile(seed)) {
            JsonObject devices = JsonParser.parseString(Files.readString(seed)).getAsJsonObject();
            for (Map.Entry<String, JsonElement> device : devices.entrySet()) {
                String[] key = device.getKey().split("/", 2);
                Map<String, Integer> values = device(deviceKey(key[0], key.length > 1 ? key[1] : ""));
                for (Map.Entry<String, JsonElement> value : device.getValue().getAsJsonObject().entrySet())
                    values.put(value.getKey().toUpperCase(Locale.US), value.getValue().getAsInt() & 0xFFFF);
            }
        }
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8091;
        Path dataDir = Paths.get(args.length > 1 ? args[1] : "stubs/data");
        String plcUrl = args.length > 2 ? args[2] : "http://127.0.0.1:8090";

        Cloud cloud = new Cloud(dataDir, plcUrl);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", cloud::handle);
        // Change streams hold their thread while open
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("standin cloud listening on 127.0.0.1:" + port);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String rawPath = ex.getRequestURI().getRawPath();
            List<String> seg = new ArrayList<>();
            for (String s : rawPath.split("/", -1))
                seg.add(decode(s));
            seg.remove(0);
            if (seg.size() < 2 || !seg.get(0).equals("2"))
                throw new Refused(404, "Not found");
            List<String> rest = seg.subList(2, seg.size());
            switch (seg.get(1)) {
                case "config": config(ex, rest); break;
                case "activation": activation(ex, rest); break;
                case "resource": resource(ex, rest); break;
                case "weather": weather(ex, rest); break;
                case "version": version(ex, rest); break;
                case "feedback": feedback(ex, rest); break;
                case "logs": logs(ex, rest); break;
                case "data": data(ex, rest); break;
                case "ap": relay(ex, rest); break;
                default: throw new Refused(404, "Not found");
            }
        } catch (Refused r) {
            reply(ex, r.code, status(false, r.getMessage()), null);
        } catch (Exception e) {
            reply(ex, 500, status(false, "Server error: " + e), null);
        } finally {
            ex.close();
        }
    }

    // ---------------------------------------------------------------- config

    /** GET /2/config/{id}?data={bool}&licenses={bool} */
    private void config(HttpExchange ex, List<String> rest) throws Exception {
        method(ex, "GET");
        if (rest.size() != 1)
            throw new Refused(404, "Not found");
        String id = normalizeId(rest.get(0));
        if (!id.matches("[a-z0-9]{4,}"))
            throw new Refused(400, "Invalid config ID format.");
        Path file = dataDir.resolve("configs").resolve(id + ".json");
        if (!Files.isRegularFile(file))
            throw new Refused(404, "Unknown config " + formatId(id));

        Map<String, Object> cloudConfig = new LinkedHashMap<>();
        cloudConfig.put("id", formatId(id));
        cloudConfig.put("customer", "");
        cloudConfig.put("features", Collections.emptyList());
        if (!"false".equals(query(ex).get("data")))
            cloudConfig.put("data", Files.readString(file));
        cloudConfig.put("modified", Files.getLastModifiedTime(file).toMillis());

        Map<String, Object> answer = status(true, "OK");
        answer.put("id", formatId(id));
        answer.put("cloudConfig", cloudConfig);
        reply(ex, 200, answer, "config " + id);
    }

    // ---------------------------------------------------------------- activation

    /** POST /2/activation[/{token}] (form config, devices, type): the licence service, always refused */
    private void activation(HttpExchange ex, List<String> rest) throws Exception {
        Map<String, String> form = form(ex);
        Map<String, Object> answer = status(false, "Activation refused: this server grants no licences");
        answer.put("result", "FAILED_BAD_PLC");
        answer.put("type", form.getOrDefault("type", "APP"));
        reply(ex, 403, answer, "refused config=" + form.get("config") + " devices=" + form.get("devices"));
    }

    // ---------------------------------------------------------------- resources

    /**
     * GET /2/resource (list, without data), /2/resource/{uuid}[?data=false] and
     * /2/resource/?path=&name=&extension=[&data=false]; X-Auth-Token required.
     */
    private void resource(HttpExchange ex, List<String> rest) throws Exception {
        method(ex, "GET");
        token(ex);
        Map<String, String> query = query(ex);
        boolean data = !"false".equals(query.get("data"));

        if (rest.isEmpty()) {
            List<Map<String, Object>> list = new ArrayList<>();
            for (Path file : resourceFiles())
                list.add(resource(file, false));
            Map<String, Object> answer = status(true, "OK");
            answer.put("resources", list);
            reply(ex, 200, answer, list.size() + " resources");
            return;
        }
        if (rest.size() != 1)
            throw new Refused(404, "Not found");

        String id = rest.get(0);
        for (Path file : resourceFiles()) {
            Map<String, Object> found = resource(file, false);
            boolean match = id.isEmpty()
                    ? query.getOrDefault("path", "").equals(found.getOrDefault("path", ""))
                            && found.get("name").equals(query.get("name"))
                            && found.get("extension").equals(query.get("extension"))
                    : id.equalsIgnoreCase((String) found.get("id"));
            if (match) {
                Map<String, Object> answer = status(true, "OK");
                answer.put("resource", resource(file, data));
                reply(ex, 200, answer, "resource " + found.get("id"));
                return;
            }
        }
        throw new Refused(404, "Resource not found");
    }

    private List<Path> resourceFiles() throws IOException {
        Path root = dataDir.resolve("resources");
        if (!Files.isDirectory(root))
            return Collections.emptyList();
        try (Stream<Path> files = Files.walk(root)) {
            return files.filter(Files::isRegularFile)
                    .filter(f -> RESOURCE_TYPES.containsKey(extension(f).toLowerCase(Locale.US)))
                    .sorted()
                    .collect(Collectors.toList());
        }
    }

    private Map<String, Object> resource(Path file, boolean withData) throws IOException {
        String rel = dataDir.resolve("resources").relativize(file).toString().replace('\\', '/');
        String fileName = file.getFileName().toString();
        String extension = extension(file);
        String name = extension.isEmpty() ? fileName : fileName.substring(0, fileName.length() - extension.length() - 1);
        int slash = rel.lastIndexOf('/');
        BasicFileAttributes attributes = Files.readAttributes(file, BasicFileAttributes.class);

        Map<String, Object> res = new LinkedHashMap<>();
        res.put("id", UUID.nameUUIDFromBytes(rel.getBytes(StandardCharsets.UTF_8)).toString());
        res.put("type", RESOURCE_TYPES.get(extension.toLowerCase(Locale.US)));
        if (slash > 0)
            res.put("path", rel.substring(0, slash));
        res.put("name", name);
        res.put("extension", extension);
        if (withData) {
            ByteArrayOutputStream gz = new ByteArrayOutputStream();
            try (GZIPOutputStream out = new GZIPOutputStream(gz)) {
                out.write(Files.readAllBytes(file));
            }
            res.put("data", Base64.getEncoder().encodeToString(gz.toByteArray()));
        }
        res.put("created", attributes.creationTime().toMillis());
        res.put("modified", attributes.lastModifiedTime().toMillis());
        return res;
    }

    private static String extension(Path file) {
        String fileName = file.getFileName().toString();
        int dot = fileName.lastIndexOf('.');
        return dot < 0 ? "" : fileName.substring(dot + 1);
    }

    // ---------------------------------------------------------------- weather

    /** GET /2/weather/{location}, X-Auth-Token required: weather computed from the location and the time */
    private void weather(HttpExchange ex, List<String> rest) throws Exception {
        method(ex, "GET");
        token(ex);
        String location = rest.size() == 1 ? rest.get(0).trim() : "";
        if (location.isEmpty())
            throw new Refused(400, "No location");

        int seed = location.toLowerCase(Locale.US).hashCode();
        long now = System.currentTimeMillis() / 1000;

        Map<String, Object> current = weatherAt(seed, now);
        current.remove("dt");

        String[] parts = location.split(",", 2);
        Map<String, Object> city = new LinkedHashMap<>();
        city.put("name", parts[0].trim());
        city.put("country", parts.length > 1 ? parts[1].trim() : "");
        List<Map<String, Object>> list = new ArrayList<>();
        long step = 3 * 3600;
        for (long t = (now / step + 1) * step, i = 0; i < 40; t += step, i++) {
            Map<String, Object> item = weatherAt(seed, t);
            item.remove("wind");
            list.add(item);
        }
        Map<String, Object> forecast = new LinkedHashMap<>();
        forecast.put("city", city);
        forecast.put("list", list);

        Map<String, Object> answer = status(true, "OK");
        answer.put("location", location);
        answer.put("current", current);
        answer.put("forecast", forecast);
        reply(ex, 200, answer, location + " " + ((Map<?, ?>) current.get("main")).get("temp") + " C");
    }

    /** Weather of the place given by seed at the time (s): temp in C, pressure in hPa, humidity in %, wind in m/s */
    private static Map<String, Object> weatherAt(int seed, long time) {
        double day = time / 86400.0;
        double temp = 4 + Math.floorMod(seed, 17)
                + 6 * Math.sin(2 * Math.PI * (day - 0.375))
                + 4 * Math.sin(2 * Math.PI * day / 5.3 + (seed & 0xFF));
        double humidity = 65 + 25 * Math.sin(2 * Math.PI * day / 3.7 + ((seed >> 8) & 0xFF));
        double pressure = 1013 + 15 * Math.sin(2 * Math.PI * day / 6.1 + ((seed >> 16) & 0xFF));
        double speed = 5 + 5 * Math.sin(2 * Math.PI * day / 2.9 + ((seed >> 24) & 0xFF));
        int condition = humidity > 85 ? (temp < 1 ? 600 : 500)
                : humidity > 75 ? 803 : humidity > 65 ? 802 : humidity > 55 ? 801 : 800;

        Map<String, Object> main = new LinkedHashMap<>();
        main.put("temp", Math.round(temp * 10) / 10.0);
        main.put("pressure", (double) Math.round(pressure));
        main.put("humidity", Math.round(humidity));
        Map<String, Object> wind = new LinkedHashMap<>();
        wind.put("speed", Math.round(speed * 10) / 10.0);
        wind.put("deg", (double) Math.floorMod(seed + (long) (day * 37), 360));

        Map<String, Object> w = new LinkedHashMap<>();
        w.put("dt", time);
        w.put("main", main);
        w.put("weather", List.of(Map.of("id", condition)));
        w.put("wind", wind);
        return w;
    }

    // ---------------------------------------------------------------- version

    /** GET /2/version/{brand}/{app|studio}/{platform}/{stable|beta|latest|all} */
    private void version(HttpExchange ex, List<String> rest) throws Exception {
        method(ex, "GET");
        if (rest.size() != 4)
            throw new Refused(404, "Not found");
        String product = rest.get(0) + "/" + rest.get(1) + "/" + rest.get(2);
        String type = rest.get(3);
        if (!List.of("stable", "beta", "latest", "all").contains(type))
            throw new Refused(400, "Unknown version type " + type);
        Path file = dataDir.resolve("versions.json");
        JsonObject all = Files.isRegularFile(file)
                ? JsonParser.parseString(Files.readString(file)).getAsJsonObject() : new JsonObject();
        if (!all.has(product))
            throw new Refused(404, "No versions for " + product);

        JsonObject versions = all.getAsJsonObject(product);
        JsonObject answer = GSON.toJsonTree(status(true, "OK")).getAsJsonObject();
        for (String t : List.of("stable", "beta", "latest")) {
            if ((type.equals("all") || type.equals(t)) && versions.has(t))
                answer.add(t, versions.get(t));
        }
        reply(ex, 200, answer, product);
    }

    // ---------------------------------------------------------------- feedback and logs

    /**
     * POST /2/feedback, JSON {name?, email?, phone?, message, reply}; X-Auth-Token when the app holds a
     * token (the app sends feedback before any activation too)
     */
    private void feedback(HttpExchange ex, List<String> rest) throws Exception {
        method(ex, "POST");
        if (!rest.isEmpty())
            throw new Refused(404, "Not found");
        String token = ex.getRequestHeaders().getFirst("X-Auth-Token");
        JsonObject body = jsonBody(ex).getAsJsonObject();
        if (!body.has("message") || body.get("message").isJsonNull())
            throw new Refused(400, "No message");
        body.addProperty("token", token);
        body.addProperty("received", System.currentTimeMillis());
        feedback.add(body);
        reply(ex, 200, status(true, "Feedback received"), "feedback stored, " + feedback.size() + " kept");
    }

    /**
     * POST /2/logs/{token}, JSON array of {time, level, message, exception, source}, X-Auth-Token = token
     */
    private void logs(HttpExchange ex, List<String> rest) throws Exception {
        if (rest.size() != 1 || rest.get(0).isEmpty())
            throw new Refused(404, "Not found");
        String token = rest.get(0);
        method(ex, "POST");
        if (!token.equals(token(ex)))
            throw new Refused(401, "Token mismatch");
        JsonElement body = jsonBody(ex);
        if (!body.isJsonArray() || body.getAsJsonArray().size() == 0)
            throw new Refused(400, "Expected a non-empty array of logs");
        List<JsonElement> kept = logs.computeIfAbsent(token, t -> Collections.synchronizedList(new ArrayList<>()));
        for (JsonElement log : body.getAsJsonArray())
            kept.add(log);
        reply(ex, 200, status(true, "OK"), body.getAsJsonArray().size() + " logs received, "
                + kept.size() + " stored for " + token);
    }

    // ---------------------------------------------------------------- PLC data (Modbus registers)

    /**
     * GET /2/data/{hubId}/{port}[/{tags}] current values; GET .../changes a streamed array of changes
     * (X-Auth-Token required); POST /2/data/write/{hubId}/{port} form {tag: value} (X-Auth-Token required).
     */
    private void data(HttpExchange ex, List<String> rest) throws Exception {
        if (!rest.isEmpty() && rest.get(0).equals("write")) {
            write(ex, rest.subList(1, rest.size()));
            return;
        }
        method(ex, "GET");
        boolean changes = !rest.isEmpty() && rest.get(rest.size() - 1).equals("changes");
        List<String> path = changes ? rest.subList(0, rest.size() - 1) : rest;
        if (path.size() < 2 || path.size() > 3)
            throw new Refused(404, "Not found");
        String device = deviceKey(path.get(0), path.get(1));
        Set<String> tags = new LinkedHashSet<>();
        List<String> unknown = new ArrayList<>();
        if (path.size() == 3) {
            for (String tag : path.get(2).split(",")) {
                tag = tag.trim().toUpperCase(Locale.US);
                if (tag.matches("[SCIH][0-9]{1,5}"))
                    tags.add(tag);
                else
                    unknown.add("Unknown tag " + tag);
            }
        }

        if (changes) {
            token(ex);
            stream(ex, device, tags);
            return;
        }
        Map<String, Object> answer = status(true, "OK");
        answer.put("data", values(device, tags));
        answer.put("time", System.currentTimeMillis());
        if (!unknown.isEmpty())
            answer.put("messageDetails", unknown);
        reply(ex, 200, answer, device + " " + answer.get("data"));
    }

    private void write(HttpExchange ex, List<String> rest) throws Exception {
        method(ex, "POST");
        if (rest.size() != 2)
            throw new Refused(404, "Not found");
        token(ex);
        String device = deviceKey(rest.get(0), rest.get(1));
        Map<String, Object> written = new TreeMap<>();
        List<String> refused = new ArrayList<>();
        for (Map.Entry<String, String> e : form(ex).entrySet()) {
            String tag = e.getKey().trim().toUpperCase(Locale.US);
            int value;
            try {
                value = Integer.parseInt(e.getValue().trim());
            } catch (NumberFormatException nfe) {
                refused.add(tag + ": not a number");
                continue;
            }
            if (!tag.matches("[SCIH][0-9]{1,5}"))
                refused.add("Unknown tag " + tag);
            else if (tag.charAt(0) == 'S' || tag.charAt(0) == 'I')
                refused.add(tag + ": read-only register");
            else if (value < Short.MIN_VALUE || value > 0xFFFF)
                refused.add(tag + ": out of range");
            else
                written.put(tag, tag.charAt(0) == 'C' ? (value != 0 ? 1 : 0) : value & 0xFFFF);
        }
        if (written.isEmpty() && refused.isEmpty())
            refused.add("Nothing to write");
        // A write with any refused value changes nothing
        if (!refused.isEmpty()) {
            Map<String, Object> answer = status(false, "Write refused");
            answer.put("messageDetails", refused);
            reply(ex, 400, answer, device + " write refused " + refused);
            return;
        }
        Map<String, Integer> values = device(device);
        synchronized (values) {
            for (Map.Entry<String, Object> e : written.entrySet())
                values.put(e.getKey(), (Integer) e.getValue());
        }
        long time = System.currentTimeMillis();
        for (Subscriber s : subscribers) {
            if (!s.device.equals(device))
                continue;
            Map<String, Object> changed = new TreeMap<>(written);
            if (!s.tags.isEmpty())
                changed.keySet().retainAll(s.tags);
            if (!changed.isEmpty())
                s.changes.offer(change(changed, time));
        }

        Map<String, Object> answer = status(true, "OK");
        answer.put("data", written);
        answer.put("time", time);
        reply(ex, 200, answer, device + " written " + written);
    }

    /** Sends the current values, then each change of the tags as it is written, until the client goes */
    private void stream(HttpExchange ex, String device, Set<String> tags) throws IOException {
        Subscriber s = new Subscriber(device, tags);
        subscribers.add(s);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(200, 0);
        log(ex, 200, device + " change stream opened (" + (tags.isEmpty() ? "all tags" : tags) + ")");
        try (OutputStream out = ex.getResponseBody()) {
            out.write(("[" + GSON.toJson(change(values(device, tags), System.currentTimeMillis())))
                    .getBytes(StandardCharsets.UTF_8));
            out.flush();
            while (true) {
                Map<String, Object> change = s.changes.poll(10, TimeUnit.SECONDS);
                // Whitespace between array items keeps the connection checked while nothing changes
                out.write((change == null ? "\n" : "," + GSON.toJson(change)).getBytes(StandardCharsets.UTF_8));
                out.flush();
            }
        } catch (IOException | InterruptedException e) {
            // The client closed the stream
        } finally {
            subscribers.remove(s);
        }
    }

    private static Map<String, Object> change(Map<String, ?> data, long time) {
        Map<String, Object> change = new LinkedHashMap<>();
        change.put("data", data);
        change.put("time", time);
        return change;
    }

    /** Values of the tags (all kept ones when tags is empty); registers never written read 0 */
    private Map<String, Object> values(String device, Set<String> tags) {
        Map<String, Integer> values = device(device);
        Map<String, Object> data = new TreeMap<>();
        synchronized (values) {
            if (tags.isEmpty())
                data.putAll(values);
            for (String tag : tags)
                data.put(tag, values.getOrDefault(tag, 0));
        }
        return data;
    }

    private Map<String, Integer> device(String key) {
        return registers.computeIfAbsent(key, k -> new TreeMap<>());
    }

    private static String deviceKey(String hubId, String port) throws Refused {
        if (!hubId.toUpperCase(Locale.US).matches("[HR](-[0-9A-Z]{4}){2,}"))
            throw new Refused(400, "Invalid hub ID " + hubId);
        return hubId.toUpperCase(Locale.US) + "/" + port;
    }

    // ---------------------------------------------------------------- hub-cloud relay

    /** GET /2/ap/{hubId}/{port}/JSON.HTML|jsongen.html?...: relayed with its query and Authorization to the PLC */
    private void relay(HttpExchange ex, List<String> rest) throws Exception {
        if (rest.size() != 3 || !List.of("json.html", "jsongen.html").contains(rest.get(2).toLowerCase(Locale.US)))
            throw new Refused(404, "Not found");
        deviceKey(rest.get(0), rest.get(1));
        token(ex);
        String rawQuery = ex.getRequestURI().getRawQuery();
        String target = plcUrl + "/" + rest.get(2) + (rawQuery != null ? "?" + rawQuery : "");
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(target))
                .timeout(Duration.ofSeconds(15))
                .method(ex.getRequestMethod(), HttpRequest.BodyPublishers.noBody());
        String authorization = ex.getRequestHeaders().getFirst("Authorization");
        if (authorization != null)
            request.header("Authorization", authorization);

        HttpResponse<byte[]> response;
        try {
            response = plc.send(request.build(), HttpResponse.BodyHandlers.ofByteArray());
        } catch (IOException e) {
            throw new Refused(504, "Hub " + rest.get(0) + " not reachable: " + e);
        }
        byte[] body = response.body();
        ex.getResponseHeaders().set("Content-Type",
                response.headers().firstValue("Content-Type").orElse("application/json; charset=utf-8"));
        ex.sendResponseHeaders(response.statusCode(), body.length == 0 ? -1 : body.length);
        ex.getResponseBody().write(body);
        log(ex, response.statusCode(), "relayed to " + plcUrl + ", " + body.length + " bytes");
    }

    // ---------------------------------------------------------------- helpers

    private static Map<String, Object> status(boolean success, String message) {
        Map<String, Object> status = new LinkedHashMap<>();
        status.put("success", success);
        status.put("message", message);
        return status;
    }

    private static void reply(HttpExchange ex, int code, Object answer, String note) throws IOException {
        byte[] body = GSON.toJson(answer).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, body.length);
        ex.getResponseBody().write(body);
        if (note == null && answer instanceof Map)
            note = String.valueOf(((Map<?, ?>) answer).get("message"));
        log(ex, code, note);
    }

    private static synchronized void log(HttpExchange ex, int code, String note) {
        System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + code
                + (note != null ? " " + note : ""));
    }

    private static void method(HttpExchange ex, String method) throws Refused {
        if (!ex.getRequestMethod().equals(method))
            throw new Refused(405, "Method not allowed");
    }

    private static String token(HttpExchange ex) throws Refused {
        String token = ex.getRequestHeaders().getFirst("X-Auth-Token");
        if (token == null || token.trim().isEmpty())
            throw new Refused(401, "Missing X-Auth-Token");
        return token.trim();
    }

    private static JsonElement jsonBody(HttpExchange ex) throws Refused, IOException {
        try {
            return JsonParser.parseString(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            throw new Refused(400, "Invalid JSON");
        }
    }

    private static Map<String, String> form(HttpExchange ex) throws IOException {
        return params(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
    }

    private static Map<String, String> query(HttpExchange ex) {
        return params(ex.getRequestURI().getRawQuery());
    }

    private static Map<String, String> params(String raw) {
        Map<String, String> params = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty())
            return params;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 0)
                params.put(URLDecoder.decode(pair, StandardCharsets.UTF_8), "");
            else
                params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return params;
    }

    /** Decodes a path segment, where "+" stands for itself */
    private static String decode(String s) {
        return URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8);
    }

    /** As the app normalizes config ids: without a "C-" prefix and its dashes, lower case */
    private static String normalizeId(String id) {
        String n = id;
        if (n.toUpperCase(Locale.US).startsWith("C-"))
            n = n.substring(2).replace("-", "");
        return n.toLowerCase(Locale.US).trim();
    }

    private static String formatId(String normalized) {
        if (normalized.length() % 4 != 0)
            return normalized;
        StringBuilder sb = new StringBuilder("C");
        for (int i = 0; i < normalized.length(); i += 4)
            sb.append('-').append(normalized, i, i + 4);
        return sb.toString().toUpperCase(Locale.US);
    }
}
