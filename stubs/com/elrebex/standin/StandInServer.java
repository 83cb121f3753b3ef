/*
 * Answers all requests in one handler. Paths under /api/ go to the route table filled in the
 * static block, then to catalogue entries, and otherwise get a 40400 reply; other paths serve
 * stored or computed bytes and honour a single "bytes=" Range. State lives in static maps and
 * lists shared by every request, and stop leaves users, files and tasks in place for a later
 * start. Except for tasks built from sample pictures, an AI task's first poll gets a pending or
 * empty answer, and later polls get a result computed from its inputs by fixed pixel rules rather
 * than a model; orders are only recorded.
 */
package com.elrebex.standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Stands for the app's own server (api/ApiService on the hosts *.backend.example, the update and attribution hosts,
 * and the image hosts), which can't be had: a plain stand-in on loopback, from the JDK's com.sun.net.httpserver.
 * <p>
 * {@link #start(int)} (0 = any free port) returns the bound port and sets the system property {@value #HOST_PROPERTY}
 * to {@code http://127.0.0.1:<port>/}, which Api.configRetrofit reads in place of its hosts; {@link #stop()} ends it.
 * {@code main} does the same from the command line. Catalogue data and placeholder images come from the folder
 * stubs/server-data (property shoppic.standin.data), fonts from src/main/assets/font (property shoppic.standin.fonts).
 * Users, design ids, uploads, works, feedback, invite codes, orders (never paid), attribution reports and AI tasks
 * are kept in memory. Answers are BaseResponse {ret,msg,result,...} / BaseListResponse {ret,msg,result{pageInfo,list}}.
 */
public class StandInServer {
    public static final String HOST_PROPERTY = "shoppic.api.host";

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final Pattern OWN_URL = Pattern.compile("\"/(res|font|files|calc)/");

    private static HttpServer server;
    private static ExecutorService pool;
    private static String base;
    private static File dataDir;
    private static File fontDir;
    private static JsonObject catalog;

    private static final AtomicLong IDS = new AtomicLong(System.currentTimeMillis());
    private static final Map<String, byte[]> FILES = new ConcurrentHashMap<>();
    private static final Map<String, User> USERS_BY_TOKEN = new ConcurrentHashMap<>();
    private static final Map<String, User> USERS_BY_ACCOUNT = new ConcurrentHashMap<>();
    private static final Map<String, Task> TASKS = new ConcurrentHashMap<>();
    private static final Map<Long, List<JsonObject>> AVATARS = new ConcurrentHashMap<>();
    /** Records kept for real: saved works, feedback, orders, attribution reports. */
    static final List<JsonObject> WORKS = Collections.synchronizedList(new ArrayList<>());
    static final List<JsonObject> FEEDBACKS = Collections.synchronizedList(new ArrayList<>());
    public static final List<JsonObject> ORDERS = Collections.synchronizedList(new ArrayList<>());
    public static final List<JsonObject> REPORTS = Collections.synchronizedList(new ArrayList<>());

    private static final Map<String, Route> ROUTES = new HashMap<>();

    interface Route {
        Object run(Req r) throws Exception;
    }

    static class User {
        long userId;
        String account, password, token, source, name, inviteCode, boundInviteCode;
        int fileDownload = 10, aiRemainTimes = 10, superResolutionQuota = 10, creationQuota = 10, photo2cartoonQuota = 10;
        int aiPortraitQuota1, aiPortraitQuota2; // avatar packages: bought, never given here
    }

    static class Task {
        String kind, id;
        Map<String, String> p = new HashMap<>();
        int polls;
        JsonObject result;
    }

    static class Req {
        String path;
        final Map<String, List<String>> params = new HashMap<>();
        final Map<String, byte[]> files = new HashMap<>();
        final Map<String, String> fileNames = new HashMap<>();
        String body = "";
        String token, ua;
        User user;

        String p(String k) {
            List<String> v = params.get(k);
            return v == null || v.isEmpty() ? "" : v.get(0);
        }

        int i(String k, int def) {
            try {
                return (int) Float.parseFloat(p(k));
            } catch (NumberFormatException e) {
                return def;
            }
        }

        void add(String k, String v) {
            params.computeIfAbsent(k, x -> new ArrayList<>()).add(v);
        }
    }

    static class Reply {
        int status;
        String type;
        byte[] body;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    /** Ends a request with a BaseResponse error (ret, msg). */
    static class Fail extends RuntimeException {
        final JsonObject reply;

        Fail(int ret, String msg) {
            super(msg);
            reply = fail(ret, msg);
        }
    }

    public static synchronized int start(int port) throws IOException {
        if (server != null) {
            return server.getAddress().getPort();
        }
        System.setProperty("java.awt.headless", "true");
        dataDir = new File(System.getProperty("shoppic.standin.data", "stubs/server-data"));
        fontDir = new File(System.getProperty("shoppic.standin.fonts", "src/main/assets/font"));
        catalog = parse(new String(Files.readAllBytes(new File(dataDir, "catalog.json").toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stand-in-server");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(pool);
        server.createContext("/", StandInServer::handle);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        System.setProperty(HOST_PROPERTY, base);
        return server.getAddress().getPort();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            pool.shutdownNow();
            server = null;
            System.clearProperty(HOST_PROPERTY);
        }
    }

    public static String baseUrl() {
        return base;
    }

    public static void main(String[] args) throws Exception {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println(base);
        Thread.currentThread().join();
    }

    // ---------------------------------------------------------------- dispatch

    private static void handle(HttpExchange ex) throws IOException {
        Object out;
        try {
            Req r = parse(ex);
            String path = r.path;
            if (path.contains("..")) {
                out = new Reply(404, "text/plain", new byte[0]);
            } else if (path.startsWith("/api/")) {
                String key = path.substring(5);
                Route route = ROUTES.get(key);
                out = route != null ? route.run(r) : catalog.has(key) ? fromCatalog(key, r)
                        : new Reply(404, "application/json", GSON.toJson(fail(40400, "no such endpoint: " + key)).getBytes(StandardCharsets.UTF_8));
            } else {
                byte[] b = bytes(path);
                if (b != null && typeOf(path).startsWith("application/json")) { // own URLs made whole before a part is cut
                    b = OWN_URL.matcher(new String(b, StandardCharsets.UTF_8)).replaceAll(Matcher.quoteReplacement("\"" + base) + "$1/").getBytes(StandardCharsets.UTF_8);
                }
                Matcher range = Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(String.valueOf(ex.getRequestHeaders().getFirst("Range")));
                if (b != null && range.matches() && Long.parseLong(range.group(1)) < b.length) { // a part, as file hosts answer a Range request (okdownload asks so)
                    int from = Integer.parseInt(range.group(1));
                    int to = range.group(2).isEmpty() ? b.length - 1 : (int) Math.min(b.length - 1, Long.parseLong(range.group(2)));
                    ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + b.length);
                    out = new Reply(206, typeOf(path), Arrays.copyOfRange(b, from, to + 1));
                } else {
                    out = b == null ? new Reply(404, "text/plain", new byte[0]) : new Reply(200, typeOf(path), b);
                }
            }
        } catch (Fail f) {
            out = f.reply;
        } catch (Exception e) {
            out = new Reply(500, "application/json", GSON.toJson(fail(50001, String.valueOf(e))).getBytes(StandardCharsets.UTF_8));
        }
        Reply reply = out instanceof Reply ? (Reply) out : new Reply(200, "application/json", GSON.toJson(out).getBytes(StandardCharsets.UTF_8));
        if (reply.type.startsWith("application/json")) {
            Matcher m = OWN_URL.matcher(new String(reply.body, StandardCharsets.UTF_8));
            reply.body = m.replaceAll(Matcher.quoteReplacement("\"" + base) + "$1/").getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", reply.type);
        if ("HEAD".equals(ex.getRequestMethod())) {
            // HEAD: the length of the body a GET gets, and no body (the JDK server sends none and names no length)
            ex.getResponseHeaders().set("Content-Length", String.valueOf(reply.body.length));
            ex.sendResponseHeaders(reply.status, -1);
            ex.close();
            return;
        }
        ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(reply.body);
        }
    }

    private static Req parse(HttpExchange ex) throws IOException {
        Req r = new Req();
        r.path = ex.getRequestURI().getPath();
        form(r, ex.getRequestURI().getRawQuery());
        byte[] body;
        try (InputStream in = ex.getRequestBody()) {
            body = readAll(in);
        }
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        if (type.startsWith("multipart/")) {
            Matcher m = Pattern.compile("boundary=\"?([^\";]+)").matcher(type);
            if (m.find()) {
                multipart(r, body, m.group(1));
            }
        } else if (type.startsWith("application/x-www-form-urlencoded")) {
            form(r, new String(body, StandardCharsets.UTF_8));
        } else {
            r.body = new String(body, StandardCharsets.UTF_8);
        }
        r.token = ex.getRequestHeaders().getFirst("token");
        r.ua = ex.getRequestHeaders().getFirst("ua");
        r.user = r.token == null ? null : USERS_BY_TOKEN.get(r.token);
        return r;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[65536];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static void form(Req r, String raw) throws IOException {
        if (raw == null || raw.isEmpty()) {
            return;
        }
        for (String kv : raw.split("&")) {
            int eq = kv.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? kv : kv.substring(0, eq), "UTF-8");
            r.add(k, eq < 0 ? "" : URLDecoder.decode(kv.substring(eq + 1), "UTF-8"));
        }
    }

    private static void multipart(Req r, byte[] body, String boundary) {
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] gap = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0 && pos + delim.length + 2 <= body.length && body[pos + delim.length] != '-') {
            int headEnd = indexOf(body, gap, pos + delim.length);
            int next = headEnd < 0 ? -1 : indexOf(body, delim, headEnd + 4);
            if (next < 0) {
                break;
            }
            String head = new String(body, pos + delim.length, headEnd - pos - delim.length, StandardCharsets.UTF_8);
            byte[] content = Arrays.copyOfRange(body, headEnd + 4, Math.max(headEnd + 4, next - 2));
            String name = attr(head, "name"), file = attr(head, "filename");
            if (file != null) {
                r.files.put(name, content);
                r.fileNames.put(name, file);
            } else if (name != null) {
                r.add(name, new String(content, StandardCharsets.UTF_8));
            }
            pos = next;
        }
    }

    private static String attr(String head, String key) {
        Matcher m = Pattern.compile("(?i)\\b" + key + "=\"([^\"]*)\"").matcher(head);
        return m.find() ? m.group(1) : null;
    }

    private static int indexOf(byte[] data, byte[] pat, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pat.length; i++) {
            for (int j = 0; j < pat.length; j++) {
                if (data[i + j] != pat[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    // ---------------------------------------------------------------- shared helpers

    static JsonObject ok(Object result) {
        JsonObject o = new JsonObject();
        o.addProperty("ret", 0);
        o.addProperty("msg", "");
        if (result != null) {
            o.add("result", result instanceof JsonElement ? (JsonElement) result : GSON.toJsonTree(result));
        }
        o.addProperty("systemTime", System.currentTimeMillis());
        return o;
    }

    static JsonObject fail(int ret, String msg) {
        JsonObject o = new JsonObject();
        o.addProperty("ret", ret);
        o.addProperty("msg", msg);
        o.addProperty("errorMsg", msg);
        o.addProperty("systemTime", System.currentTimeMillis());
        return o;
    }

    /** BaseListResponse: pages 0 and 1 are both the first page. */
    static JsonObject list(Req r, JsonArray items) {
        int n = items.size(), size = r.i("size", n), page = Math.max(1, r.i("page", 1));
        size = size > 0 ? size : Math.max(1, n);
        int from = Math.min(n, (page - 1) * size), to = Math.min(n, from + size);
        JsonArray part = new JsonArray();
        for (int i = from; i < to; i++) {
            part.add(items.get(i));
        }
        JsonObject info = obj("pageNum", page, "pageSize", size, "total", n, "hasNextPage", to < n);
        JsonObject o = ok(obj("pageInfo", info));
        o.getAsJsonObject("result").add("list", part);
        return o;
    }

    @SuppressWarnings("deprecation")
    static JsonElement parse(String json) {
        return new JsonParser().parse(json); // gson 2.8.5 here: no static parseString yet
    }

    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            if (kv[i + 1] != null) {
                o.add((String) kv[i], kv[i + 1] instanceof JsonElement ? (JsonElement) kv[i + 1] : GSON.toJsonTree(kv[i + 1]));
            }
        }
        return o;
    }

    static User need(Req r) {
        if (r.token == null || r.token.isEmpty()) {
            throw new Fail(60010, "please log in");
        }
        if (r.user == null) {
            throw new Fail(41000, "token invalid");
        }
        return r.user;
    }

    /** N tasks off the signed-in user's AI count (fileDownload, the count that the app shows a free user); 41001 when it can't cover them. */
    static void spend(Req r, int n) {
        if (r.user != null) {
            synchronized (r.user) {
                if (r.user.fileDownload < n) {
                    throw new Fail(41001, "AI quota used up");
                }
                r.user.fileDownload -= n;
            }
        }
    }

    static String id() {
        return String.valueOf(IDS.incrementAndGet());
    }

    /** Keeps a file and gives back its URL on this server. */
    static String store(byte[] data, String name) {
        String ext = name != null && name.lastIndexOf('.') > 0 ? name.substring(name.lastIndexOf('.') + 1).toLowerCase() : "png";
        String key = id() + "." + ext.replaceAll("[^a-z0-9]", "");
        FILES.put(key, data);
        return base + "files/" + key;
    }

    static String storePng(BufferedImage img) throws IOException {
        return store(StandInImages.png(img), "result.png");
    }

    /** Bytes behind a path of this server: /files (uploads and results), /res (data folder), /font, /calc/op/path. */
    static byte[] bytes(String path) throws IOException {
        if (path.startsWith("/files/")) {
            return FILES.get(path.substring(7));
        }
        File f = path.startsWith("/res/") ? new File(dataDir, path) : path.startsWith("/font/") ? new File(fontDir, path.substring(6)) : null;
        if (f != null) {
            return f.isFile() ? Files.readAllBytes(f.toPath()) : null;
        }
        if (path.startsWith("/calc/")) {
            String[] op = path.substring(6).split("/", 2);
            BufferedImage in = image("/" + op[1]);
            return in == null ? null : StandInImages.png(calc(op[0], in));
        }
        return null;
    }

    static BufferedImage image(String url) throws IOException {
        if (url == null || url.isEmpty()) {
            return null;
        }
        String path = url.startsWith(base) ? url.substring(base.length() - 1) : url.startsWith("/") ? url : null;
        if (path == null) {
            File f = new File(url);
            return f.isFile() ? ImageIO.read(f) : null;
        }
        byte[] b = bytes(path.replaceAll("\\?.*", ""));
        return b == null ? null : ImageIO.read(new ByteArrayInputStream(b));
    }

    static String typeOf(String path) {
        String p = path.toLowerCase();
        return p.endsWith(".json") ? "application/json; charset=utf-8" : p.endsWith(".png") || p.startsWith("/calc/") ? "image/png"
                : p.endsWith(".jpg") || p.endsWith(".jpeg") ? "image/jpeg" : p.endsWith(".svg") ? "image/svg+xml"
                : p.endsWith(".ttf") ? "font/ttf" : p.endsWith(".zip") ? "application/zip" : "application/octet-stream";
    }

    // ---------------------------------------------------------------- catalogue

    /** A catalogue entry: items (or the name of the entry holding them), "by" = query names that select items, and "wrap". */
    static JsonObject fromCatalog(String key, Req r) {
        JsonObject e = catalog.getAsJsonObject(key);
        String wrap = e.has("wrap") ? e.get("wrap").getAsString() : "list";
        JsonElement items = e.get("items");
        if (items.isJsonPrimitive()) {
            items = catalog.getAsJsonObject(items.getAsString()).get("items");
        }
        if ("object".equals(wrap)) {
            return ok(items);
        }
        JsonArray out = new JsonArray();
        for (JsonElement it : items.getAsJsonArray()) {
            boolean match = true;
            for (JsonElement by : e.has("by") ? e.getAsJsonArray("by") : new JsonArray()) {
                String name = by.getAsString();
                JsonElement v = it.getAsJsonObject().get(name);
                if (r.params.containsKey(name) && v != null && v.isJsonPrimitive() && !v.getAsString().equals(r.p(name))) {
                    match = false;
                }
            }
            if (match) {
                out.add(it);
            }
        }
        if ("plain".equals(wrap)) {
            return ok(out);
        }
        if ("one".equals(wrap)) {
            if (out.size() == 0) {
                throw new Fail(40001, "not found");
            }
            return ok(out.get(0));
        }
        return list(r, out);
    }

    // ---------------------------------------------------------------- users, designs, invites, orders, reports

    static JsonObject userInfo(User u, Req r) {
        return obj("token", u.token, "ua", r.ua, "source", u.source, "userId", u.userId, "userName", u.name, "vipExpireTime", 0,
                "userImg", "", "isVip", 0, "isForeverVip", 0, "userDesc", "", "updateDatetime", System.currentTimeMillis(), "sex", 0,
                "userAge", 0, "backgroundQuota", u.fileDownload, "creationQuota", u.creationQuota,
                "superResolutionQuota", u.superResolutionQuota, "fileDownload", u.fileDownload, "aiRemainTimes", u.aiRemainTimes, "photo2cartoonQuota", u.photo2cartoonQuota,
                "aiPortraitQuota1", u.aiPortraitQuota1, "aiPortraitQuota2", u.aiPortraitQuota2);
    }

    /** Logs in the account (made on first use) with a new token. */
    static User login(String account, String password, String source, String name) {
        User u = USERS_BY_ACCOUNT.computeIfAbsent(account, k -> {
            User n = new User();
            n.userId = IDS.incrementAndGet();
            n.account = k;
            n.password = password;
            n.source = source;
            n.name = name;
            return n;
        });
        if (password != null && !password.equals(u.password)) {
            throw new Fail(40001, "wrong password");
        }
        if (u.token != null) {
            USERS_BY_TOKEN.remove(u.token);
        }
        u.token = java.util.UUID.randomUUID().toString().replace("-", "");
        USERS_BY_TOKEN.put(u.token, u);
        return u;
    }

    static JsonObject order(Req r, String kind) {
        String orderId = id();
        JsonObject o = obj("orderId", orderId, "kind", kind, "userId", r.user != null ? r.user.userId : r.i("userId", 0),
                "productId", r.p("productId"), "productType", r.p("productType"), "buyNum", r.p("buyNum"), "paySource", r.p("paySource"),
                "isDiscount", r.p("isDiscount"), "status", "placed");
        ORDERS.add(o);
        return o;
    }

    static {
        ROUTES.put("user/passwordLogin", r -> {
            String phone = r.p("phoneNumber");
            if (phone.isEmpty() || r.p("password").isEmpty()) {
                throw new Fail(40002, "phone number and password needed");
            }
            return ok(userInfo(login("phone:" + phone, r.p("password"), "phone", phone), r));
        });
        ROUTES.put("user/thirdPartyLogin", r -> {
            String key = r.p("unionid").isEmpty() ? r.p("openId") : r.p("unionid");
            if (key.isEmpty()) {
                throw new Fail(40002, "openId needed");
            }
            boolean isNew = !USERS_BY_ACCOUNT.containsKey(r.p("source") + ":" + key);
            User u = login(r.p("source") + ":" + key, null, r.p("source"), "user" + Math.abs(key.hashCode() % 10000));
            JsonObject info = userInfo(u, r);
            info.addProperty("isBindPhone", false);
            info.addProperty("isRegister", isNew ? 1 : 0);
            return ok(info);
        });
        ROUTES.put("user/getUserInfo", r -> ok(userInfo(need(r), r)));
        ROUTES.put("user/loginout", r -> {
            User u = need(r);
            USERS_BY_TOKEN.remove(u.token);
            u.token = null;
            return ok(null);
        });
        ROUTES.put("user/destroyUserData", r -> {
            User u = need(r);
            USERS_BY_TOKEN.remove(u.token);
            USERS_BY_ACCOUNT.remove(u.account);
            return ok(null);
        });
        ROUTES.put("design/v2/generateId", r -> {
            JsonArray ids = new JsonArray();
            for (int i = 0, n = Math.max(1, r.i("num", 1)); i < n; i++) {
                ids.add(IDS.incrementAndGet());
            }
            return ok(obj("idList", ids, "imgDomain", "/res/"));
        });
        ROUTES.put("design/v2/save", r -> {
            String url = r.files.containsKey("file") ? store(r.files.get("file"), r.fileNames.get("file")) : null;
            JsonObject works = obj("userWorksId", r.p("userWorksId"), "title", r.p("title"), "fileUrl", url,
                    "userId", r.user != null ? r.user.userId : 0);
            WORKS.add(works);
            return ok(works);
        });
        ROUTES.put("upgrade/check", r -> { // data only when the catalogue's latest release is newer than the caller's
            JsonObject latest = catalog.getAsJsonObject("upgrade/latest").getAsJsonObject("items");
            return latest.get("versionCode").getAsInt() > r.i("versionCode", 0) ? obj("data", latest) : new JsonObject();
        });
        ROUTES.put("upgrade/confirm", r -> obj("data", 1));
        ROUTES.put("order/wxUnifiedOrder", r -> {
            JsonObject o = order(r, "wx");
            return ok(obj("appid", "stand-in", "partnerid", "stand-in", "prepayid", o.get("orderId"), "package", "Sign=WXPay",
                    "noncestr", Long.toHexString(IDS.incrementAndGet()), "timestamp", System.currentTimeMillis() / 1000, "sign", ""));
        });
        ROUTES.put("order/aliUnifiedOrder", r -> ok(obj("payInfo", "orderId=" + order(r, "ali").get("orderId").getAsString())));
        ROUTES.put("invite/createInviteCode", r -> {
            User u = need(r);
            if (u.inviteCode == null) {
                u.inviteCode = Long.toString(46656 + u.userId % 1632960, 36).toUpperCase(); // 4 chars, as the app binds them
            }
            return ok(obj("inviteCode", u.inviteCode));
        });
        ROUTES.put("invite/getInviteCode", r -> ok(obj("inviteCode", need(r).inviteCode)));
        ROUTES.put("invite/getInviteStatus", r -> ok(obj("inviteStatus", need(r).boundInviteCode != null ? 1 : 0)));
        ROUTES.put("invite/updateInvite", r -> {
            User u = need(r);
            String code = r.p("inviteCode").trim().toUpperCase();
            User owner = null;
            for (User x : USERS_BY_ACCOUNT.values()) {
                if (code.equals(x.inviteCode)) {
                    owner = x;
                }
            }
            if (owner == null || owner == u) {
                throw new Fail(40001, "invalid invite code");
            }
            if (u.boundInviteCode != null) {
                throw new Fail(40001, "an invite code is already bound");
            }
            u.boundInviteCode = code;
            return ok(null);
        });
        for (String kind : new String[]{"install", "register", "payment"}) {
            ROUTES.put("adv/report/" + kind, r -> {
                REPORTS.add(obj("kind", kind, "body", r.body.isEmpty() ? null : parse(r.body)));
                return ok(null);
            });
        }
        ROUTES.put("common/feedBack", r -> {
            FEEDBACKS.add(obj("content", r.p("feedBackContent"), "contact", r.p("feedBackContact"), "detail", r.p("feedBackDetailInfo"),
                    "fileUrl", r.files.containsKey("file") ? store(r.files.get("file"), r.fileNames.get("file")) : null));
            return ok(null);
        });
        aiRoutes();
        ROUTES.put("aiPortrait/make", r -> { // type 0 takes an avatar package of the first kind, other types one of the second
            User u = need(r);
            boolean first = r.i("type", 0) == 0;
            synchronized (u) {
                if ((first ? u.aiPortraitQuota1 : u.aiPortraitQuota2) <= 0) {
                    throw new Fail(41001, "no AI avatar package");
                }
                u.aiPortraitQuota1 -= first ? 1 : 0;
                u.aiPortraitQuota2 -= first ? 0 : 1;
            }
            JsonObject d = obj("aiPortraitId", IDS.incrementAndGet(), "title", (r.i("gender", 0) == 1 ? "Portraits M" : "Portraits F") + " #" + r.p("type"),
                    "status", 0, "dueSec", 60, "createdTime", System.currentTimeMillis(), "failReason", "", "nums", 4, "images", new JsonArray(),
                    "sourceId", r.p("sourceId"), "reads", 0);
            AVATARS.computeIfAbsent(u.userId, k -> Collections.synchronizedList(new ArrayList<>())).add(d);
            return ok(d);
        });
        ROUTES.put("aiPortrait/list", r -> list(r, avatars(r, null)));
        ROUTES.put("aiPortrait/listByIds", r -> list(r, avatars(r, Arrays.asList(r.p("aiPortraitIds").split(",")))));
        ROUTES.put("aiPortrait/finishTagCount", r -> {
            int count = 0;
            for (JsonObject d : AVATARS.getOrDefault(need(r).userId, new ArrayList<>())) {
                count += d.get("status").getAsInt() == 2 && d.get("reads").getAsInt() < 3 ? 1 : 0;
            }
            return ok(obj("count", count));
        });
    }

    /** AI avatar records: each reading moves one on (waiting, processing, done); done ones get pictures made from their title. */
    static JsonArray avatars(Req r, List<String> ids) throws IOException {
        JsonArray out = new JsonArray();
        for (JsonObject d : AVATARS.getOrDefault(need(r).userId, new ArrayList<>())) {
            if (ids != null && !ids.contains(d.get("aiPortraitId").getAsString())) {
                continue;
            }
            int reads = d.get("reads").getAsInt() + 1, status = Math.min(2, reads);
            d.addProperty("reads", reads);
            if (status == 2 && d.getAsJsonArray("images").size() == 0) {
                for (int i = 1; i <= d.get("nums").getAsInt(); i++) {
                    d.getAsJsonArray("images").add(storePng(StandInImages.picture(d.get("title").getAsString() + " " + i, 512, 512, null)));
                }
            }
            d.addProperty("status", status);
            d.addProperty("dueSec", status == 2 ? 0 : 60 - 30 * reads);
            out.add(d);
        }
        return out;
    }

    // ---------------------------------------------------------------- AI tasks

    private static void aiRoutes() {
        Route upload = r -> {
            if (r.files.isEmpty()) {
                throw new Fail(40002, "no file");
            }
            String name = r.files.keySet().iterator().next();
            String url = store(r.files.get(name), r.fileNames.get(name));
            return ok(obj("imgUrl", url, "imageUrl", url, "referenceImageUrl", url));
        };
        for (String path : new String[]{"aiBackground/upload", "tools/uploadAiPaintingImage", "ai/modifyImg/upload",
                "tools/img/get_clothes_mask/upload", "tools/img/expand/upload", "tools/img/replace/upload", "tools/img/aiFilter/upload",
                "tools/instanceAndTextSegment/upload", "tools/superResolution/upload"}) {
            ROUTES.put(path, upload);
        }
        ROUTES.put("aiBackground/plus/exe", r -> {
            spend(r, 1);
            return task("background", r);
        });
        ROUTES.put("ai/modifyImg/exe", r -> {
            spend(r, 1);
            return task("edit", r);
        });
        ROUTES.put("tools/img/get_clothes_category/exe", r -> task("category", r));
        ROUTES.put("tools/img/get_clothes_all_masks/exe", r -> task("masks", r));
        ROUTES.put("tools/img/expand/exe", r -> {
            spend(r, 1);
            return task("expand", r);
        });
        ROUTES.put("tools/img/replace/plus/exe", r -> { // replace and change clothes
            spend(r, 1);
            return task("replace", r);
        });
        ROUTES.put("tools/img/aiFilter/exe", r -> {
            spend(r, 1);
            return task("filter", r);
        });
        ROUTES.put("tools/instanceAndTextSegment", r -> task("segment", r));
        ROUTES.put("tools/doImageSuperResolution/v2", r -> task("upscale", r));
        ROUTES.put("tools/remove/watermark", r -> task("smooth", r));
        ROUTES.put("tools/cutImage", r -> task("mask", r));
        ROUTES.put("tools/doImageInpaint", r -> task("inpaint", r));
        ROUTES.put("tools/creation", r -> {
            if (r.user != null && r.user.creationQuota > 0) {
                r.user.creationQuota--;
            }
            return task("chat", r);
        });
        ROUTES.put("tools/createChat", r -> ok(obj("chatId", id())));
        ROUTES.put("aiPainting/plus/batch/exe", r -> {
            JsonArray tasks = parse(r.body).getAsJsonArray(), ids = new JsonArray();
            spend(r, tasks.size());
            for (JsonElement e : tasks) {
                Req one = new Req();
                for (Map.Entry<String, JsonElement> kv : e.getAsJsonObject().entrySet()) {
                    one.add(kv.getKey(), kv.getValue().getAsString());
                }
                ids.add(task("painting", one).getAsJsonObject("result"));
            }
            return ok(ids);
        });
        ROUTES.put("tools/doImagePortrait", r -> {
            BufferedImage in = ImageIO.read(new ByteArrayInputStream(r.files.getOrDefault("srcImageFile", new byte[0])));
            if (in == null) {
                throw new Fail(40002, "no image");
            }
            boolean[] m = StandInImages.subject(in);
            Rectangle box = StandInImages.bbox(m, in.getWidth(), in.getHeight());
            String url = storePng(StandInImages.crop(StandInImages.cutout(in, m), box));
            // the app fills the frame with the cut-out, centred, then moves it by trans_x/trans_y (its own pixels) and scales
            // it about its centre: centred, and scaled down so that all of it shows in a square or, when it is tall, a tall frame
            float scale = Math.min(box.width, box.height) / (float) Math.max(box.width, box.height);
            return ok(obj("code", 0, "data", obj("result_image", url, "scale", scale, "trans_x", 0, "trans_y", 0)));
        });
        Route poll = StandInServer::poll;
        for (String path : new String[]{"aiBackground/plus/get/result", "aiPainting/plus/get/result", "ai/modifyImg/get/result",
                "tools/img/get_clothes_category/get/result", "tools/img/get_clothes_all_masks/get/result", "tools/img/expand/get/result",
                "tools/img/replace/get/result", "tools/img/aiFilter/get/result", "tools/instanceAndTextSegment/result",
                "tools/remove/watermark/result", "tools/getCutImageResult", "tools/getImageInpaintResult", "tools/superResolution/result",
                "tools/getChatResult"}) {
            ROUTES.put(path, poll);
        }
        Route cancel = r -> {
            List<String> ids = new ArrayList<>(r.params.getOrDefault("taskId", new ArrayList<>()));
            if (!r.body.isEmpty() && r.body.startsWith("{")) {
                ids.add(parse(r.body).getAsJsonObject().get("taskId").getAsString());
            }
            ids.forEach(TASKS::remove);
            return ok(null);
        };
        for (String path : new String[]{"aiBackground/task/cancel", "tools/aiPainting/task/v2/cancel", "ai/modifyImg/cancel",
                "tools/img/expand/cancel", "tools/img/replace/cancel", "tools/img/aiFilter/cancel", "tools/remove/watermark/cancel"}) {
            ROUTES.put(path, cancel);
        }
        Route quota = r -> {
            User u = need(r);
            if (r.path.contains("SuperResolution")) {
                u.superResolutionQuota = Math.max(0, u.superResolutionQuota - 1);
            } else if (r.path.contains("Photo2cartoon")) {
                u.photo2cartoonQuota = Math.max(0, u.photo2cartoonQuota - 1);
            } else {
                u.aiRemainTimes = Math.max(0, u.aiRemainTimes - 1);
            }
            return ok(null);
        };
        for (String path : new String[]{"tools/decreaseImageSuperResolutionQuota", "tools/decreasePhoto2cartoonQuota", "tools/decreaseAiPaintQuota"}) {
            ROUTES.put(path, quota);
        }
        ROUTES.put("tools/getCutImageQuota", r -> ok(obj("quota", r.user != null ? r.user.aiRemainTimes : 0)));
    }

    /** Accepts a task: its parameters are kept, its uploaded pictures stored (their URLs join the parameters). */
    static JsonObject task(String kind, Req r) {
        Task t = new Task();
        t.kind = kind;
        t.id = id();
        r.params.forEach((k, v) -> t.p.put(k, v.isEmpty() ? "" : v.get(0)));
        r.files.forEach((k, v) -> t.p.put(k, store(v, r.fileNames.get(k))));
        TASKS.put(t.id, t);
        return ok(obj("taskId", t.id));
    }

    /** First poll: pending; later polls: the result computed from the task's input (ret 2 when that fails). */
    static Object poll(Req r) {
        String id = r.p("taskId").isEmpty() ? r.p("oriImgUrlMd5") : r.p("taskId");
        Task t = TASKS.get(id);
        if (t == null && r.path.endsWith("instanceAndTextSegment/result")) {
            t = sampleTask(id);
        }
        if (t == null) {
            return fail(2, "no such task");
        }
        boolean chat = "chat".equals(t.kind);
        synchronized (t) {
            if (t.polls++ == 0) {
                if (chat) {
                    return list(r, new JsonArray());
                }
                JsonObject pending = obj("code", "mask".equals(t.kind) ? -1 : 0, "status", 2, "taskId", t.id,
                        "data", obj("status", 2, "result_images", new JsonArray()));
                return seq(ok(pending), 0, 1);
            }
            if (chat) {
                return chat(r, t);
            }
            if (t.result == null) {
                try {
                    t.result = compute(t);
                } catch (Exception e) {
                    return fail(2, "task failed: " + e);
                }
            }
        }
        return seq(ok(t.result), 1, 1);
    }

    static JsonObject seq(JsonObject o, int current, int total) {
        o.addProperty("currentSeq", current);
        o.addProperty("seqTotal", total);
        return o;
    }

    /** A segmentation asked for a sample picture by its md5 name (tools/get/exampleImg). */
    static Task sampleTask(String md5) {
        JsonObject e = catalog.getAsJsonObject("tools/get/exampleImg");
        for (JsonElement it : e.getAsJsonArray("items")) {
            if (md5.equals(it.getAsJsonObject().get("oriImgUrlMd5").getAsString())) {
                Task t = new Task();
                t.kind = "segment";
                t.id = md5;
                t.polls = 1;
                t.p.put("imgUrl", it.getAsJsonObject().get("oriImgUrl").getAsString());
                return t;
            }
        }
        return null;
    }

    /** Writing: text built from the prompt, given in two steps, the second one ending with finishReason "stop". */
    static JsonObject chat(Req r, Task t) {
        String prompt = t.p.getOrDefault("content", "").trim();
        String text = prompt.isEmpty() ? "" : "「" + prompt + "」\n" + String.join("\n", Arrays.asList(
                "1. " + prompt + ": the first idea.", "2. " + prompt + ": said another way.", "3. " + prompt + ": in one line."));
        boolean last = t.polls > 2;
        JsonArray list = new JsonArray();
        list.add(obj("content", last ? text : text.substring(0, text.length() / 2), "finishReason", last ? "stop" : ""));
        return list(r, list);
    }

    static BufferedImage input(Task t, String... names) throws IOException {
        for (String n : names) {
            BufferedImage img = image(t.p.get(n));
            if (img != null) {
                return StandInImages.argb(img);
            }
        }
        return null;
    }

    static int num(Task t, String k, int def) {
        try {
            return (int) Float.parseFloat(t.p.getOrDefault(k, ""));
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /** An AI background's prompt: the one sent, else (a template run sends its style and no prompt) the prompt of that style's template. */
    static String backgroundPrompt(Task t) {
        String prompt = t.p.getOrDefault("prompt", "");
        for (JsonElement it : catalog.getAsJsonObject("aiBackgroundList/XL/list").getAsJsonArray("items")) {
            if (prompt.isEmpty() && it.getAsJsonObject().get("style").getAsString().equals(t.p.get("style"))) {
                prompt = it.getAsJsonObject().get("prompt").getAsString();
            }
        }
        return prompt.isEmpty() ? "style " + t.p.get("style") : prompt;
    }

    static BufferedImage calc(String op, BufferedImage in) {
        in = StandInImages.argb(in);
        int w = in.getWidth(), h = in.getHeight();
        switch (op) {
            case "mask":
                return StandInImages.maskImage(StandInImages.subject(in), w, h);
            case "cutout":
                return StandInImages.cutout(in, StandInImages.subject(in));
            case "upscale":
                float s = Math.min(2f, 4096f / Math.max(w, h));
                return StandInImages.scale(in, Math.round(w * s), Math.round(h * s));
            case "smooth":
                return StandInImages.median(in);
            case "filter":
                return StandInImages.filter(in, 0);
            default:
                throw new IllegalArgumentException(op);
        }
    }

    static JsonObject compute(Task t) throws IOException {
        BufferedImage in = input(t, "imgUrl", "imageUrl", "imageFile", "srcImageFile", "referenceUrl");
        JsonObject data = obj("status", 1);
        JsonObject res = obj("code", 0, "status", 1, "taskId", t.id, "data", data);
        if ("painting".equals(t.kind)) {
            if (in == null && !t.p.getOrDefault("referenceUrl", "").isEmpty()) {
                throw new IOException("reference image not found");
            }
            float aspect = 1f;
            try {
                aspect = Math.max(0.25f, Math.min(4f, Float.parseFloat(t.p.getOrDefault("aspect", "1"))));
            } catch (NumberFormatException e) {
                // keeps a square
            }
            int w = aspect >= 1 ? 768 : Math.round(768 * aspect), h = aspect >= 1 ? Math.round(768 / aspect) : 768;
            return withImage(res, StandInImages.picture(t.p.get("prompt"), Math.max(64, w), Math.max(64, h), in));
        }
        if (in == null) {
            throw new IOException("input image not found");
        }
        int w = in.getWidth(), h = in.getHeight();
        boolean[] subject = StandInImages.subject(in);
        switch (t.kind) {
            case "mask":
            case "upscale":
            case "smooth":
                return withImage(res, calc(t.kind, in));
            case "filter":
                return withImage(res, StandInImages.filter(in, num(t, "filter_id", 0)));
            case "inpaint":
                BufferedImage scribble = input(t, "scribbleImageFile");
                return withImage(res, StandInImages.fill(in, scribble != null ? StandInImages.maskOf(scribble, w, h) : subject));
            case "expand":
                return withImage(res, StandInImages.expand(in, num(t, "target_w", w), num(t, "target_h", h), num(t, "img_pos_x", 0),
                        num(t, "img_pos_y", 0), num(t, "img_width", w), num(t, "img_height", h)));
            case "replace":
                BufferedImage mask = input(t, "maskImgUrl");
                BufferedImage over = input(t, "refImgUrl");
                boolean[] m = mask != null ? StandInImages.maskOf(mask, w, h) : subject;
                return withImage(res, StandInImages.paste(in, m, over != null ? over
                        : StandInImages.picture(t.p.get("prompt"), w, h, null)));
            case "background": // the app's mask: white = background, black = subject
                BufferedImage bgMask = input(t, "maskUrl");
                BufferedImage style = input(t, "styleImageUrl");
                boolean[] bg = bgMask != null ? StandInImages.maskOf(bgMask, w, h) : subject;
                for (int i = 0; bgMask == null && i < bg.length; i++) {
                    bg[i] = !bg[i];
                }
                return withImage(res, StandInImages.paste(in, bg, style != null ? style : StandInImages.picture(backgroundPrompt(t), w, h, null)));
            case "edit":
                int tw = num(t, "target_w", w), th = num(t, "target_h", h);
                BufferedImage second = input(t, "imgUrlSecond");
                BufferedImage out = StandInImages.scale(in, tw > 0 ? tw : w, th > 0 ? th : h);
                if (second != null) {
                    java.awt.Graphics2D g = out.createGraphics();
                    g.setComposite(java.awt.AlphaComposite.getInstance(java.awt.AlphaComposite.SRC_OVER, 0.35f));
                    g.drawImage(second, 0, 0, out.getWidth(), out.getHeight(), null);
                    g.dispose();
                }
                java.awt.Graphics2D g = out.createGraphics();
                StandInImages.write(g, t.p.get("prompt"), out.getWidth(), out.getHeight());
                g.dispose();
                return withImage(res, out);
            case "segment":
                Rectangle box = StandInImages.bbox(subject, w, h);
                JsonArray contour = new JsonArray(), corners = new JsonArray();
                int[][] pts = {{box.x, box.y}, {box.x + box.width, box.y}, {box.x + box.width, box.y + box.height}, {box.x, box.y + box.height}};
                for (int[] p : pts) {
                    JsonArray pt = new JsonArray();
                    pt.add((float) p[0]);
                    pt.add((float) p[1]);
                    contour.add(pt);
                    corners.add(pt);
                }
                JsonArray contours = new JsonArray(), boxArr = new JsonArray();
                contours.add(contour);
                for (int v : new int[]{box.x, box.y, box.x + box.width, box.y + box.height}) {
                    boxArr.add((float) v);
                }
                JsonArray inst = new JsonArray(), text = new JsonArray();
                inst.add(obj("cls_name", "subject", "box", boxArr, "mask_contours", contours));
                text.add(obj("box_coord", corners));
                data.add("instance_seg", inst);
                data.add("text_seg", text);
                return res;
            case "category":
                Rectangle b = StandInImages.bbox(subject, w, h);
                res.addProperty("category", b.height >= b.width * 1.6f ? "full_body"
                        : b.y + b.height / 2 <= h / 2 ? "upper_body" : "lower_body");
                return res;
            case "masks":
                Rectangle bb = StandInImages.bbox(subject, w, h);
                boolean[] upper = subject.clone(), lower = subject.clone();
                for (int i = 0; i < subject.length; i++) {
                    boolean top = i / w < bb.y + bb.height / 2;
                    upper[i] &= top;
                    lower[i] &= !top;
                }
                res.addProperty("fullBodyUrl", storePng(StandInImages.maskImage(subject, w, h)));
                res.addProperty("upperBodyUrl", storePng(StandInImages.maskImage(upper, w, h)));
                res.addProperty("lowerBodyUrl", storePng(StandInImages.maskImage(lower, w, h)));
                return res;
            default:
                throw new IOException("unknown task " + t.kind);
        }
    }

    /** One result picture under every name the pollers read it by. */
    static JsonObject withImage(JsonObject res, BufferedImage img) throws IOException {
        String url = storePng(img);
        res.addProperty("imgUrl", url);
        res.addProperty("imageUrl", url);
        JsonObject data = res.getAsJsonObject("data");
        data.addProperty("result_image", url);
        data.addProperty("upsample_image", url);
        JsonArray images = new JsonArray();
        images.add(obj("imageUrl", url, "isUnsafe", 0));
        data.add("result_images", images);
        return res;
    }
}
