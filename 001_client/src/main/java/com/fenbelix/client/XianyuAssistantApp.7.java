package com.fenbelix.client;

import com.fasterxml.jackson.databind.JsonNode;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import javafx.animation.PauseTransition;
import javafx.application.Application;
import javafx.application.Platform;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.util.Duration;

public class XianyuAssistantApp extends Application {

    private final ApiClient api = new ApiClient();
    private AppShell shell;
    private volatile boolean catalogExportOk;
    /** 批量裂变 + 选品勾选仅高级版。 */
    private volatile boolean proFeatures;
    /** 异步回调带的 gen 与它不一致则丢弃，避免盖住新页或误清列表。 */
    private final AtomicInteger catalogNavGen = new AtomicInteger();

    /**
     * The combo box shows toString(), so the list shows the name while the id is kept for the
     * query.
     */
    record CategoryChoice(String id, String name) {
        public String toString() {
            return name;
        }
    }

    /** 参考接口行，非选品字段。 */
    record IntelRow(long id, String title, String issueLabel, String publishedDay, boolean pinned) {
        String pinLabel() {
            return pinned ? "置顶" : "";
        }

        String pinClass() {
            return pinned ? "tag-selling" : "tag-off";
        }
    }

    /** 选品行：{@code chosen} 是勾选列的状态。 */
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

