/*
 * Lists the numeric order status codes and decides which of them count as an effective fission
 * deal.
 */
package com.fenbelix.common;

/**
 * 闲鱼订单状态（orderStatus）。
 */
public final class FissionOrderRules {

    public static final int STATUS_PENDING_PAY = 11;
    public static final int STATUS_WAIT_SHIP = 12;
    public static final int STATUS_SHIPPED = 21;
    public static final int STATUS_SUCCESS = 22;
    public static final int STATUS_REFUNDED = 23;
    public static final int STATUS_CLOSED = 24;

    private FissionOrderRules() {
    }

    /** 算裂变成交：待发货、已发货、交易成功、已退款。 */
    public static boolean isEffectiveStatus(int status) {
        // Pending payment (11) and closed (24) are excluded, a refunded order still counts, and
        // any unknown code gives false.
        return status == STATUS_WAIT_SHIP
                || status == STATUS_SHIPPED
                || status == STATUS_SUCCESS
                || status == STATUS_REFUNDED;
    }

    /**
     * This boxed overload makes a missing status read as not effective instead of throwing on
     * unboxing.
     */
    public static boolean isEffectiveStatus(Integer status) {
        return status != null && isEffectiveStatus(status.intValue());
    }
}
