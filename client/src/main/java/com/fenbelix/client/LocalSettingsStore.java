/*
 * Keeps client settings as key/value rows in a per-user SQLite file, encrypting each value with
 * AES-GCM under a key hashed from the user name, OS name and APPDATA. get and put each open a
 * fresh connection under dbLock and swallow every error, so a failed read yields an empty string
 * and a failed write is silent. The constructor runs init to create the table before any get or
 * put. Typed helpers build on get and put: a request interval stored as milliseconds, and a
 * remembered login kept as an expiry|user|password payload whose parsing is static and takes an
 * explicit clock.
 */
package com.fenbelix.client;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Base64;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class LocalSettingsStore {
    /**
     * Row keys in the local_settings table; callers pass these names to get and put.
     */
    public static final String APP_KEY = "app_key";
    public static final String APP_SECRET = "app_secret";
    public static final String SELLER_SHOP = "seller_shop";
    public static final String REQUEST_INTERVAL_MS = "request_interval_ms";
    public static final String FISSION_DRAFT = "fission_draft";
    public static final String FISSION_DEFAULTS = "fission_defaults";
    public static final String SHOP_PAGE_SIZE = "shop_page_size";
    public static final String SHOP_PRODUCT_SHELF = "shop_product_shelf";
    public static final String DETAIL_OP_LOGS = "detail_op_logs";
    public static final String NOTICE_HIDDEN_ID = "notice_hidden_id";
    public static final String NOTICE_SEEN_ID = "notice_seen_id";
    public static final String NOTICE_READ_ID = "notice_read_id";
    public static final String HELP_READ_IDS = "help_read_ids";
    public static final String REMEMBER_LOGIN = "remember_login";
    /**
     * Lifetime of a remembered login; 30 × 86,400,000 ms = 2,592,000,000 ms is added to the
     * current time.
     */
    public static final long REMEMBER_LOGIN_DAYS = 30;

    private final String jdbcUrl;
    private final SecretKeySpec key;
    /**
     * Serialises get, put and init within this instance so their connections never overlap.
     */
    private final Object dbLock = new Object();

    public LocalSettingsStore() {
        // Uses APPDATA when it is set, otherwise the user's home directory.
        Path dir = Path.of(System.getenv().getOrDefault("APPDATA", System.getProperty("user.home")), "XianyuAssistant");
        // A failure here is ignored; later connects then fail and get returns an empty string.
        try { Files.createDirectories(dir); } catch (Exception ignored) {}
        this.jdbcUrl = "jdbc:sqlite:" + dir.resolve("local.db").toAbsolutePath();
        // The key is derived once per instance, so values written under a different user, OS or
        // APPDATA fail to decrypt and read back as empty.
        this.key = new SecretKeySpec(deriveKey(), "AES");
        init();
    }

    public String get(String name) {
        synchronized (dbLock) {
            try (Connection c = connect();
                 PreparedStatement ps = c.prepareStatement("select value_encrypted from local_settings where key = ?")) {
                ps.setString(1, name);
                try (ResultSet rs = ps.executeQuery()) {
                    // A missing row and any SQL or decryption failure both return an empty string,
                    // so callers cannot tell an unset value from an unreadable one.
                    if (!rs.next()) return "";
                    return decrypt(rs.getString(1));
                }
            } catch (Exception ignored) {
                return "";
            }
        }
    }

    public void put(String name, String value) {
        synchronized (dbLock) {
            try (Connection c = connect();
                 PreparedStatement ps = c.prepareStatement("insert into local_settings(key, value_encrypted) values(?, ?) on conflict(key) do update set value_encrypted = excluded.value_encrypted")) {
                ps.setString(1, name);
                // Null is stored as an empty string; writing an empty value is how the remembered
                // login is cleared.
                ps.setString(2, encrypt(value == null ? "" : value));
                ps.executeUpdate();
            } catch (Exception ignored) {}
        }
    }

    public int intervalMs() {
        String raw = get(REQUEST_INTERVAL_MS);
        // Defaults to 200 ms when unset or unparsable; negative values clamp to 0.
        if (raw.isBlank()) return 200;
        try { return Math.max(0, Integer.parseInt(raw.trim())); } catch (NumberFormatException ignored) { return 200; }
    }

    public String intervalSecondsText() {
        int ms = intervalMs();
        // Whole seconds print without decimals, e.g. 2000 gives "2"; otherwise 1500 formats as
        // "1.500" and loses trailing zeros to give "1.5", and 250 gives "0.25".
        if (ms % 1000 == 0) return String.valueOf(ms / 1000);
        String t = String.format(Locale.ROOT, "%.3f", ms / 1000.0);
        return t.replaceAll("0+$", "").replaceAll("\\.$", "");
    }

    public void putIntervalSeconds(String raw) {
        double seconds = 0.2;
        try { if (raw != null && !raw.isBlank()) seconds = Double.parseDouble(raw.trim()); }
        catch (NumberFormatException ignored) {}
        // Defaults to 0.2 s; e.g. "0.35" stores 350, "-1" clamps to 0, and 0.0015 s rounds to 2
        // ms.
        int ms = (int) Math.round(Math.max(0.0, seconds) * 1000.0);
        put(REQUEST_INTERVAL_MS, String.valueOf(ms));
    }

    /** 直接用毫秒数设置 */
    public void putIntervalMs(String raw) {
        // Defaults to 200 ms when blank or unparsable, and negatives clamp to 0 before storing.
        int ms = 200;
        try { if (raw != null && !raw.isBlank()) ms = Integer.parseInt(raw.trim()); }
        catch (NumberFormatException ignored) {}
        put(REQUEST_INTERVAL_MS, String.valueOf(Math.max(0, ms)));
    }

    private void init() {
        synchronized (dbLock) {
            // Sets WAL journaling and a 3 s busy timeout on this connection, then creates the
            // table holding one encrypted value per key.
            try (Connection c = connect(); Statement st = c.createStatement(); PreparedStatement ps = c.prepareStatement("create table if not exists local_settings (key text primary key, value_encrypted text not null)")) {
                st.execute("pragma journal_mode=WAL");
                st.execute("pragma busy_timeout=3000");
                ps.execute();
            } catch (Exception ignored) {}
        }
    }

    /** 每次新开一个 SQLite 连接。 */
    private Connection connect() throws Exception {
        // Loads the SQLite JDBC driver class before each connection is opened.
        Class.forName("org.sqlite.JDBC");
        return DriverManager.getConnection(jdbcUrl);
    }

    private String encrypt(String plain) throws Exception {
        // The 12-byte GCM nonce is the first 12 bytes of a SHA-256 hash of System.nanoTime and the
        // database path.
        byte[] iv = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest((System.nanoTime() + ":" + jdbcUrl).getBytes(StandardCharsets.UTF_8)), 12);
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, iv));
        byte[] cipher = c.doFinal(plain.getBytes(StandardCharsets.UTF_8));
        // Stored layout is the 12-byte nonce followed by the ciphertext with its 16-byte tag,
        // Base64-encoded; decrypt splits it at the same offset.
        byte[] out = new byte[12 + cipher.length];
        System.arraycopy(iv, 0, out, 0, 12);
        System.arraycopy(cipher, 0, out, 12, cipher.length);
        return Base64.getEncoder().encodeToString(out);
    }

    private String decrypt(String stored) throws Exception {
        byte[] all = Base64.getDecoder().decode(stored);
        // Input shorter than the nonce plus one byte reads as empty; a real empty value is 12 + 16
        // = 28 bytes.
        if (all.length < 13) return "";
        byte[] iv = Arrays.copyOfRange(all, 0, 12);
        byte[] cipher = Arrays.copyOfRange(all, 12, all.length);
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, iv));
        // doFinal throws if the tag check fails, and get turns that into an empty string.
        return new String(c.doFinal(cipher), StandardCharsets.UTF_8);
    }

    /**
     * Plain username and password handed back by loadRememberedLogin.
     */
    public record RememberedLogin(String username, String password) {}

    /** 读取「记住密码」保存的登录信息；未保存或已过期（超过 30 天）返回 null */
    public RememberedLogin loadRememberedLogin() {
        String raw = get(REMEMBER_LOGIN);
        RememberedLogin parsed = parseRememberPayload(raw, System.currentTimeMillis());
        // 记录已存在但解析失败（过期/损坏）时清空
        if (parsed == null && raw != null && !raw.isBlank()) put(REMEMBER_LOGIN, "");
        return parsed;
    }

    /** 解析记住登录载荷：格式「到期毫秒|用户名base64|密码base64」；缺段 / 已过期 / Base64 非法均返回 null */
    static RememberedLogin parseRememberPayload(String raw, long nowMillis) {
        if (raw == null || raw.isBlank()) return null;
        // The limit of 3 keeps any later '|' in the password part, and standard Base64 never
        // contains '|'; e.g. "5000|YQ==|Yg==" at now 4000 gives ("a","b") but at now 6000 gives
        // null.
        String[] parts = raw.split("\\|", 3);
        if (parts.length < 3) return null;
        try {
            long until = Long.parseLong(parts[0]);
            // now equal to until still counts as valid.
            if (nowMillis > until) return null;
            String user = new String(Base64.getDecoder().decode(parts[1]), StandardCharsets.UTF_8);
            String pass = new String(Base64.getDecoder().decode(parts[2]), StandardCharsets.UTF_8);
            return new RememberedLogin(user, pass);
        } catch (Exception e) {
            return null;
        }
    }

    /** 保存登录信息，有效期 30 天；不记住时清空。 */
    public void saveRememberedLogin(String username, String password, boolean remember) {
        if (!remember) { put(REMEMBER_LOGIN, ""); return; }
        long until = System.currentTimeMillis() + REMEMBER_LOGIN_DAYS * 86_400_000L;
        put(REMEMBER_LOGIN, encodeRememberPayload(username, password, until));
    }

    /** 只换用户名、保留原到期时间和密码 */
    public void updateRememberedUsername(String newUsername) {
        if (newUsername == null || newUsername.isBlank()) return;
        String raw = get(REMEMBER_LOGIN);
        if (raw == null || raw.isBlank()) return;
        long now = System.currentTimeMillis();
        RememberedLogin r = parseRememberPayload(raw, now);
        if (r == null) return;  // 过期/损坏=不重写
        // Because parsing succeeded, now ≤ until, so the stored expiry is kept unless it equals
        // now exactly, in which case 30 days are added from now.
        long until = rememberUntilMillis(raw, now);
        put(REMEMBER_LOGIN, encodeRememberPayload(newUsername.trim(), r.password(), until));
    }

    /** 原到期时间仍有效则沿用，否则从现在起补 30 天 */
    static long rememberUntilMillis(String raw, long nowMillis) {
        try {
            String[] parts = raw.split("\\|", 3);
            long until = Long.parseLong(parts[0]);
            if (until > nowMillis) return until;
        } catch (Exception ignored) {}
        // Reached when the expiry cannot be parsed or has passed: the login gets a fresh 30 days
        // from now.
        return nowMillis + REMEMBER_LOGIN_DAYS * 86_400_000L;
    }

    static String encodeRememberPayload(String username, String password, long untilMillis) {
        String u = Base64.getEncoder().encodeToString((username == null ? "" : username).getBytes(StandardCharsets.UTF_8));
        String p = Base64.getEncoder().encodeToString((password == null ? "" : password).getBytes(StandardCharsets.UTF_8));
        // Username and password are Base64-encoded so a '|' inside them cannot break the
        // three-part split.
        return untilMillis + "|" + u + "|" + p;
    }

    private static byte[] deriveKey() {
        try {
            // Hashing with SHA-256 gives a 32-byte AES-256 key tied to user name, OS name and
            // APPDATA.
            String material = "xyzs-local-settings|" + System.getProperty("user.name", "") + "|" + System.getProperty("os.name", "") + "|" + System.getenv().getOrDefault("APPDATA", "");
            return MessageDigest.getInstance("SHA-256").digest(material.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            return new byte[32];
        }
    }
}
