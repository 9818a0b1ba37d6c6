/*
 * Builds a JavaFX block where a category is picked through cascading combo boxes, then attribute
 * values are picked for the chosen leaf, and turns those choices into a JSON array. configure
 * fetches the category tree through Forms.runIo and rebuilds the first level. Picking a node
 * rebuilds the deeper levels, and picking a leaf starts loadAttrs, which fetches attributes and
 * builds one combo per attribute. Two counters, catLoadSeq and attrLoadSeq, let late responses
 * from superseded requests be dropped once they reach the JavaFX thread. When a selection cannot
 * be kept, the state is cleared and rejectRemembered is set.
 */
package com.fenbelix.client;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javafx.application.Platform;
import javafx.geometry.Pos;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

/**
 * 发品类目与属性选块；异步加载防乱序；失败时明确提示需手动重选。
 */
public final class CategoryAttrPicker {

    /**
     * One mapper serves both for building the output array and for reading remembered attribute
     * JSON.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final GoofishClient goofish;
    private final VBox root = new VBox(8);
    private final Label hint = new Label();
    private final HBox catRow = new HBox(8);
    private final VBox attrBox = new VBox(6);

    /**
     * Holds one combo per category depth, with index equal to depth; combos are removed from the
     * end when a shallower level changes.
     */
    private final List<ComboBox<CatNode>> catCombos = new ArrayList<>();
    /**
     * attrCombos and attrDefs are parallel: index i of each describes the same attribute, and
     * channelPvJson pairs them by index.
     */
    private final List<ComboBox<AttrValue>> attrCombos = new ArrayList<>();
    private final List<AttrDef> attrDefs = new ArrayList<>();
    /**
     * Tree from the latest accepted category load; applyPreferCat searches this, so it must match
     * the combos on screen.
     */
    private List<CatNode> tree = List.of();
    /**
     * Id of the chosen leaf category, or empty while no leaf is chosen; the code here never sets
     * it to null.
     */
    private String selectedCatId = "";
    /** 记忆类目与当前 biz 无法对齐或尚未选定叶子类目时置 true。 */
    private boolean rejectRemembered;

    /**
     * 2 and 99 apply until configure runs; configure maps a negative item type back to 2 and a
     * non-positive sp type back to 99.
     */
    private int itemBizType = 2;
    private int spBizType = 99;
    private Runnable onNeedManual;
    /**
     * Incremented by each configure; a category response is applied only if its captured value
     * still equals this.
     */
    private int catLoadSeq;
    /**
     * Set while code sets combo values itself, so the onAction handlers neither rebuild levels nor
     * start attribute loads.
     */
    private boolean suppressCatAction;

    /** 类目属性加载完成前置 false。 */
    private boolean attrsReady = true;
    /** 属性加载批次，与 catLoadSeq 区分、可主动作废。 */
    private int attrLoadSeq;

    /**
     * Hint, category row and attribute box are added once in this order; later code only replaces
     * their children.
     */
    public CategoryAttrPicker(GoofishClient goofish) {
        this.goofish = goofish;
        hint.setWrapText(true);
        hint.getStyleClass().add("muted");
        hint.setText("请先选行业对应的类目；属性会按类目自动出现。");
        root.getChildren().addAll(hint, catRow, attrBox);
    }

    public VBox node() {
        return root;
    }

    public String channelCatId() {
        return selectedCatId == null ? "" : selectedCatId;
    }

    public boolean rejectRemembered() {
        return rejectRemembered;
    }

    /**
     * 用闲管家 CategoryProperty 列表形状组装 channel_pv_json。
     * 每项含 property_id/property_name（有则写）+ 所选 value_id/value_name（有则写）。
     * 未选任何属性返回空串。
     */
    public String channelPvJson() {
        // Example: a def with id "p1" whose chosen value has only the name "Red" gives
        // [{"property_id":"p1","value_name":"Red"}]. Empty combos and values with both id and name
        // blank add no row.
        ArrayNode arr = MAPPER.createArrayNode();
        // Bounded by both lists, so a size mismatch cannot throw.
        for (int i = 0; i < attrDefs.size() && i < attrCombos.size(); i++) {
            AttrDef def = attrDefs.get(i);
            AttrValue v = attrCombos.get(i).getValue();
            if (v == null) continue;
            boolean hasId = v.valueId() != null && !v.valueId().isBlank();
            boolean hasName = v.valueName() != null && !v.valueName().isBlank();
            if (!hasId && !hasName) continue;
            ObjectNode row = arr.addObject();
            if (def.propertyId() != null && !def.propertyId().isBlank()) row.put("property_id", def.propertyId());
            if (def.propertyName() != null && !def.propertyName().isBlank()) row.put("property_name", def.propertyName());
            if (hasId) row.put("value_id", v.valueId());
            if (hasName) row.put("value_name", v.valueName());
        }
        return arr.isEmpty() ? "" : arr.toString();
    }

