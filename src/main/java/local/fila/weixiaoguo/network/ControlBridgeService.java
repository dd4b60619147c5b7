/*
 * The app's long-running service and its bridge to the desktop workstation. It owns the floating
 * overlay and rebuilds the telemetry that the overlay shows. Every 15 s, and at once when started,
 * it keeps the messenger alive while the guard is on, raises the full-charge alert, and beats to
 * the bound workstation: the beat carries the telemetry, the workbench options and the undelivered
 * job receipts, and the jobs in the reply run once each through the job ledger; a job id seen
 * again is answered once on the next beat. A beat that gets through clears the bridge's own error.
 * Network and file work runs on one worker thread; the foreground state and toasts are handled on
 * the main thread.
 */
package local.fila.weixiaoguo.network;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLHandshakeException;

import local.fila.weixiaoguo.R;
import local.fila.weixiaoguo.config.WxgConfigStore;
import local.fila.weixiaoguo.container.ContainerManager;
import local.fila.weixiaoguo.runtime.DiagnosticsLedger;
import local.fila.weixiaoguo.runtime.RuntimeHolder;
import local.fila.weixiaoguo.runtime.StandardJob;
import local.fila.weixiaoguo.runtime.StandardJobState;
import local.fila.weixiaoguo.runtime.StandardReceipt;
import local.fila.weixiaoguo.runtime.StandardSelfTestRunner;
import local.fila.weixiaoguo.runtime.TaskDispatcher;
import local.fila.weixiaoguo.ui.WeiXiaoGuoUiTracker;
import local.fila.weixiaoguo.ui.WxgOverlayController;

import org.json.JSONArray;
import org.json.JSONObject;

/** 中控桥接服务：悬浮窗、状态遥测、工作台心跳与任务、前台守护和满电提醒。 */
public final class ControlBridgeService extends Service {
    private static final String TAG = "WxgBridge";
    private static final long BEAT_MS = 15_000L;
    private static final String CHANNEL = "wxg";
    private static final int GUARD_NOTIFICATION = 1;
    private static final int CHARGE_NOTIFICATION = 2;

    public static volatile boolean online;
    public static volatile JSONObject latestTelemetry;
    public static volatile String statusText = "未绑定工作台";

    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private WxgOverlayController overlay;
    /** 已为其重新打开过企业微信的进程号：同一进程只守护一次。 */
    private int guardedPid;
    /** 本次接电后是否已提醒过满电。 */
    private boolean chargeAlerted;
    /** 重复任务号的回执（重放、冲突、待核对）不入账本：随下一次心跳发回一次。 */
    private final List<StandardReceipt> answered = new ArrayList<>();
    private final Runnable beat = new Runnable() {
        @Override
        public void run() {
            worker.execute(ControlBridgeService.this::tick);
            main.postDelayed(this, BEAT_MS);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        overlay = new WxgOverlayController(this);
        main.postDelayed(beat, BEAT_MS);
    }

    /** 启动、绑定后再次启动：立即刷新并心跳一次。 */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        updateForeground();
        overlay.refresh();
        worker.execute(this::tick);
        return START_STICKY;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        overlay.configurationChanged();
    }

