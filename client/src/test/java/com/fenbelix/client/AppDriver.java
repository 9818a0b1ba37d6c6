/*
 * Starts the BackendStub and GoofishStub servers on free loopback ports, points the app at them
 * through system properties and runs XianyuAssistantApp.start on a new Stage. This happens once
 * per JVM, and the results are kept in static fields shared by every test class. Each helper that
 * touches the scene goes through fx, which moves the work onto the FX thread and waits for it,
 * while until polls a condition from the test thread. A Timeline on the FX thread answers dialogs
 * every 150 ms. It pops answers queued with answer and records each dialog's label text in dialogs
 * for dialog checks and failure messages.
 */
package com.fenbelix.client;

import com.fenbelix.stubs.backend.BackendStub;
import com.fenbelix.stubs.goofish.GoofishStub;
import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.Labeled;
import javafx.scene.control.TextInputControl;
import javafx.scene.layout.Pane;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.util.Duration;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.function.Supplier;

/**
 * Test helper: starts both stand-ins and the program's own {@code start(Stage)} once per JVM, the
 * way {@code Launcher} does, and drives its screens on the FX thread. Dialogs are answered by a
 * watcher: each answer is the text of the button to press, taken in order (default: the first
 * button); every dialog's text is recorded in {@link #dialogs}.
 */
final class AppDriver {

    static BackendStub backend;
    static GoofishStub goofish;
    static XianyuAssistantApp app;
    static Stage stage;
    /**
     * Written on the FX thread by the watcher and read from test threads, hence the copy-on-write
     * list.
     */
    static final List<String> dialogs = new CopyOnWriteArrayList<>();
    /**
     * Shared by the test thread (answer) and the FX thread (answerDialogs); every access holds its
     * monitor.
     */
    static final Deque<String> answers = new ArrayDeque<>();
    /**
     * Only incremented in newUser, to keep generated names apart.
     */
    private static int users;

    private AppDriver() {
    }

    /** Starts everything once; later calls only return. */
    static synchronized void start() throws Exception {
        // app is set only inside the FX task that runs start(stage), so a non-null app means
        // startup finished; synchronized keeps two test classes from booting twice.
        if (app != null) {
            return;
        }
        backend = new BackendStub();
        // Port 0 lets the system choose a free port, and the value start returns is used as that
        // port.
        int bp = backend.start("127.0.0.1", 0);
        goofish = new GoofishStub();
        int gp = goofish.start("127.0.0.1", 0);
        // Set before the app is built so it picks up these addresses; GoofishClient reads its
        // property again on every request.
        System.setProperty("xyzs.apiBaseUrl", "http://127.0.0.1:" + bp);
        System.setProperty("xyzs.goofishBaseUrl", "http://127.0.0.1:" + gp);
        CompletableFuture<Void> up = new CompletableFuture<>();
        // Platform.startup may be called only once per JVM, which the null check on app ensures;
        // the future waits until the toolkit is ready.
        Platform.startup(() -> up.complete(null));
        up.get(30, TimeUnit.SECONDS);
        fx(() -> {
            // Keeps the toolkit alive when every window closes between tests; it is set again
            // after start(stage) so the final value is false whatever start does.
            Platform.setImplicitExit(false);
            app = new XianyuAssistantApp();
            stage = new Stage();
            app.start(stage);
            Platform.setImplicitExit(false);
            Timeline watch = new Timeline(new KeyFrame(Duration.millis(150), e -> answerDialogs()));
            watch.setCycleCount(Timeline.INDEFINITE);
            watch.play();
            return null;
        });
    }

    private static void answerDialogs() {
        // Iterates over a copy because firing a button or closing a stage changes the window list.
        for (Window w : new ArrayList<>(Window.getWindows())) {
            if (w instanceof Stage s && s.getScene() != null && s.getScene().getRoot() instanceof DialogPane p
                    && s.isShowing() && !"answered".equals(s.getUserData())) {
                // Marked before answering, so a dialog still showing on the next tick is neither
                // answered twice nor given a second queued answer.
                s.setUserData("answered");
                dialogs.add(texts(p));
                String want;
                synchronized (answers) {
                    // poll returns null when no answer is queued, and null matches no button text,
                    // so the first button is chosen.
                    want = answers.poll();
                }
                Button hit = null;
                for (ButtonType t : p.getButtonTypes()) {
                    Button b = (Button) p.lookupButton(t);
                    // The first button is kept as the fallback; a later button whose text matches
                    // replaces it, and if several match, the last one wins.
                    if (hit == null || t.getText().equals(want)) {
                        hit = b;
                    }
                }
                if (hit != null) {
                    hit.fire();
                } else {
                    // A dialog pane with no buttons is closed directly.
                    s.close();
                }
            }
        }
    }

    /** The answer for the next dialog: the text of the button to press. */
    static void answer(String... buttons) {
        synchronized (answers) {
            answers.addAll(List.of(buttons));
        }
    }

