/*
 * Wraps a handful of open-platform endpoints behind typed methods. Each method builds a JSON body
 * and hands it to call, which repeats send until the reply code is 0 and retries only throttling
 * rejections. send reads the key pair from LocalSettingsStore on every request, waits its turn in
 * pace, signs the body with nested MD5 and posts it. It turns transport failures, timeouts and
 * replies without a code into GoofishException. pace keeps one shared next-start slot under
 * paceLock, so all threads using one instance are spaced by the configured interval. List
 * endpoints pass through list, so callers get an object rather than a bare array.
 */
package com.fenbelix.client;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fenbelix.common.GoofishException;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.HttpTimeoutException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.HexFormat;

/**
 * 闲管家开放平台客户端。
 * 每个接口 POST JSON 到 {base}/api/open/{name}，查询串带 appid / timestamp / sign；
 * 回包 {code, msg, data}，code 0 为成功，方法返回 data。
 * 密钥与请求间隔每次请求现读（改完立即生效）；所有线程共用一个最小请求间隔。线程安全。
 */
public class GoofishClient {

    /** 默认开放平台地址；系统属性 xyzs.goofishBaseUrl 可覆盖。 */
    public static final String PRODUCTION_BASE_URL = "https://open.goofish.example";

    /** 限流（QPS）被拒时最多尝试的次数。 */
    private static final int QPS_TRIES = 5;

