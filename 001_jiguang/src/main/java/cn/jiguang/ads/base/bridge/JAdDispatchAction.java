package cn.jiguang.ads.base.bridge;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import cn.jiguang.ads.base.global.JAdGlobal;
import cn.jiguang.ads.base.handler.JMessenger;
import cn.jiguang.ads.base.log.Logger;
import cn.jiguang.ads.base.observer.JObserverManager;
import cn.jiguang.api.JDispatchAction;

import java.nio.ByteBuffer;

public class JAdDispatchAction extends JDispatchAction {

    public static final String TAG = "JAdDispatchAction";

    public JAdDispatchAction() {
    }

    public boolean isSupportedCMD(String service, int cmd) {
        boolean isSupported = cmd == 0x22 || cmd == 0x23 || cmd == 0x69 || cmd == 0x6A;
        return isSupported;
    }

    public void dispatchMessage(Context context, String service, int cmd, int version, long timeStamp, long packetId,
                                ByteBuffer body) {
        Bundle bundle = new Bundle();
        bundle.putInt("what", cmd);
        bundle.putLong("rid", timeStamp);
        bundle.putByteArray("body", body.array());
        JMessenger.getInstance().sendRemoteMessage(context, 0, 0x44D, bundle, null);
    }

    public void onActionRun(Context context, String service, String action, Bundle data) {
        if (TextUtils.isEmpty(action)) {
            return;
        }
        if (TextUtils.equals(action, "JAD")) {
            if (data.containsKey("what")) {
                int what = data.getInt("what");
                if (what == 999) {
                    JObserverManager.getInstance().observer(context, data);
                    return;
                } else if (what == 0x3F5) {
                    // Only forwarded from non-main processes; the main process drops it
                    if (!JAdGlobal.isMainProcess(context)) {
                        int processFlag = data.getInt("flag");
                        JMessenger.getInstance().sendRemoteMessage(context, processFlag, what, data, null);
                    }
                    return;
                }
            }
            JMessenger.getInstance().dispatchMessage(context, 1104, data, null);
        }
    }

    public void handleMessage(Context context, String service, Object message) {
        if (message instanceof Intent) {
            Intent data = (Intent) message;
            String action = data.getAction();
            if (TextUtils.isEmpty(action)) {
                return;
            }
            if (!action.equalsIgnoreCase("android.net.conn.CONNECTIVITY_CHANGE")) {
                return;
            }
            JMessenger.getInstance().dispatchMessage(context, 1015, null, data);
        }
    }

    public void onEvent(final Context context, String serviceKey, int event, int code, String message) {
        int action = 0;
        switch (event) {
            case -1: {
                action = 0x3F6;
                break;
            }
            case 1: {
                action = 0x3F5;
                break;
            }
            default:
                return;
        }
        Logger.d(TAG, "onEvent event: " + event + ", code: " + code);
        Bundle bundle = new Bundle();
        bundle.putInt("what", action);
        JAdGlobal.sendToMainProcess(context, bundle);
    }

    public String getSdkVersion(String service) {
        return JAdGlobal.getSDKVersionName(JAdGlobal.getContext());
    }

    public String getReportVersionKey(String service) {
        return "ssp_sdk_ver";
    }

    public short getRegFlag(String service) {
        return 128;
    }

    public short getLoginFlag(String service) {
        return 128;
    }

    public short getRegPriority(String service) {
        return 4;
    }

    public short getLogPriority(String service) {
        return 5;
    }

    public short getUserCtrlProperty(String service) {
        return 9;
    }

    public Bundle getPInfo(String serviceKey) {
        Bundle pInfo = new Bundle();
        pInfo.putInt("pid", 23);
        pInfo.putString("code", "506");
        return pInfo;
    }
}
