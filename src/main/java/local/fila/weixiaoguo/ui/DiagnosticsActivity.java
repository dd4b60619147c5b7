/*
 * The diagnostics screen: the DiagnosticsLedger slots and, for the current device, the job
 * ledger's count by state and its recent receipts.
 */
package local.fila.weixiaoguo.ui;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import java.util.Map;

import local.fila.weixiaoguo.runtime.DiagnosticsLedger;
import local.fila.weixiaoguo.runtime.RuntimeHolder;
import local.fila.weixiaoguo.runtime.StandardJob;
import local.fila.weixiaoguo.runtime.StandardJobState;
import local.fila.weixiaoguo.runtime.StandardReceipt;
import local.fila.weixiaoguo.runtime.TaskDispatcher;

/** 独立诊断。 */
public final class DiagnosticsActivity extends Activity {
    private TextView text;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        text = Page.text(Page.column(this), "");
    }

    @Override
    protected void onResume() {
        super.onResume();
        String error = DiagnosticsLedger.lastErrorCode();
        String deviceId = RuntimeHolder.currentDeviceId(this);
        StringBuilder s = new StringBuilder()
                .append("最近成功阶段：").append(DiagnosticsLedger.lastSuccessStage())
                .append("\n最近错误码：").append(error.isEmpty() ? "无" : error)
                .append("\n最近守护事件：").append(DiagnosticsLedger.lastGuardEvent())
                .append("\n最近任务：").append(DiagnosticsLedger.lastMaskedJobId())
                .append("\n事件时间：").append(Page.time(DiagnosticsLedger.lastEventAtMs()))
                .append("\n\n设备：").append(deviceId).append("\n任务统计：");
        try {
            TaskDispatcher dispatcher = RuntimeHolder.dispatcher(this);
            for (Map.Entry<StandardJobState, Integer> count : dispatcher.summary(deviceId).entrySet()) {
                s.append("\n  ").append(count.getKey().wireName).append(' ').append(count.getValue());
            }
            s.append("\n最近回执：");
            for (StandardReceipt receipt : dispatcher.recentReceipts(deviceId, 10)) {
                s.append("\n  ").append(StandardJob.maskId(receipt.jobId)).append(' ')
                        .append(receipt.jobType).append(' ').append(receipt.state.wireName)
                        .append(' ').append(receipt.code).append(receipt.delivered ? " 已送达" : " 待送达");
            }
        } catch (Exception e) {
            s.append("\n任务账本读取失败：").append(e.getClass().getSimpleName());
        }
        text.setText(s);
    }
}
