/*
 * Defines the job states, each with the exact string stored and sent for it and a flag for whether
 * the state is final.
 */
package local.fila.weixiaoguo.runtime;

/** Finite task state machine; every value has a wire form. Unknown wire names map to PENDING_VERIFY. */
public enum StandardJobState {
    RUNNING("RUNNING", false),
    SUCCEEDED("SUCCEEDED", true),
    UNSUPPORTED("UNSUPPORTED", true),
    FAILED("FAILED", true),
    PENDING_VERIFY("PENDING_VERIFY", false),
    CONFLICT("CONFLICT", true);

    public final String wireName;
    public final boolean terminal;

    StandardJobState(String wireName, boolean terminal) {
        this.wireName = wireName;
        this.terminal = terminal;
    }

    /**
     * Matches case-sensitively on wireName. Null or any unknown string yields PENDING_VERIFY; for
     * example, "running" does not match RUNNING.
     */
    public static StandardJobState fromWire(String value) {
        if (value != null) {
            for (StandardJobState state : values()) {
                if (state.wireName.equals(value)) return state;
            }
        }
        return PENDING_VERIFY;
    }
}
