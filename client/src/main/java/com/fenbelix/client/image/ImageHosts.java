/*
 * Matches URLs by host and path only, ignoring scheme, port, query and fragment. belongs tests
 * whether a URL sits under one of several base URLs, and cacheKey builds a lowercase-host plus
 * path key. Both parse through the same tolerant helper and give every path a leading slash.
 */
package com.fenbelix.client.image;

import java.net.URI;
import java.util.List;

/**
 * 图片主机识别工具：按 host + path 前缀判断图片 URL 是否属于给定的公网 base。
 */
public final class ImageHosts {

    private ImageHosts() {
    }

    /**
     * 判定 url 是否命中任一公网 base 前缀（同 host + path 前缀）。
     * 比较策略：host 全等（忽略大小写）；path 按 base 前缀匹配（无论 base 是否带结尾斜杠）。
     */
    public static boolean belongs(String url, List<String> bases) {
        URI u = parse(url);
        // A null, blank or unparseable URL, a URL without a host, or a null list gives false.
        if (u == null || u.getHost() == null || bases == null) return false;
        String uPath = leadingSlash(u.getRawPath());
        for (String base : bases) {
            URI b = parse(base);
            if (b == null || b.getHost() == null) continue;
            if (!b.getHost().equalsIgnoreCase(u.getHost())) continue;
            String bPath = leadingSlash(b.getRawPath());
            // Example: base path "/img" becomes "/img/", which matches "/img/a.jpg" but not
            // "/imgx/a.jpg" or "/img" itself. An empty base path becomes "/" and matches every
            // path on that host.
            String prefix = bPath.endsWith("/") ? bPath : bPath + "/";
            if (uPath.startsWith(prefix)) return true;
        }
        return false;
    }

    /**
     * 用于本地缓存键：使用 host/path（忽略 scheme、query、fragment），host 转小写。
     */
    public static String cacheKey(String url) {
        URI u = parse(url);
        // Unparseable or host-less input falls back to the trimmed string, or "" for null.
        if (u == null || u.getHost() == null) return url == null ? "" : url.trim();
        return u.getHost().toLowerCase() + leadingSlash(u.getRawPath());
    }

    private static URI parse(String url) {
        if (url == null || url.isBlank()) return null;
        try {
            // URI.create throws on invalid syntax, and that is turned into null here.
            return URI.create(url.trim());
        } catch (Exception e) {
            return null;
        }
    }

    private static String leadingSlash(String path) {
        if (path == null || path.isEmpty()) return "/";
        return path.startsWith("/") ? path : "/" + path;
    }
}
