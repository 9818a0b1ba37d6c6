package com.fenbelix.client;

import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** Jobs §3: side navigation, member gate, me-menu, notices, usage line and identity badge, shop picker. */
class ShellJobsTest {

    @BeforeAll
    static void up() throws Exception {
        AppDriver.start();
    }

    /** A mouse click (count 1 or 2) on a node that reacts to clicks rather than being a button. */
    static void clickNode(Node n, int count) {
        AppDriver.run(() -> Event.fireEvent(n, new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY,
                count, false, false, false, false, true, false, false, true, false, false, null)));
    }

    static Node styled(String styleClass) {
        return AppDriver.one(Node.class, n -> n.getStyleClass().contains(styleClass), styleClass);
    }

    @Test
    void sideNavigationOpensEachPageAndTheMemberGateLeadsToPlansAndSupport() {
        String user = AppDriver.newUser();
        AppDriver.login(user);
        AppDriver.click("选品库");
        AppDriver.see("开通选品库后可用");
        AppDriver.click("裂变管理");
        AppDriver.see("先激活账号，再来裂变");
        AppDriver.click("帮助");
        AppDriver.see("怎样注册和激活账号");
        AppDriver.click("设置");
        AppDriver.see("保存资料");
        AppDriver.click("联系客服");
        AppDriver.see("fenbelix-kefu");
        AppDriver.click("我的店铺");
        AppDriver.see("与闲管家核对");

        AppDriver.click("违规词检测");
        AppDriver.see("先激活账号，再用违规词检测");
        AppDriver.click("立即开通 / 续费");
        AppDriver.see("到期与流量规则");
        AppDriver.click("违规词检测");
        Button ask = AppDriver.one(Button.class, b -> "联系客服".equals(b.getText())
                && !b.getStyleClass().contains("nav-btn"), "gate contact");
        AppDriver.run(ask::fire);
        AppDriver.see("fenbelix-kefu");

        SignInJobsTest.meMenu("设置");
        AppDriver.see("保存资料");
        AppDriver.backend.grant(user, "standard", 30, false, false);
        AppDriver.click("违规词检测");
        AppDriver.see("点「检测」查看结果");
    }

    @Test
    void usageLineAndBadgeFollowTheMembership() {
        String user = AppDriver.newUser();
        AppDriver.login(user);
        AppDriver.see("未开通会员");
        AppDriver.backend.grant(user, "standard", 30, false, false);
        AppDriver.click("帮助");
        AppDriver.see("流量 0.00 GB / 10 GB");
        AppDriver.until("member badge", () -> ((Label) styled("vip-badge")).getText().equals("会员"));
        clickNode(styled("metric"), 1);
        AppDriver.dialog("流量只按裂变图被浏览时的下行字节计");
    }

    @Test
    void theNewestNoticeOpensOnceThenCanBeAcknowledgedReopenedAndHidden() {
        LocalSettingsStore ls = new LocalSettingsStore();
        for (String k : new String[]{"notice_seen_id", "notice_read_id", "notice_hidden_id"}) {
            ls.put(k, "");
        }
        AppDriver.login(AppDriver.newUser());
        AppDriver.see("公告（3）");
        AppDriver.see("春节期间客服安排");
        AppDriver.click("知道了");
        AppDriver.until("acknowledged", () -> "2".equals(ls.get("notice_read_id")));
        assertEquals("2", ls.get("notice_seen_id"));
        AppDriver.see("违规词库已更新");
        AppDriver.click("查看");
        AppDriver.see("公告（3）");
        AppDriver.click("知道了");
        AppDriver.click("×");
        AppDriver.until("hidden", () -> "2".equals(ls.get("notice_hidden_id")));
        Node bell = styled("icon-btn");
        AppDriver.run(((Button) bell)::fire);
        AppDriver.see("公告（3）");
        AppDriver.click("知道了");
        AppDriver.click("帮助");
        AppDriver.see("怎样注册和激活账号");
        assertEquals(0, AppDriver.all(Label.class, l -> l.getText() != null && l.getText().startsWith("公告（")).size());
    }

    @Test
    void theShopPickerListsTheShopsOfTheSavedKeysAndKeepsTheChoice() {
        LocalSettingsStore ls = new LocalSettingsStore();
        String[] keep = {ls.get("app_key"), ls.get("app_secret"), ls.get("seller_shop")};
        ls.put("app_key", "demo-app-key");
        ls.put("app_secret", "demo-app-secret");
        ls.put("seller_shop", "");
        try {
            AppDriver.login(AppDriver.newUser());
            @SuppressWarnings("unchecked")
            ComboBox<AppShell.ShopItem> box = (ComboBox<AppShell.ShopItem>) styled("shop-combo");
            AppDriver.until("shops", () -> box.getItems().size() == 2);
            AppDriver.until("first shop picked", () -> "tb_demo_shop1".equals(ls.get("seller_shop")));
            AppDriver.run(() -> box.setValue(box.getItems().get(1)));
            assertEquals("tb_demo_shop2", ls.get("seller_shop"));
            AppDriver.see("资料铺子");
        } finally {
            ls.put("app_key", keep[0]);
            ls.put("app_secret", keep[1]);
            ls.put("seller_shop", keep[2]);
        }
    }
}
