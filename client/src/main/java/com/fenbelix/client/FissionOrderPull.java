/*
 * Pulls recent orders from the order service, keeps those that pass the status rule, normalizes
 * each into a map, drops duplicate order numbers, and posts them to the backend ingest endpoint in
 * batches. A daemon single-thread scheduler calls syncIfNeeded hourly; under the gate lock it
 * decides whether to pull and whether to use the long window, and the pulling flag stops runs from
 * overlapping. runOnce walks the window through pullRange, which pages listOrders, and toHit with
 * its first* helpers reads several alternative field names. The last-pull time and the backfill
 * marker are written to local settings only after a run finishes without throwing.
 */
package com.fenbelix.client;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fenbelix.common.AppKeyHash;
import com.fenbelix.common.FissionOrderRules;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Local Goofish order pull: periodic long-window pull + ingest.
 */
final class FissionOrderPull {

  /**
   * Milliseconds since the epoch of the last successful run, stored as text; a missing or
   * unparsable value counts as 0, which forces a long-window pull.
   */
  static final String KEY_LAST_PULL_AT = "orders_last_pull_at";
  /**
   * Holds the AppKeyHash of the app key whose long-window backfill finished; any mismatch with the
   * current key's hash triggers another backfill.
   */
  static final String KEY_BACKFILL_V1 = "orders_backfill_v1";
  /**
   * Orders per ingest request; batchCount computes the same split.
   */
  static final int INGEST_BATCH = 500;
  private static final long DAY_MS = 24 * 3600 * 1000L;
  static final long DAY_SEC = 24 * 3600L;
  /**
   * Incremental pulls cover 3 days, while the 180-day backfill is fetched in 30-day chunks, which
   * makes 6 chunks.
   */
  static final long WINDOW_INCREMENT_SEC = 3 * DAY_SEC;
  static final long WINDOW_BACKFILL_SEC = 180 * DAY_SEC;
  static final long WINDOW_CHUNK_SEC = 30 * DAY_SEC;
  private static final Logger LOG = Logger.getLogger(FissionOrderPull.class.getName());

  private final LocalSettingsStore local;
  private final ApiClient api;
  private final GoofishClient goofish;
  private final ObjectMapper mapper = new ObjectMapper();
  /**
   * Guards timer and pulling, which the scheduler thread and callers of syncIfNeeded share.
   */
  private final Object gate = new Object();
  private ScheduledExecutorService timer;
  /**
   * True while a run is in progress; it is only read and written while holding gate.
   */
  private boolean pulling;

  FissionOrderPull(LocalSettingsStore local, ApiClient api, GoofishClient goofish) {
    this.local = local;
    this.api = api;
    this.goofish = goofish;
  }

  /**
   * Any earlier timer is stopped first, and the first run comes one hour after start; the task
   * swallows exceptions because a scheduled task that throws gets no further executions.
   */
  void startPeriodic() {
    stopPeriodic();
    ScheduledExecutorService next = Executors.newSingleThreadScheduledExecutor(r -> {
      Thread t = new Thread(r, "xyzs-order-pull");
      t.setDaemon(true);
      return t;
    });
    synchronized (gate) {
      timer = next;
    }
    next.scheduleAtFixedRate(() -> { try { syncIfNeeded(); } catch (Exception ignore) { } }, 1, 1, TimeUnit.HOURS);
  }

  void stopPeriodic() {
    ScheduledExecutorService t;
    synchronized (gate) {
      t = timer;
      timer = null;
    }
    // shutdownNow runs outside the lock, so gate is not held while the executor stops.
    if (t != null) t.shutdownNow();
  }

