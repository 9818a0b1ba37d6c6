/*
 * Decodes an image, turns it upright from its orientation metadata, applies small random changes
 * to colour, crop and noise, and re-encodes it as JPEG, returning the new bytes, their MD5, the
 * source MD5 and the final image. Orientation is read first through metadata-extractor
 * directories, with a direct scan of the JPEG APP1 TIFF header as a fallback. Every transform step
 * either returns a TYPE_INT_RGB buffer or edits one in place, and the encoder receives no
 * metadata. A fresh unseeded Random per call drives all of the jitter, so repeated calls on the
 * same bytes usually give different output.
 */
package com.fenbelix.client.image;

import com.drew.imaging.ImageMetadataReader;
import com.drew.metadata.Directory;
import com.drew.metadata.Metadata;
import com.drew.metadata.exif.ExifIFD0Directory;
import com.drew.metadata.exif.ExifThumbnailDirectory;
import com.drew.metadata.xmp.XmpDirectory;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.MemoryCacheImageOutputStream;

/**
 * 图片裂变：图片 → 视觉相近但字节不同的新图。流水线：
 *
 *   - 按 Orientation 旋转到正向
 *   - 亮度 / 对比 / 色相 / 饱和小幅抖动（强度档位）
 *   - 边缘抖动式轻裁切
 *   - 极少量噪点
 *   - JPEG 质量抖动
 *
 * 输出重新编码为 JPEG，不带原图元数据，MD5 每次都不同。
 */
public final class ImageFissionProcessor {

    /** 变换强度。 */
    public enum Strength { WEAK, MID, STRONG }

    /**
     * The flags turn the crop, noise and quality-jitter steps on or off, and strength sets the
     * colour jitter range. The defaults are WEAK with all three steps enabled.
     */
    public record ProcessOptions(Strength strength, boolean crop, boolean noise, boolean jpegJitter) {
        public static ProcessOptions defaults() {
            return new ProcessOptions(Strength.WEAK, true, true, true);
        }
    }

    /**
     * @param jpeg      处理后 JPEG 字节
     * @param md5       输出 MD5（十六进制小写）
     * @param sourceMd5 源 MD5
     * @param preview   处理后图像
     */
    public record ProcessResult(byte[] jpeg, String md5, String sourceMd5, BufferedImage preview) {}

    static {
        // 注册类路径上的 ImageIO 插件。
        ImageIO.scanForPlugins();
    }

    public ProcessResult process(byte[] source) {
        return process(source, ProcessOptions.defaults());
    }

    /**
     * Rotation is applied to the pixels before any jitter because the encoder drops all metadata,
     * so the output cannot carry an orientation tag.
     */
    public ProcessResult process(byte[] source, ProcessOptions opts) {
        if (source == null || source.length == 0) {
            throw new IllegalArgumentException("图片为空");
        }
        // Hashed from the raw input bytes, before any decoding.
        String sourceMd5 = md5Hex(source);
        BufferedImage image;
        try {
            image = ImageIO.read(new ByteArrayInputStream(source));
        } catch (Exception ex) {
            throw new IllegalArgumentException("无法读取图片（" + formatHint(source) + "）", ex);
        }
        // ImageIO.read returns null when no registered reader accepts the bytes, so this path
        // gives the same format hint as a thrown exception.
        if (image == null) {
            throw new IllegalArgumentException("无法读取图片（" + formatHint(source) + "）");
        }

        int orientation = readOrientation(source);
        image = applyOrientation(image, orientation);

        // This single generator feeds the colour, crop, noise and quality draws in that order.
        Random rng = new Random();
        image = applyColor(image, opts.strength(), rng);
        if (opts.crop()) image = crop(image, rng);
        // Edits the pixels in place. Here the image is always a buffer created during this call,
        // either by applyColor or by crop.
        if (opts.noise()) addNoise(image, rng);

        // The jittered quality lies in [0.86, 0.94). For example, nextFloat 0.5 gives 0.86 + 0.04
        // = 0.90, which is also the fixed value used without jitter.
        float quality = opts.jpegJitter() ? 0.86f + rng.nextFloat() * 0.08f : 0.90f;
        byte[] out = encodeJpeg(image, quality);
        // The preview is the same object that was encoded, not a decode of the output bytes.
        return new ProcessResult(out, md5Hex(out), sourceMd5, image);
    }

