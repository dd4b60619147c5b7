package local.fila.weixiaoguo.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import local.fila.weixiaoguo.AppTestBase;
import local.fila.weixiaoguo.runtime.DiagnosticsLedger;
import local.fila.weixiaoguo.runtime.RuntimeHolder;
import local.fila.weixiaoguo.runtime.StandardJobState;
import local.fila.weixiaoguo.runtime.StandardReceipt;
import local.fila.weixiaoguo.ui.DiagnosticsActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.Workstation;

public class BridgeTest extends AppTestBase {
    private Workstation workstation;

    @Before
    public void bind() throws Exception {
        workstation = workstation(0);
        BindingStore.pair(app, "127.0.0.1:" + workstation.port(), workstation.code);
    }

    @Test
    public void heartbeatRunsJobsAndReturnsTheirReceipts() throws Exception {
        workstation.addJob("job-1", "SELF_TEST");
        workstation.addJob("job-2", "SCREEN_OFF");
        ControlBridgeService service = startApp();
        await(() -> receipt("job-2") != null && receipt("job-2").state.terminal);
        assertTrue(ControlBridgeService.online);
        assertTrue(ControlBridgeService.statusText.startsWith("已连接工作台 https://127.0.0.1:" + workstation.port()));
        assertEquals("phone-1", RuntimeHolder.currentDeviceId(app));
        assertEquals("CACHE_OK", receipt("job-1").code);
        assertEquals(StandardJobState.UNSUPPORTED, receipt("job-2").state);
        assertTrue(texts(openPanel()).contains("已连接"));

        settle(service);
        String log = workstationLog.toString("UTF-8");
        assertTrue(log, log.contains("遥测：{\"wecomPid\":0"));
        assertTrue(log, log.contains("\"guard\":true"));
        assertTrue(log, log.contains("\"state\":\"SUCCEEDED\",\"code\":\"CACHE_OK\""));
        assertTrue(log, log.contains("\"state\":\"UNSUPPORTED\""));
        assertTrue(receipt("job-1").delivered);
        assertTrue(receipt("job-2").delivered);
    }

    @Test
    public void aJobIdSeenAgainIsNotRunTwice() throws Exception {
        workstation.addJob("job-1", "SELF_TEST");
        ControlBridgeService service = startApp();
        await(() -> receipt("job-1") != null && receipt("job-1").state.terminal);
        long completed = receipt("job-1").completedAtMs;
        workstation.addJob("job-1", "SELF_TEST");
        workstation.addJob("job-1", "REBOOT");
        settle(service);
        settle(service);
        settle(service);
        assertEquals(completed, receipt("job-1").completedAtMs);
        assertEquals(1, (int) RuntimeHolder.dispatcher(app).summary("phone-1").get(StandardJobState.SUCCEEDED));
        String log = workstationLog.toString("UTF-8");
        assertEquals(log, 1, log.split("\"code\":\"CACHE_OK\".*?\"replayed\":true", -1).length - 1);
        assertEquals(log, 1, log.split("\"type\":\"REBOOT\",\"state\":\"CONFLICT\"", -1).length - 1);
    }

    @Test
    public void reconnectsWhenTheWorkstationIsBack() throws Exception {
        ControlBridgeService service = startApp();
        await(() -> ControlBridgeService.online);
        int port = workstation.port();
        workstation.stop();
        beat();
        await(() -> !ControlBridgeService.online);
        assertTrue(ControlBridgeService.statusText.startsWith("未连接到工作台"));
        assertEquals("BRIDGE_OFFLINE", DiagnosticsLedger.lastErrorCode());
        assertTrue(texts(openPanel()).contains("未连接"));
        workstation(port);
        beat();
        await(() -> ControlBridgeService.online);
        assertEquals("", DiagnosticsLedger.lastErrorCode());
        clickRow(overlayViews().get(0), "中控状态");
        String shown = texts(dialogView(ShadowAlertDialog.getLatestAlertDialog()));
        assertTrue(shown, shown.contains("执行状态：" + DiagnosticsLedger.lastSuccessStage()));
    }

    @Test
    public void anotherCertificateIsRefused() throws Exception {
        JSONObject binding = BindingStore.load(app);
        BindingStore.save(app, binding.put("fingerprint", binding.getString("fingerprint").replaceAll(".", "0")));
        startApp();
        await(() -> ControlBridgeService.statusText.startsWith("工作台证书与绑定不一致"));
        assertFalse(ControlBridgeService.online);
        assertEquals("BRIDGE_TLS", DiagnosticsLedger.lastErrorCode());
    }

    @Test
    public void diagnosticsShowTheSlotsAndCounts() throws Exception {
        workstation.addJob("job-1", "SELF_TEST");
        startApp();
        await(() -> receipt("job-1") != null && receipt("job-1").state.terminal);
        clickRow(openPanel(), "容器企微状态");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(DiagnosticsActivity.class.getName(), opened.getComponent().getClassName());
        String shown = texts(Robolectric.buildActivity(DiagnosticsActivity.class, opened).setup()
                .get().getWindow().getDecorView());
        assertTrue(shown, shown.contains("最近成功阶段：任务执行成功 (SELF_TEST / CACHE_OK)"));
        assertTrue(shown, shown.contains("最近错误码：无\n最近守护事件："));
        assertTrue(shown, shown.contains("最近任务：jo***"));
        assertTrue(shown, shown.contains("SUCCEEDED 1"));
        assertTrue(shown, shown.contains("jo*** SELF_TEST SUCCEEDED CACHE_OK"));
    }

    private StandardReceipt receipt(String jobId) {
        try {
            return RuntimeHolder.dispatcher(app).query(RuntimeHolder.currentDeviceId(app), jobId);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