    @Override
    public void onDestroy() {
        main.removeCallbacks(beat);
        worker.shutdownNow();
        overlay.close();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /** 面板发来工作台选项名，按配置名写入 config.json，再重建悬浮窗。 */
    public void localConfigure(JSONObject options) throws Exception {
        WxgConfigStore.updateConfig(this, config -> {
            for (Iterator<String> keys = options.keys(); keys.hasNext(); ) {
                String key = keys.next();
                config.put("guard".equals(key) ? "keepAliveEnabled"
                        : "padMode".equals(key) ? "padModeEnabled" : key, options.get(key));
            }
        });
        updateForeground();
        overlay.configurationChanged();
    }

    /** 面板操作在工作线程执行，结果以提示显示并记入诊断槽位。 */
    public void localAction(String action) {
        worker.execute(() -> {
            String message;
            try {
                switch (action) {
                    case "launchWecom":
                        message = launchWeWork("已在容器内打开企业微信");
                        break;
                    case "restart":
                        ContainerManager.stopWeWork();
                        message = launchWeWork("已重启容器内企业微信");
                        break;
                    case "cleanCache":
                        message = String.format(Locale.ROOT, "已清理企业微信缓存（释放 %.1f MB）",
                                ContainerManager.cleanWeWorkCache() / (1024d * 1024d));
                        break;
                    case "refresh":
                        tick();
                        message = "已刷新：" + statusText;
                        break;
                    default:
                        throw new IllegalArgumentException("未知操作 " + action);
                }
                DiagnosticsLedger.recordSuccess(message);
            } catch (Exception e) {
                message = "操作失败：" + e.getMessage();
                DiagnosticsLedger.recordError("ACTION_FAILED:" + action);
            }
            String text = message;
            main.post(() -> Toast.makeText(this, text, Toast.LENGTH_LONG).show());
            overlay.refresh();
        });
    }

    private static String launchWeWork(String done) throws IOException {
        if (!ContainerManager.launchWeWork()) throw new IOException("容器内未安装企业微信");
        return done;
    }

    /** One beat, on the worker thread. */
    private void tick() {
        try {
            JSONObject config = WxgConfigStore.loadConfig(this);
            JSONObject runtime = WxgConfigStore.loadWeWorkRuntime(this);
            guard(config, runtime);
            chargeAlert(config, refreshTelemetry(config, runtime));
            heartbeat();
        } catch (Exception e) {
            Log.w(TAG, "心跳周期异常", e);
        }
        overlay.refresh();
    }

    private void guard(JSONObject config, JSONObject runtime) {
        int pid = runtime.optInt("wecomPid", 0);
        if (!config.optBoolean("keepAliveEnabled", true) || pid <= 0 || pid == guardedPid
                || WxgConfigStore.isPidAlive(pid) || WeiXiaoGuoUiTracker.isSystemDialogPending()) {
            return;
        }
        guardedPid = pid;
        DiagnosticsLedger.recordGuard(ContainerManager.launchWeWork()
                ? "企业微信进程 " + pid + " 已退出，已自动重新打开"
                : "企业微信进程 " + pid + " 已退出，重新打开失败");
    }

    private JSONObject refreshTelemetry(JSONObject config, JSONObject runtime) throws Exception {
        JSONObject telemetry = new JSONObject();
        Intent battery = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (battery != null) {
            int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
            if (level >= 0 && scale > 0) telemetry.put("batteryLevel", level * 100 / scale);
            telemetry.put("plugged", battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0);
            telemetry.put("temperature", battery.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0) / 10.0);
        }
        int pid = runtime.optInt("wecomPid", 0);
        telemetry.put("wecomPid", WxgConfigStore.isPidAlive(pid) ? pid : 0);
        for (String key : new String[]{"loggedIn", "loginVerified", "pineReady", "loginAccountId",
                "loginAccountName"}) {
            telemetry.putOpt(key, runtime.opt(key));
        }
        telemetry.put("guardState", (config.optBoolean("keepAliveEnabled", true) ? "已开启 · " : "已关闭 · ")
                + DiagnosticsLedger.lastGuardEvent());
        telemetry.put("chargeState", config.optBoolean("batteryAlertEnabled", false)
                ? "满电提醒已开启（" + config.optInt("chargeHigh", 85) + "%）" : "满电提醒未开启");
        String error = DiagnosticsLedger.lastErrorCode();
        telemetry.put("execution", error.isEmpty() ? DiagnosticsLedger.lastSuccessStage() : error);
        latestTelemetry = telemetry;
        return telemetry;
    }

    private void chargeAlert(JSONObject config, JSONObject telemetry) {
        if (!telemetry.optBoolean("plugged", false)) {
            chargeAlerted = false;
            return;
        }
        int level = telemetry.optInt("batteryLevel", -1);
        int high = config.optInt("chargeHigh", 85);
        if (chargeAlerted || !config.optBoolean("batteryAlertEnabled", false) || level < high) return;
        chargeAlerted = true;
        getSystemService(NotificationManager.class).notify(CHARGE_NOTIFICATION, notification(
                "电量已充到 " + level + "%", "已达提醒上限 " + high + "%，可拔下电源（仅提醒，不物理断充）", false));
    }

