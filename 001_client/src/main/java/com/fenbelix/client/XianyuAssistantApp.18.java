package com.fenbelix.client;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fenbelix.client.fission.FissionPayloads;
import com.fenbelix.common.Money;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import javafx.application.Application;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

public class XianyuAssistantApp extends Application {

    private AppShell shell;

    /** 一条规格行（商品详情「多规格」表用）：规格名 / 售价(元) / 库存。 */
    record SkuLine(String name, String price, String stock) {}

    /** 把规格行填进竖排表；没有规格时给出提示。 */
    private static void fillSkuBox(VBox box, List<SkuLine> lines) {
        box.getChildren().clear();
        if (lines == null || lines.isEmpty()) {
            Label empty = new Label("这条商品没有多规格，只有单一价格和库存。");
            empty.getStyleClass().add("detail-desc-empty");
            box.getChildren().add(empty);
            return;
        }
        for (SkuLine l : lines) {
            Label name = new Label(l.name());
            name.setWrapText(true);
            // Only the name grows, so price and stock keep their natural width at the row's end.
            HBox.setHgrow(name, Priority.ALWAYS);
            Label price = new Label(l.price());
            price.getStyleClass().addAll("detail-sku-price", "num");
            Label stock = new Label("库存 " + l.stock());
            stock.getStyleClass().addAll("detail-sku-stock", "note");
            HBox row = new HBox(12, name, price, stock);
            row.getStyleClass().add("detail-sku-row");
            box.getChildren().add(row);
        }
    }

    private static List<String> catalogImageUrls(JsonNode d) {
        List<String> urls = new ArrayList<>();
        JsonNode imgs = d.path("images");
        if (imgs.isArray()) imgs.forEach(img -> {
            // An entry may be a plain string or an object with a url field. Blank entries are
            // skipped.
            String u = img.isTextual() ? img.asText("") : img.path("url").asText("");
            if (!u.isBlank()) urls.add(u);
        });
        String cover = d.path("coverUrl").asText("");
        // The cover is added only when no image URL was found.
        if (urls.isEmpty() && !cover.isBlank()) urls.add(cover);
        return urls;
    }

    /** 商品描述：依次取 content/description/desc/item_desc 中第一个非空值。 */
    private static String productDescription(JsonNode d) {
        return firstNonBlank(
                firstText(d, "content"), firstText(d, "description"), firstText(d, "desc"),
                firstText(d, "item_desc"), "");
    }

    private static String firstNonBlank(String... vals) {
        if (vals == null) return "";
        // The first non-blank value is returned trimmed. A null array or all-blank input gives "".
        for (String v : vals) if (v != null && !v.isBlank()) return v.trim();
        return "";
    }

    /** 时间戳可能是秒或毫秒；小于 10^10 的按秒处理。 */
    private static String formatEpochMaybe(long primary, long fallback) {
        // The fallback is used only when primary is not positive. If both are zero or negative,
        // the result is a dash.
        long value = primary > 0 ? primary : fallback;
        if (value <= 0) return "—";
        // Values below 10^10 are taken as seconds and scaled to milliseconds. For example,
        // 1_700_000_000 becomes 1_700_000_000_000. A millisecond value that small would fall in
        // early 1970, so the cut cannot misread a realistic millisecond timestamp.
        if (value < 10_000_000_000L) value *= 1000L;
        return syncWhen(value);
    }

    private static String blankToDash(String s) {
        return s == null || s.isBlank() ? "—" : s;
    }

    /** 从详情取规格行（sku_items/skuItems，可能是数组或 JSON 字符串）。 */
    private static List<SkuLine> extractSkuLines(JsonNode d) {
        List<SkuLine> out = new ArrayList<>();
        if (d == null) return out;
        JsonNode sku = d.path("sku_items");
        // skuItems is read whenever sku_items is not a non-empty array, including when sku_items
        // is absent.
        if (!sku.isArray() || sku.isEmpty()) sku = d.path("skuItems");
        if (sku.isTextual()) {
            String raw = sku.asText("");
            if (raw.isBlank()) return out;
            // A string that does not parse as JSON yields an empty list instead of throwing.
            try { sku = new ObjectMapper().readTree(raw); } catch (Exception ignored) { return out; }
        }
        if (!sku.isArray()) return out;
        sku.forEach(s -> {
            String name = firstNonBlank(
                    s.path("sku_text").asText(""),
                    s.path("skuText").asText(""),
                    "规格");
            // Price is in fen and goes through Money.fenToDisplay. A missing or non-numeric price
            // or stock shows as 0.
            int price = s.path("price").asInt(0);
            int stock = s.path("stock").asInt(0);
            out.add(new SkuLine(name, Money.fenToDisplay(price), String.valueOf(stock)));
        });
        return out;
    }

