/*
 * Holds process-wide static state for the ad SDK: the application context, manifest meta-data, the
 * host config, cached answers about which process the code runs in, lifecycle values such as
 * foreground state, current page and activity, and a request-id counter. getContext returns null
 * until init or setContext has run; init stores the context, reads the meta-data, starts lifecycle
 * tracking and configures logging. Version and log-suffix queries go through JAdDynamic, which
 * consults isSupportDy here. Process checks are computed once under the class lock and cached, and
 * sendToMainProcess carries a Bundle to JAdReceiver as a permission-guarded broadcast.
 */
package cn.jiguang.ads.base.global;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import cn.jiguang.ads.base.BuildConfig;
import cn.jiguang.ads.base.business.life.JLifecycleBusiness;
import cn.jiguang.ads.base.component.JAdReceiver;
import cn.jiguang.ads.base.d.JAdDynamic;
import cn.jiguang.ads.base.log.JAdLogger;
import cn.jiguang.ads.base.log.Logger;
import cn.jiguang.ads.base.log.plugin.inner.LogcatTree;
import cn.jiguang.ads.base.utils.ProcessUtil;
import cn.jiguang.api.JCoreInterface;
import cn.jiguang.api.JCoreManager;
import cn.jiguang.internal.JConstants;
import cn.jiguang.union.ads.base.api.JAdConfig;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicBoolean;

public class JAdGlobal {

    public static final String TAG = "JAdGlobal";

    /**
     * Build-time switches copied from BuildConfig; IS_DY is one of the three conditions checked by
     * isSupportDy.
     */
    public static final String SDK_DYNAMIC_NAME = BuildConfig.UNION_SDK_DYNAMIC_NAME;
    public static final String DIY_NAME_SUFFIX = BuildConfig.DIY_NAME;
    public static final boolean IS_DY = BuildConfig.FEATRUES_DYNAMIC;
    public static final boolean IS_NOTIFY = BuildConfig.FEATRUES_NOTIFY;
    public static final boolean IS_APK_DOWNLOAD = BuildConfig.FEATRUES_APK_DOWNLOAD;
    /**
     * action
     */
    public final static String ACTION = "JAD";
    public static final String AD_MESSAGE_PERMISSION_POSTFIX = "cn.jiguang.ads.component.PERMISSION";
    /**
     * 未知
     */
    public static int INTERACTION_TYPE_UNKNOWN = 0;
    /**
     * deeplink
     */
    public static int INTERACTION_TYPE_DEEPLINK = 1;
    /**
     * h5
     */
    public static int INTERACTION_TYPE_H5 = 2;
    /**
     * 下载
     */
    public static int INTERACTION_TYPE_DOWNLOAD = 3;
    /**
     * Set near the start of init, so later calls return at once.
     */
    public static boolean init = false;
    public static boolean IG = false;
    @SuppressLint("StaticFieldLeak")
    public static Context context;
    /**
     * Empty until init replaces it with the manifest meta-data, when the app declares any.
     */
    public static Bundle bundle = new Bundle();
    public static JAdConfig config;
    /**
     * These three stay null until first queried, then cache the answer for the rest of the
     * process; a failed lookup caches false.
     */
    public static AtomicBoolean isMainProcess;
    public static AtomicBoolean isRemoteProcess;
    public static AtomicBoolean hasRemoteProcess;
    public static long rid = 0;
    public static boolean isTcpConnecting = false;
    public static boolean isForeground = false;
    public static String currentPage;
    /**
     * Weak so that a paused or destroyed Activity can still be garbage collected.
     */
    public static WeakReference<Activity> activity;
    public static long resumeTime;
    public static long pauseTime;
    /**
     * Holds the class-load time until setForegroundTime replaces it.
     */
    public static long foregroundTime = System.currentTimeMillis();

    /**
     * Queries JAdDynamic twice, once for the log line and once for the result; appending an empty
     * string turns a null suffix into the text null.
     */
    public static String getLogSuffix(Context context) {
        Logger.d(TAG, "getLogSuffix:" + JAdDynamic.getInstance().getLogSuffix(context) + "");
        return JAdDynamic.getInstance().getLogSuffix(context) + "";
    }

    public static String getSDKVersionName(Context context) {
        return JAdDynamic.getInstance().getSDKVersionName(context);
    }

    public static int getSDKVersionCode(Context context) {
        return JAdDynamic.getInstance().getSDKVersionCode(context);
    }

    public static String getLocalSdkVersionName() {
        return BuildConfig.UNION_SDK_VERSION_NAME;
    }

    public static int getLocalSdkVersionCode() {
        return BuildConfig.UNION_SDK_VERSION_CODE;
    }

    /**
     * False while JConstants.isCallInit has not been created.
     */
    public static boolean isJCoreInit() {
        if (JConstants.isCallInit != null) {
            return JConstants.isCallInit.get();
        }
        return false;
    }

