package com.fenbelix.client;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.IntConsumer;
import javafx.application.Application;
import javafx.application.Platform;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputControl;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.VBox;

public class XianyuAssistantApp extends Application {

    // ========== 状态 ==========
    private final ApiClient api = new ApiClient();
    private final LocalSettingsStore local = new LocalSettingsStore();
    private final ForbiddenDictCache forbiddenDict = new ForbiddenDictCache(local, api);
    private final GoofishClient goofish = new GoofishClient(local);
    private final UpdateService updates = new UpdateService(api);

    private AppShell shell;

    // ========== 帮助文章状态 ==========

    record HelpRow(long id, String title, boolean read) {
        String status() { return read ? "已读" : "未读"; }
        String tagClass() { return read ? "tag-off" : "tag-warn"; }
    }

    // ========== 地址池数据 ==========

    static final class AddrRow {
        final String id, label, province, city, district, detail, status;
        final SimpleStringProperty remark;
        final SimpleBooleanProperty chosen = new SimpleBooleanProperty(false);
        AddrRow(String id, String label, String province, String city,
                String district, String detail, String status, String remark) {
            this.id = id; this.label = label;
            this.province = province; this.city = city; this.district = district;
            this.detail = detail; this.status = status;
            // A null remark is stored as "" so the property starts with a non-null value.
            this.remark = new SimpleStringProperty(remark == null ? "" : remark);
        }
        String province() { return province; }
        String city() { return city; }
        String district() { return district; }
        String detail() { return detail; }
        String status() { return status; }
        /**
         * Null-safe because the property can be set to null after construction.
         */
        String remarkText() { return remark.get() == null ? "" : remark.get(); }
        SimpleBooleanProperty chosen() { return chosen; }
    }

    private final ShopProductShelf shopShelf = new ShopProductShelf();

    /**
     * volatile so a value written on one thread is seen by whichever thread reads it next.
     */
    private volatile boolean proFeatures;

    private static void optionCardClicked(List cards, VBox card, Consumer onPick, String value, MouseEvent e) {
        // Clears "on" from every card so only the clicked one ends up marked.
        for (var c : (List<VBox>) cards) c.getStyleClass().remove("on");
        card.getStyleClass().add("on");
        onPick.accept(value);
    }

    private static void stepperIncrement(IntConsumer apply, ActionEvent e) { apply.accept(1); }

    private static void stepperDecrement(IntConsumer apply, ActionEvent e) { apply.accept(-1); }

    private static void toggleFaqItem(VBox answers, VBox itemBox, ActionEvent e) {
        // Read before the loop below, because the loop hides every answer box, this one included,
        // and the value would then always come out as true.
        var open = !answers.isVisible();
        // 关闭其它项
        var parent = itemBox.getParent();
        if (parent instanceof Parent pv) {
            // Treats the second child of each sibling VBox as its answer box; siblings with fewer
            // than two children only lose the "open" class.
            for (var child : pv.getChildrenUnmodifiable()) {
                if (child instanceof VBox vb) {
                    vb.getStyleClass().remove("open");
                    if (vb.getChildren().size() > 1) {
                        var answerBox = vb.getChildren().get(1);
                        answerBox.setVisible(false);
                        answerBox.setManaged(false);
                    }
                }
            }
        }
        answers.setVisible(open);
        answers.setManaged(open);
        if (open) itemBox.getStyleClass().add("open");
    }

    private void faqHelpClicked(ActionEvent e) { showHelp(); }

    private static void openEmailAndScroll(Runnable[] openEmail, Runnable scrollToEmail, ActionEvent e) {
        if (openEmail[0] != null) openEmail[0].run();
        // Deferred to a later FX event so it runs after openEmail's changes; when openEmail[0] is
        // null, only the scroll happens.
        Platform.runLater(scrollToEmail);
    }

    private static void pickAboutTab(Consumer pick, Button tabAbout, ActionEvent e) { pick.accept(tabAbout); }

    private static void pickGoofishTab(Consumer pick, Button tabGoofish, ActionEvent e) { pick.accept(tabGoofish); }

    private static void pickAccountTab(Consumer pick, Button tabAccount, ActionEvent e) { pick.accept(tabAccount); }

