package com.fenbelix.client;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fenbelix.client.fission.FissionPayloads;
import com.fenbelix.client.image.ImageFissionProcessor;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.IntConsumer;
import java.util.function.IntSupplier;
import javafx.application.Application;
import javafx.application.Platform;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.image.ImageView;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

public class XianyuAssistantApp extends Application {

    private final ApiClient api = new ApiClient();
    private final GoofishClient goofish = new GoofishClient(local);
    private final ShopProductShelf shopShelf = new ShopProductShelf();
    /**
     * Volatile, so a change made on one thread is seen by handlers and background tasks on others.
     */
    private volatile boolean proFeatures;

    record DetailLogRow(String when, String action, String result, String sortAt) {
        static DetailLogRow of(String isoAt, String action, String result) {
            // A null or blank timestamp is replaced with the current instant. sortAt keeps the raw
            // ISO string next to the formatted display time.
            String at = isoAt != null && !isoAt.isBlank() ? isoAt : java.time.Instant.now().toString();
            return new DetailLogRow(Labels.formatTime(at), action, result, at);
        }
    }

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
        /** 店铺 - 裂变多选 */
        SimpleBooleanProperty chosen) {

        /** 商品类型标签配色。 */
        String kindTagClass() {
            return Labels.shopKindTagClass(kind);
        }
    }

    /** 多批次裂变预览行，N 可逐条编辑。 */
    static final class MultiCopyRow {
        private final String sourceRef;
        private final JsonNode mother;
        private final String title;
        private final String coverUrl;
        private final javafx.beans.property.StringProperty nText;

        /**
         * Null title and cover become empty. A blank count becomes "1", and any other count is
         * trimmed. The count stays text and is not checked as a number here.
         */
        MultiCopyRow(String sourceRef, JsonNode mother, String title, String coverUrl, String n) {
            this.sourceRef = sourceRef;
            this.mother = mother;
            this.title = title == null ? "" : title;
            this.coverUrl = coverUrl == null ? "" : coverUrl;
            this.nText = new javafx.beans.property.SimpleStringProperty(
                    n == null || n.isBlank() ? "1" : n.trim());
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

        javafx.beans.property.StringProperty nText() {
            return nText;
        }
    }

    /** 商品详情操作日志的后台单线程。 */
    private static final java.util.concurrent.ExecutorService DETAIL_OP_LOG_IO =
            java.util.concurrent.Executors.newSingleThreadExecutor(r -> {
                Thread t = new Thread(r, "detail-op-log");
                t.setDaemon(true);
                return t;
            });
    /** 已导入选品库的店铺商品 ID。 */
    private final java.util.Set<Long> shopCatalogImported = java.util.concurrent.ConcurrentHashMap.newKeySet();

    /**
     * Does nothing unless there are failed IDs and a mother is loaded. The target shop is resolved
     * before any button is disabled, so a resolution error leaves the form usable and only shows
     * the message.
     */
    private void retryFailedFissions(ArrayList failedIds, JsonNode[] mother, ComboBox targetShop, TextArea err, Button retryFailed, Button submit, TextArea result, ComboBox strength, Forms.WorkProgress fissionProgress, boolean sourceMulti, Map failedMothers, String source, String[] kind, TextArea log, ActionEvent e) {
        if (!failedIds.isEmpty() && mother[0] != null) {
            String shopNow;
            try {
                shopNow = this.resolveFissionTargetShop(targetShop, this.proFeatures);
            } catch (ApiClient.ApiError ex) {
                err.setText(ex.getMessage());
                return;
            }

            retryFailed.setDisable(true);
            submit.setDisable(true);
            result.setText("");
            ImageFissionProcessor.ProcessOptions retryOpt = FissionDefaults.processOptions((String)strength.getValue());
            // Snapshot of the failed IDs. The background loop iterates this copy while failedIds
            // itself is cleared and refilled on the FX thread when the retry ends.
            List<Long> ids = new ArrayList(failedIds);
            fissionProgress.start("正在重试失败的条…");
            Forms.runIo(() -> {
                StringBuilder out = new StringBuilder();
                List<Long> still;
                // In multi-source mode each failed ID is retried on its own, with its own mother
                // and its kind worked out again from that mother. Otherwise all IDs go in one call
                // with the shared mother and kind.
                if (sourceMulti) {
                    still = new ArrayList();

                    for(Long id : ids) {
                        // Falls back to the shared mother when no mother was recorded for this
                        // failed ID.
                        JsonNode m = (JsonNode)failedMothers.getOrDefault(id, mother[0]);
                        String retryKind = fissionMotherKind(source, m, kind[0]);
                        still.addAll(this.executeFissionRetry(List.of(id), m, shopNow, retryKind, retryOpt, fissionProgress, out));
                    }
                } else {
                    still = this.executeFissionRetry(ids, mother[0], shopNow, kind[0], retryOpt, fissionProgress, out);
                }

                fissionProgress.finish(still.isEmpty() ? "失败条已重试完成" : "仍有失败，可再试");
                Platform.runLater(() -> {
                    // Only IDs that failed again are kept, so the next retry covers just those.
                    failedIds.clear();
                    failedIds.addAll(still);
                    log.appendText(out.toString());
                    Ui.status(result, out.toString().trim(), !still.isEmpty());
                    // Visible and managed are set together so the hidden button also takes no
                    // layout space.
                    retryFailed.setVisible(!still.isEmpty());
                    retryFailed.setManaged(!still.isEmpty());
                    retryFailed.setDisable(false);
                    submit.setDisable(false);
                });
            }, (msg) -> {
                fissionProgress.finish(msg);
                retryFailed.setDisable(false);
                submit.setDisable(false);
                err.setText(msg);
            });
        }
    }

    private static void goBack(Runnable back, ActionEvent e) {
        back.run();
    }

    private void openJobsHub(ActionEvent e) {
        this.showFissionHub("jobs");
    }

    private static void runSyncAddress(Runnable syncAddr, ActionEvent e) {
        syncAddr.run();
    }

    private void openAddressesHub(ActionEvent e) {
        this.showFissionHub("addresses");
    }

    private static void refreshEstimateOnChange(Runnable refreshEstimate, ObservableValue o, String a, String b) {
        refreshEstimate.run();
    }

    private TableCell multiNCellFactory(AtomicReference onMultiNChanged, TableColumn col) {
        return new TableCell<MultiCopyRow, String>() {
            private final TextField tf = new TextField();
            private MultiCopyRow bound;

            {
                this.setAlignment(Pos.CENTER);
                this.tf.setPrefColumnCount(3);
                this.tf.setPromptText("条数");
                this.tf.setOnAction((ev) -> this.onEnter((ActionEvent)ev));
                this.tf.focusedProperty().addListener((obs, was, now) -> this.onFocusChanged(obs, (Boolean)was, (Boolean)now));
            }

            // Does nothing when the cell has no row. A blank entry is reset to "1" both in the
            // field and in the row. The row property is written only on a real change, but the
            // change callback always runs.
            private void commitN() {
                if (this.bound != null) {
                    String raw = this.tf.getText() == null ? "" : this.tf.getText().trim();
                    if (raw.isBlank()) {
                        raw = "1";
                        this.tf.setText(raw);
                    }

                    if (!raw.equals((String)this.bound.nText().get())) {
                        this.bound.nText().set(raw);
                    }

                    ((Runnable)onMultiNChanged.get()).run();
                }
            }

            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                // Cells are recycled, so the row is looked up by index with a bounds check each
                // time. Empty cells drop their row, so a late focus loss cannot write into a row
                // the cell no longer shows.
                if (!empty && this.getIndex() >= 0 && this.getIndex() < this.getTableView().getItems().size()) {
                    this.bound = (MultiCopyRow)this.getTableView().getItems().get(this.getIndex());
                    this.tf.setText((String)this.bound.nText().get());
                    this.setGraphic(XianyuAssistantApp.stepper(this.tf, this::commitN));
                } else {
                    this.bound = null;
                    this.setGraphic((javafx.scene.Node)null);
                }
            }

            private void onFocusChanged(ObservableValue obs, Boolean was, Boolean now) {
                // Losing focus commits as well as Enter. Enter followed by a focus change commits
                // twice, and the second commit only reruns the callback.
                if (!now) {
                    this.commitN();
                }
            }

            private void onEnter(ActionEvent ev) {
                this.commitN();
            }

        };
    }

    private static ObservableValue multiNCellValue(TableColumn.CellDataFeatures c) {
        return ((MultiCopyRow)c.getValue()).nText();
    }

    private static void onThumbClicked(List thumbCells, StackPane cell, ImageView hero, List urls, int idx, BooleanSupplier stillWanted, MouseEvent e) {
        // Clears the highlight from every thumbnail before marking the clicked one, so only one is
        // on at a time.
        for (StackPane c : (List<StackPane>) thumbCells) {
            c.getStyleClass().remove("on");
        }

        cell.getStyleClass().add("on");
        Ui.bindRemoteImage(hero, (String)urls.get(idx), 400, () -> hero.setImage(null), null, stillWanted);
    }

    private static void copyContact(String payload, TextArea err, ActionEvent e) {
        // A blank payload is ignored and no status is shown.
        if (!payload.isBlank()) {
            ClipboardContent cc = new ClipboardContent();
            cc.putString(payload);
            Clipboard.getSystemClipboard().setContent(cc);
            Ui.status(err, "已复制。", false);
        }
    }

    private void importCatalogClicked(JsonNode[] detail, boolean[] alreadyImported, List[] galleryUrls, TextArea err, Button importCatalog, ProgressIndicator importSpin, String[] kindRef, long id, String from, BooleanSupplier onThisDetail, List[] relatedCatalogIds, Runnable markImportAlready, Runnable loadRecords, ActionEvent e) {
        // Runs only once the detail is loaded and not yet imported. At least one image is
        // required, taken from the detail payload or from the gallery.
        if (detail[0] != null && !alreadyImported[0]) {
            if (FissionPayloads.galleryUrls(detail[0]).isEmpty() && galleryUrls[0].isEmpty()) {
                err.setText("商品没有图片，无法导入选品库。");
            } else {
                err.setText("");
                importCatalog.setDisable(true);
                importCatalog.setGraphic(importSpin);
                importCatalog.setText("导入中…");
                Forms.runIo(() -> {
                    try {
                        ObjectNode payload = FissionPayloads.catalogImportBody(detail[0], kindRef[0], Long.valueOf(id));
                        JsonNode out = this.api.post("/api/v1/catalog/import-from-shop", payload, java.time.Duration.ofSeconds(180L));
                        boolean listed = out.path("listed").asBoolean(false);
                        String serverMsg = out.path("message").asText("");
                        String tip = catalogImportSuccessTip(listed, serverMsg);
                        // A missing or non-positive "id" falls back to "catalogId". If both are
                        // absent the value stays 0, and no related catalog ID is added.
                        long newCatalogId = out.path("id").asLong(0L);
                        if (newCatalogId <= 0L) {
                            newCatalogId = out.path("catalogId").asLong(0L);
                        }

                        long catalogIdFinal = newCatalogId;
                        // Listed: the server message is shown, or a default if it is blank. Not
                        // listed: pending review, with the server message appended only when it
                        // mentions a failure or a skip.
                        String logResult = listed
                                ? "成功 · " + (serverMsg.isBlank() ? "已上架" : serverMsg)
                                : "成功 · 已提交待审" + (!serverMsg.isBlank() && (serverMsg.contains("失败") || serverMsg.contains("跳过")) ? " · " + serverMsg : "");
                        this.appendDetailOpLog(from, id, DetailLogRow.of(java.time.Instant.now().toString(), "导入选品库", logResult));
                        Platform.runLater(() -> {
                            // The imported set is updated even if the user has left this detail.
                            // The per-detail state is touched only while the same detail is still
                            // shown; otherwise the tip is shown later.
                            this.shopCatalogImported.add(id);
                            boolean stillHere = onThisDetail.getAsBoolean();
                            if (stillHere) {
                                alreadyImported[0] = true;
                                if (catalogIdFinal > 0L) {
                                    List<String> next = new ArrayList<>(relatedCatalogIds[0]);
                                    String cid = String.valueOf(catalogIdFinal);
                                    if (!next.contains(cid)) {
                                        next.add(cid);
                                    }

                                    // Replaced with an immutable copy. The new catalog ID is added
                                    // at most once.
                                    relatedCatalogIds[0] = List.copyOf(next);
                                }

                                markImportAlready.run();
                                loadRecords.run();
                                Ui.info(tip);
                            } else {
                                Ui.infoLater(tip);
                            }

                        });
                    } catch (ApiClient.ApiError apiErr) {
                        // Unauthorized errors are rethrown rather than logged or painted here.
                        if (apiErr.unauthorized()) {
                            throw apiErr;
                        }

                        String failMsg = apiErr.getMessage();
                        this.appendDetailOpLog(from, id, DetailLogRow.of(java.time.Instant.now().toString(), "导入选品库", "失败 · " + blankToDash(failMsg)));
                        Platform.runLater(() -> {
                            // A failure whose message contains "已导入" still marks the product as
                            // imported.
                            if (failMsg != null && failMsg.contains("已导入")) {
                                this.shopCatalogImported.add(id);
                            }

                            XianyuAssistantApp.paintCatalogImportFail(onThisDetail.getAsBoolean(), importCatalog, alreadyImported, markImportAlready, err, failMsg, loadRecords);
                        });
                    }

                }, (msg) -> DETAIL_OP_LOG_IO.execute(() -> {
                    this.appendDetailOpLog(from, id, DetailLogRow.of(java.time.Instant.now().toString(), "导入选品库", "失败 · " + blankToDash(msg)));
                    Platform.runLater(() -> XianyuAssistantApp.paintCatalogImportFail(onThisDetail.getAsBoolean(), importCatalog, alreadyImported, markImportAlready, err, msg, loadRecords));
                }));
            }
        }
    }

    /**
     * The sync time is recorded and the page repainted only on success. Both outcomes write a log
     * entry before records are reloaded.
     */
    private void resyncDetail(TextArea err, Button resync, long id, long[] pageSyncedAt, Consumer paintShop, String from, Runnable loadRecords, ActionEvent e) {
        err.setText("");
        resync.setDisable(true);
        Forms.runIo(() -> {
            JsonNode d = this.goofish.getProduct(id);
            Platform.runLater(() -> {
                pageSyncedAt[0] = System.currentTimeMillis();
                paintShop.accept(d);
                this.appendDetailOpLog(from, id, DetailLogRow.of(java.time.Instant.now().toString(), "重新同步详情", "成功 · 已刷新标题、价格、库存、图片"));
                resync.setDisable(false);
                loadRecords.run();
            });
        }, (msg) -> Platform.runLater(() -> {
            resync.setDisable(false);
            err.setText(msg);
            this.appendDetailOpLog(from, id, DetailLogRow.of(java.time.Instant.now().toString(), "重新同步详情", "失败 · " + blankToDash(msg)));
            loadRecords.run();
        }));
    }

    private static void retryDetailLoad(TextArea err, Button retryLoad, Label titleLbl, Runnable loadDetail, ActionEvent e) {
        err.setText("");
        retryLoad.setDisable(true);
        titleLbl.setText("加载中…");
        loadDetail.run();
    }

    private static void copyText(String[] copyText, TextArea err, ActionEvent e) {
        copyPlain(copyText[0] == null ? "" : copyText[0], err, "已复制");
    }

    private static void fireOpenSource(Button openSourceHead, ActionEvent e) {
        openSourceHead.fire();
    }

    private void openSourceUrl(String[] sourceUrl, ActionEvent e) {
        // A blank URL is ignored. The array slot must not be null.
        if (!sourceUrl[0].isBlank()) {
            this.getHostServices().showDocument(sourceUrl[0]);
        }

    }

    private static void copyIdClicked(long id, TextArea err, boolean isCat, ActionEvent e) {
        copyPlain(String.valueOf(id), err, isCat ? "已复制选品库ID" : "已复制商品ID");
    }

    private static void layoutOnChange(Runnable layoutDetailGrid, ObservableValue o, Number a, Number b) {
        layoutDetailGrid.run();
    }

    private void openFissionFromDetail(String from, long id, ActionEvent e) {
        this.showFissionWorkbench(from, String.valueOf(id));
    }

    private static void onCtaClicked(Runnable onCta, ActionEvent e) {
        onCta.run();
    }

    private void onMultiSelectClicked(TextArea err, Runnable paint, Set selectedIds, ActionEvent e) {
        // Without the feature the message is shown and the list repainted. With the feature an
        // empty pick is refused. IDs are passed to the workbench as strings.
        if (!this.proFeatures) {
            err.setText("店铺多选裂变需提效包。");
            paint.run();
        } else if (selectedIds.isEmpty()) {
            err.setText("请先勾选要裂变的商品。");
        } else {
            List<String> ids = new ArrayList<String>();

            for (Long id : (Set<Long>) selectedIds) {
                ids.add(String.valueOf(id));
            }

            err.setText("");
            this.showFissionWorkbench("shop", ids);
        }

    }

    private static void clearPick(Runnable clearShopPick, TextArea err, ActionEvent e) {
        clearShopPick.run();
        err.setText("");
    }

    private static void applyFilterClicked(Runnable applyLocalFilter, ActionEvent e) {
        applyLocalFilter.run();
    }

    private void onPageSizeChanged(IntSupplier pageSize, Runnable paint, ActionEvent e) {
        int size = pageSize.getAsInt();
        // The size is saved before the repaint.
        this.saveShopPageSize(size);
        paint.run();
    }

    private void toggleShopSync(TextArea err, ActionEvent e) {
        err.setText("");
        // The same button starts or stops sync, depending on the shelf's current state.
        if (this.shopShelf.syncing()) {
            this.stopShopSync();
        } else {
            this.startShopSync();
        }

    }

    /**
     * There is no bounds check here. The page number reaches goToPage as is.
     */
    private static void nextPage(IntConsumer goToPage, AtomicInteger displayPage, ActionEvent e) {
        goToPage.accept(displayPage.get() + 1);
    }

    private static void prevPage(IntConsumer goToPage, AtomicInteger displayPage, ActionEvent e) {
        goToPage.accept(displayPage.get() - 1);
    }

    private static void onFilterChanged(Runnable applyLocalFilter, ObservableValue o, String a, String b) {
        applyLocalFilter.run();
    }

    private static void onFilterAction(Runnable applyLocalFilter, ActionEvent e) {
        applyLocalFilter.run();
    }

    private static void onPickToggled(Set selectedIds, long id, Runnable refreshPickUi, ObservableValue obs, Boolean was, Boolean on) {
        // A null new value counts as unchecked.
        if (Boolean.TRUE.equals(on)) {
            selectedIds.add(id);
        } else {
            selectedIds.remove(id);
        }

        refreshPickUi.run();
    }

    private TableRow shopRowFactory(TableView tv) {
        TableRow<ProductRow> row = new TableRow<ProductRow>();
        row.setOnMouseClicked((ev) -> this.onShopRowClicked(row, (MouseEvent)ev));
        return row;
    }

    private void onShopRowClicked(TableRow row, MouseEvent e) {
        // Only double-clicks on non-empty rows open the detail.
        if (e.getClickCount() == 2 && row.getItem() != null) {
            this.showShopDetail(((ProductRow)row.getItem()).id);
        }
    }

    private static void onTitleWidthChanged(Runnable fitShopTitle, ObservableValue obs, Number oldW, Number newW) {
        fitShopTitle.run();
    }

    private TableCell childOriginCellFactory(Map childOrigins, TableColumn c) {
        // One link button per cell, reused across rows. Its user data holds the row ID, so a click
        // looks up the origin from the map at click time.
        return new TableCell<ProductRow, ProductRow>() {
            private final Button link = Ui.linkBtn("");

            {
                this.link.setMaxWidth(140.0);
                this.link.setMinWidth(0.0);
                this.link.setAlignment(Pos.CENTER_LEFT);
                this.setAlignment(Pos.CENTER_LEFT);
                this.link.setOnAction((ev) -> this.onLinkAction(childOrigins, (ActionEvent)ev));
            }

            @Override
            protected void updateItem(ProductRow row, boolean empty) {
                super.updateItem(row, empty);
                this.setText(null);
                if (!empty && row != null) {
                    JsonNode origin = (JsonNode)childOrigins.get(row.id());
                    String label = origin == null ? "" : XianyuAssistantApp.fissionFromShort(origin);
                    // No link is shown when there is no origin or the short label is blank.
                    if (label.isBlank()) {
                        this.setGraphic((javafx.scene.Node)null);
                    } else {
                        this.link.setUserData(row.id());
                        this.link.setText(label);
                        Tooltip tip = new Tooltip(XianyuAssistantApp.fissionFromLabel(origin));
                        tip.setWrapText(true);
                        tip.setMaxWidth(360.0);
                        this.link.setTooltip(tip);
                        this.setGraphic(this.link);
                    }
                } else {
                    this.setGraphic((javafx.scene.Node)null);
                }
            }

            private void onLinkAction(Map childOrigins, ActionEvent e) {
                Object raw = this.link.getUserData();
                if (raw instanceof Long id) {
                    JsonNode origin = (JsonNode)childOrigins.get(id);
                    if (origin != null) {
                        XianyuAssistantApp.this.openFissionMother(origin.path("source").asText(""), origin.path("sourceRef").asText(""));
                    }
                }

            }

        };
    }

    private static ObservableValue childOriginCellValue(TableColumn.CellDataFeatures cd) {
        // The whole row is the cell value, because the cell needs its ID to find the origin.
        return new ReadOnlyObjectWrapper((ProductRow)cd.getValue());
    }

    private static void onOptionsShown(Runnable layoutOpts, VBox host, ObservableValue o, Boolean was, Boolean now) {
        // Acts only when the options become shown. Layout is deferred to a later FX pulse, after
        // the show change has been processed.
        if (Boolean.TRUE.equals(now)) {
            Platform.runLater(() -> {
                layoutOpts.run();
                XianyuAssistantApp.snapWoptHost(host);
            });
        }

    }

    private static void onOptionsWidthChanged(Runnable layoutOpts, ObservableValue o, Number a, Number b) {
        layoutOpts.run();
    }
}
