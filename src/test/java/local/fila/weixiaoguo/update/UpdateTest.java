/*
 * Runs the in-app update flow from SettingsActivity against an HTTPS UpdateServer that serves
 * target/standin/update-site on port 443. Each test writes update/latest.json with release(),
 * opens settings with auto_check_update so the check starts by itself, then awaits the dialogs,
 * toasts or started intents that the check and download produce off the main thread. A release
 * with versionCode 1 counts as current and one with 2 as newer.
 */
package local.fila.weixiaoguo.update;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.provider.Settings;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.CookieHandler;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import local.fila.weixiaoguo.AppTestBase;
import local.fila.weixiaoguo.network.BindingStore;
import local.fila.weixiaoguo.ui.SettingsActivity;
import local.fila.weixiaoguo.ui.WeiXiaoGuoUiTracker;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.UpdateServer;

/** Against the update server stand-in; updates.example points here through the test JVM's hosts file. */
public class UpdateTest extends AppTestBase {
    /**
     * The bytes served as the package, hashed for the expected SHA-256 and compared with what the
     * installer intent points at.
     */
    private static final byte[] PACKAGE = "new weixiaoguo package".getBytes(StandardCharsets.UTF_8);
    private final File site = new File("target/standin/update-site");
    private UpdateServer server;

    @Before
    public void startServer() throws Exception {
        // Creates the folder and the package file that the release URLs point to.
        new File(site, "update").mkdirs();
        Files.write(new File(site, "update/weixiaoguo-1.1.0.apk").toPath(), PACKAGE);
        // Port 443 is the default for HTTPS, so the URLs need no port.
        server = new UpdateServer(site, 443, new File("target/standin/update-server.p12"));
        KeyStore trust = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(server.trustStore)) {
            trust.load(in, "changeit".toCharArray());
        }
        // Builds a TLS context that trusts only the certificates in the server's trust store and
        // makes it the JVM-wide default for HttpsURLConnection, so the app's requests reach the
        // server.
        TrustManagerFactory trusted = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trusted.init(trust);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(null, trusted.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
    }

    @After
    public void stopServer() {
        server.stop();
        // CookieHandler.setDefault is JVM-wide; clearing it keeps the blocking handler of the
        // cancel test from holding other tests' downloads.
        CookieHandler.setDefault(null);
    }

