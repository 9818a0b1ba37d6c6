package com.fenbelix.client;

import com.fasterxml.jackson.databind.JsonNode;
import com.fenbelix.client.fission.FissionPayloads;
import com.fenbelix.common.FissionNRules;
import com.fenbelix.common.ProductKindDetector;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javafx.application.Application;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;

public class XianyuAssistantApp extends Application {
    private final LocalSettingsStore local = new LocalSettingsStore();
    private AppShell shell;

    /**
     * One source item queued for multi-copy fission. The count stays as editable text, so it is
     * only validated when parsed.
     */
    static final class MultiCopyRow {
        private final String sourceRef;
        private final JsonNode mother;
        private final String title;
        private final String coverUrl;
        private final StringProperty nText;

        MultiCopyRow(String sourceRef, JsonNode mother, String title, String coverUrl, String n) {
            this.sourceRef = sourceRef;
            this.mother = mother;
            this.title = title == null ? "" : title;
            this.coverUrl = coverUrl == null ? "" : coverUrl;
            // A missing or blank count starts the row at one copy.
            this.nText = new SimpleStringProperty(n == null || n.isBlank() ? "1" : n.trim());
        }

        String sourceRef() {
            return sourceRef;
        }

        JsonNode mother() {
            return mother;
        }

        String title() {
            return title;
        }

        String coverUrl() {
            return coverUrl;
        }

        StringProperty nText() {
            return nText;
        }
    }

    private void fillTargetShopBox(ComboBox<AppShell.ShopItem> box, String prefer) {
        List<AppShell.ShopItem> items = shell == null ? List.of() : shell.shopItems();
        box.getItems().setAll(items);
        AppShell.ShopItem match = null;
        if (prefer != null && !prefer.isBlank()) {
            match = items.stream().filter(s -> prefer.equals(s.userName())).findFirst().orElse(null);
        }
        // With no match the value becomes null, so a previous selection never survives a refill.
        box.setValue(match);
        box.setDisable(items.isEmpty());
    }

    private static String targetShopUser(ComboBox<AppShell.ShopItem> box) {
        AppShell.ShopItem item = box == null ? null : box.getValue();
        return item == null ? "" : item.userName();
    }

    /**
     * The toolbar shop is checked first, even when a target shop is picked. Without pro features,
     * or with an empty pick, the toolbar shop is used.
     */
    private String resolveFissionTargetShop(ComboBox<AppShell.ShopItem> targetShop, boolean proFeatures) {
        String toolbar = local.get("seller_shop");
        if (toolbar == null || toolbar.isBlank()) {
            throw new ApiClient.ApiError(400, "请先在顶栏选择店铺。");
        }
        if (!shopInAuthorizeList(toolbar)) {
            throw new ApiClient.ApiError(400, "顶栏店铺已失效，请到设置测通后重新选择。");
        }
        if (!proFeatures) {
            return toolbar;
        }
        String selected = targetShopUser(targetShop);
        if (selected.isBlank()) {
            return toolbar;
        }
        if (!shopInAuthorizeList(selected)) {
            throw new ApiClient.ApiError(400, "裂变目标店不在已授权店铺列表中，请重新选择。");
        }
        return selected;
    }

    private boolean shopInAuthorizeList(String userName) {
        if (userName == null || userName.isBlank() || shell == null) {
            return false;
        }
        return shell.shopItems().stream().anyMatch(s -> userName.equals(s.userName()));
    }

    private static void syncReuseForTarget(CheckBox reuse, String source, String goodsKind, JsonNode mother,
        String targetUser) {
        // Reuse is offered only for shop-sourced mothers that belong to the target shop and whose
        // kind allows reuse.
        boolean show = "shop".equals(source)
            && ProductKindDetector.showReuseDelivery(goodsKind) && mother != null
            && targetUser != null && !targetUser.isBlank() && FissionPayloads.belongsToShop(mother, targetUser);
        reuse.setVisible(show);
        // Unmanaged nodes take no layout space while hidden.
        reuse.setManaged(show);
        // A hidden box is also unchecked, so it can never submit a stale choice.
        if (!show) {
            reuse.setSelected(false);
        }
    }

