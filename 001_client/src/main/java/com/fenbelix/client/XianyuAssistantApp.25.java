package com.fenbelix.client;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fenbelix.client.fission.FissionEngine;
import com.fenbelix.client.fission.FissionPayloads;
import com.fenbelix.client.image.ImageFissionProcessor;
import com.fenbelix.common.FissionNRules;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import javafx.application.Application;
import javafx.application.Platform;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TitledPane;
import javafx.scene.layout.VBox;

public class XianyuAssistantApp extends Application {

    private final ApiClient api = new ApiClient();
    private final LocalSettingsStore local = new LocalSettingsStore();
    private final ForbiddenDictCache forbiddenDict = new ForbiddenDictCache(local, api);

    private final GoofishClient goofish = new GoofishClient(local);

    /**
     * volatile because it is read on the background fission thread as well as the UI thread.
     */
    private volatile boolean proFeatures;

    /**
     * One table row per mother in multi mode. A null title or cover becomes "", and a blank count
     * defaults to "1" after trimming.
     */
    static final class MultiCopyRow {
        private final String sourceRef;
        private final JsonNode mother;
        private final String title;
        private final String coverUrl;
        private final StringProperty nText;

        MultiCopyRow(String sourceRef, JsonNode mother, String title, String coverUrl, String n) {
            this.sourceRef = sourceRef;
            this.mother = mother;
            this.title = title == null ? "" : title;
            this.coverUrl = coverUrl == null ? "" : coverUrl;
            this.nText = new SimpleStringProperty(
                    n == null || n.isBlank() ? "1" : n.trim());
        }

        String sourceRef() { return sourceRef; }
        JsonNode mother() { return mother; }
        String title() { return title; }
        String coverUrl() { return coverUrl; }
        StringProperty nText() { return nText; }
    }

