/*
 * Stands in for the shop's backend (the "server.mall.example" host the app talks to): one small HTTP
 * server answering every path the app calls, with its state (users, carts, orders, ...) in memory and
 * its catalogue seeded from catalog.json beside this file. The transport follows the app's own calls:
 * envelope {code, message, data}; form-style calls whose `data` field is RSA-encrypted JSON
 * ("RSA/ECB/PKCS1Padding", 117-byte plaintext chunks, Base64) and whose path arrives percent-encoded;
 * plain JSON calls under /api/app; the dp-uuid / access-token / warehouse-id headers.
 *
 * Run: java stubs.server.StubServer <port> [bind address, default 127.0.0.1]
 *      (from tests: StubServer.start(0), getPort(), stop(); StubServer.lastSmsCode(phone) reads the last SMS code)
 * Test-only admin calls (plain JSON POST, never made by the app):
 *   /admin/order/advance {order_no, to: paid|shipped|delivered|refunded|returned|expired}
 *   /admin/vip/paid {order_no} or {mobile}: that user's latest unpaid VIP purchase
 *   /admin/feedback {mobile}: the texts that user sent through feedback
 *   /admin/version {versionCode, versionName, is_force, content, down_url_android}: the version info
 *   /admin/customer/device {mobile}: the uuid and registration id the user's app uploaded
 *   /admin/token/expire {token}
 * From tests, StubServer.failing("api/app/cart", "img/") answers calls whose path starts so with HTTP 503, as a
 * broken network would; failing() with none ends that.
 */
package stubs.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.crypto.Cipher;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.interfaces.RSAKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

public class StubServer {

    public static final int OK = 200, LOGIN_FAIL = 1100003, NEED_BIND_PHONE = 1100020, UNAUTHORIZED = 401;

    /** Handles one call; returns the envelope's `data`. */
    public interface Route {
        JsonElement handle(Call c);
    }

    /** A non-200 answer: the envelope's code, message and (optional) data. */
    public static class ApiError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int code;
        final JsonElement data;

        public ApiError(int code, String message) {
            this(code, message, null);
        }

