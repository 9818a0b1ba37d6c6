/*
 * Drives the running client through the fission workbench end to end, once from a shop item and
 * once from a catalog item. Each test signs in a fresh user and saves the goofish keys with
 * keys(). It then steers the UI with small helpers that find controls by prompt, style class or
 * position and act on them on the FX thread through run. After each test, every product of shop
 * tb_demo_shop1 in the listed status is deleted and pending QPS rejections are cleared. That keeps
 * the on-sale filter in keys() down to the two seeded rows for the next test.
 */
package com.fenbelix.client;

import com.fasterxml.jackson.databind.JsonNode;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableRow;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.List;

import static com.fenbelix.client.AppDriver.*;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Fission workbench from a shop item and from a catalog item (JOBS.md §10). */
class FissionJobsTest {

    @BeforeAll
    static void up() throws Exception {
        start();
    }

    /** Removes shop 1's drafts (none is seeded) and unused refusals, so later tests see the seeded shop. */
    @AfterEach
    void drafts() {
        // This runs first because the retry test asks for five rejections, and any left over would
        // refuse the cleanup's own listProducts call.
        goofish.rejectNextAsQps(0);
        // The throwaway store answers only the two key names and gives "0" for any other setting,
        // so the shared store's contents do not matter here. The first listProducts argument is
        // 10, the product_status GoofishJobsTest reads on a new draft.
        for (JsonNode p : new GoofishClient(new LocalSettingsStore() {
            @Override
            public String get(String k) {
                return k.equals(APP_KEY) ? goofish.appKey() : k.equals(APP_SECRET) ? goofish.appSecret() : "0";
            }
        }).listProducts(10, null, null, 1, 100).path("list")) {
            if ("tb_demo_shop1".equals(p.path("user_name").asText())) {
                goofish.removeProduct(p.path("product_id").asLong());
            }
        }
    }

    /** Saves the stand-in's keys in Settings › 闲管家, tests the connection and opens shop 1's on-sale items. */
    static void keys() {
        click("设置");
        click("闲管家");
        type("AppKey", goofish.appKey());
        type("AppSecret", goofish.appSecret());
        click("测连接");
        // On a first connection the program itself opens my shop and syncs it.
        until("connected", () -> screenText().contains("连接成功") || !all(Button.class,
                b -> b.getStyleClass().contains("active") && "我的店铺".equals(b.getText())).isEmpty());
        // Selecting index 0 makes sure shop 1 is shown, whichever shop the first connection picked
        // on its own.
        ComboBox<?> shop = one(ComboBox.class, c -> c.getStyleClass().contains("shop-combo"), "shop picker");
        run(() -> shop.getSelectionModel().select(0));
        click("我的店铺");
        // An enabled 同步 button means the sync started by the connection has finished before the
        // filter is applied.
        one(Button.class, b -> "同步".equals(b.getText()) && !b.isDisabled(), "sync idle");
        ShopJobsTest.choose("在售"); // seeded items only, no drafts
        // The count must be exactly 2, which holds only while the AfterEach cleanup leaves no
        // extra products in shop 1.
        until("filtered", () -> all(TableRow.class, r -> r.getItem() != null).size() == 2);
    }

    /** A new member with the boost add-on, signed in, with the stand-in's keys saved; returns the username. */
    static String memberWithKeys() {
        String u = newUser();
        backend.grant(u, "pro", 30, false, true);
        login(u);
        keys();
        return u;
    }

    /** Opens the workbench on iPhone 13 and moves to step 2 with n copies. */
    static void workbench(int n) {
        ShopJobsTest.rowClick("iPhone 13 128G 蓝色 95新", "裂变");
        see("管家商品ID");
        see("本次占用 1 条");
        // The loop starts at 2 because the workbench opens with one copy. Each ＋ must show the new
        // count before the next click, so n = 3 clicks twice, waiting for 2 and then 3.
        for (int i = 2; i <= n; i++) {
            click("＋");
            see("本次占用 " + i + " 条");
        }
        click("下一步");
    }

