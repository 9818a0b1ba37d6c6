package com.fenbelix.client;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fenbelix.client.fission.FissionPayloads;
import com.fenbelix.common.ProductKindDetector;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javafx.application.Application;
import javafx.application.Platform;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

public class XianyuAssistantApp extends Application {

  private final ApiClient api = new ApiClient();
  private final LocalSettingsStore local = new LocalSettingsStore();
  private final GoofishClient goofish = new GoofishClient(local);

  /** 任一为真即可把店铺商品导入选品库。 */
  private volatile boolean catalogCurator;
  private volatile boolean clientStaff;
  private volatile boolean clientSuperAdmin;

  /** 串行写本机详情操作日志的后台线程。 */
  private static final ExecutorService DETAIL_OP_LOG_IO =
      Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "detail-op-log");
        t.setDaemon(true);
        return t;
      });

  /** 正在后台拉取闲管家详情并写入选品库的商品（防重复点击）。 */
  private final Set<Long> shopCatalogImporting = ConcurrentHashMap.newKeySet();

  /** 已导入选品库的商品 id（进程内）。 */
  private final Set<Long> shopCatalogImported = ConcurrentHashMap.newKeySet();

  /** 详情「操作日志」行：时间 + 动作 + 结果 + 排序用时间戳。 */
  record DetailLogRow(String when, String action, String result, String sortAt) {
    static DetailLogRow of(String isoAt, String action, String result) {
      // A blank timestamp becomes the current time, so the displayed time and the sort key come
      // from the same instant.
      String at = isoAt == null || isoAt.isBlank() ? Instant.now().toString() : isoAt;
      return new DetailLogRow(Labels.formatTime(at), action, result, at);
    }
  }

  /** 商品列表的一行。 */
  record ProductRow(
      long id,
      String title,
      String price,
      String kind,
      String extra,
      String coverUrl,
      String stock,
      String updated,
      String source,
      SimpleBooleanProperty chosen) {
    String kindTagClass() {
      return Labels.shopKindTagClass(kind);
    }
  }

  /** 拉取本页商品的裂变来源，写入 childOrigins（按 xianProductId 索引）；过期结果丢弃，失败静默。 */
  private void scheduleShopOrigins(
      int[] originGen,
      Map<Long, JsonNode> childOrigins,
      List<ProductRow> pageRows,
      TableView<ProductRow> table) {
    // Each call bumps the generation, and a reply is applied only if no newer call has started
    // since. For example, page 1 sends gen 1 and page 2 sends gen 2, so a late reply for gen 1 is
    // dropped.
    int gen = ++originGen[0];
    List<String> ids = new ArrayList<>();
    for (ProductRow row : pageRows) {
      if (row.id() > 0) ids.add(String.valueOf(row.id()));
    }
    // With no usable ids, no request is sent. The bump above still voids any reply that is in
    // flight, so the old origins are cleared right away.
    if (ids.isEmpty()) {
      childOrigins.clear();
      table.refresh();
      return;
    }
    Forms.runIo(
        () -> {
          ObjectNode body = api.obj();
          ArrayNode arr = body.putArray("xianProductIds");
          ids.forEach(arr::add);
          JsonNode data = api.post("/api/v1/fission/origins", body);
          Platform.runLater(
              () -> {
                // This runs on the FX thread. A stale generation leaves the map and the table
                // untouched.
                if (gen != originGen[0]) return;
                childOrigins.clear();
                JsonNode origins = data.path("origins");
                if (origins.isArray()) {
                  origins.forEach(
                      n -> {
                        // Entries whose xianProductId is blank, "-" or not numeric parse to 0 and
                        // are skipped.
                        long childId = fissionLongId(n.path("xianProductId").asText(""));
                        if (childId > 0) childOrigins.put(childId, n);
                      });
                }
                table.refresh();
              });
        },
        msg -> {
          // 加载失败静默
        });
  }

  /**
   * 在详情 KV 区「所属店铺」之后插入「裂变于」链接，点击打开母商品。
   * 没有可用来源时只移除旧行。
   */
  private void paintFissionOrigin(VBox kvBox, JsonNode origin) {
    // The old row is removed first, so repeated painting never stacks links. Only shop and catalog
    // sources with a non-blank ref get a row.
    kvBox.getChildren().removeIf(node -> kvKeyIs(node, "裂变于"));
    String source = origin == null ? "" : origin.path("source").asText("");
    String ref = origin == null ? "" : origin.path("sourceRef").asText("");
    if (ref.isBlank() || !("shop".equals(source) || "catalog".equals(source))) return;
    Button link = Ui.link(fissionFromLabel(origin), () -> openFissionMother(source, ref));
    link.setWrapText(true);
    link.setAlignment(Pos.CENTER_LEFT);
    link.setMaxWidth(Double.MAX_VALUE);
    HBox row = detailKvNode("裂变于", link);
    // If there is no 所属店铺 row, the link is appended at the end.
    int at = kvBox.getChildren().size();
    for (int i = 0; i < kvBox.getChildren().size(); i++) {
      if (kvKeyIs(kvBox.getChildren().get(i), "所属店铺")) {
        at = i + 1;
        break;
      }
    }
    kvBox.getChildren().add(at, row);
  }

  private static boolean kvKeyIs(Node node, String key) {
    return node instanceof HBox row
        && !row.getChildren().isEmpty()
        && row.getChildren().get(0) instanceof Label label
        && key.equals(label.getText());
  }

  /** 打开裂变子商品的店铺详情；还没有闲管家 id 时提示。 */
  private void openFissionChild(String xianId) {
    long childId = fissionLongId(xianId);
    if (childId <= 0) {
      Ui.info("这条还没有写入闲管家，暂时打不开商品详情。");
      return;
    }
    showShopDetail(childId);
  }

  private void openFissionMother(String source, String sourceRef) {
    long motherId = fissionLongId(sourceRef);
    // Catalog mothers open the catalog detail, and shop mothers open the shop detail.
    if (motherId <= 0 || !("shop".equals(source) || "catalog".equals(source))) {
      Ui.info("找不到母商品。");
      return;
    }
    if ("catalog".equals(source)) {
      showProductDetail("catalog", motherId);
      return;
    }
    showShopDetail(motherId);
  }

  private static boolean fissionMotherOpenable(String source, String sourceRef) {
    return fissionLongId(sourceRef) > 0
        && ("shop".equals(source) || "catalog".equals(source));
  }

  /**
   * Returns 0 for null, blank, "-", non-numeric or out-of-range text. Callers treat any id of 0 or
   * below as absent.
   */
  private static long fissionLongId(String raw) {
    if (raw == null) return 0;
    String text = raw.trim();
    if (text.isBlank() || "-".equals(text)) return 0;
    try {
      return Long.parseLong(text);
    } catch (NumberFormatException e) {
      return 0;
    }
  }

  private static String fissionFromShort(JsonNode origin) {
    String source = origin.path("source").asText("");
    String ref = origin.path("sourceRef").asText("");
    if (ref.isBlank()) return "";
    if ("catalog".equals(source)) return "裂变于选品 " + ref;
    if ("shop".equals(source)) return "裂变于店铺 " + ref;
    return "";
  }

  private static String fissionFromLabel(JsonNode origin) {
    String shortLabel = fissionFromShort(origin);
    String title = origin.path("title").asText("").trim();
    if (title.isBlank()) return shortLabel;
    return shortLabel + " · " + title;
  }

  private void openDetailRec(DetailRecRow row) {
    // When no item URL can be built, nothing is opened.
    String url = Labels.goofishItemUrl(row.xianId());
    if (!url.isBlank()) getHostServices().showDocument(url);
  }

  private boolean canImportCatalog() {
    return catalogCurator || clientStaff || clientSuperAdmin;
  }

  private void importShopProductFromList(long productId, TableView<ProductRow> table) {
    if (productId <= 0 || !canImportCatalog()) return;
    if (shopCatalogImported.contains(productId)) return;
    // This add is the atomic claim against double clicks. The checks above run first, so returning
    // there never leaves an entry in the importing set.
    if (!shopCatalogImporting.add(productId)) return;
    // The table is refreshed so its rows re-read the importing set.
    if (table != null) table.refresh();
    Forms.runIo(
        () -> {
          try {
            JsonNode d = goofish.getProduct(productId);
            String title = d.path("title").asText("");
            String cat = d.path("channel_cat_id").asText("");
            // The category id is read under either spelling.
            if (cat.isBlank()) cat = d.path("channelCatId").asText("");
            String kind = ProductKindDetector.detect(cat + " " + categoryNames(d), title);
            // This rejection is caught below like a server error, so it is logged and shown as a
            // failure.
            if (!"physical".equals(kind) && !"material".equals(kind)) {
              throw new ApiClient.ApiError(400, "只能导入实物或虚拟资料到选品库。");
            }
            if (FissionPayloads.galleryUrls(d).isEmpty()) {
              throw new ApiClient.ApiError(400, "商品没有图片，无法导入选品库。");
            }
            ObjectNode payload = FissionPayloads.catalogImportBody(d, kind, productId);
            JsonNode out =
                api.post(
                    "/api/v1/catalog/import-from-shop",
                    payload,
                    java.time.Duration.ofSeconds(180));
            boolean listed = out.path("listed").asBoolean(false);
            String serverMsg = out.path("message").asText("");
            String tip = catalogImportSuccessTip(listed, serverMsg);
            // A listed product logs the server message, or 已上架 if there is none. An unlisted one
            // appends the server message only if it mentions 失败 or 跳过. For example, "部分图片上传失败"
            // gives "成功 · 已提交待审 · 部分图片上传失败".
            String logResult =
                listed
                    ? "成功 · " + (serverMsg.isBlank() ? "已上架" : serverMsg)
                    : "成功 · 已提交待审"
                        + (serverMsg.isBlank() || (!serverMsg.contains("失败") && !serverMsg.contains("跳过"))
                            ? ""
                            : " · " + serverMsg);
            appendDetailOpLog(
                "shop",
                productId,
                DetailLogRow.of(Instant.now().toString(), "导入选品库", logResult));
            // The importing and imported sets change together on the FX thread before the table
            // re-reads them.
            Platform.runLater(
                () -> {
                  shopCatalogImporting.remove(productId);
                  shopCatalogImported.add(productId);
                  if (table != null) table.refresh();
                  Ui.infoLater(tip);
                });
          } catch (ApiClient.ApiError e) {
            // On unauthorized errors the claim is released before the error is rethrown to the
            // runIo error callback.
            if (e.unauthorized()) {
              shopCatalogImporting.remove(productId);
              throw e;
            }
            String failMsg = e.getMessage();
            appendDetailOpLog(
                "shop",
                productId,
                DetailLogRow.of(
                    Instant.now().toString(), "导入选品库", "失败 · " + blankToDash(failMsg)));
            Platform.runLater(
                () -> {
                  shopCatalogImporting.remove(productId);
                  // A message containing 已导入 means the product is already in the catalog, so it is
                  // marked imported rather than left retryable.
                  if (failMsg != null && failMsg.contains("已导入")) shopCatalogImported.add(productId);
                  if (table != null) table.refresh();
                  if (failMsg != null && !failMsg.isBlank()) Ui.warnLater(failMsg);
                });
          }
        },
        msg ->
            DETAIL_OP_LOG_IO.execute(
                () -> {
                  appendDetailOpLog(
                      "shop",
                      productId,
                      DetailLogRow.of(
                          Instant.now().toString(), "导入选品库", "失败 · " + blankToDash(msg)));
                  Platform.runLater(
                      () -> {
                        shopCatalogImporting.remove(productId);
                        if (msg != null && msg.contains("已导入")) shopCatalogImported.add(productId);
                        if (table != null) table.refresh();
                        if (msg != null && !msg.isBlank()) Ui.warnLater(msg);
                      });
                }));
  }

  /** 导入成功后的提示：已上架时用服务端消息，否则说明需等待审核。 */
  private static String catalogImportSuccessTip(boolean listed, String serverMsg) {
    if (listed) {
      return serverMsg == null || serverMsg.isBlank() ? "已导入选品库。" : serverMsg;
    }
    String base =
        "已提交导入。导入后由运营审核，通过后才会出现在选品库里。"
            + "审核结果不在客户端重复通知，以选品库列表为准。";
    if (serverMsg == null || serverMsg.isBlank()) return base;
    if (serverMsg.contains("失败") || serverMsg.contains("跳过")) return base + "\n" + serverMsg;
    return base;
  }

  /** 导入失败后更新详情里的导入按钮与错误提示；详情已不在时改为弹出警告。 */
  private static void paintCatalogImportFail(
      boolean stillHere,
      Button importCatalog,
      boolean[] alreadyImported,
      Runnable markImportAlready,
      TextArea err,
      String msg,
      Runnable loadRecords) {
    // stillHere means the detail view is still open. alreadyImported is a one-element array, so
    // the caller sees the flag change.
    if (stillHere) {
      importCatalog.setGraphic(null);
      if (msg != null && msg.contains("已导入")) {
        alreadyImported[0] = true;
        markImportAlready.run();
      } else {
        importCatalog.setText("导入选品库");
        importCatalog.setDisable(false);
      }
      err.setText(msg);
      if (loadRecords != null) loadRecords.run();
    } else if (msg != null && !msg.isBlank()) {
      Ui.warnLater(msg);
    }
  }

  /**
   * Only the exact value "catalog" gets its own prefix; anything else falls under "shop:". For
   * example, ("catalog", 42) gives "catalog:42".
   */
  private static String detailOpLogKey(String from, long id) {
    return ("catalog".equals(from) ? "catalog:" : "shop:") + id;
  }

  /** 从本地设置读本机「详情操作」日志。 */
  private List<DetailLogRow> loadDetailOpLogs(String from, long id) {
    List<DetailLogRow> out = new ArrayList<>();
    String raw = local.get("detail_op_logs");
    if (raw == null || raw.isBlank()) return out;
    try {
      JsonNode root = new ObjectMapper().readTree(raw);
      JsonNode arr = root.path(detailOpLogKey(from, id));
      if (!arr.isArray()) return out;
      arr.forEach(
          n -> {
            String action = n.path("action").asText("");
            String result = n.path("result").asText("");
            if (action.isBlank()) return;
            String at = n.path("at").asText("");
            if (at.isBlank()) {
              String when = n.path("when").asText("");
              out.add(new DetailLogRow(when, action, result, when));
            } else {
              out.add(DetailLogRow.of(at, action, result));
            }
          });
    } catch (Exception ignored) {
      // 解析失败按已读到的内容展示
    }
    return out;
  }

  /**
   * Rewrites the whole JSON map under one settings key. The newest entry goes first, and each key
   * keeps at most 30 entries. Failures are swallowed.
   */
  private void appendDetailOpLog(String from, long id, DetailLogRow row) {
    if (row == null || row.action() == null || row.action().isBlank()) return;
    try {
      ObjectMapper m = new ObjectMapper();
      String raw = local.get("detail_op_logs");
      ObjectNode root;
      if (raw != null && !raw.isBlank()) {
        JsonNode parsed = m.readTree(raw);
        // A stored value that is not a JSON object is replaced, and its old content is lost.
        root = parsed.isObject() ? (ObjectNode) parsed : m.createObjectNode();
      } else {
        root = m.createObjectNode();
      }
      String key = detailOpLogKey(from, id);
      ArrayNode arr = root.withArray(key);
      ObjectNode one = m.createObjectNode();
      String at =
          row.sortAt() == null || row.sortAt().isBlank() ? Instant.now().toString() : row.sortAt();
      one.put("at", at);
      one.put("when", row.when() == null ? Labels.formatTime(at) : row.when());
      one.put("action", row.action());
      one.put("result", row.result() == null ? "" : row.result());
      arr.insert(0, one);
      while (arr.size() > 30) arr.remove(arr.size() - 1);
      local.put("detail_op_logs", m.writeValueAsString(root));
    } catch (Exception ignored) {
      // 本地存储失败不阻断业务
    }
  }

  private static void paintMergedDetailLogs(
      VBox logBox, Label logEmpty, List<DetailLogRow> first, List<DetailLogRow> second) {
    List<DetailLogRow> all = new ArrayList<>();
    if (first != null) all.addAll(first);
    if (second != null) all.addAll(second);
    // Rows are sorted newest first by comparing sortAt as plain strings. A null sortAt counts as
    // empty, so it sorts last.
    all.sort(
        (x, y) -> {
          String sx = x.sortAt() == null ? "" : x.sortAt();
          String sy = y.sortAt() == null ? "" : y.sortAt();
          return sy.compareTo(sx);
        });
    logBox.getChildren().clear();
    for (DetailLogRow log : all) logBox.getChildren().add(detailLogRow(log));
    boolean empty = all.isEmpty();
    // Visible and managed change together, so the hidden label takes no layout space.
    logEmpty.setVisible(empty);
    logEmpty.setManaged(empty);
  }

  /**
   * 联系方式一行：前缀 + 数值 + 复制按钮。
   */
  private static HBox supportContactCopyRow(String prefix, String value, TextArea err) {
    Label text = new Label((prefix == null ? "" : prefix) + value);
    text.setWrapText(true);
    text.getStyleClass().add("plan-contact-line");
    Button copy = Ui.linkBtn("复制");
    String payload = value == null ? "" : value;
    copy.setOnAction(e -> _lambda$supportContactCopyRow$445(payload, err, e));
    HBox row = new HBox(8, text, copy);
    row.setAlignment(Pos.CENTER_LEFT);
    return row;
  }

  private static void copyPlain(String text, TextArea err, String ok) {
    ClipboardContent cc = new ClipboardContent();
    cc.putString(text == null ? "" : text);
    Clipboard.getSystemClipboard().setContent(cc);
    if (err != null) err.setText(ok);
  }

  /**
   * 备注中含「从店铺导入」即视为自动导入来源。
   */
  private static boolean isAutoImportSourceNote(String note) {
    if (note == null || note.isBlank()) return false;
    String t = note.trim();
    return t.contains("从店铺导入");
  }

  /**
   * 把 {@code [五角星]} 这类方括号占位换成对应的 emoji，未识别的占位保持原样。
   */
  private static String expandBracketEmoji(String s) {
    // Text with no '[' is returned as is, including null.
    if (s == null || s.isBlank() || s.indexOf('[') < 0) return s;
    return s.replace("[五角星]", "⭐")
        .replace("[星星]", "⭐")
        .replace("[绿圆]", "🟢")
        .replace("[绿圈]", "🟢")
        .replace("[蓝圆]", "🔵")
        .replace("[蓝圈]", "🔵")
        .replace("[黄圆]", "🟡")
        .replace("[黄圈]", "🟡")
        .replace("[红圆]", "🔴")
        .replace("[红圈]", "🔴")
        .replace("[紫圆]", "🟣")
        .replace("[橙圆]", "🟠")
        .replace("[白圆]", "⚪")
        .replace("[黑圆]", "⚫")
        .replace("[比心]", "💗")
        .replace("[爱心]", "❤️")
        .replace("[火焰]", "🔥")
        .replace("[hot]", "🔥")
        .replace("[HOT]", "🔥")
        .replace("[new]", "🆕")
        .replace("[NEW]", "🆕")
        .replace("[太阳]", "☀️")
        .replace("[月亮]", "🌙")
        .replace("[笑脸]", "😊")
        .replace("[鼓掌]", "👏")
        .replace("[强]", "👍")
        .replace("[弱]", "👎")
        .replace("[胜利]", "✌️")
        .replace("[OK]", "👌")
        .replace("[ok]", "👌");
  }

  private static void paintDetailCopyable(TextArea box, String text, String emptyText) {
    boolean empty = text == null || text.isBlank();
    // Only non-blank text is trimmed and has its bracket placeholders expanded; blank text shows
    // emptyText.
    box.setText(empty ? emptyText : expandBracketEmoji(text.trim()));
    // Both style classes are removed before one is added, so repainting never leaves both applied.
    box.getStyleClass().removeAll("detail-desc", "detail-desc-empty");
    box.getStyleClass().add(empty ? "detail-desc-empty" : "detail-desc");
  }

  private static HBox detailKv(String k, String v) {
    // A blank value is shown as an em dash.
    Label value = new Label(softBreakLongToken(v == null || v.isBlank() ? "—" : v));
    value.getStyleClass().add("detail-kv-v");
    value.setWrapText(true);
    value.setMaxWidth(Double.MAX_VALUE);
    return detailKvNode(k, value);
  }

  private static HBox detailKvNode(String k, Node v) {
    Label key = new Label(k);
    key.getStyleClass().add("detail-kv-k");
    HBox row = new HBox(12, key, v);
    row.getStyleClass().add("detail-kv-row");
    // A minimum width of 0 lets the row and its value shrink below their content width, so the
    // text wraps instead of overflowing.
    row.setMinWidth(0);
    if (v instanceof Region region) {
      region.setMinWidth(0);
      region.setMaxWidth(Double.MAX_VALUE);
    }
    HBox.setHgrow(v, Priority.ALWAYS);
    return row;
  }

  /**
   * 长度 20 及以上、且不含空格、-、/、· 或换行的文本，每 8 个字符插入一个零宽空格，
   * 帮 JavaFX 在窄列里折行。
   */
  private static String softBreakLongToken(String s) {
    // For example, a 24-character token with none of the separators gets a zero-width space before
    // index 8 and before index 16, giving 26 characters. Shorter text, or text containing a
    // separator, is returned unchanged.
    if (s == null || s.length() < 20) return s;
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      if (c == ' ' || c == '-' || c == '/' || c == '·' || c == '\n') return s;
    }
    // The capacity allows one inserted character per 8 original characters.
    StringBuilder sb = new StringBuilder(s.length() + s.length() / 8);
    for (int i = 0; i < s.length(); i++) {
      if (i > 0 && i % 8 == 0) sb.append('\u200b');
      sb.append(s.charAt(i));
    }
    return sb.toString();
  }

  private static HBox detailLogRow(DetailLogRow log) {
    Label t = new Label(log.when());
    t.getStyleClass().add("detail-log-time");
    Label a = new Label(log.action());
    a.setWrapText(true);
    HBox.setHgrow(a, Priority.ALWAYS);
    Label r = Ui.muted(log.result());
    r.setWrapText(true);
    HBox row = new HBox(12, t, a, r);
    row.getStyleClass().add("detail-log-row");
    return row;
  }
}
