package com.fenbelix.client;

import com.fasterxml.jackson.databind.JsonNode;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import javafx.application.Application;
import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

/**
 * JavaFX 桌面客户端主程序。
 */
public class XianyuAssistantApp extends Application {

    private final ApiClient api = new ApiClient();
    private final LocalSettingsStore local = new LocalSettingsStore();

    private AppShell shell;
    /** 是否开通提效功能（影响裂变默认数量的提示）；volatile 供跨线程读。 */
    private volatile boolean proFeatures;

    // ===================================================================
    // 设置页总入口：账号 / 闲管家 / 关于 三个子 Tab
    // ===================================================================
    void showSettings(String tab, boolean toSecurity) {
        // A null or blank tab means the account tab.
        String want = (tab == null || tab.isBlank()) ? "account" : tab;

        Label feedback = new Label();
        feedback.setWrapText(true);
        feedback.setMaxWidth(Double.MAX_VALUE);
        // USE_PREF_SIZE stops wrapped feedback text from being clipped to one line.
        feedback.setMinHeight(Region.USE_PREF_SIZE);
        TextArea accountErr = Ui.err();

        // A one-element array lets the lambdas below change the selected id. It starts at 0 until
        // /me supplies avatarId.
        int[] avatarId = {0};
        TextField nickField = new TextField();
        nickField.setPromptText("最多 24 字");

        Label username = new Label();
        username.getStyleClass().addAll("defs-v", "num");
        Label emailLbl = new Label();
        emailLbl.getStyleClass().addAll("defs-v", "num");
        Label emailTag = Ui.tag("未激活", "tag-warn");
        Button goActivateEmail = Ui.link("去激活", () -> {});
        // Hidden and unmanaged until the verified state is known, so it takes no space.
        goActivateEmail.setVisible(false);
        goActivateEmail.setManaged(false);
        HBox emailValue = new HBox(8, emailLbl, emailTag, goActivateEmail);
        emailValue.setAlignment(Pos.CENTER_LEFT);

        Label memberStatus = new Label();
        memberStatus.getStyleClass().add("defs-v");
        Label memberPlan = new Label();
        memberPlan.getStyleClass().add("defs-v");
        Label memberPeriod = new Label();
        memberPeriod.getStyleClass().add("defs-v");
        Label memberService = new Label();
        memberService.getStyleClass().add("defs-v");
        Label pendingKey = new Label("待生效");
        pendingKey.getStyleClass().add("defs-k");
        Label pendingLine = new Label("无");
        pendingLine.getStyleClass().add("defs-v");

        FlowPane faces = new FlowPane(8, 8);
        Runnable[] paintFaces = new Runnable[1];
        // The Runnable sits in a one-element array so the lambda can hand itself to selectAvatar,
        // which can then repaint the faces after a pick.
        paintFaces[0] = () -> {
            faces.getChildren().clear();
            // Six fixed faces with ids 0–5. The one matching avatarId[0] gets "avatar-pick-on".
            // This runs only after /me loads, so the pane stays empty until then.
            for (int i = 0; i < 6; i++) {
                int id = i;
                ImageView face = Avatars.view(id, 48);
                StackPane cell = new StackPane(face);
                cell.getStyleClass().add("avatar-pick");
                if (id == avatarId[0]) cell.getStyleClass().add("avatar-pick-on");
                cell.setOnMouseClicked(e -> selectAvatar(avatarId, id, paintFaces, e));
                faces.getChildren().add(cell);
            }
        };

        Button saveProfile = Ui.secondary("保存资料");
        saveProfile.setOnAction(e -> saveProfile(nickField, avatarId, accountErr, e));

        Label renewHint = Ui.muted("加载中…");
        renewHint.setWrapText(true);
        renewHint.setMaxWidth(Double.MAX_VALUE);
        Button viewPlans = Ui.secondary("开通 / 续费");
        viewPlans.setOnAction(e -> openPlans(e));

        // “去激活”联动：打开邮箱表单并滚到表单处
        Runnable[] openEmail = new Runnable[1];
        // These arrays are filled by buildSecuritySettings. closeHolder may stay null, and then
        // the close section is left out below.
        VBox[] closeHolder = new VBox[1];
        Node[] emailAnchor = new Node[1]; // 安全设置里邮箱区域的锚点
        VBox security = buildSecuritySettings(accountErr, toSecurity, openEmail, closeHolder, emailAnchor);
        ScrollPane[] accountScroll = {null};

        // —— 账号 Tab：资料 / 账号信息 / 安全 / 开通续费 / 注销 ——
        VBox profile = new VBox(10,
            sectionTitle("资料"),
            Ui.muted("头像和昵称只影响本机显示，不影响店铺。"),
            faces,
            Ui.formRow("昵称", nickField),
            Ui.formActions(saveProfile));

        GridPane infoDefs = Ui.defs();
        addDefsRow(infoDefs, 0, "账号", username);
        addDefsRow(infoDefs, 1, "邮箱", emailValue);
        addDefsRow(infoDefs, 2, "会员", memberStatus);
        addDefsRow(infoDefs, 3, "套餐", memberPlan);
        addDefsRow(infoDefs, 4, "时长", memberPeriod);
        // 待生效行的 key 单独建，交给 fillMembership 一起更新
        infoDefs.add(pendingKey, 0, 5);
        infoDefs.add(pendingLine, 1, 5);
        // 已买服务单独一行
        Label serviceKey = new Label("已买服务");
        serviceKey.getStyleClass().add("defs-k");
        infoDefs.add(serviceKey, 0, 6);
        infoDefs.add(memberService, 1, 6);
        VBox info = new VBox(14, sectionTitle("账号信息"), infoDefs);

        VBox plansBlock = new VBox(8, sectionTitle("开通 / 续费"), renewHint, viewPlans);

        VBox accountPane = new VBox(18, profile, Ui.formSplit(), info, Ui.formSplit(),
            security, Ui.formSplit(), plansBlock);
        // accountErr is added last so errors appear under every section.
        if (closeHolder[0] != null) accountPane.getChildren().addAll(Ui.formSplit(), closeHolder[0]);
        accountPane.getChildren().add(accountErr);
        accountPane.setPadding(new Insets(20));
        accountPane.setFillWidth(true);

        // —— 闲管家 Tab：连接与裂变默认 ——
        TextField appKey = new TextField(local.get("app_key"));
        appKey.setPromptText("AppKey");
        Forms.PasswordRow appSecret = new Forms.PasswordRow("AppSecret");
        String savedSecret = local.get("app_secret");
        if (!savedSecret.isBlank()) appSecret.setText(savedSecret);

        TextField interval = new TextField(String.valueOf(local.intervalMs()));
        interval.setPromptText("请求间隔（毫秒，默认 200）");
        // 裂变默认参数：开工作台时预填，改完点「保存修改」随之存到本地
        FissionDefaults.Values savedFission = loadFissionDefaults();
        TextField fissionN = new TextField(savedFission.n());
        fissionN.setPrefColumnCount(4);
        fissionN.setPromptText("条数");
        ComboBox<String> fissionStrategy = new ComboBox<>();
        fissionStrategy.getItems().addAll("直接随机（省必填，市可选）", "重点地址池随机", "手动指定到区县");
        String savedStrategy = settingsStrategyLabel(savedFission.strategy());
        // A saved strategy that maps to none of the listed labels falls back to the first option.
        if (fissionStrategy.getItems().contains(savedStrategy)) fissionStrategy.setValue(savedStrategy);
        else fissionStrategy.getSelectionModel().selectFirst();
        ComboBox<String> fissionStrength = new ComboBox<>();
        fissionStrength.getItems().addAll(FissionDefaults.strengthLabels());
        fissionStrength.setValue(savedFission.strengthLabel());
        // proFeatures is read once, while this page is built.
        Label fissionDefaultsHint = Ui.hint("打开裂变工作台时自动填这些；也可在工作台点「保存为本机默认」。"
            + (proFeatures ? "" : "无提效包时默认数量按单次上限最多 10。"));

        TextArea goofishStatus = Ui.copyable("");
        Button saveGoofish = Ui.primary("保存修改");
        saveGoofish.setOnAction(e -> saveGoofish(appKey, appSecret, interval, fissionN, fissionStrategy,
            fissionStrength, goofishStatus, e));
        Button testConn = Ui.secondary("测连接");
        testConn.setOnAction(e -> testGoofish(appKey, appSecret, interval, goofishStatus, testConn, e));
        HBox testRow = new HBox(8, testConn, goofishStatus);
        testRow.setAlignment(Pos.CENTER_LEFT);
        HBox.setHgrow(goofishStatus, Priority.ALWAYS);

        VBox goofishPane = new VBox(8,
            sectionTitle("闲管家连接"),
            Ui.hint("到闲管家开放平台复制 AppKey / AppSecret，测通后到顶栏选店铺。AppSecret 只存在本机。"),
            settingsLabel("AppKey"), appKey,
            settingsLabel("AppSecret"), appSecret.node(),
            settingsLabel("请求间隔（毫秒）"), interval,
            testRow,
            Ui.formSplit(),
            sectionTitle("裂变默认"),
            settingsLabel("裂变默认数量"), fissionN,
            settingsLabel("裂变默认地址策略"), fissionStrategy,
            settingsLabel("裂变默认图片去重"), fissionStrength,
            fissionDefaultsHint,
            Ui.toolbar(saveGoofish));
        goofishPane.setPadding(new Insets(20));
        goofishPane.setFillWidth(true);
        for (Node field : List.of(appKey, appSecret.node(), fissionStrategy, fissionStrength)) {
            // appSecret.node() is typed as Node, so the width cap applies only to Region
            // instances.
            if (field instanceof Region region) {
                region.setMaxWidth(360);
            }
        }
        interval.setMaxWidth(160);
        fissionN.setMaxWidth(160);

        // —— 关于 Tab：版本与检查更新 ——
        Button checkUpdate = Ui.secondary("检查更新");
        checkUpdate.setOnAction(e -> checkUpdate(feedback, e));
        VBox aboutPane = new VBox(8,
            sectionTitle("关于"),
            settingsLabel("版本"), new Label(UpdateService.currentVersion()),
            Ui.toolbar(checkUpdate));
        aboutPane.setPadding(new Insets(20));

        // 设置总面板：左侧边栏 + 右侧内容区
        Button tabAccount = settingsSide("账号");
        Button tabGoofish = settingsSide("闲管家");
        Button tabAbout = settingsSide("关于");
        VBox side = new VBox(2, tabAccount, tabGoofish, tabAbout);
        side.getStyleClass().add("settings-side-col");

        StackPane body = new StackPane(accountPane, goofishPane, aboutPane);
        ScrollPane bodyScroll = Ui.scroll(body);
        bodyScroll.setFitToHeight(false);
        HBox.setHgrow(bodyScroll, Priority.ALWAYS);
        HBox card = new HBox(side, bodyScroll);
        card.getStyleClass().add("sheet");
        card.setFillHeight(true);
        VBox.setVgrow(card, Priority.ALWAYS);

        // 按当前激活的 tab 切换内容区可见性（无 TabPane）
        Runnable selectSettings = () -> {
            boolean account = tabAccount.getStyleClass().contains("on");
            boolean about = tabAbout.getStyleClass().contains("on");
            accountPane.setVisible(account);  accountPane.setManaged(account);
            goofishPane.setVisible(!account && !about); goofishPane.setManaged(!account && !about);
            aboutPane.setVisible(about);      aboutPane.setManaged(about);
            bodyScroll.setVvalue(0);
        };
        // Clearing "on" from all three tabs before adding it keeps a single active tab.
        Consumer<Button> pick = b -> {
            for (Button t : List.of(tabAccount, tabGoofish, tabAbout)) {
                t.getStyleClass().remove("on");
            }
            b.getStyleClass().add("on");
            selectSettings.run();
        };
        tabAccount.setOnAction(e -> pickAccountTab(pick, tabAccount, e));
        tabGoofish.setOnAction(e -> pickGoofishTab(pick, tabGoofish, e));
        tabAbout.setOnAction(e -> pickAboutTab(pick, tabAbout, e));
        // Only "about" and "manager" pick those tabs. Any other value falls through to the account
        // tab.
        if ("about".equals(want)) pick.accept(tabAbout);
        else if ("manager".equals(want)) pick.accept(tabGoofish);
        else pick.accept(tabAccount);

        VBox page = Ui.pageNodes(
            Ui.pageHead("设置", Ui.pageMeta("改完立即生效，不影响正在运行的任务")),
            feedback, card);

        // 滚动到邮箱表单用设置页的滚动区
        accountScroll[0] = bodyScroll;
        Runnable scrollToEmail = () -> {
            // Falls back to the whole security block when no email anchor was set.
            Node t = (emailAnchor[0] != null) ? emailAnchor[0] : security;
            javafx.scene.control.ScrollPane sc = accountScroll[0];
            if (sc != null) scrollToNode(sc, accountPane, t);
        };
        goActivateEmail.setOnAction(e -> activateEmail(openEmail, scrollToEmail, e));

        // The page is opened before the deferred steps so their nodes are already in the scene.
        open("settings", page);
        // 外部带 toSecurity=true 跳进安全设置：直接展开邮箱表单，并在布局就绪后滚到它
        if (toSecurity && "account".equals(want)) {
            // The nested runLater is needed: the first pass opens the email form, and the second
            // waits for layout so the scroll target has a position.
            Platform.runLater(() -> {
                if (openEmail[0] != null) openEmail[0].run();
                // 第二次 runLater：等布局算完再滚动
                Platform.runLater(scrollToEmail);
            });
        }
        // Both requests run one after the other off the UI thread. All control updates happen
        // inside runLater on the FX thread. The second callback writes its message into
        // accountErr.
        Forms.runIo(() -> {
            JsonNode me = api.get("/api/v1/me");
            JsonNode plan = api.get("/api/v1/plans");
            Platform.runLater(() -> {
                applyMeFeatures(me);
                if (shell != null) shell.bindMe(me);
                // Falls back to 0 when avatarId is missing.
                avatarId[0] = me.path("avatarId").asInt(0);
                String n = me.path("nickname").asText("");
                // A blank nickname shows the username instead.
                nickField.setText(n.isBlank() ? me.path("username").asText("") : n);
                username.setText(me.path("username").asText(""));
                String em = me.path("email").asText("");
                boolean hasEmail = !em.isBlank();
                boolean verified = me.path("emailVerified").asBoolean();
                emailLbl.setText(hasEmail ? em : "—");
                emailTag.setText(Labels.emailStatus(verified));
                // setAll replaces every style class, so the old tag-ok or tag-warn does not
                // linger.
                emailTag.getStyleClass().setAll("tag", verified ? "tag-ok" : "tag-warn");
                // 已激活邮箱不显示"去激活"
                goActivateEmail.setVisible(!verified);
                // Unmanaged as well as hidden, so a verified email leaves no gap.
                goActivateEmail.setManaged(!verified);
                fillMembership(me, plan, memberStatus, memberPlan, memberPeriod, memberService, pendingLine, pendingKey);
                renewHint.setText(accountRenewSummary(me.path("status").asText("")));
                // Faces are painted after avatarId[0] is set, so the right one is highlighted.
                paintFaces[0].run();
            });
        }, msg -> Ui.status(accountErr, msg, true));
    }

