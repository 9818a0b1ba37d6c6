/*
 * Builds a province, city and district selector from three combo boxes whose item lists come from
 * the regions endpoint, each level keyed by the code chosen one level up. Choosing a province
 * clears both lower boxes and loads its cities, while choosing a city clears districts and loads
 * them only in FULL mode. Programmatic clears and list refills set the shared suppressing flag so
 * the action handlers do not cascade. Per-level generation counters let a late response for an
 * earlier parent be discarded. The mode decides whether the district box is shown and which
 * prompts and hint text appear.
 */
package com.fenbelix.client;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.concurrent.atomic.AtomicInteger;

import javafx.application.Platform;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

/**
 * 省-市-区 三级联动。两种模式：
 *  - SCOPED_RANDOM：仅省必填，城市可选（不选就随机），区县隐藏、由系统随机；
 *  - FULL（默认）：省-市-区必填，街道、详细地址随机。
 */
public final class AddressPicker {

    public enum Mode { SCOPED_RANDOM, FULL }

    /**
     * Region entry: the numeric code is what the getters return and what becomes the parent of the
     * next level's request.
     */
    public static final class Item {
        public final int code; public final String name;
        Item(int code, String name) { this.code = code; this.name = name; }
        @Override public String toString() { return name; }   // 让下拉直接显示名称
    }

    private final ApiClient api;
    private Mode mode = Mode.FULL;

    final ComboBox<Item> province = new ComboBox<>();
    final ComboBox<Item> city     = new ComboBox<>();
    final ComboBox<Item> district = new ComboBox<>();
    private final Label hint = new Label();
    private final VBox root = new VBox(6);
    private final HBox combos = new HBox(8);
    private boolean suppressing;   // 程序化清空时不触发联动

    /**
     * Bumped on each city or district load; a response whose token no longer matches is dropped.
     * Example: pick province A (token 1), then B (token 2) before A's cities arrive; A's callback
     * sees 1 != 2 and leaves B's list alone.
     */
    private final AtomicInteger cityLoadGen = new AtomicInteger();
    private final AtomicInteger districtLoadGen = new AtomicInteger();

    public AddressPicker(ApiClient api) {
        this.api = api;
        sizeCombo(province);
        sizeCombo(city);
        sizeCombo(district);
        // 占位文案用 buttonCell 渲染，收起状态也能显示
        paintPrompt(province, "省份（必填）");
        paintPrompt(city, "城市（可选，不选就随机）");
        paintPrompt(district, "区县（必填）");

        province.setOnAction(e -> {
            if (suppressing) return;
            // Clearing runs under suppressing, so city's own handler does not run again for this
            // reset.
            clearCombo(city, cityPrompt());
            clearCombo(district, "区县（必填）");
            // A district list still loading for the old province's city is dropped.
            districtLoadGen.incrementAndGet();
            loadChildren(city, code(province), cityPrompt(), cityLoadGen);
        });
        city.setOnAction(e -> {
            if (suppressing) return;
            clearCombo(district, "区县（必填）");
            // In SCOPED_RANDOM the district box is hidden, so no districts are fetched.
            if (mode == Mode.FULL) {
                loadChildren(district, code(city), "区县（必填）", districtLoadGen);
            }
        });

        // The top level has no parent and is loaded once here, so it gets a throwaway counter.
        loadChildren(province, null, "省份（必填）", new AtomicInteger());
        hint.setWrapText(true);
        hint.setStyle("-fx-text-fill: #6B6B6B; -fx-font-size: 12px;");
        combos.getChildren().addAll(province, city, district);
        combos.setFillHeight(false);
        combos.setMaxWidth(Double.MAX_VALUE);
        HBox.setHgrow(province, Priority.ALWAYS);
        HBox.setHgrow(city, Priority.ALWAYS);
        HBox.setHgrow(district, Priority.ALWAYS);
        root.getChildren().addAll(combos, hint);
        applyMode();
    }

    public VBox node() { return root; }

    public void setMode(Mode mode) {
        this.mode = mode == null ? Mode.FULL : mode;
        applyMode();
    }

    public Mode mode() { return mode; }

