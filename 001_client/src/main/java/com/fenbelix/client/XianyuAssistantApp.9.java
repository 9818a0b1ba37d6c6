package com.fenbelix.client;

import com.fasterxml.jackson.databind.JsonNode;
import com.fenbelix.client.image.CdnImages;
import java.util.concurrent.atomic.AtomicInteger;
import javafx.application.Application;
import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

/**
 * 闲鱼小助手主程序
 */
public class XianyuAssistantApp extends Application {
    private final ApiClient api = new ApiClient();
    private final LocalSettingsStore local = new LocalSettingsStore();
    private final ForbiddenDictCache forbiddenDict = new ForbiddenDictCache(local, api);
    private AppShell shell;
    private final AtomicInteger helpNavGen = new AtomicInteger();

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
                        String wholeVal = data.path("contact").asText("").trim();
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
                        if (wechatVal.isBlank() && qqVal.isBlank() && !wholeVal.isBlank()) {
                            // 只填了一个笼统的联系方式字段时照样原样显示，不加工。
                            contactRows.getChildren().add(supportContactCopyRow("", wholeVal, err));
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
                        groupCopy.setOnAction(e -> _lambda$showSupportContact$218(groupNoText, err, e));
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
            e -> _lambda$showForbiddenCheckContent$226(runCheck, e)
        );
        sync.setOnAction(
            e -> _lambda$showForbiddenCheckContent$230(sync, check, paintDictMeta, err, e)
        );

        Label count = new Label("共 0 字");
        count.getStyleClass().add("note");
        paste.textProperty()
            .addListener(
                (observable, oldText, newText) -> _lambda$showForbiddenCheckContent$231(count, observable, oldText, newText)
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
                (observable, oldWidth, newWidth) -> _lambda$showHelp$236(titleCol, observable, oldWidth, newWidth)
            );
        table.setRowFactory(tv -> _lambda$showHelp$238(tv));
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
            String readIds = local.get("help_read_ids");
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
}