    public void setOnNeedManual(Runnable onNeedManual) {
        this.onNeedManual = onNeedManual;
    }

    /** 无法静默择类目/属性：不合成 ID，清空选择并要求手动选定。 */
    private void needManual(String reason) {
        hint.setText(reason);
        dropSelection();
        // The callback runs after the selection is already cleared, so it sees an empty category
        // id.
        if (onNeedManual != null) {
            onNeedManual.run();
        }
    }

    /**
     * Clears every category combo and the attribute area, and marks the remembered category
     * rejected; unlike needManual it keeps the hint text and does not call the callback.
     */
    private void dropSelection() {
        cancelAttrLoad();
        catRow.getChildren().clear();
        catCombos.clear();
        selectedCatId = "";
        rejectRemembered = true;
    }

    /** 作废进行中的属性请求与界面，避免旧品类属性残留覆盖。 */
    private void cancelAttrLoad() {
        // Bumping the counter makes any attribute response still in flight fail its seq check;
        // attrsReady returns to true because nothing is pending any more.
        attrLoadSeq++;
        attrsReady = true;
        attrBox.getChildren().clear();
        attrCombos.clear();
        attrDefs.clear();
    }

    /** 只提示等待手动选择。 */
    public void showManualOnly(String reason) {
        needManual(reason == null || reason.isBlank() ? "暂时不能加载类目。" : reason);
    }

    /** 拉取类目树；preferCatId 仅当路径仍能对齐时自动选中，否则需重选。 */
    public void configure(int itemBizType, int spBizType, String preferCatId, String preferPvJson) {
        this.itemBizType = itemBizType < 0 ? 2 : itemBizType;
        this.spBizType = spBizType <= 0 ? 99 : spBizType;
        String prefer = preferCatId == null ? "" : preferCatId.trim();
        // Clearing first means a failed or stale load leaves no old selection behind.
        dropSelection();
        int seq = ++catLoadSeq;
        hint.setText("正在加载类目…");
        Forms.runIo(() -> {
            // This work runs inside runIo; results go through Platform.runLater before any UI
            // state is touched.
            JsonNode data = goofish.getCategories(this.itemBizType, this.spBizType);
            List<CatNode> nodes = parseTree(data);
            Platform.runLater(() -> {
                if (seq != catLoadSeq) {
                    return;
                }
                tree = nodes;
                if (nodes.isEmpty()) {
                    needManual("未拉到类目。请到设置确认密钥后再试。");
                    return;
                }
                hint.setText("按级选择类目（与闲管家一致）。");
                rebuildCatLevel(0, nodes);
                if (!prefer.isBlank()) {
                    // Returns false only when the id is nowhere in the tree. A found but non-leaf
                    // id returns true with selectedCatId empty, so no attributes load below.
                    if (!applyPreferCat(prefer)) {
                        // 记忆类目与当前 biz 无法对齐，不沿用旧 ID。
                        selectedCatId = "";
                        rejectRemembered = true;
                        hint.setText("记忆类目与当前行业不匹配，请重新选择。");
                        // Replaces the first combo with a fresh, unselected one.
                        rebuildCatLevel(0, nodes);
                        return;
                    }
                }
                // Only a leaf match reaches this point with a non-empty id; the remembered
                // attribute JSON is passed on so matching values get preselected.
                if (!selectedCatId.isBlank()) {
                    rejectRemembered = false;
                    loadAttrs(selectedCatId, preferPvJson);
                }
            });
        }, msg -> Platform.runLater(() -> {
            if (seq == catLoadSeq) {
                needManual(msg + " 请稍后重试。");
            }
        }));
    }

