package com.fenbelix.client;

import com.fasterxml.jackson.databind.JsonNode;
import com.fenbelix.client.fission.FissionPayloads;
import com.fenbelix.client.image.ImageReadGrant;
import com.fenbelix.common.GoofishException;
import com.fenbelix.common.Money;
import com.fenbelix.common.ProductKindDetector;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import javafx.application.Application;
import javafx.application.Platform;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;

/**
 * JavaFX application. Shop sync uses a generation counter: each start and stop increments it, and
 * work holding an older value discards its results.
 */
public class XianyuAssistantApp extends Application {
    /** 商品图读授权：按当前可见店铺判定 */
    private final ImageReadGrant imageReads = new ImageReadGrant(api, this::visibleShops);
    private final LocalSettingsStore local = new LocalSettingsStore();
    private final GoofishClient goofish = new GoofishClient(local);

    private AppShell shell;
    /** 闲鱼白名单拦截中：错误串判定时置位，调用成功时清零 */
    private boolean whitelistBlocked;
    private final ShopProductShelf shopShelf = new ShopProductShelf();
    private final AtomicBoolean shopSyncing = new AtomicBoolean();
    /** 店铺同步代次：每次开始 / 停止时自增，在途工作见旧代次即丢弃结果 */
    private final AtomicInteger shopSyncGen = new AtomicInteger();
    private final Object shopSyncRun = new Object();
    private Thread shopSyncThread;
    private ExecutorService shopSyncPool;
    private Runnable shopPageRepaint;
    /** 同步进度面板 */
    private Forms.WorkProgress shopSyncProgress;
    /** 补拉封面已放弃的商品 id；同步提交后清空 */
    private final Set<Long> coverRecoverGaveUp = ConcurrentHashMap.newKeySet();

    record ProductRow(long id, String title, String price, String kind, String extra,
                      String coverUrl, String stock, String updated, String source,
                      SimpleBooleanProperty chosen) {
        String kindTagClass() { return Labels.shopKindTagClass(kind); }
    }

