package com.fenbelix.client;

import java.time.Instant;
import java.util.concurrent.atomic.AtomicBoolean;
import javafx.application.Application;
import javafx.application.Platform;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.geometry.Pos;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.stage.Stage;

public class XianyuAssistantApp extends Application {

  private final ApiClient api = new ApiClient();
  private Stage stage;

  /** True when the current entitlement includes Pro features. */
  private volatile boolean proFeatures;

  record IntelRow(long id, String title, String issueLabel, String publishedDay, boolean pinned) {
    String pinLabel() { return pinned ? "置顶" : ""; }
    String pinClass() { return pinned ? "tag-selling" : "tag-off"; }
  }

  record ProductRow(long id, String title, String price, String kind, String extra, String coverUrl,
      String stock, String updated, String source,
      SimpleBooleanProperty chosen) {
    String kindTagClass() { return Labels.shopKindTagClass(kind); }}

  static final class AddrRow {
    final String id, label, province, city, district, detail, status;
    final javafx.beans.property.SimpleStringProperty remark;
    final javafx.beans.property.SimpleBooleanProperty chosen = new javafx.beans.property.SimpleBooleanProperty(false);

    AddrRow(String id, String label, String province, String city, String district, String detail,
        String status, String remark) {
      this.id = id; this.label = label; this.province = province; this.city = city;
      this.district = district; this.detail = detail; this.status = status;
      // A null remark becomes "" so the bound text field never gets null.
      this.remark = new javafx.beans.property.SimpleStringProperty(remark == null ? "" : remark);
    }
    String province() { return province; }
    String city() { return city; }
    String district() { return district; }
    String detail() { return detail; }
    String status() { return status; }
    String remarkText() { return remark.get() == null ? "" : remark.get(); }
    javafx.beans.property.SimpleBooleanProperty chosen() { return chosen; }
  }

  /**
   * Checked rows win over the table selection, and only the first checked row is deleted per
   * click.
   */
  private void deleteSelectedAddress(javafx.scene.control.TableView<AddrRow> mine, javafx.scene.control.TextArea err, Runnable reload, javafx.event.ActionEvent e) {
    java.util.List<AddrRow> picked = mine.getItems().stream().filter(r -> r.chosen.get()).toList();
    AddrRow row = picked.isEmpty() ? mine.getSelectionModel().getSelectedItem() : picked.get(0);
    if (row == null) { err.setText("请先勾选或选中一行我的地址。"); return; }
    Forms.runIo(() -> {
      api.delete("/api/v1/addresses/hot/" + row.id);
      Platform.runLater(reload);
    }, err::setText);
  }

  private void disableMine(javafx.scene.control.TableView<AddrRow> mine, javafx.scene.control.TextArea err, Runnable reload, javafx.event.ActionEvent e) { toggleMine(mine, false, err, reload); }

  private void enableMine(javafx.scene.control.TableView<AddrRow> mine, javafx.scene.control.TextArea err, Runnable reload, javafx.event.ActionEvent e) { toggleMine(mine, true, err, reload); }

  private void unmutePlatformAddress(javafx.scene.control.TableView<AddrRow> platform, javafx.scene.control.TextArea err, Runnable reload, javafx.event.ActionEvent e) {
    AddrRow row = platform.getSelectionModel().getSelectedItem();
    if (row == null) { err.setText("请先选一行平台地址。"); return; }
    Forms.runIo(() -> {
      var body = api.obj();
      body.put("muted", false);
      api.put("/api/v1/addresses/platform-hot/" + row.id + "/mute", body);
      Platform.runLater(reload);
    }, err::setText);
  }

  private void mutePlatformAddress(javafx.scene.control.TableView<AddrRow> platform, javafx.scene.control.TextArea err, Runnable reload, javafx.event.ActionEvent e) {
    AddrRow row = platform.getSelectionModel().getSelectedItem();
    if (row == null) { err.setText("请先选一行平台地址。"); return; }
    Forms.runIo(() -> {
      var body = api.obj();
      body.put("muted", true);
      api.put("/api/v1/addresses/platform-hot/" + row.id + "/mute", body);
      Platform.runLater(reload);
    }, err::setText);
  }

