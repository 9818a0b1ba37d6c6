package com.fenbelix.client;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import java.util.ArrayList;
import java.util.List;
import javafx.application.Application;
import javafx.application.Platform;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.OverrunStyle;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

public class XianyuAssistantApp extends Application {
    private final ApiClient api = new ApiClient();
    private volatile boolean proFeatures;
    private record OccupancyProbe(String status, String shopUsername) {}

    private TableCell<JobRow, JobRow> createTitleErrorCell(TableColumn<JobRow, JobRow> c) {
        return new TableCell<>() {
            private final Label title = new Label();
            private final Label error = new Label();
            private final VBox box = new VBox(1, title, error);
            {
                title.setTextOverrun(OverrunStyle.ELLIPSIS);
                title.getStyleClass().add("wrap-cell");
                // The 16 px margin keeps the ellipsis inside the cell padding instead of clipping
                // at the edge.
                title.maxWidthProperty().bind(widthProperty().subtract(16));
                error.setTextOverrun(OverrunStyle.ELLIPSIS);
                error.getStyleClass().add("cell-error");
                error.maxWidthProperty().bind(widthProperty().subtract(16));
                // An empty error label is both hidden and unmanaged, so it takes no height in the
                // VBox.
                error.setVisible(false);
                error.setManaged(false);
                box.setFillWidth(true);
                setAlignment(Pos.CENTER_LEFT);
            }

            @Override
            protected void updateItem(JobRow row, boolean empty) {
                super.updateItem(row, empty);
                // Content is shown only through the graphic. Clearing the text stops a reused cell
                // from showing stale text.
                setText(null);
                if (empty || row == null) {
                    setGraphic(null);
                    return;
                }
                // A null title is shown as empty, and a blank title gets no tooltip.
                String t = row.title() == null ? "" : row.title();
                title.setText(t);
                if (t.isBlank()) {
                    title.setTooltip(null);
                } else {
                    Tooltip tt = new Tooltip(t);
                    tt.setWrapText(true);
                    tt.setMaxWidth(360);
                    title.setTooltip(tt);
                }
                String e = row.error() == null ? "" : row.error().trim();
                boolean show = !e.isBlank();
                error.setText(e);
                error.setVisible(show);
                error.setManaged(show);
                if (show) {
                    Tooltip tt = new Tooltip(e);
                    tt.setWrapText(true);
                    tt.setMaxWidth(360);
                    error.setTooltip(tt);
                } else {
                    error.setTooltip(null);
                }
                setGraphic(box);
            }
        };
    }

    private static ObservableValue<JobRow> jobRowValue(TableColumn.CellDataFeatures<JobRow, JobRow> cd) {
        // Wraps the whole row, so the cell receives the JobRow itself rather than one field.
        return new ReadOnlyObjectWrapper<>(cd.getValue());
    }

    private static Integer idleDaysResult(int[] picked, ButtonType bt) {
        // Returns the picked day count only for an OK_DONE button. Cancel or closing the dialog
        // yields null.
        return bt != null && bt.getButtonData() == ButtonBar.ButtonData.OK_DONE ? picked[0] : null;
    }

    private static void onChipSelected(int[] picked, ToggleButton chip, HBox chips, Runnable paintPreview,
                                       ObservableValue<? extends Boolean> o, Boolean was, Boolean on) {
        // Deselection events are ignored, so picked[0] keeps the last selected chip's value. The
        // style class is removed from every chip first, so exactly one is highlighted.
        if (Boolean.TRUE.equals(on)) {
            picked[0] = (Integer) chip.getUserData();
            for (Node n : chips.getChildren()) n.getStyleClass().remove("day-chip-on");
            chip.getStyleClass().add("day-chip-on");
            paintPreview.run();
        }
    }