  /**
   * Example with a matching backfill marker: last pull 10 hours ago returns early; 2 days ago
   * pulls the 3-day window; 5 days ago exceeds 3 days and takes the 180-day window. A missing
   * token, app key or secret skips the run.
   */
  void syncIfNeeded() {
    final boolean longWindow;
    final boolean markBackfill;
    final String keyFp;
    synchronized (gate) {
      String token = api.getToken();
      if (token == null || token.isBlank()) return;
      String appKey = local.get(LocalSettingsStore.APP_KEY).trim();
      String appSecret = local.get(LocalSettingsStore.APP_SECRET).trim();
      if (appKey.isEmpty() || appSecret.isEmpty()) return;
      long last = parseLong(local.get(KEY_LAST_PULL_AT), 0L);
      long now = System.currentTimeMillis();
      keyFp = AppKeyHash.of(appKey);
      // An empty fingerprint always sets markBackfill and is never stored, so every run with it
      // uses the long window.
      markBackfill = keyFp.isEmpty() || !keyFp.equals(local.get(KEY_BACKFILL_V1).trim());
      // A gap longer than the incremental window also takes the long window, so no order in it is
      // missed.
      longWindow = markBackfill || last <= 0L || now - last > WINDOW_INCREMENT_SEC * 1000L;
      // Incremental pulls run at most once a day, although the timer fires hourly.
      if (!longWindow && last > 0 && now - last < DAY_MS) return;
      // A run already in progress wins, and this call simply returns without waiting.
      if (pulling) return;
      pulling = true;
    }
    try {
      runOnce(longWindow);
      // The timestamp is written only after the pull and every ingest post succeed; on an
      // exception it stays unchanged, so the next hourly call retries.
      local.put(KEY_LAST_PULL_AT, String.valueOf(System.currentTimeMillis()));
      if (markBackfill) {
        // The marker records the key the pull ran with, so a key switched during the pull still
        // gets its own backfill.
        if (!keyFp.isEmpty()) {
          local.put(KEY_BACKFILL_V1, keyFp);
        }
      }
    } catch (Exception ex) {
      LOG.log(Level.FINE, "fission order pull skipped", ex);
    } finally {
      synchronized (gate) {
        pulling = false;
      }
    }
  }

  /**
   * For the long window, chunks run newest first: [end-30d, end], then [end-60d, end-30d], and so
   * on to [end-180d, end-150d], where chunkBegin reaches begin and the loop breaks. The shared
   * seenOrders set drops an order returned by two neighbouring chunks at their common boundary.
   */
  private void runOnce(boolean longWindow) {
    long end = Instant.now().getEpochSecond();
    long span = longWindow ? WINDOW_BACKFILL_SEC : WINDOW_INCREMENT_SEC;
    long begin = end - span;
    List<Map<String, Object>> hits = new ArrayList<>();
    Set<String> seenOrders = new HashSet<>();
    if (longWindow) {
      for (long chunkEnd = end; chunkEnd > begin; ) {
        long chunkBegin = Math.max(begin, chunkEnd - WINDOW_CHUNK_SEC);
        pullRange(chunkBegin, chunkEnd, hits, seenOrders);
        if (chunkBegin <= begin) break;
        chunkEnd = chunkBegin;
      }
    } else {
      pullRange(begin, end, hits, seenOrders);
    }
    ingestAll(hits);
  }

  /**
   * Reads at most 100 pages of 100 orders, so 10,000 orders per range. It stops on a missing or
   * empty list, on a short page, or once page × 100 reaches the count. Example: count 250 stops
   * after page 3, since 300 ≥ 250.
   */
  private void pullRange(long beginSec, long endSec, List<Map<String, Object>> hits, Set<String> seenOrders) {
    int pageSize = 100;
    for (int page = 1; page <= 100; page++) {
      JsonNode data = goofish.listOrders(page, pageSize, beginSec, endSec);
      JsonNode list = data == null || data.isNull() ? null : data.path("list");
      if (list == null || !list.isArray() || list.isEmpty()) break;
      for (JsonNode order : list) {
        Map<String, Object> hit = toHit(order);
        if (hit == null) continue;
        // toHit never returns a hit without a non-empty orderNo, so this key is always a real
        // order number.
        String orderNo = String.valueOf(hit.get("orderNo"));
        if (!seenOrders.add(orderNo)) continue;
        hits.add(hit);
      }
      // Prefers count over total; when neither is a number the result is -1, and only a short or
      // empty page ends the paging.
      int total = data.path("count").asInt(data.path("total").asInt(-1));
      if ((total >= 0 && (long) page * pageSize >= total) || list.size() < pageSize) break;
    }
  }

