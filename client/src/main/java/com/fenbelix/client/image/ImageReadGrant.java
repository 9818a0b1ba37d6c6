/*
 * Turns image URLs into signed read URLs with a limited lifetime. A blocking resolve checks the
 * URL against storage bases that are loaded lazily, then either returns a cached decision or joins
 * a request already in flight. New URLs wait in a shared pending list. A single scheduler drains
 * that list in batches of up to 40, either at once when the batch is full or after a 25 ms delay.
 * Each batch goes to the fetcher together with the visible shop names. Each reply settles the
 * waiting futures, and granted or denied answers are cached for a lifetime derived from the reply.
 */
package com.fenbelix.client.image;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fenbelix.client.ApiClient;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;

/**
 * Resolve a storage image URL into a short-lived signed read URL through the
 * seller-scoped bridge. URLs outside the storage bases never enter the network path.
 */
public final class ImageReadGrant {
    public enum Kind {
        /** A normal image URL outside the seller's storage. */
        NOT_OURS,
        /** A signed URL is available. */
        GRANTED,
        /** Read access was withheld. */
        DENIED,
        /** The grant request was not completed. */
        UNAVAILABLE
    }

    /**
     * In every Result built here, readUrl is empty unless kind is GRANTED.
     */
    public record Result(Kind kind, String readUrl) {}

    /** One item returned by the bridge. {@code expiresIn} is seconds. */
    public record Issued(String url, boolean ours, String readUrl, int expiresIn) {}

    /** Injectable network seam. */
    @FunctionalInterface
    interface Fetcher {
        /**
         * A URL with no matching item in the returned list resolves as UNAVAILABLE and is not
         * cached.
         */
        List<Issued> fetch(List<String> urls) throws Exception;
    }

    /**
     * Maximum URLs per fetch; once this many are pending, resolve flushes immediately instead of
     * waiting for the delayed flush.
     */
    private static final int BATCH = 40;

    /**
     * Keyed by ImageHosts.cacheKey, so URLs that map to the same key share one decision and one
     * in-flight future.
     */
    private final ConcurrentHashMap<String, Cached> cache = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, CompletableFuture<Result>> inflight = new ConcurrentHashMap<>();
    /**
     * Holds raw URLs in arrival order, guarded by synchronizing on the list itself.
     */
    private final List<String> pending = new ArrayList<>();
    /**
     * Keeps at most one delayed flush scheduled at a time.
     */
    private final AtomicBoolean flushQueued = new AtomicBoolean(false);
    private final Object basesLock = new Object();

    private final Fetcher fetcher;
    private final Supplier<List<String>> basesLoader;
    private final ScheduledExecutorService scheduler;

    private volatile List<String> bases = List.of();
    private volatile boolean basesLoaded;
    /**
     * Epoch millis before which a failed bases load is not attempted again.
     */
    private volatile long basesRetryAt;

    public ImageReadGrant(ApiClient api) {
        // With no shop supplier, grant requests carry an empty shops array.
        this(api, List::of);
    }

    public ImageReadGrant(ApiClient api, Supplier<List<String>> shops) {
        this(urls -> request(api, urls, shops), () -> loadBases(api),
                Executors.newSingleThreadScheduledExecutor(r -> {
                    Thread t = new Thread(r, "image-read-grant");
                    // Daemon thread, so the scheduler does not keep the JVM alive.
                    t.setDaemon(true);
                    return t;
                }));
    }

    /**
     * The bases loader here yields an empty list, so bases stay empty until useBases supplies
     * them.
     */
    ImageReadGrant(Fetcher fetcher, ScheduledExecutorService scheduler) {
        this(fetcher, List::of, scheduler);
    }

    private ImageReadGrant(Fetcher fetcher,
                           Supplier<List<String>> basesLoader,
                           ScheduledExecutorService scheduler) {
        this.fetcher = fetcher;
        this.basesLoader = basesLoader;
        this.scheduler = scheduler;
    }

