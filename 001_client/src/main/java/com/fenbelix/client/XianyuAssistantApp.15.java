package com.fenbelix.client;

import com.fasterxml.jackson.databind.JsonNode;
import com.fenbelix.client.fission.FissionPayloads;
import com.fenbelix.client.image.CdnImages;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import javafx.application.Application;
import javafx.application.Platform;
import javafx.scene.Node;

public class XianyuAssistantApp extends Application {
    private final LocalSettingsStore local = new LocalSettingsStore();
    private final GoofishClient goofish = new GoofishClient(local);
    private Node shopPageCache;
    private String shopPageCacheShop;
    private final ShopProductShelf shopShelf = new ShopProductShelf();
    private Runnable shopPageRepaint;
    private boolean coverFailPersistScheduled;
    private final Set<Long> coverRecovering = ConcurrentHashMap.newKeySet();
    private final Set<Long> coverRecoverGaveUp = ConcurrentHashMap.newKeySet();

    private void loadShopShelf() {
        shopShelf.load(local.get("app_key"), local.get("shop_product_shelf"));
    }

    private void noteShopCoverFailed(long id, String url) {
        shopShelf.markCoverFailed(id, url);
        // Failures arriving before the queued persist runs share that single save, but each still
        // starts its own recovery.
        if (coverFailPersistScheduled) {
            recoverShopCover(id, url);
            return;
        }
        coverFailPersistScheduled = true;
        Platform.runLater(() -> {
            coverFailPersistScheduled = false;
            persistShopShelf();
        });
        recoverShopCover(id, url);
    }

    /** 重新拉取商品详情，找一张可下载的封面替换失效的封面。 */
    private void recoverShopCover(long id, String skipUrl) {
        // Ids that are not positive or not published on the shelf are never refetched.
        if (id <= 0 || !shopShelf.hasPublished(id)) {
            return;
        }
        // Ids whose detail had no downloadable cover are skipped for good, and add() lets only one
        // fetch per id run at a time.
        if (coverRecoverGaveUp.contains(id) || !coverRecovering.add(id)) {
            return;
        }
        Forms.runIo(() -> {
            try {
                JsonNode d = goofish.getProduct(id);
                String next = firstDownloadableCover(d, skipUrl);
                if (next.isBlank()) {
                    coverRecoverGaveUp.add(id);
                    return;
                }
                coverRecoverGaveUp.remove(id);
                Platform.runLater(() -> {
                    // Persist and repaint only when replaceCover reports a change.
                    if (shopShelf.replaceCover(id, next)) {
                        persistShopShelf();
                        if (shopPageRepaint != null) {
                            shopPageRepaint.run();
                        }
                    }
                });
            } finally {
                // The id is cleared on success and through the failure callback below, so a later
                // failure can retry it.
                coverRecovering.remove(id);
            }
        }, msg -> coverRecovering.remove(id));
    }

    private static String firstDownloadableCover(JsonNode detail, String skipUrl) {
        if (detail == null) {
            return "";
        }
        List<String> candidates = new ArrayList<>();
        // Candidates are the best cover first, then distinct gallery URLs other than skipUrl,
        // three at most. An empty string means none could be displayed.
        String best = ShopProductShelf.bestCover(detail, detail, skipUrl);
        if (ShopProductShelf.usableCover(best)) {
            candidates.add(best);
        }
        for (String u : FissionPayloads.galleryUrls(detail)) {
            if (!ShopProductShelf.usableCover(u) || ShopProductShelf.sameCover(u, skipUrl)) {
                continue;
            }
            if (candidates.stream().noneMatch(c -> ShopProductShelf.sameCover(c, u))) {
                candidates.add(u);
            }
            if (candidates.size() >= 3) {
                break;
            }
        }
        int probed = 0;
        for (String u : candidates) {
            if (probed >= 3) {
                break;
            }
            probed++;
            if (CdnImages.probeDisplay(u, 52)) {
                return u;
            }
        }
        return "";
    }

    private void persistShopShelf() {
        local.put("shop_product_shelf", shopShelf.toJson(local.get("app_key")));
    }

    private void clearShopPageCache() {
        shopPageCache = null;
        shopPageCacheShop = null;
    }

    private int shopPageSize() {
        // A missing, non-numeric or unlisted value falls back to 20.
        try {
            int n = Integer.parseInt(local.get("shop_page_size").trim());
            if (n == 10 || n == 20 || n == 50) {
                return n;
            }
        } catch (Exception ignored) {
        }
        return 20;
    }

    private void saveShopPageSize(int size) {
        // Other sizes are dropped, so the stored value always reads back as 10, 20 or 50.
        if (size == 10 || size == 20 || size == 50) {
            local.put("shop_page_size", String.valueOf(size));
        }
    }

    private void showShopDetail(long productId) {
        Platform.runLater(() -> showProductDetail("shop", productId));
    }

    private void showProductDetail(String from, long id) {
        try {
            showProductDetailUi(from, id);
        } catch (Throwable ex) {
            ex.printStackTrace();
            // Fall back to the exception's class name when its message is null or blank.
            String tip = ex.getMessage() != null && !ex.getMessage().isBlank() ? ex.getMessage() : ex.getClass().getSimpleName();
            Ui.info("打开商品详情失败：" + tip);
        }
    }
}
