/*
 * Holds one process-wide snapshot of the latest diagnostic events in static volatile fields.
 * Recorders overwrite a field and stamp the event time, and getters return the current value. Each
 * field is published on its own without a lock, so a reader may see values taken from two
 * different updates.
 */
package local.fila.weixiaoguo.runtime;

/**
 * 进程内的诊断槽位：只保存最近一次成功阶段、错误码、守护事件、脱敏任务号与事件时间。
 * 槽位只记录短字符串摘要。
 */
public final class DiagnosticsLedger {
    private static volatile String lastSuccessStage = "微小果已启动（免Root虚拟容器）";
    private static volatile String lastErrorCode = "";
    private static volatile String lastGuardEvent = "尚未触发守护";
    private static volatile long lastEventAtMs = System.currentTimeMillis();
    private static volatile String lastMaskedJobId = "-";

    private DiagnosticsLedger() {}

    public static void recordSuccess(String stage) {
        lastSuccessStage = stage == null ? "" : stage;
        lastEventAtMs = System.currentTimeMillis();
    }

    public static void recordJobOutcome(StandardReceipt receipt) {
        if (receipt == null) return;
        lastMaskedJobId = StandardJob.maskId(receipt.jobId);
        lastEventAtMs = System.currentTimeMillis();
        // A success clears the error code. Any other state keeps the previous success stage and
        // sets the error code to wire name plus code, so FAILED with code E1 gives "FAILED:E1".
        if (receipt.state == StandardJobState.SUCCEEDED) {
            lastSuccessStage = "任务执行成功 (" + receipt.jobType + " / " + receipt.code + ")";
            lastErrorCode = "";
        } else {
            lastErrorCode = receipt.state.wireName + ":" + receipt.code;
        }
    }

    public static void recordError(String code) {
        lastErrorCode = code == null ? "" : code;
        lastEventAtMs = System.currentTimeMillis();
    }

    /**
     * Unlike the other recorders, this one leaves lastEventAtMs unchanged.
     */
    public static void recordGuard(String event) {
        lastGuardEvent = event == null ? "" : event;
    }

    public static String lastSuccessStage() {
        return lastSuccessStage;
    }

    public static String lastErrorCode() {
        return lastErrorCode;
    }

    public static String lastMaskedJobId() {
        return lastMaskedJobId;
    }

    public static String lastGuardEvent() {
        return lastGuardEvent;
    }

    public static long lastEventAtMs() {
        return lastEventAtMs;
    }
}
