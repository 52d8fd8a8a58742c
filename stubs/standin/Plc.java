/*
 * Stand-in for a Climatix controller (PLC) on the local network, used to run the app on this machine.
 * It serves the classic JSON page (JSON.HTML, firmware < 11) and the generic page (jsongen.html,
 * v11+) over plain HTTP on 127.0.0.1, with HTTP Basic auth and the PIN, from a table of members
 * loaded from a JSON file (default stubs/data/plc.json). Reads answer from the table (the classic
 * page's descr is an ENUM member's states text, a REAL or INTEGER member's unit, else the member's
 * name), writes change it; the clock members follow the stand-in's clock, writing the JSON password
 * member changes the password it checks, and the trends are sampled from the table. The signature
 * members hold no signature, so the app's licence check stays in force.
 *
 * Arguments: [port] [dataFile] [user] [password] [pin] (an empty pin turns the PIN check off).
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.DateTimeException;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.ChronoField;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public final class Plc {

    /** Value types in the order of their 0-based "rep" number (ValueType.valueAt). */
    private static final List<String> REPS = List.of("STRING", "REAL", "INTEGER", "ENUM", "BIT_FIELD", "TIME", "DATE", "WEEK_N_DAY");
    private static final int STRING = 0;
    private static final int REAL = 1;
    private static final int INTEGER = 2;
    private static final int ENUM = 3;

    // ErrorCode (whole request)
    private static final int REQUEST_SYNAX_ERROR = 2;
    private static final int REQUEST_FN_NOT_AVAILABLE = 3;
    private static final int NO_OR_WRONG_PIN = 7;
    // MemberErrorCode (one member)
    private static final int OBJECT_ID_DOESNT_EXIST = 5;
    private static final int MEMBER_IS_READ_ONLY = 0x2000;
    private static final int OUT_OF_RANGE = 0x2002;
    private static final int INVALID_PARAMETER = 0x3006;

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private static final class Member {
        String name;
        int rep;
        Object value;
        boolean readOnly;
        BigDecimal low, high;
        String clock;
        String states, unit;
    }

    private static final class Trend {
        Member member;
        int seq;
        final List<Object[]> points = new ArrayList<>();
    }

    private final Map<String, Member> classicIds = new LinkedHashMap<>();
    private final Map<String, Member> genericIds = new LinkedHashMap<>();
    private final Map<String, Trend> trends = new LinkedHashMap<>();
    private final String user;
    private final String pin;
    private String password;
    private Member passwordMember;
    private long clockOffsetMillis;
    private int trendIntervalSeconds = 300;
    private int trendHistoryHours = 48;
    private int trendCapacity = 20000;

    private Plc(String dataFile, String user, String password, String pin) throws IOException {
        this.user = user;
        this.password = password;
        this.pin = pin;
        JsonObject data;
        try (Reader reader = Files.newBufferedReader(Paths.get(dataFile), StandardCharsets.UTF_8)) {
            data = JsonParser.parseReader(reader).getAsJsonObject();
        }
        if (data.has("trendIntervalSeconds")) trendIntervalSeconds = data.get("trendIntervalSeconds").getAsInt();
        if (data.has("trendHistoryHours")) trendHistoryHours = data.get("trendHistoryHours").getAsInt();
        if (data.has("trendCapacity")) trendCapacity = data.get("trendCapacity").getAsInt();
        Map<String, Member> byName = new LinkedHashMap<>();
        for (JsonElement element : data.getAsJsonArray("members")) {
            JsonObject o = element.getAsJsonObject();
            Member m = new Member();
            m.name = o.get("name").getAsString();
            m.rep = REPS.indexOf(o.get("type").getAsString());
            if (m.rep < 0) throw new IllegalArgumentException("Unknown type of " + m.name + ": " + o.get("type"));
            m.readOnly = o.has("readOnly") && o.get("readOnly").getAsBoolean();
            if (o.has("low")) m.low = o.get("low").getAsBigDecimal();
            if (o.has("high")) m.high = o.get("high").getAsBigDecimal();
            if (o.has("clock")) m.clock = o.get("clock").getAsString();
            if (o.has("states")) m.states = o.get("states").getAsString();
            if (o.has("unit")) m.unit = o.get("unit").getAsString();
            if (o.has("value")) m.value = parse(m.rep, o.get("value").getAsString());
            if (o.has("password") && o.get("password").getAsBoolean()) {
                passwordMember = m;
                m.value = password;
            }
            if (o.has("id")) classicIds.put(o.get("id").getAsString(), m);
            if (o.has("oa")) genericIds.put(o.get("oa").getAsString(), m);
            byName.put(m.name, m);
        }
        long now = System.currentTimeMillis();
        long step = trendIntervalSeconds * 1000L;
        if (data.has("trends")) {
            for (JsonElement element : data.getAsJsonArray("trends")) {
                JsonObject o = element.getAsJsonObject();
                Trend trend = new Trend();
                trend.member = byName.get(o.get("member").getAsString());
                if (trend.member == null) throw new IllegalArgumentException("Unknown trend member " + o.get("member"));
                double wave = o.has("wave") ? o.get("wave").getAsDouble() : 0;
                // history before the start: a daily wave around the member's value
                for (long t = Math.max(now - trendHistoryHours * 3_600_000L, now - (trendCapacity - 1) * step) / step * step; t < now; t += step) {
                    Object value = valueOf(trend.member);
                    if (value instanceof BigDecimal && wave != 0) {
                        double dayPart = LocalDateTime.ofInstant(java.time.Instant.ofEpochMilli(t), ZoneId.systemDefault()).get(ChronoField.SECOND_OF_DAY) / 86400.0;
                        value = ((BigDecimal) value).add(BigDecimal.valueOf(wave * Math.sin(2 * Math.PI * (dayPart - 0.375)))).setScale(1, RoundingMode.HALF_UP);
                    }
                    addPoint(trend, t, value);
                }
                trends.put(o.get("oa").getAsString(), trend);
            }
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
        String dataFile = args.length > 1 ? args[1] : "stubs/data/plc.json";
        String user = args.length > 2 ? args[2] : "JSON";
        String password = args.length > 3 ? args[3] : "SBTAdmin!";
        String pin = args.length > 4 ? args[4] : "7659";
        Plc plc = new Plc(dataFile, user, password, pin);
        System.out.println("standin plc data=" + dataFile + " user=" + user + " password=" + password + " pin=" + (pin.isEmpty() ? "(none)" : pin)
                + " members=" + plc.classicIds.size() + "/" + plc.genericIds.size() + " trends=" + plc.trends.size());

        Executors.newSingleThreadScheduledExecutor(r -> {
            Thread thread = new Thread(r, "trend sampler");
            thread.setDaemon(true);
            return thread;
        }).scheduleAtFixedRate(plc::sample, plc.trendIntervalSeconds, plc.trendIntervalSeconds, TimeUnit.SECONDS);

        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/JSON.HTML", exchange -> plc.serve(exchange, false));
        server.createContext("/jsongen.html", exchange -> plc.serve(exchange, true));
        server.createContext("/", exchange -> respond(exchange, 404, "", "not found"));
        server.start();
        System.out.println("standin plc listening on 127.0.0.1:" + port);
    }

    private void serve(HttpExchange exchange, boolean generic) throws IOException {
        if (!exchange.getRequestURI().getPath().equals(generic ? "/jsongen.html" : "/JSON.HTML")) {
            respond(exchange, 404, "", "not found");
            return;
        }
        synchronized (this) {
            if (!authorized(exchange.getRequestHeaders().getFirst("Authorization"))) {
                respond(exchange, 401, "", "wrong user or password");
                return;
            }
            List<String[]> params;
            try {
                params = params(exchange.getRequestURI().getRawQuery());
            } catch (IllegalArgumentException e) {
                respond(exchange, 200, error(generic, REQUEST_SYNAX_ERROR), "bad query");
                return;
            }
            if (!pin.isEmpty() && !pin.equals(first(params, "PIN"))) {
                respond(exchange, 200, error(generic, NO_OR_WRONG_PIN), "wrong PIN");
                return;
            }
            String fn = first(params, "FN");
            String idKey = generic ? "OA" : "ID";
            List<String> ids = new ArrayList<>();
            for (String[] p : params) {
                if (p[0].equals(idKey)) ids.add(p[1]);
            }
            String body;
            if ("Read".equals(fn)) {
                body = generic ? genericRead(ids) : classicRead(ids);
            } else if ("Write".equals(fn)) {
                body = generic ? genericWrite(ids) : classicWrite(ids);
            } else if ("ReadTrend".equals(fn) && generic) {
                body = readTrend(ids, first(params, "start"), first(params, "end"));
            } else {
                body = error(generic, REQUEST_FN_NOT_AVAILABLE);
            }
            respond(exchange, 200, body, fn + " " + ids.size());
        }
    }

    // classic: one object per requested id, in request order

    private String classicRead(List<String> ids) {
        JsonArray results = new JsonArray();
        for (String id : ids) {
            JsonObject result = new JsonObject();
            result.addProperty("id", id);
            Member m = classicIds.get(id);
            if (m == null) {
                result.addProperty("state", OBJECT_ID_DOESNT_EXIST);
            } else {
                Object value = valueOf(m);
                result.addProperty("state", 0);
                result.addProperty("rep", m.rep);
                result.addProperty("value", value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : String.valueOf(value));
                if (m.low != null) result.addProperty("low", m.low.toPlainString());
                if (m.high != null) result.addProperty("high", m.high.toPlainString());
                String descr = m.rep == ENUM ? m.states : m.rep == REAL || m.rep == INTEGER ? m.unit : m.name;
                if (descr != null) result.addProperty("descr", descr);
            }
            results.add(result);
        }
        return GSON.toJson(results);
    }

    private String classicWrite(List<String> ids) {
        JsonArray results = new JsonArray();
        for (String idAndValue : ids) {
            String[] p = split(idAndValue, ';');
            JsonObject result = new JsonObject();
            result.addProperty("id", p[0]);
            result.addProperty("state", write(classicIds.get(p[0]), p[1]));
            results.add(result);
        }
        return GSON.toJson(results);
    }

    // generic: {"values":{id:value},"states":{id:MemberErrorCode}}

    private String genericRead(List<String> ids) {
        JsonObject values = new JsonObject();
        JsonObject states = new JsonObject();
        for (String id : ids) {
            Member m = genericIds.get(id);
            if (m == null) {
                states.addProperty(id, OBJECT_ID_DOESNT_EXIST);
            } else {
                values.add(id, toJson(valueOf(m)));
            }
        }
        return generic(values, states);
    }

    private String genericWrite(List<String> ids) {
        JsonObject states = new JsonObject();
        for (String idAndValue : ids) {
            String[] p = split(idAndValue, ';');
            states.addProperty(p[0], write(genericIds.get(p[0]), p[1]));
        }
        return generic(new JsonObject(), states);
    }

    private String readTrend(List<String> ids, String start, String end) {
        long from, to;
        try {
            from = start == null ? 1 : Long.parseLong(start);
            to = end == null ? 9999999999999L : Long.parseLong(end);
        } catch (NumberFormatException e) {
            return error(true, REQUEST_SYNAX_ERROR);
        }
        JsonObject values = new JsonObject();
        JsonObject states = new JsonObject();
        for (String id : ids) {
            Trend trend = trends.get(id);
            if (trend == null) {
                states.addProperty(id, OBJECT_ID_DOESNT_EXIST);
                continue;
            }
            JsonArray items = new JsonArray();
            for (Object[] point : trend.points) {
                long date = (Long) point[1];
                if (date < from || date > to) continue;
                JsonObject item = new JsonObject();
                item.addProperty("seq", (Integer) point[0]);
                item.addProperty("date", date);
                item.addProperty("state", 0);
                item.add("value", toJson(point[2]));
                item.addProperty("status", 0);
                items.add(item);
            }
            values.add(id, items);
        }
        return generic(values, states);
    }

    private static String generic(JsonObject values, JsonObject states) {
        JsonObject answer = new JsonObject();
        answer.add("values", values);
        answer.add("states", states);
        return GSON.toJson(answer);
    }

    private static String error(boolean generic, int code) {
        JsonObject answer = new JsonObject();
        answer.addProperty(generic ? "error" : "JSONError", code);
        return GSON.toJson(answer);
    }

    // table

    /** Writes a member and answers its MemberErrorCode (0 = done). */
    private int write(Member m, String text) {
        if (m == null) return OBJECT_ID_DOESNT_EXIST;
        if (m.readOnly) return MEMBER_IS_READ_ONLY;
        Object value;
        try {
            value = parse(m.rep, text);
        } catch (RuntimeException e) {
            return INVALID_PARAMETER;
        }
        if (value instanceof Number) {
            BigDecimal number = new BigDecimal(value.toString());
            if (m.low != null && number.compareTo(m.low) < 0 || m.high != null && number.compareTo(m.high) > 0) return OUT_OF_RANGE;
        }
        if (m.clock != null) {
            try {
                setClock(m.clock, ((Number) value).longValue());
            } catch (DateTimeException | ClassCastException | IllegalArgumentException e) {
                return OUT_OF_RANGE;
            }
            return 0;
        }
        m.value = value;
        if (m == passwordMember) password = (String) value;
        return 0;
    }

    private static Object parse(int rep, String text) {
        if (rep == STRING) return text;
        if (rep == REAL) return new BigDecimal(text.trim());
        return Long.valueOf(text.trim());
    }

    private Object valueOf(Member m) {
        if (m.clock == null) return m.value;
        LocalDateTime now = now();
        switch (m.clock) {
            case "HOUR": return (long) now.getHour();
            case "MINUTE": return (long) now.getMinute();
            case "SECOND": return (long) now.getSecond();
            case "YEAR": return (long) now.getYear();
            case "MONTH": return (long) now.getMonthValue();
            case "DAY": return (long) now.getDayOfMonth();
            case "EPOCH_SECONDS": return now.atZone(ZoneId.systemDefault()).toEpochSecond();
            default: throw new IllegalArgumentException("Unknown clock member " + m.clock);
        }
    }

    private LocalDateTime now() {
        return LocalDateTime.now().plus(Duration.ofMillis(clockOffsetMillis));
    }

    private void setClock(String field, long value) {
        LocalDateTime now = now();
        LocalDateTime set;
        switch (field) {
            case "HOUR": set = now.withHour((int) value); break;
            case "MINUTE": set = now.withMinute((int) value); break;
            case "SECOND": set = now.withSecond((int) value); break;
            case "YEAR": set = now.withYear((int) value); break;
            case "MONTH": set = now.withMonth((int) value); break;
            case "DAY": set = now.withDayOfMonth((int) value); break;
            default: throw new IllegalArgumentException("Clock member " + field + " is not writable");
        }
        clockOffsetMillis += Duration.between(now, set).toMillis();
    }

    private synchronized void sample() {
        long now = System.currentTimeMillis();
        for (Trend trend : trends.values()) {
            addPoint(trend, now, valueOf(trend.member));
        }
    }

    private void addPoint(Trend trend, long date, Object value) {
        trend.points.add(new Object[]{++trend.seq, date, value});
        if (trend.points.size() > trendCapacity) trend.points.remove(0);
    }

    private boolean authorized(String header) {
        if (header == null || !header.startsWith("Basic ")) return false;
        String credentials;
        try {
            credentials = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return false;
        }
        return credentials.equals(user + ":" + password);
    }

    // HTTP helpers

    /** Splits the raw query on '&', percent-decodes each token, then splits it at the first '='. */
    private static List<String[]> params(String rawQuery) {
        List<String[]> params = new ArrayList<>();
        if (rawQuery == null) return params;
        for (String token : rawQuery.split("&")) {
            if (token.isEmpty()) continue;
            params.add(split(URLDecoder.decode(token.replace("+", "%2B"), StandardCharsets.UTF_8), '='));
        }
        return params;
    }

    private static String[] split(String text, char separator) {
        int at = text.indexOf(separator);
        return at < 0 ? new String[]{text, ""} : new String[]{text.substring(0, at), text.substring(at + 1)};
    }

    private static String first(List<String[]> params, String key) {
        for (String[] p : params) {
            if (p[0].equals(key)) return p[1];
        }
        return null;
    }

    private static JsonElement toJson(Object value) {
        if (value instanceof Number) return new JsonPrimitive((Number) value);
        return new JsonPrimitive(String.valueOf(value));
    }

    private static void respond(HttpExchange exchange, int code, String body, String note) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        if (code == 200) exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI().getRawPath()
                + (exchange.getRequestURI().getRawQuery() != null ? "?" + exchange.getRequestURI().getRawQuery() : "")
                + " -> " + code + " " + note);
    }
}
