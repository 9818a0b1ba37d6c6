/*
 * Holds a cache of published product records keyed by product id, which is restored from and saved
 * to JSON scoped by a key, and rebuilt through a staged sync. beginIncoming opens a buffer and
 * putIncoming fills it; commitIncoming then replaces the published map, or abortIncoming discards
 * the buffer. A generation number guards these calls so a stale session cannot touch a newer
 * buffer. Cover URLs are normalized and must be http(s), and a URL marked as failed is remembered
 * per product and kept out of both maps. Static helpers build Item records from list and detail
 * JSON and match items against shop, status, kind and keyword filters.
 */
package com.fenbelix.client;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fenbelix.client.fission.FissionPayloads;
import com.fenbelix.common.ProductKindDetector;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 多店铺商品缓存：按店铺过滤已发布商品，「全部」跨店合并展示。
 * 缓存按 appKey 序列化为 JSON。
 */

final class ShopProductShelf {

    /**
     * Shared by every instance; used here only to build and parse JSON trees.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /** 商品列表每页条数 */
    static final int LIST_PAGE_SIZE = 100;
    /** 详情补全并发度 */
    static final int DETAIL_PARALLEL = 8;

    /**
     * Empty or null shops means the product belongs to no shop; stock is -1 when unknown, and
     * updatedAtMillis is 0 when unknown.
     */
    record Item(long id, List<String> shops, String title, int priceFen,
                int productStatus, int saleStatus, String catId, String kind,
                String cover, int stock, long updatedAtMillis) {
        /**
         * A null or blank shop matches every item, which is how the all-shops view counts across
         * shops; otherwise the shop string must be in a non-null shops list exactly.
         */
        boolean inShop(String shop) {
            return shop == null || shop.isBlank() || (shops != null && shops.contains(shop));
        }

        /**
         * Records are immutable, so every cover change builds a full copy with all other fields
         * carried over.
         */
        Item withCover(String nextCover) {
            return new Item(id, shops, title, priceFen, productStatus, saleStatus, catId, kind,
                    nextCover, stock, updatedAtMillis);
        }
    }

    /**
     * Insertion order is kept, so the order set by commitIncoming is the order that filter and
     * toJson return.
     */
    private final LinkedHashMap<Long, Item> published = new LinkedHashMap<>();
    /**
     * Product id to the canonical URL known to fail loading; putIncoming refuses that URL, and
     * commitIncoming drops ids that are no longer published.
     */
    private final Map<Long, String> failedCovers = new HashMap<>();
    /**
     * Null when no sync is running; a non-null map is what syncing() reports as true.
     */
    private LinkedHashMap<Long, Item> incoming;
    /** {@link #beginIncoming(int)} 与单参 {@link #putIncoming(Item)} 共用的世代（默认 0）。 */
    private int incomingGen;
    /**
     * Wall-clock millis of the last successful commit; 0 if there was none or the cache loaded
     * empty.
     */
    private long syncedAt;
    /** 上次成功 commit 时记录的闲鱼列表 total。 */
    private int lastListTotal;

    /** 从 JSON 还原缓存（appKey 不匹配时缓存保持为空） */
    synchronized void load(String scopedKey, String json) {
        // Everything is reset first, so every early return below leaves an empty cache rather than
        // the previous contents.
        published.clear();
        failedCovers.clear();
        incoming = null;
        syncedAt = 0;
        lastListTotal = 0;
        if (json == null || json.isBlank()) {
            return;
        }
        try {
            JsonNode root = MAPPER.readTree(json);
            String key = root.path("appKey").asText("");
            // A blank scopedKey or a different stored key returns with the cache empty; for
            // example, JSON saved for key A and loaded with key B yields nothing.
            if (scopedKey == null || scopedKey.isBlank() || !scopedKey.equals(key)) {
                return;
            }
            syncedAt = root.path("syncedAt").asLong(0);
            lastListTotal = root.path("lastListTotal").asInt(0);
            JsonNode failed = root.path("failedCovers");
            if (failed.isArray()) {
                for (JsonNode n : failed) {
                    long id = n.path("id").asLong(0);
                    // A failed entry is kept only when its id is positive and its URL stays usable
                    // after canonCover.
                    String cover = canonCover(n.path("url").asText(""));
                    if (id > 0 && usableCover(cover)) {
                        failedCovers.put(id, cover);
                    }
                }
            }
            JsonNode items = root.path("items");
            // Without an items array, the counters and failed covers already read are kept while
            // the shelf stays empty.
            if (!items.isArray()) {
                return;
            }
            for (JsonNode n : items) {
                Item item = readItem(n);
                if (item != null) {
                    published.put(item.id(), item);
                }
            }
        } catch (Exception ignored) {
            // Any parse error drops the partial state; incoming is already null from the reset
            // above.
            published.clear();
            failedCovers.clear();
            syncedAt = 0;
            lastListTotal = 0;
        }
    }