    // 提交裂变：校验、锁定额度、逐条执行并切到完成页
    private void submitFissionWorkbench(boolean fissionLocked, TextArea err, String fissionLockMsg, JsonNode[] mother, boolean sourceMulti, ObservableList multiRows, String source, boolean catalogMulti, List catalogMothers, CategoryAttrPicker catPicker, TextField nField, String sourceRef, ComboBox targetShop, CheckBox reuse, ComboBox strength, ComboBox strategy, Button submit, TableView multiTable, TextArea result, Forms.WorkProgress fissionProgress, TextArea log, AddressPicker picker, String[] kind, ArrayList failedIds, Map failedMothers, VBox after, VBox summary, TitledPane logPane, Label doneTitle, Label failBanner, VBox doneBox, Button retryFailed, Button prev, CheckBox keepCount, CheckBox keepParam, ActionEvent e) {
        if (fissionLocked) {
            err.setText(fissionLockMsg.isBlank() ? "裂变已锁定，暂时不能提交。" : fissionLockMsg);
            return;
        }
        // Submission needs a loaded mother and, in multi mode, at least one row. Otherwise it
        // drops to the "not loaded" message below, which also covers an empty multi table.
        if (mother[0] != null && (!sourceMulti || !multiRows.isEmpty())) {
            if ("catalog".equals(source) && catalogMulti) {
                // One mother without a category blocks the entire multi batch. It is not skipped.
                for (JsonNode m : (List<JsonNode>) catalogMothers) {
                    if (m.path("missingCategory").asBoolean()) {
                        String t = m.path("title").asText("未补类目的商品");
                        err.setText("所选含未补类目的商品「" + t + "」，请先单独点裂变补全类目，或取消勾选。");
                        return;
                    }
                }
            } else if ("catalog".equals(source) && mother[0].path("missingCategory").asBoolean()) {
                // A single catalog mother marked missingCategory may still pass if the picker
                // already resolves a category id.
                if (resolveFissionCatId(catPicker, null, mother[0]).isBlank()) {
                    err.setText("请先补全类目。");
                    return;
                }
            }
            // Only checked in single mode, and only when a category is chosen but its attributes
            // are still loading.
            if (!sourceMulti && catPicker != null && !catPicker.channelCatId().isBlank() && !catPicker.attrsReady()) {
                err.setText("类目属性还没准备好，请稍后再提交。");
                return;
            }
            // Multi mode resolves no category, so the attribute write-back and the in-place
            // category update are both skipped.
            final String resolvedCat
                    = sourceMulti ? "" : resolveFissionCatId(catPicker, null, mother[0]);
            final String resolvedPv
                    = sourceMulti ? "" : resolveFissionPv(catPicker, null);

            final int[] perCopyNs;
            final int totalCopies;
            List<JsonNode> mothersSnap;
            List<String> refsSnap;
            // A bad count in any row, or a failed sum, cancels the whole submit before any control
            // is disabled.
            try {
                if (sourceMulti) {
                    // perCopyNs, mothersSnap and refsSnap share the index order of multiRows. The
                    // item expansion and the sourceRef lookup later depend on that alignment.
                    perCopyNs = new int[multiRows.size()];
                    int sum = 0;
                    for (int i = 0; i < multiRows.size(); i++) {
                        int ni = parseN(((MultiCopyRow) multiRows.get(i)).nText().get());
                        perCopyNs[i] = ni;
                        sum = FissionNRules.addCopies(sum, ni);
                    }
                    totalCopies = sum;
                    // Snapshot the rows here, so the background work never reads the observable
                    // list while the table can still change.
                    mothersSnap = multiRows.stream().map(r -> ((MultiCopyRow) r).mother()).toList();
                    refsSnap = multiRows.stream().map(r -> ((MultiCopyRow) r).sourceRef()).toList();
                } else {
                    perCopyNs = null;
                    totalCopies = parseN(nField.getText());
                    mothersSnap = List.of(mother[0]);
                    refsSnap = List.of(sourceRef);
                }
            } catch (ApiClient.ApiError ex) {
                err.setText(ex.getMessage());
                return;
            }
            // The technical maximum is checked before the boost cap, so the hard limit message
            // wins when both apply.
            if (FissionNRules.exceedsTechnicalMax(totalCopies)) {
                err.setText(FissionNRules.technicalMaxMessage());
                return;
            }
            if (FissionNRules.exceedsWithoutBoost(totalCopies, proFeatures)) {
                err.setText(FissionNRules.withoutBoostCapMessage());
                return;
            }
            if (sourceMulti && FissionNRules.needsLargeBatchConfirm(totalCopies)
                    && !Ui.confirm(FissionNRules.largeBatchConfirmMessage(multiRows.size(), totalCopies),
                            "继续提交", "取消")) {
                return;
            }

            final String shop;
            try {
                shop = resolveFissionTargetShop(targetShop, proFeatures);
            } catch (ApiClient.ApiError ex) {
                err.setText(ex.getMessage());
                return;
            }
            // Reuse applies only to a single mother with the checkbox shown. Multi items always
            // send reuseDelivery false.
            final boolean reuseNow = !sourceMulti && reuse.isVisible() && reuse.isSelected();
            // Read the combo values now, on the UI thread, before the work leaves it.
            final String strengthNow = (String) strength.getValue();
            final String strategyNow = (String) strategy.getValue();

            // These controls are re-enabled on both the success path and the failure path.
            submit.setDisable(true);
            multiTable.setDisable(true);
            nField.setDisable(true);
            result.setText("");
            fissionProgress.start("正在检测违规词…");
            Forms.runIo(() -> {
                List<JsonNode> mothers = mothersSnap;
                List<String> refs = refsSnap;
                int n = totalCopies;
                // These limits were already checked on the UI thread. They are checked again here
                // because proFeatures can change before this runs.
                if (FissionNRules.exceedsTechnicalMax(n)) {
                    throw new ApiClient.ApiError(400, FissionNRules.technicalMaxMessage());
                }
                if (FissionNRules.exceedsWithoutBoost(n, proFeatures)) {
                    throw new ApiClient.ApiError(400, FissionNRules.withoutBoostCapMessage());
                }
                // One text block holds every mother's title and description, separated by
                // newlines. Description falls back to "description" when "content" is blank.
                StringBuilder forbidText = new StringBuilder();
                for (JsonNode m : mothers) {
                    String t = firstText(m, "title");
                    String d = firstText(m, "content");
                    if (d.isBlank()) d = firstText(m, "description");
                    if (forbidText.length() > 0) forbidText.append('\n');
                    forbidText.append(t).append('\n').append(d);
                }
                String motherTitle = firstText(mother[0], "title");
                String motherDesc = firstText(mother[0], "content");
                if (motherDesc.isBlank()) motherDesc = firstText(mother[0], "description");
                try {
                    forbiddenDict.syncIfNeeded();
                } catch (Exception ignored) {
                    // 同步失败时忽略，沿用本地字典校验
                }
                var forbid = forbiddenDict.check(forbidText.toString());
                if (!forbid.ok()) {
                    // The dialog has to run on the FX thread, so this thread blocks on the latch
                    // until it is answered. countDown sits in finally so the wait still ends if
                    // confirm throws, and proceed then stays false, which counts as cancel.
                    CountDownLatch confirmLatch = new CountDownLatch(1);
                    AtomicBoolean proceed = new AtomicBoolean(false);
                    Platform.runLater(() -> {
                        try {
                            proceed.set(Ui.confirm(
                                    "标题或描述中可能含敏感词：\n" + String.join("、", forbid.hits())
                                            + "\n\n仅作提示，不强制拦截。你也可以自行判断后继续提交到闲管家。是否继续裂变？",
                                    "继续裂变", "取消"
                            ));
                        } finally {
                            confirmLatch.countDown();
                        }
                    });
                    try {
                        confirmLatch.await();
                    } catch (InterruptedException ie) {
                        // Restore the interrupt flag. An interrupted wait is treated the same as
                        // the user pressing cancel.
                        Thread.currentThread().interrupt();
                        throw new ApiClient.ApiError(400, "已取消裂变。");
                    }
                    if (!proceed.get()) {
                        throw new ApiClient.ApiError(400, "已取消裂变。");
                    }
                    Platform.runLater(
                            () -> log.appendText("违规词提示（已选择继续）：" + forbid.message() + "\n"));
                }
                Platform.runLater(() -> fissionProgress.start("正在锁定额度…"));
                // 裂变前回写类目（仅单品）
                if (!sourceMulti && "catalog".equals(source) && !resolvedCat.isBlank()) {
                    // Runs before reserve, so the catalog keeps the new category even if a later
                    // step fails.
                    ObjectNode attr = api.obj();
                    attr.put("channelCatId", resolvedCat);
                    attr.put("channelPv", resolvedPv);
                    api.put("/api/v1/catalog/" + sourceRef + "/attrs", attr);
                }
                // 解析地址：每个副本一组省市区
                List<int[]> addrs = new ArrayList<>();
                String stLabel = strategyNow;
                // Java binds && before ||, so this is (label starts with 手动指定) or (label is
                // exactly 指定). A null label fails both tests and falls through to the plain random
                // branch.
                if (stLabel != null && stLabel.startsWith("手动指定") || "指定".equals(stLabel)) {
                    // Manual mode needs province, city and district. Every copy gets that same
                    // address.
                    if (picker.province() == null || picker.city() == null || picker.district() == null) {
                        throw new ApiClient.ApiError(400, "请手选到区县。");
                    }
                    for (int i = 0; i < n; i++) {
                        addrs.add(new int[]{picker.province(), picker.city(), picker.district()});
                    }
                } else if ("直接随机".equals(stLabel)) {
                    // Province is required and city is optional. The server picks one address per
                    // copy, so this makes n calls.
                    if (picker.province() == null) {
                        throw new ApiClient.ApiError(400, "直接随机请先选省。");
                    }
                    for (int i = 0; i < n; i++) {
                        ObjectNode pick = api.obj();
                        pick.put("strategy", "nationwide");
                        pick.put("province", picker.province());
                        if (picker.city() != null) {
                            pick.put("city", picker.city());
                        }
                        JsonNode a = api.post("/api/v1/addresses/pick", pick);
                        addrs.add(new int[]{a.path("province").asInt(), a.path("city").asInt(), a.path("district").asInt()});
                    }
                } else {
                    for (int i = 0; i < n; i++) {
                        ObjectNode pick = api.obj();
                        pick.put("strategy", "random");
                        JsonNode a = api.post("/api/v1/addresses/pick", pick);
                        addrs.add(new int[]{a.path("province").asInt(), a.path("city").asInt(), a.path("district").asInt()});
                    }
                }
                // Falls back to 1 when the mother has no images. Used only for single items; multi
                // computes this per mother.
                int per = Math.max(FissionPayloads.imageUrls(mother[0]).size(), 1);

                ObjectNode reserve = api.obj();
                reserve.put("source", source);
                // The toolbar shop is sent trimmed, and left out when blank.
                String toolbarShop = local.get("seller_shop");
                if (toolbarShop != null && !toolbarShop.isBlank()) {
                    reserve.put("currentShopUsername", toolbarShop.trim());
                }
                ArrayNode items = reserve.putArray("items");
                if (sourceMulti) {
                    // addrs holds totalCopies entries, which is the sum of perCopyNs, so addrIdx
                    // never goes past the end. For example, rows with N=2 and N=3 give 5
                    // addresses: row 0 takes 0–1 and row 1 takes 2–4.
                    int addrIdx = 0;
                    for (int i = 0; i < mothers.size(); i++) {
                        JsonNode m = mothers.get(i);
                        String t = firstText(m, "title");
                        String d = firstText(m, "content");
                        if (d.isBlank()) d = firstText(m, "description");
                        int copies = perCopyNs[i];
                        int estImg = Math.max(FissionPayloads.imageUrls(m).size(), 1);
                        String gKind = fissionMotherKind(source, m, kind[0]);
                        for (int c = 0; c < copies; c++) {
                            ObjectNode it = items.addObject();
                            it.put("sourceRef", refs.get(i));
                            it.put("title", t);
                            it.put("description", d);
                            it.put("goodsKind", gKind);
                            it.put("estimatedImages", estImg);
                            it.put("province", addrs.get(addrIdx)[0]);
                            it.put("city", addrs.get(addrIdx)[1]);
                            it.put("district", addrs.get(addrIdx)[2]);
                            it.put("reuseDelivery", false);
                            it.put("shopUsername", shop);
                            addrIdx++;
                        }
                    }
                } else {
                    for (int i = 0; i < n; i++) {
                        ObjectNode it = items.addObject();
                        it.put("sourceRef", sourceRef);
                        it.put("title", motherTitle);
                        it.put("description", motherDesc);
                        it.put("goodsKind", kind[0]);
                        it.put("estimatedImages", per);
                        it.put("province", addrs.get(i)[0]);
                        it.put("city", addrs.get(i)[1]);
                        it.put("district", addrs.get(i)[2]);
                        it.put("reuseDelivery", reuseNow);
                        it.put("shopUsername", shop);
                    }
                }
                // From here on, the server's reserved items drive the run, and total is their
                // count.
                JsonNode reserved = api.post("/api/v1/fission/reserve", reserve);
                Platform.runLater(() -> log.appendText(reserved.path("remainHint").asText("") + "\n"));

                FissionEngine engine = new FissionEngine(api, goofish);
                ImageFissionProcessor.ProcessOptions opt = FissionDefaults.processOptions(strengthNow);
                JsonNode motherNow = mother[0];
                // This mutates mother[0] in place, so the engine sees the resolved category. The
                // change stays on the shared node after the run. It applies only to single catalog
                // items whose node is an ObjectNode.
                if (!sourceMulti && "catalog".equals(source) && !resolvedCat.isBlank()
                        && motherNow instanceof ObjectNode on) {
                    on.put("channelCatId", resolvedCat);
                    on.put("channelPv", resolvedPv);
                }
                StringBuilder out = new StringBuilder();
                JsonNode reservedItems = reserved.path("items");
                int total = reservedItems.size();
                int idx = 0;
                // Cleared at the start of each run and filled here. The completion block reads
                // them to decide on the failure banner and retry button.
                failedIds.clear();
                failedMothers.clear();
                for (JsonNode item : reservedItems) {
                    idx++;
                    final int cur = idx;
                    JsonNode thisMother = motherNow;
                    if (sourceMulti) {
                        String ref = item.path("sourceRef").asText("");
                        // Each reserved item finds its mother by sourceRef, and the first match
                        // wins. Rows that share a sourceRef therefore all use the first row's
                        // mother. An unknown ref falls back to mother[0].
                        for (int i = 0; i < refs.size(); i++) {
                            if (refs.get(i).equals(ref)) {
                                thisMother = mothers.get(i);
                                break;
                            }
                        }
                    }
                    String thisKind = sourceMulti ? fissionMotherKind(source, thisMother, kind[0]) : kind[0];
                    // The bar shows cur-1 finished while an item runs and cur once it ends. Item 3
                    // of 5 shows 2/5, then 3/5.
                    fissionProgress.set(cur - 1, total, "第 " + cur + "/" + total + " 条 · 开始处理");
                    FissionEngine.CopyResult copy = engine.runOne(item, thisMother, shop, thisKind, opt, phase -> {
                        String label = fissionPhaseLabel(phase);
                        fissionProgress.set(cur - 1, total, "第 " + cur + "/" + total + " 条 · " + label);
                        Platform.runLater(() -> log.appendText(label + "  " + item.path("title").asText() + "\n"));
                    });
                    out.append(copy.ok() ? "成功 " : "失败 ").append(copy.message()).append('\n');
                    if (!copy.ok()) {
                        // A missing itemId reads as 0.
                        long itemId = item.path("itemId").asLong();
                        failedIds.add(itemId);
                        failedMothers.put(itemId, thisMother);
                    }
                    fissionProgress.set(cur, total, "第 " + cur + "/" + total + " 条已结束");
                }
                var afterCheck = forbiddenDict.check(forbidText.toString());
                if (!afterCheck.ok()) {
                    out.append("裂变后复检提示：").append(afterCheck.message()).append('\n');
                }

                fissionProgress.finish("裂变完成 " + total + " 条");
                Platform.runLater(() -> {
                    log.appendText(out.toString());
                    boolean failed = !failedIds.isEmpty();
                    String statusText = out.toString().trim();
                    if (!afterCheck.ok()) {
                        statusText = (statusText.isBlank() ? "" : statusText + "\n")
                                + "裂变后复检提示：" + afterCheck.message();
                    }
                    Ui.status(result, statusText, failed);
                    after.setVisible(false);
                    after.setManaged(false);
                    // 切到完成页：隐藏进度、状态文与日志
                    summary.setVisible(false);
                    summary.setManaged(false);
                    fissionProgress.node().setVisible(false);
                    fissionProgress.node().setManaged(false);
                    result.setVisible(false);
                    result.setManaged(false);
                    logPane.setVisible(false);
                    logPane.setManaged(false);
                    // 完成页：有失败时才显示失败提示与重试
                    doneTitle.setText("已提交 " + total + " 条");
                    if (failed) {
                        failBanner.setText("其中 " + failedIds.size() + " 条没成功。"
                                + (statusText.isBlank() ? "" : " " + statusText.lines().findFirst().orElse("")));
                        failBanner.setVisible(true);
                        failBanner.setManaged(true);
                    } else {
                        failBanner.setVisible(false);
                        failBanner.setManaged(false);
                    }
                    doneBox.setVisible(true);
                    doneBox.setManaged(true);
                    retryFailed.setVisible(failed);
                    retryFailed.setManaged(failed);
                    submit.setVisible(false);
                    submit.setManaged(false);
                    prev.setVisible(false);
                    prev.setManaged(false);
                    // 恢复控件可用状态
                    submit.setDisable(false);
                    multiTable.setDisable(false);
                    if (!sourceMulti) {
                        nField.setDisable(false);
                    }
                    // 沉淀“记住设置”
                    if (keepCount.isSelected() || keepParam.isSelected()) {
                        String nSave = sourceMulti ? multiDefaultN(multiRows) : nField.getText();
                        nSave = clampDefaultN(nSave, proFeatures);
                        saveFissionDefaults(new FissionDefaults.Values(
                                keepCount.isSelected() ? nSave : loadFissionDefaults().n(),
                                keepParam.isSelected() ? (String) strategy.getValue() : loadFissionDefaults().strategy(),
                                keepParam.isSelected() ? (String) strength.getValue() : loadFissionDefaults().strengthLabel()
                        ));
                    }
                });
            }, msg -> {
                // On failure the form page stays, with its controls enabled again, so the user can
                // adjust and resubmit.
                Ui.status(result, msg, true);
                fissionProgress.finish(msg);
                submit.setDisable(false);
                multiTable.setDisable(false);
                if (!sourceMulti) {
                    nField.setDisable(false);
                }
            });
            // Skips the "not loaded" message below once the work has started.
            return;
        }
        err.setText("母商品还没加载完。");

    }

    /**
     * The event is ignored; this only forwards to the given refresh action.
     */
    private static void runRefreshTargetLine(Runnable refreshTargetLine, ActionEvent e) {
        refreshTargetLine.run();
    }
}
