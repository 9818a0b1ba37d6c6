package com.fenbelix.client;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fenbelix.client.fission.FissionPayloads;
import com.fenbelix.common.Money;
import com.fenbelix.common.ProductKindDetector;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import javafx.application.Application;
import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.collections.FXCollections;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

/**
 * 闲鱼助手桌面客户端（JavaFX 应用）。
 */
public class XianyuAssistantApp extends Application {

    private final ApiClient api = new ApiClient();
    private final GoofishClient goofish = new GoofishClient(local);
    /** 店铺商品快照，提供最近同步时间。 */
    private final ShopProductShelf shopShelf = new ShopProductShelf();

    /** 是否为选品库运营（可导入选品库）。 */
    private volatile boolean catalogCurator;
    /** 是否为员工。 */
    private volatile boolean clientStaff;
    /** 是否为超级管理员。 */
    private volatile boolean clientSuperAdmin;

    /** 是否有选品库资格；无资格时不打开选品库详情。 */
    private volatile boolean catalogEntitled;

    /** 商品详情页导航代次，用于判断图片回调是否仍属于当前详情页。 */
    private final AtomicInteger detailNavGen = new AtomicInteger();

    /** 已导入选品库的店铺商品ID。 */
    private final Set<Long> shopCatalogImported = ConcurrentHashMap.newKeySet();

    /**
     * 「操作日志」的一行；sortAt 为原始时间串。
     */
    record DetailLogRow(String when, String action, String result, String sortAt) {
        static DetailLogRow of(String isoAt, String action, String result) {
            // A null or blank time falls back to the current instant. sortAt keeps the raw ISO
            // string for ordering, while `when` holds the formatted text.
            String at = (isoAt != null && !isoAt.isBlank()) ? isoAt : Instant.now().toString();
            return new DetailLogRow(Labels.formatTime(at), action, result, at);
        }
    }

