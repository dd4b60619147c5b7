/*
 * Keeps the config, the runtime status, the IPC token and the module and backup locations as files
 * in one host-private directory, which hostWxgDir resolves lazily and caches. JSON files are read
 * whole with a 512 KiB cap and parsed leniently, so any failure yields an empty object. They are
 * changed through a ConfigMutator callback and written back by writing a temp file and renaming
 * it. Config reads fill in defaults in memory only, and only updateConfig persists them. The
 * public load and update methods are synchronized on the class, so read-modify-write cycles in one
 * process never interleave.
 */
package local.fila.weixiaoguo.config;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import top.niunaijun.blackbox.core.env.BEnvironment;

/** Host-side (network-less) persistence for Weixiaoguo. */
public final class WxgConfigStore {

    /**
     * Set by initHostBaseDir or by the BEnvironment branch of hostWxgDir, never by the context
     * fallback. volatile makes a value set on one thread visible to the others.
     */
    private static volatile File sHostWxgDir;

    /** Optional: use host internalDataDir/wxg as the wxg directory. */
    public static void initHostBaseDir(File hostInternalDataDir) {
        // A null argument leaves any earlier cached directory in place. The result of mkdirs is
        // not checked here or anywhere else in the class.
        if (hostInternalDataDir != null) {
            File d = new File(hostInternalDataDir, "wxg");
            if (!d.exists()) d.mkdirs();
            sHostWxgDir = d;
        }
    }

    /**
     * Host-private wxg directory. Priority:
     * 1) initHostBaseDir if set
     * 2) BlackBox BEnvironment.getVirtualRoot().getParentFile()/files/wxg
     * 3) context.getFilesDir()/wxg
     */
    public static File hostWxgDir(Context context) {
        if (sHostWxgDir != null) {
            // Recreates the cached directory if it was deleted, so later file paths keep a parent.
            if (!sHostWxgDir.exists()) sHostWxgDir.mkdirs();
            return sHostWxgDir;
        }
        // Any Throwable from BEnvironment is swallowed, and resolution falls through to the
        // context directory.
        try {
            File virtualRoot = BEnvironment.getVirtualRoot();
            if (virtualRoot != null && virtualRoot.getParentFile() != null) {
                File files = new File(virtualRoot.getParentFile(), "files");
                File d = new File(files, "wxg");
                if (!d.exists()) d.mkdirs();
                sHostWxgDir = d;
                return d;
            }
        } catch (Throwable ignored) {
            // fall through to host files dir
        }
        // A context is only needed for this fallback, so a null context works once a directory is
        // cached.
        if (context == null) {
            throw new IllegalStateException("Host wxg directory unavailable");
        }
        // This result is not cached, so each call repeats the BEnvironment attempt. If the virtual
        // root appears later, the directory moves to it and earlier files are no longer found.
        File d = new File(context.getApplicationContext().getFilesDir(), "wxg");
        if (!d.exists()) d.mkdirs();
        return d;
    }

    public static File configFile(Context context) {
        return new File(hostWxgDir(context), "config.json");
    }

    public static File runtimeStatusFile(Context context) {
        return new File(hostWxgDir(context), "wework-runtime.json");
    }

    public static File ipcTokenFile(Context context) {
        return new File(hostWxgDir(context), "ipc.token");
    }

    /** Host-private directory for weixiaobao module packages. */
    public static File modulesDir(Context context) {
        File d = new File(hostWxgDir(context), "modules");
        if (!d.exists()) d.mkdirs();
        return d;
    }

    /** Fixed location of the weixiaobao module apk. */
    public static File moduleApkFile(Context context) {
        return new File(modulesDir(context), "weixiaobao-module.apk");
    }

    /** Backups directory: {hostWxgDir}/backups/. */
    public static File backupsDir(Context context) {
        File d = new File(hostWxgDir(context), "backups");
        if (!d.exists()) d.mkdirs();
        return d;
    }

