/*
 * Checks the rules under the fission jobs without clicking through the UI: release-probe
 * decisions, FissionEngine's rollback, image md5s, order-pull windows and batching, and the
 * forbidden-word cache. Backend traffic goes through recording(), an ApiClient whose post logs
 * each path and body in order and can be told to fail. Goofish calls reach AppDriver's goofish
 * server with the keys that up() copies into the shared LOCAL store. Anonymous GoofishClient
 * subclasses override single calls to force a refusal or a fixed answer. up() must run before any
 * test, because both the keys and the mother products come from it.
 */
package com.fenbelix.client;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fenbelix.client.XianyuAssistantApp.ReleaseProbeKind;
import com.fenbelix.client.fission.FissionEngine;
import com.fenbelix.client.image.ImageFissionProcessor;
import com.fenbelix.common.AppKeyHash;
import com.fenbelix.common.GoofishException;
import javafx.scene.text.Text;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static com.fenbelix.client.XianyuAssistantApp.*;
import static org.junit.jupiter.api.Assertions.*;

/** Rules and error paths under the fission jobs: release probes, engine rollback, image md5, order pull, forbidden words. */
class FissionRulesTest {

    private static final ObjectMapper JSON = new ObjectMapper();
    /**
     * This store is shared and persistent; the tests write into it and never restore the earlier
     * values.
     */
    private static final LocalSettingsStore LOCAL = new LocalSettingsStore();

    @BeforeAll
    static void up() throws Exception {
        AppDriver.start();
        LOCAL.put("app_key", AppDriver.goofish.appKey());
        LOCAL.put("app_secret", AppDriver.goofish.appSecret());
    }

    /** An ApiClient that records each post (path and body) and answers {} or throws for paths containing failOn. */
    private static ApiClient recording(List<String> paths, List<JsonNode> bodies, String failOn) {
        // paths and bodies belong to the caller and fill in call order, so assertions can index
        // them. failOn matches by substring, so "commit" fails every /api/v1/fission/commit post
        // with a 500.
        ApiClient api = new ApiClient() {
            @Override
            public JsonNode post(String path, ObjectNode body) {
                paths.add(path);
                bodies.add(body);
                if (failOn != null && path.contains(failOn)) {
                    throw new ApiError(500, "服务暂时不可用");
                }
                return obj();
            }

            @Override
            public JsonNode uploadFissionImage(byte[] jpeg, String name) {
                // Uploads are answered locally and never call post, so they never show up in
                // paths.
                return obj().put("key", "k-" + name).put("url", "https://cdn.example/" + name);
            }
        };
        api.setToken("t");
        return api;
    }

    @Test
    void releaseProbesDeleteOnlyWhatIsGoneOrConfirmed() {
        assertTrue(needsSellingReleaseConfirm("soldout"));
        assertFalse(needsSellingReleaseConfirm("draft"));
        assertEquals(ReleaseProbeKind.SELLING, classifyReleaseProbe("selling"));
        assertEquals(ReleaseProbeKind.UNCLEAR, classifyReleaseProbe("present"));
        assertEquals(ReleaseProbeKind.UNCLEAR, classifyReleaseProbe(null));
        assertEquals(ReleaseProbeKind.DELETABLE, classifyReleaseProbe("missing"));
        assertFalse(mayDeleteAfterRecheck(ReleaseProbeKind.SELLING, false));
        assertTrue(mayDeleteAfterRecheck(ReleaseProbeKind.SELLING, true));
        assertFalse(mayDeleteAfterRecheck(ReleaseProbeKind.UNCLEAR, true));
        assertTrue(mayDeleteAfterRecheck(ReleaseProbeKind.DELETABLE, false));
        // Only missing, pending and draft count as safe; the empty string is treated as unsafe.
        for (String s : List.of("missing", "pending", "draft")) {
            assertTrue(coldReleaseSafeAfterProbe(s), s);
        }
        for (String s : List.of("selling", "soldout", "present", "")) {
            assertFalse(coldReleaseSafeAfterProbe(s), s);
        }
    }

