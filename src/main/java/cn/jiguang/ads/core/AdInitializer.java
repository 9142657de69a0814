/*
 * Starts the ad SDK in the app's main process and in the remote process, and relays Bundles
 * between the two. init runs in either process; it turns off the JPush heartbeat and posts core
 * messages 1103 and 1000 through JMessenger. initOnMainProcess and initOnRemoteProcess each do
 * their work at most once per process, because a flag guards each one. The remote side sets up
 * JAdGlobal, reports SDK state and pushes device info to the main process. The send and receive
 * methods pass incoming Bundles to JMessenger by their "what" int.
 */
package cn.jiguang.ads.core;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import cn.jiguang.ads.base.business.life.JLifecycleBusiness;
import cn.jiguang.ads.base.global.JAdGlobal;
import cn.jiguang.ads.base.handler.JMessenger;
import cn.jiguang.ads.base.log.Logger;
import cn.jiguang.api.JCoreInterface;
import cn.jiguang.internal.JConstants;

import org.json.JSONObject;

public class AdInitializer {

    /**
     * Lazily created by getInstance under a class lock with a double null check, so one instance
     * is shared per process.
     */
    public static AdInitializer instance;

    public static AdInitializer getInstance() {
        if (instance == null) {
            synchronized (AdInitializer.class) {
                if (instance == null) {
                    instance = new AdInitializer();
                }
            }
        }
        return instance;
    }

    /**
     * Set at the start of the matching init method and never cleared, so a second call returns
     * early even if the first one failed partway.
     */
    public boolean mainProcessInited, remoteProcessInited;

    public void init(Context context) {
        try {
            // Processes that are neither main nor remote skip all startup work.
            if (JAdGlobal.isMainProcess(context) || JAdGlobal.isRemoteProcess(context)) {

                // A missing install capability is only logged; init still continues.
                if (!InstallUtil.canInstallApk(context)) {
                    Logger.ee("JAdBusiness", "not support apk install, please check install permission or file provider config");
                }

                Logger.d("JAdBusiness", "init");
                // 禁用jpush sdk心跳
                disableJPushHeartbeat(context);
                // The 1103 message carries what=1000 in its bundle through the push core's process
                // to every observer; it is sent when a remote process exists or when this process is
                // the push core's own. It goes out before the plain 1000 message.
                if (JAdGlobal.hasRemoteProcess(context) || JAdGlobal.isRemoteProcess(context)) {
                    Bundle bundle = new Bundle();
                    bundle.putInt("what", 1000);
                    JMessenger.getInstance().sendRemoteMessage(context, JAdObserver.FLAG_CORE, 1103, bundle, null);
                }
                // Sent with no bundle in every main or remote process, after the optional 1103
                // message.
                JMessenger.getInstance().sendRemoteMessage(context, JAdObserver.FLAG_CORE, 1000, null, null);
            }
        } catch (Throwable t) {
            // Any Throwable from the checks or messaging is logged and swallowed, so startup never
            // throws to the caller.
            Logger.ww("JAdBusiness", "init failed, error: " + t.getMessage());
        }
    }

    public void initOnMainProcess(Context context) {
        try {
            if (!JAdGlobal.isMainProcess(context)) {
                return;
            }
            if (mainProcessInited) {
                return;
            }
            // The flag is set before the lifecycle check, so if stateChanged is still false on the
            // first call, no later call will dispatch the foreground message.
            mainProcessInited = true;
            Logger.d("JAdBusiness", "initOnMainProcess");
            if (!JLifecycleBusiness.getInstance().stateChanged) {
                return;
            }
            boolean isForeground = JAdGlobal.isForeground();
            Logger.d("JAdBusiness", "isForeground:" + isForeground);
            // Picks 1011 when the app is in the foreground and 1012 otherwise, and dispatches it
            // locally rather than across processes.
            int what = isForeground ? 1011 : 1012;
            JMessenger.getInstance().dispatchMessage(context, what, null, null);
        } catch (Throwable t) {
            Logger.ww("JAdBusiness", "initOnMainProcess failed, error: " + t.getMessage());
        }
    }

    public void initOnRemoteProcess(Context context, Object extra) {
        try {
            if (!JAdGlobal.isRemoteProcess(context)) {
                return;
            }
            if (remoteProcessInited) {
                return;
            }
            remoteProcessInited = true;

            if (JAdGlobal.isSupportDy()) {
                // The core event report happens only when dynamic SDK support is on, and before
                // JAdGlobal.init.
                JCoreBridgeHelper.reportCoreEvent(context);
            }
            // 初始化设置
            JAdGlobal.init(context);
            // These run before reportSdkState and sendDeviceInfo, which follow in this order.
            JAdGlobal.setContext(context);

            //上报sdk状态
            reportSdkState(context);

            // The TCP connection state is only read for the log line below.
            boolean connected = JCoreInterface.isTcpConnected();
            // 发送数据到主进程
            sendDeviceInfo(context);
            Logger.d("JAdBusiness", "initOnRemoteProcess, tcpConnected: " + connected);
        } catch (Throwable t) {
            Logger.ww("JAdBusiness", "initOnRemoteProcess failed, error: " + t.getMessage());
        }
    }