    static <T> T fx(Supplier<T> work) {
        // Runs inline when already on the FX thread, because queueing the work and then waiting
        // there would block the thread that has to run it.
        if (Platform.isFxApplicationThread()) {
            return work.get();
        }
        CompletableFuture<T> f = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                f.complete(work.get());
            } catch (Throwable t) {
                f.completeExceptionally(t);
            }
        });
        try {
            // A failure inside work and a 30 s stall both surface in the test as AssertionError.
            return f.get(30, TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static void run(Runnable r) {
        fx(() -> {
            r.run();
            return null;
        });
    }

    /** Waits until the condition, checked on the FX thread, holds (at most 20 s). */
    static void until(String what, BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 20_000;
        while (System.currentTimeMillis() < end) {
            if (fx(cond::getAsBoolean)) {
                return;
            }
            sleep(100);
        }
        // The failure message carries all visible text and every dialog seen so far.
        throw new AssertionError("timed out waiting for: " + what + "\nscreen: " + screenText() + "\ndialogs: " + dialogs);
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Every visible node of the main window that matches. */
    static <T extends Node> List<T> all(Class<T> type, Predicate<T> p) {
        return fx(() -> {
            List<T> out = new ArrayList<>();
            collect(stage.getScene().getRoot(), type, p, out);
            return out;
        });
    }

    private static <T extends Node> void collect(Node n, Class<T> type, Predicate<T> p, List<T> out) {
        // An invisible node prunes its whole subtree, so hidden screens never match.
        if (!n.isVisible()) {
            return;
        }
        if (type.isInstance(n) && p.test(type.cast(n))) {
            out.add(type.cast(n));
        }
        // A ScrollPane's content is visited explicitly as well as through its children.
        if (n instanceof javafx.scene.control.ScrollPane sp && sp.getContent() != null) {
            collect(sp.getContent(), type, p, out);
        }
        if (n instanceof Parent parent) {
            for (Node c : parent.getChildrenUnmodifiable()) {
                collect(c, type, p, out);
            }
        }
    }

    static <T extends Node> T one(Class<T> type, Predicate<T> p, String what) {
        List<T> hit = new ArrayList<>();
        // addAll returns true only once something was added, so until keeps polling while nothing
        // matches, and hit then holds the first non-empty result.
        until(what, () -> hit.addAll(all(type, p)));
        return hit.get(0);
    }

    /** Presses the visible button (or link) with this text, found and pressed in one FX turn. */
    static void click(String text) {
        // Finding and firing in one FX turn means the button can't be replaced in between.
        // anyMatch fires only the first enabled match, and the wait continues while every match is
        // disabled.
        until("button " + text, () -> all(ButtonBase.class, x -> text.equals(x.getText()) && !x.isDisabled()).stream()
                .anyMatch(b -> {
                    b.fire();
                    return true;
                }));
    }

    /** Types into the visible input with this prompt text. */
    static void type(String prompt, String text) {
        TextInputControl f = one(TextInputControl.class, x -> prompt.equals(x.getPromptText()), "field " + prompt);
        // Sets the text directly and fires no ActionEvent; tests that need Enter fire one
        // themselves.
        run(() -> f.setText(text));
    }

    /** Waits until some visible label or button shows text containing this. */
    static void see(String text) {
        until("text " + text, () -> screenText().contains(text));
    }

    static String screenText() {
        return fx(() -> {
            StringBuilder sb = new StringBuilder();
            // Labels and buttons come first, then non-empty inputs, each followed by " | "; tests
            // match substrings and a regex against this layout.
            for (Labeled l : all(Labeled.class, x -> x.getText() != null)) {
                sb.append(l.getText()).append(" | ");
            }
            for (TextInputControl t : all(TextInputControl.class, x -> x.getText() != null && !x.getText().isEmpty())) {
                sb.append(t.getText()).append(" | ");
            }
            return sb.toString();
        });
    }

    /** Waits for a dialog whose text contains this. */
    static void dialog(String text) {
        until("dialog " + text, () -> dialogs.stream().anyMatch(d -> d.contains(text)));
    }

    private static String texts(Parent p) {
        StringBuilder sb = new StringBuilder();
        // Collects every node with the label style class anywhere in the dialog pane, header and
        // content alike.
        for (Node n : p.lookupAll(".label")) {
            if (n instanceof Label l && l.getText() != null) {
                sb.append(l.getText()).append(' ');
            }
        }
        return sb.toString();
    }

    /** Saves a picture of the main window (to look at a screen while writing a test). */
    static void shot(String file) {
        javafx.scene.image.WritableImage img = fx(() -> stage.getScene().snapshot(null));
        int w = (int) img.getWidth();
        int h = (int) img.getHeight();
        java.awt.image.BufferedImage out = new java.awt.image.BufferedImage(w, h, java.awt.image.BufferedImage.TYPE_INT_ARGB);
        // Copies pixel by pixel into an ARGB BufferedImage so ImageIO can write it as PNG.
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                out.setRGB(x, y, img.getPixelReader().getArgb(x, y));
            }
        }
        try {
            javax.imageio.ImageIO.write(out, "png", new java.io.File(file));
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    /** A new verified account in the backend stand-in; returns its username (password "pass1234"). */
    static String newUser() {
        // Joins the nanoTime remainder and the counter; for example, remainder 482913 on the third
        // call gives "user4829133".
        String name = "user" + System.nanoTime() % 1_000_000 + (++users);
        BackendStub.Account a = backend.newAccount(name);
        // Holds the account's monitor while setting its fields, as the other tests do when they
        // edit an account.
        synchronized (a) {
            a.password = "pass1234";
            a.nickname = name;
            a.email = name + "@example.com";
            a.emailVerified = true;
        }
        return name;
    }

    /** Logs out if needed, then logs in through the login card and waits for the shell. */
    static void login(String user) {
        // Logs out first so the login card is showing; outside the shell it assumes the card is
        // already there.
        if (inShell()) {
            run(app::logout);
        }
        type("请输入账号", user);
        type("请输入密码", "pass1234");
        click("登录");
        until("landing page", AppDriver::landed);
    }

    /** The shell has opened its first page after login (its content area is filled). */
    static boolean landed() {
        // Landed means some pane with the content style class has at least one child.
        return !all(Pane.class, n -> n.getStyleClass().contains("content") && !n.getChildren().isEmpty()).isEmpty();
    }

    /** The main shell (side navigation) is on screen. */
    static boolean inShell() {
        return !all(Node.class, n -> n.getStyleClass().contains("nav-btn")).isEmpty();
    }
}
