package com.fenbelix.client;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.ByteArrayInputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import javafx.application.Application;
import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.image.Image;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;

public class XianyuAssistantApp extends Application {
    private final ApiClient api = new ApiClient();
    private Stage stage;

    record PlanItem(String kind, String text, List<String> children) {
        static PlanItem leaf(String text) { return new PlanItem("leaf", text, List.of()); }
        static PlanItem group(String text, String... kids) { return new PlanItem("group", text, List.of(kids)); }
        static PlanItem note(String text) { return new PlanItem("note", text, List.of()); }
    }

    /**
     * Always returns null so callers can write "groupTitle = flushPlanGroup(...)" to close the
     * open group in one step. A group is emitted even with no children, and kids is copied before
     * it is cleared so the stored list is not emptied afterwards.
     */
    private static String flushPlanGroup(List<PlanItem> out, String title, List<String> kids) {
        if (title != null) {
            out.add(new PlanItem("group", title, List.copyOf(kids)));
            kids.clear();
        }
        return null;
    }

    /**
     * 说明面板：标题 + 正文的卡片。
     */
    private static VBox planRuleCard(String title, Label body) {
        Label head = new Label(title);
        head.getStyleClass().add("plan-rule-title");
        body.getStyleClass().add("plan-rule-body");
        VBox card = new VBox(8, head, body);
        card.getStyleClass().add("plan-rule");
        return card;
    }

    /**
     * Parses the intro text line by line into plan items. A blank line closes the open group. A
     * "▼" or "分组：/分组:" line opens a group. Indented or bulleted lines become children only while a
     * group is open. "·/•/注/说明" lines become notes, and anything else is a leaf. Null, blank or
     * fully filtered input returns fallback as given.
     */
    static List<PlanItem> planItemsFromIntro(String intro, List<PlanItem> fallback) {
        if (intro == null || intro.isBlank()) return fallback;
        List<PlanItem> out = new ArrayList<>();
        String groupTitle = null;
        List<String> groupKids = new ArrayList<>();
        for (String raw : intro.split("\\R")) {
            if (raw == null) continue;
            // Indentation is checked on the raw line because trim() below would remove it.
            boolean indented = !raw.isEmpty() && (raw.charAt(0) == ' ' || raw.charAt(0) == '\t');
            String line = raw.trim();
            if (line.isEmpty()) {
                groupTitle = flushPlanGroup(out, groupTitle, groupKids);
                continue;
            }
            boolean childBullet = line.startsWith("-") || line.startsWith("–") || line.startsWith("—")
                    || line.startsWith("*") || line.startsWith("✓") || line.startsWith("√");
            // With no group open, a bulleted line falls through and ends up as a leaf with its
            // bullet character kept.
            if (groupTitle != null && (indented || childBullet)) {
                String child = childBullet
                        ? line.replaceFirst("^[-–—*✓√]\\s*", "").trim()
                        : line;
                if (!child.isBlank()) groupKids.add(child);
                continue;
            }
            // Any non-child line ends the current group before it is classified.
            groupTitle = flushPlanGroup(out, groupTitle, groupKids);
            if (line.startsWith("▼") || line.startsWith("分组：") || line.startsWith("分组:")) {
                // Both prefixes take substring(3): "分组" is two chars plus a one-char colon in
                // either width, so "分组：套餐" gives "套餐". A blank title leaves no group open, because
                // the flush above already reset it.
                String title = line.startsWith("▼") ? line.substring(1).trim()
                        : (line.startsWith("分组：") ? line.substring(3).trim() : line.substring(3).trim());
                if (!title.isBlank()) groupTitle = title;
                continue;
            }
            boolean note = line.startsWith("·") || line.startsWith("•")
                    || line.startsWith("注：") || line.startsWith("注:")
                    || line.startsWith("说明：") || line.startsWith("说明:");
            if (note) {
                // The "·"/"•" marker is stripped first so that "· 注：x" also loses its "注：" prefix
                // and yields "x". "注" plus its colon is 2 chars, and "说明" plus its colon is 3.
                String text = line.replaceFirst("^[·•]\\s*", "");
                if (text.startsWith("注：") || text.startsWith("注:")) text = text.substring(2).trim();
                else if (text.startsWith("说明：") || text.startsWith("说明:")) text = text.substring(3).trim();
                if (!text.isBlank()) out.add(PlanItem.note(text));
                continue;
            }
            out.add(PlanItem.leaf(line));
        }
        // Closes a group still open at end of input. The return value is not needed here.
        flushPlanGroup(out, groupTitle, groupKids);
        return out.isEmpty() ? fallback : out;
    }