    /**
     * Writes the field names that load reads, with items in published order; the incoming buffer
     * is not written, so an unfinished sync is never persisted.
     */
    synchronized String toJson(String scopedKey) {
        ObjectNode root = MAPPER.createObjectNode();
        root.put("appKey", scopedKey == null ? "" : scopedKey);
        root.put("syncedAt", syncedAt);
        root.put("lastListTotal", lastListTotal);
        ArrayNode failed = root.putArray("failedCovers");
        for (Map.Entry<Long, String> e : failedCovers.entrySet()) {
            ObjectNode row = failed.addObject();
            row.put("id", e.getKey());
            row.put("url", e.getValue());
        }
        ArrayNode arr = root.putArray("items");
        for (Item item : published.values()) {
            arr.add(writeItem(item));
        }
        return root.toString();
    }

    synchronized boolean isEmpty() {
        return published.isEmpty();
    }

    synchronized boolean hasPublished() {
        return !published.isEmpty();
    }

    synchronized boolean syncing() {
        return incoming != null;
    }

    /**
     * Counts only published items; a blank shop counts all of them.
     */
    synchronized int countInShop(String shop) {
        int n = 0;
        for (Item item : published.values()) {
            if (item.inShop(shop)) n++;
        }
        return n;
    }

    /** 未归属任何店铺的商品数（tag 为空） */
    synchronized int countUnassigned() {
        int n = 0;
        for (Item item : published.values()) {
            if (item.shops() == null || item.shops().isEmpty()) n++;
        }
        return n;
    }

    synchronized int lastListTotal() {
        return lastListTotal;
    }

    synchronized int publishedCount() {
        return published.size();
    }

    /**
     * Same count over the pending buffer; 0 when no sync is open.
     */
    synchronized int countIncomingInShop(String shop) {
        if (incoming == null) return 0;
        int n = 0;
        for (Item item : incoming.values()) {
            if (item.inShop(shop)) n++;
        }
        return n;
    }

    synchronized long syncedAt() {
        return syncedAt;
    }

    /**
     * Raises the generation by one, so a caller still holding the previous number fails every
     * gated check.
     */
    synchronized void beginIncoming() {
        beginIncoming(incomingGen + 1);
    }

    /**
     * 开启一次带世代的增量同步。
     *
     * <p>{@link #putIncoming} / {@link #commitIncoming} / {@link #abortIncoming}
     * 会校验 {@code gen}，以便旧会话的 abort 不会清掉新会话的缓冲。</p>
     */
    synchronized void beginIncoming(int gen) {
        // A new buffer replaces any pending one without merging its items.
        incomingGen = gen;
        incoming = new LinkedHashMap<>();
    }

    synchronized void putIncoming(Item item) {
        // Passes the current generation, so it always gets past the check while a buffer exists.
        putIncoming(incomingGen, item);
    }

    /** 仅当 {@code gen} 为当前世代且正在同步时写入。 */
    synchronized void putIncoming(int gen, Item item) {
        if (item == null || incoming == null || gen != incomingGen) return;
        // Cover resolution: a new cover equal to the failed URL is dropped. An unusable cover then
        // falls back to the cover already known if that one has not failed, or else to empty. For
        // example, with failed URL X, incoming cover X and known cover Y, the stored item gets Y.
        String nextCover = canonCover(item.cover());
        if (isFailedCover(item.id(), nextCover)) {
            nextCover = "";
            item = item.withCover("");
        }
        if (!usableCover(nextCover)) {
            // coverOf checks incoming first, so a second put of the same id in one session keeps
            // the cover from the first put.
            String oldCover = canonCover(coverOf(item.id()));
            if (usableCover(oldCover) && !isFailedCover(item.id(), oldCover)) {
                item = item.withCover(oldCover);
            } else {
                item = item.withCover("");
            }
        } else {
            // A usable URL that differs from the failed one replaces the failure mark.
            failedCovers.remove(item.id());
            item = item.withCover(nextCover);
        }
        // A duplicate id replaces the earlier item but keeps that item's original position in the
        // map.
        incoming.put(item.id(), item);
    }