    private void heartbeat() {
        JSONObject binding = BindingStore.load(this);
        if (binding == null) {
            bridgeFailed("未绑定工作台，请在微小果主页绑定电脑", "BRIDGE_UNBOUND");
            return;
        }
        String server = binding.optString("server");
        try {
            String deviceId = RuntimeHolder.currentDeviceId(this);
            TaskDispatcher dispatcher = RuntimeHolder.dispatcher(this);
            List<StandardReceipt> receipts = dispatcher.undeliveredReceipts(deviceId, 20);
            JSONArray sent = new JSONArray();
            for (StandardReceipt receipt : receipts) sent.put(new JSONObject(receipt.toJsonString()));
            for (StandardReceipt receipt : answered) sent.put(new JSONObject(receipt.toJsonString()));
            JSONObject reply = post(binding, new JSONObject()
                    .put("v", 1)
                    .put("deviceId", deviceId)
                    .put("code", binding.optString("code"))
                    .put("telemetry", latestTelemetry)
                    .put("options", WxgConfigStore.toWorkbenchOptions(this))
                    .put("receipts", sent));
            online = true;
            statusText = "已连接工作台 " + server + " · "
                    + new SimpleDateFormat("HH:mm:ss", Locale.ROOT).format(new Date());
            for (StandardReceipt receipt : receipts) dispatcher.acknowledgeDelivered(deviceId, receipt.jobId);
            answered.clear();
            if (DiagnosticsLedger.lastErrorCode().startsWith("BRIDGE_")) {
                DiagnosticsLedger.recordError("");
                latestTelemetry.put("execution", DiagnosticsLedger.lastSuccessStage());
            }
            String given = reply.optString("deviceId", "").trim();
            if (binding.optString("deviceId", "").trim().isEmpty() && !given.isEmpty()) {
                BindingStore.save(this, binding.put("deviceId", given));
                deviceId = given;
            }
            JSONArray jobs = reply.optJSONArray("jobs");
            for (int i = 0; jobs != null && i < jobs.length(); i++) {
                JSONObject job = jobs.optJSONObject(i);
                try {
                    Object payload = job.opt("payload");
                    StandardReceipt receipt = dispatcher.dispatch(deviceId,
                            new StandardJob(job.optString("id"), job.optString("type"),
                                    payload == null ? null : payload.toString()),
                            task -> StandardSelfTestRunner.execute(task, getCacheDir()));
                    if (receipt.replayed || receipt.state == StandardJobState.CONFLICT) answered.add(receipt);
                    DiagnosticsLedger.recordJobOutcome(receipt);
                } catch (Exception e) {
                    DiagnosticsLedger.recordError("JOB_REJECTED:" + e.getClass().getSimpleName());
                }
            }
        } catch (SSLHandshakeException e) {
            bridgeFailed("工作台证书与绑定不一致，已拒绝连接", "BRIDGE_TLS");
        } catch (ConnectException | SocketTimeoutException e) {
            bridgeFailed("未连接到工作台 " + server + "，断线后自动重连", "BRIDGE_OFFLINE");
        } catch (Exception e) {
            bridgeFailed("心跳失败：" + e.getMessage(), "BRIDGE_ERR:" + e.getClass().getSimpleName());
        }
    }

    private static void bridgeFailed(String text, String code) {
        online = false;
        statusText = text;
        DiagnosticsLedger.recordError(code);
    }

    private static JSONObject post(JSONObject binding, JSONObject body) throws Exception {
        HttpsURLConnection connection = (HttpsURLConnection)
                new URL(binding.getString("server") + "/device/heartbeat").openConnection();
        connection.setSSLSocketFactory(BindingStore.tls(binding.getString("fingerprint")));
        connection.setHostnameVerifier((hostname, session) -> true);
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setDoOutput(true);
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        connection.setFixedLengthStreamingMode(bytes.length);
        try {
            try (OutputStream output = connection.getOutputStream()) {
                output.write(bytes);
            }
            int status = connection.getResponseCode();
            if (status != 200) throw new IOException("工作台返回 HTTP " + status);
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            try (InputStream input = connection.getInputStream()) {
                byte[] chunk = new byte[4096];
                int read;
                while ((read = input.read(chunk)) != -1) {
                    if (buffer.size() + read > 256 * 1024) throw new IOException("心跳响应过大");
                    buffer.write(chunk, 0, read);
                }
            }
            return new JSONObject(buffer.toString("UTF-8"));
        } finally {
            connection.disconnect();
        }
    }

    private void updateForeground() {
        if (WxgConfigStore.isKeepAliveEnabled(this)) {
            startForeground(GUARD_NOTIFICATION, notification("微小果守护运行中",
                    "保持容器内企业微信在线", true));
        } else {
            stopForeground(STOP_FOREGROUND_REMOVE);
        }
    }

    private Notification notification(String title, String text, boolean ongoing) {
        getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(
                CHANNEL, "微小果", NotificationManager.IMPORTANCE_DEFAULT));
        return new Notification.Builder(this, CHANNEL)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(title)
                .setContentText(text)
                .setOngoing(ongoing)
                .build();
    }
}
