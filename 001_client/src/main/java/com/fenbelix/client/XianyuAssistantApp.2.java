package com.fenbelix.client;

import com.fasterxml.jackson.databind.JsonNode;
import com.fenbelix.client.image.ImageReadGrant;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import javafx.application.Application;
import javafx.application.Platform;
import javafx.geometry.Bounds;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

/** JavaFX shell and page assembly. */
public class XianyuAssistantApp extends Application {
    /**
     * Network wrapper for the app's /api/v1 endpoints, shared by every page and by the
     * forgot-password captcha and sender.
     */
    private final ApiClient api = new ApiClient();
    /**
     * Reads the current shop list lazily through visibleShops, so it always sees the shops bound
     * to the shell at call time.
     */
    private final ImageReadGrant imageReads = new ImageReadGrant(api, this::visibleShops);
    private final LocalSettingsStore local = new LocalSettingsStore();
    private final GoofishClient goofish = new GoofishClient(local);
    private Stage stage;
    private AppShell shell;
    private boolean shopsLoaded;
    private boolean shopsLoading;
    private final ShopProductShelf shopShelf = new ShopProductShelf();
    /** Set from the catalogCurator flag of /me. */
    private volatile boolean catalogCurator;
    private volatile boolean clientStaff;
    private volatile boolean clientSuperAdmin;
    private volatile boolean memberEntitled;
    private volatile boolean catalogEntitled;
    private volatile boolean catalogExportOk;
    private volatile boolean proFeatures;
    /**
     * Incremented on every manual navigation through open(); paint() alone leaves it unchanged.
     */
    private final AtomicInteger detailNavGen = new AtomicInteger();
    private Runnable shopPageRepaint;
    private Runnable assetsPageReload;
    private Runnable jobsPageReload;

    private void showForgot() {
        TextField email = new TextField();
        email.setPromptText("输入注册时绑定的邮箱");
        Forms.CaptchaRow captcha = Forms.captcha(api);
        TextField code = new TextField();
        code.setPromptText("6 位验证码");
        Forms.PasswordRow pass = new Forms.PasswordRow("至少 8 位，含字母和数字");
        Forms.PasswordRow pass2 = new Forms.PasswordRow("再输入一次");
        TextArea err = Ui.err();
        Button send = Ui.secondary("发送验证码");
        // The handler gets the captcha row and the error area so it can read the captcha and show
        // failures inline.
        send.setOnAction(e -> _lambda$showForgot$35(email, captcha, err, e));
        Button reset = Ui.authSubmit("重置密码");
        // Replaces the initial "发送验证码" label with the shorter text that fits beside the code
        // field.
        send.setText("发送");
        reset.setDefaultButton(true);
        reset.setOnAction(e -> _lambda$showForgot$39(pass, pass2, err, email, code, e));
        HBox codeRow = new HBox(8, code, send);
        HBox.setHgrow(code, Priority.ALWAYS);
        code.setMaxWidth(Double.MAX_VALUE);
        // Pinning min and max width to the preferred width keeps the button from shrinking or
        // stretching while the code field takes the spare room.
        send.setMinWidth(Region.USE_PREF_SIZE);
        send.setMaxWidth(Region.USE_PREF_SIZE);
        VBox card = Ui.authCard(
                "重置密码",
                authSub("用注册邮箱收验证码，重设一个新密码；重置后旧密码立即失效。"),
                Ui.field("注册邮箱", email),
                captcha.node(),
                Ui.field("验证码", codeRow),
                Ui.field("新密码", pass.node()),
                Ui.field("确认新密码", pass2.node()),
                err,
                reset,
                Ui.link("返回登录", this::showLogin)
        );
        showAuth(card);
    }

    /** Keep current window size when swapping scenes (no implicit jump to minimum). */
    private void showAuth(Node card) {
        // A width or height of 1 or less means the stage has no real size yet, so 1100×720 is used
        // instead.
        double w = stage.getWidth() > 1 ? stage.getWidth() : 1100;
        double h = stage.getHeight() > 1 ? stage.getHeight() : 720;
        // Read before setScene, because swapping the scene can change the maximized state.
        boolean maximized = stage.isMaximized();
        stage.setScene(Ui.authScene(card, w, h));
        stage.setResizable(true);
        applyAuthWindowLimits(stage, w, h, maximized);
    }

