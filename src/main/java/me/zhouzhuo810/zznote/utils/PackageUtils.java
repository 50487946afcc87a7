/*
 * Two Context checks: whether a package name is absent from the installed packages, and whether a
 * Context is an Activity that is finishing or destroyed.
 */
package me.zhouzhuo810.zznote.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

public abstract class PackageUtils {
    /**
     * Collects every installed package name and tests it with contains, so the match is exact and
     * case-sensitive. A null package list counts as nothing installed, which gives true.
     */
    public static boolean isPackageNotInstalled(Context ctx, String pkgName) {
        final PackageManager packageManager = ctx.getPackageManager();// 获取packagemanager
        List<PackageInfo> packageInfos = packageManager.getInstalledPackages(0);// 获取所有已安装程序的包信息
        List<String> names = new ArrayList<>();// 用于存储所有已安装程序的包名
        // 从packageInfos中将包名逐一取出，放入names中

        if (packageInfos != null) {
            for (int i = 0; i < packageInfos.size(); i++) {
                String packName = packageInfos.get(i).packageName;
                names.add(packName);
            }
        }
        return !names.contains(pkgName);// 判断是否没有这个包名
    }

    /**
     * A null Context counts as destroyed.
     */
    public static boolean isContextDestroyed(Context context) {
        if (context == null) {
            return true;
        }

        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            return activity.isFinishing() || activity.isDestroyed();
        }

        // 对于Application Context或其他类型Context，无法直接判断销毁状态
        return false;
    }
}
