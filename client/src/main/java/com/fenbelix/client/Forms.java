/*
 * Shared JavaFX form pieces: a titled box and a spaced grid, a captcha row that loads its image
 * through ApiClient, a progress panel, a password field with a show/hide toggle, and a
 * resend-button cooldown. runIo is the common way to do blocking work: it runs the task on a
 * daemon thread and sends any error text back to the FX thread, and CaptchaRow.refresh relies on
 * it. Two static hooks, onUnauthorized and sessionActive, are set by callers and read by runIo
 * only when an ApiError reports unauthorized. WorkProgress can be called from any thread; every
 * update goes through runFx and is filtered by an epoch counter and an optional generation gate.
 */
package com.fenbelix.client;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fenbelix.common.GoofishException;

import java.io.ByteArrayInputStream;
import java.util.Base64;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.property.StringProperty;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.scene.shape.SVGPath;
import javafx.scene.shape.StrokeLineCap;
import javafx.scene.shape.StrokeLineJoin;
import javafx.util.Duration;

/** 共享表单构件：验证码行、进度面板、带显示切换的密码框。 */
public final class Forms {
    /**
     * Only static members and nested classes are used, so the class is never instantiated.
     */
    private Forms() {
    }

    /** 将若干节点包装成带标题与中等间距的竖向容器。 */
    public static VBox box(String title, Node... nodes) {
        // Spacing 10 and padding 24; the title label always comes first, followed by the given
        // nodes in argument order.
        VBox box = new VBox(10);
        box.setPadding(new Insets(24));
        Label h = new Label(title);
        h.setStyle("-fx-font-size: 20px;");
        box.getChildren().add(h);
        box.getChildren().addAll(nodes);
        return box;
    }

    /** 创建一个预设间距的 GridPane。 */
    public static GridPane grid() {
        GridPane g = new GridPane();
        g.setHgap(8);
        g.setVgap(8);
        return g;
    }

    /** 带自带刷新按钮的验证码行；调用时立即拉取一张。 */
    public static CaptchaRow captcha(ApiClient api) {
        // loadNow=true, labeled=false: the row is visible at once and fetches an image from the
        // constructor.
        return new CaptchaRow(api, true, false);
    }

    /** 登录页专用：默认隐藏，调用 {@link CaptchaRow#require()} 后展示并拉取。 */
    public static CaptchaRow loginCaptcha(ApiClient api) {
        // loadNow=false, labeled=true: the row starts hidden with shown=false, so refresh and put
        // do nothing until require is called.
        return new CaptchaRow(api, false, true);
    }

    /** 服务端返回 401（未登录）且会话活跃时触发的全局回调。 */
    private static volatile Runnable onUnauthorized;

    /**
     * 会话活跃谓词：仅已登录会话中的 401 才触发 {@link #onUnauthorized}；登录态尚未建立时 401
     * 按普通错误交给调用方提示。默认视为无会话。
     */
    private static volatile BooleanSupplier sessionActive = () -> false;

    /**
     * Passing null clears the hook; runIo then reports unauthorized errors through onError.
     */
    public static void setOnUnauthorized(Runnable action) {
        onUnauthorized = action;
    }

    public static void setSessionActive(BooleanSupplier active) {
        // Null is replaced with an always-false supplier, so runIo can call it without a null
        // check.
        sessionActive = active == null ? () -> false : active;
    }

