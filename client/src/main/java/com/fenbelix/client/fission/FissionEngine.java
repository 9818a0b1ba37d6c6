/*
 * Copies a mother product into a new Goofish draft. The mother's images are shuffled, reprocessed
 * and uploaded in parallel, a draft is built from them, and the result is committed to the server
 * API. If a step fails, a rollback is posted with the upload keys gathered so far. If the draft
 * already exists, the commit is retried once, and on a second failure a rollback without keys is
 * posted. Downloaded originals are cached per URL in a concurrent map that lasts across calls.
 */
package com.fenbelix.client.fission;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fenbelix.client.ApiClient;
import com.fenbelix.client.GoofishClient;
import com.fenbelix.client.image.CdnImages;
import com.fenbelix.client.image.ImageFissionProcessor;
import com.fenbelix.common.UserFacingErrors;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Consumer;

/**
 * Holds one image processor and one originals cache, shared by every runOne call on this instance.
 */
public final class FissionEngine {
    private final ApiClient api;
    private final GoofishClient goofish;

    /**
     * On a failure before the draft exists, xianProductId is null; md5s is a comma-joined list in
     * upload order, or empty on skip and failure.
     */
    public record CopyResult(boolean ok, String message, String xianProductId, String md5s) {}
    private final ImageFissionProcessor processor = new ImageFissionProcessor();
    /**
     * Keyed by source URL, so copying the same mother again reuses each downloaded image instead
     * of fetching it anew.
     */
    private final ConcurrentHashMap<String, byte[]> originals = new ConcurrentHashMap<>();

    public FissionEngine(ApiClient api, GoofishClient goofish) { this.api = api; this.goofish = goofish; }

