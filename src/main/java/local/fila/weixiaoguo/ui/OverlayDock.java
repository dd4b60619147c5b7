/*
 * Docking arithmetic for the floating window: which edge it snaps to and where it may stand.
 */
package local.fila.weixiaoguo.ui;

final class OverlayDock {
    private OverlayDock() {}

    /** 贴左边为 0，贴右边为 screenWidth - width。 */
    static int x(boolean right, int width, int screenWidth) {
        return right ? screenWidth - width : 0;
    }

    /** y 保持在 margin 与 screenHeight - height - margin 之间。 */
    static int y(int y, int height, int screenHeight, int margin) {
        return clamp(y, margin, screenHeight - height - margin);
    }

    /** When max is below min, min wins. */
    static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(value, max));
    }

    /** 窗口中心落在屏幕右半边时贴右。 */
    static boolean right(int x, int width, int screenWidth) {
        return 2 * x + width > screenWidth;
    }
}