    /**
     * Compares every active asset against the store's occupancy status, reports the hints, asks
     * before deleting, then probes each candidate again and releases only those still "missing".
     * Every path ends with a progress message, and the finally block always clears the busy state.
     */
    private void runAssetSync(Node[] assetActions, Forms.WorkProgress progress,
                              TextArea err, Runnable load, ActionEvent e) {
        Forms.runIo(() -> {
            setBusy(true, assetActions);
            progress.start("正在读取图片列表…");
            try {
                // Stops with an ApiError before any request is made, so a missing shop selection
                // goes through the error handler below.
                if (!hasSelectedShop()) throw new ApiClient.ApiError(400, selectedShopGateMessage());
                JsonNode data = api.get(assetsListUrl("active"));
                ObjectNode body = api.obj();
                ArrayNode hints = body.putArray("hints");
                JsonNode items = data.path("items");
                // Missing or non-array "items" give a total of 0 and an empty loop. The sync-hint
                // post is still sent with no hints.
                int total = items.isArray() ? items.size() : 0;
                // 记录管家报告为 missing 的商品，供确认后释放云端图
                List<Long> missingIds = new ArrayList<>();
                List<String> missingTitles = new ArrayList<>();
                int missingImages = 0;
                int index = 0;
                for (JsonNode it : items) {
                    index++;
                    // index - 1 is passed as the count of finished items. On the third of ten it
                    // reports 2/10 done while showing "3/10".
                    progress.set(index - 1, total, "对照 " + index + "/" + total + "  " + it.path("title").asText(""));
                    ObjectNode h = hints.addObject();
                    long itemId = it.path("itemId").asLong();
                    h.put("itemId", itemId);
                    OccupancyProbe probe = probeOccupancy(it.path("xianProductId").asText(""), it.path("shopUsername").asText(""));
                    h.put("status", probe.status());
                    if (!probe.shopUsername().isBlank()) {
                        h.put("shopUsername", probe.shopUsername());
                    }
                    if ("missing".equals(probe.status())) {
                        missingIds.add(itemId);
                        missingTitles.add(it.path("title").asText(""));
                        missingImages += it.path("imageCount").asInt();
                    }
                }
                progress.start("正在保存对照结果…");
                JsonNode r = api.post("/api/v1/assets/sync-hint", body);
                int missing = r.path("missingCount").asInt();
                int selling = r.path("sellingCount").asInt();
                int shopFixed = r.path("shopUpdated").asInt();
                // Both the server's missingCount and the local probe list must be non-empty before
                // deletion is offered. Either one being zero ends the run with no release.
                if (missing < 1 || missingIds.isEmpty()) {
                    String msg = "对照完成。没有发现已下架或不存在的商品。"
                            + (selling > 0 ? "仍在售 " + selling + " 条，不会删图。" : "")
                            + (shopFixed > 0 ? " 已按详情补写店铺 " + shopFixed + " 条。" : "");
                    progress.finish(msg);
                    // UI changes are posted with Platform.runLater so they run on the JavaFX
                    // application thread.
                    Platform.runLater(() -> { err.setText(msg); load.run(); });
                    return;
                }
                progress.start("等待确认删图…");
                String copy = releaseConfirmCopy(missingIds.size(), missingImages, missingTitles,
                        "闲管家显示已下架或不存在", "闲鱼前台不裂，闲管家里的图会裂。仍在售不会删。");
                // The confirmation answer is awaited here. Declining still leaves the hints saved
                // and the shop corrections applied.
                if (!waitConfirm(copy)) {
                    String msg = "已对照，未删图。仍在售 " + selling + " 条不会自动删。"
                            + (shopFixed > 0 ? " 已按详情补写店铺 " + shopFixed + " 条。" : "");
                    progress.finish(msg);
                    Platform.runLater(() -> { err.setText(msg); load.run(); });
                    return;
                }
                progress.start("删前再核对管家…");
                // A second probe runs after the user confirms, because status can change while the
                // dialog is open. Items that are no longer "missing" are counted in recheckSkip
                // and are not released.
                List<Long> confirmedIds = new ArrayList<>();
                int recheckSkip = 0;
                for (int j = 0; j < missingIds.size(); j++) {
                    long id = missingIds.get(j);
                    progress.set(j, missingIds.size(), "复核 " + (j + 1) + "/" + missingIds.size());
                    JsonNode row = null;
                    // Finds the row again by itemId with a linear scan, so the cost is missing ×
                    // items. If no row matches, the probe runs with empty ids.
                    for (JsonNode it : items) {
                        if (it.path("itemId").asLong() == id) {
                            row = it;
                            break;
                        }
                    }
                    String xianId = row == null ? "" : row.path("xianProductId").asText("");
                    String shop = row == null ? "" : row.path("shopUsername").asText("");
                    OccupancyProbe again = probeOccupancy(xianId, shop);
                    if ("missing".equals(again.status())) {
                        confirmedIds.add(id);
                    } else {
                        recheckSkip++;
                    }
                }
                if (confirmedIds.isEmpty()) {
                    String msg = "复核后没有可删的已下架占用。"
                            + (recheckSkip > 0 ? " 已跳过 " + recheckSkip + " 条。" : "");
                    progress.finish(msg);
                    Platform.runLater(() -> { err.setText(msg); load.run(); });
                    return;
                }
                progress.start("正在删除云端图片…");
                ObjectNode releaseBody = api.obj();
                putItemIds(releaseBody, confirmedIds);
                JsonNode released = api.post("/api/v1/assets/release-missing", releaseBody);
                String msg = "对照后已释放 " + released.path("released").asInt()
                        + " 条、" + released.path("images").asInt() + " 张。仍在售不会删图。"
                        + (recheckSkip > 0 ? " 复核跳过 " + recheckSkip + " 条。" : "")
                        + (shopFixed > 0 ? " 已按详情补写店铺 " + shopFixed + " 条。" : "");
                progress.finish(msg);
                Platform.runLater(() -> { err.setText(msg); load.run(); });
            } finally {
                setBusy(false, assetActions);
            }
        }, msg -> {
            progress.finish(msg);
            // The error path resets busy and progress itself, alongside the finally block above.
            setBusy(false, assetActions);
            err.setText(msg);
        });
    }