    /** 禁用按钮并按秒倒计时，结束后恢复为 resendText（为空时用「重发」）。 */
    public static void beginResendCooldown(Button button, String resendText, int seconds) {
        if (button == null) {
            return;
        }
        // The running timeline is stored on the button under a fixed key, so a second call stops
        // the earlier countdown instead of leaving two timelines rewriting the same text.
        Object old = button.getProperties().get("xyzsCooldown");
        if (old instanceof Timeline existing) {
            existing.stop();
        }
        button.setDisable(true);
        // A one-element array lets the KeyFrame lambda decrement the count; values of 0 or below
        // are clamped to 1, giving a one-second wait.
        int[] left = {Math.max(1, seconds)};
        button.setText(left[0] + " 秒后可重发");
        Timeline timeline = new Timeline(new KeyFrame(Duration.seconds(1), e -> {
            left[0]--;
            if (left[0] <= 0) {
                button.setText(resendText != null && !resendText.isBlank() ? resendText : "重发");
                button.setDisable(false);
                // Dropping the key means a later call finds no timeline to stop.
                button.getProperties().remove("xyzsCooldown");
                return;
            }
            button.setText(left[0] + " 秒后可重发");
        }));
        // One cycle per second. For seconds=3 the text reads 3, 2 and 1, and the third frame
        // reaches 0 and restores the button, so the timeline ends exactly when the count does.
        timeline.setCycleCount(left[0]);
        button.getProperties().put("xyzsCooldown", timeline);
        timeline.play();
    }

    /** 在后台守护线程执行任务，异常转为提示文本并在 FX 线程回调 onError。 */
    public static void runIo(Runnable task, Consumer<String> onError) {
        // The task runs off the FX thread and must hand any scene changes to Platform.runLater
        // itself, as CaptchaRow.refresh does.
        Thread t = new Thread(() -> {
            try {
                task.run();
            } catch (ApiClient.ApiError e) {
                if (e.unauthorized()) {
                    Platform.runLater(() -> {
                        // The hook is read once, on the FX thread; a supplier that throws counts
                        // as no session, so the error falls through to onError.
                        Runnable hook = onUnauthorized;
                        boolean inSession = false;
                        try {
                            inSession = sessionActive.getAsBoolean();
                        } catch (Exception ignored) {
                            inSession = false;
                        }
                        // The global hook runs only when one is set and a session is active;
                        // otherwise the caller sees the server message, or "未登录" when that message
                        // is blank.
                        if (hook != null && inSession) {
                            hook.run();
                        } else if (onError != null) {
                            String msg = e.getMessage();
                            onError.accept(msg != null && !msg.isBlank() ? msg : "未登录");
                        }
                    });
                    return;
                }
                Platform.runLater(() -> onError.accept(e.getMessage()));
            } catch (GoofishException e) {
                Platform.runLater(() -> onError.accept(e.getMessage()));
            } catch (Exception e) {
                // Any other exception, including a runtime failure inside the task, is reported as
                // the fixed ApiClient.UNREACHABLE text, and its own message is dropped.
                Platform.runLater(() -> onError.accept(ApiClient.UNREACHABLE));
            }
        });
        // As a daemon, a pending request does not keep the JVM alive on exit.
        t.setDaemon(true);
        t.start();
    }

    /**
     * 验证码可复用行（带输入框 + 图片预览 + 刷新）。labeled 变体带「验证码」标签与「看不清就换」提示。
     */
    public static class CaptchaRow {
        private final ApiClient api;
        private final HBox box = new HBox(8);
        private final VBox wrap;          // labeled 时为带标签的容器；否则仅包裹 box
        private final boolean labeled;

        final TextField input = new TextField();
        final ImageView image = new ImageView();
        /** 当前验证码 id；刷新后更新。 */
        String captchaId;
        /**
         * The shown flag gates both refresh and put, so a hidden row neither fetches an image nor
         * adds fields to a request.
         */
        private boolean shown;

