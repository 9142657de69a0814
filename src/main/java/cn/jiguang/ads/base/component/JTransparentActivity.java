/*
 * A short-lived activity that receives an intent, either at creation or on relaunch, and passes it
 * to JMessenger. It then closes itself straight away.
 */
package cn.jiguang.ads.base.component;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;

import cn.jiguang.ads.base.handler.JMessenger;
import cn.jiguang.ads.base.log.Logger;

public class JTransparentActivity extends Activity {

    public static final String TAG = "JTransparentActivity";

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            // FLAG_SECURE stops the window from showing in screenshots or screen recordings for
            // its brief life.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
            handleIntent(getIntent());
        } catch (Throwable t) {
            Logger.w(TAG, "onNewIntent failed " + t.getMessage());
        } finally {
            // Calling finish in finally closes the activity even when handling throws.
            finish();
        }
    }

    @Override
    public final void onNewIntent(Intent intent) {
        try {
            super.onNewIntent(intent);
            handleIntent(intent);
        } catch (Throwable t) {
            Logger.w(TAG, "onNewIntent failed " + t.getMessage());
        } finally {
            // This finishes again after a relaunch, so each intent gets one dispatch and then the
            // activity closes.
            finish();
        }
    }

    private void handleIntent(Intent intent) {
        if (intent == null) {
            Logger.w(TAG, "handleIntent - intent is null");
            return;
        }
        try {
            Bundle bundle = intent.getExtras();
            // getInt returns 0 when "what" is absent. Null extras throw here, and the catch below
            // absorbs it.
            int what = bundle.getInt("what");
            String action = intent.getAction();
            Logger.d(TAG, "receiveOnMainProcess - what:" + what + ", action: " + action);
            // Both the extras bundle and the whole intent are forwarded, so the handler can read
            // any field.
            JMessenger.getInstance().dispatchMessage(getApplicationContext(), what, bundle, intent);
        } catch (Throwable e) {
            Logger.d(TAG, "handle intent failed:" + e.getMessage());
        }

    }

}
