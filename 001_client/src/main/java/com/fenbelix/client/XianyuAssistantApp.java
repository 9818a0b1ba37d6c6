package com.fenbelix.client;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fenbelix.client.image.CdnImages;
import com.fenbelix.client.image.ImageReadGrant;
import com.fenbelix.common.AppVersions;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Path;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import javafx.application.Application;
import javafx.application.Platform;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

public class XianyuAssistantApp extends Application {
    static final int SINGLE_INSTANCE_PORT = 18901;
    /**
     * The login and registration window uses a larger minimum size than the main screen's APP_MIN
     * values.
     */
    private static final double AUTH_MIN_WIDTH = 1040;
    private static final double AUTH_MIN_HEIGHT = 680;
    private static final double AUTH_DEFAULT_WIDTH = 1100;
    private static final double AUTH_DEFAULT_HEIGHT = 720;
    /** 进入主界面后：允许缩小更多 */
    private static final double APP_MIN_WIDTH = 800;
    private static final double APP_MIN_HEIGHT = 560;
    private static ServerSocket instanceLock;

    private final ApiClient api = new ApiClient();
    /**
     * Passed as a method reference, so visibleShops is called when needed, not at construction.
     */
    private final ImageReadGrant imageReads = new ImageReadGrant(api, this::visibleShops);
    private final TokenStore tokens = new TokenStore();
    private final LocalSettingsStore local = new LocalSettingsStore();
    private final ForbiddenDictCache forbiddenDict = new ForbiddenDictCache(local, api);
    private final GoofishClient goofish = new GoofishClient(local);
    private final FissionOrderPull fissionOrderPull = new FissionOrderPull(local, api, goofish);
    private final UpdateService updates = new UpdateService(api);
    private Stage stage;
    private AppShell shell;
    private boolean shopsLoaded;
    private boolean shopsLoading;
    private boolean whitelistBlocked;
    private Node shopPageCache;
    private String shopPageCacheShop;
    private final ShopProductShelf shopShelf = new ShopProductShelf();
    private final AtomicBoolean shopSyncing = new AtomicBoolean();
    private final AtomicInteger shopSyncGen = new AtomicInteger();
    private final Object shopSyncRun = new Object();
    private Thread shopSyncThread;
    private ExecutorService shopSyncPool;
    private volatile boolean catalogCurator;
    private volatile boolean clientStaff;
    private volatile boolean clientSuperAdmin;
    private volatile boolean memberEntitled;
    private volatile boolean catalogEntitled;
    private volatile boolean catalogExportOk;
    private volatile boolean proFeatures;