    /**
     * Rereads the file on every call, so each is* getter hits disk. Missing keys get defaults, and
     * keys that exist are kept even if their type is wrong. For example, a file holding
     * {"chargeLow":10} returns chargeLow 10 and chargeHigh 85, but nothing is written back.
     */
    public static synchronized JSONObject loadConfig(Context context) {
        File f = configFile(context);
        JSONObject json = readJsonOrEmpty(f);
        try {
            if (!json.has("envEnabled")) json.put("envEnabled", true);
            if (!json.has("keepAliveEnabled")) json.put("keepAliveEnabled", true);
            if (!json.has("overlayEnabled")) json.put("overlayEnabled", true);
            if (!json.has("padModeEnabled")) json.put("padModeEnabled", false);
            if (!json.has("hideRoot")) json.put("hideRoot", true);
            if (!json.has("chargeProtection")) json.put("chargeProtection", false);
            if (!json.has("batteryAlertEnabled")) json.put("batteryAlertEnabled", false);
            if (!json.has("chargeLow")) json.put("chargeLow", 20);
            if (!json.has("chargeHigh")) json.put("chargeHigh", 85);
            if (!json.has("readRetry")) json.put("readRetry", true);
            if (!json.has("restartOnReadFailure")) json.put("restartOnReadFailure", false);
            if (!json.has("dailySendLimit")) json.put("dailySendLimit", 0);
            if (!json.has("scheduleEnabled")) json.put("scheduleEnabled", false);
            if (!json.has("scheduleTime")) json.put("scheduleTime", "03:30");
            if (!json.has("restartOnly")) json.put("restartOnly", false);
            if (!json.has("imageCompress")) json.put("imageCompress", false);
            if (!json.has("mediaResourceReuse")) json.put("mediaResourceReuse", true);
            if (!json.has("weworkOnlineUrl")) json.put("weworkOnlineUrl", "");
            if (!json.has("moduleOnlineUrl")) json.put("moduleOnlineUrl", "");
        } catch (Exception ignored) {
        }
        return json;
    }