    private void ensureShell() {
        // The existing shell is reused only while it is still the scene root; after an auth scene
        // has replaced it, a new shell is built.
        if (shell != null && stage.getScene() != null && stage.getScene().getRoot() == shell.root) {
            return;
        }
        shell = new AppShell(this);
        double w = stage.getWidth() > 1 ? stage.getWidth() : 1100;
        double h = stage.getHeight() > 1 ? stage.getHeight() : 720;
        boolean maximized = stage.isMaximized();
        Scene scene = new Scene(shell.root, w, h);
        Ui.apply(scene);
        stage.setScene(scene);
        stage.setResizable(true);
        applyAppWindowLimits(stage, w, h, maximized);
    }

    private void applyAuthWindowLimits(Stage stage, double w, double h, boolean maximized) {
        stage.setMinWidth(1040);
        stage.setMinHeight(680);
        if (maximized) {
            stage.setMaximized(true);
            return;
        }
        // Grows an undersized window to the minimum, e.g. 900×600 becomes 1040×680; larger sizes
        // are kept.
        stage.setWidth(Math.max(w, 1040));
        stage.setHeight(Math.max(h, 680));
    }

    private void applyAppWindowLimits(Stage stage, double w, double h, boolean maximized) {
        stage.setMinWidth(800);
        stage.setMinHeight(560);
        if (maximized) {
            stage.setMaximized(true);
            return;
        }
        // Same rule as the auth window with a smaller floor, e.g. 700×500 becomes 800×560.
        stage.setWidth(Math.max(w, 800));
        stage.setHeight(Math.max(h, 560));
    }

    private void paint(String navId, Node page) {
        ensureShell();
        shell.show(navId, page);
        // Called on every paint, but it only starts one shop fetch until the list is loaded or the
        // fetch has failed.
        refreshShopsIfNeeded();
    }

    /** Manual navigate: bump the navigation generation, paint, then refresh the chrome. */
    private void open(String navId, Node page) {
        detailNavGen.incrementAndGet();
        paint(navId, page);
        refreshChrome(navId, true);
    }

    private void refreshChrome(String navId, boolean gateIfLost) {
        Forms.runIo(
                () -> {
                    // If /me fails, the failure handler below does nothing, so the page stays
                    // painted and no gate is applied.
                    JsonNode me = api.get("/api/v1/me");
                    JsonNode notices;
                    try {
                        notices = api.get("/api/v1/notices");
                    } catch (Exception e) {
                        // Notices are optional; a failed fetch still lets /me update the chrome.
                        notices = null;
                    }
                    JsonNode noticeData = notices;
                    Platform.runLater(() -> {
                        // Drops the result if the user has moved to another page while the request
                        // was running.
                        if (shell == null || !navId.equals(shell.activeNav())) {
                            return;
                        }
                        applyMeFeatures(me);
                        shell.bindMe(me);
                        applyNotices(noticeData);
                        if (!gateIfLost) {
                            return;
                        }
                        // The catalog page depends on catalogEntitled, not on the member flag.
                        if ("catalog".equals(navId)) {
                            if (!catalogEntitled) {
                                showMemberGate(navId, "选品库", "选品库", me);
                            }
                            return;
                        }
                        if (memberEntitled || !isMemberGatedNav(navId)) {
                            return;
                        }
                        showMemberGate(navId, memberGateTitle(navId), memberGateFeature(navId), me);
                    });
                },
                msg -> {}
        );
    }

    private static boolean isMemberGatedNav(String navId) {
        return "fission".equals(navId) || "forbidden".equals(navId);
    }

    private static String memberGateTitle(String navId) {
        return switch (navId) {
            case "catalog" -> "选品库";
            case "fission" -> "裂变管理";
            case "forbidden" -> "违规词检测";
            default -> "功能";
        };
    }

    private static String memberGateFeature(String navId) {
        return memberGateTitle(navId);
    }

    private void applyMeFeatures(JsonNode me) {
        // Every flag falls back to false when its field is missing, so a sparse /me response locks
        // features rather than opening them.
        catalogCurator = me.path("catalogCurator").asBoolean(false);
        clientStaff = me.path("staff").asBoolean(false);
        clientSuperAdmin = me.path("superAdmin").asBoolean(false);
        // An explicit memberContentVisible wins; only without it is membership inferred from
        // status, where "trial" and "active" match in any case.
        if (me.has("memberContentVisible")) {
            memberEntitled = me.path("memberContentVisible").asBoolean(false);
        } else {
            String st = me.path("status").asText("");
            memberEntitled = "trial".equalsIgnoreCase(st) || "active".equalsIgnoreCase(st);
        }
        catalogEntitled = me.path("catalogVisible").asBoolean(false);
        proFeatures = me.path("features").path("batch").asBoolean(false)
                || me.path("quota").path("proFeatures").asBoolean(false);
        // Must run after catalogEntitled is set, because a missing catalogExport field falls back
        // to it.
        catalogExportOk = me.path("features").path("catalogExport").asBoolean(catalogEntitled);
    }

