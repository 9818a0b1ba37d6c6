/*
 * Pure checks that decide whether the shop list shows products and whether a server message
 * signals a whitelist block.
 */
package com.fenbelix.client;

/**
 * 「店铺列表」门禁纯函数。
 */
final class ShopListGate {

    private ShopListGate() {}

    /** 已发布、店铺已显示且未被白名单拦截时才显示商品。 */
    static boolean showProducts(boolean hasPublished, boolean shopsShown, boolean whitelistBlocked) {
        return hasPublished && shopsShown && !whitelistBlocked;
    }

    /** 判定返回消息是否为白名单拦截。 */
    static boolean whitelistMessage(String msg) {
        if (msg == null || msg.isBlank()) return false;
        // Matches the Chinese term as written, or "whitelist" in any letter case.
        return msg.contains("白名单") || msg.toLowerCase().contains("whitelist");
    }
}
