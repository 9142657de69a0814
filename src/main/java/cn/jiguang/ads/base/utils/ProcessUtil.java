/*
 * Process lookups: the name of the current process and the host's declared service that extends
 * JCoreService. Both methods return null on any failure and log a warning instead of throwing.
 */
package cn.jiguang.ads.base.utils;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Process;

import cn.jiguang.ads.base.log.Logger;
import cn.jiguang.api.JCoreService;

public class ProcessUtil {

    public static final String TAG = "ProcessUtil";

    public static String getCurrentProcessName(Context context) {
        try {
            if (Build.VERSION.SDK_INT >= 28) {
                // On API 28 and up the name comes straight from Application without querying
                // running processes.
                return Application.getProcessName();
            }
            ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            // Below API 28 the name comes from the running-process entry whose pid matches this
            // process; if none matches, the result is null.
            for (ActivityManager.RunningAppProcessInfo info : manager.getRunningAppProcesses()) {
                if (info.pid == Process.myPid()) {
                    return info.processName;
                }
            }
        } catch (Throwable e) {
            Logger.w(TAG, "getCurrentProcessName failed " + e.getMessage());
        }
        return null;
    }

    /**
     * 宿主声明的 JCore 公共服务类名，其 android:process 即远程进程
     */
    public static String getCommonServiceClass(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SERVICES);
            if (packageInfo.services == null) {
                return null;
            }
            for (ServiceInfo info : packageInfo.services) {
                // Each declared service name is loaded with Class.forName, and the first one
                // assignable to JCoreService is returned; a name that cannot be loaded throws,
                // which ends the whole search with null.
                if (JCoreService.class.isAssignableFrom(Class.forName(info.name))) {
                    return info.name;
                }
            }
        } catch (Throwable e) {
            Logger.w(TAG, "getCommonServiceClass failed " + e.getMessage());
        }
        return null;
    }
}