    // ---------------- EXIF Orientation ----------------

    /**
     * 读取图片方向（1..8）。来源：
     * EXIF IFD0、XMP、其它目录、JPEG APP1 中原始 TIFF IFD0。
     * EXIF IFD0 缺失或为 1 时 XMP 的非 1 值优先；其余按上述顺序取第一个非 1 值，
     * 都没有时取第一个存在的值，仍没有则返回 1。
     */
    public static int readOrientation(byte[] source) {
        // Each source is a nullable Integer so that a missing tag can be told apart from a tag
        // whose value is 1.
        Integer exifIfd0 = null;
        Integer xmp = null;
        Integer anyDir = null;
        try {
            // Any parsing exception is swallowed and leaves these fields null. The raw APP1 scan
            // below still runs.
            Metadata md = ImageMetadataReader.readMetadata(new ByteArrayInputStream(source));
            exifIfd0 = orientationOf(md.getFirstDirectoryOfType(ExifIFD0Directory.class));
            xmp = orientationFromXmp(md.getFirstDirectoryOfType(XmpDirectory.class));
            // Only the first remaining directory with a valid tag is used.
            for (Directory dir : md.getDirectories()) {
                // 跳过缩略图目录，以及已单独读取的 IFD0 与 XMP 目录。
                if (dir instanceof ExifThumbnailDirectory
                        || dir instanceof ExifIFD0Directory
                        || dir instanceof XmpDirectory) {
                    continue;
                }
                Integer o = orientationOf(dir);
                if (o != null) { anyDir = o; break; }
            }
        } catch (Exception ignore) {
        }
        Integer app1 = readJpegApp1Orientation(source);
        // EXIF 缺失或为正常 1 时，以 XMP 的旋转值为准。
        if (xmp != null && xmp != 1 && (exifIfd0 == null || exifIfd0 == 1)) return xmp;
        if (exifIfd0 != null && exifIfd0 != 1) return exifIfd0;
        if (anyDir != null && anyDir != 1) return anyDir;
        if (app1 != null && app1 != 1) return app1;
        if (exifIfd0 != null) return exifIfd0;
        if (xmp != null) return xmp;
        if (anyDir != null) return anyDir;
        if (app1 != null) return app1;
        return 1;
    }

    /** 从目录中读取 Orientation（274），非法值返回 null。 */
    private static Integer orientationOf(Directory dir) {
        // The IFD0 tag id is checked on every directory type, including XMP.
        if (dir == null || !dir.containsTag(ExifIFD0Directory.TAG_ORIENTATION)) return null;
        try {
            int v = dir.getInt(ExifIFD0Directory.TAG_ORIENTATION);
            return (v >= 1 && v <= 8) ? v : null;
        } catch (Exception e) {
            // Runs when getInt fails. It parses the string form instead, and a non-numeric value
            // or one outside 1..8 gives null.
            try {
                int v = Integer.parseInt(dir.getString(ExifIFD0Directory.TAG_ORIENTATION).trim());
                return (v >= 1 && v <= 8) ? v : null;
            } catch (Exception ignore) {
                return null;
            }
        }
    }

    /** 兼容 XmpDirectory 暴露 tag 与直接暴露 XMP 属性两种形态。 */
    private static Integer orientationFromXmp(XmpDirectory xmp) {
        if (xmp == null) return null;
        Integer direct = orientationOf(xmp);
        if (direct != null) return direct;
        // If several property keys end in "Orientation", the map's iteration order decides which
        // valid value is returned first.
        Map<String, String> props = xmp.getXmpProperties();
        if (props == null) return null;
        for (Map.Entry<String, String> e : props.entrySet()) {
            String key = e.getKey();
            if (key == null || !key.endsWith("Orientation") || e.getValue() == null) continue;
            try {
                int v = Integer.parseInt(e.getValue().trim());
                if (v >= 1 && v <= 8) return v;
            } catch (NumberFormatException ignore) {
            }
        }
        return null;
    }

