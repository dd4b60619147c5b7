/*
 * Checks a remote JSON manifest for a newer build, downloads the package it names, verifies its
 * hash and hands it to the system installer. checkAndPrompt runs checkUpdate on a worker thread
 * and posts the resulting ReleaseInfo to the main looper, where a dialog may call
 * startDownloadFlow. That starts a second worker running downloadAndVerify, whose progress and
 * result are again posted to the main thread, ending in installApk. The only state the threads
 * share is the AtomicBoolean cancel flag, which the progress dialog sets and the download loop
 * polls; the Activity and dialogs are touched only inside posted runnables.
 */
package local.fila.weixiaoguo.update;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import local.fila.weixiaoguo.network.BindingStore;
import local.fila.weixiaoguo.ui.WeiXiaoGuoUiTracker;

import org.json.JSONObject;

/**
 * 从更新服务器拉取 latest.json 清单，支持 HTTPS 下载 APK、SHA-256 校验、
 * 通过 FileProvider 唤起系统安装器。
 *
 * 设计边界：
 *   - 下载地址必须是 HTTPS；
 *   - APK 超过 120MiB 拒绝下载；
 *   - 安装包仅存放在应用私有 cacheDir；
 *   - 不在校验失败时安装；
 *   - 支持取消，失败时删除半成品文件；
 *   - 网络操作在工作线程执行，结果通过主线程 Handler 回到 UI。
 */
public final class AppUpdater {

    /** 公网发布入口。 */
    public static final String UPDATE_HOST = "https://updates.example";
    /** 清单 URL。 */
    public static final String MANIFEST_URL = UPDATE_HOST + "/update/latest.json";

    /** APK 体积上限（120MiB）。 */
    private static final long MAX_APK_BYTES = 120L * 1024 * 1024;
    /**
     * open() applies both timeouts to every connection, the manifest request and the package
     * download alike; the read timeout bounds each blocking read, not the whole transfer.
     */
    private static final int CONNECT_TIMEOUT_MS = 10_000;
    private static final int READ_TIMEOUT_MS = 20_000;

    private AppUpdater() {}

    /** 下载进度回调。 */
    public interface ProgressListener {
        /**
         * Called on the download thread after each chunk is written. totalBytes is the
         * Content-Length, or the manifest size when the server omits it, and may still be 0 when
         * both are missing.
         */
        void onProgress(long downloadedBytes, long totalBytes);
    }

    /**
     * Immutable result of one manifest parse, paired with the installed version it was compared
     * against, so the dialogs can show both sides without querying the package manager again.
     */
    public static final class ReleaseInfo {
        public final String versionName;
        public final long versionCode;
        public final String downloadUrl;
        public final String sha256;
        public final long size;
        public final String releaseNotes;
        public final String updatedAt;
        public final boolean force;
        /**
         * These two fields come from the installed package, not from the manifest; hasUpdate
         * compares against them.
         */
        public final long currentVersionCode;
        public final String currentVersionName;

        public ReleaseInfo(
            String versionName,
            long versionCode,
            String downloadUrl,
            String sha256,
            long size,
            String releaseNotes,
            String updatedAt,
            boolean force,
            long currentVersionCode,
            String currentVersionName
        ) {
            this.versionName = versionName;
            this.versionCode = versionCode;
            this.downloadUrl = downloadUrl;
            this.sha256 = sha256;
            this.size = size;
            this.releaseNotes = releaseNotes;
            this.updatedAt = updatedAt;
            this.force = force;
            this.currentVersionCode = currentVersionCode;
            this.currentVersionName = currentVersionName;
        }

        public boolean hasUpdate() {
            return versionCode > currentVersionCode && !downloadUrl.isEmpty();
        }
    }

    /**
     * 联网拉取 latest.json 并解析。
     * 调用方需处于工作线程。
     */
    public static ReleaseInfo checkUpdate(Context context) throws Exception {
        PackageInfo pkg = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        long currentVersionCode;
        // API 28 added getLongVersionCode, which includes the major bits; older releases only
        // expose the int versionCode field.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            currentVersionCode = pkg.getLongVersionCode();
        } else {
            currentVersionCode = pkg.versionCode;
        }
        String currentVersionName = pkg.versionName == null ? "0.0.0" : pkg.versionName;

