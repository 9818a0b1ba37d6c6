/*
 * Exercises the goofish integration through the running app. One test clears the stored shelf and
 * shop, enters keys in the settings tab and waits for the seeded shops and items after the
 * connection test. The other reserves one copy on the backend and runs FissionEngine with the
 * app's own ApiClient and GoofishClient, then reads the draft back. field() reads private app
 * fields by reflection, so both tests depend on the names local, api, goofish and loadShopShelf.
 */
package com.fenbelix.client;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fenbelix.client.fission.FissionEngine;
import com.fenbelix.client.image.ImageFissionProcessor;
import javafx.scene.control.ComboBox;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static com.fenbelix.client.AppDriver.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** 闲管家 through the app: the connection test lists the shops, the first sync fills the shelf, FissionEngine makes a draft. */
class GoofishJobsTest {

    @BeforeAll
    static void up() throws Exception {
        start();
    }

    @Test
    void connectionTestListsTheShopsAndTheFirstSyncFillsMyShop() throws Exception {
        login(newUser());
        click("设置");
        click("闲管家");
        LocalSettingsStore local = field("local");
        var reload = XianyuAssistantApp.class.getDeclaredMethod("loadShopShelf");
        reload.setAccessible(true);
        run(() -> { // a first use: no shelf stored yet (cleared in one FX turn: no pending save restores it)
            local.put(LocalSettingsStore.SHOP_PRODUCT_SHELF, "");
            local.put(LocalSettingsStore.SELLER_SHOP, "");
            try {
                // Reloading makes the UI show the empty shelf before the connection test runs.
                reload.invoke(app);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        });
        type("AppKey", goofish.appKey());
        type("AppSecret", goofish.appSecret());
        click("测连接");
        // Waits until some combo holds exactly two entries, and they are the two seeded shop
        // names.
        until("seeded shops", () -> all(ComboBox.class, c -> c.getItems().size() == 2).stream()
                .anyMatch(c -> c.getItems().toString().contains("小鱼好物") && c.getItems().toString().contains("资料铺子")));
        see("iPhone 13 128G 蓝色 95新");
        see("北欧风陶瓷花瓶");
    }

    @Test
    void fissionEngineCreatesADraftTheStandInDetails() throws Exception {
        login(newUser());
        LocalSettingsStore local = field("local");
        local.put(LocalSettingsStore.APP_KEY, goofish.appKey());
        local.put(LocalSettingsStore.APP_SECRET, goofish.appSecret());
        ApiClient api = field("api");
        GoofishClient gf = field("goofish");
        JsonNode mother = gf.getProduct(710002);
        // One physical item copied from product 710002 in shop 1 is reserved; the first reserved
        // entry is what runOne receives.
        ObjectNode body = api.obj().put("source", "shop").put("currentShopUsername", "tb_demo_shop1");
        body.putArray("items").addObject().put("sourceRef", "710002").put("title", mother.path("title").asText())
                .put("goodsKind", "physical").put("estimatedImages", 1).put("province", 11).put("city", 1101).put("district", 110101)
                .put("shopUsername", "tb_demo_shop1");
        JsonNode reserved = api.post("/api/v1/fission/reserve", body).path("items").get(0);
        FissionEngine.CopyResult r = new FissionEngine(api, gf).runOne(reserved, mother, "tb_demo_shop1", "physical",
                ImageFissionProcessor.ProcessOptions.defaults(), p -> { });
        assertTrue(r.ok(), r.message());
        JsonNode draft = gf.getProduct(Long.parseLong(r.xianProductId()));
        // The draft is removed before the asserts, so a failed assert still leaves shop 1 as
        // seeded.
        goofish.removeProduct(draft.path("product_id").asLong()); // leave shop 1 as seeded
        assertEquals(mother.path("title").asText(), draft.path("title").asText());
        assertEquals("tb_demo_shop1", draft.path("publish_shop").path(0).path("user_name").asText());
        // 10 is the product_status a newly created draft reports.
        assertEquals(10, draft.path("product_status").asInt());
    }

    @SuppressWarnings("unchecked")
    private static <T> T field(String name) throws Exception {
        var f = XianyuAssistantApp.class.getDeclaredField(name);
        f.setAccessible(true);
        // T is inferred from the caller's variable, so a wrong type only fails with
        // ClassCastException at the assignment.
        return (T) f.get(app);
    }
}
