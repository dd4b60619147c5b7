/*
 * Stand-in for the BlackBox engine's folders (see BlackBoxCore): the virtual root is "blackbox" in
 * the host app's data folder, and a container app's data folder lies under it.
 */
package top.niunaijun.blackbox.core.env;

import android.content.Context;

import java.io.File;

import top.niunaijun.blackbox.BlackBoxCore;

public final class BEnvironment {
    private BEnvironment() {
    }

    public static File getVirtualRoot() {
        Context context = BlackBoxCore.getContext();
        if (context == null) throw new IllegalStateException("BlackBox engine not attached");
        return new File(context.getApplicationInfo().dataDir, "blackbox");
    }

    public static File getDataDir(String packageName, int userId) {
        return new File(getVirtualRoot(), "data/user/" + userId + "/" + packageName);
    }
}