    /**
     * 直接扫描 JPEG APP1 的 EXIF/TIFF IFD0，作为元数据解析漏读方向时的兜底。
     * 仅返回 JPEG 中明确存在的 Orientation 1..8。
     */
    static Integer readJpegApp1Orientation(byte[] jpeg) {
        // Anything not starting with the JPEG SOI marker FF D8 is rejected.
        if (jpeg == null || jpeg.length < 4 || (jpeg[0] & 0xff) != 0xff || (jpeg[1] & 0xff) != 0xd8) {
            return null;
        }
        int pos = 2;
        // Walks the segments while pos sits on an FF byte and at least five bytes remain.
        while (pos + 4 < jpeg.length && (jpeg[pos] & 0xff) == 0xff) {
            int marker = jpeg[pos + 1] & 0xff;
            // Stops at SOS or EOI, because entropy-coded data follows SOS and cannot be walked as
            // segments.
            if (marker == 0xda || marker == 0xd9) break;
            // TEM, 00 and RST0..RST7 have no length field, so only the two marker bytes are
            // skipped.
            if (marker == 0x00 || marker == 0x01 || (marker >= 0xd0 && marker <= 0xd7)) {
                // markerless/restart marker 无 length。
                pos += 2;
                continue;
            }
            // The big-endian length counts its own two bytes, so the segment spans pos to pos + 2
            // + size.
            int size = ((jpeg[pos + 2] & 0xff) << 8) | (jpeg[pos + 3] & 0xff);
            if (size < 2 || pos + 2 + size > jpeg.length) break;
            // The minimum size of 16 covers 2 length bytes, the 6-byte "Exif\0\0" identifier and
            // the 8-byte TIFF header.
            if (marker == 0xe1 && size >= 16
                    && jpeg[pos + 4] == 'E' && jpeg[pos + 5] == 'x'
                    && jpeg[pos + 6] == 'i' && jpeg[pos + 7] == 'f'
                    && jpeg[pos + 8] == 0 && jpeg[pos + 9] == 0) {
                // The TIFF header starts right after the identifier. Reads are bounded by the end
                // of this segment.
                Integer o = readTiffOrientation(jpeg, pos + 10, pos + 2 + size);
                if (o != null) return o;
            }
            // Example: a segment at pos 2 with size 16 moves pos to 20.
            pos += 2 + size;
        }
        return null;
    }

    /** 读取 TIFF IFD0 中 Orientation(0x0112)。tiffStart 为 TIFF 头 II/MM 的位置。 */
    private static Integer readTiffOrientation(byte[] data, int tiffStart, int end) {
        // Needs room for the 8-byte TIFF header: byte order, magic and IFD0 offset.
        if (tiffStart + 8 > end) return null;
        boolean little;
        if (data[tiffStart] == 'I' && data[tiffStart + 1] == 'I') little = true;
        else if (data[tiffStart] == 'M' && data[tiffStart + 1] == 'M') little = false;
        else return null;
        // Rejects the data unless the magic number is 42 in the chosen byte order.
        if (u16(data, tiffStart + 2, little) != 42) return null;
        long ifd0 = u32(data, tiffStart + 4, little);
        int ifd = tiffStart + (int) ifd0;
        // The IFD0 offset is relative to tiffStart and must leave room for the 2-byte entry count
        // inside the segment.
        if (ifd0 > Integer.MAX_VALUE || tiffStart + ifd0 + 2 > end) return null;
        int count = u16(data, ifd, little);
        int entry = ifd + 2;
        // Each IFD entry is 12 bytes: tag, type, count and a 4-byte value field. The loop also
        // stops at the segment end if the count claims more entries.
        for (int i = 0; i < count && entry + 12 <= end; i++, entry += 12) {
            int tag = u16(data, entry, little);
            if (tag != 0x0112) continue;
            int type = u16(data, entry + 2, little);
            long n = u32(data, entry + 4, little);
            if (n < 1) return null;
            int value;
            // Type 3 (SHORT) keeps its value in the first two bytes of the value field. Any other
            // type is read as 32 bits.
            if (type == 3) value = u16(data, entry + 8, little);
            else value = (int) u32(data, entry + 8, little);
            return (value >= 1 && value <= 8) ? value : null;
        }
        return null;
    }

