/*
 * Decides what a retry should do with one fission item, based on its status string and platform
 * product id, and parses which item ids a request body names. action is the single decision point:
 * it checks alreadyCreated first, then the reserved and failed statuses, and canRetry is true only
 * for CONTINUE and RERESERVE. Status matching is exact and case-sensitive, so "Reserved" or null
 * falls through to REJECT.
 */
package com.fenbelix.common;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** 裂变重试幂等：已创建跳过；预占中可补发布；占坑失败可清理后重试占坑。 */
public final class FissionRetryRules {

    public enum Action {
        /** 已创建，跳过 */
        SKIP,
        /** 已占坑，仅补发布闲鱼 */
        CONTINUE,
        /** 失败，清理后重试占坑 */
        RERESERVE,
        /** 其他状态（未占坑等） */
        REJECT
    }

    private FissionRetryRules() {
    }

    /**
     * A non-blank product id means the item already exists on the platform whatever the status
     * says, so status failed together with an id still yields SKIP.
     */
    public static boolean alreadyCreated(String status, String xianProductId) {
        if (xianProductId != null && !xianProductId.isBlank()) {
            return true;
        }
        return "created".equals(status);
    }

    public static boolean canRetry(String status, String xianProductId) {
        Action a = action(status, xianProductId);
        return a == Action.CONTINUE || a == Action.RERESERVE;
    }

    public static Action action(String status, String xianProductId) {
        if (alreadyCreated(status, xianProductId)) {
            return Action.SKIP;
        }
        if ("reserved".equals(status)) {
            return Action.CONTINUE;
        }
        if ("failed".equals(status)) {
            return Action.RERESERVE;
        }
        return Action.REJECT;
    }

    /**
     * The result lists itemId first, then the itemIds entries in list order, and duplicates are
     * kept. itemId is parsed whenever it is non-null, while null or blank list entries are
     * skipped; non-numeric text throws NumberFormatException, an itemIds value that is not a List
     * is ignored, and a null body gives an empty list.
     */
    public static List<Long> parseItemIds(Map<String, Object> body) {
        List<Long> ids = new ArrayList<>();
        if (body == null) {
            return ids;
        }
        if (body.get("itemId") != null) {
            ids.add(Long.parseLong(String.valueOf(body.get("itemId"))));
        }
        Object raw = body.get("itemIds");
        if (raw instanceof List<?> list) {
            for (Object o : list) {
                if (o != null && !String.valueOf(o).isBlank()) {
                    ids.add(Long.parseLong(String.valueOf(o)));
                }
            }
        }
        return ids;
    }
}
