package com.fenbelix.client;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fenbelix.common.OccupancyHints;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.IntConsumer;
import javafx.application.Application;
import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.Tooltip;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

public class XianyuAssistantApp extends Application {
  private final ApiClient api = new ApiClient();
  private final LocalSettingsStore local = new LocalSettingsStore();

  private AppShell shell;
  private Runnable assetsPageReload;

  private record OccupancyProbe(String status, String shopUsername) {}

  private Node buildAssetsPage(JsonNode preloadedActive, boolean autoload, IntConsumer onActiveCount) {
    TextArea err = Ui.err();
    ComboBox<String> occupancy = new ComboBox<>();
    occupancy.getItems().addAll("占用：全部", "使用中", "已释放");
    occupancy.getSelectionModel().select("占用：全部");
    TableView<AssetRow> table = Ui.table();
    table.getStyleClass().add("fission-table");
    table.setColumnResizePolicy(TableView.UNCONSTRAINED_RESIZE_POLICY);
    Label empty = new Label("加载中…");
    table.setPlaceholder(empty);
    CheckBox pickAll = new CheckBox();
    TableColumn<AssetRow, Void> pickCol = Ui.checkCol(AssetRow::canOperate, AssetRow::chosen);
    pickCol.setGraphic(pickAll);
    table.getColumns().add(pickCol);
    table.getColumns().add(Ui.indexCol());
    table.getColumns().add(Ui.thumbCol(AssetRow::coverUrl, 52));
    TableColumn<AssetRow, String> titleCol = Ui.wrapCol("标题", AssetRow::title, 220);
    titleCol.setMinWidth(140);
    titleCol.setMaxWidth(Double.MAX_VALUE);
    table.getColumns().add(titleCol);
    TableColumn<AssetRow, String> shopCol = Ui.wrapCol("店铺", AssetRow::shop, 100);
    shopCol.setMinWidth(72);
    table.getColumns().add(shopCol);
    TableColumn<AssetRow, String> addrCol = Ui.wrapCol("地址", AssetRow::address, 110);
    addrCol.setMinWidth(80);
    table.getColumns().add(addrCol);
    col(table, "张数", AssetRow::images, 52);
    TableColumn<AssetRow, Void> statusCol = Ui.tagCol("状态", AssetRow::hint, AssetRow::tagClass);
    table.getColumns().add(statusCol);
    col(table, "裂变时间", AssetRow::fissionAt, 108);
    col(table, "释放时间", AssetRow::releasedAt, 108);
    col(table, "最近访问", AssetRow::accessed, 108);
    Forms.WorkProgress progress = new Forms.WorkProgress();
    // One-element arrays let the lambdas below update shared state.
    int[] coldDays = {30};
    boolean[] loadedOnce = {false};
    // This starts as a no-op because row listeners added in applyAssets can fire when preloaded
    // data is applied, before the real refresher is assigned below.
    Runnable[] refreshAssetPickUi = {() -> {}};
    Consumer<JsonNode> applyAssets = data -> {
      if (data == null) return;
      // The server's idle threshold, defaulting to 30. It drives row hints and the initial value
      // in the idle-days dialog.
      coldDays[0] = data.path("coldDays").asInt(30);
      ObservableList<AssetRow> rows = FXCollections.observableArrayList();
      JsonNode items = data.path("items");
      int activeCount = 0;
      if (items != null && items.isArray()) {
        for (JsonNode it : items) {
          AssetRow row = AssetRow.from(it, coldDays[0]);
          // Only operable rows count toward the reported active number, whichever occupancy filter
          // is loaded.
          if (row.canOperate()) activeCount++;
          row.chosen().addListener((obs, was, on) ->
              _lambda$buildAssetsPage$499(refreshAssetPickUi, obs, was, on));
          rows.add(row);
        }
      }
      if (onActiveCount != null) onActiveCount.accept(activeCount);
      String picked = comboWord(occupancy.getValue());
      String shopHint1 = local.get("seller_shop");
      String shopBit = shopHint1 != null && !shopHint1.isBlank() ? "（当前店）" : "";
      empty.setText("全部".equals(picked)
          ? "还没有图片占用记录" + shopBit
              + "。换店或裂变后点刷新。含「未记店铺」旧数据时可释放，对账后会按详情补店名。"
          : "已释放".equals(picked)
              ? "没有已释放的记录" + shopBit + "。"
              : "还没有占用中的商品" + shopBit
                  + "。换店或裂变后点刷新。含「未记店铺」旧数据时可释放，对账后会按详情补店名。");
      // After the first successful load, reloads keep the current placeholder instead of showing
      // loading again. Failure text is likewise shown only before the first load.
      loadedOnce[0] = true;
      table.setItems(rows);
      // Rows are replaced, so the header checkbox is cleared and the batch bar recounted.
      pickAll.setSelected(false);
      refreshAssetPickUi[0].run();
    };
    // Preloaded data is ignored without a selected shop. When it is applied, loadedOnce skips the
    // automatic load at the end.
    if (preloadedActive != null && hasSelectedShop()) {
      applyAssets.accept(preloadedActive);
    }
    Runnable load = () -> {
      // With no shop, the table is emptied and the gate message stays as the placeholder.
      if (!hasSelectedShop()) {
        table.getItems().clear();
        empty.setText(selectedShopGateMessage());
        loadedOnce[0] = true;
        return;
      }
      if (!loadedOnce[0]) empty.setText("加载中…");
      Forms.runIo(() -> {
        String picked = comboWord(occupancy.getValue());
        // 全部 maps to all, 已释放 to released, and anything else to active.
        String st = "全部".equals(picked) ? "all"
            : "已释放".equals(picked) ? "released" : "active";
        JsonNode data = api.get(assetsListUrl(st));
        Platform.runLater(() -> applyAssets.accept(data));
      }, msg -> Platform.runLater(() -> {
        if (!loadedOnce[0]) empty.setText("加载失败，请点刷新重试。");
        err.setText(msg);
      }));
    };
    assetsPageReload = load;
    pickAll.setOnAction(e -> _lambda$buildAssetsPage$506(pickAll, table, refreshAssetPickUi, e));
    Button refresh = Ui.secondary("刷新");
    refresh.setOnAction(e -> _lambda$buildAssetsPage$507(load, e));
    occupancy.setOnAction(e -> _lambda$buildAssetsPage$508(load, e));
    Button releasePicked = Ui.danger("释放所选");
    Button cold = Ui.secondary("释放久未访问");
    Button releasePickedBatch = Ui.danger("释放所选");
    Button coldBatch = Ui.danger("释放久未访问");
    cold.setTooltip(new Tooltip("按未访问天数批量释放占用（仍在售的不会删）"));
    coldBatch.setTooltip(cold.getTooltip());
    releasePicked.setTooltip(new Tooltip("释放勾选中的占用。删前再对照闲管家：查不清不删，仍在售要再确认一次"));
    releasePickedBatch.setTooltip(releasePicked.getTooltip());
    keepButtonText(cold);
    Button sync = Ui.secondary("和闲管家对一下");
    Label syncHint = Ui.toolbarNote("「和闲管家对一下」：商品已下架或不存在时才删图，删图不扣流量");
    Label shopHint = Ui.toolbarNote("闲鱼链接只带商品编号，店铺以本列为准；「未记店铺」对账后按详情补上");
    // These controls are disabled together while a release or sync runs.
    Node[] assetActions = {occupancy, refresh, releasePicked, releasePickedBatch, sync, cold, coldBatch, pickAll};
    refreshAssetPickUi[0] = () -> {
      int n = 0;
      for (AssetRow row : table.getItems()) {
        // Checked rows that cannot operate are ignored here and in doReleasePicked.
        if (row.canOperate() && row.chosen().get()) n++;
      }
      if (shell != null) {
        // The second argument is the total row count, including rows that cannot be released.
        shell.setBatch(n, table.getItems() == null ? 0 : table.getItems().size(),
            () -> {
              pickAll.setSelected(false);
              for (AssetRow row : table.getItems())
                row.chosen().set(false);
            },
            coldBatch, releasePickedBatch);
      }
    };
    table.getColumns().add(Ui.actionsCol("操作", 300, new Ui.RowAction[]{
        Ui.RowAction.link("详情", AssetRow::canOpenChild, row -> openFissionChild(row.xianId())),
        Ui.RowAction.link("母商品", AssetRow::canOpenMother,
            row -> openFissionMother(row.sourceRaw(), row.sourceRef())),
        Ui.RowAction.link("打开", AssetRow::canOpen, this::openAssetItem),
        Ui.RowAction.link("复制", AssetRow::canOpen, row -> copyAssetItemUrl(row, err)),
        Ui.RowAction.ghost("释放占用", AssetRow::canOperate,
            row -> releaseManualAssetRow(row, progress, err, load, assetActions))
    }));
    table.widthProperty().addListener((obs, oldW, newW) ->
        _lambda$buildAssetsPage$515(titleCol, obs, oldW, newW));
    Runnable doReleasePicked = () -> {
      List<AssetRow> picked = new ArrayList<>();
      for (AssetRow row : table.getItems()) {
        if (row.canOperate() && row.chosen().get()) picked.add(row);
      }
      if (picked.isEmpty()) {
        Ui.info("请先勾选要释放的占用。");
        return;
      }
      releasePickedAssets(picked, progress, err, load, assetActions);
    };
    releasePicked.setOnAction(e -> _lambda$buildAssetsPage$517(doReleasePicked, e));
    releasePickedBatch.setOnAction(e -> _lambda$buildAssetsPage$518(doReleasePicked, e));
    Runnable doReleaseCold = () -> {
      // The preview count comes from the rows on screen, but the release below refetches the
      // active list from the server, so the two numbers can differ.
      Integer days = askIdleDays(coldDays[0], d -> {
        int n = 0;
        for (AssetRow row : table.getItems()) {
          if (row.canOperate() && idleLongerThan(row, d)) n++;
        }
        return n;
      });
      if (days == null) return;
      Forms.runIo(() -> {
        setBusy(true, assetActions);
        progress.start("正在查找超过 " + days + " 天未访问的占用…");
        try {
          // The shop is checked again on the worker because it may have changed while the dialog
          // was open. The error goes to the failure handler like any other ApiError.
          if (!hasSelectedShop()) {
            throw new ApiClient.ApiError(400, selectedShopGateMessage());
          }
          JsonNode data = api.get(assetsListUrl("active"));
          JsonNode items = data.path("items");
          List<JsonNode> idle = new ArrayList<>();
          if (items.isArray()) {
            for (JsonNode it : items) {
              // Items whose stored hint already says listed are dropped before probing, so they
              // are not counted in sellingSkip.
              if (!idleLongerThan(it, days)
                  || OccupancyHints.listedOnXianyu(it.path("goofishHint").asText(""))) {
                continue;
              }
              idle.add(it);
            }
          }
          if (idle.isEmpty()) {
            throw new ApiClient.ApiError(400, "没有超过 " + days + " 天未访问的占用。");
          }
          List<Long> itemIds = new ArrayList<>();
          List<String> titles = new ArrayList<>();
          int images = 0;
          int sellingSkip = 0;
          int unsureSkip = 0;
          int i = 0;
          // First pass: probe each idle item live; skip anything still listed or unclear.
          for (JsonNode it : idle) {
            i++;
            // Progress shows completed items before the probe runs. The third of five shows 2/5.
            progress.set(i - 1, idle.size(), "现查管家 " + i + "/" + idle.size() + "  " + it.path("title").asText(""));
            OccupancyProbe probe = probeOccupancy(it.path("xianProductId").asText(""),
                it.path("shopUsername").asText(""));
            if (OccupancyHints.listedOnXianyu(probe.status())) {
              sellingSkip++;
              continue;
            }
            if (!coldReleaseSafeAfterProbe(probe.status())) {
              unsureSkip++;
              continue;
            }
            itemIds.add(it.path("itemId").asLong());
            titles.add(it.path("title").asText(""));
            images += it.path("imageCount").asInt();
          }
          // The selling wording wins whenever any item was skipped as still listed, even if others
          // were unclear.
          if (itemIds.isEmpty()) {
            throw new ApiClient.ApiError(400, sellingSkip > 0
                ? "超过 " + days + " 天未访问的都还在售或查不清，不会删图。"
                : "现查后没有可释放的久未访问占用。");
          }
          String copy = releaseConfirmCopy(itemIds.size(), images, titles,
              "超过 " + days + " 天未访问（已现查管家）",
              "释放后闲鱼前台不裂，闲管家里的图会裂。仍在售与查不清的不会删。是否继续？");
          // This runs on the worker, so the worker waits here for the user's answer. On cancel,
          // finally still clears busy.
          if (!waitConfirm(copy)) {
            progress.finish("已取消");
            return;
          }
          // Second pass after confirmation: probe again right before deleting.
          List<Long> rechecked = new ArrayList<>();
          for (int j = 0; j < itemIds.size(); j++) {
            progress.set(j, itemIds.size(), "删前再对照 " + (j + 1) + "/" + itemIds.size());
            // Every id came from an idle entry, so the first entry with that itemId supplies the
            // product and shop to probe.
            long id = itemIds.get(j);
            JsonNode row = null;
            for (JsonNode it : idle) {
              if (it.path("itemId").asLong() == id) {
                row = it;
                break;
              }
            }
            String xianId = row == null ? "" : row.path("xianProductId").asText("");
            String shop = row == null ? "" : row.path("shopUsername").asText("");
            OccupancyProbe again = probeOccupancy(xianId, shop);
            if (!coldReleaseSafeAfterProbe(again.status())) {
              // Items skipped in the first pass never reach itemIds. Adding to the same counters
              // therefore counts each item at most once across both passes.
              if (OccupancyHints.listedOnXianyu(again.status())) {
                sellingSkip++;
              } else {
                unsureSkip++;
              }
            } else {
              rechecked.add(id);
            }
          }
          if (rechecked.isEmpty()) {
            String msg = "删前再对照后没有可释放的久未访问占用。"
                + (sellingSkip > 0 ? " 跳过仍在售 " + sellingSkip + " 条。" : "")
                + (unsureSkip > 0 ? " 查不清未删 " + unsureSkip + " 条。" : "");
            progress.finish(msg);
            Platform.runLater(() -> err.setText(msg));
            return;
          }
          progress.start("正在释放超过 " + days + " 天未访问的占用…");
          ObjectNode body = api.obj();
          body.put("days", days);
          putItemIds(body, rechecked);
          // Only ids that passed both probes are sent. The summary uses the server's released and
          // image counts, not the local totals.
          JsonNode released = api.post("/api/v1/assets/release-cold", body);
          String msg = "已释放超过 " + days + " 天未访问 "
              + released.path("released").asInt() + " 条、" + released.path("images").asInt() + " 张。"
              + (sellingSkip > 0 ? " 跳过仍在售 " + sellingSkip + " 条。" : "")
              + (unsureSkip > 0 ? " 查不清未删 " + unsureSkip + " 条。" : "");
          progress.finish(msg);
          Platform.runLater(() -> {
            err.setText(msg);
            // The list reloads on the FX thread so released rows drop out.
            load.run();
          });
        } finally {
          // Busy is always cleared, including after an early return on cancel or an empty recheck.
          setBusy(false, assetActions);
        }
      }, msg -> {
        progress.finish(msg);
        setBusy(false, assetActions);
        err.setText(msg);
      });
    };
    cold.setOnAction(e -> _lambda$buildAssetsPage$525(doReleaseCold, e));
    coldBatch.setOnAction(e -> _lambda$buildAssetsPage$526(doReleaseCold, e));
    sync.setOnAction(e -> _lambda$buildAssetsPage$533(assetActions, progress, err, load, e));
    Region toolSpacer = new Region();
    HBox.setHgrow(toolSpacer, Priority.ALWAYS);
    HBox toolMain = Ui.toolbar(occupancy, refresh, toolSpacer, syncHint);
    HBox toolRelease = Ui.toolbar(releasePicked, cold, shopHint);
    toolRelease.getStyleClass().add("toolbar-release");
    VBox page = new VBox(0, toolMain, toolRelease, progress.node(), table, err);
    page.getStyleClass().add("list-pane");
    VBox.setVgrow(table, Priority.ALWAYS);
    // Exposes sync to the shell. With autoload off, the load is stored under fissionLazyLoad for
    // the caller to run later.
    page.getProperties().put("headSync", (Runnable) sync::fire);
    if (!loadedOnce[0]) {
      if (autoload) {
        load.run();
      } else {
        page.getProperties().put("fissionLazyLoad", load);
      }
    }
    return page;
  }

  private void openAssetItem(AssetRow row) {
    String url = row.itemUrl();
    // A blank link is ignored silently, while copy reports it.
    if (!url.isBlank()) {
      getHostServices().showDocument(url);
    }
  }

  private void copyAssetItemUrl(AssetRow row, TextArea err) {
    String url = row.itemUrl();
    if (url.isBlank()) {
      err.setText("没有闲鱼链接。");
      return;
    }
    ClipboardContent cc = new ClipboardContent();
    cc.putString(url);
    Clipboard.getSystemClipboard().setContent(cc);
    err.setText("已复制闲鱼链接（占用店：" + row.shop() + "；链接本身不含店铺）");
  }

}