    private static boolean isCatalogSource(String source) {
        return "catalog".equals(source);
    }

    private static String resolveFissionCatId(CategoryAttrPicker picker, TextField fallback, JsonNode mother) {
        String fromPicker = picker == null ? "" : picker.channelCatId();
        if (fromPicker != null && !fromPicker.isBlank()) {
            return fromPicker.trim();
        }
        // Once the picker rejects the remembered category, neither the text field nor the mother's
        // category is used.
        if (picker != null && picker.rejectRemembered()) {
            return "";
        }
        if (fallback != null && fallback.isVisible() && fallback.isManaged() && fallback.getText() != null
            && !fallback.getText().isBlank()) {
            return fallback.getText().trim();
        }
        if (mother != null) {
            // path() never returns null; a missing camelCase key yields the snake_case value, and
            // "" when both are absent.
            String m = mother.path("channelCatId").asText(mother.path("channel_cat_id").asText(""));
            if (!m.isBlank()) {
                return m.trim();
            }
        }
        return "";
    }

    private static String resolveFissionPv(CategoryAttrPicker picker, TextField fallback) {
        // Property values come from the picker only when it has a category; unlike the category
        // id, the mother is never consulted.
        if (picker != null && !picker.channelCatId().isBlank()) {
            return picker.channelPvJson();
        }
        if (fallback != null && fallback.isVisible() && fallback.isManaged() && fallback.getText() != null
            && !fallback.getText().isBlank()) {
            return fallback.getText().trim();
        }
        return "";
    }

