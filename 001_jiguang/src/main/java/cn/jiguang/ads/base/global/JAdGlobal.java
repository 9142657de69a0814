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

import cn.jiguang.ads.base.component.JAdReceiver;
import cn.jiguang.ads.base.log.JAdLogger;
import cn.jiguang.ads.base.log.Logger;
import cn.jiguang.ads.base.log.plugin.inner.LogcatTree;
import cn.jiguang.ads.base.utils.ProcessUtil;
import cn.jiguang.ads.core.AdSdkInitializer;
import cn.jiguang.api.JCoreInterface;
import cn.jiguang.api.JCoreManager;
import cn.jiguang.internal.JConstants;
import cn.jiguang.union.ads.base.api.JAdConfig;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Process-wide static state for the SDK. Fields are plain statics with no locking, so values set
 * in one process are not seen by the SDK's other processes.
 */
public class JAdGlobal {

    // 是否为动态版本
    public static final boolean IS_DY = false;
    public static final boolean IS_NOTIFY = true;
    public static final boolean IS_APK_DOWNLOAD = true;
    public static final String SDK_DYNAMIC_NAME = "jad-android-dynamic";
    public static final String DIY_NAME_SUFFIX = "";

    public static final String TAG = "JAdGlobal";
    public static int INTERACTION_TYPE_UNKNOWN = 0;
    public static int INTERACTION_TYPE_DEEPLINK = 1;
    public static int INTERACTION_TYPE_H5 = 2;
    public static int INTERACTION_TYPE_DOWNLOAD = 3;
    public static boolean init = false;

    @SuppressLint("StaticFieldLeak")
    public static Context context = null;
    public static JAdConfig config;
    public static Bundle bundle = new Bundle();

    public static AtomicBoolean isMainProcess;
    public static AtomicBoolean isRemoteProcess;
    public static AtomicBoolean hasRemoteProcess;

    public static final String AD_MESSAGE_PERMISSION_POSTFIX = "cn.jiguang.ads.component.PERMISSION";

    public static final String ACTION = "JAD";

    public static long rid = 0;

    // TCP 连接状态
    public static boolean isTcpConnecting = false;

    public static String getLogSuffix(Context context) {
        // Appending "" turns a null suffix into the text "null" rather than returning null.
        Logger.d(TAG,"getLogSuffix:"+(AdSdkInitializer.getInstance().getLogSuffix(context))+"");
        return AdSdkInitializer.getInstance().getLogSuffix(context) +"";
    }

    public static String getSDKVersionName(Context context) {
        return AdSdkInitializer.getInstance().getSdkVersionName(context);
    }

    public static int getSDKVersionCode(Context context) {
        return AdSdkInitializer.getInstance().getSdkVersionCode(context);
    }

    public static String getLocalSdkVersionName() {
        return "5.0.6";
    }

    public static int getLocalSdkVersionCode() {
        return 506;
    }

    public static boolean isJCoreInit() {
        return JConstants.isCallInit != null && JConstants.isCallInit.get();
    }

    public static boolean isJAdInit() {
        return init;
    }

    /**
     * The flag is set before the context is stored, so any later call, even with a different
     * context, is a no-op.
     */
    public static void init(Context context){
        if (init) {
            return;
        }
        Logger.i(TAG, "init " + getSDKVersionName(context));
        init = true;
        setContext(context);
        initLogger();
    }

