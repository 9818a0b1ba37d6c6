package com.fenbelix.stubs.backend;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fenbelix.stubs.Http;
import com.fenbelix.stubs.Http.Fail;
import com.fenbelix.stubs.Http.Req;
import com.fenbelix.stubs.backend.BackendStub.Account;
import org.dhatim.fastexcel.Workbook;
import org.dhatim.fastexcel.Worksheet;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;

/**
 * Stand-in (not the real service): the work side of the backend stand-in — catalog (选品库),
 * reference articles, regions and address pools, storage and files. Fission, quota and assets
 * are in {@link BackendFission}. Seeded from seed/work.json; all state in memory.
 */
public final class BackendWork {

    /** A stored file: owner account id and bytes (null until a presigned PUT arrives). */
    record Blob(long owner, byte[] bytes) {
    }

    private static final int PAGE = 20;
    private final BackendStub b;
    private final List<ObjectNode> catalog = new ArrayList<>();
    private final AtomicLong catalogIds = new AtomicLong();
    final AtomicLong ids = new AtomicLong(100);
    private final Map<Integer, JsonNode> regions = new HashMap<>();
    private final Map<Integer, Integer> parents = new HashMap<>();
    private final Map<String, Blob> files = new ConcurrentHashMap<>();
    private final Map<String, byte[]> catImages = new ConcurrentHashMap<>();
    private final String secret = UUID.randomUUID().toString();

    BackendWork(BackendStub b) {
        this.b = b;
        for (JsonNode it : b.workSeed.path("catalog")) {
            ObjectNode o = (ObjectNode) it.deepCopy();
            long id = o.path("id").asLong();
            ArrayNode imgs = o.putArray("images");
            for (int k = 1; k <= 2 + id % 3; k++) {
                imgs.add("/files/cat/" + id + "-" + k + ".jpg");
            }
            catalog.add(o);
            catalogIds.accumulateAndGet(id, Math::max);
        }
        index(b.workSeed.path("regions"), 0);
    }

    private void index(JsonNode list, int parent) {
        for (JsonNode n : list) {
            regions.put(n.path("code").asInt(), n);
            if (parent != 0) {
                parents.put(n.path("code").asInt(), parent);
            }
            index(n.path("children"), n.path("code").asInt());
        }
    }