    private String shopDisplayName(String userName) {
        if (userName == null || userName.isBlank()) return "未记店铺";
        if (shell != null) for (AppShell.ShopItem s : shell.shopItems())
            if (userName.equals(s.userName())) {
                String label = s.label();
                return label == null || label.isBlank() ? userName : label;
            }
        return userName;
    }

    /** 详情页媒体区容器（由 fillDetailGallery 填充）。 */
    private static VBox newDetailGallery() {
        VBox box = new VBox(10);
        box.getStyleClass().add("detail-gallery");
        return box;
    }

    private static void fillDetailGallery(VBox box, List<String> urls, boolean thumbs, String tipText, BooleanSupplier stillWanted) {
        box.getChildren().clear();
        int n = urls == null ? 0 : urls.size();
        String tip = tipText == null || tipText.isBlank()
                ? "共 " + n + " 张 · 与闲管家保持一致，客户端不缓存原图"
                : tipText;
        // A null or empty list still shows the tip. When no tipText is given, the count in it is
        // 0.
        if (urls == null || urls.isEmpty()) {
            Label empty = new Label("暂无图片");
            empty.getStyleClass().add("detail-desc-empty");
            StackPane frame = new StackPane(empty);
            frame.getStyleClass().add("detail-hero");
            box.getChildren().add(frame);
            Label tipLbl = Ui.muted(tip);
            tipLbl.setWrapText(true);
            tipLbl.setMaxWidth(400);
            box.getChildren().add(tipLbl);
            return;
        }
        ImageView hero = new ImageView();
        hero.setFitWidth(400);
        hero.setFitHeight(340);
        hero.setPreserveRatio(true);
        StackPane frame = new StackPane(hero);
        frame.getStyleClass().add("detail-hero");
        box.getChildren().add(frame);
        FlowPane row = new FlowPane(8, 8);
        row.getStyleClass().add("detail-thumbs");
        row.setPrefWrapLength(400);
        List<StackPane> thumbCells = new ArrayList<>();
        // With thumbs on, at most 6 thumbnails are built. Otherwise every URL gets one. The hero
        // always starts on the first URL.
        int limit = Math.min(urls.size(), thumbs ? 6 : urls.size());
        for (int i = 0; i < limit; i++) {
            String url = urls.get(i);
            ImageView thumb = new ImageView();
            thumb.setFitWidth(60);
            thumb.setFitHeight(60);
            thumb.setPreserveRatio(true);
            StackPane cell = new StackPane(thumb);
            cell.getStyleClass().add("detail-thumb");
            // The first cell starts marked "on" because the hero initially shows urls.get(0).
            if (i == 0) cell.getStyleClass().add("on");
            // A copy of i is taken because the click handler needs an effectively final index.
            int idx = i;
            cell.setOnMouseClicked(e -> _lambda$fillDetailGallery$449(thumbCells, cell, hero, urls, idx, stillWanted, e));
            thumbCells.add(cell);
            row.getChildren().add(cell);
            Ui.bindRemoteImage(thumb, url, 60, () -> thumb.setImage(null), null, stillWanted);
        }
        Ui.bindRemoteImage(hero, urls.get(0), 400, () -> hero.setImage(null), null, stillWanted);
        if (!row.getChildren().isEmpty()) box.getChildren().add(row);
        Label tipLbl = Ui.muted(tip);
        tipLbl.setWrapText(true);
        tipLbl.setMaxWidth(400);
        box.getChildren().add(tipLbl);
    }

    /** 裂变日志结果列：按动作语义渲染（排队写入/已创建/占用已释放/失败含原因）。 */
    private static String fissionLogResult(String rawStatus, String error) {
        return switch (rawStatus == null ? "" : rawStatus) {
            case "reserved" -> "进行中 · 排队写入草稿";
            case "created" -> "成功 · 草稿已生成，未上架";
            // Both released and purged show the same ended label.
            case "released", "purged" -> "已结束 · 占用已释放";
            case "failed" -> "失败 · " + blankToDash(error);
            default -> blankToDash(Labels.itemStatus(rawStatus));
        };
    }

