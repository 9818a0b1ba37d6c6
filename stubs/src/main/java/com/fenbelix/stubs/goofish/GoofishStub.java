/*
 * Builds its shops, products, orders, categories and per-category attributes once in the
 * constructor from the seed resource, turning each seed "days_ago" into epoch seconds counted back
 * from construction time; an order's pay_time is one hour earlier than that day mark. Each
 * endpoint registered through api runs check first: the queued 429 rejections, then the optional
 * IP list, then appid, timestamp and sign. The handler then runs while holding the lock on this
 * stub, which the test hooks addProduct and removeProduct also take. Product views turn stored
 * "/img/" paths into absolute links from the server's base URL, so they depend on start having
 * been called. Listings are sorted newest first before page slices them.
 */
package com.fenbelix.stubs.goofish;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fenbelix.stubs.Http;
import com.fenbelix.stubs.Http.Fail;
import com.fenbelix.stubs.Http.Req;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

/**
 * Stand-in for the marketplace open platform (闲管家开放平台) that GoofishClient talks to: a small
 * in-memory server seeded from seed/goofish.json. Every call is POST /api/open/{name} with query
 * appid / timestamp / sign (md5 of "key,md5(body),timestamp,secret"), answering {code, msg, data}.
 * Product images are small JPEGs generated on request at GET /img/{name}.jpg. Not the real platform.
 */
public final class GoofishStub {

    private final Http http = new Http((code, msg) -> {
        ObjectNode o = Http.obj();
        o.put("code", code);
        o.put("msg", msg);
        return o;
    });
    private final String appKey;
    private final String appSecret;
    /** State below is guarded by this stub. */
    private final List<JsonNode> shops = new ArrayList<>();
    private final Map<Long, ObjectNode> products = new LinkedHashMap<>();
    private final List<ObjectNode> orders = new ArrayList<>();
    private final ArrayNode categories = Http.JSON.createArrayNode();
    private final Map<String, JsonNode> attributes = new HashMap<>();
    private long nextId = 710000;
    private final AtomicInteger qpsRejects = new AtomicInteger();
    private volatile List<String> allowedIps;

    public GoofishStub() throws IOException {
        JsonNode seed;
        try (InputStream in = GoofishStub.class.getResourceAsStream("/seed/goofish.json")) {
            seed = in == null ? Http.obj() : Http.JSON.readTree(in);
        }
        appKey = seed.path("app_key").asText("demo-app-key");
        appSecret = seed.path("app_secret").asText("demo-app-secret");
        long now = System.currentTimeMillis() / 1000;
        seed.path("shops").forEach(shops::add);
        for (JsonNode c : seed.path("categories")) {
            categories.add(category(c));
        }
        for (JsonNode s : seed.path("products")) {
            ObjectNode p = s.deepCopy();
            long t = now - p.remove("days_ago").asLong() * 86400;
            p.put("create_time", t);
            p.put("online_time", t);
            p.put("update_time", t);
            ArrayNode imgs = p.putArray("images");
            s.path("images").forEach(n -> imgs.add("/img/" + n.asText() + ".jpg"));
            ObjectNode shop = p.putArray("publish_shop").addObject();
            shop.put("user_name", p.path("user_name").asText());
            shop.put("title", p.path("title").asText());
            shop.put("content", p.path("content").asText());
            shop.set("images", imgs.deepCopy());
            long id = p.path("product_id").asLong();
            nextId = Math.max(nextId, id);
            products.put(id, p);
        }
        for (JsonNode s : seed.path("orders")) {
            ObjectNode o = s.deepCopy();
            JsonNode p = products.get(o.remove("product_id").asLong());
            o.put("pay_time", now - o.remove("days_ago").asLong() * 86400 - 3600);
            ObjectNode goods = o.putObject("goods");
            goods.put("product_id", p.path("product_id").asLong());
            goods.put("title", p.path("title").asText());
            orders.add(o);
        }
        api("shop/list", b -> page(new ArrayList<>(shops), 1, 100));
        api("product/list", this::productList);
        api("product/detail", b -> {
            ObjectNode p = products.get(b.path("product_id").asLong());
            if (p == null) {
                throw new Fail(404, "商品不存在");
            }
            return view(p);
        });
        api("product/create", this::create);
        api("order/list", b -> {
            long from = b.path("start_time").asLong(0);
            long to = b.path("end_time").asLong(Long.MAX_VALUE);
            List<JsonNode> hit = new ArrayList<>();
            for (ObjectNode o : orders) {
                long t = o.path("pay_time").asLong();
                if (t >= from && t <= to) {
                    hit.add(o);
                }
            }
            hit.sort(Comparator.comparingLong((JsonNode o) -> o.path("pay_time").asLong()).reversed());
            return page(hit, b.path("page_no").asInt(1), b.path("page_size").asInt(20));
        });
        api("category/list", b -> Http.obj().set("list", categories));
        api("attribute/list", b -> {
            JsonNode list = attributes.get(b.path("channel_cat_id").asText());
            if (list == null) {
                throw new Fail(400, "类目不存在");
            }
            return Http.obj().set("list", list);
        });
        http.on("GET /img/{name}", r -> new Http.Raw(200, "image/jpeg", jpeg(r.var("name"))));
    }

