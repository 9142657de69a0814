/*
 * Caches app identity values in one process-wide singleton. Each getter fetches its value on first
 * use and keeps it in a public field. A string is fetched again while it is empty and the uid
 * while it is 0, so a failed or blank lookup is retried on the next call.
 */
package cn.jiguang.ads.core;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

/**
 * 缓存应用信息
 */
public class AppInfoCache {

    /**
     * The lint annotation silences the static-field warning for this cached singleton.
     */
    @SuppressLint("StaticFieldLeak")
    public static volatile AppInfoCache instance;

    public static AppInfoCache getInstance() {
        if (instance == null) {
            synchronized (AppInfoCache.class) {
                if (instance == null) {
                    instance = new AppInfoCache();
                }
            }
        }
        return instance;
    }

    public String appKey;
    public long uid;
    public String registerId;
    public String packageName;
    public String versionName;

    public String getAppKey(Context context) {
        if (TextUtils.isEmpty(appKey)) {
            // Filled from JCoreBridgeHelper.getAppChannel, and kept once it is non-empty.
            appKey = JCoreBridgeHelper.getAppChannel(context);
        }
        return appKey;
    }

    public long getUid(Context context) {
        if (uid == 0) {
            uid = JCoreBridgeHelper.getUid(context);
        }
        return uid;
    }

    public String getRegisterId(Context context) {
        if (TextUtils.isEmpty(registerId)) {
            registerId = JCoreBridgeHelper.getRegistrationId(context);
        }
        return registerId;
    }

    public String getPackageName(Context context) {
        if (TextUtils.isEmpty(packageName)) {
            packageName = context.getPackageName();
        }
        return packageName;
    }

    public String getVersionName(Context context) {
        // A PackageManager failure is swallowed and versionName stays null, so the lookup is tried
        // again on the next call.
        if (TextUtils.isEmpty(versionName)) {
            String packageName = getPackageName(context);
            if (!TextUtils.isEmpty(packageName)) {
                try {
                    PackageManager packageManager = context.getPackageManager();
                    PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
                    versionName = packageInfo.versionName;
                } catch (Throwable t) {
                }
            }
        }
        return versionName;
    }

}