    /**
     * Clears the cover only where it equals the failed URL, in both maps, so an item that has
     * already moved to another cover keeps it. Ids of zero or less and non-http URLs are ignored.
     */
    synchronized void markCoverFailed(long productId, String cover) {
        String key = canonCover(cover);
        if (productId <= 0 || !usableCover(key)) return;
        failedCovers.put(productId, key);
        Item item = published.get(productId);
        if (item != null && sameCover(key, item.cover())) {
            published.put(productId, item.withCover(""));
        }
        if (incoming != null) {
            Item pending = incoming.get(productId);
            if (pending != null && sameCover(key, pending.cover())) {
                incoming.put(productId, pending.withCover(""));
            }
        }
    }

    /**
     * Returns true only when a published item's cover actually changed; the same URL clears the
     * failure mark but returns false, and incoming is not touched.
     */
    synchronized boolean replaceCover(long productId, String cover) {
        if (productId <= 0 || !usableCover(cover)) return false;
        String nextCover = canonCover(cover);
        if (!usableCover(nextCover)) return false;
        Item item = published.get(productId);
        if (item == null) return false;
        if (sameCover(nextCover, item.cover())) {
            failedCovers.remove(productId);
            return false;
        }
        published.put(productId, item.withCover(nextCover));
        failedCovers.remove(productId);
        return true;
    }

    synchronized boolean hasPublished(long productId) {
        return productId > 0 && published.containsKey(productId);
    }

    /**
     * Compares canonical forms, so URLs that differ only in whitespace or in what
     * normalizeImageUrl rewrites count as the same.
     */
    synchronized boolean isFailedCover(long productId, String cover) {
        if (productId <= 0) return false;
        String failed = failedCovers.get(productId);
        return usableCover(failed) && sameCover(failed, cover);
    }

    synchronized String failedCoverUrl(long productId) {
        return failedCovers.getOrDefault(productId, "");
    }

    /**
     * Returns "" when either the input or its normalized form is not an http(s) URL; "" is the
     * no-cover value throughout this class.
     */
    static String canonCover(String cover) {
        if (!usableCover(cover)) return "";
        String normalized = FissionPayloads.normalizeImageUrl(cover.trim());
        return usableCover(normalized) ? normalized.trim() : "";
    }

    synchronized Set<Long> failedCoverIds() {
        // Returns a copy, so callers can iterate without holding the lock.
        return new HashSet<>(failedCovers.keySet());
    }

    synchronized String coverOf(long productId) {
        // The incoming entry wins only when its cover is non-blank; otherwise the published cover
        // is used, or "".
        Item item = incoming == null ? null : incoming.get(productId);
        if (item != null && item.cover() != null && !item.cover().isBlank()) {
            return item.cover();
        }
        item = published.get(productId);
        return item == null || item.cover() == null ? "" : item.cover();
    }

    /** 把本轮 incoming 并入已发布缓存，不 clear。 */
    synchronized void mergeIncomingIntoPublished() {
        // Ids that are not in incoming stay published, and the buffer and generation remain open
        // afterwards.
        if (incoming == null) return;
        published.putAll(incoming);
    }

    synchronized void commitIncoming(int listTotal) {
        commitIncoming(listTotal, null);
    }

    synchronized void commitIncoming(int listTotal, List<Long> listOrder) {
        commitIncoming(incomingGen, listTotal, listOrder);
    }

