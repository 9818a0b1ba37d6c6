package com.fenbelix.client;

import com.fasterxml.jackson.databind.JsonNode;
import javafx.application.Application;
import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputControl;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

public class XianyuAssistantApp extends Application {

    private final ApiClient api = new ApiClient();
    private final LocalSettingsStore local = new LocalSettingsStore();

    // ===== 帮助文章 =====

    private void showHelpArticle(long id) {
        TextArea err = Ui.err();
        Label kicker = new Label("帮助");
        kicker.getStyleClass().add("help-article-kicker");
        Label heading = new Label("加载中…");
        heading.getStyleClass().add("help-article-title");
        heading.setWrapText(true);
        heading.setMaxWidth(Double.MAX_VALUE);
        Label body = new Label();
        body.getStyleClass().add("help-article-body");
        body.setWrapText(true);
        body.setMaxWidth(Double.MAX_VALUE);
        VBox article = new VBox(10.0, new Node[]{kicker, heading, body});
        article.getStyleClass().add("help-article");
        article.setPadding(new Insets(16.0, 20.0, 20.0, 20.0));
        article.setMaxWidth(720.0);
        Label pageTitle = new Label("帮助");
        pageTitle.getStyleClass().add("h1");
        VBox head = new VBox(4.0, new Node[]{
                Ui.link("← 返回帮助", this::showHelp), pageTitle, Ui.pageMeta("已标记为已读")});
        VBox page = Ui.pageNodes(head, Ui.sheet(article, err));
        open("help", Ui.scroll(page));
        Forms.runIo(() -> {
            JsonNode data = api.get("/api/v1/help/" + id);
            // The fetch result is applied on the JavaFX application thread, because the labels
            // belong to the live scene.
            Platform.runLater(() -> {
                // A missing title falls back to "帮助" and a missing body to empty text, so the page
                // never shows null.
                String titleText = data.path("title").asText("帮助");
                heading.setText(titleText);
                pageTitle.setText(titleText);
                body.setText(data.path("body").asText(""));
                // Marks the article read only after it loaded, so a failed fetch leaves it unread.
                // The stored list is rewritten whole, from what is in local settings at that
                // moment.
                local.put("help_read_ids", HelpReads.mark(local.get("help_read_ids"), id));
            });
        }, msg -> Ui.status(err, msg, true));
    }

    // ===== 设置 · 账号安全 =====

