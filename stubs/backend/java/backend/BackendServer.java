/*
 * A stand-in for the app's backend and for Facebook Graph's "me", for tests and local runs. It is
 * NOT the real service: it answers the calls the app's tasks make (see the README's section on
 * stubs/) from its own data file plus what the calls change in memory, on 127.0.0.1 ports 80
 * (http) and 443 (https, self-signed certificate from make-certs.sh). The JVM running the app
 * maps the backend's host names to 127.0.0.1 with -Djdk.net.hosts.file=stubs/backend/hosts.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class BackendServer {
    private static final char[] PASSWORD = "changeit".toCharArray();
    private static final Map<String, byte[]> PNGS = new ConcurrentHashMap<>();
    /** The list calls whose callers read "nothing found" as an answer that is not 200. */
    private static final Set<String> EMPTY_IS_NOT_FOUND = Set.of("rest/recommend", "rest_search/nearby_category",
            "rest_search/place", "rest_search/place_location", "rest/tag_area", "rest_search/explore");
    private static Backend backend;
    private static boolean started;

    private BackendServer() {
    }

    /** Starts the http and https servers once per JVM; later calls do nothing. */
    public static synchronized void startOnce() {
        if (started) return;
        String data = System.getProperty("backend.data", "stubs/backend/data.json");
        String keystore = System.getProperty("backend.keystore", "target/backend/server.p12");
        try {
            backend = new Backend(Json.parse(new String(Files.readAllBytes(Paths.get(data)), StandardCharsets.UTF_8)));
            SSLContext ssl = sslContext(keystore);
            // Threads inherit daemon status from the thread that creates them, so the servers are
            // created on a daemon thread: their dispatcher threads then let a test JVM exit.
            Exception[] failure = new Exception[1];
            Thread starter = new Thread(() -> {
                try {
                    ExecutorService pool = Executors.newCachedThreadPool(r -> {
                        Thread t = new Thread(r, "backend-stand-in");
                        t.setDaemon(true);
                        return t;
                    });
                    HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
                    HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
                    https.setHttpsConfigurator(new HttpsConfigurator(ssl));
                    for (HttpServer s : new HttpServer[] {http, https}) {
                        s.createContext("/", BackendServer::handle);
                        s.setExecutor(pool);
                        s.start();
                    }
                } catch (Exception e) {
                    failure[0] = e;
                }
            });
            starter.setDaemon(true);
            starter.start();
            starter.join();
            if (failure[0] != null) throw failure[0];
        } catch (Exception e) {
            throw new IllegalStateException("backend stand-in could not start (data " + data + ", key store " + keystore + "): " + e, e);
        }
        started = true;
    }

    public static void main(String[] args) throws InterruptedException {
        startOnce();
        System.out.println("backend stand-in listening on http://127.0.0.1:80 and https://127.0.0.1:443");
        new CountDownLatch(1).await();
    }

    /** The kept data-inaccuracy reports, oldest first (a copy). */
    public static synchronized List<Map<String, String>> reports() {
        if (backend == null) return new ArrayList<>();
        synchronized (backend) {
            return new ArrayList<>(backend.reports);
        }
    }

    /** The last login_check fields per fb_id (a copy). */
    public static synchronized Map<String, Map<String, String>> logins() {
        if (backend == null) return new LinkedHashMap<>();
        synchronized (backend) {
            return new LinkedHashMap<>(backend.logins);
        }
    }

    private static SSLContext sslContext(String keystore) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            ks.load(in, PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        return ssl;
    }

    private static void handle(HttpExchange ex) throws IOException {
        try {
            String host = ex.getRequestHeaders().getFirst("Host");
            host = host == null ? "" : host.replaceFirst(":\\d+$", "").toLowerCase();
            String path = ex.getRequestURI().getRawPath();
            if (host.equals("graph.facebook.com")) graph(ex, path);
            else if (host.equals("maps.google.com")) png(ex, "map");
            else backend(ex, path);
        } catch (IllegalArgumentException e) {
            json(ex, 400, Backend.row("error", e.getMessage()));
        } catch (Exception e) {
            json(ex, 500, Backend.row("error", e.toString()));
        } finally {
            ex.close();
        }
    }

    /** The app's backend: /backend/<a>/<b>/<key>/<value>/..., GET for answers, POST for changes. */
    private static void backend(HttpExchange ex, String path) throws IOException {
        if (path.startsWith("/backend/")) path = path.substring("/backend".length());
        String[] seg = path.substring(1).split("/", -1);
        if (seg[0].equals("img")) {
            png(ex, seg.length > 1 ? seg[1] : "img");
            return;
        }
        String route = seg[0] + (seg.length > 1 ? "/" + seg[1] : "");
        Map<String, String> q = new HashMap<>();
        for (int k = 2; k + 1 < seg.length; k += 2) q.put(seg[k], percentDecode(seg[k + 1]));
        Object answer;
        synchronized (backend) {
            if (ex.getRequestMethod().equalsIgnoreCase("POST")) {
                Map<String, String> form = form(body(ex));
                if (!backend.tokenOk(form)) {
                    json(ex, 403, Backend.row("error", "token does not belong to fb_id"));
                    return;
                }
                answer = backend.post(route, form);
            } else {
                answer = backend.get(route, q);
            }
        }
        if (answer == null) json(ex, 404, Backend.row("error", "no such call or place: " + path));
        else if (EMPTY_IS_NOT_FOUND.contains(route) && nothingFound(answer)) json(ex, 404, Backend.row("error", "no places found"));
        else json(ex, 200, answer);
    }

    /** An empty list, or for rest/recommend an empty "result". */
    private static boolean nothingFound(Object answer) {
        Object list = answer instanceof Map ? ((Map<?, ?>) answer).get("result") : answer;
        return ((List<?>) list).isEmpty();
    }

    /** Facebook Graph: .../me answers the token's user, .../<id>/picture an image, the rest {}. */
    private static void graph(HttpExchange ex, String path) throws IOException {
        Map<String, String> q = form(ex.getRequestURI().getRawQuery());
        if (ex.getRequestMethod().equalsIgnoreCase("POST")) q.putAll(form(body(ex)));
        String[] seg = path.split("/");
        String last = seg.length == 0 ? "" : seg[seg.length - 1];
        if (last.equals("me")) {
            Object me;
            synchronized (backend) {
                me = backend.graphMe(q.get("access_token"));
            }
            if (me != null) json(ex, 200, me);
            else json(ex, 400, Backend.row("error", Backend.row("message", "Invalid OAuth access token.", "type", "OAuthException", "code", 190)));
        } else if (last.equals("picture") && seg.length >= 2) {
            // Graph's own picture edge answers with a redirect to the image by default; here the
            // PNG comes straight back with 200, one flat colour per user id.
            png(ex, "picture-" + seg[seg.length - 2]);
        } else {
            // Any other Graph call, read or write, succeeds here with an empty object and changes
            // nothing.
            json(ex, 200, Backend.row());
        }
    }

    /** A 64x64 PNG of one colour chosen from the name. */
    private static void png(HttpExchange ex, String name) throws IOException {
        // Unlike a real map or profile picture, every image is a flat 64x64 colour whose hue is
        // the low 8 bits of the name's hashCode over 255, cached per name so repeated requests get
        // the same bytes.
        byte[] bytes = PNGS.computeIfAbsent(name, n -> {
            BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
            int rgb = Color.HSBtoRGB((n.hashCode() & 0xff) / 255f, 0.45f, 0.85f);
            for (int y = 0; y < 64; y++) for (int x = 0; x < 64; x++) img.setRGB(x, y, rgb);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                ImageIO.write(img, "png", out);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            return out.toByteArray();
        });
        send(ex, 200, "image/png", bytes);
    }

    private static void json(HttpExchange ex, int code, Object answer) throws IOException {
        send(ex, code, "application/json; charset=utf-8", Json.write(answer).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static String body(HttpExchange ex) throws IOException {
        try (InputStream in = ex.getRequestBody()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** An application/x-www-form-urlencoded text (a body or a query) as a map. */
    private static Map<String, String> form(String text) {
        Map<String, String> m = new HashMap<>();
        if (text == null) return m;
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return m;
    }

    /** Decodes %XX in a path segment (a '+' stays a '+'; a stray '%' stays as it is). */
    private static String percentDecode(String seg) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = seg.getBytes(StandardCharsets.UTF_8);
        for (int k = 0; k < b.length; k++) {
            if (b[k] == '%' && k + 2 < b.length && hex(b[k + 1]) >= 0 && hex(b[k + 2]) >= 0) {
                out.write(hex(b[k + 1]) * 16 + hex(b[k + 2]));
                k += 2;
            } else {
                out.write(b[k]);
            }
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static int hex(byte c) {
        return Character.digit((char) c, 16);
    }
}
