/*
 * Drives the catalog screens end to end through AppDriver, reusing ShopJobsTest's startup and
 * helpers. Each test logs in a member or a new user and clicks through the 选品库 pages as a user
 * would. It then checks what appears on screen, in the clipboard, among the recorded browser opens
 * or in the written file. After each test, every SETTINGS entry is written back through LS::put,
 * so changes to the app keys don't carry into the next test.
 */
package com.fenbelix.client;

import com.fenbelix.client.fission.FissionPayloads;
import javafx.event.ActionEvent;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Labeled;
import javafx.scene.control.TextField;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipFile;

import static com.fenbelix.client.AppDriver.*;
import static com.fenbelix.client.ShopJobsTest.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Catalog 选品库, reference articles and export, run as a user does them (JOBS §5–7, §9). */
class CatalogJobsTest {

    @BeforeAll
    static void up() throws Exception {
        ShopJobsTest.up();
    }

    @AfterEach
    void restore() {
        SETTINGS.forEach(LS::put);
    }

    @Test
    void catalogOpensPastItsGateThenBrowsesSearchesFiltersPagesAndRefreshes() {
        String u = newUser();
        login(u);
        click("选品库");
        one(Labeled.class, l -> l.getStyleClass().contains("gate-text"), "member gate");
        // Membership is granted only after the gate has shown; the test leaves the catalog and
        // opens it again so the page is built with the new grant.
        backend.grant(u, "standard", 30, true, false);
        click("我的店铺");
        click("选品库");
        see("件货源，选中后可直接裂变到你的店铺。");
        see("第 1 / 2 页");
        click("下一页");
        see("第 2 / 2 页");
        click("上一页");
        see("第 1 / 2 页");
        // Reads the total from the " | 共 N 条 " part of screenText; for example, "… | 共 37 条 | …"
        // gives 37.
        int before = Integer.parseInt(screenText().replaceAll("(?s).*\\| 共 (\\d+) 条 .*", "$1"));
        ApiClient api = new ApiClient();
        api.setBaseUrl(backend.baseUrl());
        // Uses the session token saved at login, so the request acts as this user.
        api.setToken(new TokenStore().load());
        // Curator rights are set under the account's monitor before the import call.
        synchronized (backend.accounts.get(u)) {
            backend.accounts.get(u).catalogCurator = true;
        }
        LS.put(LocalSettingsStore.APP_KEY, goofish.appKey());
        LS.put(LocalSettingsStore.APP_SECRET, goofish.appSecret());
        // Imports product 710006, read back through GoofishClient with the keys just saved. This
        // adds exactly one item, so both the list total and the header count must show before + 1.
        api.post("/api/v1/catalog/import-from-shop", FissionPayloads.catalogImportBody(
                new GoofishClient(LS).getProduct(710006), "material", 710006L));
        click("刷新");
        see("共 " + (before + 1) + " 条");
        see("精选 " + (before + 1) + " 件货源");
        type("搜索标题", "Python");
        see("共 1 条");
        row("Python 入门课程笔记");
        TextField q = one(TextField.class, f -> "搜索标题".equals(f.getPromptText()), "search");
        run(() -> {
            // Sets the text and fires an ActionEvent as pressing Enter would, covering the submit
            // path as well as typing.
            q.setText("数据线");
            q.fireEvent(new ActionEvent());
        });
        row("Type-C 快充数据线 1.5米 两条装");
        // Clearing the search brings back the unfiltered list.
        type("搜索标题", "");
        row("电商主图模板 套装");
        choose("实物");
        until("physical only", () -> screenText().contains("木纹抽纸收纳盒 桌面") && !screenText().contains("电商主图模板"));
        choose("学习资料");
        see("这个分类下还没有选品");
        choose("类型：全部");
        row("Python 入门课程笔记");
        choose("实物");
        click("去看看参考");
        see("夏季小家电选品思路");
    }

