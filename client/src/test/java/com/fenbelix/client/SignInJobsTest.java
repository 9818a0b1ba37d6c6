/*
 * Sign-in jobs run against the live login screen: registering with an emailed code, remembered
 * login, password reset, the captcha after failed logins, and logout when the session token is
 * dropped. Codes are read back from the `logs/mail-dev.log` file, and captcha answers from
 * `backend.captchas`. `captchasSettle` waits until captcha loading has stopped changing before a
 * test reads or clears the captchas, so a late load cannot add a second one. One unit test covers
 * the encoding and expiry of the remembered-login payload.
 */
package com.fenbelix.client;

import com.fasterxml.jackson.databind.JsonNode;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;
import javafx.stage.PopupWindow;
import javafx.stage.Window;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static com.fenbelix.client.AppDriver.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Jobs §1: register with the mailed code, log in (remember me, captcha), forgot / reset, log out. */
class SignInJobsTest {

    @BeforeAll
    static void up() throws Exception {
        start();
    }

    /** The newest code the stand-in mailed to this address (logs/mail-dev.log in the working directory). */
    static String mailCode(String email) throws Exception {
        // Every line addressed to this email overwrites `code`, so the last and newest one wins.
        // With no match, the result is `null`.
        String code = null;
        for (String line : Files.readAllLines(Path.of("logs", "mail-dev.log"))) {
            if (line.contains("收件人 " + email + " ")) {
                // The regex replaces the whole line with the six digits. A matching line without
                // that pattern would be kept unchanged.
                code = line.replaceAll(".*验证码：(\\d{6}).*", "$1");
            }
        }
        return code;
    }

    static void toLogin() {
        // Logs out first when the shell is showing, so the tests start from the login screen.
        if (inShell()) {
            run(app::logout);
        }
        see("忘记密码");
    }

    /** Opens the me-menu (top right) and picks an item from its popup. */
    static void meMenu(String item) {
        // A page repainted right after login may close the popup: open it again until it stays.
        for (int i = 0; i < 10 && fx(() -> popupButton(item)) == null; i++) {
            Button me = (Button) one(Node.class, n -> n.getStyleClass().contains("me-btn"), "me button");
            run(me::fire);
            sleep(300);
        }
        until("me menu " + item, () -> popupButton(item) != null);
        run(popupButton(item)::fire);
    }

    private static Button popupButton(String text) {
        // Looks only in popup windows that are showing, and returns the first `Button` whose text
        // is exactly `text`, or `null`.
        for (Window w : Window.getWindows()) {
            if (w instanceof PopupWindow && w.isShowing()) {
                for (Node n : w.getScene().getRoot().lookupAll(".button")) {
                    if (n instanceof Button b && text.equals(b.getText())) {
                        return b;
                    }
                }
            }
        }
        return null;
    }

    /** Waits until no captcha load is in flight: the issued captchas and the shown images hold still for 0.3 s. */
    private static void captchasSettle() {
        // One-element arrays give the lambda state it can change across checks.
        Object[] last = {null};
        int[] still = {0};
        until("captchas settle", () -> {
            // A snapshot pairs the issued captcha ids with the images currently shown. Any change
            // resets the count of unchanged checks, and three unchanged checks in a row count as
            // settled.
            Object now = List.of(Set.copyOf(backend.captchas.keySet()),
                    all(ImageView.class, v -> v.getImage() != null).stream().map(ImageView::getImage).toList());
            still[0] = now.equals(last[0]) ? still[0] + 1 : 0;
            last[0] = now;
            return still[0] >= 3;
        });
    }

    private static String onlyCaptcha() {
        // With exactly one captcha issued, its stored value is the answer to type.
        until("one captcha", () -> backend.captchas.size() == 1);
        captchasSettle();
        return backend.captchas.values().iterator().next();
    }

