/*
 * Checks TaskDispatcher's ledger over a SqliteJobStore in the app's storage. dispatch runs an
 * executor for a job and returns a StandardReceipt, and query reads a job's state back. selfTest
 * wraps StandardSelfTestRunner and counts its calls in runs, so each test can tell whether the
 * dispatcher ran the job or answered from the ledger. Entries are keyed by device id and job id.
 */
package local.fila.weixiaoguo.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.atomic.AtomicInteger;

import local.fila.weixiaoguo.AppTestBase;

import org.junit.Test;

/** The ledger rules under the bridge's jobs: once per id, conflicts, interrupted runs, failures. */
public class DispatcherRulesTest extends AppTestBase {
    /**
     * JUnit makes a new test instance per method, so the count starts at zero in each test.
     */
    private final AtomicInteger runs = new AtomicInteger();

    private TaskDispatcher.ExecutionResult selfTest(StandardJob job) {
        runs.incrementAndGet();
        return StandardSelfTestRunner.execute(job, app.getCacheDir());
    }

    @Test
    public void sameIdWithOtherContentIsAConflictAndNotRun() throws Exception {
        TaskDispatcher dispatcher = new TaskDispatcher(new SqliteJobStore(app));
        // The first dispatch runs the self-test and succeeds; runs is now 1.
        dispatcher.dispatch("phone-1", new StandardJob("job-1", "SELF_TEST", "{}"), this::selfTest);
        // Same device and id with a different payload: expected CONFLICT, with no second run, and
        // the stored job keeps SUCCEEDED.
        StandardReceipt conflict = dispatcher.dispatch("phone-1",
                new StandardJob("job-1", "SELF_TEST", "{\"x\":1}"), this::selfTest);
        assertEquals(StandardJobState.CONFLICT, conflict.state);
        assertEquals(1, runs.get());
        assertEquals(StandardJobState.SUCCEEDED, dispatcher.query("phone-1", "job-1").state);
        // The same id from phone-2 is a separate job: it runs, and replayed is false.
        StandardReceipt other = dispatcher.dispatch("phone-2", new StandardJob("job-1", "SELF_TEST", "{}"), this::selfTest);
        assertEquals(StandardJobState.SUCCEEDED, other.state);
        assertFalse(other.replayed);
    }

    @Test
    public void anInterruptedRunIsMarkedForVerificationNotRerun() throws Exception {
        SqliteJobStore store = new SqliteJobStore(app);
        StandardJob job = new StandardJob("job-7", "SELF_TEST", null);
        // Writes a row left in the running state, as a run cut off by a process death would leave
        // it.
        store.insertRunning("phone-1", job, 1L);
        TaskDispatcher dispatcher = new TaskDispatcher(store);
        // Returns how many such rows it marked, one here.
        assertEquals(1, dispatcher.reconcileInterruptedOnStartup());
        // The job is not run again: the receipt carries PENDING_VERIFY and PROCESS_INTERRUPTED,
        // and one receipt waits for delivery to phone-1.
        StandardReceipt again = dispatcher.dispatch("phone-1", job, this::selfTest);
        assertEquals(StandardJobState.PENDING_VERIFY, again.state);
        assertEquals("PROCESS_INTERRUPTED", again.code);
        assertEquals(0, runs.get());
        assertEquals(1, dispatcher.undeliveredReceipts("phone-1", 20).size());
    }

    @Test
    public void aThrowingOrEmptyExecutorFailsTheJob() throws Exception {
        TaskDispatcher dispatcher = new TaskDispatcher(new SqliteJobStore(app));
        // A null device id is recorded as "local-offline", and only the first line of the
        // exception message is kept as detail.
        StandardReceipt thrown = dispatcher.dispatch(null, new StandardJob("job-8", "SELF_TEST", null), job -> {
            throw new IllegalStateException("探针失败\n第二行");
        });
        assertEquals(StandardJobState.FAILED, thrown.state);
        assertEquals("EXECUTOR_ERROR", thrown.code);
        assertEquals("探针失败", thrown.detail);
        assertEquals("local-offline", thrown.deviceId);
        // A blank id " " also lands under "local-offline"; an executor returning null fails with
        // EMPTY_OUTCOME, which is a terminal state.
        assertEquals("EMPTY_OUTCOME", dispatcher.dispatch(" ", new StandardJob("job-9", "SELF_TEST", null), job -> null).code);
        assertTrue(dispatcher.query("local-offline", "job-9").state.terminal);
    }
}
