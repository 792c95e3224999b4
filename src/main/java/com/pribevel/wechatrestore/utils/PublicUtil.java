/*
 * Reads facts about the running app's own package (manifest meta-data, package name, label and
 * PackageInfo), always through the application context returned by WxRApplication.getContext().
 */
package com.pribevel.wechatrestore.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.pribevel.wechatrestore.ui.WxRApplication;

public class PublicUtil {
    /**
     * Gives null both when the manifest has no meta-data block and when the package lookup fails.
     * AppDriver reads SERVER_URL through here to pick the port for StubServer.
     */
    public static String metadata(String name) {
        try {
            ApplicationInfo info = context().getPackageManager()
                    .getApplicationInfo(getAppPackage(), PackageManager.GET_META_DATA);
            return info.metaData == null ? null : info.metaData.getString(name);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static String getAppPackage() {
        return context().getPackageName();
    }

    public static String getAppName() {
        return context().getApplicationInfo().loadLabel(context().getPackageManager()).toString();
    }

    public static PackageInfo getAppInfo() {
        try {
            return context().getPackageManager().getPackageInfo(getAppPackage(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            // The lookup is for the app's own package, and the checked exception is rethrown
            // unchecked so callers need no try block.
            throw new IllegalStateException(e);
        }
    }

    private static Context context() {
        return WxRApplication.getContext();
    }
}