    private void startShopSync() {
        if (local.get("app_key").isBlank() || local.get("app_secret").isBlank()) {
            Ui.info("请先在设置里填写密钥并测通。");
            return;
        }
        // 代次闸：停止 / 重新开始后旧工作丢弃结果
        int myGen = shopSyncGen.incrementAndGet();
        shopSyncing.set(true);
        shopShelf.beginIncoming(myGen);
        if (shopSyncProgress != null) {
            shopSyncProgress.gate(myGen);
            shopSyncProgress.start(myGen, Labels.shopSyncWorking(!shopShelf.hasPublished(), shopShelf.hasPublished()));
        }
        if (shopPageRepaint != null) shopPageRepaint.run();
        Forms.runIo(() -> {
            Thread me = Thread.currentThread();
            bindShopSyncThread(me);
            boolean committed = false;
            try {
                if (shopSyncGen.get() != myGen || Thread.currentThread().isInterrupted()) return;
                // 店铺列表尚未加载时先拉取，并等 UI 线程应用完
                if (shell == null || shell.shopCount() == 0) {
                    JsonNode shopsData = goofish.listShops();
                    // The worker blocks until the UI thread has applied the shop list, so the
                    // shopCount() and shopItems() reads below see it. countDown sits in finally so
                    // the wait cannot hang when applyShopList throws.
                    CountDownLatch applied = new CountDownLatch(1);
                    Platform.runLater(() -> {
                        try {
                            applyShopList(shopsData);
                            noteGoofishOk();
                        } finally {
                            applied.countDown();
                        }
                    });
                    try {
                        applied.await();
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        throw new GoofishException(0, "同步已中断");
                    }
                    if (shopSyncGen.get() != myGen) return;
                }
                String currentShop = local.get("seller_shop");
                String onlyShop = "";
                // onlyShop is set only when exactly one shop is known. It becomes the owner
                // fallback in tagShopProduct, and stays blank otherwise.
                if (shell != null && shell.shopCount() == 1) {
                    List<AppShell.ShopItem> authorize = shell.shopItems();
                    if (!authorize.isEmpty()) {
                        onlyShop = authorize.get(0).userName() == null ? "" : authorize.get(0).userName();
                    }
                }
                // 逐页拉全量列表，直到返回空页
                List<JsonNode> listed = new ArrayList<>();
                JsonNode firstPage = null;
                int apiPage = 1, pageSize = 100;
                while (shopSyncGen.get() == myGen && !Thread.currentThread().isInterrupted()) {
                    if (shopSyncProgress != null)
                        shopSyncProgress.set(myGen, 0, 0, "正在拉取商品列表第 " + apiPage + " 页，随后逐件核对…");
                    JsonNode data = goofish.listProducts(null, null, null, apiPage, pageSize);
                    if (apiPage == 1) firstPage = data;
                    JsonNode items = data.path("list");
                    // Paging stops at the first missing, non-array or empty list. A stop or
                    // interrupt also ends the loop, and the checks right after it handle that.
                    if (items == null || !items.isArray() || items.isEmpty()) break;
                    items.forEach(listed::add);
                    if (shopSyncGen.get() == myGen && shopSyncProgress != null)
                        shopSyncProgress.set(myGen, 0, 0, "列表已返回 " + listed.size() + " 件，随后逐件核对…");
                    apiPage++;
                }
                if (shopSyncGen.get() != myGen) return;
                // Uses the message syncAbortMessage recognizes, so the error callback closes
                // quietly without a popup.
                if (Thread.currentThread().isInterrupted()) throw new GoofishException(0, "同步已中断");
                // 列表为空且应保留上次结果时不换架
                if (listed.isEmpty() && ShopProductShelf.keepShelfOnEmptyList(shopShelf.hasPublished(), firstPage)) {
                    Platform.runLater(() -> {
                        if (shopSyncGen.get() != myGen) return;
                        shopSyncing.set(false);
                        if (shopSyncProgress != null) shopSyncProgress.hide();
                        if (shopPageRepaint != null) shopPageRepaint.run();
                        Ui.info("列表为空，已保留上次结果");
                    });
                    return;
                }
                int listedCount = listed.size();
                int detailNeed = 0;
                for (JsonNode n : listed)
                    if (shopShelf.needDetailFor(n, onlyShop)) detailNeed++;
                // Only items that need detail are charged the request interval, floored at 50 ms,
                // plus 1500 ms overhead. Example: 10 items at 200 ms give 10 × 200 + 1500 = 3500
                // ms.
                long estimateMs = (long) detailNeed * Math.max(local.intervalMs(), 50) + 1500;
                if (shopSyncProgress != null) shopSyncProgress.startScan(myGen, listedCount, estimateMs, "正在扫描全部商品 ");
                // 逐件核对（并发 8）后补拉无封面商品；只写 incoming，全部完成才 commit 换架
                if (!listed.isEmpty()) {
                    try {
                        scanAllProducts(myGen, listed, onlyShop, listedCount, estimateMs);
                        rescanMissingCovers(myGen, listed, onlyShop);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        throw new GoofishException(0, "同步已中断");
                    }
                }
                if (shopSyncGen.get() != myGen) return;
                List<Long> listOrder = new ArrayList<>();
                for (JsonNode n : listed) {
                    // Ids of zero or below are left out of the list order.
                    long id = n.path("product_id").asLong();
                    if (id > 0) listOrder.add(id);
                }
                // A false return means the shelf refused this generation's commit; committed stays
                // false, so the finally block aborts incoming instead of swapping shelves.
                if (!shopShelf.commitIncoming(myGen, listedCount, listOrder)) return;
                persistShopShelf();
                committed = true;
                // Cover-recovery give-ups are forgotten only after a successful commit, so the
                // next sync tries those items again.
                coverRecoverGaveUp.clear();
                // The count is taken on the worker after commit; the lambda only reads the
                // captured value.
                int shopCount = shopShelf.countInShop(currentShop);
                Platform.runLater(() -> {
                    if (shopSyncGen.get() != myGen) return;
                    shopSyncing.set(false);
                    noteGoofishOk();
                    if (shopSyncProgress != null) shopSyncProgress.hide();
                    if (shopPageRepaint != null) shopPageRepaint.run();
                    if (!onShopPage()) Ui.info("店铺商品已同步完成。本店 " + shopCount + " 件（全部店铺 " + listedCount + " 件）");
                });
            } finally {
                clearShopSyncThread(me);
                // Only the run that still owns the current generation may reset the flag or drop
                // incoming; a newer run started meanwhile keeps its own state.
                if (shopSyncGen.get() == myGen) {
                    shopSyncing.set(false);
                    if (!committed) shopShelf.abortIncoming(myGen);
                }
            }
        }, msg -> {
            // Errors from a stale generation are ignored, so they cannot touch the shelf or UI of
            // a newer run.
            if (shopSyncGen.get() != myGen) return;
            shopShelf.abortIncoming(myGen);
            shopSyncing.set(false);
            if (shopSyncProgress != null) shopSyncProgress.hide();
            if (shopPageRepaint != null) shopPageRepaint.run();
            // Stop and cancel messages end here quietly; they neither change whitelistBlocked nor
            // show a popup.
            if (syncAbortMessage(msg)) return;
            noteGoofishError(msg);
            Ui.info(msg);
        });
    }