    @Test
    public void newerVersionDownloadsAndOpensTheInstaller() throws Exception {
        release(2, "https://updates.example/update/weixiaoguo-1.1.0.apk", sha256(PACKAGE));
        // Without this grant the flow opens the unknown-sources settings page instead of the
        // installer.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        startApp();
        clickRow(openPanel(), "软件更新");
        // The 软件更新 row only starts SettingsActivity with auto_check_update true; the test builds
        // that activity from the same intent, since Robolectric just records started activities.
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertTrue(settings.getBooleanExtra("auto_check_update", false));
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class, settings).setup().get();
        AlertDialog offer = awaitDialog("微小果在线更新");
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent install = awaitStarted(activity);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        // The package is saved under cache/updates and shared through the app's FileProvider
        // authority; reading that URI must give back the served bytes.
        assertEquals("content://local.fila.weixiaoguo.fileprovider/cache/updates/weixiaoguo-1.1.0.apk",
                install.getData().toString());
        assertEquals("application/vnd.android.package-archive", install.getType());
        try (InputStream in = app.getContentResolver().openInputStream(install.getData())) {
            assertArrayEquals(PACKAGE, in.readAllBytes());
        }
    }

    @Test
    public void cancellingAfterTheLastChunkOpensNoInstaller() throws Exception {
        release(2, "https://updates.example/update/weixiaoguo-1.1.0.apk", sha256(PACKAGE));
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        // Holds the package request until the cancel is queued; the main looper then stays idle
        // until the download thread has read, verified and posted its result.
        CountDownLatch held = new CountDownLatch(1);
        // HttpURLConnection asks the default CookieHandler for headers before each request, so
        // blocking in get for ".apk" stalls only the package request.
        CookieHandler.setDefault(new CookieHandler() {
            @Override
            public Map<String, List<String>> get(URI uri, Map<String, List<String>> headers) throws IOException {
                try {
                    if (uri.getPath().endsWith(".apk")) held.await();
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
                return Collections.emptyMap();
            }

            @Override
            public void put(URI uri, Map<String, List<String>> headers) {
            }
        });
        SettingsActivity activity = openSettings();
        awaitDialog("微小果在线更新").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Cancels the progress dialog while the package request is still held.
        ShadowDialog.getLatestDialog().cancel();
        // Found by its name, wxg-update-dl; it is alive here because it is blocked on the latch.
        Thread download = Thread.getAllStackTraces().keySet().stream()
                .filter(thread -> thread.getName().equals("wxg-update-dl")).findFirst().get();
        held.countDown();
        // Waits up to ten seconds for the download thread to finish.
        download.join(10_000);
        idle();
        // The file is kept in the cache, but no installer may be started after the cancel.
        assertTrue(new File(activity.getCacheDir(), "updates/weixiaoguo-1.1.0.apk").isFile());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void withoutTheInstallGrantTheSettingsPageOpens() throws Exception {
        release(2, "https://updates.example/update/weixiaoguo-1.1.0.apk", sha256(PACKAGE));
        SettingsActivity activity = openSettings();
        awaitDialog("微小果在线更新").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Without the grant, the manage-unknown-sources settings are opened and a pending system
        // dialog is recorded.
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, awaitStarted(activity).getAction());
        assertTrue(WeiXiaoGuoUiTracker.isSystemDialogPending());
    }

    @Test
    public void aHashMismatchIsRefusedAndThePartialFileRemoved() throws Exception {
        // The declared hash is of other bytes, so the check fails.
        release(2, "https://updates.example/update/weixiaoguo-1.1.0.apk", sha256("other".getBytes(StandardCharsets.UTF_8)));
        SettingsActivity activity = openSettings();
        awaitDialog("微小果在线更新").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> "更新失败：安装包 SHA-256 校验失败，已自动删除损坏文件".equals(ShadowToast.getTextOfLatestToast()));
        // File.list gives null for a missing folder, so this needs the updates folder to exist and
        // be empty.
        assertArrayEquals(new String[0], new File(activity.getCacheDir(), "updates").list());
    }

    @Test
    public void aPlainHttpDownloadIsRefused() throws Exception {
        // A plain http download URL fails at the check itself, before any offer dialog.
        release(2, "http://updates.example/update/weixiaoguo-1.1.0.apk", sha256(PACKAGE));
        openSettings();
        await(() -> "检查更新失败：下载地址必须是 HTTPS".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void theSameVersionIsCurrent() throws Exception {
        // The same versionCode as the installed app gives the "already latest" dialog.
        release(1, "https://updates.example/update/weixiaoguo-1.1.0.apk", sha256(PACKAGE));
        openSettings();
        assertNotNull(awaitDialog("当前已是最新版本"));
    }

    private SettingsActivity openSettings() {
        return Robolectric.buildActivity(SettingsActivity.class,
                new Intent(app, SettingsActivity.class).putExtra("auto_check_update", true)).setup().get();
    }

    /**
     * Overwrites latest.json; size is always the real package length.
     */
    private void release(long versionCode, String url, String sha256) throws Exception {
        Files.write(new File(site, "update/latest.json").toPath(), new JSONObject()
                .put("versionName", "1.1.0").put("versionCode", versionCode).put("downloadUrl", url)
                .put("sha256", sha256).put("size", PACKAGE.length).toString().getBytes(StandardCharsets.UTF_8));
    }

    private static AlertDialog awaitDialog(String title) {
        // The latest dialog is null until one shows; getTitle gives a CharSequence, hence
        // String.valueOf.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && title.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static Intent awaitStarted(SettingsActivity activity) {
        // getNextStartedActivity removes the intent it returns, so the lambda keeps the one it
        // found in a one-slot array.
        Intent[] started = new Intent[1];
        await(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return started[0];
    }

    private static String sha256(byte[] data) throws Exception {
        // Hex-encodes the digest with BindingStore.hex for the sha256 field of latest.json.
        return BindingStore.hex(MessageDigest.getInstance("SHA-256").digest(data));
    }
}