    private void checkUpdateClicked(Label feedback, ActionEvent e) {
        Forms.runIo(() -> {
            var c = updates.peek();
            Platform.runLater(() -> handleUpdate(c, true));
        }, m -> Ui.status(feedback, m, true));
    }

    private void testConnectionClicked(TextField appKey, Forms.PasswordRow appSecret, TextField interval, TextArea goofishStatus, Button testConn, ActionEvent e) {
        // Saved before the request, so the entered key, secret and interval stay stored even if
        // the connection fails.
        local.put("app_key", appKey.getText().trim());
        local.put("app_secret", appSecret.getText().trim());
        local.putIntervalMs(interval.getText().trim());
        goofishStatus.setText("正在连接闲管家…");
        // Stays disabled until either callback runs, which prevents overlapping connection tests.
        testConn.setDisable(true);
        Forms.runIo(() -> {
            var data = goofish.listShops();
            Platform.runLater(() -> {
                testConn.setDisable(false);
                noteGoofishOk();
                var list = data.path("list");
                // A missing, non-array or empty list is reported as connected but with no shops.
                if (list.isArray() && !list.isEmpty()) {
                    loadShopShelf();
                    // Checked before applyShopList so it reflects the shelf as loaded from
                    // storage, not the list just received; only an empty stored shelf triggers the
                    // first sync.
                    var needFirstSync = shopShelf.isEmpty();
                    applyShopList(data);
                    if (needFirstSync) {
                        clearShopPageCache();
                        showOwnShop();
                        startShopSync();
                        goofishStatus.setText("连接成功，已选中第一个店铺并开始同步商品。");
                    } else {
                        goofishStatus.setText("连接成功，共 " + list.size() + " 个店铺。顶栏可切换；商品如有更新请点同步。");
                    }
                } else {
                    goofishStatus.setText("已连通，但没有店铺。请确认闲管家已授权闲鱼号。");
                }
            });
        }, msg -> {
            testConn.setDisable(false);
            noteGoofishError(msg);
            goofishStatus.setText(msg);
        });
    }

    private void saveDefaultsClicked(TextField appKey, Forms.PasswordRow appSecret, TextField interval, TextField fissionN, ComboBox fissionStrategy, ComboBox fissionStrength, TextArea goofishStatus, ActionEvent e) {
        local.put("app_key", appKey.getText().trim());
        local.put("app_secret", appSecret.getText().trim());
        local.putIntervalMs(interval.getText().trim());
        // The clamped value is written back so the field shows what is actually saved.
        var nKeep = clampDefaultN(fissionN.getText(), proFeatures);
        fissionN.setText(nKeep);
        saveFissionDefaults(new FissionDefaults.Values(nKeep,
                settingsStrategyValue((String) fissionStrategy.getValue()),
                (String) fissionStrength.getValue()));
        goofishStatus.setText("已保存密钥、请求间隔和裂变默认。店铺请在顶栏切换。");
    }

    private void showPlansClicked(ActionEvent e) { showPlans(); }

    private void saveProfileClicked(TextField nickField, int[] avatarId, TextArea accountErr, ActionEvent e) {
        Forms.runIo(() -> {
            var body = api.obj();
            body.put("nickname", nickField.getText());
            // avatarId is a one-element holder, so this reads the latest pick at the moment the
            // request is built.
            body.put("avatarId", avatarId[0]);
            var me = api.put("/api/v1/me/profile", body);
            Platform.runLater(() -> {
                Ui.status(accountErr, "资料已保存。", false);
                // shell may still be null; the profile is saved anyway and only the UI refresh is
                // skipped.
                if (shell != null) {
                    applyMeFeatures(me);
                    shell.bindMe(me);
                }
            });
        }, m -> Ui.status(accountErr, m, true));
    }

    private static void pickAvatarClicked(int[] avatarId, int id, Runnable[] paintFaces, MouseEvent e) {
        avatarId[0] = id;
        paintFaces[0].run();
    }

