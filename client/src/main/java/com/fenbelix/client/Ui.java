/*
 * Builds the client's styled JavaFX nodes: the auth scene and its brand panel, page skeletons,
 * cards, form rows, buttons, message boxes, dialogs and configured tables and columns. Each
 * factory creates plain controls, tags them with style classes from the app.css sheet that apply
 * attaches to a scene, and fixes size and grow constraints so layouts line up. Table helpers keep
 * their shared state in the properties maps of TableView and TableColumn: hideWhenNarrow records
 * tiers and home indexes, and a width listener drives applyColumnHide and insertColumnByHome from
 * those keys. Thumbnail cells decode data: URLs on the spot and pass other URLs to
 * CdnImages.loadInto, and a per-cell generation counter discards callbacks that arrive after the
 * cell has moved on. Dialogs pick an owner window through focusedWindow and either block until
 * closed or return at once.
 */
package com.fenbelix.client;

import com.fenbelix.client.image.CdnImages;

import java.io.ByteArrayInputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.collections.ListChangeListener;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.OverrunStyle;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputControl;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Window;

/** 小工具：带样式的控件工厂与页面骨架，全部引用 app.css 的 class。 */
public final class Ui {
    /** 登录/注册左侧品牌区宽度。 */
    static final double AUTH_BRAND_WIDTH = 520;

    /**
     * Private constructor: every member is static, so the class is never instantiated.
     */
    private Ui() {
    }

    /**
     * Adds the classpath sheet /app.css to the scene; when the resource is absent the scene stays
     * unstyled and no error is raised. Each call appends another entry, so calling it twice on one
     * scene lists the sheet twice. Every scene built here passes through this method.
     */
    public static void apply(Scene scene) {
        URL css = Ui.class.getResource("/app.css");
        if (css != null) {
            scene.getStylesheets().add(css.toExternalForm());
        }
    }

    /** 登录/注册场景：左图右表单。 */
    public static Scene authScene(Node card) {
        // Default size 1100×720 is already above the 800×560 floor, so it passes through
        // unchanged.
        return authScene(card, 1100, 720);
    }

    /**
     * 登录/注册：左 520 品牌图、右侧 410 表单，整体居中，最小 800×560。
     */
    public static Scene authScene(Node card, double width, double height) {
        // Root row: the fixed-width brand panel on the left and the scrolling form area on the
        // right, which takes every remaining pixel.
        HBox root = new HBox();
        root.getStyleClass().add("auth-root");
        root.setFillHeight(true);
        root.setSpacing(0);
        root.setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);

        Region brand = createAuthBrand();
        // Only a Region card gets width limits, keeping the form between 360 and 410 wide; any
        // other Node is placed at its own size.
        if (card instanceof Region cardRegion) {
            cardRegion.setMinWidth(360);
            cardRegion.setPrefWidth(410);
            cardRegion.setMaxWidth(410);
            // 表单卡片按内容收缩，交给右侧 ScrollPane 滚动
            cardRegion.setMaxHeight(Double.NEGATIVE_INFINITY);
        }

        // StackPane 居中；右侧区纵向过长时由 ScrollPane 承载
        StackPane inner = new StackPane(card);
        inner.getStyleClass().add("auth-form-inner");
        // With fitToHeight the inner StackPane is stretched to the viewport height, so a short
        // card sits in the vertical middle; when the card needs more height than the viewport it
        // scrolls vertically, and the horizontal bar is never shown.
        StackPane.setAlignment(card, Pos.CENTER);