    /**
     * 商品详情页：选品库货源与店铺商品共用同一版式。
     */
    private void showProductDetailUi(String from, long id) {
        boolean isCat = "catalog".equals(from);
        // Without catalog entitlement, a catalog detail is never opened; the user goes back to the
        // catalog list instead.
        if (isCat && !catalogEntitled) { showCatalog(); return; }
        // 打开时记下导航代次；离开本页后（代次变化）图片回调不再生效。
        int[] detailToken = {0};
        // Until the token is set after the page opens, this returns false, so image callbacks are
        // ignored. Afterwards it is true only while detailNavGen still holds the value read at
        // that moment. A generation of 0 counts as "not on this page".
        BooleanSupplier onThisDetail = () -> detailToken[0] != 0 && detailToken[0] == detailNavGen.get();
        TextArea err = Ui.err();

        // ── 页头 ──
        Label metaLine = Ui.pageMeta(isCat ? "选品库货源 · 选品ID " + id : "店铺商品 · 管家商品ID " + id);
        Label metaStatus = new Label();
        metaStatus.getStyleClass().addAll("tag", "tag-off");
        metaStatus.setVisible(false);
        metaStatus.setManaged(false);
        HBox metaBox = new HBox(8, metaLine, metaStatus);
        metaBox.setAlignment(Pos.CENTER_LEFT);
        Button copyIdHead = Ui.ghost("复制商品ID");
        // 仅选品库货源且有链接时显示，加载后再定显隐。
        Button openSourceHead = Ui.ghost("用浏览器打开货源");
        openSourceHead.setVisible(false);
        openSourceHead.setManaged(false);
        HBox headActs = new HBox(8, copyIdHead, openSourceHead);
        headActs.setAlignment(Pos.CENTER_RIGHT);
        Node head = Ui.pageHead("商品详情", metaBox, headActs);
        // 返回来源列表。
        Button back = Ui.link(isCat ? "← 返回选品库" : "← 返回我的店铺",
                isCat ? this::showCatalog : this::showOwnShop);

        // ══════════ 主卡：左图 + 右信息 ══════════
        VBox gallery = newDetailGallery();
        Label titleLbl = new Label("加载中…");
        titleLbl.getStyleClass().add("detail-title");
        titleLbl.setWrapText(true);
        Label priceLbl = new Label();
        priceLbl.getStyleClass().add("detail-price");
        // 价格旁的附注；选品库货源不显示。
        Label priceNote = new Label();
        priceNote.getStyleClass().add("note");
        if (isCat) { priceNote.setVisible(false); priceNote.setManaged(false); }
        HBox priceRow = new HBox(12, priceLbl, priceNote);
        priceRow.setAlignment(Pos.BASELINE_LEFT);

        VBox kvBox = new VBox();
        kvBox.getStyleClass().add("detail-kv");
        Label tipLbl = new Label();
        tipLbl.setWrapText(true);
        tipLbl.setMaxWidth(Double.MAX_VALUE);
        VBox tipBar = new VBox(tipLbl);
        tipBar.getStyleClass().add("detail-tipbar");
        tipBar.setMaxWidth(Double.MAX_VALUE);
        tipBar.setFillWidth(true);
        // 随 tipBar 宽度收缩，避免长文溢出。
        tipLbl.maxWidthProperty().bind(Bindings.createDoubleBinding(
                () -> Math.max(80, tipBar.getWidth() - 24), tipBar.widthProperty()));

        Button goFission = Ui.primary("裂变这条");
        goFission.setDisable(true);
        goFission.setOnAction(e -> _lambda$showProductDetailUi$382(from, id, e));
        Button importCatalog = Ui.ghost("导入选品库");
        importCatalog.setVisible(false);
        importCatalog.setManaged(false);
        importCatalog.setDisable(true);
        keepButtonText(importCatalog);
        // 选品库货源的链接按钮，以及加载失败时的重试按钮。
        Button copyLink = Ui.ghost("复制供应链链接");
        Button openLink = Ui.ghost("用浏览器打开");
        Button retryLoad = Ui.ghost("重试");
        copyLink.setVisible(false); copyLink.setManaged(false);
        openLink.setVisible(false); openLink.setManaged(false);
        retryLoad.setVisible(false); retryLoad.setManaged(false);
        FlowPane actions = new FlowPane(8, 8);
        actions.setAlignment(Pos.CENTER_LEFT);
        actions.getChildren().addAll(goFission, importCatalog, copyLink, openLink, retryLoad);

        VBox infoCol = new VBox(14, titleLbl, priceRow, kvBox, tipBar, actions);
        infoCol.setFillWidth(true);
        infoCol.setMinWidth(0);
        // 标题宽度跟随右列
        titleLbl.setMaxWidth(Double.MAX_VALUE);
        titleLbl.maxWidthProperty().bind(Bindings.createDoubleBinding(
                () -> Math.max(80, infoCol.getWidth()), infoCol.widthProperty()));

        // 按钮用 FlowPane 换行排列，换行宽度随右列变化。
        actions.prefWrapLengthProperty().bind(Bindings.createDoubleBinding(() -> Math.max(160, infoCol.getWidth()), infoCol.widthProperty()));
        HBox.setHgrow(infoCol, Priority.ALWAYS);
        // 图与信息顶部对齐
        HBox dgridRow = new HBox(28, gallery, infoCol);
        dgridRow.getStyleClass().add("detail-dgrid");
        dgridRow.setAlignment(Pos.TOP_LEFT);
        // 窄窗时改为上下排列（见 layoutDetailGrid）
        VBox dgridHost = new VBox(28, dgridRow);
        dgridHost.getStyleClass().add("detail-dgrid-host");
        VBox mainCard = Ui.sheet(dgridHost);
        mainCard.getStyleClass().add("detail-main-card");
        // 卡片宽度小于 760 时图和信息上下排列
        Runnable layoutDetailGrid = () -> {
            double w = mainCard.getWidth();
            // Before the first layout the width is 0, so nothing is rearranged yet. The width
            // listener handles the later real size.
            if (w <= 0) return;
            boolean stack = w < 760;
            if (stack) {
                // The parent check avoids resetting children on every width change. setAll moves
                // gallery and infoCol out of dgridRow, because a node can have only one parent.
                if (gallery.getParent() != dgridHost) {
                    dgridHost.getChildren().setAll(gallery, infoCol);
                }
            } else if (gallery.getParent() != dgridRow) {
                // Moving the nodes back into dgridRow takes them out of dgridHost first. Then
                // dgridHost is restored to hold only the row.
                dgridRow.getChildren().setAll(gallery, infoCol);
                dgridHost.getChildren().setAll(dgridRow);
            }
        };
        mainCard.widthProperty().addListener((o, oldW, newW) -> _lambda$showProductDetailUi$386(layoutDetailGrid, o, oldW, newW));
        // The listener fires only on width changes, so one initial pass is queued to pick up the
        // first width.
        Platform.runLater(layoutDetailGrid);

        // ══════════ 商品内容卡 ══════════
        // 内容来自闲管家，只读展示。
        Label contentBadge = Ui.muted("来自闲管家 · 只读");
        Button resync = Ui.ghost("重新同步");
        keepButtonText(resync);
        // 仅店铺商品显示「重新同步」
        resync.setVisible(!isCat);
        resync.setManaged(!isCat);
        resync.setDisable(true);
        Region grow = new Region();
        HBox.setHgrow(grow, Priority.ALWAYS);
        HBox contentHead = new HBox(8, Ui.sectionTitle("商品内容"), contentBadge, grow, resync);
        contentHead.setAlignment(Pos.CENTER_LEFT);

        TextArea descBody = Ui.copyable("");
        descBody.setMaxWidth(Double.MAX_VALUE);
        descBody.getStyleClass().add("detail-desc");
        VBox descSec = new VBox(6, descBody);

        // 规格 / SKU 区只在店铺商品显示。
        VBox skuBox = new VBox(4);
        Label skuHead = new Label("规格 / SKU");
        skuHead.getStyleClass().add("detail-sec-h");
        VBox skuSec = new VBox(8, skuHead, skuBox);
        skuSec.getStyleClass().add("detail-sec");
        skuSec.setVisible(!isCat);
        skuSec.setManaged(!isCat);

        // 货源说明区只在选品库货源显示。
        Label sourceHead = new Label("货源说明");
        sourceHead.getStyleClass().add("detail-sec-h");
        TextArea sourceBody = Ui.copyable("");
        sourceBody.setMaxWidth(Double.MAX_VALUE);
        sourceBody.getStyleClass().add("detail-desc");
        VBox sourceSec = new VBox(8, sourceHead, sourceBody);
        sourceSec.getStyleClass().add("detail-sec");
        sourceSec.setVisible(isCat);
        sourceSec.setManaged(isCat);

        VBox contentInner = new VBox(0, contentHead, descSec, skuSec, sourceSec);
        contentInner.setSpacing(0);
        // 与主卡同样式
        VBox contentCard = Ui.sheet(contentInner);
        contentCard.getStyleClass().add("detail-main-card");

        // ══════════ 裂变记录 / 操作日志 ══════════
        TableView<DetailRecRow> recTable = Ui.table();
        recTable.getStyleClass().add("fission-table");
        recTable.setMinHeight(220);
        recTable.setPrefHeight(320);
        // Columns keep their set widths instead of stretching to fill the table. Wide content
        // scrolls sideways.
        recTable.setColumnResizePolicy(TableView.UNCONSTRAINED_RESIZE_POLICY);
        Label recEmpty = new Label("这条商品还没有裂变过。点上方「裂变这条」选店铺和数量。");
        recEmpty.setWrapText(true);
        recTable.setPlaceholder(recEmpty);
        col(recTable, "裂变时间", DetailRecRow::when, 140);
        TableColumn<DetailRecRow, String> shopCol = Ui.wrapCol("店铺", DetailRecRow::shop, 160);
        recTable.getColumns().add(shopCol);
        TableColumn<DetailRecRow, String> nCol = col(recTable, "张数", DetailRecRow::images, 72); Ui.colCenter(nCol);
        TableColumn<DetailRecRow, Void> stCol = Ui.tagCol("发布状态", DetailRecRow::status, DetailRecRow::tagClass);
        recTable.getColumns().add(stCol);
        recTable.getColumns().add(Ui.actionsCol("操作", 120,
                Ui.RowAction.link("详情", DetailRecRow::canOpen, r -> openFissionChild(r.xianId())),
                Ui.RowAction.link("打开", DetailRecRow::canOpen, this::openDetailRec)));
        Label recFoot = Ui.muted("");
        VBox recPane = new VBox(8, recTable, recFoot);
        VBox.setVgrow(recTable, Priority.ALWAYS);

        VBox logBox = new VBox(0);
        Label logEmpty = Ui.muted("还没有操作日志。");
        VBox logPane = new VBox(8, logBox, logEmpty);

        Tab tabRec = new Tab("裂变记录");
        tabRec.setContent(recPane);
        tabRec.setClosable(false);
        Tab tabLog = new Tab("操作日志");
        tabLog.setContent(logPane);
        tabLog.setClosable(false);
        TabPane tabs = new TabPane(tabRec, tabLog);
        tabs.getStyleClass().add("underline-tabs");
        tabs.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);
        tabs.getSelectionModel().select(tabRec);
        // tabs 设最小与首选高度，记录多时在表格内滚动
        tabs.setMinHeight(360);
        tabs.setPrefHeight(420);
        VBox.setVgrow(tabs, Priority.ALWAYS);
        // 卡片随 tabs 撑开
        VBox tabsCard = Ui.sheet(tabs);
        tabsCard.getStyleClass().add("detail-main-card");
        VBox.setVgrow(tabsCard, Priority.ALWAYS);

