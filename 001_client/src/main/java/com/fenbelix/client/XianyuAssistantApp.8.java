package com.fenbelix.client;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import javafx.application.Application;
import javafx.application.Platform;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

public class XianyuAssistantApp extends Application {
    private final ApiClient api = new ApiClient();
    /**
     * Volatile so that a change from another thread is seen when the article page checks it.
     */
    private volatile boolean catalogEntitled;

    record CategoryChoice(String id, String name) {
        @Override
        public String toString() {
            // The combo box shows toString, so only the name appears.
            return name;
        }
    }

    /** 地址池行：展示省市区、详细地址、状态。 */
    static final class AddrRow {
        final String id;
        final String label;
        final String province;
        final String city;
        final String district;
        final String detail;
        final String status;
        final SimpleStringProperty remark;
        /**
         * Every row starts unchecked; rows are rebuilt rather than updated in place.
         */
        final SimpleBooleanProperty chosen = new SimpleBooleanProperty(false);

        AddrRow(String id, String label, String province, String city, String district, String detail, String status, String remark) {
            this.id = id;
            this.label = label;
            this.province = province;
            this.city = city;
            this.district = district;
            this.detail = detail;
            this.status = status;
            // A null remark becomes an empty string so the remark column never shows null.
            this.remark = new SimpleStringProperty(remark == null ? "" : remark);
        }

        String province() { return province; }

        String city() { return city; }

        String district() { return district; }

        String detail() { return detail; }

        String status() { return status; }

        String remarkText() { return remark.get() == null ? "" : remark.get(); }

        SimpleBooleanProperty chosen() { return chosen; }
    }

    private void openIntelLink(long id, boolean copy) {
        Forms.runIo(() -> {
            JsonNode d = api.get("/api/v1/catalog-intel/" + id);
            JsonNode links = d.path("links");
            String url = "";
            // The first link with a non-blank URL is used; an absent or non-array "links" leaves
            // the URL empty.
            if (links != null && links.isArray()) {
                for (JsonNode n : links) {
                    String u = n.path("url").asText("");
                    if (!u.isBlank()) {
                        url = u;
                        break;
                    }
                }
            }
            // Effectively final copy for the lambda below, since url is reassigned in the loop.
            String finalUrl = url;
            // UI work goes back to the FX thread; only the fetch runs inside runIo.
            Platform.runLater(() -> {
                if (finalUrl.isBlank()) {
                    Ui.info("这篇没有外链。");
                    return;
                }
                if (copy) {
                    ClipboardContent c = new ClipboardContent();
                    c.putString(finalUrl);
                    Clipboard.getSystemClipboard().setContent(c);
                    Ui.info("已复制。");
                } else {
                    try {
                        getHostServices().showDocument(finalUrl);
                    } catch (Exception e) {
                        Ui.info("无法打开链接。");
                    }
                }
            });
        }, Ui::info);
    }