    /**
     * Sets only the connect timeout; the 20 s limit per request is set in send.
     */
    private final HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(8)).build();
    private final ObjectMapper mapper = new ObjectMapper();
    /**
     * Read in every send for the key pair and in every pace for the interval, so edits take effect
     * on the next request without rebuilding the client.
     */
    private final LocalSettingsStore local;
    /**
     * Guards nextStart only; the sleep in pace happens outside it, so a waiting thread never stops
     * other threads from reserving their slots.
     */
    private final Object paceLock = new Object();
    /** 下一个请求最早可开始的时刻（nanoTime），受 paceLock 保护。 */
    private long nextStart = System.nanoTime();

    public GoofishClient(LocalSettingsStore local) {
        this.local = local;
    }

    public JsonNode listShops() {
        return list(call("shop/list", mapper.createObjectNode()));
    }

    /** 商品列表；前三个参数为 null 时不过滤。页码从 1 开始。 */
    public JsonNode listProducts(Integer productStatus, Long updateFromSec, Long updateToSec, int pageNo, int pageSize) {
        ObjectNode b = mapper.createObjectNode();
        if (productStatus != null) b.put("product_status", productStatus);
        if (updateFromSec != null) b.put("update_time_start", updateFromSec);
        if (updateToSec != null) b.put("update_time_end", updateToSec);
        b.put("page_no", pageNo);
        b.put("page_size", pageSize);
        return list(call("product/list", b));
    }

    /**
     * Unlike the list endpoints, the data node is returned without passing through list.
     */
    public JsonNode getProduct(long productId) {
        ObjectNode b = mapper.createObjectNode();
        b.put("product_id", productId);
        return call("product/detail", b);
    }

    /** 订单列表；时间为秒。 */
    public JsonNode listOrders(int pageNo, int pageSize, long beginEpochSec, long endEpochSec) {
        ObjectNode b = mapper.createObjectNode();
        b.put("page_no", pageNo);
        b.put("page_size", pageSize);
        b.put("start_time", beginEpochSec);
        b.put("end_time", endEpochSec);
        return list(call("order/list", b));
    }

    public JsonNode getCategories(int itemBizType, int spBizType) {
        ObjectNode b = mapper.createObjectNode();
        b.put("item_biz_type", itemBizType);
        b.put("sp_biz_type", spBizType);
        return list(call("category/list", b));
    }

    public JsonNode getAttributes(int itemBizType, int spBizType, String channelCatId) {
        ObjectNode b = mapper.createObjectNode();
        b.put("item_biz_type", itemBizType);
        b.put("sp_biz_type", spBizType);
        b.put("channel_cat_id", channelCatId);
        return list(call("attribute/list", b));
    }

    /** 创建草稿：请求体原样发送；超时等失败不重试（避免重复草稿），只在限流被拒时重试。 */
    public JsonNode createProduct(ObjectNode body) {
        return call("product/create", body);
    }

    /** 列表接口统一为带 list 数组的对象。 */
    private JsonNode list(JsonNode data) {
        // An array such as [a, b] becomes {"list": [a, b]}; objects, other values and a missing
        // data node (null) are returned unchanged.
        if (data != null && data.isArray()) {
            ObjectNode o = mapper.createObjectNode();
            o.set("list", data);
            return o;
        }
        return data;
    }

    private JsonNode call(String name, ObjectNode body) {
        // The loop has no bound of its own: it ends by returning data or throwing, and the QPS
        // branch stops continuing once attempt reaches QPS_TRIES, so there are at most five sends.
        for (int attempt = 1; ; attempt++) {
            JsonNode root = send(name, body);
            // send already guarantees a code field; a code that doesn't read as an int falls back
            // to -1 and is treated as an error.
            int code = root.path("code").asInt(-1);
            String msg = root.path("msg").asText("");
            if (code == 0) {
                // A success reply without a data field yields null here.
                return root.get("data");
            }
            // 限流：按请求间隔（pace）重试，几次仍失败再报错。
            if ((code == 429 || GoofishException.isQps(msg)) && attempt < QPS_TRIES) {
                continue;
            }
            String lower = msg.toLowerCase();
            // Messages that mention the signature, authentication or appid are reported as 401
            // whatever code the platform used; other errors keep the platform's code.
            boolean auth = lower.contains("sign") || msg.contains("签名") || msg.contains("鉴权") || lower.contains("appid");
            throw GoofishException.of(auth ? 401 : code, msg);
        }
    }

    private JsonNode send(String name, ObjectNode body) {
        // Both values are trimmed before the emptiness check, so keys made only of spaces count as
        // missing and stray whitespace never enters the signature.
        String key = local.get(LocalSettingsStore.APP_KEY).trim();
        String secret = local.get(LocalSettingsStore.APP_SECRET).trim();
        if (key.isEmpty() || secret.isEmpty()) {
            throw new GoofishException(401, "请先在设置里填写闲管家 AppKey / AppSecret。");
        }
        try {
            // Pacing runs before the timestamp is taken, so a long wait never leaves the request
            // with an older timestamp.
            pace();
            String json = mapper.writeValueAsString(body);
            long ts = System.currentTimeMillis() / 1000;
            // The body is serialized once, and the same string is both hashed and posted, so the
            // signature covers the exact bytes sent: md5 of key, md5(body), seconds and secret
            // joined by commas.
            String sign = md5(key + "," + md5(json) + "," + ts + "," + secret);
            String url = baseUrl() + "/api/open/" + name + "?appid=" + URLEncoder.encode(key, StandardCharsets.UTF_8)
                    + "&timestamp=" + ts + "&sign=" + sign;
            HttpRequest req = HttpRequest.newBuilder(URI.create(url))
                    .timeout(Duration.ofSeconds(20))
                    .header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(json, StandardCharsets.UTF_8))
                    .build();
            HttpResponse<String> resp = http.send(req, HttpResponse.BodyHandlers.ofString());
            JsonNode root;
            try {
                // A blank body is read as an empty object, and unparseable text also becomes one,
                // so both reach the missing-code branch below, which reports the HTTP status.
                root = mapper.readTree(resp.body().isBlank() ? "{}" : resp.body());
            } catch (Exception e) {
                root = mapper.createObjectNode();
            }
            if (!root.has("code")) {
                throw new GoofishException(resp.statusCode(), "闲管家返回错误（HTTP " + resp.statusCode() + "），请稍后重试。");
            }
            return root;
        } catch (GoofishException e) {
            throw e;
        } catch (InterruptedException e) {
            // Restores the interrupt flag, which pace's Thread.interrupted check clears before
            // throwing.
            Thread.currentThread().interrupt();
            throw new GoofishException(0, "请求已中断");
        } catch (HttpTimeoutException e) {
            throw new GoofishException(0, "闲管家返回错误：请求超时，请稍后重试。");
        } catch (Exception e) {
            throw new GoofishException(0, "闲管家返回错误：无法连接闲管家，请检查网络后重试。");
        }
    }

    /** 全局限速：各线程的请求开始时刻至少相隔 intervalMs。 */
    private void pace() throws InterruptedException {
        // The interval in ms converted to ns; for example, 200 ms gives 200_000_000.
        long gap = local.intervalMs() * 1_000_000L;
        long wait;
        synchronized (paceLock) {
            long now = System.nanoTime();
            // Reserves a slot. With a 200 ms interval and two threads arriving at the same
            // instant, the first gets at = now and waits 0. The second gets at = now + 200 ms and
            // waits 200 ms, and nextStart then sits a further interval ahead.
            long at = Math.max(now, nextStart);
            nextStart = at + gap;
            wait = at - now;
        }
        // Checked after reserving, so an interrupted thread still uses up its slot;
        // Thread.interrupted clears the flag, and send restores it.
        if (Thread.interrupted()) {
            throw new InterruptedException();
        }
        if (wait > 0) {
            // Splits the ns wait into ms plus the remaining ns; for example, 200_500_000 ns
            // becomes 200 ms and 500_000 ns.
            Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
        }
    }

    private static String baseUrl() {
        // Read on every request, so the property can change at runtime; a blank value falls back
        // to the production address.
        String u = System.getProperty("xyzs.goofishBaseUrl", PRODUCTION_BASE_URL);
        if (u == null || u.isBlank()) {
            u = PRODUCTION_BASE_URL;
        }
        u = u.trim();
        // Removes every trailing slash so the appended /api/open path never doubles them; a base
        // ending in "//" loses both.
        while (u.endsWith("/")) {
            u = u.substring(0, u.length() - 1);
        }
        return u;
    }

    private static String md5(String s) throws Exception {
        // Lowercase hex of the UTF-8 bytes, always 32 characters; the checked exception from
        // getInstance is caught by send's catch-all.
        return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)));
    }
}