  /**
   * Only the district is checked; the picker is relied on to have province and city set once a
   * district is chosen.
   */
  private void addAddress(AddressPicker picker, javafx.scene.control.TextArea err, javafx.scene.control.TextField addRemark,
      Runnable reload, javafx.event.ActionEvent e) {
    if (picker.district() == null) { err.setText("请选到区县。"); return; }
    Forms.runIo(() -> {
      var body = api.obj();
      body.put("province", picker.province());
      body.put("city", picker.city());
      body.put("district", picker.district());
      body.put("remark", addRemark.getText());
      api.post("/api/v1/addresses/hot", body);
      Platform.runLater(() -> { err.setText("已添加"); addRemark.clear(); reload.run(); });
    }, err::setText);
  }

  /**
   * One text field per cell writes edits straight into the bound row's remark property, so the
   * table's remark values are read from the rows rather than from the fields.
   */
  private javafx.scene.control.TableCell<AddrRow, String> remarkCellFactory(javafx.scene.control.TableColumn<AddrRow, String> col) {
    return new javafx.scene.control.TableCell<>() {
      private final javafx.scene.control.TextField field = new javafx.scene.control.TextField();
      private AddrRow bound;
      {
        setAlignment(Pos.CENTER_LEFT);
        field.setPromptText("填备注");
        field.getStyleClass().add("pool-note-field");
        field.textProperty().addListener((obs, oldV, newV) -> {
          if (bound != null) {
            bound.remark.set(newV == null ? "" : newV);
          }
        });
      }

      @Override
      protected void updateItem(String item, boolean empty) {
        super.updateItem(item, empty);
        // Clearing bound on empty or reused cells keeps typing from landing in a row the cell no
        // longer shows.
        if (empty || getTableRow() == null || getTableRow().getItem() == null) {
          bound = null;
          setGraphic(null);
          return;
        }
        // bound is set before setText, so the listener writes the shown text into the new row. A
        // "—" remark is therefore stored back as "" once shown.
        bound = getTableRow().getItem();
        String text = bound.remark.get();
        if (text == null || "—".equals(text)) {
          text = "";
        }
        // Skipping an equal text keeps the caret and avoids a redundant listener write.
        if (!java.util.Objects.equals(field.getText(), text)) {
          field.setText(text);
        }
        setGraphic(field);
      }
    };
  }

  private static javafx.beans.value.ObservableValue<String> remarkCellValue(
      javafx.scene.control.TableColumn.CellDataFeatures<AddrRow, String> c) {
    return c.getValue().remark;
  }

  private static void copyIntelLink(String firstUrl, javafx.event.ActionEvent e) {
    var cc = new javafx.scene.input.ClipboardContent();
    cc.putString(firstUrl);
    javafx.scene.input.Clipboard.getSystemClipboard().setContent(cc);
    Ui.info("已复制。");
  }

  private void openIntelLink(String firstUrl, javafx.event.ActionEvent e) {
    try {
      // Any failure to open, including a malformed URL, is shown as a message and not thrown.
      getHostServices().showDocument(firstUrl);
    } catch (Exception ex) {
      Ui.info("无法打开链接。");
    }
  }

  private static void onSyncHeadToggle(Runnable syncCatalogHead, javafx.beans.value.ObservableValue<? extends javafx.scene.control.Toggle> obs,
      javafx.scene.control.Toggle o, javafx.scene.control.Toggle n) { syncCatalogHead.run(); }

  private static void onSyncHeadText(Runnable syncCatalogHead, javafx.beans.value.ObservableValue<? extends String> obs, String o, String n) { syncCatalogHead.run(); }