    void register() {
        Http h = b.http;
        h.on("GET /api/v1/catalog", r -> {
            Account a = catalogUser(r);
            List<ObjectNode> all = filtered(r);
            int page = Math.max(0, num(r.q("page")));
            ObjectNode d = Http.obj();
            ArrayNode items = d.putArray("items");
            for (int i = page * PAGE; i < Math.min(all.size(), page * PAGE + PAGE); i++) {
                items.add(row(all.get(i)));
            }
            d.put("total", all.size());
            d.put("size", PAGE);
            d.put("page", page);
            ArrayNode cats = d.putArray("categories");
            b.workSeed.path("categories").forEach(c -> cats.addObject()
                    .put("id", c.path("id").asText()).put("name", c.path("name").asText()));
            d.put("proFeatures", pro(a));
            d.put("catalogExport", true);
            return BackendStub.ok(d);
        });
        h.on("GET /api/v1/catalog/tab-hints", r -> {
            catalogUser(r);
            int n;
            synchronized (catalog) {
                n = catalog.size();
            }
            ObjectNode d = Http.obj();
            d.put("pickHint", "精选 " + n + " 件货源，选中后可直接裂变到你的店铺。");
            d.put("refHint", "参考 " + b.workSeed.path("intel").size() + " 篇选品文章，每期更新。");
            return BackendStub.ok(d);
        });
        h.on("GET /api/v1/catalog/export", r -> {
            catalogUser(r);
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            Workbook wb = new Workbook(bo, "XianyuStub", "1.0");
            Worksheet ws = wb.newWorksheet("选品库");
            String[] head = {"ID", "标题", "类型", "类目", "价格", "库存", "更新时间", "货源"};
            String[] keys = {"id", "title", "goodsKindLabel", "categoryName", "priceDisplay", "stock", "updatedAt", "sourceLabel"};
            for (int c = 0; c < head.length; c++) {
                ws.value(0, c, head[c]);
            }
            List<ObjectNode> all = filtered(r);
            for (int i = 0; i < all.size(); i++) {
                ObjectNode row = row(all.get(i));
                for (int c = 0; c < keys.length; c++) {
                    JsonNode v = row.path(keys[c]);
                    if (v.isNumber()) {
                        ws.value(i + 1, c, v.numberValue());
                    } else {
                        ws.value(i + 1, c, v.asText());
                    }
                }
            }
            wb.finish();
            ObjectNode d = Http.obj();
            d.put("filename", "选品库.xlsx");
            d.put("xlsxBase64", Base64.getEncoder().encodeToString(bo.toByteArray()));
            return BackendStub.ok(d);
        });
        h.on("GET /api/v1/catalog/by-import/{pid}", r -> {
            b.auth(r);
            ObjectNode d = Http.obj();
            ArrayNode out = d.putArray("catalogIds");
            synchronized (catalog) {
                catalog.stream().filter(c -> c.path("importGoofishProductId").asText().equals(r.var("pid")))
                        .forEach(c -> out.add(c.path("id").asLong()));
            }
            return BackendStub.ok(d);
        });
        h.on("GET /api/v1/catalog/{id}", r -> {
            catalogUser(r);
            return BackendStub.ok(detail(item(r.var("id"))));
        });
        h.on("PUT /api/v1/catalog/{id}/attrs", r -> {
            catalogUser(r);
            JsonNode body = r.json();
            ObjectNode it = item(r.var("id"));
            synchronized (catalog) {
                it.put("channelCatId", body.path("channelCatId").asText());
                String pv = body.path("channelPv").asText("");
                try {
                    it.set("channelPv", pv.isBlank() ? Http.JSON.createArrayNode() : Http.JSON.readTree(pv));
                } catch (Exception e) {
                    it.put("channelPv", pv);
                }
                it.put("updatedAt", Instant.now().toString());
            }
            return BackendStub.ok(Http.obj().put("id", it.path("id").asLong()));
        });
        h.on("POST /api/v1/catalog/import-from-shop", r -> {
            Account a = b.auth(r);
            synchronized (a) {
                if (!a.catalogCurator && !a.staff && !a.superAdmin) {
                    throw new Fail(403, "无权导入选品库");
                }
            }
            JsonNode in = r.json();
            String pid = in.path("goofishProductId").asText();
            if (in.path("title").asText().isBlank()) {
                throw new Fail(400, "标题不能为空");
            }
            ObjectNode o = Http.obj();
            synchronized (catalog) {
                if (catalog.stream().anyMatch(c -> c.path("importGoofishProductId").asText().equals(pid))) {
                    throw new Fail(409, "该商品已导入选品库");
                }
                o.put("id", catalogIds.incrementAndGet());
                for (String k : new String[]{"title", "content", "goodsKind", "price", "expressFee", "stock",
                        "originalPrice", "stuffStatus", "itemBizType", "spBizType", "channelCatId", "channelPv",
                        "serviceSupport", "skuItems"}) {
                    if (in.hasNonNull(k)) {
                        o.set(k, in.get(k));
                    }
                }
                String cat = in.path("channelCatId").asText();
                for (JsonNode c : b.workSeed.path("categories")) {
                    if (!cat.isEmpty() && cat.startsWith(c.path("cat").asText())) {
                        o.put("categoryId", c.path("id").asText());
                        break;
                    }
                }
                o.set("images", in.path("imageUrls").deepCopy());
                o.put("importGoofishProductId", in.path("goofishProductId").asLong());
                o.put("sourceType", "shop");
                o.put("sourceNote", "从店铺导入（商品 " + pid + "）");
                o.put("updatedAt", Instant.now().toString());
                catalog.add(o);
            }
            ObjectNode d = Http.obj();
            d.put("listed", true);
            d.put("message", "已加入选品库");
            d.put("id", o.path("id").asLong());
            d.put("catalogId", o.path("id").asLong());
            return BackendStub.ok(d);
        });
        h.on("GET /api/v1/catalog-intel", r -> {
            catalogUser(r);
            List<JsonNode> list = new ArrayList<>();
            b.workSeed.path("intel").forEach(list::add);
            list.sort((x, y) -> x.path("pinned").asBoolean() != y.path("pinned").asBoolean()
                    ? (x.path("pinned").asBoolean() ? -1 : 1)
                    : y.path("publishedDay").asText().compareTo(x.path("publishedDay").asText()));
            ArrayNode out = Http.JSON.createArrayNode();
            for (JsonNode n : list) {
                ObjectNode o = (ObjectNode) n.deepCopy();
                o.remove(List.of("body", "links"));
                out.add(o);
            }
            return BackendStub.ok(out);
        });
        h.on("GET /api/v1/catalog-intel/{id}", r -> {
            catalogUser(r);
            for (JsonNode n : b.workSeed.path("intel")) {
                if (n.path("id").asText().equals(r.var("id"))) {
                    return BackendStub.ok(n);
                }
            }
            throw new Fail(404, "文章不存在");
        });
        h.on("GET /api/v1/addresses/regions", r -> {
            b.auth(r);
            String p = r.q("parent");
            JsonNode list = p.isBlank() ? b.workSeed.path("regions")
                    : regions.getOrDefault(num(p), Http.obj()).path("children");
            ArrayNode out = Http.JSON.createArrayNode();
            list.forEach(n -> out.addObject().put("code", n.path("code").asInt()).put("name", n.path("name").asText()));
            return BackendStub.ok(out);
        });
        h.on("GET /api/v1/addresses/platform-hot", r -> {
            BackendFission.State s = BackendFission.state(member(r));
            ArrayNode out = Http.JSON.createArrayNode();
            synchronized (s) {
                for (JsonNode n : b.workSeed.path("platformHot")) {
                    ObjectNode o = addr(n.path("id").asLong(), n.path("province").asInt(), n.path("city").asInt(),
                            n.path("district").asInt(), n.path("remark").asText(), true);
                    out.add(o.put("muted", s.muted.contains(n.path("id").asLong())));
                }
            }
            return BackendStub.ok(out);
        });
        h.on("PUT /api/v1/addresses/platform-hot/{id}/mute", r -> {
            BackendFission.State s = BackendFission.state(member(r));
            long id = num(r.var("id"));
            platform(id);
            boolean muted = r.json().path("muted").asBoolean();
            synchronized (s) {
                if (muted) {
                    s.muted.add(id);
                } else {
                    s.muted.remove(id);
                }
            }
            return BackendStub.ok(Http.obj().put("id", id).put("muted", muted));
        });
        h.on("GET /api/v1/addresses/hot", r -> {
            BackendFission.State s = BackendFission.state(member(r));
            ArrayNode out = Http.JSON.createArrayNode();
            synchronized (s) {
                s.hot.forEach(x -> out.add(hot(x)));
            }
            return BackendStub.ok(out);
        });
        h.on("POST /api/v1/addresses/hot", r -> {
            BackendFission.State s = BackendFission.state(member(r));
            JsonNode in = r.json();
            int p = in.path("province").asInt(), c = in.path("city").asInt(), d = in.path("district").asInt();
            if (!Integer.valueOf(c).equals(parents.get(d)) || !Integer.valueOf(p).equals(parents.get(c))) {
                throw new Fail(400, "请选择完整的省市区");
            }
            ObjectNode x = Http.obj();
            x.put("id", ids.incrementAndGet()).put("province", p).put("city", c).put("district", d)
                    .put("remark", in.path("remark").asText()).put("enabled", true);
            synchronized (s) {
                s.hot.add(x);
            }
            return BackendStub.ok(hot(x));
        });
        h.on("PUT /api/v1/addresses/hot/{id}", r -> {
            BackendFission.State s = BackendFission.state(member(r));
            JsonNode in = r.json();
            synchronized (s) {
                ObjectNode x = mine(s, r.var("id"));
                if (in.has("enabled")) {
                    x.put("enabled", in.path("enabled").asBoolean());
                }
                if (in.has("remark")) {
                    x.put("remark", in.path("remark").asText());
                }
                return BackendStub.ok(hot(x));
            }
        });
        h.on("DELETE /api/v1/addresses/hot/{id}", r -> {
            BackendFission.State s = BackendFission.state(member(r));
            synchronized (s) {
                s.hot.remove(mine(s, r.var("id")));
            }
            return BackendStub.ok(Http.obj().put("id", r.var("id")));
        });
        h.on("POST /api/v1/addresses/pick", r -> {
            Account a = b.auth(r);
            JsonNode in = r.json();
            ThreadLocalRandom rnd = ThreadLocalRandom.current();
            ObjectNode d = Http.obj();
            if ("nationwide".equals(in.path("strategy").asText())) {
                int p = in.path("province").asInt();
                if (!regions.containsKey(p) || parents.containsKey(p)) {
                    throw new Fail(400, "请先选省");
                }
                int c = in.path("city").asInt();
                if (!Integer.valueOf(p).equals(parents.get(c))) {
                    c = pickChild(p);
                }
                return BackendStub.ok(d.put("province", p).put("city", c).put("district", pickChild(c)));
            }
            BackendFission.State s = BackendFission.state(a);
            List<JsonNode> pool = new ArrayList<>();
            synchronized (s) {
                b.workSeed.path("platformHot").forEach(n -> {
                    if (!s.muted.contains(n.path("id").asLong())) {
                        pool.add(n);
                    }
                });
                s.hot.stream().filter(x -> x.path("enabled").asBoolean()).forEach(pool::add);
            }
            if (pool.isEmpty()) {
                throw new Fail(400, "重点地址池为空，请先添加或启用地址");
            }
            JsonNode x = pool.get(rnd.nextInt(pool.size()));
            return BackendStub.ok(d.put("province", x.path("province").asInt()).put("city", x.path("city").asInt())
                    .put("district", x.path("district").asInt()));
        });
        h.on("GET /files/cat/{name}", r -> {
            if (!r.var("name").matches("[\\w-]+\\.jpg")) {
                throw new Fail(404, "文件不存在");
            }
            return new Http.Raw(200, "image/jpeg", catImages.computeIfAbsent(r.var("name"), BackendWork::jpeg));
        });
        h.on("GET /api/v1/storage/status", r -> {
            b.auth(r);
            ObjectNode d = Http.obj();
            d.putArray("publicBases").add(b.baseUrl() + "/files/up");
            return BackendStub.ok(d);
        });
        h.on("POST /api/v1/storage/read-grants", r -> {
            Account a = b.auth(r);
            String host = URI.create(b.baseUrl()).getHost();
            ObjectNode d = Http.obj();
            ArrayNode grants = d.putArray("grants");
            long exp = Instant.now().getEpochSecond() + 600;
            for (JsonNode n : r.json().path("urls")) {
                String url = n.asText();
                ObjectNode g = grants.addObject().put("url", url);
                String path;
                try {
                    URI u = URI.create(url);
                    path = host.equalsIgnoreCase(u.getHost()) ? u.getRawPath() : "";
                } catch (Exception e) {
                    path = "";
                }
                boolean ours = path.startsWith("/files/up/");
                g.put("ours", ours);
                String key = ours ? path.substring(10) : "";
                Blob bl = files.get(key);
                boolean mine = bl != null && bl.owner == a.id && bl.bytes != null;
                g.put("readUrl", mine ? b.baseUrl() + "/files/up/" + key + "?grant=" + sign(key, exp) + "&exp=" + exp : "");
                g.put("expiresIn", mine ? 600 : 0);
            }
            return BackendStub.ok(d);
        });
        h.on("GET /files/up/{key}", r -> {
            String key = r.var("key");
            long exp = num(r.q("exp"));
            if (exp < Instant.now().getEpochSecond() || !sign(key, exp).equals(r.q("grant"))) {
                return new Http.Raw(403, "text/plain; charset=utf-8", "无权读取".getBytes(StandardCharsets.UTF_8));
            }
            Blob bl = files.get(key);
            if (bl == null || bl.bytes == null) {
                return new Http.Raw(404, "text/plain; charset=utf-8", "文件不存在".getBytes(StandardCharsets.UTF_8));
            }
            return new Http.Raw(200, "image/jpeg", bl.bytes);
        });
        h.on("POST /api/v1/storage/presign", r -> {
            Account a = b.auth(r);
            String key = newKey(a);
            files.put(key, new Blob(a.id, null));
            ObjectNode d = Http.obj();
            d.put("direct", true);
            d.put("uploadUrl", b.baseUrl() + "/files/put/" + key);
            d.put("key", key);
            d.putObject("headers").put("Content-Type", "image/jpeg");
            return BackendStub.ok(d);
        });
        h.on("PUT /files/put/{key}", r -> {
            Blob bl = files.get(r.var("key"));
            if (bl == null) {
                return new Http.Raw(403, "text/plain; charset=utf-8", "上传地址无效".getBytes(StandardCharsets.UTF_8));
            }
            files.put(r.var("key"), new Blob(bl.owner, r.body()));
            return new Http.Raw(200, "text/plain", new byte[0]);
        });
        h.on("POST /api/v1/storage/confirm", r -> {
            Account a = b.auth(r);
            String key = r.json().path("key").asText();
            Blob bl = files.get(key);
            if (bl == null || bl.owner != a.id || bl.bytes == null) {
                throw new Fail(400, "文件未上传");
            }
            return BackendStub.ok(stored(key));
        });
        h.on("POST /api/v1/storage/upload", r -> {
            Account a = b.auth(r);
            String key = newKey(a);
            files.put(key, new Blob(a.id, filePart(r)));
            return BackendStub.ok(stored(key));
        });
        new BackendFission(b, this).register();
    }

