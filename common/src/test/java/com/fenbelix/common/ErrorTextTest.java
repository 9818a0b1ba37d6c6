/*
 * Pins the user-facing Chinese texts. UserFacingErrors.fission must replace technical or raw
 * server messages with one of two fixed sentences and pass readable Chinese through.
 * GoofishException.chinese must map HTTP codes and English or Chinese keywords to guidance.
 */
package com.fenbelix.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** UserFacingErrors 与 GoofishException.chinese。 */
class ErrorTextTest {

    /**
     * GENERIC is expected for technical or blank input, and CREATE_FAILED when the text is a
     * marketplace HTTP error or raw JSON.
     */
    private static final String GENERIC = "这次没有写成草稿。请稍后重试；仍不行请到设置核对闲管家连接。";
    private static final String CREATE_FAILED = "闲管家未能创建商品，请稍后重试。";

    @Test
    void fissionHidesTechnicalText() {
        assertEquals(GENERIC, UserFacingErrors.fission("java.lang.NullPointerException at com.x"));
        assertEquals(GENERIC, UserFacingErrors.fission("Invalid parameter value"));
        assertEquals(CREATE_FAILED, UserFacingErrors.fission("闲管家返回错误 HTTP 500"));
        assertEquals(CREATE_FAILED, UserFacingErrors.fission("闲管家：{\"code\":1}"));
        // fissionFailure on whitespace-only input must also give the generic sentence, never an
        // empty one.
        assertEquals(GENERIC, UserFacingErrors.fissionFailure("  "));
    }

    @Test
    void fissionKeepsReadableText() {
        assertEquals("闲管家：类目不存在", UserFacingErrors.fission("闲管家：类目不存在"));
        // Readable text is kept but trimmed of surrounding spaces.
        assertEquals("库存不足，请检查", UserFacingErrors.fission(" 库存不足，请检查 "));
        assertEquals("这条商品没有图片，无法裂变。", UserFacingErrors.fission("母商品没有图片"));
        assertEquals("闲管家没有生成商品编号，请稍后重试。", UserFacingErrors.fission("闲管家未返回商品 ID"));
    }

    @Test
    void chineseMapsCodesAndKeywords() {
        assertEquals("签名错误。请核对 AppKey / AppSecret。", GoofishException.chinese(401, null));
        // The same signature text is expected from code 401 alone and from a keyword in the
        // message under an unrelated code 1.
        assertEquals("签名错误。请核对 AppKey / AppSecret。", GoofishException.chinese(1, "签名无效"));
        assertTrue(GoofishException.chinese(403, "").contains("白名单"));
        assertTrue(GoofishException.chinese(1, "IP not in Whitelist").contains("白名单"));
        assertTrue(GoofishException.chinese(1, "timestamp expired").contains("校准本机时间"));
        assertTrue(GoofishException.chinese(1, "QPS limit").contains("请求过于频繁"));
        // When the message names a missing app, that wording wins over the plain 401 signature
        // text.
        assertTrue(GoofishException.chinese(401, "应用不存在").startsWith("闲管家应用未上线"));
    }

    @Test
    void chinesePassesOnlyHumanMessages() {
        // of() prefixes a readable message with the marketplace name. An English message, or none
        // at all, under 500 falls back to CREATE_FAILED.
        assertEquals("闲管家：商品不存在", GoofishException.of(500, "商品不存在").getMessage());
        assertEquals(CREATE_FAILED, GoofishException.chinese(500, "Internal server error occurred"));
        assertEquals(CREATE_FAILED, GoofishException.chinese(500, null));
    }

    @Test
    void qpsAndWhitelistKeywords() {
        assertTrue(GoofishException.isQps("请求太快"));
        assertFalse(GoofishException.isQps(null));
        assertFalse(GoofishException.isWhitelist("签名错误"));
    }
}
