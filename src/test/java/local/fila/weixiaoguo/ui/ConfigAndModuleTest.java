/*
 * Tests the config backup screen (ConfigRestoreActivity), the module panel (ModulePanelActivity)
 * and how the overlay panel reaches them. startApp from AppTestBase brings up
 * ControlBridgeService; panel rows and dialog rows are clicked by their labels, and the activities
 * or services this starts are read back from Robolectric's shadow of the application. State is set
 * up by writing straight through WxgConfigStore and checked by reading it back after the UI acts.
 */
package local.fila.weixiaoguo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import local.fila.weixiaoguo.AppTestBase;
import local.fila.weixiaoguo.config.WxgConfigStore;
import local.fila.weixiaoguo.network.ControlBridgeService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class ConfigAndModuleTest extends AppTestBase {
    @Test
    public void bothOpenFromThePanel() {
        startApp();
        // getNextStartedActivity removes the intent it returns, so the next check sees only the
        // console's intent.
        clickRow(openPanel(), "恢复企微配置");
        assertEquals(ConfigRestoreActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // The console row sits in the 更多设置 dialog, not on the panel itself.
        clickRow(openPanel(), "更多设置");
        clickRow(dialogView(ShadowAlertDialog.getLatestAlertDialog()), "打开微小宝控制台");
        assertEquals(ModulePanelActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aSavedBackupRestoresItsValues() throws Exception {
        ControlBridgeService service = startApp();
        // The service starts in the foreground; the end of the test checks that it leaves it.
        assertFalse(shadowOf(service).isForegroundStopped());
        View screen = screen(ConfigRestoreActivity.class).get().getWindow().getDecorView();
        assertTrue(texts(screen).contains("暂无配置备份"));
        // The backup taken next holds chargeHigh 70 and keepAliveEnabled false.
        WxgConfigStore.updateConfig(app, config -> config.put("chargeHigh", 70).put("keepAliveEnabled", false));
        find(screen, "备份当前配置").performClick();
        // Changes made after the backup; restoring must bring chargeHigh back to 70 and must not
        // keep readRetry false.
        WxgConfigStore.updateConfig(app, config -> config.put("chargeHigh", 90).put("readRetry", false)
                .put("keepAliveEnabled", true));
        // Taps the new backup's entry, then confirms in the dialog that follows.
        find(screen, "config-").performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(70, WxgConfigStore.loadConfig(app).getInt("chargeHigh"));
        assertTrue(WxgConfigStore.loadConfig(app).getBoolean("readRetry"));
        // Restoring starts ControlBridgeService again; Robolectric does not run a started service
        // by itself, so the intent is handed to onStartCommand here, and the service is expected
        // to leave the foreground under the restored config.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ControlBridgeService.class.getName(), started.getComponent().getClassName());
        service.onStartCommand(started, 0, 2);
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void aBrokenBackupIsRefused() throws Exception {
        // A JSON array instead of an object: restoring it must be refused with a toast naming the
        // file, and no config file may be created.
        Files.write(new File(WxgConfigStore.backupsDir(app), "broken.json").toPath(),
                "[\"chargeHigh\", 70]".getBytes(StandardCharsets.UTF_8));
        View screen = screen(ConfigRestoreActivity.class).get().getWindow().getDecorView();
        find(screen, "broken.json").performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("备份文件无效，未恢复：broken.json", ShadowToast.getTextOfLatestToast());
        assertFalse(WxgConfigStore.configFile(app).exists());
    }

    @Test
    public void modulePanelShowsTheModuleFile() throws Exception {
        // A pid no process is expected to have, so the panel must show the WeCom process as not
        // running.
        WxgConfigStore.updateWeWorkRuntime(app, runtime -> runtime.put("pineReady", true).put("wecomPid", 999_999_999));
        ActivityController<ModulePanelActivity> panel = screen(ModulePanelActivity.class);
        String shown = texts(panel.get().getWindow().getDecorView());
        assertTrue(shown, shown.contains("模块安装包：未安装"));
        assertTrue(shown, shown.contains("Pine Hook：已就绪\n企微进程：未运行\n企微登录：未登录"));
        // The test JVM's own pid, a process that is sure to be alive.
        int live = (int) ProcessHandle.current().pid();
        WxgConfigStore.updateWeWorkRuntime(app, runtime -> runtime.put("wecomPid", live));
        // 2048 zero bytes: 2048 / 1024 gives the "2.0 KB" shown.
        Files.write(WxgConfigStore.moduleApkFile(app).toPath(), new byte[2048]);
        // The panel is expected to refresh its text on resume.
        panel.pause().resume();
        shown = texts(panel.get().getWindow().getDecorView());
        assertTrue(shown, shown.contains("模块安装包：2.0 KB · "));
        assertTrue(shown, shown.contains("企微进程：PID " + live));
    }

    /**
     * setup takes the activity through create, start and resume, so its views are laid out.
     */
    private static <T extends Activity> ActivityController<T> screen(Class<T> type) {
        return Robolectric.buildActivity(type).setup();
    }
}
