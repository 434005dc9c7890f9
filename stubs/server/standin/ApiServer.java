// Stand-in for the app's API server (the real one cannot be had here): a small HTTP server on
// 127.0.0.1 answering /app-api.php?action=NAME as FissApi, ApiClient and ApiCallback expect,
// {"status":"success","message":..,"data":..} or {"status":"error","message":..}. It keeps its state
// in memory and computes every answer from the request and that state. Uploaded files are kept and
// served back under /files/. Each area of actions registers itself from its own class.
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public final class ApiServer {
    /** One action: returns the reply's data (a JsonObject, a JsonArray or null), or throws Fail. */
    public interface Action {
        Object handle(Req r) throws Fail;
    }

    /** A refused request: the message goes out as {"status":"error"} with this HTTP code. */
    public static final class Fail extends Exception {
        final int code;
        final JsonObject data;

        public Fail(String message) {
            this(200, message, null);
        }

        public Fail(int code, String message, JsonObject data) {
            super(message);
            this.code = code;
            this.data = data;
        }
    }

    /** A file part of a multipart request. */
    public static final class Upload {
        public final String name;
        public final String type;
        public final byte[] bytes;

        Upload(String name, String type, byte[] bytes) {
            this.name = name;
            this.type = type;
            this.bytes = bytes;
        }
    }

    public static final class User {
        public final int id;
        public final String username;
        public String email;
        public String password;
        public final String inviteCode;
        public final int inviterId;
        public final long createdAt = System.currentTimeMillis();
        /** Free-form profile fields (nickname, avatar, bio, ...), as community_profile lists them. */
        public final JsonObject profile = new JsonObject();
        /** Balances by currency: usdt, fc, spx, points. */
        public final Map<String, Double> wallet = new ConcurrentHashMap<>();
        /** USDT this user has put into FC finance: from 10 on, a valid member of their inviter's team. */
        public double financeUsdt;

        User(int id, String username, String email, String password, String inviteCode, int inviterId) {
            this.id = id;
            this.username = username;
            this.email = email;
            this.password = password;
            this.inviteCode = inviteCode;
            this.inviterId = inviterId;
            profile.addProperty("nickname", username);
        }

        public double balance(String currency) {
            return wallet.getOrDefault(currency, 0d);
        }

        /** Takes amount from a balance; refuses, with the refusal text, to take it below zero. */
        public synchronized void spend(String currency, double amount, String refusal) throws Fail {
            if (balance(currency) + 1e-9 < amount) throw new Fail(refusal);
            wallet.put(currency, balance(currency) - amount);
        }

        public synchronized void credit(String currency, double amount) {
            wallet.put(currency, balance(currency) + amount);
        }
    }

    /** One request: its action, its merged query and form fields, its files and its user. */
    public final class Req {
        public final String action;
        public final String method;
        public final Map<String, String> params;
        public final Map<String, List<Upload>> files;
        final String session;

        Req(String action, String method, Map<String, String> params, Map<String, List<Upload>> files, String session) {
            this.action = action;
            this.method = method;
            this.params = params;
            this.files = files;
            this.session = session;
        }

        public String str(String key) {
            String v = params.get(key);
            return v == null ? "" : v.trim();
        }

        public double num(String key) {
            try {
                return Double.parseDouble(str(key));
            } catch (NumberFormatException e) {
                return 0;
            }
        }

        public int integer(String key) {
            return (int) num(key);
        }

        public String required(String key, String message) throws Fail {
            String v = str(key);
            if (v.isEmpty()) throw new Fail(message);
            return v;
        }

        /** The logged-in user, or null. */
        public User userOrNull() {
            Integer id = session == null ? null : sessions.get(session);
            return id == null ? null : users.get(id);
        }

        public User user() throws Fail {
            User u = userOrNull();
            if (u == null) throw new Fail(401, "请先登录", null);
            return u;
        }

        public List<Upload> uploads(String field) {
            return files.getOrDefault(field, new ArrayList<>());
        }
    }

    public static final Gson GSON = new Gson();
    private final Map<String, Action> actions = new HashMap<>();
    public final Map<Integer, User> users = new ConcurrentHashMap<>();
    final Map<String, Integer> sessions = new ConcurrentHashMap<>();
    private final Map<String, Upload> stored = new ConcurrentHashMap<>();
    private final AtomicInteger ids = new AtomicInteger(1000);
    /** Codes sent "by email", by address. */
    public final Map<String, String> mailbox = new ConcurrentHashMap<>();
    /** Every action asked for, in order. */
    public final List<String> seen = new java.util.concurrent.CopyOnWriteArrayList<>();
    public final Team team;
    public final Tasks tasks;
    /** The last response's new session, handed to the cookie of that response. */
    private final ThreadLocal<String> newSession = new ThreadLocal<>();
    private HttpServer http;
    private String base;

    public final Community community;
    public final Video video;
    public final Wallet wallet;
    public final Heartbeats heartbeats = new Heartbeats();
    public final AppRelease releases;

    public ApiServer() {
        Auth.register(this);
        community = Community.register(this);
        Spx.register(this);
        Im.register(this);
        video = Video.register(this);
        wallet = Wallet.register(this);
        team = Team.register(this);
        tasks = Tasks.register(this, team);
        Profile.register(this);
        releases = AppRelease.register(this);
    }

    public void on(String action, Action handler) {
        actions.put(action, handler);
    }

    /** Runs another action for the same request, e.g. to read the config it answers. */
    public Object handle(String action, Req r) throws Fail {
        return actions.get(action).handle(r);
    }

    /** Starts on 127.0.0.1 with a free port; returns the base URL, e.g. http://127.0.0.1:41234. */
    public String start() throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/app-api.php", this::api);
        http.createContext("/files/", this::file);
        http.createContext("/api/heartbeat.php", heartbeats);
        http.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        http.start();
        base = "http://127.0.0.1:" + http.getAddress().getPort();
        return base;
    }

    public void stop() {
        if (http != null) http.stop(0);
    }

    public String base() {
        return base;
    }

    public int nextId() {
        return ids.incrementAndGet();
    }

    public User addUser(String username, String email, String password, int inviterId) {
        int id = nextId();
        String code = Integer.toString(id * 7919 + 100000, 36).toUpperCase();
        User u = new User(id, username, email, password, code, inviterId);
        users.put(id, u);
        return u;
    }

    public User userByEmail(String email) {
        for (User u : users.values()) if (u.email.equalsIgnoreCase(email)) return u;
        return null;
    }

    public User userByName(String username) {
        for (User u : users.values()) if (u.username.equalsIgnoreCase(username)) return u;
        return null;
    }

    /** Opens a session for the user: its id goes out as the PHPSESSID cookie of this reply. */
    public String login(User u) {
        String token = UUID.randomUUID().toString().replace("-", "");
        sessions.put(token, u.id);
        newSession.set(token);
        return token;
    }

    public void logout(Req r) {
        if (r.session != null) sessions.remove(r.session);
    }

    /** Keeps a file and returns the URL that serves it. */
    public String store(Upload up) {
        String key = nextId() + "_" + up.name.replaceAll("[^A-Za-z0-9._-]", "_");
        stored.put(key, up);
        return base + "/files/" + key;
    }

    public static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i + 1 < kv.length; i += 2) o.add(String.valueOf(kv[i]), GSON.toJsonTree(kv[i + 1]));
        return o;
    }

    public static JsonArray arr(Iterable<?> items) {
        JsonArray a = new JsonArray();
        for (Object o : items) a.add(o instanceof JsonElement ? (JsonElement) o : GSON.toJsonTree(o));
        return a;
    }

    private void api(HttpExchange ex) throws IOException {
        try {
            Map<String, String> params = new LinkedHashMap<>();
            Map<String, List<Upload>> files = new LinkedHashMap<>();
            parseForm(ex.getRequestURI().getRawQuery(), params);
            // The query's action picks the handler, as the real script's $_GET does; a posted
            // "action" field (im_friend_handle's accept/reject) stays a parameter.
            String action = params.getOrDefault("action", "");
            byte[] body = ex.getRequestBody().readAllBytes();
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("multipart/form-data")) parseMultipart(body, type, params, files);
            else if (body.length > 0) parseForm(new String(body, StandardCharsets.UTF_8), params);
            seen.add(action);
            Action handler = actions.get(action);
            if (handler == null) {
                send(ex, 404, "text/plain", ("unknown action " + action).getBytes(StandardCharsets.UTF_8));
                return;
            }
            newSession.remove();
            JsonObject out = new JsonObject();
            int code = 200;
            try {
                Object data = handler.handle(new Req(action, ex.getRequestMethod(), params, files, cookie(ex)));
                out.addProperty("status", "success");
                out.addProperty("message", "ok");
                if (data instanceof JsonObject && ((JsonObject) data).has("__message")) {
                    out.add("message", ((JsonObject) data).remove("__message"));
                }
                if (data != null) out.add("data", data instanceof JsonElement ? (JsonElement) data : GSON.toJsonTree(data));
            } catch (Fail f) {
                code = f.code;
                out.addProperty("status", "error");
                out.addProperty("message", f.getMessage());
                if (f.data != null) out.add("data", f.data);
            }
            String token = newSession.get();
            if (token != null) ex.getResponseHeaders().add("Set-Cookie", "PHPSESSID=" + token + "; Path=/; HttpOnly");
            send(ex, code, "application/json; charset=utf-8", out.toString().getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Adds a message to a success reply. */
    public static JsonObject message(JsonObject data, String message) {
        data.addProperty("__message", message);
        return data;
    }

    private void file(HttpExchange ex) throws IOException {
        Upload up = stored.get(ex.getRequestURI().getPath().substring("/files/".length()));
        if (up == null) send(ex, 404, "text/plain", new byte[0]);
        else send(ex, 200, up.type, up.bytes);
    }

    private static void send(HttpExchange ex, int code, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    private static String cookie(HttpExchange ex) {
        for (String header : ex.getRequestHeaders().getOrDefault("Cookie", new ArrayList<>())) {
            for (String part : header.split(";")) {
                String p = part.trim();
                if (p.startsWith("PHPSESSID=")) return p.substring("PHPSESSID=".length());
            }
        }
        return null;
    }

    private static void parseForm(String raw, Map<String, String> into) {
        if (raw == null || raw.isEmpty()) return;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            // A repeated key keeps only its last value, and a key ending in "[]" stays a plain
            // string key here; PHP instead gathers repeated "name[]" fields into an array under
            // "name", and turns dots and spaces in field names into underscores, which this parser
            // leaves as they are.
            into.put(k, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
    }

    private static void parseMultipart(byte[] body, String type, Map<String, String> params, Map<String, List<Upload>> files) {
        String boundary = "--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "");
        byte[] sep = boundary.getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, sep, 0);
        while (pos >= 0) {
            int start = pos + sep.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            start += 2; // CRLF after the boundary
            int next = indexOf(body, sep, start);
            if (next < 0) break;
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            ByteArrayOutputStream content = new ByteArrayOutputStream();
            content.write(body, headEnd + 4, next - 2 - (headEnd + 4));
            String name = attr(head, "name");
            String fileName = attr(head, "filename");
            if (fileName == null) {
                params.put(name, content.toString(StandardCharsets.UTF_8));
            } else {
                String partType = "application/octet-stream";
                for (String line : head.split("\r\n")) {
                    if (line.toLowerCase().startsWith("content-type:")) partType = line.substring(13).trim();
                }
                // Files are grouped under the field name exactly as sent, brackets included, which
                // is why community_publish asks for "images[]"; PHP would list the same parts in
                // $_FILES under "images".
                files.computeIfAbsent(name, k -> new ArrayList<>()).add(new Upload(fileName, partType, content.toByteArray()));
            }
            pos = next;
        }
    }

    private static String attr(String head, String key) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("[; ]" + key + "=\"([^\"]*)\"").matcher(head);
        return m.find() ? m.group(1) : null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) if (data[i + j] != pattern[j]) continue outer;
            return i;
        }
        return -1;
    }
}
