package local.fila.weixiaoguo;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import local.fila.weixiaoguo.config.WxgConfigStore;
import local.fila.weixiaoguo.network.ControlBridgeService;
import local.fila.weixiaoguo.runtime.RuntimeHolder;
import local.fila.weixiaoguo.ui.MainActivity;
import local.fila.weixiaoguo.ui.WeiXiaoGuoUiTracker;

import standin.Workstation;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** Shared set-up: a fresh app state per test, and the host's part (launcher, service, screen). */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected static final String WEWORK = "com.tencent.wework";
    protected Application app;
    protected final ByteArrayOutputStream workstationLog = new ByteArrayOutputStream();
    private final List<Workstation> workstations = new ArrayList<>();
    private ServiceController<ControlBridgeService> service;

    @Before
    public void freshState() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Static state outlives a test under Robolectric: point it at this test's folders.
        WxgConfigStore.initHostBaseDir(app.getFilesDir());
        for (String name : new String[]{"sDispatcher", "sReconciled"}) {
            Field field = RuntimeHolder.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, name.equals("sDispatcher") ? null : false);
        }
        ControlBridgeService.online = false;
        ControlBridgeService.latestTelemetry = null;
        WeiXiaoGuoUiTracker.onSystemDialogPending(0);
        ShadowSettings.setCanDrawOverlays(true);
    }

    @After
    public void stopService() {
        if (service != null) service.destroy();
        for (Workstation started : workstations) started.stop();
    }

    /** The workstation stand-in on 127.0.0.1 (0: any free port); what it prints goes to the log. */
    protected Workstation workstation(int port) throws Exception {
        Workstation started = new Workstation(port, new File("target/standin/workstation.p12"),
                List.of("ABCDEFGH"), new PrintStream(workstationLog, true, "UTF-8"));
        workstations.add(started);
        return started;
    }

    /** Starts MainActivity as the launcher would, then the service it asks for. */
    protected ControlBridgeService startApp() {
        Robolectric.buildActivity(MainActivity.class).setup();
        Intent started = shadowOf(app).getNextStartedService();
        service = Robolectric.buildService(ControlBridgeService.class, started).create().startCommand(0, 1);
        idle();
        return service.get();
    }

    /** One more beat of the service's 15 s timer. */
    protected void beat() {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(15));
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (worker threads finish in between). */
    protected static void await(BooleanSupplier condition) {
        for (int i = 0; i < 800; i++) {
            idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("condition not reached");
    }

    /** The windows shown over other apps (the bubble or the panel, and their dialogs). */
    protected List<View> overlayViews() {
        List<View> views = new ArrayList<>();
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(WindowManager.class))).getViews()) {
            if (((WindowManager.LayoutParams) view.getLayoutParams()).type
                    == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY) views.add(view);
        }
        return views;
    }

    /** Taps the bubble open and returns the panel. */
    protected View openPanel() {
        View bubble = ((ViewGroup) overlayViews().get(0)).getChildAt(0);
        touch(bubble, MotionEvent.ACTION_DOWN, 10, 10);
        touch(bubble, MotionEvent.ACTION_UP, 10, 10);
        idle();
        return overlayViews().get(0);
    }

    protected static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /** The sticky battery broadcast, as the system keeps it. */
    protected void battery(int level, boolean plugged) {
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_PLUGGED, plugged ? BatteryManager.BATTERY_PLUGGED_AC : 0)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, 312));
    }

    /** Asks the service for a refresh and waits for its toast: every earlier beat has finished. */
    protected static void settle(ControlBridgeService service) {
        service.localAction("refresh");
        await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("已刷新"));
        ShadowToast.reset();
    }

    /** How many times the messenger's launch intent was started since the last call. */
    protected int weworkLaunches() {
        int count = 0;
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (i.getComponent() != null && WEWORK.equals(i.getComponent().getPackageName())) count++;
        }
        return count;
    }

    protected static View dialogView(android.app.Dialog dialog) {
        return dialog.getWindow().getDecorView();
    }

    /** All texts under a view, one per line. */
    protected static String texts(View view) {
        StringBuilder out = new StringBuilder();
        if (view instanceof TextView) out.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return out.toString();
    }

    /** The first TextView under the view whose text (or, with hint, whose hint) starts so. */
    protected static TextView find(View view, String text) {
        return find(view, text, false);
    }

    protected static TextView find(View view, String text, boolean hint) {
        if (view instanceof TextView && String.valueOf(hint ? ((TextView) view).getHint()
                : ((TextView) view).getText()).startsWith(text)) {
            return (TextView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = find(((ViewGroup) view).getChildAt(i), text, hint);
            if (found != null) return found;
        }
        return null;
    }

    /** Clicks a panel row by its label. */
    protected static void clickRow(View panel, String label) {
        ((View) find(panel, label).getParent()).performClick();
        idle();
    }

    /** Installs the messenger on the host, with a launcher activity. */
    protected void installWeWork(String versionName, long versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = WEWORK;
        info.versionName = versionName;
        info.setLongVersionCode(versionCode);
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = WEWORK;
        shadowOf(app.getPackageManager()).installPackage(info);
        ComponentName launcher = new ComponentName(WEWORK, WEWORK + ".Launcher");
        ActivityInfo activity = shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
        activity.exported = true;
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        try {
            shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, filter);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    protected File weworkData() {
        return new File(app.getApplicationInfo().dataDir, "blackbox/data/user/0/" + WEWORK);
    }
}