    /**
     * 套餐卡开通按钮。
     * 未开放在线支付：显示「联系开通」（pack 为「联系购买」）；不可购买：灰色不可点；
     * 否则显示「立即开通」+ 小字“虚拟产品不支持退款”。
     */
    private Node planSubscribeCta(String tone, boolean recommend, boolean alipayOn, boolean wechatOn, boolean buyable,
                                  String disabledLabel, Runnable onSubscribe, Runnable onContact) {
        VBox box = new VBox(8);
        // The no-channel check runs before the buyable check, so with payment off even unbuyable
        // plans show the contact button.
        if (!alipayOn && !wechatOn) {
            Button contact = Ui.primary("pack".equals(tone) ? "联系购买" : "联系开通");
            stylePlanCta(contact, tone, recommend);
            contact.setOnAction(e -> onContact.run());
            box.getChildren().add(contact);
            return box;
        }
        if (!buyable) {
            Button disabled = Ui.primary(disabledLabel == null || disabledLabel.isBlank() ? "暂不可购买" : disabledLabel);
            // A disabled button always gets the quiet style, whatever recommend says.
            stylePlanCta(disabled, tone, false);
            disabled.setDisable(true);
            box.getChildren().add(disabled);
            return box;
        }
        Button cta = Ui.primary("立即开通");
        stylePlanCta(cta, tone, recommend);
        cta.setOnAction(e -> onSubscribe.run());
        box.getChildren().add(cta);
        Label noRefund = new Label("虚拟产品不支持退款");
        noRefund.getStyleClass().add("muted");
        noRefund.setWrapText(true);
        noRefund.setMaxWidth(Double.MAX_VALUE);
        box.getChildren().add(noRefund);
        return box;
    }

    private static String formatPlanPrice(double yuan) {
        return formatPriceYuan(yuan);
    }

    private static Button payChannelButton(String label, String channelClass, Runnable onClick) {
        Button btn = new Button(label);
        btn.getStyleClass().addAll("button", "pay-btn", channelClass);
        btn.setMaxWidth(Double.MAX_VALUE);
        btn.setOnAction(e -> onClick.run());
        return btn;
    }

    /**
     * 套餐卡片开通按钮样式：tone 决定主色样式类，recommend 时挂 .plan-card-cta-recommend，
     * 其余挂 .plan-card-cta-quiet。
     */
    private static void stylePlanCta(Button cta, String tone, boolean recommend) {
        // tone goes straight into the class name; null would give "plan-card-cta-null".
        cta.getStyleClass().add("plan-card-cta-" + tone);
        if (recommend) {
            cta.getStyleClass().add("plan-card-cta-recommend");
        } else {
            cta.getStyleClass().add("plan-card-cta-quiet");
        }
        cta.setMaxWidth(Double.MAX_VALUE);
    }

