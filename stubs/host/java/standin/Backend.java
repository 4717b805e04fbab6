// Stand-in for the app's REST backend (NetConfig.BASE_URL and the api/www/appimg urls that geturls answers):
// a small working replacement on this machine, state in memory, seeded from stubs/host/data.
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One HTTP server for every path the app calls. Each path is a {@link Route}; the route classes register
 * theirs in {@link #reset()}. Replies use the envelope the app reads: {"result":{"errcode":N},"data":...}.
 * Start it with {@link #start()}: it listens on a free local port and points the app's settings
 * (system properties BASE_URL) at itself.
 */
public class Backend {

    /** A request as the app sent it: form fields (decoded), headers, and the member named by Authorization. */
    public static class Request {
        public final String path;
        public final Map<String, String> params;
        public final Map<String, String> headers;

        Request(String path, Map<String, String> params, Map<String, String> headers) {
            this.path = path;
            this.params = params;
            this.headers = headers;
        }

        public String param(String name) {
            String v = params.get(name);
            return v == null ? "" : v;
        }

        /** The JSON object the app wraps with ParamEncoder in the field "params" (or another field). */
        public JsonObject encodedJson(String field) {
            return JsonParser.parseString(decode(param(field))).getAsJsonObject();
        }

        /** Member id from the Authorization header, 0 when absent. */
        public long authMember() {
            try {
                return Long.parseLong(headers.getOrDefault("authorization", "0").trim());
            } catch (NumberFormatException e) {
                return 0;
            }
        }
    }

    /** One path's handler: returns the whole reply (use {@link #reply}). */
    public interface Route {
        JsonObject handle(Request request) throws Exception;
    }

    private static Backend instance;

    private final HttpServer server;
    private final Map<String, Route> routes = new ConcurrentHashMap<>();
    /** Shared state, for the route classes: anything keyed by name. Cleared by reset(). */
    public final Map<String, Object> state = new ConcurrentHashMap<>();
    /** Files served by plain GET (path -> bytes), e.g. an update apk or a page template. */
    public final Map<String, byte[]> files = new ConcurrentHashMap<>();
    public final Gson gson = new Gson();
    /** The paths the app called, in the order they were answered. */
    public final List<String> calls = new CopyOnWriteArrayList<>();
    /** The app's last request on each path, as received (fields and headers). */
    public final Map<String, Request> lastRequests = new ConcurrentHashMap<>();
    /** While true the server drops every connection unanswered, as an unreachable server would. */
    public volatile boolean offline;

    private Backend() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::serve);
        server.setExecutor(java.util.concurrent.Executors.newFixedThreadPool(4));
        server.start();
    }

    /** The running server (started on first use); the app's BASE_URL setting points at it. */
    public static synchronized Backend start() {
        if (instance == null) {
            try {
                instance = new Backend();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            System.setProperty("BASE_URL", instance.baseUrl());
            instance.reset();
        }
        return instance;
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Forgets all state and loads the seed data again. */
    public synchronized void reset() {
        state.clear();
        files.clear();
        calls.clear();
        lastRequests.clear();
        offline = false;
        routes.clear();
        Routes.registerAll(this);
    }

    public void route(String path, Route route) {
        routes.put(path.toLowerCase(), route);
    }

    /** The far side: a request as another member's own app would send it. Returns the reply body. */
    public JsonObject call(String path, long asMember, Map<String, String> params) throws Exception {
        Map<String, String> headers = new HashMap<>();
        headers.put("authorization", String.valueOf(asMember));
        Route r = routes.get(path.toLowerCase());
        if (r == null) {
            throw new IllegalArgumentException("no route " + path);
        }
        synchronized (this) {
            return r.handle(new Request(path, new LinkedHashMap<>(params), headers));
        }
    }

    /** As the call above, with the parameters given as name, value, name, value ... */
    public JsonObject call(String path, long asMember, String... kv) throws Exception {
        Map<String, String> params = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            params.put(kv[i], kv[i + 1]);
        }
        return call(path, asMember, params);
    }

    // ---- replies ----

    public static JsonObject reply(int errcode, Object data) {
        JsonObject o = new JsonObject();
        JsonObject result = new JsonObject();
        result.addProperty("errcode", errcode);
        o.add("result", result);
        if (data instanceof JsonElement) {
            o.add("data", (JsonElement) data);
        } else if (data instanceof String) {
            o.addProperty("data", (String) data);
        } else if (data != null) {
            o.add("data", new Gson().toJsonTree(data));
        }
        return o;
    }

    // ---- the app's ParamEncoder, mirrored (see com.zallatec.xqb.util.codec.ParamEncoder) ----

    private static final byte[] KEY = "zallatec.xqb.param".getBytes(StandardCharsets.UTF_8);

    public static String decode(String text) {
        return new String(xor(Base64.getMimeDecoder().decode(text)), StandardCharsets.UTF_8);
    }

    public static String encode(String text) {
        return Base64.getEncoder().encodeToString(xor(text.getBytes(StandardCharsets.UTF_8)));
    }

    private static byte[] xor(byte[] bytes) {
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) (bytes[i] ^ KEY[i % KEY.length]);
        }
        return bytes;
    }

    /** True when flag is the encoding of the given text (callers may have stripped its line breaks). */
    public static boolean flagMatches(String flag, String text) {
        try {
            return decode(flag).equals(text);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /** A seed file of stubs/host/data, as text. */
    public static String seed(String name) {
        try {
            return new String(Files.readAllBytes(Paths.get("stubs/host/data", name)), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException("seed " + name, e);
        }
    }

    // ---- HTTP ----

    private void serve(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        if (offline) {
            ex.close();
            return;
        }
        byte[] body;
        int status = 200;
        String type = "application/json;charset=utf-8";
        try {
            byte[] file = files.get(path);
            Route r = routes.get(path.toLowerCase());
            if (file != null) {
                body = file;
                type = path.endsWith(".html") ? "text/html;charset=utf-8"
                        : path.endsWith(".js") ? "application/javascript" : "application/octet-stream";
            } else if (r == null) {
                status = 404;
                body = ("{\"error\":\"no route " + path + "\"}").getBytes(StandardCharsets.UTF_8);
            } else {
                Map<String, String> headers = new HashMap<>();
                for (Map.Entry<String, java.util.List<String>> h : ex.getRequestHeaders().entrySet()) {
                    headers.put(h.getKey().toLowerCase(), h.getValue().get(0));
                }
                Request req = new Request(path, parseForm(readAll(ex.getRequestBody())), headers);
                lastRequests.put(path, req);
                JsonObject out;
                // Every route runs under the Backend's own lock, so the four pool threads never
                // run two handlers at once and each reply reflects all earlier ones, unlike a
                // server that answers requests in parallel.
                synchronized (this) {
                    out = r.handle(req);
                }
                body = out.toString().getBytes(StandardCharsets.UTF_8);
                log(path + " " + req.params + " -> " + out);
            }
        } catch (Exception e) {
            status = 500;
            body = ("{\"error\":\"" + e + "\"}").getBytes(StandardCharsets.UTF_8);
            log(path + " failed: " + e);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        // recorded once answered, so a caller waiting for a path knows its reply is out
        calls.add(path);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    static void log(String line) {
        if (!"false".equals(System.getProperty("standin.log"))) {
            System.out.println("[backend] " + line);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static Map<String, String> parseForm(byte[] body) throws IOException {
        Map<String, String> params = new LinkedHashMap<>();
        String s = new String(body, StandardCharsets.UTF_8);
        if (s.isEmpty()) {
            return params;
        }
        for (String pair : s.split("&")) {
            int i = pair.indexOf('=');
            String k = i < 0 ? pair : pair.substring(0, i);
            String v = i < 0 ? "" : pair.substring(i + 1);
            params.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
        }
        return params;
    }
}
