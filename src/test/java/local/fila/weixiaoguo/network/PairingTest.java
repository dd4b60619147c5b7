/*
 * Drives MainActivity's pairing form under Robolectric against the workstation from
 * workstation(0), checks what BindingStore keeps, and unit-tests the address and short-code
 * parsers. pair builds a new activity for each attempt, fills the address and code fields and taps
 * 绑定. The result text is then awaited rather than read right after the click. A successful pairing
 * must store the https server, the workstation's fingerprint and its code, while each refused
 * attempt must leave BindingStore.load returning null.
 */
package local.fila.weixiaoguo.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.view.View;

import java.util.Locale;

import local.fila.weixiaoguo.AppTestBase;
import local.fila.weixiaoguo.ui.MainActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import standin.Workstation;

public class PairingTest extends AppTestBase {
    @Test
    public void pairsWithTheWorkstationCode() throws Exception {
        Workstation workstation = workstation(0);
        // The address is typed without a scheme and the code in lowercase with a "wxb-" prefix,
        // yet the assertions below expect an https server and workstation.code itself to be
        // stored.
        View main = pair("127.0.0.1:" + workstation.port(), "wxb-" + workstation.code.toLowerCase(Locale.ROOT));
        await(() -> find(main, "绑定成功") != null);
        JSONObject binding = BindingStore.load(app);
        assertEquals("https://127.0.0.1:" + workstation.port(), binding.getString("server"));
        assertEquals(workstation.fingerprint, binding.getString("fingerprint"));
        assertEquals(workstation.code, binding.getString("code"));
        assertNotNull(find(main, "工作台：https://127.0.0.1:" + workstation.port()));
    }

    @Test
    public void wrongOrMalformedCodeIsRefusedAndNothingSaved() throws Exception {
        Workstation workstation = workstation(0);
        // Picks a twelve-digit code that cannot equal the workstation's: when its code starts with
        // "2" the all-3s code is used, otherwise the all-2s one.
        String other = workstation.code.startsWith("2") ? "333333333333" : "222222222222";
        View main = pair("127.0.0.1:" + workstation.port(), other);
        await(() -> find(main, "绑定码不正确、已重置或请求过多，请核对工作台显示的绑定码") != null);
        assertNull(BindingStore.load(app));
        // Too short to be a full code, so a different message is expected than for the wrong code
        // above: the one asking for the workstation's WXB code.
        View again = pair("127.0.0.1:" + workstation.port(), "WXB-12");
        await(() -> find(again, "请输入工作台生成的 WXB 绑定码") != null);
        assertNull(BindingStore.load(app));
    }

    @Test
    public void shortCodeOnTheStandalonePackageIsRefused() {
        // Empty address with a short four-four code; the expected message says the standalone
        // package must pair by scanning.
        View main = pair("", "ABCD-EFGH");
        await(() -> find(main, "独立安装包请使用扫码绑定") != null);
        assertNull(BindingStore.load(app));
    }

    @Test
    public void addressRules() {
        // Without a port, 8765 is added; an explicit port such as 9000 is kept.
        assertEquals("https://192.168.1.8:8765", BindingStore.server("https://192.168.1.8").toString());
        assertEquals("https://pc.local:9000", BindingStore.server("https://pc.local:9000").toString());
        // Plain http, user info, a path, a query, a fragment, a missing scheme and a missing host
        // must each throw IllegalArgumentException with a message starting "电脑地址".
        for (String bad : new String[]{"http://192.168.1.8", "https://u@192.168.1.8", "https://192.168.1.8/x",
                "https://192.168.1.8?a=1", "https://192.168.1.8#f", "192.168.1.8", "https://"}) {
            try {
                BindingStore.server(bad);
                fail(bad);
            } catch (IllegalArgumentException expected) {
                assertTrue(expected.getMessage().startsWith("电脑地址"));
            }
        }
    }

    @Test
    public void shortCodesCarryThePrivateAddress() {
        // Each expected value is a private address on port 8765; the first case shows that a
        // lowercase code with a dash is accepted.
        assertEquals("https://192.168.66.84:8765", ShortPairingCode.server("abcd-efgh"));
        assertEquals("https://10.0.8.134:8765", ShortPairingCode.server("A23456789A"));
        assertEquals("https://172.16.0.136:8765", ShortPairingCode.server("J2345678ZZ"));
        // Each of these must throw with a message containing "绑定码".
        for (String bad : new String[]{"Z222222222", "ABCDEFG", "ABCDEFG1"}) {
            try {
                ShortPairingCode.server(bad);
                fail(bad);
            } catch (IllegalArgumentException expected) {
                assertTrue(expected.getMessage().contains("绑定码"));
            }
        }
    }

    /** Fills MainActivity's form and taps 绑定. */
    private View pair(String address, String code) {
        // A new activity on every call, so a second pair in one test fills a fresh form instead of
        // the previous one.
        View main = Robolectric.buildActivity(MainActivity.class).setup().get().getWindow().getDecorView();
        find(main, "电脑地址", true).setText(address);
        find(main, "绑定码", true).setText(code);
        find(main, "绑定").performClick();
        return main;
    }
}