    @Test
    void catalogRowActionsDetailLinksAndBatchFission() {
        member(false);
        click("选品库");
        type("搜索标题", "耳机");
        pick("无线蓝牙耳机 半入耳式 长续航");
        pick("降噪头戴式耳机 蓝牙有线双模");
        see("已选 2 件");
        click("取消选择");
        until("unpicked", () -> all(CheckBox.class, CheckBox::isSelected).isEmpty());
        // The ticks are cleared with 取消选择 and then made again, so the batch action runs on a new
        // selection.
        pick("无线蓝牙耳机 半入耳式 长续航");
        pick("降噪头戴式耳机 蓝牙有线双模");
        click("裂变所选");
        see("裂变工作台");
        see("无线蓝牙耳机 半入耳式 长续航");
        see("降噪头戴式耳机 蓝牙有线双模");
        click("选品库");
        // The search is typed again before each row action after returning to the catalog.
        type("搜索标题", "耳机");
        rowClick("降噪头戴式耳机 蓝牙有线双模", "裂变");
        see("单件裂变");
        click("选品库");
        type("搜索标题", "耳机");
        doubleClick("降噪头戴式耳机 蓝牙有线双模");
        see("选品库货源 · 选品ID 5");
        click("← 返回选品库");
        type("搜索标题", "耳机");
        rowClick("无线蓝牙耳机 半入耳式 长续航", "详情");
        see("货源更新 2025-06-01");
        see("共 3 张");
        click("复制商品ID");
        assertEquals("1", clip());
        click("复制供应链链接");
        assertEquals("https://example.com/goods/1", clip());
        click("用浏览器打开");
        click("用浏览器打开货源");
        // Both open buttons lead to the same goods address, so it must appear twice among the
        // recorded opens.
        until("browser", () -> opened.stream().filter("https://example.com/goods/1"::equals).count() == 2);
        see("裂变记录");
        click("裂变这条");
        see("单件裂变");
    }

    @Test
    void referenceArticlesListOpenAndCopyLinks() {
        member(false);
        click("选品库");
        click("参考");
        see("参考 3 篇选品文章，每期更新。");
        // The export button must be absent from the reference list.
        assertTrue(all(Labeled.class, l -> "导出 Excel".equals(l.getText())).isEmpty());
        rowClick("数码配件定价参考", "查看");
        see("第 10 期 · 发布于 2025-05-27");
        click("← 返回选品库");
        click("参考");
        doubleClick("夏季小家电选品思路");
        see("发布于 2025-06-10 · 置顶");
        see("入夏后加湿器、小风扇、便携水杯搜索量上升。");
        click("复制链接");
        assertEquals("https://example.com/intel/12", clip());
        click("用系统浏览器打开");
        until("browser", () -> opened.contains("https://example.com/intel/12"));
    }

    @Test
    void exportSavesTheFilteredCatalogAsExcel() throws Exception {
        member(false);
        File dir = Files.createTempDirectory("export").toFile();
        String[] asked = new String[1];
        // Swaps the file-chooser hook for one that records the chooser's title and suggested name
        // and returns a path with no extension; the dialog below expects the saved file to end in
        // .xlsx.
        var nativeDialog = app.exportTarget;
        app.exportTarget = fc -> {
            asked[0] = fc.getTitle() + " " + fc.getInitialFileName();
            return new File(dir, "mine");
        };
        click("选品库");
        type("搜索标题", "Python");
        see("共 1 条");
        click("导出 Excel");
        dialog("已导出到 " + new File(dir, "mine.xlsx").getAbsolutePath());
        // Puts the original hook back before the checks below.
        app.exportTarget = nativeDialog;
        assertEquals("导出选品库 选品库.xlsx", asked[0]);
        try (ZipFile x = new ZipFile(new File(dir, "mine.xlsx"))) {
            String sheet = new String(x.getInputStream(x.getEntry("xl/worksheets/sheet1.xml")).readAllBytes(), StandardCharsets.UTF_8);
            String strings = new String(x.getInputStream(x.getEntry("xl/sharedStrings.xml")).readAllBytes(), StandardCharsets.UTF_8);
            // The sheet has a row 2 but no row 3, so it stops after its second row, matching the
            // single search hit.
            assertTrue(sheet.contains("<row r=\"2\">") && !sheet.contains("<row r=\"3\">"));
            assertTrue(strings.contains("Python "));
        }
    }
}
