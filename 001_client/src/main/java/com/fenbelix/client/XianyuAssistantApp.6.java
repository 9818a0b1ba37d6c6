package com.fenbelix.client;

import com.fasterxml.jackson.databind.JsonNode;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Application;
import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.shape.Polygon;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.util.Duration;

public class XianyuAssistantApp extends Application {
    private final ApiClient api = new ApiClient();
    private Stage stage;
    private AppShell shell;

    /** 当前是否持有选品库权限。 */
    private volatile boolean catalogEntitled;

    /** 每次进入选品库递增，用于丢弃过期的异步回调。 */
    private final AtomicInteger catalogNavGen = new AtomicInteger();

    /**
     * kind is "leaf", "group" or "note", and only group carries children. List.of rejects null
     * child strings.
     */
    record PlanItem(String kind, String text, List<String> children) {
        static PlanItem leaf(String text) {
            return new PlanItem("leaf", text, List.of());
        }

        static PlanItem group(String text, String... children) {
            return new PlanItem("group", text, List.of(children));
        }

        static PlanItem note(String text) {
            return new PlanItem("note", text, List.of());
        }
    }

    /** 微信扫码支付弹框：二维码 + 轮询订单状态。 */
    private void showWechatPayDialog(long orderId, String expireAtRaw, TextArea err,
            String productName, String amountYuan, Image qrImage) {
        Dialog<Void> dlg = new Dialog<>();
        dlg.setTitle("闲高手工作台");
        dlg.initModality(Modality.APPLICATION_MODAL);
        // Owner and stylesheets are applied only when the main window exists.
        if (stage != null) dlg.initOwner(stage);
        DialogPane pane = dlg.getDialogPane();
        pane.getStyleClass().add("wechat-pay-dialog");
        // 弹框不在主 scene 内，需显式带上主题 CSS（.wechat-pay-*）。
        if (stage != null && stage.getScene() != null) {
            pane.getStylesheets().setAll(stage.getScene().getStylesheets());
        }
        pane.setHeaderText(null);

        Region topBar = new Region();
        topBar.getStyleClass().add("wechat-pay-topbar");
        topBar.setMinHeight(4);
        topBar.setPrefHeight(4);
        topBar.setMaxWidth(Double.MAX_VALUE);

        Label brand = new Label("微信支付");
        brand.getStyleClass().add("wechat-pay-brand");
        Label amountLbl = new Label("\u00a5" + amountYuan);
        amountLbl.getStyleClass().add("wechat-pay-amount");
        Label productLbl = new Label(productName == null ? "" : productName);
        productLbl.getStyleClass().add("wechat-pay-product");
        productLbl.setWrapText(true);
        productLbl.setMaxWidth(280);

        ImageView qrView = new ImageView(qrImage);
        qrView.setFitWidth(220);
        qrView.setFitHeight(220);
        qrView.setPreserveRatio(true);
        StackPane qrWrap = new StackPane(qrView);
        qrWrap.getStyleClass().add("wechat-pay-qr-wrap");

        Label hint = new Label("请使用微信扫一扫");
        hint.getStyleClass().add("wechat-pay-hint");
        Label norefund = new Label("虚拟产品不支持退款，请确认后再支付");
        norefund.getStyleClass().addAll("muted", "wechat-pay-norefund");
        norefund.setWrapText(true);
        norefund.setMaxWidth(280);
        Label status = new Label("等待支付中…");
        status.getStyleClass().add("wechat-pay-status");

        VBox inner = new VBox(10, brand, amountLbl, productLbl, qrWrap, hint, norefund, status);
        inner.setAlignment(Pos.CENTER);
        inner.setPadding(new Insets(20, 28, 8, 28));
        inner.getStyleClass().add("wechat-pay-body");

        VBox root = new VBox(topBar, inner);
        root.setAlignment(Pos.TOP_CENTER);
        pane.setContent(root);
        pane.setPrefWidth(360);

        ButtonType later = new ButtonType("稍后再说", ButtonBar.ButtonData.CANCEL_CLOSE);
        pane.getButtonTypes().setAll(later);

        dlg.setOnShown(ev -> _lambda$showWechatPayDialog$99(pane, later, ev));
        // Polling is set up before show() so the hidden handler is already in place. The status
        // label is passed so the tick handler can update the waiting text.
        startPayOrderPolling(orderId, expireAtRaw, err, dlg, status);
        dlg.show();
    }