        JsonNode[] detail = {null};
        String[] kindRef = {"physical"};
        String[] sourceUrl = {""};
        String[] copyText = {""};
        String[] importGoofishId = {""};
        // 店铺快照的同步时间，用于显示「最近同步」。
        long[] pageSyncedAt = {shopShelf == null ? 0 : shopShelf.syncedAt()};
        // 本店铺商品已关联的选品库ID。
        List<String>[] relatedCatalogIds = new List[] {List.of()};
        // 是否已导入选品库。
        boolean[] alreadyImported = {false};
        // 当前图库的图片地址。
        List<String>[] galleryUrls = new List[] {List.of()};
        // 导入选品库时使用的加载指示。
        ProgressIndicator importSpin = new ProgressIndicator();
        importSpin.setPrefSize(16, 16);
        importSpin.setMaxSize(16, 16);

        // 把导入按钮置为「已导入」并禁用；无导入权限时不处理。
        Runnable markImportAlready = () -> {
            // The same permission rule as the shop paint step. Without it, the button is left
            // hidden.
            if (!(catalogCurator || clientStaff || clientSuperAdmin)) return;
            importCatalog.setVisible(true);
            importCatalog.setManaged(true);
            importCatalog.setGraphic(null);
            importCatalog.setText("已导入");
            importCatalog.setDisable(true);
        };
        Runnable setActionsEnabled = () -> {
            goFission.setDisable(false);
            // resync stays disabled on catalog pages, where it is also hidden.
            resync.setDisable(isCat);
            retryLoad.setVisible(false); retryLoad.setManaged(false);
            // Only shop products can be marked as already imported.
            if (!isCat && alreadyImported[0]) {
                markImportAlready.run();
            }
        };
        Runnable setActionsDisabled = () -> {
            goFission.setDisable(true);
            importCatalog.setDisable(true);
            resync.setDisable(true);
            copyLink.setDisable(true);
            openLink.setDisable(true);
            retryLoad.setVisible(true); retryLoad.setManaged(true); retryLoad.setDisable(false);
        };
        Runnable bindSourceButtons = () -> {
            // A null or blank URL hides all three link buttons. They only ever appear for catalog
            // items.
            boolean hasUrl = sourceUrl[0] != null && !sourceUrl[0].isBlank();
            openSourceHead.setVisible(isCat && hasUrl);
            openSourceHead.setManaged(isCat && hasUrl);
            openLink.setVisible(isCat && hasUrl);
            openLink.setManaged(isCat && hasUrl);
            copyLink.setVisible(isCat && hasUrl);
            copyLink.setManaged(isCat && hasUrl);
        };
        // 选品库货源的展示。
        Consumer<JsonNode> paintCatalog = d -> {
            detail[0] = d;
            titleLbl.setText(d.path("title").asText("未命名商品"));
            priceLbl.setText(d.path("priceDisplay").asText(""));
            priceNote.setText("");
            priceNote.setVisible(false);
            priceNote.setManaged(false);
            tipLbl.setText("货源由运营维护，草稿售价以闲管家为准");
            long gid = d.path("importGoofishProductId").asLong(0);
            // An ID of 0 or a missing ID becomes "", which addMother then skips.
            importGoofishId[0] = gid > 0 ? String.valueOf(gid) : "";
            metaLine.setText("选品库货源 · 选品ID " + id + " · 货源更新 " + catalogWhen(d.path("updatedAt").asText("")));
            metaStatus.setVisible(false);
            metaStatus.setManaged(false);
            kvBox.getChildren().setAll(
                    detailKv("选品库ID", String.valueOf(id)),
                    detailKv("来源", "选品库 · 运营维护"),
                    detailKv("货源更新时间", catalogWhen(d.path("updatedAt").asText(""))),
                    detailKv("已裂变", "加载中…"));
            List<String> urls = catalogImageUrls(d);
            galleryUrls[0] = urls;
            String catTip = "共 " + urls.size() + " 张 · 选品库图片直连展示，客户端不预存原图";
            fillDetailGallery(gallery, urls, true, catTip, onThisDetail);
            String desc = firstNonBlank(d.path("description").asText(""), d.path("content").asText(""), "");
            paintDetailCopyable(descBody, desc, "这条商品在闲管家里没有填写描述，按仅图片处理");
            String sourceType = d.path("sourceType").asText("");
            String note;
            if ("link".equals(sourceType)) {
                String url = d.path("sourceUrl").asText("");
                note = d.path("sourceText").asText("");
                // For link sources the note falls back to the URL. Copy text prefers the URL and
                // uses the note only when the URL is blank.
                if (note.isBlank()) note = url;
                sourceUrl[0] = url;
                copyText[0] = url.isBlank() ? note : url;
            } else {
                note = d.path("sourceNote").asText("");
                if (note.isBlank()) note = d.path("sourceText").asText("");
                // Auto-import notes are blanked so the "no source note" placeholder is shown
                // instead.
                if (isAutoImportSourceNote(note)) note = "";
                sourceUrl[0] = "";
                copyText[0] = note;
            }
            paintDetailCopyable(sourceBody, note, "暂无货源说明，请联系运营");
            contentBadge.setText("来自闲管家 · 只读");
            bindSourceButtons.run();
        };
        // 店铺商品的展示。
        Consumer<JsonNode> paintShop = d -> {
            detail[0] = d;
            String title = firstText(d, "title");
            String cat = d.path("channel_cat_id").asText("");
            JsonNode shops = d.path("publish_shop");
            // The first publish_shop title is used only when the top-level title is blank.
            if (shops.isArray() && shops.size() > 0 && title.isBlank()) {
                title = shops.get(0).path("title").asText("");
            }
            String kind = ProductKindDetector.detect(cat + " " + categoryNames(d), title);
            kindRef[0] = kind;
            titleLbl.setText(title.isBlank() ? "未命名商品" : title);
            // Price is in fen. A missing price shows as 0.
            priceLbl.setText(Money.fenToDisplay(d.path("price").asInt(0)));
            priceNote.setVisible(true);
            priceNote.setManaged(true);
            priceNote.setText("库存 " + d.path("stock").asInt() + " · 价格与库存只读");
            tipLbl.setText("与闲管家一致只读，改价回闲管家");
            String statusText = publishStatusLabel(d.path("publish_status").asInt());
            metaStatus.setText(statusText);
            // 头部状态标签与信息区使用同一配色
            metaStatus.getStyleClass().setAll("tag", detailTagClass(statusText));
            metaStatus.setVisible(true);
            metaStatus.setManaged(true);
            String sync = syncWhen(pageSyncedAt[0]);
            if (sync.isBlank()) sync = "—";
            metaLine.setText("店铺商品 · 管家商品ID " + id + " · 最近同步 " + sync);
            String shopUser = firstText(d, "user_name");
            // When the product has no user_name, the currently selected shop is used; if that is
            // also empty, "—" is shown.
            if (shopUser.isBlank()) shopUser = selectedShopOrEmpty();
            String shopName = shopUser.isBlank() ? "—" : shopDisplayName(shopUser);
            kvBox.getChildren().setAll(
                    detailKv("管家商品ID", String.valueOf(id)),
                    detailKv("所属店铺", shopName),
                    detailKvNode("发布状态", Ui.tag(statusText, detailTagClass(statusText))),
                    detailKv("上架时间", formatEpochMaybe(d.path("online_time").asLong(0), d.path("create_time").asLong(0))),
                    detailKv("最近同步", sync),
                    detailKv("已裂变", "加载中…"));
            List<String> urls = FissionPayloads.galleryUrls(d);
            galleryUrls[0] = urls;
            String shopTip = "共 " + urls.size() + " 张 · 与闲管家保持一致，客户端不缓存原图";
            fillDetailGallery(gallery, urls, true, shopTip, onThisDetail);
            paintDetailCopyable(descBody, productDescription(d), "这条商品在闲管家里没有填写描述，按仅图片处理");
            fillSkuBox(skuBox, extractSkuLines(d));
            // 导入按钮只给有权限的人看
            boolean canImport = catalogCurator || clientStaff || clientSuperAdmin;
            importCatalog.setVisible(canImport);
            importCatalog.setManaged(canImport);
            // The import button is shown only to curators, staff or super admins. An already
            // imported product shows it disabled as "已导入".
            if (canImport && alreadyImported[0]) {
                markImportAlready.run();
            } else if (canImport) {
                importCatalog.setText("导入选品库");
                importCatalog.setDisable(false);
            }
            contentBadge.setText("来自闲管家 · 只读");
            bindSourceButtons.run();
            copyLink.setDisable(false);
            openLink.setDisable(false);
        };
        // 加载失败：清空内容，显示错误并露出「重试」。
        Consumer<String> showLoadFail = msg -> {
            // A null or blank message is replaced by a generic retry hint.
            String text = msg == null || msg.isBlank() ? "商品详情拉取失败，请稍后重试。" : msg;
            titleLbl.setText("加载失败");
            priceLbl.setText("");
            priceNote.setText("");
            tipLbl.setText(text);
            metaLine.setText(isCat ? "选品库货源 · 选品ID " + id : "店铺商品 · 管家商品ID " + id);
            metaStatus.setVisible(false);
            metaStatus.setManaged(false);
            kvBox.getChildren().clear();
            descBody.setText("");
            sourceBody.setText("");
            fillDetailGallery(gallery, List.of(), true,
                    isCat ? "共 0 张 · 选品库图片直连展示，客户端不预存原图"
                            : "共 0 张 · 与闲管家保持一致，客户端不缓存原图", onThisDetail);
            fillSkuBox(skuBox, List.of());
            err.setText(text);
            // All actions are disabled and retry is shown. setActionsEnabled hides retry again
            // after a successful load.
            setActionsDisabled.run();
        };
        // 每次加载自增；异步结果只在代次未变时写回页面。
        int[] pageGen = {0};
        // 把「已裂变」一行的值改为次数；null 显示「—」。
        Consumer<Integer> paintFissionCount = n -> {
            // This finds the row by the key label text "已裂变". It relies on the row being an HBox
            // with the key Label first and a Label value second. If the key text is renamed, or
            // the row is built with detailKvNode, nothing is updated.
            for (Node n2 : kvBox.getChildren()) {
                if (n2 instanceof HBox row && row.getChildren().size() >= 2
                        && row.getChildren().get(0) instanceof Label k && "已裂变".equals(k.getText())) {
                    Object v = row.getChildren().get(1);
                    if (v instanceof Label l) l.setText(n == null ? "—" : n + " 次");
                }
            }
        };
        // 按来源查询裂变记录，并与已保存的操作日志合并展示。
        Runnable loadRecords = () -> {
            // This captures the current generation without advancing it, so records started by a
            // load that was later replaced are discarded.
            int gen = pageGen[0];
            Forms.runIo(() -> {
                ObjectNode body = api.obj();
                ArrayNode mothers = body.putArray("mothers");
                Set<String> seen = new LinkedHashSet<>();
                BiConsumer<String, String> addMother = (source, ref) -> {
                    // A null source, or a null or blank ref, is skipped. A catalog page with no
                    // import source sends only its own catalog entry.
                    if (source == null || ref == null || ref.isBlank()) return;
                    String key = source + ":" + ref.trim();
                    // Duplicates are keyed by source plus trimmed ref, so the same mother is sent
                    // once. LinkedHashSet keeps first-seen order.
                    if (!seen.add(key)) return;
                    ObjectNode one = mothers.addObject();
                    one.put("source", source);
                    one.put("ref", ref.trim());
                };
                if (isCat) {
                    // 选品库货源也带上它导入时对应的店铺商品
                    addMother.accept("catalog", String.valueOf(id));
                    // A catalog item also sends the shop product it was imported from, so records
                    // made from either side are listed together.
                    addMother.accept("shop", importGoofishId[0] == null ? "" : importGoofishId[0]);
                } else {
                    addMother.accept("shop", String.valueOf(id));
                    // A shop product also sends every catalog ID imported from it.
                    for (String cid : relatedCatalogIds[0]) addMother.accept("catalog", cid);
                }
                JsonNode data = api.post("/api/v1/fission/by-source", body);
                int success = data.path("successCount").asInt(0);
                int failed = data.path("failedCount").asInt(0);
                boolean truncated = data.path("truncated").asBoolean(false);
                List<DetailRecRow> rows = new ArrayList<>();
                List<DetailLogRow> fissionLogs = new ArrayList<>();
                JsonNode items = data.path("items");
                if (items.isArray()) {
                    items.forEach(it -> {
                        String shopUser = it.path("shopUsername").asText("");
                        String rawStatus = it.path("status").asText("");
                        // 显示用的 job 只带 createdAt
                        ObjectNode job = api.obj();
                        job.put("createdAt", it.path("createdAt").asText(""));
                        DetailRecRow row = DetailRecRow.from(job, it, shopDisplayName(shopUser));
                        rows.add(row);
                        // 操作日志按真实结果记录
                        fissionLogs.add(DetailLogRow.of(it.path("createdAt").asText(""),
                                "裂变 " + row.images() + " 到「" + row.shop() + "」",
                                fissionLogResult(rawStatus, row.error())));
                    });
                }
                List<DetailLogRow> persisted = loadDetailOpLogs(from, id);
                String foot;
                // The footer stays empty only when there are no rows and both counts are 0. For
                // example, success 5, failed 2, truncated with 3 rows gives "已裂变 5 次，未成功 2
                // 次不计入。下面只列出最近 3 条".
                if (rows.isEmpty() && success == 0 && failed == 0) {
                    foot = "";
                } else {
                    foot = "已裂变 " + success + " 次";
                    if (failed > 0) foot += "，未成功 " + failed + " 次不计入";
                    if (truncated) {
                        foot += "。下面只列出最近 " + rows.size() + " 条";
                    } else if (!rows.isEmpty()) {
                        // The shared-images note is added only when the list is complete and not
                        // empty.
                        foot += " · 所有条目复用同一批图，图片只存一份";
                    }
                }
                String footText = foot;
                Platform.runLater(() -> {
                    if (gen != pageGen[0]) return;
                    recTable.setItems(FXCollections.observableArrayList(rows));
                    tabRec.setText(rows.isEmpty() ? "裂变记录" : "裂变记录 " + rows.size());
                    recFoot.setText(footText);
                    // The count shown is the server's successCount, not rows.size(). It can exceed
                    // the listed rows when the list is truncated or some jobs failed.
                    paintFissionCount.accept(success);
                    paintMergedDetailLogs(logBox, logEmpty, persisted, fissionLogs);
                });
            }, msg -> Platform.runLater(() -> {
                if (gen != pageGen[0]) return;
                err.setText(msg);
                recTable.setItems(FXCollections.observableArrayList());
                tabRec.setText("裂变记录");
                recFoot.setText("");
                paintFissionCount.accept(null);
                // On failure the saved operation logs are still shown, with no fission entries
                // merged in.
                paintMergedDetailLogs(logBox, logEmpty, loadDetailOpLogs(from, id), List.of());
            }));
        };

