/*
 * Tests GoofishClient's error handling against its own GoofishStub, started on a free loopback
 * port. The stub is reached through the xyzs.goofishBaseUrl system property, which down()
 * restores. Each test gets a fresh settings map read by an anonymous LocalSettingsStore, so keys()
 * changes reach the very next request without touching the shared store.
 */
package com.fenbelix.client;

import com.fenbelix.common.GoofishException;
import com.fenbelix.stubs.goofish.GoofishStub;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** GoofishClient's error paths against its own stand-in; settings are kept in memory, not in the shared store. */
class GoofishClientTest {

    private static GoofishStub stub;
    private static String oldBase;
    /**
     * JUnit makes a new instance per test, so each test starts with an empty map.
     */
    private final Map<String, String> settings = new ConcurrentHashMap<>();
    private final GoofishClient client = new GoofishClient(new LocalSettingsStore() {
        @Override
        public String get(String name) {
            // Names that were never set read as "".
            return settings.getOrDefault(name, "");
        }
    });

    @BeforeAll
    static void up() throws Exception {
        stub = new GoofishStub();
        oldBase = System.getProperty("xyzs.goofishBaseUrl");
        // Port 0 lets the stub pick a free port, and start returns the port it bound.
        System.setProperty("xyzs.goofishBaseUrl", "http://127.0.0.1:" + stub.start("127.0.0.1", 0));
    }

    @AfterAll
    static void down() {
        if (oldBase == null) {
            System.clearProperty("xyzs.goofishBaseUrl");
        } else {
            System.setProperty("xyzs.goofishBaseUrl", oldBase);
        }
        stub.stop();
    }

    private void keys(String secret, int intervalMs) {
        settings.put(LocalSettingsStore.APP_KEY, stub.appKey());
        settings.put(LocalSettingsStore.APP_SECRET, secret);
        settings.put(LocalSettingsStore.REQUEST_INTERVAL_MS, String.valueOf(intervalMs));
    }

    @Test
    void wrongSecretGivesTheSignatureMessageAndTheRightOneIsReadAtOnce() {
        keys("wrong-secret", 0);
        GoofishException e = assertThrows(GoofishException.class, client::listShops);
        assertEquals(401, e.getCode());
        assertEquals("签名错误。请核对 AppKey / AppSecret。", e.getMessage());
        // The correct secret works on the next call with no restart, which shows the client reads
        // settings per request.
        keys(stub.appSecret(), 0);
        assertEquals(2, client.listShops().path("list").size());
    }

    @Test
    void qpsRejectionsAreRetriedAtTheIntervalThenGivenUp() {
        keys(stub.appSecret(), 100);
        // Three rejections at a 100 ms interval mean at least 3 × 100 = 300 ms of waiting before
        // success.
        stub.rejectNextAsQps(3);
        long t0 = System.nanoTime();
        assertEquals(2, client.listShops().path("list").size());
        assertTrue(System.nanoTime() - t0 >= 300_000_000L, "paced retries");
        // 50 rejections outlast the client's retries, so it gives up with 429.
        stub.rejectNextAsQps(50);
        GoofishException e = assertThrows(GoofishException.class, () -> client.getProduct(710001));
        assertEquals(429, e.getCode());
        assertTrue(e.getMessage().contains("已按间隔重试仍失败"), e.getMessage());
        // The count is cleared so later requests to the same stub are not refused.
        stub.rejectNextAsQps(0);
    }

    @Test
    void interruptWhileWaitingEndsTheRequestAndKeepsTheFlag() throws Exception {
        // The first listShops makes the next request wait out the 5000 ms interval; the interrupt
        // at 300 ms lands inside that wait.
        keys(stub.appSecret(), 5000);
        client.listShops();
        AtomicReference<Object> seen = new AtomicReference<>();
        Thread t = new Thread(() -> {
            try {
                client.listProducts(null, null, null, 1, 100);
                seen.set("no error");
            } catch (GoofishException e) {
                seen.set(e.getCode() + " " + e.getMessage() + " " + Thread.currentThread().isInterrupted());
            }
        });
        t.start();
        Thread.sleep(300);
        t.interrupt();
        t.join(2000);
        // The expected text is code 0, the interrupt message, and true because the thread's
        // interrupt flag is still set.
        assertEquals("0 请求已中断 true", seen.get());
    }
}
