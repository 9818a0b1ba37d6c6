package com.fenbelix.client;

import com.fasterxml.jackson.databind.JsonNode;
import com.fenbelix.client.fission.FissionPayloads;
import com.fenbelix.common.Money;
import com.fenbelix.common.ProductKindDetector;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import javafx.application.Application;
import javafx.application.Platform;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

public class XianyuAssistantApp extends Application {
    private final ApiClient api = new ApiClient();
    private final LocalSettingsStore local = new LocalSettingsStore();
    private final GoofishClient goofish = new GoofishClient(local);
    private AppShell shell;
    private volatile boolean proFeatures;

    /** 多件裂变表的一行。 */
    static final class MultiCopyRow {
        private final String sourceRef;
        private final JsonNode mother;
        private final String title;
        private final String coverUrl;
        private final StringProperty nText;

        MultiCopyRow(String sourceRef, JsonNode mother, String title, String coverUrl, String n) {
            this.sourceRef = sourceRef;
            this.mother = mother;
            // A null title or cover becomes "" so that table cells never see null.
            this.title = title == null ? "" : title;
            this.coverUrl = coverUrl == null ? "" : coverUrl;
            // A null or blank count becomes "1"; any other value is trimmed.
            this.nText = new SimpleStringProperty(n == null || n.isBlank() ? "1" : n.trim());
        }

        String sourceRef() {
            return sourceRef;
        }

        JsonNode mother() {
            return mother;
        }

        String title() {
            return title;
        }

        String coverUrl() {
            return coverUrl;
        }

        StringProperty nText() {
            return nText;
        }
    }

