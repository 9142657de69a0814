/*
 * Handles broadcasts with action "JAD". The "what" int from the extras becomes the JMessenger
 * message code, and the extras and the intent go along as payload. Empty or other actions are
 * ignored. Any exception, such as missing extras, is logged as a warning and not rethrown.
 */
package cn.jiguang.ads.base.component;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import cn.jiguang.ads.base.handler.JMessenger;
import cn.jiguang.ads.base.log.Logger;

public class JAdReceiver extends BroadcastReceiver {

    public final static String TAG = "JAdReceiver";

    @Override
    public final void onReceive(Context context, Intent intent) {
        try {
            String action = intent.getAction();
            if (TextUtils.isEmpty(action)) {
                return;
            }
            if (TextUtils.equals(action, "JAD")) {
                Bundle data = intent.getExtras();
                // getInt returns 0 when the key is absent.
                int type = data.getInt("what");
                Logger.d(TAG, "receiveOnMainProcess - what:" + type);
                JMessenger.getInstance().dispatchMessage(context, type, data, intent);
            }
        } catch (Throwable t) {
            Logger.w(TAG, "onReceive failed " + t.getMessage());
        }
    }
}
