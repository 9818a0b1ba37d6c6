package com.fenbelix.client;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fenbelix.client.fission.FissionEngine;
import com.fenbelix.client.image.CdnImages;
import com.fenbelix.client.image.ImageFissionProcessor;
import com.fenbelix.client.image.ImageReadGrant;
import com.fenbelix.common.ProductKindDetector;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import javafx.application.Application;
import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import javax.swing.JOptionPane;
import javax.swing.UIManager;

public class XianyuAssistantApp extends Application {

    private static ServerSocket instanceLock;

    private final ApiClient api = new ApiClient();

    private final ImageReadGrant imageReads = new ImageReadGrant(api, this::visibleShops);

    private final TokenStore tokens = new TokenStore();

    private final LocalSettingsStore local = new LocalSettingsStore();

    private final ForbiddenDictCache forbiddenDict = new ForbiddenDictCache(local, api);

    private final GoofishClient goofish = new GoofishClient(local);

    private final FissionOrderPull fissionOrderPull = new FissionOrderPull(local, api, goofish);


    private Runnable jobsPageReload;

    private Node buildJobsPage(JsonNode preloadedJobs, boolean autoload) {
        TextArea err = Ui.err();
        TableView<JobRow> table = Ui.table();
        table.getStyleClass().add("fission-table");
        table.setColumnResizePolicy(TableView.UNCONSTRAINED_RESIZE_POLICY);
        Label empty = new Label("加载中…");
        table.setPlaceholder(empty);
        table.getColumns().add(Ui.indexCol());
        col(table, "时间", JobRow::when, 108);
        col(table, "来源", JobRow::source, 80);
        TableColumn<JobRow, Void> jobStatusCol = Ui.tagCol("状态", JobRow::jobStatus, JobRow::jobTagClass);
        jobStatusCol.setPrefWidth(90.0);
        table.getColumns().add(jobStatusCol);
        col(table, "条目", JobRow::entries, 88);
        TableColumn<JobRow, JobRow> titleCol = new TableColumn<>("标题");
        Ui.colLeft(titleCol);
        titleCol.setMinWidth(140.0);
        titleCol.setPrefWidth(200.0);
        titleCol.setCellValueFactory(cd -> _lambda$buildJobsPage$545(cd));
        titleCol.setCellFactory(c -> _lambda$buildJobsPage$546(c));
        table.getColumns().add(titleCol);
        TableColumn<JobRow, String> motherCol = Ui.wrapCol("母商品", JobRow::mother, 90);
        motherCol.setMinWidth(72.0);
        table.getColumns().add(motherCol);
        TableColumn<JobRow, String> shopCol = Ui.wrapCol("店铺", JobRow::shop, 100);
        shopCol.setMinWidth(72.0);
        table.getColumns().add(shopCol);
        TableColumn<JobRow, String> addrCol = Ui.wrapCol("地址", JobRow::address, 110);
        addrCol.setMinWidth(80.0);
        table.getColumns().add(addrCol);
        TableColumn<JobRow, String> xianCol = Ui.wrapCol("闲管家编号", JobRow::xianId, 120, Pos.CENTER_RIGHT);
        xianCol.setMinWidth(90.0);
        table.getColumns().add(xianCol);
        Ui.hideWhenNarrow(motherCol, 1, table);
        Ui.hideWhenNarrow(shopCol, 2, table);
        Ui.hideWhenNarrow(addrCol, 3, table);
        Forms.WorkProgress progress = new Forms.WorkProgress();
        boolean[] loadedOnce = {false};
        List<JobRow> allJobs = new ArrayList<>();
        // Held in an array so the empty-state "刷新" button, built inside applyJobs before load
        // exists, calls whatever load is stored here later.
        Runnable[] jobsReload = {() -> {}};
        ComboBox<String> jobStatus = new ComboBox<>();
        jobStatus.getItems().addAll("状态：全部", "进行中", "已完成", "失败");
        jobStatus.getSelectionModel().selectFirst();
        Runnable showJobs = () -> {
            String pick = jobStatus.getValue() == null ? "状态：全部" : jobStatus.getValue();
            // Strips the "状态：" prefix so that the first entry becomes "全部" and matches the check
            // below.
            String word = pick.startsWith("状态：") ? pick.substring("状态：".length()) : pick;
            ObservableList<JobRow> shown = FXCollections.observableArrayList();
            for (JobRow row : allJobs) {
                // "全部" keeps every row. Any other word keeps a row only if jobStatus or status
                // contains it, so a row with both null is hidden by every specific filter.
                if (!"全部".equals(word) && (row.jobStatus() == null || !row.jobStatus().contains(word))
                        && (row.status() == null || !row.status().contains(word))) {
                    continue;
                }
                shown.add(row);
            }
            table.setItems(shown);
        };
        Consumer<JsonNode> applyJobs = data -> {
            if (data == null) return;
            allJobs.clear();
            JsonNode jobs = data.path("jobs");
            if (jobs.isArray()) {
                jobs.forEach(job -> {
                    JsonNode its = job.path("items");
                    String entries = Labels.jobEntries(its);
                    if (its.isArray()) {
                        // One row per item, and all rows of a job share one entries label. A job
                        // without an items array adds no rows.
                        its.forEach(it -> allJobs.add(JobRow.from(job, it, entries)));
                    }
                });
            }
            String shopHint = local.get("seller_shop");
            // Once set, later loads no longer show "加载中…" or the load-failure text, so a refresh
            // keeps the current rows and placeholder.
            loadedOnce[0] = true;
            err.setText("");
            showJobs.run();
            // With no toolbar shop, the gate message wins over any result-based placeholder.
            if (shopHint != null && !shopHint.isBlank()) {
                if (allJobs.isEmpty()) {
                    table.setPlaceholder(listEmptyState("这家店还没有裂变任务",
                            "换一家店看看，或者裂变完成后再回来刷新。",
                            "刷新", () -> jobsReload[0].run()));
                } else if (table.getItems().isEmpty()) {
                    empty.setText("没有符合筛选的任务。");
                    table.setPlaceholder(empty);
                } else {
                    empty.setText("当前店铺还没有裂变任务。换店或裂变后点刷新。");
                    table.setPlaceholder(empty);
                }
            } else {
                empty.setText(selectedShopGateMessage());
                table.setPlaceholder(empty);
            }
        };
        // Preloaded data counts as the first load, so the autoload check below skips a second
        // fetch.
        if (preloadedJobs != null && hasSelectedShop()) {
            applyJobs.accept(preloadedJobs);
        }
        Runnable load = () -> {
            if (!hasSelectedShop()) {
                table.getItems().clear();
                empty.setText(selectedShopGateMessage());
                loadedOnce[0] = true;
                return;
            }
            if (!loadedOnce[0]) {
                empty.setText("加载中…");
            }
            // The request runs off the FX thread. Table and label updates go back through
            // Platform.runLater.
            Forms.runIo(() -> {
                JsonNode data = api.get(jobsListUrl());
                Platform.runLater(() -> applyJobs.accept(data));
            }, msg -> Platform.runLater(() -> {
                if (!loadedOnce[0]) {
                    empty.setText("加载失败，请点刷新重试。");
                }
                err.setText(msg);
            }));
        };
        jobsReload[0] = load;
        jobsPageReload = load;
        table.getColumns().add(Ui.actionsCol("操作", 220.0, new Ui.RowAction[]{
                Ui.RowAction.link("详情", JobRow::canOpenChild, row -> openFissionChild(row.xianId())),
                Ui.RowAction.link("母商品", JobRow::canOpenMother,
                        row -> openFissionMother(row.sourceRaw(), row.sourceRef())),
                Ui.RowAction.link("打开", JobRow::canOpen, this::openJobItem),
                Ui.RowAction.ghost("重试", JobRow::canRetry, row -> retryJobItem(row, progress, err, load))}));
        // 标题列占满其余列（含可隐藏列）之外的宽度
        Runnable fitJobTitle = () -> {
            // Hidden columns drop out of the reserved width, so the title column takes their
            // space. With every column shown, reserved is 414+100+90+110+120+220+28 = 1082, so a
            // 1200-wide table gives 118, which is raised to the 140 minimum.
            double reserved = 414 + (table.getColumns().contains(shopCol) ? 100 : 0)
                    + (table.getColumns().contains(motherCol) ? 90 : 0)
                    + (table.getColumns().contains(addrCol) ? 110 : 0) + 120 + 220 + 28;
            titleCol.setPrefWidth(Math.max(140.0, table.getWidth() - reserved));
        };
        table.widthProperty().addListener((obs, oldW, newW) -> _lambda$buildJobsPage$562(fitJobTitle, obs, oldW, newW));
        // Adding or removing a column changes the reserved width, so the title width is
        // recomputed.
        table.getColumns().addListener((InvalidationListener) c -> fitJobTitle.run());
        Button refresh = Ui.secondary("刷新");
        keepButtonText(refresh);
        refresh.setOnAction(e -> _lambda$buildJobsPage$564(err, load, e));
        jobStatus.setOnAction(e -> _lambda$buildJobsPage$565(showJobs, allJobs, table, empty, e));
        HBox jobTools = Ui.toolbar(jobStatus);
        VBox page = new VBox(0.0, jobTools, progress.node(), table, err);
        page.getStyleClass().add("list-pane");
        VBox.setVgrow(table, Priority.ALWAYS);
        // Lets the page header trigger this page's refresh button.
        page.getProperties().put("headRefresh", (Runnable) refresh::fire);
        if (!loadedOnce[0]) {
            if (autoload) {
                load.run();
            } else {
                // Nothing is fetched yet; the stored load is left under this key for whoever shows
                // the page.
                page.getProperties().put("fissionLazyLoad", load);
            }
        }
        return page;
    }