    /**
     * Removes combos at depth level and deeper, then appends one combo for that depth if options
     * is non-empty. Example: with three combos and level 1, two are removed and a new second-level
     * combo is added. Each handler captures its own level, so choosing in it rebuilds level + 1.
     */
    private void rebuildCatLevel(int level, List<CatNode> options) {
        while (catCombos.size() > level) {
            ComboBox<CatNode> removed = catCombos.remove(catCombos.size() - 1);
            catRow.getChildren().remove(removed);
        }
        // Empty options means the choice one level up was a leaf, so no combo is added.
        if (options == null || options.isEmpty()) {
            return;
        }
        ComboBox<CatNode> box = new ComboBox<>();
        box.setPromptText(level == 0 ? "一级类目" : (level == 1 ? "二级类目" : "子类目"));
        box.getItems().setAll(options);
        box.setMaxWidth(220);
        box.setCellFactory(lv -> namedCatCell());
        box.setButtonCell(namedCatCell());
        box.setOnAction(e -> {
            if (suppressCatAction) {
                return;
            }
            CatNode n = box.getValue();
            if (n == null) {
                return;
            }
            rebuildCatLevel(level + 1, n.children());
            // Choosing a parent clears the leaf id and any attributes; choosing a leaf starts a
            // fresh attribute load with no remembered values.
            if (n.children() != null && !n.children().isEmpty()) {
                selectedCatId = "";
                rejectRemembered = true;
                cancelAttrLoad();
            } else {
                selectedCatId = n.id();
                rejectRemembered = false;
                loadAttrs(selectedCatId, null);
            }
        });
        catCombos.add(box);
        catRow.getChildren().add(box);
    }

    private static ListCell<CatNode> namedCatCell() {
        return new ListCell<>() {
            @Override
            protected void updateItem(CatNode item, boolean empty) {
                super.updateItem(item, empty);
                // Shows CatNode.toString, which is the name, or the id when the name is blank.
                setText(empty || item == null ? null : item.toString());
            }
        };
    }

    /**
     * Finds the root-to-node path to catId and sets each level's combo to its path node, building
     * the next level as it goes; suppressCatAction keeps these setValue calls from firing the
     * normal handlers.
     */
    private boolean applyPreferCat(String catId) {
        List<CatNode> path = findPath(tree, catId, new ArrayList<>());
        if (path.isEmpty()) {
            return false;
        }
        suppressCatAction = true;
        try {
            List<CatNode> level = tree;
            for (int i = 0; i < path.size(); i++) {
                // Level 0 normally exists already from configure; it is built here only when
                // missing.
                if (catCombos.size() <= i) {
                    rebuildCatLevel(i, level);
                }
                ComboBox<CatNode> box = catCombos.get(i);
                CatNode node = path.get(i);
                box.setValue(node);
                level = node.children() == null ? List.of() : node.children();
                // The last path node's children are not built inside the loop; the leaf check
                // below handles them.
                if (i < path.size() - 1) {
                    rebuildCatLevel(i + 1, level);
                }
            }
            CatNode last = path.get(path.size() - 1);
            boolean leaf = last.children() == null || last.children().isEmpty();
            if (leaf) {
                selectedCatId = catId;
            } else {
                selectedCatId = "";
                // A matched parent still shows its children, so the user can finish the choice.
                rebuildCatLevel(path.size(), last.children());
            }
            return true;
        } finally {
            // Reset in finally, so an exception cannot leave the handlers disabled.
            suppressCatAction = false;
        }
    }

    /**
     * Depth-first search: each visited node is pushed onto acc and popped when its subtree misses,
     * so acc always holds the current path, and a hit returns a copy. Example: for A→B→C and id C
     * it returns [A, B, C]. If ids repeat, the first match in pre-order wins. id must be non-null.
     */
    private static List<CatNode> findPath(List<CatNode> nodes, String id, List<CatNode> acc) {
        if (nodes == null) {
            return List.of();
        }
        for (CatNode n : nodes) {
            acc.add(n);
            if (id.equals(n.id())) {
                return new ArrayList<>(acc);
            }
            List<CatNode> found = findPath(n.children(), id, acc);
            if (!found.isEmpty()) {
                return found;
            }
            acc.remove(acc.size() - 1);
        }
        return List.of();
    }

    /**
     * False only while an attribute load for the current category is pending.
     */
    public boolean attrsReady() {
        return attrsReady;
    }

