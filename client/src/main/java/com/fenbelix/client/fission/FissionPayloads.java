/*
 * Builds the JSON request bodies for a product listing from a "mother" product snapshot, and reads
 * shop names and image URLs back out of such snapshots. createDraft writes snake_case keys with
 * exactly one publish_shop entry and is checked by assertNoSource. catalogImportBody writes
 * camelCase keys, adds the gallery URLs and may add a product id. Both look up each value under
 * several alternative key names through the private readers longVal, text, node and intVal, taking
 * the first usable one. Image collection sends every candidate through add, which normalizes the
 * URL, drops duplicates and keeps only http(s) addresses. The only shared state is the static
 * ObjectMapper.
 */
package com.fenbelix.client.fission;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fenbelix.common.CdnImageUrls;
import com.fenbelix.common.ProductKindDetector;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

public final class FissionPayloads {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private FissionPayloads() {}

    /**
     * Fills each field from the mother snapshot, falling back to the mother's first publish_shop
     * entry for title and content. Only the first entry of whiteImages is written. The result
     * passes assertNoSource before it is returned, so a source key anywhere in the copied data
     * aborts the call.
     */
    public static ObjectNode createDraft(
            JsonNode mother,
            String shopUserName,
            int province,
            int city,
            int district,
            List<String> images,
            List<String> whiteImages,
            String goodsKind) {
        ObjectNode body = MAPPER.createObjectNode();
        putInt(body, mother, "item_biz_type", "itemBizType");
        Integer sp = intVal(mother, "sp_biz_type", "spBizType");
        // When the mother has no sp_biz_type and the kind is MATERIAL, 99 is written; a value on
        // the mother always wins.
        if (sp == null && ProductKindDetector.MATERIAL.equals(goodsKind)) {
            sp = 99;
        }
        if (sp != null) {
            body.put("sp_biz_type", sp);
        }
        String cat = text(mother, "channel_cat_id", "channelCatId", "myChannelCatId");
        if (cat != null && !cat.isBlank()) {
            body.put("channel_cat_id", cat);
        }
        JsonNode pv = node(mother, "channel_pv", "channelPv", "myChannelPv");
        if (pv != null && !pv.isNull() && !pv.isMissingNode()) {
            // A channel_pv held as a JSON string is parsed into a tree. If parsing fails, the key
            // is left out of the body rather than sent as a string.
            if (pv.isTextual()) {
                try {
                    body.set("channel_pv", MAPPER.readTree(pv.asText()));
                } catch (Exception ignored) {
                }
            } else {
                body.set("channel_pv", pv);
            }
        }
        Integer price = intVal(mother, "price");
        // Missing price and express_fee become 0 and missing stock becomes 1. Unlike the catalog
        // body, a stock of 0 or below is passed through unchanged.
        body.put("price", price == null ? 0 : price);
        Integer original = intVal(mother, "original_price", "originalPrice");
        if (original != null) {
            body.put("original_price", original);
        }
        Integer fee = intVal(mother, "express_fee", "expressFee");
        body.put("express_fee", fee == null ? 0 : fee);
        Integer stock = intVal(mother, "stock", "stock");
        body.put("stock", stock == null ? 1 : stock);
        Integer stuff = intVal(mother, "stuff_status", "stuffStatus");
        if (stuff != null) {
            body.put("stuff_status", stuff);
        }
        String support = text(mother, "service_support", "serviceSupport");
        if (support != null && !support.isBlank()) {
            body.put("service_support", support);
        }
        JsonNode sku = node(mother, "sku_items", "skuItems");
        if (sku != null && !sku.isNull() && !sku.isMissingNode()) {
            if (sku.isTextual()) {
                try {
                    body.set("sku_items", MAPPER.readTree(sku.asText()));
                } catch (Exception ignored) {
                }
            } else {
                body.set("sku_items", sku);
            }
        }
        String title = firstText(mother, "title");
        String content = firstText(mother, "content");
        body.put("title", title);
        body.put("content", content);
        putImages(body, images);
        if (whiteImages != null && !whiteImages.isEmpty()) {
            body.put("white_images", whiteImages.get(0));
        }

        // Exactly one shop entry is built for shopUserName, repeating title, content and images
        // and adding the three location codes.
        ArrayNode shops = body.putArray("publish_shop");
        ObjectNode shop = shops.addObject();
        shop.put("user_name", shopUserName);
        shop.put("title", title);
        shop.put("content", content);
        shop.put("province", province);
        shop.put("city", city);
        shop.put("district", district);
        putImages(shop, images);
        if (whiteImages != null && !whiteImages.isEmpty()) {
            shop.put("white_images", whiteImages.get(0));
        }

        assertNoSource(body);
        return body;
    }