    /**
     * 仅当 {@code gen} 为当前同步世代且仍有 pending incoming 时提交。
     * 返回 true 表示已提交。
     */
    synchronized boolean commitIncoming(int gen, int listTotal, List<Long> listOrder) {
        // Ids in listOrder come first, taken from incoming or else from published, so a listed id
        // that was not fetched again survives; null and unknown ids are skipped. The rest of
        // incoming follows, and published items that are neither listed nor incoming are dropped.
        // Example: listOrder [3,1], incoming {1,2} and published {3,4} give order 3,1,2, and 4 is
        // gone.
        if (incoming == null || gen != incomingGen) return false;
        LinkedHashMap<Long, Item> merged = new LinkedHashMap<>();
        if (listOrder != null) {
            for (Long id : listOrder) {
                if (id == null) continue;
                Item item = incoming.get(id);
                if (item == null) item = published.get(id);
                if (item != null) merged.put(id, item);
            }
        }
        for (Item item : incoming.values()) {
            merged.putIfAbsent(item.id(), item);
        }
        published.clear();
        published.putAll(merged);
        incoming = null;
        // Failure marks go away together with their products.
        failedCovers.keySet().removeIf(id -> !published.containsKey(id));
        syncedAt = System.currentTimeMillis();
        // A negative total is stored as 0.
        lastListTotal = Math.max(0, listTotal);
        return true;
    }

    synchronized void abortIncoming() {
        // Not gated: it drops the buffer whatever generation opened it.
        incoming = null;
    }

    /** 仅当 {@code gen} 为当前世代时丢弃 incoming。 */
    synchronized void abortIncoming(int gen) {
        if (incoming != null && incomingGen == gen) {
            incoming = null;
        }
    }

    /** 已发布缓存或本轮 incoming 里该商品已知的 tag。 */
    synchronized List<String> knownShops(long productId) {
        // Published is preferred over incoming here, which is the reverse of coverOf.
        Item item = published.get(productId);
        if (item == null && incoming != null) {
            item = incoming.get(productId);
        }
        // An unknown product and one with no shops both give an empty list.
        if (item == null || item.shops() == null || item.shops().isEmpty()) {
            return List.of();
        }
        return item.shops();
    }

    /** 已写入 incoming 但缺 cover 的 id。 */
    synchronized List<Long> incomingIdsMissingCover(int gen) {
        // A stale generation or a closed sync gives an empty list.
        if (incoming == null || gen != incomingGen) {
            return List.of();
        }
        List<Long> ids = new ArrayList<>();
        for (Item item : incoming.values()) {
            if (item != null && !usableCover(item.cover())) {
                ids.add(item.id());
            }
        }
        return ids;
    }

    synchronized List<Item> filter(String shop, String status, String kind, String keyword) {
        return filter(shop, status, kind, keyword, false);
    }

    synchronized List<Item> filterUnassigned(String status, String kind, String keyword) {
        // The blank shop is ignored because unassignedOnly switches to the empty-shops test.
        return filter("", status, kind, keyword, true);
    }

    private synchronized List<Item> filter(String shop, String status, String kind, String keyword, boolean unassignedOnly) {
        // The keyword is trimmed, and a blank keyword skips the keyword test. The tests run in the
        // order shop, status, kind, keyword, and results keep the published order.
        String q = keyword == null ? "" : keyword.trim();
        List<Item> out = new ArrayList<>();
        for (Item item : published.values()) {
            boolean match = unassignedOnly
                    ? (item.shops() == null || item.shops().isEmpty())
                    : item.inShop(shop);
            if (!match) continue;
            if (!statusMatches(status, item)) continue;
            if (!kindMatches(kind, item.kind())) continue;
            if (!q.isBlank() && !keywordHits(item, q)) continue;
            out.add(item);
        }
        return out;
    }

    /**
     * 列表项是否需补拉商品详情。
     * cover 有无不影响判断。
     */
    static boolean needDetail(JsonNode listItem, String keptCover, String shop) {
        return needDetail(listItem, keptCover, shop, false);
    }

    static boolean needDetail(JsonNode listItem, String keptCover, String shop, boolean coverLoadFailed) {
        return listItem != null;
    }

    synchronized boolean needDetailFor(JsonNode listItem, String shop) {
        return needDetail(listItem, "", shop, false);
    }

    /** 列表接口空页时：有旧缓存则保留；无缓存才返回空，避免误清空全量。 */
    static boolean keepShelfOnEmptyList(boolean hasPublished, JsonNode firstListResponse) {
        // Keeps the old shelf only when something is published and the first response does not
        // state a zero total. For example, a published shelf with {"total":0} gives false, and one
        // with no total field gives true.
        return hasPublished && !explicitZeroTotal(firstListResponse);
    }

