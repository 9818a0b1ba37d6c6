/*
 * Converts between yuan text and integer fen, and formats fen for display with a ¥ prefix. Amounts
 * are held as int fen, so the int range bounds every value.
 */
package com.fenbelix.common;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * 金额工具：分以整数存，避免浮点误差；元小数与分之间互转。
 */
public final class Money {

    private Money() {
    }

    /** 元（小数）→ 分（整数），四舍五入。 */
    public static int yuanToFen(String raw) {
        if (raw == null || raw.isBlank()) {
            throw new IllegalArgumentException("请填写金额");
        }
        try {
            BigDecimal yuan = new BigDecimal(raw.trim());
            if (yuan.signum() < 0) {
                throw new IllegalArgumentException("金额不能为负");
            }
            // The amount is shifted two places and then rounded half up, so "12.345" becomes
            // 1234.5 and then 1235 fen, and "0.004" becomes 0. Above the int range intValueExact
            // throws ArithmeticException, which is reported as too large.
            return yuan.movePointRight(2)
                    .setScale(0, RoundingMode.HALF_UP)
                    .intValueExact();
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("金额格式不对");
        } catch (ArithmeticException e) {
            throw new IllegalArgumentException("金额过大");
        }
    }

    /** 分 → 元字符串（2 位小数）。 */
    public static String fenToYuan(int fen) {
        // An integer shifted left two places already has scale 2, so UNNECESSARY never throws
        // here: 1234 gives "12.34", 5 gives "0.05" and -5 gives "-0.05".
        return BigDecimal.valueOf(fen).movePointLeft(2).setScale(2, RoundingMode.UNNECESSARY)
                .toPlainString();
    }

    /** 分 → 元，带 ¥ 前缀，用于展示。 */
    public static String fenToDisplay(int fen) {
        return "¥" + fenToYuan(fen);
    }
}
