/*
 * Runs each job at most once per scope and job id, using a ledger held in JobLedgerStorage.
 * dispatch works in two transactions with the executor running between them, outside any
 * transaction. The first transaction either returns an existing outcome (a conflict, a replay or a
 * pending-verify) or claims the job with insertRunning. The second transaction records the
 * executor's result through saveFinished. reconcileInterruptedOnStartup handles records left
 * running by a process that exited, marking them for verification instead of running them again.
 * Every public method maps a null or blank scope to "local-offline", and all timestamps come from
 * the injectable Clock.
 */
package local.fila.weixiaoguo.runtime;

import java.util.List;
import java.util.Map;

public final class TaskDispatcher {

    public interface Clock {
        long nowMs();
    }

    public interface Executor {
        ExecutionResult run(StandardJob job);
    }

    /**
     * code and detail are normalized to empty strings; a null state is allowed here and dispatch
     * replaces it with an EMPTY_OUTCOME failure.
     */
    public static final class ExecutionResult {
        public final StandardJobState state;
        public final String code;
        public final String detail;
        public final boolean retryable;

        public ExecutionResult(StandardJobState state, String code, String detail, boolean retryable) {
            this.state = state;
            this.code = code == null ? "" : code;
            this.detail = detail == null ? "" : detail;
            this.retryable = retryable;
        }
    }

    private final JobLedgerStorage storage;
    private final Clock clock;

    public TaskDispatcher(JobLedgerStorage storage) {
        // The default clock is wall-clock milliseconds; tests can pass their own Clock.
        this(storage, () -> System.currentTimeMillis());
    }

    public TaskDispatcher(JobLedgerStorage storage, Clock clock) {
        this.storage = storage;
        this.clock = clock;
    }

    /** 启动核对：仍为运行中的账本全部转待核对，不自动重发。 */
    public int reconcileInterruptedOnStartup() throws Exception {
        return storage.inTransaction(() -> storage.markAllRunningAsPendingVerify(
                "PROCESS_INTERRUPTED", "上次执行期间进程退出，结果待核对，未自动重发", clock.nowMs()));
    }

    public StandardReceipt dispatch(String scope, StandardJob job, Executor executor) throws Exception {
        // For example, " shop " becomes "shop", and null or "  " becomes "local-offline".
        String scopeKey = scope == null || scope.trim().isEmpty() ? "local-offline" : scope.trim();
        long now = clock.nowMs();
        StandardReceipt started = storage.inTransaction(() -> {
            StandardReceipt existing = storage.find(scopeKey, job.id);
            if (existing != null) {
                // The same id with a different fingerprint yields a CONFLICT receipt built in
                // memory and not written back, so the stored record, its fingerprint and its
                // execution count stay untouched.
                if (!existing.fingerprint.equals(job.fingerprint)) {
                    return new StandardReceipt(
                            scopeKey,
                            job.id,
                            job.type,
                            StandardJobState.CONFLICT,
                            "REQUEST_CONFLICT",
                            "相同任务编号搭配了不同的请求内容，已拒绝执行并保留原记录",
                            existing.fingerprint,
                            existing.executionCount,
                            existing.createdAtMs,
                            now,
                            false,
                            false,
                            false
                    );
                } else if (existing.state.terminal) {
                    // A terminal record is returned flagged as replayed, and the executor is not
                    // called again.
                    return existing.withReplayed(true);
                } else {
                    // A record that exists but is not terminal is reported as PENDING_VERIFY,
                    // keeping its stored code and detail when they are present and using defaults
                    // otherwise; this receipt is not written back here.
                    return new StandardReceipt(
                            scopeKey,
                            existing.jobId,
                            existing.jobType,
                            StandardJobState.PENDING_VERIFY,
                            existing.code.isEmpty() ? "TASK_PENDING_VERIFY" : existing.code,
                            existing.detail.isEmpty() ? "任务上次尚未完成，待核对，未重复执行" : existing.detail,
                            existing.fingerprint,
                            existing.executionCount,
                            existing.createdAtMs,
                            existing.completedAtMs,
                            existing.delivered,
                            true,
                            false
                    );
                }
            }
            // When the insert is refused, the record is read again and returned as a replay; a
            // refusal with no record found is raised as an error rather than running the job.
            if (!storage.insertRunning(scopeKey, job, now)) {
                StandardReceipt winner = storage.find(scopeKey, job.id);
                if (winner == null) {
                    throw new IllegalStateException("任务抢占失败，请核对原任务");
                }
                return winner.withReplayed(true);
            }
            // null tells the caller that this call holds the claim and must run the executor.
            return null;
        });
        if (started != null) {
            return started;
        }

        ExecutionResult result;
        try {
            // If the process exits during this step, the record keeps the state that insertRunning
            // gave it until reconcileInterruptedOnStartup marks it for verification.
            result = executor.run(job);
            if (result == null || result.state == null) {
                result = new ExecutionResult(StandardJobState.FAILED, "EMPTY_OUTCOME", "执行器未返回有效结果", false);
            }
        } catch (Throwable throwable) {
            String message = throwable.getMessage();
            result = new ExecutionResult(
                    StandardJobState.FAILED,
                    "EXECUTOR_ERROR",
                    message == null || message.trim().isEmpty() ? throwable.getClass().getSimpleName() : message.split("\n")[0],
                    false
            );
        }
        // An effectively final copy is needed because result is reassigned above and the lambda
        // captures it.
        ExecutionResult finalResult = result;
        // The completion time is read fresh, so it comes later than the claim time now.
        return storage.inTransaction(() -> storage.saveFinished(
                scopeKey,
                job.id,
                finalResult.state,
                finalResult.code,
                finalResult.detail,
                clock.nowMs(),
                finalResult.retryable
        ));
    }

    public StandardReceipt query(String scope, String jobId) throws Exception {
        String scopeKey = scope == null || scope.trim().isEmpty() ? "local-offline" : scope.trim();
        // The lookup runs outside a transaction and returns whatever storage.find gives, including
        // null for an unknown id.
        return storage.find(scopeKey, jobId);
    }

    public void acknowledgeDelivered(String scope, String jobId) throws Exception {
        String scopeKey = scope == null || scope.trim().isEmpty() ? "local-offline" : scope.trim();
        storage.inTransaction(() -> {
            // The delivery is stamped with the clock's current time inside a transaction, and the
            // lambda returns null only to satisfy the value-returning inTransaction.
            storage.markDelivered(scopeKey, jobId, clock.nowMs());
            return null;
        });
    }

    public List<StandardReceipt> undeliveredReceipts(String scope, int limit) throws Exception {
        String scopeKey = scope == null || scope.trim().isEmpty() ? "local-offline" : scope.trim();
        // limit is passed straight to storage without any check here.
        return storage.listUndelivered(scopeKey, limit);
    }

    public List<StandardReceipt> recentReceipts(String scope, int limit) throws Exception {
        String scopeKey = scope == null || scope.trim().isEmpty() ? "local-offline" : scope.trim();
        return storage.listRecent(scopeKey, limit);
    }

    public Map<StandardJobState, Integer> summary(String scope) throws Exception {
        String scopeKey = scope == null || scope.trim().isEmpty() ? "local-offline" : scope.trim();
        // Counts are grouped by state for the normalized scope only.
        return storage.countByState(scopeKey);
    }
}
