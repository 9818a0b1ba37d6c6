package com.fenbelix.stubs.backend;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fenbelix.common.FissionNRules;
import com.fenbelix.common.FissionRetryRules;
import com.fenbelix.common.OccupancyHints;
import com.fenbelix.stubs.Http;
import com.fenbelix.stubs.Http.Fail;
import com.fenbelix.stubs.backend.BackendStub.Account;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Predicate;

/**
 * Stand-in (not the real service): the fission side of the backend stand-in — quota check,
 * reserve / commit / rollback / retry, jobs, records by source, origins, order ingest and the
 * assets (occupancy) derived from created copies. State per account in memory, guarded by the
 * account's {@link State}.
 */
public final class BackendFission {

    /** One reserved copy. */
    static final class Item {
        long id;
        String source, sourceRef, title, description, goodsKind, shop, hint = "";
        String status = "reserved", xianId = "", error = "";
        int p, c, d, estImages, images;
        boolean reuse;
        List<String> keys = List.of(), urls = List.of();
        Instant reservedAt = Instant.now(), releasedAt, lastAccessAt;
    }

    /** One submit: its copies in order. */
    static final class Job {
        String source;
        Instant createdAt = Instant.now();
        final List<Item> items = new ArrayList<>();
    }

    /** Work state of one account. */
    static final class State {
        final List<ObjectNode> hot = new ArrayList<>();
        final Set<Long> muted = new HashSet<>();
        final List<Job> jobs = new ArrayList<>();
        final Map<Long, Item> items = new LinkedHashMap<>();
        final Map<String, JsonNode> orders = new LinkedHashMap<>();
    }

    private static final Map<Account, State> STATES = Collections.synchronizedMap(new WeakHashMap<>());
    private static final int COLD_DAYS = 30;
    private final BackendStub b;
    private final BackendWork w;
    private final AtomicLong ids = new AtomicLong(5000);

    BackendFission(BackendStub b, BackendWork w) {
        this.b = b;
        this.w = w;
    }

    static State state(Account a) {
        return STATES.computeIfAbsent(a, k -> new State());
    }

    /** Test-only: sets when a created copy was last accessed (to make it cold). Not reachable over HTTP. */
    public static void touch(Account a, long itemId, Instant lastAccessAt) {
        State s = state(a);
        synchronized (s) {
            s.items.get(itemId).lastAccessAt = lastAccessAt;
        }
    }

    /** Test-only: the order numbers ingested for this account. Not reachable over HTTP. */
    public static Set<String> orderNos(Account a) {
        State s = state(a);
        synchronized (s) {
            return new HashSet<>(s.orders.keySet());
        }
    }

    /** Why n copies may not be submitted now (null = allowed), by FissionNRules. */
    private static String refusal(Account a, int n) {
        synchronized (a) {
            if (!a.emailVerified) {
                return "请先验证邮箱后再裂变。";
            }
        }
        if (FissionNRules.exceedsTechnicalMax(n)) {
            return FissionNRules.technicalMaxMessage();
        }
        return FissionNRules.exceedsWithoutBoost(n, BackendWork.pro(a)) ? FissionNRules.withoutBoostCapMessage() : null;
    }