    /**
     * 套餐卡片：套餐名 + 标签、价格、「包含内容」清单。
     * badge 非空时显示套餐名旁标签，hot=true 时高亮。
     * items 为「包含内容」清单；其中 PlanItem.kind=note 在卡片底部单独显示。
     * offCap 非空时在卡片底部追加一行说明。
     */
    private static Node planSelectCard(String badge, boolean hot, String name,
                                       double priceYuan, String period,
                                       List<PlanItem> items, String offCap) {
        Label nameLbl = new Label(name == null ? "" : name);
        nameLbl.getStyleClass().add("plan-card-name");
        Region headGrow = new Region();
        HBox.setHgrow(headGrow, Priority.ALWAYS);
        HBox head = new HBox(8, nameLbl, headGrow);
        head.setAlignment(Pos.TOP_LEFT);
        head.getStyleClass().add("plan-card-head");
        if (badge != null && !badge.isBlank()) {
            Label badgeLbl = new Label(badge);
            badgeLbl.getStyleClass().add("plan-ptag");
            if (hot) badgeLbl.getStyleClass().add("plan-ptag-hot");
            head.getChildren().add(badgeLbl);
        }

        Label priceLbl = new Label("¥" + formatPriceYuan(priceYuan));
        priceLbl.getStyleClass().add("plan-card-price");
        Label periodLbl = new Label("/" + (period == null ? "" : period));
        periodLbl.getStyleClass().add("plan-card-period");
        HBox priceRow = new HBox(3, priceLbl, periodLbl);
        priceRow.setAlignment(Pos.BASELINE_LEFT);
        priceRow.getStyleClass().add("plan-card-price-row");

        Label include = new Label("包含内容");
        include.getStyleClass().add("plan-kvlabel");
        VBox list = new VBox(4);
        list.getStyleClass().add("plan-card-list");
        List<String> notes = new ArrayList<>();
        if (items != null) {
            // Groups are flattened: the group title and each child are rendered as sibling bullets
            // at the same level. Notes are collected here and placed later.
            for (PlanItem item : items) {
                if (item == null) continue;
                if ("note".equals(item.kind())) {
                    notes.add(item.text());
                    continue;
                }
                if ("group".equals(item.kind())) {
                    list.getChildren().add(planSelectBullet(item.text()));
                    for (String child : item.children()) {
                        list.getChildren().add(planSelectBullet(child));
                    }
                    continue;
                }
                list.getChildren().add(planSelectBullet(item.text()));
            }
        }
        VBox body = new VBox(6, include, list);
        body.getStyleClass().add("plan-card-body");
        Region grow = new Region();
        VBox.setVgrow(grow, Priority.ALWAYS);

        VBox card = new VBox(12, head, priceRow, body, grow);
        // Notes are appended after the grow spacer, so they stay at the bottom of the card, below
        // the stretched space.
        for (String note : notes) {
            Label noteLbl = new Label(note);
            noteLbl.setWrapText(true);
            noteLbl.getStyleClass().add("plan-card-foot-note");
            card.getChildren().add(noteLbl);
        }
        if (offCap != null && !offCap.isBlank()) {
            Label off = new Label(offCap);
            off.setWrapText(true);
            off.getStyleClass().add("plan-off-cap");
            card.getChildren().add(off);
        }
        card.getStyleClass().add("plan-card");
        card.setMaxWidth(Double.MAX_VALUE);
        card.setMaxHeight(Double.MAX_VALUE);
        HBox.setHgrow(card, Priority.ALWAYS);
        return card;
    }

    /** 卡片 bullet：前缀点 + 文本。 */
    private static Node planSelectBullet(String text) {
        Label mark = new Label("•");
        mark.getStyleClass().add("plan-bullet-mark");
        Label body = new Label(text == null ? "" : text);
        body.setWrapText(true);
        body.getStyleClass().add("plan-card-bullet");
        HBox.setHgrow(body, Priority.ALWAYS);
        HBox row = new HBox(6, mark, body);
        row.setAlignment(Pos.TOP_LEFT);
        return row;
    }

