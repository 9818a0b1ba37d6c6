/*
 * Pins the yuan/fen conversion and the traffic quota texts, which count how many 150 KB image
 * opens fit into a number of gigabytes.
 */
package com.fenbelix.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

/** Money 与 TrafficCopy。 */
class MoneyAndTrafficTest {

    @Test
    void yuanToFenRoundsHalfUp() {
        // Input is trimmed and rounded half up to fen: 12.345 yuan becomes 1235 fen and 0.004
        // becomes 0.
        assertEquals(1235, Money.yuanToFen(" 12.345 "));
        assertEquals(0, Money.yuanToFen("0.004"));
        assertEquals(1990, Money.yuanToFen("19.9"));
    }

    @Test
    void yuanToFenRejectsBadInput() {
        assertEquals("请填写金额", assertThrows(IllegalArgumentException.class, () -> Money.yuanToFen(" ")).getMessage());
        assertEquals("金额不能为负", assertThrows(IllegalArgumentException.class, () -> Money.yuanToFen("-1")).getMessage());
        assertEquals("金额格式不对", assertThrows(IllegalArgumentException.class, () -> Money.yuanToFen("1元")).getMessage());
        // 21474836.48 yuan is 2147483648 fen, one past Integer.MAX_VALUE, so it is rejected as too
        // large.
        assertEquals("金额过大", assertThrows(IllegalArgumentException.class, () -> Money.yuanToFen("21474836.48")).getMessage());
    }

    @Test
    void fenToYuanKeepsTwoDecimals() {
        assertEquals("19.99", Money.fenToYuan(1999));
        assertEquals("-0.05", Money.fenToYuan(-5));
        assertEquals("¥0.00", Money.fenToDisplay(0));
    }

    @Test
    void monthlyTimesAt150KbPerOpen() {
        // One GB over 150 KB per open is 1,000,000,000 / 150,000 ≈ 6666.7, expected as 6667. Ten
        // GB gives 66667, and negative or unparsable input gives 0.
        assertEquals(6667, TrafficCopy.monthlyTimes(BigDecimal.ONE));
        assertEquals(0, TrafficCopy.monthlyTimes(new BigDecimal("-1")));
        assertEquals("0次/月（按照单张图片150KB计算）", TrafficCopy.monthlyQuota("abc"));
        assertEquals("66667次/月（按照单张图片150KB计算）", TrafficCopy.monthlyQuota(10));
    }

    @Test
    void remainingNeverNegative() {
        // Remaining is the limit minus the usage: 2 − 0.5 = 1.5 GB at 150 KB per open is exactly
        // 10000. Usage over the limit clamps to 0, and blank or null input counts as 0.
        assertEquals(10000, TrafficCopy.approxRemainingTimes(new BigDecimal("0.5"), new BigDecimal("2")));
        assertEquals(0, TrafficCopy.approxRemainingTimes(new BigDecimal("3"), new BigDecimal("2")));
        assertEquals("约剩 6667 次 · 按单张 150KB", TrafficCopy.approxRemainingBarHint(null, "1"));
        assertEquals("约剩余 0 次（按照单张图片150KB计算）", TrafficCopy.approxRemainingHint("", ""));
    }
}