    /** 停止同步：作废在途工作，incoming 不提交，收起进度 */
    private void stopShopSync() {
        cancelShopSyncWork();
        if (shopSyncProgress != null) shopSyncProgress.hide();
        if (shopPageRepaint != null) shopPageRepaint.run();
    }

    /** 代次作废 incoming，并中断主同步线程与明细拉取池 */
    private void cancelShopSyncWork() {
        shopSyncGen.incrementAndGet();
        shopSyncing.set(false);
        // This abort takes no generation, so it drops incoming whichever run wrote it.
        shopShelf.abortIncoming();
        interruptShopSync();
    }

    private void bindShopSyncThread(Thread me) { synchronized (shopSyncRun) { shopSyncThread = me; } }
    /**
     * Clears only when the slot still holds this thread, so a finished run never unbinds the
     * thread of a newer run that already rebound it.
     */
    private void clearShopSyncThread(Thread me) { synchronized (shopSyncRun) { if (shopSyncThread == me) shopSyncThread = null; } }
    private void bindShopSyncPool(ExecutorService pool) { synchronized (shopSyncRun) { shopSyncPool = pool; } }
    /**
     * Same identity check as for the thread: a pool from an older scan must not clear the current
     * one.
     */
    private void clearShopSyncPool(ExecutorService pool) { synchronized (shopSyncRun) { if (shopSyncPool == pool) shopSyncPool = null; } }

    private void interruptShopSync() {
        Thread worker; ExecutorService pool;
        // Both references are read under the lock, but interrupt and shutdownNow run outside it so
        // other bind and clear calls are not held up.
        synchronized (shopSyncRun) { worker = shopSyncThread; pool = shopSyncPool; }
        if (worker != null) worker.interrupt();
        if (pool != null) pool.shutdownNow();
    }

