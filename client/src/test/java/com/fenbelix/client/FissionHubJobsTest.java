/*
 * Tests the fission management screens, job retries, address pools, order backfill at login and
 * the forbidden-word checker end to end through AppDriver. It uses FissionJobsTest's helpers for
 * members, picking and the workbench. Where it matters, tests also check the backend's state
 * directly: assets reads the user's active copies over the API, and BackendFission changes access
 * times. FissionJobsTest's drafts cleanup runs after each test so copies don't carry over.
 */
package com.fenbelix.client;

import com.fasterxml.jackson.databind.JsonNode;
import com.fenbelix.common.AppKeyHash;
import com.fenbelix.stubs.backend.BackendFission;
import com.fenbelix.stubs.backend.BackendStub;
import javafx.scene.control.Button;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.text.Text;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.time.Duration;
import java.time.Instant;
import java.util.Set;

import static com.fenbelix.client.AppDriver.*;
import static com.fenbelix.client.FissionJobsTest.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Fission hub (assets, jobs, addresses), order pull and forbidden-word check (JOBS.md §11–15, §17). */
class FissionHubJobsTest {

    @BeforeAll
    static void up() throws Exception {
        start();
    }

    @AfterEach
    void drafts() {
        new FissionJobsTest().drafts();
    }

    /** The user's active copies, as the backend lists them. */
    private static JsonNode assets(String user) {
        BackendStub.Account a = backend.accounts.get(user);
        ApiClient api = new ApiClient();
        api.setBaseUrl(backend.baseUrl());
        // Finds the token mapped to this exact account object (by identity, not equality) and
        // fails if the user has none.
        api.setToken(backend.tokens.entrySet().stream().filter(e -> e.getValue() == a).findFirst().orElseThrow().getKey());
        return api.get("/api/v1/assets?status=active").path("items");
    }

    /** Clicks the button and waits until the table has been loaded again. */
    private static void reloads(TableView<?> t, String button) {
        // Compared by identity: the wait ends only when the table gets a new items list, so an
        // in-place change to the old list does not count.
        Object before = fx(t::getItems);
        click(button);
        until("reload after " + button, () -> t.getItems() != before);
    }

    @Test
    void assetsAreListedFilteredReleasedByPickRowAndIdleDaysAndReconciled() {
        String u = memberWithKeys();
        ShopJobsTest.pick("iPhone 13 128G 蓝色 95新");
        ShopJobsTest.pick("蓝牙耳机 全新未拆");
        click("裂变所选");
        until("two copies of each", () -> {
            // Setting 2 in every 条数 field and firing Enter is repeated until the summary reads 4,
            // that is two items times two copies.
            all(TextField.class, f -> "条数".equals(f.getPromptText())).forEach(f -> {
                f.setText("2");
                f.fireEvent(new javafx.event.ActionEvent());
            });
            return screenText().contains("本次占用 4 条");
        });
        click("下一步");
        pick("省份（必填）");
        click("下一步");
        click("提交裂变");
        see("已提交 4 条");
        click("裂变管理");
        ShopJobsTest.tab("我的商品");
        see("占用中的商品 4 件");
        tick(0);
        click("释放所选");
        // Waits until three release buttons show; click then presses the first one.
        until("3 rows to release", () -> all(Button.class, b -> "释放占用".equals(b.getText())).size() == 3);
        click("释放占用");
        see("占用中的商品 2 件");
        JsonNode left = assets(u);
        // Backdates one remaining copy's access by 40 days so it passes the 30-day idle cutoff
        // checked below.
        BackendFission.touch(backend.accounts.get(u), left.get(0).path("itemId").asLong(), Instant.now().minus(Duration.ofDays(40)));
        // Queued before the click so the watcher presses this button in the confirmation dialog.
        answer("释放这些商品");
        click("释放久未访问");
        see("已释放超过 30 天未访问 1 条");
        // Removes the other copy's product from GoofishStub, so comparing with the platform finds
        // it gone and releases it.
        goofish.removeProduct(left.get(1).path("xianProductId").asLong());
        click("和闲管家对一下");
        see("对照后已释放 1 条");
        see("占用中的商品 0 件");
        ShopJobsTest.choose("已释放");
        // All four copies now show as released, each with its own copy button.
        until("four released", () -> all(Button.class, b -> "复制".equals(b.getText())).size() == 4);
        click("复制");
        see("已复制闲鱼链接");
        assertTrue(ShopJobsTest.clip().contains("710"));
        click("详情");
        see("自用一年");
    }

