/*
 * Reads the installed app's version name and version code from PackageManager, returning "" or 0
 * when the package cannot be found.
 */
package com.ralvirix.common.updateAndroid;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * 本机安装的版本信息
 */
public class Version {
    /**
     * @return versionName，取不到时为""
     */
    public static String getVersionName(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // A package may declare no versionName, and that case is also reported as "".
            return info.versionName != null ? info.versionName : "";
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * @return versionCode，取不到时为0
     */
    public static int getVersionNum(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // Narrowing to int keeps only the low 32 bits of the long version code.
            return (int) info.getLongVersionCode();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return 0;
        }
    }
}
