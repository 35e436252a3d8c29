// Stand-in for the app's remote hosts in tests: the static hosts (rank, version, apk, highlights,
// posters, M3U lists, HLS), the MacCMS-style vod APIs (answered from catalog.json files) and the
// LibreTV-style search/detail API. Every https:// URL opened in this JVM goes to a local server
// as http://127.0.0.1:<port>/<host><path>?<query>.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.stream.Stream;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class StandIn {
    private static final Path WWW = Paths.get("stubs/www").toAbsolutePath().normalize();
    private static final Path OVER = Paths.get("target/standin").toAbsolutePath().normalize();
    private static final String JSON = "application/json; charset=utf-8";
    private static final int PAGE = 20;

    private StandIn() {}

    /** Starts the server once per JVM (class loaders share the port via System property standin.port). */
    public static synchronized int start() {
        synchronized (System.getProperties()) {
            String known = System.getProperty("standin.port");
            if (known != null) return Integer.parseInt(known);
            try {
                HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
                server.createContext("/", StandIn::handle);
                server.setExecutor(Executors.newCachedThreadPool(r -> {
                    Thread t = new Thread(r, "standin");
                    t.setDaemon(true);
                    return t;
                }));
                Thread starter = new Thread(server::start);  // the dispatcher thread inherits daemon
                starter.setDaemon(true);
                starter.start();
                starter.join();
                int port = server.getAddress().getPort();
                try {
                    URL.setURLStreamHandlerFactory(p -> "https".equals(p) ? new Redirect(port) : null);
                } catch (Error alreadySet) {
                    // a factory is already installed; keep it
                }
                System.setProperty("standin.port", String.valueOf(port));
                return port;
            } catch (IOException | InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Serves body at https://hostAndPath (e.g. "media-host.example/tv/rank.json") until cleared. */
    public static void override(String hostAndPath, String body) {
        try {
            Path f = OVER.resolve(hostAndPath.replaceFirst("^/+", "")).normalize();
            Files.createDirectories(f.getParent());
            Files.write(f, body.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void clearOverrides() {
        if (!Files.exists(OVER)) return;
        try (Stream<Path> all = Files.walk(OVER)) {
            for (Path p : (Iterable<Path>) all.sorted(Comparator.reverseOrder())::iterator) Files.delete(p);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Opens https://host/path?q as http://127.0.0.1:port/host/path?q. */
    private static final class Redirect extends URLStreamHandler {
        private final int port;

        Redirect(int port) { this.port = port; }

        @Override protected URLConnection openConnection(URL u) throws IOException {
            // The request goes as plain HTTP to the loopback server, so it yields an
            // HttpURLConnection rather than the HttpsURLConnection a real https URL gives, and no
            // TLS handshake or certificate check takes place.
            return new URL("http", "127.0.0.1", port, "/" + u.getHost() + u.getFile()).openConnection(Proxy.NO_PROXY);
        }

        /**
         * The proxy argument is ignored and every request goes direct, unlike the platform https
         * handler, which connects through the given proxy.
         */
        @Override protected URLConnection openConnection(URL u, Proxy proxy) throws IOException {
            return openConnection(u);
        }
    }

    private static void handle(HttpExchange ex) throws IOException {
        try (ex) {
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            if (q.containsKey("hold")) {
                try {
                    Thread.sleep(Math.min(30000, Math.max(0, Long.parseLong(q.get("hold")))));
                } catch (InterruptedException | NumberFormatException ignored) {
                }
            }
            String rel = ex.getRequestURI().getPath().replaceFirst("^/+", "");
            Path catalog = find(rel.replaceFirst("/+$", "") + "/catalog.json"), file = find(rel);
            if (rel.startsWith("libretv.example/")) libre(ex, rel.substring(15), q);
            else if (catalog != null) cms(ex, load(catalog), q);
            else if (file != null) send(ex, 200, type(rel), Files.readAllBytes(file));
            else send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException | JSONException e) {
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The override file if present, else the stubs/www file, else null. */
    private static Path find(String rel) {
        for (Path root : new Path[] {OVER, WWW}) {
            Path f = root.resolve(rel).normalize();
            if (f.startsWith(root) && Files.isRegularFile(f)) return f;
        }
        return null;
    }

    private static String type(String path) {
        String[] types = {".json", JSON, ".m3u8", "application/vnd.apple.mpegurl", ".m3u", "audio/x-mpegurl",
            ".ts", "video/mp2t", ".png", "image/png", ".jpg", "image/jpeg", ".apk", "application/vnd.android.package-archive"};
        for (int i = 0; i < types.length; i += 2) if (path.toLowerCase(Locale.ROOT).endsWith(types[i])) return types[i + 1];
        return "application/octet-stream";
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);  // a fixed length sends Content-Length
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static void sendJson(HttpExchange ex, int code, JSONObject value) throws IOException {
        send(ex, code, JSON, value.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new LinkedHashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            q.putIfAbsent(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                kv.length < 2 ? "" : URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
        }
        return q;
    }

    private static JSONObject json(Object... pairs) throws JSONException {
        JSONObject m = new JSONObject();
        for (int i = 0; i < pairs.length; i += 2) m.put((String) pairs[i], pairs[i + 1]);
        return m;
    }

    // MacCMS: ac=list gives the classes; ac=videolist / ac=detail filter by t, wd, ids in pages of 20.
    private static void cms(HttpExchange ex, JSONObject cat, Map<String, String> q) throws IOException, JSONException {
        String ac = q.getOrDefault("ac", "list");
        if (!ac.equals("videolist") && !ac.equals("detail")) {
            sendJson(ex, 200, json("code", 1, "msg", "数据列表", "class", cat.get("class")));
            return;
        }
        String t = q.getOrDefault("t", ""), wd = q.getOrDefault("wd", "").toLowerCase(Locale.ROOT);
        List<String> ids = q.containsKey("ids") ? List.of(q.get("ids").split(",")) : null;
        List<Object> hits = new ArrayList<>();
        JSONArray list = cat.getJSONArray("list");
        for (int i = 0; i < list.length(); i++) {
            JSONObject it = list.getJSONObject(i);
            if ((t.isEmpty() || t.equals(it.optString("type_id")))
                && it.optString("vod_name").toLowerCase(Locale.ROOT).contains(wd)
                && (ids == null || ids.contains(it.optString("vod_id")))) hits.add(it);
        }
        int pg = 1;
        try {
            pg = Math.max(1, Integer.parseInt(q.getOrDefault("pg", "1")));
        } catch (NumberFormatException ignored) {
        }
        int from = Math.min(hits.size(), (pg - 1) * PAGE);
        sendJson(ex, 200, json("code", 1, "page", pg, "pagecount", (hits.size() + PAGE - 1) / PAGE,
            "limit", String.valueOf(PAGE), "total", hits.size(),
            "list", new JSONArray(hits.subList(from, Math.min(hits.size(), from + PAGE)))));
    }

    // LibreTV: /api/search?wd= over every catalog, /api/detail?id=&source= for one item.
    private static void libre(HttpExchange ex, String path, Map<String, String> q) throws IOException, JSONException {
        String wd = q.getOrDefault("wd", "").trim().toLowerCase(Locale.ROOT);
        if (path.equals("/api/search") && wd.isEmpty()) {
            sendJson(ex, 400, json("code", 400, "msg", "缺少搜索参数", "list", new JSONArray()));
            return;
        }
        JSONArray found = new JSONArray();
        for (JSONObject cat : catalogs()) {
            JSONObject src = cat.getJSONObject("source");
            JSONArray list = cat.getJSONArray("list");
            for (int i = 0; i < list.length(); i++) {
                JSONObject it = list.getJSONObject(i);
                if (path.equals("/api/search") && it.optString("vod_name").toLowerCase(Locale.ROOT).contains(wd)) {
                    found.put(it);
                    it.put("source_name", src.get("name"));
                    it.put("source_code", src.get("code"));
                } else if (path.equals("/api/detail") && src.optString("code").equals(q.get("source"))
                    && it.optString("vod_id").equals(q.get("id"))) {
                    sendJson(ex, 200, json("code", 200, "episodes", new JSONArray(episodes(it.optString("vod_play_url"))),
                        "videoInfo", json("title", it.optString("vod_name"), "cover", it.optString("vod_pic"),
                            "type", it.optString("type_name"), "year", it.optString("vod_year"), "area", it.optString("vod_area"),
                            "remarks", it.optString("vod_remarks"), "source_name", src.get("name"), "source_code", src.get("code"))));
                    return;
                }
            }
        }
        if (path.equals("/api/search")) sendJson(ex, 200, json("code", 200, "list", found));
        else sendJson(ex, 404, json("code", 404, "msg", "未找到"));
    }

    /** First play group only; a "label$url" row gives url; non-http rows are dropped. */
    private static List<String> episodes(String playUrl) {
        List<String> urls = new ArrayList<>();
        for (String row : playUrl.split("\\$\\$\\$", 2)[0].split("#")) {
            String url = row.substring(row.indexOf('$') + 1).trim();
            if (url.startsWith("http://") || url.startsWith("https://")) urls.add(url);
        }
        return urls;
    }

    /** Every catalog.json under stubs/www or the overrides, an override replacing its www twin. */
    private static List<JSONObject> catalogs() throws IOException, JSONException {
        Map<String, Path> byRel = new TreeMap<>();
        for (Path root : new Path[] {WWW, OVER}) {
            if (!Files.isDirectory(root)) continue;
            try (Stream<Path> all = Files.walk(root)) {
                all.filter(p -> p.endsWith("catalog.json")).forEach(p -> byRel.put(root.relativize(p).toString(), p));
            }
        }
        List<JSONObject> cats = new ArrayList<>();
        for (Path p : byRel.values()) cats.add(load(p));
        return cats;
    }

    private static JSONObject load(Path p) throws IOException, JSONException {
        String text = Files.readString(p, StandardCharsets.UTF_8);
        return new JSONObject(text.startsWith("\ufeff") ? text.substring(1) : text);
    }
}
