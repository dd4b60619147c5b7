/*
 * Declares the durable ledger contract. Job rows are keyed by device id and job id, created as
 * running, finished with a state and result, then flagged once delivered. A transaction wrapper
 * lets a caller group several of these calls.
 */
package local.fila.weixiaoguo.runtime;

import java.util.List;
import java.util.Map;

/** Durable job ledger: per-device job records, results and delivery state. */
public interface JobLedgerStorage {
    /** Body run inside a single storage transaction. */
    interface Transaction<T> {
        T run() throws Exception;
    }

    <T> T inTransaction(Transaction<T> transaction) throws Exception;

    StandardReceipt find(String deviceId, String jobId) throws Exception;

    /**
     * In the SQLite implementation, this returns false when a row with the same device and job id
     * already exists, and that row is left untouched.
     */
    boolean insertRunning(String deviceId, StandardJob job, long nowMs) throws Exception;

    StandardReceipt saveFinished(
        String deviceId,
        String jobId,
        StandardJobState state,
        String code,
        String detail,
        long completedAt,
        boolean retryable
    ) throws Exception;

    void markDelivered(String deviceId, String jobId, long deliveredAt) throws Exception;

    int markAllRunningAsPendingVerify(String code, String detail, long completedAt) throws Exception;

    List<StandardReceipt> listUndelivered(String deviceId, int limit) throws Exception;

    List<StandardReceipt> listRecent(String deviceId, int limit) throws Exception;

    Map<StandardJobState, Integer> countByState(String deviceId) throws Exception;
}
