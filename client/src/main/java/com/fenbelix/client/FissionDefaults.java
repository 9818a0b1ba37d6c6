/*
 * Holds the fission settings (copy count n, strategy name and strength label) and converts them to
 * and from a saved JSON object and into image-processing options. Values normalizes every field on
 * construction, so each instance has a count of at least 1, a non-blank trimmed strategy and one
 * of the three display labels. parse reads saved JSON, accepting older keys and strategy names,
 * and falls back to defaults on blank or broken input; encode writes strength as a WEAK/MID/STRONG
 * key instead of the label.
 */
package com.fenbelix.client;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fenbelix.client.image.ImageFissionProcessor;

import java.util.List;

/**
 * 裂变参数默认与解析：厂商默认 / 用户保存同一套语义 {@code {"n","strategy","strength"}}。
 * 画质强度（默认「适中」）：下拉三档 → {@link ImageFissionProcessor.Strength} WEAK/MID/STRONG。
 */
public final class FissionDefaults {

    /**
     * These labels are both shown in the strength picker and accepted back as input by
     * normalizeStrength.
     */
    public static final String LABEL_WEAK = "轻改（更像原图）";
    public static final String LABEL_MID = "适中（推荐）";
    public static final String LABEL_STRONG = "重改（变化更大）";

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private FissionDefaults() {
    }

    public record Values(String n, String strategy, String strengthLabel) {
        public Values {
            n = sanitizeN(n);
            strategy = strategy == null || strategy.isBlank() ? "直接随机" : strategy.trim();
            strengthLabel = toLabel(strengthLabel);
        }
    }

    /** 裂变份数；空、非数字或小于 1 时取 "1"（不做上限钳制）。 */
    static String sanitizeN(String raw) {
        if (raw == null || raw.isBlank()) {
            return "1";
        }
        try {
            // Example: " 03 " becomes "3"; "2.5" and values beyond int range throw and give "1".
            int v = Integer.parseInt(raw.trim());
            if (v < 1) {
                return "1";
            }
            return String.valueOf(v);
        } catch (NumberFormatException e) {
            return "1";
        }
    }

    public static Values factoryDefault() {
        return new Values("1", "直接随机", LABEL_MID);
    }

    public static List<String> strengthLabels() {
        return List.of(LABEL_WEAK, LABEL_MID, LABEL_STRONG);
    }

    /**
     * Any unrecognized input maps to the middle label through normalizeStrength's default.
     */
    public static String toLabel(String stored) {
        return switch (normalizeStrength(stored)) {
            case "WEAK" -> LABEL_WEAK;
            case "STRONG" -> LABEL_STRONG;
            default -> LABEL_MID;
        };
    }

    /** 存储键 WEAK/MID/STRONG；容忍历史中文值。 */
    static String normalizeStrength(String raw) {
        if (raw == null || raw.isBlank()) {
            return "MID";
        }
        String t = raw.trim();
        return switch (t) {
            case LABEL_WEAK, "弱", "WEAK", "weak" -> "WEAK";
            case LABEL_STRONG, "强", "STRONG", "strong" -> "STRONG";
            case LABEL_MID, "中", "MID", "mid" -> "MID";
            // Free text is matched by keyword, with the weak check first: a value containing both
            // 轻 and 重 yields WEAK.
            default -> {
                if (t.contains("轻") || t.contains("弱")) {
                    yield "WEAK";
                }
                if (t.contains("重") || t.contains("强")) {
                    yield "STRONG";
                }
                yield "MID";
            }
        };
    }

    /** 强度 → 处理引擎选项；其余三个开关固定 true。 */
    public static ImageFissionProcessor.ProcessOptions processOptions(String strengthLabel) {
        ImageFissionProcessor.Strength s = switch (normalizeStrength(strengthLabel)) {
            case "WEAK" -> ImageFissionProcessor.Strength.WEAK;
            case "STRONG" -> ImageFissionProcessor.Strength.STRONG;
            default -> ImageFissionProcessor.Strength.MID;
        };
        return new ImageFissionProcessor.ProcessOptions(s, true, true, true);
    }

    /** 解析保存值；空或损坏 → 厂商默认。 */
    public static Values parse(String raw) {
        if (raw == null || raw.isBlank()) {
            return factoryDefault();
        }
        try {
            // Valid JSON that is not an object, such as a number, reads as missing fields, so
            // every field falls back to its default.
            JsonNode d = MAPPER.readTree(raw);
            String n = d.path("n").asText("");
            String strategy = mapStrategy(d.path("strategy").asText(""));
            String strength = d.path("strength").asText("");
            if (strength.isBlank()) {
                // 旧格式兼容
                strength = d.path("strengthLabel").asText("");
            }
            // Blank fields take the defaults; Values then sanitizes the rest, so "n":"0" still
            // becomes "1".
            Values base = factoryDefault();
            return new Values(
                    n.isBlank() ? base.n() : n,
                    strategy.isBlank() ? base.strategy() : strategy,
                    strength.isBlank() ? base.strengthLabel() : strength);
        } catch (Exception e) {
            return factoryDefault();
        }
    }

    /**
     * Example: Values("2", "直接随机", LABEL_STRONG) encodes as
     * {"n":"2","strategy":"直接随机","strength":"STRONG"}, and parse reads this back to an equal
     * Values.
     */
    public static String encode(Values values) {
        Values v = values == null ? factoryDefault() : values;
        ObjectNode o = MAPPER.createObjectNode();
        o.put("n", v.n());
        o.put("strategy", v.strategy());
        o.put("strength", normalizeStrength(v.strengthLabel()));
        return o.toString();
    }

    /** 旧保存值策略名 → 新名称。 */
    static String mapStrategy(String st) {
        // Unknown names pass through unchanged, so current names survive a parse and encode round
        // trip; blank gives "" so parse uses the default.
        if (st == null || st.isBlank()) {
            return "";
        }
        return switch (st) {
            case "地址池优先", "地址池随机" -> "重点地址池随机";
            case "手动指定到区县", "手动指定", "指定" -> "手动指定到区县";
            default -> st;
        };
    }
}
