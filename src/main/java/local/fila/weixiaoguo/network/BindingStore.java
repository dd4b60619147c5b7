/*
 * The phone's binding to one desktop workstation: the workstation's address rules, the TLS pin on
 * its certificate, and binding.json beside the app's other files, written atomically.
 */
package local.fila.weixiaoguo.network;

import android.content.Context;

import java.io.File;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import local.fila.weixiaoguo.config.WxgConfigStore;

import org.json.JSONObject;

/** 工作台绑定：地址规则、证书指纹固定与 binding.json 持久化。 */
public final class BindingStore {
    /** 工作台默认端口。 */
    static final int DEFAULT_PORT = 8765;

    private BindingStore() {}

    public static String hex(byte[] bytes) {
        return PairingProof.hex(bytes);
    }

    /** 只接受 https://主机[:端口]，返回带端口的规范地址。 */
    public static URI server(String value) {
        URI uri;
        try {
            uri = new URI(value == null ? "" : value.trim());
        } catch (Exception e) {
            throw new IllegalArgumentException("电脑地址格式无效");
        }
        if (!"https".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null
                || uri.getRawUserInfo() != null
                || (uri.getRawPath() != null && !uri.getRawPath().isEmpty())
                || uri.getRawQuery() != null || uri.getRawFragment() != null) {
            throw new IllegalArgumentException("电脑地址只能是 https://主机[:端口]");
        }
        int port = uri.getPort() == -1 ? DEFAULT_PORT : uri.getPort();
        return URI.create("https://" + uri.getHost() + ":" + port);
    }

    /** 只信任 SHA-256 指纹与绑定一致的工作台证书。 */
    public static SSLSocketFactory tls(String fingerprint) throws Exception {
        TrustManager pinned = new X509TrustManager() {
            @Override public void checkClientTrusted(X509Certificate[] chain, String type)
                    throws CertificateException {
                throw new CertificateException("Not supported");
            }

            @Override public void checkServerTrusted(X509Certificate[] chain, String type)
                    throws CertificateException {
                if (chain == null || chain.length == 0 || fingerprint == null) {
                    throw new CertificateException("Certificate missing");
                }
                try {
                    String actual = hex(MessageDigest.getInstance("SHA-256")
                            .digest(chain[0].getEncoded()));
                    if (!MessageDigest.isEqual(actual.getBytes(StandardCharsets.US_ASCII),
                            fingerprint.getBytes(StandardCharsets.US_ASCII))) {
                        throw new CertificateException("工作台证书与绑定不一致");
                    }
                } catch (CertificateException e) {
                    throw e;
                } catch (Exception e) {
                    throw new CertificateException(e);
                }
            }

            @Override public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        };
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, new TrustManager[]{pinned}, new SecureRandom());
        return context.getSocketFactory();
    }

    private static File file(Context context) {
        return new File(WxgConfigStore.hostWxgDir(context), "binding.json");
    }

    /** 已保存的绑定，没有时为 null。 */
    public static synchronized JSONObject load(Context context) {
        JSONObject binding = WxgConfigStore.readJsonOrEmpty(file(context));
        return binding.length() == 0 ? null : binding;
    }

    static synchronized void save(Context context, JSONObject binding) throws Exception {
        WxgConfigStore.writeAtomically(file(context),
                binding.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** 地址留空时按短绑定码绑定，否则按「电脑地址＋WXB绑定码」；成功后保存并返回绑定。 */
    public static JSONObject pair(Context context, String address, String code) throws Exception {
        JSONObject binding = address == null || address.trim().isEmpty()
                ? ManualPairing.authorizeShort(context, code)
                : ManualPairing.authorize(address, code);
        save(context, binding);
        return binding;
    }
}