    /** 并发逐件核对列表中的商品，结果写入 incoming；首个非中断错误在结束后抛出 */
    private void scanAllProducts(int myGen, List<JsonNode> listed, String onlyShop, int total, long firstEstimateMs)
            throws InterruptedException {
        AtomicInteger done = new AtomicInteger(0);
        AtomicReference<RuntimeException> fail = new AtomicReference<>();
        long startedAt = System.currentTimeMillis();
        // Daemon threads, so a pool left behind cannot keep the JVM alive.
        ExecutorService pool = Executors.newFixedThreadPool(8, r -> {
            Thread t = new Thread(r, "shop-sync-detail");
            t.setDaemon(true);
            return t;
        });
        bindShopSyncPool(pool);
        List<Future<?>> futures = new ArrayList<>();
        try {
            for (JsonNode n : listed) {
                // Stops submitting new tasks once the run is stale or interrupted. Tasks already
                // queued re-check the same condition on start.
                if (shopSyncGen.get() != myGen || Thread.currentThread().isInterrupted()) break;
                try {
                    futures.add(pool.submit(() -> {
                        try {
                            if (shopSyncGen.get() != myGen || Thread.currentThread().isInterrupted()) return;
                            ShopProductShelf.Item tagged = scanOneProduct(n, onlyShop);
                            if (tagged != null && shopSyncGen.get() == myGen) shopShelf.putIncoming(myGen, tagged);
                        } catch (RuntimeException e) {
                            // 只记当前代次的首个非中断错误
                            if (shopSyncGen.get() == myGen && !syncAbort(e)) fail.compareAndSet(null, e);
                        } finally {
                            // Counted in finally, so skipped and failed items also advance
                            // progress and the count reaches total.
                            int d = done.incrementAndGet();
                            long elapsed = Math.max(1, System.currentTimeMillis() - startedAt);
                            // Remaining time is the average so far times the items left. Example:
                            // 4000 ms for 20 of 100 items gives 200 × 80 = 16000 ms.
                            long remain = d <= 0 ? firstEstimateMs : (elapsed / d) * (total - d);
                            if (shopSyncProgress != null && shopSyncGen.get() == myGen)
                                shopSyncProgress.scanProgress(myGen, d, total, remain);
                        }
                    }));
                } catch (RejectedExecutionException ignored) {
                    // The pool was shut down by a stop, so no more tasks are submitted.
                    break;
                }
            }
            for (Future<?> future : futures) {
                // Waits in 200 ms slices so a stop or a new generation is noticed within about 200
                // ms, even while a detail request is still pending.
                while (!future.isDone()) {
                    if (shopSyncGen.get() != myGen || Thread.currentThread().isInterrupted())
                        throw new InterruptedException();
                    try { future.get(200, TimeUnit.MILLISECONDS); }
                    catch (TimeoutException ignored) {}
                    catch (CancellationException ignored) { throw new InterruptedException(); }
                    catch (ExecutionException ignored) {}  // 任务内部已记录失败
                }
            }
        } finally {
            // Runs on every exit path. It cancels unfinished tasks, interrupts the pool threads,
            // waits at most 2 seconds, and restores the interrupt flag if that wait is itself
            // interrupted.
            for (Future<?> future : futures) future.cancel(true);
            pool.shutdownNow();
            clearShopSyncPool(pool);
            try { pool.awaitTermination(2, TimeUnit.SECONDS); } catch (InterruptedException ignored) { Thread.currentThread().interrupt(); }
        }
        // Interruption or a stale generation takes priority over any recorded task failure, so a
        // stopped sync never reports an ordinary error.
        if (Thread.currentThread().isInterrupted() || shopSyncGen.get() != myGen) throw new InterruptedException();
        RuntimeException err = fail.get();
        if (err != null) throw err;
    }

    /** 中断类错误（停止 / 取消）：静默收口，不弹窗 */
    static boolean syncAbort(Throwable e) {
        // Only code 0 with one of the two exact abort messages counts as an abort. Any other
        // code-0 error is reported normally.
        if (e instanceof GoofishException ge && ge.getCode() == 0) return syncAbortMessage(ge.getMessage());
        return false;
    }
    static boolean syncAbortMessage(String msg) {
        return "请求已中断".equals(msg) || "同步已中断".equals(msg);
    }

    /** 单件核对：需要时带详情；详情失败退回列表数据；仍无可用封面且未拉过详情时再带详情试一次 */
    private ShopProductShelf.Item scanOneProduct(JsonNode n, String onlyShop) {
        boolean wantDetail = shopShelf.needDetailFor(n, onlyShop);
        boolean gotDetail = false;
        ShopProductShelf.Item tagged;
        try {
            tagged = tagShopProduct(n, onlyShop, wantDetail);
            gotDetail = wantDetail;
        } catch (RuntimeException e) {
            // 中断与 401 会话失效上抛，其它错误退回不带详情
            if (syncAbort(e) || e instanceof GoofishException ge && ge.getCode() == 401) throw e;
            tagged = tagShopProduct(n, onlyShop, false);
            gotDetail = false;
        }
        // A second attempt with detail is made only when the first result has no usable cover and
        // detail was not already fetched, so each item costs at most two detail requests.
        if (tagged != null && !ShopProductShelf.usableCover(tagged.cover()) && !gotDetail) {
            try {
                ShopProductShelf.Item again = tagShopProduct(n, onlyShop, true);
                if (again != null) tagged = again;
            } catch (RuntimeException e) {
                if (syncAbort(e) || e instanceof GoofishException ge && ge.getCode() == 401) throw e;
            }
        }
        return tagged;
    }

