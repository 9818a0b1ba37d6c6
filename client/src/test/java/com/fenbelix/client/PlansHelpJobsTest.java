/*
 * Walks the plans page, the help list and article, and the support page. During the purchase, KEEP
 * watches new windows and captures the two payment dialog panes in kept, so keptDialog can wait
 * for each one and take it. The payment order lifetime is cut to 3 seconds through
 * stub.payOrderTtlSec, so the timeout dialog comes quickly. The listener, that property and the
 * pay flags changed in accountSeed are all undone in finally blocks.
 */
package com.fenbelix.client;

import com.fasterxml.jackson.databind.node.ObjectNode;
import javafx.collections.ListChangeListener;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.TableRow;
import javafx.scene.control.TextField;
import javafx.stage.Stage;
import javafx.stage.Window;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import static com.fenbelix.client.AppDriver.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Jobs §22, §23, §16: plans (period, card, buy, contact, redeem), help list and article, support contact. */
class PlansHelpJobsTest {

    /** While buying, the payment dialogs are kept open (the watcher does not answer them). */
    private static final Map<String, DialogPane> kept = new ConcurrentHashMap<>();
    private static final ListChangeListener<Window> KEEP = c -> {
        while (c.next()) {
            for (Window w : c.getAddedSubList()) {
                // Panes are recognised only by the style class on a stage's root DialogPane.
                if (w instanceof Stage s && s.getScene() != null && s.getScene().getRoot() instanceof DialogPane p) {
                    for (String k : new String[]{"plan-pay-dialog", "wechat-pay-dialog"}) {
                        if (p.getStyleClass().contains(k)) {
                            s.setUserData("answered");
                            kept.put(k, p);
                        }
                    }
                }
            }
        }
    };

    @BeforeAll
    static void up() throws Exception {
        start();
    }

    private static DialogPane keptDialog(String styleClass) {
        // The pane is removed once its window shows, so a later purchase has to capture a new one.
        until(styleClass, () -> kept.containsKey(styleClass) && kept.get(styleClass).getScene().getWindow().isShowing());
        return kept.remove(styleClass);
    }

    private static Node planCard(String id) {
        // Cards are found by their userData id, such as basic, boost or catalog.
        return one(Node.class, n -> id.equals(n.getUserData()), "card " + id);
    }

    @Test
    void plansTogglePeriodPickACardBuyUnpaidUntilExpiryCopyContactAndRedeemIsRefused() {
        login(newUser());
        click("设置");
        click("开通 / 续费");
        see("¥88");
        click("按月");
        see("按月适合先试一个月");
        // Choosing boost before the basic plan must be refused with a dialog.
        ShellJobsTest.clickNode(planCard("boost"), 1);
        dialog("还没开基础版，先开基础版才能选这个");
        ShellJobsTest.clickNode(planCard("basic"), 1);
        see("基础版会员 · ¥9.9/月");

        System.setProperty("stub.payOrderTtlSec", "3");
        run(() -> Window.getWindows().addListener(KEEP));
        try {
            click("立即开通");
            DialogPane channel = keptDialog("plan-pay-dialog");
            Button wechat = (Button) channel.lookupAll(".pay-btn-wechat").iterator().next();
            run(wechat::fire);
            DialogPane pay = keptDialog("wechat-pay-dialog");
            Window payWindow = fx(() -> pay.getScene().getWindow());
            assertTrue(fx(() -> pay.getContent().lookupAll(".label").stream()
                    .anyMatch(l -> "¥9.9".equals(((Label) l).getText()))));
            // After the 3-second lifetime the timeout dialog appears and the pay window must be
            // closed.
            dialog("支付超时，请重新发起购买");
            assertFalse(payWindow.isShowing());
        } finally {
            run(() -> Window.getWindows().removeListener(KEEP));
            System.clearProperty("stub.payOrderTtlSec");
        }

        click("复制联系方式");
        see("已复制。");
        assertEquals("微信 fenbelix-kefu（工作日 9:00-18:00）", ShopJobsTest.clip());
        type("粘贴卡密", "XGS-0000-1111");
        click("兑换");
        dialog("卡密无效或已使用。");

        ObjectNode plans = (ObjectNode) backend.accountSeed.path("plans");
        // With both pay channels off, the catalog card offers 联系开通 instead of payment.
        plans.put("alipayPayEnabled", false).put("wechatPayEnabled", false);
        try {
            click("设置");
            click("开通 / 续费");
            ShellJobsTest.clickNode(planCard("catalog"), 1);
            click("联系开通");
            TextField key = one(TextField.class, f -> "粘贴卡密".equals(f.getPromptText()), "key");
            // 联系开通 must move focus to the key field.
            until("key field focused", key::isFocused);
        } finally {
            plans.put("alipayPayEnabled", true).put("wechatPayEnabled", true);
        }
    }

    @Test
    void helpArticleIsMarkedReadAndTheListRemembersIt() {
        // Read ids are cleared first so row 3 starts unread.
        new LocalSettingsStore().put("help_read_ids", "");
        login(newUser());
        click("帮助");
        TableRow<?> row = one(TableRow.class, r -> r.getItem() instanceof XianyuAssistantApp.HelpRow h
                && h.id() == 3, "help row 3");
        assertEquals("未读", ((XianyuAssistantApp.HelpRow) row.getItem()).status());
        // 2 is the click count, so the row is double-clicked to open the article.
        ShellJobsTest.clickNode(row, 2);
        see("到期后图片再保留 3 天");
        click("← 返回帮助");
        until("read", () -> !all(TableRow.class, r -> r.getItem() instanceof XianyuAssistantApp.HelpRow h
                && h.id() == 3 && h.read()).isEmpty());
        // Opening one article stores just its id, "3".
        assertEquals("3", new LocalSettingsStore().get("help_read_ids"));
    }

    @Test
    void supportShowsContactsToCopyAndFaqLeadingToHelp() {
        login(newUser());
        click("联系客服");
        see("微信：fenbelix-kefu");
        see("扫码加客服微信");
        click("复制");
        see("已复制。");
        assertEquals("fenbelix-kefu", ShopJobsTest.clip());
        // Index 2 is the third 复制 button, the one that copies the group number.
        Button group = all(Button.class, b -> "复制".equals(b.getText())).get(2);
        run(group::fire);
        until("group copied", () -> "612345678".equals(ShopJobsTest.clip()));
        click("收不到邮箱验证码？");
        see("先看垃圾邮件箱。");
        click("查看帮助");
        see("怎样注册和激活账号");
    }
}