    /** The caller's account when it has the catalog add-on (or is staff), else 403. */
    private Account catalogUser(Req r) {
        Account a = b.auth(r);
        synchronized (a) {
            if (!live(a.catalogUntil) && !a.staff && !a.superAdmin) {
                throw new Fail(403, "未开通选品库");
            }
        }
        return a;
    }

    /** The caller's account when it is a member (or staff), else 403. */
    Account member(Req r) {
        Account a = b.auth(r);
        synchronized (a) {
            if (!live(a.memberUntil) && !a.staff && !a.superAdmin) {
                throw new Fail(403, "会员未开通或已到期");
            }
        }
        return a;
    }

    static boolean live(Instant t) {
        return t != null && t.isAfter(Instant.now());
    }

    /** Boost add-on (提效包) or staff. */
    static boolean pro(Account a) {
        synchronized (a) {
            return live(a.boostUntil) || a.staff || a.superAdmin;
        }
    }

    static int num(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private List<ObjectNode> filtered(Req r) {
        String kind = r.q("kind"), cat = r.q("categoryId"), q = r.q("q").trim().toLowerCase();
        List<ObjectNode> out = new ArrayList<>();
        synchronized (catalog) {
            for (int i = catalog.size() - 1; i >= 0; i--) {
                ObjectNode it = catalog.get(i);
                if ((kind.isBlank() || kind.equals(it.path("goodsKind").asText("physical")))
                        && (cat.isBlank() || cat.equals(it.path("categoryId").asText()))
                        && (q.isEmpty() || it.path("title").asText().toLowerCase().contains(q))) {
                    out.add(it.deepCopy());
                }
            }
        }
        return out;
    }

    private ObjectNode item(String id) {
        synchronized (catalog) {
            for (ObjectNode it : catalog) {
                if (it.path("id").asText().equals(id)) {
                    return it;
                }
            }
        }
        throw new Fail(404, "商品不存在");
    }

    private String categoryName(JsonNode it) {
        for (JsonNode c : b.workSeed.path("categories")) {
            if (c.path("id").asText().equals(it.path("categoryId").asText())) {
                return c.path("name").asText();
            }
        }
        return "";
    }

    String abs(String url) {
        return url.startsWith("/") ? b.baseUrl() + url : url;
    }

    private ObjectNode row(ObjectNode it) {
        ObjectNode o = Http.obj();
        o.put("id", it.path("id").asLong());
        o.put("title", it.path("title").asText());
        o.put("priceDisplay", String.format("¥%.2f", it.path("price").asLong() / 100.0));
        o.put("goodsKindLabel", "material".equals(it.path("goodsKind").asText()) ? "虚拟资料" : "实物");
        o.put("categoryName", categoryName(it));
        o.put("coverUrl", abs(it.path("images").path(0).asText("")));
        o.put("stock", it.path("stock").asInt());
        o.put("updatedAt", it.path("updatedAt").asText());
        o.put("sourceLabel", it.has("importGoofishProductId") ? "店铺导入" : "平台精选");
        return o;
    }

    private ObjectNode detail(ObjectNode src) {
        ObjectNode o;
        synchronized (catalog) {
            o = src.deepCopy();
        }
        o.setAll(row(o));
        ArrayNode imgs = o.putArray("images");
        src.path("images").forEach(u -> imgs.add(abs(u.asText())));
        o.put("description", o.path("content").asText());
        o.put("goodsKind", o.path("goodsKind").asText("physical"));
        o.put("missingCategory", o.path("channelCatId").asText().isBlank());
        if (!o.has("itemBizType")) {
            o.put("itemBizType", 2);
        }
        return o;
    }

    /** One address row: id, label and the three names. */
    ObjectNode addr(long id, int p, int c, int d, String remark, boolean enabled) {
        ObjectNode o = Http.obj();
        o.put("id", id);
        o.put("label", label(p, c, d));
        o.put("provinceName", regions.getOrDefault(p, Http.obj()).path("name").asText());
        o.put("cityName", regions.getOrDefault(c, Http.obj()).path("name").asText());
        o.put("districtName", regions.getOrDefault(d, Http.obj()).path("name").asText());
        o.put("remark", remark);
        o.put("enabled", enabled);
        return o;
    }

    String label(int p, int c, int d) {
        StringBuilder sb = new StringBuilder();
        for (int code : new int[]{p, c, d}) {
            if (regions.containsKey(code)) {
                sb.append(sb.length() > 0 ? " " : "").append(regions.get(code).path("name").asText());
            }
        }
        return sb.toString();
    }

    private ObjectNode hot(JsonNode x) {
        return addr(x.path("id").asLong(), x.path("province").asInt(), x.path("city").asInt(),
                x.path("district").asInt(), x.path("remark").asText(), x.path("enabled").asBoolean());
    }

    private void platform(long id) {
        for (JsonNode n : b.workSeed.path("platformHot")) {
            if (n.path("id").asLong() == id) {
                return;
            }
        }
        throw new Fail(404, "地址不存在");
    }

    private static ObjectNode mine(BackendFission.State s, String id) {
        for (ObjectNode x : s.hot) {
            if (x.path("id").asText().equals(id)) {
                return x;
            }
        }
        throw new Fail(404, "地址不存在");
    }

    private int pickChild(int code) {
        JsonNode kids = regions.getOrDefault(code, Http.obj()).path("children");
        return kids.size() == 0 ? 0 : kids.get(ThreadLocalRandom.current().nextInt(kids.size())).path("code").asInt();
    }

    private static byte[] jpeg(String name) {
        int h = name.hashCode();
        BufferedImage img = new BufferedImage(480, 480, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(Color.HSBtoRGB((h & 255) / 255f, 0.3f, 0.95f)));
        g.fillRect(0, 0, 480, 480);
        g.setColor(new Color(Color.HSBtoRGB(((h >> 8) & 255) / 255f, 0.6f, 0.75f)));
        g.fillOval(60 + ((h >> 16) & 63), 80, 300, 300);
        g.setColor(Color.WHITE);
        g.fillRect(40, 400, 120 + ((h >>> 24) & 255), 24);
        g.dispose();
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "jpg", bo);
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        return bo.toByteArray();
    }

