/*
 * Confirms a workstation's identity from a pairing code by one of two routes. The short-code route
 * takes a pinned certificate fingerprint from an installation asset and derives the address from
 * the code itself. It sends the code to /device/pair-inspect over a socket factory that
 * BindingStore.tls builds from that fingerprint. The long-code route uses the address the user
 * typed and sends only a hash of the code with a fresh nonce to /device/pair-challenge. It then
 * requires an HMAC proof over the nonce, address, observed certificate fingerprint and expiry.
 * Both routes reject expiries outside a 600-second window and return JSON carrying the normalized
 * code.
 */
package local.fila.weixiaoguo.network;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.UUID;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.json.JSONObject;

final class ManualPairing {
    /**
     * Reads the bundled pairing-trust.json asset and refuses anything over 1024 bytes or with a
     * version other than 1; the size check runs before each write, so exactly 1024 bytes is still
     * accepted.
     */
    private static JSONObject installationTrust(Context context) throws Exception {
        JSONObject trust;
        try (InputStream input = context.getAssets().open("pairing-trust.json")) {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[512];
            int read;
            while ((read = input.read(chunk)) != -1) {
                if (buffer.size() + read > 1024) {
                    throw new SecurityException("工作台身份信息无效");
                }
                buffer.write(chunk, 0, read);
            }
            trust = new JSONObject(buffer.toString("UTF-8"));
        }
        if (trust.getInt("v") != 1) {
            throw new SecurityException("请使用当前工作台绑定的安装包");
        }
        return trust;
    }

    static JSONObject authorizeShort(Context context, String rawCode) throws Exception {
        String code = ShortPairingCode.normalize(rawCode);
        String server = ShortPairingCode.server(code);
        String fingerprint;
        // Any failure reading the asset (missing, oversized, malformed JSON or wrong version)
        // becomes an empty fingerprint, which the format check below rejects with a message
        // pointing to the other binding methods.
        try {
            fingerprint = installationTrust(context).optString("fingerprint", "");
        } catch (Exception ignored) {
            fingerprint = "";
        }
        if (!fingerprint.matches("[a-f0-9]{64}")) {
            throw new IOException("独立安装包请使用扫码绑定、16位固定绑定码，或「电脑地址＋WXB绑定码」连接");
        }
        BindingStore.server(server);
        HttpsURLConnection connection =
                (HttpsURLConnection) new URL(server + "/device/pair-inspect").openConnection();
        connection.setSSLSocketFactory(BindingStore.tls(fingerprint));
        connection.setHostnameVerifier(
                (hostname, session) -> true);
        // With redirects off, a 3xx answer is not followed and fails the status check below like
        // any other non-200 status.
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setDoOutput(true);
        byte[] body = new JSONObject().put("code", code)
                .toString().getBytes(StandardCharsets.UTF_8);
        connection.setFixedLengthStreamingMode(body.length);
        try {
            try (OutputStream output = connection.getOutputStream()) {
                output.write(body);
            }
            if (connection.getResponseCode() != 200) {
                throw new IOException("绑定码不正确、已使用或已过期，请在工作台重新生成");
            }
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            try (InputStream input = connection.getInputStream()) {
                byte[] chunk = new byte[1024];
                int read;
                while ((read = input.read(chunk)) != -1) {
                    // The response is capped at 8192 bytes, checked before each write; a larger
                    // body aborts with an IOException.
                    if (buffer.size() + read > 8192) {
                        throw new IOException("绑定响应无效");
                    }
                    buffer.write(chunk, 0, read);
                }
            }
            JSONObject response = new JSONObject(buffer.toString("UTF-8"));
            long expires = response.getLong("expires");
            // Expiry is in Unix seconds, so the clock is converted from milliseconds.
            long now = System.currentTimeMillis() / 1000L;
            // The workstation must echo version 1, the exact address decoded from the code and the
            // fingerprint from the asset; a mismatch throws SecurityException, which the catch
            // clauses below do not translate.
            if (response.getInt("v") != 1
                    || !server.equals(response.getString("server"))
                    || !fingerprint.equals(response.getString("fingerprint"))) {
                throw new SecurityException("绑定码与当前工作台不匹配");
            }
            // Accepts expiries from now up to 600 seconds ahead: with now at 1000, values 1000
            // through 1600 pass, while 999 and 1601 fail.
            if (expires < now || expires > now + 600) {
                throw new IOException("绑定码已过期或手机时间不正确，请重新生成");
            }
            // Returns the workstation's own response with the normalized code stored under "code",
            // replacing any value it sent.
            return response.put("code", code);
        } catch (SSLHandshakeException error) {
            throw new IOException("工作台证书校验失败，请使用扫码绑定或地址+长码绑定");
        } catch (SocketTimeoutException | ConnectException error) {
            throw new IOException("未连接到工作台，请确认电脑和手机网络互通");
        } finally {
            connection.disconnect();
        }
    }