    private static void onReleaseColdPrimary(Runnable doReleaseCold, ActionEvent e) {
        doReleaseCold.run();
    }

    private static void onReleaseColdSecondary(Runnable doReleaseCold, ActionEvent e) {
        doReleaseCold.run();
    }

    private static void onReleasePickedPrimary(Runnable doReleasePicked, ActionEvent e) {
        doReleasePicked.run();
    }

    private static void onReleasePickedSecondary(Runnable doReleasePicked, ActionEvent e) {
        doReleasePicked.run();
    }

    private static void resizeTitleColumn(TableColumn<?, ?> titleCol,
                                          ObservableValue<? extends Number> obs,
                                          Number oldW, Number newW) {
        // Leaves 1158 px for the other columns and never goes below 140 px. A 1500 px table gives
        // 342; a 1200 px table gives 140.
        double reserved = 1158;
        titleCol.setPrefWidth(Math.max(140, newW.doubleValue() - reserved));
    }

    private static void onReloadPrimary(Runnable load, ActionEvent e) {
        load.run();
    }

    private static void onReloadSecondary(Runnable load, ActionEvent e) {
        load.run();
    }

    private static void togglePickAll(CheckBox pickAll, TableView<AssetRow> table,
                                      Runnable[] refreshAssetPickUi, ActionEvent e) {
        boolean on = pickAll.isSelected();
        for (AssetRow row : table.getItems()) {
            // Only rows that canOperate are switched. The others keep their current choice
            // whatever pickAll says.
            if (row.canOperate()) {
                row.chosen().set(on);
            }
        }
        // The Runnable is read from the array at call time, so whatever is stored there when the
        // event fires is the one that runs.
        refreshAssetPickUi[0].run();
    }

    private static void onPickChanged(Runnable[] refreshAssetPickUi,
                                      ObservableValue<? extends Boolean> obs,
                                      Boolean was, Boolean on) {
        refreshAssetPickUi[0].run();
    }

    private void onFissionNext(int[] step,
                               ComboBox<AppShell.ShopItem> targetShop,
                               boolean sourceMulti, List<?> catalogMothers, JsonNode[] mother,
                               Label sumSrc, Label sumN,
                               TextField nField,
                               Label sumAddr,
                               ComboBox<String> strategy,
                               Label sumDedup,
                               ComboBox<String> strength,
                               Label sumShop,
                               Runnable paintStep, ActionEvent e) {
        // Leaving step 2 fills the summary labels shown on step 3.
        if (step[0] == 2) {
            // A null target falls back to the top-bar shop label. Without pro features, a note
            // that only the current shop works is appended.
            String shopName = targetShop.getValue() == null ? "当前顶栏店铺" : targetShop.getValue().label();
            if (!proFeatures) shopName += "（只能当前店）";
            String srcLine;
            if (sourceMulti) {
                srcLine = "已选 " + catalogMothers.size() + " 件商品";
            } else if (mother[0] == null) {
                srcLine = "—";
            } else {
                String title = mother[0].path("title").asText("");
                // If "title" is blank, firstText is tried before showing "—".
                if (title.isBlank()) title = firstText(mother[0], "title");
                srcLine = title.isBlank() ? "—" : title;
            }
            sumSrc.setText(srcLine);
            sumN.setText((sourceMulti ? "见上一步各行合计" : nField.getText().trim()) + " 条草稿");
            sumAddr.setText(strategy.getValue() == null ? "" : strategy.getValue());
            sumDedup.setText(shortDedupLabel(strength.getValue()));
            sumShop.setText(shopName);
        }
        // The step never goes above 3.
        step[0] = Math.min(3, step[0] + 1);
        paintStep.run();
    }

    private static void onFissionBack(int[] step, Runnable back, Runnable paintStep, ActionEvent e) {
        // At step 1 or below, back is called and the step counter is left unchanged.
        if (step[0] <= 1) {
            back.run();
            return;
        }
        step[0]--;
        paintStep.run();
    }
}
