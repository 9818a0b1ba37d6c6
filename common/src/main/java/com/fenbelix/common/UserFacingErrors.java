/*
 * Rewrites raw fission and platform error text into messages fit for users. fission tries known
 * phrases first, then the prefix that GoofishException.chinese adds to passed-through messages,
 * then the technical check, and fissionFailure supplies a default when that result is empty.
 * technical is the shared heuristic, also used by GoofishException, that flags brace-containing,
 * exception, network or Latin-heavy text.
 */
package com.fenbelix.common;

/** 裂变/闲管家用户侧错误文案库。 */
public final class UserFacingErrors {

    private UserFacingErrors() {
    }

    /**
     * 裂变相关：技术错误不向用户暴露。
     */
    public static String fission(String raw) {
        if (raw == null || raw.isBlank()) {
            return "";
        }
        String s = raw.trim();
        // Order matters: the phrase checks run before technical, so a message about missing images
        // gets its own text even if it also contains a stack trace.
        if (s.contains("母商品没有图片") || s.contains("没有图片")) {
            return "这条商品没有图片，无法裂变。";
        }
        if (s.contains("未返回商品 ID") || s.contains("未返回商品编号")) {
            return "闲管家没有生成商品编号，请稍后重试。";
        }
        if (s.contains("图床不可用")) {
            return "图床暂时不可用，请稍后重试。";
        }
        // Anything starting with this prefix is replaced entirely by the generic retry text.
        if (s.startsWith("闲管家返回错误")) {
            return "闲管家未能创建商品，请稍后重试。";
        }
        // Messages already shaped by GoofishException.chinese keep their wording unless the part
        // after the prefix looks technical.
        if (s.startsWith("闲管家：")) {
            String rest = s.substring("闲管家：".length()).trim();
            return technical(rest) ? "闲管家未能创建商品，请稍后重试。" : s;
        }
        if (technical(s)) {
            return "这次没有写成草稿。请稍后重试；仍不行请到设置核对闲管家连接。";
        }
        // Readable text with no known phrase is returned trimmed but otherwise unchanged.
        return s;
    }

    /** 裂变失败展示文案，空时给出通用提示。 */
    public static String fissionFailure(String raw) {
        // fission returns an empty string for null or blank input, and this turns that into the
        // default failure text.
        String s = fission(raw);
        return s.isBlank() ? "这次没有写成草稿。请稍后重试；仍不行请到设置核对闲管家连接。" : s;
    }

    static boolean technical(String s) {
        if (s == null || s.isBlank()) {
            return false;
        }
        if (s.contains("{") || s.contains("}")) {
            return true;
        }
        String lower = s.toLowerCase();
        if (lower.contains("exception") || lower.contains("stacktrace") || lower.contains("nullpointer")) {
            return true;
        }
        if (lower.contains("error_code") || lower.contains("errcode") || lower.contains("errno")) {
            return true;
        }
        if (s.contains("java.") || s.contains("at com.")) {
            return true;
        }
        if (lower.contains("connection refused") || lower.contains("timed out") || lower.contains("timeout")) {
            return true;
        }
        // 汉字较多视为人话；否则拉丁字母过多视为技术信息
        long han = s.codePoints()
                .filter(cp -> Character.UnicodeScript.of(cp) == Character.UnicodeScript.HAN)
                .count();
        // Four or more Han characters count as readable, but only once every keyword check has
        // passed, so 请求 timeout 超时了 is still technical. Otherwise more than 12 Latin letters mark
        // the text as technical: 参数 invalid_token_value has 2 Han and 17 Latin letters, so it
        // returns true. Digits, spaces and punctuation count toward neither total.
        if (han >= 4) {
            return false;
        }
        long latin = s.codePoints()
                .filter(cp -> Character.UnicodeScript.of(cp) == Character.UnicodeScript.LATIN)
                .count();
        return latin > 12;
    }
}