    /**
     * Builds the three-step fission workbench (source items, parameters, confirm) and opens it on
     * the catalog page when source is "catalog", otherwise on the shop page. An empty or all-blank
     * sourceRefs list returns without opening anything.
     */
    private void showFissionWorkbench(String source, List<String> sourceRefs) {
        List<String> refs = new ArrayList<>();
        if (sourceRefs != null) {
            for (String r : sourceRefs) {
                // Null and blank refs are dropped, and duplicates are dropped while the first-seen
                // order is kept. Table rows are later paired with refs by index, so this order
                // matters.
                if (r != null && !r.isBlank() && !refs.contains(r)) {
                    refs.add(r);
                }
            }
        }
        if (refs.isEmpty()) {
            return;
        }
        JsonNode meNow = null;
        // A failed profile call is ignored, so meNow stays null. The page then opens unlocked with
        // an empty lock message.
        try {
            meNow = api.get("/api/v1/me");
            applyMeFeatures(meNow);
            if (shell != null) {
                shell.bindMe(meNow);
            }
        } catch (Exception ignored) {
        }
        boolean fissionLocked = meNow != null && meNow.path("quota").path("lockFission").asBoolean(false);
        String fissionLockMsg = meNow == null ? "" : meNow.path("copy").path("lock").asText("").trim();
        // This runs after the profile call. Without pro features only the first ref is kept, so
        // sourceMulti below is false even when several items were selected.
        if (refs.size() > 1 && !proFeatures) {
            refs.subList(1, refs.size()).clear();
        }
        String sourceRef = refs.get(0);
        boolean sourceMulti = refs.size() > 1;
        boolean catalogMulti = "catalog".equals(source) && sourceMulti;
        String shopUser = local.get("seller_shop");
        TextArea err = Ui.err();
        TextArea head = Ui.copyable("加载母商品…");
        ImageView cover = new ImageView();
        cover.setFitWidth(96);
        cover.setFitHeight(96);
        cover.setPreserveRatio(true);
        var nField = new TextField("1");
        nField.setPrefColumnCount(4);
        nField.setPromptText("条数");
        var nCap = new Label("裂变数量");
        ObservableList<MultiCopyRow> multiRows = FXCollections.observableArrayList();
        var multiSum = Ui.hint("每件默认 1 条，可改；合计 = 各件数量之和。");
        // The number cells are created before refreshEstimate exists, so the handler starts as a
        // no-op and is swapped in further down. Cells read it through this holder.
        final AtomicReference<Runnable> onMultiNChanged = new AtomicReference<>(() -> {
        });
        // Table height is 64 plus 52 per ref, capped at 320. For example, 3 refs give 64 + 156 =
        // 220, while 6 refs would give 376 and are capped at 320.
        TableView<MultiCopyRow> multiTable = Ui.compactTable(Math.min(64 + Math.max(refs.size(), 1) * 52, 320));
        multiTable.setItems(multiRows);
        multiTable.getColumns().add(Ui.thumbCol(MultiCopyRow::coverUrl, 40));
        multiTable.getColumns().add(Ui.wrapCol("标题", MultiCopyRow::title, 280));
        TableColumn<MultiCopyRow, String> multiNCol = new TableColumn<>("裂变数量");
        Ui.colCenter(multiNCol);
        multiNCol.setPrefWidth(96);
        multiNCol.setMinWidth(80);
        multiNCol.setMaxWidth(120);
        multiNCol.setCellValueFactory(cd -> cd.getValue().nText());
        multiNCol.setCellFactory(col -> _lambda$showFissionWorkbench$455(onMultiNChanged, col));
        multiTable.getColumns().add(multiNCol);
        ComboBox<String> strategy = new ComboBox<>();
        strategy.getItems().addAll("直接随机", "重点地址池随机", "手动指定到区县");
        strategy.getSelectionModel().selectFirst();
        AddressPicker picker = new AddressPicker(api);
        ComboBox<String> strength = new ComboBox<>();
        strength.getItems().addAll(FissionDefaults.strengthLabels());
        strength.setValue("适中（推荐）");
        CheckBox reuse = new CheckBox("沿用原商品的自动发货（网盘）");
        reuse.setVisible(false);
        reuse.setManaged(false);
        ComboBox<AppShell.ShopItem> targetShop = new ComboBox<>();
        targetShop.setPromptText("选择店铺");
        targetShop.setMinWidth(0);
        targetShop.setMaxWidth(360);
        targetShop.setPrefWidth(360);
        fillTargetShopBox(targetShop, shopUser);
        String toolbarShopLabel = targetShop.getValue() != null && !targetShop.getValue().label().isBlank()
                ? targetShop.getValue().label()
                : (shopUser.isBlank() ? "当前顶栏店铺" : shopUser);
        var targetHint = Ui.muted("跨店不沿用发货。");
        targetHint.setWrapText(true);
        if (!proFeatures) {
            nCap.setText("裂变数量（单次最多 10，加购提效包不限）");
            fillTargetShopBox(targetShop, shopUser);
            targetShop.setDisable(true);
            targetShop.setVisible(false);
            targetShop.setManaged(false);
            targetHint.setText("没买提效包，只能写到当前顶栏这家店：" + toolbarShopLabel + "。要写到别的店，得先开提效包。");
        }
        if (sourceMulti) {
            nCap.setVisible(false);
            nCap.setManaged(false);
            nField.setVisible(false);
            nField.setManaged(false);
        }
        var catPicker = new CategoryAttrPicker(goofish);
        var catExplain = Ui.muted("只有闲管家没有类目的商品才需要填；已有类目的商品直接沿用，不用动这里。");
        catExplain.setWrapText(true);
        var catInner = new VBox(8, catExplain, catPicker.node());
        catInner.getStyleClass().add("subblock");
        VBox catBox = new VBox(8, workLabel("商品缺类目时，在这里补齐"), catInner);
        catBox.setVisible(false);
        catBox.setManaged(false);
        Label estimate = Ui.hint("");
        TextArea result = Ui.copyable("");
        TextArea log = new TextArea();
        log.setEditable(false);
        log.setPrefRowCount(8);
        log.setWrapText(true);
        TitledPane logPane = new TitledPane("详细过程", log);
        logPane.setExpanded(false);
        var fissionProgress = new Forms.WorkProgress();
        // One-element arrays let the loader and the handlers replace these values after the
        // lambdas have captured them.
        final JsonNode[] mother = {null};
        final String[] kind = {"physical"};
        List<JsonNode> catalogMothers = new ArrayList<>();
        Map<Long, JsonNode> failedMothers = new HashMap<>();
        Runnable refreshEstimate = () -> {
            // Nothing is estimated until the source item has loaded, or until the multi table has
            // rows.
            if (mother[0] == null && (!sourceMulti || multiRows.isEmpty())) {
                return;
            }
            Forms.runIo(() -> {
                final int n;
                final int images;
                if (sourceMulti) {
                    n = sumMultiCopyN(multiRows);
                    images = estimateMultiCopyImages(multiRows);
                } else {
                    n = parseN(nField.getText());
                    // Each copy uses every source image, with at least one counted. For example, 3
                    // images and n = 4 give 12, and an item with no images and n = 5 gives 5.
                    images = Math.max(FissionPayloads.imageUrls(mother[0]).size(), 1) * n;
                }
                // This runs off the FX thread through Forms.runIo. Labels are only touched inside
                // Platform.runLater.
                JsonNode q = api.get("/api/v1/quota/check?source=" + source + "&images=" + images + "&links=" + n);
                Platform.runLater(() -> {
                    if (q.path("ok").asBoolean()) {
                        String hint = q.path("hint").asText("");
                        estimate.setText(hint.isBlank() ? "本次占用 " + n + " 条。" : hint);
                    } else {
                        estimate.setText(q.path("message").asText());
                    }
                });
            }, msg -> Platform.runLater(() -> estimate.setText(msg)));
        };
        // The real handler is installed here, once refreshEstimate exists. An edit in the number
        // column updates both the sum hint and the estimate.
        onMultiNChanged.set(() -> {
            refreshMultiSumHint(multiSum, multiRows);
            refreshEstimate.run();
        });
        nField.textProperty().addListener((o, a, b) -> refreshEstimate.run());
        Node addrPick = picker.node();
        Label poolTip = Ui.muted("从「裂变管理 → 爆款地址池 → 我的地址」里随机取一条，维护好就不用每次填。");
        poolTip.setWrapText(true);
        Button goPool = Ui.ghost("去维护重点地址池");
        goPool.setOnAction(e -> _lambda$showFissionWorkbench$463(e));
        VBox poolHint = new VBox(8, poolTip, goPool);
        poolHint.setVisible(false);
        poolHint.setManaged(false);
        var keepCount = new CheckBox(sourceMulti ? "把这次的每件数量保存为本机默认" : "把这个数量保存为本机默认");
        var keepParam = new CheckBox("把地址策略和图片去重保存为本机默认");
        Runnable syncAddr = () -> {
            String st = strategy.getValue();
            boolean pool = "重点地址池随机".equals(st);
            boolean showAddr = !pool;
            addrPick.setVisible(showAddr);
            addrPick.setManaged(showAddr);
            poolHint.setVisible(pool);
            poolHint.setManaged(pool);
            // The pool strategy leaves the picker mode unchanged because the picker is hidden for
            // it.
            if ("直接随机".equals(st)) {
                picker.setMode(AddressPicker.Mode.SCOPED_RANDOM);
            } else if (st != null && st.startsWith("手动指定")) {
                picker.setMode(AddressPicker.Mode.FULL);
            }
        };
        strategy.setOnAction(e -> syncAddr.run());
        syncAddr.run();
        // Saved defaults may change the count, strategy and strength. In single mode the count is
        // then clamped according to proFeatures; in multi mode nField is hidden and unused.
        applyFissionDefaults(nField, strategy, strength);
        if (!sourceMulti) {
            nField.setText(clampDefaultN(nField.getText(), proFeatures));
        }
        // Run again so the address panel matches whatever strategy the defaults selected.
        syncAddr.run();
        Runnable back = () -> {
            if (isCatalogSource(source)) {
                showCatalog();
            } else {
                showOwnShop();
            }
        };
        var toJobs = Ui.primary("查看任务");
        toJobs.setOnAction(e -> _lambda$showFissionWorkbench$467(e));
        var again = Ui.secondary(sourceMulti
                ? (isCatalogSource(source) ? "返回选品库" : "返回我的店铺")
                : "再裂一条");
        again.setOnAction(e -> back.run());
        Button retryFailed = Ui.secondary("重试失败的条");
        keepButtonText(retryFailed);
        retryFailed.setVisible(false);
        retryFailed.setManaged(false);
        Label doneTitle = new Label();
        doneTitle.getStyleClass().add("h2");
        Label doneTip = Ui.muted("请到闲管家草稿箱核对。");
        var failBanner = new Label();
        failBanner.setWrapText(true);
        failBanner.getStyleClass().add("wb-fail-banner");
        failBanner.setVisible(false);
        failBanner.setManaged(false);
        VBox doneBox = new VBox(12, doneTitle, doneTip, failBanner, Ui.toolbar(again, toJobs, retryFailed));
        doneBox.setVisible(false);
        doneBox.setManaged(false);
        VBox summary = new VBox(8);
        Button prev = Ui.ghost("取消");
        Button submit = Ui.primary("提交裂变");
        ArrayList<Long> failedIds = new ArrayList<>();
        retryFailed.setOnAction(e -> _lambda$showFissionWorkbench$472(failedIds, mother, targetShop, err,
                retryFailed, submit, result, strength, fissionProgress, sourceMulti, failedMothers, source, kind, log,
                e));
        Label afterHint = Ui.hint("请到闲管家草稿箱核对。");
        HBox afterActions = new HBox(8, toJobs, again, retryFailed);
        VBox after = new VBox(8, afterHint, afterActions);
        after.setVisible(false);
        after.setManaged(false);
        Forms.runIo(() -> {
            // The list is refilled on each load, so it is cleared first.
            catalogMothers.clear();
            final JsonNode d;
            if ("catalog".equals(source)) {
                for (String r : refs) {
                    catalogMothers.add(api.get("/api/v1/catalog/" + r));
                }
                d = catalogMothers.get(0);
            } else {
                // Shop items cannot be checked without a toolbar shop. The thrown error ends the
                // whole load and its text goes to err.
                if (shopUser.isBlank()) {
                    throw new ApiClient.ApiError(400, "请先在设置里填写密钥并测通，再到顶栏选择店铺。");
                }
                for (String r : refs) {
                    // Refs are parsed as numeric product ids here. If any item is not in the
                    // toolbar shop, the load stops with nothing shown.
                    JsonNode p = goofish.getProduct(Long.parseLong(r));
                    if (!FissionPayloads.belongsToShop(p, shopUser)) {
                        throw new ApiClient.ApiError(400, "商品不属于顶栏店铺（" + shopUser + "）。请换顶栏店铺，或取消不属于该店的勾选。");
                    }
                    catalogMothers.add(p);
                }
                d = catalogMothers.get(0);
                if (!sourceMulti) {
                    // In single shop mode the list is emptied after the first item is taken. In
                    // catalog mode it keeps every loaded item, even when only one was loaded.
                    catalogMothers.clear();
                }
            }
            Platform.runLater(() -> {
                mother[0] = d;
                String title = d.path("title").asText("");
                if (title.isBlank()) {
                    title = firstText(d, "title");
                }
                if (sourceMulti) {
                    multiRows.clear();
                    for (int i = 0; i < catalogMothers.size(); i++) {
                        JsonNode m = catalogMothers.get(i);
                        // The load loop appended items in ref order, so index i of catalogMothers
                        // belongs to refs.get(i).
                        String ref = refs.get(i);
                        String t = m.path("title").asText("");
                        if (t.isBlank()) {
                            t = firstText(m, "title");
                        }
                        multiRows.add(new MultiCopyRow(ref, m, t, firstImageUrl(m), "1"));
                    }
                    refreshMultiSumHint(multiSum, multiRows);
                }
                // Both snake_case and camelCase field names are accepted, with snake_case tried
                // first.
                String cat = d.path("channel_cat_id").asText(d.path("channelCatId").asText(""));
                // Catalog items carry their kind, defaulting to "physical". Shop items have it
                // derived from category id, category names and title.
                kind[0] = "catalog".equals(source) ? d.path("goodsKind").asText("physical")
                        : ProductKindDetector.detect(cat + " " + categoryNames(d), title);
                String motherShop = String.join("、", FissionPayloads.shopUsers(d));
                String target = targetShopUser(targetShop);
                String shopLine = "";
                if (!motherShop.isBlank()) {
                    shopLine += "  母商品店 " + motherShop;
                }
                if (!target.isBlank()) {
                    shopLine += "  裂变到 " + target;
                } else if (!shopUser.isBlank()) {
                    shopLine += "  当前店铺 " + shopUser;
                }
                if (sourceMulti) {
                    head.setText("已选 " + catalogMothers.size() + " 件，请在下表为每件填写裂变数量" + shopLine);
                } else {
                    String idLabel = isCatalogSource(source) ? "选品库ID" : "管家商品ID";
                    String idVal = sourceRef;
                    if (!isCatalogSource(source)) {
                        // A positive product id from the loaded item replaces the raw ref in the
                        // header. Otherwise the ref is shown.
                        long pid = d.path("product_id").asLong(d.path("productId").asLong(0));
                        if (pid > 0) {
                            idVal = String.valueOf(pid);
                        }
                    }
                    head.setText(title + "\n" + idLabel + " " + idVal + " · "
                            + Money.fenToDisplay(d.path("price").asInt(0)) + shopLine);
                }
                String coverUrl = firstImageUrl(d);
                // A cover is shown only in single mode, because the table has its own thumbnails.
                if (!coverUrl.isBlank() && !sourceMulti) {
                    Ui.bindRemoteImage(cover, coverUrl, 96, () -> cover.setImage(null), null);
                }
                if (sourceMulti) {
                    reuse.setSelected(false);
                    reuse.setVisible(false);
                    reuse.setManaged(false);
                } else {
                    syncReuseForTarget(reuse, source, kind[0], d, target);
                }
                // The category block is never shown in multi mode.
                boolean missing = !sourceMulti && d.path("missingCategory").asBoolean();
                catBox.setVisible(missing);
                catBox.setManaged(missing);
                if (missing) {
                    String preferCat = d.path("myChannelCatId").asText(d.path("channelCatId").asText(""));
                    String preferPv = d.path("myChannelPv").asText(d.path("channelPv").asText(""));
                    // The camelCase field wins when it is present and not null, otherwise the
                    // snake_case one is used. Both default to 2.
                    int itemBiz = d.has("itemBizType") && !d.get("itemBizType").isNull()
                            ? d.path("itemBizType").asInt(2) : d.path("item_biz_type").asInt(2);
                    int spBiz = parseSpBiz(d);
                    // A "material" item with no industry value is given 99. Any other item with no
                    // positive value gets the manual-only picker.
                    if ("material".equals(kind[0]) && spBiz <= 0) {
                        spBiz = 99;
                    }
                    if (spBiz <= 0) {
                        catPicker.showManualOnly("商品未填行业，暂时不能选类目。请先在闲管家补上行业。");
                    } else {
                        catPicker.configure(itemBiz, spBiz, preferCat, preferPv);
                    }
                }
                refreshEstimate.run();
            });
        }, err::setText);
        // This rebuilds the header when the target shop changes. Unlike the load step, a blank
        // target adds no "current shop" fallback text.
        Runnable refreshTargetLine = () -> {
            if (mother[0] == null) {
                return;
            }
            JsonNode d = mother[0];
            String target = targetShopUser(targetShop);
            if (sourceMulti) {
                String shopLine = target.isBlank() ? "" : "  裂变到 " + target;
                head.setText("已选 " + catalogMothers.size() + " 件，请在下表为每件填写裂变数量" + shopLine);
                reuse.setSelected(false);
                reuse.setVisible(false);
                reuse.setManaged(false);
                return;
            }
            String title = d.path("title").asText("");
            if (title.isBlank()) {
                title = firstText(d, "title");
            }
            String motherShop = String.join("、", FissionPayloads.shopUsers(d));
            String shopLine = "";
            if (!motherShop.isBlank()) {
                shopLine += "  母商品店 " + motherShop;
            }
            if (!target.isBlank()) {
                shopLine += "  裂变到 " + target;
            }
            String idLabel = isCatalogSource(source) ? "选品库ID" : "管家商品ID";
            String idVal = sourceRef;
            if (!isCatalogSource(source)) {
                long pid = d.path("product_id").asLong(d.path("productId").asLong(0));
                if (pid > 0) {
                    idVal = String.valueOf(pid);
                }
            }
            head.setText(title + "\n" + idLabel + " " + idVal + " · "
                    + Money.fenToDisplay(d.path("price").asInt(0)) + shopLine);
            syncReuseForTarget(reuse, source, kind[0], d, target);
        };
        targetShop.setOnAction(e -> refreshTargetLine.run());
        // Submit receives the lock flag captured when the page opened, together with the live step
        // state.
        submit.setOnAction(e -> _lambda$showFissionWorkbench$487(fissionLocked, err, fissionLockMsg, mother,
                sourceMulti, multiRows, source, catalogMulti, catalogMothers, catPicker, nField, sourceRef, targetShop,
                reuse, strength, strategy, submit, multiTable, result, fissionProgress, log, picker, kind, failedIds,
                failedMothers, after, summary, logPane, doneTitle, failBanner, doneBox, retryFailed, prev, keepCount,
                keepParam, e));
        var backLink = Ui.link(isCatalogSource(source) ? "← 返回选品库" : "← 返回我的店铺", back);
        // 0 is passed when pro features are on, which matches the note saying the count has no
        // cap. Otherwise the cap is 10.
        int countCap = proFeatures ? 0 : 10;
        Label countLabel = workLabel("这次裂几条");
        countLabel.setStyle("-fx-padding: 0;");
        Label countNote = Ui.muted(proFeatures ? "有提效包，数量不封顶" : "没买提效包，单次最多 10 条");
        HBox countRow = new HBox(10, countLabel, stepper(nField, () -> {
        }, countCap), countNote);
        countRow.setAlignment(Pos.CENTER_LEFT);
        VBox motherText = new VBox(10, head, countRow, estimate, keepCount);
        motherText.setFillWidth(true);
        HBox.setHgrow(motherText, Priority.ALWAYS);
        // A JavaFX node can have only one parent. In multi mode, adding estimate and keepCount
        // here moves them out of motherText and under the table.
        Node motherBlock = sourceMulti ? new VBox(8, workLabel("每一件分别裂几条（默认 1）"),
                multiTable, multiSum, estimate, keepCount) : new HBox(16, cover, motherText);
        var motherCard = new VBox(10, motherBlock);
        Node targetBody = proFeatures ? new VBox(8, targetShop, targetHint) : targetHint;
        var targetCard = new VBox(8, workLabel("裂变到哪家店"), targetBody);
        Pane addrCards = optionCards(new String[][]{
                {"直接随机", "直接随机", "省份必填、城市可选，系统随机生成"},
                {"重点地址池随机", "重点地址池随机", "从你维护的重点地址里随机取"},
                {"手动指定到区县", "手动指定到区县", "自己选省市县，其他信息随机"}},
                strategy.getValue(), value -> {
                    strategy.setValue(value);
                    syncAddr.run();
                }, true);
        var addrCard = new VBox(8, workLabel("收货地址怎么定"), addrCards, addrPick, poolHint, reuse);
        Pane dedupCards = optionCards(new String[][]{
                {"轻改（更像原图）", "轻改", "更像原图，重复风险高一点"},
                {"适中（推荐）", "适中（推荐）", "改动和原图比较均衡"},
                {"重改（变化更大）", "重改", "变化更大，重复风险最低"}}, strength.getValue(),
                strength::setValue, true);
        var dedupCard = new VBox(8, workLabel("图片怎么去重"), dedupCards);
        for (var block : List.of(motherCard, targetCard, addrCard, dedupCard)) {
            block.getStyleClass().add("wb-block");
        }
        Label sumSrc = new Label("—");
        Label sumN = new Label("—");
        Label sumAddr = new Label("—");
        Label sumDedup = new Label("—");
        Label sumShop = new Label("—");
        Label draftNote = Ui.muted("提交后是闲管家草稿，不会直接上架。请在闲管家草稿箱核对后再发。");
        draftNote.setWrapText(true);
        summary.getChildren().setAll(
                confirmLine("源商品", sumSrc),
                confirmLine("生成数量", sumN),
                confirmLine("地址策略", sumAddr),
                confirmLine("图片去重", sumDedup),
                confirmLine("目标店铺", sumShop),
                draftNote);
        VBox stepOne = new VBox(12, motherCard);
        VBox stepTwo = new VBox(18, addrCard, dedupCard, targetCard, catBox, keepParam);
        VBox stepThree = new VBox(12,
                workLabel("核对一下"), summary, fissionProgress.node(), result, after, logPane, err, doneBox);
        stepOne.getStyleClass().add("wbody");
        stepTwo.getStyleClass().add("wbody");
        stepThree.getStyleClass().add("wbody");
        stepTwo.setVisible(false);
        stepTwo.setManaged(false);
        stepThree.setVisible(false);
        stepThree.setManaged(false);
        HBox stepMark1 = workStep("1", "源商品", true);
        HBox stepMark2 = workStep("2", "参数", false);
        HBox stepMark3 = workStep("3", "确认", false);
        HBox steps = new HBox(10, stepMark1, workLine(), stepMark2, workLine(), stepMark3);
        steps.getStyleClass().add("wsteps");
        steps.setAlignment(Pos.CENTER_LEFT);
        // The step counter runs from 1 to 3. "Previous" on step 1 leaves the page instead of going
        // to step 0.
        int[] step = {1};
        var next = Ui.primary("下一步");
        Runnable paintStep = () -> {
            boolean one = step[0] == 1;
            boolean two = step[0] == 2;
            boolean three = step[0] == 3;
            stepOne.setVisible(one);
            stepOne.setManaged(one);
            stepTwo.setVisible(two);
            stepTwo.setManaged(two);
            stepThree.setVisible(three);
            stepThree.setManaged(three);
            // The first mark counts as reached on every step. The third is only ever marked as
            // current.
            markWorkStep(stepMark1, one || step[0] > 1, one);
            markWorkStep(stepMark2, step[0] > 2, two);
            markWorkStep(stepMark3, false, three);
            prev.setText(one ? "取消" : "上一步");
            next.setVisible(!three);
            next.setManaged(!three);
            submit.setVisible(three);
            submit.setManaged(three);
            if (two) {
                // This is deferred so that step two is visible and styled before its option hosts
                // are measured and snapped.
                Platform.runLater(() -> {
                    stepTwo.applyCss();
                    snapWoptHostsUnder(stepTwo);
                    stepTwo.requestLayout();
                });
            }
        };
        prev.setOnAction(e -> {
            if (step[0] == 1) {
                back.run();
                return;
            }
            step[0]--;
            paintStep.run();
        });
        next.setOnAction(e -> _lambda$showFissionWorkbench$493(step, targetShop, sourceMulti, catalogMothers,
                mother, sumSrc, sumN, nField, sumAddr, strategy, sumDedup, strength, sumShop, paintStep, e));
        var footGap = new Region();
        HBox.setHgrow(footGap, Priority.ALWAYS);
        var foot = new HBox(10, prev, footGap, submit, next);
        foot.getStyleClass().add("wfoot");
        foot.setAlignment(Pos.CENTER_LEFT);
        // Submit stays hidden until paintStep shows step 3, because paintStep has not run yet at
        // this point.
        submit.setVisible(false);
        submit.setManaged(false);
        var wbMeta = Ui.pageMeta(sourceMulti ? "已选商品，每件单独填数量。产出的是闲管家草稿，不会直接上架"
                : "单件裂变。产出的是闲管家草稿，不会直接上架");
        var page = Ui.pageNodes(new VBox(4, backLink, Ui.pageHead("裂变工作台", wbMeta)),
                Ui.sheet(steps, stepOne, stepTwo, stepThree, foot));
        open(isCatalogSource(source) ? "catalog" : "shop", Ui.scroll(page));
        // The lock is applied after the page opens. When the server sends no message, a default
        // text is shown.
        if (fissionLocked) {
            err.setText(fissionLockMsg.isBlank() ? "裂变已锁定，暂时不能提交。" : fissionLockMsg);
            submit.setDisable(true);
        }
    }
}