    @Test
    void engineRollsBackWhenTheDraftFailsAndKeepsACreatedDraftWhenOnlyTheCommitFails() {
        // Product 710001 is read from AppDriver's goofish server using the keys in LOCAL.
        JsonNode mother = new GoofishClient(LOCAL).getProduct(710001);
        ObjectNode item = JSON.createObjectNode().put("itemId", 7).put("province", 330000).put("city", 330100).put("district", 330106);
        List<String> paths = new ArrayList<>();
        List<JsonNode> bodies = new ArrayList<>();
        GoofishClient refusing = new GoofishClient(LOCAL) {
            @Override
            public JsonNode createProduct(ObjectNode body) {
                // Every draft creation is refused, so the engine has to roll back the reserved
                // item.
                throw GoofishException.of(400, "类目不存在");
            }
        };
        // The last argument is a progress callback that is ignored here.
        FissionEngine.CopyResult r = new FissionEngine(recording(paths, bodies, null), refusing)
                .runOne(item, mother, "tb_demo_shop1", "physical", ImageFissionProcessor.ProcessOptions.defaults(), p -> { });
        assertFalse(r.ok());
        assertTrue(r.message().contains("类目不存在"), r.message());
        // Only rollback is posted, never commit; its body names item 7 and carries two keys.
        assertEquals(List.of("/api/v1/fission/rollback"), paths);
        assertEquals(7, bodies.get(0).path("itemId").asInt());
        assertEquals(2, bodies.get(0).path("keys").size());

        paths.clear();
        bodies.clear();
        GoofishClient creating = new GoofishClient(LOCAL) {
            @Override
            public JsonNode createProduct(ObjectNode body) {
                return JSON.createObjectNode().put("product_id", 990001);
            }
        };
        // With failOn set to "commit", the draft is created but every commit attempt throws.
        r = new FissionEngine(recording(paths, bodies, "commit"), creating)
                .runOne(item, mother, "tb_demo_shop1", "physical", ImageFissionProcessor.ProcessOptions.defaults(), p -> { });
        assertFalse(r.ok());
        assertEquals("990001", r.xianProductId());
        // Commit is tried twice before the rollback. The rollback body has no keys, and the draft
        // 990001 stays reported on the result.
        assertEquals(List.of("/api/v1/fission/commit", "/api/v1/fission/commit", "/api/v1/fission/rollback"), paths);
        assertTrue(bodies.get(2).path("keys").isMissingNode());
    }

    @Test
    void imageProcessorGivesANewMd5EachTime() throws Exception {
        BufferedImage img = new BufferedImage(120, 90, BufferedImage.TYPE_INT_RGB);
        // A filled oval gives the JPEG real content to alter.
        img.getGraphics().fillOval(20, 10, 60, 60);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", out);
        byte[] src = out.toByteArray();
        ImageFissionProcessor p = new ImageFissionProcessor();
        ImageFissionProcessor.ProcessResult a = p.process(src);
        // The second call uses the stronger 重改（变化更大） preset, so the two results can be compared.
        ImageFissionProcessor.ProcessResult b = p.process(src, FissionDefaults.processOptions("重改（变化更大）"));
        assertEquals(ImageFissionProcessor.md5Hex(src), a.sourceMd5());
        assertEquals(ImageFissionProcessor.md5Hex(a.jpeg()), a.md5());
        // The output must differ from the source, and two runs must differ from each other.
        assertNotEquals(a.sourceMd5(), a.md5());
        assertNotEquals(a.md5(), b.md5());
        assertNotNull(ImageIO.read(new java.io.ByteArrayInputStream(b.jpeg())));
    }

