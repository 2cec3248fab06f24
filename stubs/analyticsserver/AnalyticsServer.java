/*
 * Stand-in for the analytics server, which cannot be had here: an HTTPS server on this machine
 * that serves what the SDK calls (v3/device, v3/device/{id}, v3/session, v3/session/{id},
 * v3/session/{id}/close, v3/event). It un-gzips and parses each body, answers 401 without the
 * application key and signature headers and 400 for a body it cannot read (one not gzipped too), keeps devices, sessions
 * and events by id, and prints what it stored. A hosts file points the SDK's hosts at it.
 */
package analyticsserver;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class AnalyticsServer implements AutoCloseable {

    private static final Pattern PATH = Pattern.compile("/v3/(device|session|event)(?:/([^/]+))?(/close)?");

    private final HttpsServer server;
    private final Map<String, JsonObject> devices = new LinkedHashMap<>();
    private final Map<String, JsonObject> sessions = new LinkedHashMap<>();
    private final Map<String, JsonObject> events = new LinkedHashMap<>();
    private final List<String> requests = new ArrayList<>();

    /**
     * Serves on 127.0.0.1:port with the key in the keystore file (the build makes target/server.jks).
     */
    public AnalyticsServer(int port, String keystorePath, String password) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(keystorePath)) {
            keyStore.load(in, password.toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
        server.start();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String method = exchange.getRequestMethod();
            Matcher path = PATH.matcher(exchange.getRequestURI().getPath());
            if (!path.matches()) {
                answer(exchange, 404, "{\"error\":\"not found\"}");
                return;
            }
            if (exchange.getRequestHeaders().getFirst("X-fstr-application-key") == null
                    || exchange.getRequestHeaders().getFirst("X-fstr-signature") == null) {
                answer(exchange, 401, "{\"error\":\"unsigned\"}");
                return;
            }
            JsonObject body;
            try {
                byte[] json = new GZIPInputStream(exchange.getRequestBody()).readAllBytes();
                body = JsonParser.parseString(new String(json, StandardCharsets.UTF_8)).getAsJsonObject();
            } catch (Exception e) {
                answer(exchange, 400, "{\"error\":\"unreadable body\"}");
                return;
            }
            String resource = path.group(1);
            String id = path.group(2);
            boolean close = path.group(3) != null;
            int status = store(method, resource, id, close, body);
            answer(exchange, status, status < 300 ? "{}" : "{\"error\":\"bad request\"}");
        }
    }

    private synchronized int store(String method, String resource, String id, boolean close, JsonObject body) {
        String stored;
        if (resource.equals("event") && method.equals("POST") && id == null && body.has("events")) {
            for (var event : body.getAsJsonArray("events")) {
                JsonObject tracked = event.getAsJsonObject().deepCopy();
                tracked.add("deviceId", body.get("deviceId"));
                tracked.add("sessionId", body.get("sessionId"));
                events.put(tracked.get("eventId").getAsString(), tracked);
            }
            stored = body.getAsJsonArray("events").size() + " event(s)";
        } else if (resource.equals("device") && method.equals("POST") && id == null && body.has("deviceId")) {
            devices.put(body.get("deviceId").getAsString(), body);
            stored = "device " + body.get("deviceId").getAsString();
        } else if (resource.equals("device") && method.equals("PUT") && id != null) {
            merge(devices, id, body);
            stored = "device update " + id;
        } else if (resource.equals("session") && method.equals("POST") && id == null && body.has("id")) {
            sessions.put(body.get("id").getAsString(), body);
            stored = "session " + body.get("id").getAsString();
        } else if (resource.equals("session") && id != null && (close ? method.equals("POST") : method.equals("PUT"))) {
            merge(sessions, id, body);
            if (close) {
                sessions.get(id).addProperty("closed", true);
            }
            stored = (close ? "session close " : "session update ") + id;
        } else {
            return 400;
        }
        String line = method + " /v3/" + resource + (id == null ? "" : "/" + id) + (close ? "/close" : "") + " -> " + stored + ": " + body;
        requests.add(line);
        System.out.println("[analytics server] " + line);
        return method.equals("POST") && !close ? 201 : 200;
    }

    private static void merge(Map<String, JsonObject> records, String id, JsonObject body) {
        JsonObject record = records.computeIfAbsent(id, key -> new JsonObject());
        body.entrySet().forEach(entry -> record.add(entry.getKey(), entry.getValue()));
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public synchronized Map<String, JsonObject> devices() {
        return new LinkedHashMap<>(devices);
    }

    public synchronized Map<String, JsonObject> sessions() {
        return new LinkedHashMap<>(sessions);
    }

    public synchronized Map<String, JsonObject> events() {
        return new LinkedHashMap<>(events);
    }

    /**
     * One line for each request stored, in order.
     */
    public synchronized List<String> requests() {
        return new ArrayList<>(requests);
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