    private static int u16(byte[] d, int pos, boolean little) {
        int b0 = d[pos] & 0xff, b1 = d[pos + 1] & 0xff;
        // Example: bytes 0x12 0x01 read little-endian give 0x0112.
        return little ? b0 | (b1 << 8) : (b0 << 8) | b1;
    }

    private static long u32(byte[] d, int pos, boolean little) {
        // The bytes are widened to long before shifting, so b3 << 24 cannot go negative and the
        // result stays in 0..2^32-1.
        long b0 = d[pos] & 0xff, b1 = d[pos + 1] & 0xff, b2 = d[pos + 2] & 0xff, b3 = d[pos + 3] & 0xff;
        return little ? (b0 | (b1 << 8) | (b2 << 16) | (b3 << 24))
                : ((b0 << 24) | (b1 << 16) | (b2 << 8) | b3);
    }

    /**
     * 把图片旋转到正向。像素级搬运；输出为新分配的 TYPE_INT_RGB。
     * Orientation 5/6/7/8 会交换宽高。其它值按原尺寸拷贝 RGB。
     */
    static BufferedImage applyOrientation(BufferedImage src, int orientation) {
        int w = src.getWidth(), h = src.getHeight();
        // Orientation 1 and out-of-range values just get an RGB copy.
        if (orientation < 2 || orientation > 8) return copyRgb(src);
        int dw = (orientation >= 5) ? h : w;
        int dh = (orientation >= 5) ? w : h;
        BufferedImage dst = new BufferedImage(dw, dh, BufferedImage.TYPE_INT_RGB);
        // Maps forward, writing each source pixel to its target. Example: orientation 6 with w=4,
        // h=2 sends (0,0) to (1,0) and (3,1) to (0,3) in a 2x4 result. Alpha is dropped by
        // TYPE_INT_RGB, not composited over white.
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int rgb = src.getRGB(x, y);
                int dx, dy;
                switch (orientation) {
                    case 2 -> { dx = w - 1 - x; dy = y; }
                    case 3 -> { dx = w - 1 - x; dy = h - 1 - y; }
                    case 4 -> { dx = x;         dy = h - 1 - y; }
                    case 5 -> { dx = y;         dy = x; }
                    case 6 -> { dx = h - 1 - y; dy = x; }
                    case 7 -> { dx = h - 1 - y; dy = w - 1 - x; }
                    case 8 -> { dx = y;         dy = w - 1 - x; }
                    default -> { dx = x; dy = y; }
                }
                dst.setRGB(dx, dy, rgb);
            }
        }
        return dst;
    }

    private static BufferedImage copyRgb(BufferedImage src) {
        BufferedImage dst = new BufferedImage(src.getWidth(), src.getHeight(), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = dst.createGraphics();
        // Transparent areas are composited over white.
        g.drawImage(src, 0, 0, Color.WHITE, null);
        g.dispose();
        return dst;
    }

    // ---------------- 视觉变换 ----------------

    /**
     * 像素级颜色变换：亮度 + 对比度 + 色相 + 饱和度，参数随档位放大。
     * 过程：RGB → 对比(绕 128 中点) + 亮度(缩放中点) → RGB→HSB → 色相旋转/饱和缩放 → HSB→RGB。
     */
    private static BufferedImage applyColor(BufferedImage src, Strength strength, Random rng) {
        // A null strength is treated as WEAK.
        Strength s = strength == null ? Strength.WEAK : strength;
        float b, c, h, sat;
        switch (s) {
            // Hue offsets are fractions of the hue circle: 0.0222 of a turn is 8 degrees, so MID
            // is 4 degrees and WEAK is 2 degrees.
            case STRONG -> { b = 0.10f; c = 0.10f; h = 0.022222223f; sat = 0.10f; }
            case MID    -> { b = 0.06f; c = 0.06f; h = 0.011111111f; sat = 0.06f; }
            case WEAK   -> { b = 0.03f; c = 0.03f; h = 0.0055555557f; sat = 0.03f; }
            default     -> { b = 0.03f; c = 0.03f; h = 0.0055555557f; sat = 0.03f; }
        }
        // Example, WEAK: nextFloat 0.75 gives -0.03 + 0.75 * 0.06 = 0.015, so brightness is 1.015.
        // Each of the four factors uses its own draw.
        float brightness = 1f + range(rng, -b, b);   // 亮度缩放
        float contrast   = 1f + range(rng, -c, c);   // 对比度缩放
        float hueShift   = range(rng, -h, h);        // 色相偏移
        float satScale   = 1f + range(rng, -sat, sat); // 饱和缩放

        int w = src.getWidth(), height = src.getHeight();
        BufferedImage out = new BufferedImage(w, height, BufferedImage.TYPE_INT_RGB);
        float[] hsb = new float[3];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < w; x++) {
                int rgb = src.getRGB(x, y);
                int r = (rgb >> 16) & 0xff;
                int gCh = (rgb >> 8) & 0xff;
                int bCh = rgb & 0xff;

                // 对比 + 亮度
                r = clamp((int) ((r - 128) * contrast + 128 * brightness));
                gCh = clamp((int) ((gCh - 128) * contrast + 128 * brightness));
                bCh = clamp((int) ((bCh - 128) * contrast + 128 * brightness));

                Color.RGBtoHSB(r, gCh, bCh, hsb);
                // Adding 1 keeps the sum non-negative before the modulo when the shift is
                // negative. For example, 0 - 0.01 + 1 gives 0.99.
                hsb[0] = (hsb[0] + hueShift + 1f) % 1f;          // 色相
                hsb[1] = Math.min(1f, Math.max(0f, hsb[1] * satScale)); // 饱和
                // HSBtoRGB sets the alpha byte to 0xff, which TYPE_INT_RGB ignores.
                out.setRGB(x, y, Color.HSBtoRGB(hsb[0], hsb[1], hsb[2]));
            }
        }
        return out;
    }

    /**
     * 边缘抖动式轻裁切：每边随机裁 1-3px。
     * 图片过小时原样返回。
     */
    private static BufferedImage crop(BufferedImage src, Random rng) {
        int w = src.getWidth(), h = src.getHeight();
        // Images under 8 px on either side are returned as they are, so the result may be the
        // input object itself.
        if (w < 8 || h < 8) return src;
        int left   = 1 + rng.nextInt(3);
        int top    = 1 + rng.nextInt(3);
        int right  = 1 + rng.nextInt(3);
        int bottom = 1 + rng.nextInt(3);
        int nw = w - left - right;
        int nh = h - top - bottom;
        // Each edge loses 1..3 px. Example: w=8 with left=3 and right=3 leaves nw=2, so the input
        // is returned uncropped.
        if (nw < 4 || nh < 4) return src;
        BufferedImage dst = new BufferedImage(nw, nh, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = dst.createGraphics();
        // The source rectangle has the same size as the destination, so pixels are copied without
        // scaling.
        g.drawImage(src, 0, 0, nw, nh, left, top, left + nw, top + nh, null);
        g.dispose();
        return dst;
    }

    /** 极少量噪点：随机取点 ±2 抖动。 */
    private static void addNoise(BufferedImage img, Random rng) {
        int w = img.getWidth(), h = img.getHeight();
        // Roughly one point per 400 pixels, at least one. For example, 1000x800 gives 2000 points.
        // A point may be picked more than once.
        int n = Math.max(1, (w * h) / 400);
        for (int i = 0; i < n; i++) {
            int x = rng.nextInt(w), y = rng.nextInt(h);
            int rgb = img.getRGB(x, y);
            // The same offset d in -2..2 is added to all three channels, so d=0 leaves the pixel
            // unchanged.
            int d = rng.nextInt(5) - 2;
            int r = clamp(((rgb >> 16) & 0xff) + d);
            int g = clamp(((rgb >> 8) & 0xff) + d);
            int b = clamp((rgb & 0xff) + d);
            img.setRGB(x, y, (r << 16) | (g << 8) | b);
        }
    }

    // ---------------- 编码 ----------------

    /** JPEG 编码，质量限制在 0.5..1 之间。 */
    static byte[] encodeJpeg(BufferedImage image, float quality) {
        BufferedImage rgb = image;
        // Other pixel layouts, including ones with alpha, are flattened over white into
        // TYPE_INT_RGB first.
        if (image.getType() != BufferedImage.TYPE_INT_RGB) {
            rgb = copyRgb(image);
        }
        Iterator<ImageWriter> writers = ImageIO.getImageWritersByFormatName("jpeg");
        if (!writers.hasNext()) throw new IllegalStateException("没有 JPEG 编码器");
        ImageWriter writer = writers.next();
        ImageWriteParam param = writer.getDefaultWriteParam();
        if (param.canWriteCompressed()) {
            param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            // Only takes effect when the writer supports explicit compression. The quality is
            // clamped to 0.5..1.
            param.setCompressionQuality(Math.min(1f, Math.max(0.5f, quality)));
        }
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try (MemoryCacheImageOutputStream ios = new MemoryCacheImageOutputStream(bos)) {
            writer.setOutput(ios);
            // Null stream and image metadata make the writer use its defaults, so no EXIF, XMP or
            // ICC data from the source is copied.
            writer.write(null, new IIOImage(rgb, null, null), param);
        } catch (Exception e) {
            throw new IllegalStateException("JPEG 编码失败", e);
        } finally {
            // The writer is disposed even when encoding fails. The buffer is read only after the
            // stream has closed.
            writer.dispose();
        }
        return bos.toByteArray();
    }

    public static String md5Hex(byte[] bytes) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] d = md.digest(bytes);
            StringBuilder sb = new StringBuilder(d.length * 2);
            // %02x prints each signed byte as its unsigned two-digit value, giving 32 lowercase
            // hex characters.
            for (byte b : d) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException("MD5 不可用", e);
        }
    }

    static String formatHint(byte[] b) {
        if (b == null || b.length == 0) return "空文件";
        // A first byte of '<', or a UTF-8 BOM followed by '<', means HTML. This is checked before
        // the length so that short HTML bodies are still recognised.
        if (b[0] == '<' || (b[0] == (byte) 0xef && b.length > 3 && b[3] == '<')) {
            return "下载到的是网页，不是图片";
        }
        if (b.length < 12) return "文件过短";
        if (b[0] == 'R' && b[1] == 'I' && b[2] == 'F' && b[3] == 'F'
                && b[8] == 'W' && b[9] == 'E' && b[10] == 'B' && b[11] == 'P') return "WebP";
        if (b[0] == (byte) 0xff && b[1] == (byte) 0xd8) return "JPEG";
        if (b[0] == (byte) 0x89 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G') return "PNG";
        // "ftyp" at offset 4 marks an ISO base media box.
        if (b.length > 8 && b[4] == 'f' && b[5] == 't' && b[6] == 'y' && b[7] == 'p')
            return "HEIC/视频容器，当前无法处理";
        return "无法识别的格式";
    }

    /**
     * 检查 JPEG 字节中是否含 EXIF/XMP/ICC/Photoshop 标记。
     * 整段字节按 ISO-8859-1 文本搜索。
     */
    static boolean hasForbiddenMetadata(byte[] jpeg) {
        // ISO-8859-1 maps each byte to exactly one char, so the text search matches raw byte
        // sequences anywhere in the file, including inside compressed data.
        String s = new String(jpeg, StandardCharsets.ISO_8859_1);
        if (s.contains("Exif")) return true;
        if (s.contains("http://ns.adobe.com/xap") || s.contains("http://ns.adobe.com/xap/")) return true;
        if (s.contains("ICC_PROFILE")) return true;
        if (s.contains("Photoshop 3.0") || s.contains("8BIM")) return true;
        return false;
    }

    // ---------------- 数值工具 ----------------

    private static float range(Random rng, float min, float max) {
        // Returns a value uniformly spread over [min, max).
        return min + rng.nextFloat() * (max - min);
    }

    private static int clamp(int v) {
        return Math.min(255, Math.max(0, v));
    }
}
