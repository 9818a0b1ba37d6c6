package com.fenbelix.client;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fenbelix.client.fission.FissionPayloads;
import com.fenbelix.common.OccupancyHints;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import javafx.application.Application;
import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

public class XianyuAssistantApp extends Application {
  private final ApiClient api = new ApiClient();
  private final GoofishClient goofish = new GoofishClient(local);

  private record OccupancyProbe(String status, String shopUsername) {}

  /** 释放前现查闲管家：只有仍在售的要二次确认，查不清的不删，其余都可直接删。 */
  enum ReleaseProbeKind { SELLING, UNCLEAR, DELETABLE }

  private void releasePickedAssets(
      List<AssetRow> picked,
      Forms.WorkProgress progress,
      TextArea err,
      Runnable load,
      Node[] assetActions) {
    Forms.runIo(
        () -> {
          setBusy(true, assetActions);
          // Image counts are summed before the confirm so the prompt can show them. Unparseable
          // counts add 0.
          int images = 0;
          List<String> titles = new ArrayList<>();
          for (AssetRow row : picked) {
            images += parseCount(row.images());
            titles.add(row.title());
          }
          progress.start("正在释放所选…");
          try {
            if (!waitConfirm(
                releaseConfirmCopy(
                    picked.size(),
                    images,
                    titles,
                    "将释放所选占用",
                    "释放后闲鱼前台图片不会裂开。闲管家里仍使用该链接的图片会裂开且不可恢复。"))) {
              progress.finish("已取消");
              return;
            }
            String msg = deleteManualAfterGoofishCheck(picked, progress);
            progress.finish(msg);
            Platform.runLater(
                () -> {
                  err.setText(msg);
                  // The list reloads only when at least one row was released. Cancel and "没有释放"
                  // results leave it as is.
                  if (msg.startsWith("已释放")) load.run();
                });
          } finally {
            // Re-enables the buttons on every exit, including the cancel return.
            setBusy(false, assetActions);
          }
        },
        msg -> {
          progress.finish(msg);
          setBusy(false, assetActions);
          err.setText(msg);
        });
  }

  private static String releaseConfirmCopy(
      int n, int images, List<String> titles, String head, String tail) {
    StringBuilder sb = new StringBuilder();
    sb.append(head).append(" ").append(n).append(" 条、").append(images).append(" 张：\n");
    int cap = 8;
    int shown = Math.min(titles.size(), cap);
    for (int i = 0; i < shown; i++) {
      String t = titles.get(i);
      if (t == null || t.isBlank()) t = "（无标题）";
      sb.append("· ").append(t).append("\n");
    }
    // Shows at most 8 titles. Example: 10 rows list 8 titles and then "等共 10 条", using n rather
    // than the title count.
    if (titles.size() > cap) sb.append("等共 ").append(n).append(" 条。\n");
    sb.append(tail);
    return sb.toString();
  }

  private void releaseManualAssetRow(
      AssetRow row, Forms.WorkProgress progress, TextArea err, Runnable load, Node[] assetActions) {
    Forms.runIo(
        () -> {
          setBusy(true, assetActions);
          progress.start("正在释放…");
          try {
            if (!waitConfirm(
                "将释放这 1 条。"
                    + "释放后闲鱼前台图片不会裂开。"
                    + "闲管家里仍使用该链接的图片会裂开且不可恢复。")) {
              progress.finish("已取消");
              return;
            }
            String msg = deleteManualAfterGoofishCheck(List.of(row), progress);
            progress.finish(msg);
            Platform.runLater(
                () -> {
                  err.setText(msg);
                  if (msg.startsWith("已释放")) load.run();
                });
          } finally {
            setBusy(false, assetActions);
          }
        },
        msg -> {
          progress.finish(msg);
          setBusy(false, assetActions);
          err.setText(msg);
        });
  }

  private static int parseCount(String raw) {
    try {
      // Null, blank or non-numeric text counts as 0.
      return Integer.parseInt(raw);
    } catch (Exception e) {
      return 0;
    }
  }

  /** 现查闲管家得出占用状态；没有闲管家 ID 时按 missing 处理。 */
  private OccupancyProbe probeOccupancy(String xianId, String existingShop) {
    // A blank ID or "-" is treated as missing without calling 闲管家.
    if (xianId == null || xianId.isBlank() || "-".equals(xianId.trim())) {
      return new OccupancyProbe("missing", "");
    }
    try {
      JsonNode d = goofish.getProduct(Long.parseLong(xianId.trim()));
      String status =
          OccupancyHints.fromGoofish(
              d.path("product_status").asInt(0), d.path("publish_status").asInt(0));
      return new OccupancyProbe(status, FissionPayloads.shopUsernameForReconcile(d, existingShop));
    } catch (Exception e) {
      String msg = e.getMessage() == null ? "" : e.getMessage();
      // Only an error message that clearly says the item is gone maps to missing. Any other
      // failure becomes present, which classifies as UNCLEAR and is never deleted.
      if (looksClearlyMissing(msg)) return new OccupancyProbe("missing", "");
      // 查不清时按仍占用处理。
      return new OccupancyProbe("present", "");
    }
  }

