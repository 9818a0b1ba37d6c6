package com.fenbelix.client;

import com.fasterxml.jackson.databind.JsonNode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.IntConsumer;
import java.util.function.IntSupplier;
import java.util.function.Supplier;
import javafx.application.Application;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

public class XianyuAssistantApp extends Application {

	private final LocalSettingsStore local = new LocalSettingsStore();
	private AppShell shell;
	private boolean whitelistBlocked;
	private volatile boolean proFeatures;
	/** 卖家商品页缓存：切走再回来直接复用，避免整页重建。 */
	private Node shopPageCache;
	private String shopPageCacheShop;
	/** 店铺商品后台同步。 */
	private final ShopProductShelf shopShelf = new ShopProductShelf();
	/** 同步代次；进度徽标按代次放行。 */
	private final AtomicInteger shopSyncGen = new AtomicInteger();
	/** 正在导入 / 已导入的店铺商品（防重复点）。 */
	private final Set<Long> shopCatalogImporting = ConcurrentHashMap.newKeySet();
	private final Set<Long> shopCatalogImported = ConcurrentHashMap.newKeySet();
	/** 当前店铺商品页重绘入口。 */
	private Runnable shopPageRepaint;
	/** 同步进度徽标。 */
	private Forms.WorkProgress shopSyncProgress;

	// --- data models ---
	record ProductRow(long id, String title, String price, String kind, String extra,
			String coverUrl, String stock, String updated, String source,
			SimpleBooleanProperty chosen) {
		String kindTagClass(){ return Labels.shopKindTagClass(kind); }
	}
	
	// ===================== 我的店铺 =====================

	void showOwnShop() {
		String currentShop = local.get("seller_shop");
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
		var titleCol = Ui.wrapCol("标题", ProductRow::title, 300);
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
		originCol.setCellFactory(c -> new TableCell<>() {
			@Override protected void updateItem(ProductRow r, boolean empty) {
				super.updateItem(r, empty);
				if (empty || r == null) { setText(null); return; }
				JsonNode o = childOrigins.get(r.id());
				setText(o == null ? "" : o.asText(""));
			}
		});
		table.getColumns().add(originCol);
		var idCol = Ui.wrapCol("管家商品ID", r -> String.valueOf(r.id()), 150, Pos.CENTER_RIGHT);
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
			Ui.RowAction.link("详情", r -> true,
				r -> showShopDetail(r.id())),
			Ui.RowAction.ghost("裂变", r -> true,
				r -> showFissionWorkbench("shop", String.valueOf(r.id()))),
			Ui.RowAction.ghost("导入", r -> canImportCatalog()
				&& !shopCatalogImported.contains(r.id()) && !shopCatalogImporting.contains(r.id()),
				r -> importShopProductFromList(r.id(), table)),
			Ui.RowAction.ghost("导入中…", r -> canImportCatalog() && shopCatalogImporting.contains(r.id()),
				r -> {}),
			Ui.RowAction.ghost("已导入", r -> canImportCatalog() && shopCatalogImported.contains(r.id())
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
			// The arguments are ignored, so nulls are passed when the row's item changes.
			row.itemProperty().addListener((o, old, nw) -> refresh.changed(null, null, null));
			row.selectedProperty().addListener(refresh);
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
			return shopShelf.filter(local.get("seller_shop"),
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
				paintShopStatusMeta(statusMeta, statusLine, shopStatusLine(local.get("seller_shop"), viewingUnknown, unknown),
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
			if (shopShelf.syncing()) shopShelf.requestStop();
			else shopShelf.sync(shell, err);
		});
		pageSizeBox.setOnAction(e -> {
			int size = pageSize.getAsInt();
			// The chosen size is saved and paging restarts from page 0.
			local.set("shop_page_size", String.valueOf(size));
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

}