    /**
     * The JSON text of the last device info sent to the main process; it is compared with fresh
     * info to skip unchanged repeats.
     */
    public String lastDeviceInfo;

    public void sendDeviceInfo(Context context) {
        JSONObject object = JCoreBridgeHelper.getDeviceInfoJson(context);
        // A null or empty JSON object sends nothing and leaves lastDeviceInfo as it was.
        if (object == null || object.toString().equals("{}")) {
            return;
        }
        // Example: on the first call lastDeviceInfo is null, so the info is sent and stored; a
        // second call with identical JSON text sends nothing; any changed field sends again.
        if (TextUtils.isEmpty(lastDeviceInfo) || !TextUtils.equals(lastDeviceInfo, object.toString())) {
            Bundle bundle = new Bundle();
            bundle.putString("dev_info", object.toString());
            // The "what" key is what receiveOnMainProcess reads to choose the dispatch target.
            bundle.putInt("what", 1203);
            JAdGlobal.sendToMainProcess(context, bundle);
            lastDeviceInfo = object.toString();
        }
    }

    public void sendToMainProcess(Context context, Bundle bundle) {
        Logger.d("JAdBusiness", "sendToMainProcess bundle:" + Logger.toLogString(bundle));

        JAdGlobal.sendToMainProcess(context, bundle);
    }

    public void receiveOnMainProcess(Context context, Bundle bundle, Object extra) {
        // The bundle must be non-null; a missing "what" reads as 0 and is still dispatched.
        int what = bundle.getInt("what");
        Logger.d("JAdBusiness", "receiveOnMainProcess - what:" + what);

        JMessenger.getInstance().dispatchMessage(context, what, bundle, extra);
    }

    public void sendToRemoteProcess(Context context, Bundle bundle) {
        Logger.d("JAdBusiness", "sendToRemoteProcess bundle:" + Logger.toLogString(bundle));

        JCoreBridgeHelper.sendToRemoteProcess(context, bundle);
    }

    public void receiveOnRemoteProcess(Context context, Bundle bundle, Object extra) {
        // Mirrors receiveOnMainProcess for Bundles that arrive in the remote process, dispatching
        // on the same "what" key.
        int what = bundle.getInt("what");
        Logger.d("JAdBusiness", "receiveOnRemoteProcess bundle:" + Logger.toLogString(bundle));

        JMessenger.getInstance().dispatchMessage(context, what, bundle, extra);
    }

    public void forwardBundle(Context context, Bundle bundle) {
        // Hands the bundle to JCoreBridgeHelper.sendData without adding a "what" key or logging
        // it.
        JCoreBridgeHelper.sendData(context, bundle);
    }

    /**
     * 禁用jpush sdk心跳
     */
    public final void disableJPushHeartbeat(final Context context) {
        try {
            // The reflective call is tried only when the core SDK version int is at least 320. A
            // missing class or method lands in the catch and is logged as JPush being absent.
            if (JConstants.SDK_VERSION_INT >= 320) {
                final Class pushCls = Class.forName("cn.jpush.android.api.JPushInterface");
                pushCls.getDeclaredMethod("setHbPeriodEnable", Context.class, boolean.class).invoke(null, context, false);
                Logger.d("JAdBusiness", "stop push ad load for CMD35");
            }
        } catch (Throwable e) {
            Logger.d("JAdBusiness", "not find JPush sdk");
        }
    }

    /**
     * 上报自定义adapter与动态sdk状态
     */
    public final void reportSdkState(Context context) {
        final int custom;
        if (JAdGlobal.IG) {
            custom = 1;
        } else if (!TextUtils.isEmpty("")) {
            custom = 2;
        } else {
            custom = 0;
        }
        // dynamic is 1 with dynamic support and 0 without it. It is forced to 2 whenever the
        // running SDK version code differs from the local one; for example, support on with 300
        // against 310 gives 2.
        int dynamic = JAdGlobal.isSupportDy() ? 1 : 0;
        if (JAdGlobal.getSDKVersionCode(context) != JAdGlobal.getLocalSdkVersionCode()) {
            dynamic = 2;
        }

        Logger.d("JAdBusiness", "custom:" + custom + ",dynamic:" + dynamic);
        // Sends both flags together with the current SDK version code.
        JCoreBridgeHelper.sendCoreStat(context, custom, dynamic, JAdGlobal.getSDKVersionCode(context));
    }

}
