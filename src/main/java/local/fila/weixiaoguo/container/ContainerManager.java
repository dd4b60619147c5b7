/*
 * Reaches the enterprise messenger inside the BlackBox container (user 0): its package info, a
 * launch, a stop, and cleaning of its rebuildable cache folders.
 */
package local.fila.weixiaoguo.container;

import android.content.Context;
import android.content.pm.PackageInfo;

import java.io.File;

import top.niunaijun.blackbox.BlackBoxCore;
import top.niunaijun.blackbox.core.env.BEnvironment;

/** 容器内企业微信的版本、启动、停止与缓存清理。 */
public final class ContainerManager {
    public static final String WEWORK_PACKAGE = "com.tencent.wework";
    private static final int USER_ID = 0;
    /** 可重建的缓存目录；databases、shared_prefs 与 files 不在其中。 */
    private static final String[] CACHE_DIRS = {"cache", "code_cache"};

    private ContainerManager() {}

    public static final class AppSummary {
        public final boolean installed;
        public final String versionName;
        public final long versionCode;

        AppSummary(boolean installed, String versionName, long versionCode) {
            this.installed = installed;
            this.versionName = versionName;
            this.versionCode = versionCode;
        }
    }

    public static AppSummary getVirtualWeWorkInfo(Context context) {
        for (PackageInfo info : BlackBoxCore.get().getInstalledPackages(0, USER_ID)) {
            if (WEWORK_PACKAGE.equals(info.packageName)) {
                return new AppSummary(true, info.versionName == null ? "?" : info.versionName,
                        info.getLongVersionCode());
            }
        }
        return new AppSummary(false, "", 0L);
    }

    /** 在容器内打开企业微信；未安装或没有启动入口时返回 false。 */
    public static boolean launchWeWork() {
        return BlackBoxCore.get().launchApk(WEWORK_PACKAGE, USER_ID);
    }

    public static void stopWeWork() {
        BlackBoxCore.get().stopPackage(WEWORK_PACKAGE, USER_ID);
    }

    /** 清空容器内企业微信的缓存目录，返回释放的字节数。 */
    public static long cleanWeWorkCache() {
        File data = BEnvironment.getDataDir(WEWORK_PACKAGE, USER_ID);
        long freed = 0L;
        for (String name : CACHE_DIRS) {
            File[] children = new File(data, name).listFiles();
            if (children == null) continue;
            for (File child : children) freed += delete(child);
        }
        return freed;
    }

    private static long delete(File file) {
        long freed = 0L;
        File[] children = file.isDirectory() ? file.listFiles() : null;
        if (children != null) {
            for (File child : children) freed += delete(child);
        } else {
            freed = file.length();
        }
        file.delete();
        return freed;
    }
}
