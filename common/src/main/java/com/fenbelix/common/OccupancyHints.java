/*
 * Maps platform listing codes and stored text onto six fixed status strings, then turns those
 * strings into a display label and a CSS tag class. fromGoofish reads the two platform integers,
 * stored normalises free-form column values, and listedOnXianyu, label and tagClass read the
 * resulting strings. Anything unrecognised becomes PRESENT, except that blank input to stored
 * gives null.
 */
package com.fenbelix.common;

/**
 * 闲鱼上市状态（平台侧），存储与展示用英文常量。
 */
public final class OccupancyHints {

    public static final String SELLING = "selling";
    public static final String PENDING = "pending";
    public static final String DRAFT = "draft";
    public static final String SOLDOUT = "soldout";
    public static final String MISSING = "missing";
    public static final String PRESENT = "present";

    private OccupancyHints() {
    }

    /** 闲鱼平台原始码 → 内部上市状态枚举。 */
    public static String fromGoofish(int productStatus, int publishStatus) {
        // The checks run in order, the first match wins, and either code alone is enough:
        // productStatus 10 with publishStatus 3 gives SELLING, not DRAFT.
        if (productStatus == 22 || publishStatus == 3) {
            return SELLING;
        }
        if (productStatus == 21 || publishStatus == 2) {
            return PENDING;
        }
        if (productStatus == 10 || publishStatus == 1) {
            return DRAFT;
        }
        if (productStatus == 23 || publishStatus == 5) {
            return SOLDOUT;
        }
        if (productStatus == -1 || publishStatus == 4 || productStatus == 31 || productStatus == 33
                || productStatus == 36) {
            return MISSING;
        }
        // When neither code is recognised, for example (0, 0), the result is PRESENT.
        return PRESENT;
    }

    /** 入库列：兼容数字及别名，归一为英文枚举。 */
    public static String stored(String raw) {
        // Blank input stays null, so an empty column is not turned into PRESENT.
        if (raw == null || raw.isBlank()) {
            return null;
        }
        String s = raw.trim().toLowerCase();
        // Names and both kinds of platform codes are accepted as text after trimming and
        // lowercasing, so " ON_SALE " and "3" both give SELLING.
        if ("selling".equals(s) || "on_sale".equals(s) || "22".equals(s) || "3".equals(s)) {
            return SELLING;
        }
        if ("pending".equals(s) || "21".equals(s) || "2".equals(s)) {
            return PENDING;
        }
        if ("draft".equals(s) || "10".equals(s) || "1".equals(s)) {
            return DRAFT;
        }
        if ("soldout".equals(s) || "23".equals(s) || "5".equals(s)) {
            return SOLDOUT;
        }
        if ("missing".equals(s) || "unpublished".equals(s) || "deleted".equals(s)
                || "4".equals(s) || "-1".equals(s)) {
            return MISSING;
        }
        return PRESENT;
    }

    /** 该上市态是否算「已上架」。 */
    public static boolean listedOnXianyu(String hint) {
        // Sold-out items count as listed, the same as selling ones.
        return SELLING.equals(hint) || SOLDOUT.equals(hint);
    }

    /**
     * SOLDOUT shares the on-sale label with SELLING and MISSING gets the off-shelf label; null,
     * unknown values and every other constant get the pending label.
     */
    public static String label(String hint, boolean active, boolean cold, int coldDays) {
        String h = hint == null ? "" : hint;
        return switch (h) {
            case SELLING -> "在售";
            case PENDING -> "待发布";
            case DRAFT -> "待发布";
            case SOLDOUT -> "在售";
            case MISSING -> "已下架";
            case PRESENT -> "待发布";
            default -> "待发布";
        };
    }

    /**
     * This uses the same grouping as label: SELLING and SOLDOUT give tag-ok, MISSING gives
     * tag-warn, and everything else, including null, gives tag-selling.
     */
    public static String tagClass(String hint, boolean active, boolean cold) {
        String h = hint == null ? "" : hint;
        return switch (h) {
            case SELLING -> "tag-ok";
            case PENDING -> "tag-selling";
            case DRAFT -> "tag-selling";
            case SOLDOUT -> "tag-ok";
            case MISSING -> "tag-warn";
            case PRESENT -> "tag-selling";
            default -> "tag-selling";
        };
    }
}