    void register() {
        Http h = b.http;
        h.on("GET /api/v1/quota/check", r -> {
            Account a = b.auth(r);
            int n = BackendWork.num(r.q("links"));
            String no = refusal(a, n);
            ObjectNode d = Http.obj();
            d.put("ok", no == null);
            d.put("hint", "本次占用 " + n + " 条、约 " + BackendWork.num(r.q("images")) + " 张图。");
            d.put("message", no == null ? "" : no);
            return BackendStub.ok(d);
        });
        h.on("POST /api/v1/fission/reserve", r -> {
            Account a = b.auth(r);
            JsonNode in = r.json();
            String no = refusal(a, in.path("items").size());
            if (no != null || in.path("items").size() == 0) {
                throw new Fail(400, no == null ? "没有可裂变的条目" : no);
            }
            State s = state(a);
            ObjectNode d = Http.obj();
            ArrayNode out = d.putArray("items");
            synchronized (s) {
                Job j = new Job();
                j.source = in.path("source").asText("shop");
                for (JsonNode x : in.path("items")) {
                    Item it = new Item();
                    it.id = ids.incrementAndGet();
                    it.source = j.source;
                    it.sourceRef = x.path("sourceRef").asText();
                    it.title = x.path("title").asText();
                    it.description = x.path("description").asText();
                    it.goodsKind = x.path("goodsKind").asText("physical");
                    it.estImages = x.path("estimatedImages").asInt();
                    it.p = x.path("province").asInt();
                    it.c = x.path("city").asInt();
                    it.d = x.path("district").asInt();
                    it.reuse = x.path("reuseDelivery").asBoolean();
                    it.shop = x.path("shopUsername").asText(in.path("currentShopUsername").asText(""));
                    j.items.add(it);
                    s.items.put(it.id, it);
                    out.add(reply(it));
                }
                s.jobs.add(j);
                long active = s.items.values().stream().filter(x -> "created".equals(x.status)).count();
                d.put("remainHint", "已锁定 " + j.items.size() + " 条裂变额度；当前占用 " + active + " 条。");
            }
            return BackendStub.ok(d);
        });
        h.on("POST /api/v1/fission/commit", r -> {
            Account a = b.auth(r);
            JsonNode in = r.json();
            State s = state(a);
            synchronized (s) {
                Item it = item(s, in.path("itemId").asLong());
                it.status = "created";
                it.xianId = in.path("xianProductId").asText();
                it.shop = in.path("shopUsername").asText(it.shop);
                it.keys = strings(in.path("keys"));
                it.urls = strings(in.path("urls"));
                it.images = it.urls.size();
                it.error = "";
                it.lastAccessAt = Instant.now();
                return BackendStub.ok(reply(it));
            }
        });
        h.on("POST /api/v1/fission/rollback", r -> {
            Account a = b.auth(r);
            JsonNode in = r.json();
            State s = state(a);
            synchronized (s) {
                Item it = item(s, in.path("itemId").asLong());
                it.status = "failed";
                it.error = in.path("error").asText();
                w.deleteFiles(strings(in.path("keys")), a.id);
                return BackendStub.ok(reply(it));
            }
        });
        h.on("POST /api/v1/fission/retry", r -> {
            Account a = b.auth(r);
            JsonNode in = r.json();
            State s = state(a);
            ObjectNode d = Http.obj();
            ArrayNode out = d.putArray("items");
            List<Long> want = FissionRetryRules.parseItemIds(Http.JSON.convertValue(in, Map.class));
            String shop = in.path("shopUsername").asText("");
            synchronized (s) {
                for (long id : want) {
                    Item it = s.items.get(id);
                    if (it == null) {
                        continue;
                    }
                    FissionRetryRules.Action act = FissionRetryRules.action(it.status, it.xianId);
                    if (act == FissionRetryRules.Action.RERESERVE) {
                        it.status = "reserved";
                        it.error = "";
                        it.reservedAt = Instant.now();
                    }
                    if (FissionRetryRules.canRetry(it.status, it.xianId) && !shop.isBlank()) {
                        it.shop = shop;
                    }
                    if (act != FissionRetryRules.Action.REJECT) {
                        out.add(reply(it));
                    }
                }
            }
            return BackendStub.ok(d);
        });
        h.on("GET /api/v1/fission/jobs", r -> {
            State s = state(w.member(r));
            String shop = r.q("shop");
            ObjectNode d = Http.obj();
            ArrayNode jobs = d.putArray("jobs");
            synchronized (s) {
                for (int i = s.jobs.size() - 1; i >= 0; i--) {
                    Job j = s.jobs.get(i);
                    List<Item> items = j.items.stream().filter(x -> shop.isBlank() || shop.equals(x.shop)).toList();
                    if (items.isEmpty()) {
                        continue;
                    }
                    long reserved = count(items, x -> "reserved".equals(x.status));
                    long failed = count(items, x -> "failed".equals(x.status));
                    ObjectNode o = jobs.addObject();
                    o.put("status", reserved == items.size() ? "draft" : reserved > 0 ? "running" : failed > 0 ? "partial" : "done");
                    o.put("source", j.source);
                    o.put("createdAt", j.createdAt.toString());
                    ArrayNode arr = o.putArray("items");
                    for (Item it : items) {
                        arr.add(reply(it).put("status", it.status).put("shopUsername", it.shop)
                                .put("addressLabel", w.label(it.p, it.c, it.d)).put("error", it.error));
                    }
                }
            }
            return BackendStub.ok(d);
        });
        h.on("POST /api/v1/fission/by-source", r -> {
            State s = state(b.auth(r));
            Set<String> keys = new HashSet<>();
            r.json().path("mothers").forEach(m -> keys.add(m.path("source").asText() + "|" + m.path("ref").asText()));
            List<Item> hits = new ArrayList<>();
            synchronized (s) {
                s.items.values().forEach(it -> {
                    if (keys.contains(it.source + "|" + it.sourceRef)) {
                        hits.add(0, it);
                    }
                });
                ObjectNode d = Http.obj();
                d.put("successCount", count(hits, x -> !x.xianId.isBlank()));
                d.put("failedCount", count(hits, x -> "failed".equals(x.status)));
                d.put("truncated", hits.size() > 200);
                ArrayNode arr = d.putArray("items");
                for (Item it : hits.subList(0, Math.min(200, hits.size()))) {
                    arr.addObject().put("shopUsername", it.shop).put("status", it.status)
                            .put("createdAt", it.reservedAt.toString()).put("imageCount", it.images)
                            .put("xianProductId", it.xianId).put("error", it.error);
                }
                return BackendStub.ok(d);
            }
        });
        h.on("POST /api/v1/fission/origins", r -> {
            State s = state(b.auth(r));
            Set<String> want = new HashSet<>(strings(r.json().path("xianProductIds")));
            ObjectNode d = Http.obj();
            ArrayNode arr = d.putArray("origins");
            synchronized (s) {
                for (Item it : s.items.values()) {
                    if (!it.xianId.isBlank() && want.remove(it.xianId)) {
                        arr.addObject().put("xianProductId", it.xianId).put("source", it.source)
                                .put("sourceRef", it.sourceRef).put("title", it.title);
                    }
                }
            }
            return BackendStub.ok(d);
        });
        h.on("POST /api/v1/fission/order-ingest", r -> {
            State s = state(b.auth(r));
            JsonNode in = r.json();
            synchronized (s) {
                for (JsonNode o : in.path("orders")) {
                    s.orders.put(o.path("orderNo").asText(), ((ObjectNode) o.deepCopy())
                            .put("appKeyHash", in.path("appKeyHash").asText()));
                }
                return BackendStub.ok(Http.obj().put("accepted", in.path("orders").size()).put("total", s.orders.size()));
            }
        });
        h.on("GET /api/v1/assets", r -> {
            State s = state(w.member(r));
            String st = r.q("status").isBlank() ? "active" : r.q("status"), shop = r.q("shop");
            ObjectNode d = Http.obj();
            d.put("coldDays", COLD_DAYS);
            ArrayNode arr = d.putArray("items");
            synchronized (s) {
                for (Item it : s.items.values()) {
                    boolean show = "created".equals(it.status) ? !"released".equals(st) : "released".equals(it.status) && !"active".equals(st);
                    if (!show || !shop.isBlank() && !shop.equals(it.shop)) {
                        continue;
                    }
                    ObjectNode o = arr.addObject();
                    o.put("itemId", it.id).put("title", it.title).put("shopUsername", it.shop)
                            .put("addressLabel", w.label(it.p, it.c, it.d)).put("imageCount", it.images)
                            .put("status", it.status).put("goofishHint", it.hint)
                            .put("cold", "created".equals(it.status) && idle(it, COLD_DAYS))
                            .put("xianProductId", it.xianId).put("reservedAt", it.reservedAt.toString())
                            .put("coverUrl", it.urls.isEmpty() ? "" : it.urls.get(0))
                            .put("source", it.source).put("sourceRef", it.sourceRef);
                    if (it.releasedAt != null) {
                        o.put("releasedAt", it.releasedAt.toString());
                    }
                    if (it.lastAccessAt != null) {
                        o.put("lastAccessAt", it.lastAccessAt.toString());
                    }
                }
            }
            return BackendStub.ok(d);
        });
        h.on("POST /api/v1/assets/sync-hint", r -> {
            State s = state(w.member(r));
            int missing = 0, selling = 0, shops = 0;
            synchronized (s) {
                for (JsonNode x : r.json().path("hints")) {
                    Item it = s.items.get(x.path("itemId").asLong());
                    String hint = OccupancyHints.stored(x.path("status").asText());
                    if (it == null || hint == null) {
                        continue;
                    }
                    it.hint = hint;
                    missing += OccupancyHints.MISSING.equals(hint) ? 1 : 0;
                    selling += OccupancyHints.listedOnXianyu(hint) ? 1 : 0;
                    String shop = x.path("shopUsername").asText("");
                    if (!shop.isBlank() && !shop.equals(it.shop)) {
                        it.shop = shop;
                        shops++;
                    }
                }
            }
            return BackendStub.ok(Http.obj().put("missingCount", missing).put("sellingCount", selling).put("shopUpdated", shops));
        });
        h.on("POST /api/v1/assets/release-missing", r -> {
            Account a = w.member(r);
            return BackendStub.ok(release(a, r.json(), it -> OccupancyHints.MISSING.equals(it.hint)));
        });
        h.on("POST /api/v1/assets/release-cold", r -> {
            Account a = w.member(r);
            JsonNode in = r.json();
            int days = Math.max(1, in.path("days").asInt(COLD_DAYS));
            return BackendStub.ok(release(a, in, it -> idle(it, days)
                    && !OccupancyHints.listedOnXianyu(it.hint)));
        });
        h.on("POST /api/v1/assets/{itemId}/release-manual", r -> {
            Account a = w.member(r);
            ObjectNode ids = Http.obj();
            ids.putArray("itemIds").add(BackendWork.num(r.var("itemId")));
            ObjectNode d = release(a, ids, it -> true);
            if (d.path("released").asInt() == 0) {
                throw new Fail(400, "该条不在占用中");
            }
            return BackendStub.ok(d);
        });
    }