  /**
   * Each batch is one POST, and a post that throws stops the loop with earlier batches already
   * sent. Example: 1,234 hits go as 500, 500 and 234, and batchCount(1234) is 3.
   */
  void ingestAll(List<Map<String, Object>> hits) {
    if (hits == null || hits.isEmpty()) return;
    // The hash comes from the key stored now, not from the fingerprint syncIfNeeded read; an empty
    // hash leaves the field out of the body.
    String appKeyHash = AppKeyHash.of(local.get(LocalSettingsStore.APP_KEY));
    for (int from = 0; from < hits.size(); from += INGEST_BATCH) {
      int to = Math.min(from + INGEST_BATCH, hits.size());
      ObjectNode body = mapper.createObjectNode();
      if (!appKeyHash.isEmpty()) body.put("appKeyHash", appKeyHash);
      ArrayNode arr = body.putArray("orders");
      for (int i = from; i < to; i++) {
        Map<String, Object> hit = hits.get(i);
        ObjectNode one = arr.addObject();
        one.put("orderNo", String.valueOf(hit.get("orderNo")));
        one.put("xianProductId", String.valueOf(hit.get("xianProductId")));
        // status is always an Integer from toHit, while amountFen, buyerKey, orderedAt and title
        // are optional.
        one.put("status", ((Number) hit.get("status")).intValue());
        if (hit.get("amountFen") != null) one.put("amountFen", ((Number) hit.get("amountFen")).longValue());
        if (hit.get("buyerKey") != null) one.put("buyerKey", String.valueOf(hit.get("buyerKey")));
        if (hit.get("orderedAt") != null) one.put("orderedAt", ((Number) hit.get("orderedAt")).longValue());
        if (hit.get("title") != null) {
          String title = String.valueOf(hit.get("title")).trim();
          if (!title.isEmpty()) one.put("title", title);
        }
      }
      api.post("/api/v1/fission/order-ingest", body);
    }
  }

  static int batchCount(int hitSize) {
    if (hitSize <= 0) return 0;
    // Ceiling division: 501 hits give (501 + 499) / 500 = 2 batches.
    return (hitSize + INGEST_BATCH - 1) / INGEST_BATCH;
  }

  /**
   * Returns null for non-objects, orders without an order number or product id, and statuses that
   * FissionOrderRules.isEffectiveStatus rejects. The buyer identifier is SHA-256 hashed, so only
   * the hash goes into the hit.
   */
  static Map<String, Object> toHit(JsonNode order) {
    if (order == null || !order.isObject()) return null;
    String orderNo = firstText(order, "order_no", "orderNo", "order_id", "orderId");
    if (orderNo.isEmpty()) return null;
    String productId = firstProductId(order);
    if (productId.isEmpty()) return null;
    Integer status = firstInt(order, "order_status", "status", "orderStatus");
    if (!FissionOrderRules.isEffectiveStatus(status)) return null;
    Map<String, Object> hit = new HashMap<>();
    hit.put("orderNo", orderNo);
    hit.put("xianProductId", productId);
    hit.put("status", status);
    String title = firstTitle(order);
    if (!title.isEmpty()) hit.put("title", title);
    Long amount = firstAmountFen(order);
    if (amount != null) hit.put("amountFen", amount);
    String buyer = firstText(order, "buyer_eid", "buyerEid", "buyer_id", "buyerId", "buyer_nick", "buyerNick",
        "buyer_open_uid");
    if (!buyer.isEmpty()) hit.put("buyerKey", sha256Hex(buyer));
    Long orderedAt = firstEpoch(order, "pay_time", "order_time", "create_time", "created_at", "update_time");
    if (orderedAt != null) hit.put("orderedAt", orderedAt);
    return hit;
  }

  /**
   * Checks the goods object, then the first goods element, then the order itself, then the first
   * order_items element, and returns the first non-empty id.
   */
  private static String firstProductId(JsonNode order) {
    JsonNode goods = order.path("goods");
    if (goods.isObject()) {
      String fromGoods = firstText(goods, "product_id", "productId", "item_id", "itemId");
      if (!fromGoods.isEmpty()) return fromGoods;
    }
    if (goods.isArray() && !goods.isEmpty()) {
      String fromArr = firstText(goods.get(0), "product_id", "productId", "item_id", "itemId");
      if (!fromArr.isEmpty()) return fromArr;
    }
    String direct = firstText(order, "product_id", "productId", "item_id", "itemId");
    if (!direct.isEmpty()) return direct;
    JsonNode items = order.path("order_items");
    if (items.isArray() && !items.isEmpty()) {
      return firstText(items.get(0), "product_id", "productId", "item_id", "itemId");
    }
    return "";
  }

