/*
 * Maps raw server status codes, plan codes and ISO-8601 timestamps to the Chinese display strings
 * and CSS class names the client UI shows, and supplies fixed hint and gate texts. The code
 * mappers fold null to an empty key first, so missing or unknown codes fall through to the raw
 * text or an empty string instead of failing. Badge styling recomputes the badge label and
 * switches on it, so the label and its style cannot disagree. Time helpers convert instants to
 * Asia/Shanghai local time and fall back to plain string slicing when parsing fails.
 */
package com.fenbelix.client;

import com.fasterxml.jackson.databind.JsonNode;
import com.fenbelix.common.UserFacingErrors;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;

final class Labels {
	private Labels() {
	}

    static final String APP_NAME = "闲高手工作台";
	static final String SHOP_SYNC_HINT = "与闲管家核对 · 只同步最近 6 个月有改动的商品";
	static final String SHOP_SYNC_HINT_FIRST = "与闲管家核对 · 只同步最近 6 个月有改动的商品。首次可能较久，请耐心等待。";

    static String shopSyncHint(boolean firstRun) {
        return firstRun ? SHOP_SYNC_HINT_FIRST : SHOP_SYNC_HINT;
    }

    /**
     * hasVisibleList takes priority over firstRun: when an earlier result is still on screen, the
     * text says the table will be replaced wholesale, whatever firstRun is.
     */
    static String shopSyncWorking(boolean firstRun, boolean hasVisibleList) {
        if (hasVisibleList) {
            return "正在扫描全部商品并拉取主图。下面仍是上次结果，完成后会整表替换。";
        }
        if (firstRun) {
            return "首次同步可能较久，请耐心等待。正在拉取主图，可先去选品库或设置，完成后列表会出现。";
        }
        return "正在扫描全部商品并拉取主图，可先去选品库或设置，完成后列表会出现。";
    }

    static String memberGateTitle(String action, boolean hasEmail) {
        // Without an email, the trimmed action name is appended, and a null or blank action
        // becomes a generic word. With an email, the title depends only on whether the action
        // mentions 违规词; every other action gets the fission title.
        if (!hasEmail) return "先激活账号，再来" + (action == null || action.isBlank() ? "使用" : action.trim());
        if (action != null && action.contains("违规词")) return "先激活账号，再用违规词检测";
        return "先激活账号，再来裂变";
    }

    static String memberGateMessage(String action, boolean hasEmail, String accessStatus) {
        // A null or blank action becomes a generic feature name; any other action is trimmed.
        String name = action == null || action.isBlank() ? "该功能" : action.trim();
        // A missing email returns the fission-specific text, whatever the action or status.
        if (!hasEmail) return "裂变需要账号已激活，且在试用期内或基础版会员在期。开通后这里就是任务和占用列表。";
        if ("expired".equals(accessStatus)) return "账号已到期，" + name + "暂不可用。开通或续费基础版会员后即可使用。";
        if ("trial".equals(accessStatus)) return "试用期内可使用" + name + "。若看不到内容请刷新；试用结束后请开通基础版会员。";
        // trial_grace and trial_purged both read as trial ended. Any other or null status gets the
        // generic requirement text.
        if ("trial_grace".equals(accessStatus) || "trial_purged".equals(accessStatus)) return "试用已结束，" + name + "暂不可用。开通基础版会员后即可使用。";
        return name + "需要账号已激活，且在试用期内或基础版会员在期。";
    }

    static String catalogGateTitle() {
        return "开通选品库后可用";
    }

    static String catalogGateMessage(boolean hasEmail, String accessStatus) {
        if (!hasEmail) return "请先激活账号后再使用选品库。";
        return "选品库在期内才能浏览精选选品、参考文档和导出 Excel。可以先选套餐开通，也可以先找运营问清楚再决定。";
    }

    static String memberGateCta(boolean hasEmail) {
        return hasEmail ? "立即开通 / 续费" : "去激活";
    }

    static String catalogGateCta(boolean hasEmail) {
        // Reuses the member CTA so both gates show the same button text.
        return memberGateCta(hasEmail);
    }

