/*
 * End-to-end jobs for the my-shop list and the product detail page, run against the `backend` and
 * `goofish` objects from `AppDriver`. `@BeforeAll` starts the app, saves the settings these tests
 * change into `SETTINGS` and wraps the `HostServices` delegate so every opened link is recorded in
 * `opened`. `@AfterEach` writes the saved settings back. `member` makes a fresh logged-in user
 * with marketplace keys saved, and `sync` runs a full shop sync and waits for it to end. The row
 * helpers find a table row by its shown text and act on it inside one check, because the rows are
 * rebuilt.
 */
package com.fenbelix.client;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.javafx.application.HostServicesDelegate;
import javafx.application.HostServices;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Labeled;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableRow;
import javafx.scene.input.Clipboard;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import static com.fenbelix.client.AppDriver.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** My shop and product detail, run as a user does them (JOBS §4, §5, §8). */
class ShopJobsTest {

    /** Every page HostServices.showDocument was asked to open (the real call still runs). */
    static final List<String> opened = new CopyOnWriteArrayList<>();
    static final LocalSettingsStore LS = new LocalSettingsStore();
    /** Settings these tests change, as they were before, put back after each test. */
    static final Map<String, String> SETTINGS = new HashMap<>();

    @BeforeAll
    static void up() throws Exception {
        start();
        // `putIfAbsent` keeps the first snapshot taken. If `up` runs again in the same JVM, the
        // static map still holds the values from before any of these tests changed them.
        for (String k : List.of(LocalSettingsStore.APP_KEY, LocalSettingsStore.APP_SECRET,
                LocalSettingsStore.REQUEST_INTERVAL_MS, LocalSettingsStore.SHOP_PAGE_SIZE, LocalSettingsStore.DETAIL_OP_LOGS)) {
            SETTINGS.putIfAbsent(k, LS.get(k));
        }
        HostServices hs = app.getHostServices();
        // `delegate` is a private field of `HostServices`, so it is reached by reflection with
        // `setAccessible`.
        Field f = HostServices.class.getDeclaredField("delegate");
        f.setAccessible(true);
        HostServicesDelegate real = (HostServicesDelegate) f.get(hs);
        // An anonymous class made in this class's static method has `ShopJobsTest` as its
        // enclosing class. When the delegate is already that wrapper, wrapping it again would
        // record each link twice, so setup stops here.
        if (real.getClass().getEnclosingClass() == ShopJobsTest.class) {
            return;
        }
        f.set(hs, new HostServicesDelegate() {
            public String getCodeBase() {
                return real.getCodeBase();
            }

            public String getDocumentBase() {
                return real.getDocumentBase();
            }

            // Records the URI first and then forwards it, so the browser still opens and tests can
            // check `opened`.
            public void showDocument(String uri) {
                opened.add(uri);
                real.showDocument(uri);
            }
        });
    }

    @AfterEach
    void restore() {
        SETTINGS.forEach(LS::put);
    }

    /** A new member with catalog and boost (curator if asked), the marketplace keys saved, logged in. */
    static String member(boolean curator) {
        // Empties `dialogs` so that dialog checks for this user are not matched by dialogs left
        // from earlier steps.
        dialogs.clear();
        String u = newUser();
        // A 30-day `pro` grant with both flags on gives the catalog and boost. Curator status is
        // then set directly on the account.
        backend.grant(u, "pro", 30, true, true);
        synchronized (backend.accounts.get(u)) {
            backend.accounts.get(u).catalogCurator = curator;
        }
        LS.put(LocalSettingsStore.APP_KEY, goofish.appKey());
        LS.put(LocalSettingsStore.APP_SECRET, goofish.appSecret());
        // An interval of `0` lets sync send its requests without pauses. Blanking the detail
        // operation logs starts the log tab empty.
        LS.put(LocalSettingsStore.REQUEST_INTERVAL_MS, "0");
        LS.put(LocalSettingsStore.DETAIL_OP_LOGS, "");
        login(u);
        return u;
    }

    static void sync() {
        click("我的店铺");
        click("同步");
        // A sync counts as done only when the text shows a sync from today and the stop button is
        // gone. The first condition alone could still match an earlier sync while a new one is
        // running.
        until("synced", () -> screenText().contains("上次同步 今天") && !screenText().contains("停止"));
    }

    static List<String> texts(Node n) {
        List<String> out = new ArrayList<>();
        // Collects the text of every `Labeled` in the subtree, depth first, and skips null texts.
        if (n instanceof Labeled l && l.getText() != null) {
            out.add(l.getText());
        }
        if (n instanceof Parent p) {
            p.getChildrenUnmodifiable().forEach(c -> out.addAll(texts(c)));
        }
        return out;
    }

    /** Runs act on the row showing text, found and used in one FX turn (rows are rebuilt often). */
    @SuppressWarnings("rawtypes")
    static void inRow(String text, Predicate<TableRow> act) {
        // Runs `act` on each row that has an item and shows exactly `text`, and stops at the first
        // `true`. A `false` from `act`, for example when a button is not shown yet, leaves the
        // check failing so `until` looks again on freshly built rows.
        until("row " + text, () -> all(TableRow.class, r -> r.getItem() != null && texts(r).contains(text)).stream()
                .anyMatch(act));
    }