    /** 状态文案 → 标签样式类（在售 / 异常 / 待发·草稿 / 其余）。 */
    private static String detailTagClass(String status) {
        if (status == null) return "tag-off";
        // Order matters here. "销售" counts as on sale first. A bare "售" counts only without "罄" or
        // "下架", so "售罄" and "售出下架" drop through to tag-off rather than tag-on.
        if (status.contains("销售") || (status.contains("售") && !status.contains("罄") && !status.contains("下架"))) return "tag-on";
        if (status.contains("异常") || status.contains("失败")) return "tag-fail";
        if (status.contains("待") || status.contains("草稿")) return "tag-wait";
        return "tag-off";
    }

    /** 「前缀：值」取全角冒号后的部分；空值为「全部」。 */
    private static String comboWord(String value) {
        if (value == null || value.isBlank()) return "全部";
        // Only the full-width colon splits, at its first occurrence. For example, "状态：在售" gives
        // "在售". Text without it is returned whole.
        int cut = value.indexOf('：');
        return cut >= 0 ? value.substring(cut + 1) : value;
    }

    /** 策略值 → 设置页下拉文案。 */
    private static String settingsStrategyLabel(String value) {
        if (value == null) return "直接随机（省必填，市可选）";
        return switch (value) {
            case "重点地址池随机" -> "重点地址池随机";
            // Both stored spellings map to one label. Reading that label back through
            // settingsStrategyValue yields "手动指定".
            case "手动指定", "手动指定到区县" -> "手动指定到区县";
            default -> "直接随机（省必填，市可选）";
        };
    }

    /** 设置页下拉文案 → 策略值。 */
    private static String settingsStrategyValue(String label) {
        if (label == null) return "直接随机";
        if (label.startsWith("重点地址池")) return "重点地址池随机";
        if (label.startsWith("手动指定")) return "手动指定";
        return "直接随机";
    }

    /** 商品状态码 → 中文标签。 */
    private static String productStatusLabel(int status) {
        return switch (status) {
            case 10 -> "草稿";
            case 21 -> "待发布";
            case 22 -> "在售";
            case 23 -> "售罄";
            case 31 -> "手动下架";
            case 33 -> "售出下架";
            case 36 -> "自动下架";
            case -1 -> "已删除";
            default -> "状态" + status;
        };
    }

    /** 发布状态码 1..5 / 9 → 中文标签；其余按商品状态码解释。 */
    private static String publishStatusLabel(int status) {
        // Codes other than 1–5 and 9 fall back to productStatusLabel, so 22 still reads "在售".
        // Unknown codes read "状态" followed by the number.
        return switch (status) {
            case 1 -> "草稿";
            case 2 -> "待发布";
            case 3 -> "销售中";
            case 4 -> "已下架";
            case 5 -> "已售罄";
            case 9 -> "异常";
            default -> productStatusLabel(status);
        };
    }

    private static String firstText(JsonNode d, String field) {
        String v = d.path(field).asText("");
        if (!v.isBlank()) return v;
        JsonNode shops = d.path("publish_shop");
        // Only the first publish_shop entry is consulted. Later shops are never read, and a blank
        // there still returns "".
        if (shops.isArray() && shops.size() > 0) return shops.get(0).path(field).asText("");
        return "";
    }

    /** 取第一张商品图，没有则返回空串。 */
    private static String firstImageUrl(JsonNode n) {
        if (n == null) return "";
        List<String> urls = FissionPayloads.imageUrls(n);
        return urls.isEmpty() ? "" : urls.get(0);
    }

    /** 把 channel_pv 的属性名和属性值拼成一段文本。 */
    private static String categoryNames(JsonNode d) {
        StringBuilder sb = new StringBuilder();
        JsonNode pv = d.path("channel_pv");
        // Every name/value pair is followed by a space, so non-empty output ends with one.
        if (pv.isArray()) pv.forEach(n -> sb.append(n.path("property_name").asText(""))
                .append(' ').append(n.path("value_name").asText("")).append(' '));
        return sb.toString();
    }

    /** 单个 sourceRef 打开裂变工作台；为空时不做任何事。 */
    private void showFissionWorkbench(String source, String sourceRef) {
        if (sourceRef != null && !sourceRef.isBlank()) {
            showFissionWorkbench(source, List.of(sourceRef));
        }
    }
}