  private static void onSyncHeadTextSecond(Runnable syncCatalogHead, javafx.beans.value.ObservableValue<? extends String> obs, String o, String n) { syncCatalogHead.run(); }

  private static void refreshCatalogTab(Runnable loadHints, javafx.scene.control.ToggleButton tabIntel, javafx.scene.control.TextArea intelErr,
      Runnable loadIntel, javafx.scene.control.TextArea err, Runnable load, javafx.event.ActionEvent e) {
    // Only the visible tab reloads and has its error cleared.
    loadHints.run();
    if (tabIntel.isSelected()) {
      intelErr.setText("");
      loadIntel.run();
    } else {
      err.setText("");
      load.run();
    }
  }

  private static void onCatalogTabChanged(javafx.scene.control.ToggleButton tabIntel, Runnable showIntelTab, Runnable showGoodsTab,
      javafx.beans.value.ObservableValue<? extends javafx.scene.control.Toggle> obs, javafx.scene.control.Toggle o, javafx.scene.control.Toggle n) {
    // A null toggle means the group was cleared; the current tab stays on screen.
    if (n == null) return;
    if (n == tabIntel) showIntelTab.run();
    else showGoodsTab.run();
  }

  private static void onIntelTabClicked(javafx.scene.control.ToggleButton tabIntel, Runnable showIntelTab, javafx.event.ActionEvent e) {
    // Clicking an already selected toggle clears it; reselecting keeps one tab always selected.
    if (!tabIntel.isSelected()) tabIntel.setSelected(true);
    showIntelTab.run();
  }

  private static void onGoodsTabClicked(javafx.scene.control.ToggleButton tabGoods, Runnable showGoodsTab, javafx.event.ActionEvent e) {
    if (!tabGoods.isSelected()) tabGoods.setSelected(true);
    showGoodsTab.run();
  }

  private javafx.scene.control.TableRow<IntelRow> intelRowFactory(javafx.scene.control.TableView<IntelRow> tv) {
    var row = new javafx.scene.control.TableRow<IntelRow>();
    row.setOnMouseClicked(evt -> onIntelRowClicked(row, evt));
    return row;
  }

  private void onIntelRowClicked(javafx.scene.control.TableRow<IntelRow> row, javafx.scene.input.MouseEvent e) {
    // Only a double click on a row holding an item opens it; clicks on empty filler rows are
    // ignored.
    if (e.getClickCount() == 2 && row.getItem() != null) showCatalogIntelArticle(row.getItem().id());
  }

  private static void resizeIntelTitleColumn(javafx.scene.control.TableColumn<IntelRow, ?> intelTitleCol,
      javafx.beans.value.ObservableValue<? extends Number> obs, Number oldW, Number newW) {
    // Example: width 600 gives 390; anything under 390 keeps the title at 180.
    double reserved = 210;
    intelTitleCol.setPrefWidth(Math.max(180, newW.doubleValue() - reserved));
  }

  private javafx.scene.control.TableCell<IntelRow, IntelRow> intelTitleCellFactory(
      javafx.scene.control.TableColumn<IntelRow, IntelRow> c) {
    return new javafx.scene.control.TableCell<>() {
      { setAlignment(Pos.CENTER_LEFT); }

      @Override
      protected void updateItem(IntelRow row, boolean empty) {
        super.updateItem(row, empty);
        // Empty and reused cells drop both graphic and text so no stale title shows.
        if (empty || row == null) {
          setGraphic(null);
          setText(null);
          return;
        }
        var title = new javafx.scene.control.Label(row.title() == null ? "" : row.title());
        title.setMaxWidth(Double.MAX_VALUE);
        title.setTextOverrun(javafx.scene.control.OverrunStyle.ELLIPSIS);
        javafx.scene.layout.HBox.setHgrow(title, javafx.scene.layout.Priority.ALWAYS);
        var box = new javafx.scene.layout.HBox(6, title);
        box.setAlignment(Pos.CENTER_LEFT);
        if (row.pinned()) {
          var pin = new javafx.scene.control.Label("置顶");
          pin.getStyleClass().addAll("tag", "tag-wait");
          box.getChildren().add(pin);
        }
        setGraphic(box);
        setText(null);
      }
    };
  }