    private void showCatalogIntelArticle(long id) {
        // Without the entitlement the article page is never built and the catalog list opens
        // instead, so this check must stay ahead of any network call or page swap.
        if (!catalogEntitled) {
            showCatalog();
            return;
        }
        TextArea err = Ui.err();
        Label kicker = new Label("参考");
        kicker.getStyleClass().add("help-article-kicker");
        Label tip = Ui.muted("凭经验筛选的优质产品，提供选品思路和参考，不可一键裂变。");
        tip.setWrapText(true);
        Label h1 = new Label("加载中…");
        h1.getStyleClass().add("help-article-title");
        h1.setWrapText(true);
        h1.setMaxWidth(Double.MAX_VALUE);
        Label meta = Ui.muted("");
        Label body = new Label();
        body.getStyleClass().add("help-article-body");
        body.setWrapText(true);
        body.setMaxWidth(Double.MAX_VALUE);
        VBox linksBox = new VBox(8);
        linksBox.setMaxWidth(Double.MAX_VALUE);
        VBox article = new VBox(10, kicker, tip, h1, meta, body, linksBox);
        article.getStyleClass().add("help-article");
        article.setPadding(new Insets(16, 20, 20, 20));
        article.setMaxWidth(720);
        Label h2 = new Label("参考");
        h2.getStyleClass().add("h1");
        Label h2Meta = Ui.pageMeta("正文由后台下发");
        VBox head = new VBox(4, Ui.link("← 返回选品库", this::showCatalog), h2, h2Meta);
        VBox page = Ui.pageNodes(head, Ui.sheet(article, err));
        open("catalog", Ui.scroll(page));
        Forms.runIo(() -> {
            // A failed hint request is swallowed so the article still loads; the tip keeps its
            // built-in text, and a blank hint leaves it too.
            try {
                JsonNode hint = api.get("/api/v1/catalog/tab-hints");
                if (hint != null) {
                    String h = hint.path("refHint").asText("").trim();
                    if (!h.isEmpty()) {
                        Platform.runLater(() -> tip.setText(h));
                    }
                }
            } catch (Exception ignored) {
                // 保留默认
            }
            JsonNode d = api.get("/api/v1/catalog-intel/" + id);
            Platform.runLater(() -> {
                String title = d.path("title").asText("参考");
                h1.setText(title);
                h2.setText(title);
                String issue = d.path("issueLabel").asText("");
                String day = d.path("publishedDay").asText("");
                boolean pin = d.path("pinned").asBoolean(false);
                // Meta line rules: a pinned article shows "发布于 D · 置顶" and drops the issue label;
                // an unpinned one shows "issue · 发布于 D"; with no day it is just "置顶" or the issue
                // alone, and with nothing at all it is empty.
                String m = day.isBlank() ? "" : "发布于 " + day;
                if (pin) {
                    m = m.isBlank() ? "置顶" : m + " · 置顶";
                } else if (!issue.isBlank()) {
                    m = m.isBlank() ? issue : issue + " · " + m;
                }
                h2Meta.setText(m);
                meta.setText(m);
                body.setText(d.path("body").asText(""));
                // Cleared first so the link row is never doubled inside this box.
                linksBox.getChildren().clear();
                JsonNode links = d.path("links");
                if (links != null && links.isArray() && links.size() > 0) {
                    HBox linkActs = new HBox(8);
                    // Only the first link's URL drives both buttons; a blank first URL disables
                    // them even if later links have one, unlike openIntelLink, which skips to the
                    // first non-blank URL.
                    String firstUrl = links.get(0).path("url").asText("");
                    Button open = Ui.secondary("用系统浏览器打开");
                    Button copy = Ui.secondary("复制链接");
                    keepButtonText(open);
                    keepButtonText(copy);
                    open.setDisable(firstUrl.isBlank());
                    copy.setDisable(firstUrl.isBlank());
                    open.setOnAction(e -> _lambda$showCatalogIntelArticle$179(firstUrl, e));
                    copy.setOnAction(e -> _lambda$showCatalogIntelArticle$180(firstUrl, e));
                    linkActs.getChildren().addAll(open, copy);
                    linksBox.getChildren().add(linkActs);
                }
            });
        }, msg -> Ui.status(err, msg, true));
    }

    /** 所选分类 id；null 表示「全部」。 */
    private static String selectedCategoryId(ComboBox<CategoryChoice> box) {
        CategoryChoice v = box.getValue();
        // The "全部" entry carries a blank id, so a blank id and no selection both mean no category
        // filter.
        if (v == null || v.id().isBlank()) {
            return null;
        }
        return v.id();
    }

    private static void fillCategoryBox(ComboBox<CategoryChoice> box, JsonNode cats) {
        CategoryChoice prev = box.getValue();
        List<CategoryChoice> next = new ArrayList<>();
        next.add(new CategoryChoice("", "分类：全部"));
        if (cats != null && cats.isArray()) {
            cats.forEach(n -> next.add(new CategoryChoice(n.path("id").asText(), n.path("name").asText())));
        }
        // If the ids match in count and order, the box is left alone so the current selection and
        // listeners are not disturbed; renamed categories with unchanged ids therefore keep their
        // old names.
        if (box.getItems().size() == next.size()) {
            boolean same = true;
            for (int i = 0; i < next.size(); i++) {
                if (!box.getItems().get(i).id().equals(next.get(i).id())) {
                    same = false;
                    break;
                }
            }
            if (same) {
                return;
            }
        }
        box.getItems().setAll(next);
        // The restored item is found by id because the rebuilt choices are new records whose names
        // may differ, so record equality would miss it.
        if (prev != null) {
            for (CategoryChoice c : box.getItems()) {
                if (c.id().equals(prev.id())) {
                    box.setValue(c);
                    return;
                }
            }
        }
        // With no previous value, or when that id is gone, the box falls back to the leading
        // "分类：全部" entry.
        box.getSelectionModel().selectFirst();
    }

    private void showCatalogDetail(long id) {
        Platform.runLater(() -> showProductDetail("catalog", id));
    }

    private Node buildAddressesPage(JsonNode preloadedPlatform, JsonNode preloadedHot) {
        return buildAddressesPage(preloadedPlatform, preloadedHot, true);
    }

