/*
 * Downloads product images from one or more candidate URLs and turns them into JavaFX images.
 * fetch returns the raw bytes of the first candidate that decodes. display, and loadInto through
 * it, sniff for HTML, decode with subsampling, scale bilinearly, and keep the result in a soft
 * cache keyed by url and box size. loadInto runs this on a four-thread daemon pool and delivers
 * the image on the FX thread. Each download first passes through an optional read grant that can
 * rewrite or refuse the URL. Across candidates only the latest failure is kept, and it is thrown
 * when none succeeds.
 */
package com.fenbelix.client.image;

import com.fenbelix.client.fission.FissionPayloads;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.lang.ref.SoftReference;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import javafx.application.Platform;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.image.PixelFormat;
import javafx.scene.image.WritableImage;

import javax.imageio.ImageIO;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

/**
 * 商品图片：按候选地址逐个下载原图字节，并在后台加载显示。
 * 内置显示缓存（软引用）：滚动时不重复 GET + 解码；{@link #fetch} 不经缓存。
 */
public final class CdnImages {
    /**
     * Browser-like User-Agent sent with every request, together with the fixed Referer set in
     * download.
     */
    private static final String UA = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36";
    /**
     * Shared client with a 15 s connect timeout; download adds its own 30 s per-request timeout on
     * top.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(15))
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();

    /** 后台线程（下载 + 解码 + 缩放），最多 4 个，守护线程。 */
    private static final ExecutorService POOL = Executors.newFixedThreadPool(4, r -> {
        Thread t = new Thread(r, "cdn-image");
        // Daemon threads keep queued image loads from holding the JVM open at exit.
        t.setDaemon(true);
        return t;
    });

    /**
     * 显示缓存：key = url + "@" + 显示边长。
     * SoftReference —— 内存紧张时可被回收，回收后重新下载即可。
     */
    private static final ConcurrentHashMap<String, SoftReference<Image>> DISPLAY = new ConcurrentHashMap<>();

    static {
        // 注册 classpath 上的全部 ImageIO 插件。
        ImageIO.scanForPlugins();
    }

    /** 私有构造 —— 静态工具类。 */
    private CdnImages() {}

    /**
     * 按候选地址逐个下载，返回第一个可解码为真实图片的字节。
     *
     * @param urlOrCandidates 图片地址（可含多个候选）
     * @return 原图字节
     */
    public static byte[] fetch(String urlOrCandidates) {
        // Holds only the most recent failure; earlier candidates' errors are overwritten.
        Exception last = null;
        for (String url : FissionPayloads.imageUrlCandidates(urlOrCandidates)) {
            try {
                byte[] body = download(url);
                // HTML is checked before decoding so an error page gets its own message rather
                // than a generic decode failure.
                if (isHtml(body)) {
                    last = new IllegalStateException("下载到的不是图片（可能被防盗链拦截）");
                    continue;
                }
                // The decoded image is thrown away; decoding here only validates, and the caller
                // receives the original bytes.
                if (decode(body) != null) {
                    return body;
                }
                // ImageIO 解不出来
                last = new IllegalStateException("无法解码图片");
            } catch (Exception e) {
                last = e;
            }
        }
        // Runtime exceptions propagate unchanged; a checked one would be wrapped below.
        if (last instanceof RuntimeException re) {
            throw re;
        }
        // last is null only when the candidate list was empty.
        throw new IllegalStateException(last == null ? "无法读取图片" : last.getMessage(), last);
    }