    /** 加载当前类目属性供选择；失败则明确要求重选。 */
    private void loadAttrs(String catId, String preferPvJson) {
        // A blank id is ignored and leaves the current attribute state untouched.
        if (catId == null || catId.isBlank()) {
            return;
        }
        // The new seq invalidates earlier attribute loads, and the area is emptied at once so
        // stale combos are not read while loading.
        int seq = ++attrLoadSeq;
        attrsReady = false;
        attrBox.getChildren().clear();
        attrCombos.clear();
        attrDefs.clear();
        hint.setText("正在加载类目属性…");
        Forms.runIo(() -> {
            JsonNode data = goofish.getAttributes(itemBizType, spBizType, catId);
            List<AttrDef> defs = parseAttrs(data);
            Platform.runLater(() -> {
                if (seq != attrLoadSeq) {
                    return;
                }
                attrDefs.clear();
                attrDefs.addAll(defs);
                attrCombos.clear();
                attrBox.getChildren().clear();
                if (defs.isEmpty()) {
                    attrsReady = true;
                    hint.setText("该类目无额外属性，可直接裂变。");
                    return;
                }
                hint.setText("请选择必填属性。");
                // Remembered JSON that is blank or unparsable yields null, so nothing is
                // preselected.
                JsonNode prefer = parsePreferPv(preferPvJson);
                for (AttrDef def : defs) {
                    Label lab = new Label(def.propertyName() == null ? "属性" : def.propertyName());
                    ComboBox<AttrValue> box = new ComboBox<>();
                    box.setPromptText("请选择");
                    box.getItems().setAll(def.values());
                    box.setMaxWidth(280);
                    if (prefer != null) {
                        AttrValue match = matchPrefer(def, prefer);
                        if (match != null) {
                            box.setValue(match);
                        }
                    }
                    attrCombos.add(box);
                    HBox row = new HBox(8, lab, box);
                    row.setAlignment(Pos.CENTER_LEFT);
                    attrBox.getChildren().add(row);
                }
                // Set only after every combo exists, so a ready state always comes with a complete
                // attribute list.
                attrsReady = true;
            });
        }, msg -> Platform.runLater(() -> {
            if (seq != attrLoadSeq) {
                return;
            }
            // On failure, attributes and the leaf id are cleared, and the deepest combo (the one
            // holding the leaf) is emptied with handlers suppressed so that emptying it does not
            // start another load.
            cancelAttrLoad();
            selectedCatId = "";
            rejectRemembered = true;
            if (!catCombos.isEmpty()) {
                suppressCatAction = true;
                try {
                    catCombos.get(catCombos.size() - 1).setValue(null);
                } finally {
                    suppressCatAction = false;
                }
            }
            String m = msg == null || msg.isBlank() ? "类目属性加载失败。" : msg;
            hint.setText(m + " 请重新选择该类目。");
        }));
    }

    /**
     * Returns the first value of def matched by any remembered row whose property id or name
     * equals def's; values then match by id or by name. Blank fields never match. Example: a row
     * {"property_name":"Color","value_name":"Red"} selects the value named Red even if its id
     * differs.
     */
    private static AttrValue matchPrefer(AttrDef def, JsonNode preferArr) {
        if (preferArr == null || !preferArr.isArray()) {
            return null;
        }
        for (JsonNode row : preferArr) {
            String pid = text(row, "property_id", "propertyId");
            String pname = text(row, "property_name", "propertyName");
            boolean same = (!pid.isBlank() && pid.equals(def.propertyId()))
                    || (!pname.isBlank() && pname.equals(def.propertyName()));
            if (!same) {
                continue;
            }
            String vid = text(row, "value_id", "valueId");
            String vname = text(row, "value_name", "valueName");
            for (AttrValue v : def.values()) {
                if ((!vid.isBlank() && vid.equals(v.valueId()))
                        || (!vname.isBlank() && vname.equals(v.valueName()))) {
                    return v;
                }
            }
        }
        return null;
    }

    private static JsonNode parsePreferPv(String raw) {
        if (raw == null || raw.isBlank()) {
            return null;
        }
        try {
            return MAPPER.readTree(raw);
        } catch (Exception e) {
            return null;
        }
    }