    /** 构造目录导入请求体；商品 ID 取自母商品字段。 */
    public static ObjectNode catalogImportBody(JsonNode mother, String goodsKind) {
        return catalogImportBody(mother, goodsKind, null);
    }

    /**
     * A variant of createDraft with camelCase keys and no assertNoSource check. channel_pv and
     * sku_items are copied as stored, without parsing string values.
     */
    public static ObjectNode catalogImportBody(JsonNode mother, String goodsKind, Long goofishProductId) {
        ObjectNode body = MAPPER.createObjectNode();
        body.put("goodsKind", goodsKind);
        body.put("title", firstText(mother, "title"));
        body.put("content", firstText(mother, "content"));
        Integer price = intVal(mother, "price");
        body.put("price", price == null ? 0 : price);
        Integer original = intVal(mother, "original_price", "originalPrice");
        // An original price of 0 or below is dropped rather than sent.
        if (original != null && original > 0) {
            body.put("originalPrice", original);
        }
        Integer fee = intVal(mother, "express_fee", "expressFee");
        body.put("expressFee", fee == null ? 0 : fee);
        Integer stock = intVal(mother, "stock");
        // Stock is clamped to at least 1: null gives 1, 0 gives 1, -3 gives 1, and 5 stays 5.
        body.put("stock", stock == null ? 1 : Math.max(1, stock));
        Integer stuff = intVal(mother, "stuff_status", "stuffStatus");
        if (stuff != null) {
            body.put("stuffStatus", stuff);
        }
        Integer itemBiz = intVal(mother, "item_biz_type", "itemBizType");
        if (itemBiz != null) {
            body.put("itemBizType", itemBiz);
        }
        Integer sp = intVal(mother, "sp_biz_type", "spBizType");
        if (sp == null && ProductKindDetector.MATERIAL.equals(goodsKind)) {
            sp = 99;
        }
        if (sp != null) {
            body.put("spBizType", sp);
        }
        String cat = text(mother, "channel_cat_id", "channelCatId", "myChannelCatId");
        if (cat != null && !cat.isBlank()) {
            body.put("channelCatId", cat);
        }
        JsonNode pv = node(mother, "channel_pv", "channelPv", "myChannelPv");
        if (pv != null && !pv.isNull() && !pv.isMissingNode()) {
            body.set("channelPv", pv);
        }
        String support = text(mother, "service_support", "serviceSupport");
        if (support != null && !support.isBlank()) {
            body.put("serviceSupport", support);
        }
        JsonNode sku = node(mother, "sku_items", "skuItems");
        if (sku != null && !sku.isNull() && !sku.isMissingNode()) {
            body.set("skuItems", sku);
        }
        // The URLs come from galleryUrls and are already normalized and deduplicated. The blank
        // check here only guards against empty strings.
        ArrayNode urls = body.putArray("imageUrls");
        for (String u : galleryUrls(mother)) {
            if (u != null && !u.isBlank()) {
                urls.add(u);
            }
        }
        // A positive explicit id wins. A null or non-positive one, for example 0, falls back to
        // product_id, productId and then id on the mother. If no positive id is found, the key is
        // omitted.
        Long pid = goofishProductId != null && goofishProductId > 0
                ? goofishProductId
                : longVal(mother, "product_id", "productId", "id");
        if (pid != null && pid > 0) {
            body.put("goofishProductId", pid);
        }
        return body;
    }

    /**
     * Tries the names in order. A number is read with asLong. Text is trimmed and parsed, so " 123
     * " gives 123. Unparseable text such as "abc" moves on to the next name, and null means no
     * name gave a value.
     */
    private static Long longVal(JsonNode n, String... names) {
        for (String name : names) {
            JsonNode v = n.get(name);
            if (v != null && v.isNumber()) {
                return v.asLong();
            }
            if (v != null && v.isTextual() && !v.asText().isBlank()) {
                try {
                    return Long.parseLong(v.asText().trim());
                } catch (NumberFormatException ignored) {
                }
            }
        }
        return null;
    }

    /**
     * Reads publish_shop[].user_name. The LinkedHashSet drops blanks and repeats but keeps
     * first-seen order, so names a, "", a, b give [a, b]. A null or missing product, or one with
     * no publish_shop array, gives an empty list.
     */
    public static List<String> shopUsers(JsonNode product) {
        if (product == null || product.isNull() || product.isMissingNode()) {
            return List.of();
        }
        LinkedHashSet<String> users = new LinkedHashSet<>();
        JsonNode shops = product.path("publish_shop");
        if (shops.isArray()) {
            for (JsonNode shop : shops) {
                String name = shop.path("user_name").asText("");
                if (!name.isBlank()) {
                    users.add(name);
                }
            }
        }
        return List.copyOf(users);
    }

    public static boolean hasShopIdentity(JsonNode product) {
        return !shopUsers(product).isEmpty();
    }

