package com.fenbelix.client;

import com.fasterxml.jackson.databind.JsonNode;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import javafx.application.Application;
import javafx.application.Platform;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

public class XianyuAssistantApp extends Application {

    private final ApiClient api = new ApiClient();
    private AppShell shell;

    /**
     * kind is "leaf", "group" or "note". Only group items carry children; the other two always
     * have an empty list.
     */
    record PlanItem(String kind, String text, List<String> children) {
        static PlanItem leaf(String text) {
            return new PlanItem("leaf", text, List.of());
        }

        static PlanItem group(String text, String... kids) {
            return new PlanItem("group", text, List.of(kids));
        }

        static PlanItem note(String text) {
            return new PlanItem("note", text, List.of());
        }
    }

    /**
     * This builds the plans page and then loads "/api/v1/me" and "/api/v1/plans" in the
     * background. Plan cards are rebuilt whenever the month/year toggle changes.
     */
    void showPlans() {
        TextArea err = Ui.err();

        Label statusTitle = new Label("当前状态");
        statusTitle.getStyleClass().add("plan-status-title");
        Label statusLine = new Label("加载中…");
        statusLine.getStyleClass().add("plan-status-line");
        Label statusTip = Ui.muted("");
        statusTip.setWrapText(true);
        statusTip.getStyleClass().add("plan-status-tip");

        VBox statusBox = new VBox(4, statusTitle, statusLine, statusTip);
        statusBox.getStyleClass().add("plan-status-box");

        HBox cards = new HBox(16);
        cards.setAlignment(Pos.TOP_LEFT);
        cards.setFillHeight(true);
        cards.getStyleClass().add("plan-cards");
        HBox.setHgrow(cards, Priority.ALWAYS);

        Label rulesTitle = new Label("到期与流量规则");
        rulesTitle.getStyleClass().add("h2");

        Label ruleLose = new Label();
        ruleLose.setWrapText(true);
        Label ruleTrial = new Label();
        ruleTrial.setWrapText(true);
        Label ruleTraffic = new Label();
        ruleTraffic.setWrapText(true);

        VBox rule1 = planRuleCard("什么时候会丢图", ruleLose);
        VBox rule2 = planRuleCard("试用怎么算", ruleTrial);
        VBox rule3 = planRuleCard("流量怎么算", ruleTraffic);
        HBox rulesRow = new HBox(12, rule1, rule2, rule3);
        rulesRow.getStyleClass().add("plan-rules");
        HBox.setHgrow(rule1, Priority.ALWAYS);
        HBox.setHgrow(rule2, Priority.ALWAYS);
        HBox.setHgrow(rule3, Priority.ALWAYS);
        VBox rules = new VBox(10, rulesTitle, rulesRow);

        Label otherTitle = new Label("其他开通方式");
        otherTitle.getStyleClass().add("h2");

        Label contactHint = Ui.muted("付款后把账号发给运营，或直接问价。联系方式由后台下发，界面上照原样显示。");
        contactHint.setWrapText(true);
        Label contactLine = new Label("—");
        contactLine.setWrapText(true);
        contactLine.getStyleClass().add("plan-contact-line");
        Button copyContact = Ui.secondary("复制联系方式");
        keepButtonText(copyContact);
        copyContact.setOnAction(e -> _lambda$showPlans$67(contactLine, err, e));
        Label contactCardTitle = new Label("联系运营开通");
        contactCardTitle.getStyleClass().add("plan-other-title");
        VBox contactCard = new VBox(8, contactCardTitle, contactHint, contactLine, copyContact);
        contactCard.getStyleClass().add("plan-other-card");

        TextField key = new TextField();
        key.setPromptText("粘贴卡密");
        key.setMinWidth(0);
        key.setMaxWidth(Double.MAX_VALUE);
        Button redeem = Ui.secondary("兑换");
        keepButtonText(redeem);
        HBox redeemRow = new HBox(8, key, redeem);
        HBox.setHgrow(key, Priority.ALWAYS);
        redeemRow.setAlignment(Pos.CENTER_LEFT);
        Label redeemFoot = Ui.muted("兑换即核销，卡密不支持退款。");
        Label redeemCardTitle = new Label("兑换卡密");
        redeemCardTitle.getStyleClass().add("plan-other-title");
        Label redeemHint = Ui.muted("已有卡密就直接粘进来，兑换后立即生效。提效包若会被会员到期截断，兑换前会先和你确认，取消不核销。");
        redeemHint.setWrapText(true);
        VBox redeemCard = new VBox(8, redeemCardTitle, redeemHint, redeemRow, redeemFoot);
        redeemCard.getStyleClass().add("plan-other-card");

        HBox.setHgrow(contactCard, Priority.ALWAYS);
        HBox.setHgrow(redeemCard, Priority.ALWAYS);
        HBox otherRow = new HBox(12, contactCard, redeemCard);
        VBox bottom = new VBox(16, rules, otherTitle, otherRow);

        Button back = Ui.link("← 返回设置", this::showSettings);

        ToggleGroup periodGroup = new ToggleGroup();
        ToggleButton monthToggle = new ToggleButton("按月");
        ToggleButton yearToggle = new ToggleButton("按年");
        monthToggle.getStyleClass().addAll("plan-period-toggle");
        yearToggle.getStyleClass().addAll("plan-period-toggle");
        monthToggle.setToggleGroup(periodGroup);
        yearToggle.setToggleGroup(periodGroup);
        yearToggle.setSelected(true);
        Label yearSaveHint = new Label("年付更划算");
        yearSaveHint.getStyleClass().add("plan-period-save");
        Label monthHint = Ui.muted("按月适合先试一个月");
        HBox periodBar = new HBox(10, monthToggle, yearToggle, yearSaveHint, monthHint);
        periodBar.setAlignment(Pos.CENTER_LEFT);
        periodBar.getStyleClass().addAll("plan-period-bar", "seg");
        // This starts true to match yearToggle being selected above. The toggle listener updates
        // it before rebuildCards reads it.
        final AtomicBoolean yearMode = new AtomicBoolean(true);

        // This holds the picked card id across rebuilds and period switches. An empty string means
        // nothing is picked, and the button stays disabled until a card is chosen.
        final String[] pickedPlan = {""};
        Button openNow = Ui.primary("立即开通");
        openNow.setDisable(true);
        Label pickedK = new Label("已选");
        pickedK.getStyleClass().add("klabel");
        Label pickedSummary = new Label("先点一张套餐卡片；选中的那张才有黄色描边，这里会显示金额");
        pickedSummary.getStyleClass().add("muted");
        pickedSummary.setWrapText(true);
        VBox pickedBox = new VBox(1, pickedK, pickedSummary);

        Region planGap = new Region();
        HBox.setHgrow(planGap, Priority.ALWAYS);
        HBox planBar = new HBox(12, pickedBox, planGap, openNow);
        planBar.setAlignment(Pos.CENTER_LEFT);
        planBar.getStyleClass().add("plan-bar");

        VBox planBody = new VBox(16, statusBox, periodBar, cards, planBar, bottom, err);
        planBody.getStyleClass().add("sheet-pad");

        ScrollPane scroll = Ui.scroll(Ui.pageNodes(
                new VBox(4,
                        back,
                        Ui.pageHead("开通 / 续费",
                                Ui.pageMeta("选套餐 → 点「立即开通」→ 选支付方式，三步完成。名称、价格、介绍由后台下发。"))
                ),
                Ui.sheet(planBody)
        ));

        // Platform.runLater queues the scroll and focus on the FX thread. Setting vvalue to 1.0
        // scrolls to the bottom, where the contact and redeem cards are, and the card-key field
        // gets focus.
        Runnable scrollToContact = () -> Platform.runLater(() -> {
            scroll.setVvalue(1.0);
            key.requestFocus();
        });

        redeem.setOnAction(e -> _lambda$showPlans$74(key, e));

        // These are one-element arrays so the lambdas below can store the loaded data. Cards are
        // built only after both responses are set; until then rebuildCards does nothing.
        final JsonNode[] meRef = {null};
        final JsonNode[] planRef = {null};
        final Runnable rebuildCards = () -> {
            JsonNode me = meRef[0];
            JsonNode plan = planRef[0];
            if (me == null || plan == null) return;

            boolean year = yearMode.get();
            yearSaveHint.setVisible(year);
            yearSaveHint.setManaged(year);
            monthHint.setVisible(!year);
            monthHint.setManaged(!year);

            // Servers that send no "basic" node are read from "standard" instead, so both payload
            // shapes fill the same card.
            JsonNode basic = plan.has("basic") ? plan.path("basic") : plan.path("standard");
            JsonNode catalog = plan.path("catalog");
            JsonNode boost = plan.path("boost");
            JsonNode pack = plan.path("trafficPack");

            // Defaults of 10 GB per month and 5 GB per pack apply when the server omits these
            // values, and the card texts interpolate them.
            int basicGb = basic.path("trafficGbMonth").asInt(10);
            int packGb = pack.path("gb").asInt(5);

            boolean payEnabled = plan.path("payEnabled").asBoolean(false);
            // A missing "alipayPayEnabled" takes the value of "payEnabled", while a missing
            // "wechatPayEnabled" is always false. So a payload with only "payEnabled": true still
            // offers Alipay.
            boolean alipayOn = plan.path("alipayPayEnabled").asBoolean(payEnabled);
            boolean wechatOn = plan.path("wechatPayEnabled").asBoolean(false);

            boolean memberActive = "active".equalsIgnoreCase(me.path("status").asText(""));

            String basicName = basic.path("name").asText("基础版会员");
            String catalogName = catalog.path("name").asText("选品库");
            String boostName = boost.path("name").asText("提效包");

            // The yearly price falls back first to "priceYuan" and then to 88. For example,
            // {"priceYuan": 99} with no "priceYearYuan" shows ¥99 per year.
            double basicYear = basic.path("priceYearYuan").asDouble(basic.path("priceYuan").asDouble(88));
            double basicMonth = basic.path("priceMonthYuan").asDouble(9.9);
            double catalogYear = catalog.path("priceYearYuan").asDouble(128);
            double catalogMonth = catalog.path("priceMonthYuan").asDouble(19.9);
            double boostYear = boost.path("priceYearYuan").asDouble(39);
            double boostMonth = boost.path("priceMonthYuan").asDouble(5);
            double packPrice = pack.path("priceYuan").asDouble(6.9);

            // Each SKU falls back to a fixed id for the chosen period when the payload lacks one.
            String basicSku = year ? basic.path("skuYear").asText("plan_basic_year") : basic.path("skuMonth").asText("plan_basic_month");
            String catalogSku = year ? catalog.path("skuYear").asText("addon_catalog_year") : catalog.path("skuMonth").asText("addon_catalog_month");
            String boostSku = year ? boost.path("skuYear").asText("addon_boost_year") : boost.path("skuMonth").asText("addon_boost_month");

            double basicPrice = year ? basicYear : basicMonth;
            double catalogPrice = year ? catalogYear : catalogMonth;
            double boostPrice = year ? boostYear : boostMonth;
            String period = year ? "年" : "月";

            String basicLabel = basicName + (year ? "·年" : "·月");
            String catalogLabel = catalogName + (year ? "·年" : "·月");
            String boostLabel = boostName + (year ? "·年" : "·月");

            List<PlanItem> basicFallback = List.of(
                    PlanItem.leaf("可查看闲管家下多家店铺的商品"),
                    PlanItem.leaf("把自己店里的一件商品，复制成多条闲管家草稿（不上架）"),
                    PlanItem.leaf("没有提效包时：单次提交最多复制 10 条，且只能写到顶栏当前店"),
                    PlanItem.leaf("图片自动去重，降低重复铺货风险"),
                    PlanItem.leaf("每月 " + basicGb + " GB 图片浏览流量"),
                    PlanItem.leaf("图片张数不限"),
                    PlanItem.leaf("违规词检测"),
                    PlanItem.leaf("客服支持")
            );
            List<PlanItem> basicCore = planItemsFromIntro(basic.path("intro").asText(""), basicFallback);
            // The list is copied first because the fallback is an immutable List.of. Only the
            // yearly view adds the monthly price note.
            if (year) {
                basicCore = new ArrayList<>(basicCore);
                basicCore.add(PlanItem.note("月费 ¥" + formatPlanPrice(basicMonth) + " / 30 天"));
            }

            List<PlanItem> catalogFallback = List.of(
                    PlanItem.leaf("浏览平台整理好的选品，并可导出 Excel"),
                    PlanItem.leaf("可单独购买，不必先开基础版会员"),
                    PlanItem.leaf("想把选品裂到自己店：还需要基础版会员在有效期内"),
                    PlanItem.leaf("复制数量可自填（没有提效包时单次提交最多 10 条）"),
                    PlanItem.note("只买选品库、不开基础版时，只能逛和导出，不能裂到店"));
            // The list is copied before adding the period note, so the intro or fallback list is
            // never changed.
            List<PlanItem> catalogCore = new ArrayList<>(planItemsFromIntro(catalog.path("intro").asText(""), catalogFallback));
            catalogCore.add(PlanItem.note(year ? "年费 365 天，自开通/续费起算" : "月费 30 天，自开通/续费起算"));

            List<PlanItem> boostFallback = List.of(
                    PlanItem.leaf("一次勾选多件商品一起裂变（我的店铺 / 选品库）"),
                    PlanItem.leaf("可指定裂变到哪一家店（不只当前顶栏店）"),
                    PlanItem.leaf("单次提交复制数量不封顶（仍受流量限制）"),
                    PlanItem.note("须先开通基础版会员"),
                    PlanItem.note("选品多选还须选品库在期内"));
            List<PlanItem> boostCore = new ArrayList<>(planItemsFromIntro(boost.path("intro").asText(""), boostFallback));
            if (year) {
                boostCore.add(PlanItem.note("按会员剩余天数折算，截取到分"));
            } else {
                boostCore.add(PlanItem.note("按剩余天数折算（最多 30 天），截取到分"));
            }

            // The keys here must equal the ids set with setUserData below, because paintPick and
            // the click handler look cards up by that id.
            java.util.Map<String, Runnable> buy = new java.util.LinkedHashMap<>();
            java.util.Map<String, Boolean> buyable = new java.util.LinkedHashMap<>();
            java.util.Map<String, String> blocked = new java.util.LinkedHashMap<>();

            boolean payOn = alipayOn || wechatOn;
            buy.put("basic", () -> startPlanPurchase(basicSku, basicPrice, basicLabel, alipayOn, wechatOn, err));
            buy.put("catalog", () -> startPlanPurchase(catalogSku, catalogPrice, catalogLabel, alipayOn, wechatOn, err));
            buy.put("boost", () -> startPlanPurchase(boostSku, boostPrice, boostLabel, alipayOn, wechatOn, err));
            buy.put("pack", () -> startPlanPurchase("traffic_pack", packPrice, "流量包", alipayOn, wechatOn, err));

            buyable.put("basic", true);
            buyable.put("catalog", true);
            // Boost and the traffic pack can be bought only when the member status is "active",
            // compared without regard to case. A missing status reads as "" and blocks both.
            buyable.put("boost", memberActive);
            buyable.put("pack", memberActive);

            // Only boost and pack have a blocked label; any other id that is not buyable shows
            // "暂不可购买".
            blocked.put("boost", "须先开通基础版");
            blocked.put("pack", "须先开通基础版");

            final Runnable paintPick = () -> {
                String pickId = pickedPlan[0] == null ? "" : pickedPlan[0];
                for (Node n : cards.getChildren()) {
                    // A card without user data becomes the string "null". That key is not in
                    // buyable, so such a card is painted as unavailable.
                    String id = String.valueOf(n.getUserData());
                    // Both state classes are cleared before being added again, so repeated paints
                    // never stack duplicate style classes on a card.
                    n.getStyleClass().removeAll("plan-card-on", "plan-card-off");
                    if (!pickId.isBlank() && pickId.equals(id)) n.getStyleClass().add("plan-card-on");
                    boolean ok = buyable.getOrDefault(id, false);
                    if (!ok) n.getStyleClass().add("plan-card-off");
                }
                if (pickId.isBlank()) {
                    pickedK.setText("已选");
                    pickedSummary.setText("先点一张套餐卡片；选中的那张才有黄色描边，这里会显示金额");
                    // The check keeps the "muted" class from being added twice when the pick is
                    // cleared more than once.
                    if (!pickedSummary.getStyleClass().contains("muted")) pickedSummary.getStyleClass().add("muted");
                    openNow.setText("立即开通");
                    openNow.setDisable(true);
                    openNow.setOnAction(null);
                    return;
                }
                // An id that matches no case falls back to the basic plan's name and price.
                String pickedName = switch (pickId) {
                    case "basic" -> basicName;
                    case "catalog" -> catalogName;
                    case "boost" -> boostName;
                    case "pack" -> "流量包";
                    default -> basicName;
                };
                double pickedPrice = switch (pickId) {
                    case "basic" -> basicPrice;
                    case "catalog" -> catalogPrice;
                    case "boost" -> boostPrice;
                    case "pack" -> packPrice;
                    default -> basicPrice;
                };
                // The traffic pack is priced per purchase, so its unit is "次" rather than the
                // month or year period.
                String pickedUnit = "pack".equals(pickId) ? "次" : period;
                pickedK.setText("已选");
                pickedSummary.setText(pickedName + " · ¥" + formatPlanPrice(pickedPrice)
                        + "/" + pickedUnit);
                pickedSummary.getStyleClass().remove("muted");

                boolean ok = buyable.getOrDefault(pickId, false);
                // The payment switch is checked before buyability. With both channels off, every
                // picked card, even a blocked one, gets an enabled "联系开通" button that only scrolls
                // the page.
                if (!payOn) {
                    openNow.setText("联系开通");
                    openNow.setDisable(false);
                    openNow.setOnAction(e -> _lambda$showPlans$79(scrollToContact, e));
                } else if (!ok) {
                    openNow.setText(blocked.getOrDefault(pickId, "暂不可购买"));
                    openNow.setDisable(true);
                    openNow.setOnAction(null);
                } else {
                    openNow.setText("立即开通");
                    openNow.setDisable(false);
                    openNow.setOnAction(e -> _lambda$showPlans$80(buy, pickId, e));
                }
            };

            final String offCap = "还没开基础版，先开基础版才能选这个";
            Node basicCard = planSelectCard(basic.path("badge").asText("入门"), true,
                    basicName, basicPrice, period, basicCore, null);
            Node catalogCard = planSelectCard(catalog.path("badge").asText("货源"), false,
                    catalogName, catalogPrice, period, catalogCore, null);
            Node boostCard = planSelectCard(boost.path("badge").asText("效率"), false,
                    boostName, boostPrice, period, boostCore,
                    buyable.getOrDefault("boost", false) ? null : offCap);
            Node packCard = planSelectCard("加量", false,
                    "流量包", packPrice, "次", List.of(
                            PlanItem.leaf("额外 +" + packGb + " GB 图片浏览流量"),
                            PlanItem.leaf("购买后 " + pack.path("validDays").asInt(30) + " 天内有效，可多次加购"),
                            PlanItem.note("有流量包时优先消耗"),
                            PlanItem.note("须开通基础版会员后才可购买")
                    ), buyable.getOrDefault("pack", false) ? null : offCap);

            basicCard.setUserData("basic");
            catalogCard.setUserData("catalog");
            boostCard.setUserData("boost");
            packCard.setUserData("pack");

            for (Node card : List.of(basicCard, catalogCard, boostCard, packCard)) {
                // The id is read once per card so that each click handler keeps its own card's id.
                String cardId = String.valueOf(card.getUserData());
                card.setOnMouseClicked(e -> _lambda$showPlans$82(buyable, cardId, pickedPlan, paintPick, e));
                card.setCursor(Cursor.HAND);
            }

            // Drop a remembered pick that is no longer purchasable
            String keep = pickedPlan[0] == null ? "" : pickedPlan[0];
            if (!keep.isBlank() && !buyable.getOrDefault(keep, false)) {
                pickedPlan[0] = "";
            }

            // The card list is replaced on every rebuild, and paintPick runs only afterwards
            // because it styles whatever nodes are currently in cards.
            cards.getChildren().setAll(basicCard, catalogCard, boostCard, packCard);
            paintPick.run();
        };

        periodGroup.selectedToggleProperty().addListener((obs, oldT, newT) ->
                _lambda$showPlans$84(yearMode, yearToggle, monthToggle, rebuildCards, obs, oldT, newT));

        // The page is shown before loading starts, so "加载中…" is visible while the requests are
        // pending.
        open("plans", scroll);
        // Both requests run off the FX thread. Every widget update that follows is posted back
        // with Platform.runLater.
        Forms.runIo(() -> {
            JsonNode me = api.get("/api/v1/me");
            JsonNode plan = api.get("/api/v1/plans");
            Platform.runLater(() -> {
                applyMeFeatures(me);
                shell.bindMe(me);
                bindPlansStatus(me, plan, statusLine, statusTip);

                // The data is stored before rebuildCards runs, because it returns early while
                // either reference is still null.
                meRef[0] = me;
                planRef[0] = plan;
                rebuildCards.run();

                // A blank or missing contact shows a fixed hint instead of an empty line.
                String support = plan.path("contact").asText("").trim();
                contactLine.setText(support.isBlank() ? "联系方式请向运营索取。" : support);

                // The trial grace period defaults to the member grace period, and that defaults to
                // 3 days. For example, {"memberGraceDays": 5} with no trial grace gives 5 for
                // both.
                int grace = plan.path("memberGraceDays").asInt(3);
                int trialGrace = plan.path("trial").path("graceDays").asInt(grace);
                int trialDays = plan.path("trial").path("days").asInt(3);
                JsonNode pack = plan.path("trafficPack");
                int packDays = pack.path("validDays").asInt(30);
                ruleLose.setText("有效期内图片一直保留；到期后再保留 " + grace + " 天（以开通页提示为准）。\n"
                        + "保留期内续费，天数在原到期时间上叠加，图片不丢；超过保留期才删除。");
                ruleTrial.setText("试用 " + trialDays + " 天只含基础版能力；试用流量是试用期内合计额度，用完即止。\n"
                        + "试用结束同样进入 " + trialGrace + " 天保留期，期内开通不丢图。");
                ruleTraffic.setText("套餐流量按自然月刷新，不结转。\n"
                        + "流量包自购买起 " + packDays + " 天有效，用尽前优先消耗，额度并入顶栏那个总数。");
            });
        }, msg -> notifyPlans(msg, true));
    }

}
