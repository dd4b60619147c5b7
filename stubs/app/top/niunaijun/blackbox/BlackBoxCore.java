/*
 * Stand-in for the BlackBox virtual engine (not served by any registry here). It is not a virtual
 * container: an app counts as installed in the container when it is installed on the host (the
 * engine clones host apps by package name) and shows the host's package info; launching starts
 * the host app's launch intent; the engine remembers what it launched until the app is stopped.
 * Only the members that the app calls are here.
 */
package top.niunaijun.blackbox;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import top.niunaijun.blackbox.app.configuration.ClientConfiguration;
import top.niunaijun.blackbox.core.env.BEnvironment;

public final class BlackBoxCore {
    private static final BlackBoxCore INSTANCE = new BlackBoxCore();

    private volatile Context context;
    private final Set<String> launched = ConcurrentHashMap.newKeySet();

    public static BlackBoxCore get() {
        return INSTANCE;
    }

    /** The host context; null until the application attaches the engine. */
    public static Context getContext() {
        return INSTANCE.context;
    }

    public void doAttachBaseContext(Context base, ClientConfiguration configuration) {
        context = base;
    }

    public void doCreate() {
        BEnvironment.getVirtualRoot().mkdirs();
    }

    public List<PackageInfo> getInstalledPackages(int flags, int userId) {
        return context == null ? new ArrayList<>() : context.getPackageManager().getInstalledPackages(flags);
    }

    /** Starts the app's launch intent; false when it has none. */
    public boolean launchApk(String packageName, int userId) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent == null) return false;
        context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        launched.add(userId + "/" + packageName);
        return true;
    }

    /** Forgets a launched app; true when it had been launched. */
    public boolean stopPackage(String packageName, int userId) {
        return launched.remove(userId + "/" + packageName);
    }
}