    /**
     * A null or blank shopUser matches every product, including one with no shops.
     */
    public static boolean belongsToShop(JsonNode product, String shopUser) {
        if (shopUser == null || shopUser.isBlank()) {
            return true;
        }
        return shopUsers(product).contains(shopUser);
    }

    /**
     * 对账用的 shopUser：优先使用已有且在 publish_shop 中的店铺；仅一个店铺时取该店铺；否则返回空串。
     */
    public static String shopUsernameForReconcile(JsonNode product, String existingShop) {
        // With shops [a, b], an existing value " b " is trimmed and returns "b", while "c" returns
        // "". With the single shop [a], "c" returns "a" because a sole shop is taken whatever was
        // passed.
        List<String> shops = shopUsers(product);
        if (shops.isEmpty()) {
            return "";
        }
        String existing = existingShop == null ? "" : existingShop.trim();
        if (!existing.isBlank() && shops.contains(existing)) {
            return existing;
        }
        if (shops.size() == 1) {
            return shops.get(0);
        }
        return "";
    }

    /**
     * Every URL that add accepts goes through this normalization first, so deduplication compares
     * normalized forms.
     */
    public static String normalizeImageUrl(String url) {
        return CdnImageUrls.normalize(url);
    }

    public static List<String> imageUrlCandidates(String url) {
        return CdnImageUrls.candidates(url);
    }

    /** 从母商品快照收集主图/细节图 URL（封面优先）。 */
    public static List<String> imageUrls(JsonNode product) {
        // Order matters because the first entry is treated as the cover. The single-value fields
        // on the product come first, then its image arrays, then the same fields on the first
        // publish_shop entry, and last the url of each object in the catalog images array.
        List<String> urls = new ArrayList<>();
        collectImages(urls, product);
        JsonNode shops = product.path("publish_shop");
        if (shops.isArray() && shops.size() > 0) {
            collectImages(urls, shops.get(0));
        }
        JsonNode catalogImgs = product.path("images");
        if (catalogImgs.isArray()) {
            catalogImgs.forEach(n -> {
                if (n.isObject()) {
                    add(urls, n.path("url").asText(""));
                }
            });
        }
        return urls;
    }

    /**
     * 相册 URL 列表：合并商品及全部 publish_shop[] 的 images/detail_images；为空时回退到 imageUrls。
     */
    public static List<String> galleryUrls(JsonNode product) {
        // Unlike imageUrls, only images and detail_images are read, but from the product and from
        // every publish_shop entry. When none of them gives an acceptable URL, the wider imageUrls
        // scan is used instead.
        List<String> urls = new ArrayList<>();
        collectGallery(urls, product);
        JsonNode shops = product.path("publish_shop");
        if (shops.isArray()) {
            shops.forEach(s -> collectGallery(urls, s));
        }
        if (urls.isEmpty()) {
            return imageUrls(product);
        }
        return urls;
    }

    /**
     * The toString check also matches the key names inside nested objects or string values, so any
     * occurrence in the serialized body throws.
     */
    static void assertNoSource(JsonNode body) {
        if (body.has("source_url") || body.has("sourceUrl")
                || body.has("source_note") || body.has("sourceNote")
                || body.toString().contains("source_url") || body.toString().contains("sourceUrl")) {
            throw new IllegalStateException("货源不得写入闲管家");
        }
    }

    /**
     * The images array is always created, so a null list still yields an empty array. Entries are
     * copied as given, without normalization or deduplication; only null and blank ones are
     * skipped.
     */
    private static void putImages(ObjectNode target, List<String> images) {
        ArrayNode imgArr = target.putArray("images");
        if (images == null) {
            return;
        }
        for (String url : images) {
            if (url != null && !url.isBlank()) {
                imgArr.add(url);
            }
        }
    }

    /**
     * Object entries in images contribute both url and pic_url. Detail entries contribute their
     * text or their url.
     */
    private static void collectGallery(List<String> urls, JsonNode n) {
        if (n == null || n.isMissingNode() || n.isNull()) {
            return;
        }
        JsonNode imgs = n.path("images");
        if (imgs.isArray()) {
            imgs.forEach(img -> {
                if (img.isTextual()) {
                    add(urls, img.asText());
                } else if (img.isObject()) {
                    add(urls, img.path("url").asText(""));
                    add(urls, img.path("pic_url").asText(""));
                }
            });
        }
        JsonNode detail = n.path("detail_images");
        if (detail.isArray()) {
            detail.forEach(img -> add(urls, img.isTextual() ? img.asText() : img.path("url").asText("")));
        }
    }

