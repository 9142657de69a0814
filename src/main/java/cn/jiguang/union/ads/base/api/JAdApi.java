/*
 * Static entry points for the ad SDK: configuration, initialization, fragment lifecycle reporting
 * and a connection query. Loading the class registers JAdDispatchAction under the key "JAD" with
 * JCoreManager. init checks the push core version, a non-null context and the current process,
 * then sets up global state, the core, the dynamic observer and the ad initializer in that order.
 * The fragment hooks prefix the page name with the current activity's class name and dispatch
 * codes 1001 to 1006 through JMessenger.
 */
package cn.jiguang.union.ads.base.api;

import android.content.Context;

import cn.jiguang.ads.base.bridge.JAdDispatchAction;
import cn.jiguang.ads.base.global.JAdGlobal;
import cn.jiguang.ads.base.handler.JMessenger;
import cn.jiguang.ads.base.log.Logger;
import cn.jiguang.ads.core.AdInitializer;
import cn.jiguang.ads.base.d.JAdDynamic;
import cn.jiguang.api.JCoreInterface;
import cn.jiguang.api.JCoreManager;
import cn.jiguang.internal.JConstants;

public class JAdApi {

    public static final String TAG = "JAdApi";

    static {
        // Runs once when the class is first used, so the dispatch action is registered before any
        // static method below executes.
        JCoreManager.addDispatchAction("JAD", JAdDispatchAction.class.getName());
    }

    /**
     * Configure
     * @param context
     * @param adConfig
     */
    public static void config(Context context, JAdConfig adConfig) {
        // Only stores the config globally, and the context argument is not used.
        JAdGlobal.setConfig(adConfig);
    }

    /**
     * Initialize
     * @param context
     */
    public static void init(Context context) {
        // Below core version 320, init logs an error and returns, so none of the setup steps after
        // the checks run.
        if (JConstants.SDK_VERSION_INT < 320) {
            Logger.ee(TAG, "The minimum support JCore SDK version is 320, current JCore version is " + JConstants.SDK_VERSION_INT);
            return;
        }
        if (context == null) {
            Logger.ee(TAG, "context is null");
            return;
        }
        // Processes other than the main and remote ones return here without any log entry.
        if (!JAdGlobal.isMainProcess(context) && !JAdGlobal.isRemoteProcess(context)) {
            return;
        }
        JAdGlobal.init(context);

        JCoreInterface.init(context, true);

        JAdDynamic.getInstance().observerCore(context);

        AdInitializer.getInstance().init(context);
    }

    /**
     * onCreate
     * @param context
     */
    public static void onFragmentCreated(Context context, String pageName) {
        // Keys the page by activity and fragment: activity class com.example.MainActivity and page
        // "home" give "com.example.MainActivity&home". The current activity must be non-null, or
        // getClass throws.
        pageName = JAdGlobal.getCurrentActivity().getClass().getCanonicalName() + "&" + pageName;
        JMessenger.getInstance().dispatchMessage(context, 1001, null, pageName);
    }

    /**
     * onStarted
     * @param context
     */
    public static void onFragmentStarted(Context context, String pageName) {
        pageName = JAdGlobal.getCurrentActivity().getClass().getCanonicalName() + "&" + pageName;
        JMessenger.getInstance().dispatchMessage(context, 1002, null, pageName);
    }

    /**
     * onResume
     * @param context
     */
    public static void onFragmentResumed(Context context, String pageName) {
        pageName = JAdGlobal.getCurrentActivity().getClass().getCanonicalName() + "&" + pageName;
        // Only the resume hook records the current page. The page therefore stays set through
        // pause and stop until another fragment resumes.
        JAdGlobal.setCurrentPage(pageName);
        JAdGlobal.setResumeTime(System.currentTimeMillis());
        JMessenger.getInstance().dispatchMessage(context, 1003, null, pageName);
    }

    /**
     * onPause
     * @param context
     */
    public static void onFragmentPaused(Context context, String pageName) {
        pageName = JAdGlobal.getCurrentActivity().getClass().getCanonicalName() + "&" + pageName;
        // Only the time is recorded on pause, and the current page set on resume is left
        // unchanged.
        JAdGlobal.setPauseTime(System.currentTimeMillis());
        JMessenger.getInstance().dispatchMessage(context, 1004, null, pageName);
    }

    /**
     * onStop
     * @param context
     */
    public static void onFragmentStopped(Context context, String pageName) {
        pageName = JAdGlobal.getCurrentActivity().getClass().getCanonicalName() + "&" + pageName;
        JMessenger.getInstance().dispatchMessage(context, 1005, null, pageName);
    }

    /**
     * onDestroy
     * @param context
     */
    public static void onFragmentDestroyed(Context context, String pageName) {
        pageName = JAdGlobal.getCurrentActivity().getClass().getCanonicalName() + "&" + pageName;
        JMessenger.getInstance().dispatchMessage(context, 1006, null, pageName);
    }

    /**
     * IsTcpConnected
     * @return isTcpConnected
     */
    public static boolean isTcpConnected() {
        // The flag is set when the push core reports the link connected (1013) and cleared when
        // it reports it lost (1014).
        return JAdGlobal.isTcpConnecting();
    }

}