    public static void initLogger() {
        // Logging is on if either core debug mode or the config asks for it; config may still be
        // null here.
        boolean enableDebug = JCoreManager.getDebugMode() || (config != null && config.isLoggerEnable());
        JCoreInterface.setDebugMode(enableDebug);
        if (enableDebug) {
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

    /**
     * Keeps only the application context, so no Activity is held statically; a null argument
     * leaves the previous value.
     */
    public static void setContext(Context context) {
        if (context != null) {
            JAdGlobal.context = context.getApplicationContext();
        }
    }

    public static String getReceiverPermission(Context context) {
        // Falls back to the stored context; if that is also null, getPackageName throws.
        if (context == null) {
            context = getContext();
        }
        return context.getPackageName() + ".permission." + "JAD_MESSAGE";
    }

    public static Bundle getBundle() {
        return bundle;
    }

    public static void setBundle(Bundle bundle) {
        JAdGlobal.bundle = bundle;
    }

    /**
     * A missing config yields a fresh default each call and is not stored, so changes made to it
     * are lost.
     */
    public static JAdConfig getConfig() {
        if (config == null) {
            return new JAdConfig();
        }
        return config;
    }

    public static void setConfig(JAdConfig globalConfig){
        JAdGlobal.config = globalConfig;
    }

    public static boolean isMainProcess(Context context) {
        // The answer is cached for the life of the process; a failed lookup caches false.
        if (isMainProcess != null) {
            return isMainProcess.get();
        }
        isMainProcess = new AtomicBoolean(false);
        try {
            if (TextUtils.equals(ProcessUtil.getCurrentProcessName(context), getMainProcessName(context))) {
                isMainProcess.set(true);
            }
        } catch (Throwable t) {
            Logger.w(TAG, "isMainProcess failed " + t.getMessage());
        }
        return isMainProcess.get();
    }

    public static boolean isRemoteProcess(Context context) {
        if (isRemoteProcess != null) {
            return isRemoteProcess.get();
        }

        isRemoteProcess = new AtomicBoolean(false);

        try {
            String currentProcessName = ProcessUtil.getCurrentProcessName(context);
            // An unknown process name is treated as the remote process.
            if (TextUtils.isEmpty(currentProcessName)) {
                isRemoteProcess.set(true);
            }
            // getRemoteProcessName returns "" on failure, which matches only an empty current
            // name.
            if (TextUtils.equals(currentProcessName, getRemoteProcessName(context, ProcessUtil.getCommonServiceClass(context)))) {
                isRemoteProcess.set(true);
            }
        } catch (Throwable t) {
            Logger.w(TAG, "isRemoteProcess failed " + t.getMessage());
        }
        return isRemoteProcess.get();
    }

    public static boolean hasRemoteProcess(Context context) {
        if (hasRemoteProcess != null) {
            return hasRemoteProcess.get();
        }

        hasRemoteProcess = new AtomicBoolean(false);

        try {
            String mainProcessName = context.getPackageName();
            String remoteProcessName = getRemoteProcessName(context, ProcessUtil.getCommonServiceClass(context));
            // True only when the service is declared in a separate process from the package's
            // default one.
            if (!TextUtils.isEmpty(remoteProcessName) && !TextUtils.equals(mainProcessName, remoteProcessName)) {
                hasRemoteProcess.set(true);
            }
            Logger.d(TAG, "hasRemoteProcess, mainProcessName: " + mainProcessName + ", remoteProcessName: " + remoteProcessName + ", has: " + hasRemoteProcess.get());
        } catch (Throwable t) {
            Logger.w(TAG, "isRemoteProcess failed " + t.getMessage());
        }
        return hasRemoteProcess.get();
    }

    public static String getMainProcessName(Context context) {
        return context.getPackageName();
    }

    public static String getRemoteProcessName(Context context, String clsName) {
        try {
            ComponentName componentName = new ComponentName(context.getPackageName(), clsName);
            // processName is the service's declared process, or the application's process when
            // none is declared.
            ServiceInfo serviceInfo = context.getPackageManager().getServiceInfo(componentName, PackageManager.GET_META_DATA);
            return serviceInfo.processName;
        } catch (Throwable t) {
            Logger.w(TAG, "getRemoteProcessName failed " + t.getMessage());
        }
        return "";
    }

    public static void sendToMainProcess(Context context, Bundle bundle) {
        try {
            // The explicit component, the package and the permission together limit delivery to
            // this app's own receiver.
            Intent intent = new Intent(context, JAdReceiver.class);
            intent.setAction(ACTION);
            intent.putExtras(bundle);
            intent.setPackage(context.getPackageName());
            context.sendBroadcast(intent, getReceiverPermission(context));
        } catch (Throwable t) {
            Logger.w(TAG, "sendToMainProcess failed " + t.getMessage());
        }
    }

    public static long getRid() {
        // Yields odd values: 0 -> 1, 1 -> 3, 2 -> 3. At 32765 the next is 32767 % 32767 = 0, then
        // 1 again.
        rid = (rid % 2 == 0 ? rid + 1 : rid + 2) % Short.MAX_VALUE;
        return rid;
    }

    public static boolean isTcpConnecting() {
        return isTcpConnecting;
    }

    public static void setTcpConnecting(boolean flag) {
        isTcpConnecting = flag;
    }

    public static boolean isNetworkConnecting(Context context) {
        try {
            // Any failure, including a missing service, reports no connection.
            ConnectivityManager connMgr = (ConnectivityManager) (context.getSystemService(Context.CONNECTIVITY_SERVICE));
            NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
            return networkInfo != null && networkInfo.isConnected();
        } catch (Throwable t) {
            Logger.w(TAG, "isNetworkConnecting failed " + t.getMessage());
        }
        return false;
    }

    public static boolean IG = false;

    public static boolean isForeground = false;
    public static String currentPage = null;
    /**
     * Weak, so a finished Activity can be collected; getCurrentActivity then returns null.
     */
    public static WeakReference<Activity> activity = null;
    public static long resumeTime = 0;
    public static long pauseTime = 0;
    /**
     * Starts at class load time until setForegroundTime replaces it.
     */
    public static long foregroundTime = System.currentTimeMillis();

    public static boolean isForeground() {
        return isForeground;
    }

    public static void setForeground(boolean isForeground) {
        JAdGlobal.isForeground = isForeground;
    }

    public static String getCurrentPage() {
        return currentPage;
    }

    public static void setCurrentPage(String currentPage) {
        JAdGlobal.currentPage = currentPage;
    }

    public static Activity getCurrentActivity() {
        if (activity != null) {
            return activity.get();
        }
        return null;
    }

    public static void setCurrentActivity(Activity mainActivity) {
        JAdGlobal.activity = new WeakReference<>(mainActivity);
    }

    public static long getResumeTime() {
        return resumeTime;
    }

    public static void setResumeTime(long resumeTime) {
        JAdGlobal.resumeTime = resumeTime;
    }

    public static long getPauseTime() {
        return pauseTime;
    }

    public static void setPauseTime(long resumeTime) {
        JAdGlobal.pauseTime = resumeTime;
    }

    public static long getForegroundTime() {
        return foregroundTime;
    }

    public static void setForegroundTime(long foregroundTime) {
        JAdGlobal.foregroundTime = foregroundTime;
    }

    public static boolean isSupportDy() {
        return IS_DY;
    }
}