    /** defs 里加一行 "key value"。 */
    private static void addDefsRow(GridPane defs, int row, String key, Node value) {
        Label k = new Label(key);
        k.getStyleClass().add("defs-k");
        defs.add(k, 0, row);
        defs.add(value, 1, row);
    }

    /** 去掉 card 样式的分节块。 */
    private static VBox plainSection(String title, Node... nodes) {
        VBox box = Ui.card(title, nodes);
        box.getStyleClass().remove("card");
        box.getStyleClass().add("sec-block");
        return box;
    }

    /** 文本非空才显示。 */
    private static void applyOptionalText(Label label, String value) {
        // null counts as empty. Empty or blank text hides the label and frees its space.
        String v = value == null ? "" : value;
        label.setText(v);
        boolean show = !v.isBlank();
        label.setVisible(show);
        label.setManaged(show);
    }

    /** 内置的常见问题列表。 */
    private List<Node> supportFaqNodes(String helpLabel) {
        // In each row, element 0 is the question and the rest are answer lines.
        String[][] items = {
            { "闲管家连不上",
              "设置 → 闲管家，填 AppKey / AppSecret 后点「测连接」；测通后到顶栏选店铺",
              "AppSecret 只存在本机，不会上传",
              "还不行就把界面上的报错原文发给客服" },
            { "裂变任务失败",
              "任务表失败那一行会写人能看懂的中文原因，点「重试」只重跑失败的那几条",
              "已经进闲管家草稿的不会重复创建",
              "会员到期或流量用尽也会导致失败，开通/续费后再试" },
            { "流量不够用",
              "流量只按裂变图被浏览时的下行字节计，上传不计",
              "套餐流量按自然月刷新、不结转，月底几天最紧",
              "流量包自购买起 30 天有效，用尽前优先消耗，额度已并入顶栏那一个总数" },
            { "商品没有同步",
              "同步只拉最近约 6 个月有改动的商品，更早的不会出现",
              "认店靠商品详情里的 user_name，解不出的会进「未识别店铺」",
              "顶栏店铺选错了也会看不到，切到目标店再同步一次" },
        };
        List<Node> nodes = new ArrayList<>();
        for (String[] item : items) {
            List<String> lines = new ArrayList<>();
            for (int i = 1; i < item.length; i++) lines.add(item[i]);
            nodes.add(faqItem(item[0], lines, helpLabel));
        }
        return nodes;
    }

    /** 按 q / answers 数组渲染常见问题；为空或不是数组则返回空表。 */
    private List<Node> supportFaqNodes(JsonNode faqs, String helpLabel) {
        List<Node> nodes = new ArrayList<>();
        // A null or non-array value yields an empty list.
        if (faqs == null || !faqs.isArray()) return nodes;
        for (JsonNode item : faqs) {
            String question = item.path("q").asText("").trim();
            // Questions with blank text are skipped. An item whose answers are all blank still
            // renders with no lines.
            if (question.isBlank()) continue;
            List<String> lines = new ArrayList<>();
            // Missing "answers" gives a node with no elements, so the loop simply does nothing.
            for (JsonNode answer : item.path("answers")) {
                String text = answer.asText("").trim();
                if (!text.isBlank()) lines.add(text);
            }
            nodes.add(faqItem(question, lines, helpLabel));
        }
        return nodes;
    }

}
