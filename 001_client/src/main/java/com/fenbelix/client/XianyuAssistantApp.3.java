package com.fenbelix.client;

import com.fasterxml.jackson.databind.JsonNode;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.IntConsumer;
import javafx.application.Application;
import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.SingleSelectionModel;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

public class XianyuAssistantApp extends Application {

    private final ApiClient api = new ApiClient();

    private AppShell shell;
    /** 是否有权访问会员功能。 */
    private volatile boolean memberEntitled;
    /**
     * Bumped on every fission navigation. Async callbacks and content builds compare against it
     * and drop their work if a newer navigation has started.
     */
    private final java.util.concurrent.atomic.AtomicInteger fissionNavGen = new java.util.concurrent.atomic.AtomicInteger();
    /**
     * The last requested tab, reused by the no-argument showFissionHub. It never holds null or
     * blank, because both callers normalise it to "assets".
     */
    private String fissionTab = "assets";

    /** 写入会员详情页所需字段。 */
    private static void fillMembership(JsonNode me,
                                       JsonNode plan,
                                       Label statusField,
                                       Label planField,
                                       Label periodField,
                                       Label serviceField,
                                       Label pendingField,
                                       Label pendingKey) {
        String status = me.path("status").asText("");
        String planKey = me.path("plan").asText("");
        boolean superAdmin = me.path("superAdmin").asBoolean(false);
        boolean staff = me.path("staff").asBoolean(false);
        // Curator is shown only for accounts that are neither staff nor super admin.
        boolean curator = me.path("catalogCurator").asBoolean(false) && !staff && !superAdmin;
        // Either the server flag or an "active" status counts as paying.
        boolean paying = me.path("paying").asBoolean(false) || "active".equals(status);

        statusField.setText(Labels.identityBadge(status, superAdmin, staff, curator, paying)
                + " · " + Labels.accountStatus(status));

        String planName = planDisplayName(me, plan, planKey);
        planField.setText(planName);

        periodField.setText(membershipPeriod(me, status));

        serviceField.setText(membershipService(me, plan, planName));

        JsonNode pending = me.path("pending");
        // A missing "pending" field and a JSON null both mean there is no pending plan.
        boolean hasPending = !pending.isMissingNode() && !pending.isNull();
        if (hasPending) {
            pendingField.setText(Labels.plan(pending.path("plan").asText(""))
                    + "  " + Labels.formatDate(pending.path("startAt").asText(""))
                    + " 起，至 " + Labels.formatDate(pending.path("endAt").asText("")));
        } else {
            pendingField.setText("无");
        }
        // The pending row is always shown, with "无" when nothing is queued.
        pendingField.setVisible(true);
        pendingField.setManaged(true);
        if (pendingKey != null) {
            pendingKey.setVisible(true);
            pendingKey.setManaged(true);
        }
    }

    /** 方案列展示用：运营权益为「运营权益」，其余优先用服务端套餐名。 */
    private static String planDisplayName(JsonNode me, JsonNode plan, String planKey) {
        // Staff accounts always show "运营权益", whatever plan key they carry.
        if (me != null && me.path("staff").asBoolean(false)) return "运营权益";
        if ("standard".equals(planKey)) {
            String n = plan.path("standard").path("name").asText("");
            return n.isBlank() ? Labels.plan(planKey) : n;
        }
        if ("pro".equals(planKey)) {
            String n = plan.path("pro").path("name").asText("");
            return n.isBlank() ? Labels.plan(planKey) : n;
        }
        return Labels.plan(planKey);
    }

    /** 使用期限：只说时间，不混入服务能力。 */
    private static String membershipPeriod(JsonNode me, String status) {
        String expireRaw = me.path("expireAt").asText("");
        String expireForever = Labels.formatExpireLabel(expireRaw);
        String expireDate = Labels.formatDate(expireRaw);
        String trialEnd = Labels.formatDate(me.path("trialEndsAt").asText(""));
        return switch (status) {
            case "trial" -> trialEnd.isBlank() ? "试用中" : "试用至 " + trialEnd;
            case "trial_grace", "trial_purged" -> "试用已结束";
            case "active" -> expireForever.isBlank() ? "已开通" : ("永久".equals(expireForever) ? "永久" : expireForever);
            case "expired" -> expireDate.isBlank() ? "已到期" : ("已于 " + expireDate + " 到期");
            case "disabled" -> "已停用";
            default -> expireForever.isBlank() ? "—" : expireForever;
        };
    }