    /** 一句话身份标（固定短词，配 identityBadgeStyle 配色）。 */
    static String identityBadge(String accessStatus, boolean superAdmin, boolean opsStaff,
                                boolean catalogCurator, boolean hasPaidMember) {
        // Order matters: disabled beats every role, roles beat membership, and paid or active
        // beats trial states. For example, superAdmin with status expired yields the admin label.
        String st = accessStatus == null ? "" : accessStatus;
        if ("disabled".equals(st)) return "停用";
        if (superAdmin) return "超管";
        if (opsStaff) return "运营";
        if (catalogCurator) return "选品官";
        if (hasPaidMember || "active".equals(st)) return "会员";
        return switch (st) {
            case "trial", "trial_grace", "trial_purged" -> "试用";
            case "expired" -> "到期";
            // An unknown or empty status is shown as trial, the same as the trial states.
            default -> "试用";
        };
    }

    /** 与 {@link #identityBadge} 同义的 CSS 类。 */
    static String identityBadgeStyle(String accessStatus, boolean superAdmin, boolean opsStaff,
                                     boolean catalogCurator, boolean hasPaidMember) {
        // The style is derived from the computed label, not from the inputs, so the two stay in
        // step. Trial and any unmatched label use the trial class.
        String label = identityBadge(accessStatus, superAdmin, opsStaff, catalogCurator, hasPaidMember);
        return switch (label) {
            case "超管" -> "vip-badge-admin";
            case "运营" -> "vip-badge-ops";
            case "选品官" -> "vip-badge-curator";
            case "会员" -> "vip-badge-member";
            case "停用", "到期" -> "vip-badge-off";
            default -> "vip-badge-trial";
        };
    }

    static String vipBadge(String accessStatus, String planLabel) {
        return identityBadge(accessStatus, false, false, false, "active".equals(accessStatus));
    }

    static String vipBadge(String accessStatus, String planLabel, boolean hidePaidBadge) {
        // hidePaidBadge is passed as the ops flag, so when it is true the result is the ops label
        // unless the status is disabled.
        return identityBadge(accessStatus, false, hidePaidBadge, false,
                "active".equals(accessStatus) || hidePaidBadge);
    }

    static String vipBadgeStyle(String accessStatus, String planLabel) {
        return identityBadgeStyle(accessStatus, false, false, false, "active".equals(accessStatus));
    }

    static String vipBadgeStyle(String accessStatus, String planLabel, boolean hidePaidBadge) {
        return identityBadgeStyle(accessStatus, false, hidePaidBadge, false,
                "active".equals(accessStatus) || hidePaidBadge);
    }

    static String source(String source) {
        // Null is switched as an empty string because switching on a null String throws. Unmatched
        // codes go to text, which returns them unchanged.
        return switch (source == null ? "" : source) {
            case "catalog" -> "选品库";
            case "shop" -> "我的店铺";
            default -> text(source);
        };
    }

    static String jobStatus(String status) {
        return switch (status == null ? "" : status) {
            case "draft" -> "草稿";
            case "running" -> "进行中";
            case "done" -> "已完成";
            case "partial" -> "部分成功";
            default -> text(status);
        };
    }

    static String jobStatusTagClass(String status) {
        return switch (status == null ? "" : status) {
            case "done" -> "tag-on";
            case "running" -> "tag-wait";
            case "partial" -> "tag-warn";
            case "draft" -> "tag-off";
            default -> "tag-off";
        };
    }

    static String jobEntries(JsonNode items) {
        // Null, non-array or empty input gives 0/0.
        if (items == null || !items.isArray() || items.isEmpty()) return "0/0 条";
        int total = items.size();
        int ok = 0;
        for (JsonNode it : items) {
            String s = it.path("status").asText("");
            // created, released and purged count as done; other statuses count only toward the
            // total. For example, [created, failed, released] gives 2/3.
            if ("created".equals(s) || "released".equals(s) || "purged".equals(s)) ok++;
        }
        return ok + "/" + total + " 条";
    }

    static String itemStatus(String status) {
        return switch (status == null ? "" : status) {
            case "reserved" -> "排队中";
            case "created" -> "已写入草稿";
            case "failed" -> "失败";
            case "released" -> "已释放";
            case "purged" -> "已清图";
            default -> text(status);
        };
    }

    /**
     * Keyed by the already-translated Chinese shop label rather than a raw code; unknown labels
     * get tag-off.
     */
    static String shopStatusTagClass(String statusLabel) {
        return switch (statusLabel == null ? "" : statusLabel) {
            case "在售", "售罄" -> "tag-on";
            case "草稿", "未上架", "待发布" -> "tag-wait";
            case "失败" -> "tag-fail";
            case "已下架" -> "tag-off";
            default -> "tag-off";
        };
    }