    private static <S> TableColumn<S, String> col(TableView<S> table, String name,
                                                  Function<S, String> getter, int width) {
        TableColumn<S, String> c = new TableColumn<>(name);
        c.setPrefWidth(width);
        // Columns wider than 80 may still shrink to 80; narrower ones keep their own width as
        // minimum.
        c.setMinWidth(Math.min(width, 80));
        c.setCellValueFactory(d -> _lambda$col$566(getter, d));
        alignPlainCol(c, name);
        table.getColumns().add(c);
        return c;
    }

    /** 明细列默认左缘对齐；价格、库存、编号类列靠右；状态类小列和数字条目列居中。 */
    private static void alignPlainCol(TableColumn<?, ?> c, String name) {
        if (c == null) return;
        String n = name == null ? "" : name.trim();
        // Exact names are checked before the substring tests, so "状态" and "条目" stay centered.
        if (n.isEmpty() || "状态".equals(n) || "条目".equals(n) || "张数".equals(n)
                || "操作".equals(n) || "序号".equals(n) || "图".equals(n)) {
            Ui.colCenter(c);
            return;
        }
        if (n.contains("价格") || n.contains("库存") || n.contains("编号") || n.contains("ID") || n.contains("Id")) {
            Ui.colRight(c);
            if (n.contains("价格") && !c.getStyleClass().contains("col-price")) {
                c.getStyleClass().add("col-price");
            }
            return;
        }
        Ui.colLeft(c);
    }