  private static String firstTitle(JsonNode order) {
    JsonNode goods = order.path("goods");
    if (goods.isObject()) {
      String t = firstText(goods, "title", "goods_title", "goodsTitle", "product_title", "productTitle", "item_title");
      if (!t.isEmpty()) return t;
    }
    if (goods.isArray() && !goods.isEmpty()) {
      String t = firstText(goods.get(0), "title", "goods_title", "goodsTitle", "product_title", "productTitle",
          "item_title");
      if (!t.isEmpty()) return t;
    }
    String direct = firstText(order, "title", "goods_title", "goodsTitle", "product_title", "productTitle");
    if (!direct.isEmpty()) return direct;
    JsonNode items = order.path("order_items");
    if (items.isArray() && !items.isEmpty()) {
      return firstText(items.get(0), "title", "goods_title", "goodsTitle", "product_title", "productTitle");
    }
    return "";
  }

  /**
   * Keys are tried in order; missing or null values, blank text and the text "0" are skipped, so a
   * zero id counts as absent.
   */
  private static String firstText(JsonNode n, String... keys) {
    for (String k : keys) {
      JsonNode v = n.path(k);
      if (v.isMissingNode() || v.isNull()) continue;
      String s = v.asText("").trim();
      if (!s.isEmpty() && !"0".equals(s)) return s;
      if (v.isNumber() && v.asLong() != 0) return String.valueOf(v.asLong());
    }
    return "";
  }

  /**
   * Numbers are truncated by asInt; text that does not parse as an int moves on to the next key.
   */
  private static Integer firstInt(JsonNode n, String... keys) {
    for (String k : keys) {
      JsonNode v = n.path(k);
      if (v.isMissingNode() || v.isNull()) continue;
      if (v.isNumber()) return v.asInt();
      String s = v.asText("").trim();
      if (!s.isEmpty()) {
        try {
          return Integer.parseInt(s);
        } catch (NumberFormatException ignored) {
          // try next key
        }
      }
    }
    return null;
  }

  /**
   * Integers are taken as minor units already, and decimals as major units times 100. Example:
   * "12.34" gives 1234, 12.5 gives 1250, and "1234" stays 1234.
   */
  private static Long firstAmountFen(JsonNode order) {
    for (String k : List.of("pay_amount", "payment", "total_amount", "order_amount", "price")) {
      JsonNode v = order.path(k);
      if (v.isMissingNode() || v.isNull()) continue;
      if (v.isIntegralNumber()) return v.asLong();
      if (v.isFloatingPointNumber()) return Math.round(v.asDouble() * 100.0);
      String s = v.asText("").trim();
      if (s.isEmpty()) continue;
      try {
        if (s.contains(".")) return Math.round(Double.parseDouble(s) * 100.0);
        return Long.parseLong(s);
      } catch (NumberFormatException ignored) {
        // try next key
      }
    }
    return null;
  }

  /**
   * Values above 10^12 are read as milliseconds and divided by 1000, and positive smaller values
   * as seconds. Zero or negative numbers fall through to text parsing and fail it, and other text
   * is tried as an ISO-8601 instant.
   */
  private static Long firstEpoch(JsonNode order, String... keys) {
    for (String k : keys) {
      JsonNode v = order.path(k);
      if (v.isMissingNode() || v.isNull()) continue;
      if (v.isNumber()) {
        long n = v.asLong();
        if (n > 1_000_000_000_000L) return n / 1000L;
        if (n > 0) return n;
      }
      String s = v.asText("").trim();
      if (s.isEmpty()) continue;
      try {
        long n = Long.parseLong(s);
        if (n > 1_000_000_000_000L) return n / 1000L;
        if (n > 0) return n;
      } catch (NumberFormatException ignored) {
        // parse below
      }
      try {
        return Instant.parse(s).getEpochSecond();
      } catch (Exception ignored) {
        // try next key
      }
    }
    return null;
  }

  /**
   * Produces 64 lowercase hex characters, two per digest byte.
   */
  static String sha256Hex(String raw) {
    try {
      MessageDigest md = MessageDigest.getInstance("SHA-256");
      byte[] dig = md.digest(raw.getBytes(StandardCharsets.UTF_8));
      StringBuilder sb = new StringBuilder(dig.length * 2);
      for (byte b : dig) {
        sb.append(String.format("%02x", b));
      }
      return sb.toString();
    } catch (Exception e) {
      return Integer.toHexString(raw.hashCode());
    }
  }

  private static long parseLong(String s, long def) {
    if (s == null || s.isBlank()) return def;
    try {
      return Long.parseLong(s.trim());
    } catch (NumberFormatException e) {
      return def;
    }
  }
}