    /**
     * @param autoload true 立即加载数据；
     *                 false 把加载动作存入滚动面板的 fissionLazyLoad 属性，留待以后触发。
     */
    private Node buildAddressesPage(JsonNode preloadedPlatform, JsonNode preloadedHot, boolean autoload) {
        TextArea err = Ui.err();
        TableView<AddrRow> platform = Ui.compactTable(168);
        col(platform, "省", AddrRow::province, 96);
        col(platform, "市", AddrRow::city, 96);
        col(platform, "区县", AddrRow::district, 110);
        TableColumn<AddrRow, String> platformDetail = Ui.wrapCol("详细地址", AddrRow::detail, 180);
        platformDetail.setMinWidth(120);
        platform.getColumns().add(platformDetail);
        TableColumn<AddrRow, String> platformRemark = Ui.wrapCol("备注",
                r -> { String t = r.remarkText(); return (t == null || t.isBlank()) ? "—" : t; }, 160);
        platformRemark.setMinWidth(100);
        platform.getColumns().add(platformRemark);
        TableView<AddrRow> mine = Ui.compactTable(168);
        TableColumn<AddrRow, Void> pickCol = Ui.checkCol(r -> true, AddrRow::chosen);
        mine.getColumns().add(pickCol);
        col(mine, "省", AddrRow::province, 96);
        col(mine, "市", AddrRow::city, 96);
        col(mine, "区县", AddrRow::district, 110);
        TableColumn<AddrRow, String> mineDetail = Ui.wrapCol("详细地址", AddrRow::detail, 180);
        mineDetail.setMinWidth(120);
        mine.getColumns().add(mineDetail);
        TableColumn<AddrRow, String> mineRemark = new TableColumn<>("备注");
        Ui.colLeft(mineRemark);
        mineRemark.setPrefWidth(220);
        mineRemark.setMinWidth(140);
        mineRemark.setCellValueFactory(c -> _lambda$buildAddressesPage$188(c));
        mineRemark.setCellFactory(c -> _lambda$buildAddressesPage$189(c));
        mine.getColumns().add(mineRemark);
        Label platformEmpty = new Label("加载中…");
        Label mineEmpty = new Label("加载中…");
        platform.setPlaceholder(platformEmpty);
        mine.setPlaceholder(mineEmpty);
        AddressPicker picker = new AddressPicker(api);
        TextField addRemark = new TextField();
        addRemark.setPromptText("备注（可选）");
        addRemark.setMinWidth(160);
        addRemark.setMaxWidth(Double.MAX_VALUE);
        HBox.setHgrow(addRemark, Priority.ALWAYS);
        // One-element array so the lambdas below can flip the flag.
        boolean[] loadedOnce = {false};
        BiConsumer<JsonNode, JsonNode> applyAddresses = (p, u) -> {
            platformEmpty.setText("暂无平台地址");
            mineEmpty.setText("还没有自己的地址");
            loadedOnce[0] = true;
            platform.setItems(addrRows(p, true));
            mine.setItems(addrRows(u, false));
        };
        // Data preloaded here marks the page loaded, so neither autoload nor the lazy hook is set
        // up below; a null side just shows an empty table.
        if (preloadedPlatform != null || preloadedHot != null) {
            applyAddresses.accept(preloadedPlatform, preloadedHot);
        }
        Runnable reload = () -> {
            // The "加载中…" and failure placeholders only appear before the first success, so a later
            // reload never replaces real empty-state text.
            if (!loadedOnce[0]) {
                platformEmpty.setText("加载中…");
                mineEmpty.setText("加载中…");
            }
            Forms.runIo(() -> {
                // Both lists are fetched before either is applied; if the second request fails,
                // neither table changes and only the error text is set.
                JsonNode p = api.get("/api/v1/addresses/platform-hot");
                JsonNode u = api.get("/api/v1/addresses/hot");
                Platform.runLater(() -> applyAddresses.accept(p, u));
            }, msg -> Platform.runLater(() -> {
                if (!loadedOnce[0]) {
                    platformEmpty.setText("加载失败，请重试。");
                    mineEmpty.setText("加载失败，请重试。");
                }
                err.setText(msg);
            }));
        };
        Button add = Ui.primary("添加我的地址");
        add.setOnAction(e -> _lambda$buildAddressesPage$198(picker, err, addRemark, reload, e));
        Button mute = Ui.secondary("停用所选平台地址");
        mute.setOnAction(e -> _lambda$buildAddressesPage$200(platform, err, reload, e));
        Button unmute = Ui.secondary("恢复所选");
        unmute.setOnAction(e -> _lambda$buildAddressesPage$202(platform, err, reload, e));
        Button enableMine = Ui.secondary("启用");
        enableMine.setOnAction(e -> _lambda$buildAddressesPage$203(mine, err, reload, e));
        Button disableMine = Ui.secondary("停用");
        disableMine.setOnAction(e -> _lambda$buildAddressesPage$204(mine, err, reload, e));
        Button del = Ui.danger("删除");
        del.setOnAction(e -> _lambda$buildAddressesPage$207(mine, err, reload, e));
        Label poolMsg = Ui.muted("");
        poolMsg.setWrapText(true);
        Button saveRemark = Ui.secondary("保存备注");
        keepButtonText(saveRemark);
        saveRemark.setOnAction(e -> _lambda$buildAddressesPage$212(mine, err, poolMsg, reload, e));
        Label mineHead = new Label("我的地址");
        mineHead.getStyleClass().add("pool-h");
        Label mineNote = new Label("勾选后可改备注，改完点「保存备注」");
        mineNote.getStyleClass().add("note");
        HBox mineTitle = new HBox(8, mineHead, mineNote);
        mineTitle.setAlignment(Pos.CENTER_LEFT);
        Label platformHead = new Label("平台地址池");
        platformHead.getStyleClass().add("pool-h");
        Label platformNote = new Label("运营维护的公共地址，只读");
        platformNote.getStyleClass().add("note");
        HBox platformTitle = new HBox(8, platformHead, platformNote);
        platformTitle.setAlignment(Pos.CENTER_LEFT);
        HBox saveRow = new HBox(8, saveRemark, poolMsg);
        saveRow.setAlignment(Pos.CENTER_LEFT);
        VBox mineBlock = new VBox(8, mineTitle, mine, saveRow, picker.node(), Ui.toolbar(addRemark, add),
                Ui.toolbar(enableMine, disableMine, del));
        VBox platformBlock = new VBox(8, platformTitle, platform, Ui.toolbar(mute, unmute));
        for (VBox block : List.of(mineBlock, platformBlock)) {
            block.setFillWidth(true);
            block.setPadding(new Insets(6, 16, 8, 16));
        }
        VBox page = new VBox(8, mineBlock, platformBlock, err);
        page.setFillWidth(true);
        ScrollPane scroll = Ui.scroll(page);
        if (!loadedOnce[0]) {
            if (autoload) {
                reload.run();
            } else {
                // Nothing loads until whoever holds this scroll pane reads the "fissionLazyLoad"
                // property and runs the stored Runnable.
                scroll.getProperties().put("fissionLazyLoad", reload);
            }
        }
        return scroll;
    }

