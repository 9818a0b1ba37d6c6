/*
 * Registers its routes on the shared BackendStub router and keeps its own state in concurrent
 * maps: failed sign-ins per user, mailed codes under purpose keys such as "reg:" plus the email,
 * and pay orders by id. After three failed sign-ins a one-shot captcha is required, and it is
 * removed on first check. /me and the support flags are recomputed on each call from the account's
 * plan and expiry instants under the account's monitor. A boost quote prorates the list price over
 * the remaining member days, rounded down to fen.
 */
package com.fenbelix.stubs.backend;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fenbelix.stubs.Http;
import com.fenbelix.stubs.Http.Fail;
import com.fenbelix.stubs.Http.Raw;
import com.fenbelix.stubs.Http.Req;
import com.fenbelix.stubs.backend.BackendStub.Account;

import javax.imageio.ImageIO;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import static com.fenbelix.stubs.backend.BackendStub.ok;

/**
 * Stand-in for the account side of the backend (/api/v1): captcha, sign-in, mailed codes (written
 * to logs/mail-dev.log), /me computed from the account state, notices, help, support, forbidden
 * words, plans and pay orders. Not the real service: orders stay unpaid and expire, card keys are
 * always refused, and nothing here grants membership.
 */
final class BackendAccount {

    private static final String P = "/api/v1";
    private static final String CAPTCHA_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";

    /** A mailed code and its expiry. */
    private record Code(String code, Instant until) {
    }

    /** An unpaid pay order. */
    private record Order(long id, Account owner, String sku, String amountYuan, Instant expireAt) {
    }

    private final BackendStub bs;
    private final Map<String, Integer> loginFails = new ConcurrentHashMap<>();
    private final Map<String, Code> codes = new ConcurrentHashMap<>();
    private final Map<Long, Order> orders = new ConcurrentHashMap<>();
    private final SecureRandom rnd = new SecureRandom();

    BackendAccount(BackendStub bs) {
        this.bs = bs;
    }

    void register() {
        bs.http.on("GET " + P + "/auth/captcha", r -> captcha())
                .on("POST " + P + "/auth/login", r -> login(r.json()))
                .on("POST " + P + "/auth/register-send-code", r -> registerSendCode(r.json()))
                .on("POST " + P + "/auth/register-check-code", r -> {
                    checkCode("reg:" + email(r.json(), "email"), text(r.json(), "code"), false);
                    return ok(null);
                })
                .on("POST " + P + "/auth/register", r -> register(r.json()))
                .on("POST " + P + "/auth/forgot", r -> forgot(r.json()))
                .on("POST " + P + "/auth/reset", r -> reset(r.json()))
                .on("GET " + P + "/app/version", r -> ok(bs.accountSeed.path("appVersion")))
                .on("GET " + P + "/me", r -> ok(me(bs.auth(r))))
                .on("PUT " + P + "/me/profile", this::profile)
                .on("POST " + P + "/me/delete", this::deleteMe)
                .on("POST " + P + "/auth/change-password", this::changePassword)
                .on("POST " + P + "/auth/change-username", this::changeUsername)
                .on("POST " + P + "/auth/change-email", this::changeEmail)
                .on("POST " + P + "/auth/resend-verify", this::resendVerify)
                .on("POST " + P + "/auth/verify-email", this::verifyEmail)
                .on("GET " + P + "/notices", this::notices)
                .on("GET " + P + "/help", this::helpList)
                .on("GET " + P + "/help/{id}", this::help)
                .on("GET " + P + "/tools/support", this::support)
                .on("GET /support/qr/{name}", this::supportQr)
                .on("GET " + P + "/tools/forbidden/meta", r -> forbidden(r, false))
                .on("GET " + P + "/tools/forbidden/bundle", r -> forbidden(r, true))
                .on("GET " + P + "/plans", r -> {
                    bs.auth(r);
                    return ok(plans());
                })
                .on("GET " + P + "/pay/quote", r -> ok(quote(bs.auth(r), r.q("sku"))))
                .on("POST " + P + "/pay/orders", this::createOrder)
                .on("GET " + P + "/pay/orders/{id}", this::order)
                .on("POST " + P + "/auth/redeem", r -> {
                    bs.auth(r);
                    throw new Fail(400, "卡密无效或已使用。");
                });
    }