  private static javafx.beans.value.ObservableValue<IntelRow> intelTitleCellValue(
      javafx.scene.control.TableColumn.CellDataFeatures<IntelRow, IntelRow> cd) {
    // The whole row is the cell value, so the cell can read both title and pinned.
    return new javafx.beans.property.SimpleObjectProperty<>(cd.getValue());
  }

  private void exportCatalog(ComboBox kind, javafx.scene.control.TextField q, ComboBox category,
      javafx.scene.control.TextArea err, javafx.event.ActionEvent e) {
    Forms.runIo(() -> {
      var path = new StringBuilder("/api/v1/catalog/export?");
      // Only these kind labels add a filter; any other choice exports all kinds.
      if ("实物".equals(comboWord((String) kind.getValue()))) {
        path.append("kind=physical&");
      } else if ("虚拟".equals(comboWord((String) kind.getValue()))
          || "虚拟资料".equals(comboWord((String) kind.getValue()))) {
        path.append("kind=material&");
      }
      if (!q.getText().isBlank()) {
        path.append("q=").append(java.net.URLEncoder.encode(q.getText().trim(),
            java.nio.charset.StandardCharsets.UTF_8)).append('&');
      }
      String catId = selectedCategoryId(category);
      if (catId != null) {
        path.append("categoryId=").append(catId);
      }
      // The query may end in a stray '&' when no category is chosen.
      var data = api.get(path.toString());
      String name = data.path("filename").asText("选品库.xlsx");
      String b64 = data.path("xlsxBase64").asText("");
      // A missing, blank or malformed payload is reported through err as an ApiError.
      if (b64.isBlank()) {
        throw new ApiClient.ApiError(400, "导出失败，请重试。");
      }
      byte[] bytes;
      try {
        bytes = java.util.Base64.getDecoder().decode(b64);
      } catch (IllegalArgumentException ex) {
        throw new ApiClient.ApiError(400, "导出失败，请重试。");
      }
      // The save dialog must open on the FX thread; the decoded bytes are captured from the IO
      // task.
      javafx.application.Platform.runLater(() -> {
        var fc = new javafx.stage.FileChooser();
        fc.setTitle("导出选品库");
        fc.setInitialFileName(name);
        fc.getExtensionFilters().add(new javafx.stage.FileChooser.ExtensionFilter("Excel 工作簿", "*.xlsx"));
        var file = fc.showSaveDialog(stage);
        if (file == null) return;
        // The extension check ignores case: "list" becomes "list.xlsx", while "list.XLSX" is kept.
        if (!file.getName().toLowerCase(java.util.Locale.ROOT).endsWith(".xlsx")) {
          file = new java.io.File(file.getParentFile(), file.getName() + ".xlsx");
        }
        try {
          java.nio.file.Files.write(file.toPath(), bytes);
          Ui.info("已导出到 " + file.getAbsolutePath());
        } catch (Exception ex) {
          err.setText("保存失败：" + ex.getMessage());
        }
      });
    }, err::setText);
  }

  private void splitSelectedProducts(javafx.scene.control.TextArea err,
      java.util.Set<Long> selectedIds, javafx.event.ActionEvent e) {
    // The Pro check comes before the empty check, so users without Pro always get the Pro message.
    if (!proFeatures) {
      err.setText("选品多选裂变需提效包。");
      return;
    }
    if (selectedIds.isEmpty()) {
      err.setText("请先勾选要裂变的选品。");
      return;
    }
    java.util.List<String> ids = new java.util.ArrayList<>();
    for (Long id : selectedIds) {
      ids.add(String.valueOf(id));
    }
    err.setText("");
    showFissionWorkbench("catalog", ids);
  }

