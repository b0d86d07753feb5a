/*
 * Reports whether a package is installed by scanning every package the package manager lists and
 * comparing names exactly.
 */
package com.dalretia.jdqd.a_ui.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.List;

public class TaskDataUtil {
    /**
     * @param packageName 应用包名packageName
     * @return 是否安装
     */
    public static boolean isAppInstalled(Context context, String packageName) {
        final PackageManager packageManager = context.getPackageManager();
        boolean isPackage = false;
        // The full list is fetched on every call, so the cost grows with the number of installed
        // apps.
        List<PackageInfo> packageInfoList = packageManager.getInstalledPackages(0);
        for (PackageInfo info : packageInfoList) {
            // A null packageName never matches, so the result is then false.
            if (info.packageName.equals(packageName)) {
                isPackage = true;
                break;
            }
        }
        return isPackage;
    }
}
