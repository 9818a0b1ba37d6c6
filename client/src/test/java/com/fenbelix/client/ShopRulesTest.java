/*
 * Unit checks, with no UI, of the rules the shop jobs rest on. They cover how `ShopProductShelf`
 * stages the items of a sync run and swaps them in only on commit, how cover failures carry from
 * one run to the next, when an empty list keeps the shelf, which errors hide the products or count
 * as a stopped sync, and how a shop product becomes a catalog import body.
 */
package com.fenbelix.client;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fenbelix.client.fission.FissionPayloads;
import com.fenbelix.common.GoofishException;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The rules the shop, detail and import jobs rest on. */
class ShopRulesTest {

    static ShopProductShelf.Item item(long id, String shop, int status, String cover) {
        // An empty shop gives an item with no shops, which lands among the unassigned. Status 31
        // is paired with 3 in the next field, and every other status with 1.
        return new ShopProductShelf.Item(id, shop.isEmpty() ? List.of() : List.of(shop), "商品" + id, 100, status,
                status == 31 ? 3 : 1, "401", "physical", cover, 1, 0);
    }

    static List<Long> ids(List<ShopProductShelf.Item> items) {
        return items.stream().map(ShopProductShelf.Item::id).toList();
    }

    static JsonNode json(String s) throws Exception {
        return new ObjectMapper().readTree(s);
    }

    @Test
    void aSyncReplacesTheShelfInListOrderOnlyWhenItsRunCommits() {
        ShopProductShelf s = new ShopProductShelf();
        s.beginIncoming(1);
        s.putIncoming(1, item(1, "a", 22, "http://x/1.jpg"));
        s.putIncoming(1, item(2, "a", 31, "http://x/2.jpg"));
        s.putIncoming(1, item(4, "", 22, "http://x/4.jpg"));
        // The commit takes the order of the list ids (4, 2, 1), not the order of the puts, so shop
        // `a` shows 2 before 1. Item 4 has no shop and shows only among the unassigned.
        assertTrue(s.commitIncoming(1, 3, List.of(4L, 2L, 1L)));
        assertEquals(List.of(2L, 1L), ids(s.filter("a", "全部", "全部", "")));
        assertEquals(List.of(2L), ids(s.filter("a", "已下架", "全部", "")));
        assertEquals(List.of(4L), ids(s.filterUnassigned("全部", "全部", "")));
        // Next run: 1 is listed but not refetched, 2 is gone, 3 is new; a stopped run changes nothing.
        s.beginIncoming(2);
        s.putIncoming(1, item(9, "a", 22, "http://x/9.jpg"));
        s.putIncoming(2, item(3, "b", 22, "http://x/3.jpg"));
        // Once run 2 has begun, run 1 can no longer commit, and aborting run 1 leaves run 2
        // syncing.
        assertFalse(s.commitIncoming(1, 9, List.of(9L)));
        s.abortIncoming(1);
        assertTrue(s.syncing());
        // Item 1 was listed but not fetched again in run 2, so it is kept from the old shelf. Item
        // 2 was not listed, so it is dropped, and 7 becomes the last list total.
        assertTrue(s.commitIncoming(2, 7, List.of(3L, 1L)));
        assertEquals(List.of(3L, 1L), ids(s.filter("", "全部", "全部", "")));
        assertEquals(7, s.lastListTotal());
        ShopProductShelf back = new ShopProductShelf();
        back.load("key", s.toJson("key"));
        assertEquals(List.of(3L, 1L), ids(back.filter("", "全部", "全部", "")));
        // A shelf saved under one key does not load under another, so nothing counts as published.
        back.load("other-key", s.toJson("key"));
        assertFalse(back.hasPublished());
    }

