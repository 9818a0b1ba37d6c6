/*
 * Wraps java.net.http calls to the backend: it prefixes each path with the base URL, attaches the
 * bearer token when one is set, and unwraps the response envelope so callers get only the data
 * node. Failures surface as ApiError. A nonzero envelope code carries the backend code and
 * message, a body without code is reported by HTTP status, and network or parse problems become
 * code 0 with a user-facing text. The JSON verbs go through send with a 20-second default timeout.
 * Multipart uploads build their body by hand and use 60 seconds, and the fission image upload
 * tries a presigned direct PUT before falling back to multipart.
 */
package com.fenbelix.client;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.HttpTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.UUID;

/**
 * 后端客户端。
 * 信封：{code:0, data} 成功 / {code, msg} 失败；Bearer 令牌鉴权。
 */
public class ApiClient {

    /** 默认服务地址。 */
    public static final String PRODUCTION_BASE_URL = "https://api-service.example";

    /** 用户可读的连接失败提示（不暴露 IP、端口、UUID、原始网络堆栈）。 */
    public static final String UNREACHABLE = "无法连接服务器，请检查网络后重试。";

    /**
     * The 8-second limit covers connecting only; each request also sets its own overall timeout.
     */
    private final HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(8)).build();
    private final ObjectMapper mapper = new ObjectMapper();

    private String baseUrl = PRODUCTION_BASE_URL;
    /**
     * Null or blank means requests go out without an Authorization header.
     */
    private String token;

    public void setBaseUrl(String baseUrl) {
        if (baseUrl == null || baseUrl.isBlank()) {
            return;
        }
        String u = baseUrl.trim();
        while (u.endsWith("/")) {
            u = u.substring(0, u.length() - 1);
        }
        this.baseUrl = u;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }

    public JsonNode get(String path) {
        // 普通读请求：20 秒上限。
        return send("GET", path, null, true, Duration.ofSeconds(20));
    }

    /** 无鉴权的公开读接口：不携带 Bearer。 */
    public JsonNode getAnonymous(String path) {
        return send("GET", path, null, false, Duration.ofSeconds(20));
    }

    public JsonNode post(String path, ObjectNode body) {
        return send("POST", path, body, true, Duration.ofSeconds(20));
    }

    /** 调用方自定超时；为 null 时使用 20 秒。 */
    public JsonNode post(String path, ObjectNode body, Duration timeout) {
        return send("POST", path, body, true, timeout == null ? Duration.ofSeconds(20) : timeout);
    }

    /** 无鉴权的公开写接口：不携带 Bearer。 */
    public JsonNode postAnonymous(String path, ObjectNode body) {
        return send("POST", path, body, false, Duration.ofSeconds(20));
    }

    public JsonNode put(String path, ObjectNode body) {
        return send("PUT", path, body, true, Duration.ofSeconds(20));
    }

    public JsonNode delete(String path) {
        return send("DELETE", path, null, true, Duration.ofSeconds(20));
    }

    /**
     * 通用上传：读取文件后以 multipart POST 到指定路径。
     */
    public JsonNode upload(String path, Path file, String purpose) {
        try {
            // A file read failure, such as a missing file, is reported as the unreachable message
            // with code 0, the same as a network error.
            return uploadBytes(path, Files.readAllBytes(file), file.getFileName().toString(), purpose);
        } catch (ApiError e) {
            throw e;
        } catch (Exception e) {
            throw new ApiError(0, UNREACHABLE);
        }
    }

    /** 字节多部分上传：直接上传字节缓冲，无需落盘临时文件。 */
    public JsonNode uploadBytes(String path, byte[] fileBytes, String filename, String purpose) {
        try {
            // A random UUID makes it unlikely that the boundary text also appears inside the file
            // bytes.
            String boundary = "----xyzs" + UUID.randomUUID().toString().replace("-", "");
            byte[] body = buildMultipart(boundary, purpose, filename, fileBytes);
            HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(baseUrl + path))
                    .timeout(Duration.ofSeconds(60))
                    .header("Content-Type", "multipart/form-data; boundary=" + boundary)
                    .POST(HttpRequest.BodyPublishers.ofByteArray(body));
            if (token != null && !token.isBlank()) b.header("Authorization", "Bearer " + token);
            HttpResponse<String> resp = http.send(b.build(), HttpResponse.BodyHandlers.ofString());
            JsonNode root = mapper.readTree(resp.body().isBlank() ? "{}" : resp.body());
            // Unlike send, no 401 or 404 mapping happens here; a missing code only reports the
            // HTTP status with a generic message.
            if (!root.has("code")) throw new ApiError(resp.statusCode(), "服务无响应");
            int code = root.path("code").asInt();
            if (code != 0) throw new ApiError(code, root.path("msg").asText("请求失败"));
            return root.get("data");
        } catch (ApiError e) {
            throw e;
        } catch (Exception e) {
            throw new ApiError(0, UNREACHABLE);
        }
    }

    /**
     * 裂变参考图上传：优先预签名直传，失败降级为 multipart。
     */
    public JsonNode uploadFissionImage(byte[] jpegBytes, String filename) {
        try {
            ObjectNode req = mapper.createObjectNode();
            req.put("purpose", "fission");
            req.put("contentType", "image/jpeg");
            JsonNode signed = post("/api/v1/storage/presign", req);
            // Direct upload happens only when the server sets direct and returns both a URL and a
            // key; otherwise control drops to the multipart call at the end.
            if (signed != null && signed.path("direct").asBoolean(false)) {
                String uploadUrl = signed.path("uploadUrl").asText("");
                String key = signed.path("key").asText("");
                if (!uploadUrl.isBlank() && !key.isBlank()) {
                    HttpRequest.Builder putRequest = HttpRequest.newBuilder(URI.create(uploadUrl))
                            .timeout(Duration.ofSeconds(120))
                            .PUT(HttpRequest.BodyPublishers.ofByteArray(jpegBytes));
                    JsonNode headers = signed.path("headers");
                    if (headers != null && headers.isObject()) {
                        // Server-supplied headers replace the default, so no Content-Type is added
                        // when a headers object is present.
                        headers.fields().forEachRemaining(e -> putRequest.header(e.getKey(), e.getValue().asText("")));
                    } else {
                        putRequest.header("Content-Type", "image/jpeg");
                    }
                    HttpResponse<Void> putResp = http.send(putRequest.build(), HttpResponse.BodyHandlers.discarding());
                    if (putResp.statusCode() >= 200 && putResp.statusCode() < 300) {
                        ObjectNode confirm = mapper.createObjectNode();
                        confirm.put("key", key);
                        // A non-2xx PUT falls through to multipart instead of throwing.
                        return post("/api/v1/storage/confirm", confirm);
                    }
                }
            }
        } catch (ApiError e) {
            // ApiError from the presign or confirm calls is rethrown, so those failures are not
            // retried via multipart; only exceptions from the direct PUT itself, which post does
            // not wrap, reach the fallback.
            throw e;
        } catch (Exception ignored) {
            // fall through to multipart
        }
        return uploadBytes("/api/v1/storage/upload", jpegBytes, filename, "fission");
    }

    private static byte[] buildMultipart(String boundary, String purpose, String filename, byte[] fileBytes) throws Exception {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // Two parts: purpose, defaulting to temp when null, then the file as octet-stream,
        // followed by the closing boundary.
        String head = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"purpose\"\r\n\r\n"
                + (purpose == null ? "temp" : purpose) + "\r\n"
                + "--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + filename + "\"\r\nContent-Type: application/octet-stream\r\n\r\n";
        bos.write(head.getBytes(StandardCharsets.UTF_8));
        bos.write(fileBytes);
        bos.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        return bos.toByteArray();
    }

    /**
     * Lets callers build request bodies with the same ObjectMapper that later serializes them.
     */
    public ObjectNode obj() {
        return mapper.createObjectNode();
    }

    private JsonNode send(String method, String path, ObjectNode body, boolean withToken, Duration timeout) {
        try {
            // Null, zero or negative timeouts fall back to 20 seconds.
            Duration wait = timeout == null || timeout.isZero() || timeout.isNegative() ? Duration.ofSeconds(20) : timeout;
            HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(baseUrl + path))
                    .timeout(wait);
            if (withToken && token != null && !token.isBlank()) {
                b.header("Authorization", "Bearer " + token);
            }
            if ("GET".equals(method)) {
                b.GET();
            } else if ("PUT".equals(method)) {
                b.header("Content-Type", "application/json");
                b.PUT(HttpRequest.BodyPublishers.ofString(body == null ? "{}" : mapper.writeValueAsString(body)));
            } else if ("DELETE".equals(method)) {
                b.method("DELETE", HttpRequest.BodyPublishers.noBody());
            } else {
                // Any method string not matched above is sent as a JSON POST, with {} when body is
                // null.
                b.header("Content-Type", "application/json");
                b.POST(HttpRequest.BodyPublishers.ofString(body == null ? "{}" : mapper.writeValueAsString(body)));
            }
            HttpResponse<String> resp = http.send(b.build(), HttpResponse.BodyHandlers.ofString());
            // A blank body parses as {}, so it falls into the missing-code branch and is reported
            // by status.
            JsonNode root = mapper.readTree(resp.body().isBlank() ? "{}" : resp.body());
            if (!root.has("code")) {
                int sc = resp.statusCode();
                if (sc == 404) {
                    throw new ApiError(404, "接口不存在，请确认本机服务已更新并重启。");
                }
                // The 401 message is the exact text unauthorized() matches on.
                throw new ApiError(sc, sc == 401 ? "未登录" : "服务无响应");
            }
            int code = root.path("code").asInt();
            if (code != 0) {
                throw new ApiError(code, root.path("msg").asText("请求失败"));
            }
            // Returns null when the envelope has no data field.
            return root.get("data");
        } catch (ApiError e) {
            throw e;
        } catch (HttpTimeoutException e) {
            // A timed-out request gets a distinct message, still with code 0.
            throw new ApiError(0, "请求超时，请稍后重试。");
        } catch (Exception e) {
            throw new ApiError(0, UNREACHABLE);
        }
    }

    /** HTTP 业务错误（携带后端 code/msg） */
    public static class ApiError extends RuntimeException {
        /**
         * Backend envelope code, HTTP status when the envelope is missing, or 0 for local and
         * network failures.
         */
        public final int code;

        public ApiError(int code, String message) {
            super(message);
            this.code = code;
        }

        public boolean unauthorized() {
            // Also checks the message, so an envelope error carrying the backend's own code but
            // the not-logged-in text still counts.
            return code == 401 || "未登录".equals(getMessage());
        }
    }
}
