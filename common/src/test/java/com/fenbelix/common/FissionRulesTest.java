/*
 * Pins boundary values for the fission rule classes. These cover copy-count limits and the retry
 * action chosen from a copy's status and stored item id. They also cover parsing item ids from a
 * request body and which order status codes count as effective.
 */
package com.fenbelix.common;

import static com.fenbelix.common.FissionRetryRules.Action.CONTINUE;
import static com.fenbelix.common.FissionRetryRules.Action.REJECT;
import static com.fenbelix.common.FissionRetryRules.Action.RERESERVE;
import static com.fenbelix.common.FissionRetryRules.Action.SKIP;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** FissionNRules、FissionRetryRules、FissionOrderRules。 */
class FissionRulesTest {

    @Test
    void copyLimits() {
        // Ten copies is the limit without boost and eleven exceeds it. With boost, 500 passes, and
        // the technical ceiling sits at 2000.
        assertFalse(FissionNRules.exceedsWithoutBoost(10, false));
        assertTrue(FissionNRules.exceedsWithoutBoost(11, false));
        assertFalse(FissionNRules.exceedsWithoutBoost(500, true));
        assertFalse(FissionNRules.exceedsTechnicalMax(2000));
        assertTrue(FissionNRules.exceedsTechnicalMax(2001));
        // The large-batch confirmation starts at exactly 20.
        assertFalse(FissionNRules.needsLargeBatchConfirm(19));
        assertTrue(FissionNRules.needsLargeBatchConfirm(20));
    }

    @Test
    void addCopiesOverflowStillRejected() {
        assertEquals(30, FissionNRules.addCopies(10, 20));
        // Adding past Integer.MAX_VALUE or below Integer.MIN_VALUE must still give a value the
        // technical maximum rejects, so an overflow cannot wrap into an allowed count.
        assertTrue(FissionNRules.exceedsTechnicalMax(FissionNRules.addCopies(Integer.MAX_VALUE, 1)));
        assertTrue(FissionNRules.exceedsTechnicalMax(FissionNRules.addCopies(Integer.MIN_VALUE, -1)));
    }

    @Test
    void retryActionByStatus() {
        // A non-blank item id means skip whatever the status. With a blank id, "failed" needs a
        // new reservation and "reserved" continues. Status matching is case-sensitive, so
        // "Reserved" is rejected.
        assertEquals(SKIP, FissionRetryRules.action("failed", "123"));
        assertEquals(SKIP, FissionRetryRules.action("created", " "));
        assertEquals(CONTINUE, FissionRetryRules.action("reserved", null));
        assertEquals(RERESERVE, FissionRetryRules.action("failed", ""));
        assertEquals(REJECT, FissionRetryRules.action("Reserved", null));
        assertTrue(FissionRetryRules.canRetry("failed", null));
        assertFalse(FissionRetryRules.canRetry("created", null));
    }

    @Test
    void parseItemIds() {
        Map<String, Object> body = new HashMap<>();
        body.put("itemId", 7);
        // itemId comes first, then itemIds in order. Nulls and blanks are dropped and duplicates
        // kept, giving [7, 8, 7]. A plain string under itemIds gives nothing, and "1.0" is not
        // accepted as a long.
        body.put("itemIds", Arrays.asList("8", null, " ", 7L));
        assertEquals(List.of(7L, 8L, 7L), FissionRetryRules.parseItemIds(body));
        assertEquals(List.of(), FissionRetryRules.parseItemIds(Map.of("itemIds", "9")));
        assertThrows(NumberFormatException.class, () -> FissionRetryRules.parseItemIds(Map.of("itemId", "1.0")));
    }

    @Test
    void effectiveOrderStatuses() {
        // Among the codes tried, only 12 and 21 to 23 are effective; 11, 24 and null are not.
        for (int s : new int[] {12, 21, 22, 23}) {
            assertTrue(FissionOrderRules.isEffectiveStatus(s), "status " + s);
        }
        assertFalse(FissionOrderRules.isEffectiveStatus(11));
        assertFalse(FissionOrderRules.isEffectiveStatus(24));
        assertFalse(FissionOrderRules.isEffectiveStatus((Integer) null));
    }
}