    private void openWithMemberGate(String navId, String title, String feature, Runnable whenOk) {
        // Painting first makes navId the active nav, so the callback's active-nav check passes
        // unless the user leaves in the meantime.
        paint(navId, loadingPage(title));
        // A cached entitlement skips the /me round trip. Only a non-entitled user is checked
        // again, so a lost membership is caught later by refreshChrome.
        if (memberEntitled) {
            whenOk.run();
            return;
        }
        Forms.runIo(
                () -> {
                    JsonNode me = api.get("/api/v1/me");
                    Platform.runLater(() -> {
                        if (shell == null || !navId.equals(shell.activeNav())) {
                            return;
                        }
                        applyMeFeatures(me);
                        shell.bindMe(me);
                        if (!memberEntitled) {
                            showMemberGate(navId, title, feature, me);
                            return;
                        }
                        whenOk.run();
                    });
                },
                msg -> Platform.runLater(() -> Ui.info(msg == null || msg.isBlank() ? "无法打开" + title + "。" : msg))
        );
    }

    private static Label authSub(String text) {
        Label label = new Label(text);
        label.getStyleClass().add("auth-sub");
        label.setWrapText(true);
        label.setMaxWidth(Double.MAX_VALUE);
        return label;
    }

    private static VBox loadingPage(String title) {
        Label tip = new Label("加载中…");
        tip.getStyleClass().add("muted");
        VBox gate = new VBox(tip);
        gate.setAlignment(Pos.CENTER);
        gate.getStyleClass().add("gate");
        VBox.setVgrow(gate, Priority.ALWAYS);
        return Ui.pageNodes(Ui.pageHead(title, null), Ui.sheet(gate));
    }

    private void showMemberGate(String navId, String title, String feature, JsonNode me) {
        boolean verified = me.path("emailVerified").asBoolean(false);
        // The quota status is preferred, and the top-level status is used when it is absent.
        String status = me.path("quota").path("status").asText(me.path("status").asText(""));
        String text;
        if ("选品库".equals(feature) || "catalog".equals(navId)) {
            text = Labels.catalogGateMessage(verified, status);
        } else {
            text = Labels.memberGateMessage(feature, verified, status);
        }
        // For this feature, non-blank lock copy from /me replaces the standard gate message.
        if ("裂变工作台".equals(feature)) {
            String lock = me.path("copy").path("lock").asText("").trim();
            if (!lock.isBlank()) {
                text = lock;
            }
        }
        Label tip = new Label(text);
        tip.setWrapText(true);
        tip.setMaxWidth(460);
        tip.getStyleClass().add("gate-text");
        tip.setAlignment(Pos.CENTER);
        boolean catalogGate = "选品库".equals(feature) || "catalog".equals(navId);
        String headTitle = catalogGate
                ? "选品库"
                : (feature != null && feature.contains("违规词"))
                ? "违规词检测"
                : (feature != null && feature.contains("工作台"))
                ? "裂变工作台"
                : "裂变管理";
        String gateHeading = catalogGate
                ? Labels.catalogGateTitle()
                : Labels.memberGateTitle(feature, verified);
        Label gateTitle = new Label(gateHeading);
        gateTitle.getStyleClass().add("h2");
        StackPane gateIcon = Icons.glyph("lock", 28);
        gateIcon.getStyleClass().add("gate-icon");
        Button cta = Ui.primary(catalogGate ? Labels.catalogGateCta(verified) : Labels.memberGateCta(verified));
        keepButtonText(cta);
        cta.setOnAction(e -> _lambda$showMemberGate$47(verified, e));
        Button ask = Ui.secondary("联系客服");
        ask.setOnAction(e -> _lambda$showMemberGate$48(e));
        HBox actions = new HBox(8, cta, ask);
        actions.setAlignment(Pos.CENTER);
        VBox gate = new VBox(14, gateIcon, gateTitle, tip, actions);
        gate.setAlignment(Pos.CENTER);
        gate.getStyleClass().add("gate");
        VBox.setVgrow(gate, Priority.ALWAYS);
        paint(navId, Ui.pageNodes(Ui.pageHead(headTitle, null), Ui.sheet(gate)));
    }

