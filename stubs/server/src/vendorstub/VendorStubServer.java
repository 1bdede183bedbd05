/*
 * Stands in for the vendor's endpoints in tests. Otps issued by issueOtp are held only in memory
 * and map to videos read from the data folder. HLS keys are served only to requests carrying the
 * cookie set by the HLS meta call, and posted bodies are kept in memory for tests to read back.
 */
package vendorstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Replacement for the video vendor's servers (meta, HLS meta, media, licence, analytics, reports,
 * usage), which can't be had here. A plain JDK HTTP server on a free port of 127.0.0.1 that serves
 * the videos of its data folder ({@code videos/<id>/meta.json} and {@code videos/<id>/media/}),
 * issues otps for them, and keeps what the SDK and the app send it so that tests can read it.
 * The licence endpoint is HTTPS (the SDK trusts only its bundled certificate) and, as a licence
 * server's replacement without Widevine, always refuses.
 */
public final class VendorStubServer {
    /** The code the licence refusal carries: "secure playback denied by server". */
    public static final int LICENCE_DENIED = 6164;

    private final Path videos;
    private final HttpServer http;
    private final HttpsServer licence;
    private final SecureRandom random = new SecureRandom();
    /** otp -> video id, for the otps this server issued. */
    private final Map<String, String> otps = new ConcurrentHashMap<>();
    /** video id -> the value of the cookie that opens its HLS keys. */
    private final Map<String, String> keyCookies = new ConcurrentHashMap<>();
    private final Map<String, List<String>> analytics = new ConcurrentHashMap<>();
    private final Map<String, List<String>> posts = new ConcurrentHashMap<>();

    private VendorStubServer(Path data) throws Exception {
        videos = data.resolve("videos").toAbsolutePath().normalize();
        InetSocketAddress local = new InetSocketAddress(InetAddress.getLoopbackAddress(), 0);
        http = HttpServer.create(local, 0);
        http.createContext("/api/meta/", this::meta);
        http.createContext("/a/", this::hlsMeta);
        http.createContext("/getData/meta/", this::metaIdLookup);
        http.createContext("/media/", this::media);
        http.createContext("/api/analytics/session", this::analytics);
        for (String path : new String[]{"/api/playback/report", "/api/feedback", "/api/usage"}) {
            http.createContext(path, this::keep);
        }
        http.setExecutor(Executors.newCachedThreadPool());
        licence = HttpsServer.create(local, 0);
        licence.setHttpsConfigurator(new HttpsConfigurator(tls(data.resolve("tls.p12"))));
        licence.createContext("/", this::licence);
        licence.setExecutor(Executors.newCachedThreadPool());
    }

    /** Starts both servers on free ports with the data folder given. */
    public static VendorStubServer start(Path data) throws Exception {
        VendorStubServer server = new VendorStubServer(data);
        server.http.start();
        server.licence.start();
        return server;
    }

    /**
     * Starts the server on the data folder named by {@code vendorstub.data} (the build sets it) and
     * points the SDK's vendor-server setting ({@code aegis.server}) at it.
     */
    public static VendorStubServer startForSdk() throws Exception {
        VendorStubServer server = start(Path.of(System.getProperty("vendorstub.data", "../stubs/server/data")));
        System.setProperty("aegis.server", server.base());
        return server;
    }

    public void stop() {
        http.stop(0);
        licence.stop(0);
    }

    /** The base URL to give the SDK's vendor-server setting. */
    public String base() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public String licenceBase() {
        return "https://127.0.0.1:" + licence.getAddress().getPort();
    }

    /** Issues an otp for the video, as the vendor's API does for a customer's back end: {otp, playbackInfo}. */
    public String[] issueOtp(String videoId) {
        String otp = randomHex(16);
        otps.put(otp, videoId);
        return new String[]{otp, base64(new JSONObject(Map.of("videoId", videoId)).toString())};
    }

    /** The bodies received on a path ({@code /api/feedback}, {@code /api/playback/report}, {@code /api/usage}). */
    public List<String> received(String path) {
        return new ArrayList<>(posts.getOrDefault(path, List.of()));
    }

    /** Every analytics session opened: id -> the documents received for it, the opening one first. */
    public Map<String, List<String>> analyticsSessions() {
        return new HashMap<>(analytics);
    }

    // endpoints

