/*
 * Holds the copy-count thresholds for a fission submission and the user messages that belong to
 * each check. Callers can sum per-product copies with addCopies, then test the total against the
 * technical cap, the no-boost cap and the large-batch confirmation threshold. Each check is a
 * plain comparison and never throws.
 */
package com.fenbelix.common;

/** 裂变份数 N：无提效/大批量安全线。 */
public final class FissionNRules {

    /** 无提效包时单次提交裂变份数上限。 */
    public static final int WITHOUT_BOOST_MAX = 10;

    /** 单次累计裂变达到此份数（含）起须二次确认。 */
    public static final int MULTI_CONFIRM_MIN_TOTAL = 20;

    /**
     * 单次请求累计裂变份数 &gt; 2000 时拒绝。
     */
    public static final int TECHNICAL_MAX_PER_SUBMIT = 2000;

    private FissionNRules() {
    }

    /**
     * With a boost package there is no cap here; without one, 10 passes and 11 fails.
     */
    public static boolean exceedsWithoutBoost(int n, boolean hasBoost) {
        return !hasBoost && n > WITHOUT_BOOST_MAX;
    }

    public static String withoutBoostCapMessage() {
        return "无提效包时单次提交最多裂变 " + WITHOUT_BOOST_MAX + " 条。请改小数量，或加购提效包。";
    }

    public static boolean exceedsTechnicalMax(int n) {
        return n > TECHNICAL_MAX_PER_SUBMIT;
    }

    public static String technicalMaxMessage() {
        return "单次提交过多，请改小数量或分批提交。";
    }

    /**
     * The threshold is inclusive: a total of exactly 20 already needs confirmation, while 19 does
     * not.
     */
    public static boolean needsLargeBatchConfirm(int totalCopies) {
        return totalCopies >= MULTI_CONFIRM_MIN_TOTAL;
    }

    public static String largeBatchConfirmMessage(int productCount, int totalCopies) {
        return "本次将裂变共 " + totalCopies + " 条（" + productCount
                + " 件商品），耗时与流量可能较大。确认继续提交？";
    }

    /** 累计份数相加，溢出时返回刚超过技术上限的值。 */
    public static int addCopies(int left, int right) {
        // On overflow, addCopies(Integer.MAX_VALUE, 1) returns 2001 instead of wrapping to a
        // negative number, so exceedsTechnicalMax still rejects the total.
        try {
            return Math.addExact(left, right);
        } catch (ArithmeticException e) {
            return TECHNICAL_MAX_PER_SUBMIT + 1;
        }
    }
}