        CaptchaRow(ApiClient api, boolean loadNow, boolean labeled) {
            this.api = api;
            this.labeled = labeled;
            input.setPromptText(labeled ? "4 位验证码" : "图形验证码");
            image.setFitHeight(36);
            image.setFitWidth(92);
            // Clicking the image refreshes it, just like the button.
            image.setOnMouseClicked(e -> refresh());
            Button refresh = new Button(labeled ? "换" : "刷新");
            refresh.getStyleClass().add("btn");
            refresh.getStyleClass().add("btn-ghost");
            if (labeled) {
                refresh.setPrefWidth(44);
                refresh.setMinWidth(44);
            }
            refresh.setOnAction(e -> refresh());

            // The input takes the width left over after the fixed 92px image and the button.
            HBox.setHgrow(input, Priority.ALWAYS);
            input.setMaxWidth(Double.MAX_VALUE);
            box.setAlignment(Pos.CENTER_LEFT);
            box.getChildren().addAll(input, image, refresh);

            if (labeled) {
                Label lab = new Label("验证码");
                lab.getStyleClass().add("klabel");
                Label tip = new Label("看不清就点「换」");
                tip.getStyleClass().add("muted");
                wrap = new VBox(6, lab, box, tip);
                wrap.getStyleClass().add("auth-captcha");
            } else {
                wrap = new VBox(box);
            }

            // require marks the row shown and fetches; hide only collapses the row, and no request
            // is made.
            if (loadNow) {
                require();
            } else {
                hide();
            }
        }

        /** 返回本行的外层容器。 */
        public Node node() {
            return wrap;
        }

        /** 显示本行并拉取一张验证码。 */
        public void require() {
            shown = true;
            wrap.setVisible(true);
            // setManaged(true) here, and false in hide, makes the row take layout space only while
            // visible.
            wrap.setManaged(true);
            refresh();
        }

        public boolean shown() {
            return shown;
        }

        private void hide() {
            shown = false;
            wrap.setVisible(false);
            wrap.setManaged(false);
        }

        /** 拉取一张新验证码；失败时在输入框提示加载失败。 */
        public void refresh() {
            if (!shown) {
                return;
            }
            // The request runs on a background thread; the row is updated on the FX thread.
            runIo(() -> {
                JsonNode data = api.getAnonymous("/api/v1/auth/captcha");
                // The server field may carry a prefix before a comma. Only the text after the
                // first comma is decoded: "abc,XYZ" decodes "XYZ", and text without a comma is
                // decoded whole.
                String b64 = data.path("imagePngBase64").asText();
                int comma = b64.indexOf(',');
                // Malformed Base64 throws IllegalArgumentException; runIo's generic catch routes
                // it to the error consumer below.
                byte[] png = Base64.getDecoder().decode(comma >= 0 ? b64.substring(comma + 1) : b64);
                // The image is decoded on the worker thread; only the field and control updates
                // are posted to the FX thread.
                Image loaded = new Image(new ByteArrayInputStream(png));
                Platform.runLater(() -> {
                    // The id and the picture are replaced in the same FX step, so the sent id
                    // matches the image on screen. The old answer is cleared because it no longer
                    // fits.
                    captchaId = data.path("captchaId").asText();
                    image.setImage(loaded);
                    input.clear();
                });
            }, msg -> input.setPromptText("验证码加载失败"));
        }

        /** captcha=上次用户输入（仅本行展示后才携带）；captchaId=上次展示的 id。 */
        public void put(ObjectNode body) {
            if (!shown) {
                return;
            }
            // Before any image has loaded, captchaId is null and is sent as an empty string.
            body.put("captchaId", captchaId == null ? "" : captchaId);
            body.put("captcha", input.getText());
        }
    }

    /** 带文字标签的 {@link ProgressBar}，标签显示当前步骤的进度消息。 */
    public static final class WorkProgress {
        private final ProgressBar bar = new ProgressBar(0);
        private final Label messageLabel = new Label();
        private final VBox box = new VBox(4, messageLabel, bar);
        // 扫描期倒计时：剩余时间按秒自减、两次服务端推送之间也连续更新（避免读数"卡住"）。
        private Timeline countdown;
        /**
         * This is the epoch value captured when the current countdown started; each tick compares
         * it with epoch.
         */
        private int countdownTicket;
        /**
         * Only hide increments this. Each queued update captures the value when it is enqueued and
         * drops itself if a hide has happened since.
         */
        private final AtomicInteger epoch = new AtomicInteger();
        // 代际闸门：gated 后只放行 openGen 代际的推送。默认未闸门，其他代际的推送被丢弃。
        private volatile boolean gated;
        private volatile int openGen;
        // 扫描显示用的完成数、总数与剩余时间。
        private int scanDone;
        private int scanTotal;
        private long remainMs;
        private String scanHead = "";