    private void openJobItem(JobRow row) {
        String url = Labels.goofishItemUrl(row.xianId());
        if (!url.isBlank()) getHostServices().showDocument(url);
    }

    private void retryJobItem(JobRow row, Forms.WorkProgress progress, javafx.scene.control.TextArea err, Runnable reload) {
        // A row without a shop writes to the toolbar shop. If that is also blank, nothing is sent.
        String shop = row.shopUsername() == null ? "" : row.shopUsername().trim();
        if (shop.isBlank()) {
            shop = selectedShopOrEmpty();
            if (shop.isBlank()) {
                err.setText("请先在顶栏选择店铺。该条未记店铺，重试将写到顶栏当前店。");
                return;
            }
        }
        String writeShop = shop;
        progress.start("正在重试（写到 " + writeShop + "）…");
        Forms.runIo(() -> {
            JsonNode mother = loadFissionMother(row.sourceRaw(), row.sourceRef());
            StringBuilder out = new StringBuilder();
            // Retries this single item. An empty result means it succeeded.
            List<Long> still = executeFissionRetry(List.of(row.itemId()), mother, writeShop, row.goodsKind(),
                    ImageFissionProcessor.ProcessOptions.defaults(), progress, out);
            progress.finish(still.isEmpty() ? "已重试" : "仍然失败");
            Platform.runLater(() -> {
                err.setText(out.toString().trim());
                reload.run();
            });
        }, msg -> {
            progress.finish(msg);
            err.setText(msg);
        });
    }

