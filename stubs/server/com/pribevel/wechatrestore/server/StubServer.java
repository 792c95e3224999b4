// Stand-in for the app's server (not the real one): configs, accounts, recovery history, OCR through Debian's tesseract,
// a conversion stand-in that returns the uploaded bytes, and billing that always answers unpaid.
package com.pribevel.wechatrestore.server;

import com.google.gson.*;
import com.sun.net.httpserver.*;
import java.io.*;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.*;
import java.util.concurrent.*;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import static java.nio.charset.StandardCharsets.UTF_8;

public class StubServer {
    private final Gson gson = new Gson();
    public final Properties settings = new Properties();
    private final Map<String, JsonObject> users = new ConcurrentHashMap<>();
    private final JsonArray history;
    private final byte[] key = new byte[32];
    private final HttpServer server;

    public StubServer(int port, File dir) throws IOException {
        settings.load(new StringReader(text(new File(dir, "settings.properties"))));
        for (JsonElement u : gson.fromJson(text(new File(dir, "users.json")), JsonArray.class))
            users.put(u.getAsJsonObject().get("username").getAsString(), u.getAsJsonObject());
        history = gson.fromJson(text(new File(dir, "history.json")), JsonArray.class);
        new SecureRandom().nextBytes(key);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
    }

    public void start() { server.start(); }

    public void stop() { server.stop(0); }

    public static void main(String[] args) throws IOException {
        new StubServer(Integer.parseInt(args[0]), new File(args.length > 1 ? args[1] : "stubs/server")).start();
        System.out.println("stub server on " + args[0]);
    }

    private void handle(HttpExchange ex) throws IOException {
        JsonObject res;
        try {
            res = dispatch(ex.getRequestURI().getPath().substring(1), gson.fromJson(read(ex.getRequestBody()), JsonObject.class),
                    ex.getRequestHeaders().getFirst("token"));
        } catch (Exception e) {
            res = reply(500, e.getMessage(), null);
        }
        byte[] b = gson.toJson(res).getBytes(UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(200, b.length);
        try (OutputStream o = ex.getResponseBody()) { o.write(b); }
    }

    private JsonObject dispatch(String name, JsonObject q, String token) throws Exception {
        switch (name) {
            case "configs": return ok(configs());
            case "register": {
                q.add("userProducts", new JsonArray());
                JsonObject old = users.putIfAbsent(s(q, "username"), q);
                return old == null || old.get("password").equals(q.get("password")) ? ok(null) : reply(1, "用户已存在", null);
            }
            case "login": {
                String n = s(q, "username");
                JsonObject u = users.get(n);
                if (u == null || !u.get("password").getAsString().equals(s(q, "password")))
                    return reply(1, "用户名或密码错误", null);
                JsonObject d = new JsonObject();
                d.addProperty("token", token(n));
                d.addProperty("username", n);
                d.add("userProducts", u.get("userProducts"));
                d.add("configs", gson.toJsonTree(configs()));
                return ok(d);
            }
            case "recoveryHistory": {
                JsonArray a = new JsonArray();
                long now = System.currentTimeMillis();
                for (JsonElement e : history) {
                    JsonObject o = e.getAsJsonObject().deepCopy();
                    o.addProperty("time", now - o.remove("minutesAgo").getAsLong() * 60000);
                    a.add(o);
                }
                return ok(a);
            }
            case "deleteUserSelf": {
                JsonObject u = user(token);
                if (u == null) return reply(401, "未登录", null);
                if (!u.get("password").getAsString().equals(s(q, "password"))) return reply(1, "密码错误", null);
                users.remove(u.get("username").getAsString());
                return ok(null);
            }
            case "ocr": return ocr(s(q, "name"), Base64.getDecoder().decode(s(q, "data")));
            case "convert": return ok(q.get("data"));
            case "buy": return reply(1, "未支付：支付服务不可用", null);
            default: return reply(404, "unknown", null);
        }
    }

    private JsonObject ocr(String name, byte[] data) throws Exception {
        File f = File.createTempFile("ocr", name.contains(".") ? name.substring(name.lastIndexOf('.')) : null);
        try {
            Files.write(f.toPath(), data);
            Process p = new ProcessBuilder("tesseract", f.getPath(), "stdout", "-l", "chi_sim+eng").start();
            String out = read(p.getInputStream()), err = read(p.getErrorStream());
            return p.waitFor() == 0 ? ok(out.trim()) : reply(1, err, null);
        } catch (IOException e) {
            return reply(1, e.getMessage(), null);
        } finally {
            f.delete();
        }
    }

    private String token(String user) throws Exception {
        Base64.Encoder b = Base64.getUrlEncoder().withoutPadding();
        JsonObject p = new JsonObject();
        p.addProperty("sub", user);
        p.addProperty("exp", System.currentTimeMillis() / 1000 + 7 * 86400);
        String hp = b.encodeToString("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(UTF_8)) + "."
                + b.encodeToString(gson.toJson(p).getBytes(UTF_8));
        return hp + "." + sign(hp);
    }

    private JsonObject user(String token) throws Exception {
        int i = token == null ? -1 : token.lastIndexOf('.');
        if (i < 0 || !sign(token.substring(0, i)).equals(token.substring(i + 1))) return null;
        JsonObject o = gson.fromJson(new String(Base64.getUrlDecoder().decode(token.substring(token.indexOf('.') + 1, i)), UTF_8),
                JsonObject.class);
        return o.get("exp").getAsLong() > System.currentTimeMillis() / 1000 ? users.get(o.get("sub").getAsString()) : null;
    }

    private String sign(String s) throws Exception {
        Mac m = Mac.getInstance("HmacSHA256");
        m.init(new SecretKeySpec(key, "HmacSHA256"));
        return Base64.getUrlEncoder().withoutPadding().encodeToString(m.doFinal(s.getBytes(UTF_8)));
    }

    private Map<String, String> configs() {
        Map<String, String> m = new TreeMap<>();
        for (String k : settings.stringPropertyNames()) m.put(k, settings.getProperty(k));
        return m;
    }

    private JsonObject ok(Object data) { return reply(0, "ok", data); }

    private JsonObject reply(int code, String message, Object data) {
        JsonObject r = new JsonObject();
        r.addProperty("code", code);
        r.addProperty("message", message);
        r.add("data", data == null ? null : gson.toJsonTree(data));
        return r;
    }

    private static String s(JsonObject q, String k) { return q.get(k).getAsString(); }

    private static String text(File f) throws IOException { return new String(Files.readAllBytes(f.toPath()), UTF_8); }

    private static String read(InputStream in) {
        Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A");
        return s.hasNext() ? s.next() : "";
    }
}