    /** ¥1 / ¥9.9 等展示，去掉多余尾零。 */
    private static String formatPriceYuan(double yuan) {
        // HALF_UP to two places, then trailing zeros are dropped. For example, 9.90 gives "9.9",
        // 1.0 gives "1", and 9.995 gives "10". toPlainString keeps "10" from printing as "1E+1".
        return BigDecimal.valueOf(yuan)
                .setScale(2, RoundingMode.HALF_UP)
                .stripTrailingZeros()
                .toPlainString();
    }

    private void openPayFormInBrowser(String html) throws IOException {
        // Reject empty input before any temp file is created.
        if (html == null || html.isBlank()) throw new IOException("empty pay form");
        Path tmp = Files.createTempFile("xyzs-alipay-", ".html");
        Files.writeString(tmp, html, StandardCharsets.UTF_8);
        // The file is removed only when the JVM exits, so the browser can still open it after this
        // method returns.
        tmp.toFile().deleteOnExit();
        getHostServices().showDocument(tmp.toUri().toString());
    }

    private void pollPayOrder(long orderId, String expireAtRaw, TextArea err, String waitText) {
        Alert wait = new Alert(Alert.AlertType.INFORMATION);
        wait.setTitle("闲高手工作台");
        wait.setHeaderText("正在等待支付…");
        wait.setContentText(waitText == null || waitText.isBlank()
                ? "付完后本窗口会自动更新；也可稍后回到开通页刷新。" : waitText);
        ButtonType later = new ButtonType("稍后再说", ButtonBar.ButtonData.CANCEL_CLOSE);
        wait.getButtonTypes().setAll(later);
        // The Alert has no status label, so null is passed for it.
        startPayOrderPolling(orderId, expireAtRaw, err, wait, null);
        wait.show();
    }

    /** 每 2 秒轮询一次订单状态；弹框关闭时交给关闭回调收尾。 */
    private void startPayOrderPolling(long orderId, String expireAtRaw, TextArea err,
                                      Dialog<?> dlg, Label statusLabel) {
        // A blank or unparsable expiry gives null, meaning the expiry is unknown.
        Instant expireAt = parseInstant(expireAtRaw);
        var done = new AtomicBoolean(false);
        var finalProbe = new AtomicBoolean(false);
        var timeline = new Timeline();
        // Polling runs every 2 seconds with no cycle limit. It stops only through the tick handler
        // or the hidden handler below.
        timeline.getKeyFrames().add(new KeyFrame(Duration.seconds(2),
                ev -> _lambda$startPayOrderPolling$108(done, expireAt, statusLabel, finalProbe, timeline,
                        orderId, dlg, ev)));
        timeline.setCycleCount(Timeline.INDEFINITE);
        // The hidden handler is registered before the caller shows the dialog, so closing it by
        // any route reaches the shared done flag and timeline.
        dlg.setOnHidden(ev -> _lambda$startPayOrderPolling$109(done, timeline, ev));
        timeline.play();
    }

    private static Instant parseInstant(String raw) {
        if (raw == null || raw.isBlank()) return null;
        try {
            // Input is trimmed first. Any parse failure yields null instead of throwing.
            return Instant.parse(raw.trim());
        } catch (Exception ignored) {
            return null;
        }
    }