        public WorkProgress() {
            box.getStyleClass().add("work-progress");
            bar.getStyleClass().add("progress-track");
            bar.setMaxWidth(Double.MAX_VALUE);
            bar.setMinHeight(12);
            bar.setPrefHeight(12);
            messageLabel.setWrapText(true);
            box.setFillWidth(true);
            box.setMinHeight(40);
            VBox.setVgrow(box, Priority.NEVER);
            // The panel starts collapsed; this calls hideImmediate directly rather than going
            // through hide, so epoch stays at 0.
            hideImmediate();
        }

        public Node node() {
            return box;
        }

        /** 开启闸门：此后只放行指定代际的更新，丢弃其他代际与无代际的消息。 */
        public void gate(int gen) {
            // openGen is written before the volatile gated flag, and accepts reads gated first. A
            // thread that sees gated=true therefore also sees the new openGen.
            openGen = gen;
            gated = true;
        }

        /** 状态：不定进度条（长任务正在跑，进度未知）。 */
        public void start(String msg) {
            // gen 0 passes when the panel is ungated, or when gated with openGen 0.
            start(0, msg);
        }

        public void start(int gen, String msg) {
            runVisible(gen, () -> {
                stopCountdown();
                show();
                bar.setProgress(ProgressBar.INDETERMINATE_PROGRESS);
                messageLabel.setText(msg);
            });
        }

        /** 确定进度：done/total 步已完成 + 当前步骤消息。 */
        public void set(int done, int total, String msg) {
            set(0, done, total, msg);
        }

        public void set(int gen, int done, int total, String msg) {
            runVisible(gen, () -> {
                show();
                // total≤0 gives an indeterminate bar. Otherwise the ratio is clamped to [0,1]:
                // done=3, total=4 gives 0.75, and done=5, total=4 gives 1. Unlike start, this
                // leaves a running scan countdown alone, so its next tick repaints the scan text
                // over msg.
                if (total <= 0) {
                    bar.setProgress(ProgressBar.INDETERMINATE_PROGRESS);
                } else {
                    bar.setProgress(Math.min(1, Math.max(0, done / (double) total)));
                }
                messageLabel.setText(msg);
            });
        }

        /** 扫描启动：按预估用时展示倒计时，并本地按秒自减。 */
        public void startScan(int total, long estimateMs, String head) {
            startScan(0, total, estimateMs, head);
        }

        public void startScan(int gen, int total, long estimateMs, String head) {
            runVisible(gen, () -> {
                // Any earlier clock is stopped first, so two timelines never decrement remainMs
                // together.
                stopCountdown();
                scanDone = 0;
                scanTotal = Math.max(0, total);
                remainMs = Math.max(0, estimateMs);
                scanHead = head == null ? "" : head;
                show();
                paintScan();
                countdownTicket = epoch.get();
                countdown = new Timeline(new KeyFrame(Duration.seconds(1), e -> {
                    // Each tick checks that no hide has occurred since the scan started and that
                    // its gen is still accepted. Otherwise the clock stops itself within a second.
                    if (epoch.get() == countdownTicket && accepts(gen)) {
                        remainMs = Math.max(0, remainMs - 1000);
                        paintScan();
                    } else {
                        // 面板已被隐藏或代际不再放行，停掉旧时钟。
                        stopCountdown();
                    }
                }));
                countdown.setCycleCount(Timeline.INDEFINITE);
                countdown.play();
            });
        }