    /** 对 incoming 中无封面的商品逐件带详情补拉一次，结果回写 incoming */
    private void rescanMissingCovers(int myGen, List<JsonNode> listed, String onlyShop) throws InterruptedException {
        List<Long> missing = shopShelf.incomingIdsMissingCover(myGen);
        if (missing.isEmpty()) return;
        if (shopSyncGen.get() != myGen || Thread.currentThread().isInterrupted()) throw new InterruptedException();
        Map<Long, JsonNode> byId = new HashMap<>();
        for (JsonNode n : listed) {
            long id = n.path("product_id").asLong();
            if (id > 0) byId.put(id, n);
        }
        if (shopSyncProgress != null)
            shopSyncProgress.set(myGen, 0, missing.size(), "正在补拉无封面商品…");
        int i = 0;
        for (Long id : missing) {
            if (shopSyncGen.get() != myGen || Thread.currentThread().isInterrupted()) throw new InterruptedException();
            JsonNode n = byId.get(id);
            // Ids without a listing node are skipped without advancing i, so the progress count
            // can end below missing.size().
            if (n == null) continue;
            try {
                ShopProductShelf.Item again = tagShopProduct(n, onlyShop, true);
                if (again != null && shopSyncGen.get() == myGen) shopShelf.putIncoming(myGen, again);
            } catch (RuntimeException e) {
                // A 401 propagates unchanged. An abort or a stale generation becomes
                // InterruptedException, and any other error is skipped so the item keeps its
                // earlier incoming entry.
                if (e instanceof GoofishException ge && ge.getCode() == 401) throw e;
                if (syncAbort(e) || shopSyncGen.get() != myGen) throw new InterruptedException();
            }
            i++;
            if (shopSyncProgress != null && shopSyncGen.get() == myGen)
                shopSyncProgress.set(myGen, i, missing.size(), "正在补拉无封面商品…");
        }
    }

    /** 标注商品所属店铺：详情 → 已知店铺 → 唯一店铺，依次兜底 */
    private ShopProductShelf.Item tagShopProduct(JsonNode n, String onlyShop, boolean allowDetail) {
        List<String> shops = List.of();
        JsonNode ident = n;
        long id = n.path("product_id").asLong();
        // Detail is fetched only for a positive product_id; otherwise the listing node itself is
        // used as the identity source.
        if (allowDetail && id > 0) {
            ident = goofish.getProduct(id);
            shops = FissionPayloads.shopUsers(ident);
        }
        if (shops.isEmpty() && id > 0) shops = shopShelf.knownShops(id);
        if (shops.isEmpty() && !onlyShop.isBlank()) shops = List.of(onlyShop);
        // The cover URL that failed before is passed on to be skipped, unless it is on our own
        // image host.
        String skip = id > 0 ? shopShelf.failedCoverUrl(id) : "";
        if (imageReads.isOurHost(skip)) skip = "";
        return ShopProductShelf.fromGoofish(n, ident, shops, skip);
    }

    private boolean onShopPage() {
        return shell != null && "shop".equals(shell.currentNav());
    }

    private void noteGoofishOk() {
        whitelistBlocked = false;
        if (shopPageRepaint != null) shopPageRepaint.run();
    }

    private void noteGoofishError(String msg) {
        // Any error message that is not the whitelist one clears the flag.
        whitelistBlocked = ShopListGate.whitelistMessage(msg);
        if (shopPageRepaint != null) shopPageRepaint.run();
    }