    /**
     * 用 ImageIO 解码（已注册的全部读取器）；返回 null 表示 ImageIO 解不出来。
     */
    static BufferedImage decode(byte[] body) {
        if (body == null || body.length == 0) {
            return null;
        }
        try {
            // ImageIO.read returns null when no reader recognises the bytes, so null covers both
            // that case and a thrown error.
            return ImageIO.read(new ByteArrayInputStream(body));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 按目标尺寸降采样解码，供显示路径用：
     * 先读出真实宽高，长边超过 max(target × 4, 512) 时按 2 的幂 setSourceSubsampling，
     * 让 ImageIO 只解出所需的分辨率；任何失败都退回 {@link #decode}。
     */
    static BufferedImage decodeScaled(byte[] body, int target) {
        if (body == null || body.length == 0) {
            return null;
        }
        try (ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(body))) {
            // createImageInputStream returns null when no stream provider fits; fall back to the
            // plain decoder.
            if (in == null) {
                return decode(body);
            }
            Iterator<ImageReader> it = ImageIO.getImageReaders(in);
            if (!it.hasNext()) {
                return decode(body);
            }
            // Only the first matching reader is tried; its failure is handled by the outer catch.
            ImageReader reader = it.next();
            try {
                reader.setInput(in, true, true); // 只向前读，忽略元数据
                int w = reader.getWidth(0);
                int h = reader.getHeight(0);
                ImageReadParam param = reader.getDefaultReadParam();
                if (target > 0 && w > 0 && h > 0) {
                    // Example: target 100 gives limit 512; for a 4000×3000 image step doubles
                    // 1→2→4→8 (4000/8 = 500 ≤ 512), so about 500×375 pixels are decoded.
                    int limit = Math.max(target * 4, 512); // 给缩放留点余量
                    int step = 1;
                    while (Math.max(w, h) / step > limit) {
                        step *= 2;
                    }
                    if (step > 1) {
                        param.setSourceSubsampling(step, step, 0, 0);
                    }
                }
                return reader.read(0, param);
            } finally {
                // The reader is disposed even when getWidth or read throws.
                reader.dispose();
            }
        } catch (Exception e) {
            // Any exception, including unsupported size queries, retries with a full decode of the
            // same bytes.
            return decode(body); // 降采样失败 → 退回无采样解码
        }
    }

    /**
     * 下载并显示图片（缓存版）：后台下载 + 解码并转为 FX Image；回到 JavaFX 线程贴到 view。
     * 失败回调 onFail。
     *
     * @param view  目标 ImageView
     * @param url   图片地址（可含多个候选）
     * @param box   显示边长：把图等比缩进该边长的方框内（至少 32）
     * @param onFail 失败回调；可 null
     * @param onOk   加载成功回调；可 null
     */
    public static void loadInto(ImageView view, String url, int box,
                                Runnable onFail, Runnable onOk) {
        // A null predicate means the result is always wanted.
        loadInto(view, url, box, onFail, onOk, null);
    }

    /**
     * 与 {@link #loadInto(ImageView, String, int, Runnable, Runnable)} 相同，额外接受
     * 「是否仍需要本结果」断言：后台异步返回时先校验，已不需要则直接丢弃（不贴图、
     * 不回调 onOk / onFail）。
     *
     * @param stillWanted 返回 false 表示结果过期；null 视为一直有效
     */
    public static void loadInto(ImageView view, String url, int box,
                                Runnable onFail, Runnable onOk,
                                BooleanSupplier stillWanted) {
        // The caller returns at once; download and decode run on the pool, while setImage and
        // callbacks run on the FX thread.
        POOL.execute(() -> {
            try {
                Image img = display(url, box);
                runFx(() -> {
                    // Staleness is checked only at delivery, so a stale request still downloads
                    // and still fills the cache.
                    if (stale(stillWanted)) {
                        return;
                    }
                    view.setImage(img);
                    if (onOk != null) {
                        onOk.run();
                    }
                });
            } catch (Exception e) {
                // Covers every failure from display, including a DENIED grant and exhausted
                // candidates.
                runFx(() -> {
                    if (stale(stillWanted)) {
                        return;
                    }
                    if (onFail != null) {
                        onFail.run();
                    }
                });
            }
        });
    }

    /** 断言存在且已失效 → true（丢弃结果）；断言为 null 永远有效。 */
    private static boolean stale(BooleanSupplier stillWanted) {
        // The predicate is evaluated on the FX thread, once per delivery.
        return stillWanted != null && !stillWanted.getAsBoolean();
    }

    /**
     * 预加载探测（不贴图）：是否能下到并解码出图；成功结果同样进入显示缓存。
     *
     * @param url 图片地址（可含多个候选）
     * @param box 显示边长
     * @return true 表示至少一个候选能下到并解码为图
     */
    public static boolean probeDisplay(String url, int box) {
        try {
            // Fills the display cache as a side effect; the returned image is discarded.
            display(url, box);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 显示用加载（带缓存）：按候选下载 + 解码 + 缩放，成功结果进 {@link #DISPLAY}。
     * 命中缓存直接返回；失败不缓存。
     */
    static Image display(String url, int box) {
        // Boxes below 32 are clamped, so box 10 and box 20 share the key "url@32".
        int size = Math.max(32, box);
        String key = url + "@" + size;
        // A cache hit returns before any download, so the read grant is not consulted for cached
        // images.
        SoftReference<Image> ref = DISPLAY.get(key);
        // A cleared soft reference counts as a miss and triggers a fresh download.
        Image hit = ref == null ? null : ref.get();
        if (hit != null) {
            return hit;
        }
        Exception last = null;
        for (String candidate : FissionPayloads.imageUrlCandidates(url)) {
            try {
                byte[] body = download(candidate);
                if (isHtml(body)) {
                    last = new IllegalStateException("下载到的不是图片（可能被防盗链拦截）");
                    continue;
                }
                // 显示路径：decodeScaled = 按目标尺寸降采样解码
                BufferedImage bi = decodeScaled(body, size);
                // decodeScaled may return null when both the subsampled and the plain decode fail.
                if (bi == null || bi.getWidth() <= 0 || bi.getHeight() <= 0) {
                    last = new IllegalStateException("无法解码图片");
                    continue;
                }
                Image img = toFx(bi, size);
                // Only successes are stored; a failed URL is retried on the next call. Concurrent
                // misses for one key each download, and the later put replaces the earlier.
                DISPLAY.put(key, new SoftReference<>(img));
                return img;
            } catch (Exception e) {
                last = e;
            }
        }
        if (last instanceof RuntimeException re) {
            throw re;
        }
        throw new IllegalStateException(last == null ? "无法读取图片" : last.getMessage(), last);
    }

    /**
     * BufferedImage → FX WritableImage：先双线性等比缩放进 box×box 方框，
     * 再把 ARGB 像素拷贝过去。
     */
    static Image toFx(BufferedImage bi, int box) {
        int w0 = bi.getWidth();
        int h0 = bi.getHeight();
        // Fits inside box×box and also enlarges small images: 800×600 with box 200 gives scale
        // 0.25 → 200×150; 50×40 gives scale 4 → 200×160.
        double scale = Math.min((double) box / w0, (double) box / h0);
        // The floor of 1 keeps extremely thin images at one pixel rather than zero.
        int w = Math.max(1, (int) Math.round(w0 * scale));
        int h = Math.max(1, (int) Math.round(h0 * scale));
        // ARGB target keeps transparency through the scaling step.
        BufferedImage scaled = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = scaled.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(bi, 0, 0, w, h, null);
        g.dispose();
        WritableImage out = new WritableImage(w, h);
        // getRGB yields non-premultiplied ARGB ints row by row with stride w, matching the IntArgb
        // pixel format written next.
        int[] argb = scaled.getRGB(0, 0, w, h, null, 0, w);
        out.getPixelWriter().setPixels(0, 0, w, h, PixelFormat.getIntArgbInstance(), argb, 0, w);
        return out;
    }

    /** Detects HTML (error/anti-leech) pages: first non-whitespace byte after an optional UTF-8 BOM is '<'. */
    static boolean isHtml(byte[] b) {
        if (b == null || b.length < 1) {
            return false;
        }
        int i = 0;
        // Skips a UTF-8 byte-order mark.
        if (b.length >= 3 && (b[0] & 0xff) == 0xEF && (b[1] & 0xff) == 0xBB && (b[2] & 0xff) == 0xBF) {
            i = 3;
        }
        while (i < b.length && (b[i] == ' ' || b[i] == '\n' || b[i] == '\r' || b[i] == '\t')) {
            i++;
        }
        // Any body whose first visible byte is '<' counts, so XML or SVG data is also rejected as
        // HTML.
        return i < b.length && b[i] == '<';
    }

    /** 图片读取授权：非 null 时下载前先经它改写地址。 */
    private static volatile ImageReadGrant readGrant;

    /**
     * 注入/清除图片读取授权（传 null 即清除）。
     */
    public static void setReadGrant(ImageReadGrant grant) {
        readGrant = grant;
    }

    /**
     * 图片下载前的地址改写：无授权或地址为空时返回原 url；GRANTED 且有读地址时换成读地址；
     * DENIED 抛出异常；其余情况返回原 url。
     */
    private static String applyGrant(String url) {
        // Read once into a local so a single call works with one consistent grant even if it is
        // swapped concurrently.
        ImageReadGrant grant = readGrant;
        if (grant == null || url == null || url.isBlank()) {
            return url;
        }
        ImageReadGrant.Result r = grant.resolve(url);
        // GRANTED with a missing or blank read address falls through and keeps the original url.
        if (r.kind() == ImageReadGrant.Kind.GRANTED && r.readUrl() != null && !r.readUrl().isBlank()) {
            return r.readUrl();
        }
        if (r.kind() == ImageReadGrant.Kind.DENIED) {
            // Thrown inside download's try and rethrown there unchanged as an
            // IllegalStateException.
            throw new IllegalStateException("无权读取图片");
        }
        return url; // 保持原样
    }

    /** 下载一个地址的字节（先经 applyGrant 改写地址）；HTTP ≥ 400 或空响应视为失败。 */
    private static byte[] download(String url) {
        try {
            String target = applyGrant(url);
            HttpRequest req = HttpRequest.newBuilder(URI.create(target))
                    .timeout(Duration.ofSeconds(30))
                    .header("User-Agent", UA)
                    .header("Referer", "https://www.goofish.com/")
                    .GET()
                    .build();
            // Blocking call; it occupies one of the four pool threads for up to the request
            // timeout.
            HttpResponse<byte[]> resp = HTTP.send(req, HttpResponse.BodyHandlers.ofByteArray());
            // Redirects are already followed by the client, so only a final status of 400 or above
            // or an empty body is treated as failure here.
            if (resp.statusCode() >= 400 || resp.body() == null || resp.body().length == 0) {
                throw new IllegalStateException("下载原图失败 " + resp.statusCode());
            }
            return resp.body();
        } catch (IllegalStateException e) {
            // Passes grant and status errors through without re-wrapping their messages.
            throw e;
        } catch (Exception e) {
            // Other errors, such as a malformed URI or an I/O failure, keep only their message;
            // the cause is not attached.
            throw new IllegalStateException("下载原图失败：" + e.getMessage());
        }
    }

    /** 在 FX 线程执行：已在 FX 线程直接运行，否则 Platform.runLater。 */
    private static void runFx(Runnable r) {
        if (r == null) {
            return;
        }
        // Runs inline when already on the FX thread, so delivery order matches call order there.
        if (Platform.isFxApplicationThread()) {
            r.run();
        } else {
            Platform.runLater(r);
        }
    }
}
