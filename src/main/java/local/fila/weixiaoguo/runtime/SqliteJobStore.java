/*
 * Stores every job as one row keyed by device id and job id, holding its state, result code and
 * detail, counters, timestamps, delivery flag and a JSON snapshot of the finished receipt. A job
 * enters as RUNNING through insertRunning and is rewritten by saveFinished, or by the startup
 * sweep markAllRunningAsPendingVerify. It is then reported by listUndelivered until markDelivered
 * sets its flag. All public methods synchronize on the store instance, so calls made from inside
 * inTransaction on the same thread re-enter the lock while other threads wait.
 */
package local.fila.weixiaoguo.runtime;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * SQLite 任务账本实现：任务状态、结果与投递标记存于同一张表。
 */
public final class SqliteJobStore extends SQLiteOpenHelper implements JobLedgerStorage {
    private static final String DB_NAME = "wxg_standard_jobs.db";
    private static final int DB_VERSION = 1;
    private static final String TABLE = "standard_jobs";

    public SqliteJobStore(Context context) {
        super(context.getApplicationContext(), DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onConfigure(SQLiteDatabase db) {
        super.onConfigure(db);
        // Write-ahead logging is switched on for every connection before the schema is opened, so
        // reads can proceed while a write is in progress.
        db.enableWriteAheadLogging();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The composite primary key is what makes a repeated insert of the same job for the same
        // device a no-op in insertRunning.
        db.execSQL(
            "CREATE TABLE IF NOT EXISTS " + TABLE + " ("
                + "device_id TEXT NOT NULL,"
                + "job_id TEXT NOT NULL,"
                + "job_type TEXT NOT NULL,"
                + "fingerprint TEXT NOT NULL,"
                + "state TEXT NOT NULL,"
                + "code TEXT NOT NULL DEFAULT '',"
                + "detail TEXT NOT NULL DEFAULT '',"
                + "execution_count INTEGER NOT NULL DEFAULT 0,"
                + "created_at INTEGER NOT NULL,"
                + "completed_at INTEGER NOT NULL DEFAULT 0,"
                + "delivered INTEGER NOT NULL DEFAULT 0,"
                + "delivered_at INTEGER NOT NULL DEFAULT 0,"
                + "retryable INTEGER NOT NULL DEFAULT 0,"
                + "receipt_json TEXT NOT NULL DEFAULT '',"
                + "PRIMARY KEY (device_id, job_id)"
                + ")"
        );
        // Each index matches one query below: this one serves the delivered/state filter of
        // listUndelivered, and the next serves the newest-first ordering of listRecent.
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_jobs_undelivered ON " + TABLE + "(device_id, delivered, state)");
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_jobs_recent ON " + TABLE + "(device_id, created_at DESC)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}

    @Override
    public synchronized <T> T inTransaction(Transaction<T> transaction) throws Exception {
        SQLiteDatabase db = getWritableDatabase();
        // If run throws, setTransactionSuccessful is skipped and endTransaction rolls back every
        // write made inside the transaction; the exception still reaches the caller.
        db.beginTransaction();
        try {
            T value = transaction.run();
            db.setTransactionSuccessful();
            return value;
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public synchronized StandardReceipt find(String deviceId, String jobId) {
        try (Cursor cursor = getReadableDatabase().query(
            TABLE, null, "device_id=? AND job_id=?", new String[] { deviceId, jobId }, null, null, null
        )) {
            // Returns null when no row matches; the primary key allows at most one match.
            if (!cursor.moveToFirst()) return null;
            return readRow(cursor);
        }
    }

    @Override
    public synchronized boolean insertRunning(String deviceId, StandardJob job, long nowMs) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("device_id", deviceId);
        values.put("job_id", job.id);
        values.put("job_type", job.type);
        values.put("fingerprint", job.fingerprint);
        values.put("state", StandardJobState.RUNNING.wireName);
        values.put("code", "RUNNING");
        values.put("detail", "任务执行中");
        // A new row starts with one execution, no completion or delivery time, and an empty
        // receipt snapshot.
        values.put("execution_count", 1);
        values.put("created_at", nowMs);
        values.put("completed_at", 0L);
        values.put("delivered", 0);
        values.put("delivered_at", 0L);
        values.put("retryable", 0);
        values.put("receipt_json", "");
        // CONFLICT_IGNORE makes the insert return -1 on a duplicate key, so false means the job
        // was already recorded and nothing changed.
        long row = db.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_IGNORE);
        return row != -1L;
    }

    @Override
    public synchronized StandardReceipt saveFinished(
        String deviceId,
        String jobId,
        StandardJobState state,
        String code,
        String detail,
        long completedAt,
        boolean retryable
    ) {
        // The identity fields (type, fingerprint, execution count, creation time) come from the
        // stored row, not from the caller. A missing row throws IllegalStateException.
        StandardReceipt base = find(deviceId, jobId);
        if (base == null) {
            throw new IllegalStateException("任务记录不存在: " + jobId);
        }
        StandardReceipt complete = new StandardReceipt(
            deviceId,
            base.jobId,
            base.jobType,
            state,
            code,
            detail,
            base.fingerprint,
            base.executionCount,
            base.createdAtMs,
            completedAt,
            false,
            false,
            retryable
        );
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("state", complete.state.wireName);
        values.put("code", complete.code);
        values.put("detail", complete.detail);
        values.put("completed_at", complete.completedAtMs);
        // Resetting delivered to 0 queues the new result for listUndelivered even if an earlier
        // result for this job was already delivered.
        values.put("delivered", 0);
        values.put("retryable", complete.retryable ? 1 : 0);
        // receipt_json holds the same receipt as JSON, with delivered and replayed set to false
        // and no device id.
        values.put("receipt_json", complete.toJsonString());
        db.update(TABLE, values, "device_id=? AND job_id=?", new String[] { deviceId, jobId });
        return complete;
    }

    @Override
    public synchronized void markDelivered(String deviceId, String jobId, long deliveredAt) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("delivered", 1);
        values.put("delivered_at", deliveredAt);
        db.update(TABLE, values, "device_id=? AND job_id=?", new String[] { deviceId, jobId });
    }

    @Override
    public synchronized int markAllRunningAsPendingVerify(String code, String detail, long completedAt) {
        SQLiteDatabase db = getWritableDatabase();
        List<StandardReceipt> running = new ArrayList<>();
        // All RUNNING rows across every device are read into memory, and the cursor is closed
        // before any update. This means the updates never change rows under an open cursor.
        try (Cursor cursor = db.query(
            TABLE, null, "state=?", new String[] { StandardJobState.RUNNING.wireName }, null, null, null
        )) {
            while (cursor.moveToNext()) {
                running.add(readRow(cursor));
            }
        }
        for (StandardReceipt receipt : running) {
            // Each row is rewritten as PENDING_VERIFY, non-retryable and undelivered, with the
            // given code, detail and time, while keeping its other stored fields.
            StandardReceipt complete = new StandardReceipt(
                receipt.deviceId,
                receipt.jobId,
                receipt.jobType,
                StandardJobState.PENDING_VERIFY,
                code,
                detail,
                receipt.fingerprint,
                receipt.executionCount,
                receipt.createdAtMs,
                completedAt,
                false,
                false,
                false
            );
            ContentValues values = new ContentValues();
            values.put("state", complete.state.wireName);
            values.put("code", complete.code);
            values.put("detail", complete.detail);
            values.put("completed_at", complete.completedAtMs);
            values.put("delivered", 0);
            values.put("retryable", 0);
            values.put("receipt_json", complete.toJsonString());
            db.update(TABLE, values, "device_id=? AND job_id=?", new String[] { receipt.deviceId, receipt.jobId });
        }
        // Returns how many rows were converted; for example, three RUNNING rows give 3, and none
        // found gives 0.
        return running.size();
    }

    @Override
    public synchronized List<StandardReceipt> listUndelivered(String deviceId, int limit) {
        ArrayList<StandardReceipt> receipts = new ArrayList<>();
        // Returns finished rows of one device that are not yet delivered, oldest first. RUNNING
        // rows are excluded, and a limit of 0 or less becomes 1.
        try (Cursor cursor = getReadableDatabase().query(
            TABLE,
            null,
            "device_id=? AND delivered=0 AND state!=?",
            new String[] { deviceId, StandardJobState.RUNNING.wireName },
            null,
            null,
            "created_at ASC",
            Integer.toString(Math.max(1, limit))
        )) {
            while (cursor.moveToNext()) receipts.add(readRow(cursor));
        }
        return receipts;
    }

    @Override
    public synchronized List<StandardReceipt> listRecent(String deviceId, int limit) {
        ArrayList<StandardReceipt> receipts = new ArrayList<>();
        // A null or empty device id drops the filter and lists rows of all devices, newest first,
        // with the same minimum limit of 1.
        try (Cursor cursor = getReadableDatabase().query(
            TABLE,
            null,
            deviceId == null || deviceId.isEmpty() ? null : "device_id=?",
            deviceId == null || deviceId.isEmpty() ? null : new String[] { deviceId },
            null,
            null,
            "created_at DESC",
            Integer.toString(Math.max(1, limit))
        )) {
            while (cursor.moveToNext()) receipts.add(readRow(cursor));
        }
        return receipts;
    }

    @Override
    public synchronized Map<StandardJobState, Integer> countByState(String deviceId) {
        Map<StandardJobState, Integer> counts = new EnumMap<>(StandardJobState.class);
        // Every state is seeded with 0, so callers see all keys even when the device has no rows
        // in that state.
        for (StandardJobState state : StandardJobState.values()) counts.put(state, 0);
        try (Cursor cursor = getReadableDatabase().rawQuery(
            "SELECT state, COUNT(*) FROM " + TABLE + " WHERE device_id=? GROUP BY state",
            new String[] { deviceId }
        )) {
            while (cursor.moveToNext()) {
                // A stored state that is not a known wire name maps to PENDING_VERIFY, and its
                // count replaces, rather than adds to, that entry.
                counts.put(StandardJobState.fromWire(cursor.getString(0)), cursor.getInt(1));
            }
        }
        return counts;
    }

    private static StandardReceipt readRow(Cursor cursor) {
        // Columns are looked up by name, so their order does not matter. The replayed flag is
        // always false because it is not stored.
        String deviceId = cursor.getString(cursor.getColumnIndexOrThrow("device_id"));
        return new StandardReceipt(
            deviceId,
            cursor.getString(cursor.getColumnIndexOrThrow("job_id")),
            cursor.getString(cursor.getColumnIndexOrThrow("job_type")),
            StandardJobState.fromWire(cursor.getString(cursor.getColumnIndexOrThrow("state"))),
            cursor.getString(cursor.getColumnIndexOrThrow("code")),
            cursor.getString(cursor.getColumnIndexOrThrow("detail")),
            cursor.getString(cursor.getColumnIndexOrThrow("fingerprint")),
            cursor.getInt(cursor.getColumnIndexOrThrow("execution_count")),
            cursor.getLong(cursor.getColumnIndexOrThrow("created_at")),
            cursor.getLong(cursor.getColumnIndexOrThrow("completed_at")),
            cursor.getInt(cursor.getColumnIndexOrThrow("delivered")) == 1,
            false,
            cursor.getInt(cursor.getColumnIndexOrThrow("retryable")) == 1
        );
    }
}
