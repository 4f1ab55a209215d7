// Stand-in for the library's REST back end (installations, device token, deferred deep link),
// for tests and examples. Loopback only, JDK HTTP server, JSON via org.json.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class RestBackend {

    private final int requestedPort;
    private final String brokerHost;
    private final int brokerPort;
    private final Map<String, JSONObject> installations = new ConcurrentHashMap<>();
    private volatile String deepLink;
    private HttpServer server;
    private ExecutorService executor;

    public RestBackend(int port, String brokerHost, int brokerPort) {
        this.requestedPort = port;
        this.brokerHost = brokerHost;
        this.brokerPort = brokerPort;
    }

    /** Binds to 127.0.0.1 on the given port (0 picks a free one). */
    public synchronized void start() {
        if (server != null)
            throw new IllegalStateException("already started");
        try {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), requestedPort), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "RestBackend");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    public synchronized void stop() {
        if (server == null)
            return;
        server.stop(0);
        executor.shutdownNow();
        server = null;
        executor = null;
    }

    /** The bound port once started, else the port given to the constructor. */
    public synchronized int port() {
        return server != null ? server.getAddress().getPort() : requestedPort;
    }

    /** What GET /deferredDeepLink answers; null gives a JSON null. */
    public void setDeepLink(String deepLink) {
        this.deepLink = deepLink;
    }

    /** A copy of the stored installation, or null. */
    public JSONObject installation(String id) {
        JSONObject stored = id == null ? null : installations.get(id);
        return stored == null ? null : copy(stored);
    }

    public int installationCount() {
        return installations.size();
    }

    // ------------------------------------------------------------------

    private void handle(HttpExchange ex) throws IOException {
        try {
            byte[] raw = readAll(ex.getRequestBody());
            String body = new String(raw, StandardCharsets.UTF_8);
            String method = ex.getRequestMethod();
            String path = ex.getRequestURI().getPath().replaceAll("/{2,}", "/");
            if (path.length() > 1 && path.endsWith("/"))
                path = path.substring(0, path.length() - 1);

            if ("POST".equals(method) && "/installations".equals(path))
                createOrUpdate(ex, body);
            else if ("POST".equals(method) && "/installations/updateDeviceToken".equals(path))
                updateDeviceToken(ex, body);
            else if ("GET".equals(method) && "/deferredDeepLink".equals(path))
                deferredDeepLink(ex);
            else
                error(ex, 404, "not found: " + method + " " + path);
        } catch (JSONException e) {
            error(ex, 400, "bad JSON: " + e.getMessage());
        } catch (RuntimeException e) {
            error(ex, 500, String.valueOf(e));
        } finally {
            ex.close();
        }
    }

    private void createOrUpdate(HttpExchange ex, String body) throws IOException, JSONException {
        JSONObject req = new JSONObject(body);
        String userId = str(req, "userId");
        String appId = str(req, "appId");
        if (userId == null || userId.isEmpty() || appId == null || appId.isEmpty()) {
            error(ex, 400, "userId and appId are required");
            return;
        }
        String givenId = str(req, "id");
        String id = givenId != null && installations.containsKey(givenId) ? givenId : UUID.randomUUID().toString();

        installations.compute(id, (k, old) -> {
            try {
                JSONObject merged = old == null ? new JSONObject() : copy(old);
                for (Iterator<String> it = req.keys(); it.hasNext(); ) {
                    String key = it.next();
                    merged.put(key, req.get(key));
                }
                merged.put("id", k);
                return merged;
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        });

        JSONObject res = new JSONObject();
        res.put("id", id);
        res.put("userId", userId);
        res.put("appId", appId);
        res.put("host", brokerHost == null ? JSONObject.NULL : brokerHost);
        res.put("port", String.valueOf(brokerPort));
        res.put("username", "");
        res.put("password", "");
        res.put("useSecure", false);
        send(ex, 200, res);
    }

    private void updateDeviceToken(HttpExchange ex, String body) throws IOException, JSONException {
        JSONObject req = new JSONObject(body);
        String id = str(req, "id");
        Object token = req.has("deviceToken") ? req.get("deviceToken") : JSONObject.NULL;
        JSONObject updated = id == null ? null : installations.computeIfPresent(id, (k, old) -> {
            try {
                JSONObject c = copy(old);
                c.put("deviceToken", token);
                return c;
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        });
        if (updated == null) {
            error(ex, 404, "unknown installation: " + id);
            return;
        }
        JSONObject res = new JSONObject();
        res.put("id", id);
        res.put("deviceToken", token);
        send(ex, 200, res);
    }

    private void deferredDeepLink(HttpExchange ex) throws IOException, JSONException {
        String id = queryParam(ex.getRequestURI().getRawQuery(), "installationId");
        if (id == null || !installations.containsKey(id)) {
            error(ex, 404, "unknown installation: " + id);
            return;
        }
        String link = deepLink;
        JSONObject res = new JSONObject();
        res.put("deepLink", link == null ? JSONObject.NULL : link);
        send(ex, 200, res);
    }

    // ------------------------------------------------------------------

    private static String str(JSONObject o, String key) {
        if (!o.has(key) || o.isNull(key))
            return null;
        return String.valueOf(o.opt(key));
    }

    private static JSONObject copy(JSONObject o) {
        try {
            return new JSONObject(o.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String queryParam(String rawQuery, String name) {
        if (rawQuery == null)
            return null;
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            if (k.equals(name))
                return eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
        }
        return null;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0)
            out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static void error(HttpExchange ex, int code, String message) throws IOException {
        JSONObject o = new JSONObject();
        try {
            o.put("error", message == null ? "error" : message);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        send(ex, code, o);
    }

    private static void send(HttpExchange ex, int code, JSONObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }
}