    public String appKey() {
        return appKey;
    }

    public String appSecret() {
        return appSecret;
    }

    public int start(String host, int port) throws IOException {
        return http.start(host, port);
    }

    public void stop() {
        http.stop();
    }

    /** e.g. http://127.0.0.1:8081 (no trailing slash, no /api/open). */
    public String baseUrl() {
        return http.baseUrl();
    }

    /** Test-only: the next n requests answer code 429 "请求太频繁". */
    public void rejectNextAsQps(int n) {
        qpsRejects.set(n);
    }

    /** Test-only: only these client IPs pass (none given = every IP); others get 403 "IP 不在白名单". */
    public void allowIps(String... ips) {
        allowedIps = ips.length == 0 ? null : List.of(ips);
    }

    /**
     * Test-only: adds an on-sale product of shop userName ("" = published by no shop this app can
     * see) with images /img/{name}; returns its id.
     */
    public synchronized long addProduct(String userName, String title, String... images) {
        ObjectNode p = Http.obj();
        long id = ++nextId;
        long now = System.currentTimeMillis() / 1000;
        p.put("product_id", id).put("user_name", userName).put("title", title).put("content", title).put("price", 100)
                .put("stock", 1).put("product_status", 22).put("sale_status", 1).put("publish_status", 3)
                .put("item_biz_type", 2).put("sp_biz_type", 1).put("channel_cat_id", "401")
                .put("create_time", now).put("online_time", now).put("update_time", now);
        ArrayNode imgs = p.putArray("images");
        for (String n : images) {
            imgs.add("/img/" + n);
        }
        if (!userName.isEmpty()) {
            p.putArray("publish_shop").addObject().put("user_name", userName).put("title", title).set("images", imgs.deepCopy());
        }
        products.put(id, p);
        return id;
    }

    /** Test-only: removes a product. */
    public synchronized void removeProduct(long id) {
        products.remove(id);
    }

    /** Moves a seed category's attributes into the attribute table; returns the node without them. */
    private ObjectNode category(JsonNode c) {
        ObjectNode n = Http.obj();
        n.put("channel_cat_id", c.path("channel_cat_id").asText());
        n.put("channel_cat_name", c.path("channel_cat_name").asText());
        attributes.put(c.path("channel_cat_id").asText(), c.has("attributes") ? c.get("attributes") : Http.JSON.createArrayNode());
        if (c.has("children")) {
            ArrayNode kids = n.putArray("children");
            c.get("children").forEach(k -> kids.add(category(k)));
        }
        return n;
    }

    private void api(String name, Function<JsonNode, Object> h) {
        http.on("POST /api/open/" + name, r -> {
            check(r);
            JsonNode body = r.json();
            ObjectNode o = Http.obj();
            o.put("code", 0);
            o.put("msg", "success");
            synchronized (this) {
                o.set("data", Http.JSON.valueToTree(h.apply(body)));
            }
            return o;
        });
    }

