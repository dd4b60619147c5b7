/*
 * The update screen: the installed version and a check for a newer one, run at once when opened
 * with auto_check_update.
 */
package local.fila.weixiaoguo.ui;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.widget.LinearLayout;

import local.fila.weixiaoguo.update.AppUpdater;

/** 软件更新。 */
public final class SettingsActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout page = Page.column(this);
        String version = "?";
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            version = "v" + info.versionName + " (" + info.getLongVersionCode() + ")";
        } catch (Exception ignored) {
        }
        Page.text(page, "当前版本：" + version);
        Page.text(page, "更新源：" + AppUpdater.UPDATE_HOST);
        Page.button(page, "检查更新", v -> AppUpdater.checkAndPrompt(this, false));
        if (savedInstanceState == null && getIntent().getBooleanExtra("auto_check_update", false)) {
            AppUpdater.checkAndPrompt(this, false);
        }
    }
}