    private void startPlanPurchase(String sku, double listPriceYuan, String productName,
                                   boolean alipayOn, boolean wechatOn, TextArea err) {
        if (!alipayOn && !wechatOn) {
            notifyPlans("在线支付未开放，请联系开通或兑卡密。", true);
            return;
        }
        // The quote request runs inside Forms.runIo. The dialog is then opened through
        // Platform.runLater, because JavaFX nodes must be built on the FX thread.
        Forms.runIo(() -> {
            String payYuan = formatPriceYuan(listPriceYuan);
            String hint = null;
            double expectedYuan = listPriceYuan;
            // Only "addon_boost_" SKUs are priced by a server quote; every other SKU is paid at
            // listPriceYuan.
            if (isProratedAddonSku(sku)) {
                String enc = URLEncoder.encode(sku, StandardCharsets.UTF_8);
                JsonNode q = api.get("/api/v1/pay/quote?sku=" + enc);
                String amountYuan = q.path("amountYuan").asText("");
                if (amountYuan != null && !amountYuan.isBlank()) {
                    payYuan = formatAmountYuan(amountYuan);
                    try {
                        // If the quoted amount is not numeric, the shown text still uses the
                        // server string, but the expected price stays at the list price. The
                        // order-time check compares against that expected price.
                        expectedYuan = Double.parseDouble(amountYuan.trim());
                    } catch (NumberFormatException ignored) {
                    }
                }
                int addDays = q.path("addDays").asInt(0);
                if (addDays > 0) {
                    hint = "按剩余 " + addDays + " 天折算（截取到分）";
                } else {
                    hint = "按基础版会员剩余天数折算（截取到分）";
                }
            }
            // Effectively-final copies so the runLater lambda can capture them.
            String displayYuan = payYuan;
            String displayHint = hint;
            double expect = expectedYuan;
            Platform.runLater(() -> showPayChannelDialog(sku, expect, displayYuan, productName, displayHint,
                    alipayOn, wechatOn, err));
        }, msg -> notifyPlans(msg, true));
    }

    private void showPayChannelDialog(String sku, double expectedYuan, String displayYuan, String productName,
                                      String hint, boolean alipayOn, boolean wechatOn, TextArea err) {
        Dialog<ButtonType> dialog = new Dialog<>();
        // Without a stage, the dialog has no owner and the main window's stylesheets are not
        // copied.
        if (stage != null) dialog.initOwner(stage);
        dialog.initModality(Modality.APPLICATION_MODAL);
        dialog.setTitle("闲高手工作台");

        DialogPane pane = dialog.getDialogPane();
        if (stage != null && stage.getScene() != null) {
            pane.getStylesheets().setAll(stage.getScene().getStylesheets());
        }
        pane.getStyleClass().add("plan-pay-dialog");

        Label title = new Label("确认开通");
        title.getStyleClass().add("h2");
        Label product = new Label(productName == null ? "" : productName);
        product.setWrapText(true);
        product.getStyleClass().add("plan-pay-dialog-product");
        Label amount = new Label("¥" + displayYuan);
        amount.getStyleClass().add("plan-pay-dialog-amount");
        VBox head = new VBox(6, title, product, amount);
        if (hint != null && !hint.isBlank()) {
            Label hintLbl = Ui.muted(hint);
            hintLbl.setWrapText(true);
            head.getChildren().add(hintLbl);
        }

        Label noRefund = Ui.muted("虚拟产品不支持退款，请确认后再支付。");
        noRefund.setWrapText(true);

        VBox channels = new VBox(8);
        if (alipayOn) {
            channels.getChildren().add(payChannelButton("支付宝支付", "pay-btn-alipay", () -> {
                // The dialog is closed before the order is created, so showAndWait returns while
                // the order request is still running.
                dialog.close();
                createAndOpenPay(sku, expectedYuan, productName, "alipay", err);
            }));
        }
        if (wechatOn) {
            channels.getChildren().add(payChannelButton("微信支付", "pay-btn-wechat", () -> {
                dialog.close();
                createAndOpenPay(sku, expectedYuan, productName, "wechat", err);
            }));
        }

        VBox body = new VBox(14, head, noRefund, channels);
        body.setPadding(new Insets(8, 4, 4, 4));
        body.setPrefWidth(320);
        pane.setContent(body);
        pane.setHeaderText(null);
        ButtonType cancel = new ButtonType("取消", ButtonBar.ButtonData.CANCEL_CLOSE);
        pane.getButtonTypes().setAll(cancel);
        dialog.showAndWait();
    }