    /** Selects the first entry of the visible combo box with this prompt (once shown: its skin fires the action). */
    @SuppressWarnings("unchecked")
    static void pick(String prompt) {
        // Requiring items and a skin means only a filled, displayed box matches, so cascading
        // boxes such as city after province are taken in order.
        ComboBox<Object> c = one(ComboBox.class, x -> prompt.equals(x.getPromptText()) && !x.getItems().isEmpty() && x.getSkin() != null, prompt);
        run(() -> c.getSelectionModel().select(0));
    }

    /** Clicks the option card with this title. */
    static void card(String title) {
        // The first child of each card is cast to Label; a card built any other way fails here
        // with ClassCastException.
        VBox c = one(VBox.class, x -> x.getStyleClass().contains("wopt")
                && title.equals(((javafx.scene.control.Label) x.getChildren().get(0)).getText()), "card " + title);
        // The handler is called directly with a null event, so the card's handler must not read
        // its event.
        run(() -> c.getOnMouseClicked().handle(null));
    }

    /** Ticks the pick box of the i-th visible table row. */
    static void tick(int i) {
        // distinct() drops repeated references to the same box, so i counts boxes in the order
        // all() returns them.
        List<CheckBox> boxes = all(CheckBox.class, c -> c.getParent() instanceof TableCell).stream().distinct().toList();
        run(boxes.get(i)::fire);
    }

    @Test
    void shopItemFissionRetriesTheFailedCopyAndLinksToItsJob() {
        memberWithKeys();
        workbench(2);
        // This card is chosen only to check that it offers the pool page; the test then switches
        // to 直接随机.
        card("重点地址池随机");
        see("去维护重点地址池");
        card("直接随机");
        click("下一步");
        // Submitting without a province must be refused with a prompt, so the test steps back to
        // pick one.
        click("提交裂变");
        see("直接随机请先选省。");
        click("上一步");
        pick("省份（必填）");
        click("下一步");
        see("2 条草稿");
        // The first copy's draft is refused (rate limit on every try) and rolled back.
        goofish.rejectNextAsQps(5);
        click("提交裂变");
        see("其中 1 条没成功");
        click("重试失败的条");
        see("成功 已写入闲管家草稿");
        until("retry button gone", () -> all(Button.class, b -> "重试失败的条".equals(b.getText())).isEmpty());
        click("查看任务");
        see("闲管家编号");
        // Splitting on "| 71dddd |" gives three pieces only when two such product ids appear. For
        // example, "a | 710011 | b | 710012 | c" splits into 3 pieces.
        until("two created copies", () -> screenText().split("\\| 71\\d{4} \\|", -1).length == 3);
        assertTrue(screenText().contains("2/2 条"));
    }

    @Test
    void catalogItemFissionFillsTheCategoryWarnsOfAForbiddenWordAndSubmits() {
        String u = newUser();
        backend.grant(u, "standard", 30, true, false);
        login(u);
        keys();
        click("选品库");
        type("搜索标题", "会计");
        until("search", () -> screenText().contains("会计初级") && !screenText().contains("考研英语"));
        ShopJobsTest.rowClick("会计初级职称 历年真题", "裂变");
        see("本次占用 1 条");
        TextField n = one(TextField.class, f -> "条数".equals(f.getPromptText()), "count");
        // 11 is one over the 10-copy cap, so the warning must show before the count goes back to
        // 1.
        run(() -> n.setText("11"));
        see("无提效包时单次提交最多裂变 10 条");
        run(() -> n.setText("1"));
        click("下一步");
        pick("一级类目");
        pick("二级类目");
        pick("请选择");
        card("手动指定到区县");
        pick("省份（必填）");
        pick("城市（必填）");
        pick("区县（必填）");
        click("下一步");
        // The answer is set before the click so the confirmation raised during submit is met with
        // 继续裂变.
        answer("继续裂变");
        click("提交裂变");
        see("已提交 1 条");
        // After submission a dialog naming the forbidden word 私聊 must appear; the job link stays
        // on screen.
        dialog("私聊");
        assertTrue(screenText().contains("查看任务"));
    }
}