    static String plan(String plan) {
        return switch (plan == null ? "" : plan) {
            case "standard" -> "基础版会员";
            case "pro" -> "专业版";
            // Null and the empty string both mean no plan, since null is mapped to empty before
            // the switch.
            case "" -> "未开通";
            default -> text(plan);
        };
    }

    static String emailStatus(boolean verified) {
        return verified ? "已激活" : "未激活";
    }

    static String accountStatus(String status) {
        return switch (status == null ? "" : status) {
            case "trial" -> "试用中";
            case "trial_grace", "trial_purged" -> "试用已结束";
            case "active" -> "已开通";
            case "expired" -> "已到期";
            case "disabled" -> "已停用";
            default -> text(status);
        };
    }

    static String jobError(String error) {
        return UserFacingErrors.fission(error);
    }

    /** 闲鱼商品链接；无商品 ID 返回空串 */
    static String goofishItemUrl(String fishItemId) {
        // A lone dash counts as no ID, like null or blank. The ID is trimmed before it is
        // appended.
        if (fishItemId == null || fishItemId.isBlank() || "-".equals(fishItemId)) return "";
        return "https://www.goofish.com/item?id=" + fishItemId.trim();
    }

    static String mother(String motherType, String motherRef) {
        if (motherRef == null || motherRef.isBlank()) return "";
        // Catalog mothers get a prefix word; other types show the reference as it is.
        return "catalog".equals(motherType) ? "选品 " + motherRef : motherRef;
    }

    static String formatTime(String iso) {
        if (iso == null || iso.isBlank()) return "";
        try {
            Instant instant = Instant.parse(iso);
            // Converts to UTC+8 local time, so an instant at 16:30Z shows as 00:30 on the
            // following day.
            LocalDateTime local = LocalDateTime.ofInstant(instant, ZoneId.of("Asia/Shanghai"));
            return local.format(DateTimeFormatter.ofPattern("MM-dd HH:mm"));
        } catch (Exception e) {
            // On parse failure the raw text is returned with T turned into a space and Z dropped;
            // seconds and fractions are kept.
            return iso.replace('T', ' ').replace("Z", "");
        }
    }

    /** 去掉时分秒，只留日期；解析失败时取前 10 位 */
    static String formatDate(String iso) {
        if (iso == null || iso.isBlank()) return "";
        try {
            Instant instant = Instant.parse(iso);
            LocalDateTime local = LocalDateTime.ofInstant(instant, ZoneId.of("Asia/Shanghai"));
            return local.format(DateTimeFormatter.ofPattern("yyyy-MM-dd"));
        } catch (Exception e) {
            // This fallback assumes a yyyy-MM-dd prefix. Strings shorter than 10 characters are
            // returned whole.
            return iso.length() >= 10 ? iso.substring(0, 10) : iso;
        }
    }

    static boolean isPermanentExpire(String iso) {
        if (iso == null || iso.isBlank()) return false;
        try {
            LocalDateTime end = LocalDateTime.ofInstant(Instant.parse(iso), ZoneId.of("Asia/Shanghai"));
            // A year of 2099 or later in Shanghai time marks the expiry as permanent.
            return end.getYear() >= 2099;
        } catch (Exception e) {
            // An unparseable string counts as permanent only if it starts with 2099.
            return iso.startsWith("2099");
        }
    }

    /** 到期标签：剩余 X 天 / 今天到期 / 已过期 / 永久 */
    static String formatExpireLabel(String iso) {
        // The permanent check runs first so far-future dates never show a huge day count.
        if (isPermanentExpire(iso)) return "永久";
        String d = formatDate(iso);
        // An empty d means the input was null or blank.
        if (d.isBlank()) return "";
        try {
            ZoneId z = ZoneId.of("Asia/Shanghai");
            LocalDate expire = Instant.parse(iso).atZone(z).toLocalDate();
            LocalDate today = LocalDate.now(z);
            // Counts calendar days between Shanghai local dates, so an expiry later today gives 0
            // and one just after midnight tomorrow gives 1.
            long days = ChronoUnit.DAYS.between(today, expire);
            if (days > 0) return "剩余 " + days + " 天（至 " + d + "）";
            if (days == 0) return "今天到期（" + d + "）";
            return "已过期（至 " + d + "）";
        } catch (Exception e) {
            // If formatDate fell back to slicing, parsing fails here too, and the sliced date is
            // shown without a countdown.
            return d;
        }
    }

    /**
     * Null-safe pass-through used as the default branch of the code mappers.
     */
    private static String text(String value) {
        return value == null ? "" : value;
    }
}
