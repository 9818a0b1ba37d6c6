/*
 * Converts a monthly traffic quota in GB into an estimated count of image loads and formats the
 * hint texts shown to users. Every count goes through monthlyTimes, which uses decimal GB and a
 * fixed bytes-per-load figure. The String overloads parse through parseGb first, so bad text
 * counts as zero instead of throwing.
 */
package com.fenbelix.common;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * 流量额度换算与文案。
 * 1GB = 1,000,000,000 bytes；单次打开按约 150KB 计。
 */
public final class TrafficCopy {

    public static final long BYTES_PER_GB = 1_000_000_000L;
    /**
     * The number of bytes assumed per image load, used as the divisor for every count here.
     */
    public static final long BYTES_PER_OPEN = 150_000L;
    /**
     * The 150KB figure is repeated in NOTE and in the bar hint below. Changing BYTES_PER_OPEN
     * requires updating those texts too.
     */
    public static final String NOTE = "按照单张图片150KB计算";

    private TrafficCopy() {
    }

    /** 月流量（GB）→ 次数（流量×1e9÷150K，四舍五入）。 */
    public static long monthlyTimes(BigDecimal gb) {
        if (gb == null || gb.compareTo(BigDecimal.ZERO) <= 0) {
            return 0L;
        }
        // For 1 GB, 1,000,000,000 / 150,000 = 6666.67, which rounds half up to 6667; 0.5 GB gives
        // 3333.33, which becomes 3333. Zero, negative or null input returns 0 before any division.
        return gb.multiply(BigDecimal.valueOf(BYTES_PER_GB))
                .divide(BigDecimal.valueOf(BYTES_PER_OPEN), 0, RoundingMode.HALF_UP)
                .longValue();
    }

    /** 字符串 GB 安全解析；非法/空返回 ZERO。 */
    public static BigDecimal parseGb(String raw) {
        if (raw == null || raw.isBlank()) return BigDecimal.ZERO;
        try {
            // Any BigDecimal syntax is accepted, including negatives and exponent forms such as
            // 1E1; negative values later count as 0 in monthlyTimes.
            return new BigDecimal(raw.trim());
        } catch (NumberFormatException e) {
            return BigDecimal.ZERO;
        }
    }

    /** 标准流量描述文案，调用方只传 GB 数字。 */
    public static String monthlyQuota(BigDecimal gb) {
        return monthlyTimes(gb) + "次/月（" + NOTE + "）";
    }

    /**
     * Every overload ends in the BigDecimal version, so the text is the same whatever the input
     * type.
     */
    public static String monthlyQuota(String gbText) {
        return monthlyQuota(parseGb(gbText));
    }

    public static String monthlyQuota(int gb) {
        return monthlyQuota(BigDecimal.valueOf(gb));
    }

    /**
     * 按单张图片折算剩余次数（四舍五入为整数）。
     * 无剩余时为 0；null 按 0 处理。
     */
    public static long approxRemainingTimes(BigDecimal usedGb, BigDecimal quotaGb) {
        BigDecimal used = usedGb == null ? BigDecimal.ZERO : usedGb;
        BigDecimal quota = quotaGb == null ? BigDecimal.ZERO : quotaGb;
        // Remaining traffic is quota minus used, and used above quota gives 0. For example, quota
        // 10 with used 9.5 leaves 0.5 GB, which gives 3333.
        BigDecimal remain = quota.subtract(used);
        if (remain.compareTo(BigDecimal.ZERO) <= 0) return 0L;
        return monthlyTimes(remain);
    }

    /** 短提示：约剩次数（整数次）+ 口径说明。 */
    public static String approxRemainingBarHint(BigDecimal usedGb, BigDecimal quotaGb) {
        return "约剩 " + approxRemainingTimes(usedGb, quotaGb) + " 次 · 按单张 150KB";
    }

    public static String approxRemainingBarHint(String usedGb, String quotaGb) {
        return approxRemainingBarHint(parseGb(usedGb), parseGb(quotaGb));
    }

    /** 长提示：约剩余次数 + 口径 */
    public static String approxRemainingHint(BigDecimal usedGb, BigDecimal quotaGb) {
        return "约剩余 " + approxRemainingTimes(usedGb, quotaGb)
                + " 次（" + NOTE + "）";
    }

    public static String approxRemainingHint(String usedGb, String quotaGb) {
        return approxRemainingHint(parseGb(usedGb), parseGb(quotaGb));
    }
}
