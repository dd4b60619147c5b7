/*
 * Remembers when the app has sent the user to a system page (installer, settings), so that the
 * keep-alive guard does not pull the messenger over it until the window has passed.
 */
package local.fila.weixiaoguo.ui;

import android.os.SystemClock;

public final class WeiXiaoGuoUiTracker {
    private static volatile long sSystemDialogUntilMs;

    private WeiXiaoGuoUiTracker() {}

    /** 即将打开系统页面：在 ms 毫秒内不要抢占前台。 */
    public static void onSystemDialogPending(long ms) {
        sSystemDialogUntilMs = SystemClock.elapsedRealtime() + ms;
    }

    public static boolean isSystemDialogPending() {
        return SystemClock.elapsedRealtime() < sSystemDialogUntilMs;
    }
}