    /**
     * The mutator sees the object with defaults already filled in, so the first save writes every
     * default key to disk. If the mutator or the write throws, nothing is saved, yet the partly
     * mutated object is still returned.
     */
    public static synchronized JSONObject updateConfig(Context context,
                                                       ConfigMutator mutator) {
        JSONObject json = loadConfig(context);
        try {
            mutator.apply(json);
            writeAtomically(configFile(context),
                    json.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception ignored) {
        }
        return json;
    }

    public static boolean isEnvEnabled(Context context) {
        // The fallback applies only when the stored value is neither a boolean nor a
        // "true"/"false" string, since loadConfig always fills the key.
        return loadConfig(context).optBoolean("envEnabled", true);
    }

    public static boolean isKeepAliveEnabled(Context context) {
        return loadConfig(context).optBoolean("keepAliveEnabled", true);
    }

    public static boolean isOverlayEnabled(Context context) {
        return loadConfig(context).optBoolean("overlayEnabled", true);
    }

    public static boolean isPadModeEnabled(Context context) {
        return loadConfig(context).optBoolean("padModeEnabled", false);
    }

    /** Defaults to true. */
    public static boolean isHideRoot(Context context) {
        return loadConfig(context).optBoolean("hideRoot", true);
    }

    /** Map host-persisted workbench toggles to workbench option fields. */
    public static JSONObject toWorkbenchOptions(Context context) {
        // Renames keepAliveEnabled to guard and padModeEnabled to padMode. It leaves out
        // envEnabled, hideRoot and both online URLs.
        JSONObject c = loadConfig(context);
        JSONObject o = new JSONObject();
        try {
            o.put("guard", c.optBoolean("keepAliveEnabled", true));
            // autoScreenOff / chargeProtection are always sent as off
            o.put("autoScreenOff", false);
            o.put("chargeProtection", false);
            o.put("batteryAlertEnabled", c.optBoolean("batteryAlertEnabled", false));
            o.put("chargeLow", c.optInt("chargeLow", 20));
            o.put("chargeHigh", c.optInt("chargeHigh", 85));
            o.put("overlayEnabled", c.optBoolean("overlayEnabled", true));
            o.put("readRetry", c.optBoolean("readRetry", true));
            o.put("restartOnReadFailure", c.optBoolean("restartOnReadFailure", false));
            o.put("dailySendLimit", c.optInt("dailySendLimit", 0));
            o.put("scheduleEnabled", c.optBoolean("scheduleEnabled", false));
            o.put("scheduleTime", c.optString("scheduleTime", "03:30"));
            o.put("restartOnly", c.optBoolean("restartOnly", false));
            o.put("imageCompress", c.optBoolean("imageCompress", false));
            o.put("mediaResourceReuse", c.optBoolean("mediaResourceReuse", true));
            o.put("padMode", c.optBoolean("padModeEnabled", false));
        } catch (Exception ignored) {
        }
        return o;
    }

    /**
     * Returns (and lazily creates) the host-private hex IPC token in {hostWxgDir}/ipc.token.
     * A new token is 24 bytes from SecureRandom, written as 48 hex chars; an existing
     * token is reused if it is 32 to 64 lowercase hex chars.
     */
    public static synchronized String getOrCreateIpcToken(Context context) {
        // The token file is read outside readJsonOrEmpty because it holds bare hex, not JSON.
        File f = ipcTokenFile(context);
        if (f.exists()) {
            String v = readText(f).trim();
            // trim drops a trailing newline. Uppercase, short or otherwise malformed content fails
            // the match and is replaced with a new token.
            if (v.matches("[a-f0-9]{32,64}")) {
                return v;
            }
        }
        // 24 bytes give 48 hex chars, which falls inside 32..64, so a freshly written token is
        // accepted on the next call.
        byte[] key = new byte[24];
        new SecureRandom().nextBytes(key);
        StringBuilder sb = new StringBuilder(48);
        for (byte b : key) {
            // The mask turns a negative byte into 0..255 before formatting, for example (byte)0xAB
            // becomes 171 and then "ab".
            sb.append(String.format(Locale.ROOT, "%02x", b & 0xff));
        }
        String value = sb.toString();
        try {
            writeAtomically(f, value.getBytes(StandardCharsets.UTF_8));
            // Clears read and write access for everyone, then grants it back to the owner only;
            // the return values are ignored. If the write failed, the token is still returned, and
            // the next call will generate a different one.
            f.setReadable(false, false);
            f.setReadable(true, true);
            f.setWritable(false, false);
            f.setWritable(true, true);
        } catch (Exception ignored) {
        }
        return value;
    }

    /** Shared runtime snapshot from wework-runtime.json. */
    public static synchronized JSONObject loadWeWorkRuntime(Context context) {
        return readJsonOrEmpty(runtimeStatusFile(context));
    }

    /** Read-merge-write of wework-runtime.json, stamping updatedAtMs. */
    public static synchronized void updateWeWorkRuntime(Context context,
                                                        ConfigMutator mutator) {
        // Unlike loadConfig, this applies no defaults.
        File f = runtimeStatusFile(context);
        JSONObject json = readJsonOrEmpty(f);
        try {
            mutator.apply(json);
            // Stamped after the mutator runs, so a mutator cannot set its own updatedAtMs.
            json.put("updatedAtMs", System.currentTimeMillis());
            writeAtomically(f, json.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception ignored) {
        }
    }

    public static boolean isPidAlive(int pid) {
        if (pid <= 0) return false;
        // Only checks that a process with this id exists in /proc, so a reused pid also reads as
        // alive.
        return new File("/proc/" + pid).exists();
    }

    /**
     * A null array gives an empty array, and null elements are skipped rather than stored as JSON
     * null.
     */
    public static JSONArray toJsonArray(String[] values) {
        JSONArray a = new JSONArray();
        if (values != null) {
            for (String v : values) {
                if (v != null) a.put(v);
            }
        }
        return a;
    }

    // --- internals ---

    public static JSONObject readJsonOrEmpty(File f) {
        // A missing, blank, truncated or malformed file all give the same empty object, so callers
        // cannot tell these cases apart.
        if (f == null || !f.exists()) return new JSONObject();
        try {
            String text = readText(f).trim();
            if (text.isEmpty()) return new JSONObject();
            return new JSONObject(text);
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    private static String readText(File f) {
        try (FileInputStream in = new FileInputStream(f);
             ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
            byte[] buf = new byte[2048];
            int n;
            int total = 0;
            while ((n = in.read(buf)) != -1) {
                // 524288 is exactly 256 reads of 2048 bytes, so a larger file is cut to its first
                // 512 KiB. JSON cut off this way usually fails to parse and is then read as empty.
                if (total + n > 512 * 1024) break;
                bos.write(buf, 0, n);
                total += n;
            }
            // The bytes are decoded as UTF-8, and any IOException, including a failed open, yields
            // an empty string.
            return bos.toString("UTF-8");
        } catch (IOException e) {
            return "";
        }
    }

    /** Write .tmp then rename (best-effort atomic). */
    public static void writeAtomically(File target, byte[] data) throws IOException {
        File dir = target.getParentFile();
        if (dir != null && !dir.exists()) dir.mkdirs();
        // The pid in the temp name keeps processes from sharing one temp file. Within a process,
        // the synchronized callers serialize use of the same name.
        File tmp = new File(dir, target.getName() + "." + android.os.Process.myPid() + ".tmp");
        try (FileOutputStream out = new FileOutputStream(tmp)) {
            out.write(data);
            out.flush();
            try {
                // A failed fsync is ignored, so the data may not yet be on disk when the rename
                // happens.
                out.getFD().sync();
            } catch (IOException ignored) {
            }
        }
        // When rename fails, the fallback overwrites the target in place, so a reader can see a
        // partial file. If that write throws, the temp file is left behind.
        if (!tmp.renameTo(target)) {
            // fallback: write the target directly
            try (FileOutputStream out = new FileOutputStream(target)) {
                out.write(data);
                out.flush();
            }
            tmp.delete();
        }
    }

    /**
     * apply may throw, and every caller swallows the exception and skips the write.
     */
    public interface ConfigMutator {
        void apply(JSONObject json) throws Exception;
    }

    /**
     * Prevents instances; every member is static.
     */
    private WxgConfigStore() {
    }
}