  private static void clearCatalogSelection(java.util.Set<?> selectedIds,
      javafx.scene.control.TableView<ProductRow> table, Runnable refreshPickUi,
      javafx.scene.control.TextArea err, javafx.event.ActionEvent e) {
    // The set is cleared first, so the listeners fired by unchecking each row only remove ids that
    // are already gone.
    selectedIds.clear();
    for (ProductRow row : table.getItems()) {
      row.chosen().set(false);
    }
    refreshPickUi.run();
    err.setText("");
  }

  /**
   * No upper bound here; the loader is expected to handle a page past the end.
   */
  private static void nextPage(int[] page, Runnable load, javafx.event.ActionEvent e) {
    page[0]++;
    load.run();
  }

  private static void prevPage(int[] page, Runnable load, javafx.event.ActionEvent e) {
    // Page never goes below 0, and nothing reloads on the first page.
    if (page[0] > 0) {
      page[0]--;
      load.run();
    }
  }

  private static void onCatalogFilterChanged(boolean[] fillingCats, Runnable searchNow,
      javafx.event.ActionEvent e) {
    // fillingCats is raised while categories are being filled, so filling the combo does not fire
    // a search per item.
    if (!fillingCats[0]) {
      searchNow.run();
    }
  }

  private static void runSearch(Runnable searchNow, javafx.event.ActionEvent e) { searchNow.run(); }

  private static void searchImmediately(javafx.animation.PauseTransition catalogSearchPause,
      Runnable searchNow, javafx.event.ActionEvent e) {
    // Stopping the pending pause keeps a debounced search from running again right after this one.
    catalogSearchPause.stop();
    searchNow.run();
  }

  private static void scheduleSearch(javafx.animation.PauseTransition catalogSearchPause,
      javafx.beans.value.ObservableValue<?> o, String a, String b) {
    // Each text change restarts the pause, so the search runs only after typing stops.
    catalogSearchPause.stop();
    catalogSearchPause.playFromStart();
  }

  private static void runSearchAction(Runnable searchNow, javafx.event.ActionEvent e) { searchNow.run(); }

  private static void onProductSelectionChanged(java.util.Set<Long> selectedIds, long id,
      Runnable refreshPickUi, javafx.beans.value.ObservableValue<? extends Boolean> obs,
      Boolean was, Boolean on) {
    // A null new value counts as unchecked.
    if (Boolean.TRUE.equals(on)) {
      selectedIds.add(id);
    } else {
      selectedIds.remove(id);
    }
    refreshPickUi.run();
  }

  private javafx.scene.control.TableRow<ProductRow> productRowFactory(
      javafx.scene.control.TableView<ProductRow> tv) {
    var row = new javafx.scene.control.TableRow<ProductRow>();
    row.setOnMouseClicked(evt -> onProductRowClicked(row, evt));
    return row;
  }

  private void onProductRowClicked(javafx.scene.control.TableRow<ProductRow> row, javafx.scene.input.MouseEvent e) {
    if (e.getClickCount() == 2 && row.getItem() != null) showCatalogDetail(row.getItem().id);
  }

  /**
   * Example: width 900 with the pick column shown reserves 72 + 360 + 36 = 468, giving a title
   * width of 432. Below 648 the title stays at its 180 floor.
   */
  private static void resizeProductTitleColumn(
      javafx.scene.control.TableView<ProductRow> table, javafx.scene.control.TableColumn<ProductRow, ?> pickCol,
      javafx.scene.control.TableColumn<ProductRow, ?> titleCol,
      javafx.beans.value.ObservableValue<? extends Number> obs, Number oldW, Number newW) {
    // Width taken by the other columns; the pick column adds its own when shown.
    double reserved = 72 + 360
        + (table.getColumns().contains(pickCol) ? 36 : 0);
    titleCol.setPrefWidth(Math.max(180, newW.doubleValue() - reserved));
  }

