package local.fila.weixiaoguo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import local.fila.weixiaoguo.network.ControlBridgeService;
import local.fila.weixiaoguo.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * The app's start, with Robolectric as Android. This does the host's part and no more: the
 * application is created from the manifest, the launcher starts MainActivity, the user grants the
 * overlay permission in system settings and comes back, Android starts ControlBridgeService, which
 * shows its bubble; the user taps it open. It prints what each shows.
 * Run: mvn -B -q test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void start() {
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        print("主页", main.get().getWindow().getDecorView());

        ShadowSettings.setCanDrawOverlays(true);
        main.pause().resume();
        Intent started = null;
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) started = next;
        Robolectric.buildService(ControlBridgeService.class, started).create().startCommand(0, 1);
        AppTestBase.await(() -> ControlBridgeService.latestTelemetry != null);
        View bubble = ((ViewGroup) overlay(app)).getChildAt(0);
        System.out.println("== 悬浮球 ==\n" + bubble.getContentDescription() + "\n中控：" + ControlBridgeService.statusText);

        AppTestBase.touch(bubble, MotionEvent.ACTION_DOWN, 10, 10);
        AppTestBase.touch(bubble, MotionEvent.ACTION_UP, 10, 10);
        shadowOf(Looper.getMainLooper()).idle();
        print("面板", overlay(app));
    }

    private static View overlay(Application app) {
        ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(WindowManager.class));
        for (View view : windows.getViews()) {
            if (((WindowManager.LayoutParams) view.getLayoutParams()).type
                    == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY) return view;
        }
        throw new IllegalStateException("悬浮窗未显示");
    }

    private static void print(String title, View view) {
        System.out.println("== " + title + " ==\n" + AppTestBase.texts(view).replaceAll("(?m)^\\s*\\n", ""));
    }
}