    private static void toggleEmailForm(VBox emailForms, Runnable closeForms, ActionEvent e) {
        // Visibility is read before closeForms, which may hide this form too; clicking an open
        // form therefore closes it.
        var open = !emailForms.isVisible();
        closeForms.run();
        setShown(emailForms, open);
    }

    private static void clearPasswordForm(Forms.PasswordRow currentPwd, Forms.PasswordRow np, Forms.PasswordRow np2, VBox pwdForm, ActionEvent e) {
        currentPwd.clear();
        np.clear();
        np2.clear();
        setShown(pwdForm, false);
    }

    private static void togglePasswordForm(VBox pwdForm, Runnable closeForms, ActionEvent e) {
        // Same order as the email form: read, close all, then show only if it was hidden.
        var openPwd = !pwdForm.isVisible();
        closeForms.run();
        setShown(pwdForm, openPwd);
    }

    private static void clearLoginForm(TextField newLogin, TextField newLogin2, Forms.PasswordRow loginPwd, VBox loginForm, ActionEvent e) {
        newLogin.clear();
        newLogin2.clear();
        loginPwd.clear();
        setShown(loginForm, false);
    }

    private static void toggleLoginForm(VBox loginForm, Runnable closeForms, ActionEvent e) {
        // Same order as the email form: read, close all, then show only if it was hidden.
        var openLogin = !loginForm.isVisible();
        closeForms.run();
        setShown(loginForm, openLogin);
    }

    private void confirmLogoutAccount(Forms.PasswordRow closePwd, TextInputControl feedback, ActionEvent e) {
        // Cancelling returns without sending any request.
        if (!Ui.confirm("注销后账号、已买权益和本机数据都会清掉，不能恢复。需要输入当前密码确认。确定注销？")) {
            return;
        }
        Forms.runIo(() -> {
            var body = api.obj();
            body.put("password", closePwd.getText());
            api.post("/api/v1/me/delete", body);
            Platform.runLater(() -> {
                Ui.info("账号已注销。");
                // Logout happens only after the server accepts the deletion; on error the user
                // stays logged in and sees the message.
                logout();
            });
        }, m -> Ui.status(feedback, m, true));
    }

    private void changePassword(Forms.PasswordRow np, Forms.PasswordRow np2, TextInputControl feedback, Forms.PasswordRow currentPwd, VBox[] pwdFormRef, ActionEvent e) {
        // Only a mismatch is caught here; equal but empty passwords go on to the server.
        if (!np.getText().equals(np2.getText())) {
            Ui.status(feedback, "两次密码不一致。", true);
            return;
        }
        Forms.runIo(() -> {
            var body = api.obj();
            body.put("currentPassword", currentPwd.getText());
            body.put("newPassword", np.getText());
            api.post("/api/v1/auth/change-password", body);
            Platform.runLater(() -> {
                currentPwd.clear();
                np.clear();
                np2.clear();
                if (pwdFormRef[0] != null) setShown(pwdFormRef[0], false);
                Ui.status(feedback, "密码已修改，下次登录请用新密码。", false);
            });
        }, m -> Ui.status(feedback, m, true));
    }

    private void changeUsername(TextField newLogin, TextField newLogin2, TextInputControl feedback, Forms.PasswordRow loginPwd, Label loginNameLbl, VBox[] loginFormRef, ActionEvent e) {
        // Null text is treated as empty, and both entries are compared after trimming.
        var newLoginText = newLogin.getText() == null ? "" : newLogin.getText().trim();
        var newLogin2Text = newLogin2.getText() == null ? "" : newLogin2.getText().trim();
        if (!newLoginText.equals(newLogin2Text)) {
            Ui.status(feedback, "两次新账号不一致。", true);
            return;
        }
        Forms.runIo(() -> {
            var body = api.obj();
            body.put("currentPassword", loginPwd.getText());
            body.put("newUsername", newLoginText);
            var res = api.post("/api/v1/auth/change-username", body);
            // Falls back to the requested name when the response has no username.
            var username = res.path("username").asText(newLoginText);
            var me = api.get("/api/v1/me");
            Platform.runLater(() -> {
                loginNameLbl.setText(username);
                newLogin.clear();
                newLogin2.clear();
                loginPwd.clear();
                if (loginFormRef[0] != null) setShown(loginFormRef[0], false);
                // Keeps the remembered login name in step with the new one.
                local.updateRememberedUsername(username);
                if (shell != null) {
                    applyMeFeatures(me);
                    shell.bindMe(me);
                }
                Ui.status(feedback, "已改成 " + username + "，下次请用新账号登录。", false);
            });
        }, m -> Ui.status(feedback, m, true));
    }

