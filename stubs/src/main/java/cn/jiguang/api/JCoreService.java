/*
 * Stand-in for the push core ("JCore"): its common service. The host app declares it; its
 * android:process, if any, is the SDK's "remote" process. Intents with action "a3" carry a bundle
 * to the dispatch action registered under the bundle's "sdk_type".
 */
package cn.jiguang.api;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public class JCoreService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "a3".equals(intent.getAction()) && intent.getExtras() != null) {
            final Bundle extras = intent.getExtras();
            JCoreManager.init(this);
            JCoreManager.runSerial(() -> {
                JDispatchAction action = JCoreManager.getDispatchAction(extras.getString("sdk_type"));
                if (action != null) {
                    action.onActionRun(getApplicationContext(), extras.getString("sdk_type"), extras.getString("internal_action"), extras);
                }
            });
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