        public ApiError(int code, String message, JsonElement data) {
            super(message);
            this.code = code;
            this.data = data;
        }
    }

    /** Last SMS code sent per phone, across every server in this process (for tests). */
    private static final Map<String, String> LAST_SMS = new ConcurrentHashMap<String, String>();

    public static String lastSmsCode(String phone) {
        return LAST_SMS.get(phone);
    }

    static void recordSms(String phone, int type, String code) {
        LAST_SMS.put(phone, code);
        System.out.println("SMS code for " + phone + " (type " + type + "): " + code);
    }

    /** Path prefixes answered with HTTP 503 (for tests). */
    private static final Set<String> FAILING = ConcurrentHashMap.newKeySet();

    public static void failing(String... prefixes) {
        FAILING.clear();
        FAILING.addAll(Arrays.asList(prefixes));
    }

    static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

    private final Map<String, Route> routes = new HashMap<String, Route>();
    final Store store;
    private final PrivateKey privateKey;
    private HttpServer http;
    private ExecutorService pool;
    private final Map<String, byte[]> pngCache = new ConcurrentHashMap<String, byte[]>();

    StubServer() {
        store = new Store();
        privateKey = loadKey();
        AccountApi.register(this);
        CatalogApi.register(this);
        ShopApi.register(this);
    }

    void route(String path, Route r) {
        routes.put(path, r);
    }

    /** Starts on the loopback interface; port 0 picks a free port (see getPort()). */
    public static StubServer start(int port) throws IOException {
        return start(port, "127.0.0.1");
    }

    public static StubServer start(int port, String host) throws IOException {
        StubServer s = new StubServer();
        s.http = HttpServer.create(new InetSocketAddress(host, port), 64);
        s.pool = Executors.newFixedThreadPool(8);
        s.http.setExecutor(s.pool);
        final StubServer self = s;
        s.http.createContext("/", ex -> self.serve(ex));
        s.http.start();
        return s;
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        String host = args.length > 1 ? args[1] : "127.0.0.1"; // e.g. 0.0.0.0 for a phone on the LAN
        StubServer s = start(port, host);
        System.out.println("Stub server listening on " + host + ":" + s.getPort()
                + (s.privateKey == null ? " (no RSA key: form-style calls must carry plain JSON)" : ""));
    }

    // ------------------------------------------------------------------ crypto

    private static PrivateKey loadKey() {
        try {
            String text = null;
            String prop = System.getProperty("stub.rsa.key");
            if (prop != null && new File(prop).isFile()) {
                text = new String(Files.readAllBytes(new File(prop).toPath()), StandardCharsets.UTF_8);
            } else {
                InputStream in = StubServer.class.getResourceAsStream("/stubs/server/rsa_private_key.txt");
                if (in != null) {
                    text = new String(readAll(in), StandardCharsets.UTF_8);
                }
            }
            if (text == null) {
                return null;
            }
            text = text.replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
            byte[] der = Base64.getDecoder().decode(text);
            return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(der));
        } catch (Exception e) {
            System.out.println("Cannot load RSA private key: " + e);
            return null;
        }
    }

    /** Undoes RSAUtils.encryptByPublicKey: Base64 of concatenated RSA/ECB/PKCS1Padding blocks. */
    String decrypt(String data) {
        String trimmed = data.trim();
        if (trimmed.isEmpty() || trimmed.startsWith("{")) {
            return trimmed; // a pass-through build sends the JSON itself
        }
        if (privateKey == null) {
            throw new ApiError(0, "服务器未配置解密密钥");
        }
        try {
            byte[] all = Base64.getMimeDecoder().decode(trimmed.replace(' ', '+'));
            int block = (((RSAKey) privateKey).getModulus().bitLength() + 7) / 8;
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, privateKey);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for (int i = 0; i < all.length; i += block) {
                out.write(cipher.doFinal(all, i, Math.min(block, all.length - i)));
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new ApiError(0, "请求数据解密失败");
        }
    }

    // ------------------------------------------------------------------ HTTP

    /** Percent-decodes a raw path ('+' stays '+'), collapses repeated slashes, strips the leading ones. */
    static String routePath(String raw) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < raw.length(); i++) {
            char ch = raw.charAt(i);
            if (ch == '%' && i + 2 < raw.length()) {
                try {
                    out.write(Integer.parseInt(raw.substring(i + 1, i + 3), 16));
                    i += 2;
                    continue;
                } catch (NumberFormatException e) {
                    // not an escape: keep the '%'
                }
            }
            byte[] b = String.valueOf(ch).getBytes(StandardCharsets.UTF_8);
            out.write(b, 0, b.length);
        }
        String p = new String(out.toByteArray(), StandardCharsets.UTF_8).replaceAll("/+", "/");
        while (p.startsWith("/")) {
            p = p.substring(1);
        }
        while (p.endsWith("/")) {
            p = p.substring(0, p.length() - 1);
        }
        return p;
    }

    private void serve(HttpExchange ex) throws IOException {
        try {
            String path = routePath(ex.getRequestURI().getRawPath());
            String uuid = firstNonEmpty(ex.getRequestHeaders().get("dp-uuid"));
            if (uuid == null) {
                uuid = UUID.randomUUID().toString().replace("-", "");
            }
            byte[] body = readAll(ex.getRequestBody());
            for (String p : FAILING) {
                if (path.startsWith(p)) { // answered as a gateway would: no dp-uuid
                    System.out.println(ex.getRequestMethod() + " /" + path + " -> 503 (failing)");
                    send(ex, 503, "text/plain; charset=UTF-8", "unavailable\n".getBytes(StandardCharsets.UTF_8));
                    return;
                }
            }
            ex.getResponseHeaders().set("dp-uuid", uuid);
            if ("GET".equals(ex.getRequestMethod()) || "HEAD".equals(ex.getRequestMethod())) {
                serveGet(ex, path);
                return;
            }
            Call c = new Call(this, ex, path, uuid);
            JsonObject env = new JsonObject();
            try {
                c.body = parseBody(ex.getRequestHeaders().getFirst("Content-Type"), body);
                Route r = routes.get(path);
                if (r == null) {
                    throw new ApiError(404, "接口不存在: /" + path);
                }
                JsonElement data;
                synchronized (store) {
                    store.tick();
                    data = r.handle(c);
                }
                env.addProperty("code", OK);
                env.addProperty("message", c.message == null ? "操作成功" : c.message);
                env.add("data", data == null ? JsonNull.INSTANCE : data);
            } catch (ApiError e) {
                env.addProperty("code", e.code);
                env.addProperty("message", e.getMessage() == null ? "" : e.getMessage());
                env.add("data", e.data == null ? JsonNull.INSTANCE : e.data);
            } catch (RuntimeException e) {
                e.printStackTrace();
                env.addProperty("code", 500);
                env.addProperty("message", "服务器错误: " + e);
                env.add("data", JsonNull.INSTANCE);
            }
            for (Map.Entry<String, String> h : c.outHeaders.entrySet()) {
                ex.getResponseHeaders().set(h.getKey(), h.getValue());
            }
            String in = c.body.toString();
            System.out.println("POST /" + path + " " + (in.length() > 300 ? in.substring(0, 300) + "..." : in)
                    + " -> " + env.get("code") + " " + env.get("message"));
            send(ex, 200, "application/json; charset=UTF-8", GSON.toJson(env).getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "text/plain; charset=UTF-8", ("error: " + e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private void serveGet(HttpExchange ex, String path) throws IOException {
        byte[] apk = path.startsWith("download/") ? packageFile(path) : null;
        if (path.startsWith("img/") && path.endsWith(".png")) {
            String name = path.substring(4, path.length() - 4);
            byte[] png = pngCache.get(name);
            if (png == null) {
                png = placeholderPng(name);
                pngCache.put(name, png);
            }
            send(ex, 200, "image/png", png);
        } else if (path.startsWith("h5/")) {
            String title = path.equals("h5/help") ? "配送说明" : path.startsWith("h5/red-packet") ? "分享红包" : "页面";
            String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title
                    + "</title></head><body><h2>" + title + "</h2><p>本页由测试服务器提供。</p></body></html>";
            send(ex, 200, "text/html; charset=UTF-8", html.getBytes(StandardCharsets.UTF_8));
        } else if (apk != null) {
            send(ex, 200, "application/vnd.android.package-archive", apk);
        } else if (path.isEmpty()) {
            send(ex, 200, "text/plain; charset=UTF-8", "stub shop server\n".getBytes(StandardCharsets.UTF_8));
        } else {
            send(ex, 404, "text/plain; charset=UTF-8", "not found\n".getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The package at the version info's download path: 64 KiB naming that version; null for other paths. */
    private byte[] packageFile(String path) {
        JsonObject v;
        synchronized (store) {
            v = store.cat.getAsJsonObject("version").deepCopy();
        }
        if (!routePath(v.get("down_url_android").getAsString()).equals(path)) {
            return null;
        }
        String line = "APK " + v.get("versionName").getAsString() + " (" + v.get("versionCode").getAsInt() + ")\n";
        StringBuilder b = new StringBuilder();
        while (b.length() < 65536) {
            b.append(line);
        }
        return b.substring(0, 65536).getBytes(StandardCharsets.UTF_8);
    }

    private JsonObject parseBody(String contentType, byte[] body) {
        String text = new String(body, StandardCharsets.UTF_8);
        String json = text;
        if (contentType != null && contentType.toLowerCase().contains("x-www-form-urlencoded")) {
            json = "";
            for (String pair : text.split("&")) {
                int eq = pair.indexOf('=');
                String k = eq < 0 ? pair : pair.substring(0, eq);
                if (decodeForm(k).equals("data") && eq >= 0) {
                    json = decrypt(decodeForm(pair.substring(eq + 1)));
                }
            }
        }
        json = json.trim();
        if (json.isEmpty() || json.equals("null")) {
            return new JsonObject();
        }
        try {
            JsonElement e = JsonParser.parseString(json);
            return e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
        } catch (RuntimeException e) {
            throw new ApiError(0, "请求数据格式错误");
        }
    }

    private static String decodeForm(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    static String firstNonEmpty(List<String> values) {
        if (values == null) {
            return null;
        }
        for (String v : values) {
            for (String part : v.split(",")) {
                if (!part.trim().isEmpty()) {
                    return part.trim();
                }
            }
        }
        return null;
    }

    private static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        boolean head = "HEAD".equals(ex.getRequestMethod());
        ex.sendResponseHeaders(status, head ? -1 : bytes.length);
        if (!head) {
            OutputStream os = ex.getResponseBody();
            os.write(bytes);
            os.close();
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    // ------------------------------------------------------------------ placeholder images

    /** A 160x160 PNG: a tile of a colour derived from the name with a lighter centre square. */
    static byte[] placeholderPng(String name) {
        int w = 160, h = 160;
        float hue = (name.hashCode() & 0xffff) / 65536f;
        int rgb = hsb(hue, 0.55f, 0.85f);
        int light = hsb(hue, 0.25f, 0.97f);
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < h; y++) {
            raw.write(0);
            for (int x = 0; x < w; x++) {
                boolean inner = x >= 40 && x < 120 && y >= 40 && y < 120;
                int c = inner ? light : rgb;
                raw.write((c >> 16) & 0xff);
                raw.write((c >> 8) & 0xff);
                raw.write(c & 0xff);
            }
        }
        Deflater def = new Deflater();
        def.setInput(raw.toByteArray());
        def.finish();
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        while (!def.finished()) {
            int n = def.deflate(buf);
            z.write(buf, 0, n);
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'}, 0, 8);
        byte[] ihdr = new byte[13];
        putInt(ihdr, 0, w);
        putInt(ihdr, 4, h);
        ihdr[8] = 8;  // bit depth
        ihdr[9] = 2;  // colour type RGB
        chunk(png, "IHDR", ihdr);
        chunk(png, "IDAT", z.toByteArray());
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    /** Hue, saturation, brightness (0..1) to 0xRRGGBB. */
    static int hsb(float h, float s, float v) {
        float f = h * 6 - (int) (h * 6);
        float p = v * (1 - s), q = v * (1 - s * f), t = v * (1 - s * (1 - f));
        float[][] sectors = {{v, t, p}, {q, v, p}, {p, v, t}, {p, q, v}, {t, p, v}, {v, p, q}};
        float[] c = sectors[(int) (h * 6) % 6];
        return ((int) (c[0] * 255) << 16) | ((int) (c[1] * 255) << 8) | (int) (c[2] * 255);
    }

    private static void putInt(byte[] b, int at, int v) {
        b[at] = (byte) (v >>> 24);
        b[at + 1] = (byte) (v >>> 16);
        b[at + 2] = (byte) (v >>> 8);
        b[at + 3] = (byte) v;
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        byte[] len = new byte[4];
        putInt(len, 0, data.length);
        out.write(len, 0, 4);
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        out.write(t, 0, 4);
        out.write(data, 0, data.length);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        byte[] c = new byte[4];
        putInt(c, 0, (int) crc.getValue());
        out.write(c, 0, 4);
    }

    // ------------------------------------------------------------------ JSON helpers

    /** Builds an object from key/value pairs; values: String, Number, Boolean, JsonElement, Collection, null. */
    static JsonObject o(Object... kv) {
        JsonObject obj = new JsonObject();
        for (int i = 0; i + 1 < kv.length; i += 2) {
            obj.add((String) kv[i], j(kv[i + 1]));
        }
        return obj;
    }

    static JsonElement j(Object v) {
        if (v == null) {
            return JsonNull.INSTANCE;
        } else if (v instanceof JsonElement) {
            return (JsonElement) v;
        } else if (v instanceof BigDecimal) {
            return new JsonPrimitive(Store.money((BigDecimal) v));
        } else if (v instanceof Number) {
            return new JsonPrimitive((Number) v);
        } else if (v instanceof Boolean) {
            return new JsonPrimitive((Boolean) v);
        } else if (v instanceof Collection) {
            JsonArray a = new JsonArray();
            for (Object e : (Collection<?>) v) {
                a.add(j(e));
            }
            return a;
        }
        return new JsonPrimitive(String.valueOf(v));
    }

    /** One request: its route path, parsed body, headers, and what the answer adds. */
    public static class Call {
        final StubServer server;
        final String path;
        final String uuid;
        final Headers headers;
        JsonObject body = new JsonObject();
        String message;
        final Map<String, String> outHeaders = new HashMap<String, String>();

        Call(StubServer server, HttpExchange ex, String path, String uuid) {
            this.server = server;
            this.path = path;
            this.uuid = uuid;
            this.headers = ex.getRequestHeaders();
        }

        String header(String name) {
            return firstNonEmpty(headers.get(name));
        }

        String token() {
            return header("access-token");
        }

        /** The logged-in user, or null. */
        Store.User user() {
            return server.store.userByToken(token());
        }

        /** The logged-in user, or a 1100003 answer. */
        Store.User needUser() {
            Store.User u = user();
            if (u == null) {
                throw new ApiError(LOGIN_FAIL, "登录已失效，请重新登录");
            }
            return u;
        }

        /** The warehouse named by the warehouse-id (or warehouseId) header, else the first one. */
        Store.Warehouse warehouse() {
            String id = header("warehouse-id");
            if (id == null) {
                id = header("warehouseId");
            }
            return server.store.warehouse(id);
        }

        String baseUrl() {
            String host = header("Host");
            return "http://" + (host == null ? "127.0.0.1:" + server.getPort() : host);
        }

        /** A catalogue image name as a URL on this server; absolute URLs pass through. */
        String img(String name) {
            if (name == null || name.isEmpty()) {
                return "";
            }
            if (name.startsWith("http://") || name.startsWith("https://")) {
                return name;
            }
            return baseUrl() + "/img/" + name + ".png";
        }

        /** A catalogue link: a path on this server becomes absolute. */
        String url(String link) {
            if (link == null || link.isEmpty() || !link.startsWith("/")) {
                return link == null ? "" : link;
            }
            return baseUrl() + link;
        }

        boolean has(String k) {
            return body.has(k) && !body.get(k).isJsonNull();
        }

        String str(String k) {
            if (!has(k)) {
                return "";
            }
            JsonElement e = body.get(k);
            return e.isJsonPrimitive() ? e.getAsString() : e.toString();
        }

        long num(String k, long def) {
            String s = str(k).trim();
            if (s.isEmpty()) {
                return def;
            }
            try {
                return new BigDecimal(s).longValue();
            } catch (NumberFormatException e) {
                return def;
            }
        }

        int page(int def) {
            return (int) Math.max(num("page", def), 0);
        }
    }
}