        /** 周期进度回调：用服务端推送的已完成数和预估剩余毫秒校正本地倒计时。 */
        public void scanProgress(int done, int total, long remainMs) {
            scanProgress(0, done, total, remainMs);
        }

        /**
         * Server values replace the local counts and remaining time; a countdown that is already
         * running keeps ticking down from the new remainMs.
         */
        public void scanProgress(int gen, int done, int total, long remainMs) {
            runVisible(gen, () -> {
                scanDone = done;
                scanTotal = Math.max(0, total);
                this.remainMs = Math.max(0, remainMs);
                paintScan();
            });
        }

        /**
         * 确定进度：按 [0,1] 比例显示；value&lt;0 表示不定。
         * 与 {@link #start}/{@link #startScan} 正交（调用方自行停倒计时）。
         */
        public void ratio(double value, String msg) {
            // This has no generation, so it does nothing once the panel is gated.
            runVisible(() -> {
                show();
                if (value < 0) {
                    bar.setProgress(ProgressBar.INDETERMINATE_PROGRESS);
                } else {
                    bar.setProgress(Math.min(1, Math.max(0, value)));
                }
                messageLabel.setText(msg == null ? "" : msg);
            });
        }

        /** 完成：停止倒计时并将进度置为 100%。 */
        public void finish(String msg) {
            // Also without a generation, so a gated panel ignores finish as well.
            runVisible(() -> {
                stopCountdown();
                show();
                bar.setProgress(1);
                messageLabel.setText(msg);
            });
        }

        /** 收起面板，并使排队中的旧更新失效。 */
        public void hide() {
            // The increment happens at once on the calling thread, which invalidates every update
            // queued before this call. A later hide increments again, so only the most recent hide
            // takes effect.
            int ticket = epoch.incrementAndGet();
            runFx(() -> {
                // 隐藏是同作用域内最后生效的命令；排队期间若有新任务已接管，本命令必须丢弃。
                if (epoch.get() != ticket) {
                    return;
                }
                stopCountdown();
                hideImmediate();
            });
        }

        private boolean accepts(int gen) {
            // Before gate is called, every generation is accepted.
            return !gated || openGen == gen;
        }

        private void runVisible(Runnable painter) {
            // 无代际的更新只在未开启闸门时生效。
            if (gated) {
                return;
            }
            int ticket = epoch.get();
            runFx(() -> {
                // gated and epoch are checked again on the FX thread, because gate or hide may run
                // between enqueueing and running.
                if (epoch.get() == ticket && !gated) {
                    painter.run();
                }
            });
        }

        private void runVisible(int gen, Runnable painter) {
            if (!accepts(gen)) {
                return;
            }
            int ticket = epoch.get();
            runFx(() -> {
                if (epoch.get() == ticket && accepts(gen)) {
                    painter.run();
                }
            });
        }

        private void paintScan() {
            show();
            if (scanTotal <= 0) {
                bar.setProgress(ProgressBar.INDETERMINATE_PROGRESS);
            } else {
                bar.setProgress(Math.min(1, Math.max(0, scanDone / (double) scanTotal)));
            }
            String time;
            // When the estimate has run out but items remain, the text shows "即将完成" instead of a
            // time. Otherwise remainLabel formats remainMs.
            if (remainMs <= 0 && scanDone < scanTotal) {
                time = "即将完成";
            } else {
                time = remainLabel(remainMs);
            }
            // For done=3, total=10 this yields "3 / 10  "; with no known total the counts are
            // omitted.
            String counts = scanTotal <= 0 ? "" : scanDone + " / " + scanTotal + "  ";
            messageLabel.setText(scanHead + counts + time);
        }