    /** Forget decisions while preserving the local upload bases. */
    public void forgetDecisions() {
        // Pending and in-flight URLs are untouched; their answers are still cached when they
        // arrive.
        cache.clear();
    }

    /** Forget bases and decisions. */
    public void clear() {
        bases = List.of();
        basesLoaded = false;
        basesRetryAt = 0;
        cache.clear();
        // complete removes each queued URL's future from inflight, so its waiter gets UNAVAILABLE
        // at once; URLs already taken into a running batch complete later as usual.
        synchronized (pending) {
            for (String url : pending) {
                complete(url, new Result(Kind.UNAVAILABLE, ""), false, 0);
            }
            pending.clear();
        }
    }

    /**
     * Setting basesLoaded stops ensureBases from replacing these bases with the loader's list.
     */
    void useBases(List<String> next) {
        bases = next == null ? List.of() : List.copyOf(next);
        basesLoaded = true;
    }

    /** Whether the URL belongs to one of the known storage bases. */
    public boolean isOurHost(String url) {
        ensureBases();
        return ImageHosts.belongs(url, bases);
    }

    /** Blocking entry point. */
    public Result resolve(String url) {
        ensureBases();
        if (!ImageHosts.belongs(url, bases)) return new Result(Kind.NOT_OURS, "");

        String key = ImageHosts.cacheKey(url);
        Cached hit = cache.get(key);
        // Expired entries stay in the map until a later completion overwrites them.
        if (hit != null && hit.until > System.currentTimeMillis()) return hit.result;

        CompletableFuture<Result> created = new CompletableFuture<>();
        // putIfAbsent makes exactly one caller the owner that queues the URL; concurrent callers
        // for the same key block on that same future.
        CompletableFuture<Result> existing = inflight.putIfAbsent(key, created);
        if (existing != null) return await(existing);

        synchronized (pending) {
            pending.add(url);
            if (pending.size() >= BATCH) scheduler.execute(this::flush);
            else scheduleFlush();
        }
        return await(created);
    }

    private void ensureBases() {
        // Cheap volatile checks outside the lock, rechecked inside, so only one thread calls the
        // loader at a time.
        if (basesLoaded || System.currentTimeMillis() < basesRetryAt) return;
        synchronized (basesLock) {
            if (basesLoaded) return;
            if (System.currentTimeMillis() < basesRetryAt) return;
            try {
                List<String> next = basesLoader.get();
                bases = next == null ? List.of() : List.copyOf(next);
                basesLoaded = true;
            } catch (RuntimeException e) {
                // Retry loading the bases after 30 seconds.
                basesRetryAt = System.currentTimeMillis() + 30_000L;
            }
        }
    }

    private Result await(CompletableFuture<Result> fut) {
        try {
            // On timeout the future stays registered, so later callers join it and the eventual
            // flush still completes and caches it.
            return fut.get(25, TimeUnit.SECONDS);
        } catch (Exception e) {
            return new Result(Kind.UNAVAILABLE, "");
        }
    }

    private void scheduleFlush() {
        if (flushQueued.compareAndSet(false, true)) {
            scheduler.schedule(this::flush, 25, TimeUnit.MILLISECONDS);
        }
    }

    private void flush() {
        // Reset before draining, so URLs queued during the fetch schedule another flush.
        flushQueued.set(false);
        List<String> batch;
        synchronized (pending) {
            if (pending.isEmpty()) return;
            int n = Math.min(BATCH, pending.size());
            batch = new ArrayList<>(pending.subList(0, n));
            // Clearing the sublist removes the taken URLs from pending. For example, with 95
            // pending, 40 are taken and a delayed flush is scheduled for the remaining 55.
            pending.subList(0, n).clear();
            if (!pending.isEmpty()) scheduleFlush();
        }

        try {
            // Runs outside the lock, so resolve can keep queuing during the network call.
            List<Issued> issued = fetcher.fetch(batch);
            for (String url : batch) {
                Issued found = find(issued, url);
                if (found == null) {
                    complete(url, new Result(Kind.UNAVAILABLE, ""), false, 0);
                } else if (!found.ours()) {
                    complete(url, new Result(Kind.NOT_OURS, ""), false, 0);
                } else if (found.readUrl() != null && !found.readUrl().isBlank()) {
                    complete(url, new Result(Kind.GRANTED, found.readUrl()),
                            true, found.expiresIn());
                } else {
                    complete(url, new Result(Kind.DENIED, ""), true, 0);
                }
            }
        } catch (Exception e) {
            // A failed fetch fails the whole batch without caching anything, so the next resolve
            // asks again.
            for (String url : batch) {
                complete(url, new Result(Kind.UNAVAILABLE, ""), false, 0);
            }
        }
    }