    private void check(Req r) throws Exception {
        if (qpsRejects.getAndUpdate(n -> Math.max(0, n - 1)) > 0) {
            throw new Fail(429, "请求太频繁");
        }
        List<String> ips = allowedIps;
        if (ips != null && !ips.contains(r.ex().getRemoteAddress().getAddress().getHostAddress())) {
            throw new Fail(403, "IP 不在白名单");
        }
        if (!appKey.equals(r.q("appid"))) {
            throw new Fail(401, "签名错误：appid 无效");
        }
        long ts;
        try {
            ts = Long.parseLong(r.q("timestamp"));
        } catch (NumberFormatException e) {
            throw new Fail(408, "时间戳无效");
        }
        if (Math.abs(System.currentTimeMillis() / 1000 - ts) > 300) {
            throw new Fail(408, "时间戳过期");
        }
        String bodyMd5 = md5(r.body());
        if (!md5((appKey + "," + bodyMd5 + "," + ts + "," + appSecret).getBytes(StandardCharsets.UTF_8)).equalsIgnoreCase(r.q("sign"))) {
            throw new Fail(401, "签名错误");
        }
    }

    private Object productList(JsonNode b) {
        List<JsonNode> hit = new ArrayList<>();
        for (ObjectNode p : products.values()) {
            long t = p.path("update_time").asLong();
            if ((!b.has("product_status") || b.get("product_status").asInt() == p.path("product_status").asInt())
                    && t >= b.path("update_time_start").asLong(0) && t <= b.path("update_time_end").asLong(Long.MAX_VALUE)) {
                hit.add(view(p));
            }
        }
        hit.sort(Comparator.comparingLong((JsonNode p) -> p.path("update_time").asLong()).reversed());
        return page(hit, b.path("page_no").asInt(1), b.path("page_size").asInt(20));
    }

    private Object create(JsonNode b) {
        String user = b.path("publish_shop").path(0).path("user_name").asText("");
        if (shops.stream().noneMatch(s -> s.path("user_name").asText().equals(user))) {
            throw new Fail(400, "店铺不存在或未授权：" + user);
        }
        ObjectNode p = b.deepCopy();
        long id = ++nextId;
        long now = System.currentTimeMillis() / 1000;
        p.put("product_id", id);
        p.put("user_name", user);
        p.put("product_status", 10);
        p.put("sale_status", 0);
        p.put("publish_status", 1);
        p.put("create_time", now);
        p.put("update_time", now);
        products.put(id, p);
        return Http.obj().put("product_id", id);
    }

    /** {list, count, page_no, page_size}; page_size at most 100. */
    private ObjectNode page(List<JsonNode> all, int pageNo, int pageSize) {
        if (pageNo < 1 || pageSize < 1 || pageSize > 100) {
            throw new Fail(400, "page_no 须 ≥1，page_size 须在 1–100 之间");
        }
        ObjectNode o = Http.obj();
        ArrayNode list = o.putArray("list");
        long from = (long) (pageNo - 1) * pageSize;
        for (long i = from; i < Math.min(all.size(), from + pageSize); i++) {
            list.add(all.get((int) i));
        }
        o.put("count", all.size());
        o.put("page_no", pageNo);
        o.put("page_size", pageSize);
        return o;
    }

    /** A copy of the product with its own /img/ paths made absolute. */
    private ObjectNode view(ObjectNode p) {
        ObjectNode v = p.deepCopy();
        absolute(v.path("images"));
        v.path("publish_shop").forEach(s -> absolute(s.path("images")));
        return v;
    }

    private void absolute(JsonNode imgs) {
        if (imgs instanceof ArrayNode a) {
            for (int i = 0; i < a.size(); i++) {
                if (a.get(i).asText().startsWith("/img/")) {
                    a.set(i, a.textNode(http.baseUrl() + a.get(i).asText()));
                }
            }
        }
    }

    /** A 240×240 JPEG whose colours follow the name. */
    private static byte[] jpeg(String name) throws IOException {
        if (!name.endsWith(".jpg")) {
            throw new Fail(404, "图片不存在");
        }
        int h = name.hashCode();
        BufferedImage img = new BufferedImage(240, 240, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.getHSBColor((h & 0xff) / 255f, 0.45f, 0.9f));
        g.fillRect(0, 0, 240, 240);
        g.setColor(Color.getHSBColor(((h >> 8) & 0xff) / 255f, 0.6f, 0.6f));
        g.fillOval(60, 60, 120, 120);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", out);
        return out.toByteArray();
    }

    private static String md5(byte[] b) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(b));
    }
}