    private void applyMode() {
        boolean full = mode == Mode.FULL;
        district.setVisible(full);
        // Unmanaged as well as invisible, so the HBox gives the freed width to the other two
        // boxes.
        district.setManaged(full);
        if (!full) {
            clearCombo(district, "区县（必填）");
            paintPrompt(city, cityPrompt());
            hint.setText("省份必填；城市不选就随机，区县和街道由系统随机生成。");
        } else {
            paintPrompt(city, "城市（必填）");
            paintPrompt(district, "区县（必填）");
            hint.setText("选到区县，街道和详细地址由系统随机生成。");
            // Restores the district list when switching back to FULL with a city already chosen,
            // since SCOPED_RANDOM emptied it.
            if (code(city) != null && district.getItems().isEmpty()) {
                loadChildren(district, code(city), "区县（必填）", districtLoadGen);
            }
        }
    }

    private String cityPrompt() {
        return mode == Mode.SCOPED_RANDOM ? "城市（可选，不选就随机）" : "城市（必填）";
    }

    private static void sizeCombo(ComboBox<Item> box) {
        // Min width 0 with unbounded max width and ALWAYS grow lets the three boxes share the row,
        // even shrinking below their content width; height is pinned at 32.
        box.setMinWidth(0);
        box.setPrefWidth(160);
        box.setMaxWidth(Double.MAX_VALUE);
        box.setPrefHeight(32);
        box.setMaxHeight(32);
    }

    public Integer province() { return code(province); }
    public Integer city()     { return code(city); }
    public Integer district() { return code(district); }

    private void loadChildren(ComboBox<Item> box, Integer parent, String placeholder, AtomicInteger gen) {
        // Taking the token first invalidates any in-flight load for the same box before this one
        // starts.
        int token = gen.incrementAndGet();
        clearCombo(box, placeholder);
        // Only the province box loads without a parent; a lower box with no parent selection stays
        // cleared and makes no request.
        if (box != province && parent == null) return;
        Forms.runIo(
                () -> {
                    String path = parent == null
                            ? "/api/v1/addresses/regions"
                            : "/api/v1/addresses/regions?parent=" + parent;
                    JsonNode data = api.get(path);
                    Platform.runLater(() -> {
                        // Stale response for a parent that has since changed.
                        if (token != gen.get()) return;
                        // Setting the value to null below would otherwise fire this box's action
                        // handler and clear or reload the next level.
                        suppressing = true;
                        try {
                            box.getItems().clear();
                            if (data != null && data.isArray()) {
                                // Missing fields read as code 0 and an empty name through path().
                                data.forEach(n -> box.getItems().add(new Item(n.path("code").asInt(), n.path("name").asText())));
                            }
                            box.getSelectionModel().clearSelection();
                            box.setValue(null);
                            paintPrompt(box, placeholder);
                        } finally { suppressing = false; }
                    });
                },
                msg -> Platform.runLater(() -> {
                    if (token != gen.get()) return;
                    // Failure only changes the prompt; the box stays empty from the earlier clear.
                    paintPrompt(box, placeholder + "加载失败");
                }));
    }

    private void clearCombo(ComboBox<Item> box, String prompt) {
        suppressing = true;
        try {
            box.getSelectionModel().clearSelection();
            box.setValue(null);
            box.getItems().clear();
            paintPrompt(box, prompt);
        } finally { suppressing = false; }
    }

    /** 用 buttonCell 显式渲染占位/选中值 */
    private static void paintPrompt(ComboBox<Item> box, String prompt) {
        box.setPromptText(prompt);
        // Each call installs a fresh cell that reads the prompt text when it renders, so an empty
        // box shows the latest prompt.
        box.setButtonCell(new ListCell<>() {
            @Override protected void updateItem(Item item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) {
                    setText(box.getPromptText());
                } else {
                    setText(item.toString());
                }
            }
        });
    }

    /**
     * Null when nothing is selected, and the public getters pass that null through unchanged.
     */
    private static Integer code(ComboBox<Item> box) {
        Item item = box.getValue();
        return item == null ? null : item.code;
    }
}
