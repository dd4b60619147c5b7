/*
 * Tests the floating bubble and its settings panel that ControlBridgeService shows: OverlayDock's
 * position math, dragging and docking, keeping the position in the "wxg_overlay_prefs"
 * preferences, rotation, the status rows, and settings dialogs writing into WxgConfigStore.
 * overlayViews() from AppTestBase lists the overlay windows; index 0 is the bubble or the open
 * panel, and params() reads its window layout params.
 */
package local.fila.weixiaoguo.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Switch;

import local.fila.weixiaoguo.AppTestBase;
import local.fila.weixiaoguo.config.WxgConfigStore;
import local.fila.weixiaoguo.network.ControlBridgeService;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class OverlayTest extends AppTestBase {
    @Test
    public void dockArithmetic() {
        // Docked left gives 0; docked right gives width minus size: 320 − 48 = 272.
        assertEquals(0, OverlayDock.x(false, 48, 320));
        assertEquals(272, OverlayDock.x(true, 48, 320));
        // y is held between the margin and height − size − margin: −5 becomes 8, 900 becomes 470 −
        // 48 − 8 = 414, and 100 stays.
        assertEquals(8, OverlayDock.y(-5, 48, 470, 8));
        assertEquals(414, OverlayDock.y(900, 48, 470, 8));
        assertEquals(100, OverlayDock.y(100, 48, 470, 8));
        // With the upper bound −10 below the lower bound 0, the result is 0.
        assertEquals(0, OverlayDock.clamp(50, 0, -10));
        // These two agree with comparing the bubble's centre to half the width: 137 + 24 = 161 is
        // past 160, while 136 + 24 = 160 is not.
        assertTrue(OverlayDock.right(137, 48, 320));
        assertFalse(OverlayDock.right(136, 48, 320));
    }

    @Test
    public void bubbleOpensOnTapAndDocksWhereDropped() {
        ControlBridgeService service = startApp();
        // The bubble is the first child of the first overlay window: an icon, then a view with a
        // background.
        ViewGroup bubble = (ViewGroup) ((ViewGroup) overlayViews().get(0)).getChildAt(0);
        assertNotNull(((ImageView) bubble.getChildAt(0)).getDrawable());
        assertNotNull(bubble.getChildAt(1).getBackground());
        // It starts docked right, at the same 272 as in dockArithmetic.
        assertEquals(272, params().x);

        // Dragged left to x 60; on release it docks to the left edge and saves both the side and
        // the height.
        touch(bubble, MotionEvent.ACTION_DOWN, 300, 200);
        touch(bubble, MotionEvent.ACTION_MOVE, 60, 400);
        touch(bubble, MotionEvent.ACTION_UP, 60, 400);
        SharedPreferences prefs = app.getSharedPreferences("wxg_overlay_prefs", Context.MODE_PRIVATE);
        assertEquals(0, params().x);
        assertFalse(prefs.getBoolean("overlayDockRight", true));
        assertEquals(360, prefs.getInt("overlayY", -1));

        // Landscape clamps the bubble for the moment; back in portrait it returns to the drop height.
        for (String turn : new String[]{"+land", "+port"}) {
            // In landscape y is clamped to 264 for the smaller height, while the saved 360 stays
            // untouched, so back in portrait it returns to 360.
            RuntimeEnvironment.setQualifiers(turn);
            service.onConfigurationChanged(new Configuration());
            idle();
            assertEquals(0, params().x);
            assertEquals(turn.equals("+land") ? 264 : 360, params().y);
        }
        assertEquals(360, prefs.getInt("overlayY", -1));
        // After the drag and rotations, the bubble still opens the panel.
        assertTrue(texts(openPanel()).contains("中控状态"));
    }

    @Test
    public void panelRowsShowBatteryAndContainerState() {
        battery(72, true);
        WxgConfigStore.updateWeWorkRuntime(app, runtime -> runtime.put("wecomPid", 1).put("loggedIn", true));
        startApp();
        // Waits until the service has published telemetry before reading the rows.
        await(() -> ControlBridgeService.latestTelemetry != null);
        String panel = texts(openPanel());
        assertTrue(panel, panel.contains("72% · 充电 · 免Root"));
        assertTrue(panel, panel.contains("已登录 · 运行中"));
        assertEquals(31.2, ControlBridgeService.latestTelemetry.optDouble("temperature"), 0.001);
    }

    @Test
    public void panelSettingsLandInConfigUnderItsNames() throws Exception {
        startApp();
        View panel = openPanel();
        // Turns the keep-alive switch off; its key must become false.
        find(panel, "进程与前台守护").performClick();
        idle();
        clickRow(overlayViews().get(0), "电池与充电监控");
        AlertDialog charge = ShadowAlertDialog.getLatestAlertDialog();
        find(dialogView(charge), "开启满电通知提醒").performClick();
        // The charge limit field is found by its current text, 85, and set to 90.
        find(dialogView(charge), "85").setText("90");
        charge.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        clickRow(overlayViews().get(0), "更多设置");
        AlertDialog more = ShadowAlertDialog.getLatestAlertDialog();
        // Flips each switch once: pad mode to true, read retry to false, restart-on-failure to
        // true.
        for (String label : new String[]{"使用平板登录", "读取失败自动重试", "连续读取异常后自动重启企微"}) {
            find(dialogView(more), label).performClick();
        }
        more.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        JSONObject config = WxgConfigStore.loadConfig(app);
        assertFalse(config.getBoolean("keepAliveEnabled"));
        assertTrue(config.getBoolean("batteryAlertEnabled"));
        assertEquals(90, config.getInt("chargeHigh"));
        assertTrue(config.getBoolean("padModeEnabled"));
        assertFalse(config.getBoolean("readRetry"));
        assertTrue(config.getBoolean("restartOnReadFailure"));
        // The values must be stored under the config keys named above, not under "guard" or
        // "padMode".
        assertFalse(config.has("guard") || config.has("padMode"));
        panel = overlayViews().get(0);
        assertFalse(((Switch) find(panel, "进程与前台守护")).isChecked());
        assertTrue(texts(panel).contains("提醒90%"));

        clickRow(panel, "更多设置");
        // Hiding the overlay must clear its enabled flag and remove every overlay window.
        clickRow(dialogView(ShadowAlertDialog.getLatestAlertDialog()), "隐藏悬浮窗");
        assertFalse(WxgConfigStore.isOverlayEnabled(app));
        assertTrue(overlayViews().isEmpty());
    }

    @Test
    public void chargeLimitOutsideRangeIsRefused() {
        startApp();
        clickRow(openPanel(), "电池与充电监控");
        AlertDialog charge = ShadowAlertDialog.getLatestAlertDialog();
        // 96 is above the 95% limit: a toast names the range, the dialog stays open and no config
        // file is written.
        find(dialogView(charge), "85").setText("96");
        charge.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("提醒上限请输入 20%—95%", ShadowToast.getTextOfLatestToast());
        assertTrue(charge.isShowing());
        assertFalse(WxgConfigStore.configFile(app).exists());
    }

    private WindowManager.LayoutParams params() {
        return (WindowManager.LayoutParams) overlayViews().get(0).getLayoutParams();
    }
}