    /** 仅当明确 total=0 时才视为空店铺。 */
    static boolean explicitZeroTotal(JsonNode resp) {
        if (resp == null || resp.isNull() || resp.isMissingNode()) return false;
        // Any of these keys holding the JSON number 0 counts; a textual "0" does not, since
        // isNumber is required.
        for (String key : new String[]{"count", "total", "total_count", "totalCount"}) {
            JsonNode v = resp.get(key);
            if (v != null && v.isNumber() && v.asInt(-1) == 0) return true;
        }
        return false;
    }

    static boolean usableCover(String url) {
        if (url == null) return false;
        String u = url.trim();
        if (u.isEmpty()) return false;
        String lower = u.toLowerCase();
        if ("null".equals(lower) || "undefined".equals(lower) || "-".equals(lower)) return false;
        return lower.startsWith("https://") || lower.startsWith("http://");
    }

    static Item fromGoofish(JsonNode listItem, JsonNode detailOrNull, List<String> shops) {
        // Returns null for a missing list item, null shops or a product_id of zero or less, so
        // callers must handle null.
        if (listItem == null || shops == null) return null;
        long id = listItem.path("product_id").asLong();
        if (id <= 0) return null;
        String title = listItem.path("title").asText("");
        int price = listItem.path("price").asInt(0);
        int productStatus = listItem.path("product_status").asInt(0);
        int saleStatus = listItem.path("sale_status").asInt(0);
        String catId = listItem.path("channel_cat_id").asText("");
        // The category comes from the list row, and from the detail only when the list value is
        // blank; kind is then derived from that category and the title.
        if (catId.isBlank() && detailOrNull != null) {
            catId = detailOrNull.path("channel_cat_id").asText("");
        }
        String kind = ProductKindDetector.detect(catId, title);
        String cover = bestCover(listItem, detailOrNull, null);
        if (!usableCover(cover)) cover = "";
        // Stock and update time prefer the detail over the list row.
        int stock = readStock(detailOrNull, listItem);
        long updatedAt = readUpdatedAtMillis(detailOrNull, listItem);
        // List.copyOf snapshots the shops and throws if any element is null.
        return new Item(id, List.copyOf(shops), title, price, productStatus, saleStatus, catId, kind, cover, stock, updatedAt);
    }

    /** {@code skipCoverUrl} 非空时，该地址会被视为无效并尝试 gallery 内其它图。 */
    static Item fromGoofish(JsonNode listItem, JsonNode detailOrNull, List<String> shops, String skipCoverUrl) {
        // Builds the base item first, then picks the cover again skipping the given URL, and
        // blanks a result that still equals it.
        Item base = fromGoofish(listItem, detailOrNull, shops);
        if (base == null) return null;
        String cover = bestCover(listItem, detailOrNull, skipCoverUrl);
        if (!usableCover(cover) || sameCover(cover, skipCoverUrl)) cover = "";
        return base.withCover(cover);
    }

    /**
     * 先看详情，再看列表：先取 images[] / detail_images[]，
     * 再逐字段尝试 pic_url / pict_url / main_pic 等封面字段，第一个可用的 http(s) 地址即停。
     */
    static String bestCover(JsonNode listItem, JsonNode detailOrNull) {
        return bestCover(listItem, detailOrNull, null);
    }

    static String bestCover(JsonNode listItem, JsonNode detailOrNull, String skipCoverUrl) {
        // Gallery images from the detail, then from the list, are tried before single cover
        // fields, so a detail gallery image beats a list pic_url.
        for (JsonNode n : new JsonNode[]{detailOrNull, listItem}) {
            String url = firstGalleryImage(n, skipCoverUrl);
            if (usableCover(url)) return url;
        }
        for (JsonNode n : new JsonNode[]{detailOrNull, listItem}) {
            // firstCover returns only its first usable URL, so a node whose first cover equals the
            // skipped URL contributes nothing here.
            String url = firstCover(n);
            if (!usableCover(url) || sameCover(url, skipCoverUrl)) continue;
            return url;
        }
        return "";
    }

    /**
     * Two unusable values never match, so an absent failure mark never equals a cover.
     */
    static boolean sameCover(String a, String b) {
        String left = canonCover(a);
        String right = canonCover(b);
        return !left.isEmpty() && left.equals(right);
    }

