package nacos;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

/**
 * Stand-in for a Nacos config server, JDK only: the part of the HTTP API that nacos-client 1.4.x
 * uses for config, with contents kept in memory by tenant, group and dataId. Not a Nacos server:
 * no cluster, persistence, auth, naming or history.
 *
 * Start: java stubs/nacos/NacosServer.java PORT
 */
public class NacosServer {

    private static final char WORD_SEPARATOR = '\u0002';
    private static final char LINE_SEPARATOR = '\u0001';

    private final Map<String, String> contents = new ConcurrentHashMap<>();
    private final Object changed = new Object();
    private HttpServer server;

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        new NacosServer().start(port);
        System.out.println("Nacos stand-in listening on 127.0.0.1:" + port);
    }

    public void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/nacos/v1/cs/configs", this::handle);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "nacos-stand-in");
            t.setDaemon(true);
            return t;
        }));
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            Map<String, String> params = params(exchange);
            String path = exchange.getRequestURI().getPath();
            String method = exchange.getRequestMethod();
            if (path.endsWith("/listener")) {
                // the client asks for no hang-up while it initialises new listeners
                String timeout = exchange.getRequestHeaders().getFirst("Long-Pulling-Timeout");
                boolean noHangUp = "true".equals(exchange.getRequestHeaders().getFirst("Long-Pulling-Timeout-No-Hangup"));
                respond(exchange, 200, listen(params.get("Listening-Configs"), noHangUp ? 0 : timeout == null ? 30000 : Long.parseLong(timeout)));
                return;
            }
            String key = key(params.get("tenant"), params.get("group"), params.get("dataId"));
            if ("GET".equals(method)) {
                String content = contents.get(key);
                respond(exchange, content == null ? 404 : 200, content == null ? "config data not exist" : content);
                return;
            }
            if ("POST".equals(method)) {
                contents.put(key, params.get("content"));
            } else if ("DELETE".equals(method)) {
                contents.remove(key);
            } else {
                respond(exchange, 405, "method not allowed");
                return;
            }
            synchronized (changed) {
                changed.notifyAll();
            }
            respond(exchange, 200, "true");
        } catch (RuntimeException e) {
            respond(exchange, 400, String.valueOf(e.getMessage()));
        }
    }

    /**
     * Answers the entries whose md5 differs from the stored content's, waiting up to timeout for
     * one to change.
     */
    private String listen(String listening, long timeout) throws UnsupportedEncodingException {
        long end = System.currentTimeMillis() + timeout;
        synchronized (changed) {
            while (true) {
                String changedEntries = changedEntries(listening);
                long wait = end - System.currentTimeMillis();
                if (!changedEntries.isEmpty() || wait <= 0) {
                    return URLEncoder.encode(changedEntries, "UTF-8");
                }
                try {
                    changed.wait(wait);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return "";
                }
            }
        }
    }

    private String changedEntries(String listening) {
        StringBuilder result = new StringBuilder();
        for (String entry : listening.split(String.valueOf(LINE_SEPARATOR))) {
            String[] words = entry.split(String.valueOf(WORD_SEPARATOR), -1);
            if (words.length < 3) {
                continue;
            }
            String tenant = words.length > 3 ? words[3] : null;
            if (!md5(contents.get(key(tenant, words[1], words[0]))).equals(words[2])) {
                result.append(words[0]).append(WORD_SEPARATOR).append(words[1]);
                if (tenant != null) {
                    result.append(WORD_SEPARATOR).append(tenant);
                }
                result.append(LINE_SEPARATOR);
            }
        }
        return result.toString();
    }

    private static String key(String tenant, String group, String dataId) {
        if (dataId == null || dataId.isEmpty()) {
            throw new IllegalArgumentException("dataId is required");
        }
        String g = group == null || group.isEmpty() ? "DEFAULT_GROUP" : group;
        return (tenant == null ? "" : tenant) + WORD_SEPARATOR + g + WORD_SEPARATOR + dataId;
    }

    /**
     * As the client counts it: lower-case hex of the UTF-8 bytes, "" for no content.
     */
    private static String md5(String content) {
        if (content == null) {
            return "";
        }
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(content.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> params(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        parse(exchange.getRequestURI().getRawQuery(), params);
        try (InputStream in = exchange.getRequestBody()) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                body.write(buffer, 0, n);
            }
            parse(new String(body.toByteArray(), StandardCharsets.UTF_8), params);
        }
        return params;
    }

    private static void parse(String form, Map<String, String> params) throws UnsupportedEncodingException {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int index = pair.indexOf('=');
            String name = URLDecoder.decode(index < 0 ? pair : pair.substring(0, index), "UTF-8");
            params.put(name, index < 0 ? "" : URLDecoder.decode(pair.substring(index + 1), "UTF-8"));
        }
    }

    private static void respond(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain;charset=UTF-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
