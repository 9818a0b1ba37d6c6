/*
 * Drives the running client through shell-level user flows: each test logs in a fresh user, moves
 * through the side navigation by button text and checks what text the screen shows. Midway, some
 * tests change the user's membership on `backend` to show a gated page opening without a new
 * login. The local settings persist between tests through `LocalSettingsStore`, so
 * `keepingSettings` takes a snapshot of given keys and restores them. `clickNode` reuses
 * `ShopJobsTest.mouse`, and `meMenu` comes from `SignInJobsTest`, so these job tests share their
 * helpers.
 */
package com.fenbelix.client;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static com.fenbelix.client.AppDriver.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

/** Jobs §3: side navigation, member gate, me-menu, notices, usage line and identity badge, shop picker. */
class ShellJobsTest {

    @BeforeAll
    static void up() throws Exception {
        start();
    }

    /** A mouse click (count 1 or 2) on a node that is not a button. */
    static void clickNode(Node n, int count) {
        // Routes through `ShopJobsTest.mouse`, which fires a synthesized primary-button
        // `MOUSE_CLICKED` event carrying this click count, for nodes that have no `fire()`.
        fx(() -> ShopJobsTest.mouse(n, count));
    }

    /** Runs the steps, then puts these shared local settings back. */
    static void keepingSettings(Runnable steps, String... keys) {
        LocalSettingsStore ls = new LocalSettingsStore();
        // `keep[i]` holds the value of `keys[i]` from before `steps` ran, matched by index.
        String[] keep = new String[keys.length];
        for (int i = 0; i < keys.length; i++) {
            keep[i] = ls.get(keys[i]);
        }
        try {
            steps.run();
        } finally {
            for (int i = 0; i < keys.length; i++) {
                ls.put(keys[i], keep[i]);
            }
        }
    }

    static Node styled(String styleClass) {
        // Finds the single node that carries this style class, and passes the class name to `one`
        // as its description as well.
        return one(Node.class, n -> n.getStyleClass().contains(styleClass), styleClass);
    }

    /**
     * A user with no membership sees each plain page open, while each gated page shows its
     * activation prompt. The gate's plan button leads to the prices and its contact button leads
     * to support. After a grant, the same gated page opens for real.
     */
    @Test
    void sideNavigationOpensEachPageAndTheMemberGateLeadsToPlansAndSupport() {
        String user = newUser();
        login(user);
        click("选品库");
        see("开通选品库后可用");
        click("裂变管理");
        see("先激活账号，再来裂变");
        click("帮助");
        see("怎样注册和激活账号");
        click("设置");
        see("保存资料");
        click("联系客服");
        see("fenbelix-kefu");
        click("我的店铺");
        see("与闲管家核对");

        click("违规词检测");
        see("先激活账号，再用违规词检测");
        click("立即开通 / 续费");
        see("¥88");
        click("违规词检测");
        // Two buttons carry the text 联系客服. The side-navigation one has the `nav-btn` style class,
        // so excluding that class leaves only the one on the gate, and `one` gets a single match.
        Button ask = one(Button.class, b -> "联系客服".equals(b.getText())
                && !b.getStyleClass().contains("nav-btn"), "gate contact");
        run(ask::fire);
        see("fenbelix-kefu");

        // Settings is reached a second way here, through the me-menu.
        SignInJobsTest.meMenu("设置");
        see("保存资料");
        // Grants a 30-day `standard` membership with both extra flags off; the gated page opens
        // afterwards without the user logging in again.
        backend.grant(user, "standard", 30, false, false);
        click("违规词检测");
        see("点「检测」查看结果");
    }

    @Test
    void usageLineAndBadgeFollowTheMembership() {
        String user = newUser();
        login(user);
        see("未开通会员");
        // Before the grant, the badge reads 未开通会员. After it, the usage line shows 0.00 used out of
        // a 10 GB quota.
        backend.grant(user, "standard", 30, false, false);
        click("帮助");
        see("流量 0.00 GB / 10 GB");
        // The badge is the `Label` that carries `vip-badge`, and its text switches to 会员 once the
        // grant is picked up.
        until("member badge", () -> ((Label) styled("vip-badge")).getText().equals("会员"));
        // The usage metric is not a button, so a synthesized single click opens its explanation
        // dialog.
        clickNode(styled("metric"), 1);
        dialog("流量只按裂变图被浏览时的下行字节计");
    }

    @Test
    void theNewestNoticeOpensOnceThenCanBeAcknowledgedReopenedAndHidden() {
        LocalSettingsStore ls = new LocalSettingsStore();
        // Blanking all three notice ids makes the newest notice count as never seen, so it opens
        // by itself on login.
        for (String k : new String[]{"notice_seen_id", "notice_read_id", "notice_hidden_id"}) {
            ls.put(k, "");
        }
        login(newUser());
        see("公告（3）");
        see("春节期间客服安排");
        click("知道了");
        // 知道了 records the newest notice id, `2`, as read, and the seen id is also `2` by then.
        until("acknowledged", () -> "2".equals(ls.get("notice_read_id")));
        assertEquals("2", ls.get("notice_seen_id"));
        see("违规词库已更新");
        click("查看");
        see("公告（3）");
        click("知道了");
        // Closing the banner with × stores `2` as the hidden id.
        click("×");
        until("hidden", () -> "2".equals(ls.get("notice_hidden_id")));
        // The `icon-btn` node is cast to `Button` and fired to reopen the notice list after the
        // banner has been hidden.
        Node bell = styled("icon-btn");
        run(((Button) bell)::fire);
        see("公告（3）");
        click("知道了");
        click("帮助");
        see("怎样注册和激活账号");
        // After the reopened notice is acknowledged and the user moves to another page, no label
        // starting with 公告（ remains, so the list does not pop up again.
        assertEquals(0, all(Label.class, l -> l.getText() != null && l.getText().startsWith("公告（")).size());
    }

    @Test
    void theShopPickerListsTheShopsOfTheSavedKeysAndKeepsTheChoice() {
        keepingSettings(() -> {
            LocalSettingsStore ls = new LocalSettingsStore();
            // Saving the demo keys lets the shop list load. Blanking `seller_shop` leaves the
            // client to pick the first shop on its own.
            ls.put("app_key", "demo-app-key");
            ls.put("app_secret", "demo-app-secret");
            ls.put("seller_shop", "");
            login(newUser());
            @SuppressWarnings("unchecked")
            ComboBox<AppShell.ShopItem> box = (ComboBox<AppShell.ShopItem>) styled("shop-combo");
            until("shops", () -> box.getItems().size() == 2);
            until("first shop picked", () -> "tb_demo_shop1".equals(ls.get("seller_shop")));
            // Picking the second item writes its shop name to `seller_shop`, and the check runs
            // right away with no `until` in between.
            run(() -> box.setValue(box.getItems().get(1)));
            assertEquals("tb_demo_shop2", ls.get("seller_shop"));
            see("资料铺子");
        }, "app_key", "app_secret", "seller_shop");
    }
}