    /**
     * The 未激活 tag is read before the request because applyEmailState rewrites it afterwards, so
     * the success message must rely on this captured value.
     */
    private void changeEmail(Label emailTag, Button confirmEmail, TextField newEmail, Forms.PasswordRow emailPwd, TextField emailCode, Label emailLbl, Label emailHint, VBox activateCard, VBox changeCard, Label changeHint, Button editEmail, TextInputControl feedback, ActionEvent e) {
        // 邮箱未激活时「确认激活」也走 change-email。
        var activating = "未激活".equals(emailTag.getText());
        // Disabled to block a second submit while the request runs; both the success and the error
        // path enable it again.
        confirmEmail.setDisable(true);
        Forms.runIo(() -> {
            var body = api.obj();
            body.put("newEmail", newEmail.getText());
            body.put("password", emailPwd.getText());
            body.put("code", emailCode.getText());
            api.post("/api/v1/auth/change-email", body);
            var me = api.get("/api/v1/me");
            Platform.runLater(() -> {
                confirmEmail.setDisable(false);
                if (shell != null) {
                    applyMeFeatures(me);
                    shell.bindMe(me);
                }
                applyEmailState(me, emailLbl, emailTag, emailHint, activateCard, changeCard, changeHint, confirmEmail, editEmail);
                newEmail.clear();
                emailCode.clear();
                emailPwd.clear();
                Ui.status(feedback, activating ? "账号已激活。" : "邮箱已更换。", false);
            });
        }, m -> {
            confirmEmail.setDisable(false);
            Ui.status(feedback, m, true);
        });
    }

    /**
     * Uses the same endpoint as changeEmail but sends no code.
     */
    private void sendNewEmailCode(Button sendEmail, TextField newEmail, Forms.PasswordRow emailPwd, TextInputControl feedback, ActionEvent e) {
        sendEmail.setDisable(true);
        Forms.runIo(() -> {
            var body = api.obj();
            body.put("newEmail", newEmail.getText());
            body.put("password", emailPwd.getText());
            api.post("/api/v1/auth/change-email", body);
            Platform.runLater(() -> {
                // 60-second cooldown before another send; on failure the button is enabled right
                // away and its label goes back to 发送.
                Forms.beginResendCooldown(sendEmail, "重发", 60);
                Ui.status(feedback, "验证码已发送到新邮箱，请查收。", false);
            });
        }, m -> {
            sendEmail.setDisable(false);
            sendEmail.setText("发送");
            Ui.status(feedback, friendlyAuthError(m), true);
        });
    }

    private void resendVerifyCode(Button sendVerify, TextInputControl feedback, ActionEvent e) {
        sendVerify.setDisable(true);
        Forms.runIo(() -> {
            api.post("/api/v1/auth/resend-verify", api.obj());
            Platform.runLater(() -> {
                // Same 60-second cooldown as sending to a new email.
                Forms.beginResendCooldown(sendVerify, "重发", 60);
                Ui.status(feedback, "验证码已发送到当前邮箱，请查收。", false);
            });
        }, m -> {
            sendVerify.setDisable(false);
            sendVerify.setText("发送");
            Ui.status(feedback, friendlyAuthError(m), true);
        });
    }

    private void verifyEmail(Button verify, TextField verifyCode, Label emailLbl, Label emailTag, Label emailHint, VBox activateCard, VBox changeCard, Label changeHint, Button confirmEmail, Button editEmail, TextInputControl feedback, ActionEvent e) {
        verify.setDisable(true);
        Forms.runIo(() -> {
            var body = api.obj();
            body.put("code", verifyCode.getText());
            api.post("/api/v1/auth/verify-email", body);
            var me = api.get("/api/v1/me");
            Platform.runLater(() -> {
                verify.setDisable(false);
                if (shell != null) {
                    applyMeFeatures(me);
                    shell.bindMe(me);
                }
                applyEmailState(me, emailLbl, emailTag, emailHint, activateCard, changeCard, changeHint, confirmEmail, editEmail);
                Ui.status(feedback, "账号已激活。", false);
            });
        }, m -> {
            verify.setDisable(false);
            Ui.status(feedback, m, true);
        });
    }

