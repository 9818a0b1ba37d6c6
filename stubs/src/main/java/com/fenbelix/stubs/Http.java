/*
 * Matches each request against routes in the order they were registered, and the first hit wins.
 * Each {var} becomes a one-segment regex group whose value is URL-decoded. A handler's result is
 * sent as JSON with status 200, unless it is a Raw, whose status, type and bytes are sent as
 * given. A Fail becomes errorBody(code, msg) and any other exception errorBody(500, …), both still
 * with HTTP 200.
 */
package com.fenbelix.stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in support: a tiny router over the JDK's HttpServer, shared by the two stand-in servers.
 * Routes are "METHOD /path/{var}"; a handler returns the reply body (a JSON node), or throws
 * {@link Fail} for an error envelope {code, msg}.
 */
public final class Http {

    public static final ObjectMapper JSON = new ObjectMapper();

    /** An error answered as {code, msg}. */
    public static final class Fail extends RuntimeException {
        public final int code;

        public Fail(int code, String msg) {
            super(msg);
            this.code = code;
        }
    }

    /** One request: method, path variables, query, raw body, headers. */
    public record Req(HttpExchange ex, Map<String, String> vars, Map<String, String> query, byte[] body) {
        public String var(String name) {
            return vars.get(name);
        }

        public String q(String name) {
            return query.getOrDefault(name, "");
        }

        public JsonNode json() {
            try {
                return body.length == 0 ? JSON.createObjectNode() : JSON.readTree(body);
            } catch (IOException e) {
                throw new Fail(400, "请求体不是 JSON");
            }
        }

        public String header(String name) {
            String v = ex.getRequestHeaders().getFirst(name);
            return v == null ? "" : v;
        }
    }

    /** Raw reply: status, content type and bytes (for files and images). */
    public record Raw(int status, String contentType, byte[] bytes) {
    }

    @FunctionalInterface
    public interface Handler {
        Object handle(Req req) throws Exception;
    }

    private record Route(String method, Pattern pattern, List<String> names, Handler handler) {
    }

    private final List<Route> routes = new ArrayList<>();
    private final java.util.function.BiFunction<Integer, String, Object> errorBody;
    private HttpServer server;
    private volatile String baseUrl = "";

    /** @param errorBody builds the error reply from (code, msg) */
    public Http(java.util.function.BiFunction<Integer, String, Object> errorBody) {
        this.errorBody = errorBody;
    }

    public Http on(String route, Handler h) {
        String[] mp = route.split(" ", 2);
        List<String> names = new ArrayList<>();
        Matcher m = Pattern.compile("\\{(\\w+)}").matcher(mp[1]);
        StringBuilder rx = new StringBuilder();
        int last = 0;
        while (m.find()) {
            rx.append(Pattern.quote(mp[1].substring(last, m.start()))).append("([^/]+)");
            names.add(m.group(1));
            last = m.end();
        }
        rx.append(Pattern.quote(mp[1].substring(last)));
        routes.add(new Route(mp[0], Pattern.compile(rx.toString()), names, h));
        return this;
    }

    public int start(String host, int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(host, port), 0);
        server.setExecutor(Executors.newFixedThreadPool(16, r -> {
            Thread t = new Thread(r, "stub-http");
            t.setDaemon(true);
            return t;
        }));
        server.createContext("/", this::serve);
        server.start();
        baseUrl = "http://" + host + ":" + server.getAddress().getPort();
        return server.getAddress().getPort();
    }

    /** e.g. http://127.0.0.1:8080 once started (no trailing slash). */
    public String baseUrl() {
        return baseUrl;
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
        }
    }

    private void serve(HttpExchange ex) throws IOException {
        Object out;
        int status = 200;
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            String path = ex.getRequestURI().getRawPath();
            Route hit = null;
            Matcher m = null;
            for (Route r : routes) {
                Matcher mm = r.pattern.matcher(path);
                if (r.method.equals(ex.getRequestMethod()) && mm.matches()) {
                    hit = r;
                    m = mm;
                    break;
                }
            }
            if (hit == null) {
                throw new Fail(404, "接口不存在");
            }
            Map<String, String> vars = new LinkedHashMap<>();
            for (int i = 0; i < hit.names.size(); i++) {
                vars.put(hit.names.get(i), URLDecoder.decode(m.group(i + 1), StandardCharsets.UTF_8));
            }
            out = hit.handler.handle(new Req(ex, vars, query(ex.getRequestURI().getRawQuery()), body));
        } catch (Fail f) {
            out = errorBody.apply(f.code, f.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            out = errorBody.apply(500, "服务内部错误：" + e.getMessage());
        }
        byte[] bytes;
        String type = "application/json; charset=utf-8";
        if (out instanceof Raw raw) {
            status = raw.status;
            type = raw.contentType;
            bytes = raw.bytes;
        } else {
            bytes = JSON.writeValueAsBytes(out);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            ex.getResponseBody().write(bytes);
        }
        ex.close();
    }

    public static Map<String, String> query(String raw) {
        Map<String, String> q = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) {
            return q;
        }
        for (String kv : raw.split("&")) {
            if (kv.isEmpty()) {
                continue;
            }
            int i = kv.indexOf('=');
            String k = URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), StandardCharsets.UTF_8);
            String v = i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8);
            q.put(k, v);
        }
        return q;
    }

    public static ObjectNode obj() {
        return JSON.createObjectNode();
    }
}
