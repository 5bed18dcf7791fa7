// Stand-in (tests and local runs only): a small working replacement of the SDK's backend, which
// cannot be had here. One loopback port serves plain HTTP and TLS (told apart by the first byte and
// passed on to an inner HTTP or HTTPS server; the certificate comes from BackendTls), so every host setting of the SDK (dma_api_server_host,
// dma_cdn_server_host, dma_ga_server_host, dma_end_call_ivr_server_host) can be "127.0.0.1:<port>".
// It answers the endpoints the SDK calls from BackendData (backend/data.json) and records every
// request. Start on its own: mvn -B -q test-compile exec:java@backend [-Dbackend.port=8443];
// in tests: BackendServer.start(0), then host(), requests(path), sentSms(), handle(path, handler).
package stubs.backend;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class BackendServer implements Closeable {

    /** One request as it arrived. Header names are lower case. */
    public static final class Recorded {
        public final String scheme, method, path, query, body;
        public final Map<String, String> headers;
        public final byte[] bytes;

        Recorded(String scheme, String method, String path, String query, Map<String, String> headers, byte[] bytes) {
            this.scheme = scheme;
            this.method = method;
            this.path = path;
            this.query = query;
            this.headers = headers;
            this.bytes = bytes;
            this.body = new String(bytes, StandardCharsets.UTF_8);
        }

        public String header(String name) {
            return headers.get(name.toLowerCase(Locale.ROOT));
        }

        public JSONObject toJson() throws JSONException {
            return new JSONObject().put("scheme", scheme).put("method", method).put("path", path)
                    .put("query", query == null ? JSONObject.NULL : query).put("headers", new JSONObject(headers)).put("body", body);
        }
    }

    /** What a handler gets: the request, and the scheme://host it was sent to. */
    public interface Handler {
        void handle(Exchange exchange) throws Exception;
    }

    public final class Exchange {
        public final Recorded request;
        public final String base;
        public final Map<String, String> params;
        final HttpExchange http;

        Exchange(Recorded request, String base, HttpExchange http) {
            this.request = request;
            this.base = base;
            this.http = http;
            this.params = parseQuery(request.query);
        }

        public void send(int code, String contentType, byte[] body) throws IOException {
            if (contentType != null) http.getResponseHeaders().set("Content-Type", contentType);
            if (body == null || code == 304 || code == 204) {
                http.sendResponseHeaders(code, -1);
            } else {
                http.sendResponseHeaders(code, body.length);
                try (OutputStream out = http.getResponseBody()) {
                    out.write(body);
                }
            }
        }

        public void json(int code, Object json) throws IOException {
            send(code, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
        }

        public void setHeader(String name, String value) {
            http.getResponseHeaders().set(name, value);
        }
    }

    public final BackendData data;
    private final HttpServer plainInner;
    private final HttpsServer tlsInner;
    private final ServerSocket front;
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "backend-stand-in");
        t.setDaemon(true);
        return t;
    });
    private final Set<Socket> open = ConcurrentHashMap.newKeySet();
    private final Map<String, Handler> handlers = new ConcurrentHashMap<>();
    private final List<Recorded> recorded = new CopyOnWriteArrayList<>();
    /** generic store: path -> JSON bodies posted to it, oldest first */
    private final Map<String, List<String>> posted = new ConcurrentHashMap<>();
    /** SMS the server "sent": {phone, code} */
    private final List<String[]> sms = new CopyOnWriteArrayList<>();
    private final Map<String, String[]> otpSessions = new ConcurrentHashMap<>();
    private final Map<String, String> pushSubscriptions = new ConcurrentHashMap<>();
    private final Map<String, String> userData = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private volatile boolean closed;

    private BackendServer(int port, BackendData data) throws IOException {
        this.data = data;
        InetAddress loopback = InetAddress.getLoopbackAddress();
        plainInner = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        tlsInner = HttpsServer.create(new InetSocketAddress(loopback, 0), 0);
        tlsInner.setHttpsConfigurator(new HttpsConfigurator(BackendTls.serverContext()));
        plainInner.createContext("/", ex -> dispatch("http", ex));
        tlsInner.createContext("/", ex -> dispatch("https", ex));
        plainInner.setExecutor(pool);
        tlsInner.setExecutor(pool);
        plainInner.start();
        tlsInner.start();
        front = new ServerSocket(port, 50, loopback);
        registerEndpoints();
        pool.execute(this::acceptLoop);
    }

    public static BackendServer start(int port) throws IOException {
        return new BackendServer(port, BackendData.load());
    }

    public int port() {
        return front.getLocalPort();
    }

    /** The value for the SDK's host settings: 127.0.0.1:port */
    public String host() {
        return "127.0.0.1:" + port();
    }

    public String url(String scheme, String path) {
        return scheme + "://" + host() + path;
    }

    /** Adds or replaces the handler of one exact path. */
    public void handle(String path, Handler handler) {
        handlers.put(path, handler);
    }

    public List<Recorded> requests() {
        return new ArrayList<>(recorded);
    }

    public List<Recorded> requests(String path) {
        List<Recorded> list = new ArrayList<>();
        for (Recorded r : recorded) if (r.path.equals(path)) list.add(r);
        return list;
    }

    /** JSON bodies posted to a path that has no handler of its own, oldest first. */
    public List<String> posted(String path) {
        List<String> list = posted.get(path);
        return list == null ? Collections.emptyList() : new ArrayList<>(list);
    }

    /** The verification SMS the server sent: {phone, code}, oldest first. */
    public List<String[]> sentSms() {
        return new ArrayList<>(sms);
    }

    /** Analytics hits received by /collect and /batch, one payload line each, oldest first. */
    public List<String> hits() {
        List<String> list = new ArrayList<>();
        for (Recorded r : recorded) {
            if (r.path.equals("/collect") || r.path.equals("/batch")) {
                for (String line : r.body.split("\n")) if (!line.isEmpty()) list.add(line);
            }
        }
        return list;
    }

    // ---------------------------------------------------------------- transport

    private void acceptLoop() {
        while (!closed) {
            try {
                Socket s = front.accept();
                pool.execute(() -> connect(s));
            } catch (IOException e) {
                if (!closed) e.printStackTrace();
            }
        }
    }

    /** First byte 0x16 (a TLS handshake record) goes to the inner HTTPS server, anything else to the HTTP one. */
    private void connect(Socket client) {
        Socket upstream = null;
        open.add(client);
        try {
            InputStream in = client.getInputStream();
            int first = in.read();
            if (first < 0) return;
            upstream = new Socket(InetAddress.getLoopbackAddress(), (first == 0x16 ? tlsInner : plainInner).getAddress().getPort());
            open.add(upstream);
            upstream.getOutputStream().write(first);
            final Socket to = upstream;
            pool.execute(() -> pipe(client, to));
            pipe(upstream, client);
        } catch (IOException ignored) {
            // the client went away
        } finally {
            closeQuietly(client);
            closeQuietly(upstream);
        }
    }

    private void pipe(Socket from, Socket to) {
        byte[] buf = new byte[8192];
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            int n;
            while ((n = in.read(buf)) >= 0) {
                out.write(buf, 0, n);
                out.flush();
            }
        } catch (IOException ignored) {
        } finally {
            closeQuietly(from);
            closeQuietly(to);
        }
    }

    private void closeQuietly(Socket s) {
        if (s == null) return;
        open.remove(s);
        try {
            s.close();
        } catch (IOException ignored) {
        }
    }

    @Override
    public void close() {
        closed = true;
        try {
            front.close();
        } catch (IOException ignored) {
        }
        for (Socket s : open) closeQuietly(s);
        plainInner.stop(0);
        tlsInner.stop(0);
        pool.shutdownNow();
    }

    private void dispatch(String scheme, HttpExchange http) throws IOException {
        try {
            byte[] bytes = http.getRequestBody().readAllBytes();
            Map<String, String> headers = new LinkedHashMap<>();
            for (Map.Entry<String, List<String>> h : http.getRequestHeaders().entrySet()) {
                headers.put(h.getKey().toLowerCase(Locale.ROOT), String.join(",", h.getValue()));
            }
            Recorded r = new Recorded(scheme, http.getRequestMethod(), http.getRequestURI().getRawPath(),
                    http.getRequestURI().getRawQuery(), headers, bytes);
            recorded.add(r);
            String hostHeader = headers.get("host");
            Exchange ex = new Exchange(r, scheme + "://" + (hostHeader != null ? hostHeader : host()), http);
            Handler handler = handlers.get(r.path);
            if (handler == null && r.path.startsWith("/assets/")) handler = this::asset;
            if (handler == null) handler = this::generic;
            handler.handle(ex);
        } catch (Exception e) {
            e.printStackTrace();
            byte[] msg = ("stand-in error: " + e).getBytes(StandardCharsets.UTF_8);
            try {
                http.sendResponseHeaders(500, msg.length);
                http.getResponseBody().write(msg);
            } catch (IOException ignored) {
            }
        } finally {
            http.close();
        }
    }

    static Map<String, String> parseQuery(String raw) {
        Map<String, String> map = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return map;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return map;
    }

    // ---------------------------------------------------------------- endpoints

    private JSONObject profilesAnswer(List<String> keys, String base) throws JSONException {
        JSONArray list = new JSONArray();
        for (String key : keys) list.put(data.profile(key, base));
        return new JSONObject().put("profiles", list).put("version", data.version).put("bloomer", data.bloomerVersion);
    }

    private void registerEndpoints() {
        // lookup by sha256 of the number, or by profile key
        handle("/phone.check", ex -> {
            String key = data.lookup(ex.params.get("profile"));
            ex.json(200, profilesAnswer(key == null ? Collections.emptyList() : Collections.singletonList(key), ex.base));
        });
        // {"sync-since", "query":[{"name","sync"}], "me"} -> profiles newer than asked for
        handle("/phone.address2", ex -> {
            JSONObject body = new JSONObject(ex.request.body.isEmpty() ? "{}" : ex.request.body);
            JSONArray query = body.optJSONArray("query");
            List<String> keys = new ArrayList<>();
            if (query == null || query.length() == 0) {
                long since = body.optLong("sync-since", 0);
                if (since < data.version) keys.addAll(data.profiles.keySet());
            } else {
                for (int i = 0; i < query.length(); i++) {
                    JSONObject q = query.getJSONObject(i);
                    JSONObject p = data.profiles.get(q.optString("name"));
                    if (p != null && p.optLong("version") > q.optLong("sync", 0)) keys.add(q.optString("name"));
                }
            }
            ex.json(200, profilesAnswer(keys, ex.base));
        });
        // CDN list with ETag / If-None-Match; full=true marks every profile for preload; the SDK
        // fetches each profile from "u" (always https, as the SDK calls the CDN host)
        handle("/phone.address3", ex -> {
            boolean full = "true".equals(ex.params.get("full"));
            JSONArray list = new JSONArray();
            for (Map.Entry<String, JSONObject> e : data.profiles.entrySet()) {
                list.put(new JSONObject()
                        .put("n", e.getKey())
                        .put("v", e.getValue().optLong("version"))
                        .put("u", ex.base.replaceFirst("^http:", "https:") + "/phone.profile?profile=" + e.getKey())
                        .put("a", full ? 1 : data.preload.get(e.getKey())));
            }
            byte[] body = new JSONObject().put("version", data.version).put("bloomer", data.bloomerVersion)
                    .put("profiles", list).toString().getBytes(StandardCharsets.UTF_8);
            String etag = "\"" + BackendData.sha256(new String(body, StandardCharsets.UTF_8), true).substring(0, 32) + "\"";
            ex.setHeader("ETag", etag);
            if (etag.equals(ex.request.header("if-none-match"))) {
                ex.send(304, null, null);
            } else {
                ex.send(200, "application/json; charset=utf-8", body);
            }
        });
        // one profile of the CDN list, and the shared profile link
        Handler oneProfile = ex -> {
            JSONObject p = data.profile(String.valueOf(ex.params.get("profile")), ex.base);
            if (p == null) ex.json(404, new JSONObject().put("error", "unknown profile"));
            else ex.json(200, new JSONObject().put("profile", p));
        };
        handle("/phone.profile", oneProfile);
        handle("/profile", oneProfile);
        // bloom filter, binary (gzip'd Java serialization) or JSON
        handle("/phone.bloom", ex -> {
            if ("json".equals(ex.params.get("format"))) ex.json(200, data.bloomJson());
            else ex.send(200, "application/octet-stream", data.bloomBinary());
        });
        // analytics, one hit per line; /batch takes at most 20
        handle("/collect", ex -> {
            if (!"POST".equals(ex.request.method) || ex.request.body.trim().isEmpty() || ex.request.body.trim().contains("\n")) {
                ex.send(400, "text/plain", "one hit per /collect".getBytes(StandardCharsets.UTF_8));
            } else {
                ex.send(200, "text/plain", new byte[0]);
            }
        });
        handle("/batch", ex -> {
            int lines = 0;
            for (String line : ex.request.body.split("\n")) if (!line.isEmpty()) lines++;
            if (!"POST".equals(ex.request.method) || lines == 0 || lines > 20) {
                ex.send(400, "text/plain", "1-20 hits per /batch".getBytes(StandardCharsets.UTF_8));
            } else {
                ex.send(200, "text/plain", new byte[0]);
            }
        });
        // SMS verification
        handle("/frontier-api/verifySMS/otp", ex -> {
            JSONObject body = new JSONObject(ex.request.body.isEmpty() ? "{}" : ex.request.body);
            String phone = body.optString("phone", "");
            if (phone.isEmpty()) {
                ex.json(200, new JSONObject().put("status", "ERROR").put("code", 400).put("message", "phone missing"));
                return;
            }
            String code = String.format(Locale.ROOT, "%04d", random.nextInt(10000));
            String session = UUID.randomUUID().toString();
            otpSessions.put(session, new String[] {phone, code});
            sms.add(new String[] {phone, code});
            ex.json(200, new JSONObject().put("status", "SUCCESS").put("sessionKey", session));
        });
        handle("/frontier-api/verifySMS/confirmOtp", ex -> {
            JSONObject body = new JSONObject(ex.request.body.isEmpty() ? "{}" : ex.request.body);
            String[] session = otpSessions.get(body.optString("sessionKey", ""));
            if (session == null) {
                ex.json(200, new JSONObject().put("status", "ERROR").put("code", "404").put("message", "unknown session"));
            } else if (!session[1].equals(body.optString("code"))) {
                ex.json(200, new JSONObject().put("status", "ERROR").put("code", "401").put("message", "wrong code"));
            } else {
                otpSessions.remove(body.optString("sessionKey"));
                ex.json(200, new JSONObject().put("status", "SUCCESS").put("token", UUID.randomUUID().toString()).put("phone", session[0]));
            }
        });
        // push subscription (stored by token; read back with GET ?userId=)
        handle("/frontier-api/pushes/firebase/subscribe", ex -> {
            if ("GET".equals(ex.request.method)) {
                String s = pushSubscriptions.get(String.valueOf(ex.params.get("userId")));
                if (s == null) ex.json(404, new JSONObject().put("error", "not subscribed"));
                else ex.json(200, new JSONObject(s));
                return;
            }
            JSONObject body = new JSONObject(ex.request.body.isEmpty() ? "{}" : ex.request.body);
            String token = body.optString("userId", "");
            if (token.isEmpty()) {
                ex.json(400, new JSONObject().put("status", "ERROR").put("message", "userId missing"));
                return;
            }
            pushSubscriptions.put(token, body.toString());
            ex.json(200, new JSONObject().put("status", "SUCCESS"));
        });
        // user data (UserDataManager): stored by device key; GET ?device= reads it back
        handle("/phone.userdata", ex -> {
            if ("GET".equals(ex.request.method)) {
                String s = userData.get(String.valueOf(ex.params.get("device")));
                if (s == null) ex.json(404, new JSONObject().put("error", "no user data"));
                else ex.json(200, new JSONObject(s));
                return;
            }
            JSONObject body = new JSONObject(ex.request.body.isEmpty() ? "{}" : ex.request.body);
            if (body.optString("device", "").isEmpty()) {
                ex.json(400, new JSONObject().put("status", "ERROR").put("message", "device missing"));
                return;
            }
            userData.put(body.getString("device"), body.toString());
            ex.json(200, new JSONObject().put("status", "SUCCESS"));
        });
        // SDK configuration (ConfigurationDataManager) and well-known data (WellknownManager), asked
        // for with {"device","package"}
        handle("/phone.configuration", ex -> ex.json(200, BackendData.withBase(data.configuration, ex.base)));
        handle("/phone.wellknown", ex -> ex.json(200, BackendData.withBase(data.wellknown, ex.base)));
        // end of an IVR call
        handle("/integration/endCall", ex -> {
            JSONObject body = new JSONObject(ex.request.body.isEmpty() ? "{}" : ex.request.body);
            if (!body.has("serviceName") && !body.has("callerId")) {
                ex.json(400, new JSONObject().put("status", "ERROR").put("message", "serviceName/callerId missing"));
            } else {
                ex.json(200, new JSONObject().put("status", "SUCCESS"));
            }
        });
        // the recorded requests, for runs outside tests: GET /_backend/requests[?path=...]
        handle("/_backend/requests", ex -> {
            String path = ex.params.get("path");
            JSONArray list = new JSONArray();
            for (Recorded r : path == null ? requests() : requests(path)) {
                if (!r.path.startsWith("/_backend/")) list.put(r.toJson());
            }
            ex.json(200, list);
        });
        handle("/_backend/sms", ex -> {
            JSONArray list = new JSONArray();
            for (String[] s : sms) list.put(new JSONObject().put("phone", s[0]).put("code", s[1]));
            ex.json(200, list);
        });
    }

    /** The profile pages /assets/lucy/*.html?profile=, other /assets/ files from backend/assets/. */
    private void asset(Exchange ex) throws Exception {
        String path = ex.request.path;
        if (path.startsWith("/assets/lucy/") && path.endsWith(".html")) {
            JSONObject p = data.profile(String.valueOf(ex.params.get("profile")), ex.base);
            if (p == null) {
                ex.send(404, "text/html; charset=utf-8", "<html><body>unknown profile</body></html>".getBytes(StandardCharsets.UTF_8));
                return;
            }
            StringBuilder html = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>")
                    .append(escape(p.optString("name"))).append("</title></head><body><h1>")
                    .append(escape(p.optString("name"))).append("</h1><ul>");
            JSONArray phones = p.optJSONArray("phones");
            for (int i = 0; phones != null && i < phones.length(); i++) {
                JSONObject e = phones.getJSONObject(i);
                html.append("<li>").append(escape(e.optString("name"))).append(": ").append(escape(e.optString("phone"))).append("</li>");
            }
            html.append("</ul></body></html>");
            ex.send(200, "text/html; charset=utf-8", html.toString().getBytes(StandardCharsets.UTF_8));
            return;
        }
        try (InputStream in = BackendServer.class.getResourceAsStream("/backend" + path)) {
            if (in == null || path.contains("..")) {
                ex.send(404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                return;
            }
            String type = path.endsWith(".html") ? "text/html; charset=utf-8" : path.endsWith(".png") ? "image/png"
                    : path.endsWith(".js") ? "application/javascript" : path.endsWith(".css") ? "text/css" : "application/octet-stream";
            ex.send(200, type, in.readAllBytes());
        }
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** Any other path: a POSTed JSON body is recorded under its path and the latest one is read back by GET. */
    private void generic(Exchange ex) throws Exception {
        String path = ex.request.path;
        if ("POST".equals(ex.request.method) || "PUT".equals(ex.request.method)) {
            String body = ex.request.body.trim();
            try {
                Object json = body.startsWith("[") ? new JSONArray(body) : new JSONObject(body.isEmpty() ? "{}" : body);
                posted.computeIfAbsent(path, k -> new CopyOnWriteArrayList<>()).add(json.toString());
                ex.json(200, new JSONObject().put("status", "SUCCESS"));
            } catch (JSONException e) {
                ex.json(400, new JSONObject().put("status", "ERROR").put("message", "body is not JSON"));
            }
        } else {
            List<String> list = posted.get(path);
            if (list == null || list.isEmpty()) ex.json(404, new JSONObject().put("error", "nothing posted to " + path));
            else ex.send(200, "application/json; charset=utf-8", list.get(list.size() - 1).getBytes(StandardCharsets.UTF_8));
        }
    }

    // ---------------------------------------------------------------- on its own

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(System.getProperty("backend.port", args.length > 0 ? args[0] : "8443"));
        BackendServer server = start(port);
        System.out.println("backend stand-in on " + server.host() + " (http and https)");
        System.out.println("host settings: dma_api_server_host, dma_cdn_server_host, dma_ga_server_host, dma_end_call_ivr_server_host = " + server.host());
        System.out.println("trust: -Djavax.net.ssl.trustStore=" + BackendTls.trustStoreFile().getAbsolutePath()
                + " -Djavax.net.ssl.trustStoreType=PKCS12 -Djavax.net.ssl.trustStorePassword=" + BackendTls.TRUST_STORE_PASSWORD);
        System.out.println("recorded requests: GET " + server.url("http", "/_backend/requests"));
        Thread.currentThread().join();
    }
}