    public static boolean isJAdInit() {
        return init;
    }

    /**
     * Order matters: the version lookup in the first log line can already load the dynamic
     * resource, then the context is stored, meta-data read, lifecycle tracking started and logging
     * configured. initLogger reads config, so setConfig must come before init for its logger flag
     * to apply here.
     */
    public static void init(Context context) {
        if (init) return;

        Logger.i(TAG, "init " + getSDKVersionName(context));

        init = true;

        //application
        setContext(context);

        // 宿主 manifest 的 meta-data 即配置（地址、超时等）
        try {
            // GET_META_DATA is needed for ApplicationInfo.metaData to be filled; it stays null if
            // the manifest declares none, and then the empty default bundle is kept.
            Bundle metaData = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            if (metaData != null) {
                setBundle(metaData);
            }
        } catch (Throwable e) {
            Logger.w(TAG, "read meta-data failed " + e.getMessage());
        }

        // 前后台、当前页面
        JLifecycleBusiness.getInstance().init(getContext());

        //logger
        initLogger();
    }

    /**
     * Debug logging is on if either the JCore debug mode or the config logger flag is set, and the
     * combined value is written back to JCore, so a config with logging enabled also turns JCore
     * debug on. Log options and the logcat tree are set only in the debug case.
     */
    public static void initLogger() {
        boolean isDebugJCore = JCoreManager.getDebugMode();
        boolean isDebugConfig = false;

        if (config != null && config.isLoggerEnable()) {
            isDebugConfig = true;
        }

        boolean isDebug = isDebugJCore || isDebugConfig;
        JCoreInterface.setDebugMode(isDebug);

        if (isDebug) {
            JAdLogger.getLogConfig()
                    .configAllowLog(true)
                    .configLevel(Log.VERBOSE)
                    .configShowBorders(true)
                    .configTagPrefix(Logger.TAG);

            JAdLogger.plant(new LogcatTree());
        }
    }

    public static Context getContext() {
        return context;
    }

    public static void setContext(Context context) {
        // A null context leaves the stored one unchanged.
        if (context != null) {
            JAdGlobal.context = context.getApplicationContext();
        }
    }

    /**
     * A null argument falls back to the global context; if that is null too, getPackageName
     * throws. For package com.example.app the result is com.example.app.permission.JAD_MESSAGE.
     */
    public static String getReceiverPermission(Context context) {
        if (context == null) {
            context = getContext();
        }
        return context.getPackageName() + ".permission.JAD_MESSAGE";
    }

    public static Bundle getBundle() {
        return bundle;
    }

    public static void setBundle(Bundle bundle) {
        JAdGlobal.bundle = bundle;
    }

    /**
     * Without a stored config, each call returns a fresh default JAdConfig that is not saved, so
     * changes made to it are lost.
     */
    public static JAdConfig getConfig() {
        if (config == null) {
            return new JAdConfig();
        }
        return config;
    }

    public static void setConfig(JAdConfig config) {
        JAdGlobal.config = config;
    }

    /**
     * Compares the current process name with the package name; for package com.example.app, a
     * process named com.example.app:remote gives false.
     */
    public static synchronized boolean isMainProcess(Context context) {
        if (isMainProcess != null) {
            return isMainProcess.get();
        }
        isMainProcess = new AtomicBoolean(false);
        try {
            String processName = ProcessUtil.getCurrentProcessName(context);
            String mainProcessName = getMainProcessName(context);
            if (TextUtils.equals(processName, mainProcessName)) {
                isMainProcess.set(true);
            }
        } catch (Throwable e) {
            Logger.w(TAG, "isMainProcess failed " + e.getMessage());
        }
        return isMainProcess.get();
    }

    /**
     * True when the current process name is empty, or when it equals the android:process of the
     * service named by getCommonServiceClass.
     */
    public static synchronized boolean isRemoteProcess(Context context) {
        if (isRemoteProcess != null) {
            return isRemoteProcess.get();
        }
        isRemoteProcess = new AtomicBoolean(false);
        try {
            String processName = ProcessUtil.getCurrentProcessName(context);
            if (TextUtils.isEmpty(processName)) {
                isRemoteProcess.set(true);
            }

            String commonServiceName = ProcessUtil.getCommonServiceClass(context);
            String remoteProcessName = getRemoteProcessName(context, commonServiceName);
            if (TextUtils.equals(processName, remoteProcessName)) {
                isRemoteProcess.set(true);
            }
        } catch (Throwable e) {
            Logger.w(TAG, "isRemoteProcess failed " + e.getMessage());
        }
        return isRemoteProcess.get();
    }

