/*
 * Keeps the set of read help-article ids as one comma-separated string: parse turns it into an
 * ordered set, isRead tests membership, and mark adds an id and writes the set back out.
 */
package com.fenbelix.client;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * 帮助文章已读记录：help_read_ids 里以逗号分隔的文章 id；打开过即为已读，关掉软件仍记住。
 */
final class HelpReads {

    private HelpReads() {}

    /** 该文章是否读过；空白与无法解析的条目跳过。 */
    static boolean isRead(String storedIds, long id) {
        return parse(storedIds).contains(id);
    }

    /** 记下该文章已读，返回新的存储值；重复标记不变。 */
    static String mark(String storedIds, long id) {
        Set<Long> ids = parse(storedIds);
        ids.add(id);
        StringBuilder sb = new StringBuilder();
        for (Long v : ids) {
            if (sb.length() > 0) sb.append(',');
            sb.append(v);
        }
        return sb.toString();
    }

    private static Set<Long> parse(String storedIds) {
        // LinkedHashSet keeps first-seen order and drops repeats, so "3,x,5,3" marked with 7 is
        // stored as "3,5,7"; null or empty input gives an empty set.
        Set<Long> ids = new LinkedHashSet<>();
        if (storedIds == null) return ids;
        for (String s : storedIds.split(",")) {
            try {
                ids.add(Long.parseLong(s.trim()));
            } catch (NumberFormatException ignored) {
                // Junk entries are skipped.
            }
        }
        return ids;
    }
}