    void openNotice() {
        if (shell == null) {
            return;
        }
        shell.showNoticeDialog();
    }

    void hideNoticeBanner() {
        // A notice id of 0 or less means there is no current notice, so nothing is stored.
        if (shell == null || shell.noticeId() <= 0) {
            return;
        }
        local.put("notice_hidden_id", String.valueOf(shell.noticeId()));
        shell.collapseNotice();
    }

    void ackNotices() {
        if (shell == null || shell.noticeId() <= 0) {
            return;
        }
        local.put("notice_read_id", String.valueOf(shell.noticeId()));
        shell.setNoticeUnread(false);
    }

    private void applyNotices(JsonNode data) {
        List<NoticeBanner.Item> items = NoticeBanner.parse(data);
        // The first parsed item is treated as the latest notice.
        NoticeBanner.Item latest = items.isEmpty() ? null : items.get(0);
        long id = latest == null ? 0 : latest.id();
        String title = latest == null ? "" : latest.title();
        boolean expanded = NoticeBanner.expanded(id, title, local.get("notice_hidden_id"));
        boolean firstSeen = NoticeBanner.firstSeen(id, title, local.get("notice_seen_id"));
        if (shell != null) {
            shell.bindNotices(items, expanded);
            // The notice counts as unread until its id matches the stored read id.
            boolean unread = id > 0 && !String.valueOf(id).equals(local.get("notice_read_id"));
            shell.setNoticeUnread(unread);
        }
        if (firstSeen) {
            // The seen id is stored before the dialog opens, so the automatic dialog appears once
            // per notice.
            local.put("notice_seen_id", String.valueOf(id));
            if (shell != null) {
                shell.showNoticeDialog();
            }
        }
    }

    void selectShop(String userName) {
        if (userName == null || userName.isBlank()) {
            return;
        }
        String prev = local.get("seller_shop");
        // The choice is saved even before the shell exists. Reselecting the current shop stops
        // here without clearing caches or reloading.
        local.put("seller_shop", userName);
        if (userName.equals(prev) || shell == null) {
            return;
        }
        clearShopPageCache();
        String nav = shell.currentNav();
        if ("shop".equals(nav)) {
            javafx.application.Platform.runLater(this::showOwnShop);
        } else if ("fission".equals(nav)) {
            javafx.application.Platform.runLater(() -> {
                if (assetsPageReload != null) {
                    assetsPageReload.run();
                }
                if (jobsPageReload != null) {
                    jobsPageReload.run();
                }
            });
        }
    }

    private List<String> visibleShops() {
        // Trimmed, de-duplicated names in shell order. The result is immutable, and it is empty
        // before the shell exists.
        LinkedHashSet<String> names = new LinkedHashSet<>();
        if (shell == null) {
            return List.of();
        }
        for (AppShell.ShopItem item : shell.shopItems()) {
            if (item != null && item.userName() != null && !item.userName().isBlank()) {
                names.add(item.userName().trim());
            }
        }
        return List.copyOf(names);
    }

    private void refreshShopsIfNeeded() {
        if (shopsLoaded || shopsLoading) {
            return;
        }
        // With no app key or secret nothing is marked, so the check runs again on the next paint.
        if (local.get("app_key").isBlank() || local.get("app_secret").isBlank()) {
            return;
        }
        // Keeps overlapping paints from starting a second fetch.
        shopsLoading = true;
        Forms.runIo(
                () -> {
                    JsonNode data = goofish.listShops();
                    Platform.runLater(() -> {
                        shopsLoading = false;
                        applyShopList(data);
                        noteGoofishOk();
                    });
                },
                msg -> Platform.runLater(() -> {
                    shopsLoading = false;
                    // A failed fetch counts as loaded, so it is not retried on every paint.
                    shopsLoaded = true;
                    noteGoofishError(msg);
                })
        );
    }