    @Test
    void orderPullBackfillsOnceThenPullsThreeDaysADayInBatches() {
        List<long[]> ranges = new ArrayList<>();
        GoofishClient orders = new GoofishClient(LOCAL) {
            @Override
            public JsonNode listOrders(int page, int size, long begin, long end) {
                ranges.add(new long[]{begin, end});
                ObjectNode d = JSON.createObjectNode().put("count", 2);
                // Every window returns order A with status 22 plus an order named "B" followed by
                // the window start, with status 11.
                d.putArray("list").add(JSON.createObjectNode().put("order_no", "A").put("order_status", 22).put("product_id", 9))
                        .add(JSON.createObjectNode().put("order_no", "B" + begin).put("order_status", 11).put("product_id", 9));
                return d;
            }
        };
        List<String> paths = new ArrayList<>();
        List<JsonNode> bodies = new ArrayList<>();
        FissionOrderPull pull = new FissionOrderPull(LOCAL, recording(paths, bodies, null), orders);
        // An empty marker forces the one-time backfill.
        LOCAL.put(FissionOrderPull.KEY_BACKFILL_V1, "");
        pull.syncIfNeeded();
        // The backfill takes six windows; the first call ends latest and the sixth starts
        // earliest, together spanning WINDOW_BACKFILL_SEC.
        assertEquals(6, ranges.size());
        assertEquals(FissionOrderPull.WINDOW_BACKFILL_SEC, ranges.get(0)[1] - ranges.get(5)[0]);
        // Twelve rows come back but one body with one order is posted: the six A rows collapse
        // into one, and the status-11 B rows are not sent.
        assertEquals(1, bodies.size());
        assertEquals(1, bodies.get(0).path("orders").size());
        // The marker stores the AppKeyHash of the current key, which is why the next call does no
        // backfill.
        assertEquals(AppKeyHash.of(AppDriver.goofish.appKey()), LOCAL.get(FissionOrderPull.KEY_BACKFILL_V1));

        // With the backfill done and the last pull recent, no listOrders call is made.
        pull.syncIfNeeded();
        assertEquals(6, ranges.size());
        // A last pull 25 hours ago gives exactly one increment window of WINDOW_INCREMENT_SEC.
        LOCAL.put(FissionOrderPull.KEY_LAST_PULL_AT, String.valueOf(System.currentTimeMillis() - 25 * 3600_000L));
        pull.syncIfNeeded();
        assertEquals(7, ranges.size());
        assertEquals(FissionOrderPull.WINDOW_INCREMENT_SEC, ranges.get(6)[1] - ranges.get(6)[0]);
        long fiveDaysAgo = System.currentTimeMillis() - 5 * 24 * 3600_000L;
        LOCAL.put(FissionOrderPull.KEY_LAST_PULL_AT, String.valueOf(fiveDaysAgo));
        pull.syncIfNeeded();
        // begin is compared in seconds, so the millisecond timestamp is divided by 1000 first.
        assertTrue(ranges.get(ranges.size() - 1)[0] <= fiveDaysAgo / 1000, "the pull covers the gap since the last one");

        bodies.clear();
        Map<String, Object> hit = new HashMap<>(Map.of("orderNo", "X", "xianProductId", "9", "status", 22));
        // 1201 orders are posted in batches of at most 500, giving 500, 500 and 201.
        pull.ingestAll(Collections.nCopies(1201, hit));
        assertEquals(List.of(500, 500, 201), bodies.stream().map(b -> b.path("orders").size()).toList());
    }

    @Test
    void forbiddenDictionarySkipsTheBundleWhenTheVersionIsCurrentAndMarksHits() {
        String user = AppDriver.newUser();
        List<String> gets = new ArrayList<>();
        ApiClient api = new ApiClient() {
            @Override
            public JsonNode get(String path) {
                gets.add(path);
                return super.get(path);
            }
        };
        api.setBaseUrl(AppDriver.backend.baseUrl());
        // This is a real sign-in against the backend with pass1234, the password the other tests
        // use for newUser accounts.
        api.setToken(api.postAnonymous("/api/v1/auth/login", api.obj().put("username", user).put("password", "pass1234")).path("token").asText());
        // Version "0" makes the first sync fetch the bundle; the second sync sees the version is
        // current and reads only meta.
        LOCAL.put(ForbiddenDictCache.KEY_VERSION, "0");
        ForbiddenDictCache dict = new ForbiddenDictCache(LOCAL, api);
        dict.syncIfNeeded();
        dict.syncIfNeeded();
        assertEquals(List.of("/api/v1/tools/forbidden/meta", "/api/v1/tools/forbidden/bundle", "/api/v1/tools/forbidden/meta"), gets);
        // A fresh cache over the same LOCAL finds 20 words, which shows the bundle was saved
        // locally.
        assertEquals(20, new ForbiddenDictCache(LOCAL, api).size());
        assertTrue(dict.check("普通的二手手机").ok());
        ForbiddenDictCache.CheckResult r = dict.check("全网最低，私聊");
        // Hits come back in the order they appear in the text.
        assertEquals(List.of("全网最低", "私聊"), r.hits());
        // Only the children with the forbidden-hit class count, and they must be the two hit
        // words.
        List<String> marked = dict.highlight("全网最低，私聊", r.hits()).getChildren().stream()
                .filter(n -> n.getStyleClass().contains("forbidden-hit")).map(n -> ((Text) n).getText()).toList();
        assertEquals(List.of("全网最低", "私聊"), marked);
    }
}
