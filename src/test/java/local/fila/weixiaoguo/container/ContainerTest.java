package local.fila.weixiaoguo.container;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.res.Configuration;
import android.view.View;

import java.io.File;
import java.nio.file.Files;

import local.fila.weixiaoguo.AppTestBase;
import local.fila.weixiaoguo.config.WxgConfigStore;
import local.fila.weixiaoguo.network.ControlBridgeService;
import local.fila.weixiaoguo.runtime.DiagnosticsLedger;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class ContainerTest extends AppTestBase {
    @Test
    public void versionLineShowsTheContainerMessenger() {
        ControlBridgeService service = startApp();
        assertTrue(texts(openPanel()).contains("容器企微 未安装"));
        installWeWork("4.1.22", 41022);
        service.onConfigurationChanged(new Configuration());
        idle();
        assertTrue(texts(overlayViews().get(0)).contains("微小果 1.0.0  ·  容器企微 4.1.22 (41022)"));
    }

    @Test
    public void openAndRestartStartTheMessenger() {
        startApp();
        openMessenger();
        await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).equals("操作失败：容器内未安装企业微信"));
        assertEquals("ACTION_FAILED:launchWecom", DiagnosticsLedger.lastErrorCode());

        installWeWork("4.1.22", 41022);
        openMessenger();
        await(() -> "已在容器内打开企业微信".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        assertEquals(1, weworkLaunches());
        clickRow(openPanel(), "重启企业微信");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> "已重启容器内企业微信".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        assertEquals(1, weworkLaunches());
        assertEquals("已重启容器内企业微信", DiagnosticsLedger.lastSuccessStage());
    }

    @Test
    public void cleanCacheEmptiesOnlyTheCacheFolders() throws Exception {
        File data = weworkData();
        String[] kept = {"databases/message.db", "shared_prefs/login.xml", "files/config.dat"};
        for (String name : new String[]{"cache/a.bin", "cache/img/b.bin", "code_cache/c.dex", kept[0], kept[1], kept[2]}) {
            new File(data, name).getParentFile().mkdirs();
            Files.write(new File(data, name).toPath(), new byte[1024]);
        }
        startApp();
        clickRow(openPanel(), "清理企业微信缓存");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("已清理企业微信缓存"));
        assertArrayEquals(new String[0], new File(data, "cache").list());
        assertArrayEquals(new String[0], new File(data, "code_cache").list());
        for (String name : kept) assertTrue(name, new File(data, name).isFile());
    }

    @Test
    public void refreshRebuildsTheTelemetry() throws Exception {
        startApp();
        await(() -> ControlBridgeService.latestTelemetry != null);
        WxgConfigStore.updateWeWorkRuntime(app, runtime -> runtime.put("wecomPid", 1)
                .put("loginAccountId", "zhang.san").put("pineReady", true));
        clickRow(openPanel(), "中控状态");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("已刷新：未绑定工作台"));
        assertEquals("zhang.san", ControlBridgeService.latestTelemetry.getString("loginAccountId"));
        assertEquals(1, ControlBridgeService.latestTelemetry.getInt("wecomPid"));
        assertTrue(texts(overlayViews().get(0)).contains("已启动 · 待登录"));
    }

    /** 容器企微状态 → 打开企微. */
    private void openMessenger() {
        View panel = openPanel();
        clickRow(panel, "容器企微状态");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }
}