    private String newKey(Account a) {
        return "f" + a.id + "-" + UUID.randomUUID().toString().replace("-", "") + ".jpg";
    }

    private ObjectNode stored(String key) {
        return Http.obj().put("key", key).put("url", b.baseUrl() + "/files/up/" + key);
    }

    /** Deletes the given keys of this account; answers how many were removed. */
    int deleteFiles(Iterable<String> keys, long owner) {
        int n = 0;
        for (String k : keys) {
            Blob bl = files.get(k);
            if (bl != null && bl.owner == owner && files.remove(k) != null) {
                n++;
            }
        }
        return n;
    }

    private String sign(String key, long exp) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256")
                    .digest((secret + "|" + key + "|" + exp).getBytes(StandardCharsets.UTF_8));
            return HexFormat.of().formatHex(d, 0, 16);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The bytes of the multipart part named "file". */
    private static byte[] filePart(Req r) {
        String ct = r.header("Content-Type");
        int i = ct.indexOf("boundary=");
        if (i >= 0) {
            String body = new String(r.body(), StandardCharsets.ISO_8859_1);
            String delim = "--" + ct.substring(i + 9).replace("\"", "").trim();
            for (String part : body.split(Pattern.quote(delim))) {
                int hEnd = part.indexOf("\r\n\r\n");
                if (hEnd > 0 && part.substring(0, hEnd).contains("name=\"file\"")) {
                    String data = part.substring(hEnd + 4);
                    data = data.endsWith("\r\n") ? data.substring(0, data.length() - 2) : data;
                    return data.getBytes(StandardCharsets.ISO_8859_1);
                }
            }
        }
        throw new Fail(400, "缺少上传文件");
    }
}