        static String remainLabel(long ms) {
            // Rounds to the nearest second: 1499ms gives 1s and 1500ms gives 2s. 65000ms shows
            // "约还剩 1 分 5 秒", and 400ms rounds to 0, which shows "即将完成".
            long s = Math.max(0, (ms + 500) / 1000);
            if (s <= 0) {
                return "即将完成";
            }
            if (s < 60) {
                return "约还剩 " + s + " 秒";
            }
            return "约还剩 " + (s / 60) + " 分 " + (s % 60) + " 秒";
        }

        private void stopCountdown() {
            // The reference is cleared so a repeat call, or a later startScan, has nothing stale
            // to stop.
            if (countdown != null) {
                countdown.stop();
                countdown = null;
            }
        }

        private void show() {
            box.setVisible(true);
            box.setManaged(true);
        }

        private void hideImmediate() {
            box.setVisible(false);
            box.setManaged(false);
        }

        /**
         * On the FX thread the task runs synchronously, so the epoch and gate checks in runVisible
         * see current values immediately.
         */
        private static void runFx(Runnable task) {
            if (Platform.isFxApplicationThread()) {
                task.run();
            } else {
                Platform.runLater(task);
            }
        }
    }

    /** 带「显示/隐藏」图标切换的密码框。 */
    public static final class PasswordRow {
        private final PasswordField hidden = new PasswordField();
        private final TextField visible = new TextField();
        private final Button eye = new Button();
        private final StackPane stack = new StackPane();
        /**
         * The showing flag decides which field is displayed and which one getText reads.
         */
        private boolean showing;

        public PasswordRow() {
            this("");
        }

        public PasswordRow(String prompt) {
            hidden.setPromptText(prompt);
            visible.setPromptText(prompt);
            visible.setManaged(false);
            visible.setVisible(false);
            hidden.getStyleClass().add("pw-field");
            visible.getStyleClass().add("pw-field");
            // The eye is left out of focus traversal, so Tab moves between the field and the next
            // control.
            eye.setFocusTraversable(false);
            eye.getStyleClass().add("pw-eye");
            eye.setGraphic(lineEye(false));
            eye.setTooltip(new Tooltip("显示密码"));
            eye.setOnAction(e -> toggle());

            // The eye is added last so it stacks above both fields and stays clickable.
            stack.getChildren().addAll(hidden, visible, eye);
            StackPane.setAlignment(eye, Pos.CENTER_RIGHT);
            // 眼睛按钮靠右，距右边缘留 6px。
            StackPane.setMargin(eye, new Insets(0, 6, 0, 0));

            // 两个字段的文本互相同步。
            hidden.textProperty().addListener((o, p, n) -> {
                // Text is copied only from the field on display to the other one; the equality
                // check stops the reverse listener from copying it back.
                if (!showing && !Objects.equals(visible.getText(), n)) {
                    visible.setText(n);
                }
            });
            visible.textProperty().addListener((o, p, n) -> {
                if (showing && !Objects.equals(hidden.getText(), n)) {
                    hidden.setText(n);
                }
            });
        }

        /** 包含两个输入框与眼睛按钮的 StackPane 节点。 */
        public StackPane node() {
            return stack;
        }

        public String getText() {
            return showing ? visible.getText() : hidden.getText();
        }

        public void setText(String s) {
            // Null becomes "". Both fields are set, and the equality checks in the sync listeners
            // prevent a redundant copy.
            String t = s == null ? "" : s;
            hidden.setText(t);
            visible.setText(t);
        }

        public void clear() {
            setText("");
        }

        /** 聚焦当前展示字段并将光标置于末尾（无文本选中）。 */
        public void requestFocusCaretEnd() {
            if (showing) {
                visible.requestFocus();
                visible.deselect();
                visible.positionCaret(visible.getText().length());
            } else {
                hidden.requestFocus();
                hidden.deselect();
                hidden.positionCaret(hidden.getText().length());
            }
        }