    private void toggleMine(TableView<AddrRow> mine, boolean enabled, TextArea err, Runnable reload) {
        List<AddrRow> picked = mine.getItems().stream().filter(r -> r.chosen.get()).toList();
        // Checked rows win over the table selection, and only the first checked row is sent; the
        // rest stay unchanged.
        AddrRow row = picked.isEmpty() ? mine.getSelectionModel().getSelectedItem() : picked.get(0);
        if (row == null) {
            err.setText("请先勾选或选中一行我的地址。");
            return;
        }
        Forms.runIo(() -> {
            ObjectNode body = api.obj();
            body.put("enabled", enabled);
            api.put("/api/v1/addresses/hot/" + row.id, body);
            // The reload rebuilds every row, so checkbox states reset to unchecked afterwards.
            Platform.runLater(reload);
        }, err::setText);
    }

    /**
     * 把地址数组转成地址池行。{@code platform} 决定状态文案：平台池看 {@code muted} 与 {@code enabled}，
     * 我的地址看 {@code enabled}。省市区都为空时按空格拆 label。
     */
    private static ObservableList<AddrRow> addrRows(JsonNode arr, boolean platform) {
        ObservableList<AddrRow> rows = FXCollections.observableArrayList();
        if (arr == null || !arr.isArray()) {
            return rows;
        }
        arr.forEach(n -> {
            String st;
            if (platform) {
                // For the platform pool a user mute wins over the platform switch; a missing
                // "enabled" reads as false and shows "平台已关".
                st = n.path("muted").asBoolean() ? "我对它停用"
                        : (!n.path("enabled").asBoolean() ? "平台已关" : "");
            } else {
                // A missing "enabled" reads as false here too, so such rows show "已停用".
                st = n.path("enabled").asBoolean() ? "" : "已停用";
            }
            String province = n.path("provinceName").asText("");
            String city = n.path("cityName").asText("");
            String district = n.path("districtName").asText("");
            // Fallback only when all three names are blank; for example, label "A B C D" gives
            // province A, city B, district C, and D is dropped, while a blank label leaves all
            // three empty.
            if (province.isBlank() && city.isBlank() && district.isBlank()) {
                String label = n.path("label").asText("");
                String[] parts = label.trim().split("\\s+");
                province = parts.length > 0 ? parts[0] : "";
                city = parts.length > 1 ? parts[1] : "";
                district = parts.length > 2 ? parts[2] : "";
            }
            String remark = n.path("remark").asText("");
            // Detail is always "—" here, whatever the response holds.
            rows.add(new AddrRow(n.path("id").asText(), n.path("label").asText(), province, city, district, "—", st, remark));
        });
        return rows;
    }
}