    private void createAndOpenPay(String sku, double expectedYuan, String productName, String channel, TextArea err) {
        Forms.runIo(() -> {
            ObjectNode req = api.obj();
            req.put("sku", sku);
            req.put("channel", channel);
            JsonNode data = api.post("/api/v1/pay/orders", req);
            // asLong() gives 0 and asText("") gives "" when the field is absent, so a missing
            // orderId reaches the dialog or poll as 0.
            long orderId = data.path("orderId").asLong();
            String expireAt = data.path("expireAt").asText("");
            String amountYuan = data.path("amountYuan").asText("");
            Platform.runLater(() -> {
                String payYuan = amountYuan != null && !amountYuan.isBlank()
                        ? formatAmountYuan(amountYuan) : formatPriceYuan(expectedYuan);
                // If the server amount differs from the price the user confirmed, payment
                // continues only after explicit consent. A blank or unparsable server amount
                // counts as matching.
                if (!pricesClose(expectedYuan, amountYuan) && !Ui.confirm(
                        "应付已变为 ¥" + payYuan + "（确认时为 ¥" + formatPriceYuan(expectedYuan)
                                + "）。是否按新价格继续支付？", "按新价支付", "取消")) {
                    return;
                }
                if ("wechat".equals(channel)) {
                    String b64 = data.path("qrImageBase64").asText("");
                    if (b64 == null || b64.isBlank()) {
                        notifyPlans("无法生成收款码，请稍后重试或联系运营。", true);
                        return;
                    }
                    try {
                        // A malformed base64 string or an undecodable image is caught below and
                        // reported instead of opening the dialog.
                        byte[] bytes = Base64.getDecoder().decode(b64);
                        Image qr = new Image(new ByteArrayInputStream(bytes));
                        showWechatPayDialog(orderId, expireAt, err, productName, payYuan, qr);
                    } catch (Exception ex) {
                        notifyPlans("无法显示收款码，请稍后重试或联系运营。", true);
                    }
                    return;
                }
                String html = data.path("payFormHtml").asText("");
                try {
                    openPayFormInBrowser(html);
                } catch (Exception ex) {
                    notifyPlans("无法打开浏览器，请稍后重试或联系运营。", true);
                    return;
                }
                // Polling starts only after the browser opened, so a failed launch does not leave
                // a poll running.
                pollPayOrder(orderId, expireAt, err,
                        "请在浏览器完成支付宝付款。付完后本窗口会自动更新；也可稍后回到开通页刷新。");
            });
        }, msg -> notifyPlans(msg, true));
    }

    private static boolean isProratedAddonSku(String sku) {
        return sku != null && sku.startsWith("addon_boost_");
    }

    private static void notifyPlans(String msg, boolean error) {
        String text = msg == null ? "" : msg.trim();
        if (text.isBlank()) {
            text = error ? "操作失败。" : "已完成。";
        }
        if (error) {
            Ui.warn(text);
        } else {
            Ui.info(text);
        }
    }

    /**
     * Compares at 2 decimals with HALF_UP. For example, 9.9 vs "9.90" gives 9.90 = 9.90, which is
     * true, and 9.995 vs "10" gives 10.00 = 10.00, which is also true. BigDecimal.valueOf goes
     * through Double.toString, so 0.1 stays 0.10 and does not carry binary noise. A missing or
     * unparsable server value returns true.
     */
    private static boolean pricesClose(double shownYuan, String serverYuan) {
        if (serverYuan == null || serverYuan.isBlank()) return true;
        try {
            BigDecimal shown = BigDecimal.valueOf(shownYuan).setScale(2, RoundingMode.HALF_UP);
            BigDecimal server = new BigDecimal(serverYuan.trim()).setScale(2, RoundingMode.HALF_UP);
            return shown.compareTo(server) == 0;
        } catch (Exception ex) {
            return true;
        }
    }

    /**
     * Rounds to cents and drops trailing zeros: "12.500" gives "12.5", and "100.00" gives "100".
     * toPlainString keeps the latter from printing as "1E+2". Blank input gives "0", and
     * unparsable input is returned trimmed as-is.
     */
    private static String formatAmountYuan(String yuan) {
        if (yuan == null || yuan.isBlank()) return "0";
        try {
            return new BigDecimal(yuan.trim()).setScale(2, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
        } catch (Exception ex) {
            return yuan.trim();
        }
    }

}
