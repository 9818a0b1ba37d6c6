/*
 * Builds the client's main window. It has a left navigation column, a top bar with a shop picker,
 * a usage metric, a notice bell and an account menu, an optional notice strip and lock row, a
 * content area with a floating batch-selection bar, and a modal notice dialog stacked over
 * everything in root. The constructor wires every node once, and later calls only change text,
 * styles and visible/managed pairs. The owning app pushes data in through bindMe, bindNotices,
 * setNoticeUnread, setShops and setBatch, and swaps pages with show. User clicks go back to the
 * app through callbacks that capture it. Shared fields such as active, lockWanted, noticesUnread,
 * updatingShops and noticeDetailOpen link these paths, so a value set by one method is read by
 * another.
 */
package com.fenbelix.client;

import com.fasterxml.jackson.databind.JsonNode;

import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.application.Platform;
import javafx.geometry.Bounds;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.OverrunStyle;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextInputControl;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.shape.Rectangle;
import javafx.stage.Popup;

/**
 * 主界面框架：侧边导航 + 顶栏 + 公告条 + 内容区。
 */
final class AppShell {
    /**
     * Stacks chrome under noticeMask, so the mask, once visible, covers the sidebar and top bar as
     * well as the content.
     */
    final StackPane root = new StackPane();
    private final BorderPane chrome = new BorderPane();

    private final Label usageImages = new Label();
    private final Label usageImagesHint = new Label();
    private final Label usageTraffic = new Label();
    private final Label usageTrafficHint = new Label();

    private final Label banner = Ui.hint("");
    private final Label lock = new Label();
    private final Button goActivate = Ui.primary("去激活");
    private final HBox lockRow = new HBox(8);
    /**
     * The empty action given here is replaced in the constructor with one that opens notices, and
     * the text is cleared so the button shows only a bell glyph.
     */
    private final Button noticeEntry = Ui.link("公告", () -> {
    });
    private final Region noticeDot = new Region();
    /**
     * Set only through setNoticeUnread. It is read by bindNotices, setNoticeUnread and noticeRow
     * to decide the red dot on the bell and on every list row.
     */
    private boolean noticesUnread;
    private final HBox noticeStrip = new HBox(12);
    private final Label noticeTitle = new Label();
    private final Button noticeView = Ui.link("查看", () -> {
    });
    private final Button noticeClose = new Button("×");

    private final StackPane noticeMask = new StackPane();
    private final Label noticeHead = new Label("公告");
    private final Button noticeBack = Ui.link("返回", () -> {});
    private final VBox noticeDialogList = new VBox();
    private final ScrollPane noticeScroll = new ScrollPane();
    private final Button noticeOk = Ui.primary("知道了");
    /**
     * Holds an immutable copy made by bindNotices. Index 0 is treated as the latest notice and
     * drives the strip, the id/body getters and the dialog's first detail.
     */
    private List<NoticeBanner.Item> noticeItems = List.of();
    /**
     * Id of item 0 from the last bindNotices, or 0 when there are no items.
     */
    private long noticeId;
    private String noticeBody = "";
    private final Label nick = new Label();
    private final Label vipBadge = new Label();
    private final ImageView avatarView = Avatars.view(0, 30);
    private final ImageView topAvatar = Avatars.view(0, 26);
    private final Label topNick = new Label();
    private final ComboBox<ShopItem> shopBox = new ComboBox<>();
    private final ProgressBar imageBar = metricBar();
    private final ProgressBar trafficBar = metricBar();

    private final VBox nav = new VBox(4);
    private final StackPane center = new StackPane();
    private final StackPane mainStack = new StackPane();
    private final HBox batchBar = new HBox(12);
    private final Label batchCnt = new Label();
    private final HBox batchActs = new HBox(8);
    private final Button batchClear = Ui.link("取消选择", () -> {
    });
    /**
     * Callback supplied by setBatch. The cancel-selection button runs it once, then clearBatch
     * drops it.
     */
    private Runnable batchClearAction;

    /**
     * Maps each nav id to its button in insertion order. navBtn fills it during construction and
     * highlight reads it.
     */
    private final Map<String, Button> buttons = new LinkedHashMap<>();
    private final Button catalogBtn;

    /**
     * True only while setShops rewrites the combo, so the combo's action handler does not report a
     * programmatic selection to the app as a user choice.
     */
    private boolean updatingShops;
    /**
     * True while the dialog shows a single notice. onNoticeOk uses it to step back to the list
     * instead of closing.
     */
    private boolean noticeDetailOpen;
    /**
     * Nav id last passed to show. It starts as "shop" to match the highlight applied at the end of
     * the constructor, and applyLockRow reads it.
     */
    private String active = "shop";

    private final XianyuAssistantApp app;

    /**
     * 右上「我的」按钮的下拉菜单（Popup），点按钮切换。
     */
    private final Label mePopNick = new Label();
    private final Label mePopBadge = new Label();
    private final VBox mePop = new VBox(0);
    /**
     * Shown and positioned by toggleMePop. Auto-hide and Escape close it without going through
     * hideMePop.
     */
    private final Popup mePopup = new Popup();
    private Button meBtn;