  private String deleteManualAfterGoofishCheck(List<AssetRow> picked, Forms.WorkProgress progress) {
    List<AssetRow> selling = new ArrayList<>();
    List<AssetRow> ready = new ArrayList<>();
    int unclear = 0;
    int n = 0;
    for (AssetRow row : picked) {
      n++;
      // The bar shows the rows already done, n - 1, while row n is being checked.
      progress.set(n - 1, picked.size(), "对照闲管家 " + n + "/" + picked.size() + "  " + row.title());
      // UNCLEAR rows are only counted here and never join ready, so the recheck below never sees
      // them.
      ReleaseProbeKind kind = classifyReleaseProbe(probeReleaseStatus(row));
      if (kind == ReleaseProbeKind.SELLING) {
        selling.add(row);
      } else if (kind == ReleaseProbeKind.UNCLEAR) {
        unclear++;
      } else {
        ready.add(row);
      }
    }
    boolean sellingConfirmed = false;
    if (!selling.isEmpty()) {
      progress.start("等待确认在售商品…");
      List<String> sellingTitles = new ArrayList<>();
      for (AssetRow row : selling) sellingTitles.add(row.title());
      // One confirmation covers all selling rows. Cancelling returns before anything is posted.
      if (!waitConfirm(sellingReleaseConfirmCopy(picked.size(), sellingTitles))) {
        return "已取消";
      }
      sellingConfirmed = true;
      // Selling rows join ready only after confirmation, so they are also checked again before
      // deletion.
      ready.addAll(selling);
    }
    // 删前再现查一遍，按复核结果决定是否删除。
    List<AssetRow> finalRows = new ArrayList<>();
    int recheckUnclear = 0;
    int recheckSelling = 0;
    int k = 0;
    for (AssetRow row : ready) {
      k++;
      progress.set(k - 1, ready.size(), "删前再对照 " + k + "/" + ready.size() + "  " + row.title());
      ReleaseProbeKind kind = classifyReleaseProbe(probeReleaseStatus(row));
      // sellingConfirmed is one flag for the whole batch. Once any row was confirmed as selling,
      // every row that rechecks as SELLING is deleted, including a row that was DELETABLE in the
      // first pass.
      if (mayDeleteAfterRecheck(kind, sellingConfirmed)) {
        finalRows.add(row);
      } else if (kind == ReleaseProbeKind.UNCLEAR) {
        recheckUnclear++;
      } else {
        recheckSelling++;
      }
    }
    // Unclear rows from both passes are reported together.
    int skippedUnclear = unclear + recheckUnclear;
    if (finalRows.isEmpty()) {
      String msg = "没有释放。";
      if (skippedUnclear > 0) msg += " 查不清未删 " + skippedUnclear + " 条。";
      if (recheckSelling > 0) msg += " 复核时仍在售未删 " + recheckSelling + " 条。";
      return msg;
    }
    int released = 0;
    int releasedImages = 0;
    int i = 0;
    for (AssetRow row : finalRows) {
      i++;
      progress.set(i - 1, finalRows.size(), "释放 " + i + "/" + finalRows.size() + "  " + row.title());
      // A failing post ends the loop with an exception. Rows posted before it stay released, and
      // no summary is returned.
      api.post("/api/v1/assets/" + row.itemId() + "/release-manual", api.obj());
      released++;
      releasedImages += parseCount(row.images());
    }
    String msg = "已释放 " + released + " 条、" + releasedImages + " 张。";
    if (skippedUnclear > 0) msg += " 查不清未删 " + skippedUnclear + " 条。";
    if (recheckSelling > 0) msg += " 复核时仍在售未删 " + recheckSelling + " 条。";
    return msg;
  }

  private String probeReleaseStatus(AssetRow row) {
    // The table's "未记店铺" placeholder is sent as an empty shop.
    String shop = "未记店铺".equals(row.shop()) ? "" : row.shop();
    return probeOccupancy(row.xianId(), shop).status();
  }

  static boolean needsSellingReleaseConfirm(String status) {
    return OccupancyHints.listedOnXianyu(status);
  }

  /** 在售 → SELLING；空或 present → UNCLEAR；其余 → DELETABLE。 */
  static ReleaseProbeKind classifyReleaseProbe(String status) {
    if (needsSellingReleaseConfirm(status)) return ReleaseProbeKind.SELLING;
    if (status == null || status.isBlank() || "present".equals(status)) {
      return ReleaseProbeKind.UNCLEAR;
    }
    return ReleaseProbeKind.DELETABLE;
  }