        // 店铺商品：查询它的裂变来源并显示在信息区。
        Runnable loadChildOrigin = () -> {
            if (isCat) return;
            int gen = pageGen[0];
            Forms.runIo(() -> {
                ObjectNode body = api.obj();
                body.putArray("xianProductIds").add(String.valueOf(id));
                JsonNode data = api.post("/api/v1/fission/origins", body);
                JsonNode origins = data.path("origins");
                // Only the first origin is used. It is null when the server returns none.
                JsonNode origin = (origins.isArray() && origins.size() > 0) ? origins.get(0) : null;
                Platform.runLater(() -> {
                    if (gen != pageGen[0]) return;
                    paintFissionOrigin(kvBox, origin);
                });
            }, msg -> {
                // 查询失败不影响页面
            });
        };

        Runnable loadDetail = () -> {
            // Only loadDetail advances pageGen. A retry or a later reload therefore makes every
            // older detail, record and origin result stale, and they are dropped on arrival.
            int gen = ++pageGen[0];
            Forms.runIo(() -> {
                if (isCat) {
                    JsonNode d = api.get("/api/v1/catalog/" + id);
                    Platform.runLater(() -> {
                        if (gen != pageGen[0]) return;
                        paintCatalog.accept(d);
                        setActionsEnabled.run();
                        loadRecords.run();
                    });
                } else {
                    // The me call and the product call both run on the IO thread. If either fails,
                    // the page goes to showLoadFail.
                    JsonNode me = api.get("/api/v1/me");
                    JsonNode d = goofish.getProduct(id);
                    // 查出由本商品导入的选品库条目
                    List<String> linkedIds = new ArrayList<>();
                    boolean imported = false;
                    try {
                        JsonNode linked = api.get("/api/v1/catalog/by-import/" + id);
                        JsonNode arr = linked.path("catalogIds");
                        if (arr.isArray()) {
                            arr.forEach(n -> {
                                String cid = n.asText("");
                                if (!cid.isBlank()) linkedIds.add(cid);
                            });
                            imported = !linkedIds.isEmpty();
                        }
                    } catch (ApiClient.ApiError ignored) {
                        // 查询失败时按未导入处理
                    }
                    boolean importedFinal = imported; // lambda capture mutable local; keep final alias for UI
                    Platform.runLater(() -> {
                        if (gen != pageGen[0]) return;
                        // Stored as an unmodifiable copy, so later reads in loadRecords see a
                        // fixed list.
                        relatedCatalogIds[0] = List.copyOf(linkedIds);
                        alreadyImported[0] = importedFinal;
                        // The ID is only ever added to the shared set here, never removed.
                        if (importedFinal) shopCatalogImported.add(id);
                        // applyMeFeatures runs before paintShop. paintShop reads catalogCurator,
                        // clientStaff and clientSuperAdmin to decide whether the import button is
                        // shown.
                        applyMeFeatures(me);
                        paintShop.accept(d);
                        setActionsEnabled.run();
                        // This runs after the paint step on purpose. loadRecords reads
                        // importGoofishId (set by paintCatalog) and relatedCatalogIds (set just
                        // above). Running it earlier would send the wrong source list.
                        loadRecords.run();
                        loadChildOrigin.run();
                    });
                }
            }, msg -> Platform.runLater(() -> {
                if (gen != pageGen[0]) return;
                showLoadFail.accept(msg);
            }));
        };

