/*
 * The launcher screen: the current workstation binding and the form that pairs the phone with a
 * workstation, the overlay permission and the overlay switch. It starts ControlBridgeService.
 */
package local.fila.weixiaoguo.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import local.fila.weixiaoguo.config.WxgConfigStore;
import local.fila.weixiaoguo.network.BindingStore;
import local.fila.weixiaoguo.network.ControlBridgeService;

import org.json.JSONObject;

/** 微小果主页：工作台绑定、悬浮窗权限与开关。 */
public final class MainActivity extends Activity {
    private TextView binding;
    private TextView result;
    private Button bind;
    private Button overlayPermission;
    private Switch overlay;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout page = Page.column(this);
        Page.text(page, "微小果 · 企业微信免Root虚拟容器");
        binding = Page.text(page, "");
        EditText address = field(page, "电脑地址（可选），如 192.168.1.8:8765");
        EditText code = field(page, "绑定码，如 WXB-XXXX-XXXX-XXXX");
        bind = Page.button(page, "绑定", v -> pair(address.getText().toString(), code.getText().toString()));
        result = Page.text(page, "");
        overlayPermission = Page.button(page, "授予悬浮窗权限", v -> startActivity(new Intent(
                Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()))));
        overlay = new Switch(this);
        overlay.setText("显示悬浮窗");
        page.addView(overlay);
    }

    @Override
    protected void onResume() {
        super.onResume();
        showState();
        startService(new Intent(this, ControlBridgeService.class));
    }

    private EditText field(LinearLayout page, String hint) {
        EditText field = new EditText(this);
        field.setHint(hint);
        field.setSingleLine(true);
        page.addView(field);
        return field;
    }

    private void showState() {
        JSONObject saved = BindingStore.load(this);
        binding.setText(saved == null ? "工作台：未绑定" : "工作台：" + saved.optString("server"));
        overlayPermission.setVisibility(Settings.canDrawOverlays(this) ? View.GONE : View.VISIBLE);
        overlay.setOnCheckedChangeListener(null);
        overlay.setChecked(WxgConfigStore.isOverlayEnabled(this));
        overlay.setOnCheckedChangeListener(this::overlayChanged);
    }

    private void overlayChanged(CompoundButton button, boolean on) {
        WxgConfigStore.updateConfig(this, config -> config.put("overlayEnabled", on));
        startService(new Intent(this, ControlBridgeService.class));
    }

    private void pair(String address, String code) {
        bind.setEnabled(false);
        result.setText("正在绑定…");
        new Thread(() -> {
            String text;
            try {
                text = "绑定成功：" + BindingStore.pair(this, address, code).optString("server");
            } catch (Exception e) {
                text = e.getMessage() == null ? "绑定失败：" + e.getClass().getSimpleName() : e.getMessage();
            }
            String shown = text;
            runOnUiThread(() -> {
                result.setText(shown);
                bind.setEnabled(true);
                showState();
                startService(new Intent(this, ControlBridgeService.class));
            });
        }, "wxg-pair").start();
    }
}
