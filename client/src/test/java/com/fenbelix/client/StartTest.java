/*
 * Drives the running client through AppDriver to check the sign-in screen, and calls the
 * single-instance lock and the HelpReads string helpers directly.
 */
package com.fenbelix.client;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Start: the login card, the single-instance lock, help read state. */
class StartTest {

    @BeforeAll
    static void up() throws Exception {
        AppDriver.start();
    }

    @Test
    void startShowsTheLoginCard() {
        // Logs out first if an earlier test left the app in the shell, so the login card shows
        // whatever order the tests run in.
        if (AppDriver.inShell()) {
            AppDriver.run(AppDriver.app::logout);
        }
        AppDriver.one(javafx.scene.control.TextField.class, f -> "请输入账号".equals(f.getPromptText()), "account field");
        AppDriver.see("忘记密码");
    }

    @Test
    void secondInstanceCannotTakeTheLock() throws Exception {
        // Releasing first clears any lock already held in this process, so the first acquire
        // starts from a released state.
        XianyuAssistantApp.releaseInstanceLock();
        assertTrue(XianyuAssistantApp.tryAcquireInstanceLock());
        assertFalse(XianyuAssistantApp.tryAcquireInstanceLock());
        XianyuAssistantApp.releaseInstanceLock();
        assertTrue(XianyuAssistantApp.tryAcquireInstanceLock());
        XianyuAssistantApp.releaseInstanceLock();
    }

    @Test
    void helpReadsAreKeptOnceAndJunkReadsUnread() {
        String ids = HelpReads.mark(HelpReads.mark("", 7), 7);
        assertEquals(ids, HelpReads.mark(ids, 7));
        assertTrue(HelpReads.isRead(ids, 7));
        assertFalse(HelpReads.isRead("", 7));
        // Junk and empty entries must not read as id 0, and marking 5 onto such a list must keep 3
        // readable.
        assertFalse(HelpReads.isRead("x,,abc", 0));
        assertTrue(HelpReads.isRead(HelpReads.mark("x,,3", 5), 3));
    }
}
