/*
 * Checks a version endpoint for a newer client, downloads the installer with progress reports and
 * SHA-256 verification, starts it, and waits until its setup wizard window is visible. peek turns
 * the server's JSON into a Check holding the update kind, download URL and expected hash. download
 * consumes that Check and returns a local file, which launchInstaller starts as a process.
 * awaitInstallerWizard then reads lines from a hidden PowerShell probe and passes each through
 * acceptProbeLine and isInstallerWizard until a wizard matches. The probe is shared through a
 * volatile field so stop can kill it from another thread, alongside the single timer thread behind
 * startPeriodic.
 */
package com.fenbelix.client;

import com.fasterxml.jackson.databind.JsonNode;
import com.fenbelix.common.AppVersions;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.Base64;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javafx.application.Platform;

/**
 * 应用内更新。检查版本、下载安装包并启动安装程序。
 */
public final class UpdateService {
    /** 正在等待的窗口探针进程；stop() 时由其它线程销毁。 */
    private volatile Process wizardProbe;

    /**
     * Shared by all instances; redirects are followed, and the 20-second limit covers only
     * connecting, while download sets its own per-request timeout.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder()
        .version(HttpClient.Version.HTTP_1_1)
        .followRedirects(HttpClient.Redirect.NORMAL)
        .connectTimeout(Duration.ofSeconds(20))
        .build();

    private final ApiClient api;
    /**
     * One daemon thread runs the periodic checks, so checks never overlap and a pending check does
     * not keep the JVM alive.
     */
    private final ScheduledExecutorService timer =
        Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "xyzs-update");
            t.setDaemon(true);
            return t;
        });

    public UpdateService(ApiClient api) {
        this.api = api;
    }

    /** 当前客户端版本。清单里没有版本时回退到共享常量。 */
    public static String currentVersion() {
        // Reads Implementation-Version from the jar manifest of the app class's package; this is
        // null when no manifest supplies it, hence the fallback.
        String v = XianyuAssistantApp.class.getPackage().getImplementationVersion();
        return (v == null || v.isBlank()) ? AppVersions.current() : v;
    }

    /** 每 12 小时查一次，结果回到 UI 线程。 */
    public void startPeriodic(Consumer<Check> onCheck) {
        // The first check runs 12 hours after this call, not immediately; exceptions are caught
        // inside the task because scheduleAtFixedRate cancels all later runs once a run throws.
        timer.scheduleAtFixedRate(() -> {
            try {
                Check c = peek();
                Platform.runLater(() -> onCheck.accept(c));
            } catch (Exception ignored) {
                // 查询失败时静默跳过，下一轮再查。
            }
        }, 12, 12, TimeUnit.HOURS);
    }

    public void stop() {
        // shutdownNow interrupts a running check and cancels future ones; the executor cannot be
        // restarted, so calling startPeriodic after stop throws RejectedExecutionException.
        timer.shutdownNow();
        destroyWizardProbe();
    }

    public Check peek() {
        // Missing fields fall back to empty strings or false via path().asText/asBoolean defaults,
        // so a sparse response still yields a Check, with empty URL or hash.
        JsonNode data = api.getAnonymous("/api/v1/app/version");
        String latest = data.path("version").asText("");
        String min = data.path("minVersion").asText("");
        boolean forceFlag = data.path("forceUpdate").asBoolean(false);
        AppVersions.Kind kind = AppVersions.decide(currentVersion(), latest, min, forceFlag);
        return new Check(kind, latest, data.path("notes").asText(""),
            data.path("downloadUrl").asText(""), data.path("sha256").asText(""));
    }

    /** 下载安装包并校验 SHA-256；本地已有且校验通过的安装包直接复用。 */
    public Path download(Check check, ProgressListener onProgress) throws Exception {
        if (check.downloadUrl == null || check.downloadUrl.isBlank()) {
            throw new ApiClient.ApiError(400, "没有下载地址。");
        }
        if (!AppVersions.allowedDownloadUrl(check.downloadUrl)) {
            throw new ApiClient.ApiError(400, "下载须走 HTTPS。");
        }
        URI uri = URI.create(check.downloadUrl);
        // Installers are kept in an updates folder under APPDATA, or under the home directory when
        // that variable is not set.
        Path dir = Path.of(System.getenv().getOrDefault("APPDATA", System.getProperty("user.home")),
            "XianyuAssistant", "updates");
        Files.createDirectories(dir);
        // The name is the last segment of the URL path, without the query; a path of /dl/app-2.msi
        // gives app-2.msi, while a path of / has no file name and falls back to setup.exe.
        Path fileName = Path.of(uri.getPath()).getFileName();
        String name = fileName == null ? "" : fileName.toString();
        if (name.isBlank()) name = "setup.exe";
        Path dest = dir.resolve(name);

        // A non-empty file of the same name is hashed; if it matches the expected SHA-256 it is
        // returned without any network access, otherwise it is deleted and downloaded afresh. A
        // count of -1 means unknown.
        if (Files.isRegularFile(dest) && Files.size(dest) > 0) {
            report(onProgress, "发现本地安装包，正在校验…", -1, -1);
            String existing = sha256File(dest);
            if (AppVersions.sha256Match(check.sha256, existing)) {
                long size = Files.size(dest);
                report(onProgress, "本地安装包可用，跳过下载（" + formatBytes(size) + "）", size, size);
                return dest;
            }
            Files.deleteIfExists(dest);
        }

        report(onProgress, "正在连接下载服务器…", -1, -1);
        // Measures time until the response headers arrive, since the ofInputStream handler returns
        // then; body bytes are read later in the loop.
        long connectStarted = System.currentTimeMillis();
        HttpResponse<InputStream> resp = HTTP.send(
            HttpRequest.newBuilder(uri)
                .timeout(Duration.ofMinutes(20))
                .header("User-Agent", "YudianWorkbench/" + currentVersion())
                .header("Accept", "*/*")
                .GET()
                .build(),
            HttpResponse.BodyHandlers.ofInputStream());
        // Only status 400 and above fail here; the body is closed first so the connection is
        // released.
        if (resp.statusCode() >= 400) {
            try { resp.body().close(); } catch (Exception ignored) {}
            throw new ApiClient.ApiError(resp.statusCode(), "下载失败。");
        }
        // Without Content-Length total is -1, which selects the messages without a total and
        // disables the ETA.
        long total = resp.headers().firstValueAsLong("Content-Length").orElse(-1);
        long connectMs = System.currentTimeMillis() - connectStarted;
        if (total > 0) {
            report(onProgress, "已接通（" + (connectMs / 1000.0) + "s），开始下载 "
                + formatBytes(total) + "…", 0, total);
        } else {
            report(onProgress, "已接通（" + (connectMs / 1000.0) + "s），开始下载…", 0, -1);
        }

        // The digest is updated as bytes stream through DigestInputStream, so the file is not read
        // again after download.
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        long downloaded = 0;
        long lastReportAt = 0;
        long lastBytes = 0;
        long speedWindowStart = System.currentTimeMillis();
        try (InputStream raw = new BufferedInputStream(resp.body(), 256 * 1024);
             DigestInputStream in = new DigestInputStream(raw, digest);
             OutputStream out = new BufferedOutputStream(
                 Files.newOutputStream(dest,
                     StandardOpenOption.CREATE,
                     StandardOpenOption.TRUNCATE_EXISTING,
                     StandardOpenOption.WRITE), 256 * 1024)) {
            byte[] buf = new byte[256 * 1024];
            int n;
            while ((n = in.read(buf)) >= 0) {
                out.write(buf, 0, n);
                downloaded += n;
                long now = System.currentTimeMillis();
                // Throttles reports to one per 150 ms, except when a known total has just been
                // reached, so the final full count is always shown; lastReportAt starts at 0, so
                // the first chunk always reports.
                if (now - lastReportAt < 150 && !(total > 0 && downloaded >= total)) {
                    continue;
                }
                // Speed is bytes since the previous report over the time since it; 3 MiB in 1500
                // ms gives 2097152 B/s, shown as "2.0 MB/s". Math.max keeps the divisor at least 1
                // ms.
                long windowMs = Math.max(1, now - speedWindowStart);
                long delta = downloaded - lastBytes;
                double speed = (delta * 1000.0) / windowMs;
                String speedTxt = formatSpeed(speed);
                String etaTxt = "";
                if (total > 0 && speed > 1) {
                    long remain = total - downloaded;
                    // Remaining bytes over current speed, at least one second; 50 MiB left at 2
                    // MiB/s gives 25 seconds. The speed > 1 guard keeps near-zero speeds from
                    // producing huge estimates.
                    long etaSec = Math.max(1, Math.round(remain / speed));
                    etaTxt = "，约剩 " + formatEta(etaSec);
                }
                String msg = total > 0
                    ? "正在下载 " + formatBytes(downloaded) + " / " + formatBytes(total)
                    + "（" + speedTxt + etaTxt + "）"
                    : "正在下载 " + formatBytes(downloaded) + "（" + speedTxt + "）";
                report(onProgress, msg, downloaded, total);
                lastReportAt = now;
                lastBytes = downloaded;
                speedWindowStart = now;
            }
            out.flush();
        }
        // When the total is unknown, the downloaded count is passed as both values so a progress
        // bar can show completion.
        report(onProgress, "下载完成，正在校验…", total > 0 ? total : downloaded, total > 0 ? total : downloaded);
        String actual = toHex(digest.digest());
        // On mismatch the file is deleted, so no unverified installer is left to be launched or
        // reused.
        if (!AppVersions.sha256Match(check.sha256, actual)) {
            Files.deleteIfExists(dest);
            throw new ApiClient.ApiError(400, "安装包校验失败，请重试或到官网重新下载。");
        }
        report(onProgress, "校验通过（" + formatBytes(downloaded) + "）", downloaded, downloaded);
        return dest;
    }

    /** 启动安装程序并返回进程；调用方再等待首个向导窗口后再退出。 */
    public Process launchInstaller(Path file) throws IOException {
        String path = file.toAbsolutePath().toString();
        ProcessBuilder pb;
        // An .msi is passed to msiexec /i; any other file is run directly. Lowercasing with
        // Locale.ROOT keeps the suffix test independent of the default locale.
        if (path.toLowerCase(Locale.ROOT).endsWith(".msi")) {
            pb = new ProcessBuilder("msiexec", "/i", path);
        } else {
            pb = new ProcessBuilder(path);
        }
        // Runs in the installer's own folder; output is discarded, so nothing needs to drain the
        // child's pipes.
        pb.directory(file.getParent() == null ? null : file.getParent().toFile());
        pb.redirectOutput(ProcessBuilder.Redirect.DISCARD);
        pb.redirectError(ProcessBuilder.Redirect.DISCARD);
        return pb.start();
    }

    /**
     * 只有安装向导窗口可见后才返回；探针结束或安装程序退出时抛 IOException。
     *
     * @param onStillHidden 等待超过 hintAfter 仍未见向导时回调一次，
     *   让调用方提示用户别急着关本程序；确认向导出现后照常返回。
     */
    public void awaitInstallerWizard(Process installer, Duration hintAfter,
                                     Runnable onStillHidden)
            throws IOException, InterruptedException {
        if (installer == null) {
            throw new IOException(INSTALLER_UNCONFIRMED);
        }
        // Own pid goes to the probe and to the filter, so this program's windows, whose titles
        // contain the app name, never count as the wizard.
        long self = ProcessHandle.current().pid();
        long hintAt = System.nanoTime() + hintAfter.toNanos();
        boolean hinted = false;
        Process probe = startInstallerProbe(self);
        // Published before the read loop so stop() on another thread can kill the probe; its
        // stream then ends, readLine returns null and INSTALLER_UNCONFIRMED is thrown.
        wizardProbe = probe;
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(probe.getInputStream(), StandardCharsets.UTF_8))) {
            while (true) {
                // The probe's first line is the NEEDLE header, which acceptProbeLine rejects; an
                // END follows each scan, about every 400 ms, so liveness and the hint deadline are
                // rechecked at that pace.
                String line = reader.readLine();
                if (line == null) {
                    throw new IOException(INSTALLER_UNCONFIRMED);
                }
                // Tested before installer.isAlive, so a matching window is accepted even if the
                // launched process has already exited.
                if (acceptProbeLine(line, self)) {
                    return;
                }
                if (!installer.isAlive()) {
                    throw new IOException(INSTALLER_EXITED);
                }
                // The hint fires at most once, only at a scan boundary after hintAfter has passed;
                // the loop keeps waiting afterwards.
                if ("END".equals(line) && !hinted && System.nanoTime() >= hintAt) {
                    hinted = true;
                    if (onStillHidden != null) onStillHidden.run();
                }
            }
        } finally {
            // 调度器线程只做 destroy；读取流在本线程关闭。
            if (wizardProbe == probe) {
                // Cleared only if the field still holds this probe, so a probe published by a
                // later call is kept.
                wizardProbe = null;
            }
            // Runs after try-with-resources has closed the reader, so the stream is closed on this
            // thread before the process is killed.
            probe.destroyForcibly();
        }
    }

    /** 停止调度器时杀掉探针；只 destroy，不在其它线程 close / waitFor。 */
    private void destroyWizardProbe() {
        // Reads and clears the field so this thread destroys the probe once; the awaiting thread's
        // finally also destroys it, which has no effect on a process already ended.
        Process probe = wizardProbe;
        wizardProbe = null;
        if (probe != null) {
            probe.destroyForcibly();
        }
    }

    static final String PREPARING_INSTALLER = "正在准备安装程序，请稍候";
    static final String INSTALLER_STILL_HIDDEN =
        "安装向导还没出现。请看任务栏，或是否被安全软件拦住。"
        + "向导打开后本程序会自动退出。";
    /**
     * Thrown when there is no installer process or the probe's output ends before a wizard is
     * seen.
     */
    static final String INSTALLER_UNCONFIRMED =
        "安装向导还没确认打开。请看任务栏，或是否被安全软件拦住。"
        + "看到向导后请关掉本程序再继续安装。";
    /**
     * Thrown when the installer process has exited and the current line was not a wizard match.
     */
    static final String INSTALLER_EXITED =
        "安装程序已结束，没有看到安装向导。请再试一次。";
    /** 超过此时长未见向导则提示一次。 */
    static final Duration INSTALLER_HINT_AFTER = Duration.ofSeconds(45);

    /** 必须是向导窗；等主程序窗口也算，会造成误退出和误判失败。 */
    static boolean isInstallerWizard(String processName, String title, long windowPid, long selfPid) {
        // A window needs a positive pid other than ours and a title containing APP_NAME; msiexec
        // windows then match, and windows whose process is reported as "unknown" match only if the
        // title also contains Setup or 安装. Title "<APP_NAME> Setup" under msiexec matches; a bare
        // "<APP_NAME>" under unknown does not; any other process name is rejected.
        if (windowPid <= 0 || windowPid == selfPid || title == null || title.isBlank()) return false;
        if (!title.contains(Labels.APP_NAME)) return false;
        if (processName != null && "msiexec".equalsIgnoreCase(processName)) return true;
        if (processName != null && "unknown".equalsIgnoreCase(processName)) {
            return title.contains("Setup") || title.contains("安装");
        }
        return false;
    }

    static boolean acceptProbeLine(String line, long selfPid) {
        if (line == null || !line.startsWith("WIN\t")) return false;
        // Expected form is WIN, pid, kind, title separated by tabs; the limit of 4 keeps tabs
        // inside a title in the last part. "WIN\t4312\tmsiexec\tX Setup" yields pid 4312; END and
        // NEEDLE lines fail the prefix test.
        String[] parts = line.split("\t", 4);
        if (parts.length < 4) return false;
        long pid;
        try {
            pid = Long.parseLong(parts[1].trim());
        } catch (NumberFormatException ignored) {
            return false;
        }
        return isInstallerWizard(parts[2], parts[3], pid, selfPid);
    }

    /**
     * 用隐藏的 PowerShell 轮询可见窗口，每个候选窗口输出一行 WIN，每轮结束输出一行 END。
     */
    static Process startInstallerProbe(long selfPid) throws IOException {
        // The script lists visible, titled windows not owned by selfPid, keeps those from msiexec
        // or from processes whose image is unreadable and whose title contains the needle, and
        // prints WIN rows then END every 400 ms. -EncodedCommand takes Base64 of UTF-16LE text, so
        // the script needs no command-line quoting.
        String encoded = Base64.getEncoder().encodeToString(
            INSTALLER_PROBE_SCRIPT.getBytes(StandardCharsets.UTF_16LE));
        ProcessBuilder pb = new ProcessBuilder(
            "powershell.exe", "-NoProfile", "-NonInteractive",
            "-ExecutionPolicy", "Bypass",
            "-WindowStyle", "Hidden", "-EncodedCommand", encoded);
        // Read by the script as $env:XYZS_SELF_PID and $env:XYZS_NEEDLE; stdout stays piped for
        // awaitInstallerWizard and stderr is discarded.
        pb.environment().put("XYZS_SELF_PID", Long.toString(selfPid));
        pb.environment().put("XYZS_NEEDLE", Labels.APP_NAME);
        pb.redirectError(ProcessBuilder.Redirect.DISCARD);
        return pb.start();
    }

    /** 窗口探针脚本，经 -EncodedCommand 交给 PowerShell。 */
    private static final String INSTALLER_PROBE_SCRIPT = """
$ErrorActionPreference = 'Stop'
[Console]::OutputEncoding = New-Object System.Text.UTF8Encoding $false
Add-Type -TypeDefinition @'
using System;
using System.Text;
using System.Runtime.InteropServices;
public class XyzsWin {
  public delegate bool EnumProc(IntPtr hWnd, IntPtr lParam);
  [DllImport("user32.dll")] static extern bool EnumWindows(EnumProc cb, IntPtr l);
  [DllImport("user32.dll")] static extern bool IsWindowVisible(IntPtr h);
  [DllImport("user32.dll", CharSet=CharSet.Unicode)] static extern int GetWindowText(IntPtr h, StringBuilder s, int n);
  [DllImport("user32.dll")] static extern int GetWindowTextLength(IntPtr h);
  [DllImport("user32.dll")] static extern uint GetWindowThreadProcessId(IntPtr h, out uint pid);
  [DllImport("kernel32.dll", SetLastError=true)] static extern IntPtr OpenProcess(uint access, bool inherit, uint pid);
  [DllImport("kernel32.dll", CharSet=CharSet.Unicode, SetLastError=true)] static extern bool QueryFullProcessImageName(IntPtr h, int flags, StringBuilder name, ref int size);
  [DllImport("kernel32.dll")] static extern bool CloseHandle(IntPtr h);
  public static string Describe(uint self, string needle) {
    var sb = new StringBuilder();
    EnumWindows((h, l) => {
      if (!IsWindowVisible(h)) return true;
      uint pid;
      GetWindowThreadProcessId(h, out pid);
      if (pid == 0 || pid == self) return true;
      int len = GetWindowTextLength(h);
      if (len <= 0) return true;
      var tb = new StringBuilder(len + 1);
      GetWindowText(h, tb, tb.Capacity);
      string title = tb.ToString();
      if (title.Length == 0) return true;
      string kind = Kind(pid);
      bool msiexec = kind.Equals("msiexec", StringComparison.OrdinalIgnoreCase);
      bool unknown = kind.Equals("unknown", StringComparison.OrdinalIgnoreCase);
      if (!msiexec && !unknown) return true;
      if (unknown && (needle == null || title.IndexOf(needle, StringComparison.Ordinal) < 0)) return true;
      if (sb.Length > 0) sb.Append('\\n');
      sb.Append(pid).Append('\\t').Append(kind).Append('\\t').Append(title);
      return true;
    }, IntPtr.Zero);
    return sb.ToString();
  }
  static string Kind(uint pid) {
    IntPtr h = OpenProcess(0x1000, false, pid);
    if (h == IntPtr.Zero) return "unknown";
    try {
      int size = 1024;
      var nb = new StringBuilder(size);
      if (!QueryFullProcessImageName(h, 0, nb, ref size)) return "unknown";
      string path = nb.ToString();
      int slash = Math.Max(path.LastIndexOf('\\\\'), path.LastIndexOf('/'));
      string file = slash >= 0 ? path.Substring(slash + 1) : path;
      if (file.EndsWith(".exe", StringComparison.OrdinalIgnoreCase)) file = file.Substring(0, file.Length - 4);
      return file;
    } finally { CloseHandle(h); }
  }
}
'@
$self = [uint32]$env:XYZS_SELF_PID
$needle = $env:XYZS_NEEDLE
[Console]::Out.WriteLine('NEEDLE' + [char]9 + $needle)
[Console]::Out.Flush()
while ($true) {
  $rows = [XyzsWin]::Describe($self, $needle)
  if ($rows) {
    foreach ($row in ($rows -split [string][char]10)) {
      if ($row) { [Console]::Out.WriteLine('WIN' + [char]9 + $row) }
    }
  }
  [Console]::Out.WriteLine('END')
  [Console]::Out.Flush()
  Start-Sleep -Milliseconds 400
}
""";

    /** 展示给用户看的体积不依赖默认区域；固定用 MB（<1MB 用 KB）。 */
    public static String formatBytes(long bytes) {
        // Negative, unknown sizes show a dash; 15728640 bytes gives "15 MB", 1572864 gives "1.5
        // MB", 512000 gives "500 KB".
        if (bytes < 0) return "—";
        double mb = bytes / (1024.0 * 1024.0);
        if (mb >= 10) return String.format(Locale.ROOT, "%.0f MB", mb);
        if (mb >= 1) return String.format(Locale.ROOT, "%.1f MB", mb);
        return String.format(Locale.ROOT, "%.0f KB", bytes / 1024.0);
    }

    private static String formatSpeed(double bytesPerSec) {
        // Binary thresholds; 3072 B/s gives "3 KB/s" and anything from 1048576 B/s up is shown in
        // MB/s with one decimal.
        if (bytesPerSec < 1024) return String.format(Locale.ROOT, "%.0f B/s", bytesPerSec);
        if (bytesPerSec < 1024 * 1024) {
            return String.format(Locale.ROOT, "%.0f KB/s", bytesPerSec / 1024.0);
        }
        return String.format(Locale.ROOT, "%.1f MB/s", bytesPerSec / (1024.0 * 1024));
    }

    private static String formatEta(long seconds) {
        // 125 seconds gives "2 分 5 秒".
        if (seconds < 60) return seconds + " 秒";
        long m = seconds / 60;
        long s = seconds % 60;
        return m + " 分 " + s + " 秒";
    }

    /**
     * Reads the whole file in 256 KiB chunks; used only for reuse of a cached installer.
     */
    private static String sha256File(Path file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream in = new BufferedInputStream(Files.newInputStream(file), 256 * 1024)) {
            byte[] buf = new byte[256 * 1024];
            int n;
            while ((n = in.read(buf)) >= 0) digest.update(buf, 0, n);
        }
        return toHex(digest.digest());
    }

    private static String toHex(byte[] digest) {
        StringBuilder sb = new StringBuilder(digest.length * 2);
        // %02x formats a negative byte as its unsigned value, so 0xAB becomes "ab"; a SHA-256
        // digest gives 64 lowercase characters.
        for (byte b : digest) sb.append(String.format(Locale.ROOT, "%02x", b));
        return sb.toString();
    }

    private static void report(ProgressListener onProgress, String message, long downloaded, long total) {
        // A null listener is allowed and simply skipped.
        if (onProgress != null) onProgress.onProgress(message, downloaded, total);
    }

    public record Check(AppVersions.Kind kind, String version, String notes, String downloadUrl, String sha256) {
        /**
         * FORCE yields a mandatory message without notes; other kinds include non-blank notes
         * followed by a space before the question.
         */
        public String prompt() {
            String n = notes == null || notes.isBlank() ? "" : notes + " ";
            if (kind == AppVersions.Kind.FORCE) {
                return "当前版本过低，必须更新到 " + version + " 后才能继续使用。";
            }
            return "发现新版本 " + version + "。" + n + "是否现在更新？";
        }
    }

    @FunctionalInterface
    public interface ProgressListener {
        /**
         * Counts are -1 when unknown; download calls this on its own thread, so a listener
         * touching JavaFX must hop to the UI thread itself.
         */
        void onProgress(String message, long downloaded, long total);
    }
}