    public CopyResult runOne(JsonNode reservedItem, JsonNode mother, String shopUser, String goodsKind, ImageFissionProcessor.ProcessOptions options, Consumer<String> progress) {
        long itemId = reservedItem.path("itemId").asLong();
        int province = reservedItem.path("province").asInt();
        int city = reservedItem.path("city").asInt();
        int district = reservedItem.path("district").asInt();
        // Only used to choose the success message for material goods.
        boolean reuse = reservedItem.path("reuseDelivery").asBoolean(false);
        // Synchronized because worker threads in processAndUpload append keys while uploads
        // finish.
        List<String> uploadedKeys = Collections.synchronizedList(new ArrayList<>());
        // Stays empty until the created product ID is confirmed; the catch block checks it to
        // choose between a commit retry and a rollback.
        String createdXianId = "";
        // Copies kept outside the try so the catch block can resend exactly what was uploaded.
        List<String> committedUrls = new ArrayList<>();
        List<String> committedMd5s = new ArrayList<>();
        try {
            String existing = reservedItem.path("xianProductId").asText("");
            // An item that already carries a product ID returns ok without uploading anything, so
            // a resubmitted item does not create a second draft.
            if (!existing.isBlank()) {
                return new CopyResult(true, "\u8be5\u6761\u5df2\u521b\u5efa\uff0c\u8df3\u8fc7\u91cd\u590d\u63d0\u4ea4\u3002", reservedItem.path("xianProductId").asText(), "");
            }
            List<String> sourceUrls = FissionPayloads.imageUrls(mother);
            if (sourceUrls.isEmpty()) throw new IllegalStateException("\u6bcd\u5546\u54c1\u6ca1\u6709\u56fe\u7247");
            List<String> urls = new ArrayList<>();
            List<String> md5s = new ArrayList<>();
            List<String> whiteImages = new ArrayList<>();
            List<String> shuffled = new ArrayList<>(sourceUrls);
            // Shuffling gives the new draft an image order different from the mother's.
            Collections.shuffle(shuffled, ThreadLocalRandom.current());
            processAndUpload(shuffled, options, progress, uploadedKeys, urls, md5s);
            committedUrls.addAll(urls);
            committedMd5s.addAll(md5s);
            // Progress stages run PROCESS_IMAGE i/n, UPLOAD i/n, then CREATE.
            progress.accept("CREATE");
            ObjectNode draft = FissionPayloads.createDraft(mother, shopUser, province, city, district, urls, whiteImages, goodsKind);
            JsonNode created = goofish.createProduct(draft);
            // product_id is preferred and id is the fallback; if both are blank, the exception
            // goes to the rollback path with the keys.
            String xianId = created.path("product_id").asText("");
            if (xianId.isBlank()) xianId = created.path("id").asText("");
            if (xianId.isBlank()) throw new IllegalStateException("\u95f2\u7ba1\u5bb6\u672a\u8fd4\u56de\u5546\u54c1 ID");
            // Set only after the ID is known, so a failing postCommit on the next line lands in
            // the catch block with the draft recorded.
            createdXianId = xianId;
            postCommit(itemId, xianId, shopUser, uploadedKeys, md5s, urls); // 向服务端提交本次裂变结果
            return new CopyResult(true, successMessage(goodsKind, reuse), xianId, String.join(",", md5s));
        } catch (Exception e) {
            if (!createdXianId.isBlank()) {
                try {
                    postCommit(itemId, createdXianId, shopUser, uploadedKeys, committedMd5s, committedUrls);
                    return new CopyResult(true, successMessage(goodsKind, reuse), createdXianId, String.join(",", committedMd5s));
                } catch (Exception commitRetry) {
                    // This rollback carries no keys, unlike the one below, since the draft was
                    // already created with those image URLs.
                    try {
                        ObjectNode rb = api.obj(); rb.put("itemId", itemId);
                        rb.put("error", UserFacingErrors.fissionFailure("\u8349\u7a3f\u53ef\u80fd\u5df2\u5728\u95f2\u7ba1\u5bb6\uff0c\u8bf7\u5230\u8349\u7a3f\u7bb1\u6838\u5bf9\u3002" + (commitRetry.getMessage() == null ? "" : commitRetry.getMessage())));
                        api.post("/api/v1/fission/rollback", rb);
                    } catch (Exception ignored) {}
                    // Reports failure but keeps the created ID so the caller can locate the draft.
                    return new CopyResult(false, UserFacingErrors.fissionFailure("\u8349\u7a3f\u53ef\u80fd\u5df2\u5728\u95f2\u7ba1\u5bb6\uff0c\u8bf7\u5230\u8349\u7a3f\u7bb1\u6838\u5bf9\u3002" + (e.getMessage() == null ? "" : e.getMessage())), createdXianId, "");
                }
            }
            // No draft exists: every key uploaded so far is sent, including keys of images that
            // finished before another image failed.
            try {
                ObjectNode rb = api.obj(); rb.put("itemId", itemId); rb.put("error", UserFacingErrors.fissionFailure(e.getMessage()));
                ArrayNode keys = rb.putArray("keys"); uploadedKeys.forEach(keys::add);
                api.post("/api/v1/fission/rollback", rb);
            } catch (Exception ignored) {}
            return new CopyResult(false, UserFacingErrors.fissionFailure(e.getMessage()), null, "");
        }
    }

    /**
     * Throws if the server call fails, which runOne turns into the retry or the rollback.
     * shopUsername is sent only when it is non-blank.
     */
    private void postCommit(long itemId, String xianId, String shopUser, List<String> uploadedKeys, List<String> md5s, List<String> urls) throws Exception {
        ObjectNode commit = api.obj(); commit.put("itemId", itemId); commit.put("xianProductId", xianId);
        if (shopUser != null && !shopUser.isBlank()) commit.put("shopUsername", shopUser);
        ArrayNode keys = commit.putArray("keys"); uploadedKeys.forEach(keys::add);
        ArrayNode md5Arr = commit.putArray("md5s"); md5s.forEach(md5Arr::add);
        ArrayNode urlArr = commit.putArray("urls"); urls.forEach(urlArr::add);
        api.post("/api/v1/fission/commit", commit);
    }