    /**
     * 账号安全：登录账号、登录密码、邮箱三行，各自带可折叠的编辑表单。
     * @param openEmail 是否直接展开邮箱操作表单
     * @param emailOpener 若为非空，接收展开邮箱表单的回调
     * @param closeOut 若为非空，接收「注销账号」区块，由调用方放置
     * @param emailAnchorOut 若为非空，接收邮箱这一行，供调用方定位
     */
    private VBox buildSecuritySettings(TextInputControl feedback, boolean openEmail,
                                       Runnable[] emailOpener, VBox[] closeOut, Node[] emailAnchorOut) {
        // —— 邮箱激活与换绑 ——
        Label emailLbl = new Label("—");
        Label emailTag = Ui.tag("未激活", "tag-warn");
        Label emailHint = new Label();
        emailHint.getStyleClass().addAll("muted", "sec-email-hint");
        // No-op placeholder. The real handler is attached after the email forms exist.
        Button editEmail = Ui.link("激活邮箱", () -> { });

        TextField verifyCode = new TextField();
        verifyCode.setPromptText("当前邮箱收到的验证码");
        Button verify = Ui.primary("激活");
        Button sendVerify = Ui.secondary("发送");
        // NEGATIVE_INFINITY is JavaFX's USE_PREF_SIZE, so the button never shrinks below its text
        // when the row is narrow.
        sendVerify.setMinWidth(Double.NEGATIVE_INFINITY);
        Label activateCd = Ui.muted("发送后 60 秒内不能重发。");
        VBox activateCard = Ui.card("用当前邮箱激活",
                Ui.hint("向当前邮箱发验证码，验证通过即激活。"),
                Ui.formRow("验证码", verifyCode, sendVerify),
                activateCd, Ui.formActions(verify));

        TextField newEmail = new TextField();
        newEmail.setPromptText("新邮箱");
        Forms.PasswordRow emailPwd = new Forms.PasswordRow("当前密码");
        TextField emailCode = new TextField();
        emailCode.setPromptText("验证码");
        Button sendEmail = Ui.secondary("发送");
        sendEmail.setMinWidth(Double.NEGATIVE_INFINITY);
        Button confirmEmail = Ui.primary("确认激活");
        // 标题和提示由 applyEmailState 按邮箱状态设置
        Label changeHint = Ui.hint("");
        VBox changeCard = Ui.card("更换邮箱", changeHint,
                Ui.formRow("新邮箱", newEmail),
                Ui.formRow("当前密码", emailPwd.node()),
                Ui.formRow("验证码", emailCode, sendEmail),
                Ui.formActions(confirmEmail));

        verify.setOnAction(e -> _lambda$buildSecuritySettings$251(verify, verifyCode, emailLbl, emailTag,
                emailHint, activateCard, changeCard, changeHint, confirmEmail, editEmail, feedback, e));
        sendVerify.setOnAction(e -> _lambda$buildSecuritySettings$255(sendVerify, feedback, e));
        sendEmail.setOnAction(e -> _lambda$buildSecuritySettings$259(sendEmail, newEmail, emailPwd, feedback, e));
        confirmEmail.setOnAction(e -> _lambda$buildSecuritySettings$263(emailTag, confirmEmail, newEmail, emailPwd,
                emailCode, emailLbl, emailHint, activateCard, changeCard, changeHint, editEmail, feedback, e));

        // —— 登录账号：显示 + 编辑 ——
        Label loginNameLbl = new Label("—");
        TextField newLogin = new TextField();
        newLogin.setPromptText("3–32 位字母、数字或下划线");
        TextField newLogin2 = new TextField();
        newLogin2.setPromptText("确认新账号");
        Forms.PasswordRow loginPwd = new Forms.PasswordRow("当前密码");
        Button saveLogin = Ui.primary("保存账号");
        // One-element holder, so the save handler can reach the login form, which is only built
        // further down.
        VBox[] loginFormRef = {null};
        saveLogin.setOnAction(e -> _lambda$buildSecuritySettings$267(newLogin, newLogin2, feedback, loginPwd,
                loginNameLbl, loginFormRef, e));

        // —— 登录密码 ——
        Forms.PasswordRow currentPwd = new Forms.PasswordRow("当前密码");
        Forms.PasswordRow np = new Forms.PasswordRow("至少 8 位，含字母和数字");
        Forms.PasswordRow np2 = new Forms.PasswordRow("确认新密码");
        Button savePwd = Ui.primary("保存密码");
        // Same holder pattern as the login form, for the password form.
        VBox[] pwdFormRef = {null};
        savePwd.setOnAction(e -> _lambda$buildSecuritySettings$271(np, np2, feedback, currentPwd, pwdFormRef, e));

        // —— 注销账号 ——
        Forms.PasswordRow closePwd = new Forms.PasswordRow("当前密码");
        Button closeAccount = Ui.danger("申请注销");
        closeAccount.setOnAction(e -> _lambda$buildSecuritySettings$275(closePwd, feedback, e));

        // 邮箱操作区：openEmail 为 true 时直接展开
        VBox emailForms = new VBox(8.0, new Node[]{activateCard, changeCard});
        emailForms.getStyleClass().add("sec-form");
        // With openEmail true the page opens with the email forms already expanded. The login and
        // password forms always start collapsed.
        setShown(emailForms, openEmail);

        // 登录账号编辑区：默认折叠，由「修改」展开
        Button cancelLogin = Ui.secondary("取消");
        VBox loginForm = new VBox(8.0, new Node[]{
                Ui.formRow("新账号", newLogin),
                Ui.formRow("再输一次新账号", newLogin2),
                Ui.formRow("当前密码", loginPwd.node()),
                Ui.formActions(cancelLogin, saveLogin)
        });
        loginForm.getStyleClass().add("sec-form");
        // Filled here, before the page is returned, so any click on save already finds the form.
        loginFormRef[0] = loginForm;
        setShown(loginForm, false);

        loginNameLbl.getStyleClass().addAll("sec-v", "num");
        Button editLogin = Ui.link("修改", () -> { });
        HBox loginRow = securityRow("登录账号", loginNameLbl, editLogin);

        // 当前密码 ＋ 新密码 + 确认新密码：折叠，由「修改密码」展开
        Button cancelPwd = Ui.secondary("取消");
        VBox pwdForm = new VBox(8.0, new Node[]{
                Ui.formRow("当前密码", currentPwd.node()),
                Ui.formRow("新密码", np.node()),
                Ui.formRow("再输一次新密码", np2.node()),
                Ui.formActions(cancelPwd, savePwd)
        });
        pwdForm.getStyleClass().add("sec-form");
        pwdFormRef[0] = pwdForm;
        setShown(pwdForm, false);

        Label pwdValue = new Label("改完立刻生效，下次登录用新密码");
        pwdValue.getStyleClass().add("sec-v");
        Button editPwd = Ui.link("修改密码", () -> { });
        HBox pwdRow = securityRow("登录密码", pwdValue, editPwd);

        emailLbl.getStyleClass().addAll("sec-v", "num");
        HBox emailValue = new HBox(6.0, new Node[]{emailLbl, emailTag, emailHint});
        emailValue.setAlignment(Pos.CENTER_LEFT);
        HBox emailRow = securityRow("邮箱", emailValue, editEmail);
        emailRow.getStyleClass().add("sec-row-last");
        // 邮箱行交给调用方定位
        if (emailAnchorOut != null && emailAnchorOut.length > 0) {
            emailAnchorOut[0] = emailRow;
        }

        // 收起三个表单
        Runnable closeForms = () -> {
            setShown(loginForm, false);
            setShown(pwdForm, false);
            setShown(emailForms, false);
        };

        editLogin.setOnAction(e -> _lambda$buildSecuritySettings$279(loginForm, closeForms, e));
        cancelLogin.setOnAction(e -> _lambda$buildSecuritySettings$280(newLogin, newLogin2, loginPwd, loginForm, e));
        editPwd.setOnAction(e -> _lambda$buildSecuritySettings$281(pwdForm, closeForms, e));
        cancelPwd.setOnAction(e -> _lambda$buildSecuritySettings$282(currentPwd, np, np2, pwdForm, e));

        // Opening the email forms first collapses the login and password forms, so at most one
        // form is expanded at a time.
        Runnable openEmailSection = () -> {
            // Order matters: closeForms also collapses emailForms, so reopening must come after
            // it. Reversed, the email forms would end up hidden.
            closeForms.run();
            setShown(emailForms, true);
        };
        editEmail.setOnAction(e -> _lambda$buildSecuritySettings$284(emailForms, closeForms, e));
        // 只把展开动作暴露给调用方
        if (emailOpener != null && emailOpener.length > 0) {
            emailOpener[0] = openEmailSection;
        }

        VBox closeBox = Ui.dangerCard("注销账号",
                Ui.hint("注销后账号、已买权益和本机数据都会清掉，不能恢复。需要输入当前密码确认。"),
                Ui.formRow("当前密码", closePwd.node()),
                Ui.formActions(closeAccount));
        // Drops the generic card class so only the danger-zone styling applies.
        closeBox.getStyleClass().remove("card");
        closeBox.getStyleClass().add("danger-zone");
        // 注销区交给调用方放置
        if (closeOut != null && closeOut.length > 0) {
            closeOut[0] = closeBox;
        }

        VBox list = new VBox(new Node[]{loginRow, loginForm, pwdRow, pwdForm, emailRow, emailForms});
        list.getStyleClass().add("sec-list");
        list.setMaxWidth(760.0);
        VBox col = new VBox(8.0, new Node[]{
                sectionTitle("账号安全"),
                Ui.muted("登录账号、密码、邮箱。邮箱用来收验证码和找回密码，换绑要验证新邮箱。"),
                list
        });

        // 从服务端回读登录账号和邮箱状态，覆盖占位
        Forms.runIo(() -> {
            JsonNode me = api.get("/api/v1/me");
            Platform.runLater(() -> {
                loginNameLbl.setText(me.path("username").asText("—"));
                applyEmailState(me, emailLbl, emailTag, emailHint, activateCard, changeCard,
                        changeHint, confirmEmail, editEmail);
            });
        }, msg -> Ui.status(feedback, msg, true));

        // The close-account block is not part of the returned column. It only appears if the
        // caller passed closeOut and places it.
        return col;
    }