    @Test
    void theCaptchaLoadsWithoutHoldingTheScreen() {
        CountDownLatch slow = new CountDownLatch(1);
        ApiClient api = new ApiClient() {
            @Override
            public JsonNode getAnonymous(String path) {
                try {
                    // The latch holds the captcha request for up to 5 s, so building the row has
                    // to finish without waiting for it.
                    slow.await(5, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return super.getAnonymous(path);
            }
        };
        api.setBaseUrl(backend.baseUrl());
        long started = System.nanoTime();
        Forms.CaptchaRow row = fx(() -> Forms.captcha(api));
        assertTrue(System.nanoTime() - started < TimeUnit.SECONDS.toNanos(2), "the captcha row is built without waiting for the server");
        // Once the latch is released, the image arrives and the row's `captchaId` is one the
        // backend issued.
        slow.countDown();
        until("captcha image", () -> row.image.getImage() != null && backend.captchas.containsKey(row.captchaId));
    }

    @Test
    void registerWithTheMailedCodeThenLogOutAndLogInRemembered() throws Exception {
        toLogin();
        click("注册");
        // The username takes the last six digits of `nanoTime`, so repeated runs do not reuse a
        // name.
        String user = "reg" + System.nanoTime() % 1_000_000;
        String mail = user + "@example.com";
        type("3–32 位字母、数字或下划线", user);
        type("至少 8 位，含字母和数字", "pass1234");
        type("再输入一次", "pass1234");
        type("用来收验证码、找回密码", mail);
        click("获取验证码");
        see("logs/mail-dev.log");
        type("6 位验证码", mailCode(mail));
        click("注册");
        until("shell after register", AppDriver::landed);
        see(user);

        meMenu("退出登录");
        type("请输入账号", user);
        type("请输入密码", "pass1234");
        CheckBox remember = one(CheckBox.class, c -> c.getText().startsWith("记住账号密码"), "remember");
        run(() -> remember.setSelected(true));
        click("登录");
        until("shell", AppDriver::landed);
        meMenu("退出登录");
        TextField account = one(TextField.class, f -> "请输入账号".equals(f.getPromptText()), "account");
        // After logging out, the remembered account is filled in and the box stays ticked.
        assertEquals(user, fx(account::getText));
        assertTrue(one(CheckBox.class, c -> c.getText().startsWith("记住账号密码"), "remember").isSelected());
        // Clearing the remembered login keeps later tests from starting prefilled.
        new LocalSettingsStore().saveRememberedLogin("", "", false);
    }

    @Test
    void forgotPasswordResetsItWithTheMailedCode() throws Exception {
        String user = newUser();
        toLogin();
        // Clearing the captchas means `onlyCaptcha` sees only the one this reset screen issues.
        backend.captchas.clear();
        click("忘记密码");
        type("输入注册时绑定的邮箱", user + "@example.com");
        type("图形验证码", onlyCaptcha());
        click("发送");
        see("验证码已发送到邮箱");
        type("6 位验证码", mailCode(user + "@example.com"));
        type("至少 8 位，含字母和数字", "newpass99");
        type("再输入一次", "newpass99");
        click("重置密码");
        type("请输入账号", user);
        type("请输入密码", "newpass99");
        click("登录");
        until("shell with the new password", AppDriver::landed);
    }

    @Test
    void threeFailedLoginsAskForTheCaptchaWhichThenLetsTheRightPasswordIn() {
        String user = newUser();
        toLogin();
        type("请输入账号", user);
        type("请输入密码", "wrong-one");
        for (int i = 0; i < 3; i++) {
            click("登录");
            TextArea err = one(TextArea.class, t -> t.getText().contains("账号或密码错误"), "login failure " + i);
            // The error text is cleared after each failure, so the next `one` has to find a new
            // failure message.
            run(() -> err.setText(""));
        }
        type("请输入密码", "pass1234");
        type("4 位验证码", "????");
        click("登录");
        see("图形验证码错误");
        // After the wrong captcha, loading is allowed to settle, then the captchas are cleared and
        // 换 fetches a new one, which becomes the only answer.
        captchasSettle();
        backend.captchas.clear();
        click("换");
        type("4 位验证码", onlyCaptcha());
        click("登录");
        until("shell after the captcha", AppDriver::landed);
    }

    @Test
    void aRejectedTokenDuringTheSessionLogsOut() {
        String user = newUser();
        login(user);
        // Removing this user's tokens makes the next request fail. Clicking 帮助 again sends
        // requests until the login screen shows.
        backend.tokens.values().removeIf(a -> user.equals(a.username));
        until("logged out by the next call", () -> {
            all(Button.class, b -> "帮助".equals(b.getText())).forEach(Button::fire);
            return screenText().contains("忘记密码");
        });
        assertFalse(inShell());
    }

    @Test
    void rememberedLoginLastsThirtyDaysThenIsCleared() {
        String raw = LocalSettingsStore.encodeRememberPayload("u", "p|w", 1000);
        // The expiry is inclusive: the payload parses at time 1000 and is `null` at 1001. A
        // password containing `|` comes back whole, and a malformed payload gives `null`.
        assertEquals(new LocalSettingsStore.RememberedLogin("u", "p|w"), LocalSettingsStore.parseRememberPayload(raw, 1000));
        assertNull(LocalSettingsStore.parseRememberPayload(raw, 1001));
        assertNull(LocalSettingsStore.parseRememberPayload("12|%%|x", 0));
        LocalSettingsStore store = new LocalSettingsStore();
        long before = System.currentTimeMillis();
        store.saveRememberedLogin("u", "p", true);
        long until = Long.parseLong(store.get(LocalSettingsStore.REMEMBER_LOGIN).split("\\|")[0]);
        // Saving sets the expiry 30 days ahead, within the minute the call may take.
        assertTrue(until - before >= 30 * 86_400_000L && until - before < 30 * 86_400_000L + 60_000);
        store.updateRememberedUsername("u2");
        // Changing the username keeps the stored expiry prefix.
        assertTrue(store.get(LocalSettingsStore.REMEMBER_LOGIN).startsWith(until + "|"));
        assertEquals("u2", store.loadRememberedLogin().username());
        store.put(LocalSettingsStore.REMEMBER_LOGIN, LocalSettingsStore.encodeRememberPayload("u", "p", before - 1));
        // An expired payload loads as `null` and also blanks the stored value.
        assertNull(store.loadRememberedLogin());
        assertEquals("", store.get(LocalSettingsStore.REMEMBER_LOGIN));
    }
}