    private void meta(HttpExchange exchange) throws IOException {
        // /api/meta/{videoId} or /api/meta/{videoId}/player/{playerId}
        String[] parts = exchange.getRequestURI().getPath().substring("/api/meta/".length()).split("/");
        if (exchange.getRequestHeaders().getFirst("vdo-sdk") == null) {
            send(exchange, 400, "{\"message\":\"sdk header missing\"}");
            return;
        }
        String meta = readMeta(parts[0]);
        if (meta == null) {
            send(exchange, 404, "{\"message\":\"video not found\"}");
        } else {
            send(exchange, 200, meta);
        }
    }

    private void hlsMeta(HttpExchange exchange) throws IOException {
        Map<String, String> query = query(exchange);
        String videoId = query.get("o") == null ? null : otps.get(query.get("o"));
        if (!"hls".equals(query.get("p"))) {
            send(exchange, 400, base64("{\"message\":\"unknown delivery\"}"));
            return;
        }
        if (videoId == null) {
            send(exchange, 403, base64("{\"message\":\"otp not valid\"}"));
            return;
        }
        try {
            hlsMeta(exchange, videoId, new JSONObject(readMeta(videoId)));
        } catch (JSONException e) {
            send(exchange, 500, base64("{\"message\":\"meta of this video is broken\"}"));
        }
    }

    private void hlsMeta(HttpExchange exchange, String videoId, JSONObject meta) throws IOException, JSONException {
        if (!meta.has("hlse")) {
            send(exchange, 404, base64("{\"message\":\"no hls for this video\"}"));
            return;
        }
        String cookie = keyCookies.computeIfAbsent(videoId, id -> randomHex(16));
        exchange.getResponseHeaders().add("Set-Cookie",
                "hls_" + videoId + "=" + cookie + "; Domain=127.0.0.1; Path=/media/" + videoId + "/");
        JSONObject answer = new JSONObject()
                .put("url", meta.getJSONObject("hlse").getString("url"))
                .put("id", videoId)
                .put("title", meta.getString("title"))
                .put("description", meta.optString("description"))
                .put("duration", meta.getString("duration"));
        if (meta.has("annotations")) {
            // the annotations travel as the text of their JSON array
            answer.put("annotations", meta.getJSONArray("annotations").toString());
        }
        send(exchange, 200, base64(answer.toString()));
    }

    private void metaIdLookup(HttpExchange exchange) throws IOException {
        Map<String, String> query = query(exchange);
        String videoId = query.get("o") == null ? null : otps.get(query.get("o"));
        if (!"m".equals(query.get("p")) || videoId == null) {
            send(exchange, 404, "");
        } else {
            send(exchange, 200, base64("{\"id\":\"" + videoId + "\"}"));
        }
    }