    // ===== 安全分组小机制（设置 · 账号安全）=====

    /** 安全分组一行：左侧字段名与当前值，右侧操作 */
    private static HBox securityRow(String labelText, Node value, Node action) {
        Label k = new Label(labelText);
        k.getStyleClass().add("sec-k");
        VBox left = new VBox(2.0, new Node[]{k, value});
        // Both the left column and the spacer grow, which pins the action to the right edge.
        HBox.setHgrow(left, Priority.ALWAYS);
        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);
        HBox row = new HBox(12.0, new Node[]{left, spacer, action});
        row.setAlignment(Pos.CENTER_LEFT);
        row.getStyleClass().add("sec-row");
        return row;
    }

    /** 展开/折叠编辑表单：managed=false 才能真正释放布局高度 */
    private static void setShown(Node node, boolean on) {
        // Hiding alone keeps the reserved space. Unmanaged nodes are left out of layout, so the
        // rows below move up.
        node.setVisible(on);
        node.setManaged(on);
    }

    /**
     * 按账号当前邮箱状态刷新安全分组：值列、激活标签、编辑区标题/提示/按钮文案。
     * emailHint 可为 null。
     */
    private static void applyEmailState(JsonNode me, Label emailLbl, Label emailTag, Label emailHint,
                                         VBox activateCard, VBox changeCard, Label changeHint,
                                         Button confirmEmail, Button emailEdit) {
        String em = me.path("email").asText("");
        // An all-whitespace address counts as no email.
        boolean hasEmail = !em.isBlank();
        // A missing flag reads as false, so the tag falls back to the unverified state.
        boolean verified = me.path("emailVerified").asBoolean();
        emailLbl.setText(hasEmail ? em : "—");
        emailTag.setText(Labels.emailStatus(verified));
        // setAll replaces every style class. This stops tag-ok and tag-warn from piling up across
        // refreshes, and also drops any other class the tag had.
        emailTag.getStyleClass().setAll("tag", verified ? "tag-ok" : "tag-warn");
        if (emailHint != null) {
            emailHint.setText(verified ? "用于收验证码、找回密码" : "收不到验证码，也找不回密码");
        }
        // Three states: verified, unverified with an address, or no address. The activate card
        // only makes sense when an unverified address exists. The change card is always shown.
        boolean showActivate = !verified && hasEmail;
        activateCard.setVisible(showActivate); activateCard.setManaged(showActivate);
        changeCard.setVisible(true); changeCard.setManaged(true);
        if (verified) {
            setCardTitle(changeCard, "更换邮箱");
            changeHint.setText("向新邮箱发验证码，确认后更换绑定。");
            confirmEmail.setText("确认换绑");
            emailEdit.setText("换绑邮箱");
        } else if (hasEmail) {
            setCardTitle(changeCard, "改用其它邮箱激活");
            changeHint.setText("当前邮箱收不到信时，可改绑新邮箱完成激活。与上面「用当前邮箱激活」分开操作。");
            confirmEmail.setText("激活");
            emailEdit.setText("激活邮箱");
        } else {
            setCardTitle(changeCard, "绑定邮箱激活");
            changeHint.setText("填写邮箱与当前密码，验证通过后即激活。");
            confirmEmail.setText("激活");
            emailEdit.setText("激活邮箱");
        }
    }

    /** 卡片标题：卡片首个子节点是 .h2 标签时替换其文本 */
    private static void setCardTitle(VBox card, String title) {
        // An empty card is left alone. The title is only replaced when the first child is a Label
        // styled h2; otherwise nothing changes.
        if (card.getChildren().isEmpty()) {
            return;
        }
        Node first = card.getChildren().get(0);
        if (first instanceof Label h && h.getStyleClass().contains("h2")) {
            h.setText(title);
        }
    }

    /**
     * Default entry: the account section, email forms collapsed.
     */
    void showSettings() {
        showSettings("account", false);
    }
}
