/*
 * Pins three rule sets. First, how CDN image URLs are normalised and which format variants are
 * tried, in order. Second, how marketplace codes and stored strings map to occupancy hints, labels
 * and tag classes. Third, how category and title pick the product kind.
 */
package com.fenbelix.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

/** CdnImageUrls、OccupancyHints、ProductKindDetector。 */
class ProductRulesTest {

    private static final String IMG = "https://img.alicdn.com/bao/O1CN01x";

    @Test
    void normalizeStripsCdnSizeTailAndQuery() {
        // The "_400x400.jpg_.webp" size tail and the query are cut back to the first real
        // extension. A protocol-relative URL gains https, surrounding spaces go, and the extension
        // keeps its case.
        assertEquals(IMG + ".jpg", CdnImageUrls.normalize(IMG + ".jpg_400x400.jpg_.webp?x=1"));
        assertEquals(IMG + ".PNG", CdnImageUrls.normalize(" //img.alicdn.com/bao/O1CN01x.PNG.200x200 "));
        // A URL on another host is expected back unchanged, tail and query included.
        assertEquals("https://example.com/a.jpg_1.jpg?x=1", CdnImageUrls.normalize("https://example.com/a.jpg_1.jpg?x=1"));
        assertNull(CdnImageUrls.normalize(null));
    }

    @Test
    void candidateOrders() {
        // Plain candidates try the given URL first, then the bare URL, then the other formats.
        // Catalog import tries jpg, jpeg, png and webp in that fixed order. Blank input gives an
        // empty list.
        assertEquals(List.of(IMG + ".webp?t=1", IMG + ".webp", IMG + ".jpg", IMG + ".png"),
                CdnImageUrls.candidates(IMG + ".webp?t=1"));
        assertEquals(List.of(IMG + ".jpg", IMG + ".jpeg", IMG + ".png", IMG + ".webp"),
                CdnImageUrls.candidatesForCatalogImport(IMG + ".webp"));
        assertEquals(List.of(), CdnImageUrls.candidates(" "));
    }

    @Test
    void occupancyFromCodes() {
        // Code 10 means selling whatever the second value. 21 means pending, 23 sold out and 36
        // missing, while 0 with 1 is a draft. An unknown pair such as 99/99 only counts as
        // present.
        assertEquals(OccupancyHints.SELLING, OccupancyHints.fromGoofish(10, 3));
        assertEquals(OccupancyHints.PENDING, OccupancyHints.fromGoofish(21, 0));
        assertEquals(OccupancyHints.DRAFT, OccupancyHints.fromGoofish(0, 1));
        assertEquals(OccupancyHints.SOLDOUT, OccupancyHints.fromGoofish(23, 0));
        assertEquals(OccupancyHints.MISSING, OccupancyHints.fromGoofish(36, 0));
        assertEquals(OccupancyHints.PRESENT, OccupancyHints.fromGoofish(99, 99));
    }

    @Test
    void occupancyStoredAndShown() {
        // Stored strings are trimmed. Aliases such as "ON_SALE" and "deleted" map to hints, other
        // non-empty values to PRESENT, and an empty string to null.
        assertEquals(OccupancyHints.SELLING, OccupancyHints.stored(" ON_SALE "));
        assertEquals(OccupancyHints.MISSING, OccupancyHints.stored("deleted"));
        assertEquals(OccupancyHints.PRESENT, OccupancyHints.stored("99"));
        assertNull(OccupancyHints.stored(""));
        assertTrue(OccupancyHints.listedOnXianyu(OccupancyHints.SOLDOUT));
        assertFalse(OccupancyHints.listedOnXianyu(OccupancyHints.PENDING));
        // A sold-out item still shows as on sale with tag-ok. A missing one shows as taken down
        // with tag-warn. No hint shows as awaiting publication with tag-selling.
        assertEquals("在售", OccupancyHints.label(OccupancyHints.SOLDOUT, true, false, 0));
        assertEquals("已下架", OccupancyHints.label(OccupancyHints.MISSING, true, false, 0));
        assertEquals("待发布", OccupancyHints.label(null, true, false, 0));
        assertEquals("tag-ok", OccupancyHints.tagClass(OccupancyHints.SOLDOUT, true, false));
        assertEquals("tag-warn", OccupancyHints.tagClass(OccupancyHints.MISSING, true, false));
        assertEquals("tag-selling", OccupancyHints.tagClass(null, true, false));
    }

    @Test
    void productKindFromCategoryAndTitle() {
        // The category wins over the title, so a material category gives MATERIAL despite a
        // game-account title. Without a category the title alone gives OTHER_VIRTUAL, and with
        // neither the kind is PHYSICAL.
        assertEquals(ProductKindDetector.MATERIAL, ProductKindDetector.detect("电子资料/课程", "游戏账号"));
        assertEquals(ProductKindDetector.OTHER_VIRTUAL, ProductKindDetector.detect(null, "王者租号"));
        assertEquals(ProductKindDetector.PHYSICAL, ProductKindDetector.detect(null, null));
        assertTrue(ProductKindDetector.canFission(ProductKindDetector.OTHER_VIRTUAL));
        // An unknown kind string such as "service" cannot be fissioned, and null is labelled
        // physical.
        assertFalse(ProductKindDetector.canFission("service"));
        assertTrue(ProductKindDetector.showReuseDelivery(ProductKindDetector.MATERIAL));
        assertFalse(ProductKindDetector.showReuseDelivery(ProductKindDetector.PHYSICAL));
        assertEquals("虚拟资料", ProductKindDetector.label(ProductKindDetector.MATERIAL));
        assertEquals("其他", ProductKindDetector.label(ProductKindDetector.OTHER_VIRTUAL));
        assertEquals("实物", ProductKindDetector.label(null));
    }
}