    /** 详情 images[] / detail_images[] 中第一张可用图。 */
    static String firstGalleryImage(JsonNode n) {
        return firstGalleryImage(n, null);
    }

    /**
     * Entries in images may be strings or objects with url, pic_url, img_url or img; detail_images
     * objects are read only through url.
     */
    static String firstGalleryImage(JsonNode n, String skipCoverUrl) {
        if (n == null || n.isNull() || n.isMissingNode()) return "";
        JsonNode imgs = n.path("images");
        if (imgs.isArray()) {
            for (JsonNode img : imgs) {
                if (img == null || img.isNull()) continue;
                String raw = img.isTextual() ? img.asText("")
                        : firstNonBlank(img, "url", "pic_url", "img_url", "img");
                String u = FissionPayloads.normalizeImageUrl(raw);
                if (usableCover(u) && !sameCover(u, skipCoverUrl)) return u;
            }
        }
        JsonNode detail = n.path("detail_images");
        if (detail.isArray()) {
            for (JsonNode img : detail) {
                if (img == null || img.isNull()) continue;
                String raw = img.isTextual() ? img.asText("") : img.path("url").asText("");
                String u = FissionPayloads.normalizeImageUrl(raw);
                if (usableCover(u) && !sameCover(u, skipCoverUrl)) return u;
            }
        }
        return "";
    }

    /**
     * 修改时间：依次读 update_time / modified / gmt_modified，秒级值转成 epoch 毫秒；读不到时返回 0。
     */
    static long readUpdatedAtMillis(JsonNode detailOrNull, JsonNode listItem) {
        // The first positive field in the detail wins, and the list row is read only when the
        // detail gives 0.
        long detailMs = epochMillis(detailOrNull,
                "update_time", "modified", "gmt_modified");
        if (detailMs > 0) return detailMs;
        return epochMillis(listItem,
                "update_time", "modified", "gmt_modified");
    }

    /** 库存：详情 stock → 列表行 stock。无字段记 -1。 */
    static int readStock(JsonNode detailOrNull, JsonNode listItem) {
        // intField gives -1 for a missing or null field, so a detail stock of 0 is kept rather
        // than falling through to the list.
        int fromDetail = intField(detailOrNull, "stock");
        if (fromDetail >= 0) return fromDetail;
        return intField(listItem, "stock");
    }

    /** 商品管理页「当前状态」列。 */
    static String listStatusLabel(Item item) {
        // Checks run in order: on sale, then status 9, then off shelf, then the code map. For
        // example, productStatus 22 with saleStatus 3 is labelled on sale because that check comes
        // first.
        if (item == null) return "—";
        if (statusMatches("在售", item)) return "在售";
        if (item.productStatus() == 9) return "失败";
        if (statusMatches("已下架", item)) return "已下架";
        return switch (item.productStatus()) {
            case 10 -> "草稿";
            case 23 -> "售罄";
            default -> "未上架";
        };
    }

    /** 关键字：标题或 id 含子串（区分大小写）。 */
    private static boolean keywordHits(Item item, String q) {
        // Matching is case-sensitive, and the id is matched as a decimal string, so "12" hits id
        // 1234.
        if (item.title() != null && item.title().contains(q)) return true;
        return String.valueOf(item.id()).contains(q);
    }

    static boolean statusMatches(String filter, Item item) {
        // Null, "全部" and any unrecognized filter text match every item.
        if (filter == null || "全部".equals(filter)) return true;
        int ps = item.productStatus();
        int ss = item.saleStatus();
        return switch (filter) {
            case "草稿" -> ps == 10;
            case "待发布" -> ps == 21;
            case "在售" -> ps == 22;
            case "售罄" -> ps == 23;
            case "已下架" -> ss == 3 || ps == 31 || ps == 33 || ps == 36;
            case "异常" -> ps == 9;
            default -> true;
        };
    }

    static boolean kindMatches(String filter, String kind) {
        // Every filter text other than the three named ones maps to OTHER_VIRTUAL.
        if (filter == null || "全部".equals(filter)) return true;
        if ("实物".equals(filter)) return ProductKindDetector.PHYSICAL.equals(kind);
        if ("虚拟资料".equals(filter)) return ProductKindDetector.MATERIAL.equals(kind);
        return ProductKindDetector.OTHER_VIRTUAL.equals(kind);
    }

