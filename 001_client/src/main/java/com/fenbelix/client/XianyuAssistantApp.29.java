package com.fenbelix.client;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fenbelix.common.FissionRetryRules;
import com.fenbelix.common.OccupancyHints;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import javafx.application.Application;
import javafx.application.Platform;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.DialogEvent;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.Tab;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleButton;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.MouseEvent;

/**
 * 客户端主程序:登录/注册、套餐开通、裂变助手等页面。
 */
public class XianyuAssistantApp extends Application {

	private final ApiClient api = new ApiClient();
	private final LocalSettingsStore local = new LocalSettingsStore();
	private AppShell shell;
	/**
	 * volatile so that role flags written on another thread are seen by the FX event handlers that
	 * read them.
	 */
	private volatile boolean clientStaff;
	private volatile boolean clientSuperAdmin;
	private String fissionTab = "assets";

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
	private void onResetPasswordClicked(Forms.PasswordRow pass, Forms.PasswordRow pass2, TextArea err, TextField email,
			TextField code, ActionEvent e) {
		// Compared before any request, so a mismatch never reaches the server.
		if (!pass.getText().equals(pass2.getText())) {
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
	private void onRegisterClicked(Forms.PasswordRow pass, Forms.PasswordRow pass2, Label passHint,
			boolean[] codeVerified, TextArea err, Button submit, TextField user, TextField nick, TextField email,
			TextField code, Runnable refreshSubmit, ActionEvent e) {
		if (!pass.getText().equals(pass2.getText())) {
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

	/**
	 * 套餐功能说明项。 kind = group(父项) | leaf(子项) | note(说明)。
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

	/** SKU 明细行:名称/价格/库存。 */
	record SkuLine(String name, String price, String stock) {
	}

	/** 日志明细行:显示时间 + 操作 + 结果 + 排序用原始时间;缺时间时取当前时间。 */
	record DetailLogRow(String when, String action, String result, String sortAt) {
		static DetailLogRow of(String isoAt, String action, String result) {
			// A missing time becomes the current time. The display text and the sort key come from
			// the same value, so the row sorts where it shows.
			String at = (isoAt == null || isoAt.isBlank()) ? Instant.now().toString() : isoAt;
			return new DetailLogRow(Labels.formatTime(at), action, result, at);
		}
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

	/** 释放探测结论。 */
	enum ReleaseProbeKind {
		SELLING, UNCLEAR, DELETABLE
	}

	/** 分类选项:列表中显示 name。 */
	record CategoryChoice(String id, String name) {
		@Override
		public String toString() {
			// The list control shows toString, so each choice displays by its name.
			return name;
		}
	}

	/** 帮助中心条目:read 决定状态文本与标签样式。 */
	record HelpRow(long id, String title, boolean read) {
		String status() {
			return read ? "已读" : "未读";
		}

		String tagClass() {
			return read ? "tag-off" : "tag-warn";
		}
	}

	/** 行情文章行:pinned 决定置顶标签。 */
	record IntelRow(long id, String title, String issueLabel, String publishedDay, boolean pinned) {
		String pinLabel() {
			return pinned ? "置顶" : "";
		}

		String pinClass() {
			return pinned ? "tag-selling" : "tag-off";
		}
	}

	/** 商品表行:chosen 由表格勾选列绑定。 */
	record ProductRow(long id, String title, String price, String kind, String extra, String coverUrl, String stock,
			String updated, String source, SimpleBooleanProperty chosen) {
		String kindTagClass() {
			return Labels.shopKindTagClass(kind);
		}
	}

	/** 多份复制行:份数为空时默认 1。 */
	static final class MultiCopyRow {
		private final String sourceRef;
		private final JsonNode mother;
		private final String title;
		private final String coverUrl;
		private final StringProperty nText;

		MultiCopyRow(String sourceRef, JsonNode mother, String title, String coverUrl, String n) {
			this.sourceRef = sourceRef;
			this.mother = mother;
			this.title = title == null ? "" : title;
			this.coverUrl = coverUrl == null ? "" : coverUrl;
			// Blank or null becomes "1"; other values are trimmed but not checked to be numbers.
			this.nText = new SimpleStringProperty(n == null || n.isBlank() ? "1" : n.trim());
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

	/** 裂变助手地址池行:remark 可编辑,chosen 供勾选。 */
	static final class AddrRow {
		final String id;
		final String label;
		final String province;
		final String city;
		final String district;
		final String detail;
		final String status;
		final SimpleStringProperty remark;
		final SimpleBooleanProperty chosen = new SimpleBooleanProperty(false);

		AddrRow(String id, String label, String province, String city, String district, String detail, String status,
				String remark) {
			this.id = id;
			this.label = label;
			this.province = province;
			this.city = city;
			this.district = district;
			this.detail = detail;
			this.status = status;
			// Null becomes "" so that the editable remark property always holds text.
			this.remark = new SimpleStringProperty(remark == null ? "" : remark);
		}

		String province() {
			return province;
		}

		String city() {
			return city;
		}

		String district() {
			return district;
		}

		String detail() {
			return detail;
		}

		String status() {
			return status;
		}

		String remarkText() {
			return remark.get() == null ? "" : remark.get();
		}

		SimpleBooleanProperty chosen() {
			return chosen;
		}
	}

	/**
	 * 裂变资产行:由 item 快照生成,active 表示状态为 created。
	 */
	record AssetRow(long itemId, String title, String shop, String address, String images, String hint,
			String tagClass, String xianId, String fissionAt, String releasedAt, String accessed, String coverUrl,
			boolean active, String lastAccessRaw, String reservedRaw, String sourceRaw, String sourceRef,
			SimpleBooleanProperty chosen) {
		static AssetRow from(JsonNode it, int coldDays) {
			String h = it.path("goofishHint").asText("");
			String status = it.path("status").asText("");
			// Only the exact status "created" counts as active, and canOperate depends on this
			// alone.
			boolean active = "created".equals(status);
			String hint = OccupancyHints.label(h, active, it.path("cold").asBoolean(), coldDays);
			String tag = OccupancyHints.tagClass(h, active, it.path("cold").asBoolean());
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
			String sh = it.path("shopUsername").asText("");
			String jobRaw = job.path("status").asText();
			return new JobRow(it.path("itemId").asLong(), job.path("source").asText(), it.path("sourceRef").asText(),
					it.path("goodsKind").asText(""), it.path("xianProductId").asText(""),
					Labels.formatTime(job.path("createdAt").asText("")),
					Labels.source(job.path("source").asText()), jobRaw, Labels.jobStatus(jobRaw),
					(entries == null || entries.isBlank()) ? Labels.jobEntries(job.path("items")) : entries,
					it.path("status").asText(), Labels.itemStatus(it.path("status").asText()),
					it.path("title").asText(), sh, sh.isBlank() ? "未记店铺" : sh,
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