        /** 类型标签的 CSS 类名。 */
        String kindTagClass() {
            return Labels.shopKindTagClass(kind);
        }
    }

    /** 选品库：精选/参考 tab 切换。gen 与当前导航一致才更新 UI。 */
    private void showCatalogContent(JsonNode preloaded, int gen) {
        // A callback carrying an older gen returns before building anything, so a late call cannot
        // replace a page the user has since left.
        if (gen != catalogNavGen.get()) return;
        TextArea err = Ui.err();
        ComboBox<String> kind = new ComboBox<>();
        kind.getItems().addAll("类型：全部", "实物", "虚拟");
        kind.getSelectionModel().selectFirst();
        kind.setPrefWidth(128);
        ComboBox<CategoryChoice> category = new ComboBox<>();
        category.setPrefWidth(160);
        TextField q = new TextField();
        q.setPromptText("搜索标题");
        q.setPrefWidth(220);
        q.setMinWidth(140);
        HBox.setHgrow(q, Priority.ALWAYS);
        TableView<ProductRow> table = Ui.table();
        table.getStyleClass().add("catalog-table");
        table.setColumnResizePolicy(TableView.UNCONSTRAINED_RESIZE_POLICY);
        Label empty = new Label("加载中…");
        table.setPlaceholder(empty);
        // 勾选列只在高级版时加在最前。
        TableColumn<ProductRow, Void> pickCol = Ui.checkCol(r -> true, ProductRow::chosen);
        // The pick column goes in first so it is the leftmost column; applyCatalog later calls
        // syncBoostColumn on the same column when the proFeatures flag changes.
        if (proFeatures) table.getColumns().add(pickCol);
        table.getColumns().add(Ui.thumbCol(ProductRow::coverUrl));
        TableColumn<ProductRow, String> titleCol = new TableColumn<>("标题");
        Ui.colLeft(titleCol);
        titleCol.setMinWidth(180);
        titleCol.setPrefWidth(280);
        titleCol.setCellValueFactory(cd -> _lambda$showCatalogContent$115(cd));
        table.getColumns().add(titleCol);
        col(table, "价格", ProductRow::price, 90);
        col(table, "更新时间", ProductRow::updated, 130);
        table.getColumns()
                .add(
                        Ui.actionsCol(
                                "操作",
                                128,
                                Ui.RowAction.link("详情", r -> true, r -> showCatalogDetail(r.id())),
                                Ui.RowAction.ghost(
                                        "裂变",
                                        r -> true,
                                        r ->
                                                showFissionWorkbench(
                                                        "catalog", String.valueOf(r.id())))));
        table.widthProperty()
                .addListener(
                        (obs, oldW, newW) ->
                                _lambda$showCatalogContent$120(table, pickCol, titleCol, obs, oldW, newW));
        table.setRowFactory(tv -> _lambda$showCatalogContent$122(tv));

        TextField pager = Ui.copyLine("");
        // Single-element arrays let the lambdas below change shared state while the captured
        // variables stay effectively final.
        int[] page = {0};
        // This is true only while fillCategoryBox refills the box, and it is passed to the
        // category action handler.
        boolean[] fillingCats = {false};
        boolean[] onIntelTab = {false};
        // Each load bumps its own counter; a response whose seq is no longer the latest is
        // dropped, so only the newest list, reference or hint request updates the UI.
        int[] listSeq = {0};
        int[] intelSeq = {0};
        int[] hintSeq = {0};
        Button prev = Ui.secondary("上一页");
        Button next = Ui.secondary("下一页");
        Button exportBtn = Ui.secondary("导出 Excel");
        Button refreshBtn = Ui.secondary("刷新");
        Button batchFission = Ui.primary("裂变所选");
        Button clearPick = Ui.secondary("取消选择");
        Label pickHint = Ui.muted("");
        keepButtonText(prev);
        keepButtonText(next);
        keepButtonText(exportBtn);
        keepButtonText(refreshBtn);
        keepButtonText(clearPick);
        prev.setDisable(true);
        exportBtn.setVisible(catalogExportOk);
        exportBtn.setManaged(catalogExportOk);
        batchFission.setVisible(proFeatures);
        batchFission.setManaged(proFeatures);
        clearPick.setVisible(proFeatures);
        clearPick.setManaged(proFeatures);
        pickHint.setVisible(proFeatures);
        pickHint.setManaged(proFeatures);

        // Selections are kept by id, not by row, so a check mark survives paging: rebuilt rows
        // start checked when their id is in this set. The insertion order is kept.
        Set<Long> selectedIds = new LinkedHashSet<>();
        final Runnable refreshPickUi = () -> {
            int n = selectedIds.size();
            clearPick.setDisable(n == 0);
            batchFission.setText("裂变所选");
            // The clear button state is already updated at this point, so it stays correct even
            // with no shell.
            if (shell == null) return;
            // On the reference tab, or without the pro flag, the batch bar is cleared rather than
            // left showing a stale count.
            if (!proFeatures || onIntelTab[0]) {
                shell.clearBatch();
                return;
            }
            shell.setBatch(
                    n,
                    table.getItems() == null ? 0 : table.getItems().size(),
                    () -> {
                        selectedIds.clear();
                        for (ProductRow r : table.getItems()) {
                            r.chosen().set(false);
                        }
                        pickHint.setText("");
                    },
                    batchFission);
        };
        // This first run disables the clear button because nothing is selected yet.
        refreshPickUi.run();

        boolean[] loadedOnce = {false};
        // This is a holder because the empty-state button is built in applyCatalog before
        // showIntelTab exists. It is read at click time, so a preloaded page applied before the
        // real runnable is assigned still jumps to the right tab.
        final Runnable[] goIntelTab = {() -> {}};
        Consumer<JsonNode> applyCatalog =
                data -> {
                    // Null data and data from an older navigation are both ignored.
                    if (data == null || gen != catalogNavGen.get()) return;
                    fillingCats[0] = true;
                    fillCategoryBox(category, data.path("categories"));
                    fillingCats[0] = false;
                    // asBoolean with the current value as default keeps the previous flag when the
                    // response omits the field.
                    proFeatures = data.path("proFeatures").asBoolean(proFeatures);
                    catalogExportOk = data.path("catalogExport").asBoolean(catalogExportOk);
                    syncBoostColumn(table, pickCol, proFeatures);
                    exportBtn.setVisible(catalogExportOk);
                    exportBtn.setManaged(exportBtn.isVisible());
                    batchFission.setVisible(proFeatures);
                    batchFission.setManaged(proFeatures);
                    clearPick.setVisible(proFeatures);
                    clearPick.setManaged(proFeatures);
                    pickHint.setVisible(proFeatures);
                    pickHint.setManaged(proFeatures);
                    ObservableList<ProductRow> rows = FXCollections.observableArrayList();
                    JsonNode items = data.path("items");
                    if (items != null && items.isArray()) {
                        items.forEach(
                                n -> {
                                    // A missing id reads as 0.
                                    long id = n.path("id").asLong();
                                    SimpleBooleanProperty chosen =
                                            new SimpleBooleanProperty(selectedIds.contains(id));
                                    chosen.addListener(
                                            (obs, was, on) ->
                                                    _lambda$showCatalogContent$126(
                                                            selectedIds, id, refreshPickUi, obs, was, on));
                                    rows.add(
                                            new ProductRow(
                                                    id,
                                                    n.path("title").asText(),
                                                    n.path("priceDisplay").asText(),
                                                    n.path("goodsKindLabel").asText(),
                                                    n.path("categoryName").asText(),
                                                    n.path("coverUrl").asText(""),
                                                    String.valueOf(n.path("stock").asInt(0)),
                                                    catalogWhen(n.path("updatedAt").asText("")),
                                                    n.path("sourceLabel").asText("暂无"),
                                                    chosen));
                                });
                    }
                    loadedOnce[0] = true;
                    table.setItems(rows);
                    // A size below 1 falls back to 20 so the page count never divides by zero.
                    int total = data.path("total").asInt();
                    int size = data.path("size").asInt(20);
                    if (size < 1) size = 20;
                    int pageNo = data.path("page").asInt();
                    // This is a ceiling division. For example, 41 items at 20 per page gives 3
                    // pages, and 0 items still shows 1 page.
                    int pages = Math.max(1, (total + size - 1) / size);
                    pager.setText(
                            "共 " + total + " 条    第 " + (pageNo + 1) + " / " + pages + " 页");
                    // The label uses the page number from the response, but the buttons use the
                    // local page[0]. With page 1, size 20 and 40 items, (1 + 1) × 20 ≥ 40, so next
                    // is disabled.
                    prev.setDisable(page[0] <= 0);
                    next.setDisable((page[0] + 1) * size >= total);
                    // An empty result gets a placeholder with a shortcut to the reference tab.
                    // Otherwise the plain label is reset for later empty filters.
                    if (total <= 0 || rows.isEmpty()) {
                        table.setPlaceholder(
                                listEmptyState(
                                        "这个分类下还没有选品",
                                        "换个筛选条件，或去「参考」看看别人怎么卖。",
                                        "去看看参考",
                                        () -> goIntelTab[0].run()));
                    } else {
                        empty.setText("没有符合条件的商品。");
                        table.setPlaceholder(empty);
                    }
                    // This runs after setItems so the batch bar counts the new page's rows.
                    refreshPickUi.run();
                };
        // Preloaded data is applied at once, on the calling thread, and the first fetch at the end
        // is skipped.
        if (preloaded != null) {
            applyCatalog.accept(preloaded);
        }

        Runnable load =
                () -> {
                    // The loading text only shows before the first success, so a reload keeps the
                    // current rows visible instead.
                    if (!loadedOnce[0]) empty.setText("加载中…");
                    // Both the navigation gen and this request's seq are captured for the stale
                    // checks below.
                    int loadGen = gen;
                    int seq = ++listSeq[0];
                    StringBuilder path = new StringBuilder("/api/v1/catalog?page=").append(page[0]);
                    // 下拉框里是中文，接口的 kind 参数用 physical/material。
                    if ("实物".equals(comboWord(kind.getValue()))) {
                        path.append("&kind=physical");
                    } else if ("虚拟".equals(comboWord(kind.getValue()))
                            || "虚拟资料".equals(comboWord(kind.getValue()))) {
                        path.append("&kind=material");
                    }
                    // A blank search sends no q. Otherwise the text is trimmed and UTF-8
                    // URL-encoded.
                    if (!q.getText().isBlank()) {
                        path.append("&q=")
                                .append(URLEncoder.encode(q.getText().trim(), StandardCharsets.UTF_8));
                    }
                    String catId = selectedCategoryId(category);
                    // A null category id means no category filter.
                    if (catId != null) path.append("&categoryId=").append(catId);
                    String url = path.toString();
                    Forms.runIo(
                            () -> {
                                // This check before the network call skips requests already
                                // superseded. The check is repeated on the FX thread because a
                                // newer request may start during the call.
                                if (loadGen != catalogNavGen.get() || seq != listSeq[0]) return;
                                JsonNode data = api.get(url);
                                Platform.runLater(
                                        () -> {
                                            if (loadGen != catalogNavGen.get() || seq != listSeq[0])
                                                return;
                                            applyCatalog.accept(data);
                                        });
                            },
                            msg ->
                                    Platform.runLater(
                                            () -> {
                                                if (loadGen != catalogNavGen.get() || seq != listSeq[0])
                                                    return;
                                                // On failure, rows from an earlier success stay
                                                // visible; the error goes to err and the placeholder
                                                // text changes only if nothing was ever loaded.
                                                if (!loadedOnce[0])
                                                    empty.setText("加载失败，请点刷新重试。");
                                                err.setText(msg);
                                            }));
                };

        // A new search drops all selections and returns to page 0, since the chosen ids may not
        // appear in the new results.
        final Runnable searchNow =
                () -> {
                    selectedIds.clear();
                    refreshPickUi.run();
                    page[0] = 0;
                    load.run();
                };
        // Typing restarts a 300 ms pause, so one search is sent after the user stops typing.
        PauseTransition catalogSearchPause = new PauseTransition(Duration.millis(300));
        catalogSearchPause.setOnFinished(e -> _lambda$showCatalogContent$136(searchNow, e));
        q.textProperty()
                .addListener(
                        (obs, oldText, newText) ->
                                _lambda$showCatalogContent$137(catalogSearchPause, obs, oldText, newText));
        q.setOnAction(e -> _lambda$showCatalogContent$138(catalogSearchPause, searchNow, e));
        kind.setOnAction(e -> _lambda$showCatalogContent$139(searchNow, e));
        category.setOnAction(e -> _lambda$showCatalogContent$140(fillingCats, searchNow, e));
        prev.setOnAction(e -> _lambda$showCatalogContent$141(page, load, e));
        next.setOnAction(e -> _lambda$showCatalogContent$142(page, load, e));

        clearPick.setOnAction(
                e -> _lambda$showCatalogContent$143(selectedIds, table, refreshPickUi, err, e));
        batchFission.setOnAction(e -> _lambda$showCatalogContent$144(err, selectedIds, e));

        exportBtn.setOnAction(e -> _lambda$showCatalogContent$147(kind, q, category, err, e));

        HBox filters = Ui.toolbar(kind, category, Ui.searchField(q));
        HBox pageRow = Ui.toolbar(pager, prev, next);
        pageRow.getStyleClass().add("pager");
        VBox goodsPane = new VBox(0, filters, table, pageRow, err);
        goodsPane.getStyleClass().add("list-pane");
        goodsPane.setFillWidth(true);
        VBox.setVgrow(table, Priority.ALWAYS);

        ToggleGroup catalogTabs = new ToggleGroup();
        ToggleButton tabGoods = new ToggleButton("精选");
        ToggleButton tabIntel = new ToggleButton("参考");
        tabGoods.getStyleClass().add("catalog-tab");
        tabIntel.getStyleClass().add("catalog-tab");
        tabGoods.setToggleGroup(catalogTabs);
        tabIntel.setToggleGroup(catalogTabs);
        tabGoods.setSelected(true);
        tabGoods.setFocusTraversable(false);
        tabIntel.setFocusTraversable(false);
        tabGoods.setMinWidth(96);
        tabIntel.setMinWidth(96);
        HBox tabBar = new HBox(10, tabGoods, tabIntel);
        tabBar.getStyleClass().add("catalog-tab-bar");
        tabBar.setAlignment(Pos.CENTER_LEFT);

        Label pickTabHint = Ui.muted("");
        pickTabHint.setWrapText(true);
        Label refTabHint = Ui.muted("");
        refTabHint.setWrapText(true);

        TableView<IntelRow> intelTable = Ui.table();
        intelTable.setColumnResizePolicy(TableView.UNCONSTRAINED_RESIZE_POLICY);
        Label intelEmpty = new Label("加载中…");
        intelTable.setPlaceholder(intelEmpty);
        TableColumn<IntelRow, IntelRow> intelTitleCol = new TableColumn<>("标题");
        Ui.colLeft(intelTitleCol);
        intelTitleCol.setPrefWidth(360);
        intelTitleCol.setMinWidth(180);
        intelTitleCol.setCellValueFactory(cd -> _lambda$showCatalogContent$148(cd));
        intelTitleCol.setCellFactory(c -> _lambda$showCatalogContent$149(c));
        intelTable.getColumns().add(intelTitleCol);
        col(intelTable, "发布时间", IntelRow::publishedDay, 110);
        intelTable.getColumns()
                .add(Ui.actionsCol("操作", 72, Ui.RowAction.link("查看", r -> true, r -> showCatalogIntelArticle(r.id()))));
        intelTable.widthProperty()
                .addListener(
                        (obs, oldW, newW) ->
                                _lambda$showCatalogContent$152(intelTitleCol, obs, oldW, newW));
        intelTable.setRowFactory(tv -> _lambda$showCatalogContent$154(tv));
        TextArea intelErr = Ui.err();
        VBox intelPane = new VBox(0, intelTable, intelErr);
        intelPane.getStyleClass().add("list-pane");
        intelPane.setFillWidth(true);
        VBox.setVgrow(intelTable, Priority.ALWAYS);
        intelPane.setVisible(false);
        intelPane.setManaged(false);

        boolean[] intelLoaded = {false};
        Runnable loadHints =
                () -> {
                    // Hints have no gen check before the call. Failures are ignored, and an empty
                    // hint never overwrites existing text.
                    int seq = ++hintSeq[0];
                    Forms.runIo(
                            () -> {
                                JsonNode data = api.get("/api/v1/catalog/tab-hints");
                                Platform.runLater(
                                        () -> {
                                            if (gen != catalogNavGen.get() || seq != hintSeq[0])
                                                return;
                                            if (data == null) return;
                                            String pick = data.path("pickHint").asText("").trim();
                                            String ref = data.path("refHint").asText("").trim();
                                            if (!pick.isEmpty()) pickTabHint.setText(pick);
                                            if (!ref.isEmpty()) refTabHint.setText(ref);
                                        });
                            },
                            msg -> {});
                };
        loadHints.run();

        Runnable loadIntel =
                () -> {
                    // The reference list is fetched again every time its tab is shown.
                    if (gen != catalogNavGen.get()) return;
                    int seq = ++intelSeq[0];
                    if (!intelLoaded[0]) intelEmpty.setText("加载中…");
                    Forms.runIo(
                            () -> {
                                if (gen != catalogNavGen.get() || seq != intelSeq[0]) return;
                                JsonNode data = api.get("/api/v1/catalog-intel");
                                Platform.runLater(
                                        () -> {
                                            if (gen != catalogNavGen.get() || seq != intelSeq[0])
                                                return;
                                            ObservableList<IntelRow> rows =
                                                    FXCollections.observableArrayList();
                                            // A non-array or null response leaves the list empty,
                                            // and the placeholder then reads 暂无参考.
                                            if (data != null && data.isArray()) {
                                                data.forEach(
                                                        n ->
                                                                rows.add(
                                                                        new IntelRow(
                                                                                n.path("id")
                                                                                        .asLong(),
                                                                                n.path("title")
                                                                                        .asText(""),
                                                                                n.path(
                                                                                        "issueLabel")
                                                                                        .asText(""),
                                                                                n.path(
                                                                                        "publishedDay")
                                                                                        .asText(""),
                                                                                n.path("pinned")
                                                                                        .asBoolean(
                                                                                                false))));
                                            }
                                            intelEmpty.setText("暂无参考");
                                            intelLoaded[0] = true;
                                            intelTable.setItems(rows);
                                        });
                            },
                            msg ->
                                    Platform.runLater(
                                            () -> {
                                                if (gen != catalogNavGen.get() || seq != intelSeq[0])
                                                    return;
                                                intelEmpty.setText("加载失败，请点刷新重试。");
                                                // A blank error message falls back to a fixed text.
                                                Ui.status(
                                                        intelErr,
                                                        msg != null && !msg.isBlank()
                                                                ? msg
                                                                : "无法加载参考。",
                                                        true);
                                            }));
                };

        Runnable showGoodsTab =
                () -> {
                    // onIntelTab must be set before refreshPickUi so the batch bar follows the tab
                    // being shown.
                    onIntelTab[0] = false;
                    goodsPane.setVisible(true);
                    goodsPane.setManaged(true);
                    intelPane.setVisible(false);
                    intelPane.setManaged(false);
                    refreshPickUi.run();
                };
        Runnable showIntelTab =
                () -> {
                    onIntelTab[0] = true;
                    goodsPane.setVisible(false);
                    goodsPane.setManaged(false);
                    intelPane.setVisible(true);
                    intelPane.setManaged(true);
                    refreshPickUi.run();
                    loadIntel.run();
                };
        tabGoods.setOnAction(e -> _lambda$showCatalogContent$167(tabGoods, showGoodsTab, e));
        tabIntel.setOnAction(e -> _lambda$showCatalogContent$168(tabIntel, showIntelTab, e));
        // The real runnable is assigned here, after showIntelTab exists. Selecting the toggle
        // first keeps the tab bar in step.
        goIntelTab[0] =
                () -> {
                    tabIntel.setSelected(true);
                    showIntelTab.run();
                };

        catalogTabs
                .selectedToggleProperty()
                .addListener(
                        (obs, oldT, newT) ->
                                _lambda$showCatalogContent$170(
                                        tabIntel, showIntelTab, showGoodsTab, obs, oldT, newT));

        refreshBtn.setOnAction(
                e ->
                        _lambda$showCatalogContent$171(
                                loadHints, tabIntel, intelErr, loadIntel, err, load, e));

        Label catalogMeta = Ui.pageMeta("");
        // Export is hidden on the reference tab even when catalog export is allowed.
        Runnable syncCatalogHead =
                () -> {
                    boolean intel = tabIntel.isSelected();
                    String text = intel ? refTabHint.getText() : pickTabHint.getText();
                    catalogMeta.setText(text == null ? "" : text);
                    boolean showExport = !intel && catalogExportOk;
                    exportBtn.setVisible(showExport);
                    exportBtn.setManaged(showExport);
                };
        pickTabHint.textProperty().addListener((obs, o, v) -> _lambda$showCatalogContent$173(syncCatalogHead, obs, o, v));
        refTabHint.textProperty().addListener((obs, o, v) -> _lambda$showCatalogContent$174(syncCatalogHead, obs, o, v));
        catalogTabs.selectedToggleProperty().addListener((obs, o, v) -> _lambda$showCatalogContent$175(syncCatalogHead, obs, o, v));

        // Both panes share one StackPane. The tab runnables keep exactly one of them visible and
        // managed.
        StackPane body = new StackPane(goodsPane, intelPane);
        VBox.setVgrow(body, Priority.ALWAYS);
        VBox pageBox =
                Ui.pageNodes(
                        Ui.pageHead("选品库", catalogMeta, refreshBtn, exportBtn), Ui.sheet(tabBar, body));
        // This runs once by hand because the listeners only fire on later changes.
        syncCatalogHead.run();
        open("catalog", pageBox);

        // With no preloaded data the first page is fetched here, after the page is open.
        if (preloaded == null) load.run();
    }

}