    /**
     * True only when that service runs in a named process that differs from the package name, for
     * example com.example.app:remote against com.example.app; an empty name from a failed lookup
     * gives false.
     */
    public static synchronized boolean hasRemoteProcess(Context context) {
        if (hasRemoteProcess != null) {
            return hasRemoteProcess.get();
        }
        hasRemoteProcess = new AtomicBoolean(false);
        try {
            String mainProcessName = context.getPackageName();
            String commonServiceName = ProcessUtil.getCommonServiceClass(context);
            String remoteProcessName = getRemoteProcessName(context, commonServiceName);
            if (!TextUtils.isEmpty(remoteProcessName) && !TextUtils.equals(mainProcessName, remoteProcessName)) {
                hasRemoteProcess.set(true);
            }
            Logger.d(TAG, "hasRemoteProcess, mainProcessName: " + mainProcessName + ", remoteProcessName: " + remoteProcessName + ", has: " + hasRemoteProcess.get());
        } catch (Throwable e) {
            Logger.w(TAG, "isRemoteProcess failed " + e.getMessage());
        }
        return hasRemoteProcess.get();
    }

    public static String getMainProcessName(Context context) {
        //正常情况下就是package name
        return context.getPackageName();
    }

    /**
     * Returns an empty string on any failure, such as the service not being declared, which
     * hasRemoteProcess treats as no remote process.
     */
    public static String getRemoteProcessName(Context context, String name) {
        String remoteProcessName = "";
        try {
            ComponentName componentName = new ComponentName(
                    context.getPackageName(),
                    name);
            ServiceInfo info = context.getPackageManager().getServiceInfo(componentName, PackageManager.GET_META_DATA);
            remoteProcessName = info.processName;//service中的android:process属性值
        } catch (Throwable e) {
            Logger.w(TAG, "getRemoteProcessName failed " + e.getMessage());
        }
        return remoteProcessName;
    }

    /**
     * The explicit JAdReceiver component and setPackage limit delivery to this app, and
     * sendBroadcast with getReceiverPermission delivers only to receivers holding that permission.
     * Failures are logged and dropped.
     */
    public static void sendToMainProcess(Context context, Bundle bundle) {
        try {
            Intent intent = new Intent(context, JAdReceiver.class);
            intent.setAction(ACTION);
            intent.putExtras(bundle);
            intent.setPackage(context.getPackageName());
            context.sendBroadcast(intent, getReceiverPermission(context));
        } catch (Throwable e) {
            Logger.w(TAG, "sendToMainProcess failed " + e.getMessage());
        }
    }

    /**
     * Steps to the next odd number and wraps at 32767: starting from 0 it returns 1, 3, 5 and so
     * on up to 32765; the next step gives 32767, which wraps to 0, and the call after that returns
     * 1 again.
     */
    public static long getRid() {
        rid = rid % 2 == 0 ? rid + 1 : rid + 2;
        rid = rid % 32767;
        return rid;
    }

    public static boolean isTcpConnecting() {
        return isTcpConnecting;
    }

    public static void setTcpConnecting(boolean connecting) {
        isTcpConnecting = connecting;
    }

    /**
     * True only when an active network exists and reports connected; no active network or any
     * Throwable gives false.
     */
    public static boolean isNetworkConnecting(Context context) {
        boolean connected = false;
        try {
            ConnectivityManager mgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo network = mgr.getActiveNetworkInfo();
            if (network != null) {
                connected = network.isConnected();
                if (connected) {
                    return true;
                }
            }
        } catch (Throwable e) {
            Logger.w(TAG, "isNetworkConnecting failed " + e.getMessage());
        }
        return false;
    }

    public static boolean isForeground() {
        return isForeground;
    }

    public static void setForeground(boolean foreground) {
        isForeground = foreground;
    }

    public static String getCurrentPage() {
        return currentPage;
    }

    public static void setCurrentPage(String page) {
        currentPage = page;
    }

    /**
     * Null if no activity was set or it has been collected.
     */
    public static Activity getCurrentActivity() {
        return activity != null ? activity.get() : null;
    }

    public static void setCurrentActivity(Activity resumedActivity) {
        activity = new WeakReference<>(resumedActivity);
    }

    public static long getResumeTime() {
        return resumeTime;
    }

    public static void setResumeTime(long time) {
        resumeTime = time;
    }

    public static long getPauseTime() {
        return pauseTime;
    }

    public static void setPauseTime(long time) {
        pauseTime = time;
    }

    public static long getForegroundTime() {
        return foregroundTime;
    }

    public static void setForegroundTime(long foregroundTime) {
        JAdGlobal.foregroundTime = foregroundTime;
    }

    /**
     * Dynamic loading needs the IS_DY build flag, IG still false, and JConstants.SDK_VERSION_INT
     * of at least 220.
     */
    public static boolean isSupportDy() {
        return IS_DY && !IG && JConstants.SDK_VERSION_INT >= 220;
    }
}
