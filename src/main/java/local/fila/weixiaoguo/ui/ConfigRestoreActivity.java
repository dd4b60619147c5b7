/*
 * Config backups: saves config.json into the backups folder under a timestamped name, lists the
 * backups newest first, and after a confirm writes the chosen one's keys back into config.json and
 * starts the service again, so that the guard and the overlay follow the restored values.
 */
package local.fila.weixiaoguo.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

import local.fila.weixiaoguo.config.WxgConfigStore;
import local.fila.weixiaoguo.network.ControlBridgeService;

import org.json.JSONObject;

/** 恢复企微配置。 */
public final class ConfigRestoreActivity extends Activity {
    private LinearLayout list;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout page = Page.column(this);
        Page.text(page, "配置备份（最新在前），点选后恢复到当前配置");
        Page.button(page, "备份当前配置", v -> backup());
        list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        page.addView(list);
        showBackups();
    }

    private void showBackups() {
        list.removeAllViews();
        File[] backups = WxgConfigStore.backupsDir(this).listFiles((dir, name) -> name.endsWith(".json"));
        if (backups == null || backups.length == 0) {
            Page.text(list, "暂无配置备份");
            return;
        }
        Arrays.sort(backups, Comparator.comparingLong(File::lastModified)
                .thenComparing(File::getName).reversed());
        for (File backup : backups) {
            Page.button(list, backup.getName() + "\n" + Page.time(backup.lastModified()), v -> confirm(backup));
        }
    }

    private void backup() {
        String name = "config-" + new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.ROOT).format(new Date()) + ".json";
        try {
            WxgConfigStore.writeAtomically(new File(WxgConfigStore.backupsDir(this), name),
                    WxgConfigStore.loadConfig(this).toString().getBytes(StandardCharsets.UTF_8));
            toast("已备份当前配置：" + name);
        } catch (Exception e) {
            toast("备份失败：" + e.getMessage());
        }
        showBackups();
    }

    private void confirm(File backup) {
        new AlertDialog.Builder(this)
                .setTitle("恢复企微配置")
                .setMessage("将用 " + backup.getName() + " 中的设置覆盖当前配置，确定恢复？")
                .setNegativeButton("取消", null)
                .setPositiveButton("恢复", (dialog, which) -> restore(backup))
                .show();
    }

    private void restore(File backup) {
        JSONObject saved;
        try {
            saved = new JSONObject(new String(Files.readAllBytes(backup.toPath()), StandardCharsets.UTF_8));
        } catch (Exception e) {
            toast("备份文件无效，未恢复：" + backup.getName());
            return;
        }
        WxgConfigStore.updateConfig(this, config -> {
            for (Iterator<String> keys = saved.keys(); keys.hasNext(); ) {
                String key = keys.next();
                config.put(key, saved.get(key));
            }
        });
        startService(new Intent(this, ControlBridgeService.class));
        toast("已恢复配置：" + backup.getName());
    }

    private void toast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
    }
}