    /** 服务能力：方案 + 用量/配额 + 选品库/提效包等附加权益。 */
    private static String membershipService(JsonNode me, JsonNode plan, String planName) {
        if (me != null && me.path("staff").asBoolean(false)) return "运营权益";
        JsonNode quota = me.path("quota");
        String status = me.path("status").asText("");
        String line = me.path("copy").path("usageLine").asText("");
        if (line.isBlank()) line = quota.path("slotLabel").asText("");

        // Trial statuses are handled before the expired check and never list add-ons.
        if ("trial".equals(status) || "trial_grace".equals(status) || "trial_purged".equals(status)) {
            return line.isBlank() ? "试用" : ("试用 · " + line);
        }
        if ("expired".equals(status)) return "已到期";

        String addons = addonServiceSummary(me, plan);
        if ("active".equals(status)) {
            String base = planName + (line.isBlank() ? "" : " · " + line);
            return addons.isBlank() ? base : base + " · " + addons;
        }
        // For statuses other than trial, expired or active, a blank plan name falls back to
        // add-ons alone, or "—".
        if (planName.isBlank()) return addons.isBlank() ? "—" : addons;
        return addons.isBlank() ? planName : planName + " · " + addons;
    }

    /** 选品库 / 提效包等附加权益摘要。 */
    private static String addonServiceSummary(JsonNode me, JsonNode plan) {
        StringBuilder sb = new StringBuilder();
        // Default names are used when the plan payload lacks them.
        String catName = plan.path("catalog").path("name").asText("选品库");
        String boostName = plan.path("boost").path("name").asText("提效包");
        String catExp = Labels.formatExpireLabel(me.path("catalogAddonExpireAt").asText(""));
        String boostExp = Labels.formatExpireLabel(me.path("boostAddonExpireAt").asText(""));

        boolean catOk = me.path("catalogVisible").asBoolean(false)
                || me.path("features").path("catalog").asBoolean(false);
        boolean boostOk = me.path("features").path("batch").asBoolean(false);

        if (catOk) {
            sb.append(catName);
            // An expiry label of "永久" is left out. For example, catalog plus boost with a catalog
            // expiry X gives "选品库 · X；提效包".
            if (!catExp.isBlank() && !"永久".equals(catExp)) sb.append(" · ").append(catExp);
        }
        if (boostOk) {
            // The separator is added only when the catalog part was written.
            if (sb.length() > 0) sb.append("；");
            sb.append(boostName);
            if (!boostExp.isBlank() && !"永久".equals(boostExp)) sb.append(" · ").append(boostExp);
        }
        return sb.toString();
    }

    void showFissionHub() {
        showFissionHub(fissionTab);
    }

    void showFissionHub(String tab) {
        fissionTab = tab == null || tab.isBlank() ? "assets" : tab;
        int gen = fissionNavGen.incrementAndGet();
        paint("fission", loadingPage("裂变管理"));
        // Already entitled, so the /me round trip is skipped and content is built at once with the
        // same generation.
        if (memberEntitled) {
            showFissionHubContent(fissionTab, null, null, null, null, gen);
            return;
        }
        Forms.runIo(() -> {
            JsonNode me = api.get("/api/v1/me");
            Platform.runLater(() -> {
                // Drops a /me result that arrives after another fission navigation, before the
                // shell exists, or after the user has moved to another nav entry.
                if (gen != fissionNavGen.get() || shell == null) return;
                if (!"fission".equals(shell.activeNav())) return;
                // Features are applied before memberEntitled is read below, so the gate decision
                // uses the fresh /me response.
                applyMeFeatures(me);
                shell.bindMe(me);
                if (!memberEntitled) {
                    showMemberGate("fission", "裂变管理", "裂变管理", me);
                    return;
                }
                showFissionHubContent(fissionTab, null, null, null, null, gen);
            });
        }, msg -> Platform.runLater(() -> Ui.info(msg == null || msg.isBlank() ? "无法打开裂变管理。" : msg)));
    }

    private void showFissionHubContent(String tab, JsonNode preloadedAssets, JsonNode preloadedJobs,
                                       JsonNode preloadedPlatform, JsonNode preloadedHot) {
        // Takes the current generation, so the check in the called overload passes unless another
        // navigation has happened since.
        showFissionHubContent(tab, preloadedAssets, preloadedJobs, preloadedPlatform, preloadedHot, fissionNavGen.get());
    }