        // ── bindings ──
        copyIdHead.setOnAction(e -> _lambda$showProductDetailUi$414(id, err, isCat, e));
        openSourceHead.setOnAction(e -> _lambda$showProductDetailUi$415(sourceUrl, e));
        openLink.setOnAction(e -> _lambda$showProductDetailUi$416(openSourceHead, e));
        copyLink.setOnAction(e -> _lambda$showProductDetailUi$417(copyText, err, e));
        retryLoad.setOnAction(e -> _lambda$showProductDetailUi$418(err, retryLoad, titleLbl, loadDetail, e));
        resync.setOnAction(e -> _lambda$showProductDetailUi$423(err, resync, id, pageSyncedAt, paintShop, from,
                loadRecords, e));
        importCatalog.setOnAction(e -> _lambda$showProductDetailUi$430(detail, alreadyImported, galleryUrls, err,
                importCatalog, importSpin, kindRef, id, from, onThisDetail, relatedCatalogIds, markImportAlready,
                loadRecords, e));

        // Initial tip matching what the paint steps set, shown while loading.
        tipLbl.setText(isCat ? "货源由运营维护，草稿售价以闲管家为准" : "与闲管家一致只读，改价回闲管家");

        VBox page = Ui.pageNodes(
                new VBox(4, back, head),
                mainCard,
                contentCard,
                tabsCard,
                err);
        open(isCat ? "catalog" : "shop", Ui.scroll(page));
        // 页面打开后再记下导航代次，图片回调据此判断是否仍在本页。
        detailToken[0] = detailNavGen.get();

        // Loading starts last, after all handlers are bound and the page is open, so results
        // always find a live page.
        loadDetail.run();
    }

}