  private static javafx.beans.value.ObservableValue<String> productTitleCellValue(
      javafx.scene.control.TableColumn.CellDataFeatures<ProductRow, String> cd) {
    return new javafx.beans.property.ReadOnlyStringWrapper(cd.getValue().title());
  }

  /**
   * Runs once per timeline tick while a payment dialog is open. The done flag makes the outcome
   * happen once: each path checks it on the FX thread before closing the dialog or notifying, so a
   * late reply from an earlier tick, or one arriving after the dialog was closed, does nothing.
   */
  private void payOrderPollTick(AtomicBoolean done, Instant expireAt, javafx.scene.control.Label statusLbl,
      AtomicBoolean finalProbe, javafx.animation.Timeline timeline, long orderId,
      Dialog dialog, javafx.event.ActionEvent ev) {
    if (done.get()) return;
    // With no expiry time, polling continues until a final status or the dialog is closed.
    boolean pastExpire = expireAt != null && Instant.now().isAfter(expireAt);
    if (pastExpire) {
      if (statusLbl != null) statusLbl.setText("即将超时，正在确认支付结果…");
      // The first tick past expiry still polls normally; the next one does a last check and ends polling.
      if (finalProbe.get()) {
        // The timeline is stopped before the last request, so no further ticks start while it is
        // in flight.
        timeline.stop();
        Forms.runIo(() -> {
          var st = api.get("/api/v1/pay/orders/" + orderId);
          boolean fulfilled = st.path("fulfilled").asBoolean(false);
          String status = st.path("status").asText("");
          javafx.application.Platform.runLater(() -> {
            if (done.get()) return;
            if (fulfilled) {
              done.set(true);
              dialog.close();
              notifyPlans("开通成功，权益已生效。", false);
              showPlans();
            } else {
              done.set(true);
              dialog.close();
              if ("closed".equals(status) || "failed".equals(status)) {
                notifyPlans("订单已结束（" + status + "），请重新购买或联系运营。", true);
              } else {
                notifyPlans("支付超时，请重新发起购买。若已扣款请稍后刷新或联系运营。", true);
              }
            }
          });
        }, msg -> javafx.application.Platform.runLater(() -> {
          if (done.get()) return;
          done.set(true);
          dialog.close();
          notifyPlans(msg, true);
        }));
        return;
      }
      finalProbe.set(true);
    }
    // Also reached on the first tick past expiry, after finalProbe is set, so that tick still gets
    // a normal status check.
    Forms.runIo(() -> {
      var st = api.get("/api/v1/pay/orders/" + orderId);
      String status = st.path("status").asText("");
      boolean fulfilled = st.path("fulfilled").asBoolean(false);
      javafx.application.Platform.runLater(() -> {
        if (done.get()) return;
        if (fulfilled) {
          done.set(true);
          timeline.stop();
          dialog.close();
          notifyPlans("开通成功，权益已生效。", false);
          showPlans();
        } else if ("closed".equals(status) || "failed".equals(status)) {
          done.set(true);
          timeline.stop();
          dialog.close();
          notifyPlans("订单已结束（" + status + "），请重新购买或联系运营。", true);
        } else if ("expired".equals(status) && pastExpire) {
          done.set(true);
          timeline.stop();
          dialog.close();
          notifyPlans("支付超时，请重新发起购买。若已扣款请稍后刷新或联系运营。", true);
        }
      });
    }, msg -> javafx.application.Platform.runLater(() -> {
      if (done.get()) return;
      if (statusLbl != null) statusLbl.setText("网络异常，正在重试…");
    }));
  }

  /**
   * Setting done makes any reply still in flight ignore itself once the dialog is closed.
   */
  private static void stopPayPollOnClose(AtomicBoolean done, javafx.animation.Timeline timeline,
      javafx.scene.control.DialogEvent e) {
    done.set(true);
    timeline.stop();
  }

}