        // The timestamp parameter makes each request URL unique, so an intermediate cache does not
        // return an earlier manifest.
        HttpURLConnection conn = open(MANIFEST_URL + "?t=" + System.currentTimeMillis());
        try {
            int code = conn.getResponseCode();
            if (code != 200) {
                throw new IOException("更新服务器返回 HTTP " + code);
            }
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            try (InputStream in = conn.getInputStream()) {
                byte[] tmp = new byte[8192];
                int read;
                while ((read = in.read(tmp)) != -1) {
                    buf.write(tmp, 0, read);
                    // The size is checked after each chunk, so reading stops once more than 256
                    // KiB has arrived; the buffer can hold up to one chunk past the limit before
                    // the check throws.
                    if (buf.size() > 256 * 1024) {
                        throw new IOException("更新清单过大");
                    }
                }
            }
            JSONObject json = new JSONObject(new String(buf.toByteArray(), StandardCharsets.UTF_8));
            String latestVersionName = json.optString("versionName", "").trim();
            // Missing fields fall back to defaults instead of failing the parse; a missing
            // versionCode yields 0, which hasUpdate treats as no update.
            long latestVersionCode = json.optLong("versionCode", 0L);
            String downloadUrl = json.optString("downloadUrl", "").trim();
            // A missing downloadUrl parses as empty and fails this test too, so the whole check
            // throws instead of returning a ReleaseInfo.
            if (!downloadUrl.startsWith("https://")) {
                throw new IOException("下载地址必须是 HTTPS");
            }
            // Lower-cased with Locale.ROOT so that the byte comparison against the lower-cased
            // computed digest also accepts an upper-case manifest hash.
            String sha256 = json.optString("sha256", "").trim().toLowerCase(Locale.ROOT);
            long size = json.optLong("size", 0L);
            String releaseNotes = json.optString("releaseNotes", "").trim();
            String updatedAt = json.optString("updatedAt", "").trim();
            boolean force = json.optBoolean("force", false);
            return new ReleaseInfo(
                latestVersionName,
                latestVersionCode,
                downloadUrl,
                sha256,
                size,
                releaseNotes,
                updatedAt,
                force,
                currentVersionCode,
                currentVersionName
            );
        } finally {
            conn.disconnect();
        }
    }

    /**
     * 下载 APK 并校验 SHA-256。失败时删除半成品文件。
     * cancelled 可在外部调用来中止下载（false 表示继续）。
     */
    public static File downloadAndVerify(Context context, ReleaseInfo info, ProgressListener listener, AtomicBoolean cancelled) throws Exception {
        // Everything stays in an updates folder under the app's cache directory; installApk's
        // FileProvider lookup requires the file to lie inside a path the provider exposes.
        File dir = new File(context.getCacheDir(), "updates");
        if (!dir.exists() && !dir.mkdirs()) {
            throw new IOException("无法创建更新缓存目录");
        }
        // 清理过往缓存的 APK
        File[] stale = dir.listFiles();
        // listFiles returns null on an I/O error, and cleanup is then skipped rather than failing
        // the download. Delete results are ignored, so a leftover file does not block the update.
        if (stale != null) {
            for (File entry : stale) {
                if (entry.isFile() && entry.getName().endsWith(".apk")) {
                    entry.delete();
                }
            }
        }
        // Any character outside letters, digits, dot, underscore and hyphen becomes an underscore,
        // so a version of 1.2 beta/3 yields weixiaoguo-1.2_beta_3.apk and no separator can leave
        // the folder.
        String fileName = "weixiaoguo-" + info.versionName.replaceAll("[^0-9A-Za-z._-]", "_") + ".apk";
        File output = new File(dir, fileName);
        // Bytes go to the .part file first and are renamed to the final name only after the hash
        // matches, so the .apk name never refers to an unverified file.
        File tmp = new File(dir, fileName + ".part");
        if (tmp.exists()) {
            tmp.delete();
        }

        HttpURLConnection conn = open(info.downloadUrl);
        try {
            int code = conn.getResponseCode();
            if (code != 200) {
                throw new IOException("下载安装包失败 (HTTP " + code + ")");
            }
            // Content-Length is -1 when unknown; the manifest size is then used for progress and
            // for the early limit check.
            long total = conn.getContentLengthLong();
            if (total <= 0) {
                total = info.size;
            }
            // This early check rejects a declared oversize body before any byte is written. The
            // loop below enforces the same limit on the bytes actually received, since the
            // declared length can be absent or too small.
            if (total > MAX_APK_BYTES) {
                throw new IOException("安装包体积超过限制");
            }

            MessageDigest md = MessageDigest.getInstance("SHA-256");
            long downloaded = 0L;
            try (InputStream in = conn.getInputStream();
                 FileOutputStream out = new FileOutputStream(tmp)) {
                byte[] buffer = new byte[32 * 1024];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    // The flag is checked once per chunk after a read returns; a read blocked on
                    // the network waits until data arrives or the read timeout fires.
                    if (cancelled != null && cancelled.get()) {
                        throw new IOException("已取消下载");
                    }
                    downloaded += read;
                    // With the 120 MiB limit, a stream reaching 125829121 bytes fails here even if
                    // its header declared less.
                    if (downloaded > MAX_APK_BYTES) {
                        throw new IOException("安装包体积超过限制");
                    }
                    out.write(buffer, 0, read);
                    md.update(buffer, 0, read);
                    if (listener != null) {
                        listener.onProgress(downloaded, total);
                    }
                }
                out.flush();
            }

            String computed = BindingStore.hex(md.digest()).toLowerCase(Locale.ROOT);
            // An empty manifest hash counts as a mismatch, so no package is accepted without a
            // hash. MessageDigest.isEqual compares the whole arrays and returns false on a length
            // difference.
            if (info.sha256.isEmpty() || !MessageDigest.isEqual(
                    info.sha256.getBytes(StandardCharsets.US_ASCII),
                    computed.getBytes(StandardCharsets.US_ASCII))) {
                tmp.delete();
                throw new IOException("安装包 SHA-256 校验失败，已自动删除损坏文件");
            }
            // renameTo does not replace an existing target on every file system, so any file with
            // the final name is removed first.
            if (output.exists()) {
                output.delete();
            }
            if (!tmp.renameTo(output)) {
                throw new IOException("保存更新包失败");
            }
            return output;
        } catch (Exception e) {
            if (tmp.exists()) {
                tmp.delete();
            }
            throw e;
        } finally {
            conn.disconnect();
        }
    }

    /**
     * 通过 FileProvider 唤起系统安装器。
     * 未获得"安装未知应用"权限时，引导用户到系统设置中手动开启。
     */
    public static void installApk(Activity activity, File apk) {
        PackageManager pm = activity.getPackageManager();
        // Without the per-app grant to install unknown apps, this opens the settings page for this
        // package and returns without launching the installer; nothing retries after the grant, so
        // the user must start the install again.
        if (!pm.canRequestPackageInstalls()) {
            WeiXiaoGuoUiTracker.onSystemDialogPending(25_000L);
            Toast.makeText(activity, "请先允许「微小果」安装未知应用，授权后再点一次安装", Toast.LENGTH_LONG).show();
            try {
                activity.startActivity(new Intent(
                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:" + activity.getPackageName())
                ));
            } catch (Throwable ignored) {
                // 无法打开设置页时忽略
            }
            return;
        }
        // 即将切到系统安装器
        WeiXiaoGuoUiTracker.onSystemDialogPending(30_000L);
        // The authority is the package name plus .fileprovider and must match the provider
        // declared for this app; getUriForFile throws if the authority or the file location does
        // not match.
        Uri uri = FileProvider.getUriForFile(
            activity,
            activity.getPackageName() + ".fileprovider",
            apk
        );
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        // The read grant lets the installer open the content URI of a file kept in private cache;
        // NEW_TASK starts the installer in its own task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(intent);
    }

    /**
     * 在后台检查更新；silent 为 true 时不提示检查中、已是最新或检查失败。
     */
    public static void checkAndPrompt(Activity activity, boolean silent) {
        // Handler on the main looper, so that results from the worker thread can touch dialogs and
        // toasts.
        Handler ui = new Handler(Looper.getMainLooper());
        if (!silent) {
            Toast.makeText(activity, "正在从 updates.example 检查最新版本...", Toast.LENGTH_SHORT).show();
        }
        new Thread(() -> {
            try {
                ReleaseInfo info = checkUpdate(activity);
                ui.post(() -> {
                    // The Activity may have finished while the request ran; the result is then
                    // dropped, since a dialog cannot be shown on a finishing Activity.
                    if (activity.isFinishing() || activity.isDestroyed()) return;
                    if (!info.hasUpdate()) {
                        if (!silent) {
                            // Even when the app is current, this dialog offers a reinstall that
                            // runs the full download and verify flow for the manifest's package.
                            new AlertDialog.Builder(activity)
                                .setTitle("当前已是最新版本")
                                .setMessage(
                                    "当前版本：v" + info.currentVersionName + " (" + info.currentVersionCode + ")\n" +
                                        "云端最新：v" + info.versionName + " (" + info.versionCode + ")\n" +
                                        "更新源：" + UPDATE_HOST
                                )
                                .setPositiveButton("确定", null)
                                .setNeutralButton("重新下载安装", (dialog, which) -> startDownloadFlow(activity, info))
                                .show();
                        }
                        return;
                    }
                    // The size comes from the manifest: 15728640 bytes shows as 15.00 MB, and 0 or
                    // a missing value shows the unknown-size text.
                    String sizeStr = info.size > 0
                        ? String.format(Locale.ROOT, "%.2f MB", info.size / (1024d * 1024d))
                        : "未知大小";
                    StringBuilder msg = new StringBuilder();
                    msg.append("发现新版本：v").append(info.versionName)
                        .append(" (").append(info.versionCode).append(")\n")
                        .append("当前版本：v").append(info.currentVersionName)
                        .append(" (").append(info.currentVersionCode).append(")\n")
                        .append("安装包大小：").append(sizeStr).append("\n");
                    if (!info.updatedAt.isEmpty()) {
                        msg.append("发布时间：").append(info.updatedAt).append("\n");
                    }
                    if (!info.releaseNotes.isEmpty()) {
                        msg.append("\n更新说明：\n").append(info.releaseNotes);
                    }
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                        .setTitle("微小果在线更新")
                        .setMessage(msg.toString())
                        .setPositiveButton("立即下载更新", (dialog, which) -> startDownloadFlow(activity, info));
                    // A forced release gets no later button and a non-cancelable dialog, so back
                    // or an outside tap cannot close it; the only button starts the download.
                    if (!info.force) {
                        builder.setNegativeButton("稍后", null);
                    } else {
                        builder.setCancelable(false);
                    }
                    builder.show();
                });
            } catch (Throwable e) {
                // Silent checks drop every failure, including a non-HTTPS download URL or an
                // oversized manifest.
                if (!silent) {
                    ui.post(() -> {
                        if (!activity.isFinishing() && !activity.isDestroyed()) {
                            Toast.makeText(activity, "检查更新失败：" + e.getMessage(), Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }, "wxg-update-check").start();
    }

    private static void startDownloadFlow(Activity activity, ReleaseInfo info) {
        Handler ui = new Handler(Looper.getMainLooper());
        AtomicBoolean cancelled = new AtomicBoolean(false);
        ProgressDialog progress = new ProgressDialog(activity);
        progress.setTitle("正在下载微小果 v" + info.versionName);
        progress.setMessage("正在连接 updates.example ...");
        progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progress.setMax(100);
        progress.setCancelable(true);
        // Back or an outside tap cancels the dialog and sets the flag. The download thread then
        // throws at its next chunk, and the error toast is skipped because the flag is set. A cancel
        // that comes after the last chunk stops the installer from opening.
        progress.setOnCancelListener(dialog -> cancelled.set(true));
        progress.show();
        new Thread(() -> {
            try {
                File apk = downloadAndVerify(activity, info, (downloaded, total) ->
                    ui.post(() -> {
                        if (progress.isShowing()) {
                            // Capped at 100 because the body can exceed the declared total; 30 MiB
                            // of a 40 MiB total gives 75, and with no known total the bar stays at
                            // 0.
                            int percent = total > 0 ? (int) Math.min(100, (downloaded * 100) / total) : 0;
                            progress.setProgress(percent);
                            // The second figure uses max(downloaded, total), so it is never below
                            // the first when the total is unknown or too small.
                            progress.setMessage(String.format(
                                Locale.ROOT,
                                "已下载 %.2f / %.2f MB（SHA-256 校验保护）",
                                downloaded / (1024d * 1024d),
                                Math.max(downloaded, total) / (1024d * 1024d)
                            ));
                        }
                    }), cancelled);
                // The same Handler runs posted runnables in order, so this follows the last
                // progress update; the dialog is dismissed before the installer intent starts.
                ui.post(() -> {
                    if (progress.isShowing()) progress.dismiss();
                    if (cancelled.get() || activity.isFinishing() || activity.isDestroyed()) return;
                    installApk(activity, apk);
                });
            } catch (Throwable e) {
                ui.post(() -> {
                    if (progress.isShowing()) progress.dismiss();
                    if (!cancelled.get() && !activity.isFinishing() && !activity.isDestroyed()) {
                        Toast.makeText(activity, "更新失败：" + e.getMessage(), Toast.LENGTH_LONG).show();
                    }
                });
            }
        }, "wxg-update-dl").start();
    }

    /**
     * Redirects are followed, but HttpURLConnection does not follow a redirect that changes
     * protocol, so such a response stays a 3xx status and the callers reject it as non-200.
     */
    private static HttpURLConnection open(String urlText) throws IOException {
        URL url = new URL(urlText);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
        conn.setReadTimeout(READ_TIMEOUT_MS);
        conn.setInstanceFollowRedirects(true);
        conn.setRequestProperty("User-Agent", "WeiXiaoGuo-Updater/1.0");
        return conn;
    }
}