    private static <S> void syncBoostColumn(TableView<S> table, TableColumn<S, Void> pickCol, boolean show) {
        boolean has = table.getColumns().contains(pickCol);
        // The column is always inserted first; show and hide are idempotent.
        if (show && !has) table.getColumns().add(0, pickCol);
        else if (!show && has) table.getColumns().remove(pickCol);
    }

    private String shopStatusLine(String shop, boolean viewingUnassigned, int unknown) {
        int inShop = shopShelf.countInShop(shop);
        int all = shopShelf.lastListTotal();
        // Falls back to the published count when no list total has been recorded.
        if (all <= 0) all = shopShelf.publishedCount();
        String time = syncWhen(shopShelf.syncedAt());
        String when = time.isBlank() ? "" : " · 上次同步 " + time;
        if (viewingUnassigned) return "未识别店铺 " + unknown + " 件（账号全部 " + all + " 件）" + when;
        return "本店 " + inShop + " 件（账号全部 " + all + " 件）" + when;
    }

    private static void paintShopStatusMeta(HBox statusMeta, Label statusLine, String text,
                                            int unknown, boolean viewingUnknown, Runnable toggleUnassigned) {
        statusMeta.getChildren().clear();
        statusLine.setText(text == null ? "" : text);
        statusMeta.getChildren().add(statusLine);
        if (toggleUnassigned == null) return;
        if (viewingUnknown) {
            statusMeta.getChildren().add(Ui.link("返回本店", toggleUnassigned));
            return;
        }
        if (unknown > 0) {
            Label extra = new Label(" · 另有 " + unknown + " 件未识别店铺");
            extra.getStyleClass().add("muted");
            statusMeta.getChildren().add(extra);
            statusMeta.getChildren().add(Ui.link("看看", toggleUnassigned));
        }
    }

    /**
     * Instant.parse accepts only an ISO-8601 instant. Blank input or any parse failure shows "—".
     */
    private static String catalogWhen(String iso) {
        if (iso == null || iso.isBlank()) return "—";
        try {
            return syncWhen(Instant.parse(iso).toEpochMilli());
        } catch (Exception e) {
            return "—";
        }
    }

    /**
     * Always uses Asia/Shanghai whatever the system zone. Same day gives "今天 HH:mm", same year
     * "M月d日 HH:mm", otherwise the full date. Zero or negative gives "".
     */
    private static String syncWhen(long syncedAt) {
        if (syncedAt <= 0) return "";
        var zone = ZoneId.of("Asia/Shanghai");
        var t = Instant.ofEpochMilli(syncedAt).atZone(zone);
        var now = ZonedDateTime.now(zone);
        if (t.toLocalDate().equals(now.toLocalDate()))
            return "今天 " + t.format(DateTimeFormatter.ofPattern("HH:mm"));
        if (t.getYear() == now.getYear())
            return t.format(DateTimeFormatter.ofPattern("M月d日 HH:mm"));
        return t.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"));
    }

    private static void keepButtonText(Button button) {
        // Keeps the button from shrinking below its preferred width, so its text is not cut off.
        button.setMinWidth(Region.USE_PREF_SIZE);
    }

    private ProductRow toProductRow(ShopProductShelf.Item item) {
        return toProductRow(item, new SimpleBooleanProperty(false));
    }

    /** 店铺条目转表格行；库存为负或无更新时间时显示「—」 */
    private ProductRow toProductRow(ShopProductShelf.Item item, SimpleBooleanProperty chosen) {
        // Source is always empty here; a null chosen property gets a fresh unchecked one.
        return new ProductRow(item.id(), item.title(),
                Money.fenToDisplay(item.priceFen()),
                ShopProductShelf.listStatusLabel(item),
                ProductKindDetector.label(item.kind()),
                item.cover(),
                item.stock() < 0 ? "—" : String.valueOf(item.stock()),
                item.updatedAtMillis() <= 0 ? "—" : syncWhen(item.updatedAtMillis()),
                "",
                chosen == null ? new SimpleBooleanProperty(false) : chosen);
    }
}
