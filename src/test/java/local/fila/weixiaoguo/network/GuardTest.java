package local.fila.weixiaoguo.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;

import local.fila.weixiaoguo.AppTestBase;
import local.fila.weixiaoguo.config.WxgConfigStore;
import local.fila.weixiaoguo.ui.DiagnosticsActivity;
import local.fila.weixiaoguo.ui.WeiXiaoGuoUiTracker;

import org.junit.Test;
import org.robolectric.Robolectric;

public class GuardTest extends AppTestBase {
    /** Above any pid the kernel hands out. */
    private static final int DEAD_PID = 999_999_999;

    @Test
    public void guardKeepsTheServiceInTheForeground() {
        ControlBridgeService service = startApp();
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        assertFalse(shadowOf(service).isForegroundStopped());
        find(openPanel(), "进程与前台守护").performClick();
        idle();
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void aDeadMessengerIsRelaunchedOnce() {
        installWeWork("4.1.22", 41022);
        WxgConfigStore.updateWeWorkRuntime(app, runtime -> runtime.put("wecomPid", DEAD_PID));
        ControlBridgeService service = startApp();
        settle(service);
        beat();
        settle(service);
        assertEquals(1, weworkLaunches());
        assertEquals(0, ControlBridgeService.latestTelemetry.optInt("wecomPid", -1));
        String shown = texts(Robolectric.buildActivity(DiagnosticsActivity.class).setup().get().getWindow().getDecorView());
        assertTrue(shown, shown.contains("最近守护事件：企业微信进程 " + DEAD_PID + " 已退出，已自动重新打开"));
    }

    @Test
    public void nothingIsRelaunchedDuringASystemDialogOrWithTheGuardOff() {
        installWeWork("4.1.22", 41022);
        WxgConfigStore.updateWeWorkRuntime(app, runtime -> runtime.put("wecomPid", DEAD_PID));
        WeiXiaoGuoUiTracker.onSystemDialogPending(60_000L);
        ControlBridgeService service = startApp();
        settle(service);
        assertEquals(0, weworkLaunches());
        WeiXiaoGuoUiTracker.onSystemDialogPending(0L);
        WxgConfigStore.updateConfig(app, config -> config.put("keepAliveEnabled", false));
        settle(service);
        assertEquals(0, weworkLaunches());
    }

    @Test
    public void fullChargeAlertOncePerPlugIn() {
        WxgConfigStore.updateConfig(app, config -> config.put("batteryAlertEnabled", true).put("chargeHigh", 85));
        battery(84, true);
        ControlBridgeService service = startApp();
        settle(service);
        assertEquals(0, chargeAlerts());
        battery(85, true);
        settle(service);
        assertEquals(1, chargeAlerts());
        app.getSystemService(NotificationManager.class).cancelAll();
        settle(service);
        assertEquals(0, chargeAlerts());
        battery(90, false);
        settle(service);
        assertEquals(0, chargeAlerts());
        battery(90, true);
        settle(service);
        assertEquals(1, chargeAlerts());
    }

    private int chargeAlerts() {
        int count = 0;
        for (Notification posted : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
            if (String.valueOf(posted.extras.getCharSequence(Notification.EXTRA_TITLE)).startsWith("电量已充到")) count++;
        }
        return count;
    }
}