    // ---- sign-in (anonymous) ----

    private Object captcha() throws IOException {
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < 4; i++) {
            code.append(CAPTCHA_CHARS.charAt(rnd.nextInt(CAPTCHA_CHARS.length())));
        }
        String id = UUID.randomUUID().toString();
        bs.captchas.put(id, code.toString());
        ObjectNode o = Http.obj();
        o.put("captchaId", id);
        o.put("imagePngBase64", Base64.getEncoder().encodeToString(png(captchaImage(code.toString()))));
        return ok(o);
    }

    private Object login(JsonNode b) {
        String user = text(b, "username");
        if (loginFails.getOrDefault(user, 0) >= 3) {
            if (text(b, "captchaId").isEmpty()) {
                throw new Fail(400, "captcha_required");
            }
            checkCaptcha(b);
        }
        Account a = bs.accounts.get(user);
        if (a == null || !b.path("password").asText("").equals(a.password)) {
            int n = loginFails.merge(user, 1, Integer::sum);
            throw new Fail(400, n >= 3 ? "captcha_required" : "账号或密码错误。");
        }
        loginFails.remove(user);
        return token(a);
    }

    private Object registerSendCode(JsonNode b) throws IOException {
        String e = email(b, "email");
        if (byEmail(e) != null) {
            throw new Fail(400, "该邮箱已注册，请直接登录或找回密码。");
        }
        sendCode("reg:" + e, e, "注册");
        return ok(null);
    }

    private Object register(JsonNode b) {
        String user = text(b, "username");
        String pass = b.path("password").asText("");
        String e = email(b, "email");
        if (user.isEmpty()) {
            throw new Fail(400, "请填写账号。");
        }
        newPassword(pass);
        synchronized (bs.accounts) {
            if (bs.accounts.containsKey(user)) {
                throw new Fail(400, "账号已存在，换一个吧。");
            }
            if (byEmail(e) != null) {
                throw new Fail(400, "该邮箱已注册，请直接登录或找回密码。");
            }
            checkCode("reg:" + e, text(b, "code"), true);
            Account a = bs.newAccount(user);
            synchronized (a) {
                String nick = text(b, "nickname");
                a.nickname = nick.isEmpty() ? user : nick;
                a.password = pass;
                a.email = e;
                a.emailVerified = true;
            }
            return token(a);
        }
    }

    private Object forgot(JsonNode b) throws IOException {
        checkCaptcha(b);
        String e = email(b, "email");
        if (byEmail(e) == null) {
            throw new Fail(400, "该邮箱未注册。");
        }
        sendCode("reset:" + e, e, "重置密码");
        return ok(null);
    }

    private Object reset(JsonNode b) {
        String e = email(b, "email");
        String pass = b.path("newPassword").asText("");
        newPassword(pass);
        Account a = byEmail(e);
        if (a == null) {
            throw new Fail(400, "该邮箱未注册。");
        }
        checkCode("reset:" + e, text(b, "code"), true);
        synchronized (a) {
            a.password = pass;
        }
        return ok(null);
    }

    // ---- account (token) ----

    /** The /me object, computed from the account state. */
    ObjectNode me(Account a) {
        Instant now = Instant.now();
        JsonNode plans = bs.accountSeed.path("plans");
        ObjectNode o = Http.obj();
        synchronized (a) {
            boolean active = active(a, now);
            boolean all = a.staff || a.superAdmin;
            boolean member = active || all;
            boolean catalog = all || active && after(a.catalogUntil, now);
            boolean boost = all || active && after(a.boostUntil, now);
            // No membership and no trial: a new account counts as past its (zero-day) trial.
            String status = active ? "active" : a.plan != null ? "expired" : "trial_purged";
            o.put("username", a.username);
            o.put("nickname", a.nickname == null ? "" : a.nickname);
            o.put("avatarId", a.avatarId);
            o.put("email", a.email == null ? "" : a.email);
            o.put("emailVerified", a.emailVerified);
            o.put("staff", a.staff);
            o.put("superAdmin", a.superAdmin);
            o.put("catalogCurator", a.catalogCurator);
            o.put("status", status);
            o.put("paying", active);
            o.put("plan", a.plan == null ? "" : a.plan);
            o.put("expireAt", iso(a.memberUntil));
            o.putNull("trialEndsAt");
            o.putNull("pending");
            o.put("catalogAddonExpireAt", iso(a.catalogUntil));
            o.put("boostAddonExpireAt", iso(a.boostUntil));
            o.put("memberContentVisible", member);
            o.put("catalogVisible", catalog);
            ObjectNode f = o.putObject("features");
            f.put("batch", boost);
            f.put("catalog", catalog);
            f.put("catalogExport", catalog);
            String usage = member
                    ? String.format(Locale.ROOT, "流量 %.2f GB / %d GB", a.trafficBytes / 1e9,
                    plans.path("basic").path("trafficGbMonth").asInt(10))
                    : a.plan == null ? "未开通会员" : "会员已到期";
            String lockReason = !a.emailVerified ? "email_unverified"
                    : member ? "" : a.plan == null ? "member_required" : "member_expired";
            ObjectNode q = o.putObject("quota");
            q.put("lockFission", !lockReason.isEmpty());
            q.put("lockReason", lockReason);
            q.put("status", status);
            q.put("slotLabel", !member ? usage : a.plan == null ? "运营权益" : plans.path(a.plan).path("name").asText(""));
            q.put("proFeatures", boost);
            ObjectNode c = o.putObject("copy");
            c.put("usageLine", usage);
            c.put("lock", switch (lockReason) {
                case "email_unverified" -> "邮箱未激活，激活后才能裂变。";
                case "member_required" -> "开通会员后才能裂变。";
                case "member_expired" -> "会员已到期，续费后才能裂变。";
                default -> "";
            });
        }
        return o;
    }

    private Object profile(Req r) {
        Account a = bs.auth(r);
        JsonNode b = r.json();
        String nick = text(b, "nickname");
        int avatar = b.path("avatarId").asInt(0);
        if (nick.isEmpty()) {
            throw new Fail(400, "昵称不能为空。");
        }
        if (avatar < 0 || avatar > 5) {
            throw new Fail(400, "头像无效。");
        }
        synchronized (a) {
            a.nickname = nick;
            a.avatarId = avatar;
        }
        return ok(me(a));
    }

    private Object deleteMe(Req r) {
        Account a = bs.auth(r);
        password(a, r.json().path("password").asText(""));
        bs.accounts.remove(a.username, a);
        bs.tokens.values().removeIf(x -> x == a);
        return ok(null);
    }

    private Object changePassword(Req r) {
        Account a = bs.auth(r);
        JsonNode b = r.json();
        password(a, b.path("currentPassword").asText(""));
        String pass = b.path("newPassword").asText("");
        newPassword(pass);
        synchronized (a) {
            a.password = pass;
        }
        return ok(null);
    }

    private Object changeUsername(Req r) {
        Account a = bs.auth(r);
        JsonNode b = r.json();
        password(a, b.path("currentPassword").asText(""));
        String name = text(b, "newUsername");
        if (name.isEmpty()) {
            throw new Fail(400, "请填写新账号。");
        }
        synchronized (bs.accounts) {
            if (bs.accounts.containsKey(name)) {
                throw new Fail(400, "账号已存在，换一个吧。");
            }
            bs.accounts.put(name, a);
            String old;
            synchronized (a) {
                old = a.username;
                a.username = name;
            }
            bs.accounts.remove(old, a);
        }
        ObjectNode o = Http.obj();
        o.put("username", name);
        return ok(o);
    }

    private Object changeEmail(Req r) throws IOException {
        Account a = bs.auth(r);
        JsonNode b = r.json();
        password(a, b.path("password").asText(""));
        String e = email(b, "newEmail");
        Account other = byEmail(e);
        if (other != null && other != a) {
            throw new Fail(400, "该邮箱已被其他账号使用。");
        }
        String key = "email:" + a.id + ":" + e;
        if (text(b, "code").isEmpty()) {
            sendCode(key, e, "绑定邮箱");
        } else {
            checkCode(key, text(b, "code"), true);
            synchronized (a) {
                a.email = e;
                a.emailVerified = true;
            }
        }
        return ok(null);
    }

    private Object resendVerify(Req r) throws IOException {
        Account a = bs.auth(r);
        String e;
        synchronized (a) {
            if (a.email == null || a.email.isBlank()) {
                throw new Fail(400, "请先绑定邮箱。");
            }
            if (a.emailVerified) {
                throw new Fail(400, "邮箱已激活，无需再验证。");
            }
            e = a.email;
        }
        sendCode("verify:" + a.id, e, "激活账号");
        return ok(null);
    }

    private Object verifyEmail(Req r) {
        Account a = bs.auth(r);
        checkCode("verify:" + a.id, text(r.json(), "code"), true);
        synchronized (a) {
            a.emailVerified = true;
        }
        return ok(null);
    }

    // ---- content ----

    private Object notices(Req r) {
        bs.auth(r);
        List<JsonNode> list = new ArrayList<>();
        bs.accountSeed.path("notices").forEach(list::add);
        list.sort(Comparator.comparing((JsonNode n) -> Instant.parse(n.path("createdAt").asText())).reversed());
        return ok(list);
    }

    private Object helpList(Req r) {
        bs.auth(r);
        ArrayNode out = Http.JSON.createArrayNode();
        for (JsonNode h : bs.accountSeed.path("help")) {
            out.addObject().put("id", h.path("id").asLong()).put("title", h.path("title").asText());
        }
        return ok(out);
    }

    private Object help(Req r) {
        bs.auth(r);
        for (JsonNode h : bs.accountSeed.path("help")) {
            if (h.path("id").asText().equals(r.var("id"))) {
                return ok(h);
            }
        }
        throw new Fail(404, "文章不存在。");
    }

    private Object support(Req r) {
        Account a = bs.auth(r);
        ObjectNode s = bs.accountSeed.path("support").deepCopy();
        for (String f : new String[]{"wechatQr", "qgroupQr"}) {
            String v = s.path(f).asText("");
            if (!v.isEmpty() && !v.startsWith("http")) {
                s.put(f, bs.baseUrl() + "/support/qr/" + v);
            }
        }
        Instant now = Instant.now();
        synchronized (a) {
            s.put("priority", active(a, now));
            s.put("exclusive", active(a, now) && after(a.catalogUntil, now));
        }
        return ok(s);
    }

    /** The support QR images the seed names, drawn as QR-looking PNGs. */
    private Object supportQr(Req r) throws IOException {
        String name = r.var("name");
        JsonNode s = bs.accountSeed.path("support");
        if (!name.equals(s.path("wechatQr").asText()) && !name.equals(s.path("qgroupQr").asText())) {
            throw new Fail(404, "文件不存在");
        }
        return new Raw(200, "image/png", png(qrImage(name.hashCode())));
    }

    private Object forbidden(Req r, boolean bundle) {
        bs.auth(r);
        JsonNode f = bs.accountSeed.path("forbidden");
        ObjectNode o = Http.obj();
        o.put("version", f.path("version").asLong());
        o.put("mode", "warn");
        if (bundle) {
            o.set("words", f.path("words"));
        } else {
            o.put("count", f.path("words").size());
        }
        return ok(o);
    }

    // ---- plans and payment ----

    private JsonNode plans() {
        return bs.accountSeed.path("plans");
    }

    /** List price of a SKU from the seed plans. */
    private BigDecimal listPrice(String sku) {
        JsonNode p = plans();
        if ("traffic_pack".equals(sku)) {
            return new BigDecimal(p.path("trafficPack").path("priceYuan").asText("0"));
        }
        for (JsonNode v : p) {
            if (sku.equals(v.path("skuYear").asText())) {
                return new BigDecimal(v.path("priceYearYuan").asText());
            }
            if (sku.equals(v.path("skuMonth").asText())) {
                return new BigDecimal(v.path("priceMonthYuan").asText());
            }
        }
        throw new Fail(400, "商品不存在。");
    }

    /** Boost add-on price prorated to the days left of the membership (after any boost already bought). */
    private ObjectNode quote(Account a, String sku) {
        if (!sku.startsWith("addon_boost_")) {
            throw new Fail(400, "该商品无需报价。");
        }
        BigDecimal price = listPrice(sku);
        int period = sku.endsWith("_year") ? 365 : 30;
        Instant now = Instant.now();
        long days;
        synchronized (a) {
            if (!active(a, now)) {
                throw new Fail(400, "提效包需在基础版会员有效期内购买，请先开通会员。");
            }
            Instant from = after(a.boostUntil, now) ? a.boostUntil : now;
            days = (Duration.between(from, a.memberUntil).getSeconds() + 86399) / 86400;
        }
        if (days <= 0) {
            throw new Fail(400, "提效包已覆盖到会员到期日，无需再买。");
        }
        int add = (int) Math.min(days, period);
        ObjectNode o = Http.obj();
        o.put("amountYuan", price.multiply(BigDecimal.valueOf(add))
                .divide(BigDecimal.valueOf(period), 2, RoundingMode.DOWN).toPlainString());
        o.put("addDays", add);
        return o;
    }

    private Object createOrder(Req r) throws IOException {
        Account a = bs.auth(r);
        JsonNode b = r.json();
        String sku = text(b, "sku");
        String channel = text(b, "channel");
        if (!"alipay".equals(channel) && !"wechat".equals(channel)) {
            throw new Fail(400, "不支持的支付方式。");
        }
        String amount = sku.startsWith("addon_boost_") ? quote(a, sku).path("amountYuan").asText()
                : listPrice(sku).setScale(2, RoundingMode.HALF_UP).toPlainString();
        Order o = new Order(bs.ids.incrementAndGet(), a, sku, amount,
                Instant.now().truncatedTo(ChronoUnit.SECONDS).plusSeconds(Long.getLong("stub.payOrderTtlSec", 600)));
        orders.put(o.id, o);
        ObjectNode out = orderNode(o);
        if ("wechat".equals(channel)) {
            out.put("qrImageBase64", Base64.getEncoder().encodeToString(png(qrImage(o.id))));
        } else {
            String status = bs.baseUrl() + P + "/pay/orders/" + o.id;
            out.put("payFormHtml", "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>支付宝支付</title></head>"
                    + "<body><p>本地替身服务的支付页：不会扣款，订单不会到账，过期后自动关闭。</p>"
                    + "<form method=\"get\" action=\"" + status + "\">"
                    + "<p>订单号 " + o.id + "，应付 ¥" + amount + "</p>"
                    + "<button type=\"submit\">查看订单状态</button></form></body></html>");
        }
        return ok(out);
    }

    private Object order(Req r) {
        Account a = bs.auth(r);
        Order o = null;
        try {
            o = orders.get(Long.parseLong(r.var("id")));
        } catch (NumberFormatException ignored) {
        }
        if (o == null || o.owner != a) {
            throw new Fail(404, "订单不存在。");
        }
        return ok(orderNode(o));
    }

    private static ObjectNode orderNode(Order o) {
        ObjectNode n = Http.obj();
        n.put("orderId", o.id);
        n.put("sku", o.sku);
        n.put("amountYuan", o.amountYuan);
        n.put("expireAt", iso(o.expireAt));
        n.put("fulfilled", false);
        n.put("status", Instant.now().isBefore(o.expireAt) ? "pending" : "expired");
        return n;
    }

    // ---- helpers ----

    private Object token(Account a) {
        String t = UUID.randomUUID().toString().replace("-", "");
        bs.tokens.put(t, a);
        ObjectNode o = Http.obj();
        o.put("token", t);
        return ok(o);
    }

    private void checkCaptcha(JsonNode b) {
        String want = bs.captchas.remove(text(b, "captchaId"));
        if (want == null || !want.equalsIgnoreCase(text(b, "captcha"))) {
            throw new Fail(400, "图形验证码错误，请重新输入。");
        }
    }

    /** Makes a 6-digit code for the key and "mails" it: a line in logs/mail-dev.log and on stdout. */
    private void sendCode(String key, String email, String what) throws IOException {
        String code = String.format("%06d", rnd.nextInt(1_000_000));
        codes.put(key, new Code(code, Instant.now().plus(10, ChronoUnit.MINUTES)));
        String line = iso(Instant.now()) + " 收件人 " + email + " 【闲高手】" + what + "验证码：" + code + "（10 分钟内有效）";
        Path log = Path.of("logs", "mail-dev.log");
        synchronized (BackendAccount.class) {
            Files.createDirectories(log.getParent());
            Files.writeString(log, line + System.lineSeparator(), StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        }
        System.out.println("[mail-dev] " + line);
    }

    private void checkCode(String key, String code, boolean consume) {
        Code c = codes.get(key);
        if (c == null || Instant.now().isAfter(c.until) || !c.code.equals(code)) {
            throw new Fail(400, "验证码错误或已过期。");
        }
        if (consume) {
            codes.remove(key, c);
        }
    }

    private Account byEmail(String email) {
        for (Account a : bs.accounts.values()) {
            if (email.equalsIgnoreCase(a.email)) {
                return a;
            }
        }
        return null;
    }

    private static void password(Account a, String given) {
        synchronized (a) {
            if (!given.equals(a.password)) {
                throw new Fail(400, "密码错误。");
            }
        }
    }

    private static void newPassword(String pass) {
        if (pass.length() < 6) {
            throw new Fail(400, "密码至少 6 位。");
        }
    }

    private static String email(JsonNode b, String field) {
        String e = text(b, field).toLowerCase();
        if (!e.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            throw new Fail(400, "邮箱格式不正确。");
        }
        return e;
    }

    private static String text(JsonNode b, String field) {
        return b.path(field).asText("").trim();
    }

    private static boolean active(Account a, Instant now) {
        return a.plan != null && after(a.memberUntil, now);
    }

    private static boolean after(Instant t, Instant now) {
        return t != null && t.isAfter(now);
    }

    private static String iso(Instant t) {
        return t == null ? null : t.truncatedTo(ChronoUnit.SECONDS).toString();
    }

    private static byte[] png(BufferedImage img) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    private BufferedImage captchaImage(String code) {
        BufferedImage img = new BufferedImage(110, 40, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(0xF2F4F7));
        g.fillRect(0, 0, 110, 40);
        g.setStroke(new BasicStroke(1.2f));
        for (int i = 0; i < 6; i++) {
            g.setColor(new Color(rnd.nextInt(0xFFFFFF)).brighter());
            g.drawLine(rnd.nextInt(110), rnd.nextInt(40), rnd.nextInt(110), rnd.nextInt(40));
        }
        g.setFont(new Font(Font.MONOSPACED, Font.BOLD, 26));
        for (int i = 0; i < code.length(); i++) {
            g.setColor(new Color(rnd.nextInt(120), rnd.nextInt(120), rnd.nextInt(120)));
            double turn = (rnd.nextDouble() - 0.5) * 0.5;
            int x = 10 + i * 24;
            g.rotate(turn, x + 8, 22);
            g.drawString(String.valueOf(code.charAt(i)), x, 30);
            g.rotate(-turn, x + 8, 22);
        }
        g.dispose();
        return img;
    }

    /** A QR-looking pattern (three finder squares and random modules) seeded by the value. */
    private static BufferedImage qrImage(long seed) {
        int n = 25;
        int s = 8;
        int size = (n + 8) * s;
        BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, size, size);
        Random rng = new Random(seed);
        g.setColor(Color.BLACK);
        for (int y = 0; y < n; y++) {
            for (int x = 0; x < n; x++) {
                boolean finder = (x < 8 || x >= n - 8) && y < 8 || x < 8 && y >= n - 8;
                if (!finder && rng.nextBoolean()) {
                    g.fillRect((x + 4) * s, (y + 4) * s, s, s);
                }
            }
        }
        for (int[] c : new int[][]{{0, 0}, {n - 7, 0}, {0, n - 7}}) {
            int x = (c[0] + 4) * s;
            int y = (c[1] + 4) * s;
            g.setColor(Color.BLACK);
            g.fillRect(x, y, 7 * s, 7 * s);
            g.setColor(Color.WHITE);
            g.fillRect(x + s, y + s, 5 * s, 5 * s);
            g.setColor(Color.BLACK);
            g.fillRect(x + 2 * s, y + 2 * s, 3 * s, 3 * s);
        }
        g.dispose();
        return img;
    }
}