    static List<CatNode> parseTree(JsonNode data) {
        // Key order is list, categories, category_list, data; if none of these is an array, the
        // first non-empty array of objects is used, and failing that, data itself if it is an
        // array.
        JsonNode list = firstArray(data, "list", "categories", "category_list", "data");
        if (list == null && data != null && data.isArray()) {
            list = data;
        }
        return parseCatList(list);
    }

    /**
     * Nodes with no id under any accepted key are skipped along with their subtrees, and a blank
     * name falls back to the id. Missing children give an empty list, so leaves have empty rather
     * than null children.
     */
    private static List<CatNode> parseCatList(JsonNode list) {
        List<CatNode> out = new ArrayList<>();
        if (list == null || !list.isArray()) {
            return out;
        }
        for (JsonNode n : list) {
            String id = text(n, "channel_cat_id", "channelCatId", "cat_id", "id");
            String name = text(n, "channel_cat_name", "channelCatName", "cat_name", "name");
            if (id.isBlank()) {
                continue;
            }
            JsonNode kids = n.get("children");
            if (kids == null) {
                kids = n.get("child");
            }
            out.add(new CatNode(id, name.isBlank() ? id : name, parseCatList(kids)));
        }
        return out;
    }

    static List<AttrDef> parseAttrs(JsonNode data) {
        JsonNode list = firstArray(data, "list", "properties", "property_list", "pv_list");
        if (list == null && data != null && data.isArray()) {
            list = data;
        }
        List<AttrDef> out = new ArrayList<>();
        if (list == null || !list.isArray()) {
            return out;
        }
        // Unlike categories, attributes are kept even when both id and name are blank; only values
        // lacking both are dropped, and an attribute with no values array gets a combo with no
        // choices.
        for (JsonNode n : list) {
            String pid = text(n, "property_id", "propertyId");
            String pname = text(n, "property_name", "propertyName", "name");
            List<AttrValue> values = new ArrayList<>();
            JsonNode vals = n.get("values");
            if (vals == null) {
                vals = n.get("value_list");
            }
            if (vals == null) {
                vals = n.get("property_values");
            }
            if (vals != null && vals.isArray()) {
                for (JsonNode v : vals) {
                    String vid = text(v, "value_id", "valueId", "id");
                    String vname = text(v, "value_name", "valueName", "name");
                    if (vid.isBlank() && vname.isBlank()) {
                        continue;
                    }
                    values.add(new AttrValue(vid, vname));
                }
            }
            out.add(new AttrDef(pid, pname, values));
        }
        return out;
    }

    /** 在常见字段名或任意 object 数组字段中找第一个数组（兼容第三方 data.xxx / list）。 */
    private static JsonNode firstArray(JsonNode data, String... keys) {
        if (data == null || data.isNull()) {
            return null;
        }
        // For an array input, key lookups and fieldNames find nothing, so null is returned and the
        // caller's array fallback applies.
        for (String k : keys) {
            JsonNode n = data.get(k);
            if (n != null && n.isArray()) {
                return n;
            }
        }
        // The fallback scans fields in document order and skips empty arrays and arrays of
        // scalars.
        Iterator<String> it = data.fieldNames();
        while (it.hasNext()) {
            JsonNode n = data.get(it.next());
            if (n != null && n.isArray() && n.size() > 0 && n.get(0).isObject()) {
                return n;
            }
        }
        return null;
    }

    /**
     * Returns the trimmed text of the first key whose value is present, non-null and non-blank,
     * else "". Numbers come back in text form; objects read as blank and are skipped.
     */
    private static String text(JsonNode n, String... keys) {
        if (n == null) {
            return "";
        }
        for (String k : keys) {
            JsonNode v = n.get(k);
            if (v != null && !v.isNull() && !v.asText("").isBlank()) {
                return v.asText().trim();
            }
        }
        return "";
    }

    public record CatNode(String id, String name, List<CatNode> children) {
        @Override
        public String toString() {
            return name == null || name.isBlank() ? id : name;
        }
    }

    public record AttrDef(String propertyId, String propertyName, List<AttrValue> values) {
    }

    /**
     * Shown by name, or by id when the name is blank; parseAttrs never creates a value with both
     * blank.
     */
    public record AttrValue(String valueId, String valueName) {
        @Override
        public String toString() {
            return valueName == null || valueName.isBlank() ? valueId : valueName;
        }
    }
}