    /**
     * Each field is tried independently, and add discards empty, duplicate and non-http values, so
     * listing many possible key names costs nothing when they are absent.
     */
    private static void collectImages(List<String> urls, JsonNode n) {
        add(urls, n.path("coverUrl").asText(""));
        add(urls, n.path("pic_url").asText(""));
        add(urls, n.path("pict_url").asText(""));
        add(urls, n.path("image_url").asText(""));
        add(urls, n.path("img_url").asText(""));
        add(urls, n.path("img").asText(""));
        add(urls, n.path("image").asText(""));
        add(urls, n.path("cover").asText(""));
        add(urls, n.path("main_image").asText(""));
        add(urls, n.path("main_pic").asText(""));
        add(urls, n.path("major_pic").asText(""));
        add(urls, n.path("thumbnail").asText(""));
        add(urls, n.path("thumb_url").asText(""));
        JsonNode imgs = n.path("images");
        if (imgs.isArray()) {
            imgs.forEach(img -> {
                if (img.isTextual()) {
                    add(urls, img.asText());
                } else if (img.isObject()) {
                    add(urls, img.path("url").asText(""));
                    add(urls, img.path("pic_url").asText(""));
                    add(urls, img.path("img_url").asText(""));
                    add(urls, img.path("img").asText(""));
                }
            });
        } else if (imgs.isTextual()) {
            add(urls, imgs.asText());
        }
        collectImageArray(urls, n.path("img_list"));
        collectImageArray(urls, n.path("image_list"));
        collectImageArray(urls, n.path("image_infos"));
        collectImageArray(urls, n.path("pic_urls"));
        collectImageArray(urls, n.path("item_images"));
        JsonNode detail = n.path("detail_images");
        if (detail.isArray()) {
            detail.forEach(img -> add(urls, img.isTextual() ? img.asText() : img.path("url").asText("")));
        } else {
            add(urls, detail.asText(""));
        }
        add(urls, n.path("white_images").asText(""));
    }

    /**
     * Null entries and non-array inputs are skipped. Objects contribute url, pic_url and img_url.
     */
    private static void collectImageArray(List<String> urls, JsonNode arr) {
        if (arr == null || !arr.isArray()) {
            return;
        }
        arr.forEach(img -> {
            if (img == null || img.isNull()) {
                return;
            }
            if (img.isTextual()) {
                add(urls, img.asText());
            } else if (img.isObject()) {
                add(urls, img.path("url").asText(""));
                add(urls, img.path("pic_url").asText(""));
                add(urls, img.path("img_url").asText(""));
            }
        });
    }

    private static void add(List<String> urls, String url) {
        String n = normalizeImageUrl(url);
        if (n == null || n.isBlank() || urls.contains(n)) {
            return;
        }
        String lower = n.toLowerCase();
        if ("null".equals(lower) || "undefined".equals(lower) || "-".equals(lower)) {
            return;
        }
        if (!lower.startsWith("https://") && !lower.startsWith("http://")) {
            return;
        }
        urls.add(n);
    }

    /**
     * Falls back to the first publish_shop entry only when the top-level value is blank. Returns
     * "" when neither has one, so callers always write a string.
     */
    private static String firstText(JsonNode d, String field) {
        String v = d.path(field).asText("");
        if (!v.isBlank()) {
            return v;
        }
        JsonNode shops = d.path("publish_shop");
        if (shops.isArray() && shops.size() > 0) {
            return shops.get(0).path(field).asText("");
        }
        return "";
    }

    /**
     * Returns the first value whose text is not blank, or "" when none is found.
     */
    private static String text(JsonNode n, String... names) {
        for (String name : names) {
            JsonNode v = n.get(name);
            if (v != null && !v.isNull() && !v.asText("").isBlank()) {
                return v.asText();
            }
        }
        return "";
    }

    /**
     * Unlike text, this returns the first present non-null node of any type, and null when none
     * exists.
     */
    private static JsonNode node(JsonNode n, String... names) {
        for (String name : names) {
            if (n.has(name) && !n.get(name).isNull()) {
                return n.get(name);
            }
        }
        return null;
    }

    /**
     * A number node is read with asInt. Text is parsed without trimming, so text that fails to
     * parse moves on to the next name. Null means nothing usable was found.
     */
    private static Integer intVal(JsonNode n, String... names) {
        for (String name : names) {
            JsonNode v = n.get(name);
            if (v != null && v.isNumber()) {
                return v.asInt();
            }
            if (v != null && v.isTextual() && !v.asText().isBlank()) {
                try {
                    return Integer.parseInt(v.asText());
                } catch (NumberFormatException ignored) {
                }
            }
        }
        return null;
    }

    /**
     * Writes the value under the snake_case key only. When neither name gives a number, the key is
     * left out.
     */
    private static void putInt(ObjectNode body, JsonNode mother, String snake, String camel) {
        Integer v = intVal(mother, snake, camel);
        if (v != null) {
            body.put(snake, v);
        }
    }
}