    private void showFissionHubContent(String tab, JsonNode preloadedAssets, JsonNode preloadedJobs,
                                       JsonNode preloadedPlatform, JsonNode preloadedHot, int gen) {
        if (gen != fissionNavGen.get()) return;
        fissionTab = tab == null || tab.isBlank() ? "assets" : tab;
        boolean loadAssets = "assets".equals(fissionTab) || fissionTab.isBlank();
        boolean loadJobs = "jobs".equals(fissionTab);
        boolean loadAddr = "addresses".equals(fissionTab);

        // A one-element array lets the lambda store the count. -1 means no count has been reported
        // yet.
        int[] assetsActive = {-1};
        Label fissionMeta = Ui.pageMeta(fissionHeadMeta(fissionTab));
        java.util.function.IntConsumer onAssetsActive = n -> {
            assetsActive[0] = n;
            if ("assets".equals(fissionTab) || fissionTab == null || fissionTab.isBlank()) {
                fissionMeta.setText(fissionHeadMeta("assets", n));
            }
        };

        Tab assetsTab = new Tab("我的商品", buildAssetsPage(preloadedAssets, loadAssets, onAssetsActive));
        Tab jobsTab = new Tab("任务", buildJobsPage(preloadedJobs, loadJobs));
        Tab addrTab = new Tab("爆款地址池", buildAddressesPage(preloadedPlatform, preloadedHot, loadAddr));
        assetsTab.setClosable(false);
        jobsTab.setClosable(false);
        addrTab.setClosable(false);
        TabPane tabs = new TabPane(assetsTab, jobsTab, addrTab);
        tabs.getStyleClass().add("underline-tabs");
        tabs.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);
        VBox.setVgrow(tabs, Priority.ALWAYS);
        // Any unrecognised tab falls back to the assets tab.
        tabs.getSelectionModel().select(switch (fissionTab) {
            case "jobs" -> jobsTab;
            case "addresses" -> addrTab;
            default -> assetsTab;
        });

        Button headAct = Ui.secondary("和闲管家对一下");
        // Hidden and unmanaged so it takes no layout space until paintHead finds an action.
        headAct.setVisible(false);
        headAct.setManaged(false);

        // 顶栏按钮跟随当前 Tab 内容提供的同步或刷新动作
        Runnable paintHead = () -> {
            Tab selected = tabs.getSelectionModel().getSelectedItem();
            Node content = selected == null ? null : selected.getContent();
            Runnable action = null;
            String label = "";
            if (content != null) {
                // headSync wins over headRefresh when a tab registers both, and the button then
                // reads "和闲管家对一下".
                Object temp = content.getProperties().get("headSync");
                if (temp instanceof Runnable sync) {
                    action = sync;
                    label = "和闲管家对一下";
                } else {
                    temp = content.getProperties().get("headRefresh");
                    if (temp instanceof Runnable refresh) {
                        action = refresh;
                        label = "刷新";
                    }
                }
            }
            boolean on = action != null;
            headAct.setVisible(on);
            headAct.setManaged(on);
            if (!on) return;
            headAct.setText(label);
            Runnable run = action;
            // The action is looked up once per paint, so paintHead must run again whenever the
            // selected tab changes.
            headAct.setOnAction(e -> runHeadAction(run, e));
        };
        tabs.getSelectionModel().selectedItemProperty().addListener((obs, oldTab, newTab) ->
                onFissionTabChanged(jobsTab, addrTab, assetsTab, fissionMeta, assetsActive, paintHead, obs, oldTab, newTab));

        // The selection listener fires only on change, so the tab selected above needs this first
        // paint.
        paintHead.run();

        VBox page = Ui.pageNodes(
                Ui.pageHead("裂变管理", fissionMeta, headAct),
                Ui.sheet(tabs)
        );
        open("fission", page);
    }

    /** 裂变管理页顶栏的说明文字。 */
    private static String fissionHeadMeta(String tab) {
        return fissionHeadMeta(tab, -1);
    }

    private static String fissionHeadMeta(String tab, int activeCount) {
        return switch (tab == null ? "" : tab) {
            case "jobs" -> "只显示当前顶栏店铺的任务";
            case "addresses" -> "裂变时收货地址从这两张表里随机取；备注只在客户端显示，不会写进订单";
            // A negative count omits the prefix. For example, a count of 3 shows "占用中的商品 3 件 · …",
            // and -1 shows only the sync hint.
            default -> activeCount >= 0
                    ? ("占用中的商品 " + activeCount + " 件 · 和闲管家对一下：已下架或不存在才删图，删图不扣流量")
                    : "和闲管家对一下：已下架或不存在才删图，删图不扣流量";
        };
    }

    /** 执行 Tab 内容登记的延迟加载动作，只执行一次。 */
    private static void ensureFissionTabLoaded(Tab tab) {
        if (tab == null || tab.getContent() == null) return;
        Node content = tab.getContent();
        Object mark = content.getProperties().get("fissionLazyLoad");
        if (mark instanceof Runnable lazyLoad) {
            // The mark is removed before running, so a repeat or re-entrant call cannot load
            // twice, even if the load throws.
            content.getProperties().remove("fissionLazyLoad");
            lazyLoad.run();
        }
    }

}
