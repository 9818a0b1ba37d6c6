/*
 * Guesses a product kind from category text and title by keyword search, then answers per-kind
 * questions: whether the kind can be fissioned, whether reuse delivery is shown, and what its
 * display label is. The three kinds are plain string constants, so callers can compare detect's
 * result directly.
 */
package com.fenbelix.common;

/** 按进销存分类 + 标题推断商品形态。 */
public final class ProductKindDetector {

    public static final String PHYSICAL = "physical";
    public static final String MATERIAL = "material";
    public static final String OTHER_VIRTUAL = "other_virtual";

    private ProductKindDetector() {
    }

    public static String detect(String categoryPathOrName, String title) {
        // The two parts are joined with a space and null parts become empty, so a keyword can be
        // found in either one; matching is exact substring.
        String text = ((categoryPathOrName == null ? "" : categoryPathOrName)
                + " " + (title == null ? "" : title)).trim();
        // Material is checked first, so text containing both 电子资料 and 租号 is MATERIAL; text with no
        // keyword at all is PHYSICAL.
        if (containsAny(text, "电子资料")) {
            return MATERIAL;
        }
        if (containsAny(text, "电子壁纸", "租号", "虚拟游戏", "游戏账号", "游戏帐号")) {
            return OTHER_VIRTUAL;
        }
        return PHYSICAL;
    }

    /**
     * True for each of the three kinds detect can return; null or any other string gives false.
     */
    public static boolean canFission(String kind) {
        return PHYSICAL.equals(kind) || MATERIAL.equals(kind) || OTHER_VIRTUAL.equals(kind);
    }

    public static boolean showReuseDelivery(String kind) {
        return MATERIAL.equals(kind);
    }

    /**
     * Null or unknown kinds fall back to the physical label.
     */
    public static String label(String kind) {
        if (MATERIAL.equals(kind)) {
            return "虚拟资料";
        }
        if (OTHER_VIRTUAL.equals(kind)) {
            return "其他";
        }
        return "实物";
    }

    private static boolean containsAny(String text, String... needles) {
        for (String n : needles) {
            if (text.contains(n)) {
                return true;
            }
        }
        return false;
    }
}
