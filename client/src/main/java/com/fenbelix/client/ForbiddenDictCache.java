/*
 * Keeps a forbidden-word list fetched from the backend, caches it on disk as AES-GCM encrypted
 * JSON, and checks text against it without regard to case. The constructor picks a folder under
 * APPDATA or the home directory, derives the file key from user, OS and environment values, and
 * loads the cached list plus the version and mode from local settings. syncIfNeeded compares the
 * remote version and count with the list in memory and downloads the bundle only when they differ,
 * then rewrites the file. check collects hits and highlight turns them into a JavaFX TextFlow with
 * the hits in red.
 */
package com.fenbelix.client;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;

import javafx.scene.paint.Color;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypted local forbidden-word dictionary cache.
 */
final class ForbiddenDictCache {

  static final String KEY_VERSION = "forbidden_dict_version";
  static final String KEY_MODE = "forbidden_dict_mode";

  private static final ObjectMapper MAPPER = new ObjectMapper();
  private static final SecureRandom RANDOM = new SecureRandom();

  private final LocalSettingsStore local;
  private final ApiClient api;
  private final Path dictFile;
  private final SecretKeySpec fileKey;

  /**
   * Always replaced with a fresh immutable list, never changed in place, so check can iterate
   * while a sync runs on another thread.
   */
  private volatile List<String> words = List.of();
  private volatile String mode = "warn";
  private volatile long version;

  record CheckResult(boolean ok, List<String> hits, String mode, String message) {
    boolean block() {
      return false;
    }
  }

  ForbiddenDictCache(LocalSettingsStore local, ApiClient api) {
    this.local = local;
    this.api = api;
    Path dir = Path.of(System.getenv().getOrDefault("APPDATA", System.getProperty("user.home")), "XianyuAssistant");
    try {
      Files.createDirectories(dir);
    } catch (Exception ignored) { }
    this.dictFile = dir.resolve("forbidden.dat");
    this.fileKey = new SecretKeySpec(deriveFileKey(), "AES");
    loadFromLocal();
  }

  String mode() {
    return "warn";
  }

  long version() {
    return version;
  }

  int size() {
    return words.size();
  }

  Path dictFile() {
    return dictFile;
  }

  /**
   * Fast path example: remote version 7, local 7 and 120 words with count 120 only refreshes the
   * mode; count 121 or an empty local list downloads the bundle. A count of -1 means the meta has
   * no count, and the size check is skipped.
   */
  synchronized void syncIfNeeded() {
    JsonNode meta = api.get("/api/v1/tools/forbidden/meta");
    long remote = meta.path("version").asLong(0);
    String remoteMode = meta.path("mode").asText("warn");
    int remoteCount = meta.path("count").asInt(-1);
    if (remote > 0 && remote == version && !words.isEmpty()
        && (remoteCount < 0 || remoteCount == words.size())) {
      mode = remoteMode;
      local.put(KEY_MODE, mode);
      return;
    }
    JsonNode bundle = api.get("/api/v1/tools/forbidden/bundle");
    List<String> next = new ArrayList<>();
    JsonNode arr = bundle.path("words");
    if (arr.isArray()) {
      arr.forEach(n -> {
        String w = n.asText("").trim();
        if (!w.isBlank()) next.add(w);
      });
    }
    words = List.copyOf(next);
    // The bundle's own version and mode win, and the meta values fill in when the bundle lacks
    // them.
    version = bundle.path("version").asLong(remote);
    mode = bundle.path("mode").asText(remoteMode);
    // Write failures are ignored inside persistEncrypted, so the new list stays in memory even
    // when the file is not updated.
    persistEncrypted();
  }

  /**
   * Plain substring matching on Locale.ROOT lowercase, with hits sorted longest first. A word
   * listed twice is reported twice.
   */
  CheckResult check(String text) {
    String hay = text == null ? "" : text;
    List<String> hits = new ArrayList<>();
    String lower = hay.toLowerCase(java.util.Locale.ROOT);
    for (String w : words) {
      if (w == null || w.isBlank()) continue;
      if (lower.contains(w.toLowerCase(java.util.Locale.ROOT))) hits.add(w);
    }
    hits.sort(Comparator.comparingInt(String::length).reversed());
    boolean ok = hits.isEmpty();
    String message = ok
        ? "未发现可能违规的词。"
        : "可能触发违规的词：" + String.join("、", hits) + "。可自行判断是否修改。";
    return new CheckResult(ok, hits, "warn", message);
  }