  /**
   * 批量释放删前的复核放行闸门。删前会再现查一遍：
   *
   * <ul>
   *   <li>复核仍在售 → 必须点过在售确认才删，否则跳过。
   *   <li>复核查不清 → 一律不删。
   *   <li>复核可删 → 直接删。
   * </ul>
   */
  static boolean mayDeleteAfterRecheck(ReleaseProbeKind kind, boolean sellingConfirmed) {
    return switch (kind) {
      // Exhaustive over the enum with no default, so adding a kind will not compile until it is
      // handled here.
      case SELLING -> sellingConfirmed;
      case UNCLEAR -> false;
      case DELETABLE -> true;
    };
  }

  static String sellingReleaseConfirmCopy(int selectedCount, List<String> sellingTitles) {
    String head =
        sellingTitles.size() >= selectedCount
            ? "所选商品在闲管家仍是在售"
            : "所选 " + selectedCount + " 条里，有商品在闲管家仍是在售";
    StringBuilder sb = new StringBuilder();
    sb.append(head).append(" ").append(sellingTitles.size()).append(" 条：\n");
    int cap = 8;
    int shown = Math.min(sellingTitles.size(), cap);
    for (int i = 0; i < shown; i++) {
      String t = sellingTitles.get(i);
      if (t == null || t.isBlank()) t = "（无标题）";
      sb.append("· ").append(t).append("\n");
    }
    if (sellingTitles.size() > cap) sb.append("等共 ").append(sellingTitles.size()).append(" 条。\n");
    sb.append(
            "确认后，删前会再对照一遍。复核仍是在售的才会释放。查不清的不删。"
                + "释放后闲鱼前台图片不会裂开。"
                + "闲管家里仍使用该链接的图片会裂开且不可恢复。");
    return sb.toString();
  }

  static boolean coldReleaseSafeAfterProbe(String status) {
    return "missing".equals(status) || "pending".equals(status) || "draft".equals(status);
  }

  static boolean looksClearlyMissing(String msg) {
    if (msg == null || msg.isBlank()) return false;
    return msg.contains("不存在")
        || msg.contains("已删除")
        || msg.contains("找不到")
        || msg.contains("无此商品")
        || msg.contains("商品不存在");
  }

  private void putItemIds(ObjectNode body, List<Long> itemIds) {
    ArrayNode arr = body.putArray("itemIds");
    for (Long id : itemIds) {
      // Null and non-positive IDs are dropped.
      if (id != null && id > 0) arr.add(id);
    }
  }

  /**
   * 让用户挑一个占用释放天数：一排 7/15/30/60/90 天快捷钮，点一下即选。
   *
   * <p>底部一行小字是预览：本店有多少件超过这个天数未访问、可释放。
   *
   * @param previewOfDays 由当前选中天数算「可释放多少件」，null 表示不显示预览
   * @return 对话框的结果，关闭时没有结果则为 null。
   */
  private Integer askIdleDays(int fallback, java.util.function.IntFunction<Integer> previewOfDays) {
    int def = fallback < 1 ? 15 : fallback;
    // Any default other than the five chip values falls back to 15. Example: a fallback of 45
    // becomes 15.
    if (def != 7 && def != 15 && def != 30 && def != 60 && def != 90) def = 15;

    Dialog<Integer> d = new Dialog<>();
    d.setTitle("闲高手工作台");
    d.setHeaderText(null);
    d.getDialogPane().getButtonTypes()
        .addAll(
            new ButtonType("取消", ButtonBar.ButtonData.CANCEL_CLOSE),
            new ButtonType("释放这些商品", ButtonBar.ButtonData.OK_DONE));

    Label title = new Label("释放久未访问");
    title.getStyleClass().add("h2");
    Label tip = Ui.muted("先选「多久没被浏览」，只释放超过这个时间的商品占用。释放后需要重新裂变。");
    tip.setWrapText(true);
    tip.setMaxWidth(400);

    ToggleGroup daysGroup = new ToggleGroup();
    HBox chips = new HBox(8);
    chips.getStyleClass().add("days");
    // A one-element array so the chip listeners and the result converter share the current choice.
    int[] picked = {def};
    Label preview = Ui.muted("");
    preview.setWrapText(true);
    Runnable paintPreview =
        () -> {
          Integer n = previewOfDays == null ? null : previewOfDays.apply(picked[0]);
          // No preview function, or a null or negative count, shows the generic text instead of a
          // number.
          if (n == null || n < 0) {
            preview.setText("释放前会再按天数和管家状态筛一遍，仍在售的不会删。");
          } else {
            preview.setText("本店有 " + n + " 件商品超过该时长未访问，可释放。释放前会再现查管家，仍在售的不会删。");
          }
        };
    for (int day : new int[] {7, 15, 30, 60, 90}) {
      ToggleButton chip = new ToggleButton(day + " 天");
      chip.getStyleClass().add("day-chip");
      chip.setToggleGroup(daysGroup);
      chip.setUserData(day);
      if (day == def) {
        chip.setSelected(true);
        chip.getStyleClass().add("day-chip-on");
      }
      chip.selectedProperty()
          .addListener(
              (observable, was, on) ->
                  _lambda$askIdleDays$541(picked, chip, chips, paintPreview, observable, was, on));
      chips.getChildren().add(chip);
    }
    paintPreview.run();

    VBox body = new VBox(12, title, tip, chips, preview);
    body.setPadding(new Insets(8, 4, 4, 4));
    d.getDialogPane().setContent(body);
    d.getDialogPane().getStyleClass().add("dialog-pane");
    // Index 1 is the OK button because of the order used in addAll above.
    Button ok = (Button) d.getDialogPane().lookupButton(d.getDialogPane().getButtonTypes().get(1));
    ok.getStyleClass().add("danger");
    d.setResultConverter(bt -> _lambda$askIdleDays$542(picked, bt));
    // Closing the dialog without a result returns null.
    return d.showAndWait().orElse(null);
  }

