/*
 * Carries one job result as an immutable value and writes it as JSON by hand. The constructor
 * normalizes input, withReplayed makes a copy with one flag changed, and toJsonString builds a
 * JSON object with a fixed key order through appendField and escape.
 */
package local.fila.weixiaoguo.runtime;

import java.util.Locale;

/** Immutable result record of a job, serializable to a fixed-shape JSON object. */
public final class StandardReceipt {
    public final String deviceId;
    public final String jobId;
    public final String jobType;
    public final StandardJobState state;
    public final String code;
    public final String detail;
    public final String fingerprint;
    public final int executionCount;
    public final long createdAtMs;
    public final long completedAtMs;
    public final boolean delivered;
    public final boolean replayed;
    public final boolean retryable;

    public StandardReceipt(
        String deviceId,
        String jobId,
        String jobType,
        StandardJobState state,
        String code,
        String detail,
        String fingerprint,
        int executionCount,
        long createdAtMs,
        long completedAtMs,
        boolean delivered,
        boolean replayed,
        boolean retryable
    ) {
        // Null strings become empty and a null state becomes PENDING_VERIFY, so no field is ever
        // null after construction.
        this.deviceId = deviceId == null ? "" : deviceId;
        this.jobId = jobId == null ? "" : jobId;
        this.jobType = jobType == null ? "" : jobType;
        this.state = state == null ? StandardJobState.PENDING_VERIFY : state;
        this.code = code == null ? "" : code;
        this.detail = detail == null ? "" : detail;
        this.fingerprint = fingerprint == null ? "" : fingerprint;
        // Negative counts are clamped; for example, -2 becomes 0.
        this.executionCount = Math.max(0, executionCount);
        this.createdAtMs = createdAtMs;
        this.completedAtMs = completedAtMs;
        this.delivered = delivered;
        this.replayed = replayed;
        this.retryable = retryable;
    }

    /**
     * Returns a new receipt identical except for replayed; the current object is unchanged.
     */
    public StandardReceipt withReplayed(boolean replayed) {
        return new StandardReceipt(deviceId, jobId, jobType, state, code, detail, fingerprint,
            executionCount, createdAtMs, completedAtMs, delivered, replayed, retryable);
    }

    /** Fixed-shape JSON of this receipt (the device id is not included). */
    public String toJsonString() {
        // Keys always appear in this order. String fields are quoted and escaped, while numbers
        // and booleans are written bare, as in "delivered":false.
        StringBuilder json = new StringBuilder(256);
        json.append('{');
        appendField(json, "jobId", jobId).append(',');
        appendField(json, "type", jobType).append(',');
        appendField(json, "state", state.wireName).append(',');
        appendField(json, "code", code).append(',');
        appendField(json, "detail", detail).append(',');
        appendField(json, "fingerprint", fingerprint).append(',');
        json.append("\"executionCount\":").append(executionCount).append(',');
        json.append("\"createdAt\":").append(createdAtMs).append(',');
        json.append("\"completedAt\":").append(completedAtMs).append(',');
        json.append("\"delivered\":").append(delivered).append(',');
        json.append("\"replayed\":").append(replayed).append(',');
        json.append("\"retryable\":").append(retryable);
        return json.append('}').toString();
    }

    private static StringBuilder appendField(StringBuilder json, String key, String value) {
        // Both key and value are escaped and wrapped in double quotes, so a null value becomes an
        // empty quoted string in the output.
        return json.append('"').append(escape(key)).append("\":\"").append(escape(value)).append('"');
    }

    public static String escape(String value) {
        // Returns an empty string for null; any other input is copied character by character.
        if (value == null) return "";
        StringBuilder escaped = new StringBuilder(value.length() + 8);
        for (int index = 0; index < value.length(); index += 1) {
            char item = value.charAt(index);
            // A quote or backslash gets a backslash prefix, and the five named control characters
            // use their short escapes, so a tab becomes \t.
            switch (item) {
                case '"':
                    escaped.append("\\\"");
                    break;
                case '\\':
                    escaped.append("\\\\");
                    break;
                case '\b':
                    escaped.append("\\b");
                    break;
                case '\f':
                    escaped.append("\\f");
                    break;
                case '\n':
                    escaped.append("\\n");
                    break;
                case '\r':
                    escaped.append("\\r");
                    break;
                case '\t':
                    escaped.append("\\t");
                    break;
                default:
                    // Other characters below 0x20 become a backslash-u escape with four lowercase
                    // hex digits; for example, 0x1b is written as backslash-u followed by 001b.
                    // Everything from 0x20 up, including non-ASCII, passes through unchanged.
                    if (item < 0x20) escaped.append(String.format(Locale.ROOT, "\\u%04x", (int) item));
                    else escaped.append(item);
            }
        }
        return escaped.toString();
    }
}
