/*
 * Keeps one lazily built TaskDispatcher over a SqliteJobStore for the whole process, and resolves
 * the current device id from the stored binding.
 */
package local.fila.weixiaoguo.runtime;

import android.content.Context;

import local.fila.weixiaoguo.network.BindingStore;

import org.json.JSONObject;

/**
 * 进程级共享的任务调度器单例。
 */
public final class RuntimeHolder {
    private static volatile TaskDispatcher sDispatcher;
    private static volatile boolean sReconciled;

    private RuntimeHolder() {}

    /** 懒创建基于 SQLite 账本的调度器，并在首次取用时对中断的任务做一次对账。 */
    public static synchronized TaskDispatcher dispatcher(Context context) {
        if (sDispatcher == null) {
            sDispatcher = new TaskDispatcher(new SqliteJobStore(context.getApplicationContext()));
        }
        // The flag is set before the attempt, so a failed reconciliation is not retried in this
        // process. Because the method is synchronized, concurrent first callers run it only once.
        if (!sReconciled) {
            sReconciled = true;
            // 每个进程只对账一次，结果记入诊断槽位
            try {
                int reconciled = sDispatcher.reconcileInterruptedOnStartup();
                if (reconciled > 0) {
                    DiagnosticsLedger.recordError("RECONCILED_PENDING:" + reconciled);
                }
            } catch (Exception error) {
                DiagnosticsLedger.recordError("RECONCILE_ERR:" + error.getClass().getSimpleName());
            }
        }
        return sDispatcher;
    }

    /** 当前设备号（无绑定或读取异常时回退 local-offline）。 */
    public static String currentDeviceId(Context context) {
        try {
            JSONObject binding = BindingStore.load(context);
            if (binding != null) {
                String id = binding.optString("deviceId", "").trim();
                if (!id.isEmpty()) return id;
            }
        } catch (Exception ignored) {
            // 绑定信息不可读时按未绑定处理
        }
        // This fallback is used when no binding exists, when the binding has no non-blank
        // deviceId, or when loading it throws.
        return "local-offline";
    }
}
