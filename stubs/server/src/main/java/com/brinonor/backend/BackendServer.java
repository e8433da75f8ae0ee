// Backend stand-in's HTTP front: the app's API under /api/, Agora cloud recording under /v1/apps/, OSS objects everywhere else.
package com.brinonor.backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

/** One stand-in server; each instance keeps its own state. Start with {@link #start(int)}. */
public final class BackendServer {
    /** The bucket the app's OssManager uploads to; media URLs are baseUrl() + BUCKET + "/" + key. */
    public static final String BUCKET = "media-bucket";
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final Pattern AGORA = Pattern.compile(
        "/v1/apps/[^/]+/cloud_recording/(?:acquire|resourceid/([^/]+)/(?:sid/([^/]+)/)?mode/[^/]+/(start|stop))");

    private final HttpServer http;
    volatile Shop shop;
    private final Map<String, String> types = new ConcurrentHashMap<>(); // key -> content type
    private final Map<String, byte[]> bytes = new ConcurrentHashMap<>();
    private final Map<String, String> resources = new HashMap<>(); // Agora resourceId -> cname
    private final Map<String, String> sids = new HashMap<>();      // Agora sid -> resourceId

    private BackendServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.setExecutor(Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "backend-stub"); t.setDaemon(true); return t; }));
        shop = new Shop(this);
        http.createContext("/api/", this::api);
        http.createContext("/v1/apps/", this::agora);
        http.createContext("/", this::oss);
        http.start();
    }

    public static BackendServer start(int port) throws IOException { return new BackendServer(port); }
    public int port() { return http.getAddress().getPort(); }
    /** http://127.0.0.1:PORT/ : the Agora base URL and the OSS endpoint (without the slash). */
    public String baseUrl() { return "http://127.0.0.1:" + port() + "/"; }
    /** The app's Retrofit base URL. */
    public String apiUrl() { return baseUrl() + "api/"; }
    public void stop() { http.stop(0); }
    /** Reloads the seed into the app's backend, keeping the port; stored objects and recording ids stay. */
    public void reset() { shop = new Shop(this); }
    /** Test hook standing in for the payment provider's notification: the only way an order gets paid. */
    public void markPaid(String orderId) { Shop s = shop; synchronized (s) { s.markPaid(orderId); } }
    /** The last SMS or voice code sent to the phone, or null. */
    public String lastSmsCode(String phone) { Shop s = shop; synchronized (s) { return s.codes.get(phone); } }

    public static void main(String[] args) throws IOException {
        BackendServer s = start(args.length > 0 ? Integer.parseInt(args[0].trim()) : 0);
        System.out.println("backend stand-in on " + s.baseUrl() + "  API " + s.apiUrl() + "  media " + s.baseUrl() + BUCKET + "/");
    }

    String media(String key) {
        if (key == null || key.isEmpty() || key.startsWith("http")) return key == null ? "" : key;
        return baseUrl() + BUCKET + "/" + key;
    }

    /** Turns a media URL the app sends back into its object key. */
    String key(String v) {
        if (v == null) return "";
        int q = v.indexOf('?');
        if (q >= 0) v = v.substring(0, q);
        String own = baseUrl() + BUCKET + "/";
        return v.startsWith(own) ? v.substring(own.length()) : v.startsWith("http") ? v.substring(v.lastIndexOf('/') + 1) : v;
    }

    private void api(HttpExchange ex) throws IOException {
        Map<String, String> q = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw != null) for (String kv : raw.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) q.put(dec(kv.substring(0, i)), dec(kv.substring(i + 1)));
        }
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        JsonObject b = body.trim().startsWith("{") ? JsonParser.parseString(body).getAsJsonObject() : new JsonObject();
        String route = ex.getRequestURI().getPath().substring("/api/".length());
        Map<String, Object> resp = new HashMap<>();
        try {
            Object data;
            Shop s = shop;
            synchronized (s) { data = s.call(route, new Shop.Req(q, b)); }
            if (data == null) { send(ex, 404, "text/plain", ("no route " + route).getBytes(StandardCharsets.UTF_8)); return; }
            resp.put("returnValue", 0); resp.put("errMsg", ""); resp.put("data", data);
        } catch (Shop.Fail f) {
            resp.put("returnValue", 1); resp.put("errMsg", f.getMessage());
        } catch (RuntimeException e) {
            e.printStackTrace();
            resp.put("returnValue", 2); resp.put("errMsg", "参数错误: " + e);
        }
        send(ex, 200, "application/json; charset=utf-8", GSON.toJson(resp).getBytes(StandardCharsets.UTF_8));
    }

    private static String dec(String s) { return URLDecoder.decode(s, StandardCharsets.UTF_8); }

    /** Agora cloud recording: acquire a resource per channel, start gives a sid, stop ends it and names the file. */
    private synchronized void agora(HttpExchange ex) throws IOException {
        JsonObject b = JsonParser.parseString(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        Matcher m = AGORA.matcher(ex.getRequestURI().getPath());
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        Map<String, Object> r = new HashMap<>();
        int code = 200;
        String cname = b.has("cname") ? b.get("cname").getAsString() : "";
        // Only the Basic scheme is checked, not the credentials it carries. Agora's cloud
        // recording REST API rejects a wrong customer ID or secret with 401.
        if (auth == null || !auth.startsWith("Basic ")) { code = 401; r.put("message", "Invalid authentication credentials"); }
        else if (!m.matches() || !"POST".equals(ex.getRequestMethod())) { code = 404; r.put("message", "no Route matched"); }
        else if (m.group(3) == null) {
            String rid = UUID.randomUUID().toString().replace("-", "") + Long.toHexString(System.nanoTime());
            resources.put(rid, cname);
            r.put("resourceId", rid);
        } else if (!cname.equals(resources.get(m.group(1)))) { code = 404; r.put("code", 404); r.put("reason", "resource not found for channel " + cname); }
        else if (m.group(3).equals("start")) {
            String sid = UUID.randomUUID().toString().replace("-", "");
            sids.put(sid, m.group(1));
            r.put("resourceId", m.group(1)); r.put("sid", sid);
        } else if (!m.group(1).equals(sids.remove(m.group(2)))) { code = 404; r.put("code", 404); r.put("reason", "sid not recording"); }
        else {
            r.put("resourceId", m.group(1)); r.put("sid", m.group(2));
            // Nothing is recorded or uploaded here: the file name is built from the sid and cname,
            // and no object is stored under it, so a GET for that key gives 404 unless something
            // PUTs it. Agora writes the recording to the configured third-party storage.
            r.put("serverResponse", Map.of("fileList", "video/" + m.group(2) + "_" + cname + ".m3u8", "fileListMode", "string", "uploadingStatus", "uploaded"));
        }
        send(ex, code, "application/json", GSON.toJson(r).getBytes(StandardCharsets.UTF_8));
    }

    /** OSS objects: PUT /<bucket>/<key> (path style) or /<key> (virtual host or CNAME style), GET and HEAD serve them back. */
    private void oss(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().substring(1);
        String key = path.startsWith(BUCKET + "/") ? path.substring(BUCKET.length() + 1) : path;
        String method = ex.getRequestMethod();
        if (method.equals("PUT")) {
            byte[] data = ex.getRequestBody().readAllBytes();
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            bytes.put(key, data);
            types.put(key, type == null ? "application/octet-stream" : type);
            ex.getResponseHeaders().add("ETag", "\"" + md5(data).toUpperCase() + "\"");
            ex.getResponseHeaders().add("x-oss-request-id", UUID.randomUUID().toString());
            send(ex, 200, null, null);
        } else if (method.equals("DELETE")) {
            bytes.remove(key); types.remove(key);
            send(ex, 204, null, null);
        } else if ((method.equals("GET") || method.equals("HEAD")) && (bytes.containsKey(key) || key.startsWith("seed/"))) {
            byte[] data = bytes.computeIfAbsent(key, BackendServer::placeholder);
            send(ex, 200, types.getOrDefault(key, "image/png"), method.equals("HEAD") ? null : data);
        } else {
            send(ex, 404, "application/xml", ("<Error><Code>NoSuchKey</Code><Key>" + key + "</Key></Error>").getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Seed media have no uploaded bytes: a small one-colour PNG per key stands in for them. */
    private static byte[] placeholder(String key) {
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.HSBtoRGB((key.hashCode() & 0xff) / 255f, 0.5f, 0.9f);
        for (int x = 0; x < 64; x++) for (int y = 0; y < 64; y++) img.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try { ImageIO.write(img, "png", out); } catch (IOException e) { throw new IllegalStateException(e); }
        return out.toByteArray();
    }

    static String md5(byte[] data) {
        try { return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data))); }
        catch (Exception e) { throw new IllegalStateException(e); }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        if (type != null) ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body == null ? -1 : body.length);
        if (body != null) try (OutputStream o = ex.getResponseBody()) { o.write(body); }
        ex.close();
    }
}