    /**
     * Wires every control and layout once. No callback created here calls the app until the user
     * acts, and the final highlight makes the shop button active to agree with the initial value
     * of active.
     */
    AppShell(XianyuAssistantApp app) {
        this.app = app;
        goActivate.setOnAction(e -> app.showSettings("account", true));
        goActivate.setMinWidth(Region.USE_PREF_SIZE);
        goActivate.getStyleClass().add("btn-sm");
        // The activate button stays hidden and takes no space until applyLockRow finds a lock that
        // needs activation.
        goActivate.setVisible(false);
        goActivate.setManaged(false);

        lock.getStyleClass().add("lock-msg");
        lock.setWrapText(true);
        lock.setMaxWidth(560);
        lockRow.setAlignment(Pos.CENTER_LEFT);
        lockRow.getStyleClass().add("lock-bar");
        StackPane lockIco = Icons.glyph("lock", 16);
        lockIco.getStyleClass().add("lock-ico");
        lockRow.getChildren().addAll(lockIco, lock, goActivate);
        lockRow.setVisible(false);
        lockRow.setManaged(false);

        // Opens the plans page only while the banner is visible and carries non-blank text. bindMe
        // hides it on every bind.
        banner.setOnMouseClicked(e -> {
            if (banner.isVisible() && banner.getText() != null && !banner.getText().isBlank()) {
                app.showPlans();
            }
        });

        // Lets root take focus, so hideNoticeDialog can move focus off the dialog's button onto
        // it.
        root.setFocusTraversable(true);

        usageImages.getStyleClass().add("metric-label");
        usageImagesHint.getStyleClass().addAll("metric-hint", "muted");
        usageTraffic.getStyleClass().add("metric-label");
        usageTrafficHint.getStyleClass().addAll("metric-hint", "muted");
        usageImages.setTooltip(new javafx.scene.control.Tooltip(
                "只计裂变图被浏览时的下行字节，上传、同步、刷新都不计"));
        usageImages.setWrapText(true);
        usageImagesHint.setWrapText(true);
        usageTraffic.setWrapText(true);
        usageTrafficHint.setWrapText(true);
        // Zero minimum width plus wrapping lets the metric labels shrink and wrap instead of
        // forcing the top bar wider. Min height at pref size keeps wrapped lines from being
        // clipped.
        usageImages.setMinWidth(0);
        usageImagesHint.setMinWidth(0);
        usageTraffic.setMinWidth(0);
        usageTrafficHint.setMinWidth(0);
        usageImages.setMaxWidth(Double.MAX_VALUE);
        usageImagesHint.setMaxWidth(Double.MAX_VALUE);
        usageTraffic.setMaxWidth(Double.MAX_VALUE);
        usageTrafficHint.setMaxWidth(Double.MAX_VALUE);
        usageImages.setMinHeight(Region.USE_PREF_SIZE);
        usageImagesHint.setMinHeight(Region.USE_PREF_SIZE);
        usageTraffic.setMinHeight(Region.USE_PREF_SIZE);
        usageTrafficHint.setMinHeight(Region.USE_PREF_SIZE);
        nick.getStyleClass().add("profile-nick");
        vipBadge.getStyleClass().addAll("vip-badge", "vip-badge-trial");
        vipBadge.setText("试用");
        shopBox.setMinWidth(96);
        shopBox.setPrefWidth(200);
        shopBox.setMaxWidth(280);
        // The shop picker grows with ALWAYS priority but stays between 96 and 280 px wide.
        HBox.setHgrow(shopBox, Priority.ALWAYS);
        shopBox.getStyleClass().add("shop-combo");
        shopBox.setPromptText("选择店铺");
        // The button cell is built with inList false, so the closed combo never shows the tick
        // mark.
        shopBox.setButtonCell(shopCell(false));
        shopBox.setCellFactory(lv -> shopCell(true));
        // Ignores action events fired while setShops is filling the combo. A null value, as after
        // the items are cleared, is not passed on either.
        shopBox.setOnAction(e -> {
            if (updatingShops) {
                return;
            }
            ShopItem item = shopBox.getValue();
            if (item != null) {
                app.selectShop(item.userName());
            }
        });

        // 侧边栏底部用户资料
        VBox nickCol = new VBox(2, nick, vipBadge);
        nickCol.setAlignment(Pos.CENTER_LEFT);
        HBox profile = new HBox(8, avatarView, nickCol);
        profile.setAlignment(Pos.CENTER_LEFT);
        profile.getStyleClass().addAll("account", "sidebar-profile");

        // 铃铛入口：有未读时叠小红点
        noticeEntry.setOnAction(e -> app.openNotice());
        noticeEntry.setText("");
        noticeEntry.setGraphic(Icons.glyph("bell", 18));
        noticeEntry.setTooltip(new javafx.scene.control.Tooltip("公告"));
        // setAll drops whatever style classes Ui.link gave the button, leaving only the
        // icon-button look.
        noticeEntry.getStyleClass().setAll("icon-btn");
        noticeEntry.setMinSize(32, 32);
        noticeEntry.setPrefSize(32, 32);
        noticeEntry.setMaxSize(32, 32);
        // The bell stays hidden until bindNotices finds a valid latest notice while the strip is
        // collapsed.
        noticeEntry.setVisible(false);
        noticeEntry.setManaged(false);
        noticeDot.getStyleClass().add("notice-dot");
        // The dot ignores the mouse, so clicks on it fall through to the bell underneath.
        noticeDot.setMouseTransparent(true);
        noticeDot.setVisible(false);
        noticeDot.setManaged(false);
        StackPane noticeWrap = new StackPane(noticeEntry, noticeDot);
        StackPane.setAlignment(noticeDot, Pos.TOP_RIGHT);
        // Capping the wrapper at its pref size stops the StackPane from stretching inside the
        // top-bar row.
        noticeWrap.setMaxSize(Region.USE_PREF_SIZE, Region.USE_PREF_SIZE);
        noticeWrap.setMinWidth(Region.USE_PREF_SIZE);

        Region spacer = new Region();
        // SOMETIMES versus shopBox's ALWAYS means extra width goes to shopBox first. For example,
        // with 200 px to spare the picker grows from 200 to its 280 max and the spacer absorbs the
        // remaining 120.
        HBox.setHgrow(spacer, Priority.SOMETIMES);

        usageImagesHint.setText("图片张数不限");
        // Usage label and optional progress bar sit side by side, with the hint line beneath.
        VBox imageMetric = new VBox(2,
                new HBox(8, usageImages, imageBar),
                usageImagesHint);
        imageMetric.getStyleClass().add("metric");
        imageMetric.setAlignment(Pos.CENTER_LEFT);
        imageMetric.setMinWidth(Region.USE_PREF_SIZE);
        imageMetric.setPrefWidth(Region.USE_COMPUTED_SIZE);
        imageMetric.setMaxWidth(360);
        HBox.setHgrow(imageMetric, Priority.NEVER);
        imageMetric.setOnMouseClicked(e -> Ui.info(
                "流量只按裂变图被浏览时的下行字节计，上传、同步、刷新都不计。"));

        VBox trafficMetric = new VBox(3, usageTraffic, usageTrafficHint, trafficBar);
        trafficMetric.getStyleClass().add("metric");
        trafficMetric.setMinWidth(0);
        // Traffic metric stays in the row hidden and unmanaged, so it takes no width.
        trafficMetric.setVisible(false);
        trafficMetric.setManaged(false);

        // The progress bar appears only after bindMe parses a used/total pair from the usage line.
        imageBar.setVisible(false);
        imageBar.setManaged(false);
        usageImagesHint.setVisible(true);
        usageImagesHint.setManaged(true);

        // 右上角「我的」入口：小头像 + 昵称 + chev
        topNick.getStyleClass().add("top-nick");
        // The nickname is capped at 72 px with an ellipsis, and bindMe puts the full name in a
        // tooltip.
        topNick.setMaxWidth(72);
        topNick.setMinWidth(0);
        topNick.setTextOverrun(OverrunStyle.ELLIPSIS);
        HBox meInner = new HBox(7, topAvatar, topNick, Icons.glyph("chev", 14));
        meInner.setAlignment(Pos.CENTER_LEFT);
        meBtn = new Button();
        meBtn.setGraphic(meInner);
        meBtn.getStyleClass().add("me-btn");
        // Min width at pref size keeps the account button from being squeezed when the top bar is
        // narrow.
        meBtn.setMinWidth(Region.USE_PREF_SIZE);

        mePopNick.getStyleClass().add("me-pop-nick");
        mePopBadge.getStyleClass().add("vip-badge");
        // Each menu item hides the popup before calling the app, so the popup does not stay open
        // over the next screen.
        Button goSettings = Ui.link("设置", () -> {
            hideMePop();
            app.showSettings();
        });
        Button logoutItem = Ui.link("退出登录", () -> {
            hideMePop();
            app.logout();
        });
        logoutItem.getStyleClass().add("menu-danger-link");
        Region mePopSplit = new Region();
        mePopSplit.getStyleClass().add("me-pop-split");
        mePopSplit.setMinHeight(1);
        mePopSplit.setMaxHeight(1);
        mePopSplit.setMaxWidth(Double.MAX_VALUE);
        // Menu content is settings, a one-pixel divider, then logout.
        mePop.getChildren().setAll(goSettings, mePopSplit, logoutItem);
        mePop.getStyleClass().add("me-pop");
        mePop.setMaxSize(Region.USE_PREF_SIZE, Region.USE_PREF_SIZE);
        mePop.setMinWidth(160);
        mePop.setPrefWidth(180);
        goSettings.setMaxWidth(Double.MAX_VALUE);
        logoutItem.setMaxWidth(Double.MAX_VALUE);
        goSettings.setAlignment(Pos.CENTER_LEFT);
        logoutItem.setAlignment(Pos.CENTER_LEFT);

        mePopup.setAutoHide(true);
        mePopup.setHideOnEscape(true);
        mePopup.getContent().setAll(mePop);
        meBtn.setOnAction(e -> toggleMePop());

        // Tag, title and view link all open the notice dialog, and the close button asks the app
        // to hide the strip.
        Label noticeTag = new Label("公告");
        noticeTag.getStyleClass().add("notice-bar-tag");
        noticeTag.setOnMouseClicked(e -> app.openNotice());
        noticeTitle.getStyleClass().add("notice-bar-title");
        noticeTitle.setMaxWidth(Double.MAX_VALUE);
        noticeTitle.setTextOverrun(OverrunStyle.ELLIPSIS);
        noticeTitle.setOnMouseClicked(e -> app.openNotice());
        HBox.setHgrow(noticeTitle, Priority.ALWAYS);
        noticeView.setOnAction(e -> app.openNotice());
        noticeClose.getStyleClass().add("notice-dismiss");
        noticeClose.setMinWidth(Region.USE_PREF_SIZE);
        noticeClose.setOnAction(e -> app.hideNoticeBanner());
        Region noticeGrow = new Region();
        HBox.setHgrow(noticeGrow, Priority.ALWAYS);
        noticeStrip.getStyleClass().add("notice-strip");
        noticeStrip.setAlignment(Pos.CENTER_LEFT);
        noticeStrip.getChildren().addAll(noticeTag, noticeTitle, noticeView, noticeGrow, noticeClose);
        noticeStrip.setVisible(false);
        noticeStrip.setManaged(false);

        // Top-row order is shop picker, spacer, image metric, traffic metric, bell and account
        // button.
        HBox metrics = new HBox(8, shopBox, spacer, imageMetric, trafficMetric, noticeWrap, meBtn);
        metrics.setAlignment(Pos.CENTER_LEFT);
        metrics.getStyleClass().add("topbar-row");
        banner.setVisible(false);
        banner.setManaged(false);
        // The strip and lock row are unmanaged while hidden, so the top bar collapses to just the
        // first row.
        VBox top = new VBox(0, metrics, noticeStrip, lockRow);
        top.getStyleClass().add("topbar");

        // Kept in a field because bindMe sets its visibility on each bind.
        catalogBtn = navBtn("catalog", "选品库", "grid", app::showCatalog);

        // 侧栏品牌头：圆角应用图标 + 名称
        ImageView brandMark = new ImageView();
        brandMark.setFitWidth(28);
        brandMark.setFitHeight(28);
        brandMark.setPreserveRatio(true);
        brandMark.setSmooth(true);
        // The icon is optional: a missing resource or a load error leaves the mark empty instead
        // of failing. The five-argument Image loads it synchronously at 72 px, which is why
        // isError can be checked right away.
        URL iconUrl = AppShell.class.getResource("/icons/app-icon.png");
        if (iconUrl != null) {
            javafx.scene.image.Image icon = new javafx.scene.image.Image(
                    iconUrl.toExternalForm(),
                    72,
                    72,
                    true,
                    true);
            if (!icon.isError()) {
                brandMark.setImage(icon);
            }
        }
        // Clip rounds the 28 px mark's corners with a 12 px arc.
        Rectangle brandClip = new Rectangle(28, 28);
        brandClip.setArcWidth(12);
        brandClip.setArcHeight(12);
        brandMark.setClip(brandClip);
        StackPane brandMarkWrap = new StackPane(brandMark);
        brandMarkWrap.getStyleClass().add("sidebar-brand-mark");
        Label brandName = new Label("闲高手");
        brandName.getStyleClass().add("sidebar-brand-name");
        Label brandSub = new Label("WORKSTATION");
        brandSub.getStyleClass().add("sidebar-brand-sub");
        VBox brandText = new VBox(0, brandName, brandSub);
        HBox brand = new HBox(10, brandMarkWrap, brandText);
        brand.getStyleClass().add("sidebar-brand");
        brand.setAlignment(Pos.CENTER_LEFT);

        Label navCap = new Label("功能导航");
        navCap.getStyleClass().add("sidebar-section");
        Label otherCap = new Label("其他");
        otherCap.getStyleClass().add("sidebar-section");

        // Pushes the "other" section and the profile to the bottom of the sidebar.
        Region navGrow = new Region();
        VBox.setVgrow(navGrow, Priority.ALWAYS);

        nav.getStyleClass().add("sidebar");
        // 流程：我的店铺 -> 选品库 -> 裂变管理（核心段）；客服/违规/设置/帮助收进「其他」
        nav.getChildren().addAll(
                brand,
                navCap,
                navBtn("shop", "我的店铺", "shop", app::showOwnShop),
                catalogBtn,
                navBtn("fission", "裂变管理", "fission", app::showFissionHub),
                navGrow,
                otherCap,
                navBtn("support", "联系客服", "chat", app::showSupportContact),
                navBtn("forbidden", "违规词检测", "shield", app::showForbiddenCheck),
                navBtn("settings", "设置", "gear", app::showSettings),
                navBtn("help", "帮助", "help", app::showHelp),
                profile);

        center.getStyleClass().add("content");

        batchCnt.getStyleClass().add("batch-cnt");
        Region batchGrow = new Region();
        HBox.setHgrow(batchGrow, Priority.ALWAYS);
        batchClear.setMinWidth(Region.USE_PREF_SIZE);
        // The caller's callback runs before clearBatch, because clearBatch nulls batchClearAction.
        batchClear.setOnAction(e -> {
            if (batchClearAction != null) {
                batchClearAction.run();
            }
            clearBatch();
        });
        batchBar.getChildren().addAll(batchCnt, batchClear, batchGrow, batchActs);
        batchBar.getStyleClass().add("batch");
        batchBar.setVisible(false);
        batchBar.setManaged(false);
        batchBar.setAlignment(Pos.CENTER_LEFT);
        // The batch bar floats over the content, pinned bottom-centre with 24 px side margins and
        // 16 px below.
        mainStack.getChildren().addAll(center, batchBar);
        StackPane.setAlignment(batchBar, Pos.BOTTOM_CENTER);
        StackPane.setMargin(batchBar, new javafx.geometry.Insets(0, 24, 16, 24));

        chrome.setTop(top);
        chrome.setLeft(nav);
        chrome.setCenter(mainStack);
        chrome.setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);