    private static int parseSpBiz(JsonNode node) {
        if (node == null) {
            return 0;
        }
        // Only numeric nodes pass canConvertToInt, so a text value such as "42" skips both checks
        // and is parsed further down.
        if (node.has("spBizType") && node.get("spBizType").canConvertToInt()) {
            return node.path("spBizType").asInt(0);
        }
        if (node.has("sp_biz_type") && node.get("sp_biz_type").canConvertToInt()) {
            return node.path("sp_biz_type").asInt(0);
        }
        // When both keys hold text, the camelCase key wins over the snake_case one. Unparsable or
        // blank text gives 0.
        String raw = node.path("spBizType").asText(node.path("sp_biz_type").asText(""));
        if (raw == null || raw.isBlank()) {
            return 0;
        }
        try {
            return Integer.parseInt(raw.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static int parseN(String raw) {
        try {
            // Null counts as "1", but blank text fails parsing and gives "数量无效". ApiError thrown
            // inside the try is not caught by the NumberFormatException handler.
            int n = Integer.parseInt(raw == null ? "1" : raw.trim());
            if (n < 1) {
                throw new ApiClient.ApiError(400, "数量至少为 1");
            }
            if (FissionNRules.exceedsTechnicalMax(n)) {
                throw new ApiClient.ApiError(400, FissionNRules.technicalMaxMessage());
            }
            return n;
        } catch (NumberFormatException e) {
            throw new ApiClient.ApiError(400, "数量无效");
        }
    }

    private static int sumMultiCopyN(List<MultiCopyRow> rows) {
        int sum = 0;
        for (MultiCopyRow row : rows) {
            try {
                // Invalid cells add nothing, so the hint still shows a total while some rows are
                // unfinished.
                sum = FissionNRules.addCopies(sum, parseN(row.nText().get()));
            } catch (ApiClient.ApiError ignored) {
                // 合计时忽略非法格
            }
        }
        return sum;
    }

    private static int estimateMultiCopyImages(List<MultiCopyRow> rows) {
        int images = 0;
        for (MultiCopyRow row : rows) {
            // Every row counts at least one image. Example: 3 images and n=4 give 12; if n is
            // invalid or the product overflows, the row adds 3.
            int per = Math.max(FissionPayloads.imageUrls(row.mother()).size(), 1);
            try {
                int n = parseN(row.nText().get());
                images = FissionNRules.addCopies(images, Math.multiplyExact(per, n));
            } catch (ApiClient.ApiError | ArithmeticException ignored) {
                images = FissionNRules.addCopies(images, per);
            }
        }
        return images;
    }

    private static void refreshMultiSumHint(Label multiSum, List<MultiCopyRow> rows) {
        int total = sumMultiCopyN(rows);
        String tip = "合计 " + total + " 条";
        if (FissionNRules.needsLargeBatchConfirm(total)) {
            tip += " · 提交前会再和你确认一次";
        }
        multiSum.setText(tip);
    }

    private static String shortDedupLabel(String raw) {
        return switch (FissionDefaults.normalizeStrength(raw)) {
            case "WEAK" -> "轻改";
            case "STRONG" -> "重改";
            // Any strength other than WEAK or STRONG shows the recommended middle level.
            default -> "适中（推荐）";
        };
    }

    private static String multiDefaultN(List<MultiCopyRow> rows) {
        if (rows == null || rows.isEmpty()) {
            return "1";
        }
        // Insertion order plus the strict ">" below means ties go to the first value seen.
        // Example: rows 2,3,3,2 give "2".
        LinkedHashMap<String, Integer> freq = new LinkedHashMap<>();
        for (MultiCopyRow row : rows) {
            String n = FissionDefaults.sanitizeN(row.nText().get());
            freq.merge(n, 1, Integer::sum);
        }
        String best = "1";
        int bestCount = -1;
        for (Map.Entry<String, Integer> e : freq.entrySet()) {
            if (e.getValue() > bestCount) {
                best = e.getKey();
                bestCount = e.getValue();
            }
        }
        return best;
    }

    private String assetsListUrl(String status) {
        // A blank status lists active assets.
        String st = status == null || status.isBlank() ? "active" : status.trim();
        StringBuilder url = new StringBuilder("/api/v1/assets?status=").append(st);
        appendShopQuery(url);
        return url.toString();
    }

    private String jobsListUrl() {
        StringBuilder url = new StringBuilder("/api/v1/fission/jobs");
        appendShopQuery(url);
        return url.toString();
    }

    private void appendShopQuery(StringBuilder url) {
        String shop = selectedShopOrEmpty();
        if (shop.isBlank()) {
            return;
        }
        String encoded;
        try {
            encoded = URLEncoder.encode(shop, StandardCharsets.UTF_8);
        } catch (Exception e) {
            encoded = shop;
        }
        // Joins with "&" when the URL already has a query, as the assets URL does.
        url.append(url.indexOf("?") >= 0 ? "&" : "?").append("shop=").append(encoded);
    }

    private String selectedShopOrEmpty() {
        String shop = local.get("seller_shop");
        return shop == null ? "" : shop.trim();
    }

    private boolean hasSelectedShop() {
        String shop = selectedShopOrEmpty();
        if (shop.isBlank()) {
            return false;
        }
        // With no shop list loaded, any non-blank toolbar shop passes. Once shops are known, it
        // must be one of them.
        if (shell != null && shell.shopCount() != 0) {
            return shopInAuthorizeList(shop);
        }
        return true;
    }

    private String selectedShopGateMessage() {
        String shop = selectedShopOrEmpty();
        if (shop.isBlank()) {
            return "请先在顶栏选择店铺。";
        }
        return "顶栏店铺已失效，请到设置测通后重新选择。";
    }

    /**
     * Both overloads pass a callback that does nothing; this one always autoloads.
     */
    private Node buildAssetsPage(JsonNode preloadedActive) {
        return buildAssetsPage(preloadedActive, true, n -> {
        });
    }

    private Node buildAssetsPage(JsonNode preloadedActive, boolean autoload) {
        return buildAssetsPage(preloadedActive, autoload, n -> {
        });
    }

}