    /**
     * The workstation must show it knows the code by signing this request's nonce, the address and
     * its certificate fingerprint, and the code itself is never transmitted.
     */
    static JSONObject authorize(String server, String pairingCode) throws Exception {
        String code = PairingProof.code(pairingCode);
        String value = server.trim();
        if (!value.contains("://")) {
            value = "https://" + value;
        }
        if (value.endsWith("/")) {
            value = value.substring(0, value.length() - 1);
        }
        // From here on, the string form of the URI returned by BindingStore.server is the value
        // sent, connected to, compared and signed, so all of these must agree exactly.
        URI normalized = BindingStore.server(value);
        // A UUID without dashes gives 32 lowercase hex characters, the exact nonce format
        // PairingProof.verify requires.
        String nonce = UUID.randomUUID().toString().replace("-", "");
        JSONObject request = new JSONObject()
                .put("ticket", PairingProof.ticket(code))
                .put("nonce", nonce)
                .put("server", normalized.toString());
        // Accepts any currently valid certificate; the workstation's identity is
        // checked afterwards through the HMAC proof over its certificate fingerprint.
        TrustManager[] insecure = new TrustManager[]{new X509TrustManager() {
            @Override public void checkClientTrusted(X509Certificate[] chain, String type)
                    throws CertificateException {
                // Only server certificates are handled; a client chain is always refused.
                throw new CertificateException("Not supported");
            }

            @Override public void checkServerTrusted(X509Certificate[] chain, String type)
                    throws CertificateException {
                if (chain == null || chain.length == 0) {
                    throw new CertificateException("Certificate missing");
                }
                chain[0].checkValidity();
            }

            @Override public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        }};
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, insecure, new SecureRandom());
        HttpsURLConnection connection = (HttpsURLConnection)
                new URL(normalized + "/device/pair-challenge").openConnection();
        connection.setSSLSocketFactory(context.getSocketFactory());
        connection.setHostnameVerifier((hostname, session) -> true);
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(12000);
        connection.setReadTimeout(12000);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setDoOutput(true);
        byte[] body = request.toString().getBytes(StandardCharsets.UTF_8);
        connection.setFixedLengthStreamingMode(body.length);
        try {
            try (OutputStream output = connection.getOutputStream()) {
                output.write(body);
            }
            if (connection.getResponseCode() != 200) {
                throw new IOException("绑定码不正确、已重置或请求过多，请核对工作台显示的绑定码");
            }
            // The fingerprint is taken from the leaf certificate of this very connection, after
            // getResponseCode has completed the handshake, so the proof checked below is tied to
            // the certificate actually presented.
            String fingerprint = BindingStore.hex(MessageDigest.getInstance("SHA-256")
                    .digest(connection.getServerCertificates()[0].getEncoded()));
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            try (InputStream input = connection.getInputStream()) {
                byte[] chunk = new byte[1024];
                int read;
                while ((read = input.read(chunk)) != -1) {
                    if (buffer.size() + read > 8192) {
                        throw new IOException("绑定响应无效");
                    }
                    buffer.write(chunk, 0, read);
                }
            }
            JSONObject response = new JSONObject(buffer.toString("UTF-8"));
            long expires = response.getLong("expires");
            long now = System.currentTimeMillis() / 1000L;
            // Every echoed field must match what this request sent or observed, and the proof must
            // equal the HMAC recomputed from the local code, which a workstation without the code
            // cannot produce.
            if (response.getInt("v") != 1
                    || !nonce.equals(response.getString("nonce"))
                    || !normalized.toString().equals(response.getString("server"))
                    || !fingerprint.equals(response.getString("fingerprint"))
                    || !PairingProof.verify(code, nonce, normalized.toString(),
                    fingerprint, expires, response.optString("proof"))) {
                throw new SecurityException("绑定码与工作台身份不匹配，未保存绑定");
            }
            // The same 600-second window is checked after the proof, so the expiry tested is the
            // signed one.
            if (expires < now || expires > now + 600) {
                throw new IOException("绑定码已过期或手机时间不正确，请重新生成后再试");
            }
            // Builds a fresh result from verified values instead of passing through the
            // workstation's response and any extra fields in it.
            return new JSONObject()
                    .put("v", 1)
                    .put("server", normalized.toString())
                    .put("fingerprint", fingerprint)
                    .put("code", code)
                    .put("expires", expires);
        } catch (SocketTimeoutException | ConnectException error) {
            throw new IOException("无法连接电脑地址 " + normalized
                    + "，请确认手机与电脑网络互通");
        } finally {
            connection.disconnect();
        }
    }
}