    private void applyShopList(JsonNode data) {
        List<AppShell.ShopItem> items = new ArrayList<>();
        JsonNode list = data.path("list");
        if (list.isArray()) {
            list.forEach(n -> items.add(AppShell.shopItem(n)));
        }
        String current = local.get("seller_shop");
        // Computed before the shell picks a default shop, because the pick is written to
        // seller_shop just below.
        boolean firstSelect = current.isBlank() && !items.isEmpty();
        if (shell != null) {
            shell.setShops(items, current);
            String selected = shell.selectedShopUser();
            if (!selected.isBlank()) {
                local.put("seller_shop", selected);
            }
        }
        shopsLoaded = true;
        // Earlier image-read decisions were made for the previous shop list and are dropped.
        imageReads.forgetDecisions();
        if (shopPageRepaint != null) {
            shopPageRepaint.run();
        }
        // Reloads the shop page once, after a first automatic selection, unless a shelf sync is
        // still running.
        if (firstSelect && shell != null && "shop".equals(shell.currentNav()) && !shopShelf.syncing()) {
            clearShopPageCache();
            showOwnShop();
        }
    }

    void showHome() {
        showAfterLogin();
    }

    void showAfterLogin() {
        ensureShell();
        Forms.runIo(
                () -> {
                    JsonNode me = api.get("/api/v1/me");
                    Platform.runLater(() -> {
                        applyMeFeatures(me);
                        shell.bindMe(me);
                        showOwnShop();
                    });
                },
                msg -> showOwnShop()
        );
    }

    void showAccount() {
        showSettings("account", false);
    }

    void showAccount(boolean toSecurity) {
        showSettings("account", toSecurity);
    }

    private static void scrollToNode(ScrollPane scroll, VBox page, Node target) {
        // Deferred so that layout has placed the target before its bounds are measured.
        Platform.runLater(() -> {
            if (scroll == null || page == null || target == null) {
                return;
            }
            Bounds targetBox = target.localToScene(target.getBoundsInLocal());
            Bounds pageBox = page.localToScene(page.getBoundsInLocal());
            // Offset of the target inside the page, clamped at 0.
            double y = Math.max(0, targetBox.getMinY() - pageBox.getMinY());
            double viewport = scroll.getViewportBounds().getHeight();
            double max = page.getHeight() - viewport;
            // The content fits the viewport, so there is no scroll range; a target below the top
            // only gets a jump to the end.
            if (max <= 1) {
                if (y > 8) {
                    scroll.setVvalue(1);
                }
                return;
            }
            // The target offset becomes a vvalue between 0 and 1. For example, a 2000 px page in a
            // 600 px viewport has a range of 1400, so a target at 700 gives 0.5.
            scroll.setVvalue(Math.max(0, Math.min(1, y / max)));
        });
    }

    private static String accountRenewSummary(String status) {
        // A null status gets the default summary.
        return switch (status == null ? "" : status) {
            case "active" -> "续费可延长到期时间。点下方按钮查看套餐或兑换卡密。";
            case "expired" -> "会员已到期。续费后可延长有效期。";
            case "trial" -> "试用中。可查看套餐、联系开通或兑换卡密。";
            case "trial_grace", "trial_purged" -> "试用已结束。开通会员后可继续使用。";
            case "disabled" -> "账号已停用，请联系运营。";
            default -> "对比套餐、查看到期说明，并联系开通或兑换卡密。";
        };
    }

    private static void bindPlansStatus(
            JsonNode me,
            JsonNode plan,
            Label statusLine,
            Label statusTip) {
        String status = me.path("status").asText("");
        String rawPlan = me.path("plan").asText("");
        String name = planDisplayName(me, plan, rawPlan);
        String expire = "";
        String label = Labels.accountStatus(status);
        switch (status) {
            case "trial" -> {
                String e = Labels.formatDate(me.path("trialEndsAt").asText(""));
                expire = e.isBlank() ? "" : " · 试用至 " + e;
            }
            case "active" -> {
                String e = Labels.formatExpireLabel(me.path("expireAt").asText(""));
                expire = e.isBlank() ? "" : ("永久".equals(e) ? " · 永久" : " · " + e);
            }
            case "expired" -> {
                String e = Labels.formatDate(me.path("expireAt").asText(""));
                expire = e.isBlank() ? "" : " · 到期 " + e;
            }
        }
        // A blank or "—" plan name shows the status label alone. Otherwise the line reads "name ·
        // label" plus the expiry suffix, e.g. "… · 到期 <date>".
        String planLabel = name.isBlank() || "—".equals(name) ? label : name + " · " + label;
        statusLine.setText(planLabel + expire);
        statusTip.setText(accountRenewSummary(status));
    }

}