    @Test
    void jobsAreListedFilteredRetriedAndLinkToTheMother() {
        memberWithKeys();
        workbench(2);
        card("重点地址池随机");
        click("下一步");
        // If the next five requests are rejected for QPS, one create call uses up GoofishClient's
        // five tries and throws, so one of the two copies fails; the later retry then succeeds.
        goofish.rejectNextAsQps(5);
        click("提交裂变");
        see("其中 1 条没成功");
        click("查看任务");
        see("部分成功");
        ShopJobsTest.choose("失败");
        until("one failed row", () -> all(Button.class, b -> "重试".equals(b.getText())).size() == 1);
        click("重试");
        see("已重试");
        until("no failed row", () -> all(Button.class, b -> "重试".equals(b.getText())).isEmpty());
        ShopJobsTest.choose("状态：全部");
        see("已完成");
        click("母商品");
        see("自用一年");
    }

    @Test
    void addressPoolsAreReachedFromTheWorkbenchAndEdited() {
        memberWithKeys();
        workbench(1);
        card("重点地址池随机");
        click("去维护重点地址池");
        see("平台地址池");
        // The platform pool's table is identified by its four rows; the user's own pool is then
        // any other non-empty table.
        TableView<?> platform = one(TableView.class, t -> t.getItems().size() == 4, "platform pool");
        run(() -> platform.getSelectionModel().select(0));
        click("停用所选平台地址");
        see("我对它停用");
        run(() -> platform.getSelectionModel().select(0));
        click("恢复所选");
        until("unmuted", () -> !screenText().contains("我对它停用"));
        pick("省份（必填）");
        pick("城市（必填）");
        pick("区县（必填）");
        type("备注（可选）", "仓库旁");
        click("添加我的地址");
        one(TextField.class, f -> "填备注".equals(f.getPromptText()) && "仓库旁".equals(f.getText()), "remark cell");
        TableView<?> mine = one(TableView.class, t -> t != platform && !t.getItems().isEmpty(), "my pool");
        tick(0);
        reloads(mine, "停用");
        see("已停用");
        tick(0);
        reloads(mine, "启用");
        assertFalse(screenText().contains("已停用"));
        TextField remark = one(TextField.class, f -> "仓库旁".equals(f.getText()), "remark cell");
        run(() -> remark.setText("新备注"));
        tick(0);
        reloads(mine, "保存备注");
        see("备注已保存");
        tick(0);
        click("删除");
        see("还没有自己的地址");
    }

    @Test
    void ordersArePulledAtLoginAndIngested() {
        // Clears the backfill marker before login so that login runs the pull; the pull is
        // complete once the marker equals the hash of the app key.
        LocalSettingsStore local = new LocalSettingsStore();
        local.put("app_key", goofish.appKey());
        local.put("app_secret", goofish.appSecret());
        local.put(FissionOrderPull.KEY_BACKFILL_V1, "");
        String u = newUser();
        login(u);
        until("backfill marked", () -> AppKeyHash.of(goofish.appKey()).equals(local.get(FissionOrderPull.KEY_BACKFILL_V1)));
        // Paid, shipped-or-waiting and refunded orders of the last 180 days; unpaid and closed ones are left out.
        assertEquals(Set.of("GF2024000001", "GF2024000002", "GF2024000003"), BackendFission.orderNos(backend.accounts.get(u)));
    }

    @Test
    void forbiddenWordCheckIsBehindTheGateAndHighlightsHits() {
        String u = newUser();
        login(u);
        click("违规词检测");
        see("先激活账号，再用违规词检测");
        backend.grant(u, "standard", 30, false, false);
        click("违规词检测");
        see("版本 20250210");
        type("把要检测的标题、描述等文案粘贴到这里", "全网最低价，加微信");
        // The pasted text is 9 characters: five, a comma, then three.
        see("共 9 字");
        click("检测");
        see("可能触发违规的词：全网最低、加微信");
        // Each hit is rendered as a Text node with the forbidden-hit style class.
        assertEquals(Set.of("全网最低", "加微信"), all(Text.class, t -> t.getStyleClass().contains("forbidden-hit"))
                .stream().map(Text::getText).collect(java.util.stream.Collectors.toSet()));
        click("更新词库");
        see("词库已更新");
        assertTrue(screenText().contains("20 条"));
    }
}
