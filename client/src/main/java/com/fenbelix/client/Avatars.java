/*
 * Loads avatar images from classpath resources and caches one Image per index so repeated views
 * share it; the view helper wraps that image in a circular ImageView.
 */
package com.fenbelix.client;

import java.net.URL;
import java.util.concurrent.ConcurrentHashMap;

import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.shape.Circle;

/**
 * 头像素材：从 /avatars/&lt;id&gt;.png 加载并缓存。
 */
final class Avatars {
    static final int COUNT = 6;
    private static final ConcurrentHashMap<Integer, Image> CACHE = new ConcurrentHashMap<>();

    private Avatars() {}

    /**
     * Maps any id into 0..COUNT-1: negatives become 0 and larger ids wrap, so 7 gives 1.
     */
    static int clamp(int id) {
        if (id < 0) return 0;
        return id % COUNT;
    }

    static Image image(int id, double size) {
        // computeIfAbsent loads each index at most once; a missing resource throws out of this
        // call and nothing is cached.
        return CACHE.computeIfAbsent(clamp(id), Avatars::load);
    }

    private static Image load(int id) {
        URL url = Avatars.class.getResource("/avatars/" + id + ".png");
        if (url == null) throw new IllegalStateException("missing avatar " + id);
        // 后台加载，不阻塞 FX 线程。
        return new Image(url.toExternalForm(), true);
    }

    /** 圆形裁切的头像 ImageView。 */
    static ImageView view(int id, double size) {
        ImageView v = new ImageView(image(id, size));
        v.setFitWidth(size);
        v.setFitHeight(size);
        v.setPreserveRatio(true);
        v.setSmooth(true);
        // A circle centred in the fitted box, with radius half the size, crops the square image to
        // a disc.
        v.setClip(new Circle(size / 2, size / 2, size / 2));
        return v;
    }
}
