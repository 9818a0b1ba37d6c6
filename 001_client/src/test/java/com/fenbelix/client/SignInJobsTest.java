package com.fenbelix.client;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.stage.PopupWindow;
import javafx.stage.Window;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Jobs §1: register with the mailed code, log in (remember me, captcha), forgot / reset, log out. */
class SignInJobsTest {

    @BeforeAll
    static void up() throws Exception {
        AppDriver.start();
    }

    /** The newest code the stand-in mailed to this address (logs/mail-dev.log in the working directory). */
    static String mailCode(String email) throws Exception {
        String code = null;
        for (String line : Files.readAllLines(Path.of("logs", "mail-dev.log"))) {
            if (line.contains("收件人 " + email + " ")) {
                code = line.replaceAll(".*验证码：(\\d{6}).*", "$1");
            }
        }
        return code;
    }

    static void toLogin() {
        if (AppDriver.inShell()) {
            AppDriver.run(AppDriver.app::logout);
        }
        AppDriver.see("忘记密码");
    }

    /** Opens the me-menu (top right) and picks an item from its popup. */
    static void meMenu(String item) {
        Button me = (Button) AppDriver.one(Node.class, n -> n.getStyleClass().contains("me-btn"), "me button");
        AppDriver.run(me::fire);
        AppDriver.until("me menu " + item, () -> popupButton(item) != null);
        AppDriver.run(popupButton(item)::fire);
    }

    private static Button popupButton(String text) {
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

    private static String onlyCaptcha() {
        AppDriver.until("one captcha", () -> AppDriver.backend.captchas.size() == 1);
        return AppDriver.backend.captchas.values().iterator().next();
    }

    @Test
    void registerWithTheMailedCodeThenLogOutAndLogInRemembered() throws Exception {
        toLogin();
        AppDriver.click("注册");
        String user = "reg" + System.nanoTime() % 1_000_000;
        String mail = user + "@example.com";
        AppDriver.type("3–32 位字母、数字或下划线", user);
        AppDriver.type("至少 8 位，含字母和数字", "pass1234");
        AppDriver.type("再输入一次", "pass1234");
        AppDriver.type("用来收验证码、找回密码", mail);
        AppDriver.click("获取验证码");
        AppDriver.see("logs/mail-dev.log");
        AppDriver.type("6 位验证码", mailCode(mail));
        AppDriver.click("注册");
        AppDriver.until("shell after register", AppDriver::inShell);
        AppDriver.see(user);

        meMenu("退出登录");
        AppDriver.type("请输入账号", user);
        AppDriver.type("请输入密码", "pass1234");
        CheckBox remember = AppDriver.one(CheckBox.class, c -> c.getText().startsWith("记住账号密码"), "remember");
        AppDriver.run(() -> remember.setSelected(true));
        AppDriver.click("登录");
        AppDriver.until("shell", AppDriver::inShell);
        meMenu("退出登录");
        TextField account = AppDriver.one(TextField.class, f -> "请输入账号".equals(f.getPromptText()), "account");
        assertEquals(user, AppDriver.fx(account::getText));
        assertTrue(AppDriver.one(CheckBox.class, c -> c.getText().startsWith("记住账号密码"), "remember").isSelected());
        new LocalSettingsStore().saveRememberedLogin("", "", false);
    }

    @Test
    void forgotPasswordResetsItWithTheMailedCode() throws Exception {
        String user = AppDriver.newUser();
        toLogin();
        AppDriver.backend.captchas.clear();
        AppDriver.click("忘记密码");
        AppDriver.type("输入注册时绑定的邮箱", user + "@example.com");
        AppDriver.type("图形验证码", onlyCaptcha());
        AppDriver.click("发送");
        AppDriver.see("验证码已发送到邮箱");
        AppDriver.type("6 位验证码", mailCode(user + "@example.com"));
        AppDriver.type("至少 8 位，含字母和数字", "newpass99");
        AppDriver.type("再输入一次", "newpass99");
        AppDriver.click("重置密码");
        AppDriver.type("请输入账号", user);
        AppDriver.type("请输入密码", "newpass99");
        AppDriver.click("登录");
        AppDriver.until("shell with the new password", AppDriver::inShell);
    }

    @Test
    void threeFailedLoginsAskForTheCaptchaWhichThenLetsTheRightPasswordIn() {
        String user = AppDriver.newUser();
        toLogin();
        AppDriver.type("请输入账号", user);
        AppDriver.type("请输入密码", "wrong-one");
        TextArea err = null;
        for (int i = 0; i < 3; i++) {
            AppDriver.click("登录");
            TextArea e = err != null ? err
                    : AppDriver.one(TextArea.class, t -> t.getText().contains("账号或密码错误"), "login error");
            AppDriver.until("failure " + i, () -> !e.getText().isEmpty());
            AppDriver.run(() -> e.setText(""));
            err = e;
        }
        AppDriver.type("请输入密码", "pass1234");
        AppDriver.type("4 位验证码", "????");
        AppDriver.click("登录");
        AppDriver.see("图形验证码错误");
        AppDriver.backend.captchas.clear();
        AppDriver.click("换");
        AppDriver.type("4 位验证码", onlyCaptcha());
        AppDriver.click("登录");
        AppDriver.until("shell after the captcha", AppDriver::inShell);
    }

    @Test
    void aRejectedTokenDuringTheSessionLogsOut() {
        String user = AppDriver.newUser();
        AppDriver.login(user);
        AppDriver.backend.tokens.values().removeIf(a -> user.equals(a.username));
        AppDriver.click("帮助");
        AppDriver.see("忘记密码");
        assertTrue(!AppDriver.inShell());
    }

    @Test
    void rememberedLoginLastsThirtyDaysThenIsCleared() {
        String raw = LocalSettingsStore.encodeRememberPayload("u", "p|w", 1000);
        assertEquals(new LocalSettingsStore.RememberedLogin("u", "p|w"), LocalSettingsStore.parseRememberPayload(raw, 1000));
        assertNull(LocalSettingsStore.parseRememberPayload(raw, 1001));
        assertNull(LocalSettingsStore.parseRememberPayload("12|%%|x", 0));
        LocalSettingsStore store = new LocalSettingsStore();
        long before = System.currentTimeMillis();
        store.saveRememberedLogin("u", "p", true);
        long until = Long.parseLong(store.get(LocalSettingsStore.REMEMBER_LOGIN).split("\\|")[0]);
        assertTrue(until - before >= 30 * 86_400_000L && until - before < 30 * 86_400_000L + 60_000);
        store.updateRememberedUsername("u2");
        assertTrue(store.get(LocalSettingsStore.REMEMBER_LOGIN).startsWith(until + "|"));
        assertEquals("u2", store.loadRememberedLogin().username());
        store.put(LocalSettingsStore.REMEMBER_LOGIN, LocalSettingsStore.encodeRememberPayload("u", "p", before - 1));
        assertNull(store.loadRememberedLogin());
        assertEquals("", store.get(LocalSettingsStore.REMEMBER_LOGIN));
    }
}
