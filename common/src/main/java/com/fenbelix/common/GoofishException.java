/*
 * Carries a numeric error code together with a user-facing message. of builds that message through
 * chinese, which maps the code and the official message to one advisory text. isQps and
 * isWhitelist are the keyword tests chinese relies on, and they are public so callers can run the
 * same checks.
 */
package com.fenbelix.common;

/**
 * 闲管家业务异常，携带错误码与中文提示。
 */
public class GoofishException extends RuntimeException {

    private final int code;

    public GoofishException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /** 把 code + 官方 msg 翻译成用户看得懂的中文。 */
    public static GoofishException of(int code, String officialMsg) {
        return new GoofishException(code, chinese(code, officialMsg));
    }

    /** code / 官方 msg 关键词 → 可执行建议。 */
    public static String chinese(int code, String officialMsg) {
        // A null message becomes empty so the contains checks below cannot throw.
        String msg = (officialMsg == null) ? "" : officialMsg;
        // ---- 应用状态 / 类型 ----
        if (msg.contains("应用不存在") || msg.contains("已下线") || msg.contains("未上线")) {
            return "闲管家应用未上线或类型不对。请到开放平台把「进销存 + 自研系统」应用点上线后再测。";
        } else if (code == 401 || msg.contains("sign") || msg.contains("签名")) {
            return "签名错误。请核对 AppKey / AppSecret。";
        } else if (code == 403 || isWhitelist(msg)) {
            return "IP 未加入闲管家开放平台白名单。请到开放平台把本机公网 IP 加进去。";
        } else if (code == 408 || msg.contains("timestamp") || msg.contains("时间戳")) {
            return "时间戳过期。请校准本机时间后再试。";
        } else if (code == 429 || isQps(msg)) {
            return "请求过于频繁，已按间隔重试仍失败。请把请求间隔调大后再试。";
        } else if (!msg.isBlank() && !UserFacingErrors.technical(msg)) {
            return "闲管家：" + msg;
        }
        return "闲管家未能创建商品，请稍后重试。";
    }

    public static boolean isQps(String msg) {
        if (msg == null) return false;
        String m = msg.toLowerCase();
        // Only the qps test uses the lowercased copy; the Chinese keywords are matched against the
        // original text.
        return m.contains("qps") || msg.contains("频繁") || msg.contains("限流") || msg.contains("太快");
    }

    public static boolean isWhitelist(String msg) {
        if (msg == null || msg.isBlank()) return false;
        return msg.contains("白名单") || msg.toLowerCase().contains("whitelist");
    }

}
