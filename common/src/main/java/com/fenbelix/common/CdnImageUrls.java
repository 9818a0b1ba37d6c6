/*
 * Cleans image URLs and builds ordered fallback lists for downloading them. normalize completes
 * protocol-relative links with https:, and for URLs that match one of the CDN substrings it drops
 * the query and anything glued after the first image extension. candidates and
 * candidatesForCatalogImport both pass their entries through add, which drops null, blank and
 * repeated entries, so each list keeps first-seen order without duplicates; the two differ in
 * which extensions are guessed for a .webp result and whether those guesses come before or after
 * the raw and normalized forms.
 */
package com.fenbelix.common;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 闲鱼 CDN 图片地址归一化：去掉查询串及图片后缀之后粘连的尺寸参数。
 */
public final class CdnImageUrls {

    /**
     * The lazy first group stops at the earliest image extension that is followed by a dot, an
     * underscore or the end, so a path ending b.jpg_400x400q90.jpg becomes one ending b.jpg. The
     * match is case-insensitive, so .JPG also matches, and only https URLs can match.
     */
    private static final Pattern EXT_TAIL = Pattern.compile(
            "(?i)^(https://.+?)(\\.(?:jpe?g|png|gif|bmp|webp))(?:[._].*)?$");

    private CdnImageUrls() {
    }

    /** 规范化为可请求的 HTTPS 直链。 */
    public static String normalize(String url) {
        if (url == null || url.isBlank()) {
            return url;
        }
        String u = url.trim();
        if (u.startsWith("//")) {
            u = "https:" + u;
        }
        // These are substring checks anywhere in the URL, not host parsing; a URL that matches
        // none is returned trimmed but otherwise unchanged, query string included.
        boolean cdn = u.contains("alicdn.com") || u.contains("taobao.com")
                || u.contains("goofish") || u.contains("idlefish");
        if (!cdn) {
            return u;
        }
        int q = u.indexOf('?');
        if (q > 0) {
            u = u.substring(0, q);
        }
        Matcher m = EXT_TAIL.matcher(u);
        // When there is no match, for example an http scheme or no known extension, the
        // query-stripped URL is returned.
        if (m.matches()) {
            return m.group(1) + m.group(2);
        }
        return u;
    }

    /** 下载时依次尝试的地址（原始 → 归一化 → 常见后缀回退）。 */
    public static List<String> candidates(String url) {
        List<String> out = new ArrayList<>();
        add(out, url);
        String normalized = normalize(url);
        add(out, normalized);
        // For a .webp result the same stem is also tried with .jpg and .png; length - 5 removes
        // exactly ".webp". Because the check lowercases first, .WEBP qualifies too.
        if (normalized != null && normalized.toLowerCase().endsWith(".webp")) {
            add(out, normalized.substring(0, normalized.length() - 5) + ".jpg");
            add(out, normalized.substring(0, normalized.length() - 5) + ".png");
        }
        return out;
    }

    /**
     * 采集入库用候选顺序：
     * 归一化后为 .webp 时先试 .jpg/.jpeg/.png，再退回原始地址与归一化地址。
     */
    public static List<String> candidatesForCatalogImport(String url) {
        String normalized = normalize(url);
        List<String> out = new ArrayList<>();
        // Here the extension guesses go first, so a .webp image is tried as .jpg, .jpeg and .png
        // before the raw URL and the normalized URL.
        if (normalized != null && normalized.toLowerCase().endsWith(".webp")) {
            String stem = normalized.substring(0, normalized.length() - 5);
            add(out, stem + ".jpg");
            add(out, stem + ".jpeg");
            add(out, stem + ".png");
        }
        add(out, url);
        add(out, normalized);
        return out;
    }

    private static void add(List<String> out, String url) {
        if (url != null && !url.isBlank() && !out.contains(url)) {
            out.add(url);
        }
    }
}