    private final AtomicInteger catalogNavGen = new AtomicInteger();
    private final AtomicInteger fissionNavGen = new AtomicInteger();
    private final AtomicInteger helpNavGen = new AtomicInteger();
    private final AtomicInteger detailNavGen = new AtomicInteger();
    /** 商品详情操作日志：单个后台线程串行执行 */
    private static final ExecutorService DETAIL_OP_LOG_IO = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "detail-op-log");
        t.setDaemon(true);
        return t;
    });

    private final Set<Long> shopCatalogImporting = ConcurrentHashMap.newKeySet();
    private final Set<Long> shopCatalogImported = ConcurrentHashMap.newKeySet();
    private Runnable shopPageRepaint;
    private Runnable assetsPageReload;
    private Runnable jobsPageReload;
    private Forms.WorkProgress shopSyncProgress;

    private boolean coverFailPersistScheduled;
    private final Set<Long> coverRecovering = ConcurrentHashMap.newKeySet();
    private final Set<Long> coverRecoverGaveUp = ConcurrentHashMap.newKeySet();

    private String fissionTab = "assets";

    public static void main(String[] args) {
        if (!tryAcquireInstanceLock()) {
            showAlreadyRunningAndExit();
            return;
        }
        // The hook releases the lock on any JVM exit; stop() releases it too on a normal exit.
        Runtime.getRuntime().addShutdownHook(new Thread(XianyuAssistantApp::releaseInstanceLock));
        launch(args);
    }

    @Override
    public void start(Stage stage) {
        this.stage = stage;
        // Closing the last window ends the FX application, which calls stop().
        Platform.setImplicitExit(true);
        stage.setTitle("闲高手工作台");
        applyWindowIcon(stage);
        stage.setResizable(true);
        stage.setMinWidth(AUTH_MIN_WIDTH);
        stage.setMinHeight(AUTH_MIN_HEIGHT);
        stage.setWidth(AUTH_DEFAULT_WIDTH);
        stage.setHeight(AUTH_DEFAULT_HEIGHT);
        applyApiBase();
        loadShopShelf();
        // Every launch starts logged out; only the remembered account and password, if any, are
        // prefilled on the login form.
        tokens.clear();
        api.setToken(null);
        Forms.setOnUnauthorized(this::logout);
        // A session counts as active only while the API client holds a non-blank token.
        Forms.setSessionActive(
                () -> {
                    String t = api.getToken();
                    return t != null && !t.isBlank();
                });
        showLogin();
        stage.show();
        // Periodic checks pass manual=false, so an up-to-date result shows nothing.
        updates.startPeriodic(c -> handleUpdate(c, false));
        // One check at startup besides the periodic ones. Errors are ignored and the result is
        // handled on the FX thread.
        Forms.runIo(() -> {
            UpdateService.Check c = updates.peek();
            Platform.runLater(() -> handleUpdate(c, false));
        }, e -> {});
    }

    private static void applyWindowIcon(Stage stage) {
        URL res = XianyuAssistantApp.class.getResource("/icons/app-icon.png");
        // A missing resource or an image that fails to load leaves the default window icon.
        if (res == null) {
            return;
        }
        Image icon = new Image(res.toExternalForm());
        if (!icon.isError()) {
            stage.getIcons().setAll(icon);
        }
    }

    @Override
    public void stop() {
        updates.stop();
        fissionOrderPull.stopPeriodic();
        releaseInstanceLock();
    }

    void logout() {
        // Stop the order pull before dropping the token, then reset every loaded flag and cached
        // page so the next login rebuilds them.
        fissionOrderPull.stopPeriodic();
        tokens.clear();
        api.setToken(null);
        CdnImages.setReadGrant(null);
        imageReads.clear();
        shell = null;
        shopsLoaded = false;
        shopsLoading = false;
        whitelistBlocked = false;
        cancelShopSyncWork();
        shopPageRepaint = null;
        shopCatalogImporting.clear();
        shopCatalogImported.clear();
        assetsPageReload = null;
        jobsPageReload = null;
        shopSyncProgress = null;
        clearShopPageCache();
        showLogin();
    }

    private void applyApiBase() {
        // The system property overrides the default base URL; a blank value also falls back to it.
        String url = System.getProperty("xyzs.apiBaseUrl", "https://backend.example");
        if (url == null || url.isBlank()) {
            url = "https://backend.example";
        }
        api.setBaseUrl(url);
    }

    private static boolean localApi(String baseUrl) {
        if (baseUrl == null) return false;
        String u = baseUrl.toLowerCase();
        // Plain substring match: any URL containing either host string counts as local.
        return u.contains("127.0.0.1") || u.contains("localhost");
    }

    private static String registerCodeSentHint(String baseUrl) {
        if (localApi(baseUrl)) {
            return "验证码已写入本机服务日志。请看「闲高手服务」窗口，或打开 logs/mail-dev.log。";
        }
        return "验证码已发送到邮箱，请查收。";
    }

    private static String friendlyAuthError(String msg) {
        // The exact message "未登录" during login or registration is replaced with a hint about an
        // outdated local service on port 8080.
        if ("未登录".equals(msg)) {
            return "本机服务过旧或未重启。请关掉占用 8080 的旧进程，重新运行「闲高手服务」后再试。";
        }
        return msg == null ? "" : msg;
    }

    private void handleUpdate(UpdateService.Check check, boolean manual) {
        // A null check is treated like LATEST. The "already latest" notice is shown only for
        // manual checks.
        if (check == null || check.kind() == AppVersions.Kind.LATEST) {
            if (manual) {
                Ui.info("已是最新版本。");
            }
            return;
        }
        // A forced update replaces the current screen with the update card instead of asking.
        if (check.kind() == AppVersions.Kind.FORCE) {
            showForceUpdate(check);
            return;
        }
        if (Ui.confirmUpdate(check.prompt())) {
            beginUpdate(check);
        }
    }

    private void showForceUpdate(UpdateService.Check check) {
        TextArea msg = Ui.copyable(check.prompt());
        TextArea err = Ui.err();
        Forms.WorkProgress progress = new Forms.WorkProgress();
        Button go = Ui.primary("立即更新");
        go.setOnAction(ev -> _lambda$showForceUpdate$7(go, check, progress, err, ev));
        showAuth(Ui.authCard("需要更新", Ui.hint("当前版本 " + UpdateService.currentVersion()), msg, progress.node(), go, err));
    }

    private void beginUpdate(UpdateService.Check check) {
        Forms.WorkProgress progress = new Forms.WorkProgress();
        TextArea err = Ui.err();
        Label tip = Ui.hint("安装包约 60～80 MB，会显示下载速度与剩余时间。安装向导出现前，进度会停在「正在准备安装程序，请稍候」。");
        Label stay = Ui.muted("下载与校验过程中请勿关闭本窗口。");
        VBox card =
                Ui.authCard(
                        "正在更新到 " + check.version(),
                        tip,
                        progress.node(),
                        stay,
                        err);
        showAuth(card);
        runUpdateDownload(check, progress, err, null);
    }

    private void runUpdateDownload(UpdateService.Check check, Forms.WorkProgress progress, TextArea err,
            Runnable onFailEnable) {
        progress.start("准备下载安装包（约 60～80 MB，视网速可能需要一两分钟）…");
        Forms.runIo(
                () -> {
                    try {
                        Path file =
                                updates.download(
                                        check,
                                        (message, downloaded, total) -> {
                                            // Total of zero or less means the size is unknown, so
                                            // -1 is passed. Example: 30,000,000 of 60,000,000
                                            // bytes gives 0.5.
                                            double ratio = total > 0 ? (double) downloaded / total : -1;
                                            progress.ratio(ratio, message);
                                        });
                        // Download is done; progress stays at -1 with this text until the
                        // installer wizard appears, as the tip in beginUpdate warns.
                        progress.ratio(-1, "正在准备安装程序，请稍候");
                        Process installer = updates.launchInstaller(file);
                        updates.awaitInstallerWizard(installer, UpdateService.INSTALLER_HINT_AFTER,
                                () -> progress.ratio(-1,
                                        "安装向导还没出现。请看任务栏，或是否被安全软件拦住。向导打开后本程序会自动退出。"));
                        // Exit is posted with runLater and happens only after awaitInstallerWizard
                        // returns.
                        Platform.runLater(Platform::exit);
                    } catch (ApiClient.ApiError e) {
                        throw e;
                    } catch (Exception e) {
                        throw new ApiClient.ApiError(0,
                                e.getMessage() == null ? "更新失败。" : e.getMessage());
                    }
                },
                msg -> {
                    progress.hide();
                    // With a null err the failure goes to a dialog. beginUpdate always passes an
                    // err and no onFailEnable, so nothing is re-enabled there.
                    if (err != null) {
                        err.setText(msg);
                    } else {
                        Ui.info(msg);
                    }
                    if (onFailEnable != null) {
                        onFailEnable.run();
                    }
                });
    }

    private void showLogin() {
        TextField user = new TextField();
        user.setPromptText("请输入账号");
        Forms.PasswordRow pass = new Forms.PasswordRow("请输入密码");
        CheckBox remember = new CheckBox("记住账号密码（30 天）");
        // A remembered login prefills both fields and ticks the checkbox.
        LocalSettingsStore.RememberedLogin saved = local.loadRememberedLogin();
        if (saved != null) {
            user.setText(saved.username());
            pass.setText(saved.password());
            remember.setSelected(true);
        }
        Forms.CaptchaRow captcha = Forms.loginCaptcha(api);
        TextArea err = Ui.err();
        int[] fails = {0};
        Button login = Ui.authSubmit("登录");
        login.setDefaultButton(true);
        login.setOnAction(ev -> _lambda$showLogin$14(user, pass, captcha, remember, fails, err, ev));
        HBox noAccount =
                new HBox(
                        4,
                        Ui.muted("还没有账号？"),
                        Ui.link("注册", this::showRegister));
        noAccount.setAlignment(Pos.CENTER_LEFT);
        VBox card =
                Ui.authCard(
                        "登录",
                        authSub("用闲高手账号登录。本地客户端只在本机存放设置，不上传商品数据。"),
                        err,
                        Ui.field("账号", user),
                        Ui.field("密码", pass.node()),
                        remember,
                        captcha.node(),
                        login,
                        Ui.authFooter(noAccount, Ui.link("忘记密码", this::showForgot)));
        showAuth(card);
        // Focus is set in runLater, after showAuth has placed the card. With a prefilled account
        // the caret goes to the end of the password.
        Platform.runLater(
                () -> {
                    // 预填后停在密码框（末位可编辑）；无记忆则聚焦账号
                    if (user.getText() != null && !user.getText().isBlank()) {
                        pass.requestFocusCaretEnd();
                    } else {
                        user.requestFocus();
                        user.deselect();
                        user.positionCaret(user.getText() == null ? 0 : user.getText().length());
                    }
                });
    }

    private void showRegister() {
        TextField user = new TextField();
        user.setPromptText("3–32 位字母、数字或下划线");
        TextField nick = new TextField();
        nick.setPromptText("可空，默认与账号相同");
        Forms.PasswordRow pass = new Forms.PasswordRow("至少 8 位，含字母和数字");
        Forms.PasswordRow pass2 = new Forms.PasswordRow("再输入一次");
        Label passHint = new Label();
        passHint.setWrapText(true);
        passHint.setMaxWidth(Double.MAX_VALUE);
        passHint.setMinHeight(Region.USE_PREF_SIZE);
        TextField email = new TextField();
        email.setPromptText("用来收验证码、找回密码");
        TextField code = new TextField();
        code.setPromptText("6 位验证码");
        code.getStyleClass().add("code-with-mark");
        Label codeOk = new Label("✓");
        codeOk.getStyleClass().add("field-ok-mark");
        // The verified mark starts hidden and takes no space until a code check succeeds.
        codeOk.setVisible(false);
        codeOk.setManaged(false);
        StackPane codeBox = new StackPane(code, codeOk);
        StackPane.setAlignment(codeOk, Pos.CENTER_RIGHT);
        TextArea err = Ui.err();
        // One-element array, so the lambdas below can change the flag; they cannot assign a
        // captured local. The same holds for fails in showLogin.
        boolean[] codeVerified = {false};
        Button send = Ui.secondary("获取验证码");
        Button submit = Ui.authSubmit("注册");
        submit.setDefaultButton(true);
        submit.setDisable(true);
        Runnable refreshSubmit =
                () -> {
                    boolean passOk =
                            !pass.getText().isEmpty()
                                    && pass.getText().equals(pass2.getText());
                    // Submit is enabled only when the code is verified and both passwords are
                    // non-empty and equal.
                    submit.setDisable(!codeVerified[0] || !passOk);
                };
        Runnable checkPassMatch =
                () -> {
                    String p1 = pass.getText() == null ? "" : pass.getText();
                    String p2 = pass2.getText() == null ? "" : pass2.getText();
                    // An empty confirmation clears the hint instead of reporting a mismatch;
                    // submit still stays disabled through refreshSubmit.
                    if (p2.isEmpty()) {
                        passHint.setText("");
                        passHint.getStyleClass().removeAll("err", "ok");
                    } else if (!p1.equals(p2)) {
                        Ui.status(passHint, "两次密码不一致。", true);
                    } else {
                        passHint.setText("");
                        passHint.getStyleClass().removeAll("err", "ok");
                    }
                    refreshSubmit.run();
                };
        Runnable clearCodeOk =
                () -> {
                    // Hiding and unmanaging the mark together keeps it from taking layout space.
                    codeVerified[0] = false;
                    codeOk.setVisible(false);
                    codeOk.setManaged(false);
                    refreshSubmit.run();
                };
        send.setOnAction(ev -> _lambda$showRegister$22(clearCodeOk, send, email, err, ev));
        Runnable tryCheckCode =
                () -> {
                    String em = email.getText() == null ? "" : email.getText().trim();
                    String c = code.getText() == null ? "" : code.getText().trim();
                    // Check only when the email is non-blank and the trimmed code has at least 6
                    // characters; anything shorter drops an earlier verified mark.
                    if (em.isBlank() || c.length() < 6) {
                        clearCodeOk.run();
                        return;
                    }
                    Forms.runIo(
                            () -> {
                                ObjectNode body = api.obj();
                                body.put("email", em);
                                body.put("code", c);
                                api.postAnonymous("/api/v1/auth/register-check-code", body);
                                Platform.runLater(
                                        () -> {
                                            // Ignore the result if the email or code changed while
                                            // the check was running, so an old success never marks
                                            // a newer code as verified.
                                            if (!em.equals(
                                                            email.getText() == null
                                                                    ? ""
                                                                    : email.getText().trim())
                                                    || !c.equals(
                                                            code.getText() == null
                                                                    ? ""
                                                                    : code.getText().trim())) {
                                                return;
                                            }
                                            codeVerified[0] = true;
                                            codeOk.setManaged(true);
                                            codeOk.setVisible(true);
                                            refreshSubmit.run();
                                            Ui.status(err, "", false);
                                        });
                            },
                            msg -> {
                                // Only the code is compared here: a failure for a code the user
                                // has since edited is dropped, so it does not clear the mark for
                                // the newer code.
                                if (!c.equals(code.getText() == null ? "" : code.getText().trim())) {
                                    return;
                                }
                                clearCodeOk.run();
                                Ui.status(err, friendlyAuthError(msg), true);
                            });
                };
        code.textProperty()
                .addListener(
                        (obs, o, n) -> _lambda$showRegister$27(codeVerified, codeOk, refreshSubmit,
                                tryCheckCode, obs, o, n));
        email.textProperty().addListener((obs, o, n) -> _lambda$showRegister$28(clearCodeOk, obs, o, n));
        pass.bindMatchListener(checkPassMatch);
        pass2.bindMatchListener(checkPassMatch);
        submit.setOnAction(
                ev -> _lambda$showRegister$31(pass, pass2, passHint, codeVerified, err, submit, user,
                        nick, email, code, refreshSubmit, ev));
        HBox hasAccount = new HBox(Ui.link("已有账号，去登录", this::showLogin));
        hasAccount.setAlignment(Pos.CENTER);
        VBox card =
                Ui.authCard(
                        "注册",
                        authSub("需要一个能收验证码的邮箱；注册完用这个账号登录。"),
                        Ui.field("账号", user),
                        Ui.field("昵称", nick),
                        Ui.field("密码", pass.node()),
                        Ui.field("确认密码", pass2.node()),
                        passHint,
                        Ui.field("邮箱", email),
                        Ui.field("邮箱验证码", new HBox(8, codeBox, send)),
                        err,
                        submit,
                        hasAccount);
        showAuth(card);
        // Set after showAuth: the code box takes the spare width, and the send button stays at its
        // preferred width.
        HBox.setHgrow(codeBox, Priority.ALWAYS);
        code.setMaxWidth(Double.MAX_VALUE);
        send.setMaxWidth(Region.USE_PREF_SIZE);
        send.setMinWidth(Region.USE_PREF_SIZE);
    }

}