    /**
     * Uses equals on the literal, so a null goodsKind falls through to the default message;
     * material goods pick their text by reuseDelivery.
     */
    static String successMessage(String goodsKind, boolean reuseDelivery) {
        if ("other_virtual".equals(goodsKind)) return "\u5546\u54c1\u5df2\u5199\u5165\u8349\u7a3f\u3002\u6807\u9898\u3001\u56fe\u7247\u5df2\u5904\u7406\u3002\u53d1\u8d27\u3001\u8d26\u53f7\u6216\u8be5\u7c7b\u76ee\u7684\u5176\u5b83\u8bbe\u7f6e\u8bf7\u5230\u95f2\u7ba1\u5bb6\u81ea\u884c\u8865\u5168\u3002";
        if ("material".equals(goodsKind)) return reuseDelivery ? "\u5546\u54c1\u8349\u7a3f\u5df2\u521b\u5efa\uff0c\u4f46\u672a\u80fd\u6cbf\u7528\u539f\u53d1\u8d27\u8bbe\u7f6e\u3002\u8bf7\u5230\u95f2\u7ba1\u5bb6\u300c\u5361\u5bc6\u4ed3\u5e93\u300d\u4e3a\u65b0\u94fe\u63a5\u7ed1\u5b9a\u7f51\u76d8\u3002" : "\u865a\u62df\u8d44\u6599\u5df2\u5199\u5165\u8349\u7a3f\u3002\u8bf7\u5230\u95f2\u7ba1\u5bb6\u300c\u5361\u5bc6\u4ed3\u5e93\u300d\u4e3a\u65b0\u94fe\u63a5\u7ed1\u5b9a\u81ea\u52a8\u53d1\u8d27\uff08\u7f51\u76d8\u94fe\u63a5\uff09\u3002";
        return "\u5df2\u5199\u5165\u95f2\u7ba1\u5bb6\u8349\u7a3f\uff08\u672a\u4e0a\u67b6\uff09\u3002";
    }

    private void processAndUpload(List<String> sourceUrls, ImageFissionProcessor.ProcessOptions options, Consumer<String> progress,
                                  List<String> uploadedKeys, List<String> urls, List<String> md5s) throws Exception {
        int n = sourceUrls.size();
        // Each task writes only its own index, so results stay in shuffled order whatever order
        // the uploads finish in.
        String[] outUrls = new String[n]; String[] outMd5 = new String[n]; String[] outKeys = new String[n];
        // Caps the work at three threads, so for example five images run three at a time. n is at
        // least 1 because runOne rejects an empty image list.
        int pool = Math.min(3, n);
        ExecutorService exec = Executors.newFixedThreadPool(pool);
        try {
            List<Future<?>> futures = new ArrayList<>();
            for (int i = 0; i < n; i++) {
                final int idx = i;
                futures.add(exec.submit(() -> {
                    // Called from worker threads, so the progress consumer may receive calls
                    // concurrently.
                    progress.accept("PROCESS_IMAGE " + (idx + 1) + "/" + n);
                    ImageFissionProcessor.ProcessResult processed = processDownloaded(sourceUrls.get(idx), options);
                    progress.accept("UPLOAD " + (idx + 1) + "/" + n);
                    JsonNode stored = api.uploadFissionImage(processed.jpeg(), "fission-" + idx + ".jpg");
                    String key = stored.path("key").asText("");
                    outKeys[idx] = key; outUrls[idx] = stored.path("url").asText(); outMd5[idx] = processed.md5();
                    if (!key.isBlank()) uploadedKeys.add(key);   // 先记下，失败回滚才清得掉已上传的文件
                    return null;
                }));
            }
            // Waits in submission order; the first failure is rethrown, runtime exceptions as they
            // are and checked causes wrapped with the same message.
            for (Future<?> f : futures) {
                try { f.get(); } catch (ExecutionException e) {
                    Throwable c = e.getCause() == null ? e : e.getCause();
                    if (c instanceof RuntimeException re) throw re;
                    throw new IllegalStateException(c.getMessage(), c);
                }
            }
        } finally { exec.shutdownNow(); }
        // Appends to runOne's fresh lists in index order, skipping slots that were never filled.
        for (int i = 0; i < n; i++) { if (outUrls[i] != null) urls.add(outUrls[i]); if (outMd5[i] != null) md5s.add(outMd5[i]); }
    }

    private ImageFissionProcessor.ProcessResult processDownloaded(String url, ImageFissionProcessor.ProcessOptions options) { return processor.process(originalOf(url), options); }

    /**
     * Two threads may fetch the same URL at once; putIfAbsent keeps the first result, and both
     * callers return the stored bytes.
     */
    private byte[] originalOf(String url) {
        byte[] cached = originals.get(url);
        if (cached != null) return cached;
        byte[] raw = CdnImages.fetch(url);
        originals.putIfAbsent(url, raw);
        return originals.get(url);
    }
}