        public StringProperty textProperty() {
            // This returns the masked field's property; while the plain field is shown, the sync
            // listener keeps it current.
            return hidden.textProperty();
        }

        public void bindMatchListener(Runnable onChange) {
            if (onChange == null) {
                return;
            }
            // One edit usually fires onChange twice: once on the edited field, and once when the
            // sync listener copies the text into the other field.
            hidden.textProperty().addListener((o, p, n) -> onChange.run());
            visible.textProperty().addListener((o, p, n) -> onChange.run());
        }

        private void toggle() {
            showing = !showing;
            if (showing) {
                // The text is copied before switching, so the newly shown field holds the latest
                // input even if the listener skipped a value.
                visible.setText(hidden.getText());
                visible.setManaged(true);
                visible.setVisible(true);
                hidden.setManaged(false);
                hidden.setVisible(false);
                eye.setGraphic(lineEye(true));
                eye.setTooltip(new Tooltip("隐藏密码"));
                visible.requestFocus();
                // The caret goes to the end so the user can keep typing after the toggle.
                visible.positionCaret(visible.getText().length());
            } else {
                hidden.setText(visible.getText());
                hidden.setManaged(true);
                hidden.setVisible(true);
                visible.setManaged(false);
                visible.setVisible(false);
                eye.setGraphic(lineEye(false));
                eye.setTooltip(new Tooltip("显示密码"));
                hidden.requestFocus();
                hidden.positionCaret(hidden.getText().length());
            }
        }

        /**
         * 线条风眼睛图标（1.6px 描边、圆角）。slash 为 true 时为带斜线眼（密码可见时），否则为开眼。
         */
        private static Node lineEye(boolean slash) {
            Color stroke = Color.web("#8C8C8C");
            Group g = new Group();
            if (slash) {
                // 带斜线眼。
                g.getChildren().addAll(
                        strokePath("M3 3l18 18", stroke),
                        strokePath("M10.6 10.6a2 2 0 0 0 2.8 2.8", stroke),
                        strokePath("M9.9 5.1A10.6 10.6 0 0 1 12 5c6.5 0 10 7 10 7a17.7 17.7 0 0 1-3.1 4.1", stroke),
                        strokePath("M6.1 6.1C3.9 7.7 2 12 2 12s3.5 7 10 7a10.4 10.4 0 0 0 4.2-.9", stroke));
            } else {
                // 开眼。
                g.getChildren().add(strokePath("M2 12s3.5-7 10-7 10 7 10 7-3.5 7-10 7S2 12 2 12z", stroke));
                // The pupil circle uses the same 24-unit coordinates as the paths, centred at
                // (12,12) with radius 3.
                Circle pupil = new Circle(12, 12, 3);
                pupil.setFill(Color.TRANSPARENT);
                pupil.setStroke(stroke);
                pupil.setStrokeWidth(1.6);
                g.getChildren().add(pupil);
            }
            // 基于 24 单位路径缩小到约 18px 光学视觉。
            g.setScaleX(0.75);
            // A scale of 0.75 turns the 24-unit drawing into 18px, which matches the fixed box
            // below.
            g.setScaleY(0.75);
            StackPane box = new StackPane(g);
            // Min, pref and max are all 18, so swapping between the two icons never changes the
            // button size.
            box.setMinSize(18, 18);
            box.setPrefSize(18, 18);
            box.setMaxSize(18, 18);
            return box;
        }

        static SVGPath strokePath(String d, Color stroke) {
            // The fill is transparent so only outlines are drawn; the round caps and joins and the
            // 1.6 width match the pupil stroke.
            SVGPath p = new SVGPath();
            p.setContent(d);
            p.setFill(Color.TRANSPARENT);
            p.setStroke(stroke);
            p.setStrokeWidth(1.6);
            p.setStrokeLineCap(StrokeLineCap.ROUND);
            p.setStrokeLineJoin(StrokeLineJoin.ROUND);
            return p;
        }
    }

}