    @Test
    void aFailedCoverIsNotTakenBackAndAnEmptyListKeepsTheShelf() throws Exception {
        ShopProductShelf s = new ShopProductShelf();
        s.beginIncoming(1);
        s.putIncoming(1, item(1, "a", 22, "http://x/bad.jpg"));
        s.commitIncoming(1, 1, List.of(1L));
        s.markCoverFailed(1, "http://x/bad.jpg");
        s.beginIncoming(2);
        s.putIncoming(2, item(1, "a", 22, "http://x/bad.jpg"));
        // Item 1's cover was marked failed, so when the same cover URL comes back in run 2 the
        // item is listed as missing a cover. A different cover then clears the failed URL to an
        // empty string.
        assertEquals(List.of(1L), s.incomingIdsMissingCover(2));
        s.putIncoming(2, item(1, "a", 22, "http://x/good.jpg"));
        assertEquals("", s.failedCoverUrl(1));
        assertTrue(s.replaceCover(1, "http://x/new.jpg"));
        // An empty `list` with no `count` keeps the shelf, while an explicit `count` of 0 replaces
        // it. A `false` first argument never keeps the shelf.
        assertTrue(ShopProductShelf.keepShelfOnEmptyList(true, json("{\"list\":[]}")));
        assertFalse(ShopProductShelf.keepShelfOnEmptyList(true, json("{\"list\":[],\"count\":0}")));
        assertFalse(ShopProductShelf.keepShelfOnEmptyList(false, json("{}")));
    }

    @Test
    void whitelistErrorsHideProductsUntilACallSucceeds() {
        // Products show only for (true, true, false). A `true` third argument or a `false` second
        // argument hides them.
        assertTrue(ShopListGate.showProducts(true, true, false));
        assertFalse(ShopListGate.showProducts(true, true, true));
        assertFalse(ShopListGate.showProducts(true, false, false));
        // The 403 allow-list message counts as a whitelist error and the 401 signing message does
        // not. The interrupted-request message counts as a stopped sync, while a timeout does not.
        assertTrue(ShopListGate.whitelistMessage(GoofishException.of(403, "IP 不在白名单").getMessage()));
        assertFalse(ShopListGate.whitelistMessage(GoofishException.of(401, "sign").getMessage()));
        assertTrue(XianyuAssistantApp.syncAbort(new GoofishException(0, "请求已中断")));
        assertFalse(XianyuAssistantApp.syncAbort(new GoofishException(0, "闲管家返回错误：请求超时，请稍后重试。")));
    }

    @Test
    void catalogImportBodyCarriesTheShopProductInCatalogFields() throws Exception {
        JsonNode p = json("{\"product_id\":710004,\"title\":\"\",\"price\":990,\"original_price\":0,\"stock\":0,"
                + "\"channel_cat_id\":\"30101\",\"channel_pv\":[{\"value_id\":\"v\"}],\"images\":[\"http://x/1.jpg\"],"
                + "\"publish_shop\":[{\"user_name\":\"s\",\"title\":\"店里的标题\",\"content\":\"说明\"}]}");
        // The title is empty at the top level, so the title and description come from the first
        // `publish_shop` entry. An original price of 0 is left out and a stock of 0 becomes 1.
        // `material` adds `spBizType` 99 and `physical` omits it. A non-null third argument
        // replaces the product id in `goofishProductId`.
        JsonNode b = FissionPayloads.catalogImportBody(p, "material", null);
        assertEquals("店里的标题", b.path("title").asText());
        assertEquals("说明", b.path("content").asText());
        assertEquals(990, b.path("price").asInt());
        assertFalse(b.has("originalPrice"));
        assertEquals(1, b.path("stock").asInt());
        assertEquals(99, b.path("spBizType").asInt());
        assertEquals("30101", b.path("channelCatId").asText());
        assertEquals("v", b.path("channelPv").path(0).path("value_id").asText());
        assertEquals("http://x/1.jpg", b.path("imageUrls").path(0).asText());
        assertEquals(710004, b.path("goofishProductId").asLong());
        assertEquals(5, FissionPayloads.catalogImportBody(p, "physical", 5L).path("goofishProductId").asLong());
        assertFalse(FissionPayloads.catalogImportBody(p, "physical", null).has("spBizType"));
    }
}