        noticeHead.getStyleClass().add("notice-dialog-head-label");
        noticeBack.getStyleClass().add("notice-dialog-back");
        noticeBack.setOnAction(e -> showNoticeList());
        noticeBack.setVisible(false);
        noticeBack.setManaged(false);
        HBox noticeHeadBar = new HBox(10, noticeBack, noticeHead);
        noticeHeadBar.setAlignment(Pos.CENTER_LEFT);
        noticeHeadBar.getStyleClass().add("notice-dialog-head");
        noticeDialogList.getStyleClass().add("notice-dialog-list");
        noticeScroll.setContent(noticeDialogList);
        noticeScroll.setFitToWidth(true);
        noticeScroll.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        noticeScroll.setVbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);
        noticeScroll.getStyleClass().add("notice-dialog-scroll");
        // The list stops at 360 px high and scrolls vertically beyond that, and it never scrolls
        // horizontally.
        noticeScroll.setMaxHeight(360);
        VBox noticeMain = new VBox(noticeScroll);
        noticeMain.getStyleClass().add("notice-dialog-main");
        noticeOk.setMinWidth(120);
        noticeOk.setOnAction(e -> onNoticeOk());
        HBox noticeFoot = new HBox(noticeOk);
        noticeFoot.getStyleClass().add("notice-dialog-foot");
        VBox noticeCard = new VBox(noticeHeadBar, noticeMain, noticeFoot);
        noticeCard.getStyleClass().add("notice-dialog");
        // Capping the card at pref size stops the mask's StackPane from stretching it to fill the
        // window.
        noticeCard.setMaxSize(Region.USE_PREF_SIZE, Region.USE_PREF_SIZE);
        noticeMask.getStyleClass().add("notice-mask");
        noticeMask.getChildren().add(noticeCard);
        StackPane.setAlignment(noticeCard, Pos.CENTER);
        // While hidden, the mask is also mouse-transparent so it cannot block clicks on the chrome
        // beneath.
        noticeMask.setVisible(false);
        noticeMask.setMouseTransparent(true);

        root.getChildren().addAll(chrome, noticeMask);
        highlight("shop");
    }

    /**
     * Does nothing when there are no notices. NoticeBanner.listMode decides between the index list
     * and jumping straight to item 0 with no back button. Making OK both default and cancel means
     * Enter and Escape each run onNoticeOk.
     */
    void showNoticeDialog() {
        if (noticeItems.isEmpty()) return;
        if (NoticeBanner.listMode(noticeItems.size())) {
            showNoticeList();
        } else {
            showNoticeDetail(noticeItems.get(0), false);
        }
        noticeMask.setVisible(true);
        noticeMask.setMouseTransparent(false);
        noticeOk.setDefaultButton(true);
        noticeOk.setCancelButton(true);
        noticeOk.requestFocus();
    }

    /**
     * Resets the detail flag, hides the mask and releases Enter/Escape from the OK button. Focus
     * is requested on root immediately and again on a later pulse.
     */
    void hideNoticeDialog() {
        noticeDetailOpen = false;
        noticeMask.setVisible(false);
        noticeMask.setMouseTransparent(true);
        noticeOk.setDefaultButton(false);
        noticeOk.setCancelButton(false);
        root.requestFocus();
        Platform.runLater(() -> root.requestFocus());
    }

    /**
     * In list mode, OK (or Enter/Escape) from a detail returns to the list, and only OK from the
     * list closes and acknowledges. For example, with three notices in list mode: open shows the
     * list, clicking a row shows detail, OK shows the list again, and OK then closes and calls
     * ackNotices. In single mode, OK from the detail closes at once.
     */
    private void onNoticeOk() {
        if (noticeDetailOpen && NoticeBanner.listMode(noticeItems.size())) {
            showNoticeList();
            return;
        }
        hideNoticeDialog();
        app.ackNotices();
    }

    /**
     * Rebuilds every row on each call. Separators go only between rows, so 3 notices give 5
     * children. The container's style class switches to the index look and the scroll resets to
     * the top.
     */
    private void showNoticeList() {
        noticeDetailOpen = false;
        noticeBack.setVisible(false);
        noticeBack.setManaged(false);
        noticeHead.setText("公告（" + noticeItems.size() + "）");
        noticeDialogList.getStyleClass().setAll("notice-dialog-index");
        List<Node> rows = new ArrayList<>();
        for (int i = 0; i < noticeItems.size(); i++) {
            if (i > 0) {
                Region sep = new Region();
                sep.getStyleClass().add("notice-dialog-sep");
                rows.add(sep);
            }
            rows.add(noticeRow(noticeItems.get(i)));
        }
        noticeDialogList.getChildren().setAll(rows);
        noticeScroll.setVvalue(0);
    }

    /**
     * fromList controls the back button: true when opened by clicking a row, false when the dialog
     * opens straight to item 0.
     */
    private void showNoticeDetail(NoticeBanner.Item item, boolean fromList) {
        noticeDetailOpen = true;
        noticeBack.setVisible(fromList);
        noticeBack.setManaged(fromList);
        noticeHead.setText("公告");
        noticeDialogList.getStyleClass().setAll("notice-dialog-list");
        noticeDialogList.getChildren().setAll(noticeBlock(item));
        noticeScroll.setVvalue(0);
    }

    /**
     * The unread dot depends on the single noticesUnread flag, so either every row gets it or none
     * does. A row is rebuilt only when showNoticeList runs again.
     */
    private Node noticeRow(NoticeBanner.Item item) {
        Label title = new Label(item.title());
        title.getStyleClass().add("notice-dialog-row-title");
        title.setWrapText(true);
        title.setMaxWidth(280);
        HBox.setHgrow(title, Priority.ALWAYS);
        Label view = new Label("查看");
        view.getStyleClass().add("notice-dialog-row-view");
        HBox line = new HBox(8);
        // 有未读时标题前加小红点
        if (noticesUnread) {
            Region dot = new Region();
            dot.getStyleClass().add("notice-unread-dot");
            line.getChildren().add(dot);
        }
        line.getChildren().addAll(title, view);
        line.setAlignment(Pos.CENTER_LEFT);
        VBox row = new VBox(4, line);
        row.getStyleClass().add("notice-dialog-row");
        String time = Labels.formatTime(item.createdAt());
        // The time line is left out when Labels.formatTime gives a blank string.
        if (!time.isBlank()) {
            Label timeLabel = new Label(time);
            timeLabel.getStyleClass().add("notice-dialog-time");
            row.getChildren().add(timeLabel);
        }
        row.setOnMouseClicked(e -> showNoticeDetail(item, true));
        return row;
    }

    /** 详情容器里用的正文块：标题 + 时间 + 长正文，不自带点击或返回键。 */
    private static Node noticeBlock(NoticeBanner.Item item) {
        Label title = new Label(item.title());
        title.getStyleClass().add("notice-dialog-title");
        title.setWrapText(true);
        title.setMaxWidth(360);
        VBox box = new VBox(6);
        box.getStyleClass().add("notice-dialog-item");
        box.getChildren().add(title);
        String time = Labels.formatTime(item.createdAt());
        if (!time.isBlank()) {
            Label timeLabel = new Label(time);
            timeLabel.getStyleClass().add("notice-dialog-time");
            box.getChildren().add(timeLabel);
        }
        // The body is added only when it is non-null and non-blank, so a title-only notice shows
        // just title and time.
        if (item.body() != null && !item.body().isBlank()) {
            Label body = new Label(item.body());
            body.getStyleClass().add("notice-dialog-body");
            body.setWrapText(true);
            body.setMaxWidth(360);
            box.getChildren().add(body);
        }
        return box;
    }

    /**
     * Order matters. The nav highlight and lock row are recomputed for the new page, the previous
     * page's batch bar and actions are cleared, and the account popup is closed before the page is
     * swapped in. Region pages are stretched and pinned top-left, while other nodes keep
     * StackPane's centred placement.
     */
    void show(String navId, Node page) {
        active = navId;
        highlight(navId);
        applyLockRow();
        clearBatch();
        hideMePop();
        center.getChildren().setAll(page);
        if (page instanceof Region r) {
            r.setMaxWidth(Double.MAX_VALUE);
            r.setMaxHeight(Double.MAX_VALUE);
            StackPane.setAlignment(page, Pos.TOP_LEFT);
        }
    }

    private void hideMePop() {
        mePopup.hide();
    }

    /**
     * A second click closes an open popup. Otherwise it returns quietly if the button is not in a
     * scene or not on screen (localToScreen gives null).
     */
    private void toggleMePop() {
        if (mePopup.isShowing()) {
            hideMePop();
            return;
        }
        if (meBtn == null || meBtn.getScene() == null) {
            return;
        }
        // The popup's content lives in a separate window, so the scene's stylesheets are copied
        // and CSS applied before prefWidth is measured.
        mePop.getStylesheets().setAll(meBtn.getScene().getStylesheets());
        mePop.applyCss();
        mePop.autosize();
        double pw = Math.max(160, mePop.prefWidth(-1));
        double ph = mePop.prefHeight(-1);
        Bounds b = meBtn.localToScreen(meBtn.getBoundsInLocal());
        if (b == null) {
            return;
        }
        // Aligns the popup's right edge with the button's right edge, 6 px below it. For example,
        // a button right edge at screen x 1200 with pw 180 gives x 1020.
        double x = b.getMaxX() - pw;
        double y = b.getMaxY() + 6;
        mePopup.show(meBtn, x, y);
        // Resizing after show enforces the width of at least 160 px computed above.
        mePop.resize(pw, ph);
    }

    /**
     * The lock row appears only on the shop, catalog and fission pages, and only when bindMe set
     * lockWanted. The activate button additionally needs lockNeedsActivate.
     */
    private void applyLockRow() {
        boolean show = lockWanted
                && ("shop".equals(active) || "catalog".equals(active) || "fission".equals(active));
        lockRow.setVisible(show);
        lockRow.setManaged(show);
        goActivate.setVisible(show && lockNeedsActivate);
        goActivate.setManaged(show && lockNeedsActivate);
    }

    /**
     * Both flags are written only by bindMe and read only by applyLockRow.
     */
    private boolean lockWanted;
    private boolean lockNeedsActivate;

    String activeNav() {
        // Returns "" when active is null. currentNav returns the raw value.
        return active == null ? "" : active;
    }

    /** 绑定公告：展开时显示公告条，收起时显示铃铛入口。 */
    void bindNotices(List<NoticeBanner.Item> items, boolean expanded) {
        // Null becomes an empty list, and the copy keeps later changes to the caller's list out. A
        // valid item 0 shows the strip when expanded and the bell when collapsed, and a missing or
        // invalid item 0 shows neither. Id and body are still taken from item 0 even when it is
        // invalid.
        noticeItems = items == null ? List.of() : List.copyOf(items);
        NoticeBanner.Item latest = noticeItems.isEmpty() ? null : noticeItems.get(0);
        noticeId = latest == null ? 0 : latest.id();
        noticeBody = latest != null && latest.body() != null ? latest.body() : "";
        boolean hasValid = latest != null && latest.valid();
        noticeTitle.setText(hasValid ? latest.title() : "");
        noticeStrip.setVisible(hasValid && expanded);
        noticeStrip.setManaged(hasValid && expanded);
        noticeEntry.setVisible(hasValid && !expanded);
        noticeEntry.setManaged(hasValid && !expanded);
        boolean showDot = noticesUnread && hasValid && !expanded;
        noticeDot.setVisible(showDot);
        noticeDot.setManaged(showDot);
    }

    void setNoticeUnread(boolean unread) {
        noticesUnread = unread;
        // The dot shows only while the bell itself is visible. An open notice list keeps its old
        // row dots until it is rebuilt.
        boolean showDot = unread && noticeEntry.isVisible();
        noticeDot.setVisible(showDot);
        noticeDot.setManaged(showDot);
    }

    void collapseNotice() {
        // Re-binds the same items collapsed: the strip hides and, for a valid notice, the bell
        // appears.
        bindNotices(noticeItems, false);
    }

    long noticeId() {
        return noticeId;
    }

    String noticeTitleText() {
        return noticeTitle.getText();
    }

    String noticeBodyText() {
        return noticeBody;
    }

    void bindMe(JsonNode me) {
        JsonNode q = me.path("quota");
        JsonNode copy = me.path("copy");
        // Usage text falls back from copy.usageLine to quota.slotLabel, then to a dash.
        String line = copy.path("usageLine").asText("");
        if (line.isBlank()) {
            line = q.path("slotLabel").asText("");
        }
        // 已到期时加过期样式
        usageImages.setText(line.isBlank() ? "—" : line);
        // Removing before a possible add keeps at most one expired class on the label across
        // repeated binds.
        usageImages.getStyleClass().remove("metric-expired");
        if (line.contains("已到期")) {
            usageImages.getStyleClass().add("metric-expired");
        }
        // 能解析出「已用 / 总量」时才显示进度条
        double usageRatio = usageRatio(line);
        boolean showBar = usageRatio >= 0;
        imageBar.setVisible(showBar);
        imageBar.setManaged(showBar);
        if (showBar) {
            imageBar.setProgress(usageRatio);
        }
        banner.setVisible(false);
        banner.setManaged(false);

        if (q.path("lockFission").asBoolean()) {
            // The default text applies only when "lock" is missing. A present but blank value
            // makes setOptional hide the label, which leaves lockWanted false and the row hidden.
            String lockText = copy.path("lock").asText("裂变已锁定");
            setOptional(lock, lockText);
            // The activate button is wanted only for the email_unverified lock reason, and only
            // while the lock text is shown.
            boolean needActivate = "email_unverified".equals(q.path("lockReason").asText(""));
            lockWanted = lock.isVisible();
            lockNeedsActivate = needActivate && lock.isVisible();
            applyLockRow();
        } else {
            setOptional(lock, "");
            lockWanted = false;
            lockNeedsActivate = false;
            applyLockRow();
        }

        // 选品库导航始终可见
        catalogBtn.setVisible(true);
        catalogBtn.setManaged(true);

        // The display name falls back from nickname to username and is shared by the sidebar, the
        // account button and the popup.
        String shown = me.path("nickname").asText("");
        if (shown.isBlank()) {
            shown = me.path("username").asText("");
        }
        nick.setText(shown);
        // 「我的」入口优先显示用户昵称，完整名通过 tooltip 查看
        topNick.setText(shown);
        topNick.setTooltip(new javafx.scene.control.Tooltip(shown));
        mePopNick.setText(shown);
        avatarView.setImage(Avatars.image(me.path("avatarId").asInt(0), 30));
        topAvatar.setImage(Avatars.image(me.path("avatarId").asInt(0), 26));
        // Status prefers quota.status and falls back to the top-level status.
        String status = q.path("status").asText(me.path("status").asText(""));
        boolean superAdmin = me.path("superAdmin").asBoolean(false);
        boolean staff = me.path("staff").asBoolean(false);
        // Curator counts only for users who are neither staff nor super admin. Paying is true from
        // the flag or from an "active" status.
        boolean curator = me.path("catalogCurator").asBoolean(false) && !staff && !superAdmin;
        boolean paying = me.path("paying").asBoolean(false) || "active".equals(status);
        String badge = Labels.identityBadge(status, superAdmin, staff, curator, paying);
        String badgeStyle = Labels.identityBadgeStyle(status, superAdmin, staff, curator, paying);
        vipBadge.setText(badge);
        // setAll replaces the previous identity style, so only one badge style remains after each
        // bind.
        vipBadge.getStyleClass().setAll("vip-badge", badgeStyle);
        mePopBadge.setText(badge);
        mePopBadge.getStyleClass().setAll("vip-badge", badgeStyle);
    }

    void setBatch(int selected, int pageTotal, Runnable onClear, Node... actions) {
        // A selection of zero or less hides the bar instead of showing a zero count.
        if (selected <= 0) {
            clearBatch();
            return;
        }
        batchClearAction = onClear;
        batchClear.setText("取消选择");
        // The per-page count is appended only when pageTotal is positive. For example, 3 selected
        // of 20 on the page shows both numbers, and pageTotal 0 shows only the 3.
        String pageBit = pageTotal > 0 ? " / 本页 " + pageTotal + " 件" : "";
        batchCnt.setText("已选 " + selected + " 件" + pageBit);
        // Actions replace those from any earlier call.
        batchActs.getChildren().setAll(actions);
        batchBar.setVisible(true);
        batchBar.setManaged(true);
    }

    void clearBatch() {
        // Drops the callback without running it; only the cancel button runs it.
        batchClearAction = null;
        batchBar.setVisible(false);
        batchBar.setManaged(false);
        batchActs.getChildren().clear();
    }

    String currentNav() {
        return active;
    }

    void setShops(List<ShopItem> items, String selectedUser) {
        // The guard is reset in finally, so an exception cannot leave the combo ignoring later
        // user choices.
        updatingShops = true;
        try {
            shopBox.getItems().setAll(items);
            ShopItem match = null;
            if (selectedUser != null && !selectedUser.isBlank()) {
                match = items.stream()
                        .filter(s -> selectedUser.equals(s.userName()))
                        .findFirst()
                        .orElse(null);
            }
            // Falls back to the first shop when selectedUser is blank or matches nothing. For
            // example, items [a, b] with "c" selects a, and the app is not notified. An empty list
            // leaves the value null.
            if (match == null && !items.isEmpty()) {
                match = items.get(0);
            }
            shopBox.setValue(match);
            shopBox.setPromptText(items.isEmpty() ? "未连接闲管家" : "选择店铺");
        } finally {
            updatingShops = false;
        }
    }

    List<ShopItem> shopItems() {
        // Returns a snapshot, so callers cannot change the combo's items through it.
        return List.copyOf(shopBox.getItems());
    }

    String selectedShopUser() {
        ShopItem item = shopBox.getValue();
        return item == null ? "" : item.userName();
    }

    int shopCount() {
        return shopBox.getItems().size();
    }

    static ShopItem shopItem(JsonNode n) {
        // A missing user_name becomes "", which also makes selectShop receive "" for that shop.
        String user = n.path("user_name").asText("");
        return new ShopItem(user, shopLabel(n));
    }

    static String shopLabel(JsonNode n) {
        String user = n.path("user_name").asText("");
        String nickName = n.path("user_nick").asText("");
        String shop = n.path("shop_name").asText("");
        // The label prefers the nickname, then the shop name, then the user name.
        String shown = !nickName.isBlank() ? nickName : !shop.isBlank() ? shop : user;
        return shown.isBlank() ? user : shown;
    }

    /** 多店铺下拉：每项给头像色块 + 昵称，打开列表时当前选中项带勾。 */
    private ListCell<ShopItem> shopCell(boolean inList) {
        // A fresh row is built on every update. Empty cells clear both text and graphic so
        // recycled cells show nothing stale.
        return new ListCell<>() {
            @Override
            protected void updateItem(ShopItem item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) {
                    setText(null);
                    setGraphic(null);
                    return;
                }
                String user = item.userName() == null ? "" : item.userName();
                String name = (item.label() == null || item.label().isBlank()) ? user : item.label();
                // The avatar block shows the first character of the name, or a fixed placeholder
                // when the name is blank.
                String face = name.isBlank() ? "店" : name.substring(0, 1);
                Label dot = new Label(face);
                dot.getStyleClass().add("shop-dot");
                Label title = new Label(name);
                title.getStyleClass().add("shop-cell-name");
                title.setMaxWidth(Double.MAX_VALUE);
                title.setTextOverrun(OverrunStyle.ELLIPSIS);
                HBox.setHgrow(title, Priority.ALWAYS);
                // Only cells inside the open list compare their user with the combo's value at
                // render time, so at most the selected shop's row gets the tick.
                boolean current = inList && user.equals(
                        shopBox.getValue() == null ? "" : shopBox.getValue().userName());
                HBox row;
                if (current) {
                    Label mark = new Label("✓");
                    mark.getStyleClass().add("shop-cell-name");
                    row = new HBox(8, dot, title, mark);
                } else {
                    row = new HBox(8, dot, title);
                }
                row.setAlignment(Pos.CENTER_LEFT);
                setGraphic(row);
                setText(null);
            }
        };
    }

    /** 左栏导航按钮：图标在左、文字在右。 */
    private Button navBtn(String id, String text, String icon, Runnable action) {
        Button b = new Button(text);
        b.setGraphic(Icons.nav(icon));
        b.setContentDisplay(ContentDisplay.LEFT);
        b.setGraphicTextGap(8);
        b.getStyleClass().add("nav-btn");
        // The button's own id is highlighted before its action runs.
        b.setOnAction(e -> {
            highlight(id);
            action.run();
        });
        buttons.put(id, b);
        return b;
    }

    /** 高亮当前功能区：plans 归入『设置』。 */
    private void highlight(String id) {
        // Clears every highlight first, so an id with no button leaves none active. "plans" maps
        // to the settings button.
        buttons.forEach((k, b) -> b.getStyleClass().remove("active"));
        String navId = "plans".equals(id) ? "settings" : id;
        Button b = buttons.get(navId);
        if (b != null && !b.getStyleClass().contains("active")) {
            b.getStyleClass().add("active");
        }
    }

    /**
     * Takes the first "number unit / number unit" pair in the line, with units KB, MB, GB or TB,
     * uppercase only. For "512 MB / 2 GB": 512×1024² ÷ (2×1024³) = 0.25. It returns -1 without a
     * match or with a zero total, and clamps the result to 0..1 so overuse shows a full bar.
     */
    private static double usageRatio(String line) {
        if (line == null || line.isBlank()) return -1;
        Matcher matcher = Pattern.compile("(\\d+(?:\\.\\d+)?)\\s*(KB|MB|GB|TB)\\s*/\\s*(\\d+(?:\\.\\d+)?)\\s*(KB|MB|GB|TB)")
                .matcher(line);
        if (!matcher.find()) return -1;
        double used = toBytes(Double.parseDouble(matcher.group(1)), matcher.group(2));
        double total = toBytes(Double.parseDouble(matcher.group(3)), matcher.group(4));
        if (total <= 0) return -1;
        return Math.max(0, Math.min(1, used / total));
    }

    private static double toBytes(double amount, String unit) {
        // Uses binary 1024 steps. The default branch covers KB, since the regex admits only those
        // four units.
        return switch (unit) {
            case "TB" -> amount * 1024 * 1024 * 1024 * 1024;
            case "GB" -> amount * 1024 * 1024 * 1024;
            case "MB" -> amount * 1024 * 1024;
            default -> amount * 1024;
        };
    }

    /**
     * Fixed 8 px height, with width between 140 and 280 px.
     */
    private static ProgressBar metricBar() {
        ProgressBar p = Ui.bar(0);
        p.setMinWidth(140);
        p.setPrefWidth(200);
        p.setMaxWidth(280);
        p.setMinHeight(8);
        p.setPrefHeight(8);
        p.setMaxHeight(8);
        return p;
    }

    /** 非空才显示，空时隐藏且不占位。 */
    private static void setOptional(Label field, String text) {
        // Null or blank text empties, hides and unmanages the label so it takes no space, and any
        // other text shows it.
        boolean show = text != null && !text.isBlank();
        field.setText(show ? text : "");
        field.setVisible(show);
        field.setManaged(show);
    }

    private static void setOptional(TextInputControl field, String text) {
        boolean show = text != null && !text.isBlank();
        field.setText(show ? text : "");
        field.setVisible(show);
        field.setManaged(show);
    }

    private static double parseGb(String raw) {
        try {
            return Double.parseDouble(raw.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    record ShopItem(String userName, String label) {
        @Override
        public String toString() {
            return label;
        }
    }
}
