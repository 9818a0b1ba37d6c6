/*
 * Builds fixed-size line icons from a table of path strings drawn in a 24-unit box. glyph looks up
 * the path and gets a stroked node for it from Forms.PasswordRow.strokePath in the grey stroke
 * color. It then scales that node into a StackPane locked to the requested size. nav is glyph at
 * the sidebar size.
 */
package com.fenbelix.client;

import java.util.Map;

import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;

/**
 * 线条风图标（24 单位 SVG 路径，1.6 描边、圆角），缩放进固定尺寸的 StackPane。
 */
final class Icons {
    private static final Color STROKE = Color.web("#8C8C8C");
    private static final double NAV_SIZE = 18;
    private static final Map<String, String> PATHS = Map.ofEntries(
            Map.entry("lock", "M5 11h14v10H5z M8 11V7a4 4 0 0 1 8 0v4"),
            Map.entry("search", "M4 11a7 7 0 1 0 14 0a7 7 0 1 0-14 0 M21 21l-5-5"),
            Map.entry("bell", "M6 9a6 6 0 0 1 12 0c0 6 3 8 3 8H3s3-2 3-8z M10.3 21a1.9 1.9 0 0 0 3.4 0"),
            Map.entry("chev", "M6 9l6 6 6-6"),
            Map.entry("img", "M3 3h18v18H3z M7 8.5a1.5 1.5 0 1 0 3 0a1.5 1.5 0 1 0-3 0 M21 15l-5-5L5 21"),
            Map.entry("grid", "M3 3h7v7H3z M14 3h7v7h-7z M14 14h7v7h-7z M3 14h7v7H3z"),
            Map.entry("shop", "M4 3h16l1 6H3z M3 9a3 3 0 0 0 6 0a3 3 0 0 0 6 0a3 3 0 0 0 6 0 M5 12v9h14v-9 M10 21v-5h4v5"),
            Map.entry("fission", "M6 3v12 M15 6a3 3 0 1 0 6 0a3 3 0 1 0-6 0 M3 18a3 3 0 1 0 6 0a3 3 0 1 0-6 0 M18 9a9 9 0 0 1-9 9"),
            Map.entry("chat", "M21 12a8 8 0 0 1-11.5 7.2L3 21l1.8-6.5A8 8 0 1 1 21 12z"),
            Map.entry("shield", "M12 22s8-4 8-10V5l-8-3-8 3v7c0 6 8 10 8 10z"),
            Map.entry("gear", "M5 12a7 7 0 1 0 14 0a7 7 0 1 0-14 0 M9 12a3 3 0 1 0 6 0a3 3 0 1 0-6 0"
                    + " M12 2v3 M12 19v3 M2 12h3 M19 12h3 M4.9 4.9L7 7 M17 17l2.1 2.1 M4.9 19.1L7 17 M17 7l2.1-2.1"),
            Map.entry("help", "M2 12a10 10 0 1 0 20 0a10 10 0 1 0-20 0 M9.1 9a3 3 0 0 1 5.8 1c0 2-3 3-3 3 M12 17h.01"));

    private Icons() {}

    /** 指定尺寸的图标；未知名称返回同尺寸空盒。 */
    static StackPane glyph(String name, double size) {
        StackPane box = new StackPane();
        // Min, pref and max are all set so parent layouts can't stretch or shrink the box; an
        // unknown name still takes up the same space.
        box.setMinSize(size, size);
        box.setPrefSize(size, size);
        box.setMaxSize(size, size);
        String d = PATHS.get(name);
        if (d == null) return box;
        Group g = new Group(Forms.PasswordRow.strokePath(d, STROKE));
        // Paths use 24 units, so a size of 18 gives a scale of 0.75; scaling pivots on the group's
        // centre and leaves its layout bounds unchanged.
        g.setScaleX(size / 24);
        g.setScaleY(size / 24);
        box.getChildren().add(g);
        return box;
    }

    /** 左栏导航图标（18px）。 */
    static Node nav(String name) {
        return glyph(name, NAV_SIZE);
    }
}