    private JsonNode loadFissionMother(String source, String sourceRef) {
        if ("catalog".equals(source)) return api.get("/api/v1/catalog/" + sourceRef);
        // Non-catalog sources need a numeric ref. Long.parseLong throws NumberFormatException on
        // anything else.
        if (sourceRef == null || sourceRef.isBlank()) throw new ApiClient.ApiError(400, "缺少母商品。");
        return goofish.getProduct(Long.parseLong(sourceRef));
    }

    private List<Long> executeFissionRetry(List<Long> itemIds, JsonNode mother, String shop, String goodsKind,
                                           ImageFissionProcessor.ProcessOptions opt, Forms.WorkProgress progress,
                                           StringBuilder out) {
        ObjectNode body = api.obj();
        ArrayNode ids = body.putArray("itemIds");
        // The toolbar shop is sent separately from the target shop, so the two can differ.
        itemIds.forEach(ids::add);
        if (shop != null && !shop.isBlank()) body.put("shopUsername", shop);
        String toolbarShop = local.get("seller_shop");
        if (toolbarShop != null && !toolbarShop.isBlank()) body.put("currentShopUsername", toolbarShop.trim());
        JsonNode data = api.post("/api/v1/fission/retry", body);
        JsonNode items = data.path("items");
        FissionEngine engine = new FissionEngine(api, goofish);
        List<Long> stillFailed = new ArrayList<>();
        int total = items.size();
        int idx = 0;
        for (JsonNode item : items) {
            idx++;
            int cur = idx;
            // The first argument counts items already finished: on item 3 of 5 it is 2.
            progress.set(cur - 1, total, "重试第 " + cur + "/" + total + " 条");
            // A non-blank goodsKind argument overrides each item's own kind.
            String kind = (goodsKind == null || goodsKind.isBlank()) ? item.path("goodsKind").asText() : goodsKind;
            FissionEngine.CopyResult copy = engine.runOne(item, mother, shop, kind, opt,
                    phase -> progress.set(cur - 1, total, "重试第 " + cur + "/" + total + " 条 · " + fissionPhaseLabel(phase)));
            out.append(copy.ok() ? "成功 " : "失败 ").append(copy.message()).append('\n');
            // A missing itemId reads as 0 through asLong.
            if (!copy.ok()) stillFailed.add(item.path("itemId").asLong());
        }
        return stillFailed;
    }

    /** 裂变弹层用的默认值：优先裂变面板自己的设置，其次兼容旧本地草稿。 */
    private FissionDefaults.Values loadFissionDefaults() {
        String raw = local.get("fission_defaults");
        if (raw != null && !raw.isBlank()) {
            return FissionDefaults.parse(raw);
        }
        String draft = local.get("fission_draft");
        if (draft != null && !draft.isBlank()) {
            try {
                JsonNode d = new ObjectMapper().readTree(draft);
                // The draft has no strength, so it always gets "适中（推荐）". A missing n becomes "1"
                // and a missing strategy becomes "直接随机".
                return new FissionDefaults.Values(
                        d.path("n").asText("1"),
                        FissionDefaults.mapStrategy(d.path("strategy").asText("直接随机")),
                        "适中（推荐）");
            } catch (Exception ignored) {
            }
        }
        return FissionDefaults.factoryDefault();
    }

    private void saveFissionDefaults(FissionDefaults.Values values) {
        local.put("fission_defaults", FissionDefaults.encode(values));
    }

    /** 非 boost 账号裂变张数不超过 10。 */
    private static String clampDefaultN(String raw, boolean hasBoost) {
        String n = FissionDefaults.sanitizeN(raw);
        if (hasBoost) return n;
        try {
            int v = Integer.parseInt(n);
            if (v <= 10) return n;
            return String.valueOf(10);
        } catch (NumberFormatException ex) {
            return "1";
        }
    }

