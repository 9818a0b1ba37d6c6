/*
 * Covers the settings tabs (account, security, goofish, about) and the update check, each test on
 * a fresh user. Results are checked against BackendStub's accounts and accountSeed, and against
 * the local settings store. Seed edits are undone in finally, and ShellJobsTest.keepingSettings
 * restores the goofish settings named after its block.
 */
package com.fenbelix.client;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fenbelix.stubs.backend.BackendStub;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static com.fenbelix.client.AppDriver.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

/** Jobs §18–21 and §2: settings (account, security, 闲管家, about) and the update check. */
class SettingsJobsTest {

    @BeforeAll
    static void up() throws Exception {
        start();
    }

    @Test
    void profileSavesNicknameAndAvatarAndLinksToPlans() {
        String user = newUser();
        login(user);
        click("设置");
        // The nickname field starts as the username, which shows the profile has loaded.
        until("profile loaded", () -> user.equals(one(TextField.class,
                f -> "最多 24 字".equals(f.getPromptText()), "nickname").getText()));
        type("最多 24 字", "小鱼掌柜");
        // The fourth avatar (index 3) must be saved as avatarId 3.
        ShellJobsTest.clickNode(all(Node.class, n -> n.getStyleClass().contains("avatar-pick")).get(3), 1);
        click("保存资料");
        see("资料已保存。");
        BackendStub.Account a = backend.accounts.get(user);
        assertEquals("小鱼掌柜", a.nickname);
        assertEquals(3, a.avatarId);
        until("top nick", () -> "小鱼掌柜".equals(((Label) ShellJobsTest.styled("top-nick")).getText()));
        click("开通 / 续费");
        see("¥88");
    }

    @Test
    void securityVerifiesAndChangesEmailThenUsernameAndPasswordThenClosesTheAccount() throws Exception {
        String user = newUser();
        BackendStub.Account a = backend.accounts.get(user);
        synchronized (a) {
            a.emailVerified = false;
        }
        login(user);
        see("邮箱未激活，激活后才能裂变。");
        click("去激活");
        see("用当前邮箱激活");
        click("激活邮箱");
        until("email forms closed", () -> all(TextField.class, f -> "新邮箱".equals(f.getPromptText())).isEmpty());
        click("去激活");
        click("发送");
        see("验证码已发送到当前邮箱");
        // mailCode gives the code sent to that address, so no mailbox is needed.
        type("当前邮箱收到的验证码", SignInJobsTest.mailCode(user + "@example.com"));
        click("激活");
        see("账号已激活。");
        see("换绑邮箱");

        String mail = "new" + user + "@example.com";
        type("新邮箱", mail);
        type("当前密码", "pass1234");
        click("发送");
        see("验证码已发送到新邮箱");
        type("验证码", SignInJobsTest.mailCode(mail));
        click("确认换绑");
        see("邮箱已更换。");
        assertEquals(mail, a.email);

        String renamed = "r" + user;
        click("修改");
        type("3–32 位字母、数字或下划线", renamed);
        type("确认新账号", renamed);
        type("当前密码", "pass1234");
        click("保存账号");
        // The new name must show as saved before the form is reopened only to test cancel.
        see("已改成 " + renamed);
        click("修改");
        click("取消");
        until("form cancelled", () -> all(TextField.class, f -> "确认新账号".equals(f.getPromptText())).isEmpty());
        click("修改密码");
        type("当前密码", "pass1234");
        type("至少 8 位，含字母和数字", "newpass99");
        type("确认新密码", "newpass99");
        click("保存密码");
        see("密码已修改");

        SignInJobsTest.meMenu("退出登录");
        type("请输入账号", renamed);
        type("请输入密码", "newpass99");
        click("登录");
        until("shell", AppDriver::inShell);
        click("设置");
        type("当前密码", "newpass99");
        // The answer is set before the click so the confirmation for closing the account is met
        // with 是.
        answer("是");
        click("申请注销");
        dialog("账号已注销。");
        see("忘记密码");
        // The account is gone under its renamed username.
        assertFalse(backend.accounts.containsKey(renamed));
    }

    @Test
    void goofishTabSavesKeysIntervalAndFissionDefaultsClampedWithoutBoost() {
        ShellJobsTest.keepingSettings(() -> {
            LocalSettingsStore ls = new LocalSettingsStore();
            login(newUser());
            click("设置");
            click("闲管家");
            type("AppKey", "demo-app-key");
            type("AppSecret", "demo-app-secret");
            type("请求间隔（毫秒，默认 200）", "500");
            // 25 is typed, but after reopening the field reads 10, the cap without boost.
            type("条数", "25");
            run(() -> {
                // Every combo except the shop picker is set to its last option; those are what the
                // reload then shows as 手动指定到区县 and LABEL_STRONG.
                for (ComboBox<?> c : all(ComboBox.class, c -> !c.getStyleClass().contains("shop-combo"))) {
                    ((ComboBox<String>) c).getSelectionModel().selectLast();
                }
            });
            click("保存修改");
            see("已保存密钥、请求间隔和裂变默认");
            assertEquals("demo-app-secret", ls.get("app_secret"));
            assertEquals(500, ls.intervalMs());

            // Leaving the tab and coming back rebuilds it from the saved settings rather than from
            // the old fields.
            click("帮助");
            click("设置");
            click("闲管家");
            see("demo-app-key");
            see("手动指定到区县");
            see(FissionDefaults.LABEL_STRONG);
            assertEquals("10", one(TextField.class, f -> "条数".equals(f.getPromptText()), "n").getText());
        }, "app_key", "app_secret", "request_interval_ms", "fission_defaults");
    }

    @Test
    void aboutChecksForUpdatesAndAForcedUpdateTakesOverTheWindow() {
        ObjectNode v = (ObjectNode) backend.accountSeed.path("appVersion");
        // A deep copy is kept so setAll can put the version seed back whatever happens.
        ObjectNode keep = v.deepCopy();
        try {
            login(newUser());
            click("设置");
            click("关于");
            see(UpdateService.currentVersion());
            click("检查更新");
            dialog("已是最新版本。");

            // A newer version with a plain http link is offered; choosing 立即更新 must be refused
            // because the link is not HTTPS.
            v.put("version", "9.9.9").put("downloadUrl", "http://download.example/XianyuAssistant-9.9.9.exe");
            answer("稍后");
            click("检查更新");
            dialog("发现新版本 9.9.9。首个版本。 是否现在更新？");
            answer("立即更新");
            click("检查更新");
            see("正在更新到 9.9.9");
            see("下载须走 HTTPS。");

            // With minVersion raised to 9.9.9, a fresh sign-in must show the forced-update
            // message.
            v.put("minVersion", "9.9.9");
            run(app::logout);
            login(newUser());
            click("设置");
            click("关于");
            click("检查更新");
            see("当前版本过低，必须更新到 9.9.9 后才能继续使用。");
            click("立即更新");
            see("下载须走 HTTPS。");
            // After the HTTPS refusal the button must be enabled again.
            one(Button.class, b -> "立即更新".equals(b.getText()) && !b.isDisabled(), "enabled again");
        } finally {
            v.setAll(keep);
            run(app::logout);
        }
    }
}