    private static VBox planItemBlock(String title, List<PlanItem> items) {
        Label t = new Label(title);
        t.getStyleClass().add("plan-card-section");
        VBox body = new VBox(7);
        body.getStyleClass().add("plan-card-list");
        for (PlanItem it : items) {
            if ("group".equals(it.kind())) {
                body.getChildren().add(planFeatureRow("group", it.text(), "plan-card-bullet"));
                VBox kids = new VBox(5);
                kids.getStyleClass().add("plan-card-sublist");
                for (String child : it.children()) {
                    kids.getChildren().add(planFeatureRow("check", child, "plan-card-subbullet"));
                }
                body.getChildren().add(kids);
            } else if ("note".equals(it.kind())) {
                body.getChildren().add(planFeatureRow("note", it.text(), "plan-card-note"));
            } else {
                body.getChildren().add(planFeatureRow("leaf", it.text(), "plan-card-bullet"));
            }
        }
        return new VBox(8, t, body);
    }

    private static HBox planFeatureRow(String kind, String text, String textClass) {
        Node mark = switch (kind) {
            case "group" -> planTriMark(true);
            case "check" -> planGlyphMark("✓", "plan-card-mark-check");
            case "note" -> planGlyphMark("·", "plan-card-mark-note");
            default -> planTriMark(false);
        };
        Label content = new Label(text == null ? "" : text);
        content.setWrapText(true);
        content.getStyleClass().add(textClass);
        HBox.setHgrow(content, Priority.ALWAYS);
        HBox row = new HBox(8, mark, content);
        row.setAlignment(Pos.TOP_LEFT);
        row.getStyleClass().add("plan-feature-row");
        return row;
    }

    private static StackPane planMarkBox(Node glyph) {
        StackPane box = new StackPane(glyph);
        box.getStyleClass().add("plan-card-mark-box");
        // A fixed 14×14 box keeps text glyphs and triangles aligned in one column.
        box.setMinSize(14, 14);
        box.setPrefSize(14, 14);
        box.setMaxSize(14, 14);
        return box;
    }

    private static Node planTriMark(boolean downward) {
        Polygon tri = new Polygon();
        if (downward) {
            // Points lie inside the 14×14 mark box. Downward marks a group heading, and the other
            // shape points right for a leaf.
            tri.getPoints().setAll(2d, 4d, 12d, 4d, 7d, 11d);
        } else {
            tri.getPoints().setAll(4d, 2d, 11d, 7d, 4d, 12d);
        }
        tri.getStyleClass().add("plan-card-tri");
        return planMarkBox(tri);
    }

    private static Node planGlyphMark(String glyph, String markClass) {
        Label mark = new Label(glyph);
        mark.getStyleClass().addAll("plan-card-mark-text", markClass);
        return planMarkBox(mark);
    }

    void showCatalog() {
        // Bump the generation before anything else so that any /me callback still in flight from
        // an earlier visit sees a newer value and drops its result.
        int gen = catalogNavGen.incrementAndGet();
        paint("catalog", loadingPage("选品库"));
        // 已确认有权限就直接开页；否则先取一次 /me 再判断。
        if (catalogEntitled) {
            showCatalogContent(null, gen);
            return;
        }
        Forms.runIo(() -> {
            JsonNode me = api.get("/api/v1/me");
            Platform.runLater(() -> {
                // Discard the response if the user entered the catalog again or moved to another
                // page while /me was loading. Otherwise it would repaint over the current view.
                if (gen != catalogNavGen.get() || shell == null || !"catalog".equals(shell.activeNav())) return;
                applyMeFeatures(me);
                shell.bindMe(me);
                // The entitlement flag is read again here, after the /me response has been
                // applied.
                if (!catalogEntitled) {
                    showMemberGate("catalog", "选品库", "选品库", me);
                    return;
                }
                showCatalogContent(null, gen);
            });
        }, msg -> Platform.runLater(() -> {
            Ui.info(msg == null || msg.isBlank() ? "无法打开选品库。" : msg);
        }));
    }

    private void showCatalogContent(JsonNode preloaded) {
        // This uses the current generation, so it only matches callbacks started since the latest
        // catalog entry.
        showCatalogContent(preloaded, catalogNavGen.get());
    }

}