  /**
   * 该条是否「久未访问」：超过 days 天没被访问。
   *
   * <p>判据优先用 lastAccessAt；没有就退到 reservedAt。两个都缺、days 小于 1 或时间解析失败时判「不够久」。
   */
  private static boolean idleLongerThan(JsonNode it, int days) {
    return idleLongerThanRaw(
        it.path("lastAccessAt").asText(""),
        it.path("reservedAt").asText(""),
        days);
  }

  /** 表格行版：判据用行里的 lastAccess/reserved，语义同上。 */
  private static boolean idleLongerThan(AssetRow row, int days) {
    return idleLongerThanRaw(row.lastAccessRaw(), row.reservedRaw(), days);
  }

  private static boolean idleLongerThanRaw(String lastAccess, String reserved, int days) {
    String raw = lastAccess == null ? "" : lastAccess;
    // reservedAt is used only when lastAccessAt is blank. An unparseable lastAccessAt gives false
    // and does not fall back. Example: days 30 and a reference time 31 days ago gives true.
    if (raw.isBlank()) raw = reserved == null ? "" : reserved;
    if (raw.isBlank() || days < 1) return false;
    try {
      // Instant.parse accepts only ISO-8601 instants in UTC, such as "2020-01-01T00:00:00Z";
      // anything else is caught below as "not idle enough".
      Instant ref = Instant.parse(raw);
      return ref.isBefore(Instant.now().minus(java.time.Duration.ofDays(days)));
    } catch (Exception e) {
      return false;
    }
  }

  /** 后台线程里弹确认框并等用户结果：runLater 弹框、CountDownLatch 阻塞直到点完。 */
  private boolean waitConfirm(String message) {
    // Must be called off the FX thread: the dialog is posted with runLater and this thread blocks
    // on the latch, so calling it on the FX thread would wait forever. An interrupt counts as a
    // cancel and returns false.
    boolean[] ok = {false};
    CountDownLatch wait = new CountDownLatch(1);
    Platform.runLater(
        () -> {
          ok[0] = Ui.confirm(message);
          wait.countDown();
        });
    try {
      wait.await();
    } catch (InterruptedException ex) {
      Thread.currentThread().interrupt();
      return false;
    }
    return ok[0];
  }

  /** 在 FX 线程上禁用或启用这些节点。 */
  private static void setBusy(boolean busy, Node... nodes) {
    // Runs later on the FX thread, so nodes may still be enabled when the caller continues.
    Platform.runLater(
        () -> {
          for (Node n : nodes) n.setDisable(busy);
        });
  }

  /** 英文阶段码 → 中文显示。 */
  private static String fissionPhaseLabel(String phase) {
    if (phase == null) return "";
    // The rest of the code is kept. Example: "PROCESS_IMAGE_2" becomes "处理图片_2".
    if (phase.startsWith("PROCESS_IMAGE")) return "处理图片" + phase.substring("PROCESS_IMAGE".length());
    if (phase.startsWith("UPLOAD")) return "上传图床" + phase.substring("UPLOAD".length());
    // Any code starting with CREATE gets the same label.
    if ("CREATE".equals(phase) || phase.startsWith("CREATE")) return "写入闲管家草稿";
    if (phase.startsWith("COPY_DELIVERY")) return "沿用发货";
    return phase;
  }

  private Node buildJobsPage(JsonNode preloadedJobs) {
    return buildJobsPage(preloadedJobs, true);
  }

}