        javafx.scene.control.ScrollPane form = new javafx.scene.control.ScrollPane(inner);
        form.setFitToWidth(true);
        form.setFitToHeight(true);
        form.setHbarPolicy(javafx.scene.control.ScrollPane.ScrollBarPolicy.NEVER);
        form.setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);
        form.getStyleClass().add("auth-form-scroll");

        // The form grows and the brand never does, so when the window widens all extra width goes
        // to the form side and the brand stays at AUTH_BRAND_WIDTH.
        HBox.setHgrow(form, Priority.ALWAYS);
        HBox.setHgrow(brand, Priority.NEVER);
        root.getChildren().addAll(brand, form);

        // The requested size is raised to at least 800×560, e.g. authScene(card, 640, 480) yields
        // an 800×560 scene. This sets only the initial scene size, not a window minimum.
        Scene scene = new Scene(root, Math.max(800, width), Math.max(560, height));
        apply(scene);
        return scene;
    }

    /**
     * 左侧固定 520 宽品牌区。
     * 用 {@link Pane}（非 StackPane）放置背景图，避免 StackPane 按布局拉伸子节点。
     * 图片采用 cover 模式：按区域等比放大居中，超出部分裁切，不变形。
     */
    private static Region createAuthBrand() {
        // A plain Pane does not resize its children, so the unmanaged ImageView keeps exactly the
        // fit size and position that layoutCover gives it.
        Pane panel = new Pane();
        panel.getStyleClass().add("auth-brand-panel");
        panel.setMinWidth(AUTH_BRAND_WIDTH);
        panel.setPrefWidth(AUTH_BRAND_WIDTH);
        panel.setMaxWidth(AUTH_BRAND_WIDTH);
        panel.setMaxHeight(Double.MAX_VALUE);

        // With no image resource or a failed load, the panel is returned empty and shows only what
        // its CSS class draws.
        URL res = Ui.class.getResource("/auth/login-brand.png");
        if (res == null) {
            return panel;
        }
        // backgroundLoading is false, so the image loads before the constructor returns and its
        // width, height and error state can be checked on the next line.
        Image image = new Image(res.toExternalForm(), false);
        if (image.isError() || image.getWidth() <= 0 || image.getHeight() <= 0) {
            return panel;
        }

        ImageView view = new ImageView(image);
        view.setPreserveRatio(true);
        view.setSmooth(true);
        // Mouse-transparent so clicks fall through the picture to the panel.
        view.setMouseTransparent(true);
        // 不纳入布局管理，手动 cover 居中，裁切超出部分不拉伸
        view.setManaged(false);
        panel.getChildren().add(view);

        // Cover scaling takes the larger of the two ratios so the image fills both dimensions.
        // Example: panel 520×720, image 1000×1000 gives ratios 0.52 and 0.72, scale 0.72, a
        // 720×720 view placed at x=-100, y=0, so 100 px extend past each side.
        Runnable layoutCover = () -> {
            double pw = panel.getWidth();
            double ph = panel.getHeight();
            // Before the first layout pass the panel has zero size; computing with it would make a
            // zero-size view, so the pass is skipped.
            if (pw < 1 || ph < 1) {
                return;
            }
            double iw = image.getWidth();
            double ih = image.getHeight();
            double scale = Math.max(pw / iw, ph / ih);
            double fw = iw * scale;
            double fh = ih * scale;
            view.setFitWidth(fw);
            view.setFitHeight(fh);
            view.relocate((pw - fw) / 2, (ph - fh) / 2);
        };
        // Recomputed on every width or height change so the image keeps covering the panel while
        // the window resizes.
        panel.widthProperty().addListener((obs, oldW, newW) -> layoutCover.run());
        panel.heightProperty().addListener((obs, oldH, newH) -> layoutCover.run());
        // Once the panel joins a scene the cover is computed again on a later pulse, after pending
        // layout has given the panel real dimensions.
        panel.sceneProperty().addListener((obs, oldS, newS) -> {
            if (newS != null) {
                Platform.runLater(layoutCover);
            }
        });
        return panel;
    }

    /** 认证表单卡片：大标题 + 纵向控件。 */
    public static VBox authCard(String title, Node... nodes) {
        // Title first, then the given nodes with 16 px spacing; the max height is pinned to the
        // preferred height so the card does not stretch to fill the centering StackPane.
        Label h = new Label(title);
        h.getStyleClass().addAll("h1", "auth-title");
        VBox card = new VBox(16);
        card.getStyleClass().add("auth-card");
        card.setMaxHeight(Region.USE_PREF_SIZE);
        card.setFillWidth(true);
        card.getChildren().add(h);
        card.getChildren().addAll(nodes);
        return card;
    }

    /** 工作台指标卡：标题 + 大数值 + 说明，纵向堆叠。 */
    public static VBox dashStat(String caption, String value, String hint) {
        // A null hint becomes an empty label; a null or blank hint is both hidden and unmanaged,
        // so it leaves no empty gap under the value.
        Label cap = new Label(caption);
        cap.getStyleClass().add("dash-caption");
        Label val = new Label(value);
        val.getStyleClass().add("dash-value");
        val.setWrapText(true);
        Label h = new Label(hint == null ? "" : hint);
        h.getStyleClass().add("muted");
        h.setWrapText(true);
        h.setVisible(hint != null && !hint.isBlank());
        h.setManaged(hint != null && !hint.isBlank());
        VBox box = new VBox(4, cap, val, h);
        box.getStyleClass().addAll("card", "dash-stat");
        // Cards in one HBox all grow, splitting spare width between them, but none shrinks below
        // 160.
        HBox.setHgrow(box, Priority.ALWAYS);
        box.setMaxWidth(Double.MAX_VALUE);
        box.setMinWidth(160);
        return box;
    }

    /** 工作台操作卡：点击触发跨页动作。 */
    public static VBox dashAction(String title, String desc, boolean enabled, Runnable on) {
        // When disabled the card gets the dash-action-off class and no click handler; when enabled
        // but on is null it also has none. Any mouse click on the box runs the action.
        Label t = new Label(title);
        t.getStyleClass().add("h2");
        Label d = new Label(desc);
        d.getStyleClass().add("muted");
        d.setWrapText(true);
        VBox box = new VBox(6, t, d);
        box.getStyleClass().addAll("card", "dash-action");
        if (!enabled) {
            box.getStyleClass().add("dash-action-off");
        }
        HBox.setHgrow(box, Priority.ALWAYS);
        box.setMaxWidth(Double.MAX_VALUE);
        box.setMinWidth(160);
        if (enabled && on != null) {
            box.setOnMouseClicked(e -> on.run());
        }
        return box;
    }

    /** 认证表单字段：标签 + 控件，纵向拉满宽度。 */
    public static VBox field(String label, Node input) {
        // Only a Region input is stretched to the field width; other nodes keep their own width.
        Label l = new Label(label);
        l.getStyleClass().add("field-label");
        if (input instanceof Region r) {
            r.setMaxWidth(Double.MAX_VALUE);
        }
        VBox box = new VBox(6, l, input);
        box.getStyleClass().add("field");
        box.setFillWidth(true);
        return box;
    }

    /** 认证主提交按钮（满宽）。 */
    public static Button authSubmit(String text) {
        // Built on primary, so the button carries btn-primary and auth-submit and spans the full
        // card width.
        Button b = primary(text);
        b.setMaxWidth(Double.MAX_VALUE);
        b.getStyleClass().add("auth-submit");
        return b;
    }

    /** 认证辅助行：左右两端各放一个节点。 */
    public static HBox authFooter(Node left, Node right) {
        // The growing spacer pushes the right node to the far edge while the left one stays at the
        // start.
        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);
        HBox box = new HBox(8, left, spacer, right);
        box.setAlignment(Pos.CENTER_LEFT);
        box.getStyleClass().add("auth-footer");
        return box;
    }

    /** 页面骨架：H1 标题 + 若干节点。 */
    public static VBox page(String title, Node... nodes) {
        // Reuses pageNodes and inserts the H1 at index 0, so it sits above every given node.
        Label h = new Label(title);
        h.getStyleClass().add("h1");
        VBox box = pageNodes(nodes);
        box.getChildren().add(0, h);
        return box;
    }

    /** 业务页工作面：无外层描边，贴 workspace 背景。 */
    public static VBox pageNodes(Node... nodes) {
        // Spacing 12; grows vertically when its parent is a VBox; a null array leaves the page
        // empty.
        VBox box = new VBox(12);
        box.getStyleClass().add("canvas-page");
        box.setFillWidth(true);
        box.setMaxWidth(Double.MAX_VALUE);
        box.setMaxHeight(Double.MAX_VALUE);
        VBox.setVgrow(box, Priority.ALWAYS);
        if (nodes != null) {
            box.getChildren().addAll(nodes);
        }
        return box;
    }

    /** 页头行：标题 + 右侧操作；meta 另起一行副说明（见 {@link #pageMeta}）。 */
    public static HBox pageHead(String title, Node meta, Node... actions) {
        // Title and optional meta are stacked in a growing column, which pushes the action group
        // to the right edge; with no actions no group is added at all.
        Label h = new Label(title);
        h.getStyleClass().add("h1");
        VBox text = new VBox(4, h);
        if (meta != null) {
            text.getChildren().add(meta);
        }
        HBox.setHgrow(text, Priority.ALWAYS);
        HBox row = new HBox(16, text);
        row.setAlignment(Pos.CENTER_LEFT);
        row.getStyleClass().add("page-head");
        if (actions != null && actions.length > 0) {
            HBox acts = new HBox(8);
            acts.setAlignment(Pos.CENTER_RIGHT);
            acts.getStyleClass().add("page-head-acts");
            acts.getChildren().addAll(actions);
            row.getChildren().add(acts);
        }
        return row;
    }

    /** 页面主容器：表列表 / 表单等大块内容。 */
    public static VBox sheet(Node... nodes) {
        // Zero spacing, so stacked blocks such as a toolbar and a table touch; spacing is left to
        // CSS.
        VBox box = new VBox(0);
        box.getStyleClass().add("sheet");
        box.setFillWidth(true);
        box.setMaxWidth(Double.MAX_VALUE);
        // sheet 纵向填满页面剩余空间
        box.setMaxHeight(Double.MAX_VALUE);
        VBox.setVgrow(box, Priority.ALWAYS);
        if (nodes != null) {
            box.getChildren().addAll(nodes);
        }
        return box;
    }

    /** 页头副说明行。 */
    public static Label pageMeta(String text) {
        // A null text becomes an empty wrapping label.
        Label label = new Label(text == null ? "" : text);
        label.getStyleClass().add("page-meta");
        label.setWrapText(true);
        return label;
    }

    /**
     * 响应式列裁剪：按表格宽度自动隐藏次要列。
     * <p>
     * 优先级档位（数字越小越先被隐藏）：
     * <ul>
     *   <li>1：表格宽度 &lt; 1280 时隐藏</li>
     *   <li>2：表格宽度 &lt; 1000 时隐藏</li>
     *   <li>3：表格宽度 &lt; 780 时隐藏</li>
     * </ul>
     * 隐藏列移出 {@code table.getColumns()}，重新显示时按登记的原位置插回。
     * <p>
     * 需在 table populated 后调用（{@code table.getColumns().addAll(...)} 之后）。
     *
     * @param column 待登记为可隐藏的列
     * @param tier 隐藏档位（≤0 不登记）
     * @param table 目标表格
     */
    public static void hideWhenNarrow(TableColumn<?, ?> column, int tier, TableView<?> table) {
        // A null column or table, or a tier of zero or less, registers nothing and changes
        // nothing.
        if (column == null || table == null || tier <= 0) {
            return;
        }
        // 首次登记时记录 table 当前各列的「原位置」（在 table.getColumns() 中的索引），
        // 隐藏再显示时把列插回原位置，保证左右顺序与声明一致。
        column.getProperties().put("hideTier", tier);
        if (!Boolean.TRUE.equals(table.getProperties().get("hideHomes"))) {
            int i = 0;
            // Iterates a copy so the loop is unaffected if the column list is changed meanwhile.
            for (TableColumn<?, ?> col : new ArrayList<TableColumn<?, ?>>(table.getColumns())) {
                // An existing home is never overwritten, so a column keeps the position it was
                // first given.
                if (!col.getProperties().containsKey("home")) {
                    col.getProperties().put("home", i);
                }
                i++;
            }
            table.getProperties().put("hideHomes", Boolean.TRUE);
        }
        if (!column.getProperties().containsKey("home")) {
            // A column outside the table's column list gets the current column count as its home,
            // which places it after every column recorded so far.
            int home = table.getColumns().indexOf(column);
            column.getProperties().put("home", home < 0 ? table.getColumns().size() : home);
        }
        @SuppressWarnings("unchecked")
        List<TableColumn<?, ?>> watched = (List<TableColumn<?, ?>>)
                table.getProperties().computeIfAbsent("hideCols",
                        k -> new ArrayList<TableColumn<?, ?>>());
        // The watched list is stored on the table and shared by all calls; the contains check
        // keeps a column from being listed twice.
        if (!watched.contains(column)) {
            watched.add(column);
        }
        // The first registration adds one width listener and schedules an initial pass on a later
        // pulse, because before layout the width is often zero and applyColumnHide would return
        // without doing anything. Later registrations recompute at once.
        if (!Boolean.TRUE.equals(table.getProperties().get("hideOn"))) {
            table.getProperties().put("hideOn", Boolean.TRUE);
            table.widthProperty().addListener((obs, oldW, newW) -> applyColumnHide(table));
            Platform.runLater(() -> applyColumnHide(table));
        } else {
            // 已注册过监听，直接按当前宽度重算可见集
            applyColumnHide(table);
        }
    }

    /**
     * 按当前 {@code table.getWidth()} 重算每个已登记列的可见性。
     * 通过 {@link #insertColumnByHome} 按 home 索引定位插入点，保持视觉顺序。
     */
    private static void applyColumnHide(TableView<?> table) {
        // Returns immediately if a pass for this table is already running, so a call triggered
        // from inside the pass cannot change the column list while the loop below is iterating
        // over it.
        if (Boolean.TRUE.equals(table.getProperties().get("hideApplying"))) {
            return;
        }
        double width = table.getWidth();
        // No width yet means no layout has run; hiding nothing avoids dropping columns based on a
        // zero width.
        if (width <= 0) {
            return;
        }
        @SuppressWarnings("unchecked")
        List<TableColumn<?, ?>> watched = (List<TableColumn<?, ?>>)
                table.getProperties().get("hideCols");
        if (watched == null || watched.isEmpty()) {
            return;
        }
        // Width picks the highest tier to hide: e.g. width 900 gives hitTier 2, hiding tiers 1 and
        // 2 and keeping tier 3; width 700 hides all three; 1280 or more gives 0 and shows every
        // watched column.
        int hitTier;
        if (width < 780) {
            hitTier = 3;
        } else if (width < 1000) {
            hitTier = 2;
        } else if (width < 1280) {
            hitTier = 1;
        } else {
            hitTier = 0;
        }
        table.getProperties().put("hideApplying", Boolean.TRUE);
        try {
            for (TableColumn<?, ?> col : watched) {
                Object attr = col.getProperties().get("hideTier");
                int tier = attr instanceof Integer t ? t : 0;
                // A column is shown when its tier is above hitTier; a missing or non-positive tier
                // counts as 0 and is always shown.
                boolean wantShow = tier <= 0 || tier > hitTier;
                boolean isShown = table.getColumns().contains(col);
                // Columns are moved only when their state differs from the wanted one, so a pass
                // at an unchanged width makes no list changes.
                if (wantShow && !isShown) {
                    insertColumnByHome(table, col);
                } else if (!wantShow && isShown) {
                    table.getColumns().remove(col);
                }
            }
        } finally {
            // The flag is cleared in finally so that an exception during one pass does not block
            // every later pass on this table.
            table.getProperties().put("hideApplying", Boolean.FALSE);
        }
    }

    /** 把 {@code col} 按 {@code home} 索引插到 {@code table.getColumns()} 的单调位置。 */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void insertColumnByHome(TableView<?> table, TableColumn<?, ?> col) {
        // Finds the first present column whose home is greater and inserts before it; if none is
        // greater, appends. Example: present homes [0,1,3], inserting home 2 gives insertAt 2,
        // before the home-3 column. Columns without an Integer home are skipped in the comparison,
        // and a column without one uses the current count, so it is appended.
        Object homeAttr = col.getProperties().get("home");
        int home = homeAttr instanceof Integer h ? h : table.getColumns().size();
        int insertAt = table.getColumns().size();
        for (int i = 0; i < table.getColumns().size(); i++) {
            TableColumn<?, ?> other = table.getColumns().get(i);
            Object otherHome = other.getProperties().get("home");
            if (otherHome instanceof Integer oh && oh > home) {
                insertAt = i;
                break;
            }
        }
        ((List) table.getColumns()).add(insertAt, col);
    }

    /** 搜索输入框（带放大镜）。 */
    public static HBox searchField(TextField field) {
        // The icon is mouse-transparent so clicks on it pass to the box rather than being
        // swallowed by the glyph.
        StackPane icon = Icons.glyph("search", 16);
        icon.setMouseTransparent(true);
        field.getStyleClass().add("search-input");
        field.setPrefWidth(220);
        HBox box = new HBox(6, icon, field);
        box.setAlignment(Pos.CENTER_LEFT);
        box.getStyleClass().add("search-box");
        // 输入框聚焦时给外框加 focused 类
        field.focusedProperty().addListener((obs, was, now) -> {
            // The class is added on gaining focus and removed on losing it, so it is present
            // exactly while the field is focused.
            if (now) {
                box.getStyleClass().add("focused");
            } else {
                box.getStyleClass().remove("focused");
            }
        });
        return box;
    }

    /** 工具栏：将若干控件包在 .toolbar 里。 */
    public static HBox toolbar(Node... nodes) {
        // The nodes go in left-aligned with 8 px spacing; layout beyond that comes from the
        // toolbar class.
        HBox box = new HBox(8, nodes);
        box.getStyleClass().add("toolbar");
        box.setAlignment(Pos.CENTER_LEFT);
        return box;
    }

    /** H2 小节标题包裹在卡片里。 */
    public static VBox card(String title, Node... nodes) {
        // A null or blank title produces no heading, so the card holds only the given nodes.
        VBox card = new VBox(10);
        card.getStyleClass().add("card");
        if (title != null && !title.isBlank()) {
            Label h = new Label(title);
            h.getStyleClass().add("h2");
            card.getChildren().add(h);
        }
        card.getChildren().addAll(nodes);
        return card;
    }

    /** 带 danger 边框的卡片。 */
    public static VBox dangerCard(String title, Node... nodes) {
        // Keeps the plain card class and adds card-danger on top, so it inherits the card layout.
        VBox card = card(title, nodes);
        card.getStyleClass().add("card-danger");
        return card;
    }

    /** 设置页的纵向容器。 */
    public static VBox settingsCol(Node... nodes) {
        VBox col = new VBox(12);
        col.getStyleClass().add("settings-col");
        col.setFillWidth(true);
        col.setMaxWidth(Double.MAX_VALUE);
        col.getChildren().addAll(nodes);
        return col;
    }

    /** 设置主内容区容器：带内边距的 settingsCol。 */
    public static VBox settingsPane(Node... nodes) {
        // Padding is 8 top, 4 sides, 12 bottom around the settingsCol layout.
        VBox col = settingsCol(nodes);
        col.setPadding(new Insets(8, 4, 12, 4));
        col.setMaxWidth(Double.MAX_VALUE);
        return col;
    }

    /**
     * 设置页表单行：标签宽度固定、所有控件起始列对齐。
     */
    public static HBox formRow(String label, Node input) {
        return formRow(label, input, null);
    }

    /**
     * 设置页表单行：标签 + 控件，可选跟一个 trailing（如「生成」按钮）。
     * 控件自动 fill 拉伸并占满剩余宽度。trailing 默认不 hgrow、不拉伸。
     */
    public static HBox formRow(String label, Node input, Node trailing) {
        // The label is pinned to 88 px so inputs in stacked rows start at the same x; formActions
        // uses the same 88 px indent. A Region input grows to take the rest of the row, and
        // trailing is appended after it without grow.
        Label l = new Label(label);
        l.getStyleClass().add("form-label");
        l.setMinWidth(88);
        l.setPrefWidth(88);
        l.setMaxWidth(88);
        if (input instanceof Region r) {
            r.setMaxWidth(Double.MAX_VALUE);
            HBox.setHgrow(r, Priority.ALWAYS);
        }
        HBox row = new HBox(10, l, input);
        row.setAlignment(Pos.CENTER_LEFT);
        row.getStyleClass().add("form-row");
        if (trailing != null) {
            row.getChildren().add(trailing);
        }
        return row;
    }

    /**
     * 表单底部动作区：左侧 88 宽空白占位 + 按钮组，左边缘与 formRow 输入框对齐。
     */
    public static HBox formActions(Node... buttons) {
        // Fixed 88 px indent, the same width as the formRow label, so buttons start near the input
        // column.
        Region indent = new Region();
        indent.setMinWidth(88);
        indent.setPrefWidth(88);
        indent.setMaxWidth(88);
        HBox box = new HBox(8);
        box.setAlignment(Pos.CENTER_LEFT);
        box.getStyleClass().add("form-actions");
        box.getChildren().add(indent);
        box.getChildren().addAll(buttons);
        return box;
    }

    /** 内容区细分隔线。 */
    public static Region formSplit() {
        // Stretches horizontally; its height and look come from the form-split class.
        Region r = new Region();
        r.getStyleClass().add("form-split");
        r.setMaxWidth(Double.MAX_VALUE);
        // VBox 填充宽度但高度固定，避免被拉伸成大块
        VBox.setVgrow(r, Priority.NEVER);
        return r;
    }

    /** 节标题（H3）。 */
    public static Label sectionTitle(String text) {
        Label l = new Label(text);
        l.getStyleClass().add("h3");
        return l;
    }

    /** 灰色说明文字。 */
    public static Label muted(String text) {
        // Wraps and sets min height to the preferred height, so a wrapped multi-line label is not
        // squeezed back to one line.
        Label l = new Label(text);
        l.getStyleClass().add("muted");
        l.setWrapText(true);
        // 最小高度跟随首选高度，换行后不被压缩截断
        l.setMinHeight(Region.USE_PREF_SIZE);
        return l;
    }

    /**
     * 工具栏尾端的说明文字。
     * 宽度不超过首选宽度；点击穿透，避免误吃工具栏点击。
     */
    public static Label toolbarNote(String text) {
        // Built on muted, so it wraps and keeps the muted class as well.
        Label l = muted(text);
        l.getStyleClass().add("toolbar-note");
        // 工具栏里只是说明，不接收点击
        l.setMouseTransparent(true);
        // NEGATIVE_INFINITY is the USE_PREF_SIZE value, so the note is never wider than its text
        // and does not claim spare toolbar width.
        l.setMaxWidth(Double.NEGATIVE_INFINITY);
        return l;
    }

    /** 长消息框：只读、可选中复制。 */
    public static TextArea copyable(String text) {
        // Read-only but still focusable so text can be selected and copied; a null text becomes
        // empty.
        TextArea t = new TextArea(text == null ? "" : text);
        t.setEditable(false);
        t.setWrapText(true);
        // 必须可聚焦才能选中文字
        t.setFocusTraversable(true);
        t.getStyleClass().add("copyable");
        // 文本变化时按内容行数扩缩（错误提示可能多行）
        t.textProperty().addListener((obs, old, nu) -> fitCopyable(t));
        fitCopyable(t);
        return t;
    }

    /** 长说明：muted 色 + 自动换行（用于多段灰色提示）。 */
    public static Label hint(String text) {
        // Unlike muted, the label may take the full available width, so long hints wrap at the
        // container edge.
        Label l = muted(text);
        l.setMaxWidth(Double.MAX_VALUE);
        return l;
    }

    /** 短信息条：只读单行可选中（兑换码等）。 */
    public static TextField copyLine(String text) {
        // Read-only, focusable single line; a null text becomes empty.
        TextField f = new TextField(text == null ? "" : text);
        f.setEditable(false);
        f.setFocusTraversable(true);
        f.getStyleClass().add("copy-line");
        return f;
    }

    /** 错误消息框：err 色文字，无内容时隐藏。 */
    public static TextArea err() {
        // Starts empty, so bindCollapseWhenBlank hides it at once until some text is set.
        TextArea t = copyable("");
        t.getStyleClass().add("err");
        bindCollapseWhenBlank(t);
        return t;
    }

    /** 成功消息框：ok 色文字，无内容时隐藏。 */
    public static TextArea ok() {
        TextArea t = copyable("");
        t.getStyleClass().add("ok");
        bindCollapseWhenBlank(t);
        return t;
    }

    /** 仅在有实质文字时占位并可见。 */
    private static void bindCollapseWhenBlank(final TextArea t) {
        // Visibility and managed state move together so a hidden box leaves no gap; the height is
        // refit only when the box is shown.
        final Runnable sync = () -> {
            final boolean show = t.getText() != null && !t.getText().isBlank();
            t.setVisible(show);
            t.setManaged(show);
            if (show) {
                fitCopyable(t);
            }
        };
        t.textProperty().addListener((obs, old, nu) -> sync.run());
        sync.run();
    }

    /** 设置状态行：text 空则隐藏；error 为真用 err 样式，否则 ok 样式。 */
    public static void status(Label l, String text, boolean error) {
        // Removing both classes before adding one leaves exactly one of err or ok on the label.
        // Null text is treated as empty, and blank text hides the label and frees its space.
        l.getStyleClass().removeAll("err", "ok");
        l.getStyleClass().add(error ? "err" : "ok");
        final String s = text == null ? "" : text;
        l.setText(s);
        final boolean show = !s.isBlank();
        l.setVisible(show);
        l.setManaged(show);
    }

    /** 设置状态文本框：空则隐藏；ok/err 颜色由样式类区分，TextArea 按内容调整高度。 */
    public static void status(TextInputControl t, String text, boolean error) {
        // Same rules as the Label overload; only a TextArea is then refit to its content height,
        // and a TextField keeps its single line.
        t.getStyleClass().removeAll("err", "ok");
        t.getStyleClass().add(error ? "err" : "ok");
        final String s = text == null ? "" : text;
        t.setText(s);
        final boolean show = !s.isBlank();
        t.setVisible(show);
        t.setManaged(show);
        if (t instanceof TextArea ta) {
            fitCopyable(ta);
        }
    }

    /** 按文字行数自适应高度，长 Cookie/错误可完整查看。 */
    static void fitCopyable(TextArea t) {
        // Rows are the larger of the newline count plus one and length/42 plus one, clamped to
        // 1..28. Example: 100 chars without newlines gives 100/42+1 = 3 rows and height 22×3+16 =
        // 82; 2000 chars gives 48, clamped to 28 rows, 632 px. The estimate ignores the real
        // width.
        String s = t.getText() == null ? "" : t.getText();
        int lines = 1;
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) == '\n') {
                lines++;
            }
        }
        // 单段长串按宽度粗算折行（约 42 字符/行）
        int wrap = Math.max(lines, s.isBlank() ? 1 : (s.length() / 42) + 1);
        int rows = Math.min(28, Math.max(1, wrap));
        t.setPrefRowCount(rows);
        // 行高 × 行数 + 内边距；最小 1 行避免塌成一条
        t.setMinHeight(22d * rows + 16);
        t.setPrefHeight(22d * rows + 16);
    }

    /** 主按钮（填充反色）。 */
    public static Button primary(String text) {
        // Style-class-only buttons; visuals come entirely from app.css.
        Button b = new Button(text);
        b.getStyleClass().add("btn-primary");
        return b;
    }

    /** 描边按钮。 */
    public static Button secondary(String text) {
        Button b = new Button(text);
        b.getStyleClass().add("btn-secondary");
        return b;
    }

    /** 弱操作 / 入口（有边界，区别于「查看」类 link）。 */
    public static Button ghost(String text) {
        Button b = new Button(text);
        // Ghost buttons also carry sm, so they match the compact size of linkBtn.
        b.getStyleClass().addAll("btn-ghost", "sm");
        return b;
    }

    /** 危险操作按钮（红色描边）。 */
    public static Button danger(String text) {
        Button b = new Button(text);
        b.getStyleClass().add("btn-danger");
        return b;
    }

    /** 无边纯文字链接（.btn-link）。 */
    public static Button link(String text, Runnable action) {
        // action is run on each click without a null check, so it must not be null.
        Button b = new Button(text);
        b.getStyleClass().add("btn-link");
        b.setOnAction(e -> action.run());
        return b;
    }

    /** 小号无边链接（查看 / 解绑 等行内操作），带 .sm 类。 */
    public static Button linkBtn(String text) {
        Button b = new Button(text);
        b.getStyleClass().addAll("btn-link", "sm");
        return b;
    }

    /** 标签胶囊，extraClass 可为 null。 */
    public static Label tag(String text, String extraClass) {
        // A null extraClass adds only the tag class.
        Label l = new Label(text);
        l.getStyleClass().add("tag");
        if (extraClass != null) {
            l.getStyleClass().add(extraClass);
        }
        return l;
    }

    /** 细条进度条（已应用 progress-track 样式）。 */
    public static javafx.scene.control.ProgressBar bar(double value) {
        // The value is passed straight to ProgressBar, where -1 means indeterminate and 0..1 is
        // the filled fraction; the bar stretches to full width.
        javafx.scene.control.ProgressBar p = new javafx.scene.control.ProgressBar(value);
        p.getStyleClass().add("progress-track");
        p.setMaxWidth(Double.MAX_VALUE);
        return p;
    }

    /**
     * 紧凑进度条：固定宽度 + 固定 8px 高度，在代码里同步设死 min/pref/maxHeight。
     */
    public static javafx.scene.control.ProgressBar slimBar(double value) {
        // Starts from bar but caps the width at 128, so unlike bar it no longer stretches; width
        // stays between 96 and 128 and height is fixed at 8.
        javafx.scene.control.ProgressBar p = bar(value);
        p.setPrefWidth(128);
        p.setMaxWidth(128);
        p.setMinWidth(96);
        p.setMinHeight(8);
        p.setPrefHeight(8);
        p.setMaxHeight(8);
        return p;
    }

    /**
     * 带滚动条的容器：窗口变小时内容可滚。
     * 须把 VGrow 打在 ScrollPane 上，否则外层无限长、滚不到底。
     */
    public static javafx.scene.control.ScrollPane scroll(final Node content) {
        // fitToWidth stretches the content across the viewport while fitToHeight is off, so
        // content keeps its own height and scrolls vertically; no horizontal bar is ever shown.
        final javafx.scene.control.ScrollPane s = new javafx.scene.control.ScrollPane(content);
        s.setFitToWidth(true);
        s.setFitToHeight(false);
        s.setHbarPolicy(javafx.scene.control.ScrollPane.ScrollBarPolicy.NEVER);
        s.setMaxWidth(Double.MAX_VALUE);
        s.setMaxHeight(Double.MAX_VALUE);
        VBox.setVgrow(s, Priority.ALWAYS);
        return s;
    }

    public static <S> TableColumn<S, String> thumbCol(final Function<S, String> urlOf) {
        // Default 40 px thumbnails with no failure reporting.
        return thumbCol(urlOf, 40, null, null);
    }

    public static <S> TableColumn<S, String> thumbCol(final Function<S, String> urlOf, final int size) {
        return thumbCol(urlOf, size, null, null);
    }

    /** 列内容居中——状态文本、操作按钮等。 */
    public static <S, T> TableColumn<S, T> colCenter(final TableColumn<S, T> col) {
        // Adds the class only once, so repeated calls do not stack it; a null column is returned
        // unchanged.
        if (col != null && !col.getStyleClass().contains("col-c")) {
            col.getStyleClass().add("col-c");
        }
        return col;
    }

    /** 列内容体 CENTER_RIGHT——价格、数值、比率等右对齐数据列。 */
    public static <S, T> TableColumn<S, T> colRight(final TableColumn<S, T> col) {
        if (col != null && !col.getStyleClass().contains("col-r")) {
            col.getStyleClass().add("col-r");
        }
        return col;
    }

    /** 列内容体 CENTER_LEFT——文本列、Label/TextField/HBox 容器类 cell。 */
    public static <S, T> TableColumn<S, T> colLeft(final TableColumn<S, T> col) {
        if (col != null && !col.getStyleClass().contains("col-l")) {
            col.getStyleClass().add("col-l");
        }
        return col;
    }

    /**
     * 与 {@link #thumbCol(Function, int)} 同语义，但加载失败时以（行 id, 图片地址）
     * 回调 {@code onLoadFail}（仅当该行仍显示同一地址）。
     */
    public static <S> TableColumn<S, String> thumbCol(
            final Function<S, String> urlOf, final int size,
            final Function<S, Long> idOf, final java.util.function.BiConsumer<Long, String> onLoadFail) {
        // The box is at least 32 px, e.g. size 20 becomes 32, giving column widths pref 48, min
        // 44, max 56. The cell value is the row's URL, empty for a null row or null URL.
        final TableColumn<S, String> col = new TableColumn<>("图");
        Ui.colCenter(col);
        final int box = Math.max(32, size);
        col.setPrefWidth(box + 16);
        col.setMinWidth(box + 12);
        col.setMaxWidth(box + 24);
        col.setCellValueFactory(cd -> new ReadOnlyStringWrapper(
                cd.getValue() == null ? "" : nullToEmpty(urlOf.apply(cd.getValue()))));
        col.setCellFactory(c -> new TableCell<>() {
            // One ImageView per cell, reused for every row the cell shows.
            private final ImageView view = new ImageView();
            private String shown;
            /** 每次 updateItem 递增；仅当前 gen 的异步回调允许落到本格。 */
            private int loadGen;

            {
                view.setFitWidth(box);
                view.setFitHeight(box);
                view.setPreserveRatio(true);
                setPadding(new Insets(2, 0, 2, 0));
                setAlignment(Pos.CENTER);
            }

            @Override
            protected void updateItem(final String url, final boolean empty) {
                super.updateItem(url, empty);
                // An empty cell clears its state and bumps loadGen, so any outstanding load for
                // the previous row finds a stale generation and does nothing.
                if (empty) {
                    shown = null;
                    loadGen++;
                    view.setImage(null);
                    setGraphic(null);
                    return;
                }
                final String src = url == null ? "" : url;
                // 未变化且已有展示内容才跳过；TableView 虚拟化下同 URL 格回收需重绑
                if (src.equals(shown) && getGraphic() != null) {
                    return;
                }
                // Each new source gets a fresh generation; callbacks compare against it so only
                // the latest request can touch the cell.
                shown = src;
                final int gen = ++loadGen;
                // A blank URL shows the no-image placeholder and starts no load.
                if (src.isBlank()) {
                    view.setImage(null);
                    setGraphic(noImagePlaceholder(box));
                    return;
                }
                // The plain placeholder stays until the load succeeds, keeping the cell at the
                // same size while it waits.
                setGraphic(imagePlaceholder(box));
                // Passed down so the loader can skip applying an image once this cell has moved to
                // another request.
                final java.util.function.BooleanSupplier stillWanted = () -> gen == loadGen;
                // Resolve the row id now, so it is still known if TableCell.getTableRow()
                // is transiently detached when the fail callback runs.
                final Long[] boundId = {resolveRowId(this, urlOf, idOf, src)};
                // If the row could not be resolved yet, it is retried once on a later pulse while
                // the generation is unchanged; the one-element array lets that lambda fill in the
                // id because captured locals must be effectively final.
                if (boundId[0] == null && onLoadFail != null && idOf != null) {
                    Platform.runLater(() -> {
                        if (gen != loadGen) {
                            return;
                        }
                        final Long later = resolveRowId(this, urlOf, idOf, src);
                        if (later != null) {
                            boundId[0] = later;
                        }
                    });
                }
                // On failure the view is cleared and the placeholder restored; onLoadFail is
                // called only with a positive id and only if rowStillShowsUrl confirms the row
                // with that id still has this URL.
                bindRemoteImage(view, src, box, () -> {
                    if (gen != loadGen) {
                        return;
                    }
                    view.setImage(null);
                    setGraphic(imagePlaceholder(box));
                    if (onLoadFail != null && idOf != null) {
                        Long id = resolveRowId(this, urlOf, idOf, src);
                        if (id == null) {
                            // Falls back to the id captured earlier when the row cannot be
                            // resolved at the moment of failure.
                            id = boundId[0];
                        }
                        if (id != null && id > 0 && rowStillShowsUrl(this, urlOf, src, id, idOf)) {
                            onLoadFail.accept(id, src);
                        }
                    }
                }, () -> {
                    if (gen != loadGen) {
                        return;
                    }
                    // On success the loaded image view replaces the placeholder, provided this is
                    // still the current generation.
                    setGraphic(view);
                }, stillWanted);
            }
        });
        return col;
    }

    private static <S> Long resolveRowId(final TableCell<S, String> cell,
                                         final Function<S, String> urlOf,
                                         final Function<S, Long> idOf, final String src) {
        // Returns an id only when the cell's current row item has exactly this URL and a positive
        // id; otherwise null. Example: a recycled cell now showing another item with a different
        // URL gives null, so failures are not reported against the wrong row.
        if (cell == null || idOf == null) {
            return null;
        }
        final S row = cell.getTableRow() == null ? null : cell.getTableRow().getItem();
        if (row == null) {
            return null;
        }
        final String rowUrl = urlOf == null ? "" : nullToEmpty(urlOf.apply(row));
        if (!src.equals(rowUrl)) {
            return null;
        }
        final Long id = idOf.apply(row);
        return id != null && id > 0 ? id : null;
    }

    private static <S> boolean rowStillShowsUrl(final TableCell<S, String> cell,
                                                final Function<S, String> urlOf, final String src,
                                                final long rowId,
                                                final Function<S, Long> idOf) {
        // First checks the cell's own row; when that does not match, scans the table items for the
        // first item with rowId and compares its URL. No such item, or no table, gives false. The
        // scan is linear in the item count.
        final S row = cell.getTableRow() == null ? null : cell.getTableRow().getItem();
        if (row != null) {
            final Long id = idOf.apply(row);
            final String rowUrl = urlOf == null ? "" : nullToEmpty(urlOf.apply(row));
            // id is unboxed against the long rowId, so the comparison is by value.
            if (id != null && id == rowId && src.equals(rowUrl)) {
                return true;
            }
        }
        // 虚拟化时 cell.getTableRow() 可能已为 null；回退到按 id 在表格条目中查找。
        if (cell.getTableView() == null) {
            return false;
        }
        for (S item : cell.getTableView().getItems()) {
            if (item == null) {
                continue;
            }
            final Long id = idOf.apply(item);
            if (id != null && id == rowId) {
                final String rowUrl = urlOf == null ? "" : nullToEmpty(urlOf.apply(item));
                return src.equals(rowUrl);
            }
        }
        return false;
    }

    static boolean isDataUrl(final String url) {
        // A prefix test only; the media type and encoding in the header are not examined.
        return url != null && url.startsWith("data:");
    }

    /** 解析 data:image/...;base64,... 为原始字节；失败返回空数组。 */
    static byte[] decodeDataUrl(final String url) {
        // Everything after the first comma is decoded as Base64 whatever the header says. A
        // missing comma, a comma as the last char, or an invalid character (the basic decoder
        // rejects whitespace and line breaks) all yield an empty array rather than an exception.
        if (!isDataUrl(url)) {
            return new byte[0];
        }
        final int comma = url.indexOf(',');
        if (comma < 0 || comma >= url.length() - 1) {
            return new byte[0];
        }
        try {
            return Base64.getDecoder().decode(url.substring(comma + 1));
        } catch (IllegalArgumentException ex) {
            return new byte[0];
        }
    }

    /** data: 同步解码；远程 URL 后台加载。 */
    static Image decodeThumb(final String url) {
        // Uses the 40 px default box.
        return decodeThumb(url, 40);
    }

    static Image decodeThumb(final String url, final int size) {
        if (url == null || url.isBlank()) {
            return null;
        }
        // The requested size is floored at 32 px for both dimensions.
        final int box = Math.max(32, size);
        try {
            if (isDataUrl(url)) {
                final byte[] bytes = decodeDataUrl(url);
                if (bytes.length == 0) {
                    return null;
                }
                // data: images are decoded synchronously and scaled down to fit box×box with ratio
                // kept and smoothing on.
                return new Image(new ByteArrayInputStream(bytes), box, box, true, true);
            }
            // Other URLs are created with background loading, so the Image is returned at once
            // while pixels arrive later. Any exception during either branch yields null.
            return new Image(url, box, box, true, true, true);
        } catch (Exception ex) {
            return null;
        }
    }

    static void bindRemoteImage(final ImageView view, final String url, final int size,
                                final Runnable onFail, final Runnable onOk) {
        // Without a stillWanted check every callback and image assignment goes through.
        bindRemoteImage(view, url, size, onFail, onOk, null);
    }

    static void bindRemoteImage(final ImageView view, final String url, final int size,
                                final Runnable onFail, final Runnable onOk,
                                final java.util.function.BooleanSupplier stillWanted) {
        // A null view returns without calling either callback.
        if (view == null) {
            return;
        }
        // A null or blank URL clears the view and reports failure, subject to stillWanted.
        if (url == null || url.isBlank()) {
            view.setImage(null);
            if (stillWanted == null || stillWanted.getAsBoolean()) {
                runFx(onFail);
            }
            return;
        }
        if (isDataUrl(url)) {
            // data: URLs are decoded here on the calling thread; the image and onOk are applied
            // only if the request is still wanted. A decode failure clears the view and reports
            // onFail under the same check.
            final Image img = decodeThumb(url, size);
            if (img != null && !img.isError()) {
                if (stillWanted == null || stillWanted.getAsBoolean()) {
                    view.setImage(img);
                    runFx(onOk);
                }
                return;
            }
            view.setImage(null);
            if (stillWanted == null || stillWanted.getAsBoolean()) {
                runFx(onFail);
            }
            return;
        }
        // Every non-data URL goes to CdnImages.loadInto with the same callbacks and stillWanted
        // check.
        CdnImages.loadInto(view, url, size, onFail, onOk, stillWanted);
    }

    /**
     * Runs the callback directly on the FX thread, otherwise queues it there; a null callback is
     * ignored.
     */
    private static void runFx(final Runnable action) {
        if (action == null) {
            return;
        }
        if (Platform.isFxApplicationThread()) {
            action.run();
        } else {
            Platform.runLater(action);
        }
    }

    private static String nullToEmpty(final String s) {
        return s == null ? "" : s;
    }

    /** 表格图片列占位格：纯色块，不用图标字形。 */
    static Region imagePlaceholder(final int size) {
        // Fixed size on all three bounds so the placeholder occupies exactly the thumbnail box.
        final Region ph = new Region();
        ph.getStyleClass().add("thumb-placeholder");
        ph.setMinSize(size, size);
        ph.setPrefSize(size, size);
        ph.setMaxSize(size, size);
        return ph;
    }

    /**
     * 「无图」态：占位格 + 灰色短文案 + hover tooltip 说明。
     */
    static Region noImagePlaceholder(final int size) {
        // Same fixed-size box as imagePlaceholder with a small muted label and a tooltip on top.
        final StackPane box = new StackPane();
        box.getStyleClass().add("thumb-placeholder");
        box.setMinSize(size, size);
        box.setPrefSize(size, size);
        box.setMaxSize(size, size);
        final Label tip = new Label("无图");
        tip.getStyleClass().add("muted");
        tip.setStyle("-fx-font-size: 11px;");
        tip.setTooltip(new javafx.scene.control.Tooltip("闲管家该商品没有可用主图"));
        box.getChildren().add(tip);
        return box;
    }

    /**
     * 长文本列：单行省略，hover 看完整；不 wrapText 把行高撑开。
     */
    public static <S> TableColumn<S, String> ellipsisCol(final String name, final Function<S, String> getter,
                                                   final int width) {
        // Defaults to left alignment.
        return ellipsisCol(name, getter, width, Pos.CENTER_LEFT);
    }

    public static <S> TableColumn<S, String> ellipsisCol(final String name, final Function<S, String> getter,
                                                   final int width, final Pos align) {
        final TableColumn<S, String> col = new TableColumn<>(name);
        // The alignment picks the column class: CENTER gives col-c, CENTER_RIGHT gives col-r, and
        // any other position, including null, gives col-l; the cell itself uses the given
        // position.
        final Pos cellAlign = align == null ? Pos.CENTER_LEFT : align;
        if (cellAlign == Pos.CENTER) {
            Ui.colCenter(col);
        } else if (cellAlign == Pos.CENTER_RIGHT) {
            Ui.colRight(col);
        } else {
            Ui.colLeft(col);
        }
        col.setPrefWidth(width);
        // Min width is the smaller of width and 120: width 80 gives min 80, width 300 gives 120.
        col.setMinWidth(Math.min(width, 120));
        col.setCellValueFactory(cd -> new ReadOnlyStringWrapper(
                cd.getValue() == null ? "" : nullToEmpty(getter.apply(cd.getValue()))));
        col.setCellFactory(c -> new TableCell<>() {
            private final Label label = new Label();

            {
                label.setWrapText(false);
                label.setTextOverrun(OverrunStyle.ELLIPSIS);
                label.setMinHeight(Region.USE_PREF_SIZE);
                label.getStyleClass().add("wrap-cell");
                // 约束宽度 ≤ 列宽 - 边距，让 ELLIPSIS 生效
                label.maxWidthProperty().bind(
                        c.widthProperty().map(cw -> Math.max(40, cw.doubleValue() - 18)));
                setAlignment(cellAlign);
            }

            @Override
            protected void updateItem(final String item, final boolean empty) {
                super.updateItem(item, empty);
                // A null item is treated like an empty cell.
                if (empty || item == null) {
                    setText(null);
                    setGraphic(null);
                    return;
                }
                // The cell's own text is cleared so only the label graphic draws the value.
                setText(null);
                label.setText(item);
                // A blank value gets no tooltip, so hovering an empty cell shows nothing.
                if (item.isBlank()) {
                    label.setTooltip(null);
                } else {
                    // 每次 updateItem 都新建 Tooltip，避免复用的 Cell 显示上一条的全文
                    final javafx.scene.control.Tooltip tip = new javafx.scene.control.Tooltip(item);
                    tip.setWrapText(true);
                    tip.setMaxWidth(360);
                    label.setTooltip(tip);
                }
                setGraphic(label);
            }
        });
        return col;
    }

    /**
     * 行号列：从 1 开始按行序编号；sortable=false。
     */
    public static <S> TableColumn<S, Void> indexCol() {
        // Default start 0 numbers rows 1, 2, 3 …
        return indexCol(() -> 0);
    }

    /** startFrom=0 → 1,2,3…；startFrom=1 → 2,3,4…（负值按 0 处理）。 */
    public static <S> TableColumn<S, Void> indexCol(final java.util.function.IntSupplier startFrom) {
        final TableColumn<S, Void> col = new TableColumn<>("序号");
        Ui.colCenter(col);
        col.setPrefWidth(48);
        col.setMinWidth(44);
        col.setMaxWidth(56);
        col.setSortable(false);
        col.setCellFactory(c -> new TableCell<>() {
            {
                setAlignment(Pos.CENTER);
            }

            @Override
            protected void updateItem(final Void item, final boolean empty) {
                super.updateItem(item, empty);
                // Numbers come from the cell's row index, not from the item, so they follow the
                // current display order. Example: startFrom returns 20 and the first row shows 21.
                // The supplier is read on each update, so a changed value appears only as cells
                // are refreshed.
                if (empty || getIndex() < 0) {
                    setText(null);
                    return;
                }
                final int start = startFrom == null ? 0 : Math.max(0, startFrom.getAsInt());
                setText(String.valueOf(start + getIndex() + 1));
            }
        });
        return col;
    }

    /**
     * 状态胶囊列：每行显示 {@link #tag} 胶囊，文本与样式类由行数据决定。
     *
     * @param title 列头
     * @param textOf 单元格显示文本
     * @param styleOf 单元格 style class（可返回 null）
     */
    public static <S> TableColumn<S, Void> tagCol(final String title,
                                                  final Function<S, String> textOf,
                                                  final Function<S, String> styleOf) {
        // A Void column has no value, so each cell fetches its row from the table items by index;
        // an out-of-range index renders empty.
        final TableColumn<S, Void> col = new TableColumn<>(title);
        Ui.colCenter(col);
        col.setPrefWidth(88);
        col.setMinWidth(72);
        col.setMaxWidth(110);
        col.setCellFactory(c -> new TableCell<>() {
            {
                setAlignment(Pos.CENTER);
            }

            @Override
            protected void updateItem(final Void item, final boolean empty) {
                super.updateItem(item, empty);
                if (empty || getIndex() < 0 || getIndex() >= getTableView().getItems().size()) {
                    setGraphic(null);
                    return;
                }
                final S row = getTableView().getItems().get(getIndex());
                // styleOf may return null, in which case the tag has only the base class; a new
                // Label is created on each update.
                final Label t = tag(textOf.apply(row), styleOf.apply(row));
                // 状态胶囊较长、窄列塞不下时换行
                t.setWrapText(true);
                t.setMaxWidth(96);
                setGraphic(t);
            }
        });
        return col;
    }

    /** 勾选列：仅当 {@code show.test(row)} 为真才显示 {@link CheckBox}，绑 {@link BooleanProperty}。 */
    public static <S> TableColumn<S, Void> checkCol(final Predicate<S> show,
                                                    final Function<S, BooleanProperty> chosenOf) {
        // Empty header and a 36–40 px width: the column only holds a checkbox.
        final TableColumn<S, Void> col = new TableColumn<>("");
        Ui.colCenter(col);
        col.setPrefWidth(36);
        col.setMinWidth(36);
        col.setMaxWidth(40);
        col.setCellFactory(c -> new TableCell<>() {
            private final CheckBox box = new CheckBox();
            private BooleanProperty bound;

            {
                setAlignment(Pos.CENTER);
            }

            @Override
            protected void updateItem(final Void item, final boolean empty) {
                super.updateItem(item, empty);
                // The previous row's property is unbound first, so a recycled cell never writes
                // into a row it no longer shows.
                if (bound != null) {
                    box.selectedProperty().unbindBidirectional(bound);
                    bound = null;
                }
                if (empty || getIndex() < 0 || getIndex() >= getTableView().getItems().size()) {
                    setGraphic(null);
                    return;
                }
                final S row = getTableView().getItems().get(getIndex());
                // Rows rejected by show get no checkbox and stay unbound.
                if (!show.test(row)) {
                    setGraphic(null);
                    return;
                }
                // chosenOf must return a non-null property for every row that show accepts, as its
                // value is read immediately.
                bound = chosenOf.apply(row);
                box.setSelected(bound.get());
                box.selectedProperty().bindBidirectional(bound);
                setGraphic(box);
            }
        });
        return col;
    }

    /** 二次确认弹框，返回是否点击了「是」。中文按钮。 */
    public static boolean confirm(final String message) {
        // Uses the default yes and no labels.
        return confirm(message, "是", "否");
    }

    /** 更新二次确认：与通用 confirm 同构，固定「立即更新」/「稍后」。 */
    public static boolean confirmUpdate(final String message) {
        return confirm(message, "立即更新", "稍后");
    }

    /** 二次确认：自定义主按钮（如「立即更新」「创建」）与稍后/否。 */
    public static boolean confirm(final String message, final String yesText, final String noText) {
        // Buttons carry YES and NO data; the result is compared by identity to yes, so closing the
        // dialog any other way returns false.
        final ButtonType yes =
                new ButtonType(yesText, javafx.scene.control.ButtonBar.ButtonData.YES);
        final ButtonType no =
                new ButtonType(noText, javafx.scene.control.ButtonBar.ButtonData.NO);
        final Alert a = new Alert(Alert.AlertType.CONFIRMATION, "", yes, no);
        a.setTitle(Labels.APP_NAME);
        a.setHeaderText(null);
        a.setResizable(true);
        // The empty content text is replaced by a wrapping label capped at 560 px, so long
        // messages wrap instead of widening the dialog.
        final Label body = new Label(message);
        body.setWrapText(true);
        body.setMaxWidth(560);
        a.getDialogPane().setContent(body);
        a.getDialogPane().setMinWidth(520);
        a.getDialogPane().setMaxWidth(640);
        // setAll leaves exactly these two buttons in the pane.
        a.getDialogPane().getButtonTypes().setAll(yes, no);
        final Optional<ButtonType> r = a.showAndWait();
        return r.isPresent() && r.get() == yes;
    }

    /** 弹出提示（OK），阻塞到关闭。 */
    public static void info(final String message) {
        // Blocks until the dialog is closed.
        alert(message, Alert.AlertType.INFORMATION, true);
    }

    /**
     * 信息提示但<strong>不阻塞调用方</strong>：弹窗显示后调用方立即继续。
     */
    public static void infoLater(final String message) {
        // Shows the dialog and returns immediately.
        alert(message, Alert.AlertType.INFORMATION, false);
    }

    public static void warn(final String message) {
        alert(message, Alert.AlertType.WARNING, true);
    }

    /** 警告提示但不阻塞（同 {@link #infoLater}）。 */
    public static void warnLater(final String message) {
        alert(message, Alert.AlertType.WARNING, false);
    }

    /**
     * @param waitForClose true = 阻塞式；false = 显示但不阻塞，调用方立即继续
     */
    private static void alert(final String message, final Alert.AlertType type, final boolean waitForClose) {
        // Modality and owner are both set before the dialog is shown, as Stage requires; a null
        // message becomes empty.
        final Alert a = new Alert(type, "", ButtonType.OK);
        a.setTitle(Labels.APP_NAME);
        a.setHeaderText(null);
        // 阻塞式用 APPLICATION_MODAL；非阻塞式用 WINDOW_MODAL（只锁定 owner 窗口的输入）。
        // 两档都 initOwner，避免多窗口下的 alert 被夹到错窗口后面。
        a.initModality(waitForClose ? Modality.APPLICATION_MODAL : Modality.WINDOW_MODAL);
        final Label body = new Label(message == null ? "" : message);
        body.setWrapText(true);
        body.setMaxWidth(560);
        a.getDialogPane().setContent(body);
        a.getDialogPane().setMinWidth(520);
        a.getDialogPane().setMaxWidth(640);
        // Without any showing window the alert is shown without an owner.
        final Window owner = focusedWindow();
        if (owner != null) {
            a.initOwner(owner);
        }
        if (waitForClose) {
            // Blocking path: showAndWait returns only after the dialog closes.
            a.showAndWait();
        } else {
            // 非阻塞：dialog 出现但调用栈继续
            a.show();
        }
    }

    /** 找当前有焦点的 Window，找不到就用第一个可见窗口兜底。 */
    private static Window focusedWindow() {
        // First pass returns the showing window that has focus; the second falls back to the first
        // showing window; null if none is showing.
        for (Window w : Window.getWindows()) {
            if (w != null && w.isShowing() && w.isFocused()) {
                return w;
            }
        }
        for (Window w : Window.getWindows()) {
            if (w != null && w.isShowing()) {
                return w;
            }
        }
        return null;
    }

    /** 操作列行内按钮的样式。 */
    public enum ActionStyle {
        PRIMARY,
        SECONDARY,
        LINK,
        GHOST
    }

    /**
     * 操作列里的一个行内按钮：{@code label}、{@code style}，{@code show} 控制
     * 哪些行才显示该按钮，{@code on} 为点击回调。
     */
    public record RowAction<S>(String label, ActionStyle style, Predicate<S> show, Consumer<S> on) {
        /** 以布尔值选择 PRIMARY 或 SECONDARY 样式。 */
        public RowAction(final String label, final boolean primary, final Predicate<S> show,
                         final Consumer<S> on) {
            // true maps to PRIMARY, false to SECONDARY.
            this(label, primary ? ActionStyle.PRIMARY : ActionStyle.SECONDARY, show, on);
        }

        public static <S> RowAction<S> link(final String label, final Predicate<S> show,
                                            final Consumer<S> on) {
            // Factories for the two styles the boolean constructor cannot express.
            return new RowAction<>(label, ActionStyle.LINK, show, on);
        }

        public static <S> RowAction<S> ghost(final String label, final Predicate<S> show,
                                             final Consumer<S> on) {
            return new RowAction<>(label, ActionStyle.GHOST, show, on);
        }

        /**
         * True only for PRIMARY; LINK and GHOST both read as false.
         */
        public boolean primary() {
            return style == ActionStyle.PRIMARY;
        }
    }

    /** 按样式创建行内按钮；style 为 null 时用 SECONDARY。 */
    private static Button actionButton(final ActionStyle style, final String label) {
        // Each style maps to its button factory; a null style falls back to SECONDARY.
        return switch (style == null ? ActionStyle.SECONDARY : style) {
            case PRIMARY -> primary(label);
            case SECONDARY -> secondary(label);
            case LINK -> linkBtn(label);
            case GHOST -> ghost(label);
        };
    }

    /** 单按钮操作列，主按钮样式，每行都显示。 */
    public static <S> TableColumn<S, Void> actionCol(final String title, final String btn,
                                                     final Consumer<S> on) {
        // Primary style, shown on every row.
        return actionCol(title, btn, on, true);
    }

    /**
     * 单按钮操作列：点击后经 {@link Platform#runLater} 在 FX 线程稍后回调 {@code on}。
     *
     * @param title      操作列表头
     * @param btn        按钮文本
     * @param on         点击回调
     * @param primaryBtn true=主按钮样式；false=链接样式
     */
    public static <S> TableColumn<S, Void> actionCol(final String title, final String btn,
                                                     final Consumer<S> on, final boolean primaryBtn) {
        // Shows the button on every row.
        return actionCol(title, btn, on, primaryBtn, row -> true);
    }

    /**
     * 单按钮操作列，按 {@code show} 逐行决定是否显示按钮；
     * 不显示按钮的行 cell graphic 设为 null。
     */
    public static <S> TableColumn<S, Void> actionCol(final String title, final String btn,
                                                     final Consumer<S> on, final boolean primaryBtn,
                                                     final Predicate<S> show) {
        // primaryBtn picks PRIMARY at 88 px width, otherwise LINK at 80 px; the single action goes
        // through the same actionsCol path as multi-button columns.
        final ActionStyle style = primaryBtn ? ActionStyle.PRIMARY : ActionStyle.LINK;
        return actionsCol(title, primaryBtn ? 88 : 80, new RowAction[]{
                new RowAction<>(btn, style, show, on)
        });
    }

    /**
     * 表格操作列：每行可放多个行内按钮，表头为「操作」。
     */
    @SafeVarargs
    public static <S> TableColumn<S, Void> actionsCol(final double width, final RowAction<S>... actions) {
        // Same as the titled overload with the default title.
        return actionsCol("操作", width, actions);
    }

    @SafeVarargs
    public static <S> TableColumn<S, Void> actionsCol(final String title, final double width,
                                                      final RowAction<S>... actions) {
        // A null or blank title falls back to the default header. Min width is the smaller of
        // width and 72, and max width is width plus 24.
        final TableColumn<S, Void> col = new TableColumn<>(title == null || title.isBlank() ? "操作" : title);
        Ui.colCenter(col);
        col.setSortable(false);
        col.setPrefWidth(width);
        col.setMinWidth(Math.min(width, 72));
        col.setMaxWidth(width + 24);
        col.setCellFactory(c -> new TableCell<>() {
            private final List<Button> buttons = new ArrayList<>();
            private final HBox box = new HBox(4);

            {
                setAlignment(Pos.CENTER);
                box.setAlignment(Pos.CENTER);
                // One button per action is built once per cell, in the order of actions, so
                // buttons.get(i) always matches actions[i] in updateItem.
                for (final RowAction<S> action : actions) {
                    final Button b = actionButton(action.style(), action.label());
                    b.setMinWidth(Region.USE_PREF_SIZE);
                    // The row is looked up at click time from the cell's current index, so a
                    // recycled cell acts on the row it shows now; an index outside the items list
                    // does nothing.
                    b.setOnAction(e -> {
                        final int idx = getIndex();
                        final TableView<S> tv = getTableView();
                        if (idx < 0 || tv == null || idx >= tv.getItems().size()) {
                            return;
                        }
                        final S row = tv.getItems().get(idx);
                        // runLater 推后执行，让本次按钮事件先派发完
                        Platform.runLater(() -> action.on().accept(row));
                    });
                    buttons.add(b);
                    box.getChildren().add(b);
                }
            }

            @Override
            protected void updateItem(final Void item, final boolean empty) {
                super.updateItem(item, empty);
                if (empty || getIndex() < 0 || getIndex() >= getTableView().getItems().size()) {
                    setGraphic(null);
                    return;
                }
                final S row = getTableView().getItems().get(getIndex());
                boolean any = false;
                // Each button's visibility and managed state follow its show predicate, so hidden
                // buttons leave no gap; if no button is shown the cell has no graphic at all.
                for (int i = 0; i < actions.length; i++) {
                    final boolean show = actions[i].show().test(row);
                    buttons.get(i).setVisible(show);
                    buttons.get(i).setManaged(show);
                    any |= show;
                }
                setGraphic(any ? box : null);
            }
        });
        return col;
    }

    /**
     * 紧凑表格：固定高度，行高固定 36，不撑满窗口。
     */
    public static <S> TableView<S> compactTable(final double height) {
        // Height is fixed on all three bounds and rows are 36 px, so the table never grows with
        // its parent.
        final TableView<S> t = new TableView<>();
        t.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_FLEX_LAST_COLUMN);
        t.setPrefHeight(height);
        t.setMinHeight(height);
        t.setMaxHeight(height);
        t.setFixedCellSize(36);
        t.setFocusTraversable(true);
        // A sort policy returning false refuses every sort, and disableColumnSort also makes each
        // column unsortable.
        t.setSortPolicy(tv -> false);
        disableColumnSort(t);
        // Adds shortcut+C and a context menu that copy the selected row.
        enableRowCopy(t);
        return t;
    }

    public static <S> TableView<S> table() {
        final TableView<S> t = new TableView<>();
        // The last column absorbs spare width, so total column width always equals the table
        // width.
        t.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY_FLEX_LAST_COLUMN);
        t.setPrefHeight(360);
        // 行高不固定，随内容
        t.setFixedCellSize(-1);
        VBox.setVgrow(t, Priority.ALWAYS);
        // 禁用表头排序
        t.setSortPolicy(tv -> false);
        disableColumnSort(t);
        enableRowCopy(t);
        return t;
    }

    /** 左键右值的定义列表。 */
    public static GridPane defs(Object... pairs) {
        // pairs are read two at a time as key then value; a trailing odd element is ignored. A
        // Node value is placed as is, anything else becomes a Label via String.valueOf, so null
        // shows as "null". Example: defs("A", 1, "B", node, "C") gives two rows.
        final GridPane g = new GridPane();
        g.getStyleClass().add("defs");
        g.setHgap(12);
        g.setVgap(11);
        final ColumnConstraints k = new ColumnConstraints();
        k.setMinWidth(88);
        k.setPrefWidth(104);
        final ColumnConstraints v = new ColumnConstraints();
        v.setHgrow(Priority.ALWAYS);
        g.getColumnConstraints().addAll(k, v);
        int row = 0;
        if (pairs != null) {
            for (int i = 0; i + 1 < pairs.length; i += 2) {
                final Label key = new Label(String.valueOf(pairs[i]));
                key.getStyleClass().add("defs-k");
                final Node val = pairs[i + 1] instanceof Node n ? n : new Label(String.valueOf(pairs[i + 1]));
                g.add(key, 0, row);
                g.add(val, 1, row);
                row++;
            }
        }
        // Width is capped at 720 however wide the parent is.
        g.setMaxWidth(720);
        return g;
    }

    private static <S> void disableColumnSort(final TableView<S> table) {
        // Columns added later, including those put back by hideWhenNarrow, are made unsortable by
        // this listener; the loop below covers columns already present.
        table.getColumns().addListener((ListChangeListener<TableColumn<S, ?>>) c -> {
            while (c.next()) {
                if (c.wasAdded()) {
                    for (final TableColumn<S, ?> col : c.getAddedSubList()) {
                        col.setSortable(false);
                    }
                }
            }
        });
        for (final TableColumn<S, ?> col : table.getColumns()) {
            col.setSortable(false);
        }
    }

    private static <S> void enableRowCopy(final TableView<S> table) {
        // Shortcut+C (Ctrl or Cmd) copies the selected row and consumes the event. setOnKeyPressed
        // and setContextMenu replace any handler or menu set earlier on this table.
        table.setOnKeyPressed(e -> {
            if (e.isShortcutDown() && e.getCode() == KeyCode.C) {
                copySelectedRow(table);
                e.consume();
            }
        });
        final MenuItem copy = new MenuItem("复制");
        copy.setOnAction(e -> copySelectedRow(table));
        table.setContextMenu(new ContextMenu(copy));
    }

    /**
     * Joins the trimmed, non-blank cell values of the currently listed top-level columns with
     * tabs; values that print as "null" are skipped. Columns without a cell value factory, such as
     * the Void index, tag and action columns, give null and are left out, as are columns hidden by
     * hideWhenNarrow. Example: values "A", "", 12.5 copy as "A\t12.5". No selection, or no
     * non-blank value, leaves the clipboard unchanged.
     */
    private static <S> void copySelectedRow(final TableView<S> table) {
        final S row = table.getSelectionModel().getSelectedItem();
        if (row == null) {
            return;
        }
        final List<String> parts = new ArrayList<>();
        for (final TableColumn<S, ?> col : table.getColumns()) {
            final javafx.beans.value.ObservableValue<?> obs = col.getCellObservableValue(row);
            if (obs == null || obs.getValue() == null) {
                continue;
            }
            final String s = String.valueOf(obs.getValue()).trim();
            if (!s.isBlank() && !"null".equals(s)) {
                parts.add(s);
            }
        }
        if (parts.isEmpty()) {
            return;
        }
        final ClipboardContent c = new ClipboardContent();
        c.putString(String.join("\t", parts));
        Clipboard.getSystemClipboard().setContent(c);
    }
}
