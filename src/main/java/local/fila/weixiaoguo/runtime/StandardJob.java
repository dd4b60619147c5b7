package local.fila.weixiaoguo.runtime;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;

/** Normalized task with a SHA-256 fingerprint over its type and payload. */
public final class StandardJob {
    public final String id;
    public final String type;
    public final String payloadJson;
    public final String fingerprint;

    public StandardJob(String id, String type, String payloadJson) {
        if (id == null || id.trim().isEmpty() || id.length() > 128) {
            throw new IllegalArgumentException("任务编号无效");
        }
        if (type == null || type.trim().isEmpty() || type.length() > 80) {
            throw new IllegalArgumentException("任务类型无效");
        }
        this.id = id.trim();
        this.type = type.trim();
        this.payloadJson = payloadJson == null ? "{}" : payloadJson;
        this.fingerprint = sha256(this.type + "\u0000" + this.payloadJson);
    }

    public static String sha256(String value) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] bytes = digest.digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder(bytes.length * 2);
            for (byte item : bytes) hex.append(String.format(Locale.ROOT, "%02x", item & 0xff));
            return hex.toString();
        } catch (Exception error) {
            throw new IllegalStateException(error);
        }
    }

    public static String maskId(String value) {
        if (value == null || value.isEmpty()) return "-";
        if (value.length() <= 6) return value.substring(0, Math.min(2, value.length())) + "***";
        return value.substring(0, 4) + "***" + value.substring(value.length() - 2);
    }
}