  /**
   * From position i, finds the earliest occurrence of any hit in the rest of the text; on a tie
   * the longer word wins, since only a strictly smaller index replaces it. Example: "abcd" with
   * hits "bc" and "abc" gives red "abc" then plain "d". The red text is cut from src, so it keeps
   * the source's casing.
   */
  TextFlow highlight(String text, List<String> hits) {
    TextFlow flow = new TextFlow();
    flow.setMaxWidth(Double.MAX_VALUE);
    String src = text == null ? "" : text;
    if (src.isEmpty()) {
      Text empty = new Text("（空文案）");
      empty.getStyleClass().add("muted");
      flow.getChildren().add(empty);
      return flow;
    }
    if (hits == null || hits.isEmpty()) {
      flow.getChildren().add(new Text(src));
      return flow;
    }
    List<String> ordered = new ArrayList<>(hits);
    ordered.sort(Comparator.comparingInt(String::length).reversed());
    int i = 0;
    while (i < src.length()) {
      int matchAt = -1;
      String matched = null;
      String restLower = src.substring(i).toLowerCase(java.util.Locale.ROOT);
      for (String w : ordered) {
        int idx = restLower.indexOf(w.toLowerCase(java.util.Locale.ROOT));
        if (idx < 0) continue;
        if (matchAt < 0 || idx < matchAt) {
          matchAt = idx;
          matched = src.substring(i + idx, i + idx + w.length());
        }
      }
      if (matchAt < 0 || matched == null) {
        flow.getChildren().add(new Text(src.substring(i)));
        break;
      }
      if (matchAt > 0) {
        flow.getChildren().add(new Text(src.substring(i, i + matchAt)));
      }
      Text hit = new Text(matched);
      hit.setFill(Color.web("#DC2626"));
      hit.getStyleClass().add("forbidden-hit");
      flow.getChildren().add(hit);
      i += matchAt + matched.length();
    }
    return flow;
  }

  /**
   * An unparsable version becomes 0, a stored "block" mode becomes warn, and any read, decrypt or
   * parse error leaves an empty list.
   */
  private void loadFromLocal() {
    try {
      version = Long.parseLong(local.get(KEY_VERSION).trim());
    } catch (Exception ignored) {
      version = 0L;
    }
    mode = local.get(KEY_MODE);
    if (mode.isBlank() || "block".equalsIgnoreCase(mode)) {
      mode = "warn";
    }
    // With no file the list is empty, and an empty list never takes the sync fast path, so the
    // next sync downloads.
    if (!Files.isRegularFile(dictFile)) {
      words = List.of();
      return;
    }
    try {
      String sealed = Files.readString(dictFile, StandardCharsets.UTF_8).trim();
      String json = decryptFile(sealed);
      JsonNode arr = MAPPER.readTree(json);
      List<String> next = new ArrayList<>();
      if (arr.isArray()) {
        arr.forEach(n -> {
          String w = n.asText("").trim();
          if (!w.isBlank()) next.add(w);
        });
      }
      words = List.copyOf(next);
    } catch (Exception ignored) {
      words = List.of();
    }
  }

  private void persistEncrypted() {
    try {
      ArrayNode arr = MAPPER.createArrayNode();
      for (String w : words) arr.add(w);
      String json = MAPPER.writeValueAsString(arr);
      Files.writeString(dictFile, encryptFile(json), StandardCharsets.UTF_8);
      local.put(KEY_VERSION, String.valueOf(version));
      local.put(KEY_MODE, mode());
    } catch (Exception ignored) { }
  }

  /**
   * Output is a fresh random 12-byte IV followed by the ciphertext with its 128-bit tag, all
   * Base64-encoded.
   */
  private String encryptFile(String plain) throws Exception {
    byte[] iv = new byte[12];
    RANDOM.nextBytes(iv);
    Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
    c.init(Cipher.ENCRYPT_MODE, fileKey, new GCMParameterSpec(128, iv));
    byte[] cipher = c.doFinal(plain.getBytes(StandardCharsets.UTF_8));
    byte[] out = new byte[12 + cipher.length];
    System.arraycopy(iv, 0, out, 0, 12);
    System.arraycopy(cipher, 0, out, 12, cipher.length);
    return Base64.getEncoder().encodeToString(out);
  }

  private String decryptFile(String stored) throws Exception {
    byte[] all = Base64.getDecoder().decode(stored);
    // Anything shorter than the IV plus one byte is treated as an empty list.
    if (all.length < 13) return "[]";
    byte[] iv = Arrays.copyOfRange(all, 0, 12);
    byte[] cipher = Arrays.copyOfRange(all, 12, all.length);
    Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
    c.init(Cipher.DECRYPT_MODE, fileKey, new GCMParameterSpec(128, iv));
    return new String(c.doFinal(cipher), StandardCharsets.UTF_8);
  }

  /**
   * The key depends on the user name, OS name and APPDATA, so a change in any of them makes
   * decryption fail, and loadFromLocal then falls back to an empty list.
   */
  private static byte[] deriveFileKey() {
    try {
      String material = "xyzs-forbidden-dict-v1|"
          + System.getProperty("user.name", "")
          + "|" + System.getProperty("os.name", "")
          + "|" + System.getenv().getOrDefault("APPDATA", "");
      return MessageDigest.getInstance("SHA-256")
          .digest(material.getBytes(StandardCharsets.UTF_8));
    } catch (Exception e) {
      return new byte[32];
    }
  }
}
