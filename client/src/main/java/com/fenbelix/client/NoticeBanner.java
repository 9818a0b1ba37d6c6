/*
 * Turns a JSON array of notices into valid items and decides their display state by comparing each
 * notice id, as decimal text, with a stored id string.
 */
package com.fenbelix.client;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.List;

final class NoticeBanner {
    record Item(long id, String title, String body, String createdAt) {
        boolean valid() { return isValid(id, title); }
    }

    private NoticeBanner() {
    }

    static List<Item> parse(JsonNode data) {
        // Null, non-array or empty input gives an immutable empty list.
        if (data == null || !data.isArray() || data.isEmpty()) return List.of();
        List<Item> out = new ArrayList<>();
        for (JsonNode n : data) {
            Item item = new Item(
                    n.path("id").asLong(),
                    n.path("title").asText(""),
                    n.path("body").asText(""),
                    n.path("createdAt").asText(""));
            // A missing id reads as 0 and a missing title as "", so such entries are dropped.
            if (item.valid()) out.add(item);
        }
        return List.copyOf(out);
    }

    static boolean isValid(long id, String title) {
        return id > 0 && title != null && !title.isBlank();
    }

    static boolean expanded(long id, String title, String hiddenId) {
        // An empty or different stored hiddenId leaves the notice expanded; only the exact id text
        // collapses it.
        return isValid(id, title) && !String.valueOf(id).equals(hiddenId);
    }

    static boolean firstSeen(long id, String title, String seenId) {
        return isValid(id, title) && !String.valueOf(id).equals(seenId);
    }

    /** 多于一条公告时用列表模式。 */
    static boolean listMode(int count) {
        return count > 1;
    }
}
