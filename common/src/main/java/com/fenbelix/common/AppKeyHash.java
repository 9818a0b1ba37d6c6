/*
 * Hashes the trimmed UTF-8 bytes of an app key with SHA-256 through AppVersions.sha256Hex, so
 * outer spaces never change the result; null or blank input yields an empty string.
 */
package com.fenbelix.common;

import java.nio.charset.StandardCharsets;

/**
 * 闲管家 appKey 的 SHA-256（小写 hex）；空或空白返回空串。
 */
public final class AppKeyHash {

    private AppKeyHash() {
    }

    public static String of(String appKey) {
        if (appKey == null) {
            return "";
        }
        String t = appKey.trim();
        if (t.isEmpty()) {
            return "";
        }
        return AppVersions.sha256Hex(t.getBytes(StandardCharsets.UTF_8));
    }
}
