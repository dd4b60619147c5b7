/*
 * Normalizes long pairing codes and performs the hash and HMAC steps of the challenge exchange.
 * The SHA-256 ticket identifies the code without revealing it, and verify recomputes the HMAC
 * keyed by the code to compare it with the received proof.
 */
package local.fila.weixiaoguo.network;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

final class PairingProof {
    /**
     * Uppercases the input, strips spaces and hyphens, and drops a WXB prefix only when the result
     * is 15 characters; "wxb-abcd efgh jkmn" becomes "ABCDEFGHJKMN", and null fails like any
     * malformed code.
     */
    static String code(String value) {
        String code = value == null ? "" : value.toUpperCase(Locale.ROOT)
                .replaceAll("[\\s-]", "");
        if (code.length() == 15 && code.startsWith("WXB")) {
            code = code.substring(3);
        }
        if (!code.matches("[23456789ABCDEFGHJKLMNPQRSTUVWXYZ]{12}")) {
            throw new IllegalArgumentException("请输入工作台生成的 WXB 绑定码");
        }
        return code;
    }

    static String hex(byte[] bytes) {
        StringBuilder text = new StringBuilder(bytes.length * 2);
        for (byte value : bytes) {
            text.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        }
        return text.toString();
    }

    static String ticket(String code) throws Exception {
        return hex(MessageDigest.getInstance("SHA-256")
                .digest(code.getBytes(StandardCharsets.US_ASCII)));
    }

    static String sign(String code, String nonce, String server, String fingerprint,
            long expires) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(
                code.getBytes(StandardCharsets.US_ASCII), "HmacSHA256"));
        // Fields are joined by newlines after a fixed tag, so the workstation must build the
        // identical string byte for byte, with expires in decimal.
        String message = "WXB-PAIR-1\n" + nonce + "\n" + server + "\n"
                + fingerprint + "\n" + expires;
        return hex(mac.doFinal(message.getBytes(StandardCharsets.US_ASCII)));
    }

    static boolean verify(String code, String nonce, String server, String fingerprint,
            long expires, String proof) throws Exception {
        // Malformed inputs return false before any HMAC is computed; the comparison uses
        // MessageDigest.isEqual rather than String.equals.
        if (!nonce.matches("[a-f0-9]{32}") || !fingerprint.matches("[a-f0-9]{64}")
                || proof == null || !proof.matches("[a-f0-9]{64}")) {
            return false;
        }
        return MessageDigest.isEqual(
                sign(code, nonce, server, fingerprint, expires)
                        .getBytes(StandardCharsets.US_ASCII),
                proof.getBytes(StandardCharsets.US_ASCII));
    }
}
