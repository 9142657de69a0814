/*
 * Connects the JCore dispatch layer to the ad SDK. Payloads for the four accepted command codes
 * are wrapped in bundles and handed to JMessenger for the core side. Action bundles addressed to
 * "JAD" are routed by their "what" code, connectivity broadcasts are forwarded, and core events
 * become broadcasts to the main process. The remaining overrides return fixed registration and
 * reporting values, whatever sdkType is passed in.
 */
package cn.jiguang.ads.base.bridge;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.text.TextUtils;

import cn.jiguang.ads.base.global.JAdGlobal;
import cn.jiguang.ads.base.handler.JMessenger;
import cn.jiguang.ads.base.log.Logger;
import cn.jiguang.ads.base.observer.JObserverManager;
import cn.jiguang.ads.core.JAdObserver;
import cn.jiguang.api.JDispatchAction;

import java.nio.ByteBuffer;

public class JAdDispatchAction extends JDispatchAction {
    public static final String TAG = "JAdDispatchAction";

    @Override
    public boolean isSupportedCMD(String sdkType, int cmd) {
        // Any other command code is left for other dispatchers.
        if (cmd == 34 || cmd == 35 || cmd == 105 || cmd == 106
        ) {
            return true;
        }
        return false;
    }

    @Override
    public void dispatchMessage(Context context, String sdkType, int cmd, int version, long rid, long msgId, ByteBuffer byteBuffer) {
        Bundle bundle = new Bundle();
        bundle.putInt("what", cmd);
        bundle.putLong("rid", rid);
        // The whole backing array is sent, whatever the buffer's position and limit; a buffer
        // without an accessible array throws here.
        bundle.putByteArray("body", byteBuffer.array());
        JMessenger.getInstance().sendRemoteMessage(context, JAdObserver.FLAG_CORE, 1101, bundle, null);
    }

    @Override
    public void onActionRun(Context context, String sdkType, String selfSdkType, Bundle extend) {
        // A missing type, or any type other than "JAD", drops the bundle.
        if (TextUtils.isEmpty(selfSdkType)) {
            return;
        }
        if (!TextUtils.equals(selfSdkType, "JAD")) {
            return;
        }
        // A bundle without "what", or with a code other than 999 or 1013, falls through to the
        // local dispatch below.
        if (extend.containsKey("what")) {
            int what;
            if ((what = extend.getInt("what")) == 999) {
                JObserverManager.getInstance().observer(context, extend);
                return;
            }
            // Code 1013 is forwarded only from a non-main process, to the target named by the
            // bundle's own "flag"; in the main process it is dropped.
            if (what == 1013) {
                if (!JAdGlobal.isMainProcess(context)) {
                    int flag = extend.getInt("flag");
                    JMessenger.getInstance().sendRemoteMessage(context, flag, what, extend, null);
                }
                return;
            }
        }
        JMessenger.getInstance().dispatchMessage(context, 1104, extend, null);
    }

    @Override
    public void handleMessage(Context context, String sdkType, Object extend) {
        // Only Intents with the connectivity-change action are forwarded, and they are passed as
        // the object argument with no bundle.
        if (extend instanceof Intent) {
            String action;
            if (TextUtils.isEmpty(action = ((Intent) extend).getAction())) {
                return;
            }
            if (!action.equalsIgnoreCase(ConnectivityManager.CONNECTIVITY_ACTION)) {
                return;
            }
            JMessenger.getInstance().dispatchMessage(context, 1015, null, extend);
        }
    }

    @Override
    public void onEvent(Context context, String sdkType, int event, int what, String message) {
        int type;
        // Only events -1 and 1 are translated, into 1014 and 1013; any other event returns without
        // logging or sending.
        switch (event) {
            case -1:
                type = 1014;
                break;
            case 1:
                type = 1013;
                break;
            default:
                return;
        }
        Logger.d(TAG, "onEvent event: " + event + ", code: " + what);
        Bundle bundle = new Bundle();
        bundle.putInt("what", type);
        JAdGlobal.sendToMainProcess(context, bundle);
    }

    @Override
    public String getSdkVersion(String sdkType) {
        return JAdGlobal.getSDKVersionName(JAdGlobal.getContext());
    }

    @Override
    public String getReportVersionKey(String sdkType) {
        return "ssp_sdk_ver";
    }

    /**
     * The registration, login, priority and control values below are fixed constants.
     */
    @Override
    public short getRegFlag(String sdkType) {
        return 128;
    }

    @Override
    public short getLoginFlag(String sdkType) {
        return 128;
    }

    @Override
    public short getRegPriority(String sdkType) {
        return 4;
    }

    @Override
    public short getLogPriority(String sdkType) {
        return 5;
    }

    @Override
    public short getUserCtrlProperty(String sdkType) {
        return 9;
    }

    @Override
    public Bundle getPInfo(String sdkType) {
        Bundle bundle = new Bundle();
        bundle.putInt("pid", 23);
        bundle.putString("code", "507");
        return bundle;
    }
}
