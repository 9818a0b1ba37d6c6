/*
 * Decides whether the client must update, may update or need not update. Dotted version strings
 * are parsed into int arrays and compared element by element. The class also checks download URLs
 * and installer SHA-256 digests. All methods are static and keep no state, and parse and compare
 * serve only decide.
 */
package com.fenbelix.common;

import java.net.URI;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 客户端版本规则：版本比较、是否强制更新、下载地址与安装包校验。
 */
public final class AppVersions {

    /** 清单里没有版本时显示的版本。 */
    public static final String CURRENT = "1.0.0";

    public enum Kind { LATEST, OPTIONAL, FORCE }

    private AppVersions() {
    }

    public static String current() {
        return CURRENT;
    }

    /** 服务端最新版 / 最低版本 / 强制标志 → 无需更新、可选更新或强制更新。 */
    public static Kind decide(String current, String latest, String min, boolean forceFlag) {
        int[] cur = parse(current);
        int[] last = parse(latest);
        // An unparsable latest version, or a current one at or above it, means no update: "1.10"
        // against "1.9" compares 10 with 9 and gives LATEST. An unparsable current with a valid
        // latest falls through to the checks below.
        if (last == null || (cur != null && compare(cur, last) >= 0)) {
            return Kind.LATEST;
        }
        int[] least = parse(min);
        // This is reached only when an update exists. An unparsable minimum never forces by
        // itself.
        if (forceFlag || (cur != null && least != null && compare(cur, least) < 0)) {
            return Kind.FORCE;
        }
        return Kind.OPTIONAL;
    }

    /** 只允许 HTTPS 下载。 */
    public static boolean allowedDownloadUrl(String url) {
        if (url == null || !url.trim().toLowerCase().startsWith("https://")) {
            return false;
        }
        try {
            // The scheme check alone would pass a string with no host. URI.create throws on spaces
            // and other illegal characters, and that is caught as false.
            return URI.create(url.trim()).getHost() != null;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /** SHA-256，小写 hex。 */
    public static String sha256Hex(byte[] data) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256").digest(data);
            StringBuilder sb = new StringBuilder(d.length * 2);
            for (byte b : d) {
                // For a Byte argument, %x formats negative values as unsigned, so each byte gives
                // exactly two lowercase digits.
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** 期望值为空时不算匹配；忽略大小写与首尾空白。 */
    public static boolean sha256Match(String expected, String actualHex) {
        if (expected == null || expected.isBlank() || actualHex == null) {
            return false;
        }
        return expected.trim().equalsIgnoreCase(actualHex.trim());
    }

    /** "v1.10.2-beta" → [1,10,2]；空或无数字返回 null。 */
    private static int[] parse(String v) {
        if (v == null) {
            return null;
        }
        // Drops one leading v and cuts at the first character that is neither a digit nor a dot,
        // so "v1.10.2-beta" becomes "1.10.2".
        String t = v.trim().replaceFirst("^[vV]", "").replaceFirst("[^0-9.].*$", "");
        if (t.isEmpty() || !Character.isDigit(t.charAt(0))) {
            return null;
        }
        String[] parts = t.split("\\.");
        int[] out = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            try {
                // An empty part, as in "1..2", counts as 0. A part too large for int makes the
                // whole version unparsable.
                out[i] = parts[i].isEmpty() ? 0 : Integer.parseInt(parts[i]);
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return out;
    }

    private static int compare(int[] a, int[] b) {
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            // Missing trailing parts count as 0, so "1.0.0" equals "1.0".
            int x = i < a.length ? a[i] : 0;
            int y = i < b.length ? b[i] : 0;
            if (x != y) {
                return Integer.compare(x, y);
            }
        }
        return 0;
    }
}