    private void media(HttpExchange exchange) throws IOException {
        // /media/{videoId}/{file}; a query (the DASH auth token) is not needed for clear media
        String rest = exchange.getRequestURI().getPath().substring("/media/".length());
        int slash = rest.indexOf('/');
        Path file = slash < 0 ? null : videos.resolve(rest.substring(0, slash)).resolve("media").resolve(rest.substring(slash + 1)).normalize();
        if (file == null || !file.startsWith(videos) || !Files.isRegularFile(file)) {
            send(exchange, 404, "not found");
            return;
        }
        String videoId = rest.substring(0, slash);
        if (file.getFileName().toString().equals("key")) {
            String cookies = String.valueOf(exchange.getRequestHeaders().get("Cookie"));
            String expected = keyCookies.get(videoId);
            if (expected == null || !cookies.contains("hls_" + videoId + "=" + expected)) {
                send(exchange, 403, "no session for this key");
                return;
            }
        }
        byte[] body = Files.readAllBytes(file);
        exchange.getResponseHeaders().add("Content-Type", contentType(file.toString()));
        exchange.getResponseHeaders().add("Accept-Ranges", "bytes");
        String range = exchange.getRequestHeaders().getFirst("Range");
        Matcher m = range == null ? null : Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(range);
        int status = 200;
        int from = 0;
        int to = body.length - 1;
        if (m != null && m.matches()) {
            from = Integer.parseInt(m.group(1));
            to = m.group(2).isEmpty() ? to : Math.min(to, Integer.parseInt(m.group(2)));
            if (from > to) {
                exchange.getResponseHeaders().add("Content-Range", "bytes */" + body.length);
                send(exchange, 416, "");
                return;
            }
            status = 206;
            exchange.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + to + "/" + body.length);
        }
        byte[] part = java.util.Arrays.copyOfRange(body, from, to + 1);
        exchange.sendResponseHeaders(status, "HEAD".equals(exchange.getRequestMethod()) ? -1 : part.length);
        try (OutputStream out = exchange.getResponseBody()) {
            if (!"HEAD".equals(exchange.getRequestMethod())) {
                out.write(part);
            }
        }
    }

    private void analytics(HttpExchange exchange) throws IOException {
        String body = readBody(exchange);
        String path = exchange.getRequestURI().getPath();
        if ("PUT".equals(exchange.getRequestMethod()) && path.equals("/api/analytics/session")) {
            String id = randomHex(8);
            analytics.put(id, new CopyOnWriteArrayList<>(List.of(body)));
            send(exchange, 200, "{\"session\":\"" + id + "\"}");
        } else if ("POST".equals(exchange.getRequestMethod()) && analytics.containsKey(path.substring(path.lastIndexOf('/') + 1))) {
            analytics.get(path.substring(path.lastIndexOf('/') + 1)).add(body);
            send(exchange, 200, "{}");
        } else {
            send(exchange, 404, "{\"message\":\"no such session\"}");
        }
    }

    private void keep(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            send(exchange, 405, "{\"message\":\"post only\"}");
            return;
        }
        String body = readBody(exchange);
        if (!body.trim().startsWith("{") && !body.trim().startsWith("[")) {
            send(exchange, 400, "{\"message\":\"json expected\"}");
            return;
        }
        posts.computeIfAbsent(exchange.getHttpContext().getPath(), p -> new CopyOnWriteArrayList<>()).add(body);
        send(exchange, 200, "{\"status\":\"ok\"}");
    }

    private void licence(HttpExchange exchange) throws IOException {
        String body = readBody(exchange);
        Matcher token = Pattern.compile("\"token\"\\s*:\\s*\"([^\"]*)\"").matcher(body);
        if (!"POST".equals(exchange.getRequestMethod()) || !token.find()) {
            send(exchange, 400, "{\"message\":\"token missing\"}");
            return;
        }
        try {
            Base64.getMimeDecoder().decode(token.group(1).replace('-', '+').replace('_', '/'));
        } catch (IllegalArgumentException e) {
            send(exchange, 400, "{\"message\":\"token not readable\"}");
            return;
        }
        // A licence server answers a valid request with a licence; here, every request whose token
        // decodes is recorded under /wv, where received("/wv") can read it, and is then refused.
        posts.computeIfAbsent("/wv", p -> new CopyOnWriteArrayList<>()).add(body);
        send(exchange, 403, "{\"code\":" + LICENCE_DENIED + ",\"message\":\"no licence can be issued here\"}");
    }

    // helpers

    /** The video's meta with its placeholders filled, or null for an unknown video. */
    private String readMeta(String videoId) throws IOException {
        Path file = videos.resolve(videoId).resolve("meta.json").normalize();
        if (!file.startsWith(videos) || !Files.isRegularFile(file)) {
            return null;
        }
        return Files.readString(file).replace("${base}", base()).replace("${licence}", licenceBase());
    }

    private String randomHex(int bytes) {
        byte[] value = new byte[bytes];
        random.nextBytes(value);
        StringBuilder hex = new StringBuilder();
        for (byte b : value) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private static String base64(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    private static String contentType(String name) {
        if (name.endsWith(".m3u8")) {
            return "application/vnd.apple.mpegurl";
        } else if (name.endsWith(".mpd")) {
            return "application/dash+xml";
        } else if (name.endsWith(".vtt")) {
            return "text/vtt";
        } else if (name.endsWith(".png")) {
            return "image/png";
        } else if (name.endsWith(".ts")) {
            return "video/mp2t";
        } else if (name.endsWith(".m4s")) {
            return "video/iso.segment";
        }
        return "application/octet-stream";
    }

    private static String readBody(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        if (!exchange.getResponseHeaders().containsKey("Content-Type")) {
            exchange.getResponseHeaders().add("Content-Type", body.startsWith("{") ? "application/json" : "text/plain");
        }
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static SSLContext tls(Path keyStore) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keyStore)) {
            store.load(in, "KEYSTORE_PASSWORD".toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, "KEYSTORE_PASSWORD".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }
}
