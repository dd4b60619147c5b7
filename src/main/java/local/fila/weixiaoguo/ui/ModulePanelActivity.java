/*
 * The module console: the module package at its fixed location, the configured online address,
 * and the runtime snapshot that the module writes from inside the container.
 */
package local.fila.weixiaoguo.ui;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import java.io.File;
import java.util.Locale;

import local.fila.weixiaoguo.config.WxgConfigStore;

import org.json.JSONObject;

/** 微小宝控制台。 */
public final class ModulePanelActivity extends Activity {
    private TextView text;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        text = Page.text(Page.column(this), "");
    }

    @Override
    protected void onResume() {
        super.onResume();
        File module = WxgConfigStore.moduleApkFile(this);
        String url = WxgConfigStore.loadConfig(this).optString("moduleOnlineUrl", "");
        JSONObject runtime = WxgConfigStore.loadWeWorkRuntime(this);
        int pid = runtime.optInt("wecomPid", 0);
        text.setText("模块安装包：" + (module.isFile()
                ? String.format(Locale.ROOT, "%.1f KB · %s", module.length() / 1024d, Page.time(module.lastModified()))
                : "未安装")
                + "\n在线模块地址：" + (url.isEmpty() ? "未配置" : url)
                + "\nPine Hook：" + (runtime.optBoolean("pineReady", false) ? "已就绪" : "待启动")
                + "\n企微进程：" + (WxgConfigStore.isPidAlive(pid) ? "PID " + pid : "未运行")
                + "\n企微登录：" + (runtime.optBoolean("loggedIn", false) ? "已登录" : "未登录"));
    }
}