    private void applyFissionDefaults(javafx.scene.control.TextField nField,
                                      javafx.scene.control.ComboBox<String> strategy,
                                      javafx.scene.control.ComboBox<String> strength) {
        FissionDefaults.Values v = loadFissionDefaults();
        // A disabled count field keeps its current text.
        if (nField != null && !nField.isDisable()) nField.setText(v.n());
        if (strategy != null) {
            String st = FissionDefaults.mapStrategy(v.strategy());
            // Falls back to the raw strategy when mapping yields nothing. A value not in the
            // combo's list is ignored.
            if (st == null || st.isBlank()) st = v.strategy();
            if (strategy.getItems().contains(st)) strategy.setValue(st);
        }
        if (strength != null) strength.setValue(v.strengthLabel());
    }

    private static String fissionMotherKind(String source, JsonNode mother, String fallback) {
        // Catalog mothers carry their own goodsKind. Other mothers are classified from category
        // id, category names and title.
        if (mother == null) return fallback;
        if ("catalog".equals(source)) {
            String k = mother.path("goodsKind").asText("");
            return k.isBlank() ? fallback : k;
        }
        String title = mother.path("title").asText("");
        if (title.isBlank()) title = firstText(mother, "title");
        String cat = mother.path("channel_cat_id").asText(mother.path("channelCatId").asText(""));
        return ProductKindDetector.detect(cat + " " + categoryNames(mother), title);
    }


    private void onLoggedIn(JsonNode data) {
        String token = data.path("token").asText();
        // The token is set on the client before the read grant is cleared and reinstalled, and
        // before the periodic pull starts.
        api.setToken(token);
        tokens.save(token);
        imageReads.clear();
        CdnImages.setReadGrant(imageReads);
        fissionOrderPull.startPeriodic();
        Forms.runIo(() -> {
            // Each sync is guarded on its own, so a failed dictionary sync does not stop the order
            // sync.
            try {
                forbiddenDict.syncIfNeeded();
            } catch (Exception ignored) {
            }
            try {
                fissionOrderPull.syncIfNeeded();
            } catch (Exception ignored) {
            }
        }, msg -> {
        });
        Platform.runLater(this::showAfterLogin);
    }

    /** 占用本机回环端口作单实例锁。 */
    static boolean tryAcquireInstanceLock() {
        try {
            // Binding port 18901 on loopback with backlog 1 fails while another process holds it.
            // Any IOException is treated as "already running". The socket stays open in the static
            // field to hold the lock.
            instanceLock = new ServerSocket(
                    18901,
                    1,
                    InetAddress.getLoopbackAddress());
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    static void releaseInstanceLock() {
        // The field is cleared first, so repeated calls close nothing twice.
        ServerSocket socket = instanceLock;
        instanceLock = null;
        if (socket != null && !socket.isClosed()) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    private static void showAlreadyRunningAndExit() {
        try {
            // Uses the system look and feel for the dialog. If that fails, the default look is
            // used.
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (Exception ignored) {
        }
        JOptionPane.showMessageDialog(
                null,
                "程序已在运行",
                "闲高手工作台",
                JOptionPane.INFORMATION_MESSAGE);
        // Exits before any window of this instance is shown.
        System.exit(0);
    }

    private static <S> ObservableValue<String> _lambda$col$566(Function<S, String> getter,
                                                               TableColumn.CellDataFeatures<S, String> cd) {
        return new ReadOnlyStringWrapper(getter.apply(cd.getValue()));
    }

    private static void _lambda$buildJobsPage$565(Runnable showJobs, List<JobRow> allJobs, TableView<JobRow> table,
                                                  Label empty, ActionEvent e) {
        showJobs.run();
        // When no jobs are loaded, the placeholder is left as the empty-state or gate message.
        if (!allJobs.isEmpty() && table.getItems().isEmpty()) {
            empty.setText("没有符合筛选的任务。");
            table.setPlaceholder(empty);
        } else if (!allJobs.isEmpty()) {
            empty.setText("当前店铺还没有裂变任务。换店或裂变后点刷新。");
            table.setPlaceholder(empty);
        }
    }

    private static void _lambda$buildJobsPage$564(TextArea err, Runnable load, ActionEvent e) {
        // Clears the previous error before reloading, so a stale message does not stay if the
        // reload succeeds.
        err.setText("");
        load.run();
    }

    private static void _lambda$buildJobsPage$562(Runnable fitJobTitle, ObservableValue<? extends Number> obs,
                                                  Number oldW, Number newW) {
        fitJobTitle.run();
    }

}