    static void row(String text) {
        // An action that always succeeds, so this only waits for the row to appear.
        inRow(text, r -> true);
    }

    /** Presses the button with this text in the table row showing rowText. */
    static void rowClick(String rowText, String button) {
        // Only a visible `ButtonBase` whose text is exactly `button` is fired. With none, `false`
        // makes `inRow` keep looking.
        inRow(rowText, r -> r.lookupAll(".button").stream()
                .filter(b -> b instanceof ButtonBase x && button.equals(x.getText()) && x.isVisible())
                .findFirst().map(b -> {
                    ((ButtonBase) b).fire();
                    return true;
                }).orElse(false));
    }

    static boolean mouse(Node n, int clicks) {
        // The event is at (0,0), uses the primary button with primary held and no modifiers, and
        // is marked synthesized. Returning `true` lets this serve as an `inRow` action.
        n.fireEvent(new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, clicks,
                false, false, false, false, true, false, false, true, false, false, null));
        return true;
    }

    static void doubleClick(String rowText) {
        inRow(rowText, r -> mouse(r, 2));
    }

    static void pick(String rowText) {
        inRow(rowText, r -> {
            ((CheckBox) r.lookup(".check-box")).setSelected(true);
            return true;
        });
    }

    static void choose(String item) {
        @SuppressWarnings("unchecked")
        ComboBox<Object> c = one(ComboBox.class, x -> x.getItems().stream().anyMatch(i -> item.equals(i.toString())), "combo " + item);
        run(() -> c.setValue(c.getItems().stream().filter(i -> item.equals(i.toString())).findFirst().orElseThrow()));
    }

    static void tab(String title) {
        // Tabs are matched by prefix in every `TabPane`, so titles with a count appended, such as
        // 裂变记录 1, still match.
        run(() -> all(TabPane.class, x -> true).forEach(p -> p.getTabs().stream()
                .filter(t -> t.getText().startsWith(title)).forEach(t -> p.getSelectionModel().select(t))));
    }

    static String clip() {
        return fx(() -> Clipboard.getSystemClipboard().getString());
    }

    @Test
    void syncStopsAndRunsThenFiltersPagesAndShowsUnidentifiedItems() {
        String u = member(false);
        // A product with an empty shop name stays unassigned. The 50 bulk products push the list
        // past one page of 50, which the page checks below rely on.
        List<Long> added = new ArrayList<>(List.of(goofish.addProduct("", "无主商品", "lost.jpg")));
        try {
            for (int i = 0; i < 50; i++) {
                added.add(goofish.addProduct("tb_demo_shop1", "批量商品" + i, "bulk.jpg"));
            }
            String before = LS.get(LocalSettingsStore.SHOP_PRODUCT_SHELF);
            // A 300 ms interval keeps the sync running long enough for 停止 to be clicked. The saved
            // shelf must then be unchanged, because a stopped run commits nothing.
            LS.put(LocalSettingsStore.REQUEST_INTERVAL_MS, "300");
            click("我的店铺");
            click("同步");
            click("停止");
            until("stopped", () -> screenText().contains("| 同步 |"));
            assertEquals(before, LS.get(LocalSettingsStore.SHOP_PRODUCT_SHELF));
            LS.put(LocalSettingsStore.REQUEST_INTERVAL_MS, "0");
            sync();
            see("第 1 / 2 页");
            // A non-curator member gets no 导入 buttons in the list.
            assertTrue(all(ButtonBase.class, b -> "导入".equals(b.getText())).isEmpty());
            click("下一页");
            see("第 2 / 2 页");
            click("上一页");
            // With 100 per page, everything fits on one page. The choice is saved and still shown
            // after logging in again.
            choose("每页 100");
            see("第 1 / 1 页");
            assertEquals("100", LS.get(LocalSettingsStore.SHOP_PAGE_SIZE));
            login(u);
            see("每页 100");
            choose("每页 50");
            choose("已下架");
            row("北欧风陶瓷花瓶");
            see("共 1 件");
            choose("状态：全部");
            type("搜索标题或商品ID", "710002");
            row("蓝牙耳机 全新未拆");
            see("共 1 件");
            type("搜索标题或商品ID", "");
            // The unassigned product is listed in its own view, and back in the shop view a line
            // counts it.
            click("看看");
            see("未识别店铺 1 件");
            row("无主商品");
            click("返回本店");
            see("另有 1 件未识别店铺");
        } finally {
            // The added products are removed in `finally`, and the sync after this drops the
            // unassigned count, so other tests see the usual shop.
            added.forEach(goofish::removeProduct);
        }
        sync();
        assertFalse(screenText().contains("未识别店铺"));
    }

    @Test
    void rowActionsBatchFissionAndImportFromTheList() {
        // A curator member gets row import buttons. Each `sync` before a row action returns the
        // list after a page change.
        member(true);
        sync();
        pick("iPhone 13 128G 蓝色 95新");
        pick("蓝牙耳机 全新未拆");
        click("裂变所选");
        see("裂变工作台");
        see("iPhone 13 128G 蓝色 95新");
        see("蓝牙耳机 全新未拆");
        sync();
        rowClick("北欧风陶瓷花瓶", "裂变");
        see("单件裂变");
        sync();
        doubleClick("北欧风陶瓷花瓶");
        see("管家商品ID 710003");
        click("← 返回我的店铺");
        // Import from the row works once, and after that the row's button reads 已导入, which the
        // detail page and its operation log both reflect.
        rowClick("北欧风陶瓷花瓶", "导入");
        dialog("已加入选品库");
        rowClick("北欧风陶瓷花瓶", "已导入");
        rowClick("北欧风陶瓷花瓶", "详情");
        see("管家商品ID 710003 · 最近同步");
        see("已导入");
        tab("操作日志");
        see("成功 · 已加入选品库");
        // A second curator member importing the same product is told it is already in the catalog,
        // and the row shows 已导入 for them too.
        member(true);
        click("我的店铺");
        rowClick("北欧风陶瓷花瓶", "导入");
        dialog("该商品已导入选品库");
        rowClick("北欧风陶瓷花瓶", "已导入");
    }

    @Test
    void detailActionsRecordsOriginLinksAndImport() {
        member(true);
        // Reserving fission on 710001 and committing it as 710002 through the API gives 710001 one
        // fission record and makes 710002 show 710001 as its origin.
        ApiClient api = new ApiClient();
        api.setBaseUrl(backend.baseUrl());
        api.setToken(new TokenStore().load());
        ObjectNode r = api.obj().put("source", "shop");
        r.putArray("items").addObject().put("sourceRef", "710001").put("title", "母商品").put("shopUsername", "tb_demo_shop1");
        JsonNode item = api.post("/api/v1/fission/reserve", r).path("items").path(0);
        api.post("/api/v1/fission/commit", api.obj().put("itemId", item.path("itemId").asLong())
                .put("xianProductId", "710002").put("shopUsername", "tb_demo_shop1"));
        sync();
        // The stage is widened for the detail page, and its earlier width is put back at the end.
        double width = fx(stage::getWidth);
        run(() -> stage.setWidth(1600));
        click("裂变于店铺 710001");
        see("管家商品ID 710001");
        see("共 2 张");
        // Clicking the second thumbnail marks it with the `on` style class.
        Node thumb = all(Node.class, n -> n.getStyleClass().contains("detail-thumb")).get(1);
        fx(() -> mouse(thumb, 1));
        assertTrue(thumb.getStyleClass().contains("on"));
        see("裂变记录 1");
        see("已裂变 1 次");
        click("复制商品ID");
        assertEquals("710001", clip());
        rowClick("小鱼好物", "打开");
        // The link to the fissioned product goes through the wrapped `HostServices`, so it shows
        // up in `opened`.
        until("browser", () -> opened.contains("https://www.goofish.com/item?id=710002"));
        click("重新同步");
        tab("操作日志");
        see("成功 · 已刷新标题、价格、库存、图片");
        click("导入选品库");
        dialog("已加入选品库");
        see("已导入");
        tab("裂变记录");
        rowClick("小鱼好物", "详情");
        see("管家商品ID 710002");
        click("裂变于店铺 710001 · 母商品");
        see("管家商品ID 710001");
        run(() -> stage.setWidth(width));
    }

    @Test
    void whitelistErrorsHideTheTableAndDetailRetries() {
        member(false);
        sync();
        try {
            goofish.allowIps("10.9.9.9");
            rowClick("蓝牙耳机 全新未拆", "详情");
            see("加载失败");
            goofish.allowIps();
            click("重试");
            see("所属店铺");
            click("← 返回我的店铺");
            goofish.allowIps("10.9.9.9");
            click("同步");
            dialog("白名单");
            until("products hidden", () -> all(TableRow.class, x -> x.getItem() != null).isEmpty());
            see("请先同步。");
        } finally {
            // The allow list is cleared in `finally`, so later tests are not left blocked.
            goofish.allowIps();
        }
        // The empty-state button retries the sync, and the rows come back.
        click("同步一次");
        row("蓝牙耳机 全新未拆");
    }

    @Test
    void brokenCoverIsRepairedAfterSync() {
        member(false);
        // The product's first image `gone.png` fails as a cover. After sync, the saved shelf holds
        // `good.jpg` instead.
        long id = goofish.addProduct("tb_demo_shop1", "封面坏了", "gone.png", "good.jpg");
        try {
            sync();
            row("封面坏了");
            until("cover repaired", () -> LS.get(LocalSettingsStore.SHOP_PRODUCT_SHELF).contains("good.jpg"));
        } finally {
            goofish.removeProduct(id);
        }
        sync();
    }
}
