package com.pelvador.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

/**
 * Stand-in for the platform's API server, started in-process on 127.0.0.1: serves a folder of
 * recordings, one subfolder a record id, and computes every answer from what is there.
 * A record folder holds record.json (access_token, watermark_position and any other playback
 * info field, which goes out as it is), media files named by quality (same.mp4, 360p.mp4 or
 * .m3u8), lang.srt subtitle files, and optionally cuepoint.msg and watermark.png.
 */
public class ApiServer {
    private final File mRoot;
    private HttpServer mServer;
    private String mBaseUrl;

    public ApiServer(File root) {
        mRoot = root;
    }

    /**
     * 在给定端口启动（0 为任意端口），返回服务地址
     */
    public String start(int port) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        mServer.createContext("/api/playback", exchange -> answer(exchange, () -> playback(query(exchange))));
        mServer.createContext("/api/dispatch_replay", exchange -> answer(exchange, () -> dispatch(query(exchange))));
        mServer.createContext("/files/", this::file);
        mServer.setExecutor(Executors.newCachedThreadPool());
        mServer.start();
        mBaseUrl = "http://127.0.0.1:" + mServer.getAddress().getPort();
        return mBaseUrl;
    }

    public void stop() {
        mServer.stop(0);
    }

    private JSONObject playback(Map<String, String> query) throws Exception {
        File dir = record(query.get("record_id"));
        if (dir == null) {
            return error(404, "record not found");
        }
        JSONObject record = new JSONObject(read(new File(dir, "record.json")));
        if (!record.optString("access_token").equals(query.get("access_token"))) {
            return error(403, "access_token is invalid");
        }
        String files = mBaseUrl + "/files/" + dir.getName() + "/";
        List<String> media = names(dir, ".mp4", ".m3u8");
        JSONArray definition = new JSONArray();
        for (String name : media) {
            definition.put(name.substring(0, name.lastIndexOf('.')));
        }
        String same = media.isEmpty() ? "" : media.get(0);
        JSONObject server = new JSONObject();
        server.put("uri", "/files/" + dir.getName() + "/" + same);
        server.put("rand", UUID.randomUUID().toString());
        server.put(streamType(same), new JSONObject().put("same", new JSONArray().put(files + same)));
        JSONObject watermark = new JSONObject();
        watermark.put("url", new File(dir, "watermark.png").isFile() ? files + "watermark.png" : "");
        watermark.put("position", record.optInt("watermark_position"));
        JSONArray srt = new JSONArray();
        for (String name : names(dir, ".srt")) {
            srt.put(new JSONObject().put("lang", name.substring(0, name.length() - 4))
                    .put("url", files + name).put("is_default", srt.length() == 0 ? 1 : 0));
        }
        JSONObject data = new JSONObject();
        data.put("definition", definition);
        data.put("default_server", server);
        data.put("dispatch_server", mBaseUrl);
        data.put("cue_point", new File(dir, "cuepoint.msg").isFile() ? files + "cuepoint.msg" : "");
        data.put("watermark", watermark);
        data.put("subtitle_info", new JSONObject().put("srt", srt));
        // record.json 的其他字段原样下发，可覆盖上面计算的字段
        for (Iterator<String> it = record.keys(); it.hasNext(); ) {
            String key = it.next();
            if (!key.equals("access_token") && !key.equals("watermark_position")) {
                data.put(key, record.get(key));
            }
        }
        return new JSONObject().put("code", 200).put("msg", "success").put("data", data);
    }

    /**
     * 按 uri 找到回放，返回所请求且存在的清晰度地址：data[streamType][quality] = [url]
     */
    private JSONObject dispatch(Map<String, String> query) throws Exception {
        String uri = query.getOrDefault("uri", "");
        String[] parts = uri.split("/");
        File dir = parts.length == 4 ? record(parts[2]) : null;
        if (dir == null) {
            return error(404, "record not found");
        }
        String ext = uri.substring(uri.lastIndexOf('.'));
        String quality = query.getOrDefault("quality", "");
        List<String> asked = new ArrayList<>();
        if (quality.startsWith("[")) {
            JSONArray array = new JSONArray(quality);
            for (int i = 0; i < array.length(); i++) {
                asked.add(array.getString(i));
            }
        } else {
            asked.addAll(Arrays.asList(quality.split(",")));
        }
        JSONObject streams = new JSONObject();
        for (String q : asked) {
            if (new File(dir, q + ext).isFile()) {
                streams.put(q, new JSONArray().put(mBaseUrl + "/files/" + dir.getName() + "/" + q + ext));
            }
        }
        if (streams.length() == 0) {
            return error(404, "no stream");
        }
        JSONObject data = new JSONObject().put(streamType(uri), streams);
        return new JSONObject().put("code", 200).put("msg", "success").put("data", data);
    }

    private void file(HttpExchange exchange) throws IOException {
        String[] parts = exchange.getRequestURI().getPath().split("/");
        File dir = parts.length == 4 ? record(parts[2]) : null;
        File file = dir == null || !parts[3].matches("[\\w.-]+") ? null : new File(dir, parts[3]);
        if (file == null || !file.isFile()) {
            send(exchange, 404, new byte[0]);
        } else {
            send(exchange, 200, Files.readAllBytes(file.toPath()));
        }
    }

    private File record(String id) {
        if (id == null || !id.matches("[\\w-]+")) {
            return null;
        }
        File dir = new File(mRoot, id);
        return new File(dir, "record.json").isFile() ? dir : null;
    }

    /**
     * 以给定后缀结尾的文件名，same 在前，其余按名字排序
     */
    private static List<String> names(File dir, String... suffixes) {
        List<String> names = new ArrayList<>();
        String[] all = dir.list();
        Arrays.sort(all);
        for (String name : all) {
            for (String suffix : suffixes) {
                if (name.endsWith(suffix)) {
                    names.add(name.startsWith("same.") ? 0 : names.size(), name);
                }
            }
        }
        return names;
    }

    private static String streamType(String name) {
        return name.endsWith(".mp4") ? "mp4_domainname" : "hls_domainname";
    }

    private static JSONObject error(int code, String msg) throws Exception {
        return new JSONObject().put("code", code).put("msg", msg);
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    private interface Answer {
        JSONObject get() throws Exception;
    }

    private static void answer(HttpExchange exchange, Answer answer) throws IOException {
        try {
            send(exchange, 200, answer.get().toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            send(exchange, 500, new byte[0]);
        }
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
