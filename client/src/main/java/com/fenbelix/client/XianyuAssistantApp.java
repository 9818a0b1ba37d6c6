package com.fenbelix.client;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fenbelix.client.fission.FissionEngine;
import com.fenbelix.client.fission.FissionPayloads;
import com.fenbelix.client.image.CdnImages;
import com.fenbelix.client.image.ImageFissionProcessor;
import com.fenbelix.client.image.ImageReadGrant;
import com.fenbelix.common.AppVersions;
import com.fenbelix.common.FissionNRules;
import com.fenbelix.common.FissionRetryRules;
import com.fenbelix.common.GoofishException;
import com.fenbelix.common.Money;
import com.fenbelix.common.OccupancyHints;
import com.fenbelix.common.ProductKindDetector;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.IntConsumer;
import java.util.function.IntSupplier;
import java.util.function.Supplier;
import javafx.animation.KeyFrame;
import javafx.animation.PauseTransition;
import javafx.animation.Timeline;
import javafx.application.Application;
import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.binding.Bindings;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.geometry.Bounds;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.DialogEvent;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.OverrunStyle;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.SingleSelectionModel;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputControl;
import javafx.scene.control.TitledPane;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.shape.Polygon;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.util.Duration;
import javax.swing.JOptionPane;
import javax.swing.UIManager;

/**
 * JavaFX 桌面客户端主程序。
 */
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

    /**
     * Network wrapper for the app's /api/v1 endpoints, shared by every page and by the
     * forgot-password captcha and sender.
     */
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
    /** Where 导出 Excel asks for the target file; package-private so a test can stand in for the native dialog. */
    Function<javafx.stage.FileChooser, java.io.File> exportTarget = fc -> fc.showSaveDialog(stage);
    private AppShell shell;
    private boolean shopsLoaded;
    private boolean shopsLoading;
    /** 闲鱼白名单拦截中：错误串判定时置位，调用成功时清零 */
    private boolean whitelistBlocked;
    private Node shopPageCache;
    private String shopPageCacheShop;
    /** 店铺商品快照，提供最近同步时间。 */
    private final ShopProductShelf shopShelf = new ShopProductShelf();
    private final AtomicBoolean shopSyncing = new AtomicBoolean();
    /** 店铺同步代次：每次开始 / 停止时自增，在途工作见旧代次即丢弃结果 */
    private final AtomicInteger shopSyncGen = new AtomicInteger();
    private final Object shopSyncLock = new Object();
    private Thread shopSyncThread;
    private ExecutorService shopSyncPool;
    /** Set from the catalogCurator flag of /me. */
    private volatile boolean catalogCurator;
    /** 是否为员工。 */
    private volatile boolean clientStaff;
    /** 是否为超级管理员。 */
    private volatile boolean clientSuperAdmin;
    /** 是否有权访问会员功能。 */
    private volatile boolean memberEntitled;
    /**
     * Volatile so that a change from another thread is seen when the article page checks it.
     */
    private volatile boolean catalogEntitled;
    private volatile boolean catalogExportOk;
    /**
     * volatile because it is read on the background fission thread as well as the UI thread.
     */
    private volatile boolean proFeatures;

    /** 每次进入选品库递增，用于丢弃过期的异步回调。 */
    private final AtomicInteger catalogNavGen = new AtomicInteger();
    private final AtomicInteger fissionNavGen = new AtomicInteger();
    private final AtomicInteger helpNavGen = new AtomicInteger();
    /**
     * Incremented on every manual navigation through open(); paint() alone leaves it unchanged.
     */
    private final AtomicInteger detailNavGen = new AtomicInteger();
    /** 商品详情操作日志：单个后台线程串行执行 */
    private static final ExecutorService DETAIL_OP_LOG_IO = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "detail-op-log");
        t.setDaemon(true);
        return t;
    });

    private final Set<Long> shopCatalogImporting = ConcurrentHashMap.newKeySet();
    /** 已导入选品库的店铺商品ID。 */
    private final Set<Long> shopCatalogImported = ConcurrentHashMap.newKeySet();
    private Runnable shopPageRepaint;
    private Runnable assetsPageReload;
    private Runnable jobsPageReload;
    /** 同步进度面板 */
    private Forms.WorkProgress shopSyncProgress;

    private boolean coverFailPersistScheduled;
    private final Set<Long> coverRecovering = ConcurrentHashMap.newKeySet();
    /** 补拉封面已放弃的商品 id；同步提交后清空 */
    private final Set<Long> coverRecoverGaveUp = ConcurrentHashMap.newKeySet();

    /**
     * The last requested tab, reused by the no-argument showFissionHub. It never holds null or
     * blank, because both callers normalise it to "assets".
     */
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
        stage.setTitle(Labels.APP_NAME);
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

    private static boolean isLocalApi(String baseUrl) {
        if (baseUrl == null) return false;
        String u = baseUrl.toLowerCase();
        // Plain substring match: any URL containing either host string counts as local.
        return u.contains("127.0.0.1") || u.contains("localhost");
    }

    private static String registerCodeSentHint(String baseUrl) {
        if (isLocalApi(baseUrl)) {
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
        go.setOnAction(ev -> onForceUpdateClicked(go, check, progress, err, ev));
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
        login.setOnAction(ev -> onLoginClicked(user, pass, captcha, remember, fails, err, ev));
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
        Forms.PasswordRow passConfirm = new Forms.PasswordRow("再输入一次");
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
                                    && pass.getText().equals(passConfirm.getText());
                    // Submit is enabled only when the code is verified and both passwords are
                    // non-empty and equal.
                    submit.setDisable(!codeVerified[0] || !passOk);
                };
        Runnable checkPassMatch =
                () -> {
                    String p1 = pass.getText() == null ? "" : pass.getText();
                    String p2 = passConfirm.getText() == null ? "" : passConfirm.getText();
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
        send.setOnAction(ev -> onSendRegisterCodeClicked(clearCodeOk, send, email, err, ev));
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
                        (obs, o, n) -> onCodeInputChanged(codeVerified, codeOk, refreshSubmit,
                                tryCheckCode, obs, o, n));
        email.textProperty().addListener((obs, o, n) -> clearCodeOkOnEdit(clearCodeOk, obs, o, n));
        pass.bindMatchListener(checkPassMatch);
        passConfirm.bindMatchListener(checkPassMatch);
        submit.setOnAction(
                ev -> onRegisterClicked(pass, passConfirm, passHint, codeVerified, err, submit, user,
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
                        Ui.field("确认密码", passConfirm.node()),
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

    private void showForgot() {
        TextField email = new TextField();
        email.setPromptText("输入注册时绑定的邮箱");
        Forms.CaptchaRow captcha = Forms.captcha(api);
        TextField code = new TextField();
        code.setPromptText("6 位验证码");
        Forms.PasswordRow pass = new Forms.PasswordRow("至少 8 位，含字母和数字");
        Forms.PasswordRow passConfirm = new Forms.PasswordRow("再输入一次");
        TextArea err = Ui.err();
        Button send = Ui.secondary("发送验证码");
        // The handler gets the captcha row and the error area so it can read the captcha and show
        // failures inline.
        send.setOnAction(e -> onSendResetCodeClicked(email, captcha, err, e));
        Button reset = Ui.authSubmit("重置密码");
        // Replaces the initial "发送验证码" label with the shorter text that fits beside the code
        // field.
        send.setText("发送");
        reset.setDefaultButton(true);
        reset.setOnAction(e -> onResetPasswordClicked(pass, passConfirm, err, email, code, e));
        HBox codeRow = new HBox(8, code, send);
        HBox.setHgrow(code, Priority.ALWAYS);
        code.setMaxWidth(Double.MAX_VALUE);
        // Pinning min and max width to the preferred width keeps the button from shrinking or
        // stretching while the code field takes the spare room.
        send.setMinWidth(Region.USE_PREF_SIZE);
        send.setMaxWidth(Region.USE_PREF_SIZE);
        VBox card = Ui.authCard(
                "重置密码",
                authSub("用注册邮箱收验证码，重设一个新密码；重置后旧密码立即失效。"),
                Ui.field("注册邮箱", email),
                captcha.node(),
                Ui.field("验证码", codeRow),
                Ui.field("新密码", pass.node()),
                Ui.field("确认新密码", passConfirm.node()),
                err,
                reset,
                Ui.link("返回登录", this::showLogin)
        );
        showAuth(card);
    }

    /** Keep current window size when swapping scenes (no implicit jump to minimum). */
    private void showAuth(Node card) {
        // A width or height of 1 or less means the stage has no real size yet, so 1100×720 is used
        // instead.
        double w = stage.getWidth() > 1 ? stage.getWidth() : AUTH_DEFAULT_WIDTH;
        double h = stage.getHeight() > 1 ? stage.getHeight() : AUTH_DEFAULT_HEIGHT;
        // Read before setScene, because swapping the scene can change the maximized state.
        boolean maximized = stage.isMaximized();
        stage.setScene(Ui.authScene(card, w, h));
        stage.setResizable(true);
        applyAuthWindowLimits(stage, w, h, maximized);
    }

    private void ensureShell() {
        // The existing shell is reused only while it is still the scene root; after an auth scene
        // has replaced it, a new shell is built.
        if (shell != null && stage.getScene() != null && stage.getScene().getRoot() == shell.root) {
            return;
        }
        shell = new AppShell(this);
        double w = stage.getWidth() > 1 ? stage.getWidth() : 1100;
        double h = stage.getHeight() > 1 ? stage.getHeight() : 720;
        boolean maximized = stage.isMaximized();
        Scene scene = new Scene(shell.root, w, h);
        Ui.apply(scene);
        stage.setScene(scene);
        stage.setResizable(true);
        applyAppWindowLimits(stage, w, h, maximized);
    }

    private void applyAuthWindowLimits(Stage stage, double w, double h, boolean maximized) {
        stage.setMinWidth(AUTH_MIN_WIDTH);
        stage.setMinHeight(AUTH_MIN_HEIGHT);
        if (maximized) {
            stage.setMaximized(true);
            return;
        }
        // Grows an undersized window to the minimum, e.g. 900×600 becomes 1040×680; larger sizes
        // are kept.
        stage.setWidth(Math.max(w, AUTH_MIN_WIDTH));
        stage.setHeight(Math.max(h, AUTH_MIN_HEIGHT));
    }

    private void applyAppWindowLimits(Stage stage, double w, double h, boolean maximized) {
        stage.setMinWidth(APP_MIN_WIDTH);
        stage.setMinHeight(APP_MIN_HEIGHT);
        if (maximized) {
            stage.setMaximized(true);
            return;
        }
        // Same rule as the auth window with a smaller floor, e.g. 700×500 becomes 800×560.
        stage.setWidth(Math.max(w, APP_MIN_WIDTH));
        stage.setHeight(Math.max(h, APP_MIN_HEIGHT));
    }

    private void paint(String navId, Node page) {
        ensureShell();
        shell.show(navId, page);
        // Called on every paint, but it only starts one shop fetch until the list is loaded or the
        // fetch has failed.
        refreshShopsIfNeeded();
    }

    /** Manual navigate: bump the navigation generation, paint, then refresh the chrome. */
    private void open(String navId, Node page) {
        detailNavGen.incrementAndGet();
        paint(navId, page);
        refreshChrome(navId, true);
    }

    private void refreshChrome(String navId, boolean gateIfLost) {
        Forms.runIo(
                () -> {
                    // If /me fails, the failure handler below does nothing, so the page stays
                    // painted and no gate is applied.
                    JsonNode me = api.get("/api/v1/me");
                    JsonNode notices;
                    try {
                        notices = api.get("/api/v1/notices");
                    } catch (Exception e) {
                        // Notices are optional; a failed fetch still lets /me update the chrome.
                        notices = null;
                    }
                    JsonNode noticeData = notices;
                    Platform.runLater(() -> {
                        // Drops the result if the user has moved to another page while the request
                        // was running.
                        if (shell == null || !navId.equals(shell.activeNav())) {
                            return;
                        }
                        applyMeFeatures(me);
                        shell.bindMe(me);
                        applyNotices(noticeData);
                        if (!gateIfLost) {
                            return;
                        }
                        // The catalog page depends on catalogEntitled, not on the member flag.
                        if ("catalog".equals(navId)) {
                            if (!catalogEntitled) {
                                showMemberGate(navId, "选品库", "选品库", me);
                            }
                            return;
                        }
                        if (memberEntitled || !isMemberGatedNav(navId)) {
                            return;
                        }
                        showMemberGate(navId, memberGateTitle(navId), memberGateFeature(navId), me);
                    });
                },
                msg -> {}
        );
    }

    private static boolean isMemberGatedNav(String navId) {
        return "fission".equals(navId) || "forbidden".equals(navId);
    }

    private static String memberGateTitle(String navId) {
        return switch (navId) {
            case "catalog" -> "选品库";
            case "fission" -> "裂变管理";
            case "forbidden" -> "违规词检测";
            default -> "功能";
        };
    }

    private static String memberGateFeature(String navId) {
        return memberGateTitle(navId);
    }

    private void applyMeFeatures(JsonNode me) {
        // Every flag falls back to false when its field is missing, so a sparse /me response locks
        // features rather than opening them.
        catalogCurator = me.path("catalogCurator").asBoolean(false);
        clientStaff = me.path("staff").asBoolean(false);
        clientSuperAdmin = me.path("superAdmin").asBoolean(false);
        // An explicit memberContentVisible wins; only without it is membership inferred from
        // status, where "trial" and "active" match in any case.
        if (me.has("memberContentVisible")) {
            memberEntitled = me.path("memberContentVisible").asBoolean(false);
        } else {
            String st = me.path("status").asText("");
            memberEntitled = "trial".equalsIgnoreCase(st) || "active".equalsIgnoreCase(st);
        }
        catalogEntitled = me.path("catalogVisible").asBoolean(false);
        proFeatures = me.path("features").path("batch").asBoolean(false)
                || me.path("quota").path("proFeatures").asBoolean(false);
        // Must run after catalogEntitled is set, because a missing catalogExport field falls back
        // to it.
        catalogExportOk = me.path("features").path("catalogExport").asBoolean(catalogEntitled);
    }

    private void openWithMemberGate(String navId, String title, String feature, Runnable whenOk) {
        // Painting first makes navId the active nav, so the callback's active-nav check passes
        // unless the user leaves in the meantime.
        paint(navId, loadingPage(title));
        // A cached entitlement skips the /me round trip. Only a non-entitled user is checked
        // again, so a lost membership is caught later by refreshChrome.
        if (memberEntitled) {
            whenOk.run();
            return;
        }
        Forms.runIo(
                () -> {
                    JsonNode me = api.get("/api/v1/me");
                    Platform.runLater(() -> {
                        if (shell == null || !navId.equals(shell.activeNav())) {
                            return;
                        }
                        applyMeFeatures(me);
                        shell.bindMe(me);
                        if (!memberEntitled) {
                            showMemberGate(navId, title, feature, me);
                            return;
                        }
                        whenOk.run();
                    });
                },
                msg -> Platform.runLater(() -> Ui.info(msg == null || msg.isBlank() ? "无法打开" + title + "。" : msg))
        );
    }

    private static Label authSub(String text) {
        Label label = new Label(text);
        label.getStyleClass().add("auth-sub");
        label.setWrapText(true);
        label.setMaxWidth(Double.MAX_VALUE);
        return label;
    }

    private static VBox loadingPage(String title) {
        Label tip = new Label("加载中…");
        tip.getStyleClass().add("muted");
        VBox gate = new VBox(tip);
        gate.setAlignment(Pos.CENTER);
        gate.getStyleClass().add("gate");
        VBox.setVgrow(gate, Priority.ALWAYS);
        return Ui.pageNodes(Ui.pageHead(title, null), Ui.sheet(gate));
    }

    private void showMemberGate(String navId, String title, String feature, JsonNode me) {
        boolean verified = me.path("emailVerified").asBoolean(false);
        // The quota status is preferred, and the top-level status is used when it is absent.
        String status = me.path("quota").path("status").asText(me.path("status").asText(""));
        String text;
        if ("选品库".equals(feature) || "catalog".equals(navId)) {
            text = Labels.catalogGateMessage(verified, status);
        } else {
            text = Labels.memberGateMessage(feature, verified, status);
        }
        // For this feature, non-blank lock copy from /me replaces the standard gate message.
        if ("裂变工作台".equals(feature)) {
            String lock = me.path("copy").path("lock").asText("").trim();
            if (!lock.isBlank()) {
                text = lock;
            }
        }
        Label tip = new Label(text);
        tip.setWrapText(true);
        tip.setMaxWidth(460);
        tip.getStyleClass().add("gate-text");
        tip.setAlignment(Pos.CENTER);
        boolean catalogGate = "选品库".equals(feature) || "catalog".equals(navId);
        String headTitle = catalogGate
                ? "选品库"
                : (feature != null && feature.contains("违规词"))
                ? "违规词检测"
                : (feature != null && feature.contains("工作台"))
                ? "裂变工作台"
                : "裂变管理";
        String gateHeading = catalogGate
                ? Labels.catalogGateTitle()
                : Labels.memberGateTitle(feature, verified);
        Label gateTitle = new Label(gateHeading);
        gateTitle.getStyleClass().add("h2");
        StackPane gateIcon = Icons.glyph("lock", 28);
        gateIcon.getStyleClass().add("gate-icon");
        Button cta = Ui.primary(catalogGate ? Labels.catalogGateCta(verified) : Labels.memberGateCta(verified));
        keepButtonText(cta);
        cta.setOnAction(e -> onMemberGateAction(verified, e));
        Button ask = Ui.secondary("联系客服");
        ask.setOnAction(e -> onMemberGateContact(e));
        HBox actions = new HBox(8, cta, ask);
        actions.setAlignment(Pos.CENTER);
        VBox gate = new VBox(14, gateIcon, gateTitle, tip, actions);
        gate.setAlignment(Pos.CENTER);
        gate.getStyleClass().add("gate");
        VBox.setVgrow(gate, Priority.ALWAYS);
        paint(navId, Ui.pageNodes(Ui.pageHead(headTitle, null), Ui.sheet(gate)));
    }

    void openNotice() {
        if (shell == null) {
            return;
        }
        shell.showNoticeDialog();
    }

    void hideNoticeBanner() {
        // A notice id of 0 or less means there is no current notice, so nothing is stored.
        if (shell == null || shell.noticeId() <= 0) {
            return;
        }
        local.put(LocalSettingsStore.NOTICE_HIDDEN_ID, String.valueOf(shell.noticeId()));
        shell.collapseNotice();
    }

    void ackNotices() {
        if (shell == null || shell.noticeId() <= 0) {
            return;
        }
        local.put(LocalSettingsStore.NOTICE_READ_ID, String.valueOf(shell.noticeId()));
        shell.setNoticeUnread(false);
    }

    private void applyNotices(JsonNode data) {
        List<NoticeBanner.Item> items = NoticeBanner.parse(data);
        // The first parsed item is treated as the latest notice.
        NoticeBanner.Item latest = items.isEmpty() ? null : items.get(0);
        long id = latest == null ? 0 : latest.id();
        String title = latest == null ? "" : latest.title();
        boolean expanded = NoticeBanner.expanded(id, title, local.get(LocalSettingsStore.NOTICE_HIDDEN_ID));
        boolean firstSeen = NoticeBanner.firstSeen(id, title, local.get(LocalSettingsStore.NOTICE_SEEN_ID));
        if (shell != null) {
            shell.bindNotices(items, expanded);
            // The notice counts as unread until its id matches the stored read id.
            boolean unread = id > 0 && !String.valueOf(id).equals(local.get(LocalSettingsStore.NOTICE_READ_ID));
            shell.setNoticeUnread(unread);
        }
        if (firstSeen) {
            // The seen id is stored before the dialog opens, so the automatic dialog appears once
            // per notice.
            local.put(LocalSettingsStore.NOTICE_SEEN_ID, String.valueOf(id));
            if (shell != null) {
                shell.showNoticeDialog();
            }
        }
    }

    void selectShop(String userName) {
        if (userName == null || userName.isBlank()) {
            return;
        }
        String prev = local.get(LocalSettingsStore.SELLER_SHOP);
        // The choice is saved even before the shell exists. Reselecting the current shop stops
        // here without clearing caches or reloading.
        local.put(LocalSettingsStore.SELLER_SHOP, userName);
        if (userName.equals(prev) || shell == null) {
            return;
        }
        clearShopPageCache();
        String nav = shell.currentNav();
        if ("shop".equals(nav)) {
            Platform.runLater(this::showOwnShop);
        } else if ("fission".equals(nav)) {
            Platform.runLater(() -> {
                if (assetsPageReload != null) {
                    assetsPageReload.run();
                }
                if (jobsPageReload != null) {
                    jobsPageReload.run();
                }
            });
        }
    }

    private List<String> visibleShops() {
        // Trimmed, de-duplicated names in shell order. The result is immutable, and it is empty
        // before the shell exists.
        LinkedHashSet<String> names = new LinkedHashSet<>();
        if (shell == null) {
            return List.of();
        }
        for (AppShell.ShopItem item : shell.shopItems()) {
            if (item != null && item.userName() != null && !item.userName().isBlank()) {
                names.add(item.userName().trim());
            }
        }
        return List.copyOf(names);
    }

    private void refreshShopsIfNeeded() {
        if (shopsLoaded || shopsLoading) {
            return;
        }
        // With no app key or secret nothing is marked, so the check runs again on the next paint.
        if (local.get(LocalSettingsStore.APP_KEY).isBlank() || local.get(LocalSettingsStore.APP_SECRET).isBlank()) {
            return;
        }
        // Keeps overlapping paints from starting a second fetch.
        shopsLoading = true;
        Forms.runIo(
                () -> {
                    JsonNode data = goofish.listShops();
                    Platform.runLater(() -> {
                        shopsLoading = false;
                        applyShopList(data);
                        noteGoofishOk();
                    });
                },
                msg -> Platform.runLater(() -> {
                    shopsLoading = false;
                    // A failed fetch counts as loaded, so it is not retried on every paint.
                    shopsLoaded = true;
                    noteGoofishError(msg);
                })
        );
    }

    private void applyShopList(JsonNode data) {
        List<AppShell.ShopItem> items = new ArrayList<>();
        JsonNode list = data.path("list");
        if (list.isArray()) {
            list.forEach(n -> items.add(AppShell.shopItem(n)));
        }
        String current = local.get(LocalSettingsStore.SELLER_SHOP);
        // Computed before the shell picks a default shop, because the pick is written to
        // seller_shop just below.
        boolean firstSelect = current.isBlank() && !items.isEmpty();
        if (shell != null) {
            shell.setShops(items, current);
            String selected = shell.selectedShopUser();
            if (!selected.isBlank()) {
                local.put(LocalSettingsStore.SELLER_SHOP, selected);
            }
        }
        shopsLoaded = true;
        // Earlier image-read decisions were made for the previous shop list and are dropped.
        imageReads.forgetDecisions();
        if (shopPageRepaint != null) {
            shopPageRepaint.run();
        }
        // Reloads the shop page once, after a first automatic selection, unless a shelf sync is
        // still running.
        if (firstSelect && shell != null && "shop".equals(shell.currentNav()) && !shopShelf.syncing()) {
            clearShopPageCache();
            showOwnShop();
        }
    }

    void showHome() {
        showAfterLogin();
    }

    void showAfterLogin() {
        ensureShell();
        Forms.runIo(
                () -> {
                    JsonNode me = api.get("/api/v1/me");
                    Platform.runLater(() -> {
                        applyMeFeatures(me);
                        shell.bindMe(me);
                        showOwnShop();
                    });
                },
                msg -> showOwnShop()
        );
    }

    void showAccount() {
        showSettings("account", false);
    }

    void showAccount(boolean toSecurity) {
        showSettings("account", toSecurity);
    }

    private static void scrollToNode(ScrollPane scroll, VBox page, Node target) {
        // Deferred so that layout has placed the target before its bounds are measured.
        Platform.runLater(() -> {
            if (scroll == null || page == null || target == null) {
                return;
            }
            Bounds targetBox = target.localToScene(target.getBoundsInLocal());
            Bounds pageBox = page.localToScene(page.getBoundsInLocal());
            // Offset of the target inside the page, clamped at 0.
            double y = Math.max(0, targetBox.getMinY() - pageBox.getMinY());
            double viewport = scroll.getViewportBounds().getHeight();
            double max = page.getHeight() - viewport;
            // The content fits the viewport, so there is no scroll range; a target below the top
            // only gets a jump to the end.
            if (max <= 1) {
                if (y > 8) {
                    scroll.setVvalue(1);
                }
                return;
            }
            // The target offset becomes a vvalue between 0 and 1. For example, a 2000 px page in a
            // 600 px viewport has a range of 1400, so a target at 700 gives 0.5.
            scroll.setVvalue(Math.max(0, Math.min(1, y / max)));
        });
    }

    private static String accountRenewSummary(String status) {
        // A null status gets the default summary.
        return switch (status == null ? "" : status) {
            case "active" -> "续费可延长到期时间。点下方按钮查看套餐或兑换卡密。";
            case "expired" -> "会员已到期。续费后可延长有效期。";
            case "trial" -> "试用中。可查看套餐、联系开通或兑换卡密。";
            case "trial_grace", "trial_purged" -> "试用已结束。开通会员后可继续使用。";
            case "disabled" -> "账号已停用，请联系运营。";
            default -> "对比套餐、查看到期说明，并联系开通或兑换卡密。";
        };
    }

    private static void bindPlansStatus(
            JsonNode me,
            JsonNode plan,
            Label statusLine,
            Label statusTip) {
        String status = me.path("status").asText("");
        String rawPlan = me.path("plan").asText("");
        String name = planDisplayName(me, plan, rawPlan);
        String expire = "";
        String label = Labels.accountStatus(status);
        switch (status) {
            case "trial" -> {
                String e = Labels.formatDate(me.path("trialEndsAt").asText(""));
                expire = e.isBlank() ? "" : " · 试用至 " + e;
            }
            case "active" -> {
                String e = Labels.formatExpireLabel(me.path("expireAt").asText(""));
                expire = e.isBlank() ? "" : ("永久".equals(e) ? " · 永久" : " · " + e);
            }
            case "expired" -> {
                String e = Labels.formatDate(me.path("expireAt").asText(""));
                expire = e.isBlank() ? "" : " · 到期 " + e;
            }
        }
        // A blank or "—" plan name shows the status label alone. Otherwise the line reads "name ·
        // label" plus the expiry suffix, e.g. "… · 到期 <date>".
        String planLabel = name.isBlank() || "—".equals(name) ? label : name + " · " + label;
        statusLine.setText(planLabel + expire);
        statusTip.setText(accountRenewSummary(status));
    }

    /** 写入会员详情页所需字段。 */
    private static void fillMembership(JsonNode me,
                                       JsonNode plan,
                                       Label statusField,
                                       Label planField,
                                       Label periodField,
                                       Label serviceField,
                                       Label pendingField,
                                       Label pendingKey) {
        String status = me.path("status").asText("");
        String planKey = me.path("plan").asText("");
        boolean superAdmin = me.path("superAdmin").asBoolean(false);
        boolean staff = me.path("staff").asBoolean(false);
        // Curator is shown only for accounts that are neither staff nor super admin.
        boolean curator = me.path("catalogCurator").asBoolean(false) && !staff && !superAdmin;
        // Either the server flag or an "active" status counts as paying.
        boolean paying = me.path("paying").asBoolean(false) || "active".equals(status);

        statusField.setText(Labels.identityBadge(status, superAdmin, staff, curator, paying)
                + " · " + Labels.accountStatus(status));

        String planName = planDisplayName(me, plan, planKey);
        planField.setText(planName);

        periodField.setText(membershipPeriod(me, status));

        serviceField.setText(membershipService(me, plan, planName));

        JsonNode pending = me.path("pending");
        // A missing "pending" field and a JSON null both mean there is no pending plan.
        boolean hasPending = !pending.isMissingNode() && !pending.isNull();
        if (hasPending) {
            pendingField.setText(Labels.plan(pending.path("plan").asText(""))
                    + "  " + Labels.formatDate(pending.path("startAt").asText(""))
                    + " 起，至 " + Labels.formatDate(pending.path("endAt").asText("")));
        } else {
            pendingField.setText("无");
        }
        // The pending row is always shown, with "无" when nothing is queued.
        pendingField.setVisible(true);
        pendingField.setManaged(true);
        if (pendingKey != null) {
            pendingKey.setVisible(true);
            pendingKey.setManaged(true);
        }
    }

    /** 方案列展示用：运营权益为「运营权益」，其余优先用服务端套餐名。 */
    private static String planDisplayName(JsonNode me, JsonNode plan, String planKey) {
        // Staff accounts always show "运营权益", whatever plan key they carry.
        if (me != null && me.path("staff").asBoolean(false)) return "运营权益";
        if ("standard".equals(planKey)) {
            String n = plan.path("standard").path("name").asText("");
            return n.isBlank() ? Labels.plan(planKey) : n;
        }
        if ("pro".equals(planKey)) {
            String n = plan.path("pro").path("name").asText("");
            return n.isBlank() ? Labels.plan(planKey) : n;
        }
        return Labels.plan(planKey);
    }

    /** 使用期限：只说时间，不混入服务能力。 */
    private static String membershipPeriod(JsonNode me, String status) {
        String expireRaw = me.path("expireAt").asText("");
        String expireForever = Labels.formatExpireLabel(expireRaw);
        String expireDate = Labels.formatDate(expireRaw);
        String trialEnd = Labels.formatDate(me.path("trialEndsAt").asText(""));
        return switch (status) {
            case "trial" -> trialEnd.isBlank() ? "试用中" : "试用至 " + trialEnd;
            case "trial_grace", "trial_purged" -> "试用已结束";
            case "active" -> expireForever.isBlank() ? "已开通" : ("永久".equals(expireForever) ? "永久" : expireForever);
            case "expired" -> expireDate.isBlank() ? "已到期" : ("已于 " + expireDate + " 到期");
            case "disabled" -> "已停用";
            default -> expireForever.isBlank() ? "—" : expireForever;
        };
    }

    /** 服务能力：方案 + 用量/配额 + 选品库/提效包等附加权益。 */
    private static String membershipService(JsonNode me, JsonNode plan, String planName) {
        if (me != null && me.path("staff").asBoolean(false)) return "运营权益";
        JsonNode quota = me.path("quota");
        String status = me.path("status").asText("");
        String line = me.path("copy").path("usageLine").asText("");
        if (line.isBlank()) line = quota.path("slotLabel").asText("");

        // Trial statuses are handled before the expired check and never list add-ons.
        if ("trial".equals(status) || "trial_grace".equals(status) || "trial_purged".equals(status)) {
            return line.isBlank() ? "试用" : ("试用 · " + line);
        }
        if ("expired".equals(status)) return "已到期";

        String addons = addonServiceSummary(me, plan);
        if ("active".equals(status)) {
            String base = planName + (line.isBlank() ? "" : " · " + line);
            return addons.isBlank() ? base : base + " · " + addons;
        }
        // For statuses other than trial, expired or active, a blank plan name falls back to
        // add-ons alone, or "—".
        if (planName.isBlank()) return addons.isBlank() ? "—" : addons;
        return addons.isBlank() ? planName : planName + " · " + addons;
    }

    /** 选品库 / 提效包等附加权益摘要。 */
    private static String addonServiceSummary(JsonNode me, JsonNode plan) {
        StringBuilder sb = new StringBuilder();
        // Default names are used when the plan payload lacks them.
        String catName = plan.path("catalog").path("name").asText("选品库");
        String boostName = plan.path("boost").path("name").asText("提效包");
        String catExp = Labels.formatExpireLabel(me.path("catalogAddonExpireAt").asText(""));
        String boostExp = Labels.formatExpireLabel(me.path("boostAddonExpireAt").asText(""));

        boolean catOk = me.path("catalogVisible").asBoolean(false)
                || me.path("features").path("catalog").asBoolean(false);
        boolean boostOk = me.path("features").path("batch").asBoolean(false);

        if (catOk) {
            sb.append(catName);
            // An expiry label of "永久" is left out. For example, catalog plus boost with a catalog
            // expiry X gives "选品库 · X；提效包".
            if (!catExp.isBlank() && !"永久".equals(catExp)) sb.append(" · ").append(catExp);
        }
        if (boostOk) {
            // The separator is added only when the catalog part was written.
            if (sb.length() > 0) sb.append("；");
            sb.append(boostName);
            if (!boostExp.isBlank() && !"永久".equals(boostExp)) sb.append(" · ").append(boostExp);
        }
        return sb.toString();
    }

    void showFissionHub() {
        showFissionHub(fissionTab);
    }

    void showFissionHub(String tab) {
        fissionTab = tab == null || tab.isBlank() ? "assets" : tab;
        int gen = fissionNavGen.incrementAndGet();
        paint("fission", loadingPage("裂变管理"));
        // Already entitled, so the /me round trip is skipped and content is built at once with the
        // same generation.
        if (memberEntitled) {
            showFissionHubContent(fissionTab, null, null, null, null, gen);
            return;
        }
        Forms.runIo(() -> {
            JsonNode me = api.get("/api/v1/me");
            Platform.runLater(() -> {
                // Drops a /me result that arrives after another fission navigation, before the
                // shell exists, or after the user has moved to another nav entry.
                if (gen != fissionNavGen.get() || shell == null) return;
                if (!"fission".equals(shell.activeNav())) return;
                // Features are applied before memberEntitled is read below, so the gate decision
                // uses the fresh /me response.
                applyMeFeatures(me);
                shell.bindMe(me);
                if (!memberEntitled) {
                    showMemberGate("fission", "裂变管理", "裂变管理", me);
                    return;
                }
                showFissionHubContent(fissionTab, null, null, null, null, gen);
            });
        }, msg -> Platform.runLater(() -> Ui.info(msg == null || msg.isBlank() ? "无法打开裂变管理。" : msg)));
    }

    private void showFissionHubContent(String tab, JsonNode preloadedAssets, JsonNode preloadedJobs,
                                       JsonNode preloadedPlatform, JsonNode preloadedHot) {
        // Takes the current generation, so the check in the called overload passes unless another
        // navigation has happened since.
        showFissionHubContent(tab, preloadedAssets, preloadedJobs, preloadedPlatform, preloadedHot, fissionNavGen.get());
    }

    private void showFissionHubContent(String tab, JsonNode preloadedAssets, JsonNode preloadedJobs,
                                       JsonNode preloadedPlatform, JsonNode preloadedHot, int gen) {
        if (gen != fissionNavGen.get()) return;
        fissionTab = tab == null || tab.isBlank() ? "assets" : tab;
        boolean loadAssets = "assets".equals(fissionTab) || fissionTab.isBlank();
        boolean loadJobs = "jobs".equals(fissionTab);
        boolean loadAddr = "addresses".equals(fissionTab);

        // A one-element array lets the lambda store the count. -1 means no count has been reported
        // yet.
        int[] assetsActive = {-1};
        Label fissionMeta = Ui.pageMeta(fissionHeadMeta(fissionTab));
        IntConsumer onAssetsActive = n -> {
            assetsActive[0] = n;
            if ("assets".equals(fissionTab) || fissionTab == null || fissionTab.isBlank()) {
                fissionMeta.setText(fissionHeadMeta("assets", n));
            }
        };

        Tab assetsTab = new Tab("我的商品", buildAssetsPage(preloadedAssets, loadAssets, onAssetsActive));
        Tab jobsTab = new Tab("任务", buildJobsPage(preloadedJobs, loadJobs));
        Tab addrTab = new Tab("爆款地址池", buildAddressesPage(preloadedPlatform, preloadedHot, loadAddr));
        assetsTab.setClosable(false);
        jobsTab.setClosable(false);
        addrTab.setClosable(false);
        TabPane tabs = new TabPane(assetsTab, jobsTab, addrTab);
        tabs.getStyleClass().add("underline-tabs");
        tabs.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);
        VBox.setVgrow(tabs, Priority.ALWAYS);
        // Any unrecognised tab falls back to the assets tab.
        tabs.getSelectionModel().select(switch (fissionTab) {
            case "jobs" -> jobsTab;
            case "addresses" -> addrTab;
            default -> assetsTab;
        });

        Button headAct = Ui.secondary("和闲管家对一下");
        // Hidden and unmanaged so it takes no layout space until paintHead finds an action.
        headAct.setVisible(false);
        headAct.setManaged(false);

        // 顶栏按钮跟随当前 Tab 内容提供的同步或刷新动作
        Runnable paintHead = () -> {
            Tab selected = tabs.getSelectionModel().getSelectedItem();
            Node content = selected == null ? null : selected.getContent();
            Runnable action = null;
            String label = "";
            if (content != null) {
                // headSync wins over headRefresh when a tab registers both, and the button then
                // reads "和闲管家对一下".
                Object registered = content.getProperties().get("headSync");
                if (registered instanceof Runnable sync) {
                    action = sync;
                    label = "和闲管家对一下";
                } else {
                    registered = content.getProperties().get("headRefresh");
                    if (registered instanceof Runnable refresh) {
                        action = refresh;
                        label = "刷新";
                    }
                }
            }
            boolean on = action != null;
            headAct.setVisible(on);
            headAct.setManaged(on);
            if (!on) return;
            headAct.setText(label);
            Runnable run = action;
            // The action is looked up once per paint, so paintHead must run again whenever the
            // selected tab changes.
            headAct.setOnAction(e -> runFissionAction(run, e));
        };
        tabs.getSelectionModel().selectedItemProperty().addListener((obs, oldTab, newTab) ->
                onFissionTabChanged(jobsTab, addrTab, assetsTab, fissionMeta, assetsActive, paintHead, obs, oldTab, newTab));

        // The selection listener fires only on change, so the tab selected above needs this first
        // paint.
        paintHead.run();

        VBox page = Ui.pageNodes(
                Ui.pageHead("裂变管理", fissionMeta, headAct),
                Ui.sheet(tabs)
        );
        open("fission", page);
    }

    /** 裂变管理页顶栏的说明文字。 */
    private static String fissionHeadMeta(String tab) {
        return fissionHeadMeta(tab, -1);
    }

    private static String fissionHeadMeta(String tab, int activeCount) {
        return switch (tab == null ? "" : tab) {
            case "jobs" -> "只显示当前顶栏店铺的任务";
            case "addresses" -> "裂变时收货地址从这两张表里随机取；备注只在客户端显示，不会写进订单";
            // A negative count omits the prefix. For example, a count of 3 shows "占用中的商品 3 件 · …",
            // and -1 shows only the sync hint.
            default -> activeCount >= 0
                    ? ("占用中的商品 " + activeCount + " 件 · 和闲管家对一下：已下架或不存在才删图，删图不扣流量")
                    : "和闲管家对一下：已下架或不存在才删图，删图不扣流量";
        };
    }

    /** 执行 Tab 内容登记的延迟加载动作，只执行一次。 */
    private static void ensureFissionTabLoaded(Tab tab) {
        if (tab == null || tab.getContent() == null) return;
        Node content = tab.getContent();
        Object mark = content.getProperties().get("fissionLazyLoad");
        if (mark instanceof Runnable lazyLoad) {
            // The mark is removed before running, so a repeat or re-entrant call cannot load
            // twice, even if the load throws.
            content.getProperties().remove("fissionLazyLoad");
            lazyLoad.run();
        }
    }

    /**
     * kind is "leaf", "group" or "note". Only group items carry children; the other two always
     * have an empty list.
     */
    record PlanItem(String kind, String text, List<String> children) {
        static PlanItem leaf(String text) {
            return new PlanItem("leaf", text, List.of());
        }

        static PlanItem group(String text, String... kids) {
            return new PlanItem("group", text, List.of(kids));
        }

        static PlanItem note(String text) {
            return new PlanItem("note", text, List.of());
        }
    }

    /**
     * This builds the plans page and then loads "/api/v1/me" and "/api/v1/plans" in the
     * background. Plan cards are rebuilt whenever the month/year toggle changes.
     */
    void showPlans() {
        TextArea err = Ui.err();

        Label statusTitle = new Label("当前状态");
        statusTitle.getStyleClass().add("plan-status-title");
        Label statusLine = new Label("加载中…");
        statusLine.getStyleClass().add("plan-status-line");
        Label statusTip = Ui.muted("");
        statusTip.setWrapText(true);
        statusTip.getStyleClass().add("plan-status-tip");

        VBox statusBox = new VBox(4, statusTitle, statusLine, statusTip);
        statusBox.getStyleClass().add("plan-status-box");

        HBox cards = new HBox(16);
        cards.setAlignment(Pos.TOP_LEFT);
        cards.setFillHeight(true);
        cards.getStyleClass().add("plan-cards");
        HBox.setHgrow(cards, Priority.ALWAYS);

        Label rulesTitle = new Label("到期与流量规则");
        rulesTitle.getStyleClass().add("h2");

        Label ruleLose = new Label();
        ruleLose.setWrapText(true);
        Label ruleTrial = new Label();
        ruleTrial.setWrapText(true);
        Label ruleTraffic = new Label();
        ruleTraffic.setWrapText(true);

        VBox rule1 = planRuleCard("什么时候会丢图", ruleLose);
        VBox rule2 = planRuleCard("试用怎么算", ruleTrial);
        VBox rule3 = planRuleCard("流量怎么算", ruleTraffic);
        HBox rulesRow = new HBox(12, rule1, rule2, rule3);
        rulesRow.getStyleClass().add("plan-rules");
        HBox.setHgrow(rule1, Priority.ALWAYS);
        HBox.setHgrow(rule2, Priority.ALWAYS);
        HBox.setHgrow(rule3, Priority.ALWAYS);
        VBox rules = new VBox(10, rulesTitle, rulesRow);

        Label otherTitle = new Label("其他开通方式");
        otherTitle.getStyleClass().add("h2");

        Label contactHint = Ui.muted("付款后把账号发给运营，或直接问价。联系方式由后台下发，界面上照原样显示。");
        contactHint.setWrapText(true);
        Label contactLine = new Label("—");
        contactLine.setWrapText(true);
        contactLine.getStyleClass().add("plan-contact-line");
        Button copyContact = Ui.secondary("复制联系方式");
        keepButtonText(copyContact);
        copyContact.setOnAction(e -> onCopyContactClicked(contactLine, err, e));
        Label contactCardTitle = new Label("联系运营开通");
        contactCardTitle.getStyleClass().add("plan-other-title");
        VBox contactCard = new VBox(8, contactCardTitle, contactHint, contactLine, copyContact);
        contactCard.getStyleClass().add("plan-other-card");

        TextField key = new TextField();
        key.setPromptText("粘贴卡密");
        key.setMinWidth(0);
        key.setMaxWidth(Double.MAX_VALUE);
        Button redeem = Ui.secondary("兑换");
        keepButtonText(redeem);
        HBox redeemRow = new HBox(8, key, redeem);
        HBox.setHgrow(key, Priority.ALWAYS);
        redeemRow.setAlignment(Pos.CENTER_LEFT);
        Label redeemFoot = Ui.muted("兑换即核销，卡密不支持退款。");
        Label redeemCardTitle = new Label("兑换卡密");
        redeemCardTitle.getStyleClass().add("plan-other-title");
        Label redeemHint = Ui.muted("已有卡密就直接粘进来，兑换后立即生效。提效包若会被会员到期截断，兑换前会先和你确认，取消不核销。");
        redeemHint.setWrapText(true);
        VBox redeemCard = new VBox(8, redeemCardTitle, redeemHint, redeemRow, redeemFoot);
        redeemCard.getStyleClass().add("plan-other-card");

        HBox.setHgrow(contactCard, Priority.ALWAYS);
        HBox.setHgrow(redeemCard, Priority.ALWAYS);
        HBox otherRow = new HBox(12, contactCard, redeemCard);
        VBox bottom = new VBox(16, rules, otherTitle, otherRow);

        Button back = Ui.link("← 返回设置", this::showSettings);

        ToggleGroup periodGroup = new ToggleGroup();
        ToggleButton monthToggle = new ToggleButton("按月");
        ToggleButton yearToggle = new ToggleButton("按年");
        monthToggle.getStyleClass().addAll("plan-period-toggle");
        yearToggle.getStyleClass().addAll("plan-period-toggle");
        monthToggle.setToggleGroup(periodGroup);
        yearToggle.setToggleGroup(periodGroup);
        yearToggle.setSelected(true);
        Label yearSaveHint = new Label("年付更划算");
        yearSaveHint.getStyleClass().add("plan-period-save");
        Label monthHint = Ui.muted("按月适合先试一个月");
        HBox periodBar = new HBox(10, monthToggle, yearToggle, yearSaveHint, monthHint);
        periodBar.setAlignment(Pos.CENTER_LEFT);
        periodBar.getStyleClass().addAll("plan-period-bar", "seg");
        // This starts true to match yearToggle being selected above. The toggle listener updates
        // it before rebuildCards reads it.
        final AtomicBoolean yearMode = new AtomicBoolean(true);

        // This holds the picked card id across rebuilds and period switches. An empty string means
        // nothing is picked, and the button stays disabled until a card is chosen.
        final String[] pickedPlan = {""};
        Button openNow = Ui.primary("立即开通");
        openNow.setDisable(true);
        Label pickedK = new Label("已选");
        pickedK.getStyleClass().add("klabel");
        Label pickedSummary = new Label("先点一张套餐卡片；选中的那张才有黄色描边，这里会显示金额");
        pickedSummary.getStyleClass().add("muted");
        pickedSummary.setWrapText(true);
        VBox pickedBox = new VBox(1, pickedK, pickedSummary);

        Region planGap = new Region();
        HBox.setHgrow(planGap, Priority.ALWAYS);
        HBox planBar = new HBox(12, pickedBox, planGap, openNow);
        planBar.setAlignment(Pos.CENTER_LEFT);
        planBar.getStyleClass().add("plan-bar");

        VBox planBody = new VBox(16, statusBox, periodBar, cards, planBar, bottom, err);
        planBody.getStyleClass().add("sheet-pad");

        ScrollPane scroll = Ui.scroll(Ui.pageNodes(
                new VBox(4,
                        back,
                        Ui.pageHead("开通 / 续费",
                                Ui.pageMeta("选套餐 → 点「立即开通」→ 选支付方式，三步完成。名称、价格、介绍由后台下发。"))
                ),
                Ui.sheet(planBody)
        ));

        // Platform.runLater queues the scroll and focus on the FX thread. Setting vvalue to 1.0
        // scrolls to the bottom, where the contact and redeem cards are, and the card-key field
        // gets focus.
        Runnable scrollToContact = () -> Platform.runLater(() -> {
            scroll.setVvalue(1.0);
            key.requestFocus();
        });

        redeem.setOnAction(e -> onRedeemClicked(key, e));

        // These are one-element arrays so the lambdas below can store the loaded data. Cards are
        // built only after both responses are set; until then rebuildCards does nothing.
        final JsonNode[] meRef = {null};
        final JsonNode[] planRef = {null};
        final Runnable rebuildCards = () -> {
            JsonNode me = meRef[0];
            JsonNode plan = planRef[0];
            if (me == null || plan == null) return;

            boolean year = yearMode.get();
            yearSaveHint.setVisible(year);
            yearSaveHint.setManaged(year);
            monthHint.setVisible(!year);
            monthHint.setManaged(!year);

            // Servers that send no "basic" node are read from "standard" instead, so both payload
            // shapes fill the same card.
            JsonNode basic = plan.has("basic") ? plan.path("basic") : plan.path("standard");
            JsonNode catalog = plan.path("catalog");
            JsonNode boost = plan.path("boost");
            JsonNode pack = plan.path("trafficPack");

            // Defaults of 10 GB per month and 5 GB per pack apply when the server omits these
            // values, and the card texts interpolate them.
            int basicGb = basic.path("trafficGbMonth").asInt(10);
            int packGb = pack.path("gb").asInt(5);

            boolean payEnabled = plan.path("payEnabled").asBoolean(false);
            // A missing "alipayPayEnabled" takes the value of "payEnabled", while a missing
            // "wechatPayEnabled" is always false. So a payload with only "payEnabled": true still
            // offers Alipay.
            boolean alipayOn = plan.path("alipayPayEnabled").asBoolean(payEnabled);
            boolean wechatOn = plan.path("wechatPayEnabled").asBoolean(false);

            boolean memberActive = "active".equalsIgnoreCase(me.path("status").asText(""));

            String basicName = basic.path("name").asText("基础版会员");
            String catalogName = catalog.path("name").asText("选品库");
            String boostName = boost.path("name").asText("提效包");

            // The yearly price falls back first to "priceYuan" and then to 88. For example,
            // {"priceYuan": 99} with no "priceYearYuan" shows ¥99 per year.
            double basicYear = basic.path("priceYearYuan").asDouble(basic.path("priceYuan").asDouble(88));
            double basicMonth = basic.path("priceMonthYuan").asDouble(9.9);
            double catalogYear = catalog.path("priceYearYuan").asDouble(128);
            double catalogMonth = catalog.path("priceMonthYuan").asDouble(19.9);
            double boostYear = boost.path("priceYearYuan").asDouble(39);
            double boostMonth = boost.path("priceMonthYuan").asDouble(5);
            double packPrice = pack.path("priceYuan").asDouble(6.9);

            // Each SKU falls back to a fixed id for the chosen period when the payload lacks one.
            String basicSku = year ? basic.path("skuYear").asText("plan_basic_year") : basic.path("skuMonth").asText("plan_basic_month");
            String catalogSku = year ? catalog.path("skuYear").asText("addon_catalog_year") : catalog.path("skuMonth").asText("addon_catalog_month");
            String boostSku = year ? boost.path("skuYear").asText("addon_boost_year") : boost.path("skuMonth").asText("addon_boost_month");

            double basicPrice = year ? basicYear : basicMonth;
            double catalogPrice = year ? catalogYear : catalogMonth;
            double boostPrice = year ? boostYear : boostMonth;
            String period = year ? "年" : "月";

            String basicLabel = basicName + (year ? "·年" : "·月");
            String catalogLabel = catalogName + (year ? "·年" : "·月");
            String boostLabel = boostName + (year ? "·年" : "·月");

            List<PlanItem> basicFallback = List.of(
                    PlanItem.leaf("可查看闲管家下多家店铺的商品"),
                    PlanItem.leaf("把自己店里的一件商品，复制成多条闲管家草稿（不上架）"),
                    PlanItem.leaf("没有提效包时：单次提交最多复制 10 条，且只能写到顶栏当前店"),
                    PlanItem.leaf("图片自动去重，降低重复铺货风险"),
                    PlanItem.leaf("每月 " + basicGb + " GB 图片浏览流量"),
                    PlanItem.leaf("图片张数不限"),
                    PlanItem.leaf("违规词检测"),
                    PlanItem.leaf("客服支持")
            );
            List<PlanItem> basicCore = planItemsFromIntro(basic.path("intro").asText(""), basicFallback);
            // The list is copied first because the fallback is an immutable List.of. Only the
            // yearly view adds the monthly price note.
            if (year) {
                basicCore = new ArrayList<>(basicCore);
                basicCore.add(PlanItem.note("月费 ¥" + formatPlanPrice(basicMonth) + " / 30 天"));
            }

            List<PlanItem> catalogFallback = List.of(
                    PlanItem.leaf("浏览平台整理好的选品，并可导出 Excel"),
                    PlanItem.leaf("可单独购买，不必先开基础版会员"),
                    PlanItem.leaf("想把选品裂到自己店：还需要基础版会员在有效期内"),
                    PlanItem.leaf("复制数量可自填（没有提效包时单次提交最多 10 条）"),
                    PlanItem.note("只买选品库、不开基础版时，只能逛和导出，不能裂到店"));
            // The list is copied before adding the period note, so the intro or fallback list is
            // never changed.
            List<PlanItem> catalogCore = new ArrayList<>(planItemsFromIntro(catalog.path("intro").asText(""), catalogFallback));
            catalogCore.add(PlanItem.note(year ? "年费 365 天，自开通/续费起算" : "月费 30 天，自开通/续费起算"));

            List<PlanItem> boostFallback = List.of(
                    PlanItem.leaf("一次勾选多件商品一起裂变（我的店铺 / 选品库）"),
                    PlanItem.leaf("可指定裂变到哪一家店（不只当前顶栏店）"),
                    PlanItem.leaf("单次提交复制数量不封顶（仍受流量限制）"),
                    PlanItem.note("须先开通基础版会员"),
                    PlanItem.note("选品多选还须选品库在期内"));
            List<PlanItem> boostCore = new ArrayList<>(planItemsFromIntro(boost.path("intro").asText(""), boostFallback));
            if (year) {
                boostCore.add(PlanItem.note("按会员剩余天数折算，截取到分"));
            } else {
                boostCore.add(PlanItem.note("按剩余天数折算（最多 30 天），截取到分"));
            }

            // The keys here must equal the ids set with setUserData below, because paintPick and
            // the click handler look cards up by that id.
            Map<String, Runnable> buy = new LinkedHashMap<>();
            Map<String, Boolean> buyable = new LinkedHashMap<>();
            Map<String, String> blocked = new LinkedHashMap<>();

            boolean payOn = alipayOn || wechatOn;
            buy.put("basic", () -> startPlanPurchase(basicSku, basicPrice, basicLabel, alipayOn, wechatOn, err));
            buy.put("catalog", () -> startPlanPurchase(catalogSku, catalogPrice, catalogLabel, alipayOn, wechatOn, err));
            buy.put("boost", () -> startPlanPurchase(boostSku, boostPrice, boostLabel, alipayOn, wechatOn, err));
            buy.put("pack", () -> startPlanPurchase("traffic_pack", packPrice, "流量包", alipayOn, wechatOn, err));

            buyable.put("basic", true);
            buyable.put("catalog", true);
            // Boost and the traffic pack can be bought only when the member status is "active",
            // compared without regard to case. A missing status reads as "" and blocks both.
            buyable.put("boost", memberActive);
            buyable.put("pack", memberActive);

            // Only boost and pack have a blocked label; any other id that is not buyable shows
            // "暂不可购买".
            blocked.put("boost", "须先开通基础版");
            blocked.put("pack", "须先开通基础版");

            final Runnable paintPick = () -> {
                String pickId = pickedPlan[0] == null ? "" : pickedPlan[0];
                for (Node n : cards.getChildren()) {
                    // A card without user data becomes the string "null". That key is not in
                    // buyable, so such a card is painted as unavailable.
                    String id = String.valueOf(n.getUserData());
                    // Both state classes are cleared before being added again, so repeated paints
                    // never stack duplicate style classes on a card.
                    n.getStyleClass().removeAll("plan-card-on", "plan-card-off");
                    if (!pickId.isBlank() && pickId.equals(id)) n.getStyleClass().add("plan-card-on");
                    boolean ok = buyable.getOrDefault(id, false);
                    if (!ok) n.getStyleClass().add("plan-card-off");
                }
                if (pickId.isBlank()) {
                    pickedK.setText("已选");
                    pickedSummary.setText("先点一张套餐卡片；选中的那张才有黄色描边，这里会显示金额");
                    // The check keeps the "muted" class from being added twice when the pick is
                    // cleared more than once.
                    if (!pickedSummary.getStyleClass().contains("muted")) pickedSummary.getStyleClass().add("muted");
                    openNow.setText("立即开通");
                    openNow.setDisable(true);
                    openNow.setOnAction(null);
                    return;
                }
                // An id that matches no case falls back to the basic plan's name and price.
                String pickedName = switch (pickId) {
                    case "basic" -> basicName;
                    case "catalog" -> catalogName;
                    case "boost" -> boostName;
                    case "pack" -> "流量包";
                    default -> basicName;
                };
                double pickedPrice = switch (pickId) {
                    case "basic" -> basicPrice;
                    case "catalog" -> catalogPrice;
                    case "boost" -> boostPrice;
                    case "pack" -> packPrice;
                    default -> basicPrice;
                };
                // The traffic pack is priced per purchase, so its unit is "次" rather than the
                // month or year period.
                String pickedUnit = "pack".equals(pickId) ? "次" : period;
                pickedK.setText("已选");
                pickedSummary.setText(pickedName + " · ¥" + formatPlanPrice(pickedPrice)
                        + "/" + pickedUnit);
                pickedSummary.getStyleClass().remove("muted");

                boolean ok = buyable.getOrDefault(pickId, false);
                // The payment switch is checked before buyability. With both channels off, every
                // picked card, even a blocked one, gets an enabled "联系开通" button that only scrolls
                // the page.
                if (!payOn) {
                    openNow.setText("联系开通");
                    openNow.setDisable(false);
                    openNow.setOnAction(e -> onPlanContactClicked(scrollToContact, e));
                } else if (!ok) {
                    openNow.setText(blocked.getOrDefault(pickId, "暂不可购买"));
                    openNow.setDisable(true);
                    openNow.setOnAction(null);
                } else {
                    openNow.setText("立即开通");
                    openNow.setDisable(false);
                    openNow.setOnAction(e -> onPlanBuyClicked(buy, pickId, e));
                }
            };

            final String offCap = "还没开基础版，先开基础版才能选这个";
            Node basicCard = planSelectCard(basic.path("badge").asText("入门"), true,
                    basicName, basicPrice, period, basicCore, null);
            Node catalogCard = planSelectCard(catalog.path("badge").asText("货源"), false,
                    catalogName, catalogPrice, period, catalogCore, null);
            Node boostCard = planSelectCard(boost.path("badge").asText("效率"), false,
                    boostName, boostPrice, period, boostCore,
                    buyable.getOrDefault("boost", false) ? null : offCap);
            Node packCard = planSelectCard("加量", false,
                    "流量包", packPrice, "次", List.of(
                            PlanItem.leaf("额外 +" + packGb + " GB 图片浏览流量"),
                            PlanItem.leaf("购买后 " + pack.path("validDays").asInt(30) + " 天内有效，可多次加购"),
                            PlanItem.note("有流量包时优先消耗"),
                            PlanItem.note("须开通基础版会员后才可购买")
                    ), buyable.getOrDefault("pack", false) ? null : offCap);

            basicCard.setUserData("basic");
            catalogCard.setUserData("catalog");
            boostCard.setUserData("boost");
            packCard.setUserData("pack");

            for (Node card : List.of(basicCard, catalogCard, boostCard, packCard)) {
                // The id is read once per card so that each click handler keeps its own card's id.
                String cardId = String.valueOf(card.getUserData());
                card.setOnMouseClicked(e -> onPlanCardClicked(buyable, cardId, pickedPlan, paintPick, e));
                card.setCursor(Cursor.HAND);
            }

            // Drop a remembered pick that is no longer purchasable
            String keep = pickedPlan[0] == null ? "" : pickedPlan[0];
            if (!keep.isBlank() && !buyable.getOrDefault(keep, false)) {
                pickedPlan[0] = "";
            }

            // The card list is replaced on every rebuild, and paintPick runs only afterwards
            // because it styles whatever nodes are currently in cards.
            cards.getChildren().setAll(basicCard, catalogCard, boostCard, packCard);
            paintPick.run();
        };

        periodGroup.selectedToggleProperty().addListener((obs, oldT, newT) ->
                onPlanModeChanged(yearMode, yearToggle, monthToggle, rebuildCards, obs, oldT, newT));

        // The page is shown before loading starts, so "加载中…" is visible while the requests are
        // pending.
        open("plans", scroll);
        // Both requests run off the FX thread. Every widget update that follows is posted back
        // with Platform.runLater.
        Forms.runIo(() -> {
            JsonNode me = api.get("/api/v1/me");
            JsonNode plan = api.get("/api/v1/plans");
            Platform.runLater(() -> {
                applyMeFeatures(me);
                shell.bindMe(me);
                bindPlansStatus(me, plan, statusLine, statusTip);

                // The data is stored before rebuildCards runs, because it returns early while
                // either reference is still null.
                meRef[0] = me;
                planRef[0] = plan;
                rebuildCards.run();

                // A blank or missing contact shows a fixed hint instead of an empty line.
                String support = plan.path("contact").asText("").trim();
                contactLine.setText(support.isBlank() ? "联系方式请向运营索取。" : support);

                // The trial grace period defaults to the member grace period, and that defaults to
                // 3 days. For example, {"memberGraceDays": 5} with no trial grace gives 5 for
                // both.
                int grace = plan.path("memberGraceDays").asInt(3);
                int trialGrace = plan.path("trial").path("graceDays").asInt(grace);
                int trialDays = plan.path("trial").path("days").asInt(3);
                JsonNode pack = plan.path("trafficPack");
                int packDays = pack.path("validDays").asInt(30);
                ruleLose.setText("有效期内图片一直保留；到期后再保留 " + grace + " 天（以开通页提示为准）。\n"
                        + "保留期内续费，天数在原到期时间上叠加，图片不丢；超过保留期才删除。");
                ruleTrial.setText("试用 " + trialDays + " 天只含基础版能力；试用流量是试用期内合计额度，用完即止。\n"
                        + "试用结束同样进入 " + trialGrace + " 天保留期，期内开通不丢图。");
                ruleTraffic.setText("套餐流量按自然月刷新，不结转。\n"
                        + "流量包自购买起 " + packDays + " 天有效，用尽前优先消耗，额度并入顶栏那个总数。");
            });
        }, msg -> notifyPlans(msg, true));
    }

    /**
     * Always returns null so callers can write "groupTitle = flushPlanGroup(...)" to close the
     * open group in one step. A group is emitted even with no children, and kids is copied before
     * it is cleared so the stored list is not emptied afterwards.
     */
    private static String flushPlanGroup(List<PlanItem> out, String title, List<String> kids) {
        if (title != null) {
            out.add(new PlanItem("group", title, List.copyOf(kids)));
            kids.clear();
        }
        return null;
    }

    /**
     * 说明面板：标题 + 正文的卡片。
     */
    private static VBox planRuleCard(String title, Label body) {
        Label head = new Label(title);
        head.getStyleClass().add("plan-rule-title");
        body.getStyleClass().add("plan-rule-body");
        VBox card = new VBox(8, head, body);
        card.getStyleClass().add("plan-rule");
        return card;
    }

    /**
     * Parses the intro text line by line into plan items. A blank line closes the open group. A
     * "▼" or "分组：/分组:" line opens a group. Indented or bulleted lines become children only while a
     * group is open. "·/•/注/说明" lines become notes, and anything else is a leaf. Null, blank or
     * fully filtered input returns fallback as given.
     */
    static List<PlanItem> planItemsFromIntro(String intro, List<PlanItem> fallback) {
        if (intro == null || intro.isBlank()) return fallback;
        List<PlanItem> out = new ArrayList<>();
        String groupTitle = null;
        List<String> groupKids = new ArrayList<>();
        for (String raw : intro.split("\\R")) {
            if (raw == null) continue;
            // Indentation is checked on the raw line because trim() below would remove it.
            boolean indented = !raw.isEmpty() && (raw.charAt(0) == ' ' || raw.charAt(0) == '\t');
            String line = raw.trim();
            if (line.isEmpty()) {
                groupTitle = flushPlanGroup(out, groupTitle, groupKids);
                continue;
            }
            boolean childBullet = line.startsWith("-") || line.startsWith("–") || line.startsWith("—")
                    || line.startsWith("*") || line.startsWith("✓") || line.startsWith("√");
            // With no group open, a bulleted line falls through and ends up as a leaf with its
            // bullet character kept.
            if (groupTitle != null && (indented || childBullet)) {
                String child = childBullet
                        ? line.replaceFirst("^[-–—*✓√]\\s*", "").trim()
                        : line;
                if (!child.isBlank()) groupKids.add(child);
                continue;
            }
            // Any non-child line ends the current group before it is classified.
            groupTitle = flushPlanGroup(out, groupTitle, groupKids);
            if (line.startsWith("▼") || line.startsWith("分组：") || line.startsWith("分组:")) {
                // Both prefixes take substring(3): "分组" is two chars plus a one-char colon in
                // either width, so "分组：套餐" gives "套餐". A blank title leaves no group open, because
                // the flush above already reset it.
                String title = line.startsWith("▼") ? line.substring(1).trim()
                        : (line.startsWith("分组：") ? line.substring(3).trim() : line.substring(3).trim());
                if (!title.isBlank()) groupTitle = title;
                continue;
            }
            boolean note = line.startsWith("·") || line.startsWith("•")
                    || line.startsWith("注：") || line.startsWith("注:")
                    || line.startsWith("说明：") || line.startsWith("说明:");
            if (note) {
                // The "·"/"•" marker is stripped first so that "· 注：x" also loses its "注：" prefix
                // and yields "x". "注" plus its colon is 2 chars, and "说明" plus its colon is 3.
                String text = line.replaceFirst("^[·•]\\s*", "");
                if (text.startsWith("注：") || text.startsWith("注:")) text = text.substring(2).trim();
                else if (text.startsWith("说明：") || text.startsWith("说明:")) text = text.substring(3).trim();
                if (!text.isBlank()) out.add(PlanItem.note(text));
                continue;
            }
            out.add(PlanItem.leaf(line));
        }
        // Closes a group still open at end of input. The return value is not needed here.
        flushPlanGroup(out, groupTitle, groupKids);
        return out.isEmpty() ? fallback : out;
    }

    /**
     * 套餐卡开通按钮。
     * 未开放在线支付：显示「联系开通」（pack 为「联系购买」）；不可购买：灰色不可点；
     * 否则显示「立即开通」+ 小字“虚拟产品不支持退款”。
     */
    private Node planSubscribeCta(String tone, boolean recommend, boolean alipayOn, boolean wechatOn, boolean buyable,
                                  String disabledLabel, Runnable onSubscribe, Runnable onContact) {
        VBox box = new VBox(8);
        // The no-channel check runs before the buyable check, so with payment off even unbuyable
        // plans show the contact button.
        if (!alipayOn && !wechatOn) {
            Button contact = Ui.primary("pack".equals(tone) ? "联系购买" : "联系开通");
            stylePlanCta(contact, tone, recommend);
            contact.setOnAction(e -> onContact.run());
            box.getChildren().add(contact);
            return box;
        }
        if (!buyable) {
            Button disabled = Ui.primary(disabledLabel == null || disabledLabel.isBlank() ? "暂不可购买" : disabledLabel);
            // A disabled button always gets the quiet style, whatever recommend says.
            stylePlanCta(disabled, tone, false);
            disabled.setDisable(true);
            box.getChildren().add(disabled);
            return box;
        }
        Button cta = Ui.primary("立即开通");
        stylePlanCta(cta, tone, recommend);
        cta.setOnAction(e -> onSubscribe.run());
        box.getChildren().add(cta);
        Label noRefund = new Label("虚拟产品不支持退款");
        noRefund.getStyleClass().add("muted");
        noRefund.setWrapText(true);
        noRefund.setMaxWidth(Double.MAX_VALUE);
        box.getChildren().add(noRefund);
        return box;
    }

    private static String formatPlanPrice(double yuan) {
        return formatPriceYuan(yuan);
    }

    private static Button payChannelButton(String label, String channelClass, Runnable onClick) {
        Button btn = new Button(label);
        btn.getStyleClass().addAll("button", "pay-btn", channelClass);
        btn.setMaxWidth(Double.MAX_VALUE);
        btn.setOnAction(e -> onClick.run());
        return btn;
    }

    /**
     * 套餐卡片开通按钮样式：tone 决定主色样式类，recommend 时挂 .plan-card-cta-recommend，
     * 其余挂 .plan-card-cta-quiet。
     */
    private static void stylePlanCta(Button cta, String tone, boolean recommend) {
        // tone goes straight into the class name; null would give "plan-card-cta-null".
        cta.getStyleClass().add("plan-card-cta-" + tone);
        if (recommend) {
            cta.getStyleClass().add("plan-card-cta-recommend");
        } else {
            cta.getStyleClass().add("plan-card-cta-quiet");
        }
        cta.setMaxWidth(Double.MAX_VALUE);
    }

    /**
     * 套餐卡片：套餐名 + 标签、价格、「包含内容」清单。
     * badge 非空时显示套餐名旁标签，hot=true 时高亮。
     * items 为「包含内容」清单；其中 PlanItem.kind=note 在卡片底部单独显示。
     * offCap 非空时在卡片底部追加一行说明。
     */
    private static Node planSelectCard(String badge, boolean hot, String name,
                                       double priceYuan, String period,
                                       List<PlanItem> items, String offCap) {
        Label nameLbl = new Label(name == null ? "" : name);
        nameLbl.getStyleClass().add("plan-card-name");
        Region headGrow = new Region();
        HBox.setHgrow(headGrow, Priority.ALWAYS);
        HBox head = new HBox(8, nameLbl, headGrow);
        head.setAlignment(Pos.TOP_LEFT);
        head.getStyleClass().add("plan-card-head");
        if (badge != null && !badge.isBlank()) {
            Label badgeLbl = new Label(badge);
            badgeLbl.getStyleClass().add("plan-ptag");
            if (hot) badgeLbl.getStyleClass().add("plan-ptag-hot");
            head.getChildren().add(badgeLbl);
        }

        Label priceLbl = new Label("¥" + formatPriceYuan(priceYuan));
        priceLbl.getStyleClass().add("plan-card-price");
        Label periodLbl = new Label("/" + (period == null ? "" : period));
        periodLbl.getStyleClass().add("plan-card-period");
        HBox priceRow = new HBox(3, priceLbl, periodLbl);
        priceRow.setAlignment(Pos.BASELINE_LEFT);
        priceRow.getStyleClass().add("plan-card-price-row");

        Label include = new Label("包含内容");
        include.getStyleClass().add("plan-kvlabel");
        VBox list = new VBox(4);
        list.getStyleClass().add("plan-card-list");
        List<String> notes = new ArrayList<>();
        if (items != null) {
            // Groups are flattened: the group title and each child are rendered as sibling bullets
            // at the same level. Notes are collected here and placed later.
            for (PlanItem item : items) {
                if (item == null) continue;
                if ("note".equals(item.kind())) {
                    notes.add(item.text());
                    continue;
                }
                if ("group".equals(item.kind())) {
                    list.getChildren().add(planSelectBullet(item.text()));
                    for (String child : item.children()) {
                        list.getChildren().add(planSelectBullet(child));
                    }
                    continue;
                }
                list.getChildren().add(planSelectBullet(item.text()));
            }
        }
        VBox body = new VBox(6, include, list);
        body.getStyleClass().add("plan-card-body");
        Region grow = new Region();
        VBox.setVgrow(grow, Priority.ALWAYS);

        VBox card = new VBox(12, head, priceRow, body, grow);
        // Notes are appended after the grow spacer, so they stay at the bottom of the card, below
        // the stretched space.
        for (String note : notes) {
            Label noteLbl = new Label(note);
            noteLbl.setWrapText(true);
            noteLbl.getStyleClass().add("plan-card-foot-note");
            card.getChildren().add(noteLbl);
        }
        if (offCap != null && !offCap.isBlank()) {
            Label off = new Label(offCap);
            off.setWrapText(true);
            off.getStyleClass().add("plan-off-cap");
            card.getChildren().add(off);
        }
        card.getStyleClass().add("plan-card");
        card.setMaxWidth(Double.MAX_VALUE);
        card.setMaxHeight(Double.MAX_VALUE);
        HBox.setHgrow(card, Priority.ALWAYS);
        return card;
    }

    /** 卡片 bullet：前缀点 + 文本。 */
    private static Node planSelectBullet(String text) {
        Label mark = new Label("•");
        mark.getStyleClass().add("plan-bullet-mark");
        Label body = new Label(text == null ? "" : text);
        body.setWrapText(true);
        body.getStyleClass().add("plan-card-bullet");
        HBox.setHgrow(body, Priority.ALWAYS);
        HBox row = new HBox(6, mark, body);
        row.setAlignment(Pos.TOP_LEFT);
        return row;
    }

    private void startPlanPurchase(String sku, double listPriceYuan, String productName,
                                   boolean alipayOn, boolean wechatOn, TextArea err) {
        if (!alipayOn && !wechatOn) {
            notifyPlans("在线支付未开放，请联系开通或兑卡密。", true);
            return;
        }
        // The quote request runs inside Forms.runIo. The dialog is then opened through
        // Platform.runLater, because JavaFX nodes must be built on the FX thread.
        Forms.runIo(() -> {
            String payYuan = formatPriceYuan(listPriceYuan);
            String hint = null;
            double expectedYuan = listPriceYuan;
            // Only "addon_boost_" SKUs are priced by a server quote; every other SKU is paid at
            // listPriceYuan.
            if (isProratedAddonSku(sku)) {
                String enc = URLEncoder.encode(sku, StandardCharsets.UTF_8);
                JsonNode q = api.get("/api/v1/pay/quote?sku=" + enc);
                String amountYuan = q.path("amountYuan").asText("");
                if (amountYuan != null && !amountYuan.isBlank()) {
                    payYuan = formatAmountYuan(amountYuan);
                    try {
                        // If the quoted amount is not numeric, the shown text still uses the
                        // server string, but the expected price stays at the list price. The
                        // order-time check compares against that expected price.
                        expectedYuan = Double.parseDouble(amountYuan.trim());
                    } catch (NumberFormatException ignored) {
                    }
                }
                int addDays = q.path("addDays").asInt(0);
                if (addDays > 0) {
                    hint = "按剩余 " + addDays + " 天折算（截取到分）";
                } else {
                    hint = "按基础版会员剩余天数折算（截取到分）";
                }
            }
            // Effectively-final copies so the runLater lambda can capture them.
            String displayYuan = payYuan;
            String displayHint = hint;
            double expect = expectedYuan;
            Platform.runLater(() -> showPayChannelDialog(sku, expect, displayYuan, productName, displayHint,
                    alipayOn, wechatOn, err));
        }, msg -> notifyPlans(msg, true));
    }

    private void showPayChannelDialog(String sku, double expectedYuan, String displayYuan, String productName,
                                      String hint, boolean alipayOn, boolean wechatOn, TextArea err) {
        Dialog<ButtonType> dialog = new Dialog<>();
        // Without a stage, the dialog has no owner and the main window's stylesheets are not
        // copied.
        if (stage != null) dialog.initOwner(stage);
        dialog.initModality(Modality.APPLICATION_MODAL);
        dialog.setTitle(Labels.APP_NAME);

        DialogPane pane = dialog.getDialogPane();
        if (stage != null && stage.getScene() != null) {
            pane.getStylesheets().setAll(stage.getScene().getStylesheets());
        }
        pane.getStyleClass().add("plan-pay-dialog");

        Label title = new Label("确认开通");
        title.getStyleClass().add("h2");
        Label product = new Label(productName == null ? "" : productName);
        product.setWrapText(true);
        product.getStyleClass().add("plan-pay-dialog-product");
        Label amount = new Label("¥" + displayYuan);
        amount.getStyleClass().add("plan-pay-dialog-amount");
        VBox head = new VBox(6, title, product, amount);
        if (hint != null && !hint.isBlank()) {
            Label hintLbl = Ui.muted(hint);
            hintLbl.setWrapText(true);
            head.getChildren().add(hintLbl);
        }

        Label noRefund = Ui.muted("虚拟产品不支持退款，请确认后再支付。");
        noRefund.setWrapText(true);

        VBox channels = new VBox(8);
        if (alipayOn) {
            channels.getChildren().add(payChannelButton("支付宝支付", "pay-btn-alipay", () -> {
                // The dialog is closed before the order is created, so showAndWait returns while
                // the order request is still running.
                dialog.close();
                createAndOpenPay(sku, expectedYuan, productName, "alipay", err);
            }));
        }
        if (wechatOn) {
            channels.getChildren().add(payChannelButton("微信支付", "pay-btn-wechat", () -> {
                dialog.close();
                createAndOpenPay(sku, expectedYuan, productName, "wechat", err);
            }));
        }

        VBox body = new VBox(14, head, noRefund, channels);
        body.setPadding(new Insets(8, 4, 4, 4));
        body.setPrefWidth(320);
        pane.setContent(body);
        pane.setHeaderText(null);
        ButtonType cancel = new ButtonType("取消", ButtonBar.ButtonData.CANCEL_CLOSE);
        pane.getButtonTypes().setAll(cancel);
        dialog.showAndWait();
    }

    private void createAndOpenPay(String sku, double expectedYuan, String productName, String channel, TextArea err) {
        Forms.runIo(() -> {
            ObjectNode req = api.obj();
            req.put("sku", sku);
            req.put("channel", channel);
            JsonNode data = api.post("/api/v1/pay/orders", req);
            // asLong() gives 0 and asText("") gives "" when the field is absent, so a missing
            // orderId reaches the dialog or poll as 0.
            long orderId = data.path("orderId").asLong();
            String expireAt = data.path("expireAt").asText("");
            String amountYuan = data.path("amountYuan").asText("");
            Platform.runLater(() -> {
                String payYuan = amountYuan != null && !amountYuan.isBlank()
                        ? formatAmountYuan(amountYuan) : formatPriceYuan(expectedYuan);
                // If the server amount differs from the price the user confirmed, payment
                // continues only after explicit consent. A blank or unparsable server amount
                // counts as matching.
                if (!pricesClose(expectedYuan, amountYuan) && !Ui.confirm(
                        "应付已变为 ¥" + payYuan + "（确认时为 ¥" + formatPriceYuan(expectedYuan)
                                + "）。是否按新价格继续支付？", "按新价支付", "取消")) {
                    return;
                }
                if ("wechat".equals(channel)) {
                    String b64 = data.path("qrImageBase64").asText("");
                    if (b64 == null || b64.isBlank()) {
                        notifyPlans("无法生成收款码，请稍后重试或联系运营。", true);
                        return;
                    }
                    try {
                        // A malformed base64 string or an undecodable image is caught below and
                        // reported instead of opening the dialog.
                        byte[] bytes = Base64.getDecoder().decode(b64);
                        Image qr = new Image(new ByteArrayInputStream(bytes));
                        showWechatPayDialog(orderId, expireAt, err, productName, payYuan, qr);
                    } catch (Exception ex) {
                        notifyPlans("无法显示收款码，请稍后重试或联系运营。", true);
                    }
                    return;
                }
                String html = data.path("payFormHtml").asText("");
                try {
                    openPayFormInBrowser(html);
                } catch (Exception ex) {
                    notifyPlans("无法打开浏览器，请稍后重试或联系运营。", true);
                    return;
                }
                // Polling starts only after the browser opened, so a failed launch does not leave
                // a poll running.
                pollPayOrder(orderId, expireAt, err,
                        "请在浏览器完成支付宝付款。付完后本窗口会自动更新；也可稍后回到开通页刷新。");
            });
        }, msg -> notifyPlans(msg, true));
    }

    private static boolean isProratedAddonSku(String sku) {
        return sku != null && sku.startsWith("addon_boost_");
    }

    private static void notifyPlans(String msg, boolean error) {
        String text = msg == null ? "" : msg.trim();
        if (text.isBlank()) {
            text = error ? "操作失败。" : "已完成。";
        }
        if (error) {
            Ui.warn(text);
        } else {
            Ui.info(text);
        }
    }

    /**
     * Compares at 2 decimals with HALF_UP. For example, 9.9 vs "9.90" gives 9.90 = 9.90, which is
     * true, and 9.995 vs "10" gives 10.00 = 10.00, which is also true. BigDecimal.valueOf goes
     * through Double.toString, so 0.1 stays 0.10 and does not carry binary noise. A missing or
     * unparsable server value returns true.
     */
    private static boolean pricesClose(double shownYuan, String serverYuan) {
        if (serverYuan == null || serverYuan.isBlank()) return true;
        try {
            BigDecimal shown = BigDecimal.valueOf(shownYuan).setScale(2, RoundingMode.HALF_UP);
            BigDecimal server = new BigDecimal(serverYuan.trim()).setScale(2, RoundingMode.HALF_UP);
            return shown.compareTo(server) == 0;
        } catch (Exception ex) {
            return true;
        }
    }

    /**
     * Rounds to cents and drops trailing zeros: "12.500" gives "12.5", and "100.00" gives "100".
     * toPlainString keeps the latter from printing as "1E+2". Blank input gives "0", and
     * unparsable input is returned trimmed as-is.
     */
    private static String formatAmountYuan(String yuan) {
        if (yuan == null || yuan.isBlank()) return "0";
        try {
            return new BigDecimal(yuan.trim()).setScale(2, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
        } catch (Exception ex) {
            return yuan.trim();
        }
    }

    /** 微信扫码支付弹框：二维码 + 轮询订单状态。 */
    private void showWechatPayDialog(long orderId, String expireAtRaw, TextArea err,
            String productName, String amountYuan, Image qrImage) {
        Dialog<Void> dlg = new Dialog<>();
        dlg.setTitle(Labels.APP_NAME);
        dlg.initModality(Modality.APPLICATION_MODAL);
        // Owner and stylesheets are applied only when the main window exists.
        if (stage != null) dlg.initOwner(stage);
        DialogPane pane = dlg.getDialogPane();
        pane.getStyleClass().add("wechat-pay-dialog");
        // 弹框不在主 scene 内，需显式带上主题 CSS（.wechat-pay-*）。
        if (stage != null && stage.getScene() != null) {
            pane.getStylesheets().setAll(stage.getScene().getStylesheets());
        }
        pane.setHeaderText(null);

        Region topBar = new Region();
        topBar.getStyleClass().add("wechat-pay-topbar");
        topBar.setMinHeight(4);
        topBar.setPrefHeight(4);
        topBar.setMaxWidth(Double.MAX_VALUE);

        Label brand = new Label("微信支付");
        brand.getStyleClass().add("wechat-pay-brand");
        Label amountLbl = new Label("\u00a5" + amountYuan);
        amountLbl.getStyleClass().add("wechat-pay-amount");
        Label productLbl = new Label(productName == null ? "" : productName);
        productLbl.getStyleClass().add("wechat-pay-product");
        productLbl.setWrapText(true);
        productLbl.setMaxWidth(280);

        ImageView qrView = new ImageView(qrImage);
        qrView.setFitWidth(220);
        qrView.setFitHeight(220);
        qrView.setPreserveRatio(true);
        StackPane qrWrap = new StackPane(qrView);
        qrWrap.getStyleClass().add("wechat-pay-qr-wrap");

        Label hint = new Label("请使用微信扫一扫");
        hint.getStyleClass().add("wechat-pay-hint");
        Label norefund = new Label("虚拟产品不支持退款，请确认后再支付");
        norefund.getStyleClass().addAll("muted", "wechat-pay-norefund");
        norefund.setWrapText(true);
        norefund.setMaxWidth(280);
        Label status = new Label("等待支付中…");
        status.getStyleClass().add("wechat-pay-status");

        VBox inner = new VBox(10, brand, amountLbl, productLbl, qrWrap, hint, norefund, status);
        inner.setAlignment(Pos.CENTER);
        inner.setPadding(new Insets(20, 28, 8, 28));
        inner.getStyleClass().add("wechat-pay-body");

        VBox root = new VBox(topBar, inner);
        root.setAlignment(Pos.TOP_CENTER);
        pane.setContent(root);
        pane.setPrefWidth(360);

        ButtonType later = new ButtonType("稍后再说", ButtonBar.ButtonData.CANCEL_CLOSE);
        pane.getButtonTypes().setAll(later);

        dlg.setOnShown(ev -> markPayLaterButton(pane, later, ev));
        // Polling is set up before show() so the hidden handler is already in place. The status
        // label is passed so the tick handler can update the waiting text.
        startPayOrderPolling(orderId, expireAtRaw, err, dlg, status);
        dlg.show();
    }

    /** ¥1 / ¥9.9 等展示，去掉多余尾零。 */
    private static String formatPriceYuan(double yuan) {
        // HALF_UP to two places, then trailing zeros are dropped. For example, 9.90 gives "9.9",
        // 1.0 gives "1", and 9.995 gives "10". toPlainString keeps "10" from printing as "1E+1".
        return BigDecimal.valueOf(yuan)
                .setScale(2, RoundingMode.HALF_UP)
                .stripTrailingZeros()
                .toPlainString();
    }

    private void openPayFormInBrowser(String html) throws IOException {
        // Reject empty input before any temp file is created.
        if (html == null || html.isBlank()) throw new IOException("empty pay form");
        Path tmp = Files.createTempFile("xyzs-alipay-", ".html");
        Files.writeString(tmp, html, StandardCharsets.UTF_8);
        // The file is removed only when the JVM exits, so the browser can still open it after this
        // method returns.
        tmp.toFile().deleteOnExit();
        getHostServices().showDocument(tmp.toUri().toString());
    }

    private void pollPayOrder(long orderId, String expireAtRaw, TextArea err, String waitText) {
        Alert wait = new Alert(Alert.AlertType.INFORMATION);
        wait.setTitle(Labels.APP_NAME);
        wait.setHeaderText("正在等待支付…");
        wait.setContentText(waitText == null || waitText.isBlank()
                ? "付完后本窗口会自动更新；也可稍后回到开通页刷新。" : waitText);
        ButtonType later = new ButtonType("稍后再说", ButtonBar.ButtonData.CANCEL_CLOSE);
        wait.getButtonTypes().setAll(later);
        // The Alert has no status label, so null is passed for it.
        startPayOrderPolling(orderId, expireAtRaw, err, wait, null);
        wait.show();
    }

    /** 每 2 秒轮询一次订单状态；弹框关闭时交给关闭回调收尾。 */
    private void startPayOrderPolling(long orderId, String expireAtRaw, TextArea err,
                                      Dialog<?> dlg, Label statusLabel) {
        // A blank or unparsable expiry gives null, meaning the expiry is unknown.
        Instant expireAt = parseInstant(expireAtRaw);
        var done = new AtomicBoolean(false);
        var finalProbe = new AtomicBoolean(false);
        var timeline = new Timeline();
        // Polling runs every 2 seconds with no cycle limit. It stops only through the tick handler
        // or the hidden handler below.
        timeline.getKeyFrames().add(new KeyFrame(Duration.seconds(2),
                ev -> payOrderPollTick(done, expireAt, statusLabel, finalProbe, timeline,
                        orderId, dlg, ev)));
        timeline.setCycleCount(Timeline.INDEFINITE);
        // The hidden handler is registered before the caller shows the dialog, so closing it by
        // any route reaches the shared done flag and timeline.
        dlg.setOnHidden(ev -> stopPayPollOnClose(done, timeline, ev));
        timeline.play();
    }

    private static Instant parseInstant(String raw) {
        if (raw == null || raw.isBlank()) return null;
        try {
            // Input is trimmed first. Any parse failure yields null instead of throwing.
            return Instant.parse(raw.trim());
        } catch (Exception ignored) {
            return null;
        }
    }

    private static VBox planItemBlock(String title, List<PlanItem> items) {
        Label t = new Label(title);
        t.getStyleClass().add("plan-card-section");
        VBox body = new VBox(7);
        body.getStyleClass().add("plan-card-list");
        for (PlanItem it : items) {
            if ("group".equals(it.kind())) {
                body.getChildren().add(planFeatureRow("group", it.text(), "plan-card-bullet"));
                VBox kids = new VBox(5);
                kids.getStyleClass().add("plan-card-sublist");
                for (String child : it.children()) {
                    kids.getChildren().add(planFeatureRow("check", child, "plan-card-subbullet"));
                }
                body.getChildren().add(kids);
            } else if ("note".equals(it.kind())) {
                body.getChildren().add(planFeatureRow("note", it.text(), "plan-card-note"));
            } else {
                body.getChildren().add(planFeatureRow("leaf", it.text(), "plan-card-bullet"));
            }
        }
        return new VBox(8, t, body);
    }

    private static HBox planFeatureRow(String kind, String text, String textClass) {
        Node mark = switch (kind) {
            case "group" -> planTriMark(true);
            case "check" -> planGlyphMark("✓", "plan-card-mark-check");
            case "note" -> planGlyphMark("·", "plan-card-mark-note");
            default -> planTriMark(false);
        };
        Label content = new Label(text == null ? "" : text);
        content.setWrapText(true);
        content.getStyleClass().add(textClass);
        HBox.setHgrow(content, Priority.ALWAYS);
        HBox row = new HBox(8, mark, content);
        row.setAlignment(Pos.TOP_LEFT);
        row.getStyleClass().add("plan-feature-row");
        return row;
    }

    private static StackPane planMarkBox(Node glyph) {
        StackPane box = new StackPane(glyph);
        box.getStyleClass().add("plan-card-mark-box");
        // A fixed 14×14 box keeps text glyphs and triangles aligned in one column.
        box.setMinSize(14, 14);
        box.setPrefSize(14, 14);
        box.setMaxSize(14, 14);
        return box;
    }

    private static Node planTriMark(boolean downward) {
        Polygon tri = new Polygon();
        if (downward) {
            // Points lie inside the 14×14 mark box. Downward marks a group heading, and the other
            // shape points right for a leaf.
            tri.getPoints().setAll(2d, 4d, 12d, 4d, 7d, 11d);
        } else {
            tri.getPoints().setAll(4d, 2d, 11d, 7d, 4d, 12d);
        }
        tri.getStyleClass().add("plan-card-tri");
        return planMarkBox(tri);
    }

    private static Node planGlyphMark(String glyph, String markClass) {
        Label mark = new Label(glyph);
        mark.getStyleClass().addAll("plan-card-mark-text", markClass);
        return planMarkBox(mark);
    }

    void showCatalog() {
        // Bump the generation before anything else so that any /me callback still in flight from
        // an earlier visit sees a newer value and drops its result.
        int gen = catalogNavGen.incrementAndGet();
        paint("catalog", loadingPage("选品库"));
        // 已确认有权限就直接开页；否则先取一次 /me 再判断。
        if (catalogEntitled) {
            showCatalogContent(null, gen);
            return;
        }
        Forms.runIo(() -> {
            JsonNode me = api.get("/api/v1/me");
            Platform.runLater(() -> {
                // Discard the response if the user entered the catalog again or moved to another
                // page while /me was loading. Otherwise it would repaint over the current view.
                if (gen != catalogNavGen.get() || shell == null || !"catalog".equals(shell.activeNav())) return;
                applyMeFeatures(me);
                shell.bindMe(me);
                // The entitlement flag is read again here, after the /me response has been
                // applied.
                if (!catalogEntitled) {
                    showMemberGate("catalog", "选品库", "选品库", me);
                    return;
                }
                showCatalogContent(null, gen);
            });
        }, msg -> Platform.runLater(() -> {
            Ui.info(msg == null || msg.isBlank() ? "无法打开选品库。" : msg);
        }));
    }

    private void showCatalogContent(JsonNode preloaded) {
        // This uses the current generation, so it only matches callbacks started since the latest
        // catalog entry.
        showCatalogContent(preloaded, catalogNavGen.get());
    }

    /**
     * The combo box shows toString(), so the list shows the name while the id is kept for the
     * query.
     */
    record CategoryChoice(String id, String name) {
        public String toString() {
            return name;
        }
    }

    /** 参考接口行，非选品字段。 */
    record IntelRow(long id, String title, String issueLabel, String publishedDay, boolean pinned) {
        String pinLabel() {
            return pinned ? "置顶" : "";
        }

        String pinClass() {
            return pinned ? "tag-selling" : "tag-off";
        }
    }

    /** 选品行：{@code chosen} 是勾选列的状态。 */
    record ProductRow(
            long id,
            String title,
            String price,
            String kind,
            String extra,
            String coverUrl,
            String stock,
            String updated,
            String source,
            SimpleBooleanProperty chosen) {

        /** 类型标签的 CSS 类名。 */
        String kindTagClass() {
            return Labels.shopStatusTagClass(kind);
        }
    }

    /** 选品库：精选/参考 tab 切换。gen 与当前导航一致才更新 UI。 */
    private void showCatalogContent(JsonNode preloaded, int gen) {
        // A callback carrying an older gen returns before building anything, so a late call cannot
        // replace a page the user has since left.
        if (gen != catalogNavGen.get()) return;
        TextArea err = Ui.err();
        ComboBox<String> kind = new ComboBox<>();
        kind.getItems().addAll("类型：全部", "实物", "虚拟");
        kind.getSelectionModel().selectFirst();
        kind.setPrefWidth(128);
        ComboBox<CategoryChoice> category = new ComboBox<>();
        category.setPrefWidth(160);
        TextField searchBox = new TextField();
        searchBox.setPromptText("搜索标题");
        searchBox.setPrefWidth(220);
        searchBox.setMinWidth(140);
        HBox.setHgrow(searchBox, Priority.ALWAYS);
        TableView<ProductRow> table = Ui.table();
        table.getStyleClass().add("catalog-table");
        table.setColumnResizePolicy(TableView.UNCONSTRAINED_RESIZE_POLICY);
        Label empty = new Label("加载中…");
        table.setPlaceholder(empty);
        // 勾选列只在高级版时加在最前。
        TableColumn<ProductRow, Void> pickCol = Ui.checkCol(r -> true, ProductRow::chosen);
        // The pick column goes in first so it is the leftmost column; applyCatalog later calls
        // syncBoostColumn on the same column when the proFeatures flag changes.
        if (proFeatures) table.getColumns().add(pickCol);
        table.getColumns().add(Ui.thumbCol(ProductRow::coverUrl));
        TableColumn<ProductRow, String> titleCol = new TableColumn<>("标题");
        Ui.colLeft(titleCol);
        titleCol.setMinWidth(180);
        titleCol.setPrefWidth(280);
        titleCol.setCellValueFactory(cd -> productTitleCellValue(cd));
        table.getColumns().add(titleCol);
        col(table, "价格", ProductRow::price, 90);
        col(table, "更新时间", ProductRow::updated, 130);
        table.getColumns()
                .add(
                        Ui.actionsCol(
                                "操作",
                                128,
                                Ui.RowAction.link("详情", r -> true, r -> showCatalogDetail(r.id())),
                                Ui.RowAction.ghost(
                                        "裂变",
                                        r -> true,
                                        r ->
                                                showFissionWorkbench(
                                                        "catalog", String.valueOf(r.id())))));
        table.widthProperty()
                .addListener(
                        (obs, oldW, newW) ->
                                resizeProductTitleColumn(table, pickCol, titleCol, obs, oldW, newW));
        table.setRowFactory(tv -> productRowFactory(tv));

        TextField pager = Ui.copyLine("");
        // Single-element arrays let the lambdas below change shared state while the captured
        // variables stay effectively final.
        int[] page = {0};
        // This is true only while fillCategoryBox refills the box, and it is passed to the
        // category action handler.
        boolean[] fillingCats = {false};
        boolean[] onIntelTab = {false};
        // Each load bumps its own counter; a response whose seq is no longer the latest is
        // dropped, so only the newest list, reference or hint request updates the UI.
        int[] listSeq = {0};
        int[] intelSeq = {0};
        int[] hintSeq = {0};
        Button prev = Ui.secondary("上一页");
        Button next = Ui.secondary("下一页");
        Button exportBtn = Ui.secondary("导出 Excel");
        Button refreshBtn = Ui.secondary("刷新");
        Button batchFission = Ui.primary("裂变所选");
        Button clearPick = Ui.secondary("取消选择");
        Label pickHint = Ui.muted("");
        keepButtonText(prev);
        keepButtonText(next);
        keepButtonText(exportBtn);
        keepButtonText(refreshBtn);
        keepButtonText(clearPick);
        prev.setDisable(true);
        exportBtn.setVisible(catalogExportOk);
        exportBtn.setManaged(catalogExportOk);
        batchFission.setVisible(proFeatures);
        batchFission.setManaged(proFeatures);
        clearPick.setVisible(proFeatures);
        clearPick.setManaged(proFeatures);
        pickHint.setVisible(proFeatures);
        pickHint.setManaged(proFeatures);

        // Selections are kept by id, not by row, so a check mark survives paging: rebuilt rows
        // start checked when their id is in this set. The insertion order is kept.
        Set<Long> selectedIds = new LinkedHashSet<>();
        final Runnable refreshPickUi = () -> {
            int n = selectedIds.size();
            clearPick.setDisable(n == 0);
            batchFission.setText("裂变所选");
            // The clear button state is already updated at this point, so it stays correct even
            // with no shell.
            if (shell == null) return;
            // On the reference tab, or without the pro flag, the batch bar is cleared rather than
            // left showing a stale count.
            if (!proFeatures || onIntelTab[0]) {
                shell.clearBatch();
                return;
            }
            shell.setBatch(
                    n,
                    table.getItems() == null ? 0 : table.getItems().size(),
                    () -> {
                        selectedIds.clear();
                        for (ProductRow r : table.getItems()) {
                            r.chosen().set(false);
                        }
                        pickHint.setText("");
                    },
                    batchFission);
        };
        // This first run disables the clear button because nothing is selected yet.
        refreshPickUi.run();

        boolean[] loadedOnce = {false};
        // This is a holder because the empty-state button is built in applyCatalog before
        // showIntelTab exists. It is read at click time, so a preloaded page applied before the
        // real runnable is assigned still jumps to the right tab.
        final Runnable[] goIntelTab = {() -> {}};
        Consumer<JsonNode> applyCatalog =
                data -> {
                    // Null data and data from an older navigation are both ignored.
                    if (data == null || gen != catalogNavGen.get()) return;
                    fillingCats[0] = true;
                    fillCategoryBox(category, data.path("categories"));
                    fillingCats[0] = false;
                    // asBoolean with the current value as default keeps the previous flag when the
                    // response omits the field.
                    proFeatures = data.path("proFeatures").asBoolean(proFeatures);
                    catalogExportOk = data.path("catalogExport").asBoolean(catalogExportOk);
                    syncBoostColumn(table, pickCol, proFeatures);
                    exportBtn.setVisible(catalogExportOk && !onIntelTab[0]);
                    exportBtn.setManaged(exportBtn.isVisible());
                    batchFission.setVisible(proFeatures);
                    batchFission.setManaged(proFeatures);
                    clearPick.setVisible(proFeatures);
                    clearPick.setManaged(proFeatures);
                    pickHint.setVisible(proFeatures);
                    pickHint.setManaged(proFeatures);
                    ObservableList<ProductRow> rows = FXCollections.observableArrayList();
                    JsonNode items = data.path("items");
                    if (items != null && items.isArray()) {
                        items.forEach(
                                n -> {
                                    // A missing id reads as 0.
                                    long id = n.path("id").asLong();
                                    SimpleBooleanProperty chosen =
                                            new SimpleBooleanProperty(selectedIds.contains(id));
                                    chosen.addListener(
                                            (obs, was, on) ->
                                                    onProductSelectionChanged(
                                                            selectedIds, id, refreshPickUi, obs, was, on));
                                    rows.add(
                                            new ProductRow(
                                                    id,
                                                    n.path("title").asText(),
                                                    n.path("priceDisplay").asText(),
                                                    n.path("goodsKindLabel").asText(),
                                                    n.path("categoryName").asText(),
                                                    n.path("coverUrl").asText(""),
                                                    String.valueOf(n.path("stock").asInt(0)),
                                                    catalogWhen(n.path("updatedAt").asText("")),
                                                    n.path("sourceLabel").asText("暂无"),
                                                    chosen));
                                });
                    }
                    loadedOnce[0] = true;
                    table.setItems(rows);
                    // A size below 1 falls back to 20 so the page count never divides by zero.
                    int total = data.path("total").asInt();
                    int size = data.path("size").asInt(20);
                    if (size < 1) size = 20;
                    int pageNo = data.path("page").asInt();
                    // This is a ceiling division. For example, 41 items at 20 per page gives 3
                    // pages, and 0 items still shows 1 page.
                    int pages = Math.max(1, (total + size - 1) / size);
                    pager.setText(
                            "共 " + total + " 条    第 " + (pageNo + 1) + " / " + pages + " 页");
                    // The label uses the page number from the response, but the buttons use the
                    // local page[0]. With page 1, size 20 and 40 items, (1 + 1) × 20 ≥ 40, so next
                    // is disabled.
                    prev.setDisable(page[0] <= 0);
                    next.setDisable((page[0] + 1) * size >= total);
                    // An empty result gets a placeholder with a shortcut to the reference tab.
                    // Otherwise the plain label is reset for later empty filters.
                    if (total <= 0 || rows.isEmpty()) {
                        table.setPlaceholder(
                                listEmptyState(
                                        "这个分类下还没有选品",
                                        "换个筛选条件，或去「参考」看看别人怎么卖。",
                                        "去看看参考",
                                        () -> goIntelTab[0].run()));
                    } else {
                        empty.setText("没有符合条件的商品。");
                        table.setPlaceholder(empty);
                    }
                    // This runs after setItems so the batch bar counts the new page's rows.
                    refreshPickUi.run();
                };
        // Preloaded data is applied at once, on the calling thread, and the first fetch at the end
        // is skipped.
        if (preloaded != null) {
            applyCatalog.accept(preloaded);
        }

        Runnable load =
                () -> {
                    // The loading text only shows before the first success, so a reload keeps the
                    // current rows visible instead.
                    if (!loadedOnce[0]) empty.setText("加载中…");
                    // Both the navigation gen and this request's seq are captured for the stale
                    // checks below.
                    int loadGen = gen;
                    int seq = ++listSeq[0];
                    StringBuilder path = new StringBuilder("/api/v1/catalog?page=").append(page[0]);
                    // 下拉框里是中文，接口的 kind 参数用 physical/material。
                    if ("实物".equals(comboWord(kind.getValue()))) {
                        path.append("&kind=physical");
                    } else if ("虚拟".equals(comboWord(kind.getValue()))
                            || "虚拟资料".equals(comboWord(kind.getValue()))) {
                        path.append("&kind=material");
                    }
                    // A blank search sends no q. Otherwise the text is trimmed and UTF-8
                    // URL-encoded.
                    if (!searchBox.getText().isBlank()) {
                        path.append("&q=")
                                .append(URLEncoder.encode(searchBox.getText().trim(), StandardCharsets.UTF_8));
                    }
                    String catId = selectedCategoryId(category);
                    // A null category id means no category filter.
                    if (catId != null) path.append("&categoryId=").append(catId);
                    String url = path.toString();
                    Forms.runIo(
                            () -> {
                                // This check before the network call skips requests already
                                // superseded. The check is repeated on the FX thread because a
                                // newer request may start during the call.
                                if (loadGen != catalogNavGen.get() || seq != listSeq[0]) return;
                                JsonNode data = api.get(url);
                                Platform.runLater(
                                        () -> {
                                            if (loadGen != catalogNavGen.get() || seq != listSeq[0])
                                                return;
                                            applyCatalog.accept(data);
                                        });
                            },
                            msg ->
                                    Platform.runLater(
                                            () -> {
                                                if (loadGen != catalogNavGen.get() || seq != listSeq[0])
                                                    return;
                                                // On failure, rows from an earlier success stay
                                                // visible; the error goes to err and the placeholder
                                                // text changes only if nothing was ever loaded.
                                                if (!loadedOnce[0])
                                                    empty.setText("加载失败，请点刷新重试。");
                                                err.setText(msg);
                                            }));
                };

        // A new search drops all selections and returns to page 0, since the chosen ids may not
        // appear in the new results.
        final Runnable searchNow =
                () -> {
                    selectedIds.clear();
                    refreshPickUi.run();
                    page[0] = 0;
                    load.run();
                };
        // Typing restarts a 300 ms pause, so one search is sent after the user stops typing.
        PauseTransition catalogSearchPause = new PauseTransition(Duration.millis(300));
        catalogSearchPause.setOnFinished(e -> runSearchAction(searchNow, e));
        searchBox.textProperty()
                .addListener(
                        (obs, oldText, newText) ->
                                scheduleSearch(catalogSearchPause, obs, oldText, newText));
        searchBox.setOnAction(e -> searchImmediately(catalogSearchPause, searchNow, e));
        kind.setOnAction(e -> runSearch(searchNow, e));
        category.setOnAction(e -> onCatalogFilterChanged(fillingCats, searchNow, e));
        prev.setOnAction(e -> prevPage(page, load, e));
        next.setOnAction(e -> nextPage(page, load, e));

        clearPick.setOnAction(
                e -> clearCatalogSelection(selectedIds, table, refreshPickUi, err, e));
        batchFission.setOnAction(e -> fissionSelectedProducts(err, selectedIds, e));

        exportBtn.setOnAction(e -> exportCatalog(kind, searchBox, category, err, e));

        HBox filters = Ui.toolbar(kind, category, Ui.searchField(searchBox));
        HBox pageRow = Ui.toolbar(pager, prev, next);
        pageRow.getStyleClass().add("pager");
        VBox goodsPane = new VBox(0, filters, table, pageRow, err);
        goodsPane.getStyleClass().add("list-pane");
        goodsPane.setFillWidth(true);
        VBox.setVgrow(table, Priority.ALWAYS);

        ToggleGroup catalogTabs = new ToggleGroup();
        ToggleButton tabGoods = new ToggleButton("精选");
        ToggleButton tabIntel = new ToggleButton("参考");
        tabGoods.getStyleClass().add("catalog-tab");
        tabIntel.getStyleClass().add("catalog-tab");
        tabGoods.setToggleGroup(catalogTabs);
        tabIntel.setToggleGroup(catalogTabs);
        tabGoods.setSelected(true);
        tabGoods.setFocusTraversable(false);
        tabIntel.setFocusTraversable(false);
        tabGoods.setMinWidth(96);
        tabIntel.setMinWidth(96);
        HBox tabBar = new HBox(10, tabGoods, tabIntel);
        tabBar.getStyleClass().add("catalog-tab-bar");
        tabBar.setAlignment(Pos.CENTER_LEFT);

        Label pickTabHint = Ui.muted("");
        pickTabHint.setWrapText(true);
        Label refTabHint = Ui.muted("");
        refTabHint.setWrapText(true);

        TableView<IntelRow> intelTable = Ui.table();
        intelTable.setColumnResizePolicy(TableView.UNCONSTRAINED_RESIZE_POLICY);
        Label intelEmpty = new Label("加载中…");
        intelTable.setPlaceholder(intelEmpty);
        TableColumn<IntelRow, IntelRow> intelTitleCol = new TableColumn<>("标题");
        Ui.colLeft(intelTitleCol);
        intelTitleCol.setPrefWidth(360);
        intelTitleCol.setMinWidth(180);
        intelTitleCol.setCellValueFactory(cd -> intelTitleCellValue(cd));
        intelTitleCol.setCellFactory(c -> intelTitleCellFactory(c));
        intelTable.getColumns().add(intelTitleCol);
        col(intelTable, "发布时间", IntelRow::publishedDay, 110);
        intelTable.getColumns()
                .add(Ui.actionsCol("操作", 72, Ui.RowAction.link("查看", r -> true, r -> showCatalogIntelArticle(r.id()))));
        intelTable.widthProperty()
                .addListener(
                        (obs, oldW, newW) ->
                                resizeIntelTitleColumn(intelTitleCol, obs, oldW, newW));
        intelTable.setRowFactory(tv -> intelRowFactory(tv));
        TextArea intelErr = Ui.err();
        VBox intelPane = new VBox(0, intelTable, intelErr);
        intelPane.getStyleClass().add("list-pane");
        intelPane.setFillWidth(true);
        VBox.setVgrow(intelTable, Priority.ALWAYS);
        intelPane.setVisible(false);
        intelPane.setManaged(false);

        boolean[] intelLoaded = {false};
        Runnable loadHints =
                () -> {
                    // Hints have no gen check before the call. Failures are ignored, and an empty
                    // hint never overwrites existing text.
                    int seq = ++hintSeq[0];
                    Forms.runIo(
                            () -> {
                                JsonNode data = api.get("/api/v1/catalog/tab-hints");
                                Platform.runLater(
                                        () -> {
                                            if (gen != catalogNavGen.get() || seq != hintSeq[0])
                                                return;
                                            if (data == null) return;
                                            String pick = data.path("pickHint").asText("").trim();
                                            String ref = data.path("refHint").asText("").trim();
                                            if (!pick.isEmpty()) pickTabHint.setText(pick);
                                            if (!ref.isEmpty()) refTabHint.setText(ref);
                                        });
                            },
                            msg -> {});
                };
        loadHints.run();

        Runnable loadIntel =
                () -> {
                    // The reference list is fetched again every time its tab is shown.
                    if (gen != catalogNavGen.get()) return;
                    int seq = ++intelSeq[0];
                    if (!intelLoaded[0]) intelEmpty.setText("加载中…");
                    Forms.runIo(
                            () -> {
                                if (gen != catalogNavGen.get() || seq != intelSeq[0]) return;
                                JsonNode data = api.get("/api/v1/catalog-intel");
                                Platform.runLater(
                                        () -> {
                                            if (gen != catalogNavGen.get() || seq != intelSeq[0])
                                                return;
                                            ObservableList<IntelRow> rows =
                                                    FXCollections.observableArrayList();
                                            // A non-array or null response leaves the list empty,
                                            // and the placeholder then reads 暂无参考.
                                            if (data != null && data.isArray()) {
                                                data.forEach(
                                                        n ->
                                                                rows.add(
                                                                        new IntelRow(
                                                                                n.path("id")
                                                                                        .asLong(),
                                                                                n.path("title")
                                                                                        .asText(""),
                                                                                n.path(
                                                                                        "issueLabel")
                                                                                        .asText(""),
                                                                                n.path(
                                                                                        "publishedDay")
                                                                                        .asText(""),
                                                                                n.path("pinned")
                                                                                        .asBoolean(
                                                                                                false))));
                                            }
                                            intelEmpty.setText("暂无参考");
                                            intelLoaded[0] = true;
                                            intelTable.setItems(rows);
                                        });
                            },
                            msg ->
                                    Platform.runLater(
                                            () -> {
                                                if (gen != catalogNavGen.get() || seq != intelSeq[0])
                                                    return;
                                                intelEmpty.setText("加载失败，请点刷新重试。");
                                                // A blank error message falls back to a fixed text.
                                                Ui.status(
                                                        intelErr,
                                                        msg != null && !msg.isBlank()
                                                                ? msg
                                                                : "无法加载参考。",
                                                        true);
                                            }));
                };

        Runnable showGoodsTab =
                () -> {
                    // onIntelTab must be set before refreshPickUi so the batch bar follows the tab
                    // being shown.
                    onIntelTab[0] = false;
                    goodsPane.setVisible(true);
                    goodsPane.setManaged(true);
                    intelPane.setVisible(false);
                    intelPane.setManaged(false);
                    refreshPickUi.run();
                };
        Runnable showIntelTab =
                () -> {
                    onIntelTab[0] = true;
                    goodsPane.setVisible(false);
                    goodsPane.setManaged(false);
                    intelPane.setVisible(true);
                    intelPane.setManaged(true);
                    refreshPickUi.run();
                    loadIntel.run();
                };
        tabGoods.setOnAction(e -> onGoodsTabClicked(tabGoods, showGoodsTab, e));
        tabIntel.setOnAction(e -> onIntelTabClicked(tabIntel, showIntelTab, e));
        // The real runnable is assigned here, after showIntelTab exists. Selecting the toggle
        // first keeps the tab bar in step.
        goIntelTab[0] =
                () -> {
                    tabIntel.setSelected(true);
                    showIntelTab.run();
                };

        catalogTabs
                .selectedToggleProperty()
                .addListener(
                        (obs, oldT, newT) ->
                                onCatalogTabChanged(
                                        tabIntel, showIntelTab, showGoodsTab, obs, oldT, newT));

        refreshBtn.setOnAction(
                e ->
                        refreshCatalogTab(
                                loadHints, tabIntel, intelErr, loadIntel, err, load, e));

        Label catalogMeta = Ui.pageMeta("");
        // Export is hidden on the reference tab even when catalog export is allowed.
        Runnable syncCatalogHead =
                () -> {
                    boolean intel = tabIntel.isSelected();
                    String text = intel ? refTabHint.getText() : pickTabHint.getText();
                    catalogMeta.setText(text == null ? "" : text);
                    boolean showExport = !intel && catalogExportOk;
                    exportBtn.setVisible(showExport);
                    exportBtn.setManaged(showExport);
                };
        pickTabHint.textProperty().addListener((obs, o, v) -> onPickTabHintChanged(syncCatalogHead, obs, o, v));
        refTabHint.textProperty().addListener((obs, o, v) -> onRefTabHintChanged(syncCatalogHead, obs, o, v));
        catalogTabs.selectedToggleProperty().addListener((obs, o, v) -> onSyncHeadToggle(syncCatalogHead, obs, o, v));

        // Both panes share one StackPane. The tab runnables keep exactly one of them visible and
        // managed.
        StackPane body = new StackPane(goodsPane, intelPane);
        VBox.setVgrow(body, Priority.ALWAYS);
        VBox pageBox =
                Ui.pageNodes(
                        Ui.pageHead("选品库", catalogMeta, refreshBtn, exportBtn), Ui.sheet(tabBar, body));
        // This runs once by hand because the listeners only fire on later changes.
        syncCatalogHead.run();
        open("catalog", pageBox);

        // With no preloaded data the first page is fetched here, after the page is open.
        if (preloaded == null) load.run();
    }

    /** 地址池行：展示省市区、详细地址、状态。 */
    static final class AddrRow {
        final String id;
        final String label;
        final String province;
        final String city;
        final String district;
        final String detail;
        final String status;
        final SimpleStringProperty remark;
        /**
         * Every row starts unchecked; rows are rebuilt rather than updated in place.
         */
        final SimpleBooleanProperty chosen = new SimpleBooleanProperty(false);

        AddrRow(String id, String label, String province, String city, String district, String detail, String status, String remark) {
            this.id = id;
            this.label = label;
            this.province = province;
            this.city = city;
            this.district = district;
            this.detail = detail;
            this.status = status;
            // A null remark becomes an empty string so the remark column never shows null.
            this.remark = new SimpleStringProperty(remark == null ? "" : remark);
        }

        String province() { return province; }

        String city() { return city; }

        String district() { return district; }

        String detail() { return detail; }

        String status() { return status; }

        String remarkText() { return remark.get() == null ? "" : remark.get(); }

        SimpleBooleanProperty chosen() { return chosen; }
    }

    private void openIntelLink(long id, boolean copy) {
        Forms.runIo(() -> {
            JsonNode d = api.get("/api/v1/catalog-intel/" + id);
            JsonNode links = d.path("links");
            String url = "";
            // The first link with a non-blank URL is used; an absent or non-array "links" leaves
            // the URL empty.
            if (links != null && links.isArray()) {
                for (JsonNode n : links) {
                    String u = n.path("url").asText("");
                    if (!u.isBlank()) {
                        url = u;
                        break;
                    }
                }
            }
            // Effectively final copy for the lambda below, since url is reassigned in the loop.
            String finalUrl = url;
            // UI work goes back to the FX thread; only the fetch runs inside runIo.
            Platform.runLater(() -> {
                if (finalUrl.isBlank()) {
                    Ui.info("这篇没有外链。");
                    return;
                }
                if (copy) {
                    ClipboardContent c = new ClipboardContent();
                    c.putString(finalUrl);
                    Clipboard.getSystemClipboard().setContent(c);
                    Ui.info("已复制。");
                } else {
                    try {
                        getHostServices().showDocument(finalUrl);
                    } catch (Exception e) {
                        Ui.info("无法打开链接。");
                    }
                }
            });
        }, Ui::info);
    }

    private void showCatalogIntelArticle(long id) {
        // Without the entitlement the article page is never built and the catalog list opens
        // instead, so this check must stay ahead of any network call or page swap.
        if (!catalogEntitled) {
            showCatalog();
            return;
        }
        TextArea err = Ui.err();
        Label kicker = new Label("参考");
        kicker.getStyleClass().add("help-article-kicker");
        Label tip = Ui.muted("凭经验筛选的优质产品，提供选品思路和参考，不可一键裂变。");
        tip.setWrapText(true);
        Label heading = new Label("加载中…");
        heading.getStyleClass().add("help-article-title");
        heading.setWrapText(true);
        heading.setMaxWidth(Double.MAX_VALUE);
        Label meta = Ui.muted("");
        Label body = new Label();
        body.getStyleClass().add("help-article-body");
        body.setWrapText(true);
        body.setMaxWidth(Double.MAX_VALUE);
        VBox linksBox = new VBox(8);
        linksBox.setMaxWidth(Double.MAX_VALUE);
        VBox article = new VBox(10, kicker, tip, heading, meta, body, linksBox);
        article.getStyleClass().add("help-article");
        article.setPadding(new Insets(16, 20, 20, 20));
        article.setMaxWidth(720);
        Label pageTitle = new Label("参考");
        pageTitle.getStyleClass().add("h1");
        Label pageMetaLabel = Ui.pageMeta("正文由后台下发");
        VBox head = new VBox(4, Ui.link("← 返回选品库", this::showCatalog), pageTitle, pageMetaLabel);
        VBox page = Ui.pageNodes(head, Ui.sheet(article, err));
        open("catalog", Ui.scroll(page));
        Forms.runIo(() -> {
            // A failed hint request is swallowed so the article still loads; the tip keeps its
            // built-in text, and a blank hint leaves it too.
            try {
                JsonNode hint = api.get("/api/v1/catalog/tab-hints");
                if (hint != null) {
                    String h = hint.path("refHint").asText("").trim();
                    if (!h.isEmpty()) {
                        Platform.runLater(() -> tip.setText(h));
                    }
                }
            } catch (Exception ignored) {
                // 保留默认
            }
            JsonNode d = api.get("/api/v1/catalog-intel/" + id);
            Platform.runLater(() -> {
                String title = d.path("title").asText("参考");
                heading.setText(title);
                pageTitle.setText(title);
                String issue = d.path("issueLabel").asText("");
                String day = d.path("publishedDay").asText("");
                boolean pin = d.path("pinned").asBoolean(false);
                // Meta line rules: a pinned article shows "发布于 D · 置顶" and drops the issue label;
                // an unpinned one shows "issue · 发布于 D"; with no day it is just "置顶" or the issue
                // alone, and with nothing at all it is empty.
                String m = day.isBlank() ? "" : "发布于 " + day;
                if (pin) {
                    m = m.isBlank() ? "置顶" : m + " · 置顶";
                } else if (!issue.isBlank()) {
                    m = m.isBlank() ? issue : issue + " · " + m;
                }
                pageMetaLabel.setText(m);
                meta.setText(m);
                body.setText(d.path("body").asText(""));
                // Cleared first so the link row is never doubled inside this box.
                linksBox.getChildren().clear();
                JsonNode links = d.path("links");
                if (links != null && links.isArray() && links.size() > 0) {
                    HBox linkActs = new HBox(8);
                    // Only the first link's URL drives both buttons; a blank first URL disables
                    // them even if later links have one, unlike openIntelLink, which skips to the
                    // first non-blank URL.
                    String firstUrl = links.get(0).path("url").asText("");
                    Button open = Ui.secondary("用系统浏览器打开");
                    Button copy = Ui.secondary("复制链接");
                    keepButtonText(open);
                    keepButtonText(copy);
                    open.setDisable(firstUrl.isBlank());
                    copy.setDisable(firstUrl.isBlank());
                    open.setOnAction(e -> openIntelLink(firstUrl, e));
                    copy.setOnAction(e -> copyIntelLink(firstUrl, e));
                    linkActs.getChildren().addAll(open, copy);
                    linksBox.getChildren().add(linkActs);
                }
            });
        }, msg -> Ui.status(err, msg, true));
    }

    /** 所选分类 id；null 表示「全部」。 */
    private static String selectedCategoryId(ComboBox<CategoryChoice> box) {
        CategoryChoice v = box.getValue();
        // The "全部" entry carries a blank id, so a blank id and no selection both mean no category
        // filter.
        if (v == null || v.id().isBlank()) {
            return null;
        }
        return v.id();
    }

    private static void fillCategoryBox(ComboBox<CategoryChoice> box, JsonNode cats) {
        CategoryChoice prev = box.getValue();
        List<CategoryChoice> next = new ArrayList<>();
        next.add(new CategoryChoice("", "分类：全部"));
        if (cats != null && cats.isArray()) {
            cats.forEach(n -> next.add(new CategoryChoice(n.path("id").asText(), n.path("name").asText())));
        }
        // If the ids match in count and order, the box is left alone so the current selection and
        // listeners are not disturbed; renamed categories with unchanged ids therefore keep their
        // old names.
        if (box.getItems().size() == next.size()) {
            boolean same = true;
            for (int i = 0; i < next.size(); i++) {
                if (!box.getItems().get(i).id().equals(next.get(i).id())) {
                    same = false;
                    break;
                }
            }
            if (same) {
                return;
            }
        }
        box.getItems().setAll(next);
        // The restored item is found by id because the rebuilt choices are new records whose names
        // may differ, so record equality would miss it.
        if (prev != null) {
            for (CategoryChoice c : box.getItems()) {
                if (c.id().equals(prev.id())) {
                    box.setValue(c);
                    return;
                }
            }
        }
        // With no previous value, or when that id is gone, the box falls back to the leading
        // "分类：全部" entry.
        box.getSelectionModel().selectFirst();
    }

    private void showCatalogDetail(long id) {
        Platform.runLater(() -> showProductDetail("catalog", id));
    }

    private Node buildAddressesPage(JsonNode preloadedPlatform, JsonNode preloadedHot) {
        return buildAddressesPage(preloadedPlatform, preloadedHot, true);
    }

    /**
     * @param autoload true 立即加载数据；
     *                 false 把加载动作存入滚动面板的 fissionLazyLoad 属性，留待以后触发。
     */
    private Node buildAddressesPage(JsonNode preloadedPlatform, JsonNode preloadedHot, boolean autoload) {
        TextArea err = Ui.err();
        TableView<AddrRow> platform = Ui.compactTable(168);
        col(platform, "省", AddrRow::province, 96);
        col(platform, "市", AddrRow::city, 96);
        col(platform, "区县", AddrRow::district, 110);
        TableColumn<AddrRow, String> platformDetail = Ui.ellipsisCol("详细地址", AddrRow::detail, 180);
        platformDetail.setMinWidth(120);
        platform.getColumns().add(platformDetail);
        TableColumn<AddrRow, String> platformRemark = Ui.ellipsisCol("备注",
                r -> { String t = r.remarkText(); return (t == null || t.isBlank()) ? "—" : t; }, 160);
        platformRemark.setMinWidth(100);
        platform.getColumns().add(platformRemark);
        col(platform, "状态", AddrRow::status, 90);
        TableView<AddrRow> mine = Ui.compactTable(168);
        TableColumn<AddrRow, Void> pickCol = Ui.checkCol(r -> true, AddrRow::chosen);
        mine.getColumns().add(pickCol);
        col(mine, "省", AddrRow::province, 96);
        col(mine, "市", AddrRow::city, 96);
        col(mine, "区县", AddrRow::district, 110);
        TableColumn<AddrRow, String> mineDetail = Ui.ellipsisCol("详细地址", AddrRow::detail, 180);
        mineDetail.setMinWidth(120);
        mine.getColumns().add(mineDetail);
        TableColumn<AddrRow, String> mineRemark = new TableColumn<>("备注");
        Ui.colLeft(mineRemark);
        mineRemark.setPrefWidth(220);
        mineRemark.setMinWidth(140);
        mineRemark.setCellValueFactory(c -> remarkCellValue(c));
        mineRemark.setCellFactory(c -> remarkCellFactory(c));
        mine.getColumns().add(mineRemark);
        col(mine, "状态", AddrRow::status, 90);
        Label platformEmpty = new Label("加载中…");
        Label mineEmpty = new Label("加载中…");
        platform.setPlaceholder(platformEmpty);
        mine.setPlaceholder(mineEmpty);
        AddressPicker picker = new AddressPicker(api);
        TextField addRemark = new TextField();
        addRemark.setPromptText("备注（可选）");
        addRemark.setMinWidth(160);
        addRemark.setMaxWidth(Double.MAX_VALUE);
        HBox.setHgrow(addRemark, Priority.ALWAYS);
        // One-element array so the lambdas below can flip the flag.
        boolean[] loadedOnce = {false};
        BiConsumer<JsonNode, JsonNode> applyAddresses = (p, u) -> {
            platformEmpty.setText("暂无平台地址");
            mineEmpty.setText("还没有自己的地址");
            loadedOnce[0] = true;
            platform.setItems(addrRows(p, true));
            mine.setItems(addrRows(u, false));
        };
        // Data preloaded here marks the page loaded, so neither autoload nor the lazy hook is set
        // up below; a null side just shows an empty table.
        if (preloadedPlatform != null || preloadedHot != null) {
            applyAddresses.accept(preloadedPlatform, preloadedHot);
        }
        Runnable reload = () -> {
            // The "加载中…" and failure placeholders only appear before the first success, so a later
            // reload never replaces real empty-state text.
            if (!loadedOnce[0]) {
                platformEmpty.setText("加载中…");
                mineEmpty.setText("加载中…");
            }
            Forms.runIo(() -> {
                // Both lists are fetched before either is applied; if the second request fails,
                // neither table changes and only the error text is set.
                JsonNode p = api.get("/api/v1/addresses/platform-hot");
                JsonNode u = api.get("/api/v1/addresses/hot");
                Platform.runLater(() -> applyAddresses.accept(p, u));
            }, msg -> Platform.runLater(() -> {
                if (!loadedOnce[0]) {
                    platformEmpty.setText("加载失败，请重试。");
                    mineEmpty.setText("加载失败，请重试。");
                }
                err.setText(msg);
            }));
        };
        Button add = Ui.primary("添加我的地址");
        add.setOnAction(e -> addAddress(picker, err, addRemark, reload, e));
        Button mute = Ui.secondary("停用所选平台地址");
        mute.setOnAction(e -> mutePlatformAddress(platform, err, reload, e));
        Button unmute = Ui.secondary("恢复所选");
        unmute.setOnAction(e -> unmutePlatformAddress(platform, err, reload, e));
        Button enableMine = Ui.secondary("启用");
        enableMine.setOnAction(e -> enableMine(mine, err, reload, e));
        Button disableMine = Ui.secondary("停用");
        disableMine.setOnAction(e -> disableMine(mine, err, reload, e));
        Button del = Ui.danger("删除");
        del.setOnAction(e -> deleteSelectedAddress(mine, err, reload, e));
        Label poolMsg = Ui.muted("");
        poolMsg.setWrapText(true);
        Button saveRemark = Ui.secondary("保存备注");
        keepButtonText(saveRemark);
        saveRemark.setOnAction(e -> saveAddressRemarks(mine, err, poolMsg, reload, e));
        Label mineHead = new Label("我的地址");
        mineHead.getStyleClass().add("pool-h");
        Label mineNote = new Label("勾选后可改备注，改完点「保存备注」");
        mineNote.getStyleClass().add("note");
        HBox mineTitle = new HBox(8, mineHead, mineNote);
        mineTitle.setAlignment(Pos.CENTER_LEFT);
        Label platformHead = new Label("平台地址池");
        platformHead.getStyleClass().add("pool-h");
        Label platformNote = new Label("运营维护的公共地址，只读");
        platformNote.getStyleClass().add("note");
        HBox platformTitle = new HBox(8, platformHead, platformNote);
        platformTitle.setAlignment(Pos.CENTER_LEFT);
        HBox saveRow = new HBox(8, saveRemark, poolMsg);
        saveRow.setAlignment(Pos.CENTER_LEFT);
        VBox mineBlock = new VBox(8, mineTitle, mine, saveRow, picker.node(), Ui.toolbar(addRemark, add),
                Ui.toolbar(enableMine, disableMine, del));
        VBox platformBlock = new VBox(8, platformTitle, platform, Ui.toolbar(mute, unmute));
        for (VBox block : List.of(mineBlock, platformBlock)) {
            block.setFillWidth(true);
            block.setPadding(new Insets(6, 16, 8, 16));
        }
        VBox page = new VBox(8, mineBlock, platformBlock, err);
        page.setFillWidth(true);
        ScrollPane scroll = Ui.scroll(page);
        if (!loadedOnce[0]) {
            if (autoload) {
                reload.run();
            } else {
                // Nothing loads until whoever holds this scroll pane reads the "fissionLazyLoad"
                // property and runs the stored Runnable.
                scroll.getProperties().put("fissionLazyLoad", reload);
            }
        }
        return scroll;
    }

    private void setMineEnabled(TableView<AddrRow> mine, boolean enabled, TextArea err, Runnable reload) {
        List<AddrRow> picked = mine.getItems().stream().filter(r -> r.chosen.get()).toList();
        // Checked rows win over the table selection, and only the first checked row is sent; the
        // rest stay unchanged.
        AddrRow row = picked.isEmpty() ? mine.getSelectionModel().getSelectedItem() : picked.get(0);
        if (row == null) {
            err.setText("请先勾选或选中一行我的地址。");
            return;
        }
        Forms.runIo(() -> {
            ObjectNode body = api.obj();
            body.put("enabled", enabled);
            api.put("/api/v1/addresses/hot/" + row.id, body);
            // The reload rebuilds every row, so checkbox states reset to unchecked afterwards.
            Platform.runLater(reload);
        }, err::setText);
    }

    /**
     * 把地址数组转成地址池行。{@code platform} 决定状态文案：平台池看 {@code muted} 与 {@code enabled}，
     * 我的地址看 {@code enabled}。省市区都为空时按空格拆 label。
     */
    private static ObservableList<AddrRow> addrRows(JsonNode arr, boolean platform) {
        ObservableList<AddrRow> rows = FXCollections.observableArrayList();
        if (arr == null || !arr.isArray()) {
            return rows;
        }
        arr.forEach(n -> {
            String st;
            if (platform) {
                // For the platform pool a user mute wins over the platform switch; a missing
                // "enabled" reads as false and shows "平台已关".
                st = n.path("muted").asBoolean() ? "我对它停用"
                        : (!n.path("enabled").asBoolean() ? "平台已关" : "");
            } else {
                // A missing "enabled" reads as false here too, so such rows show "已停用".
                st = n.path("enabled").asBoolean() ? "" : "已停用";
            }
            String province = n.path("provinceName").asText("");
            String city = n.path("cityName").asText("");
            String district = n.path("districtName").asText("");
            // Fallback only when all three names are blank; for example, label "A B C D" gives
            // province A, city B, district C, and D is dropped, while a blank label leaves all
            // three empty.
            if (province.isBlank() && city.isBlank() && district.isBlank()) {
                String label = n.path("label").asText("");
                String[] parts = label.trim().split("\\s+");
                province = parts.length > 0 ? parts[0] : "";
                city = parts.length > 1 ? parts[1] : "";
                district = parts.length > 2 ? parts[2] : "";
            }
            String remark = n.path("remark").asText("");
            // Detail is always "—" here, whatever the response holds.
            rows.add(new AddrRow(n.path("id").asText(), n.path("label").asText(), province, city, district, "—", st, remark));
        });
        return rows;
    }

    /**
     * status() and tagClass() keep the tag text and its style in step: read rows are "已读" with
     * tag-off, unread rows are "未读" with tag-warn.
     */
    record HelpRow(long id, String title, boolean read) {
        String status() {
            return read ? "已读" : "未读";
        }

        String tagClass() {
            return read ? "tag-off" : "tag-warn";
        }
    }

    /**
     * <p>联系客服页：说明文案、联系方式、QQ 群都由后台下发，按固定版面展示。</p>
     * <p>后台没填任何联系方式时只留一条一行的提示。QQ 群独立带标签，不和微信 / QQ 个号挤在同一行。</p>
     */
    void showSupportContact() {
        Label pageMeta = Ui.pageMeta("工作时段与响应优先级以后台配置为准");

        Label leftIntro = Ui.muted("下面这段说明和联系方式都由后台下发，界面上照原样显示。");
        Label contactKey = settingsLabel("联系方式");
        Label priorityKey = settingsLabel("响应优先级");

        TextArea err = Ui.err();
        Label hint = new Label("加载中…");
        hint.setWrapText(true);
        hint.getStyleClass().add("muted");

        Label priority = new Label();
        priority.setWrapText(true);
        priority.getStyleClass().add("muted");

        // 个号区：微信、QQ 各占一行，带复制。
        VBox contactRows = new VBox(6);
        // 后台没有任何联系方式时显示的一行提示。默认藏着。
        Label emptyNotice = new Label();
        emptyNotice.setWrapText(true);
        emptyNotice.getStyleClass().add("plan-contact-line");
        // The notice starts unmanaged as well as invisible so it takes no layout space until a
        // load finds no contact.
        emptyNotice.setVisible(false);
        emptyNotice.setManaged(false);

        // 微信二维码：加载成功后才显示。
        int supportQrSize = 200;
        ImageView wechatQr = new ImageView();
        wechatQr.setFitWidth(supportQrSize);
        wechatQr.setFitHeight(supportQrSize);
        wechatQr.setPreserveRatio(true);
        wechatQr.setSmooth(true);
        Label wechatQrCap = Ui.muted("扫码加客服微信");
        wechatQrCap.setWrapText(true);
        VBox wechatQrBox = new VBox(6, wechatQr, wechatQrCap);
        wechatQrBox.setAlignment(Pos.CENTER_LEFT);
        wechatQrBox.setVisible(false);
        wechatQrBox.setManaged(false);

        // QQ 群：独立一格，群号 + 复制，群二维码。
        Label groupTitle = settingsLabel("QQ 群");
        Label groupNo = new Label();
        groupNo.setWrapText(true);
        groupNo.getStyleClass().add("plan-contact-line");
        Button groupCopy = Ui.linkBtn("复制");
        groupCopy.setVisible(false);
        groupCopy.setManaged(false);
        HBox groupNoRow = new HBox(8, groupNo, groupCopy);
        groupNoRow.setAlignment(Pos.CENTER_LEFT);
        ImageView groupQr = new ImageView();
        groupQr.setFitWidth(supportQrSize);
        groupQr.setFitHeight(supportQrSize);
        groupQr.setPreserveRatio(true);
        groupQr.setSmooth(true);
        Label groupNote = Ui.muted("");
        groupNote.setWrapText(true);
        VBox groupBox = new VBox(6, groupTitle, groupNoRow, groupQr, groupNote);
        groupBox.setVisible(false);
        groupBox.setManaged(false);

        // 排查引导只在后台下发了内容时显示，否则不占位。
        Label diagnosis = new Label();
        diagnosis.setWrapText(true);
        diagnosis.getStyleClass().add("support-diagnosis");
        diagnosis.setVisible(false);
        diagnosis.setManaged(false);

        Label upgradeHook = new Label();
        upgradeHook.setWrapText(true);
        upgradeHook.getStyleClass().add("support-hook");
        upgradeHook.setVisible(false);
        upgradeHook.setManaged(false);

        Label faqTitle = sectionTitle("先看看这些能不能解决");
        Label faqNote = Ui.muted("八成问题不用等客服。看不全再去帮助中心。");

        VBox faqBox = new VBox(8);
        faqBox.getChildren().setAll(supportFaqNodes("去帮助中心看完整说明"));

        VBox left = new VBox(
            10,
            sectionTitle("客服"),
            leftIntro,
            hint,
            contactKey,
            contactRows,
            wechatQrBox,
            groupBox,
            diagnosis,
            upgradeHook,
            priorityKey,
            priority
        );
        VBox right = new VBox(10, faqTitle, faqNote, faqBox);
        left.setFillWidth(true);
        right.setFillWidth(true);
        HBox.setHgrow(left, Priority.ALWAYS);
        HBox.setHgrow(right, Priority.ALWAYS);

        HBox cols = new HBox(24, left, right);
        cols.getStyleClass().add("two-col");
        cols.setAlignment(Pos.TOP_LEFT);

        VBox page = Ui.pageNodes(Ui.pageHead("联系客服", pageMeta), Ui.sheet(cols, err));

        open("support", Ui.scroll(page));
        Forms.runIo(
            () -> {
                JsonNode data = api.get("/api/v1/tools/support");
                Platform.runLater(
                    () -> {
                        // The widget's current text is passed as the default, so a field the
                        // backend leaves out keeps the built-in wording.
                        applyOptionalText(pageMeta, data.path("meta").asText(pageMeta.getText()));
                        applyOptionalText(leftIntro, data.path("leftIntro").asText(leftIntro.getText()));
                        // Only leading and trailing newlines are removed; inner line breaks stay.
                        // For example, "\n\n9:00-18:00\n" becomes "9:00-18:00".
                        applyOptionalText(hint,
                            data.path("hint").asText("工作时段请联系客服。").replaceAll("^\\n+|\\n+$", ""));
                        applyOptionalText(contactKey, data.path("contactLabel").asText(contactKey.getText()));
                        applyOptionalText(priorityKey, data.path("priorityLabel").asText(priorityKey.getText()));
                        applyOptionalText(faqTitle, data.path("faqTitle").asText(faqTitle.getText()));
                        applyOptionalText(faqNote, data.path("faqNote").asText(faqNote.getText()));

                        // ── 个号 ──
                        String wechatVal = data.path("wechat").asText("").trim();
                        String qqVal = data.path("qq").asText("").trim();
                        String genericContact = data.path("contact").asText("").trim();
                        String wechatQrUrl = data.path("wechatQr").asText("").trim();
                        String groupNoText = data.path("qgroup").asText("").trim();
                        String groupQrUrl = data.path("qgroupQr").asText("").trim();
                        boolean groupShown = data.path("qgroupVisible").asBoolean(false);

                        // The rows are cleared first so a reload does not stack duplicate rows.
                        // This also detaches emptyNotice if an earlier load added it.
                        contactRows.getChildren().clear();
                        if (!wechatVal.isBlank()) {
                            contactRows.getChildren().add(supportContactCopyRow("微信：", wechatVal, err));
                        }
                        if (!qqVal.isBlank()) {
                            contactRows.getChildren().add(supportContactCopyRow("QQ：", qqVal, err));
                        }
                        // The generic contact field is used only when both WeChat and QQ are
                        // blank. If either is present, it is ignored.
                        if (wechatVal.isBlank() && qqVal.isBlank() && !genericContact.isBlank()) {
                            // 只填了一个笼统的联系方式字段时照样原样显示，不加工。
                            contactRows.getChildren().add(supportContactCopyRow("", genericContact, err));
                        }
                        boolean hasLineContact = !contactRows.getChildren().isEmpty();
                        // A WeChat QR URL counts as a contact as soon as it is non-blank, whether
                        // or not the image later loads. The QQ group counts only when
                        // qgroupVisible is true and it has a number or a QR URL.
                        boolean hasAnyContact = hasLineContact
                            || !wechatQrUrl.isBlank()
                            || (groupShown && (!groupNoText.isBlank() || !groupQrUrl.isBlank()));
                        if (!hasAnyContact) {
                            // 什么联系方式都没有：只留一行占位提示。
                            emptyNotice.setText(data.path("emptyLine")
                                .asText("暂未公布客服联系方式，请稍后再试或查看帮助。"));
                            emptyNotice.setVisible(true);
                            emptyNotice.setManaged(true);
                            // The same label is reused across loads. It goes inside contactRows so
                            // it sits where the contact lines would be.
                            contactRows.getChildren().add(emptyNotice);
                        } else {
                            emptyNotice.setVisible(false);
                            emptyNotice.setManaged(false);
                        }

                        // ── 响应优先级 ──
                        String priorityText = data.path("priority").asBoolean(false)
                            ? data.path("priorityText").asText("可优先响应。").trim()
                            : "";
                        priority.setText(priorityText);
                        priority.setVisible(!priorityText.isBlank());
                        priority.setManaged(!priorityText.isBlank());
                        // 没有优先级文案时连标题也藏掉，
                        // 不然会露出一个孤零零的"响应优先级"标题。
                        boolean showPriorityKey = !priorityText.isBlank() && !priorityKey.getText().isBlank();
                        priorityKey.setVisible(showPriorityKey);
                        priorityKey.setManaged(showPriorityKey);

                        // ── 微信二维码：exclusive 时说明文字改为专属客服 ──
                        wechatQrCap.setText(data.path("exclusive").asBoolean(false)
                            ? "扫码加选品库专属客服微信" : "扫码加客服微信");
                        if (wechatQrUrl.isBlank()) {
                            wechatQrBox.setVisible(false);
                            wechatQrBox.setManaged(false);
                        } else {
                            // 异步加载，失败仅隐藏这一格，不弹错
                            wechatQrBox.setVisible(false);
                            wechatQrBox.setManaged(false);
                            CdnImages.loadInto(
                                wechatQr,
                                wechatQrUrl,
                                supportQrSize,
                                () -> {
                                    wechatQrBox.setVisible(false);
                                    wechatQrBox.setManaged(false);
                                },
                                () -> {
                                    wechatQrBox.setVisible(true);
                                    wechatQrBox.setManaged(true);
                                }
                            );
                        }

                        // ── QQ 群：群号非空时显示群号 + 复制，群二维码加载成功后显示。──
                        groupNo.setText(groupNoText.isBlank() ? "" : "QQ 群：" + groupNoText);
                        groupNo.setVisible(!groupNoText.isBlank());
                        groupNo.setManaged(!groupNoText.isBlank());
                        groupCopy.setVisible(!groupNoText.isBlank());
                        groupCopy.setManaged(!groupNoText.isBlank());
                        // The handler captures the group number from this particular load.
                        groupCopy.setOnAction(e -> copyGroupNo(groupNoText, err, e));
                        String groupNoteText = data.path("qgroupNote").asText("").trim();
                        groupNote.setText(groupNoteText);
                        groupNote.setVisible(!groupNoteText.isBlank());
                        groupNote.setManaged(!groupNoteText.isBlank());
                        // Whether the group box shows depends only on qgroupVisible. When it is
                        // true but the number, QR and note are all blank, only the heading
                        // remains.
                        if (!groupShown) {
                            groupBox.setVisible(false);
                            groupBox.setManaged(false);
                        } else {
                            groupBox.setVisible(true);
                            groupBox.setManaged(true);
                            // 群二维码只在加载成功后亮出来，失败不占位（同客服微信）。
                            groupQr.setVisible(false);
                            groupQr.setManaged(false);
                            if (!groupQrUrl.isBlank()) {
                                // No hide callback is passed because the QR was already hidden
                                // just above. A failed load leaves it hidden.
                                CdnImages.loadInto(
                                    groupQr,
                                    groupQrUrl,
                                    supportQrSize,
                                    null,
                                    () -> {
                                        groupQr.setVisible(true);
                                        groupQr.setManaged(true);
                                    }
                                );
                            }
                        }

                        // ── 排查引导 / 升级提示：内容为空就整行藏起来 ──
                        String diagText = data.path("diagnosis").asText("").trim();
                        diagnosis.setText(diagText);
                        diagnosis.setVisible(!diagText.isBlank());
                        diagnosis.setManaged(!diagText.isBlank());
                        String hookText = data.path("upgradeHook").asText("").trim();
                        upgradeHook.setText(hookText);
                        upgradeHook.setVisible(!hookText.isBlank());
                        upgradeHook.setManaged(!hookText.isBlank());

                        String helpLabel = data.path("helpLabel").asText("去帮助中心看完整说明");
                        JsonNode faqs = data.path("faqs");
                        // A non-empty faqs array replaces the built-in FAQ. An absent or empty
                        // array keeps the built-in list unless faqVisible is explicitly false.
                        if (faqs.isArray() && faqs.size() > 0) {
                            faqBox.getChildren().setAll(supportFaqNodes(faqs, helpLabel));
                        } else if (!data.path("faqVisible").asBoolean(true)) {
                            // faqVisible 为 false 时整块连标题收掉。
                            faqBox.getChildren().clear();
                            faqTitle.setVisible(false);
                            faqTitle.setManaged(false);
                            faqNote.setVisible(false);
                            faqNote.setManaged(false);
                            // Hiding and unmanaging the whole right column lets the left column
                            // take the full width.
                            right.setVisible(false);
                            right.setManaged(false);
                        }
                    }
                );
            },
            msg -> Ui.status(err, msg, true)
        );
    }

    /**
     * 违规词检测入口：先过会员闸，通过后渲染检测页。
     */
    void showForbiddenCheck() {
        openWithMemberGate("forbidden", "违规词检测", "违规词检测", this::showForbiddenCheckContent);
    }

    private void showForbiddenCheckContent() {
        Label syncInfo = Ui.pageMeta("正在准备…");
        TextArea err = Ui.err();
        TextArea paste = new TextArea();
        paste.setPromptText("把要检测的标题、描述等文案粘贴到这里");
        paste.setPrefRowCount(10);
        paste.setWrapText(true);
        Label summary = new Label();
        summary.setWrapText(true);
        VBox highlightBox = new VBox();
        highlightBox.getStyleClass().add("forbidden-highlight");
        Label resultPlaceholder = Ui.muted("点「检测」查看结果。命中的词会标红。");
        highlightBox.getChildren().setAll(resultPlaceholder);
        ScrollPane highlightScroll = new ScrollPane(highlightBox);
        highlightScroll.setFitToWidth(true);
        highlightScroll.setPrefHeight(160);
        highlightScroll.getStyleClass().add("forbidden-highlight-scroll");
        Button check = Ui.primary("检测");
        // The empty action is replaced when setOnAction is called further down.
        Button sync = Ui.link("更新词库", () -> {});

        // The text depends on the cache state. When both size and version are 0 or below, it asks
        // the user to retry. A count with no version is labelled as the local cache; for example,
        // version 0 with 1200 entries gives "本机缓存 · 1200 条 · …".
        Runnable paintDictMeta = () -> {
            long ver = forbiddenDict.version();
            int n = forbiddenDict.size();
            if (n <= 0 && ver <= 0) {
                syncInfo.setText("词库暂不可用，请点击「更新词库」重试。· 裂变提交时也会检测，命中只提示，可以继续提交到闲管家");
            } else {
                String verBit = ver > 0 ? "版本 " + ver : "本机缓存";
                syncInfo.setText(verBit + " · " + n + " 条 · 裂变提交时也会检测，命中只提示，可以继续提交到闲管家");
            }
        };

        Runnable runCheck = () -> {
            ForbiddenDictCache.CheckResult r = forbiddenDict.check(paste.getText());
            summary.setText(r.message());
            // Both classes are removed first so the label never carries ok and err at once.
            summary.getStyleClass().removeAll("ok", "err");
            summary.getStyleClass().add(r.ok() ? "ok" : "err");
            // The highlight reuses the hits from the check just run on the same text.
            highlightBox.getChildren()
                .setAll(forbiddenDict.highlight(paste.getText(), r.hits()));
        };

        check.setOnAction(
            e -> runDictCheck(runCheck, e)
        );
        sync.setOnAction(
            e -> syncAndCheckDict(sync, check, paintDictMeta, err, e)
        );

        Label count = new Label("共 0 字");
        count.getStyleClass().add("note");
        paste.textProperty()
            .addListener(
                (observable, oldText, newText) -> updateCount(count, observable, oldText, newText)
            );

        HBox checkRow = new HBox(10, count, new Region(), check);
        // The middle Region grows to push the check button to the right edge.
        HBox.setHgrow(checkRow.getChildren().get(1), Priority.ALWAYS);
        checkRow.setAlignment(Pos.CENTER_LEFT);

        VBox left = new VBox(10, settingsLabel("粘贴标题或描述"), paste, checkRow);
        left.setFillWidth(true);
        VBox.setVgrow(paste, Priority.ALWAYS);
        paste.setMinHeight(220);
        highlightScroll.setMinHeight(220);
        VBox.setVgrow(highlightScroll, Priority.ALWAYS);
        VBox right = new VBox(10, settingsLabel("检测结果（命中处标红）"), highlightScroll, summary);
        right.setFillWidth(true);
        HBox.setHgrow(left, Priority.ALWAYS);
        HBox.setHgrow(right, Priority.ALWAYS);

        HBox cols = new HBox(24, left, right);
        cols.getStyleClass().add("two-col");
        cols.setFillHeight(true);

        VBox page = Ui.pageNodes(Ui.pageHead("违规词检测", syncInfo, sync), Ui.sheet(cols, err));

        open("forbidden", Ui.scroll(page));
        // A failed sync still repaints the meta line from whatever the cache holds. The failure
        // message itself is not shown in err.
        Forms.runIo(() -> {
            forbiddenDict.syncIfNeeded();
            Platform.runLater(paintDictMeta);
        }, msg -> Platform.runLater(paintDictMeta));
    }

    /**
     * 帮助页：后台维护的帮助文章列表，打开过的文章记为已读。
     * <p>每次进入递增 helpNavGen，过期的加载结果直接丢弃。</p>
     */
    void showHelp() {
        // Each entry into the help page takes a new generation number. Any load that finishes
        // after a later entry has started sees a different value and is discarded, so an older
        // response cannot overwrite a newer table.
        final int gen = helpNavGen.incrementAndGet();
        TextArea err = Ui.err();
        TableView<HelpRow> table = Ui.table();
        // The unconstrained policy stops the table from squeezing columns. The title column width
        // is instead adjusted by the width listener below.
        table.setColumnResizePolicy(TableView.UNCONSTRAINED_RESIZE_POLICY);
        Label empty = new Label("加载中…");
        table.setPlaceholder(empty);
        TableColumn<HelpRow, String> titleCol = col(table, "标题", HelpRow::title, 360);
        titleCol.setMinWidth(200);
        TableColumn<HelpRow, Void> statusCol = Ui.tagCol("状态", HelpRow::status, HelpRow::tagClass);
        statusCol.setPrefWidth(88);
        statusCol.setMinWidth(80);
        statusCol.setMaxWidth(100);
        table.getColumns().add(statusCol);
        table.getColumns()
            .add(
                Ui.actionsCol(
                    "操作",
                    72,
                    Ui.RowAction.link(
                        "查看",
                        r -> true,
                        r -> showHelpArticle(r.id())
                    )
                )
            );
        // 表格宽度变化时随之调整标题列。
        table.widthProperty()
            .addListener(
                (observable, oldWidth, newWidth) -> adjustTitleWidth(titleCol, observable, oldWidth, newWidth)
            );
        table.setRowFactory(tv -> createHelpRow(tv));
        VBox page = Ui.pageNodes(
            Ui.pageHead("帮助", Ui.pageMeta("文章由后台维护。打开过即为已读，关掉软件仍记住。")),
            Ui.sheet(table, err)
        );
        VBox.setVgrow(table, Priority.ALWAYS);
        open("help", Ui.scroll(page));
        Forms.runIo(() -> {
            // This skips the request entirely when another entry into the page has already started
            // before this task runs.
            if (gen != helpNavGen.get()) return;
            JsonNode data = api.get("/api/v1/help");
            String readIds = local.get(LocalSettingsStore.HELP_READ_IDS);
            Platform.runLater(() -> {
                // This is checked again on the FX thread because the user may have reopened the
                // page or moved elsewhere while the request ran. Rows are applied only if this is
                // still the latest entry and the shell's active nav is "help".
                if (gen != helpNavGen.get() || shell == null || !"help".equals(shell.activeNav())) return;
                ObservableList<HelpRow> rows = FXCollections.observableArrayList();
                if (data != null && data.isArray()) {
                    data.forEach(n -> {
                        // A missing id reads as 0, so such rows all share id 0 for the read check
                        // and the article lookup.
                        long id = n.path("id").asLong();
                        rows.add(new HelpRow(id, n.path("title").asText(""), HelpReads.isRead(readIds, id)));
                    });
                }
                if (rows.isEmpty()) {
                    table.setPlaceholder(
                        listEmptyState(
                            "后台还没有帮助文章",
                            "文章上架后会出现在这里，不用等。",
                            "先联系客服",
                            this::showSupportContact
                        )
                    );
                } else {
                    // The placeholder shows only when the items are empty. Clearing the graphic
                    // and resetting the text keeps a later empty list from showing the loading or
                    // failure wording.
                    empty.setGraphic(null);
                    empty.setText("暂时没有帮助文章。");
                    table.setPlaceholder(empty);
                }
                table.setItems(rows);
            });
        }, msg -> Platform.runLater(() -> {
            // The failure path checks only the generation, not the active nav, so a late error can
            // still mark the current page's label and status.
            if (gen != helpNavGen.get()) return;
            empty.setText("加载失败，请重试。");
            Ui.status(
                err,
                msg == null || msg.isBlank() ? "无法打开帮助。" : msg,
                true
            );
        }));
    }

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
                local.put(LocalSettingsStore.HELP_READ_IDS, HelpReads.mark(local.get(LocalSettingsStore.HELP_READ_IDS), id));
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

        verify.setOnAction(e -> verifyEmail(verify, verifyCode, emailLbl, emailTag,
                emailHint, activateCard, changeCard, changeHint, confirmEmail, editEmail, feedback, e));
        sendVerify.setOnAction(e -> resendVerifyCode(sendVerify, feedback, e));
        sendEmail.setOnAction(e -> sendNewEmailCode(sendEmail, newEmail, emailPwd, feedback, e));
        confirmEmail.setOnAction(e -> changeEmail(emailTag, confirmEmail, newEmail, emailPwd,
                emailCode, emailLbl, emailHint, activateCard, changeCard, changeHint, editEmail, feedback, e));

        // —— 登录账号：显示 + 编辑 ——
        Label loginNameLbl = new Label("—");
        TextField newLogin = new TextField();
        newLogin.setPromptText("3–32 位字母、数字或下划线");
        TextField confirmLogin = new TextField();
        confirmLogin.setPromptText("确认新账号");
        Forms.PasswordRow loginPwd = new Forms.PasswordRow("当前密码");
        Button saveLogin = Ui.primary("保存账号");
        // One-element holder, so the save handler can reach the login form, which is only built
        // further down.
        VBox[] loginFormRef = {null};
        saveLogin.setOnAction(e -> changeUsername(newLogin, confirmLogin, feedback, loginPwd,
                loginNameLbl, loginFormRef, e));

        // —— 登录密码 ——
        Forms.PasswordRow currentPwd = new Forms.PasswordRow("当前密码");
        Forms.PasswordRow newPwd = new Forms.PasswordRow("至少 8 位，含字母和数字");
        Forms.PasswordRow confirmPwd = new Forms.PasswordRow("确认新密码");
        Button savePwd = Ui.primary("保存密码");
        // Same holder pattern as the login form, for the password form.
        VBox[] pwdFormRef = {null};
        savePwd.setOnAction(e -> changePassword(newPwd, confirmPwd, feedback, currentPwd, pwdFormRef, e));

        // —— 注销账号 ——
        Forms.PasswordRow closePwd = new Forms.PasswordRow("当前密码");
        Button closeAccount = Ui.danger("申请注销");
        closeAccount.setOnAction(e -> confirmCloseAccount(closePwd, feedback, e));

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
                Ui.formRow("再输一次新账号", confirmLogin),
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
                Ui.formRow("新密码", newPwd.node()),
                Ui.formRow("再输一次新密码", confirmPwd.node()),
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

        editLogin.setOnAction(e -> toggleLoginForm(loginForm, closeForms, e));
        cancelLogin.setOnAction(e -> clearLoginForm(newLogin, confirmLogin, loginPwd, loginForm, e));
        editPwd.setOnAction(e -> togglePasswordForm(pwdForm, closeForms, e));
        cancelPwd.setOnAction(e -> clearPasswordForm(currentPwd, newPwd, confirmPwd, pwdForm, e));

        // Opening the email forms first collapses the login and password forms, so at most one
        // form is expanded at a time.
        Runnable openEmailSection = () -> {
            // Order matters: closeForms also collapses emailForms, so reopening must come after
            // it. Reversed, the email forms would end up hidden.
            closeForms.run();
            setShown(emailForms, true);
        };
        editEmail.setOnAction(e -> toggleEmailForm(emailForms, closeForms, e));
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
        // The Runnable sits in a one-element array so the lambda can hand itself to pickAvatarClicked,
        // which can then repaint the faces after a pick.
        paintFaces[0] = () -> {
            faces.getChildren().clear();
            // Six fixed faces with ids 0–5. The one matching avatarId[0] gets "avatar-pick-on".
            // This runs only after /me loads, so the pane stays empty until then.
            for (int i = 0; i < Avatars.COUNT; i++) {
                int id = i;
                ImageView face = Avatars.view(id, 48);
                StackPane cell = new StackPane(face);
                cell.getStyleClass().add("avatar-pick");
                if (id == avatarId[0]) cell.getStyleClass().add("avatar-pick-on");
                cell.setOnMouseClicked(e -> pickAvatarClicked(avatarId, id, paintFaces, e));
                faces.getChildren().add(cell);
            }
        };

        Button saveProfile = Ui.secondary("保存资料");
        saveProfile.setOnAction(e -> saveProfileClicked(nickField, avatarId, accountErr, e));

        Label renewHint = Ui.muted("加载中…");
        renewHint.setWrapText(true);
        renewHint.setMaxWidth(Double.MAX_VALUE);
        Button viewPlans = Ui.secondary("开通 / 续费");
        viewPlans.setOnAction(e -> showPlansClicked(e));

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
        TextField appKey = new TextField(local.get(LocalSettingsStore.APP_KEY));
        appKey.setPromptText("AppKey");
        Forms.PasswordRow appSecret = new Forms.PasswordRow("AppSecret");
        String savedSecret = local.get(LocalSettingsStore.APP_SECRET);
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
        saveGoofish.setOnAction(e -> saveDefaultsClicked(appKey, appSecret, interval, fissionN, fissionStrategy,
            fissionStrength, goofishStatus, e));
        Button testConn = Ui.secondary("测连接");
        testConn.setOnAction(e -> testConnectionClicked(appKey, appSecret, interval, goofishStatus, testConn, e));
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
        checkUpdate.setOnAction(e -> checkUpdateClicked(feedback, e));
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
            ScrollPane sc = accountScroll[0];
            if (sc != null) scrollToNode(sc, accountPane, t);
        };
        goActivateEmail.setOnAction(e -> openEmailAndScroll(openEmail, scrollToEmail, e));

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

    /** 帮助页可折叠 FAQ 条目 */
    private VBox faqItem(String q, List<String> answers, String more) {
        VBox body = new VBox(4);
        body.setPadding(new Insets(0, 14, 12, 14));
        for (String a : answers) {
            Label l = new Label(a);
            l.setWrapText(true);
            l.getStyleClass().add("faq-line");
            body.getChildren().add(l);
        }
        Button moreBtn = Ui.secondary(more);
        moreBtn.setOnAction(e -> faqHelpClicked(e));
        body.getChildren().add(moreBtn);
        // The body is both hidden and unmanaged, so a collapsed item takes no space in the layout.
        body.setVisible(false);
        body.setManaged(false);

        Button head = new Button(q);
        head.getStyleClass().add("faq-q");
        head.setMaxWidth(Double.MAX_VALUE);
        head.setAlignment(Pos.CENTER_LEFT);
        VBox item = new VBox(head, body);
        item.getStyleClass().add("faq-item");
        head.setOnAction(e -> toggleFaqItem(body, item, e));
        return item;
    }

    /** 数字步进器（只允许正整数，最小 1）。onChange 在每次调整后触发。 */
    private static HBox stepper(TextField field, Runnable onChange) { return stepper(field, onChange, 0); }
    /** 数字步进器，maxVal>0 时上界封顶。 */
    private static HBox stepper(TextField field, Runnable onChange, int maxVal) {
        Button minus = Ui.ghost("−"), plus = Ui.ghost("＋");
        minus.setMinWidth(28); plus.setMinWidth(28);
        field.setPrefWidth(56); field.setAlignment(Pos.CENTER);
        IntConsumer apply = delta -> {
            int v;
            try {
                // An empty or non-numeric field counts as 1, so pressing plus on a blank field
                // gives 2 and pressing minus gives 1.
                v = Integer.parseInt(field.getText() == null ? "" : field.getText().trim());
            } catch (NumberFormatException ex) {
                v = 1;
            }
            // The floor of 1 keeps minus at 1 from reaching 0 (max(1, 1 - 1) = 1).
            v = Math.max(1, v + delta);
            // A maxVal of 0 or below means no upper cap. With maxVal 5, plus on 5 stays 5.
            if (maxVal > 0) v = Math.min(maxVal, v);
            field.setText(String.valueOf(v));
            // onChange runs after every press, even when the clamps leave the value unchanged.
            if (onChange != null) onChange.run();
        };
        minus.setOnAction(e -> stepperDecrement(apply, e));
        plus.setOnAction(e -> stepperIncrement(apply, e));
        HBox row = new HBox(6, minus, field, plus);
        row.setAlignment(Pos.CENTER_LEFT);
        return row;
    }

    /**
     * 选项卡，统一用卡片样式。
     * @param horizontal true = 横向均分一行，宿主窄时自动改为竖向堆叠；
     *                   false = 竖向堆叠、整行撑满。
     */
    private static Pane optionCards(String[][] opts, String selected, Consumer<String> onPick, boolean horizontal) {
        // 先把所有卡片建好；一个 Node 只能挂一个父节点，横/竖切换时要在容器间搬进搬出
        final List<VBox> cards = new ArrayList<>();
        // Each entry must hold at least three strings: value, title and description.
        for (String[] o : opts) {
            String value = o[0];
            Label t = new Label(o[1]); t.getStyleClass().add("wopt-t");
            t.setWrapText(false); t.setMinWidth(0);
            Label d = new Label(o[2]); d.getStyleClass().add("wopt-d");
            d.setWrapText(false); d.setMinWidth(0);
            VBox card = new VBox(2, t, d);
            card.getStyleClass().add("wopt");
            card.setMaxWidth(Double.MAX_VALUE);
            card.setMinWidth(0);          // 窄面板：允许横向收缩
            // 最小高度取首选高度，不继承 .wopt 的 CSS min-height
            card.setMinHeight(Region.USE_PREF_SIZE);
            // 首选高度按内容计算，最大高度同样以首选高度为准
            card.setPrefHeight(Region.USE_COMPUTED_SIZE);
            card.setMaxHeight(Region.USE_PREF_SIZE);
            card.setFillWidth(true);
            // The "on" class marks the card that matches the current selection when the cards are
            // built.
            if (optionValueSelected(value, selected)) card.getStyleClass().add("on");
            card.setOnMouseClicked(e -> optionCardClicked(cards, card, onPick, value, e));
            cards.add(card);
        }

        // The vertical variant has no width listener, but it is still registered as a host so
        // snapWoptHostsUnder clamps it.
        if (!horizontal) {
            VBox col = new VBox(8); col.setFillWidth(true);
            col.getChildren().addAll(cards);
            col.getProperties().put("wopt-host", Boolean.TRUE);
            return col;
        }
        // 横排：宿主够宽时卡片排成一行，窄于 720 时改为竖向堆叠；靠监听宽度切换容器。
        // 每次布局后都 snap 一次 host，让高度跟最新内容走。
        // 两套容器常驻，切换时只 clear 再重新放入卡片。
        HBox row = new HBox(8); row.setAlignment(Pos.TOP_LEFT);
        row.setFillHeight(false);        // 卡片用自然高度，不拉伸
        row.setMaxHeight(Region.USE_PREF_SIZE);
        for (VBox c : cards) { HBox.setHgrow(c, Priority.ALWAYS); row.getChildren().add(c); }
        VBox col = new VBox(8); col.setFillWidth(true);
        col.setMaxHeight(Region.USE_PREF_SIZE);  // 同样以首选高度为上限
        VBox host = new VBox(row);       // 宿主只放当前布局所用的容器
        host.setMinWidth(0);
        host.setFillWidth(true);
        host.setMaxHeight(Region.USE_PREF_SIZE);
        host.getProperties().put("wopt-host", Boolean.TRUE);  // 登记：snapWoptHostsUnder 据此找到宿主补量
        // This is a one-element array so the lambda can update the current mode. It starts as
        // false because the host first holds the row.
        final boolean[] stackedNow = {false};
        Runnable layoutOpts = () -> {
            double w = host.getWidth();
            if (w <= 0) return;                  // 挂载前宽度为 0，等真实宽度
            boolean wantStack = w < 720;         // 窄于 720 时竖向堆叠
            // When the layout mode is unchanged, only the heights are re-clamped. The cards are
            // not moved.
            if (wantStack == stackedNow[0]) { snapWoptHost(host); return; }
            stackedNow[0] = wantStack;
            // Both containers are cleared before the cards are moved, so each card has only one
            // parent at a time.
            row.getChildren().clear(); col.getChildren().clear();
            if (wantStack) { col.getChildren().addAll(cards); host.getChildren().setAll(col); }
            else { for (VBox c : cards) { HBox.setHgrow(c, Priority.ALWAYS); row.getChildren().add(c); } host.getChildren().setAll(row); }
            snapWoptHost(host);
        };
        host.widthProperty().addListener((o, a, b) -> onOptionsWidthChanged(layoutOpts, o, a, b));
        // 重新显示时宽度可能没变、不触发 widthProperty，所以也监听可见性
        host.visibleProperty().addListener((o, a, vis) -> onOptionsShown(layoutOpts, host, o, a, vis));
        return host;
    }

    /** 手动 clamp 宿主及其子、孙 Region 的高度，并重新请求布局。 */
    private static void snapWoptHost(Pane host) {
        if (host == null) return;
        host.applyCss();
        // The clamp reaches only the host's children and grandchildren. Regions nested deeper keep
        // their own min and max heights.
        for (Node n : host.getChildren()) {
            if (n instanceof Region r) {
                r.applyCss();
                // 高度以首选高度为上下限，不让 CSS min-height 把整条 host 撑高
                r.setMinHeight(Region.USE_PREF_SIZE);
                r.setMaxHeight(Region.USE_PREF_SIZE);
            }
            if (n instanceof Pane p) {
                for (Node c2 : p.getChildren()) {
                    if (c2 instanceof Region r2) {
                        r2.applyCss();
                        // 直接子列表里的 Region 同样 clamp 到首选高度
                        r2.setMinHeight(Region.USE_PREF_SIZE);
                        r2.setMaxHeight(Region.USE_PREF_SIZE);
                    }
                }
            }
        }
        host.setMinHeight(Region.USE_PREF_SIZE);
        host.setMaxHeight(Region.USE_PREF_SIZE);
        host.requestLayout();
        // The parent is asked to lay out again too, so the space around the host follows its new
        // height.
        Parent p = host.getParent();
        if (p != null) p.requestLayout();
    }

    /**
     * 递归扫描 root 下所有登记了 wopt-host 属性的宿主，逐个补量，
     * 这样选项卡片作为孙辈节点时也能被处理。
     */
    private static void snapWoptHostsUnder(Parent root) {
        if (root == null) return;
        // The root itself is never checked, only its descendants. A registered host is also
        // searched further down.
        for (Node n : root.getChildrenUnmodifiable()) {
            if (n instanceof Pane p && Boolean.TRUE.equals(p.getProperties().get("wopt-host"))) {
                snapWoptHost(p);
            }
            if (n instanceof Parent pp) snapWoptHostsUnder(pp);
        }
    }

    private static boolean optionValueSelected(String optionValue, String selected) {
        // A null on either side never counts as selected.
        if (optionValue == null || selected == null) return false;
        if (optionValue.equals(selected)) return true;
        // 去重档位：中文标签与 WEAK/MID/STRONG 按归一化后的档位比较
        if (looksLikeDedupLabel(optionValue) && looksLikeDedupLabel(selected)) {
            return FissionDefaults.normalizeStrength(optionValue).equals(FissionDefaults.normalizeStrength(selected));
        }
        return false;
    }

    private static boolean looksLikeDedupLabel(String s) {
        // s must not be null. optionValueSelected filters nulls before calling this.
        String t = s.trim();
        return t.contains("轻") || t.contains("适中") || t.contains("重")
                || t.contains("弱") || t.contains("强")
                || "WEAK".equalsIgnoreCase(t) || "MID".equalsIgnoreCase(t) || "STRONG".equalsIgnoreCase(t);
    }

    /** 流程里一步的「编号 + 名字」小组件：now=当前正经过。 */
    private static HBox workStep(String num, String name, boolean now) {
        Label n = new Label(num); n.getStyleClass().add("wnum");
        Label t = new Label(name); t.getStyleClass().add("wstep");
        HBox row = new HBox(6, n, t); row.setAlignment(Pos.CENTER_LEFT);
        // A new step is never marked done. Only now can be set at creation.
        markWorkStep(row, false, now);
        return row;
    }

    /** 「键 + 值」一行：键定宽、值自适应换行。 */
    private static HBox confirmLine(String key, Label value) {
        Label k = new Label(key); k.getStyleClass().add("note");
        // A fixed minimum width keeps the keys of stacked lines aligned.
        k.setMinWidth(88);
        value.setWrapText(true);
        HBox row = new HBox(8, k, value);
        row.setAlignment(Pos.CENTER_LEFT);
        HBox.setHgrow(value, Priority.ALWAYS);
        return row;
    }

    /** done=已过、now=当前正经过、否则未开始；now 优先于 done。 */
    private static void markWorkStep(HBox step, boolean done, boolean now) {
        // A step is expected to hold the number label first and the name label second. Rows with
        // fewer children are left untouched.
        if (step.getChildren().size() < 2) return;
        Node num = step.getChildren().get(0), txt = step.getChildren().get(1);
        // Old state classes are removed first, so repeated calls do not pile up classes.
        num.getStyleClass().removeAll("wnum-now", "wnum-done");
        txt.getStyleClass().removeAll("wstep-now", "wstep-done");
        if (now) {
            num.getStyleClass().add("wnum-now");
            txt.getStyleClass().add("wstep-now");
        } else if (done) {
            num.getStyleClass().add("wnum-done");
            txt.getStyleClass().add("wstep-done");
        }
    }

    /** 淡线段：横向撑满剩余宽度（ALWAYS），连接相邻步骤。 */
    private static Region workLine() {
        Region s = new Region();
        s.getStyleClass().add("wline");
        HBox.setHgrow(s, Priority.ALWAYS);
        return s;
    }

    private static Label sectionTitle(String t) {
        Label l = new Label(t);
        l.getStyleClass().add("h2");
        return l;
    }

    private static Label workLabel(String t) {
        Label l = new Label(t);
        l.getStyleClass().add("klabel");
        return l;
    }

    private static Label settingsLabel(String t) {
        Label l = new Label(t);
        l.getStyleClass().add("settings-k");
        return l;
    }
    private static Button settingsSide(String text) {
        Button b = new Button(text);
        b.getStyleClass().add("settings-side");
        b.setMaxWidth(Double.MAX_VALUE);
        b.setAlignment(Pos.CENTER_LEFT);
        return b;
    }

	// --- data models ---
	
	// ===================== 我的店铺 =====================

	void showOwnShop() {
		String currentShop = local.get(LocalSettingsStore.SELLER_SHOP);
		// The cache is reused only for the same seller_shop. Switching shop rebuilds the page.
		if (shopPageCache != null && currentShop.equals(shopPageCacheShop)) {
			open("shop", shopPageCache);
			// Data may have changed while the page was away, so repaint on return.
			if (shopPageRepaint != null) shopPageRepaint.run();
			return;
		}
		TextArea err = Ui.err();
		HBox statusMeta = new HBox(6);
		statusMeta.setAlignment(Pos.CENTER_LEFT);
		statusMeta.getStyleClass().add("page-meta");
		Label statusLine = Ui.muted("");
		statusMeta.getChildren().add(statusLine);
		ComboBox<String> status = new ComboBox<>();
		status.getItems().addAll("状态：全部", "在售", "已下架");
		status.getSelectionModel().selectFirst();
		status.setPrefWidth(128);
		TextField q = new TextField();
		q.setPromptText("搜索标题或商品ID");
		q.setPrefWidth(220);
		q.setMinWidth(140);
		HBox.setHgrow(q, Priority.ALWAYS);
		ComboBox<String> pageSizeBox = new ComboBox<>();
		pageSizeBox.getItems().addAll("每页 50", "每页 100");
		int saved = shopPageSize();
		if (saved != 50 && saved != 100) saved = 50;
		String savedSize = "每页 " + saved;
		// Falls back to 50 when the saved size is not one of the options.
		pageSizeBox.getSelectionModel().select(pageSizeBox.getItems().contains(savedSize) ? savedSize : "每页 50");
		pageSizeBox.setPrefWidth(96);
		TableView<ProductRow> table = Ui.table();
		// 列多时允许横向滑动。
		table.getStyleClass().add("shop-table");
		table.setColumnResizePolicy(TableView.UNCONSTRAINED_RESIZE_POLICY);
		VBox.setVgrow(table, Priority.ALWAYS);
		// 行选勾选：跨页保留；按商品 ID 勾选，同步刷新后仍生效。
		AtomicInteger seqStart = new AtomicInteger(0);
		// Created even without proFeatures so fitShopTitle and syncBoostColumn can refer to it
		// later.
		var pickCol = Ui.checkCol(r -> true, ProductRow::chosen);
		// 勾选列仅在 proFeatures 下显示。
		if (proFeatures) table.getColumns().add(pickCol);
		table.getColumns().add(Ui.indexCol(seqStart::get));
		table.getColumns().add(Ui.thumbCol(ProductRow::coverUrl, 40, ProductRow::id, (id, url) -> noteShopCoverFailed(id.longValue(), url)));
		var titleCol = Ui.ellipsisCol("标题", ProductRow::title, 300);
		// 标题列有下限，避免被挤断；其余列过宽时由表格横向滚动。
		titleCol.setMinWidth(160);
		table.getColumns().add(titleCol);
		// 「来源」列：按商品 ID 异步填充。
		Map<Long,JsonNode> childOrigins = new HashMap<>();
		// Single-element array so the lambdas can bump the counter. It is incremented whenever
		// rows and childOrigins are cleared.
		int[] originGen = {0};
		TableColumn<ProductRow,ProductRow> originCol = new TableColumn<>("来源");
		originCol.setPrefWidth(148);
		originCol.setMinWidth(96);
		originCol.setCellValueFactory(cd -> new SimpleObjectProperty<>(cd.getValue()));
		originCol.setCellFactory(c -> childOriginCellFactory(childOrigins, c));
		table.getColumns().add(originCol);
		var idCol = Ui.ellipsisCol("管家商品ID", (ProductRow r) -> String.valueOf(r.id()), 150, Pos.CENTER_RIGHT);
		// 管家商品ID须整串可见。
		idCol.setMinWidth(120);
		table.getColumns().add(idCol);
		col(table, "价格", ProductRow::price, 90);
		var stockCol = col(table, "库存", ProductRow::stock, 72);
		var shopStatusCol = Ui.tagCol("状态", ProductRow::kind, ProductRow::kindTagClass);
		shopStatusCol.setPrefWidth(88);
		table.getColumns().add(shopStatusCol);
		var updatedCol = col(table, "更新时间", ProductRow::updated, 130);
		table.getColumns().add(Ui.actionsCol("操作", 196, new Ui.RowAction[]{
			Ui.RowAction.<ProductRow>link("详情", r -> true,
				r -> showShopDetail(r.id())),
			Ui.RowAction.<ProductRow>ghost("裂变", r -> true,
				r -> showFissionWorkbench("shop", String.valueOf(r.id()))),
			Ui.RowAction.<ProductRow>ghost("导入", r -> canImportCatalog()
				&& !shopCatalogImported.contains(r.id()) && !shopCatalogImporting.contains(r.id()),
				r -> importShopProductFromList(r.id(), table)),
			Ui.RowAction.<ProductRow>ghost("导入中…", r -> canImportCatalog() && shopCatalogImporting.contains(r.id()),
				r -> {}),
			Ui.RowAction.<ProductRow>ghost("已导入", r -> canImportCatalog() && shopCatalogImported.contains(r.id())
				&& !shopCatalogImporting.contains(r.id()), r -> {})
		}));
		Ui.hideWhenNarrow(originCol, 2, table);
		Ui.hideWhenNarrow(idCol, 2, table);
		Ui.hideWhenNarrow(stockCol, 3, table);
		Ui.hideWhenNarrow(updatedCol, 3, table);
		Runnable fitShopTitle = () -> {
			// The literal widths match the preferred widths set above: 148 origin, 150 id, 90
			// price, 72 stock, 88 status, 196 actions, 36 pick. Only visible columns count. With
			// all shown, the reserve is 928, so a 1200-wide table gives the title 272, and never
			// less than 160.
			double reserved = 120
				+ (table.getColumns().contains(originCol) ? 148 : 0)
				+ (table.getColumns().contains(idCol) ? 150 : 0)
				+ 90
				+ (table.getColumns().contains(stockCol) ? 72 : 0)
				+ 88
				+ (table.getColumns().contains(updatedCol) ? 130 : 0)
				+ 196 + 28
				+ (table.getColumns().contains(pickCol) ? 36 : 0);
			titleCol.setPrefWidth(Math.max(160, table.getWidth() - reserved));
		};
		table.widthProperty().addListener((obs, oldW, newW) -> fitShopTitle.run());
		// Re-fit whenever columns are hidden or shown, e.g. by hideWhenNarrow or syncBoostColumn,
		// not only when the table is resized.
		table.getColumns().addListener((javafx.collections.ListChangeListener<TableColumn<ProductRow,?>>) c -> fitShopTitle.run());
		Set<Long> selectedIds = new LinkedHashSet<>();
		Button batchFission = Ui.primary("裂变所选");
		Button clearPick = Ui.secondary("取消选择");
		Label pickHint = Ui.muted("");
		keepButtonText(clearPick);
		batchFission.setVisible(proFeatures); batchFission.setManaged(proFeatures);
		clearPick.setVisible(proFeatures); clearPick.setManaged(proFeatures);
		pickHint.setVisible(proFeatures); pickHint.setManaged(proFeatures);
		Runnable refreshPickUi = () -> {
			int n = selectedIds.size();
			clearPick.setDisable(n == 0);
			batchFission.setText("裂变所选");
			// 底部批量操作栏。
			if (shell == null) return;
			// The clear callback unchecks every row on this page. Each uncheck also fires its row
			// listener.
			if (proFeatures) shell.setBatch(n, table.getItems()==null?0:table.getItems().size(), () -> {
				// Picks on other pages live only in selectedIds, so clearing the set covers them
				// too.
				selectedIds.clear();
				for (ProductRow r : table.getItems()) r.chosen().set(false);
			}, batchFission);
			else shell.clearBatch();
		};
		refreshPickUi.run();
		Runnable clearShopPick = () -> {
			selectedIds.clear();
			for (ProductRow r : table.getItems()) r.chosen().set(false);
			refreshPickUi.run();
		};
		// 选中只改底色。
		table.setRowFactory(tv -> {
			TableRow<ProductRow> row = new TableRow<>();
			// The highlight follows the chosen flag, not table selection. Selection changes only
			// trigger a restyle.
			javafx.beans.value.ChangeListener<Boolean> refresh = (o, old, nw) -> {
				row.getStyleClass().remove("row-selected");
				if (!row.isEmpty() && row.getItem() != null && row.getItem().chosen().get())
					row.getStyleClass().add("row-selected");
			};
			// The arguments are ignored, so nulls are passed when the row's item changes. The
			// shown item's chosen flag also triggers a restyle.
			row.itemProperty().addListener((o, old, nw) -> {
				if (old != null) old.chosen().removeListener(refresh);
				if (nw != null) nw.chosen().addListener(refresh);
				refresh.changed(null, null, null);
			});
			row.selectedProperty().addListener(refresh);
			row.setOnMouseClicked(ev -> onShopRowClicked(row, ev));
			row.getStyleClass().add("clean-row");
			return row;
		});
		ObservableList<ProductRow> rows = FXCollections.observableArrayList();
		table.setItems(rows);
		AtomicInteger displayPage = new AtomicInteger(0);
		Button prev = Ui.secondary("上一页");
		Button next = Ui.secondary("下一页");
		Button sync = Ui.secondary("同步");
		keepButtonText(prev); keepButtonText(next); keepButtonText(sync);
		TextField pager = Ui.copyLine("");
		Label syncHint = Ui.muted(Labels.shopSyncHint(!shopShelf.hasPublished()));
		syncHint.setWrapText(true);
		// 限制提示宽度，留出按钮显示空间。
		syncHint.setMaxWidth(320);
		Forms.WorkProgress progress = new Forms.WorkProgress();
		// The shared badge always points at the most recently built page's progress.
		shopSyncProgress = progress;
		IntSupplier pageSize = () -> {
			try {
				// Non-digits are stripped, so "每页 100" gives 100. Any failure, including a null
				// value, falls back to 20.
				return Integer.parseInt(pageSizeBox.getValue().replaceAll("\\D", ""));
			} catch (Exception ex) {
				return 20;
			}
		};
		AtomicBoolean showUnassigned = new AtomicBoolean(false);
		// Single-element holder so the unassigned toggle inside paint can call paint itself, which
		// is assigned only after the lambda is built.
		Runnable[] paintRef = {() -> {}};
		Supplier<List<ShopProductShelf.Item>> filtered = () -> {
			if (showUnassigned.get())
				return shopShelf.filterUnassigned(comboWord(status.getValue()), "全部", q.getText());
			return shopShelf.filter(local.get(LocalSettingsStore.SELLER_SHOP),
					comboWord(status.getValue()), "全部", q.getText());
		};
		Runnable paint = () -> {
			boolean syncing = shopShelf.syncing();
			boolean shopsShown = shell != null && shell.shopCount() > 0;
			boolean first = !shopShelf.hasPublished();
			// 已有上次内容：即使刷新中也保留；首次才锁表为空占位。
			boolean hasData = ShopListGate.showProducts(shopShelf.hasPublished(), shopsShown, whitelistBlocked);
			// The table is hidden only during a first sync with nothing published yet.
			boolean showTable = hasData || !syncing;
			syncHint.setText(Labels.shopSyncHint(first));
			table.setVisible(showTable); table.setManaged(showTable);
			pager.setVisible(showTable); pager.setManaged(showTable);
			// Paging starts disabled so the early returns below leave both buttons off.
			prev.setDisable(true); next.setDisable(true);
			// 同步中按钮显示「停止」，否则显示「同步」。
			sync.setDisable(false); sync.setText(syncing ? "停止" : "同步");
			if (syncing) {
				// 每轮都按当前代次放行进度徽标，只在未显示时启动。
				if (shopSyncProgress != null) {
					// Gate with the current generation on every paint, and start only when hidden,
					// so repaints don't restart the badge.
					int g = shopSyncGen.get();
					shopSyncProgress.gate(g);
					if (!shopSyncProgress.node().isVisible())
						shopSyncProgress.start(g, Labels.shopSyncWorking(first, hasData));
				}
				// A first sync has no rows to keep. The table is emptied and painting stops before
				// filtering or paging.
				if (!hasData) {
					rows.clear(); originGen[0]++; childOrigins.clear();
					paintShopStatusMeta(statusMeta, statusLine, Labels.shopSyncWorking(first, false), 0, false, null);
					return;
				}
				// 已有上次内容：保留筛选/表格，先显示刷新中。
				paintShopStatusMeta(statusMeta, statusLine, Labels.shopSyncWorking(false, true), 0, false, null);
			} else if (shopSyncProgress != null) shopSyncProgress.hide();
			List<ShopProductShelf.Item> items = hasData ? filtered.get() : List.of();
			// proFeatures 关闭时清空勾选；否则只保留仍在筛选结果里的勾选。
			if (!proFeatures) selectedIds.clear();
			else {
				Set<Long> alive = new LinkedHashSet<>();
				for (ShopProductShelf.Item it : items) alive.add(it.id());
				// Drops picks for ids no longer in the filtered result, so batch fission only sees
				// visible products.
				selectedIds.removeIf(id -> !alive.contains(id));
			}
			// 分页：本地切片翻页，换页不重拉；clamp 防筛选/同步后页号越界。
			int size = pageSize.getAsInt();
			int total = items.size();
			// maxPage is zero-based and an empty list still yields page 0: total 0 gives (1-1)/50
			// = 0, and total 101 at size 50 gives (101-1)/50 = 2, which is three pages.
			int maxPage = Math.max(0, (Math.max(total, 1) - 1) / size);
			if (displayPage.get() > maxPage) displayPage.set(maxPage);
			int from = displayPage.get() * size, to = Math.min(from + size, total);
			seqStart.set(from);
			// 勾选列按 proFeatures 显隐；每次重绘都同步一遍。
			syncBoostColumn(table, pickCol, proFeatures);
			batchFission.setVisible(proFeatures); batchFission.setManaged(proFeatures);
			clearPick.setVisible(proFeatures); clearPick.setManaged(proFeatures);
			pickHint.setVisible(proFeatures); pickHint.setManaged(proFeatures);
			List<ProductRow> pageRows = new ArrayList<>();
			for (int i = from; i < to; i++) {
				ShopProductShelf.Item item = items.get(i);
				long id = item.id();
				// Each paint rebuilds the checkbox state from selectedIds, so picks survive page
				// changes and re-syncs. The listener writes every toggle back into that set.
				var chosen = new SimpleBooleanProperty(selectedIds.contains(id));
				chosen.addListener((obs, was, on) -> {
					if (on) selectedIds.add(id);
					else selectedIds.remove(id);
					refreshPickUi.run();
				});
				pageRows.add(toProductRow(item, chosen));
				// 缺失或失效封面尝试补回。
				if (!ShopProductShelf.usableCover(item.cover())) recoverShopCover(item.id(), shopShelf.failedCoverUrl(item.id()));
			}
			rows.setAll(pageRows);
			scheduleShopOrigins(originGen, childOrigins, pageRows, table);
			refreshPickUi.run();
			int pageNo = displayPage.get() + 1;
			// Shown page count is never below 1: total 101 at size 50 gives ceil(2.02) = 3, and
			// total 0 gives 1.
			int pages = Math.max(1, (int) Math.ceil((double) total / size));
			prev.setDisable(displayPage.get() <= 0);
			// Next stays enabled only while rows remain past this page: from 100, size 50, total
			// 101 gives 150 >= 101, so it is disabled.
			next.setDisable(total <= from + size);
			int unknown = hasData ? shopShelf.countUnassigned() : 0;
			boolean viewingUnknown = showUnassigned.get() && unknown > 0;
			// Leave the unassigned view once no unassigned products remain, so it cannot get stuck
			// on an empty list.
			if (!viewingUnknown && showUnassigned.get()) showUnassigned.set(false);
			if (syncing) {
				pager.setText("共 " + total + " 件    第 " + pageNo + " / " + pages + " 页");
				table.setPlaceholder(new Label(viewingUnknown ? "没有未识别店铺的商品。" : "当前店铺没有符合条件的商品。"));
				return;
			}
			if (!hasData) {
				paintShopStatusMeta(statusMeta, statusLine, "请先同步。", 0, false, null);
				pager.setText("共 0 件");
				table.setPlaceholder(shopEmptyState(sync));
			} else {
				paintShopStatusMeta(statusMeta, statusLine, shopStatusLine(local.get(LocalSettingsStore.SELLER_SHOP), viewingUnknown, unknown),
					unknown, viewingUnknown, () -> {
						showUnassigned.set(!showUnassigned.get());
						clearShopPick.run();
						err.setText("");
						displayPage.set(0);
						paintRef[0].run();
					});
				pager.setText("共 " + total + " 件    第 " + pageNo + " / " + pages + " 页");
				table.setPlaceholder(new Label(viewingUnknown ? "没有未识别店铺的商品。" : "当前店铺没有符合条件的商品。"));
			}
		};
		paintRef[0] = paint;
		shopPageRepaint = paint;
		IntConsumer goToPage = p -> {
			displayPage.set(Math.max(0, p));
			paint.run();
		};
		Runnable applyLocalFilter = () -> {
			clearShopPick.run();
			err.setText("");
			displayPage.set(0);
			paint.run();
		};
		q.setOnAction(e -> applyLocalFilter.run());
		// Every keystroke refilters locally, resets to page 0 and clears picks.
		q.textProperty().addListener((obs, oldText, newText) -> applyLocalFilter.run());
		prev.setOnAction(e -> goToPage.accept(displayPage.get() - 1));
		next.setOnAction(e -> goToPage.accept(displayPage.get() + 1));
		// 进行中点击=停止。
		sync.setOnAction(e -> {
			// The same button stops a running sync.
			if (shopShelf.syncing()) stopShopSync();
			else startShopSync();
		});
		pageSizeBox.setOnAction(e -> {
			int size = pageSize.getAsInt();
			// The chosen size is saved and paging restarts from page 0.
			saveShopPageSize(size);
			displayPage.set(0);
			paint.run();
		});
		// 状态也本地筛、不重拉；换项仅重绘。
		status.setOnAction(e -> applyLocalFilter.run());
		clearPick.setOnAction(e -> {
			clearShopPick.run();
			err.setText("");
		});
		batchFission.setOnAction(e -> {
			// Nothing opens with no picks.
			if (selectedIds.isEmpty()) return;
			err.setText("");
			List<String> ids = new ArrayList<>();
			for (Long id : selectedIds) ids.add(String.valueOf(id));
			showFissionWorkbench("shop", ids);
		});
		Label syncNote = Ui.muted("与闲管家核对，只同步最近 6 个月有改动的商品；同步不消耗流量");
		syncNote.setWrapText(true);
		HBox filters = Ui.toolbar(status, Ui.searchField(q), syncNote);
		Region spacer = new Region();
		HBox.setHgrow(spacer, Priority.ALWAYS);
		// 表底状态条：总数与翻页。
		HBox pageRow = Ui.toolbar(pager, pageSizeBox, prev, next, spacer, syncHint);
		pageRow.getStyleClass().add("pager");
		HBox cardHead = Ui.pageHead("我的店铺", statusMeta, sync);
		VBox pageBox = Ui.pageNodes(cardHead, Ui.sheet(filters, progress.node(), table, pageRow, err));
		// 缓存本页节点，回到本页时直接复用。
		shopPageCache = pageBox;
		shopPageCacheShop = currentShop;
		open("shop", pageBox);
		paint.run();
	}

	private static Node shopEmptyState(Button sync) {
		return listEmptyState("这个店铺还没有商品", "请先同步。同步只拉最近 6 个月有改动的商品，不消耗流量。",
			"同步一次", sync::fire);
	}

	/** 列表页通用空态：图标 + 标题 + 说明 + 可选按钮。 */
	private static Node listEmptyState(String title, String desc, String ctaText, Runnable onCta) {
		Label icon = new Label();
		icon.setGraphic(Icons.glyph("img", 28));
		icon.getStyleClass().add("empty-icon");
		Label t = new Label(title);
		t.getStyleClass().add("empty-title");
		Label d = new Label(desc);
		d.getStyleClass().add("empty-desc");
		d.setWrapText(true);
		d.setMaxWidth(360);
		VBox box = new VBox(12, icon, t, d);
		box.setAlignment(Pos.CENTER);
		box.getStyleClass().add("empty-state");
		box.setPadding(new Insets(48, 24, 48, 24));
		// The button is added only with non-blank text and a callback.
		if (ctaText != null && !ctaText.isBlank() && onCta != null) {
			Button cta = Ui.secondary(ctaText);
			keepButtonText(cta);
			cta.setOnAction(e -> onCta.run());
			box.getChildren().add(cta);
		}
		return box;
	}

    private void startShopSync() {
        if (local.get(LocalSettingsStore.APP_KEY).isBlank() || local.get(LocalSettingsStore.APP_SECRET).isBlank()) {
            Ui.info("请先在设置里填写密钥并测通。");
            return;
        }
        // 代次闸：停止 / 重新开始后旧工作丢弃结果
        int myGen = shopSyncGen.incrementAndGet();
        shopSyncing.set(true);
        shopShelf.beginIncoming(myGen);
        if (shopSyncProgress != null) {
            shopSyncProgress.gate(myGen);
            shopSyncProgress.start(myGen, Labels.shopSyncWorking(!shopShelf.hasPublished(), shopShelf.hasPublished()));
        }
        if (shopPageRepaint != null) shopPageRepaint.run();
        Forms.runIo(() -> {
            Thread me = Thread.currentThread();
            bindShopSyncThread(me);
            boolean committed = false;
            try {
                if (shopSyncGen.get() != myGen || Thread.currentThread().isInterrupted()) return;
                // 店铺列表尚未加载时先拉取，并等 UI 线程应用完
                if (shell == null || shell.shopCount() == 0) {
                    JsonNode shopsData = goofish.listShops();
                    // The worker blocks until the UI thread has applied the shop list, so the
                    // shopCount() and shopItems() reads below see it. countDown sits in finally so
                    // the wait cannot hang when applyShopList throws.
                    CountDownLatch applied = new CountDownLatch(1);
                    Platform.runLater(() -> {
                        try {
                            applyShopList(shopsData);
                            noteGoofishOk();
                        } finally {
                            applied.countDown();
                        }
                    });
                    try {
                        applied.await();
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        throw new GoofishException(0, "同步已中断");
                    }
                    if (shopSyncGen.get() != myGen) return;
                }
                String currentShop = local.get(LocalSettingsStore.SELLER_SHOP);
                String onlyShop = "";
                // onlyShop is set only when exactly one shop is known. It becomes the owner
                // fallback in tagShopProduct, and stays blank otherwise.
                if (shell != null && shell.shopCount() == 1) {
                    List<AppShell.ShopItem> shops = shell.shopItems();
                    if (!shops.isEmpty()) {
                        onlyShop = shops.get(0).userName() == null ? "" : shops.get(0).userName();
                    }
                }
                // 逐页拉全量列表，直到返回空页
                List<JsonNode> listed = new ArrayList<>();
                JsonNode firstPage = null;
                int apiPage = 1, pageSize = ShopProductShelf.LIST_PAGE_SIZE;
                while (shopSyncGen.get() == myGen && !Thread.currentThread().isInterrupted()) {
                    if (shopSyncProgress != null)
                        shopSyncProgress.set(myGen, 0, 0, "正在拉取商品列表第 " + apiPage + " 页，随后逐件核对…");
                    JsonNode data = goofish.listProducts(null, null, null, apiPage, pageSize);
                    if (apiPage == 1) firstPage = data;
                    JsonNode items = data.path("list");
                    // Paging stops at the first missing, non-array or empty list. A stop or
                    // interrupt also ends the loop, and the checks right after it handle that.
                    if (items == null || !items.isArray() || items.isEmpty()) break;
                    items.forEach(listed::add);
                    if (shopSyncGen.get() == myGen && shopSyncProgress != null)
                        shopSyncProgress.set(myGen, 0, 0, "列表已返回 " + listed.size() + " 件，随后逐件核对…");
                    apiPage++;
                }
                if (shopSyncGen.get() != myGen) return;
                // Uses the message syncAbortMessage recognizes, so the error callback closes
                // quietly without a popup.
                if (Thread.currentThread().isInterrupted()) throw new GoofishException(0, "同步已中断");
                // 列表为空且应保留上次结果时不换架
                if (listed.isEmpty() && ShopProductShelf.keepShelfOnEmptyList(shopShelf.hasPublished(), firstPage)) {
                    Platform.runLater(() -> {
                        if (shopSyncGen.get() != myGen) return;
                        shopSyncing.set(false);
                        if (shopSyncProgress != null) shopSyncProgress.hide();
                        if (shopPageRepaint != null) shopPageRepaint.run();
                        Ui.info("列表为空，已保留上次结果");
                    });
                    return;
                }
                int listedCount = listed.size();
                int detailNeed = 0;
                for (JsonNode n : listed)
                    if (shopShelf.needDetailFor(n, onlyShop)) detailNeed++;
                // Only items that need detail are charged the request interval, floored at 50 ms,
                // plus 1500 ms overhead. Example: 10 items at 200 ms give 10 × 200 + 1500 = 3500
                // ms.
                long estimateMs = (long) detailNeed * Math.max(local.intervalMs(), 50) + 1500;
                if (shopSyncProgress != null) shopSyncProgress.startScan(myGen, listedCount, estimateMs, "正在扫描全部商品 ");
                // 逐件核对（并发 8）后补拉无封面商品；只写 incoming，全部完成才 commit 换架
                if (!listed.isEmpty()) {
                    try {
                        scanAllProducts(myGen, listed, onlyShop, listedCount, estimateMs);
                        rescanMissingCovers(myGen, listed, onlyShop);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        throw new GoofishException(0, "同步已中断");
                    }
                }
                if (shopSyncGen.get() != myGen) return;
                List<Long> listOrder = new ArrayList<>();
                for (JsonNode n : listed) {
                    // Ids of zero or below are left out of the list order.
                    long id = n.path("product_id").asLong();
                    if (id > 0) listOrder.add(id);
                }
                // A false return means the shelf refused this generation's commit; committed stays
                // false, so the finally block aborts incoming instead of swapping shelves.
                if (!shopShelf.commitIncoming(myGen, listedCount, listOrder)) return;
                persistShopShelf();
                committed = true;
                // Cover-recovery give-ups are forgotten only after a successful commit, so the
                // next sync tries those items again.
                coverRecoverGaveUp.clear();
                // The count is taken on the worker after commit; the lambda only reads the
                // captured value.
                int shopCount = shopShelf.countInShop(currentShop);
                Platform.runLater(() -> {
                    if (shopSyncGen.get() != myGen) return;
                    shopSyncing.set(false);
                    noteGoofishOk();
                    if (shopSyncProgress != null) shopSyncProgress.hide();
                    if (shopPageRepaint != null) shopPageRepaint.run();
                    if (!onShopPage()) Ui.info("店铺商品已同步完成。本店 " + shopCount + " 件（全部店铺 " + listedCount + " 件）");
                });
            } finally {
                clearShopSyncThread(me);
                // Only the run that still owns the current generation may reset the flag or drop
                // incoming; a newer run started meanwhile keeps its own state.
                if (shopSyncGen.get() == myGen) {
                    shopSyncing.set(false);
                    if (!committed) shopShelf.abortIncoming(myGen);
                }
            }
        }, msg -> {
            // Errors from a stale generation are ignored, so they cannot touch the shelf or UI of
            // a newer run.
            if (shopSyncGen.get() != myGen) return;
            shopShelf.abortIncoming(myGen);
            shopSyncing.set(false);
            if (shopSyncProgress != null) shopSyncProgress.hide();
            if (shopPageRepaint != null) shopPageRepaint.run();
            // Stop and cancel messages end here quietly; they neither change whitelistBlocked nor
            // show a popup.
            if (syncAbortMessage(msg)) return;
            noteGoofishError(msg);
            Ui.info(msg);
        });
    }

    /** 停止同步：作废在途工作，incoming 不提交，收起进度 */
    private void stopShopSync() {
        cancelShopSyncWork();
        if (shopSyncProgress != null) shopSyncProgress.hide();
        if (shopPageRepaint != null) shopPageRepaint.run();
    }

    /** 代次作废 incoming，并中断主同步线程与明细拉取池 */
    private void cancelShopSyncWork() {
        shopSyncGen.incrementAndGet();
        shopSyncing.set(false);
        // This abort takes no generation, so it drops incoming whichever run wrote it.
        shopShelf.abortIncoming();
        interruptShopSync();
    }

    private void bindShopSyncThread(Thread me) { synchronized (shopSyncLock) { shopSyncThread = me; } }
    /**
     * Clears only when the slot still holds this thread, so a finished run never unbinds the
     * thread of a newer run that already rebound it.
     */
    private void clearShopSyncThread(Thread me) { synchronized (shopSyncLock) { if (shopSyncThread == me) shopSyncThread = null; } }
    private void bindShopSyncPool(ExecutorService pool) { synchronized (shopSyncLock) { shopSyncPool = pool; } }
    /**
     * Same identity check as for the thread: a pool from an older scan must not clear the current
     * one.
     */
    private void clearShopSyncPool(ExecutorService pool) { synchronized (shopSyncLock) { if (shopSyncPool == pool) shopSyncPool = null; } }

    private void interruptShopSync() {
        Thread worker; ExecutorService pool;
        // Both references are read under the lock, but interrupt and shutdownNow run outside it so
        // other bind and clear calls are not held up.
        synchronized (shopSyncLock) { worker = shopSyncThread; pool = shopSyncPool; }
        if (worker != null) worker.interrupt();
        if (pool != null) pool.shutdownNow();
    }

    /** 并发逐件核对列表中的商品，结果写入 incoming；首个非中断错误在结束后抛出 */
    private void scanAllProducts(int myGen, List<JsonNode> listed, String onlyShop, int total, long firstEstimateMs)
            throws InterruptedException {
        AtomicInteger done = new AtomicInteger(0);
        AtomicReference<RuntimeException> fail = new AtomicReference<>();
        long startedAt = System.currentTimeMillis();
        // Daemon threads, so a pool left behind cannot keep the JVM alive.
        ExecutorService pool = Executors.newFixedThreadPool(ShopProductShelf.DETAIL_PARALLEL, r -> {
            Thread t = new Thread(r, "shop-sync-detail");
            t.setDaemon(true);
            return t;
        });
        bindShopSyncPool(pool);
        List<Future<?>> futures = new ArrayList<>();
        try {
            for (JsonNode n : listed) {
                // Stops submitting new tasks once the run is stale or interrupted. Tasks already
                // queued re-check the same condition on start.
                if (shopSyncGen.get() != myGen || Thread.currentThread().isInterrupted()) break;
                try {
                    futures.add(pool.submit(() -> {
                        try {
                            if (shopSyncGen.get() != myGen || Thread.currentThread().isInterrupted()) return;
                            ShopProductShelf.Item tagged = scanOneProduct(n, onlyShop);
                            if (tagged != null && shopSyncGen.get() == myGen) shopShelf.putIncoming(myGen, tagged);
                        } catch (RuntimeException e) {
                            // 只记当前代次的首个非中断错误
                            if (shopSyncGen.get() == myGen && !syncAbort(e)) fail.compareAndSet(null, e);
                        } finally {
                            // Counted in finally, so skipped and failed items also advance
                            // progress and the count reaches total.
                            int d = done.incrementAndGet();
                            long elapsed = Math.max(1, System.currentTimeMillis() - startedAt);
                            // Remaining time is the average so far times the items left. Example:
                            // 4000 ms for 20 of 100 items gives 200 × 80 = 16000 ms.
                            long remain = d <= 0 ? firstEstimateMs : (elapsed / d) * (total - d);
                            if (shopSyncProgress != null && shopSyncGen.get() == myGen)
                                shopSyncProgress.scanProgress(myGen, d, total, remain);
                        }
                    }));
                } catch (RejectedExecutionException ignored) {
                    // The pool was shut down by a stop, so no more tasks are submitted.
                    break;
                }
            }
            for (Future<?> future : futures) {
                // Waits in 200 ms slices so a stop or a new generation is noticed within about 200
                // ms, even while a detail request is still pending.
                while (!future.isDone()) {
                    if (shopSyncGen.get() != myGen || Thread.currentThread().isInterrupted())
                        throw new InterruptedException();
                    try { future.get(200, TimeUnit.MILLISECONDS); }
                    catch (TimeoutException ignored) {}
                    catch (CancellationException ignored) { throw new InterruptedException(); }
                    catch (ExecutionException ignored) {}  // 任务内部已记录失败
                }
            }
        } finally {
            // Runs on every exit path. It cancels unfinished tasks, interrupts the pool threads,
            // waits at most 2 seconds, and restores the interrupt flag if that wait is itself
            // interrupted.
            for (Future<?> future : futures) future.cancel(true);
            pool.shutdownNow();
            clearShopSyncPool(pool);
            try { pool.awaitTermination(2, TimeUnit.SECONDS); } catch (InterruptedException ignored) { Thread.currentThread().interrupt(); }
        }
        // Interruption or a stale generation takes priority over any recorded task failure, so a
        // stopped sync never reports an ordinary error.
        if (Thread.currentThread().isInterrupted() || shopSyncGen.get() != myGen) throw new InterruptedException();
        RuntimeException err = fail.get();
        if (err != null) throw err;
    }

    /** 中断类错误（停止 / 取消）：静默收口，不弹窗 */
    static boolean syncAbort(Throwable e) {
        // Only code 0 with one of the two exact abort messages counts as an abort. Any other
        // code-0 error is reported normally.
        if (e instanceof GoofishException ge && ge.getCode() == 0) return syncAbortMessage(ge.getMessage());
        return false;
    }
    static boolean syncAbortMessage(String msg) {
        return "请求已中断".equals(msg) || "同步已中断".equals(msg);
    }

    /** 单件核对：需要时带详情；详情失败退回列表数据；仍无可用封面且未拉过详情时再带详情试一次 */
    private ShopProductShelf.Item scanOneProduct(JsonNode n, String onlyShop) {
        boolean wantDetail = shopShelf.needDetailFor(n, onlyShop);
        boolean gotDetail = false;
        ShopProductShelf.Item tagged;
        try {
            tagged = tagShopProduct(n, onlyShop, wantDetail);
            gotDetail = wantDetail;
        } catch (RuntimeException e) {
            // 中断与 401 会话失效上抛，其它错误退回不带详情
            if (syncAbort(e) || e instanceof GoofishException ge && ge.getCode() == 401) throw e;
            tagged = tagShopProduct(n, onlyShop, false);
            gotDetail = false;
        }
        // A second attempt with detail is made only when the first result has no usable cover and
        // detail was not already fetched, so each item costs at most two detail requests.
        if (tagged != null && !ShopProductShelf.usableCover(tagged.cover()) && !gotDetail) {
            try {
                ShopProductShelf.Item again = tagShopProduct(n, onlyShop, true);
                if (again != null) tagged = again;
            } catch (RuntimeException e) {
                if (syncAbort(e) || e instanceof GoofishException ge && ge.getCode() == 401) throw e;
            }
        }
        return tagged;
    }

    /** 对 incoming 中无封面的商品逐件带详情补拉一次，结果回写 incoming */
    private void rescanMissingCovers(int myGen, List<JsonNode> listed, String onlyShop) throws InterruptedException {
        List<Long> missing = shopShelf.incomingIdsMissingCover(myGen);
        if (missing.isEmpty()) return;
        if (shopSyncGen.get() != myGen || Thread.currentThread().isInterrupted()) throw new InterruptedException();
        Map<Long, JsonNode> byId = new HashMap<>();
        for (JsonNode n : listed) {
            long id = n.path("product_id").asLong();
            if (id > 0) byId.put(id, n);
        }
        if (shopSyncProgress != null)
            shopSyncProgress.set(myGen, 0, missing.size(), "正在补拉无封面商品…");
        int i = 0;
        for (Long id : missing) {
            if (shopSyncGen.get() != myGen || Thread.currentThread().isInterrupted()) throw new InterruptedException();
            JsonNode n = byId.get(id);
            // Ids without a listing node are skipped without advancing i, so the progress count
            // can end below missing.size().
            if (n == null) continue;
            try {
                ShopProductShelf.Item again = tagShopProduct(n, onlyShop, true);
                if (again != null && shopSyncGen.get() == myGen) shopShelf.putIncoming(myGen, again);
            } catch (RuntimeException e) {
                // A 401 propagates unchanged. An abort or a stale generation becomes
                // InterruptedException, and any other error is skipped so the item keeps its
                // earlier incoming entry.
                if (e instanceof GoofishException ge && ge.getCode() == 401) throw e;
                if (syncAbort(e) || shopSyncGen.get() != myGen) throw new InterruptedException();
            }
            i++;
            if (shopSyncProgress != null && shopSyncGen.get() == myGen)
                shopSyncProgress.set(myGen, i, missing.size(), "正在补拉无封面商品…");
        }
    }

    /** 标注商品所属店铺：详情 → 已知店铺 → 唯一店铺，依次兜底 */
    private ShopProductShelf.Item tagShopProduct(JsonNode n, String onlyShop, boolean allowDetail) {
        List<String> shops = List.of();
        JsonNode ident = n;
        long id = n.path("product_id").asLong();
        // Detail is fetched only for a positive product_id; otherwise the listing node itself is
        // used as the identity source.
        if (allowDetail && id > 0) {
            ident = goofish.getProduct(id);
            shops = FissionPayloads.shopUsers(ident);
        }
        if (shops.isEmpty() && id > 0) shops = shopShelf.knownShops(id);
        if (shops.isEmpty() && !onlyShop.isBlank()) shops = List.of(onlyShop);
        // The cover URL that failed before is passed on to be skipped, unless it is on our own
        // image host.
        String skip = id > 0 ? shopShelf.failedCoverUrl(id) : "";
        if (imageReads.isOurHost(skip)) skip = "";
        return ShopProductShelf.fromGoofish(n, ident, shops, skip);
    }

    private boolean onShopPage() {
        return shell != null && "shop".equals(shell.currentNav());
    }

    private void noteGoofishOk() {
        whitelistBlocked = false;
        if (shopPageRepaint != null) shopPageRepaint.run();
    }

    private void noteGoofishError(String msg) {
        // Any error message that is not the whitelist one clears the flag.
        whitelistBlocked = ShopListGate.whitelistMessage(msg);
        if (shopPageRepaint != null) shopPageRepaint.run();
    }

    private static <S> void syncBoostColumn(TableView<S> table, TableColumn<S, Void> pickCol, boolean show) {
        boolean has = table.getColumns().contains(pickCol);
        // The column is always inserted first; show and hide are idempotent.
        if (show && !has) table.getColumns().add(0, pickCol);
        else if (!show && has) table.getColumns().remove(pickCol);
    }

    private String shopStatusLine(String shop, boolean viewingUnassigned, int unknown) {
        int inShop = shopShelf.countInShop(shop);
        int all = shopShelf.lastListTotal();
        // Falls back to the published count when no list total has been recorded.
        if (all <= 0) all = shopShelf.publishedCount();
        String time = syncWhen(shopShelf.syncedAt());
        String when = time.isBlank() ? "" : " · 上次同步 " + time;
        if (viewingUnassigned) return "未识别店铺 " + unknown + " 件（账号全部 " + all + " 件）" + when;
        return "本店 " + inShop + " 件（账号全部 " + all + " 件）" + when;
    }

    private static void paintShopStatusMeta(HBox statusMeta, Label statusLine, String text,
                                            int unknown, boolean viewingUnknown, Runnable toggleUnassigned) {
        statusMeta.getChildren().clear();
        statusLine.setText(text == null ? "" : text);
        statusMeta.getChildren().add(statusLine);
        if (toggleUnassigned == null) return;
        if (viewingUnknown) {
            statusMeta.getChildren().add(Ui.link("返回本店", toggleUnassigned));
            return;
        }
        if (unknown > 0) {
            Label extra = new Label(" · 另有 " + unknown + " 件未识别店铺");
            extra.getStyleClass().add("muted");
            statusMeta.getChildren().add(extra);
            statusMeta.getChildren().add(Ui.link("看看", toggleUnassigned));
        }
    }

    /**
     * Instant.parse accepts only an ISO-8601 instant. Blank input or any parse failure shows "—".
     */
    private static String catalogWhen(String iso) {
        if (iso == null || iso.isBlank()) return "—";
        try {
            return syncWhen(Instant.parse(iso).toEpochMilli());
        } catch (Exception e) {
            return "—";
        }
    }

    /**
     * Always uses Asia/Shanghai whatever the system zone. Same day gives "今天 HH:mm", same year
     * "M月d日 HH:mm", otherwise the full date. Zero or negative gives "".
     */
    private static String syncWhen(long syncedAt) {
        if (syncedAt <= 0) return "";
        var zone = ZoneId.of("Asia/Shanghai");
        var t = Instant.ofEpochMilli(syncedAt).atZone(zone);
        var now = ZonedDateTime.now(zone);
        if (t.toLocalDate().equals(now.toLocalDate()))
            return "今天 " + t.format(DateTimeFormatter.ofPattern("HH:mm"));
        if (t.getYear() == now.getYear())
            return t.format(DateTimeFormatter.ofPattern("M月d日 HH:mm"));
        return t.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"));
    }

    private static void keepButtonText(Button button) {
        // Keeps the button from shrinking below its preferred width, so its text is not cut off.
        button.setMinWidth(Region.USE_PREF_SIZE);
    }

    private ProductRow toProductRow(ShopProductShelf.Item item) {
        return toProductRow(item, new SimpleBooleanProperty(false));
    }

    /** 店铺条目转表格行；库存为负或无更新时间时显示「—」 */
    private ProductRow toProductRow(ShopProductShelf.Item item, SimpleBooleanProperty chosen) {
        // Source is always empty here; a null chosen property gets a fresh unchecked one.
        return new ProductRow(item.id(), item.title(),
                Money.fenToDisplay(item.priceFen()),
                ShopProductShelf.listStatusLabel(item),
                ProductKindDetector.label(item.kind()),
                item.cover(),
                item.stock() < 0 ? "—" : String.valueOf(item.stock()),
                item.updatedAtMillis() <= 0 ? "—" : syncWhen(item.updatedAtMillis()),
                "",
                chosen == null ? new SimpleBooleanProperty(false) : chosen);
    }

    private void loadShopShelf() {
        shopShelf.load(local.get(LocalSettingsStore.APP_KEY), local.get(LocalSettingsStore.SHOP_PRODUCT_SHELF));
    }

    private void noteShopCoverFailed(long id, String url) {
        shopShelf.markCoverFailed(id, url);
        // Failures arriving before the queued persist runs share that single save, but each still
        // starts its own recovery.
        if (coverFailPersistScheduled) {
            recoverShopCover(id, url);
            return;
        }
        coverFailPersistScheduled = true;
        Platform.runLater(() -> {
            coverFailPersistScheduled = false;
            persistShopShelf();
        });
        recoverShopCover(id, url);
    }

    /** 重新拉取商品详情，找一张可下载的封面替换失效的封面。 */
    private void recoverShopCover(long id, String skipUrl) {
        // Ids that are not positive or not published on the shelf are never refetched.
        if (id <= 0 || !shopShelf.hasPublished(id)) {
            return;
        }
        // Ids whose detail had no downloadable cover are skipped for good, and add() lets only one
        // fetch per id run at a time.
        if (coverRecoverGaveUp.contains(id) || !coverRecovering.add(id)) {
            return;
        }
        Forms.runIo(() -> {
            try {
                JsonNode d = goofish.getProduct(id);
                String next = firstDownloadableCover(d, skipUrl);
                if (next.isBlank()) {
                    coverRecoverGaveUp.add(id);
                    return;
                }
                coverRecoverGaveUp.remove(id);
                Platform.runLater(() -> {
                    // Persist and repaint only when replaceCover reports a change.
                    if (shopShelf.replaceCover(id, next)) {
                        persistShopShelf();
                        if (shopPageRepaint != null) {
                            shopPageRepaint.run();
                        }
                    }
                });
            } finally {
                // The id is cleared on success and through the failure callback below, so a later
                // failure can retry it.
                coverRecovering.remove(id);
            }
        }, msg -> coverRecovering.remove(id));
    }

    private static String firstDownloadableCover(JsonNode detail, String skipUrl) {
        if (detail == null) {
            return "";
        }
        List<String> candidates = new ArrayList<>();
        // Candidates are the best cover first, then distinct gallery URLs other than skipUrl,
        // three at most. An empty string means none could be displayed.
        String best = ShopProductShelf.bestCover(detail, detail, skipUrl);
        if (ShopProductShelf.usableCover(best)) {
            candidates.add(best);
        }
        for (String u : FissionPayloads.galleryUrls(detail)) {
            if (!ShopProductShelf.usableCover(u) || ShopProductShelf.sameCover(u, skipUrl)) {
                continue;
            }
            if (candidates.stream().noneMatch(c -> ShopProductShelf.sameCover(c, u))) {
                candidates.add(u);
            }
            if (candidates.size() >= 3) {
                break;
            }
        }
        int probed = 0;
        for (String u : candidates) {
            if (probed >= 3) {
                break;
            }
            probed++;
            if (CdnImages.probeDisplay(u, 52)) {
                return u;
            }
        }
        return "";
    }

    private void persistShopShelf() {
        local.put(LocalSettingsStore.SHOP_PRODUCT_SHELF, shopShelf.toJson(local.get(LocalSettingsStore.APP_KEY)));
    }

    private void clearShopPageCache() {
        shopPageCache = null;
        shopPageCacheShop = null;
    }

    private int shopPageSize() {
        // A missing, non-numeric or unlisted value falls back to 20.
        try {
            int n = Integer.parseInt(local.get(LocalSettingsStore.SHOP_PAGE_SIZE).trim());
            if (n == 10 || n == 20 || n == 50 || n == 100) {
                return n;
            }
        } catch (Exception ignored) {
        }
        return 20;
    }

    private void saveShopPageSize(int size) {
        // Other sizes are dropped, so the stored value always reads back as 10, 20, 50 or 100.
        if (size == 10 || size == 20 || size == 50 || size == 100) {
            local.put(LocalSettingsStore.SHOP_PAGE_SIZE, String.valueOf(size));
        }
    }

    private void showShopDetail(long productId) {
        Platform.runLater(() -> showProductDetail("shop", productId));
    }

    private void showProductDetail(String from, long id) {
        try {
            showProductDetailUi(from, id);
        } catch (Throwable ex) {
            ex.printStackTrace();
            // Fall back to the exception's class name when its message is null or blank.
            String tip = ex.getMessage() != null && !ex.getMessage().isBlank() ? ex.getMessage() : ex.getClass().getSimpleName();
            Ui.info("打开商品详情失败：" + tip);
        }
    }

    /**
     * 「操作日志」的一行；sortAt 为原始时间串。
     */
    record DetailLogRow(String when, String action, String result, String sortAt) {
        static DetailLogRow of(String isoAt, String action, String result) {
            // A null or blank time falls back to the current instant. sortAt keeps the raw ISO
            // string for ordering, while `when` holds the formatted text.
            String at = (isoAt != null && !isoAt.isBlank()) ? isoAt : Instant.now().toString();
            return new DetailLogRow(Labels.formatTime(at), action, result, at);
        }
    }

    /**
     * 商品详情页：选品库货源与店铺商品共用同一版式。
     */
    private void showProductDetailUi(String from, long id) {
        boolean isCat = "catalog".equals(from);
        // Without catalog entitlement, a catalog detail is never opened; the user goes back to the
        // catalog list instead.
        if (isCat && !catalogEntitled) { showCatalog(); return; }
        // 打开时记下导航代次；离开本页后（代次变化）图片回调不再生效。
        int[] detailToken = {0};
        // Until the token is set after the page opens, this returns false, so image callbacks are
        // ignored. Afterwards it is true only while detailNavGen still holds the value read at
        // that moment. A generation of 0 counts as "not on this page".
        BooleanSupplier onThisDetail = () -> detailToken[0] != 0 && detailToken[0] == detailNavGen.get();
        TextArea err = Ui.err();

        // ── 页头 ──
        Label metaLine = Ui.pageMeta(isCat ? "选品库货源 · 选品ID " + id : "店铺商品 · 管家商品ID " + id);
        Label metaStatus = new Label();
        metaStatus.getStyleClass().addAll("tag", "tag-off");
        metaStatus.setVisible(false);
        metaStatus.setManaged(false);
        HBox metaBox = new HBox(8, metaLine, metaStatus);
        metaBox.setAlignment(Pos.CENTER_LEFT);
        Button copyIdHead = Ui.ghost("复制商品ID");
        // 仅选品库货源且有链接时显示，加载后再定显隐。
        Button openSourceHead = Ui.ghost("用浏览器打开货源");
        openSourceHead.setVisible(false);
        openSourceHead.setManaged(false);
        HBox headActs = new HBox(8, copyIdHead, openSourceHead);
        headActs.setAlignment(Pos.CENTER_RIGHT);
        Node head = Ui.pageHead("商品详情", metaBox, headActs);
        // 返回来源列表。
        Button back = Ui.link(isCat ? "← 返回选品库" : "← 返回我的店铺",
                isCat ? this::showCatalog : this::showOwnShop);

        // ══════════ 主卡：左图 + 右信息 ══════════
        VBox gallery = newDetailGallery();
        Label titleLbl = new Label("加载中…");
        titleLbl.getStyleClass().add("detail-title");
        titleLbl.setWrapText(true);
        Label priceLbl = new Label();
        priceLbl.getStyleClass().add("detail-price");
        // 价格旁的附注；选品库货源不显示。
        Label priceNote = new Label();
        priceNote.getStyleClass().add("note");
        if (isCat) { priceNote.setVisible(false); priceNote.setManaged(false); }
        HBox priceRow = new HBox(12, priceLbl, priceNote);
        priceRow.setAlignment(Pos.BASELINE_LEFT);

        VBox kvBox = new VBox();
        kvBox.getStyleClass().add("detail-kv");
        Label tipLbl = new Label();
        tipLbl.setWrapText(true);
        tipLbl.setMaxWidth(Double.MAX_VALUE);
        VBox tipBar = new VBox(tipLbl);
        tipBar.getStyleClass().add("detail-tipbar");
        tipBar.setMaxWidth(Double.MAX_VALUE);
        tipBar.setFillWidth(true);
        // 随 tipBar 宽度收缩，避免长文溢出。
        tipLbl.maxWidthProperty().bind(Bindings.createDoubleBinding(
                () -> Math.max(80, tipBar.getWidth() - 24), tipBar.widthProperty()));

        Button goFission = Ui.primary("裂变这条");
        goFission.setDisable(true);
        goFission.setOnAction(e -> openFissionFromDetail(from, id, e));
        Button importCatalog = Ui.ghost("导入选品库");
        importCatalog.setVisible(false);
        importCatalog.setManaged(false);
        importCatalog.setDisable(true);
        keepButtonText(importCatalog);
        // 选品库货源的链接按钮，以及加载失败时的重试按钮。
        Button copyLink = Ui.ghost("复制供应链链接");
        Button openLink = Ui.ghost("用浏览器打开");
        Button retryLoad = Ui.ghost("重试");
        copyLink.setVisible(false); copyLink.setManaged(false);
        openLink.setVisible(false); openLink.setManaged(false);
        retryLoad.setVisible(false); retryLoad.setManaged(false);
        FlowPane actions = new FlowPane(8, 8);
        actions.setAlignment(Pos.CENTER_LEFT);
        actions.getChildren().addAll(goFission, importCatalog, copyLink, openLink, retryLoad);

        VBox infoCol = new VBox(14, titleLbl, priceRow, kvBox, tipBar, actions);
        infoCol.setFillWidth(true);
        infoCol.setMinWidth(0);
        // 标题宽度跟随右列
        titleLbl.setMaxWidth(Double.MAX_VALUE);
        titleLbl.maxWidthProperty().bind(Bindings.createDoubleBinding(
                () -> Math.max(80, infoCol.getWidth()), infoCol.widthProperty()));

        // 按钮用 FlowPane 换行排列，换行宽度随右列变化。
        actions.prefWrapLengthProperty().bind(Bindings.createDoubleBinding(() -> Math.max(160, infoCol.getWidth()), infoCol.widthProperty()));
        HBox.setHgrow(infoCol, Priority.ALWAYS);
        // 图与信息顶部对齐
        HBox dgridRow = new HBox(28, gallery, infoCol);
        dgridRow.getStyleClass().add("detail-dgrid");
        dgridRow.setAlignment(Pos.TOP_LEFT);
        // 窄窗时改为上下排列（见 layoutDetailGrid）
        VBox dgridHost = new VBox(28, dgridRow);
        dgridHost.getStyleClass().add("detail-dgrid-host");
        VBox mainCard = Ui.sheet(dgridHost);
        mainCard.getStyleClass().add("detail-main-card");
        // 卡片宽度小于 760 时图和信息上下排列
        Runnable layoutDetailGrid = () -> {
            double w = mainCard.getWidth();
            // Before the first layout the width is 0, so nothing is rearranged yet. The width
            // listener handles the later real size.
            if (w <= 0) return;
            boolean stack = w < 760;
            if (stack) {
                // The parent check avoids resetting children on every width change. setAll moves
                // gallery and infoCol out of dgridRow, because a node can have only one parent.
                if (gallery.getParent() != dgridHost) {
                    dgridHost.getChildren().setAll(gallery, infoCol);
                }
            } else if (gallery.getParent() != dgridRow) {
                // Moving the nodes back into dgridRow takes them out of dgridHost first. Then
                // dgridHost is restored to hold only the row.
                dgridRow.getChildren().setAll(gallery, infoCol);
                dgridHost.getChildren().setAll(dgridRow);
            }
        };
        mainCard.widthProperty().addListener((o, oldW, newW) -> layoutOnChange(layoutDetailGrid, o, oldW, newW));
        // The listener fires only on width changes, so one initial pass is queued to pick up the
        // first width.
        Platform.runLater(layoutDetailGrid);

        // ══════════ 商品内容卡 ══════════
        // 内容来自闲管家，只读展示。
        Label contentBadge = Ui.muted("来自闲管家 · 只读");
        Button resync = Ui.ghost("重新同步");
        keepButtonText(resync);
        // 仅店铺商品显示「重新同步」
        resync.setVisible(!isCat);
        resync.setManaged(!isCat);
        resync.setDisable(true);
        Region grow = new Region();
        HBox.setHgrow(grow, Priority.ALWAYS);
        HBox contentHead = new HBox(8, Ui.sectionTitle("商品内容"), contentBadge, grow, resync);
        contentHead.setAlignment(Pos.CENTER_LEFT);

        TextArea descBody = Ui.copyable("");
        descBody.setMaxWidth(Double.MAX_VALUE);
        descBody.getStyleClass().add("detail-desc");
        VBox descSec = new VBox(6, descBody);

        // 规格 / SKU 区只在店铺商品显示。
        VBox skuBox = new VBox(4);
        Label skuHead = new Label("规格 / SKU");
        skuHead.getStyleClass().add("detail-sec-h");
        VBox skuSec = new VBox(8, skuHead, skuBox);
        skuSec.getStyleClass().add("detail-sec");
        skuSec.setVisible(!isCat);
        skuSec.setManaged(!isCat);

        // 货源说明区只在选品库货源显示。
        Label sourceHead = new Label("货源说明");
        sourceHead.getStyleClass().add("detail-sec-h");
        TextArea sourceBody = Ui.copyable("");
        sourceBody.setMaxWidth(Double.MAX_VALUE);
        sourceBody.getStyleClass().add("detail-desc");
        VBox sourceSec = new VBox(8, sourceHead, sourceBody);
        sourceSec.getStyleClass().add("detail-sec");
        sourceSec.setVisible(isCat);
        sourceSec.setManaged(isCat);

        VBox contentInner = new VBox(0, contentHead, descSec, skuSec, sourceSec);
        contentInner.setSpacing(0);
        // 与主卡同样式
        VBox contentCard = Ui.sheet(contentInner);
        contentCard.getStyleClass().add("detail-main-card");

        // ══════════ 裂变记录 / 操作日志 ══════════
        TableView<DetailRecRow> recTable = Ui.table();
        recTable.getStyleClass().add("fission-table");
        recTable.setMinHeight(220);
        recTable.setPrefHeight(320);
        // Columns keep their set widths instead of stretching to fill the table. Wide content
        // scrolls sideways.
        recTable.setColumnResizePolicy(TableView.UNCONSTRAINED_RESIZE_POLICY);
        Label recEmpty = new Label("这条商品还没有裂变过。点上方「裂变这条」选店铺和数量。");
        recEmpty.setWrapText(true);
        recTable.setPlaceholder(recEmpty);
        col(recTable, "裂变时间", DetailRecRow::when, 140);
        TableColumn<DetailRecRow, String> shopCol = Ui.ellipsisCol("店铺", DetailRecRow::shop, 160);
        recTable.getColumns().add(shopCol);
        TableColumn<DetailRecRow, String> imagesCol = col(recTable, "张数", DetailRecRow::images, 72); Ui.colCenter(imagesCol);
        TableColumn<DetailRecRow, Void> statusCol = Ui.tagCol("发布状态", DetailRecRow::status, DetailRecRow::tagClass);
        recTable.getColumns().add(statusCol);
        recTable.getColumns().add(Ui.actionsCol("操作", 120,
                Ui.RowAction.link("详情", DetailRecRow::canOpen, r -> openFissionChild(r.xianId())),
                Ui.RowAction.link("打开", DetailRecRow::canOpen, this::openDetailRec)));
        Label recFoot = Ui.muted("");
        VBox recPane = new VBox(8, recTable, recFoot);
        VBox.setVgrow(recTable, Priority.ALWAYS);

        VBox logBox = new VBox(0);
        Label logEmpty = Ui.muted("还没有操作日志。");
        VBox logPane = new VBox(8, logBox, logEmpty);

        Tab tabRec = new Tab("裂变记录");
        tabRec.setContent(recPane);
        tabRec.setClosable(false);
        Tab tabLog = new Tab("操作日志");
        tabLog.setContent(logPane);
        tabLog.setClosable(false);
        TabPane tabs = new TabPane(tabRec, tabLog);
        tabs.getStyleClass().add("underline-tabs");
        tabs.setTabClosingPolicy(TabPane.TabClosingPolicy.UNAVAILABLE);
        tabs.getSelectionModel().select(tabRec);
        // tabs 设最小与首选高度，记录多时在表格内滚动
        tabs.setMinHeight(360);
        tabs.setPrefHeight(420);
        VBox.setVgrow(tabs, Priority.ALWAYS);
        // 卡片随 tabs 撑开
        VBox tabsCard = Ui.sheet(tabs);
        tabsCard.getStyleClass().add("detail-main-card");
        VBox.setVgrow(tabsCard, Priority.ALWAYS);

        JsonNode[] detail = {null};
        String[] kindRef = {ProductKindDetector.PHYSICAL};
        String[] sourceUrl = {""};
        String[] copyText = {""};
        String[] importGoofishId = {""};
        // 店铺快照的同步时间，用于显示「最近同步」。
        long[] pageSyncedAt = {shopShelf == null ? 0 : shopShelf.syncedAt()};
        // 本店铺商品已关联的选品库ID。
        List<String>[] relatedCatalogIds = new List[] {List.of()};
        // 是否已导入选品库。
        boolean[] alreadyImported = {false};
        // 当前图库的图片地址。
        List<String>[] galleryUrls = new List[] {List.of()};
        // 导入选品库时使用的加载指示。
        ProgressIndicator importSpin = new ProgressIndicator();
        importSpin.setPrefSize(16, 16);
        importSpin.setMaxSize(16, 16);

        // 把导入按钮置为「已导入」并禁用；无导入权限时不处理。
        Runnable markImportAlready = () -> {
            // The same permission rule as the shop paint step. Without it, the button is left
            // hidden.
            if (!(catalogCurator || clientStaff || clientSuperAdmin)) return;
            importCatalog.setVisible(true);
            importCatalog.setManaged(true);
            importCatalog.setGraphic(null);
            importCatalog.setText("已导入");
            importCatalog.setDisable(true);
        };
        Runnable setActionsEnabled = () -> {
            goFission.setDisable(false);
            // resync stays disabled on catalog pages, where it is also hidden.
            resync.setDisable(isCat);
            retryLoad.setVisible(false); retryLoad.setManaged(false);
            // Only shop products can be marked as already imported.
            if (!isCat && alreadyImported[0]) {
                markImportAlready.run();
            }
        };
        Runnable setActionsDisabled = () -> {
            goFission.setDisable(true);
            importCatalog.setDisable(true);
            resync.setDisable(true);
            copyLink.setDisable(true);
            openLink.setDisable(true);
            retryLoad.setVisible(true); retryLoad.setManaged(true); retryLoad.setDisable(false);
        };
        Runnable bindSourceButtons = () -> {
            // A null or blank URL hides all three link buttons. They only ever appear for catalog
            // items.
            boolean hasUrl = sourceUrl[0] != null && !sourceUrl[0].isBlank();
            openSourceHead.setVisible(isCat && hasUrl);
            openSourceHead.setManaged(isCat && hasUrl);
            openLink.setVisible(isCat && hasUrl);
            openLink.setManaged(isCat && hasUrl);
            copyLink.setVisible(isCat && hasUrl);
            copyLink.setManaged(isCat && hasUrl);
        };
        // 选品库货源的展示。
        Consumer<JsonNode> paintCatalog = d -> {
            detail[0] = d;
            titleLbl.setText(d.path("title").asText("未命名商品"));
            priceLbl.setText(d.path("priceDisplay").asText(""));
            priceNote.setText("");
            priceNote.setVisible(false);
            priceNote.setManaged(false);
            tipLbl.setText("货源由运营维护，草稿售价以闲管家为准");
            long gid = d.path("importGoofishProductId").asLong(0);
            // An ID of 0 or a missing ID becomes "", which addMother then skips.
            importGoofishId[0] = gid > 0 ? String.valueOf(gid) : "";
            metaLine.setText("选品库货源 · 选品ID " + id + " · 货源更新 " + catalogWhen(d.path("updatedAt").asText("")));
            metaStatus.setVisible(false);
            metaStatus.setManaged(false);
            kvBox.getChildren().setAll(
                    detailKv("选品库ID", String.valueOf(id)),
                    detailKv("来源", "选品库 · 运营维护"),
                    detailKv("货源更新时间", catalogWhen(d.path("updatedAt").asText(""))),
                    detailKv("已裂变", "加载中…"));
            List<String> urls = catalogImageUrls(d);
            galleryUrls[0] = urls;
            String catTip = "共 " + urls.size() + " 张 · 选品库图片直连展示，客户端不预存原图";
            fillDetailGallery(gallery, urls, true, catTip, onThisDetail);
            String desc = firstNonBlank(d.path("description").asText(""), d.path("content").asText(""), "");
            paintDetailCopyable(descBody, desc, "这条商品在闲管家里没有填写描述，按仅图片处理");
            String sourceType = d.path("sourceType").asText("");
            String note;
            if ("link".equals(sourceType)) {
                String url = d.path("sourceUrl").asText("");
                note = d.path("sourceText").asText("");
                // For link sources the note falls back to the URL. Copy text prefers the URL and
                // uses the note only when the URL is blank.
                if (note.isBlank()) note = url;
                sourceUrl[0] = url;
                copyText[0] = url.isBlank() ? note : url;
            } else {
                note = d.path("sourceNote").asText("");
                if (note.isBlank()) note = d.path("sourceText").asText("");
                // Auto-import notes are blanked so the "no source note" placeholder is shown
                // instead.
                if (isAutoImportSourceNote(note)) note = "";
                sourceUrl[0] = "";
                copyText[0] = note;
            }
            paintDetailCopyable(sourceBody, note, "暂无货源说明，请联系运营");
            contentBadge.setText("来自闲管家 · 只读");
            bindSourceButtons.run();
            copyLink.setDisable(false);
            openLink.setDisable(false);
        };
        // 店铺商品的展示。
        Consumer<JsonNode> paintShop = d -> {
            detail[0] = d;
            String title = firstText(d, "title");
            String cat = d.path("channel_cat_id").asText("");
            JsonNode shops = d.path("publish_shop");
            // The first publish_shop title is used only when the top-level title is blank.
            if (shops.isArray() && shops.size() > 0 && title.isBlank()) {
                title = shops.get(0).path("title").asText("");
            }
            String kind = ProductKindDetector.detect(cat + " " + categoryNames(d), title);
            kindRef[0] = kind;
            titleLbl.setText(title.isBlank() ? "未命名商品" : title);
            // Price is in fen. A missing price shows as 0.
            priceLbl.setText(Money.fenToDisplay(d.path("price").asInt(0)));
            priceNote.setVisible(true);
            priceNote.setManaged(true);
            priceNote.setText("库存 " + d.path("stock").asInt() + " · 价格与库存只读");
            tipLbl.setText("与闲管家一致只读，改价回闲管家");
            String statusText = publishStatusLabel(d.path("publish_status").asInt());
            metaStatus.setText(statusText);
            // 头部状态标签与信息区使用同一配色
            metaStatus.getStyleClass().setAll("tag", detailTagClass(statusText));
            metaStatus.setVisible(true);
            metaStatus.setManaged(true);
            String sync = syncWhen(pageSyncedAt[0]);
            if (sync.isBlank()) sync = "—";
            metaLine.setText("店铺商品 · 管家商品ID " + id + " · 最近同步 " + sync);
            String shopUser = firstText(d, "user_name");
            // When the product has no user_name, the currently selected shop is used; if that is
            // also empty, "—" is shown.
            if (shopUser.isBlank()) shopUser = selectedShopOrEmpty();
            String shopName = shopUser.isBlank() ? "—" : shopDisplayName(shopUser);
            kvBox.getChildren().setAll(
                    detailKv("管家商品ID", String.valueOf(id)),
                    detailKv("所属店铺", shopName),
                    detailKvNode("发布状态", Ui.tag(statusText, detailTagClass(statusText))),
                    detailKv("上架时间", formatEpochMaybe(d.path("online_time").asLong(0), d.path("create_time").asLong(0))),
                    detailKv("最近同步", sync),
                    detailKv("已裂变", "加载中…"));
            List<String> urls = FissionPayloads.galleryUrls(d);
            galleryUrls[0] = urls;
            String shopTip = "共 " + urls.size() + " 张 · 与闲管家保持一致，客户端不缓存原图";
            fillDetailGallery(gallery, urls, true, shopTip, onThisDetail);
            paintDetailCopyable(descBody, productDescription(d), "这条商品在闲管家里没有填写描述，按仅图片处理");
            fillSkuBox(skuBox, extractSkuLines(d));
            // 导入按钮只给有权限的人看
            boolean canImport = catalogCurator || clientStaff || clientSuperAdmin;
            importCatalog.setVisible(canImport);
            importCatalog.setManaged(canImport);
            // The import button is shown only to curators, staff or super admins. An already
            // imported product shows it disabled as "已导入".
            if (canImport && alreadyImported[0]) {
                markImportAlready.run();
            } else if (canImport) {
                importCatalog.setText("导入选品库");
                importCatalog.setDisable(false);
            }
            contentBadge.setText("来自闲管家 · 只读");
            bindSourceButtons.run();
            copyLink.setDisable(false);
            openLink.setDisable(false);
        };
        // 加载失败：清空内容，显示错误并露出「重试」。
        Consumer<String> showLoadFail = msg -> {
            // A null or blank message is replaced by a generic retry hint.
            String text = msg == null || msg.isBlank() ? "商品详情拉取失败，请稍后重试。" : msg;
            titleLbl.setText("加载失败");
            priceLbl.setText("");
            priceNote.setText("");
            tipLbl.setText(text);
            metaLine.setText(isCat ? "选品库货源 · 选品ID " + id : "店铺商品 · 管家商品ID " + id);
            metaStatus.setVisible(false);
            metaStatus.setManaged(false);
            kvBox.getChildren().clear();
            descBody.setText("");
            sourceBody.setText("");
            fillDetailGallery(gallery, List.of(), true,
                    isCat ? "共 0 张 · 选品库图片直连展示，客户端不预存原图"
                            : "共 0 张 · 与闲管家保持一致，客户端不缓存原图", onThisDetail);
            fillSkuBox(skuBox, List.of());
            err.setText(text);
            // All actions are disabled and retry is shown. setActionsEnabled hides retry again
            // after a successful load.
            setActionsDisabled.run();
        };
        // 每次加载自增；异步结果只在代次未变时写回页面。
        int[] pageGen = {0};
        // 把「已裂变」一行的值改为次数；null 显示「—」。
        Consumer<Integer> paintFissionCount = count -> {
            // This finds the row by the key label text "已裂变". It relies on the row being an HBox
            // with the key Label first and a Label value second. If the key text is renamed, or
            // the row is built with detailKvNode, nothing is updated.
            for (Node node : kvBox.getChildren()) {
                if (node instanceof HBox row && row.getChildren().size() >= 2
                        && row.getChildren().get(0) instanceof Label k && "已裂变".equals(k.getText())) {
                    if (row.getChildren().get(1) instanceof Label l) l.setText(count == null ? "—" : count + " 次");
                }
            }
        };
        // 按来源查询裂变记录，并与已保存的操作日志合并展示。
        Runnable loadRecords = () -> {
            // This captures the current generation without advancing it, so records started by a
            // load that was later replaced are discarded.
            int gen = pageGen[0];
            Forms.runIo(() -> {
                ObjectNode body = api.obj();
                ArrayNode mothers = body.putArray("mothers");
                Set<String> seen = new LinkedHashSet<>();
                BiConsumer<String, String> addMother = (source, ref) -> {
                    // A null source, or a null or blank ref, is skipped. A catalog page with no
                    // import source sends only its own catalog entry.
                    if (source == null || ref == null || ref.isBlank()) return;
                    String key = source + ":" + ref.trim();
                    // Duplicates are keyed by source plus trimmed ref, so the same mother is sent
                    // once. LinkedHashSet keeps first-seen order.
                    if (!seen.add(key)) return;
                    ObjectNode one = mothers.addObject();
                    one.put("source", source);
                    one.put("ref", ref.trim());
                };
                if (isCat) {
                    // 选品库货源也带上它导入时对应的店铺商品
                    addMother.accept("catalog", String.valueOf(id));
                    // A catalog item also sends the shop product it was imported from, so records
                    // made from either side are listed together.
                    addMother.accept("shop", importGoofishId[0] == null ? "" : importGoofishId[0]);
                } else {
                    addMother.accept("shop", String.valueOf(id));
                    // A shop product also sends every catalog ID imported from it.
                    for (String cid : relatedCatalogIds[0]) addMother.accept("catalog", cid);
                }
                JsonNode data = api.post("/api/v1/fission/by-source", body);
                int success = data.path("successCount").asInt(0);
                int failed = data.path("failedCount").asInt(0);
                boolean truncated = data.path("truncated").asBoolean(false);
                List<DetailRecRow> rows = new ArrayList<>();
                List<DetailLogRow> fissionLogs = new ArrayList<>();
                JsonNode items = data.path("items");
                if (items.isArray()) {
                    items.forEach(it -> {
                        String shopUser = it.path("shopUsername").asText("");
                        String rawStatus = it.path("status").asText("");
                        // 显示用的 job 只带 createdAt
                        ObjectNode job = api.obj();
                        job.put("createdAt", it.path("createdAt").asText(""));
                        DetailRecRow row = DetailRecRow.from(job, it, shopDisplayName(shopUser));
                        rows.add(row);
                        // 操作日志按真实结果记录
                        fissionLogs.add(DetailLogRow.of(it.path("createdAt").asText(""),
                                "裂变 " + row.images() + " 到「" + row.shop() + "」",
                                fissionLogResult(rawStatus, row.error())));
                    });
                }
                List<DetailLogRow> persisted = loadDetailOpLogs(from, id);
                String foot;
                // The footer stays empty only when there are no rows and both counts are 0. For
                // example, success 5, failed 2, truncated with 3 rows gives "已裂变 5 次，未成功 2
                // 次不计入。下面只列出最近 3 条".
                if (rows.isEmpty() && success == 0 && failed == 0) {
                    foot = "";
                } else {
                    foot = "已裂变 " + success + " 次";
                    if (failed > 0) foot += "，未成功 " + failed + " 次不计入";
                    if (truncated) {
                        foot += "。下面只列出最近 " + rows.size() + " 条";
                    } else if (!rows.isEmpty()) {
                        // The shared-images note is added only when the list is complete and not
                        // empty.
                        foot += " · 所有条目复用同一批图，图片只存一份";
                    }
                }
                String footText = foot;
                Platform.runLater(() -> {
                    if (gen != pageGen[0]) return;
                    recTable.setItems(FXCollections.observableArrayList(rows));
                    tabRec.setText(rows.isEmpty() ? "裂变记录" : "裂变记录 " + rows.size());
                    recFoot.setText(footText);
                    // The count shown is the server's successCount, not rows.size(). It can exceed
                    // the listed rows when the list is truncated or some jobs failed.
                    paintFissionCount.accept(success);
                    paintMergedDetailLogs(logBox, logEmpty, persisted, fissionLogs);
                });
            }, msg -> Platform.runLater(() -> {
                if (gen != pageGen[0]) return;
                err.setText(msg);
                recTable.setItems(FXCollections.observableArrayList());
                tabRec.setText("裂变记录");
                recFoot.setText("");
                paintFissionCount.accept(null);
                // On failure the saved operation logs are still shown, with no fission entries
                // merged in.
                paintMergedDetailLogs(logBox, logEmpty, loadDetailOpLogs(from, id), List.of());
            }));
        };

        // 店铺商品：查询它的裂变来源并显示在信息区。
        Runnable loadChildOrigin = () -> {
            if (isCat) return;
            int gen = pageGen[0];
            Forms.runIo(() -> {
                ObjectNode body = api.obj();
                body.putArray("xianProductIds").add(String.valueOf(id));
                JsonNode data = api.post("/api/v1/fission/origins", body);
                JsonNode origins = data.path("origins");
                // Only the first origin is used. It is null when the server returns none.
                JsonNode origin = (origins.isArray() && origins.size() > 0) ? origins.get(0) : null;
                Platform.runLater(() -> {
                    if (gen != pageGen[0]) return;
                    paintFissionOrigin(kvBox, origin);
                });
            }, msg -> {
                // 查询失败不影响页面
            });
        };

        Runnable loadDetail = () -> {
            // Only loadDetail advances pageGen. A retry or a later reload therefore makes every
            // older detail, record and origin result stale, and they are dropped on arrival.
            int gen = ++pageGen[0];
            Forms.runIo(() -> {
                if (isCat) {
                    JsonNode d = api.get("/api/v1/catalog/" + id);
                    Platform.runLater(() -> {
                        if (gen != pageGen[0]) return;
                        paintCatalog.accept(d);
                        setActionsEnabled.run();
                        loadRecords.run();
                    });
                } else {
                    // The me call and the product call both run on the IO thread. If either fails,
                    // the page goes to showLoadFail.
                    JsonNode me = api.get("/api/v1/me");
                    JsonNode d = goofish.getProduct(id);
                    // 查出由本商品导入的选品库条目
                    List<String> linkedIds = new ArrayList<>();
                    boolean imported = false;
                    try {
                        JsonNode linked = api.get("/api/v1/catalog/by-import/" + id);
                        JsonNode arr = linked.path("catalogIds");
                        if (arr.isArray()) {
                            arr.forEach(n -> {
                                String cid = n.asText("");
                                if (!cid.isBlank()) linkedIds.add(cid);
                            });
                            imported = !linkedIds.isEmpty();
                        }
                    } catch (ApiClient.ApiError ignored) {
                        // 查询失败时按未导入处理
                    }
                    boolean importedFinal = imported; // lambda capture mutable local; keep final alias for UI
                    Platform.runLater(() -> {
                        if (gen != pageGen[0]) return;
                        // Stored as an unmodifiable copy, so later reads in loadRecords see a
                        // fixed list.
                        relatedCatalogIds[0] = List.copyOf(linkedIds);
                        alreadyImported[0] = importedFinal;
                        // The ID is only ever added to the shared set here, never removed.
                        if (importedFinal) shopCatalogImported.add(id);
                        // applyMeFeatures runs before paintShop. paintShop reads catalogCurator,
                        // clientStaff and clientSuperAdmin to decide whether the import button is
                        // shown.
                        applyMeFeatures(me);
                        paintShop.accept(d);
                        setActionsEnabled.run();
                        // This runs after the paint step on purpose. loadRecords reads
                        // importGoofishId (set by paintCatalog) and relatedCatalogIds (set just
                        // above). Running it earlier would send the wrong source list.
                        loadRecords.run();
                        loadChildOrigin.run();
                    });
                }
            }, msg -> Platform.runLater(() -> {
                if (gen != pageGen[0]) return;
                showLoadFail.accept(msg);
            }));
        };

        // ── bindings ──
        copyIdHead.setOnAction(e -> copyIdClicked(id, err, isCat, e));
        openSourceHead.setOnAction(e -> openSourceUrl(sourceUrl, e));
        openLink.setOnAction(e -> fireOpenSource(openSourceHead, e));
        copyLink.setOnAction(e -> copyText(copyText, err, e));
        retryLoad.setOnAction(e -> retryDetailLoad(err, retryLoad, titleLbl, loadDetail, e));
        resync.setOnAction(e -> resyncDetail(err, resync, id, pageSyncedAt, paintShop, from,
                loadRecords, e));
        importCatalog.setOnAction(e -> importCatalogClicked(detail, alreadyImported, galleryUrls, err,
                importCatalog, importSpin, kindRef, id, from, onThisDetail, relatedCatalogIds, markImportAlready,
                loadRecords, e));

        // Initial tip matching what the paint steps set, shown while loading.
        tipLbl.setText(isCat ? "货源由运营维护，草稿售价以闲管家为准" : "与闲管家一致只读，改价回闲管家");

        VBox page = Ui.pageNodes(
                new VBox(4, back, head),
                mainCard,
                contentCard,
                tabsCard,
                err);
        open(isCat ? "catalog" : "shop", Ui.scroll(page));
        // 页面打开后再记下导航代次，图片回调据此判断是否仍在本页。
        detailToken[0] = detailNavGen.get();

        // Loading starts last, after all handlers are bound and the page is open, so results
        // always find a live page.
        loadDetail.run();
    }

  /** 拉取本页商品的裂变来源，写入 childOrigins（按 xianProductId 索引）；过期结果丢弃，失败静默。 */
  private void scheduleShopOrigins(
      int[] originGen,
      Map<Long, JsonNode> childOrigins,
      List<ProductRow> pageRows,
      TableView<ProductRow> table) {
    // Each call bumps the generation, and a reply is applied only if no newer call has started
    // since. For example, page 1 sends gen 1 and page 2 sends gen 2, so a late reply for gen 1 is
    // dropped.
    int gen = ++originGen[0];
    List<String> ids = new ArrayList<>();
    for (ProductRow row : pageRows) {
      if (row.id() > 0) ids.add(String.valueOf(row.id()));
    }
    // With no usable ids, no request is sent. The bump above still voids any reply that is in
    // flight, so the old origins are cleared right away.
    if (ids.isEmpty()) {
      childOrigins.clear();
      table.refresh();
      return;
    }
    Forms.runIo(
        () -> {
          ObjectNode body = api.obj();
          ArrayNode arr = body.putArray("xianProductIds");
          ids.forEach(arr::add);
          JsonNode data = api.post("/api/v1/fission/origins", body);
          Platform.runLater(
              () -> {
                // This runs on the FX thread. A stale generation leaves the map and the table
                // untouched.
                if (gen != originGen[0]) return;
                childOrigins.clear();
                JsonNode origins = data.path("origins");
                if (origins.isArray()) {
                  origins.forEach(
                      n -> {
                        // Entries whose xianProductId is blank, "-" or not numeric parse to 0 and
                        // are skipped.
                        long childId = fissionLongId(n.path("xianProductId").asText(""));
                        if (childId > 0) childOrigins.put(childId, n);
                      });
                }
                table.refresh();
              });
        },
        msg -> {
          // 加载失败静默
        });
  }

  /**
   * 在详情 KV 区「所属店铺」之后插入「裂变于」链接，点击打开母商品。
   * 没有可用来源时只移除旧行。
   */
  private void paintFissionOrigin(VBox kvBox, JsonNode origin) {
    // The old row is removed first, so repeated painting never stacks links. Only shop and catalog
    // sources with a non-blank ref get a row.
    kvBox.getChildren().removeIf(node -> kvKeyIs(node, "裂变于"));
    String source = origin == null ? "" : origin.path("source").asText("");
    String ref = origin == null ? "" : origin.path("sourceRef").asText("");
    if (ref.isBlank() || !("shop".equals(source) || "catalog".equals(source))) return;
    Button link = Ui.link(fissionFromLabel(origin), () -> openFissionMother(source, ref));
    link.setWrapText(true);
    link.setAlignment(Pos.CENTER_LEFT);
    link.setMaxWidth(Double.MAX_VALUE);
    HBox row = detailKvNode("裂变于", link);
    // If there is no 所属店铺 row, the link is appended at the end.
    int at = kvBox.getChildren().size();
    for (int i = 0; i < kvBox.getChildren().size(); i++) {
      if (kvKeyIs(kvBox.getChildren().get(i), "所属店铺")) {
        at = i + 1;
        break;
      }
    }
    kvBox.getChildren().add(at, row);
  }

  private static boolean kvKeyIs(Node node, String key) {
    return node instanceof HBox row
        && !row.getChildren().isEmpty()
        && row.getChildren().get(0) instanceof Label label
        && key.equals(label.getText());
  }

  /** 打开裂变子商品的店铺详情；还没有闲管家 id 时提示。 */
  private void openFissionChild(String xianId) {
    long childId = fissionLongId(xianId);
    if (childId <= 0) {
      Ui.info("这条还没有写入闲管家，暂时打不开商品详情。");
      return;
    }
    showShopDetail(childId);
  }

  private void openFissionMother(String source, String sourceRef) {
    long motherId = fissionLongId(sourceRef);
    // Catalog mothers open the catalog detail, and shop mothers open the shop detail.
    if (motherId <= 0 || !("shop".equals(source) || "catalog".equals(source))) {
      Ui.info("找不到母商品。");
      return;
    }
    if ("catalog".equals(source)) {
      showProductDetail("catalog", motherId);
      return;
    }
    showShopDetail(motherId);
  }

  private static boolean fissionMotherOpenable(String source, String sourceRef) {
    return fissionLongId(sourceRef) > 0
        && ("shop".equals(source) || "catalog".equals(source));
  }

  /**
   * Returns 0 for null, blank, "-", non-numeric or out-of-range text. Callers treat any id of 0 or
   * below as absent.
   */
  private static long fissionLongId(String raw) {
    if (raw == null) return 0;
    String text = raw.trim();
    if (text.isBlank() || "-".equals(text)) return 0;
    try {
      return Long.parseLong(text);
    } catch (NumberFormatException e) {
      return 0;
    }
  }

  private static String fissionFromShort(JsonNode origin) {
    String source = origin.path("source").asText("");
    String ref = origin.path("sourceRef").asText("");
    if (ref.isBlank()) return "";
    if ("catalog".equals(source)) return "裂变于选品 " + ref;
    if ("shop".equals(source)) return "裂变于店铺 " + ref;
    return "";
  }

  private static String fissionFromLabel(JsonNode origin) {
    String shortLabel = fissionFromShort(origin);
    String title = origin.path("title").asText("").trim();
    if (title.isBlank()) return shortLabel;
    return shortLabel + " · " + title;
  }

  private void openDetailRec(DetailRecRow row) {
    // When no item URL can be built, nothing is opened.
    String url = Labels.goofishItemUrl(row.xianId());
    if (!url.isBlank()) getHostServices().showDocument(url);
  }

  private boolean canImportCatalog() {
    return catalogCurator || clientStaff || clientSuperAdmin;
  }

  private void importShopProductFromList(long productId, TableView<ProductRow> table) {
    if (productId <= 0 || !canImportCatalog()) return;
    if (shopCatalogImported.contains(productId)) return;
    // This add is the atomic claim against double clicks. The checks above run first, so returning
    // there never leaves an entry in the importing set.
    if (!shopCatalogImporting.add(productId)) return;
    // The table is refreshed so its rows re-read the importing set.
    if (table != null) table.refresh();
    Forms.runIo(
        () -> {
          try {
            JsonNode d = goofish.getProduct(productId);
            String title = d.path("title").asText("");
            String cat = d.path("channel_cat_id").asText("");
            // The category id is read under either spelling.
            if (cat.isBlank()) cat = d.path("channelCatId").asText("");
            String kind = ProductKindDetector.detect(cat + " " + categoryNames(d), title);
            // This rejection is caught below like a server error, so it is logged and shown as a
            // failure.
            if (!ProductKindDetector.PHYSICAL.equals(kind) && !ProductKindDetector.MATERIAL.equals(kind)) {
              throw new ApiClient.ApiError(400, "只能导入实物或虚拟资料到选品库。");
            }
            if (FissionPayloads.galleryUrls(d).isEmpty()) {
              throw new ApiClient.ApiError(400, "商品没有图片，无法导入选品库。");
            }
            ObjectNode payload = FissionPayloads.catalogImportBody(d, kind, productId);
            JsonNode out =
                api.post(
                    "/api/v1/catalog/import-from-shop",
                    payload,
                    java.time.Duration.ofSeconds(180));
            boolean listed = out.path("listed").asBoolean(false);
            String serverMsg = out.path("message").asText("");
            String tip = catalogImportSuccessTip(listed, serverMsg);
            // A listed product logs the server message, or 已上架 if there is none. An unlisted one
            // appends the server message only if it mentions 失败 or 跳过. For example, "部分图片上传失败"
            // gives "成功 · 已提交待审 · 部分图片上传失败".
            String logResult =
                listed
                    ? "成功 · " + (serverMsg.isBlank() ? "已上架" : serverMsg)
                    : "成功 · 已提交待审"
                        + (serverMsg.isBlank() || (!serverMsg.contains("失败") && !serverMsg.contains("跳过"))
                            ? ""
                            : " · " + serverMsg);
            appendDetailOpLog(
                "shop",
                productId,
                DetailLogRow.of(Instant.now().toString(), "导入选品库", logResult));
            // The importing and imported sets change together on the FX thread before the table
            // re-reads them.
            Platform.runLater(
                () -> {
                  shopCatalogImporting.remove(productId);
                  shopCatalogImported.add(productId);
                  if (table != null) table.refresh();
                  Ui.infoLater(tip);
                });
          } catch (ApiClient.ApiError e) {
            // On unauthorized errors the claim is released before the error is rethrown to the
            // runIo error callback.
            if (e.unauthorized()) {
              shopCatalogImporting.remove(productId);
              throw e;
            }
            String failMsg = e.getMessage();
            appendDetailOpLog(
                "shop",
                productId,
                DetailLogRow.of(
                    Instant.now().toString(), "导入选品库", "失败 · " + blankToDash(failMsg)));
            Platform.runLater(
                () -> {
                  shopCatalogImporting.remove(productId);
                  // A message containing 已导入 means the product is already in the catalog, so it is
                  // marked imported rather than left retryable.
                  if (failMsg != null && failMsg.contains("已导入")) shopCatalogImported.add(productId);
                  if (table != null) table.refresh();
                  if (failMsg != null && !failMsg.isBlank()) Ui.warnLater(failMsg);
                });
          }
        },
        msg ->
            DETAIL_OP_LOG_IO.execute(
                () -> {
                  appendDetailOpLog(
                      "shop",
                      productId,
                      DetailLogRow.of(
                          Instant.now().toString(), "导入选品库", "失败 · " + blankToDash(msg)));
                  Platform.runLater(
                      () -> {
                        shopCatalogImporting.remove(productId);
                        if (msg != null && msg.contains("已导入")) shopCatalogImported.add(productId);
                        if (table != null) table.refresh();
                        if (msg != null && !msg.isBlank()) Ui.warnLater(msg);
                      });
                }));
  }

  /** 导入成功后的提示：已上架时用服务端消息，否则说明需等待审核。 */
  private static String catalogImportSuccessTip(boolean listed, String serverMsg) {
    if (listed) {
      return serverMsg == null || serverMsg.isBlank() ? "已导入选品库。" : serverMsg;
    }
    String base =
        "已提交导入。导入后由运营审核，通过后才会出现在选品库里。"
            + "审核结果不在客户端重复通知，以选品库列表为准。";
    if (serverMsg == null || serverMsg.isBlank()) return base;
    if (serverMsg.contains("失败") || serverMsg.contains("跳过")) return base + "\n" + serverMsg;
    return base;
  }

  /** 导入失败后更新详情里的导入按钮与错误提示；详情已不在时改为弹出警告。 */
  private static void paintCatalogImportFail(
      boolean stillHere,
      Button importCatalog,
      boolean[] alreadyImported,
      Runnable markImportAlready,
      TextArea err,
      String msg,
      Runnable loadRecords) {
    // stillHere means the detail view is still open. alreadyImported is a one-element array, so
    // the caller sees the flag change.
    if (stillHere) {
      importCatalog.setGraphic(null);
      if (msg != null && msg.contains("已导入")) {
        alreadyImported[0] = true;
        markImportAlready.run();
      } else {
        importCatalog.setText("导入选品库");
        importCatalog.setDisable(false);
      }
      err.setText(msg);
      if (loadRecords != null) loadRecords.run();
    } else if (msg != null && !msg.isBlank()) {
      Ui.warnLater(msg);
    }
  }

  /**
   * Only the exact value "catalog" gets its own prefix; anything else falls under "shop:". For
   * example, ("catalog", 42) gives "catalog:42".
   */
  private static String detailOpLogKey(String from, long id) {
    return ("catalog".equals(from) ? "catalog:" : "shop:") + id;
  }

  /** 从本地设置读本机「详情操作」日志。 */
  private List<DetailLogRow> loadDetailOpLogs(String from, long id) {
    List<DetailLogRow> out = new ArrayList<>();
    String raw = local.get(LocalSettingsStore.DETAIL_OP_LOGS);
    if (raw == null || raw.isBlank()) return out;
    try {
      JsonNode root = new ObjectMapper().readTree(raw);
      JsonNode arr = root.path(detailOpLogKey(from, id));
      if (!arr.isArray()) return out;
      arr.forEach(
          n -> {
            String action = n.path("action").asText("");
            String result = n.path("result").asText("");
            if (action.isBlank()) return;
            String at = n.path("at").asText("");
            if (at.isBlank()) {
              String when = n.path("when").asText("");
              out.add(new DetailLogRow(when, action, result, when));
            } else {
              out.add(DetailLogRow.of(at, action, result));
            }
          });
    } catch (Exception ignored) {
      // 解析失败按已读到的内容展示
    }
    return out;
  }

  /**
   * Rewrites the whole JSON map under one settings key. The newest entry goes first, and each key
   * keeps at most 30 entries. Failures are swallowed.
   */
  private void appendDetailOpLog(String from, long id, DetailLogRow row) {
    if (row == null || row.action() == null || row.action().isBlank()) return;
    try {
      ObjectMapper m = new ObjectMapper();
      String raw = local.get(LocalSettingsStore.DETAIL_OP_LOGS);
      ObjectNode root;
      if (raw != null && !raw.isBlank()) {
        JsonNode parsed = m.readTree(raw);
        // A stored value that is not a JSON object is replaced, and its old content is lost.
        root = parsed.isObject() ? (ObjectNode) parsed : m.createObjectNode();
      } else {
        root = m.createObjectNode();
      }
      String key = detailOpLogKey(from, id);
      ArrayNode arr = root.withArray(key);
      ObjectNode one = m.createObjectNode();
      String at =
          row.sortAt() == null || row.sortAt().isBlank() ? Instant.now().toString() : row.sortAt();
      one.put("at", at);
      one.put("when", row.when() == null ? Labels.formatTime(at) : row.when());
      one.put("action", row.action());
      one.put("result", row.result() == null ? "" : row.result());
      arr.insert(0, one);
      while (arr.size() > 30) arr.remove(arr.size() - 1);
      local.put(LocalSettingsStore.DETAIL_OP_LOGS, m.writeValueAsString(root));
    } catch (Exception ignored) {
      // 本地存储失败不阻断业务
    }
  }

  private static void paintMergedDetailLogs(
      VBox logBox, Label logEmpty, List<DetailLogRow> first, List<DetailLogRow> second) {
    List<DetailLogRow> all = new ArrayList<>();
    if (first != null) all.addAll(first);
    if (second != null) all.addAll(second);
    // Rows are sorted newest first by comparing sortAt as plain strings. A null sortAt counts as
    // empty, so it sorts last.
    all.sort(
        (x, y) -> {
          String sx = x.sortAt() == null ? "" : x.sortAt();
          String sy = y.sortAt() == null ? "" : y.sortAt();
          return sy.compareTo(sx);
        });
    logBox.getChildren().clear();
    for (DetailLogRow log : all) logBox.getChildren().add(detailLogRow(log));
    boolean empty = all.isEmpty();
    // Visible and managed change together, so the hidden label takes no layout space.
    logEmpty.setVisible(empty);
    logEmpty.setManaged(empty);
  }

  /**
   * 联系方式一行：前缀 + 数值 + 复制按钮。
   */
  private static HBox supportContactCopyRow(String prefix, String value, TextArea err) {
    Label text = new Label((prefix == null ? "" : prefix) + value);
    text.setWrapText(true);
    text.getStyleClass().add("plan-contact-line");
    Button copy = Ui.linkBtn("复制");
    String payload = value == null ? "" : value;
    copy.setOnAction(e -> copyContact(payload, err, e));
    HBox row = new HBox(8, text, copy);
    row.setAlignment(Pos.CENTER_LEFT);
    return row;
  }

  private static void copyPlain(String text, TextArea err, String ok) {
    ClipboardContent cc = new ClipboardContent();
    cc.putString(text == null ? "" : text);
    Clipboard.getSystemClipboard().setContent(cc);
    if (err != null) err.setText(ok);
  }

  /**
   * 备注中含「从店铺导入」即视为自动导入来源。
   */
  private static boolean isAutoImportSourceNote(String note) {
    if (note == null || note.isBlank()) return false;
    return note.trim().contains("从店铺导入");
  }

  /**
   * 把 {@code [五角星]} 这类方括号占位换成对应的 emoji，未识别的占位保持原样。
   */
  private static String expandBracketEmoji(String s) {
    // Text with no '[' is returned as is, including null.
    if (s == null || s.isBlank() || s.indexOf('[') < 0) return s;
    return s.replace("[五角星]", "⭐")
        .replace("[星星]", "⭐")
        .replace("[绿圆]", "🟢")
        .replace("[绿圈]", "🟢")
        .replace("[蓝圆]", "🔵")
        .replace("[蓝圈]", "🔵")
        .replace("[黄圆]", "🟡")
        .replace("[黄圈]", "🟡")
        .replace("[红圆]", "🔴")
        .replace("[红圈]", "🔴")
        .replace("[紫圆]", "🟣")
        .replace("[橙圆]", "🟠")
        .replace("[白圆]", "⚪")
        .replace("[黑圆]", "⚫")
        .replace("[比心]", "💗")
        .replace("[爱心]", "❤️")
        .replace("[火焰]", "🔥")
        .replace("[hot]", "🔥")
        .replace("[HOT]", "🔥")
        .replace("[new]", "🆕")
        .replace("[NEW]", "🆕")
        .replace("[太阳]", "☀️")
        .replace("[月亮]", "🌙")
        .replace("[笑脸]", "😊")
        .replace("[鼓掌]", "👏")
        .replace("[强]", "👍")
        .replace("[弱]", "👎")
        .replace("[胜利]", "✌️")
        .replace("[OK]", "👌")
        .replace("[ok]", "👌");
  }

  private static void paintDetailCopyable(TextArea box, String text, String emptyText) {
    boolean empty = text == null || text.isBlank();
    // Only non-blank text is trimmed and has its bracket placeholders expanded; blank text shows
    // emptyText.
    box.setText(empty ? emptyText : expandBracketEmoji(text.trim()));
    // Both style classes are removed before one is added, so repainting never leaves both applied.
    box.getStyleClass().removeAll("detail-desc", "detail-desc-empty");
    box.getStyleClass().add(empty ? "detail-desc-empty" : "detail-desc");
  }

  private static HBox detailKv(String k, String v) {
    // A blank value is shown as an em dash.
    Label value = new Label(softBreakLongToken(v == null || v.isBlank() ? "—" : v));
    value.getStyleClass().add("detail-kv-v");
    value.setWrapText(true);
    value.setMaxWidth(Double.MAX_VALUE);
    return detailKvNode(k, value);
  }

  private static HBox detailKvNode(String k, Node v) {
    Label key = new Label(k);
    key.getStyleClass().add("detail-kv-k");
    HBox row = new HBox(12, key, v);
    row.getStyleClass().add("detail-kv-row");
    // A minimum width of 0 lets the row and its value shrink below their content width, so the
    // text wraps instead of overflowing.
    row.setMinWidth(0);
    if (v instanceof Region region) {
      region.setMinWidth(0);
      region.setMaxWidth(Double.MAX_VALUE);
    }
    HBox.setHgrow(v, Priority.ALWAYS);
    return row;
  }

  /**
   * 长度 20 及以上、且不含空格、-、/、· 或换行的文本，每 8 个字符插入一个零宽空格，
   * 帮 JavaFX 在窄列里折行。
   */
  private static String softBreakLongToken(String s) {
    // For example, a 24-character token with none of the separators gets a zero-width space before
    // index 8 and before index 16, giving 26 characters. Shorter text, or text containing a
    // separator, is returned unchanged.
    if (s == null || s.length() < 20) return s;
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      if (c == ' ' || c == '-' || c == '/' || c == '·' || c == '\n') return s;
    }
    // The capacity allows one inserted character per 8 original characters.
    StringBuilder sb = new StringBuilder(s.length() + s.length() / 8);
    for (int i = 0; i < s.length(); i++) {
      if (i > 0 && i % 8 == 0) sb.append('\u200b');
      sb.append(s.charAt(i));
    }
    return sb.toString();
  }

  private static HBox detailLogRow(DetailLogRow log) {
    Label t = new Label(log.when());
    t.getStyleClass().add("detail-log-time");
    Label a = new Label(log.action());
    a.setWrapText(true);
    HBox.setHgrow(a, Priority.ALWAYS);
    Label r = Ui.muted(log.result());
    r.setWrapText(true);
    HBox row = new HBox(12, t, a, r);
    row.getStyleClass().add("detail-log-row");
    return row;
  }

    /** 把规格行填进竖排表；没有规格时给出提示。 */
    private static void fillSkuBox(VBox box, List<SkuLine> lines) {
        box.getChildren().clear();
        if (lines == null || lines.isEmpty()) {
            Label empty = new Label("这条商品没有多规格，只有单一价格和库存。");
            empty.getStyleClass().add("detail-desc-empty");
            box.getChildren().add(empty);
            return;
        }
        for (SkuLine l : lines) {
            Label name = new Label(l.name());
            name.setWrapText(true);
            // Only the name grows, so price and stock keep their natural width at the row's end.
            HBox.setHgrow(name, Priority.ALWAYS);
            Label price = new Label(l.price());
            price.getStyleClass().addAll("detail-sku-price", "num");
            Label stock = new Label("库存 " + l.stock());
            stock.getStyleClass().addAll("detail-sku-stock", "note");
            HBox row = new HBox(12, name, price, stock);
            row.getStyleClass().add("detail-sku-row");
            box.getChildren().add(row);
        }
    }

    private static List<String> catalogImageUrls(JsonNode d) {
        List<String> urls = new ArrayList<>();
        JsonNode imgs = d.path("images");
        if (imgs.isArray()) imgs.forEach(img -> {
            // An entry may be a plain string or an object with a url field. Blank entries are
            // skipped.
            String u = img.isTextual() ? img.asText("") : img.path("url").asText("");
            if (!u.isBlank()) urls.add(u);
        });
        String cover = d.path("coverUrl").asText("");
        // The cover is added only when no image URL was found.
        if (urls.isEmpty() && !cover.isBlank()) urls.add(cover);
        return urls;
    }

    /** 商品描述：依次取 content/description/desc/item_desc 中第一个非空值。 */
    private static String productDescription(JsonNode d) {
        return firstNonBlank(
                firstText(d, "content"), firstText(d, "description"), firstText(d, "desc"),
                firstText(d, "item_desc"), "");
    }

    private static String firstNonBlank(String... vals) {
        if (vals == null) return "";
        // The first non-blank value is returned trimmed. A null array or all-blank input gives "".
        for (String v : vals) if (v != null && !v.isBlank()) return v.trim();
        return "";
    }

    /** 时间戳可能是秒或毫秒；小于 10^10 的按秒处理。 */
    private static String formatEpochMaybe(long primary, long fallback) {
        // The fallback is used only when primary is not positive. If both are zero or negative,
        // the result is a dash.
        long value = primary > 0 ? primary : fallback;
        if (value <= 0) return "—";
        // Values below 10^10 are taken as seconds and scaled to milliseconds. For example,
        // 1_700_000_000 becomes 1_700_000_000_000. A millisecond value that small would fall in
        // early 1970, so the cut cannot misread a realistic millisecond timestamp.
        if (value < 10_000_000_000L) value *= 1000L;
        return syncWhen(value);
    }

    private static String blankToDash(String s) {
        return s == null || s.isBlank() ? "—" : s;
    }

    /** 从详情取规格行（sku_items/skuItems，可能是数组或 JSON 字符串）。 */
    private static List<SkuLine> extractSkuLines(JsonNode d) {
        List<SkuLine> out = new ArrayList<>();
        if (d == null) return out;
        JsonNode sku = d.path("sku_items");
        // skuItems is read whenever sku_items is not a non-empty array, including when sku_items
        // is absent.
        if (!sku.isArray() || sku.isEmpty()) sku = d.path("skuItems");
        if (sku.isTextual()) {
            String raw = sku.asText("");
            if (raw.isBlank()) return out;
            // A string that does not parse as JSON yields an empty list instead of throwing.
            try { sku = new ObjectMapper().readTree(raw); } catch (Exception ignored) { return out; }
        }
        if (!sku.isArray()) return out;
        sku.forEach(s -> {
            String name = firstNonBlank(
                    s.path("sku_text").asText(""),
                    s.path("skuText").asText(""),
                    "规格");
            // Price is in fen and goes through Money.fenToDisplay. A missing or non-numeric price
            // or stock shows as 0.
            int price = s.path("price").asInt(0);
            int stock = s.path("stock").asInt(0);
            out.add(new SkuLine(name, Money.fenToDisplay(price), String.valueOf(stock)));
        });
        return out;
    }

    private String shopDisplayName(String userName) {
        if (userName == null || userName.isBlank()) return "未记店铺";
        if (shell != null) for (AppShell.ShopItem s : shell.shopItems())
            if (userName.equals(s.userName())) {
                String label = s.label();
                return label == null || label.isBlank() ? userName : label;
            }
        return userName;
    }

    /** 详情页媒体区容器（由 fillDetailGallery 填充）。 */
    private static VBox newDetailGallery() {
        VBox box = new VBox(10);
        box.getStyleClass().add("detail-gallery");
        return box;
    }

    private static void fillDetailGallery(VBox box, List<String> urls, boolean capThumbs, String tipText, BooleanSupplier stillWanted) {
        box.getChildren().clear();
        int n = urls == null ? 0 : urls.size();
        String tip = tipText == null || tipText.isBlank()
                ? "共 " + n + " 张 · 与闲管家保持一致，客户端不缓存原图"
                : tipText;
        // A null or empty list still shows the tip. When no tipText is given, the count in it is
        // 0.
        if (urls == null || urls.isEmpty()) {
            Label empty = new Label("暂无图片");
            empty.getStyleClass().add("detail-desc-empty");
            StackPane frame = new StackPane(empty);
            frame.getStyleClass().add("detail-hero");
            box.getChildren().add(frame);
            Label tipLbl = Ui.muted(tip);
            tipLbl.setWrapText(true);
            tipLbl.setMaxWidth(400);
            box.getChildren().add(tipLbl);
            return;
        }
        ImageView hero = new ImageView();
        hero.setFitWidth(400);
        hero.setFitHeight(340);
        hero.setPreserveRatio(true);
        StackPane frame = new StackPane(hero);
        frame.getStyleClass().add("detail-hero");
        box.getChildren().add(frame);
        FlowPane row = new FlowPane(8, 8);
        row.getStyleClass().add("detail-thumbs");
        row.setPrefWrapLength(400);
        List<StackPane> thumbCells = new ArrayList<>();
        // With capThumbs on, at most 6 thumbnails are built. Otherwise every URL gets one. The hero
        // always starts on the first URL.
        int limit = Math.min(urls.size(), capThumbs ? 6 : urls.size());
        for (int i = 0; i < limit; i++) {
            String url = urls.get(i);
            ImageView thumb = new ImageView();
            thumb.setFitWidth(60);
            thumb.setFitHeight(60);
            thumb.setPreserveRatio(true);
            StackPane cell = new StackPane(thumb);
            cell.getStyleClass().add("detail-thumb");
            // The first cell starts marked "on" because the hero initially shows urls.get(0).
            if (i == 0) cell.getStyleClass().add("on");
            // A copy of i is taken because the click handler needs an effectively final index.
            int idx = i;
            cell.setOnMouseClicked(e -> onThumbClicked(thumbCells, cell, hero, urls, idx, stillWanted, e));
            thumbCells.add(cell);
            row.getChildren().add(cell);
            Ui.bindRemoteImage(thumb, url, 60, () -> thumb.setImage(null), null, stillWanted);
        }
        Ui.bindRemoteImage(hero, urls.get(0), 400, () -> hero.setImage(null), null, stillWanted);
        if (!row.getChildren().isEmpty()) box.getChildren().add(row);
        Label tipLbl = Ui.muted(tip);
        tipLbl.setWrapText(true);
        tipLbl.setMaxWidth(400);
        box.getChildren().add(tipLbl);
    }

    /** 裂变日志结果列：按动作语义渲染（排队写入/已创建/占用已释放/失败含原因）。 */
    private static String fissionLogResult(String rawStatus, String error) {
        return switch (rawStatus == null ? "" : rawStatus) {
            case "reserved" -> "进行中 · 排队写入草稿";
            case "created" -> "成功 · 草稿已生成，未上架";
            // Both released and purged show the same ended label.
            case "released", "purged" -> "已结束 · 占用已释放";
            case "failed" -> "失败 · " + blankToDash(error);
            default -> blankToDash(Labels.itemStatus(rawStatus));
        };
    }

    /** 状态文案 → 标签样式类（在售 / 异常 / 待发·草稿 / 其余）。 */
    private static String detailTagClass(String status) {
        if (status == null) return "tag-off";
        // Order matters here. "销售" counts as on sale first. A bare "售" counts only without "罄" or
        // "下架", so "售罄" and "售出下架" drop through to tag-off rather than tag-on.
        if (status.contains("销售") || (status.contains("售") && !status.contains("罄") && !status.contains("下架"))) return "tag-on";
        if (status.contains("异常") || status.contains("失败")) return "tag-fail";
        if (status.contains("待") || status.contains("草稿")) return "tag-wait";
        return "tag-off";
    }

    /** 「前缀：值」取全角冒号后的部分；空值为「全部」。 */
    private static String comboWord(String value) {
        if (value == null || value.isBlank()) return "全部";
        // Only the full-width colon splits, at its first occurrence. For example, "状态：在售" gives
        // "在售". Text without it is returned whole.
        int cut = value.indexOf('：');
        return cut >= 0 ? value.substring(cut + 1) : value;
    }

    /** 策略值 → 设置页下拉文案。 */
    private static String settingsStrategyLabel(String value) {
        if (value == null) return "直接随机（省必填，市可选）";
        return switch (value) {
            case "重点地址池随机" -> "重点地址池随机";
            // Both stored spellings map to one label. Reading that label back through
            // settingsStrategyValue yields "手动指定".
            case "手动指定", "手动指定到区县" -> "手动指定到区县";
            default -> "直接随机（省必填，市可选）";
        };
    }

    /** 设置页下拉文案 → 策略值。 */
    private static String settingsStrategyValue(String label) {
        if (label == null) return "直接随机";
        if (label.startsWith("重点地址池")) return "重点地址池随机";
        if (label.startsWith("手动指定")) return "手动指定";
        return "直接随机";
    }

    /** 商品状态码 → 中文标签。 */
    private static String productStatusLabel(int status) {
        return switch (status) {
            case 10 -> "草稿";
            case 21 -> "待发布";
            case 22 -> "在售";
            case 23 -> "售罄";
            case 31 -> "手动下架";
            case 33 -> "售出下架";
            case 36 -> "自动下架";
            case -1 -> "已删除";
            default -> "状态" + status;
        };
    }

    /** 发布状态码 1..5 / 9 → 中文标签；其余按商品状态码解释。 */
    private static String publishStatusLabel(int status) {
        // Codes other than 1–5 and 9 fall back to productStatusLabel, so 22 still reads "在售".
        // Unknown codes read "状态" followed by the number.
        return switch (status) {
            case 1 -> "草稿";
            case 2 -> "待发布";
            case 3 -> "销售中";
            case 4 -> "已下架";
            case 5 -> "已售罄";
            case 9 -> "异常";
            default -> productStatusLabel(status);
        };
    }

    private static String firstText(JsonNode d, String field) {
        String v = d.path(field).asText("");
        if (!v.isBlank()) return v;
        JsonNode shops = d.path("publish_shop");
        // Only the first publish_shop entry is consulted. Later shops are never read, and a blank
        // there still returns "".
        if (shops.isArray() && shops.size() > 0) return shops.get(0).path(field).asText("");
        return "";
    }

    /** 取第一张商品图，没有则返回空串。 */
    private static String firstImageUrl(JsonNode n) {
        if (n == null) return "";
        List<String> urls = FissionPayloads.imageUrls(n);
        return urls.isEmpty() ? "" : urls.get(0);
    }

    /** 把 channel_pv 的属性名和属性值拼成一段文本。 */
    private static String categoryNames(JsonNode d) {
        StringBuilder sb = new StringBuilder();
        JsonNode pv = d.path("channel_pv");
        // Every name/value pair is followed by a space, so non-empty output ends with one.
        if (pv.isArray()) pv.forEach(n -> sb.append(n.path("property_name").asText(""))
                .append(' ').append(n.path("value_name").asText("")).append(' '));
        return sb.toString();
    }

    /** 单个 sourceRef 打开裂变工作台；为空时不做任何事。 */
    private void showFissionWorkbench(String source, String sourceRef) {
        if (sourceRef != null && !sourceRef.isBlank()) {
            showFissionWorkbench(source, List.of(sourceRef));
        }
    }

    /**
     * Builds the three-step fission workbench (source items, parameters, confirm) and opens it on
     * the catalog page when source is "catalog", otherwise on the shop page. An empty or all-blank
     * sourceRefs list returns without opening anything.
     */
    private void showFissionWorkbench(String source, List<String> sourceRefs) {
        List<String> refs = new ArrayList<>();
        if (sourceRefs != null) {
            for (String r : sourceRefs) {
                // Null and blank refs are dropped, and duplicates are dropped while the first-seen
                // order is kept. Table rows are later paired with refs by index, so this order
                // matters.
                if (r != null && !r.isBlank() && !refs.contains(r)) {
                    refs.add(r);
                }
            }
        }
        if (refs.isEmpty()) {
            return;
        }
        JsonNode meNow = null;
        // A failed profile call is ignored, so meNow stays null. The page then opens unlocked with
        // an empty lock message.
        try {
            meNow = api.get("/api/v1/me");
            applyMeFeatures(meNow);
            if (shell != null) {
                shell.bindMe(meNow);
            }
        } catch (Exception ignored) {
        }
        boolean fissionLocked = meNow != null && meNow.path("quota").path("lockFission").asBoolean(false);
        String fissionLockMsg = meNow == null ? "" : meNow.path("copy").path("lock").asText("").trim();
        // This runs after the profile call. Without pro features only the first ref is kept, so
        // sourceMulti below is false even when several items were selected.
        if (refs.size() > 1 && !proFeatures) {
            refs.subList(1, refs.size()).clear();
        }
        String sourceRef = refs.get(0);
        boolean sourceMulti = refs.size() > 1;
        boolean catalogMulti = "catalog".equals(source) && sourceMulti;
        String shopUser = local.get(LocalSettingsStore.SELLER_SHOP);
        TextArea err = Ui.err();
        TextArea head = Ui.copyable("加载母商品…");
        ImageView cover = new ImageView();
        cover.setFitWidth(96);
        cover.setFitHeight(96);
        cover.setPreserveRatio(true);
        var nField = new TextField("1");
        nField.setPrefColumnCount(4);
        nField.setPromptText("条数");
        var nCap = new Label("裂变数量");
        ObservableList<MultiCopyRow> multiRows = FXCollections.observableArrayList();
        var multiSum = Ui.hint("每件默认 1 条，可改；合计 = 各件数量之和。");
        // The number cells are created before refreshEstimate exists, so the handler starts as a
        // no-op and is swapped in further down. Cells read it through this holder.
        final AtomicReference<Runnable> onMultiNChanged = new AtomicReference<>(() -> {
        });
        // Table height is 64 plus 52 per ref, capped at 320. For example, 3 refs give 64 + 156 =
        // 220, while 6 refs would give 376 and are capped at 320.
        TableView<MultiCopyRow> multiTable = Ui.compactTable(Math.min(64 + Math.max(refs.size(), 1) * 52, 320));
        multiTable.setItems(multiRows);
        multiTable.getColumns().add(Ui.thumbCol(MultiCopyRow::coverUrl, 40));
        multiTable.getColumns().add(Ui.ellipsisCol("标题", MultiCopyRow::title, 280));
        TableColumn<MultiCopyRow, String> multiNCol = new TableColumn<>("裂变数量");
        Ui.colCenter(multiNCol);
        multiNCol.setPrefWidth(96);
        multiNCol.setMinWidth(80);
        multiNCol.setMaxWidth(120);
        multiNCol.setCellValueFactory(cd -> cd.getValue().nText());
        multiNCol.setCellFactory(col -> multiNCellFactory(onMultiNChanged, col));
        multiTable.getColumns().add(multiNCol);
        ComboBox<String> strategy = new ComboBox<>();
        strategy.getItems().addAll("直接随机", "重点地址池随机", "手动指定到区县");
        strategy.getSelectionModel().selectFirst();
        AddressPicker picker = new AddressPicker(api);
        ComboBox<String> strength = new ComboBox<>();
        strength.getItems().addAll(FissionDefaults.strengthLabels());
        strength.setValue("适中（推荐）");
        CheckBox reuse = new CheckBox("沿用原商品的自动发货（网盘）");
        reuse.setVisible(false);
        reuse.setManaged(false);
        ComboBox<AppShell.ShopItem> targetShop = new ComboBox<>();
        targetShop.setPromptText("选择店铺");
        targetShop.setMinWidth(0);
        targetShop.setMaxWidth(360);
        targetShop.setPrefWidth(360);
        fillTargetShopBox(targetShop, shopUser);
        String toolbarShopLabel = targetShop.getValue() != null && !targetShop.getValue().label().isBlank()
                ? targetShop.getValue().label()
                : (shopUser.isBlank() ? "当前顶栏店铺" : shopUser);
        var targetHint = Ui.muted("跨店不沿用发货。");
        targetHint.setWrapText(true);
        if (!proFeatures) {
            nCap.setText("裂变数量（单次最多 10，加购提效包不限）");
            fillTargetShopBox(targetShop, shopUser);
            targetShop.setDisable(true);
            targetShop.setVisible(false);
            targetShop.setManaged(false);
            targetHint.setText("没买提效包，只能写到当前顶栏这家店：" + toolbarShopLabel + "。要写到别的店，得先开提效包。");
        }
        if (sourceMulti) {
            nCap.setVisible(false);
            nCap.setManaged(false);
            nField.setVisible(false);
            nField.setManaged(false);
        }
        var catPicker = new CategoryAttrPicker(goofish);
        var catExplain = Ui.muted("只有闲管家没有类目的商品才需要填；已有类目的商品直接沿用，不用动这里。");
        catExplain.setWrapText(true);
        var catInner = new VBox(8, catExplain, catPicker.node());
        catInner.getStyleClass().add("subblock");
        VBox catBox = new VBox(8, workLabel("商品缺类目时，在这里补齐"), catInner);
        catBox.setVisible(false);
        catBox.setManaged(false);
        Label estimate = Ui.hint("");
        TextArea result = Ui.copyable("");
        TextArea log = new TextArea();
        log.setEditable(false);
        log.setPrefRowCount(8);
        log.setWrapText(true);
        TitledPane logPane = new TitledPane("详细过程", log);
        logPane.setExpanded(false);
        var fissionProgress = new Forms.WorkProgress();
        // One-element arrays let the loader and the handlers replace these values after the
        // lambdas have captured them.
        final JsonNode[] mother = {null};
        final String[] kind = {ProductKindDetector.PHYSICAL};
        List<JsonNode> loadedMothers = new ArrayList<>();
        Map<Long, JsonNode> failedMothers = new HashMap<>();
        Runnable refreshEstimate = () -> {
            // Nothing is estimated until the source item has loaded, or until the multi table has
            // rows.
            if (mother[0] == null && (!sourceMulti || multiRows.isEmpty())) {
                return;
            }
            Forms.runIo(() -> {
                final int n;
                final int images;
                if (sourceMulti) {
                    n = sumMultiCopyN(multiRows);
                    images = estimateMultiCopyImages(multiRows);
                } else {
                    n = parseN(nField.getText());
                    // Each copy uses every source image, with at least one counted. For example, 3
                    // images and n = 4 give 12, and an item with no images and n = 5 gives 5.
                    images = Math.max(FissionPayloads.imageUrls(mother[0]).size(), 1) * n;
                }
                // This runs off the FX thread through Forms.runIo. Labels are only touched inside
                // Platform.runLater.
                JsonNode q = api.get("/api/v1/quota/check?source=" + source + "&images=" + images + "&links=" + n);
                Platform.runLater(() -> {
                    if (q.path("ok").asBoolean()) {
                        String hint = q.path("hint").asText("");
                        estimate.setText(hint.isBlank() ? "本次占用 " + n + " 条。" : hint);
                    } else {
                        estimate.setText(q.path("message").asText());
                    }
                });
            }, msg -> Platform.runLater(() -> estimate.setText(msg)));
        };
        // The real handler is installed here, once refreshEstimate exists. An edit in the number
        // column updates both the sum hint and the estimate.
        onMultiNChanged.set(() -> {
            refreshMultiSumHint(multiSum, multiRows);
            refreshEstimate.run();
        });
        nField.textProperty().addListener((o, a, b) -> refreshEstimate.run());
        Node addrPick = picker.node();
        Label poolTip = Ui.muted("从「裂变管理 → 爆款地址池 → 我的地址」里随机取一条，维护好就不用每次填。");
        poolTip.setWrapText(true);
        Button goPool = Ui.ghost("去维护重点地址池");
        goPool.setOnAction(e -> openAddressesHub(e));
        VBox poolHint = new VBox(8, poolTip, goPool);
        poolHint.setVisible(false);
        poolHint.setManaged(false);
        var keepCount = new CheckBox(sourceMulti ? "把这次的每件数量保存为本机默认" : "把这个数量保存为本机默认");
        var keepParam = new CheckBox("把地址策略和图片去重保存为本机默认");
        Runnable syncAddr = () -> {
            String st = strategy.getValue();
            boolean pool = "重点地址池随机".equals(st);
            boolean showAddr = !pool;
            addrPick.setVisible(showAddr);
            addrPick.setManaged(showAddr);
            poolHint.setVisible(pool);
            poolHint.setManaged(pool);
            // The pool strategy leaves the picker mode unchanged because the picker is hidden for
            // it.
            if ("直接随机".equals(st)) {
                picker.setMode(AddressPicker.Mode.SCOPED_RANDOM);
            } else if (st != null && st.startsWith("手动指定")) {
                picker.setMode(AddressPicker.Mode.FULL);
            }
        };
        strategy.setOnAction(e -> syncAddr.run());
        syncAddr.run();
        // Saved defaults may change the count, strategy and strength. In single mode the count is
        // then clamped according to proFeatures; in multi mode nField is hidden and unused.
        applyFissionDefaults(nField, strategy, strength);
        if (!sourceMulti) {
            nField.setText(clampDefaultN(nField.getText(), proFeatures));
        }
        // Run again so the address panel matches whatever strategy the defaults selected.
        syncAddr.run();
        Runnable back = () -> {
            if (isCatalogSource(source)) {
                showCatalog();
            } else {
                showOwnShop();
            }
        };
        var toJobs = Ui.primary("查看任务");
        toJobs.setOnAction(e -> openJobsHub(e));
        var again = Ui.secondary(sourceMulti
                ? (isCatalogSource(source) ? "返回选品库" : "返回我的店铺")
                : "再裂一条");
        again.setOnAction(e -> back.run());
        Button retryFailed = Ui.secondary("重试失败的条");
        keepButtonText(retryFailed);
        retryFailed.setVisible(false);
        retryFailed.setManaged(false);
        Label doneTitle = new Label();
        doneTitle.getStyleClass().add("h2");
        Label doneTip = Ui.muted("请到闲管家草稿箱核对。");
        var failBanner = new Label();
        failBanner.setWrapText(true);
        failBanner.getStyleClass().add("wb-fail-banner");
        failBanner.setVisible(false);
        failBanner.setManaged(false);
        VBox doneBox = new VBox(12, doneTitle, doneTip, failBanner, Ui.toolbar(again, toJobs, retryFailed));
        doneBox.setVisible(false);
        doneBox.setManaged(false);
        VBox summary = new VBox(8);
        Button prev = Ui.ghost("取消");
        Button submit = Ui.primary("提交裂变");
        ArrayList<Long> failedIds = new ArrayList<>();
        retryFailed.setOnAction(e -> retryFailedFissions(failedIds, mother, targetShop, err,
                retryFailed, submit, result, strength, fissionProgress, sourceMulti, failedMothers, source, kind, log,
                e));
        Label afterHint = Ui.hint("请到闲管家草稿箱核对。");
        HBox afterActions = new HBox(8);
        VBox after = new VBox(8, afterHint, afterActions);
        after.setVisible(false);
        after.setManaged(false);
        Forms.runIo(() -> {
            // The list is refilled on each load, so it is cleared first.
            loadedMothers.clear();
            final JsonNode d;
            if ("catalog".equals(source)) {
                for (String r : refs) {
                    loadedMothers.add(api.get("/api/v1/catalog/" + r));
                }
                d = loadedMothers.get(0);
            } else {
                // Shop items cannot be checked without a toolbar shop. The thrown error ends the
                // whole load and its text goes to err.
                if (shopUser.isBlank()) {
                    throw new ApiClient.ApiError(400, "请先在设置里填写密钥并测通，再到顶栏选择店铺。");
                }
                for (String r : refs) {
                    // Refs are parsed as numeric product ids here. If any item is not in the
                    // toolbar shop, the load stops with nothing shown.
                    JsonNode p = goofish.getProduct(Long.parseLong(r));
                    if (!FissionPayloads.belongsToShop(p, shopUser)) {
                        throw new ApiClient.ApiError(400, "商品不属于顶栏店铺（" + shopUser + "）。请换顶栏店铺，或取消不属于该店的勾选。");
                    }
                    loadedMothers.add(p);
                }
                d = loadedMothers.get(0);
                if (!sourceMulti) {
                    // In single shop mode the list is emptied after the first item is taken. In
                    // catalog mode it keeps every loaded item, even when only one was loaded.
                    loadedMothers.clear();
                }
            }
            Platform.runLater(() -> {
                mother[0] = d;
                String title = d.path("title").asText("");
                if (title.isBlank()) {
                    title = firstText(d, "title");
                }
                if (sourceMulti) {
                    multiRows.clear();
                    for (int i = 0; i < loadedMothers.size(); i++) {
                        JsonNode m = loadedMothers.get(i);
                        // The load loop appended items in ref order, so index i of loadedMothers
                        // belongs to refs.get(i).
                        String ref = refs.get(i);
                        String t = m.path("title").asText("");
                        if (t.isBlank()) {
                            t = firstText(m, "title");
                        }
                        multiRows.add(new MultiCopyRow(ref, m, t, firstImageUrl(m), "1"));
                    }
                    refreshMultiSumHint(multiSum, multiRows);
                }
                // Both snake_case and camelCase field names are accepted, with snake_case tried
                // first.
                String cat = d.path("channel_cat_id").asText(d.path("channelCatId").asText(""));
                // Catalog items carry their kind, defaulting to "physical". Shop items have it
                // derived from category id, category names and title.
                kind[0] = "catalog".equals(source) ? d.path("goodsKind").asText(ProductKindDetector.PHYSICAL)
                        : ProductKindDetector.detect(cat + " " + categoryNames(d), title);
                String motherShop = String.join("、", FissionPayloads.shopUsers(d));
                String target = targetShopUser(targetShop);
                String shopLine = "";
                if (!motherShop.isBlank()) {
                    shopLine += "  母商品店 " + motherShop;
                }
                if (!target.isBlank()) {
                    shopLine += "  裂变到 " + target;
                } else if (!shopUser.isBlank()) {
                    shopLine += "  当前店铺 " + shopUser;
                }
                if (sourceMulti) {
                    head.setText("已选 " + loadedMothers.size() + " 件，请在下表为每件填写裂变数量" + shopLine);
                } else {
                    String idLabel = isCatalogSource(source) ? "选品库ID" : "管家商品ID";
                    String idVal = sourceRef;
                    if (!isCatalogSource(source)) {
                        // A positive product id from the loaded item replaces the raw ref in the
                        // header. Otherwise the ref is shown.
                        long pid = d.path("product_id").asLong(d.path("productId").asLong(0));
                        if (pid > 0) {
                            idVal = String.valueOf(pid);
                        }
                    }
                    head.setText(title + "\n" + idLabel + " " + idVal + " · "
                            + Money.fenToDisplay(d.path("price").asInt(0)) + shopLine);
                }
                String coverUrl = firstImageUrl(d);
                // A cover is shown only in single mode, because the table has its own thumbnails.
                if (!coverUrl.isBlank() && !sourceMulti) {
                    Ui.bindRemoteImage(cover, coverUrl, 96, () -> cover.setImage(null), null);
                }
                if (sourceMulti) {
                    reuse.setSelected(false);
                    reuse.setVisible(false);
                    reuse.setManaged(false);
                } else {
                    syncReuseForTarget(reuse, source, kind[0], d, target);
                }
                // The category block is never shown in multi mode.
                boolean missing = !sourceMulti && d.path("missingCategory").asBoolean();
                catBox.setVisible(missing);
                catBox.setManaged(missing);
                if (missing) {
                    String preferCat = d.path("myChannelCatId").asText(d.path("channelCatId").asText(""));
                    String preferPv = d.path("myChannelPv").asText(d.path("channelPv").asText(""));
                    // The camelCase field wins when it is present and not null, otherwise the
                    // snake_case one is used. Both default to 2.
                    int itemBiz = d.has("itemBizType") && !d.get("itemBizType").isNull()
                            ? d.path("itemBizType").asInt(2) : d.path("item_biz_type").asInt(2);
                    int spBiz = parseSpBiz(d);
                    // A "material" item with no industry value is given 99. Any other item with no
                    // positive value gets the manual-only picker.
                    if (ProductKindDetector.MATERIAL.equals(kind[0]) && spBiz <= 0) {
                        spBiz = 99;
                    }
                    if (spBiz <= 0) {
                        catPicker.showManualOnly("商品未填行业，暂时不能选类目。请先在闲管家补上行业。");
                    } else {
                        catPicker.configure(itemBiz, spBiz, preferCat, preferPv);
                    }
                }
                refreshEstimate.run();
            });
        }, err::setText);
        // This rebuilds the header when the target shop changes. Unlike the load step, a blank
        // target adds no "current shop" fallback text.
        Runnable refreshTargetLine = () -> {
            if (mother[0] == null) {
                return;
            }
            JsonNode d = mother[0];
            String target = targetShopUser(targetShop);
            if (sourceMulti) {
                String shopLine = target.isBlank() ? "" : "  裂变到 " + target;
                head.setText("已选 " + loadedMothers.size() + " 件，请在下表为每件填写裂变数量" + shopLine);
                reuse.setSelected(false);
                reuse.setVisible(false);
                reuse.setManaged(false);
                return;
            }
            String title = d.path("title").asText("");
            if (title.isBlank()) {
                title = firstText(d, "title");
            }
            String motherShop = String.join("、", FissionPayloads.shopUsers(d));
            String shopLine = "";
            if (!motherShop.isBlank()) {
                shopLine += "  母商品店 " + motherShop;
            }
            if (!target.isBlank()) {
                shopLine += "  裂变到 " + target;
            }
            String idLabel = isCatalogSource(source) ? "选品库ID" : "管家商品ID";
            String idVal = sourceRef;
            if (!isCatalogSource(source)) {
                long pid = d.path("product_id").asLong(d.path("productId").asLong(0));
                if (pid > 0) {
                    idVal = String.valueOf(pid);
                }
            }
            head.setText(title + "\n" + idLabel + " " + idVal + " · "
                    + Money.fenToDisplay(d.path("price").asInt(0)) + shopLine);
            syncReuseForTarget(reuse, source, kind[0], d, target);
        };
        targetShop.setOnAction(e -> refreshTargetLine.run());
        // Submit receives the lock flag captured when the page opened, together with the live step
        // state.
        submit.setOnAction(e -> submitFissionWorkbench(fissionLocked, err, fissionLockMsg, mother,
                sourceMulti, multiRows, source, catalogMulti, loadedMothers, catPicker, nField, sourceRef, targetShop,
                reuse, strength, strategy, submit, multiTable, result, fissionProgress, log, picker, kind, failedIds,
                failedMothers, after, summary, logPane, doneTitle, failBanner, doneBox, retryFailed, prev, keepCount,
                keepParam, e));
        var backLink = Ui.link(isCatalogSource(source) ? "← 返回选品库" : "← 返回我的店铺", back);
        // 0 is passed when pro features are on, which matches the note saying the count has no
        // cap. Otherwise the cap is 10.
        int countCap = proFeatures ? 0 : 10;
        Label countLabel = workLabel("这次裂几条");
        countLabel.setStyle("-fx-padding: 0;");
        Label countNote = Ui.muted(proFeatures ? "有提效包，数量不封顶" : "没买提效包，单次最多 10 条");
        HBox countRow = new HBox(10, countLabel, stepper(nField, () -> {
        }, countCap), countNote);
        countRow.setAlignment(Pos.CENTER_LEFT);
        VBox motherText = new VBox(10, head, countRow, estimate, keepCount);
        motherText.setFillWidth(true);
        HBox.setHgrow(motherText, Priority.ALWAYS);
        // A JavaFX node can have only one parent. In multi mode, adding estimate and keepCount
        // here moves them out of motherText and under the table.
        Node motherBlock = sourceMulti ? new VBox(8, workLabel("每一件分别裂几条（默认 1）"),
                multiTable, multiSum, estimate, keepCount) : new HBox(16, cover, motherText);
        var motherCard = new VBox(10, motherBlock);
        Node targetBody = proFeatures ? new VBox(8, targetShop, targetHint) : targetHint;
        var targetCard = new VBox(8, workLabel("裂变到哪家店"), targetBody);
        Pane addrCards = optionCards(new String[][]{
                {"直接随机", "直接随机", "省份必填、城市可选，系统随机生成"},
                {"重点地址池随机", "重点地址池随机", "从你维护的重点地址里随机取"},
                {"手动指定到区县", "手动指定到区县", "自己选省市县，其他信息随机"}},
                strategy.getValue(), value -> {
                    strategy.setValue(value);
                    syncAddr.run();
                }, true);
        var addrCard = new VBox(8, workLabel("收货地址怎么定"), addrCards, addrPick, poolHint, reuse);
        Pane dedupCards = optionCards(new String[][]{
                {"轻改（更像原图）", "轻改", "更像原图，重复风险高一点"},
                {"适中（推荐）", "适中（推荐）", "改动和原图比较均衡"},
                {"重改（变化更大）", "重改", "变化更大，重复风险最低"}}, strength.getValue(),
                strength::setValue, true);
        var dedupCard = new VBox(8, workLabel("图片怎么去重"), dedupCards);
        for (var block : List.of(motherCard, targetCard, addrCard, dedupCard)) {
            block.getStyleClass().add("wb-block");
        }
        Label sumSrc = new Label("—");
        Label sumN = new Label("—");
        Label sumAddr = new Label("—");
        Label sumDedup = new Label("—");
        Label sumShop = new Label("—");
        Label draftNote = Ui.muted("提交后是闲管家草稿，不会直接上架。请在闲管家草稿箱核对后再发。");
        draftNote.setWrapText(true);
        summary.getChildren().setAll(
                confirmLine("源商品", sumSrc),
                confirmLine("生成数量", sumN),
                confirmLine("地址策略", sumAddr),
                confirmLine("图片去重", sumDedup),
                confirmLine("目标店铺", sumShop),
                draftNote);
        VBox stepOne = new VBox(12, motherCard);
        VBox stepTwo = new VBox(18, addrCard, dedupCard, targetCard, catBox, keepParam);
        VBox stepThree = new VBox(12,
                workLabel("核对一下"), summary, fissionProgress.node(), result, after, logPane, err, doneBox);
        stepOne.getStyleClass().add("wbody");
        stepTwo.getStyleClass().add("wbody");
        stepThree.getStyleClass().add("wbody");
        stepTwo.setVisible(false);
        stepTwo.setManaged(false);
        stepThree.setVisible(false);
        stepThree.setManaged(false);
        HBox stepMark1 = workStep("1", "源商品", true);
        HBox stepMark2 = workStep("2", "参数", false);
        HBox stepMark3 = workStep("3", "确认", false);
        HBox steps = new HBox(10, stepMark1, workLine(), stepMark2, workLine(), stepMark3);
        steps.getStyleClass().add("wsteps");
        steps.setAlignment(Pos.CENTER_LEFT);
        // The step counter runs from 1 to 3. "Previous" on step 1 leaves the page instead of going
        // to step 0.
        int[] step = {1};
        var next = Ui.primary("下一步");
        Runnable paintStep = () -> {
            boolean one = step[0] == 1;
            boolean two = step[0] == 2;
            boolean three = step[0] == 3;
            stepOne.setVisible(one);
            stepOne.setManaged(one);
            stepTwo.setVisible(two);
            stepTwo.setManaged(two);
            stepThree.setVisible(three);
            stepThree.setManaged(three);
            // The first mark counts as reached on every step. The third is only ever marked as
            // current.
            markWorkStep(stepMark1, one || step[0] > 1, one);
            markWorkStep(stepMark2, step[0] > 2, two);
            markWorkStep(stepMark3, false, three);
            prev.setText(one ? "取消" : "上一步");
            next.setVisible(!three);
            next.setManaged(!three);
            submit.setVisible(three);
            submit.setManaged(three);
            if (two) {
                // This is deferred so that step two is visible and styled before its option hosts
                // are measured and snapped.
                Platform.runLater(() -> {
                    stepTwo.applyCss();
                    snapWoptHostsUnder(stepTwo);
                    stepTwo.requestLayout();
                });
            }
        };
        prev.setOnAction(e -> {
            if (step[0] == 1) {
                back.run();
                return;
            }
            step[0]--;
            paintStep.run();
        });
        next.setOnAction(e -> onFissionNext(step, targetShop, sourceMulti, loadedMothers,
                mother, sumSrc, sumN, nField, sumAddr, strategy, sumDedup, strength, sumShop, paintStep, e));
        var footGap = new Region();
        HBox.setHgrow(footGap, Priority.ALWAYS);
        var foot = new HBox(10, prev, footGap, submit, next);
        foot.getStyleClass().add("wfoot");
        foot.setAlignment(Pos.CENTER_LEFT);
        // Submit stays hidden until paintStep shows step 3, because paintStep has not run yet at
        // this point.
        submit.setVisible(false);
        submit.setManaged(false);
        var wbMeta = Ui.pageMeta(sourceMulti ? "已选商品，每件单独填数量。产出的是闲管家草稿，不会直接上架"
                : "单件裂变。产出的是闲管家草稿，不会直接上架");
        var page = Ui.pageNodes(new VBox(4, backLink, Ui.pageHead("裂变工作台", wbMeta)),
                Ui.sheet(steps, stepOne, stepTwo, stepThree, foot));
        open(isCatalogSource(source) ? "catalog" : "shop", Ui.scroll(page));
        // The lock is applied after the page opens. When the server sends no message, a default
        // text is shown.
        if (fissionLocked) {
            err.setText(fissionLockMsg.isBlank() ? "裂变已锁定，暂时不能提交。" : fissionLockMsg);
            submit.setDisable(true);
        }
    }

    private void fillTargetShopBox(ComboBox<AppShell.ShopItem> box, String prefer) {
        List<AppShell.ShopItem> items = shell == null ? List.of() : shell.shopItems();
        box.getItems().setAll(items);
        AppShell.ShopItem match = null;
        if (prefer != null && !prefer.isBlank()) {
            match = items.stream().filter(s -> prefer.equals(s.userName())).findFirst().orElse(null);
        }
        // With no match the value becomes null, so a previous selection never survives a refill.
        box.setValue(match);
        box.setDisable(items.isEmpty());
    }

    private static String targetShopUser(ComboBox<AppShell.ShopItem> box) {
        AppShell.ShopItem item = box == null ? null : box.getValue();
        return item == null ? "" : item.userName();
    }

    /**
     * The toolbar shop is checked first, even when a target shop is picked. Without pro features,
     * or with an empty pick, the toolbar shop is used.
     */
    private String resolveFissionTargetShop(ComboBox<AppShell.ShopItem> targetShop, boolean proFeatures) {
        String toolbar = local.get(LocalSettingsStore.SELLER_SHOP);
        if (toolbar == null || toolbar.isBlank()) {
            throw new ApiClient.ApiError(400, "请先在顶栏选择店铺。");
        }
        if (!shopInAuthorizeList(toolbar)) {
            throw new ApiClient.ApiError(400, "顶栏店铺已失效，请到设置测通后重新选择。");
        }
        if (!proFeatures) {
            return toolbar;
        }
        String selected = targetShopUser(targetShop);
        if (selected.isBlank()) {
            return toolbar;
        }
        if (!shopInAuthorizeList(selected)) {
            throw new ApiClient.ApiError(400, "裂变目标店不在已授权店铺列表中，请重新选择。");
        }
        return selected;
    }

    private boolean shopInAuthorizeList(String userName) {
        if (userName == null || userName.isBlank() || shell == null) {
            return false;
        }
        return shell.shopItems().stream().anyMatch(s -> userName.equals(s.userName()));
    }

    private static void syncReuseForTarget(CheckBox reuse, String source, String goodsKind, JsonNode mother,
        String targetUser) {
        // Reuse is offered only for shop-sourced mothers that belong to the target shop and whose
        // kind allows reuse.
        boolean show = "shop".equals(source)
            && ProductKindDetector.showReuseDelivery(goodsKind) && mother != null
            && targetUser != null && !targetUser.isBlank() && FissionPayloads.belongsToShop(mother, targetUser);
        reuse.setVisible(show);
        // Unmanaged nodes take no layout space while hidden.
        reuse.setManaged(show);
        // A hidden box is also unchecked, so it can never submit a stale choice.
        if (!show) {
            reuse.setSelected(false);
        }
    }

    private static boolean isCatalogSource(String source) {
        return "catalog".equals(source);
    }

    private static String resolveFissionCatId(CategoryAttrPicker picker, TextField fallback, JsonNode mother) {
        String fromPicker = picker == null ? "" : picker.channelCatId();
        if (fromPicker != null && !fromPicker.isBlank()) {
            return fromPicker.trim();
        }
        // Once the picker rejects the remembered category, neither the text field nor the mother's
        // category is used.
        if (picker != null && picker.rejectRemembered()) {
            return "";
        }
        if (fallback != null && fallback.isVisible() && fallback.isManaged() && fallback.getText() != null
            && !fallback.getText().isBlank()) {
            return fallback.getText().trim();
        }
        if (mother != null) {
            // path() never returns null; a missing camelCase key yields the snake_case value, and
            // "" when both are absent.
            String m = mother.path("channelCatId").asText(mother.path("channel_cat_id").asText(""));
            if (!m.isBlank()) {
                return m.trim();
            }
        }
        return "";
    }

    private static String resolveFissionPv(CategoryAttrPicker picker, TextField fallback) {
        // Property values come from the picker only when it has a category; unlike the category
        // id, the mother is never consulted.
        if (picker != null && !picker.channelCatId().isBlank()) {
            return picker.channelPvJson();
        }
        if (fallback != null && fallback.isVisible() && fallback.isManaged() && fallback.getText() != null
            && !fallback.getText().isBlank()) {
            return fallback.getText().trim();
        }
        return "";
    }

    private static int parseSpBiz(JsonNode node) {
        if (node == null) {
            return 0;
        }
        // Only numeric nodes pass canConvertToInt, so a text value such as "42" skips both checks
        // and is parsed further down.
        if (node.has("spBizType") && node.get("spBizType").canConvertToInt()) {
            return node.path("spBizType").asInt(0);
        }
        if (node.has("sp_biz_type") && node.get("sp_biz_type").canConvertToInt()) {
            return node.path("sp_biz_type").asInt(0);
        }
        // When both keys hold text, the camelCase key wins over the snake_case one. Unparsable or
        // blank text gives 0.
        String raw = node.path("spBizType").asText(node.path("sp_biz_type").asText(""));
        if (raw == null || raw.isBlank()) {
            return 0;
        }
        try {
            return Integer.parseInt(raw.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static int parseN(String raw) {
        try {
            // Null counts as "1", but blank text fails parsing and gives "数量无效". ApiError thrown
            // inside the try is not caught by the NumberFormatException handler.
            int n = Integer.parseInt(raw == null ? "1" : raw.trim());
            if (n < 1) {
                throw new ApiClient.ApiError(400, "数量至少为 1");
            }
            if (FissionNRules.exceedsTechnicalMax(n)) {
                throw new ApiClient.ApiError(400, FissionNRules.technicalMaxMessage());
            }
            return n;
        } catch (NumberFormatException e) {
            throw new ApiClient.ApiError(400, "数量无效");
        }
    }

    private static int sumMultiCopyN(List<MultiCopyRow> rows) {
        int sum = 0;
        for (MultiCopyRow row : rows) {
            try {
                // Invalid cells add nothing, so the hint still shows a total while some rows are
                // unfinished.
                sum = FissionNRules.addCopies(sum, parseN(row.nText().get()));
            } catch (ApiClient.ApiError ignored) {
                // 合计时忽略非法格
            }
        }
        return sum;
    }

    private static int estimateMultiCopyImages(List<MultiCopyRow> rows) {
        int images = 0;
        for (MultiCopyRow row : rows) {
            // Every row counts at least one image. Example: 3 images and n=4 give 12; if n is
            // invalid or the product overflows, the row adds 3.
            int per = Math.max(FissionPayloads.imageUrls(row.mother()).size(), 1);
            try {
                int n = parseN(row.nText().get());
                images = FissionNRules.addCopies(images, Math.multiplyExact(per, n));
            } catch (ApiClient.ApiError | ArithmeticException ignored) {
                images = FissionNRules.addCopies(images, per);
            }
        }
        return images;
    }

    private static void refreshMultiSumHint(Label multiSum, List<MultiCopyRow> rows) {
        int total = sumMultiCopyN(rows);
        String tip = "合计 " + total + " 条";
        if (FissionNRules.needsLargeBatchConfirm(total)) {
            tip += " · 提交前会再和你确认一次";
        }
        multiSum.setText(tip);
    }

    private static String shortDedupLabel(String raw) {
        return switch (FissionDefaults.normalizeStrength(raw)) {
            case "WEAK" -> "轻改";
            case "STRONG" -> "重改";
            // Any strength other than WEAK or STRONG shows the recommended middle level.
            default -> "适中（推荐）";
        };
    }

    private static String multiDefaultN(List<MultiCopyRow> rows) {
        if (rows == null || rows.isEmpty()) {
            return "1";
        }
        // Insertion order plus the strict ">" below means ties go to the first value seen.
        // Example: rows 2,3,3,2 give "2".
        LinkedHashMap<String, Integer> freq = new LinkedHashMap<>();
        for (MultiCopyRow row : rows) {
            String n = FissionDefaults.sanitizeN(row.nText().get());
            freq.merge(n, 1, Integer::sum);
        }
        String best = "1";
        int bestCount = -1;
        for (Map.Entry<String, Integer> e : freq.entrySet()) {
            if (e.getValue() > bestCount) {
                best = e.getKey();
                bestCount = e.getValue();
            }
        }
        return best;
    }

    private String assetsListUrl(String status) {
        // A blank status lists active assets.
        String st = status == null || status.isBlank() ? "active" : status.trim();
        StringBuilder url = new StringBuilder("/api/v1/assets?status=").append(st);
        appendShopQuery(url);
        return url.toString();
    }

    private String jobsListUrl() {
        StringBuilder url = new StringBuilder("/api/v1/fission/jobs");
        appendShopQuery(url);
        return url.toString();
    }

    private void appendShopQuery(StringBuilder url) {
        String shop = selectedShopOrEmpty();
        if (shop.isBlank()) {
            return;
        }
        String encoded;
        try {
            encoded = URLEncoder.encode(shop, StandardCharsets.UTF_8);
        } catch (Exception e) {
            encoded = shop;
        }
        // Joins with "&" when the URL already has a query, as the assets URL does.
        url.append(url.indexOf("?") >= 0 ? "&" : "?").append("shop=").append(encoded);
    }

    private String selectedShopOrEmpty() {
        String shop = local.get(LocalSettingsStore.SELLER_SHOP);
        return shop == null ? "" : shop.trim();
    }

    private boolean hasSelectedShop() {
        String shop = selectedShopOrEmpty();
        if (shop.isBlank()) {
            return false;
        }
        // With no shop list loaded, any non-blank toolbar shop passes. Once shops are known, it
        // must be one of them.
        if (shell != null && shell.shopCount() != 0) {
            return shopInAuthorizeList(shop);
        }
        return true;
    }

    private String selectedShopGateMessage() {
        String shop = selectedShopOrEmpty();
        if (shop.isBlank()) {
            return "请先在顶栏选择店铺。";
        }
        return "顶栏店铺已失效，请到设置测通后重新选择。";
    }

    /**
     * Both overloads pass a callback that does nothing; this one always autoloads.
     */
    private Node buildAssetsPage(JsonNode preloadedActive) {
        return buildAssetsPage(preloadedActive, true, n -> {
        });
    }

    private Node buildAssetsPage(JsonNode preloadedActive, boolean autoload) {
        return buildAssetsPage(preloadedActive, autoload, n -> {
        });
    }

  private Node buildAssetsPage(JsonNode preloadedActive, boolean autoload, IntConsumer onActiveCount) {
    TextArea err = Ui.err();
    ComboBox<String> occupancy = new ComboBox<>();
    occupancy.getItems().addAll("占用：全部", "使用中", "已释放");
    occupancy.getSelectionModel().select("占用：全部");
    TableView<AssetRow> table = Ui.table();
    table.getStyleClass().add("fission-table");
    table.setColumnResizePolicy(TableView.UNCONSTRAINED_RESIZE_POLICY);
    Label empty = new Label("加载中…");
    table.setPlaceholder(empty);
    CheckBox pickAll = new CheckBox();
    TableColumn<AssetRow, Void> pickCol = Ui.checkCol(AssetRow::canOperate, AssetRow::chosen);
    pickCol.setGraphic(pickAll);
    table.getColumns().add(pickCol);
    table.getColumns().add(Ui.indexCol());
    table.getColumns().add(Ui.thumbCol(AssetRow::coverUrl, 52));
    TableColumn<AssetRow, String> titleCol = Ui.ellipsisCol("标题", AssetRow::title, 220);
    titleCol.setMinWidth(140);
    titleCol.setMaxWidth(Double.MAX_VALUE);
    table.getColumns().add(titleCol);
    TableColumn<AssetRow, String> shopCol = Ui.ellipsisCol("店铺", AssetRow::shop, 100);
    shopCol.setMinWidth(72);
    table.getColumns().add(shopCol);
    TableColumn<AssetRow, String> addrCol = Ui.ellipsisCol("地址", AssetRow::address, 110);
    addrCol.setMinWidth(80);
    table.getColumns().add(addrCol);
    col(table, "张数", AssetRow::images, 52);
    TableColumn<AssetRow, Void> statusCol = Ui.tagCol("状态", AssetRow::hint, AssetRow::tagClass);
    table.getColumns().add(statusCol);
    col(table, "裂变时间", AssetRow::fissionAt, 108);
    col(table, "释放时间", AssetRow::releasedAt, 108);
    col(table, "最近访问", AssetRow::accessed, 108);
    Forms.WorkProgress progress = new Forms.WorkProgress();
    // One-element arrays let the lambdas below update shared state.
    int[] coldDays = {30};
    boolean[] loadedOnce = {false};
    // This starts as a no-op because row listeners added in applyAssets can fire when preloaded
    // data is applied, before the real refresher is assigned below.
    Runnable[] refreshAssetPickUi = {() -> {}};
    Consumer<JsonNode> applyAssets = data -> {
      if (data == null) return;
      // The server's idle threshold, defaulting to 30. It drives row hints and the initial value
      // in the idle-days dialog.
      coldDays[0] = data.path("coldDays").asInt(30);
      ObservableList<AssetRow> rows = FXCollections.observableArrayList();
      JsonNode items = data.path("items");
      int activeCount = 0;
      if (items != null && items.isArray()) {
        for (JsonNode it : items) {
          AssetRow row = AssetRow.from(it, coldDays[0]);
          // Only operable rows count toward the reported active number, whichever occupancy filter
          // is loaded.
          if (row.canOperate()) activeCount++;
          row.chosen().addListener((obs, was, on) ->
              onPickChanged(refreshAssetPickUi, obs, was, on));
          rows.add(row);
        }
      }
      if (onActiveCount != null) onActiveCount.accept(activeCount);
      String picked = comboWord(occupancy.getValue());
      String sellerShop = local.get(LocalSettingsStore.SELLER_SHOP);
      String shopBit = sellerShop != null && !sellerShop.isBlank() ? "（当前店）" : "";
      empty.setText("全部".equals(picked)
          ? "还没有图片占用记录" + shopBit
              + "。换店或裂变后点刷新。含「未记店铺」旧数据时可释放，对账后会按详情补店名。"
          : "已释放".equals(picked)
              ? "没有已释放的记录" + shopBit + "。"
              : "还没有占用中的商品" + shopBit
                  + "。换店或裂变后点刷新。含「未记店铺」旧数据时可释放，对账后会按详情补店名。");
      // After the first successful load, reloads keep the current placeholder instead of showing
      // loading again. Failure text is likewise shown only before the first load.
      loadedOnce[0] = true;
      table.setItems(rows);
      // Rows are replaced, so the header checkbox is cleared and the batch bar recounted.
      pickAll.setSelected(false);
      refreshAssetPickUi[0].run();
    };
    // Preloaded data is ignored without a selected shop. When it is applied, loadedOnce skips the
    // automatic load at the end.
    if (preloadedActive != null && hasSelectedShop()) {
      applyAssets.accept(preloadedActive);
    }
    Runnable load = () -> {
      // With no shop, the table is emptied and the gate message stays as the placeholder.
      if (!hasSelectedShop()) {
        table.getItems().clear();
        empty.setText(selectedShopGateMessage());
        loadedOnce[0] = true;
        return;
      }
      if (!loadedOnce[0]) empty.setText("加载中…");
      Forms.runIo(() -> {
        String picked = comboWord(occupancy.getValue());
        // 全部 maps to all, 已释放 to released, and anything else to active.
        String st = "全部".equals(picked) ? "all"
            : "已释放".equals(picked) ? "released" : "active";
        JsonNode data = api.get(assetsListUrl(st));
        Platform.runLater(() -> applyAssets.accept(data));
      }, msg -> Platform.runLater(() -> {
        if (!loadedOnce[0]) empty.setText("加载失败，请点刷新重试。");
        err.setText(msg);
      }));
    };
    assetsPageReload = load;
    pickAll.setOnAction(e -> togglePickAll(pickAll, table, refreshAssetPickUi, e));
    Button refresh = Ui.secondary("刷新");
    refresh.setOnAction(e -> onRefreshClicked(load, e));
    occupancy.setOnAction(e -> onOccupancyClicked(load, e));
    Button releasePicked = Ui.danger("释放所选");
    Button cold = Ui.secondary("释放久未访问");
    Button releasePickedBatch = Ui.danger("释放所选");
    Button coldBatch = Ui.danger("释放久未访问");
    cold.setTooltip(new Tooltip("按未访问天数批量释放占用（仍在售的不会删）"));
    coldBatch.setTooltip(cold.getTooltip());
    releasePicked.setTooltip(new Tooltip("释放勾选中的占用。删前再对照闲管家：查不清不删，仍在售要再确认一次"));
    releasePickedBatch.setTooltip(releasePicked.getTooltip());
    keepButtonText(cold);
    Button sync = Ui.secondary("和闲管家对一下");
    Label syncHint = Ui.toolbarNote("「和闲管家对一下」：商品已下架或不存在时才删图，删图不扣流量");
    Label shopHint = Ui.toolbarNote("闲鱼链接只带商品编号，店铺以本列为准；「未记店铺」对账后按详情补上");
    // These controls are disabled together while a release or sync runs.
    Node[] assetActions = {occupancy, refresh, releasePicked, releasePickedBatch, sync, cold, coldBatch, pickAll};
    refreshAssetPickUi[0] = () -> {
      int n = 0;
      for (AssetRow row : table.getItems()) {
        // Checked rows that cannot operate are ignored here and in doReleasePicked.
        if (row.canOperate() && row.chosen().get()) n++;
      }
      if (shell != null) {
        // The second argument is the total row count, including rows that cannot be released.
        shell.setBatch(n, table.getItems() == null ? 0 : table.getItems().size(),
            () -> {
              pickAll.setSelected(false);
              for (AssetRow row : table.getItems())
                row.chosen().set(false);
            },
            coldBatch, releasePickedBatch);
      }
    };
    table.getColumns().add(Ui.actionsCol("操作", 300, new Ui.RowAction[]{
        Ui.RowAction.link("详情", AssetRow::canOpenChild, row -> openFissionChild(row.xianId())),
        Ui.RowAction.link("母商品", AssetRow::canOpenMother,
            row -> openFissionMother(row.sourceRaw(), row.sourceRef())),
        Ui.RowAction.link("打开", AssetRow::canOpen, this::openAssetItem),
        Ui.RowAction.link("复制", AssetRow::canOpen, row -> copyAssetItemUrl(row, err)),
        Ui.RowAction.ghost("释放占用", AssetRow::canOperate,
            row -> releaseManualAssetRow(row, progress, err, load, assetActions))
    }));
    table.widthProperty().addListener((obs, oldW, newW) ->
        resizeTitleColumn(titleCol, obs, oldW, newW));
    Runnable doReleasePicked = () -> {
      List<AssetRow> picked = new ArrayList<>();
      for (AssetRow row : table.getItems()) {
        if (row.canOperate() && row.chosen().get()) picked.add(row);
      }
      if (picked.isEmpty()) {
        Ui.info("请先勾选要释放的占用。");
        return;
      }
      releasePickedAssets(picked, progress, err, load, assetActions);
    };
    releasePicked.setOnAction(e -> onReleasePickedClicked(doReleasePicked, e));
    releasePickedBatch.setOnAction(e -> onBatchReleasePickedClicked(doReleasePicked, e));
    Runnable doReleaseCold = () -> {
      // The preview count comes from the rows on screen, but the release below refetches the
      // active list from the server, so the two numbers can differ.
      Integer days = askIdleDays(coldDays[0], d -> {
        int n = 0;
        for (AssetRow row : table.getItems()) {
          if (row.canOperate() && idleLongerThan(row, d)) n++;
        }
        return n;
      });
      if (days == null) return;
      Forms.runIo(() -> {
        setBusy(true, assetActions);
        progress.start("正在查找超过 " + days + " 天未访问的占用…");
        try {
          // The shop is checked again on the worker because it may have changed while the dialog
          // was open. The error goes to the failure handler like any other ApiError.
          if (!hasSelectedShop()) {
            throw new ApiClient.ApiError(400, selectedShopGateMessage());
          }
          JsonNode data = api.get(assetsListUrl("active"));
          JsonNode items = data.path("items");
          List<JsonNode> idle = new ArrayList<>();
          if (items.isArray()) {
            for (JsonNode it : items) {
              // Items whose stored hint already says listed are dropped before probing, so they
              // are not counted in sellingSkip.
              if (!idleLongerThan(it, days)
                  || OccupancyHints.listedOnXianyu(it.path("goofishHint").asText(""))) {
                continue;
              }
              idle.add(it);
            }
          }
          if (idle.isEmpty()) {
            throw new ApiClient.ApiError(400, "没有超过 " + days + " 天未访问的占用。");
          }
          List<Long> itemIds = new ArrayList<>();
          List<String> titles = new ArrayList<>();
          int images = 0;
          int sellingSkip = 0;
          int unsureSkip = 0;
          int i = 0;
          // First pass: probe each idle item live; skip anything still listed or unclear.
          for (JsonNode it : idle) {
            i++;
            // Progress shows completed items before the probe runs. The third of five shows 2/5.
            progress.set(i - 1, idle.size(), "现查管家 " + i + "/" + idle.size() + "  " + it.path("title").asText(""));
            OccupancyProbe probe = probeOccupancy(it.path("xianProductId").asText(""),
                it.path("shopUsername").asText(""));
            if (OccupancyHints.listedOnXianyu(probe.status())) {
              sellingSkip++;
              continue;
            }
            if (!coldReleaseSafeAfterProbe(probe.status())) {
              unsureSkip++;
              continue;
            }
            itemIds.add(it.path("itemId").asLong());
            titles.add(it.path("title").asText(""));
            images += it.path("imageCount").asInt();
          }
          // The selling wording wins whenever any item was skipped as still listed, even if others
          // were unclear.
          if (itemIds.isEmpty()) {
            throw new ApiClient.ApiError(400, sellingSkip > 0
                ? "超过 " + days + " 天未访问的都还在售或查不清，不会删图。"
                : "现查后没有可释放的久未访问占用。");
          }
          String copy = releaseConfirmCopy(itemIds.size(), images, titles,
              "超过 " + days + " 天未访问（已现查管家）",
              "释放后闲鱼前台不裂，闲管家里的图会裂。仍在售与查不清的不会删。是否继续？");
          // This runs on the worker, so the worker waits here for the user's answer. On cancel,
          // finally still clears busy.
          if (!waitConfirm(copy)) {
            progress.finish("已取消");
            return;
          }
          // Second pass after confirmation: probe again right before deleting.
          List<Long> rechecked = new ArrayList<>();
          for (int j = 0; j < itemIds.size(); j++) {
            progress.set(j, itemIds.size(), "删前再对照 " + (j + 1) + "/" + itemIds.size());
            // Every id came from an idle entry, so the first entry with that itemId supplies the
            // product and shop to probe.
            long id = itemIds.get(j);
            JsonNode row = null;
            for (JsonNode it : idle) {
              if (it.path("itemId").asLong() == id) {
                row = it;
                break;
              }
            }
            String xianId = row == null ? "" : row.path("xianProductId").asText("");
            String shop = row == null ? "" : row.path("shopUsername").asText("");
            OccupancyProbe again = probeOccupancy(xianId, shop);
            if (!coldReleaseSafeAfterProbe(again.status())) {
              // Items skipped in the first pass never reach itemIds. Adding to the same counters
              // therefore counts each item at most once across both passes.
              if (OccupancyHints.listedOnXianyu(again.status())) {
                sellingSkip++;
              } else {
                unsureSkip++;
              }
            } else {
              rechecked.add(id);
            }
          }
          if (rechecked.isEmpty()) {
            String msg = "删前再对照后没有可释放的久未访问占用。"
                + (sellingSkip > 0 ? " 跳过仍在售 " + sellingSkip + " 条。" : "")
                + (unsureSkip > 0 ? " 查不清未删 " + unsureSkip + " 条。" : "");
            progress.finish(msg);
            Platform.runLater(() -> err.setText(msg));
            return;
          }
          progress.start("正在释放超过 " + days + " 天未访问的占用…");
          ObjectNode body = api.obj();
          body.put("days", days);
          putItemIds(body, rechecked);
          // Only ids that passed both probes are sent. The summary uses the server's released and
          // image counts, not the local totals.
          JsonNode released = api.post("/api/v1/assets/release-cold", body);
          String msg = "已释放超过 " + days + " 天未访问 "
              + released.path("released").asInt() + " 条、" + released.path("images").asInt() + " 张。"
              + (sellingSkip > 0 ? " 跳过仍在售 " + sellingSkip + " 条。" : "")
              + (unsureSkip > 0 ? " 查不清未删 " + unsureSkip + " 条。" : "");
          progress.finish(msg);
          Platform.runLater(() -> {
            err.setText(msg);
            // The list reloads on the FX thread so released rows drop out.
            load.run();
          });
        } finally {
          // Busy is always cleared, including after an early return on cancel or an empty recheck.
          setBusy(false, assetActions);
        }
      }, msg -> {
        progress.finish(msg);
        setBusy(false, assetActions);
        err.setText(msg);
      });
    };
    cold.setOnAction(e -> onReleaseColdClicked(doReleaseCold, e));
    coldBatch.setOnAction(e -> onBatchReleaseColdClicked(doReleaseCold, e));
    sync.setOnAction(e -> runAssetSync(assetActions, progress, err, load, e));
    Region toolSpacer = new Region();
    HBox.setHgrow(toolSpacer, Priority.ALWAYS);
    HBox toolMain = Ui.toolbar(occupancy, refresh, toolSpacer, syncHint);
    HBox toolRelease = Ui.toolbar(releasePicked, cold, shopHint);
    toolRelease.getStyleClass().add("toolbar-release");
    VBox page = new VBox(0, toolMain, toolRelease, progress.node(), table, err);
    page.getStyleClass().add("list-pane");
    VBox.setVgrow(table, Priority.ALWAYS);
    // Exposes sync to the shell. With autoload off, the load is stored under fissionLazyLoad for
    // the caller to run later.
    page.getProperties().put("headSync", (Runnable) sync::fire);
    if (!loadedOnce[0]) {
      if (autoload) {
        load.run();
      } else {
        page.getProperties().put("fissionLazyLoad", load);
      }
    }
    return page;
  }

  private void openAssetItem(AssetRow row) {
    String url = row.itemUrl();
    // A blank link is ignored silently, while copy reports it.
    if (!url.isBlank()) {
      getHostServices().showDocument(url);
    }
  }

  private void copyAssetItemUrl(AssetRow row, TextArea err) {
    String url = row.itemUrl();
    if (url.isBlank()) {
      err.setText("没有闲鱼链接。");
      return;
    }
    ClipboardContent cc = new ClipboardContent();
    cc.putString(url);
    Clipboard.getSystemClipboard().setContent(cc);
    err.setText("已复制闲鱼链接（占用店：" + row.shop() + "；链接本身不含店铺）");
  }

  /** 释放前现查闲管家：只有仍在售的要二次确认，查不清的不删，其余都可直接删。 */
  enum ReleaseProbeKind { SELLING, UNCLEAR, DELETABLE }

  private void releasePickedAssets(
      List<AssetRow> picked,
      Forms.WorkProgress progress,
      TextArea err,
      Runnable load,
      Node[] assetActions) {
    Forms.runIo(
        () -> {
          setBusy(true, assetActions);
          // Image counts are summed before the confirm so the prompt can show them. Unparseable
          // counts add 0.
          int images = 0;
          List<String> titles = new ArrayList<>();
          for (AssetRow row : picked) {
            images += parseCount(row.images());
            titles.add(row.title());
          }
          progress.start("正在释放所选…");
          try {
            if (!waitConfirm(
                releaseConfirmCopy(
                    picked.size(),
                    images,
                    titles,
                    "将释放所选占用",
                    "释放后闲鱼前台图片不会裂开。闲管家里仍使用该链接的图片会裂开且不可恢复。"))) {
              progress.finish("已取消");
              return;
            }
            String msg = deleteManualAfterGoofishCheck(picked, progress);
            progress.finish(msg);
            Platform.runLater(
                () -> {
                  err.setText(msg);
                  // The list reloads only when at least one row was released. Cancel and "没有释放"
                  // results leave it as is.
                  if (msg.startsWith("已释放")) load.run();
                });
          } finally {
            // Re-enables the buttons on every exit, including the cancel return.
            setBusy(false, assetActions);
          }
        },
        msg -> {
          progress.finish(msg);
          setBusy(false, assetActions);
          err.setText(msg);
        });
  }

  private static String releaseConfirmCopy(
      int n, int images, List<String> titles, String head, String tail) {
    StringBuilder sb = new StringBuilder();
    sb.append(head).append(" ").append(n).append(" 条、").append(images).append(" 张：\n");
    int cap = 8;
    int shown = Math.min(titles.size(), cap);
    for (int i = 0; i < shown; i++) {
      String t = titles.get(i);
      if (t == null || t.isBlank()) t = "（无标题）";
      sb.append("· ").append(t).append("\n");
    }
    // Shows at most 8 titles. Example: 10 rows list 8 titles and then "等共 10 条", using n rather
    // than the title count.
    if (titles.size() > cap) sb.append("等共 ").append(n).append(" 条。\n");
    sb.append(tail);
    return sb.toString();
  }

  private void releaseManualAssetRow(
      AssetRow row, Forms.WorkProgress progress, TextArea err, Runnable load, Node[] assetActions) {
    Forms.runIo(
        () -> {
          setBusy(true, assetActions);
          progress.start("正在释放…");
          try {
            if (!waitConfirm(
                "将释放这 1 条。"
                    + "释放后闲鱼前台图片不会裂开。"
                    + "闲管家里仍使用该链接的图片会裂开且不可恢复。")) {
              progress.finish("已取消");
              return;
            }
            String msg = deleteManualAfterGoofishCheck(List.of(row), progress);
            progress.finish(msg);
            Platform.runLater(
                () -> {
                  err.setText(msg);
                  if (msg.startsWith("已释放")) load.run();
                });
          } finally {
            setBusy(false, assetActions);
          }
        },
        msg -> {
          progress.finish(msg);
          setBusy(false, assetActions);
          err.setText(msg);
        });
  }

  private static int parseCount(String raw) {
    try {
      // Null, blank or non-numeric text counts as 0.
      return Integer.parseInt(raw);
    } catch (Exception e) {
      return 0;
    }
  }

  /** 现查闲管家得出占用状态；没有闲管家 ID 时按 missing 处理。 */
  private OccupancyProbe probeOccupancy(String xianId, String existingShop) {
    // A blank ID or "-" is treated as missing without calling 闲管家.
    if (xianId == null || xianId.isBlank() || "-".equals(xianId.trim())) {
      return new OccupancyProbe(OccupancyHints.MISSING, "");
    }
    try {
      JsonNode d = goofish.getProduct(Long.parseLong(xianId.trim()));
      String status =
          OccupancyHints.fromGoofish(
              d.path("product_status").asInt(0), d.path("publish_status").asInt(0));
      return new OccupancyProbe(status, FissionPayloads.shopUsernameForReconcile(d, existingShop));
    } catch (Exception e) {
      String msg = e.getMessage() == null ? "" : e.getMessage();
      // Only an error message that clearly says the item is gone maps to missing. Any other
      // failure becomes present, which classifies as UNCLEAR and is never deleted.
      if (looksClearlyMissing(msg)) return new OccupancyProbe(OccupancyHints.MISSING, "");
      // 查不清时按仍占用处理。
      return new OccupancyProbe(OccupancyHints.PRESENT, "");
    }
  }

  private String deleteManualAfterGoofishCheck(List<AssetRow> picked, Forms.WorkProgress progress) {
    List<AssetRow> selling = new ArrayList<>();
    List<AssetRow> ready = new ArrayList<>();
    int unclear = 0;
    int n = 0;
    for (AssetRow row : picked) {
      n++;
      // The bar shows the rows already done, n - 1, while row n is being checked.
      progress.set(n - 1, picked.size(), "对照闲管家 " + n + "/" + picked.size() + "  " + row.title());
      // UNCLEAR rows are only counted here and never join ready, so the recheck below never sees
      // them.
      ReleaseProbeKind kind = classifyReleaseProbe(probeReleaseStatus(row));
      if (kind == ReleaseProbeKind.SELLING) {
        selling.add(row);
      } else if (kind == ReleaseProbeKind.UNCLEAR) {
        unclear++;
      } else {
        ready.add(row);
      }
    }
    boolean sellingConfirmed = false;
    if (!selling.isEmpty()) {
      progress.start("等待确认在售商品…");
      List<String> sellingTitles = new ArrayList<>();
      for (AssetRow row : selling) sellingTitles.add(row.title());
      // One confirmation covers all selling rows. Cancelling returns before anything is posted.
      if (!waitConfirm(sellingReleaseConfirmCopy(picked.size(), sellingTitles))) {
        return "已取消";
      }
      sellingConfirmed = true;
      // Selling rows join ready only after confirmation, so they are also checked again before
      // deletion.
      ready.addAll(selling);
    }
    // 删前再现查一遍，按复核结果决定是否删除。
    List<AssetRow> finalRows = new ArrayList<>();
    int recheckUnclear = 0;
    int recheckSelling = 0;
    int k = 0;
    for (AssetRow row : ready) {
      k++;
      progress.set(k - 1, ready.size(), "删前再对照 " + k + "/" + ready.size() + "  " + row.title());
      ReleaseProbeKind kind = classifyReleaseProbe(probeReleaseStatus(row));
      // sellingConfirmed is one flag for the whole batch. Once any row was confirmed as selling,
      // every row that rechecks as SELLING is deleted, including a row that was DELETABLE in the
      // first pass.
      if (mayDeleteAfterRecheck(kind, sellingConfirmed)) {
        finalRows.add(row);
      } else if (kind == ReleaseProbeKind.UNCLEAR) {
        recheckUnclear++;
      } else {
        recheckSelling++;
      }
    }
    // Unclear rows from both passes are reported together.
    int skippedUnclear = unclear + recheckUnclear;
    if (finalRows.isEmpty()) {
      String msg = "没有释放。";
      if (skippedUnclear > 0) msg += " 查不清未删 " + skippedUnclear + " 条。";
      if (recheckSelling > 0) msg += " 复核时仍在售未删 " + recheckSelling + " 条。";
      return msg;
    }
    int released = 0;
    int releasedImages = 0;
    int i = 0;
    for (AssetRow row : finalRows) {
      i++;
      progress.set(i - 1, finalRows.size(), "释放 " + i + "/" + finalRows.size() + "  " + row.title());
      // A failing post ends the loop with an exception. Rows posted before it stay released, and
      // no summary is returned.
      api.post("/api/v1/assets/" + row.itemId() + "/release-manual", api.obj());
      released++;
      releasedImages += parseCount(row.images());
    }
    String msg = "已释放 " + released + " 条、" + releasedImages + " 张。";
    if (skippedUnclear > 0) msg += " 查不清未删 " + skippedUnclear + " 条。";
    if (recheckSelling > 0) msg += " 复核时仍在售未删 " + recheckSelling + " 条。";
    return msg;
  }

  private String probeReleaseStatus(AssetRow row) {
    // The table's "未记店铺" placeholder is sent as an empty shop.
    String shop = "未记店铺".equals(row.shop()) ? "" : row.shop();
    return probeOccupancy(row.xianId(), shop).status();
  }

  static boolean needsSellingReleaseConfirm(String status) {
    return OccupancyHints.listedOnXianyu(status);
  }

  /** 在售 → SELLING；空或 present → UNCLEAR；其余 → DELETABLE。 */
  static ReleaseProbeKind classifyReleaseProbe(String status) {
    if (needsSellingReleaseConfirm(status)) return ReleaseProbeKind.SELLING;
    if (status == null || status.isBlank() || OccupancyHints.PRESENT.equals(status)) {
      return ReleaseProbeKind.UNCLEAR;
    }
    return ReleaseProbeKind.DELETABLE;
  }

  /**
   * 批量释放删前的复核放行闸门。删前会再现查一遍：
   *
   * <ul>
   *   <li>复核仍在售 → 必须点过在售确认才删，否则跳过。
   *   <li>复核查不清 → 一律不删。
   *   <li>复核可删 → 直接删。
   * </ul>
   */
  static boolean mayDeleteAfterRecheck(ReleaseProbeKind kind, boolean sellingConfirmed) {
    return switch (kind) {
      // Exhaustive over the enum with no default, so adding a kind will not compile until it is
      // handled here.
      case SELLING -> sellingConfirmed;
      case UNCLEAR -> false;
      case DELETABLE -> true;
    };
  }

  static String sellingReleaseConfirmCopy(int selectedCount, List<String> sellingTitles) {
    String head =
        sellingTitles.size() >= selectedCount
            ? "所选商品在闲管家仍是在售"
            : "所选 " + selectedCount + " 条里，有商品在闲管家仍是在售";
    StringBuilder sb = new StringBuilder();
    sb.append(head).append(" ").append(sellingTitles.size()).append(" 条：\n");
    int cap = 8;
    int shown = Math.min(sellingTitles.size(), cap);
    for (int i = 0; i < shown; i++) {
      String t = sellingTitles.get(i);
      if (t == null || t.isBlank()) t = "（无标题）";
      sb.append("· ").append(t).append("\n");
    }
    if (sellingTitles.size() > cap) sb.append("等共 ").append(sellingTitles.size()).append(" 条。\n");
    sb.append(
            "确认后，删前会再对照一遍。复核仍是在售的才会释放。查不清的不删。"
                + "释放后闲鱼前台图片不会裂开。"
                + "闲管家里仍使用该链接的图片会裂开且不可恢复。");
    return sb.toString();
  }

  static boolean coldReleaseSafeAfterProbe(String status) {
    return OccupancyHints.MISSING.equals(status) || OccupancyHints.PENDING.equals(status)
        || OccupancyHints.DRAFT.equals(status);
  }

  static boolean looksClearlyMissing(String msg) {
    if (msg == null || msg.isBlank()) return false;
    return msg.contains("不存在")
        || msg.contains("已删除")
        || msg.contains("找不到")
        || msg.contains("无此商品")
        || msg.contains("商品不存在");
  }

  private void putItemIds(ObjectNode body, List<Long> itemIds) {
    ArrayNode arr = body.putArray("itemIds");
    for (Long id : itemIds) {
      // Null and non-positive IDs are dropped.
      if (id != null && id > 0) arr.add(id);
    }
  }

  /**
   * 让用户挑一个占用释放天数：一排 7/15/30/60/90 天快捷钮，点一下即选。
   *
   * <p>底部一行小字是预览：本店有多少件超过这个天数未访问、可释放。
   *
   * @param previewOfDays 由当前选中天数算「可释放多少件」，null 表示不显示预览
   * @return 对话框的结果，关闭时没有结果则为 null。
   */
  private Integer askIdleDays(int fallback, java.util.function.IntFunction<Integer> previewOfDays) {
    int def = fallback < 1 ? 15 : fallback;
    // Any default other than the five chip values falls back to 15. Example: a fallback of 45
    // becomes 15.
    if (def != 7 && def != 15 && def != 30 && def != 60 && def != 90) def = 15;

    Dialog<Integer> d = new Dialog<>();
    d.setTitle(Labels.APP_NAME);
    d.setHeaderText(null);
    d.getDialogPane().getButtonTypes()
        .addAll(
            new ButtonType("取消", ButtonBar.ButtonData.CANCEL_CLOSE),
            new ButtonType("释放这些商品", ButtonBar.ButtonData.OK_DONE));

    Label title = new Label("释放久未访问");
    title.getStyleClass().add("h2");
    Label tip = Ui.muted("先选「多久没被浏览」，只释放超过这个时间的商品占用。释放后需要重新裂变。");
    tip.setWrapText(true);
    tip.setMaxWidth(400);

    ToggleGroup daysGroup = new ToggleGroup();
    HBox chips = new HBox(8);
    chips.getStyleClass().add("days");
    // A one-element array so the chip listeners and the result converter share the current choice.
    int[] picked = {def};
    Label preview = Ui.muted("");
    preview.setWrapText(true);
    Runnable paintPreview =
        () -> {
          Integer n = previewOfDays == null ? null : previewOfDays.apply(picked[0]);
          // No preview function, or a null or negative count, shows the generic text instead of a
          // number.
          if (n == null || n < 0) {
            preview.setText("释放前会再按天数和管家状态筛一遍，仍在售的不会删。");
          } else {
            preview.setText("本店有 " + n + " 件商品超过该时长未访问，可释放。释放前会再现查管家，仍在售的不会删。");
          }
        };
    for (int day : new int[] {7, 15, 30, 60, 90}) {
      ToggleButton chip = new ToggleButton(day + " 天");
      chip.getStyleClass().add("day-chip");
      chip.setToggleGroup(daysGroup);
      chip.setUserData(day);
      if (day == def) {
        chip.setSelected(true);
        chip.getStyleClass().add("day-chip-on");
      }
      chip.selectedProperty()
          .addListener(
              (observable, was, on) ->
                  onChipSelected(picked, chip, chips, paintPreview, observable, was, on));
      chips.getChildren().add(chip);
    }
    paintPreview.run();

    VBox body = new VBox(12, title, tip, chips, preview);
    body.setPadding(new Insets(8, 4, 4, 4));
    d.getDialogPane().setContent(body);
    d.getDialogPane().getStyleClass().add("dialog-pane");
    // Index 1 is the OK button because of the order used in addAll above.
    Button ok = (Button) d.getDialogPane().lookupButton(d.getDialogPane().getButtonTypes().get(1));
    ok.getStyleClass().add("danger");
    d.setResultConverter(bt -> idleDaysResult(picked, bt));
    // Closing the dialog without a result returns null.
    return d.showAndWait().orElse(null);
  }

  /**
   * 该条是否「久未访问」：超过 days 天没被访问。
   *
   * <p>判据优先用 lastAccessAt；没有就退到 reservedAt。两个都缺、days 小于 1 或时间解析失败时判「不够久」。
   */
  private static boolean idleLongerThan(JsonNode it, int days) {
    return idleLongerThanRaw(
        it.path("lastAccessAt").asText(""),
        it.path("reservedAt").asText(""),
        days);
  }

  /** 表格行版：判据用行里的 lastAccess/reserved，语义同上。 */
  private static boolean idleLongerThan(AssetRow row, int days) {
    return idleLongerThanRaw(row.lastAccessRaw(), row.reservedRaw(), days);
  }

  private static boolean idleLongerThanRaw(String lastAccess, String reserved, int days) {
    String raw = lastAccess == null ? "" : lastAccess;
    // reservedAt is used only when lastAccessAt is blank. An unparseable lastAccessAt gives false
    // and does not fall back. Example: days 30 and a reference time 31 days ago gives true.
    if (raw.isBlank()) raw = reserved == null ? "" : reserved;
    if (raw.isBlank() || days < 1) return false;
    try {
      // Instant.parse accepts only ISO-8601 instants in UTC, such as "2020-01-01T00:00:00Z";
      // anything else is caught below as "not idle enough".
      Instant ref = Instant.parse(raw);
      return ref.isBefore(Instant.now().minus(java.time.Duration.ofDays(days)));
    } catch (Exception e) {
      return false;
    }
  }

  /** 后台线程里弹确认框并等用户结果：runLater 弹框、CountDownLatch 阻塞直到点完。 */
  private boolean waitConfirm(String message) {
    // Must be called off the FX thread: the dialog is posted with runLater and this thread blocks
    // on the latch, so calling it on the FX thread would wait forever. An interrupt counts as a
    // cancel and returns false.
    boolean[] ok = {false};
    CountDownLatch wait = new CountDownLatch(1);
    Platform.runLater(
        () -> {
          ok[0] = Ui.confirm(message);
          wait.countDown();
        });
    try {
      wait.await();
    } catch (InterruptedException ex) {
      Thread.currentThread().interrupt();
      return false;
    }
    return ok[0];
  }

  /** 在 FX 线程上禁用或启用这些节点。 */
  private static void setBusy(boolean busy, Node... nodes) {
    // Runs later on the FX thread, so nodes may still be enabled when the caller continues.
    Platform.runLater(
        () -> {
          for (Node n : nodes) n.setDisable(busy);
        });
  }

  /** 英文阶段码 → 中文显示。 */
  private static String fissionPhaseLabel(String phase) {
    if (phase == null) return "";
    // The rest of the code is kept. Example: "PROCESS_IMAGE_2" becomes "处理图片_2".
    if (phase.startsWith("PROCESS_IMAGE")) return "处理图片" + phase.substring("PROCESS_IMAGE".length());
    if (phase.startsWith("UPLOAD")) return "上传图床" + phase.substring("UPLOAD".length());
    // Any code starting with CREATE gets the same label.
    if ("CREATE".equals(phase) || phase.startsWith("CREATE")) return "写入闲管家草稿";
    if (phase.startsWith("COPY_DELIVERY")) return "沿用发货";
    return phase;
  }

  private Node buildJobsPage(JsonNode preloadedJobs) {
    return buildJobsPage(preloadedJobs, true);
  }

    private Node buildJobsPage(JsonNode preloadedJobs, boolean autoload) {
        TextArea err = Ui.err();
        TableView<JobRow> table = Ui.table();
        table.getStyleClass().add("fission-table");
        table.setColumnResizePolicy(TableView.UNCONSTRAINED_RESIZE_POLICY);
        Label empty = new Label("加载中…");
        table.setPlaceholder(empty);
        table.getColumns().add(Ui.indexCol());
        col(table, "时间", JobRow::when, 108);
        col(table, "来源", JobRow::source, 80);
        TableColumn<JobRow, Void> jobStatusCol = Ui.tagCol("状态", JobRow::jobStatus, JobRow::jobTagClass);
        jobStatusCol.setPrefWidth(90.0);
        table.getColumns().add(jobStatusCol);
        col(table, "条目", JobRow::entries, 88);
        TableColumn<JobRow, JobRow> titleCol = new TableColumn<>("标题");
        Ui.colLeft(titleCol);
        titleCol.setMinWidth(140.0);
        titleCol.setPrefWidth(200.0);
        titleCol.setCellValueFactory(cd -> jobRowValue(cd));
        titleCol.setCellFactory(c -> createTitleErrorCell(c));
        table.getColumns().add(titleCol);
        TableColumn<JobRow, String> motherCol = Ui.ellipsisCol("母商品", JobRow::mother, 90);
        motherCol.setMinWidth(72.0);
        table.getColumns().add(motherCol);
        TableColumn<JobRow, String> shopCol = Ui.ellipsisCol("店铺", JobRow::shop, 100);
        shopCol.setMinWidth(72.0);
        table.getColumns().add(shopCol);
        TableColumn<JobRow, String> addrCol = Ui.ellipsisCol("地址", JobRow::address, 110);
        addrCol.setMinWidth(80.0);
        table.getColumns().add(addrCol);
        TableColumn<JobRow, String> xianCol = Ui.ellipsisCol("闲管家编号", JobRow::xianId, 120, Pos.CENTER_RIGHT);
        xianCol.setMinWidth(90.0);
        table.getColumns().add(xianCol);
        Ui.hideWhenNarrow(motherCol, 1, table);
        Ui.hideWhenNarrow(shopCol, 2, table);
        Ui.hideWhenNarrow(addrCol, 3, table);
        Forms.WorkProgress progress = new Forms.WorkProgress();
        boolean[] loadedOnce = {false};
        List<JobRow> allJobs = new ArrayList<>();
        // Held in an array so the empty-state "刷新" button, built inside applyJobs before load
        // exists, calls whatever load is stored here later.
        Runnable[] jobsReload = {() -> {}};
        ComboBox<String> jobStatus = new ComboBox<>();
        jobStatus.getItems().addAll("状态：全部", "进行中", "已完成", "失败");
        jobStatus.getSelectionModel().selectFirst();
        Runnable showJobs = () -> {
            String pick = jobStatus.getValue() == null ? "状态：全部" : jobStatus.getValue();
            // Strips the "状态：" prefix so that the first entry becomes "全部" and matches the check
            // below.
            String word = pick.startsWith("状态：") ? pick.substring("状态：".length()) : pick;
            ObservableList<JobRow> shown = FXCollections.observableArrayList();
            for (JobRow row : allJobs) {
                // "全部" keeps every row. Any other word keeps a row only if jobStatus or status
                // contains it, so a row with both null is hidden by every specific filter.
                if (!"全部".equals(word) && (row.jobStatus() == null || !row.jobStatus().contains(word))
                        && (row.status() == null || !row.status().contains(word))) {
                    continue;
                }
                shown.add(row);
            }
            table.setItems(shown);
        };
        Consumer<JsonNode> applyJobs = data -> {
            if (data == null) return;
            allJobs.clear();
            JsonNode jobs = data.path("jobs");
            if (jobs.isArray()) {
                jobs.forEach(job -> {
                    JsonNode items = job.path("items");
                    String entries = Labels.jobEntries(items);
                    if (items.isArray()) {
                        // One row per item, and all rows of a job share one entries label. A job
                        // without an items array adds no rows.
                        items.forEach(it -> allJobs.add(JobRow.from(job, it, entries)));
                    }
                });
            }
            String shopHint = local.get(LocalSettingsStore.SELLER_SHOP);
            // Once set, later loads no longer show "加载中…" or the load-failure text, so a refresh
            // keeps the current rows and placeholder.
            loadedOnce[0] = true;
            err.setText("");
            showJobs.run();
            // With no toolbar shop, the gate message wins over any result-based placeholder.
            if (shopHint != null && !shopHint.isBlank()) {
                if (allJobs.isEmpty()) {
                    table.setPlaceholder(listEmptyState("这家店还没有裂变任务",
                            "换一家店看看，或者裂变完成后再回来刷新。",
                            "刷新", () -> jobsReload[0].run()));
                } else if (table.getItems().isEmpty()) {
                    empty.setText("没有符合筛选的任务。");
                    table.setPlaceholder(empty);
                } else {
                    empty.setText("当前店铺还没有裂变任务。换店或裂变后点刷新。");
                    table.setPlaceholder(empty);
                }
            } else {
                empty.setText(selectedShopGateMessage());
                table.setPlaceholder(empty);
            }
        };
        // Preloaded data counts as the first load, so the autoload check below skips a second
        // fetch.
        if (preloadedJobs != null && hasSelectedShop()) {
            applyJobs.accept(preloadedJobs);
        }
        Runnable load = () -> {
            if (!hasSelectedShop()) {
                table.getItems().clear();
                // The previous shop's rows are dropped too, so a status filter cannot show them.
                allJobs.clear();
                table.setPlaceholder(empty);
                empty.setText(selectedShopGateMessage());
                loadedOnce[0] = true;
                return;
            }
            if (!loadedOnce[0]) {
                empty.setText("加载中…");
            }
            // The request runs off the FX thread. Table and label updates go back through
            // Platform.runLater.
            Forms.runIo(() -> {
                JsonNode data = api.get(jobsListUrl());
                Platform.runLater(() -> applyJobs.accept(data));
            }, msg -> Platform.runLater(() -> {
                if (!loadedOnce[0]) {
                    empty.setText("加载失败，请点刷新重试。");
                }
                err.setText(msg);
            }));
        };
        jobsReload[0] = load;
        jobsPageReload = load;
        table.getColumns().add(Ui.actionsCol("操作", 220.0, new Ui.RowAction[]{
                Ui.RowAction.link("详情", JobRow::canOpenChild, row -> openFissionChild(row.xianId())),
                Ui.RowAction.link("母商品", JobRow::canOpenMother,
                        row -> openFissionMother(row.sourceRaw(), row.sourceRef())),
                Ui.RowAction.link("打开", JobRow::canOpen, this::openJobItem),
                Ui.RowAction.ghost("重试", JobRow::canRetry, row -> retryJobItem(row, progress, err, load))}));
        // 标题列占满其余列（含可隐藏列）之外的宽度
        Runnable fitJobTitle = () -> {
            // Hidden columns drop out of the reserved width, so the title column takes their
            // space. With every column shown, reserved is 414+100+90+110+120+220+28 = 1082, so a
            // 1200-wide table gives 118, which is raised to the 140 minimum.
            double reserved = 414 + (table.getColumns().contains(shopCol) ? 100 : 0)
                    + (table.getColumns().contains(motherCol) ? 90 : 0)
                    + (table.getColumns().contains(addrCol) ? 110 : 0) + 120 + 220 + 28;
            titleCol.setPrefWidth(Math.max(140.0, table.getWidth() - reserved));
        };
        table.widthProperty().addListener((obs, oldW, newW) -> fitJobTitleOnResize(fitJobTitle, obs, oldW, newW));
        // Adding or removing a column changes the reserved width, so the title width is
        // recomputed.
        table.getColumns().addListener((InvalidationListener) c -> fitJobTitle.run());
        Button refresh = Ui.secondary("刷新");
        keepButtonText(refresh);
        refresh.setOnAction(e -> reloadJobsClicked(err, load, e));
        jobStatus.setOnAction(e -> jobStatusChanged(showJobs, allJobs, table, empty, e));
        HBox jobTools = Ui.toolbar(jobStatus);
        VBox page = new VBox(0.0, jobTools, progress.node(), table, err);
        page.getStyleClass().add("list-pane");
        VBox.setVgrow(table, Priority.ALWAYS);
        // Lets the page header trigger this page's refresh button.
        page.getProperties().put("headRefresh", (Runnable) refresh::fire);
        if (!loadedOnce[0]) {
            if (autoload) {
                load.run();
            } else {
                // Nothing is fetched yet; the stored load is left under this key for whoever shows
                // the page.
                page.getProperties().put("fissionLazyLoad", load);
            }
        }
        return page;
    }

    private static <S> TableColumn<S, String> col(TableView<S> table, String name,
                                                  Function<S, String> getter, int width) {
        TableColumn<S, String> c = new TableColumn<>(name);
        c.setPrefWidth(width);
        // Columns wider than 80 may still shrink to 80; narrower ones keep their own width as
        // minimum.
        c.setMinWidth(Math.min(width, 80));
        c.setCellValueFactory(d -> colCellValue(getter, d));
        alignPlainCol(c, name);
        table.getColumns().add(c);
        return c;
    }

    /** 明细列默认左缘对齐；价格、库存、编号类列靠右；状态类小列和数字条目列居中。 */
    private static void alignPlainCol(TableColumn<?, ?> c, String name) {
        if (c == null) return;
        String n = name == null ? "" : name.trim();
        // Exact names are checked before the substring tests, so "状态" and "条目" stay centered.
        if (n.isEmpty() || "状态".equals(n) || "条目".equals(n) || "张数".equals(n)
                || "操作".equals(n) || "序号".equals(n) || "图".equals(n)) {
            Ui.colCenter(c);
            return;
        }
        if (n.contains("价格") || n.contains("库存") || n.contains("编号") || n.contains("ID") || n.contains("Id")) {
            Ui.colRight(c);
            if (n.contains("价格") && !c.getStyleClass().contains("col-price")) {
                c.getStyleClass().add("col-price");
            }
            return;
        }
        Ui.colLeft(c);
    }

    private void openJobItem(JobRow row) {
        String url = Labels.goofishItemUrl(row.xianId());
        if (!url.isBlank()) getHostServices().showDocument(url);
    }

    private void retryJobItem(JobRow row, Forms.WorkProgress progress, TextArea err, Runnable reload) {
        // A row without a shop writes to the toolbar shop. If that is also blank, nothing is sent.
        String shop = row.shopUsername() == null ? "" : row.shopUsername().trim();
        if (shop.isBlank()) {
            shop = selectedShopOrEmpty();
            if (shop.isBlank()) {
                err.setText("请先在顶栏选择店铺。该条未记店铺，重试将写到顶栏当前店。");
                return;
            }
        }
        String writeShop = shop;
        progress.start("正在重试（写到 " + writeShop + "）…");
        Forms.runIo(() -> {
            JsonNode mother = loadFissionMother(row.sourceRaw(), row.sourceRef());
            StringBuilder out = new StringBuilder();
            // Retries this single item. An empty result means it succeeded.
            List<Long> still = executeFissionRetry(List.of(row.itemId()), mother, writeShop, row.goodsKind(),
                    ImageFissionProcessor.ProcessOptions.defaults(), progress, out);
            progress.finish(still.isEmpty() ? "已重试" : "仍然失败");
            Platform.runLater(() -> {
                err.setText(out.toString().trim());
                reload.run();
            });
        }, msg -> {
            progress.finish(msg);
            err.setText(msg);
        });
    }

    private JsonNode loadFissionMother(String source, String sourceRef) {
        if ("catalog".equals(source)) return api.get("/api/v1/catalog/" + sourceRef);
        // Non-catalog sources need a numeric ref. Long.parseLong throws NumberFormatException on
        // anything else.
        if (sourceRef == null || sourceRef.isBlank()) throw new ApiClient.ApiError(400, "缺少母商品。");
        return goofish.getProduct(Long.parseLong(sourceRef));
    }

    private List<Long> executeFissionRetry(List<Long> itemIds, JsonNode mother, String shop, String goodsKind,
                                           ImageFissionProcessor.ProcessOptions opt, Forms.WorkProgress progress,
                                           StringBuilder out) {
        ObjectNode body = api.obj();
        ArrayNode ids = body.putArray("itemIds");
        // The toolbar shop is sent separately from the target shop, so the two can differ.
        itemIds.forEach(ids::add);
        if (shop != null && !shop.isBlank()) body.put("shopUsername", shop);
        String toolbarShop = local.get(LocalSettingsStore.SELLER_SHOP);
        if (toolbarShop != null && !toolbarShop.isBlank()) body.put("currentShopUsername", toolbarShop.trim());
        JsonNode data = api.post("/api/v1/fission/retry", body);
        JsonNode items = data.path("items");
        FissionEngine engine = new FissionEngine(api, goofish);
        List<Long> stillFailed = new ArrayList<>();
        int total = items.size();
        int idx = 0;
        for (JsonNode item : items) {
            idx++;
            int cur = idx;
            // The first argument counts items already finished: on item 3 of 5 it is 2.
            progress.set(cur - 1, total, "重试第 " + cur + "/" + total + " 条");
            // A non-blank goodsKind argument overrides each item's own kind.
            String kind = (goodsKind == null || goodsKind.isBlank()) ? item.path("goodsKind").asText() : goodsKind;
            FissionEngine.CopyResult copy = engine.runOne(item, mother, shop, kind, opt,
                    phase -> progress.set(cur - 1, total, "重试第 " + cur + "/" + total + " 条 · " + fissionPhaseLabel(phase)));
            out.append(copy.ok() ? "成功 " : "失败 ").append(copy.message()).append('\n');
            // A missing itemId reads as 0 through asLong.
            if (!copy.ok()) stillFailed.add(item.path("itemId").asLong());
        }
        return stillFailed;
    }

    /** 裂变弹层用的默认值：优先裂变面板自己的设置，其次兼容旧本地草稿。 */
    private FissionDefaults.Values loadFissionDefaults() {
        String raw = local.get(LocalSettingsStore.FISSION_DEFAULTS);
        if (raw != null && !raw.isBlank()) {
            return FissionDefaults.parse(raw);
        }
        String draft = local.get(LocalSettingsStore.FISSION_DRAFT);
        if (draft != null && !draft.isBlank()) {
            try {
                JsonNode d = new ObjectMapper().readTree(draft);
                // The draft has no strength, so it always gets "适中（推荐）". A missing n becomes "1"
                // and a missing strategy becomes "直接随机".
                return new FissionDefaults.Values(
                        d.path("n").asText("1"),
                        FissionDefaults.mapStrategy(d.path("strategy").asText("直接随机")),
                        "适中（推荐）");
            } catch (Exception ignored) {
            }
        }
        return FissionDefaults.factoryDefault();
    }

    private void saveFissionDefaults(FissionDefaults.Values values) {
        local.put(LocalSettingsStore.FISSION_DEFAULTS, FissionDefaults.encode(values));
    }

    /** 非 boost 账号裂变张数不超过 10。 */
    private static String clampDefaultN(String raw, boolean hasBoost) {
        String n = FissionDefaults.sanitizeN(raw);
        if (hasBoost) return n;
        try {
            int v = Integer.parseInt(n);
            if (v <= 10) return n;
            return String.valueOf(10);
        } catch (NumberFormatException ex) {
            return "1";
        }
    }

    private void applyFissionDefaults(TextField nField,
                                      ComboBox<String> strategy,
                                      ComboBox<String> strength) {
        FissionDefaults.Values v = loadFissionDefaults();
        // A disabled count field keeps its current text.
        if (nField != null && !nField.isDisable()) nField.setText(v.n());
        if (strategy != null) {
            String st = FissionDefaults.mapStrategy(v.strategy());
            // Falls back to the raw strategy when mapping yields nothing. A value not in the
            // combo's list is ignored.
            if (st == null || st.isBlank()) st = v.strategy();
            if (strategy.getItems().contains(st)) strategy.setValue(st);
        }
        if (strength != null) strength.setValue(v.strengthLabel());
    }

    private static String fissionMotherKind(String source, JsonNode mother, String fallback) {
        // Catalog mothers carry their own goodsKind. Other mothers are classified from category
        // id, category names and title.
        if (mother == null) return fallback;
        if ("catalog".equals(source)) {
            String k = mother.path("goodsKind").asText("");
            return k.isBlank() ? fallback : k;
        }
        String title = mother.path("title").asText("");
        if (title.isBlank()) title = firstText(mother, "title");
        String cat = mother.path("channel_cat_id").asText(mother.path("channelCatId").asText(""));
        return ProductKindDetector.detect(cat + " " + categoryNames(mother), title);
    }

    private void onLoggedIn(JsonNode data) {
        String token = data.path("token").asText();
        // The token is set on the client before the read grant is cleared and reinstalled, and
        // before the periodic pull starts.
        api.setToken(token);
        tokens.save(token);
        imageReads.clear();
        CdnImages.setReadGrant(imageReads);
        fissionOrderPull.startPeriodic();
        Forms.runIo(() -> {
            // Each sync is guarded on its own, so a failed dictionary sync does not stop the order
            // sync.
            try {
                forbiddenDict.syncIfNeeded();
            } catch (Exception ignored) {
            }
            try {
                fissionOrderPull.syncIfNeeded();
            } catch (Exception ignored) {
            }
        }, msg -> {
        });
        Platform.runLater(this::showAfterLogin);
    }

    /** 占用本机回环端口作单实例锁。 */
    static boolean tryAcquireInstanceLock() {
        try {
            // Binding port 18901 on loopback with backlog 1 fails while another process holds it.
            // Any IOException is treated as "already running". The socket stays open in the static
            // field to hold the lock.
            instanceLock = new ServerSocket(
                    18901,
                    1,
                    InetAddress.getLoopbackAddress());
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    static void releaseInstanceLock() {
        // The field is cleared first, so repeated calls close nothing twice.
        ServerSocket socket = instanceLock;
        instanceLock = null;
        if (socket != null && !socket.isClosed()) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    private static void showAlreadyRunningAndExit() {
        try {
            // Uses the system look and feel for the dialog. If that fails, the default look is
            // used.
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (Exception ignored) {
        }
        JOptionPane.showMessageDialog(
                null,
                "程序已在运行",
                Labels.APP_NAME,
                JOptionPane.INFORMATION_MESSAGE);
        // Exits before any window of this instance is shown.
        System.exit(0);
    }

    private static <S> ObservableValue<String> colCellValue(Function<S, String> getter,
                                                               TableColumn.CellDataFeatures<S, String> cd) {
        return new ReadOnlyStringWrapper(getter.apply(cd.getValue()));
    }

    private static void jobStatusChanged(Runnable showJobs, List<JobRow> allJobs, TableView<JobRow> table,
                                                  Label empty, ActionEvent e) {
        showJobs.run();
        // When no jobs are loaded, the placeholder is left as the empty-state or gate message.
        if (!allJobs.isEmpty() && table.getItems().isEmpty()) {
            empty.setText("没有符合筛选的任务。");
            table.setPlaceholder(empty);
        } else if (!allJobs.isEmpty()) {
            empty.setText("当前店铺还没有裂变任务。换店或裂变后点刷新。");
            table.setPlaceholder(empty);
        }
    }

    private static void reloadJobsClicked(TextArea err, Runnable load, ActionEvent e) {
        // Clears the previous error before reloading, so a stale message does not stay if the
        // reload succeeds.
        err.setText("");
        load.run();
    }

    private static void fitJobTitleOnResize(Runnable fitJobTitle, ObservableValue<? extends Number> obs,
                                                  Number oldW, Number newW) {
        fitJobTitle.run();
    }

    private TableCell<JobRow, JobRow> createTitleErrorCell(TableColumn<JobRow, JobRow> c) {
        return new TableCell<>() {
            private final Label title = new Label();
            private final Label error = new Label();
            private final VBox box = new VBox(1, title, error);
            {
                title.setTextOverrun(OverrunStyle.ELLIPSIS);
                title.getStyleClass().add("wrap-cell");
                // The 16 px margin keeps the ellipsis inside the cell padding instead of clipping
                // at the edge.
                title.maxWidthProperty().bind(widthProperty().subtract(16));
                error.setTextOverrun(OverrunStyle.ELLIPSIS);
                error.getStyleClass().add("cell-error");
                error.maxWidthProperty().bind(widthProperty().subtract(16));
                // An empty error label is both hidden and unmanaged, so it takes no height in the
                // VBox.
                error.setVisible(false);
                error.setManaged(false);
                box.setFillWidth(true);
                setAlignment(Pos.CENTER_LEFT);
            }

            @Override
            protected void updateItem(JobRow row, boolean empty) {
                super.updateItem(row, empty);
                // Content is shown only through the graphic. Clearing the text stops a reused cell
                // from showing stale text.
                setText(null);
                if (empty || row == null) {
                    setGraphic(null);
                    return;
                }
                // A null title is shown as empty, and a blank title gets no tooltip.
                String t = row.title() == null ? "" : row.title();
                title.setText(t);
                if (t.isBlank()) {
                    title.setTooltip(null);
                } else {
                    Tooltip tt = new Tooltip(t);
                    tt.setWrapText(true);
                    tt.setMaxWidth(360);
                    title.setTooltip(tt);
                }
                String e = row.error() == null ? "" : row.error().trim();
                boolean show = !e.isBlank();
                error.setText(e);
                error.setVisible(show);
                error.setManaged(show);
                if (show) {
                    Tooltip tt = new Tooltip(e);
                    tt.setWrapText(true);
                    tt.setMaxWidth(360);
                    error.setTooltip(tt);
                } else {
                    error.setTooltip(null);
                }
                setGraphic(box);
            }
        };
    }

    private static ObservableValue<JobRow> jobRowValue(TableColumn.CellDataFeatures<JobRow, JobRow> cd) {
        // Wraps the whole row, so the cell receives the JobRow itself rather than one field.
        return new ReadOnlyObjectWrapper<>(cd.getValue());
    }

    private static Integer idleDaysResult(int[] picked, ButtonType bt) {
        // Returns the picked day count only for an OK_DONE button. Cancel or closing the dialog
        // yields null.
        return bt != null && bt.getButtonData() == ButtonBar.ButtonData.OK_DONE ? picked[0] : null;
    }

    private static void onChipSelected(int[] picked, ToggleButton chip, HBox chips, Runnable paintPreview,
                                       ObservableValue<? extends Boolean> o, Boolean was, Boolean on) {
        // Deselection events are ignored, so picked[0] keeps the last selected chip's value. The
        // style class is removed from every chip first, so exactly one is highlighted.
        if (Boolean.TRUE.equals(on)) {
            picked[0] = (Integer) chip.getUserData();
            for (Node n : chips.getChildren()) n.getStyleClass().remove("day-chip-on");
            chip.getStyleClass().add("day-chip-on");
            paintPreview.run();
        }
    }

    /**
     * Compares every active asset against the store's occupancy status, reports the hints, asks
     * before deleting, then probes each candidate again and releases only those still "missing".
     * Every path ends with a progress message, and the finally block always clears the busy state.
     */
    private void runAssetSync(Node[] assetActions, Forms.WorkProgress progress,
                              TextArea err, Runnable load, ActionEvent e) {
        Forms.runIo(() -> {
            setBusy(true, assetActions);
            progress.start("正在读取图片列表…");
            try {
                // Stops with an ApiError before any request is made, so a missing shop selection
                // goes through the error handler below.
                if (!hasSelectedShop()) throw new ApiClient.ApiError(400, selectedShopGateMessage());
                JsonNode data = api.get(assetsListUrl("active"));
                ObjectNode body = api.obj();
                ArrayNode hints = body.putArray("hints");
                JsonNode items = data.path("items");
                // Missing or non-array "items" give a total of 0 and an empty loop. The sync-hint
                // post is still sent with no hints.
                int total = items.isArray() ? items.size() : 0;
                // 记录管家报告为 missing 的商品，供确认后释放云端图
                List<Long> missingIds = new ArrayList<>();
                List<String> missingTitles = new ArrayList<>();
                int missingImages = 0;
                int index = 0;
                for (JsonNode it : items) {
                    index++;
                    // index - 1 is passed as the count of finished items. On the third of ten it
                    // reports 2/10 done while showing "3/10".
                    progress.set(index - 1, total, "对照 " + index + "/" + total + "  " + it.path("title").asText(""));
                    ObjectNode h = hints.addObject();
                    long itemId = it.path("itemId").asLong();
                    h.put("itemId", itemId);
                    OccupancyProbe probe = probeOccupancy(it.path("xianProductId").asText(""), it.path("shopUsername").asText(""));
                    h.put("status", probe.status());
                    if (!probe.shopUsername().isBlank()) {
                        h.put("shopUsername", probe.shopUsername());
                    }
                    if (OccupancyHints.MISSING.equals(probe.status())) {
                        missingIds.add(itemId);
                        missingTitles.add(it.path("title").asText(""));
                        missingImages += it.path("imageCount").asInt();
                    }
                }
                progress.start("正在保存对照结果…");
                JsonNode syncResult = api.post("/api/v1/assets/sync-hint", body);
                int missing = syncResult.path("missingCount").asInt();
                int selling = syncResult.path("sellingCount").asInt();
                int shopFixed = syncResult.path("shopUpdated").asInt();
                // Both the server's missingCount and the local probe list must be non-empty before
                // deletion is offered. Either one being zero ends the run with no release.
                if (missing < 1 || missingIds.isEmpty()) {
                    String msg = "对照完成。没有发现已下架或不存在的商品。"
                            + (selling > 0 ? "仍在售 " + selling + " 条，不会删图。" : "")
                            + (shopFixed > 0 ? " 已按详情补写店铺 " + shopFixed + " 条。" : "");
                    progress.finish(msg);
                    // UI changes are posted with Platform.runLater so they run on the JavaFX
                    // application thread.
                    Platform.runLater(() -> { err.setText(msg); load.run(); });
                    return;
                }
                progress.start("等待确认删图…");
                String copy = releaseConfirmCopy(missingIds.size(), missingImages, missingTitles,
                        "闲管家显示已下架或不存在", "闲鱼前台不裂，闲管家里的图会裂。仍在售不会删。");
                // The confirmation answer is awaited here. Declining still leaves the hints saved
                // and the shop corrections applied.
                if (!waitConfirm(copy)) {
                    String msg = "已对照，未删图。仍在售 " + selling + " 条不会自动删。"
                            + (shopFixed > 0 ? " 已按详情补写店铺 " + shopFixed + " 条。" : "");
                    progress.finish(msg);
                    Platform.runLater(() -> { err.setText(msg); load.run(); });
                    return;
                }
                progress.start("删前再核对管家…");
                // A second probe runs after the user confirms, because status can change while the
                // dialog is open. Items that are no longer "missing" are counted in recheckSkip
                // and are not released.
                List<Long> confirmedIds = new ArrayList<>();
                int recheckSkip = 0;
                for (int j = 0; j < missingIds.size(); j++) {
                    long id = missingIds.get(j);
                    progress.set(j, missingIds.size(), "复核 " + (j + 1) + "/" + missingIds.size());
                    JsonNode row = null;
                    // Finds the row again by itemId with a linear scan, so the cost is missing ×
                    // items. If no row matches, the probe runs with empty ids.
                    for (JsonNode it : items) {
                        if (it.path("itemId").asLong() == id) {
                            row = it;
                            break;
                        }
                    }
                    String xianId = row == null ? "" : row.path("xianProductId").asText("");
                    String shop = row == null ? "" : row.path("shopUsername").asText("");
                    OccupancyProbe again = probeOccupancy(xianId, shop);
                    if (OccupancyHints.MISSING.equals(again.status())) {
                        confirmedIds.add(id);
                    } else {
                        recheckSkip++;
                    }
                }
                if (confirmedIds.isEmpty()) {
                    String msg = "复核后没有可删的已下架占用。"
                            + (recheckSkip > 0 ? " 已跳过 " + recheckSkip + " 条。" : "");
                    progress.finish(msg);
                    Platform.runLater(() -> { err.setText(msg); load.run(); });
                    return;
                }
                progress.start("正在删除云端图片…");
                ObjectNode releaseBody = api.obj();
                putItemIds(releaseBody, confirmedIds);
                JsonNode released = api.post("/api/v1/assets/release-missing", releaseBody);
                String msg = "对照后已释放 " + released.path("released").asInt()
                        + " 条、" + released.path("images").asInt() + " 张。仍在售不会删图。"
                        + (recheckSkip > 0 ? " 复核跳过 " + recheckSkip + " 条。" : "")
                        + (shopFixed > 0 ? " 已按详情补写店铺 " + shopFixed + " 条。" : "");
                progress.finish(msg);
                Platform.runLater(() -> { err.setText(msg); load.run(); });
            } finally {
                setBusy(false, assetActions);
            }
        }, msg -> {
            progress.finish(msg);
            // The error path resets busy and progress itself, alongside the finally block above.
            setBusy(false, assetActions);
            err.setText(msg);
        });
    }

    private static void onReleaseColdClicked(Runnable doReleaseCold, ActionEvent e) {
        doReleaseCold.run();
    }

    private static void onBatchReleaseColdClicked(Runnable doReleaseCold, ActionEvent e) {
        doReleaseCold.run();
    }

    private static void onReleasePickedClicked(Runnable doReleasePicked, ActionEvent e) {
        doReleasePicked.run();
    }

    private static void onBatchReleasePickedClicked(Runnable doReleasePicked, ActionEvent e) {
        doReleasePicked.run();
    }

    private static void resizeTitleColumn(TableColumn<?, ?> titleCol,
                                          ObservableValue<? extends Number> obs,
                                          Number oldW, Number newW) {
        // Leaves 1158 px for the other columns and never goes below 140 px. A 1500 px table gives
        // 342; a 1200 px table gives 140.
        double reserved = 1158;
        titleCol.setPrefWidth(Math.max(140, newW.doubleValue() - reserved));
    }

    private static void onRefreshClicked(Runnable load, ActionEvent e) {
        load.run();
    }

    private static void onOccupancyClicked(Runnable load, ActionEvent e) {
        load.run();
    }

    private static void togglePickAll(CheckBox pickAll, TableView<AssetRow> table,
                                      Runnable[] refreshAssetPickUi, ActionEvent e) {
        boolean on = pickAll.isSelected();
        for (AssetRow row : table.getItems()) {
            // Only rows that canOperate are switched. The others keep their current choice
            // whatever pickAll says.
            if (row.canOperate()) {
                row.chosen().set(on);
            }
        }
        // The Runnable is read from the array at call time, so whatever is stored there when the
        // event fires is the one that runs.
        refreshAssetPickUi[0].run();
    }

    private static void onPickChanged(Runnable[] refreshAssetPickUi,
                                      ObservableValue<? extends Boolean> obs,
                                      Boolean was, Boolean on) {
        refreshAssetPickUi[0].run();
    }

    private void onFissionNext(int[] step,
                               ComboBox<AppShell.ShopItem> targetShop,
                               boolean sourceMulti, List<?> loadedMothers, JsonNode[] mother,
                               Label sumSrc, Label sumN,
                               TextField nField,
                               Label sumAddr,
                               ComboBox<String> strategy,
                               Label sumDedup,
                               ComboBox<String> strength,
                               Label sumShop,
                               Runnable paintStep, ActionEvent e) {
        // Leaving step 2 fills the summary labels shown on step 3.
        if (step[0] == 2) {
            // A null target falls back to the top-bar shop label. Without pro features, a note
            // that only the current shop works is appended.
            String shopName = targetShop.getValue() == null ? "当前顶栏店铺" : targetShop.getValue().label();
            if (!proFeatures) shopName += "（只能当前店）";
            String srcLine;
            if (sourceMulti) {
                srcLine = "已选 " + loadedMothers.size() + " 件商品";
            } else if (mother[0] == null) {
                srcLine = "—";
            } else {
                String title = mother[0].path("title").asText("");
                // If "title" is blank, firstText is tried before showing "—".
                if (title.isBlank()) title = firstText(mother[0], "title");
                srcLine = title.isBlank() ? "—" : title;
            }
            sumSrc.setText(srcLine);
            sumN.setText((sourceMulti ? "见上一步各行合计" : nField.getText().trim()) + " 条草稿");
            sumAddr.setText(strategy.getValue() == null ? "" : strategy.getValue());
            sumDedup.setText(shortDedupLabel(strength.getValue()));
            sumShop.setText(shopName);
        }
        // The step never goes above 3.
        step[0] = Math.min(3, step[0] + 1);
        paintStep.run();
    }

    private static void onFissionBack(int[] step, Runnable back, Runnable paintStep, ActionEvent e) {
        // At step 1 or below, back is called and the step counter is left unchanged.
        if (step[0] <= 1) {
            back.run();
            return;
        }
        step[0]--;
        paintStep.run();
    }

    // 提交裂变：校验、锁定额度、逐条执行并切到完成页
    private void submitFissionWorkbench(boolean fissionLocked, TextArea err, String fissionLockMsg, JsonNode[] mother, boolean sourceMulti, ObservableList multiRows, String source, boolean catalogMulti, List loadedMothers, CategoryAttrPicker catPicker, TextField nField, String sourceRef, ComboBox targetShop, CheckBox reuse, ComboBox strength, ComboBox strategy, Button submit, TableView multiTable, TextArea result, Forms.WorkProgress fissionProgress, TextArea log, AddressPicker picker, String[] kind, ArrayList failedIds, Map failedMothers, VBox after, VBox summary, TitledPane logPane, Label doneTitle, Label failBanner, VBox doneBox, Button retryFailed, Button prev, CheckBox keepCount, CheckBox keepParam, ActionEvent e) {
        if (fissionLocked) {
            err.setText(fissionLockMsg.isBlank() ? "裂变已锁定，暂时不能提交。" : fissionLockMsg);
            return;
        }
        // Submission needs a loaded mother and, in multi mode, at least one row. Otherwise it
        // drops to the "not loaded" message below, which also covers an empty multi table.
        if (mother[0] != null && (!sourceMulti || !multiRows.isEmpty())) {
            if ("catalog".equals(source) && catalogMulti) {
                // One mother without a category blocks the entire multi batch. It is not skipped.
                for (JsonNode m : (List<JsonNode>) loadedMothers) {
                    if (m.path("missingCategory").asBoolean()) {
                        String t = m.path("title").asText("未补类目的商品");
                        err.setText("所选含未补类目的商品「" + t + "」，请先单独点裂变补全类目，或取消勾选。");
                        return;
                    }
                }
            } else if ("catalog".equals(source) && mother[0].path("missingCategory").asBoolean()) {
                // A single catalog mother marked missingCategory may still pass if the picker
                // already resolves a category id.
                if (resolveFissionCatId(catPicker, null, mother[0]).isBlank()) {
                    err.setText("请先补全类目。");
                    return;
                }
            }
            // Only checked in single mode, and only when a category is chosen but its attributes
            // are still loading.
            if (!sourceMulti && catPicker != null && !catPicker.channelCatId().isBlank() && !catPicker.attrsReady()) {
                err.setText("类目属性还没准备好，请稍后再提交。");
                return;
            }
            // Multi mode resolves no category, so the attribute write-back and the in-place
            // category update are both skipped.
            final String resolvedCat
                    = sourceMulti ? "" : resolveFissionCatId(catPicker, null, mother[0]);
            final String resolvedPv
                    = sourceMulti ? "" : resolveFissionPv(catPicker, null);

            final int[] perCopyNs;
            final int totalCopies;
            List<JsonNode> mothersSnap;
            List<String> refsSnap;
            // A bad count in any row, or a failed sum, cancels the whole submit before any control
            // is disabled.
            try {
                if (sourceMulti) {
                    // perCopyNs, mothersSnap and refsSnap share the index order of multiRows. The
                    // item expansion and the sourceRef lookup later depend on that alignment.
                    perCopyNs = new int[multiRows.size()];
                    int sum = 0;
                    for (int i = 0; i < multiRows.size(); i++) {
                        int ni = parseN(((MultiCopyRow) multiRows.get(i)).nText().get());
                        perCopyNs[i] = ni;
                        sum = FissionNRules.addCopies(sum, ni);
                    }
                    totalCopies = sum;
                    // Snapshot the rows here, so the background work never reads the observable
                    // list while the table can still change.
                    mothersSnap = multiRows.stream().map(r -> ((MultiCopyRow) r).mother()).toList();
                    refsSnap = multiRows.stream().map(r -> ((MultiCopyRow) r).sourceRef()).toList();
                } else {
                    perCopyNs = null;
                    totalCopies = parseN(nField.getText());
                    mothersSnap = List.of(mother[0]);
                    refsSnap = List.of(sourceRef);
                }
            } catch (ApiClient.ApiError ex) {
                err.setText(ex.getMessage());
                return;
            }
            // The technical maximum is checked before the boost cap, so the hard limit message
            // wins when both apply.
            if (FissionNRules.exceedsTechnicalMax(totalCopies)) {
                err.setText(FissionNRules.technicalMaxMessage());
                return;
            }
            if (FissionNRules.exceedsWithoutBoost(totalCopies, proFeatures)) {
                err.setText(FissionNRules.withoutBoostCapMessage());
                return;
            }
            if (sourceMulti && FissionNRules.needsLargeBatchConfirm(totalCopies)
                    && !Ui.confirm(FissionNRules.largeBatchConfirmMessage(multiRows.size(), totalCopies),
                            "继续提交", "取消")) {
                return;
            }

            final String shop;
            try {
                shop = resolveFissionTargetShop(targetShop, proFeatures);
            } catch (ApiClient.ApiError ex) {
                err.setText(ex.getMessage());
                return;
            }
            // Reuse applies only to a single mother with the checkbox shown. Multi items always
            // send reuseDelivery false.
            final boolean reuseNow = !sourceMulti && reuse.isVisible() && reuse.isSelected();
            // Read the combo values now, on the UI thread, before the work leaves it.
            final String strengthNow = (String) strength.getValue();
            final String strategyNow = (String) strategy.getValue();

            // These controls are re-enabled on both the success path and the failure path.
            submit.setDisable(true);
            multiTable.setDisable(true);
            nField.setDisable(true);
            result.setText("");
            fissionProgress.start("正在检测违规词…");
            Forms.runIo(() -> {
                List<JsonNode> mothers = mothersSnap;
                List<String> refs = refsSnap;
                int n = totalCopies;
                // These limits were already checked on the UI thread. They are checked again here
                // because proFeatures can change before this runs.
                if (FissionNRules.exceedsTechnicalMax(n)) {
                    throw new ApiClient.ApiError(400, FissionNRules.technicalMaxMessage());
                }
                if (FissionNRules.exceedsWithoutBoost(n, proFeatures)) {
                    throw new ApiClient.ApiError(400, FissionNRules.withoutBoostCapMessage());
                }
                // One text block holds every mother's title and description, separated by
                // newlines. Description falls back to "description" when "content" is blank.
                StringBuilder forbidText = new StringBuilder();
                for (JsonNode m : mothers) {
                    String t = firstText(m, "title");
                    String d = firstText(m, "content");
                    if (d.isBlank()) d = firstText(m, "description");
                    if (forbidText.length() > 0) forbidText.append('\n');
                    forbidText.append(t).append('\n').append(d);
                }
                String motherTitle = firstText(mother[0], "title");
                String motherDesc = firstText(mother[0], "content");
                if (motherDesc.isBlank()) motherDesc = firstText(mother[0], "description");
                try {
                    forbiddenDict.syncIfNeeded();
                } catch (Exception ignored) {
                    // 同步失败时忽略，沿用本地字典校验
                }
                var forbid = forbiddenDict.check(forbidText.toString());
                if (!forbid.ok()) {
                    // The dialog has to run on the FX thread, so this thread blocks on the latch
                    // until it is answered. countDown sits in finally so the wait still ends if
                    // confirm throws, and proceed then stays false, which counts as cancel.
                    CountDownLatch confirmLatch = new CountDownLatch(1);
                    AtomicBoolean proceed = new AtomicBoolean(false);
                    Platform.runLater(() -> {
                        try {
                            proceed.set(Ui.confirm(
                                    "标题或描述中可能含敏感词：\n" + String.join("、", forbid.hits())
                                            + "\n\n仅作提示，不强制拦截。你也可以自行判断后继续提交到闲管家。是否继续裂变？",
                                    "继续裂变", "取消"
                            ));
                        } finally {
                            confirmLatch.countDown();
                        }
                    });
                    try {
                        confirmLatch.await();
                    } catch (InterruptedException ie) {
                        // Restore the interrupt flag. An interrupted wait is treated the same as
                        // the user pressing cancel.
                        Thread.currentThread().interrupt();
                        throw new ApiClient.ApiError(400, "已取消裂变。");
                    }
                    if (!proceed.get()) {
                        throw new ApiClient.ApiError(400, "已取消裂变。");
                    }
                    Platform.runLater(
                            () -> log.appendText("违规词提示（已选择继续）：" + forbid.message() + "\n"));
                }
                Platform.runLater(() -> fissionProgress.start("正在锁定额度…"));
                // 裂变前回写类目（仅单品）
                if (!sourceMulti && "catalog".equals(source) && !resolvedCat.isBlank()) {
                    // Runs before reserve, so the catalog keeps the new category even if a later
                    // step fails.
                    ObjectNode attr = api.obj();
                    attr.put("channelCatId", resolvedCat);
                    attr.put("channelPv", resolvedPv);
                    api.put("/api/v1/catalog/" + sourceRef + "/attrs", attr);
                }
                // 解析地址：每个副本一组省市区
                List<int[]> addrs = new ArrayList<>();
                // Java binds && before ||, so this is (label starts with 手动指定) or (label is
                // exactly 指定). A null label fails both tests and falls through to the plain random
                // branch.
                if (strategyNow != null && strategyNow.startsWith("手动指定") || "指定".equals(strategyNow)) {
                    // Manual mode needs province, city and district. Every copy gets that same
                    // address.
                    if (picker.province() == null || picker.city() == null || picker.district() == null) {
                        throw new ApiClient.ApiError(400, "请手选到区县。");
                    }
                    for (int i = 0; i < n; i++) {
                        addrs.add(new int[]{picker.province(), picker.city(), picker.district()});
                    }
                } else if ("直接随机".equals(strategyNow)) {
                    // Province is required and city is optional. The server picks one address per
                    // copy, so this makes n calls.
                    if (picker.province() == null) {
                        throw new ApiClient.ApiError(400, "直接随机请先选省。");
                    }
                    for (int i = 0; i < n; i++) {
                        ObjectNode pick = api.obj();
                        pick.put("strategy", "nationwide");
                        pick.put("province", picker.province());
                        if (picker.city() != null) {
                            pick.put("city", picker.city());
                        }
                        JsonNode a = api.post("/api/v1/addresses/pick", pick);
                        addrs.add(new int[]{a.path("province").asInt(), a.path("city").asInt(), a.path("district").asInt()});
                    }
                } else {
                    for (int i = 0; i < n; i++) {
                        ObjectNode pick = api.obj();
                        pick.put("strategy", "random");
                        JsonNode a = api.post("/api/v1/addresses/pick", pick);
                        addrs.add(new int[]{a.path("province").asInt(), a.path("city").asInt(), a.path("district").asInt()});
                    }
                }
                // Falls back to 1 when the mother has no images. Used only for single items; multi
                // computes this per mother.
                int per = Math.max(FissionPayloads.imageUrls(mother[0]).size(), 1);

                ObjectNode reserve = api.obj();
                reserve.put("source", source);
                // The toolbar shop is sent trimmed, and left out when blank.
                String toolbarShop = local.get(LocalSettingsStore.SELLER_SHOP);
                if (toolbarShop != null && !toolbarShop.isBlank()) {
                    reserve.put("currentShopUsername", toolbarShop.trim());
                }
                ArrayNode items = reserve.putArray("items");
                if (sourceMulti) {
                    // addrs holds totalCopies entries, which is the sum of perCopyNs, so addrIdx
                    // never goes past the end. For example, rows with N=2 and N=3 give 5
                    // addresses: row 0 takes 0–1 and row 1 takes 2–4.
                    int addrIdx = 0;
                    for (int i = 0; i < mothers.size(); i++) {
                        JsonNode m = mothers.get(i);
                        String t = firstText(m, "title");
                        String d = firstText(m, "content");
                        if (d.isBlank()) d = firstText(m, "description");
                        int copies = perCopyNs[i];
                        int estImg = Math.max(FissionPayloads.imageUrls(m).size(), 1);
                        String gKind = fissionMotherKind(source, m, kind[0]);
                        for (int c = 0; c < copies; c++) {
                            ObjectNode it = items.addObject();
                            it.put("sourceRef", refs.get(i));
                            it.put("title", t);
                            it.put("description", d);
                            it.put("goodsKind", gKind);
                            it.put("estimatedImages", estImg);
                            it.put("province", addrs.get(addrIdx)[0]);
                            it.put("city", addrs.get(addrIdx)[1]);
                            it.put("district", addrs.get(addrIdx)[2]);
                            it.put("reuseDelivery", false);
                            it.put("shopUsername", shop);
                            addrIdx++;
                        }
                    }
                } else {
                    for (int i = 0; i < n; i++) {
                        ObjectNode it = items.addObject();
                        it.put("sourceRef", sourceRef);
                        it.put("title", motherTitle);
                        it.put("description", motherDesc);
                        it.put("goodsKind", kind[0]);
                        it.put("estimatedImages", per);
                        it.put("province", addrs.get(i)[0]);
                        it.put("city", addrs.get(i)[1]);
                        it.put("district", addrs.get(i)[2]);
                        it.put("reuseDelivery", reuseNow);
                        it.put("shopUsername", shop);
                    }
                }
                // From here on, the server's reserved items drive the run, and total is their
                // count.
                JsonNode reserved = api.post("/api/v1/fission/reserve", reserve);
                Platform.runLater(() -> log.appendText(reserved.path("remainHint").asText("") + "\n"));

                FissionEngine engine = new FissionEngine(api, goofish);
                ImageFissionProcessor.ProcessOptions opt = FissionDefaults.processOptions(strengthNow);
                JsonNode motherNow = mother[0];
                // This mutates mother[0] in place, so the engine sees the resolved category. The
                // change stays on the shared node after the run. It applies only to single catalog
                // items whose node is an ObjectNode.
                if (!sourceMulti && "catalog".equals(source) && !resolvedCat.isBlank()
                        && motherNow instanceof ObjectNode on) {
                    on.put("channelCatId", resolvedCat);
                    on.put("channelPv", resolvedPv);
                }
                StringBuilder out = new StringBuilder();
                JsonNode reservedItems = reserved.path("items");
                int total = reservedItems.size();
                int idx = 0;
                // Cleared at the start of each run and filled here. The completion block reads
                // them to decide on the failure banner and retry button.
                failedIds.clear();
                failedMothers.clear();
                for (JsonNode item : reservedItems) {
                    idx++;
                    final int cur = idx;
                    JsonNode thisMother = motherNow;
                    if (sourceMulti) {
                        String ref = item.path("sourceRef").asText("");
                        // Each reserved item finds its mother by sourceRef, and the first match
                        // wins. Rows that share a sourceRef therefore all use the first row's
                        // mother. An unknown ref falls back to mother[0].
                        for (int i = 0; i < refs.size(); i++) {
                            if (refs.get(i).equals(ref)) {
                                thisMother = mothers.get(i);
                                break;
                            }
                        }
                    }
                    String thisKind = sourceMulti ? fissionMotherKind(source, thisMother, kind[0]) : kind[0];
                    // The bar shows cur-1 finished while an item runs and cur once it ends. Item 3
                    // of 5 shows 2/5, then 3/5.
                    fissionProgress.set(cur - 1, total, "第 " + cur + "/" + total + " 条 · 开始处理");
                    FissionEngine.CopyResult copy = engine.runOne(item, thisMother, shop, thisKind, opt, phase -> {
                        String label = fissionPhaseLabel(phase);
                        fissionProgress.set(cur - 1, total, "第 " + cur + "/" + total + " 条 · " + label);
                        Platform.runLater(() -> log.appendText(label + "  " + item.path("title").asText() + "\n"));
                    });
                    out.append(copy.ok() ? "成功 " : "失败 ").append(copy.message()).append('\n');
                    if (!copy.ok()) {
                        // A missing itemId reads as 0.
                        long itemId = item.path("itemId").asLong();
                        failedIds.add(itemId);
                        failedMothers.put(itemId, thisMother);
                    }
                    fissionProgress.set(cur, total, "第 " + cur + "/" + total + " 条已结束");
                }
                var afterCheck = forbiddenDict.check(forbidText.toString());
                if (!afterCheck.ok()) {
                    out.append("裂变后复检提示：").append(afterCheck.message()).append('\n');
                }

                fissionProgress.finish("裂变完成 " + total + " 条");
                Platform.runLater(() -> {
                    log.appendText(out.toString());
                    boolean failed = !failedIds.isEmpty();
                    String statusText = out.toString().trim();
                    // out already holds the recheck note when the check found a hit.
                    if (!afterCheck.ok() && !statusText.contains("裂变后复检提示：")) {
                        statusText = (statusText.isBlank() ? "" : statusText + "\n")
                                + "裂变后复检提示：" + afterCheck.message();
                    }
                    Ui.status(result, statusText, failed);
                    after.setVisible(false);
                    after.setManaged(false);
                    // 切到完成页：隐藏进度、状态文与日志
                    summary.setVisible(false);
                    summary.setManaged(false);
                    fissionProgress.node().setVisible(false);
                    fissionProgress.node().setManaged(false);
                    result.setVisible(false);
                    result.setManaged(false);
                    logPane.setVisible(false);
                    logPane.setManaged(false);
                    // 完成页：有失败时才显示失败提示与重试
                    doneTitle.setText("已提交 " + total + " 条");
                    if (failed) {
                        failBanner.setText("其中 " + failedIds.size() + " 条没成功。"
                                + (statusText.isBlank() ? "" : " " + statusText.lines().findFirst().orElse("")));
                        failBanner.setVisible(true);
                        failBanner.setManaged(true);
                    } else {
                        failBanner.setVisible(false);
                        failBanner.setManaged(false);
                    }
                    doneBox.setVisible(true);
                    doneBox.setManaged(true);
                    retryFailed.setVisible(failed);
                    retryFailed.setManaged(failed);
                    submit.setVisible(false);
                    submit.setManaged(false);
                    prev.setVisible(false);
                    prev.setManaged(false);
                    // 恢复控件可用状态
                    submit.setDisable(false);
                    multiTable.setDisable(false);
                    if (!sourceMulti) {
                        nField.setDisable(false);
                    }
                    // 沉淀“记住设置”
                    if (keepCount.isSelected() || keepParam.isSelected()) {
                        String nSave = sourceMulti ? multiDefaultN(multiRows) : nField.getText();
                        nSave = clampDefaultN(nSave, proFeatures);
                        saveFissionDefaults(new FissionDefaults.Values(
                                keepCount.isSelected() ? nSave : loadFissionDefaults().n(),
                                keepParam.isSelected() ? strategyNow : loadFissionDefaults().strategy(),
                                keepParam.isSelected() ? strengthNow : loadFissionDefaults().strengthLabel()
                        ));
                    }
                });
            }, msg -> {
                // On failure the form page stays, with its controls enabled again, so the user can
                // adjust and resubmit.
                Ui.status(result, msg, true);
                fissionProgress.finish(msg);
                submit.setDisable(false);
                multiTable.setDisable(false);
                if (!sourceMulti) {
                    nField.setDisable(false);
                }
            });
            // Skips the "not loaded" message below once the work has started.
            return;
        }
        err.setText("母商品还没加载完。");

    }

    /**
     * The event is ignored; this only forwards to the given refresh action.
     */
    private static void runRefreshTargetLine(Runnable refreshTargetLine, ActionEvent e) {
        refreshTargetLine.run();
    }

    /** 多批次裂变预览行，N 可逐条编辑。 */
    static final class MultiCopyRow {
        private final String sourceRef;
        private final JsonNode mother;
        private final String title;
        private final String coverUrl;
        private final StringProperty nText;

        /**
         * Null title and cover become empty. A blank count becomes "1", and any other count is
         * trimmed. The count stays text and is not checked as a number here.
         */
        MultiCopyRow(String sourceRef, JsonNode mother, String title, String coverUrl, String n) {
            this.sourceRef = sourceRef;
            this.mother = mother;
            this.title = title == null ? "" : title;
            this.coverUrl = coverUrl == null ? "" : coverUrl;
            this.nText = new SimpleStringProperty(
                    n == null || n.isBlank() ? "1" : n.trim());
        }

        String sourceRef() {
            return sourceRef;
        }

        JsonNode mother() {
            return mother;
        }

        String title() {
            return title;
        }

        String coverUrl() {
            return coverUrl;
        }

        StringProperty nText() {
            return nText;
        }
    }

    /**
     * Does nothing unless there are failed IDs and a mother is loaded. The target shop is resolved
     * before any button is disabled, so a resolution error leaves the form usable and only shows
     * the message.
     */
    private void retryFailedFissions(ArrayList failedIds, JsonNode[] mother, ComboBox targetShop, TextArea err, Button retryFailed, Button submit, TextArea result, ComboBox strength, Forms.WorkProgress fissionProgress, boolean sourceMulti, Map failedMothers, String source, String[] kind, TextArea log, ActionEvent e) {
        if (!failedIds.isEmpty() && mother[0] != null) {
            String shopNow;
            try {
                shopNow = this.resolveFissionTargetShop(targetShop, this.proFeatures);
            } catch (ApiClient.ApiError ex) {
                err.setText(ex.getMessage());
                return;
            }

            retryFailed.setDisable(true);
            submit.setDisable(true);
            result.setText("");
            ImageFissionProcessor.ProcessOptions retryOpt = FissionDefaults.processOptions((String)strength.getValue());
            // Snapshot of the failed IDs. The background loop iterates this copy while failedIds
            // itself is cleared and refilled on the FX thread when the retry ends.
            List<Long> ids = new ArrayList(failedIds);
            fissionProgress.start("正在重试失败的条…");
            Forms.runIo(() -> {
                StringBuilder out = new StringBuilder();
                List<Long> still;
                // In multi-source mode each failed ID is retried on its own, with its own mother
                // and its kind worked out again from that mother. Otherwise all IDs go in one call
                // with the shared mother and kind.
                if (sourceMulti) {
                    still = new ArrayList();

                    for(Long id : ids) {
                        // Falls back to the shared mother when no mother was recorded for this
                        // failed ID.
                        JsonNode m = (JsonNode)failedMothers.getOrDefault(id, mother[0]);
                        String retryKind = fissionMotherKind(source, m, kind[0]);
                        still.addAll(this.executeFissionRetry(List.of(id), m, shopNow, retryKind, retryOpt, fissionProgress, out));
                    }
                } else {
                    still = this.executeFissionRetry(ids, mother[0], shopNow, kind[0], retryOpt, fissionProgress, out);
                }

                fissionProgress.finish(still.isEmpty() ? "失败条已重试完成" : "仍有失败，可再试");
                Platform.runLater(() -> {
                    // Only IDs that failed again are kept, so the next retry covers just those.
                    failedIds.clear();
                    failedIds.addAll(still);
                    log.appendText(out.toString());
                    Ui.status(result, out.toString().trim(), !still.isEmpty());
                    // Visible and managed are set together so the hidden button also takes no
                    // layout space.
                    retryFailed.setVisible(!still.isEmpty());
                    retryFailed.setManaged(!still.isEmpty());
                    retryFailed.setDisable(false);
                    submit.setDisable(false);
                });
            }, (msg) -> {
                fissionProgress.finish(msg);
                retryFailed.setDisable(false);
                submit.setDisable(false);
                err.setText(msg);
            });
        }
    }

    private static void goBack(Runnable back, ActionEvent e) {
        back.run();
    }

    private void openJobsHub(ActionEvent e) {
        this.showFissionHub("jobs");
    }

    private static void runSyncAddress(Runnable syncAddr, ActionEvent e) {
        syncAddr.run();
    }

    private void openAddressesHub(ActionEvent e) {
        this.showFissionHub("addresses");
    }

    private static void refreshEstimateOnChange(Runnable refreshEstimate, ObservableValue o, String a, String b) {
        refreshEstimate.run();
    }

    private TableCell multiNCellFactory(AtomicReference onMultiNChanged, TableColumn col) {
        return new TableCell<MultiCopyRow, String>() {
            private final TextField tf = new TextField();
            private MultiCopyRow bound;

            {
                this.setAlignment(Pos.CENTER);
                this.tf.setPrefColumnCount(3);
                this.tf.setPromptText("条数");
                this.tf.setOnAction((ev) -> this.onEnter(ev));
                this.tf.focusedProperty().addListener((obs, was, now) -> this.onFocusChanged(obs, was, now));
            }

            // Does nothing when the cell has no row. A blank entry is reset to "1" both in the
            // field and in the row. The row property is written only on a real change, but the
            // change callback always runs.
            private void commitN() {
                if (this.bound != null) {
                    String raw = this.tf.getText() == null ? "" : this.tf.getText().trim();
                    if (raw.isBlank()) {
                        raw = "1";
                        this.tf.setText(raw);
                    }

                    if (!raw.equals(this.bound.nText().get())) {
                        this.bound.nText().set(raw);
                    }

                    ((Runnable)onMultiNChanged.get()).run();
                }
            }

            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                // Cells are recycled, so the row is looked up by index with a bounds check each
                // time. Empty cells drop their row, so a late focus loss cannot write into a row
                // the cell no longer shows.
                if (!empty && this.getIndex() >= 0 && this.getIndex() < this.getTableView().getItems().size()) {
                    this.bound = this.getTableView().getItems().get(this.getIndex());
                    this.tf.setText(this.bound.nText().get());
                    this.setGraphic(XianyuAssistantApp.stepper(this.tf, this::commitN));
                } else {
                    this.bound = null;
                    this.setGraphic(null);
                }
            }

            private void onFocusChanged(ObservableValue obs, Boolean was, Boolean now) {
                // Losing focus commits as well as Enter. Enter followed by a focus change commits
                // twice, and the second commit only reruns the callback.
                if (!now) {
                    this.commitN();
                }
            }

            private void onEnter(ActionEvent ev) {
                this.commitN();
            }

        };
    }

    private static ObservableValue multiNCellValue(TableColumn.CellDataFeatures c) {
        return ((MultiCopyRow)c.getValue()).nText();
    }

    private static void onThumbClicked(List thumbCells, StackPane cell, ImageView hero, List urls, int idx, BooleanSupplier stillWanted, MouseEvent e) {
        // Clears the highlight from every thumbnail before marking the clicked one, so only one is
        // on at a time.
        for (StackPane c : (List<StackPane>) thumbCells) {
            c.getStyleClass().remove("on");
        }

        cell.getStyleClass().add("on");
        Ui.bindRemoteImage(hero, (String)urls.get(idx), 400, () -> hero.setImage(null), null, stillWanted);
    }

    private static void copyContact(String payload, TextArea err, ActionEvent e) {
        // A blank payload is ignored and no status is shown.
        if (!payload.isBlank()) {
            ClipboardContent cc = new ClipboardContent();
            cc.putString(payload);
            Clipboard.getSystemClipboard().setContent(cc);
            Ui.status(err, "已复制。", false);
        }
    }

    private void importCatalogClicked(JsonNode[] detail, boolean[] alreadyImported, List[] galleryUrls, TextArea err, Button importCatalog, ProgressIndicator importSpin, String[] kindRef, long id, String from, BooleanSupplier onThisDetail, List[] relatedCatalogIds, Runnable markImportAlready, Runnable loadRecords, ActionEvent e) {
        // Runs only once the detail is loaded and not yet imported. At least one image is
        // required, taken from the detail payload or from the gallery.
        if (detail[0] != null && !alreadyImported[0]) {
            if (FissionPayloads.galleryUrls(detail[0]).isEmpty() && galleryUrls[0].isEmpty()) {
                err.setText("商品没有图片，无法导入选品库。");
            } else {
                err.setText("");
                importCatalog.setDisable(true);
                importCatalog.setGraphic(importSpin);
                importCatalog.setText("导入中…");
                Forms.runIo(() -> {
                    try {
                        ObjectNode payload = FissionPayloads.catalogImportBody(detail[0], kindRef[0], id);
                        JsonNode out = this.api.post("/api/v1/catalog/import-from-shop", payload, java.time.Duration.ofSeconds(180L));
                        boolean listed = out.path("listed").asBoolean(false);
                        String serverMsg = out.path("message").asText("");
                        String tip = catalogImportSuccessTip(listed, serverMsg);
                        // A missing or non-positive "id" falls back to "catalogId". If both are
                        // absent the value stays 0, and no related catalog ID is added.
                        long newCatalogId = out.path("id").asLong(0L);
                        if (newCatalogId <= 0L) {
                            newCatalogId = out.path("catalogId").asLong(0L);
                        }

                        long catalogIdFinal = newCatalogId;
                        // Listed: the server message is shown, or a default if it is blank. Not
                        // listed: pending review, with the server message appended only when it
                        // mentions a failure or a skip.
                        String logResult = listed
                                ? "成功 · " + (serverMsg.isBlank() ? "已上架" : serverMsg)
                                : "成功 · 已提交待审" + (!serverMsg.isBlank() && (serverMsg.contains("失败") || serverMsg.contains("跳过")) ? " · " + serverMsg : "");
                        this.appendDetailOpLog(from, id, DetailLogRow.of(Instant.now().toString(), "导入选品库", logResult));
                        Platform.runLater(() -> {
                            // The imported set is updated even if the user has left this detail.
                            // The per-detail state is touched only while the same detail is still
                            // shown; otherwise the tip is shown later.
                            this.shopCatalogImported.add(id);
                            if (onThisDetail.getAsBoolean()) {
                                alreadyImported[0] = true;
                                if (catalogIdFinal > 0L) {
                                    List<String> next = new ArrayList<>(relatedCatalogIds[0]);
                                    String cid = String.valueOf(catalogIdFinal);
                                    if (!next.contains(cid)) {
                                        next.add(cid);
                                    }

                                    // Replaced with an immutable copy. The new catalog ID is added
                                    // at most once.
                                    relatedCatalogIds[0] = List.copyOf(next);
                                }

                                markImportAlready.run();
                                loadRecords.run();
                                Ui.info(tip);
                            } else {
                                Ui.infoLater(tip);
                            }

                        });
                    } catch (ApiClient.ApiError apiErr) {
                        // Unauthorized errors are rethrown rather than logged or painted here.
                        if (apiErr.unauthorized()) {
                            throw apiErr;
                        }

                        String failMsg = apiErr.getMessage();
                        this.appendDetailOpLog(from, id, DetailLogRow.of(Instant.now().toString(), "导入选品库", "失败 · " + blankToDash(failMsg)));
                        Platform.runLater(() -> {
                            // A failure whose message contains "已导入" still marks the product as
                            // imported.
                            if (failMsg != null && failMsg.contains("已导入")) {
                                this.shopCatalogImported.add(id);
                            }

                            XianyuAssistantApp.paintCatalogImportFail(onThisDetail.getAsBoolean(), importCatalog, alreadyImported, markImportAlready, err, failMsg, loadRecords);
                        });
                    }

                }, (msg) -> DETAIL_OP_LOG_IO.execute(() -> {
                    this.appendDetailOpLog(from, id, DetailLogRow.of(Instant.now().toString(), "导入选品库", "失败 · " + blankToDash(msg)));
                    Platform.runLater(() -> XianyuAssistantApp.paintCatalogImportFail(onThisDetail.getAsBoolean(), importCatalog, alreadyImported, markImportAlready, err, msg, loadRecords));
                }));
            }
        }
    }

    /**
     * The sync time is recorded and the page repainted only on success. Both outcomes write a log
     * entry before records are reloaded.
     */
    private void resyncDetail(TextArea err, Button resync, long id, long[] pageSyncedAt, Consumer paintShop, String from, Runnable loadRecords, ActionEvent e) {
        err.setText("");
        resync.setDisable(true);
        Forms.runIo(() -> {
            JsonNode d = this.goofish.getProduct(id);
            Platform.runLater(() -> {
                pageSyncedAt[0] = System.currentTimeMillis();
                paintShop.accept(d);
                this.appendDetailOpLog(from, id, DetailLogRow.of(Instant.now().toString(), "重新同步详情", "成功 · 已刷新标题、价格、库存、图片"));
                resync.setDisable(false);
                loadRecords.run();
            });
        }, (msg) -> Platform.runLater(() -> {
            resync.setDisable(false);
            err.setText(msg);
            this.appendDetailOpLog(from, id, DetailLogRow.of(Instant.now().toString(), "重新同步详情", "失败 · " + blankToDash(msg)));
            loadRecords.run();
        }));
    }

    private static void retryDetailLoad(TextArea err, Button retryLoad, Label titleLbl, Runnable loadDetail, ActionEvent e) {
        err.setText("");
        retryLoad.setDisable(true);
        titleLbl.setText("加载中…");
        loadDetail.run();
    }

    private static void copyText(String[] copyText, TextArea err, ActionEvent e) {
        copyPlain(copyText[0] == null ? "" : copyText[0], err, "已复制");
    }

    private static void fireOpenSource(Button openSourceHead, ActionEvent e) {
        openSourceHead.fire();
    }

    private void openSourceUrl(String[] sourceUrl, ActionEvent e) {
        // A blank URL is ignored. The array slot must not be null.
        if (!sourceUrl[0].isBlank()) {
            this.getHostServices().showDocument(sourceUrl[0]);
        }

    }

    private static void copyIdClicked(long id, TextArea err, boolean isCat, ActionEvent e) {
        copyPlain(String.valueOf(id), err, isCat ? "已复制选品库ID" : "已复制商品ID");
    }

    private static void layoutOnChange(Runnable layoutDetailGrid, ObservableValue o, Number a, Number b) {
        layoutDetailGrid.run();
    }

    private void openFissionFromDetail(String from, long id, ActionEvent e) {
        this.showFissionWorkbench(from, String.valueOf(id));
    }

    private static void onCtaClicked(Runnable onCta, ActionEvent e) {
        onCta.run();
    }

    private void onMultiSelectClicked(TextArea err, Runnable paint, Set selectedIds, ActionEvent e) {
        // Without the feature the message is shown and the list repainted. With the feature an
        // empty pick is refused. IDs are passed to the workbench as strings.
        if (!this.proFeatures) {
            err.setText("店铺多选裂变需提效包。");
            paint.run();
        } else if (selectedIds.isEmpty()) {
            err.setText("请先勾选要裂变的商品。");
        } else {
            List<String> ids = new ArrayList<String>();

            for (Long id : (Set<Long>) selectedIds) {
                ids.add(String.valueOf(id));
            }

            err.setText("");
            this.showFissionWorkbench("shop", ids);
        }

    }

    private static void clearPick(Runnable clearShopPick, TextArea err, ActionEvent e) {
        clearShopPick.run();
        err.setText("");
    }

    private static void applyFilterClicked(Runnable applyLocalFilter, ActionEvent e) {
        applyLocalFilter.run();
    }

    private void onPageSizeChanged(IntSupplier pageSize, Runnable paint, ActionEvent e) {
        int size = pageSize.getAsInt();
        // The size is saved before the repaint.
        this.saveShopPageSize(size);
        paint.run();
    }

    private void toggleShopSync(TextArea err, ActionEvent e) {
        err.setText("");
        // The same button starts or stops sync, depending on the shelf's current state.
        if (this.shopShelf.syncing()) {
            this.stopShopSync();
        } else {
            this.startShopSync();
        }

    }

    /**
     * There is no bounds check here. The page number reaches goToPage as is.
     */
    private static void nextPage(IntConsumer goToPage, AtomicInteger displayPage, ActionEvent e) {
        goToPage.accept(displayPage.get() + 1);
    }

    private static void prevPage(IntConsumer goToPage, AtomicInteger displayPage, ActionEvent e) {
        goToPage.accept(displayPage.get() - 1);
    }

    private static void onFilterChanged(Runnable applyLocalFilter, ObservableValue o, String a, String b) {
        applyLocalFilter.run();
    }

    private static void onFilterAction(Runnable applyLocalFilter, ActionEvent e) {
        applyLocalFilter.run();
    }

    private static void onPickToggled(Set selectedIds, long id, Runnable refreshPickUi, ObservableValue obs, Boolean was, Boolean on) {
        // A null new value counts as unchecked.
        if (Boolean.TRUE.equals(on)) {
            selectedIds.add(id);
        } else {
            selectedIds.remove(id);
        }

        refreshPickUi.run();
    }

    private TableRow shopRowFactory(TableView tv) {
        TableRow<ProductRow> row = new TableRow<ProductRow>();
        row.setOnMouseClicked((ev) -> this.onShopRowClicked(row, ev));
        return row;
    }

    private void onShopRowClicked(TableRow row, MouseEvent e) {
        // Only double-clicks on non-empty rows open the detail.
        if (e.getClickCount() == 2 && row.getItem() != null) {
            this.showShopDetail(((ProductRow)row.getItem()).id);
        }
    }

    private static void onTitleWidthChanged(Runnable fitShopTitle, ObservableValue obs, Number oldW, Number newW) {
        fitShopTitle.run();
    }

    private TableCell childOriginCellFactory(Map childOrigins, TableColumn c) {
        // One link button per cell, reused across rows. Its user data holds the row ID, so a click
        // looks up the origin from the map at click time.
        return new TableCell<ProductRow, ProductRow>() {
            private final Button link = Ui.linkBtn("");

            {
                this.link.setMaxWidth(140.0);
                this.link.setMinWidth(0.0);
                this.link.setAlignment(Pos.CENTER_LEFT);
                this.setAlignment(Pos.CENTER_LEFT);
                this.link.setOnAction((ev) -> this.onLinkAction(childOrigins, ev));
            }

            @Override
            protected void updateItem(ProductRow row, boolean empty) {
                super.updateItem(row, empty);
                this.setText(null);
                if (!empty && row != null) {
                    JsonNode origin = (JsonNode)childOrigins.get(row.id());
                    String label = origin == null ? "" : XianyuAssistantApp.fissionFromShort(origin);
                    // No link is shown when there is no origin or the short label is blank.
                    if (label.isBlank()) {
                        this.setGraphic(null);
                    } else {
                        this.link.setUserData(row.id());
                        this.link.setText(label);
                        Tooltip tip = new Tooltip(XianyuAssistantApp.fissionFromLabel(origin));
                        tip.setWrapText(true);
                        tip.setMaxWidth(360.0);
                        this.link.setTooltip(tip);
                        this.setGraphic(this.link);
                    }
                } else {
                    this.setGraphic(null);
                }
            }

            private void onLinkAction(Map childOrigins, ActionEvent e) {
                Object raw = this.link.getUserData();
                if (raw instanceof Long id) {
                    JsonNode origin = (JsonNode)childOrigins.get(id);
                    if (origin != null) {
                        XianyuAssistantApp.this.openFissionMother(origin.path("source").asText(""), origin.path("sourceRef").asText(""));
                    }
                }

            }

        };
    }

    private static ObservableValue childOriginCellValue(TableColumn.CellDataFeatures cd) {
        // The whole row is the cell value, because the cell needs its ID to find the origin.
        return new ReadOnlyObjectWrapper(cd.getValue());
    }

    private static void onOptionsShown(Runnable layoutOpts, VBox host, ObservableValue o, Boolean was, Boolean now) {
        // Acts only when the options become shown. Layout is deferred to a later FX pulse, after
        // the show change has been processed.
        if (Boolean.TRUE.equals(now)) {
            Platform.runLater(() -> {
                layoutOpts.run();
                XianyuAssistantApp.snapWoptHost(host);
            });
        }

    }

    private static void onOptionsWidthChanged(Runnable layoutOpts, ObservableValue o, Number a, Number b) {
        layoutOpts.run();
    }

    // ========== 状态 ==========

    // ========== 帮助文章状态 ==========

    // ========== 地址池数据 ==========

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
        if (parent != null) {
            // Treats the second child of each sibling VBox as its answer box; siblings with fewer
            // than two children only lose the "open" class.
            for (var child : parent.getChildrenUnmodifiable()) {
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
        local.put(LocalSettingsStore.APP_KEY, appKey.getText().trim());
        local.put(LocalSettingsStore.APP_SECRET, appSecret.getText().trim());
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
        local.put(LocalSettingsStore.APP_KEY, appKey.getText().trim());
        local.put(LocalSettingsStore.APP_SECRET, appSecret.getText().trim());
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

    private static void clearPasswordForm(Forms.PasswordRow currentPwd, Forms.PasswordRow newPwd, Forms.PasswordRow confirmPwd, VBox pwdForm, ActionEvent e) {
        currentPwd.clear();
        newPwd.clear();
        confirmPwd.clear();
        setShown(pwdForm, false);
    }

    private static void togglePasswordForm(VBox pwdForm, Runnable closeForms, ActionEvent e) {
        // Same order as the email form: read, close all, then show only if it was hidden.
        var openPwd = !pwdForm.isVisible();
        closeForms.run();
        setShown(pwdForm, openPwd);
    }

    private static void clearLoginForm(TextField newLogin, TextField confirmLogin, Forms.PasswordRow loginPwd, VBox loginForm, ActionEvent e) {
        newLogin.clear();
        confirmLogin.clear();
        loginPwd.clear();
        setShown(loginForm, false);
    }

    private static void toggleLoginForm(VBox loginForm, Runnable closeForms, ActionEvent e) {
        // Same order as the email form: read, close all, then show only if it was hidden.
        var openLogin = !loginForm.isVisible();
        closeForms.run();
        setShown(loginForm, openLogin);
    }

    private void confirmCloseAccount(Forms.PasswordRow closePwd, TextInputControl feedback, ActionEvent e) {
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

    private void changePassword(Forms.PasswordRow newPwd, Forms.PasswordRow confirmPwd, TextInputControl feedback, Forms.PasswordRow currentPwd, VBox[] pwdFormRef, ActionEvent e) {
        // Only a mismatch is caught here; equal but empty passwords go on to the server.
        if (!newPwd.getText().equals(confirmPwd.getText())) {
            Ui.status(feedback, "两次密码不一致。", true);
            return;
        }
        Forms.runIo(() -> {
            var body = api.obj();
            body.put("currentPassword", currentPwd.getText());
            body.put("newPassword", newPwd.getText());
            api.post("/api/v1/auth/change-password", body);
            Platform.runLater(() -> {
                currentPwd.clear();
                newPwd.clear();
                confirmPwd.clear();
                if (pwdFormRef[0] != null) setShown(pwdFormRef[0], false);
                Ui.status(feedback, "密码已修改，下次登录请用新密码。", false);
            });
        }, m -> Ui.status(feedback, m, true));
    }

    private void changeUsername(TextField newLogin, TextField confirmLogin, TextInputControl feedback, Forms.PasswordRow loginPwd, Label loginNameLbl, VBox[] loginFormRef, ActionEvent e) {
        // Null text is treated as empty, and both entries are compared after trimming.
        var newLoginText = newLogin.getText() == null ? "" : newLogin.getText().trim();
        var confirmLoginText = confirmLogin.getText() == null ? "" : confirmLogin.getText().trim();
        if (!newLoginText.equals(confirmLoginText)) {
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
                confirmLogin.clear();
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
        List<AddrRow> targets = checked.isEmpty()
                ? java.util.Optional.ofNullable((AddrRow) mine.getSelectionModel().getSelectedItem())
                .map(List::of).orElse(List.of())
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

  /**
   * Checked rows win over the table selection, and only the first checked row is deleted per
   * click.
   */
  private void deleteSelectedAddress(TableView<AddrRow> mine, TextArea err, Runnable reload, ActionEvent e) {
    List<AddrRow> picked = mine.getItems().stream().filter(r -> r.chosen.get()).toList();
    AddrRow row = picked.isEmpty() ? mine.getSelectionModel().getSelectedItem() : picked.get(0);
    if (row == null) { err.setText("请先勾选或选中一行我的地址。"); return; }
    Forms.runIo(() -> {
      api.delete("/api/v1/addresses/hot/" + row.id);
      Platform.runLater(reload);
    }, err::setText);
  }

  private void disableMine(TableView<AddrRow> mine, TextArea err, Runnable reload, ActionEvent e) { setMineEnabled(mine, false, err, reload); }

  private void enableMine(TableView<AddrRow> mine, TextArea err, Runnable reload, ActionEvent e) { setMineEnabled(mine, true, err, reload); }

  private void unmutePlatformAddress(TableView<AddrRow> platform, TextArea err, Runnable reload, ActionEvent e) {
    AddrRow row = platform.getSelectionModel().getSelectedItem();
    if (row == null) { err.setText("请先选一行平台地址。"); return; }
    Forms.runIo(() -> {
      var body = api.obj();
      body.put("muted", false);
      api.put("/api/v1/addresses/platform-hot/" + row.id + "/mute", body);
      Platform.runLater(reload);
    }, err::setText);
  }

  private void mutePlatformAddress(TableView<AddrRow> platform, TextArea err, Runnable reload, ActionEvent e) {
    AddrRow row = platform.getSelectionModel().getSelectedItem();
    if (row == null) { err.setText("请先选一行平台地址。"); return; }
    Forms.runIo(() -> {
      var body = api.obj();
      body.put("muted", true);
      api.put("/api/v1/addresses/platform-hot/" + row.id + "/mute", body);
      Platform.runLater(reload);
    }, err::setText);
  }

  /**
   * Only the district is checked; the picker is relied on to have province and city set once a
   * district is chosen.
   */
  private void addAddress(AddressPicker picker, TextArea err, TextField addRemark,
      Runnable reload, ActionEvent e) {
    if (picker.district() == null) { err.setText("请选到区县。"); return; }
    Forms.runIo(() -> {
      var body = api.obj();
      body.put("province", picker.province());
      body.put("city", picker.city());
      body.put("district", picker.district());
      body.put("remark", addRemark.getText());
      api.post("/api/v1/addresses/hot", body);
      Platform.runLater(() -> { err.setText("已添加"); addRemark.clear(); reload.run(); });
    }, err::setText);
  }

  /**
   * One text field per cell writes edits straight into the bound row's remark property, so the
   * table's remark values are read from the rows rather than from the fields.
   */
  private TableCell<AddrRow, String> remarkCellFactory(TableColumn<AddrRow, String> col) {
    return new TableCell<>() {
      private final TextField field = new TextField();
      private AddrRow bound;
      {
        setAlignment(Pos.CENTER_LEFT);
        field.setPromptText("填备注");
        field.getStyleClass().add("pool-note-field");
        field.textProperty().addListener((obs, oldV, newV) -> {
          if (bound != null) {
            bound.remark.set(newV == null ? "" : newV);
          }
        });
      }

      @Override
      protected void updateItem(String item, boolean empty) {
        super.updateItem(item, empty);
        // Clearing bound on empty or reused cells keeps typing from landing in a row the cell no
        // longer shows.
        if (empty || getTableRow() == null || getTableRow().getItem() == null) {
          bound = null;
          setGraphic(null);
          return;
        }
        // bound is set before setText, so the listener writes the shown text into the new row. A
        // "—" remark is therefore stored back as "" once shown.
        bound = getTableRow().getItem();
        String text = bound.remark.get();
        if (text == null || "—".equals(text)) {
          text = "";
        }
        // Skipping an equal text keeps the caret and avoids a redundant listener write.
        if (!java.util.Objects.equals(field.getText(), text)) {
          field.setText(text);
        }
        setGraphic(field);
      }
    };
  }

  private static ObservableValue<String> remarkCellValue(
      TableColumn.CellDataFeatures<AddrRow, String> c) {
    return c.getValue().remark;
  }

  private static void copyIntelLink(String firstUrl, ActionEvent e) {
    var cc = new ClipboardContent();
    cc.putString(firstUrl);
    Clipboard.getSystemClipboard().setContent(cc);
    Ui.info("已复制。");
  }

  private void openIntelLink(String firstUrl, ActionEvent e) {
    try {
      // Any failure to open, including a malformed URL, is shown as a message and not thrown.
      getHostServices().showDocument(firstUrl);
    } catch (Exception ex) {
      Ui.info("无法打开链接。");
    }
  }

  private static void onSyncHeadToggle(Runnable syncCatalogHead, ObservableValue<? extends Toggle> obs,
      Toggle o, Toggle n) { syncCatalogHead.run(); }

  private static void onPickTabHintChanged(Runnable syncCatalogHead, ObservableValue<? extends String> obs, String o, String n) { syncCatalogHead.run(); }

  private static void onRefTabHintChanged(Runnable syncCatalogHead, ObservableValue<? extends String> obs, String o, String n) { syncCatalogHead.run(); }

  private static void refreshCatalogTab(Runnable loadHints, ToggleButton tabIntel, TextArea intelErr,
      Runnable loadIntel, TextArea err, Runnable load, ActionEvent e) {
    // Only the visible tab reloads and has its error cleared.
    loadHints.run();
    if (tabIntel.isSelected()) {
      intelErr.setText("");
      loadIntel.run();
    } else {
      err.setText("");
      load.run();
    }
  }

  private static void onCatalogTabChanged(ToggleButton tabIntel, Runnable showIntelTab, Runnable showGoodsTab,
      ObservableValue<? extends Toggle> obs, Toggle o, Toggle n) {
    // A null toggle means the group was cleared; the current tab stays on screen.
    if (n == null) return;
    if (n == tabIntel) showIntelTab.run();
    else showGoodsTab.run();
  }

  private static void onIntelTabClicked(ToggleButton tabIntel, Runnable showIntelTab, ActionEvent e) {
    // Clicking an already selected toggle clears it; reselecting keeps one tab always selected.
    if (!tabIntel.isSelected()) tabIntel.setSelected(true);
    showIntelTab.run();
  }

  private static void onGoodsTabClicked(ToggleButton tabGoods, Runnable showGoodsTab, ActionEvent e) {
    if (!tabGoods.isSelected()) tabGoods.setSelected(true);
    showGoodsTab.run();
  }

  private TableRow<IntelRow> intelRowFactory(TableView<IntelRow> tv) {
    var row = new TableRow<IntelRow>();
    row.setOnMouseClicked(evt -> onIntelRowClicked(row, evt));
    return row;
  }

  private void onIntelRowClicked(TableRow<IntelRow> row, MouseEvent e) {
    // Only a double click on a row holding an item opens it; clicks on empty filler rows are
    // ignored.
    if (e.getClickCount() == 2 && row.getItem() != null) showCatalogIntelArticle(row.getItem().id());
  }

  private static void resizeIntelTitleColumn(TableColumn<IntelRow, ?> intelTitleCol,
      ObservableValue<? extends Number> obs, Number oldW, Number newW) {
    // Example: width 600 gives 390; anything under 390 keeps the title at 180.
    double reserved = 210;
    intelTitleCol.setPrefWidth(Math.max(180, newW.doubleValue() - reserved));
  }

  private TableCell<IntelRow, IntelRow> intelTitleCellFactory(
      TableColumn<IntelRow, IntelRow> c) {
    return new TableCell<>() {
      { setAlignment(Pos.CENTER_LEFT); }

      @Override
      protected void updateItem(IntelRow row, boolean empty) {
        super.updateItem(row, empty);
        // Empty and reused cells drop both graphic and text so no stale title shows.
        if (empty || row == null) {
          setGraphic(null);
          setText(null);
          return;
        }
        var title = new Label(row.title() == null ? "" : row.title());
        title.setMaxWidth(Double.MAX_VALUE);
        title.setTextOverrun(OverrunStyle.ELLIPSIS);
        HBox.setHgrow(title, Priority.ALWAYS);
        var box = new HBox(6, title);
        box.setAlignment(Pos.CENTER_LEFT);
        if (row.pinned()) {
          var pin = new Label("置顶");
          pin.getStyleClass().addAll("tag", "tag-wait");
          box.getChildren().add(pin);
        }
        setGraphic(box);
        setText(null);
      }
    };
  }

  private static ObservableValue<IntelRow> intelTitleCellValue(
      TableColumn.CellDataFeatures<IntelRow, IntelRow> cd) {
    // The whole row is the cell value, so the cell can read both title and pinned.
    return new SimpleObjectProperty<>(cd.getValue());
  }

  private void exportCatalog(ComboBox kind, TextField q, ComboBox category,
      TextArea err, ActionEvent e) {
    Forms.runIo(() -> {
      var path = new StringBuilder("/api/v1/catalog/export?");
      // Only these kind labels add a filter; any other choice exports all kinds.
      if ("实物".equals(comboWord((String) kind.getValue()))) {
        path.append("kind=physical&");
      } else if ("虚拟".equals(comboWord((String) kind.getValue()))
          || "虚拟资料".equals(comboWord((String) kind.getValue()))) {
        path.append("kind=material&");
      }
      if (!q.getText().isBlank()) {
        path.append("q=").append(URLEncoder.encode(q.getText().trim(),
            StandardCharsets.UTF_8)).append('&');
      }
      String catId = selectedCategoryId(category);
      if (catId != null) {
        path.append("categoryId=").append(catId);
      }
      // The query may end in a stray '&' when no category is chosen.
      var data = api.get(path.toString());
      String name = data.path("filename").asText("选品库.xlsx");
      String b64 = data.path("xlsxBase64").asText("");
      // A missing, blank or malformed payload is reported through err as an ApiError.
      if (b64.isBlank()) {
        throw new ApiClient.ApiError(400, "导出失败，请重试。");
      }
      byte[] bytes;
      try {
        bytes = Base64.getDecoder().decode(b64);
      } catch (IllegalArgumentException ex) {
        throw new ApiClient.ApiError(400, "导出失败，请重试。");
      }
      // The save dialog must open on the FX thread; the decoded bytes are captured from the IO
      // task.
      Platform.runLater(() -> {
        var fc = new javafx.stage.FileChooser();
        fc.setTitle("导出选品库");
        fc.setInitialFileName(name);
        fc.getExtensionFilters().add(new javafx.stage.FileChooser.ExtensionFilter("Excel 工作簿", "*.xlsx"));
        var file = exportTarget.apply(fc);
        if (file == null) return;
        // The extension check ignores case: "list" becomes "list.xlsx", while "list.XLSX" is kept.
        if (!file.getName().toLowerCase(java.util.Locale.ROOT).endsWith(".xlsx")) {
          file = new java.io.File(file.getParentFile(), file.getName() + ".xlsx");
        }
        try {
          Files.write(file.toPath(), bytes);
          Ui.info("已导出到 " + file.getAbsolutePath());
        } catch (Exception ex) {
          err.setText("保存失败：" + ex.getMessage());
        }
      });
    }, err::setText);
  }

  private void fissionSelectedProducts(TextArea err,
      Set<Long> selectedIds, ActionEvent e) {
    // The Pro check comes before the empty check, so users without Pro always get the Pro message.
    if (!proFeatures) {
      err.setText("选品多选裂变需提效包。");
      return;
    }
    if (selectedIds.isEmpty()) {
      err.setText("请先勾选要裂变的选品。");
      return;
    }
    List<String> ids = new ArrayList<>();
    for (Long id : selectedIds) {
      ids.add(String.valueOf(id));
    }
    err.setText("");
    showFissionWorkbench("catalog", ids);
  }

  private static void clearCatalogSelection(Set<?> selectedIds,
      TableView<ProductRow> table, Runnable refreshPickUi,
      TextArea err, ActionEvent e) {
    // The set is cleared first, so the listeners fired by unchecking each row only remove ids that
    // are already gone.
    selectedIds.clear();
    for (ProductRow row : table.getItems()) {
      row.chosen().set(false);
    }
    refreshPickUi.run();
    err.setText("");
  }

  /**
   * No upper bound here; the loader is expected to handle a page past the end.
   */
  private static void nextPage(int[] page, Runnable load, ActionEvent e) {
    page[0]++;
    load.run();
  }

  private static void prevPage(int[] page, Runnable load, ActionEvent e) {
    // Page never goes below 0, and nothing reloads on the first page.
    if (page[0] > 0) {
      page[0]--;
      load.run();
    }
  }

  private static void onCatalogFilterChanged(boolean[] fillingCats, Runnable searchNow,
      ActionEvent e) {
    // fillingCats is raised while categories are being filled, so filling the combo does not fire
    // a search per item.
    if (!fillingCats[0]) {
      searchNow.run();
    }
  }

  private static void runSearch(Runnable searchNow, ActionEvent e) { searchNow.run(); }

  private static void searchImmediately(PauseTransition catalogSearchPause,
      Runnable searchNow, ActionEvent e) {
    // Stopping the pending pause keeps a debounced search from running again right after this one.
    catalogSearchPause.stop();
    searchNow.run();
  }

  private static void scheduleSearch(PauseTransition catalogSearchPause,
      ObservableValue<?> o, String a, String b) {
    // Each text change restarts the pause, so the search runs only after typing stops.
    catalogSearchPause.stop();
    catalogSearchPause.playFromStart();
  }

  private static void runSearchAction(Runnable searchNow, ActionEvent e) { searchNow.run(); }

  private static void onProductSelectionChanged(Set<Long> selectedIds, long id,
      Runnable refreshPickUi, ObservableValue<? extends Boolean> obs,
      Boolean was, Boolean on) {
    // A null new value counts as unchecked.
    if (Boolean.TRUE.equals(on)) {
      selectedIds.add(id);
    } else {
      selectedIds.remove(id);
    }
    refreshPickUi.run();
  }

  private TableRow<ProductRow> productRowFactory(
      TableView<ProductRow> tv) {
    var row = new TableRow<ProductRow>();
    row.setOnMouseClicked(evt -> onProductRowClicked(row, evt));
    return row;
  }

  private void onProductRowClicked(TableRow<ProductRow> row, MouseEvent e) {
    if (e.getClickCount() == 2 && row.getItem() != null) showCatalogDetail(row.getItem().id);
  }

  /**
   * Example: width 900 with the pick column shown reserves 72 + 360 + 36 = 468, giving a title
   * width of 432. Below 648 the title stays at its 180 floor.
   */
  private static void resizeProductTitleColumn(
      TableView<ProductRow> table, TableColumn<ProductRow, ?> pickCol,
      TableColumn<ProductRow, ?> titleCol,
      ObservableValue<? extends Number> obs, Number oldW, Number newW) {
    // Width taken by the other columns; the pick column adds its own when shown.
    double reserved = 72 + 360
        + (table.getColumns().contains(pickCol) ? 36 : 0);
    titleCol.setPrefWidth(Math.max(180, newW.doubleValue() - reserved));
  }

  private static ObservableValue<String> productTitleCellValue(
      TableColumn.CellDataFeatures<ProductRow, String> cd) {
    return new ReadOnlyStringWrapper(cd.getValue().title());
  }

  /**
   * Runs once per timeline tick while a payment dialog is open. The done flag makes the outcome
   * happen once: each path checks it on the FX thread before closing the dialog or notifying, so a
   * late reply from an earlier tick, or one arriving after the dialog was closed, does nothing.
   */
  private void payOrderPollTick(AtomicBoolean done, Instant expireAt, Label statusLbl,
      AtomicBoolean finalProbe, Timeline timeline, long orderId,
      Dialog dialog, ActionEvent ev) {
    if (done.get()) return;
    // With no expiry time, polling continues until a final status or the dialog is closed.
    boolean pastExpire = expireAt != null && Instant.now().isAfter(expireAt);
    if (pastExpire) {
      if (statusLbl != null) statusLbl.setText("即将超时，正在确认支付结果…");
      // The first tick past expiry still polls normally; the next one does a last check and ends polling.
      if (finalProbe.get()) {
        // The timeline is stopped before the last request, so no further ticks start while it is
        // in flight.
        timeline.stop();
        Forms.runIo(() -> {
          var st = api.get("/api/v1/pay/orders/" + orderId);
          boolean fulfilled = st.path("fulfilled").asBoolean(false);
          String status = st.path("status").asText("");
          Platform.runLater(() -> {
            if (done.get()) return;
            if (fulfilled) {
              done.set(true);
              dialog.close();
              notifyPlans("开通成功，权益已生效。", false);
              showPlans();
            } else {
              done.set(true);
              dialog.close();
              if ("closed".equals(status) || "failed".equals(status)) {
                notifyPlans("订单已结束（" + status + "），请重新购买或联系运营。", true);
              } else {
                notifyPlans("支付超时，请重新发起购买。若已扣款请稍后刷新或联系运营。", true);
              }
            }
          });
        }, msg -> Platform.runLater(() -> {
          if (done.get()) return;
          done.set(true);
          dialog.close();
          notifyPlans(msg, true);
        }));
        return;
      }
      finalProbe.set(true);
    }
    // Also reached on the first tick past expiry, after finalProbe is set, so that tick still gets
    // a normal status check.
    Forms.runIo(() -> {
      var st = api.get("/api/v1/pay/orders/" + orderId);
      String status = st.path("status").asText("");
      boolean fulfilled = st.path("fulfilled").asBoolean(false);
      Platform.runLater(() -> {
        if (done.get()) return;
        if (fulfilled) {
          done.set(true);
          timeline.stop();
          dialog.close();
          notifyPlans("开通成功，权益已生效。", false);
          showPlans();
        } else if ("closed".equals(status) || "failed".equals(status)) {
          done.set(true);
          timeline.stop();
          dialog.close();
          notifyPlans("订单已结束（" + status + "），请重新购买或联系运营。", true);
        } else if ("expired".equals(status) && pastExpire) {
          done.set(true);
          timeline.stop();
          dialog.close();
          notifyPlans("支付超时，请重新发起购买。若已扣款请稍后刷新或联系运营。", true);
        }
      });
    }, msg -> Platform.runLater(() -> {
      if (done.get()) return;
      if (statusLbl != null) statusLbl.setText("网络异常，正在重试…");
    }));
  }

  /**
   * Setting done makes any reply still in flight ignore itself once the dialog is closed.
   */
  private static void stopPayPollOnClose(AtomicBoolean done, Timeline timeline,
      DialogEvent e) {
    done.set(true);
    timeline.stop();
  }

	/** 给支付弹窗的「稍后」按钮加上专用样式类。 */
	private static void markPayLaterButton(DialogPane pane, ButtonType later, DialogEvent e) {
		Node laterBtn = pane.lookupButton(later);
		// lookupButton returns null when the pane has no button of that type, and then no style is
		// added.
		if (laterBtn != null)
			laterBtn.getStyleClass().add("pay-dialog-later");
	}

	/** 支付渠道按钮:执行对应渠道的回调。 */
	private static void runPayChannelClick(Runnable onClick, ActionEvent e) {
		onClick.run();
	}

	/** 套餐卡开通按钮:执行开通回调。 */
	private static void runPlanSubscribe(Runnable onSubscribe, ActionEvent e) {
		onSubscribe.run();
	}

	/** 套餐卡联系按钮:执行联系回调。 */
	private static void runPlanContact(Runnable onContact, ActionEvent e) {
		onContact.run();
	}

	/** 套餐卡「月/年」切换——null(取消选择)自动弹回原选项;否则更新模式并重绘卡片。 */
	private static void onPlanModeChanged(AtomicBoolean yearMode, ToggleButton yearToggle, ToggleButton monthToggle,
			Runnable rebuildCards, ObservableValue<? extends Toggle> obs, Toggle old, Toggle next) {
		// A null toggle means the user clicked the selected button and deselected it. Reselecting
		// the button for the current mode keeps one of the two selected, and the cards are not
		// rebuilt because the mode has not changed.
		if (next == null) {
			if (yearMode.get())
				yearToggle.setSelected(true);
			else
				monthToggle.setSelected(true);
			return;
		}
		// Any non-null toggle other than yearToggle counts as month mode.
		yearMode.set(next == yearToggle);
		rebuildCards.run();
	}

	/** 版本卡点击——不可购买时不选中,提示先开基础版;否则选中并重绘。 */
	private static void onPlanCardClicked(Map buyable, String cardId, String[] pickedPlan, Runnable paintPick,
			MouseEvent e) {
		// A card id missing from buyable counts as not buyable.
		if (!(Boolean) buyable.getOrDefault(cardId, false)) {
			Ui.info("还没开基础版，先开基础版才能选这个");
			return;
		}
		pickedPlan[0] = cardId;
		paintPick.run();
	}

	/** 版本卡开通按钮:运营/超管只提示无需购买,否则执行所选套餐的购买回调。 */
	private void onPlanBuyClicked(Map buy, String pickId, ActionEvent e) {
		if (clientStaff || clientSuperAdmin) {
			Ui.info("这个账号已具备全部权益（运营/超管），无需购买套餐，也无需兑换卡密。");
		} else
			((Runnable) buy.get(pickId)).run();
	}

	/** 套餐说明中的联系入口:运营/超管只提示,否则滚动到联系区。 */
	private void onPlanContactClicked(Runnable scrollToContact, ActionEvent e) {
		if (clientStaff || clientSuperAdmin) {
			Ui.info("这个账号已具备全部权益（运营/超管），无需购买套餐，也无需兑换卡密。");
		} else
			scrollToContact.run();
	}

	/** 「兑换」按钮:运营/超管不提交兑换,否则提交卡密,needsConfirm 时先确认再提交。 */
	private void onRedeemClicked(TextField key, ActionEvent e) {
		if (clientStaff || clientSuperAdmin) {
			Ui.info("这个账号已具备全部权益（运营/超管），无需购买套餐，也无需兑换卡密。");
			return;
		}
		Forms.runIo(() -> {
			// The code is read once, so the first request and the confirmed request always carry
			// the same text.
			String code = key.getText();
			ObjectNode req = api.obj();
			req.put("code", code);
			JsonNode data = api.post("/api/v1/auth/redeem", req);
			if (data.path("needsConfirm").asBoolean(false)) {
				String prompt = data.path("msg").asText("提效包时长将被基础版会员到期日截断，超出部分兑换后失效。是否继续兑换？");
				// The confirm dialog has to run on the FX thread, so this worker thread blocks on
				// the latch until the user has answered.
				CountDownLatch latch = new CountDownLatch(1);
				AtomicBoolean proceed = new AtomicBoolean(false);
				Platform.runLater(() -> {
					try {
						proceed.set(Ui.confirm(prompt, "继续兑换", "取消兑换"));
					} finally {
						latch.countDown();
					}
				});
				try {
					latch.await();
				} catch (InterruptedException ie) {
					// Restores the interrupt flag and drops the redeem without sending the
					// confirmed request.
					Thread.currentThread().interrupt();
					return;
				}
				if (!proceed.get())
					return;
				// The second request repeats the code with confirm=true; the success path then
				// shows the message from this reply, not from the first one.
				ObjectNode confirmReq = api.obj();
				confirmReq.put("code", code);
				confirmReq.put("confirm", true);
				data = api.post("/api/v1/auth/redeem", confirmReq);
			}
			// A copy that never changes, because data is reassigned above and the lambda needs a
			// variable that does not change.
			JsonNode finalData = data;
			Platform.runLater(() -> {
				notifyPlans(finalData.path("msg").asText("开通成功"), false);
				showPlans();
			});
		}, msg -> notifyPlans(msg, true));
	}

	/** 复制客服联系方式到剪贴板(占位文本不复制)。 */
	private static void onCopyContactClicked(Label contactLine, TextArea err, ActionEvent e) {
		String text = contactLine.getText();
		// Nothing is copied, and no status is shown, when the line is blank, the "—" placeholder,
		// or the text asking the user to contact operations.
		if (text != null && !text.isBlank() && !"—".equals(text) && !text.contains("请向运营")) {
			ClipboardContent cc = new ClipboardContent();
			cc.putString(text);
			Clipboard.getSystemClipboard().setContent(cc);
			Ui.status(err, "已复制。", false);
		}
	}

	/** 裂变助手 tab 切换:记录当前 tab、按需加载、刷新状态行,离开资产 tab 时清除批量选择。 */
	private void onFissionTabChanged(Tab jobsTab, Tab addrTab, Tab assetsTab, Label fissionMeta, int[] assetsActive,
			Runnable paintHead, ObservableValue<? extends Tab> obs, Tab old, Tab next) {
		if (next == jobsTab) {
			fissionTab = "jobs";
			ensureFissionTabLoaded(jobsTab);
		} else if (next == addrTab) {
			fissionTab = "addresses";
			ensureFissionTabLoaded(addrTab);
		} else {
			fissionTab = "assets";
			ensureFissionTabLoaded(assetsTab);
		}
		// The active count is passed only for the assets tab; other tabs get -1.
		fissionMeta.setText(fissionHeadMeta(fissionTab, "assets".equals(fissionTab) ? assetsActive[0] : -1));
		paintHead.run();
		// shell may still be null here. The batch selection belongs to the assets tab, so it is
		// cleared whenever another tab is shown.
		if (shell != null && next != assetsTab)
			shell.clearBatch();
	}

	/** 执行传入的动作。 */
	private static void runFissionAction(Runnable run, ActionEvent e) {
		run.run();
	}

	/** 会员门控页联系按钮:打开客服联系方式。 */
	private void onMemberGateContact(ActionEvent e) {
		showSupportContact();
	}

	/** 会员门控页主按钮:已验证打开套餐页,否则打开账号页的安全部分。 */
	private void onMemberGateAction(boolean verified, ActionEvent e) {
		if (verified)
			showPlans();
		else
			showAccount(true);
	}

	/** 重置页「修改密码」提交:两次密码一致 → postAnonymous(/auth/reset) → 成功回登录页。 */
	private void onResetPasswordClicked(Forms.PasswordRow pass, Forms.PasswordRow passConfirm, TextArea err, TextField email,
			TextField code, ActionEvent e) {
		// Compared before any request, so a mismatch never reaches the server.
		if (!pass.getText().equals(passConfirm.getText())) {
			Ui.status(err, "两次密码不一致。", true);
			return;
		}
		Forms.runIo(() -> {
			ObjectNode body = api.obj();
			body.put("email", email.getText());
			body.put("code", code.getText());
			body.put("newPassword", pass.getText());
			api.postAnonymous("/api/v1/auth/reset", body);
			Platform.runLater(() -> {
				Ui.status(err, "密码已修改，请重新登录。", false);
				showLogin();
			});
		}, msg -> Ui.status(err, msg, true));
	}

	/** 「发送重置码」:取邮箱+人机校验 → postAnonymous(/auth/forgot) → 提示邮件已发,失败刷新人机。 */
	private void onSendResetCodeClicked(TextField email, Forms.CaptchaRow captcha, TextArea err, ActionEvent e) {
		Forms.runIo(() -> {
			ObjectNode body = api.obj();
			body.put("email", email.getText());
			captcha.put(body);
			api.postAnonymous("/api/v1/auth/forgot", body);
			Platform.runLater(() -> Ui.status(err, "验证码已发送到邮箱，请查收。", false));
		}, msg -> {
			Ui.status(err, msg, true);
			// Refreshed after every failure so the next attempt sends a new challenge.
			captcha.refresh();
		});
	}

	/** 注册页「注册」提交:两次密码一致 → 验证码未通过拦截 → postAnonymous(/auth/register) → onLoggedIn。 */
	private void onRegisterClicked(Forms.PasswordRow pass, Forms.PasswordRow passConfirm, Label passHint,
			boolean[] codeVerified, TextArea err, Button submit, TextField user, TextField nick, TextField email,
			TextField code, Runnable refreshSubmit, ActionEvent e) {
		if (!pass.getText().equals(passConfirm.getText())) {
			Ui.status(passHint, "两次密码不一致。", true);
			return;
		}
		// Checked after the password match, so a password mismatch is reported first, in passHint
		// rather than err.
		if (!codeVerified[0]) {
			Ui.status(err, "请先填写正确的邮箱验证码。", true);
			return;
		}
		// Disabled so a second click cannot register twice while the request runs. On failure
		// refreshSubmit works out the state again instead of simply enabling the button.
		submit.setDisable(true);
		Forms.runIo(() -> {
			ObjectNode body = api.obj();
			body.put("username", user.getText());
			body.put("nickname", nick.getText());
			body.put("password", pass.getText());
			body.put("email", email.getText());
			body.put("code", code.getText());
			JsonNode data = api.postAnonymous("/api/v1/auth/register", body);
			onLoggedIn(data);
		}, msg -> {
			refreshSubmit.run();
			Ui.status(err, msg, true);
		});
	}

	/** 输入变化时清除验证码通过标记。 */
	private static void clearCodeOkOnEdit(Runnable clearCodeOk, ObservableValue<? extends String> obs, String old,
			String next) {
		clearCodeOk.run();
	}

	/** 验证码框编辑→重置通过状态、刷新提交按钮,满 6 位自动校验。 */
	private static void onCodeInputChanged(boolean[] codeVerified, Label codeOk, Runnable refreshSubmit,
			Runnable tryCheckCode, ObservableValue<? extends String> obs, String old, String next) {
		// Any edit invalidates an earlier successful check, even when the new text is the same
		// code.
		codeVerified[0] = false;
		codeOk.setVisible(false);
		codeOk.setManaged(false);
		refreshSubmit.run();
		// Null counts as empty and spaces are trimmed, so " 123456 " has 6 characters and triggers
		// a check. Every edit at 6 or more characters starts a new check.
		String c = next == null ? "" : next.trim();
		if (c.length() >= 6)
			tryCheckCode.run();
	}

	/** 注册页「发送验证码」:前端清状态 → postAnonymous(/auth/register-send-code) → 成功/失败 hint。 */
	private void onSendRegisterCodeClicked(Runnable clearCodeOk, Button send, TextField email, TextArea err,
			ActionEvent e) {
		clearCodeOk.run();
		// Enabled again on both the success and the failure path, so a failed send can be retried.
		send.setDisable(true);
		Forms.runIo(() -> {
			ObjectNode body = api.obj();
			body.put("email", email.getText());
			api.postAnonymous("/api/v1/auth/register-send-code", body);
			Platform.runLater(() -> {
				send.setDisable(false);
				Ui.status(err, registerCodeSentHint(api.getBaseUrl()), false);
			});
		}, msg -> {
			send.setDisable(false);
			Ui.status(err, friendlyAuthError(msg), true);
		});
	}

	/** 账号页「登录」:取输入+captcha → postAnonymous(/auth/login) → 记住密码 → onLoggedIn,失败计数+captcha。 */
	private void onLoginClicked(TextField user, Forms.PasswordRow pass, Forms.CaptchaRow captcha, CheckBox remember,
			int[] fails, TextArea err, ActionEvent e) {
		Forms.runIo(() -> {
			ObjectNode body = api.obj();
			body.put("username", user.getText());
			body.put("password", pass.getText());
			captcha.put(body);
			JsonNode data = api.postAnonymous("/api/v1/auth/login", body);
			// Reached only after the login request returned without error, so a failed login never
			// overwrites the remembered credentials.
			local.saveRememberedLogin(user.getText(), pass.getText(), remember.isSelected());
			onLoggedIn(data);
		}, msg -> {
			// fails only grows, so the captcha stays required for every later try. For example,
			// the third failure gives fails[0] = 3 and turns it on even if the server never asked
			// for it.
			fails[0]++;
			if ("captcha_required".equals(msg) || fails[0] >= 3)
				captcha.require();
			// The server's captcha_required reply is shown to the user as a plain
			// wrong-credentials message.
			Ui.status(err, "captcha_required".equals(msg) ? "账号或密码错误。" : msg, true);
			captcha.refresh();
		});
	}

	/** 强制升级页「立即更新」:禁用按钮 → runUpdateDownload;失败时恢复按钮。 */
	private void onForceUpdateClicked(Button go, UpdateService.Check check, Forms.WorkProgress progress, TextArea err,
			ActionEvent e) {
		go.setDisable(true);
		// The button is enabled again only through the failure callback; on success it stays
		// disabled.
		runUpdateDownload(check, progress, err, () -> go.setDisable(false));
	}

	/** SKU 明细行:名称/价格/库存。 */
	record SkuLine(String name, String price, String stock) {
	}

	/**
	 * 最近铺货行:一条 item 一行,状态文本与标签样式按 item.status 映射。
	 */
	record DetailRecRow(String when, String shop, String images, String status, String tagClass, String xianId,
			String error) {
		static DetailRecRow from(JsonNode job, JsonNode it, String shopLabel) {
			String shop = shopLabel != null && !shopLabel.isBlank() ? shopLabel : "未记店铺";
			String raw = it.path("status").asText("");
			String st = switch (raw) {
			case "reserved" -> "排队中";
			case "created" -> "待发布";
			case "failed" -> "失败";
			// Both released and purged show the same label. Unknown statuses fall back to
			// Labels.itemStatus with the tag-off style.
			case "released", "purged" -> "已释放";
			default -> Labels.itemStatus(raw);
			};
			String tag = switch (raw) {
			case "failed" -> "tag-fail";
			case "created", "reserved" -> "tag-wait";
			default -> "tag-off";
			};
			// A missing count shows as "0 张".
			int n = it.path("imageCount").asInt(0);
			return new DetailRecRow(Labels.formatTime(job.path("createdAt").asText("")), shop, n + " 张", st, tag,
					it.path("xianProductId").asText(""), Labels.jobError(it.path("error").asText("")));
		}

		/** 有闲鱼商品链接时才可打开。 */
		boolean canOpen() {
			return !Labels.goofishItemUrl(xianId).isBlank();
		}
	}

	/** 占用探测结果:状态 + 店铺用户名。 */
	private record OccupancyProbe(String status, String shopUsername) {
	}

	/**
	 * 裂变资产行:由 item 快照生成,active 表示状态为 created。
	 */
	record AssetRow(long itemId, String title, String shop, String address, String images, String hint,
			String tagClass, String xianId, String fissionAt, String releasedAt, String accessed, String coverUrl,
			boolean active, String lastAccessRaw, String reservedRaw, String sourceRaw, String sourceRef,
			SimpleBooleanProperty chosen) {
		static AssetRow from(JsonNode it, int coldDays) {
			String goofishHint = it.path("goofishHint").asText("");
			String status = it.path("status").asText("");
			// Only the exact status "created" counts as active, and canOperate depends on this
			// alone.
			boolean active = "created".equals(status);
			String hint = OccupancyHints.label(goofishHint, active, it.path("cold").asBoolean(), coldDays);
			String tag = OccupancyHints.tagClass(goofishHint, active, it.path("cold").asBoolean());
			String addr = it.path("addressLabel").asText("");
			String shop = it.path("shopUsername").asText("");
			String lastAccessRaw = it.path("lastAccessAt").asText("");
			String reservedRaw = it.path("reservedAt").asText("");
			return new AssetRow(it.path("itemId").asLong(), it.path("title").asText(),
					shop.isBlank() ? "未记店铺" : shop, addr.isBlank() ? "—" : addr,
					String.valueOf(it.path("imageCount").asInt()), hint, tag,
					it.path("xianProductId").asText("-"), XianyuAssistantApp.catalogWhen(reservedRaw),
					XianyuAssistantApp.catalogWhen(it.path("releasedAt").asText("")),
					XianyuAssistantApp.catalogWhen(lastAccessRaw), it.path("coverUrl").asText(""), active,
					lastAccessRaw, reservedRaw, it.path("source").asText(""),
					it.path("sourceRef").asText(""), new SimpleBooleanProperty(false));
		}

		/** 闲鱼商品链接。 */
		String itemUrl() {
			return Labels.goofishItemUrl(xianId);
		}

		/** 有链接时可打开。 */
		boolean canOpen() {
			return !itemUrl().isBlank();
		}

		/** 子商品 id 有效时可打开。 */
		boolean canOpenChild() {
			return XianyuAssistantApp.fissionLongId(xianId) > 0L;
		}

		/** 母商品来源可打开时放行。 */
		boolean canOpenMother() {
			return XianyuAssistantApp.fissionMotherOpenable(sourceRaw, sourceRef);
		}

		/** 仅活跃行可操作。 */
		boolean canOperate() {
			return active;
		}
	}

	/**
	 * 裂变任务行:一条 item 一行,带任务与 item 的原始状态。
	 */
	record JobRow(long itemId, String sourceRaw, String sourceRef, String goodsKind, String xianId, String when,
			String source, String jobStatusRaw, String jobStatus, String entries, String statusRaw, String status,
			String title, String shopUsername, String shop, String address, String error) {
		static JobRow from(JsonNode job, JsonNode it, String entries) {
			String shopUsername = it.path("shopUsername").asText("");
			String jobRaw = job.path("status").asText();
			return new JobRow(it.path("itemId").asLong(), job.path("source").asText(), it.path("sourceRef").asText(),
					it.path("goodsKind").asText(""), it.path("xianProductId").asText(""),
					Labels.formatTime(job.path("createdAt").asText("")),
					Labels.source(job.path("source").asText()), jobRaw, Labels.jobStatus(jobRaw),
					(entries == null || entries.isBlank()) ? Labels.jobEntries(job.path("items")) : entries,
					it.path("status").asText(), Labels.itemStatus(it.path("status").asText()),
					it.path("title").asText(), shopUsername, shopUsername.isBlank() ? "未记店铺" : shopUsername,
					it.path("addressLabel").asText(""), Labels.jobError(it.path("error").asText("")));
		}

		String mother() {
			return Labels.mother(sourceRaw, sourceRef);
		}

		/** 任务状态对应的标签样式。 */
		String jobTagClass() {
			return Labels.jobStatusTagClass(jobStatusRaw);
		}

		/** 有闲鱼商品链接时才可打开。 */
		boolean canOpen() {
			return !Labels.goofishItemUrl(xianId).isBlank();
		}

		boolean canOpenChild() {
			return XianyuAssistantApp.fissionLongId(xianId) > 0L;
		}

		/** 母商品来源可打开时放行。 */
		boolean canOpenMother() {
			return XianyuAssistantApp.fissionMotherOpenable(sourceRaw, sourceRef);
		}

		/** 是否可重试,规则见 FissionRetryRules。 */
		boolean canRetry() {
			return FissionRetryRules.canRetry(statusRaw, xianId);
		}
	}
}