    /** Releases the listed created copies that pass the test: frees their files. */
    private ObjectNode release(Account a, JsonNode in, Predicate<Item> ok) {
        State s = state(a);
        int n = 0, images = 0;
        synchronized (s) {
            for (JsonNode x : in.path("itemIds")) {
                Item it = s.items.get(x.asLong());
                if (it != null && "created".equals(it.status) && ok.test(it)) {
                    it.status = "released";
                    it.releasedAt = Instant.now();
                    w.deleteFiles(it.keys, a.id);
                    images += it.images;
                    n++;
                }
            }
        }
        return Http.obj().put("released", n).put("images", images);
    }

    private static boolean idle(Item it, int days) {
        Instant ref = it.lastAccessAt == null ? it.reservedAt : it.lastAccessAt;
        return ref.isBefore(Instant.now().minus(Duration.ofDays(days)));
    }

    private static Item item(State s, long id) {
        Item it = s.items.get(id);
        if (it == null) {
            throw new Fail(404, "裂变记录不存在");
        }
        return it;
    }

    private static ObjectNode reply(Item it) {
        ObjectNode o = Http.obj();
        o.put("itemId", it.id).put("sourceRef", it.sourceRef).put("title", it.title).put("goodsKind", it.goodsKind)
                .put("province", it.p).put("city", it.c).put("district", it.d).put("reuseDelivery", it.reuse);
        if (!it.xianId.isBlank()) {
            o.put("xianProductId", it.xianId);
        }
        return o;
    }

    private static List<String> strings(JsonNode arr) {
        List<String> out = new ArrayList<>();
        arr.forEach(x -> out.add(x.asText()));
        return out;
    }

    private static long count(List<Item> items, Predicate<Item> p) {
        return items.stream().filter(p).count();
    }
}
