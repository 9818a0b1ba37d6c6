package com.fenbelix.client;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.IntConsumer;
import javafx.application.Application;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

public class XianyuAssistantApp extends Application {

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
        moreBtn.setOnAction(e -> _lambda$faqItem$316(e));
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
        head.setOnAction(e -> _lambda$faqItem$317(body, item, e));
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
        minus.setOnAction(e -> _lambda$stepper$319(apply, e));
        plus.setOnAction(e -> _lambda$stepper$320(apply, e));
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
        final java.util.List<VBox> cards = new java.util.ArrayList<>();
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
            card.setOnMouseClicked(e -> _lambda$optionCards$321(cards, card, onPick, value, e));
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
        host.widthProperty().addListener((o, a, b) -> _lambda$optionCards$323(layoutOpts, o, a, b));
        // 重新显示时宽度可能没变、不触发 widthProperty，所以也监听可见性
        host.visibleProperty().addListener((o, a, vis) -> _lambda$optionCards$325(layoutOpts, host, o, a, vis));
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
}
