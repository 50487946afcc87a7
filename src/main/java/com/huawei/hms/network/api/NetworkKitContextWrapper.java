/*
 * Presents a set of APK paths as a Context. Classes load through a DynamicClassLoader built from
 * the joined APK paths and their resolved native-library paths, with the host's loader as parent.
 * Resources come from the first APK when they can be built, and otherwise from the wrapped
 * context. Building the plugin resources also sets packageInfo, which getPackageName then reports.
 */
package com.huawei.hms.network.api;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;

import com.huawei.hms.framework.common.Logger;

public class NetworkKitContextWrapper extends ContextWrapper {
    private static final String LOG_TAG = "NetworkKitContextWrapper";

    private final ClassLoader classLoader;

    PackageInfo packageInfo;

    private final Resources baseResources;

    private final Resources dynamicResources;

    @SuppressLint({"LongLogTag"})
    public NetworkKitContextWrapper(Context context, String[] strArr) {
        super(context);
        String joinPaths = ClassLoaderPathManager.joinPaths(context, strArr);
        this.classLoader = new DynamicClassLoader(joinPaths, ClassLoaderPathManager.joinResolvedPaths(context, strArr), context.getClassLoader());
        this.dynamicResources = createPluginResources(strArr);
        this.baseResources = context.getResources();
        Logger.i(LOG_TAG, "Create dynamicContext success.");
    }

    @SuppressLint({"LongLogTag"})
    private Resources createPluginResources(String[] strArr) {
        if (strArr == null || strArr.length <= 0) {
            return null;
        }
        // Parses the first APK without installing it; flag 128 is PackageManager.GET_META_DATA.
        PackageInfo packageArchiveInfo = getBaseContext().getPackageManager().getPackageArchiveInfo(strArr[0], 128);
        this.packageInfo = packageArchiveInfo;
        ApplicationInfo applicationInfo = packageArchiveInfo.applicationInfo;
        // Points the source dirs at the archive itself so getResourcesForApplication reads its
        // resources, and registers every path as a split.
        applicationInfo.sourceDir = strArr[0];
        applicationInfo.publicSourceDir = strArr[0];
        applicationInfo.splitPublicSourceDirs = strArr;
        applicationInfo.splitSourceDirs = strArr;
        try {
            return getBaseContext().getPackageManager().getResourcesForApplication(this.packageInfo.applicationInfo);
        } catch (PackageManager.NameNotFoundException e) {
            Logger.e(LOG_TAG, "NameNotFoundException:", e);
            return null;
        }
    }

    @Override // android.content.ContextWrapper, android.content.Context
    public final ClassLoader getClassLoader() {
        return this.classLoader;
    }

    @Override // android.content.ContextWrapper, android.content.Context
    public String getPackageName() {
        // Falls back to the host package when no archive was parsed.
        return this.packageInfo == null ? super.getPackageName() : this.packageInfo.packageName;
    }

    @Override // android.content.ContextWrapper, android.content.Context
    public final Resources getResources() {
        Resources resources = this.dynamicResources;
        // Plugin resources take priority; base resources serve only when the plugin resources
        // could not be built.
        return resources == null ? this.baseResources : resources;
    }
}