    /**
     * Matches on the exact URL string, not the cache key, and the first match wins.
     */
    private static Issued find(List<Issued> issued, String url) {
        if (issued == null) return null;
        for (Issued item : issued) {
            if (item != null && url.equals(item.url())) return item;
        }
        return null;
    }

    /**
     * Cache lifetime: DENIED lasts 60 s, a grant with no expiry lasts 10 minutes, and other grants
     * expire 45 s before the signed URL, with a floor of 30 s. For example, expiresIn 300 gives
     * 255000 ms, while expiresIn 60 gives 15000 ms, which is raised to 30000.
     */
    private void complete(String url, Result result, boolean remember, int expiresIn) {
        String key = ImageHosts.cacheKey(url);
        if (remember) {
            long ttl;
            if (result.kind() == Kind.DENIED) {
                ttl = 60_000L;
            } else if (expiresIn <= 0) {
                ttl = 600_000L;
            } else {
                ttl = Math.max(30_000L, expiresIn * 1000L - 45_000L);
            }
            cache.put(key, new Cached(result, System.currentTimeMillis() + ttl));
        }
        // Removing the future before completing it lets a later resolve for the same key start a
        // fresh request.
        CompletableFuture<Result> fut = inflight.remove(key);
        if (fut != null) fut.complete(result);
    }

    private static List<String> loadBases(ApiClient api) {
        JsonNode data = api.get("/api/v1/storage/status");
        List<String> out = new ArrayList<>();
        // A missing or non-array publicBases yields an empty list; only non-blank text entries are
        // kept.
        JsonNode arr = data == null ? null : data.get("publicBases");
        if (arr != null && arr.isArray()) {
            for (JsonNode n : arr) {
                if (n != null && n.isTextual() && !n.asText("").isBlank()) {
                    out.add(n.asText(""));
                }
            }
        }
        return out;
    }

    private static List<Issued> request(ApiClient api, List<String> urls,
                                        Supplier<List<String>> shops) {
        ObjectNode body = api.obj();
        // Request body has the form {"urls": [...], "shops": [...]}.
        ArrayNode arr = body.putArray("urls");
        for (String url : urls) arr.add(url);
        ArrayNode shopArr = body.putArray("shops");
        List<String> visible = List.of();
        try {
            if (shops != null) {
                List<String> loaded = shops.get();
                if (loaded != null) visible = loaded;
            }
        } catch (RuntimeException ignored) {
            // Send no shops when loading them fails.
            visible = List.of();
        }
        for (String shop : visible) {
            // Null and blank shop names are dropped, and the rest are sent trimmed.
            if (shop != null && !shop.isBlank()) shopArr.add(shop.trim());
        }
        JsonNode data = api.post("/api/v1/storage/read-grants", body);
        List<Issued> out = new ArrayList<>();
        JsonNode grants = data == null ? null : data.get("grants");
        if (grants != null && grants.isArray()) {
            for (JsonNode n : grants) {
                // Missing fields default to url "", ours false, readUrl "" and expiresIn 0, so a
                // grant without expiresIn is cached for 10 minutes.
                out.add(new Issued(n.path("url").asText(""),
                        n.path("ours").asBoolean(false),
                        n.path("readUrl").asText(""),
                        n.path("expiresIn").asInt(0)));
            }
        }
        return out;
    }

    /**
     * until is an epoch-millisecond deadline compared against the current time in resolve.
     */
    private record Cached(Result result, long until) {}
}