    static String firstCover(JsonNode n) {
        if (n == null || n.isNull() || n.isMissingNode()) return "";
        // Fields are tried in this order, and the first one that normalizes to a usable URL wins.
        String[] preferred = {
                "pic_url", "pict_url", "main_pic", "main_image", "major_pic",
                "cover", "coverUrl", "image_url", "img_url", "thumbnail", "thumb_url"
        };
        for (String field : preferred) {
            String raw = n.path(field).asText("");
            String u = FissionPayloads.normalizeImageUrl(raw);
            if (usableCover(u)) return u;
        }
        JsonNode imgs = n.path("images");
        if (imgs.isArray()) {
            for (JsonNode img : imgs) {
                if (img == null || img.isNull()) continue;
                String raw = img.isTextual() ? img.asText("")
                        : firstNonBlank(img, "url", "pic_url", "img_url", "img");
                String u = FissionPayloads.normalizeImageUrl(raw);
                if (usableCover(u)) return u;
            }
        }
        // Last resort: the first usable URL that FissionPayloads.imageUrls finds in the node.
        for (String u : FissionPayloads.imageUrls(n)) {
            if (usableCover(u)) return u;
        }
        return "";
    }

    /**
     * Returns the raw value without normalizing it; callers normalize it themselves.
     */
    private static String firstNonBlank(JsonNode n, String... fields) {
        for (String field : fields) {
            String v = n.path(field).asText("");
            if (v != null && !v.isBlank()) return v;
        }
        return "";
    }

    /**
     * Reads the format that writeItem produces. The single shop field is used only when the shops
     * array yields nothing, blank shop names are dropped, and a missing or null stock becomes -1.
     */
    private static Item readItem(JsonNode n) {
        long id = n.path("id").asLong();
        if (id <= 0) return null;
        List<String> shops = new ArrayList<>();
        JsonNode arr = n.path("shops");
        if (arr.isArray()) {
            arr.forEach(s -> {
                String v = s.asText("");
                if (!v.isBlank()) shops.add(v);
            });
        }
        String one = n.path("shop").asText("");
        if (shops.isEmpty() && !one.isBlank()) shops.add(one);
        return new Item(
                id,
                List.copyOf(shops),
                n.path("title").asText(""),
                n.path("priceFen").asInt(0),
                n.path("productStatus").asInt(0),
                n.path("saleStatus").asInt(0),
                n.path("catId").asText(""),
                n.path("kind").asText(""),
                n.path("cover").asText(""),
                n.hasNonNull("stock") ? n.path("stock").asInt(-1) : -1,
                n.path("updatedAt").asLong(0)
        );
    }

    private static int intField(JsonNode n, String field) {
        if (n == null || !n.hasNonNull(field)) return -1;
        // Any negative value is clamped to -1, so callers can test for the field with >= 0.
        return Math.max(-1, n.path(field).asInt(-1));
    }

    private static long epochMillis(JsonNode n, String... fields) {
        if (n == null) return 0L;
        for (String field : fields) {
            if (!n.hasNonNull(field)) continue;
            long raw = n.path(field).asLong(0);
            if (raw <= 0) continue;
            // Values below 10^12 are treated as seconds, so 1700000000 becomes 1700000000000;
            // larger values are taken as millis already.
            return raw < 1_000_000_000_000L ? raw * 1000L : raw;
        }
        return 0L;
    }

    /**
     * Field names must stay in step with readItem; null strings are written as "".
     */
    private ObjectNode writeItem(Item item) {
        ObjectNode n = MAPPER.createObjectNode();
        n.put("id", item.id());
        ArrayNode shops = n.putArray("shops");
        if (item.shops() != null) {
            item.shops().forEach(shops::add);
        }
        n.put("title", item.title() == null ? "" : item.title());
        n.put("priceFen", item.priceFen());
        n.put("productStatus", item.productStatus());
        n.put("saleStatus", item.saleStatus());
        n.put("catId", item.catId() == null ? "" : item.catId());
        n.put("kind", item.kind() == null ? "" : item.kind());
        n.put("cover", item.cover() == null ? "" : item.cover());
        n.put("stock", item.stock());
        n.put("updatedAt", item.updatedAtMillis());
        return n;
    }
}