    private TableRow createHelpRow(TableView tv) {
        var row = new TableRow<HelpRow>();
        row.setOnMouseClicked(e -> onHelpRowClicked(row, e));
        return row;
    }

    private void onHelpRowClicked(TableRow row, MouseEvent e) {
        // Only a double click on a row that holds an item opens the article; empty filler rows are
        // ignored.
        if (e.getClickCount() == 2 && row.getItem() != null) {
            showHelpArticle(((HelpRow) row.getItem()).id());
        }
    }

    private static void adjustTitleWidth(TableColumn titleCol, ObservableValue observable, Number oldWidth, Number newWidth) {
        // The title column gets whatever is left after this reserved width, but never less than
        // 200; a table 800 wide gives 612, and one 300 wide gives 200.
        var reserved = 60.0 + 128.0;
        titleCol.setPrefWidth(Math.max(200, newWidth.doubleValue() - reserved));
    }

    private static void updateCount(Label count, ObservableValue o, String ov, String nv) {
        // Null text counts as 0; length() counts UTF-16 chars, not code points.
        count.setText("共 " + (nv == null ? 0 : nv.length()) + " 字");
    }

    private void syncAndCheckDict(Button sync, Button check, Runnable paintDictMeta, TextArea err, ActionEvent e) {
        sync.setDisable(true);
        check.setDisable(true);
        Forms.runIo(() -> {
            forbiddenDict.syncIfNeeded();
            Platform.runLater(() -> {
                paintDictMeta.run();
                sync.setDisable(false);
                check.setDisable(false);
                Ui.status(err, "词库已更新。", false);
            });
        }, m -> {
            // Meta is repainted on failure too, so it shows whatever state the cache is left in.
            paintDictMeta.run();
            Ui.status(err, "词库暂时无法更新，请稍后重试。", true);
            sync.setDisable(false);
            check.setDisable(false);
        });
    }

    private static void runDictCheck(Runnable runCheck, ActionEvent e) {
        runCheck.run();
    }

    private static void copyGroupNo(String groupNoText, TextArea err, ActionEvent e) {
        // A blank group number copies nothing and shows no status.
        if (groupNoText.isBlank()) return;
        var cc = new ClipboardContent();
        cc.putString(groupNoText);
        Clipboard.getSystemClipboard().setContent(cc);
        Ui.status(err, "已复制。", false);
    }

    private void saveAddressRemarks(TableView mine, TextArea err, Label poolMsg, Runnable reloadMyPool, ActionEvent e) {
        var checked = ((List<AddrRow>) mine.getItems()).stream()
                .filter(r -> r.chosen.get()).toList();
        // When no rows are ticked, the single selected row is used instead; with neither, targets
        // is empty.
        java.util.List<AddrRow> targets = checked.isEmpty()
                ? java.util.Optional.ofNullable((AddrRow) mine.getSelectionModel().getSelectedItem())
                .map(java.util.List::of).orElse(java.util.List.of())
                : checked;
        if (targets.isEmpty()) {
            err.setText("请先勾选要保存备注的地址。");
            return;
        }
        Forms.runIo(() -> {
            // Requests go out one at a time; if one throws, later rows are not sent and rows
            // already sent are not undone here.
            for (var r : targets) {
                var body = api.obj();
                var txt = r.remarkText();
                // A remark of exactly "—" is sent as an empty string.
                if ("—".equals(txt)) txt = "";
                body.put("remark", txt);
                api.put("/api/v1/addresses/hot/" + r.id, body);
            }
            Platform.runLater(() -> {
                poolMsg.setText("备注已保存");
                err.setText("");
                reloadMyPool.run();
            });
        }, m -> { poolMsg.setText(""); err.setText(m); });
    }
}
