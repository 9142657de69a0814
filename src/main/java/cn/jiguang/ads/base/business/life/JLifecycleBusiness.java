/*
 * Tracks whether the app is in the foreground by counting started activities. init registers a
 * JLifecycleListener on the Application, and that listener calls onLifecycleState with true on
 * each activity start and false on each stop. When the count leaves zero the app is marked
 * foreground, and when it returns to zero it is marked background. If the SDK is initialized, each
 * change is also dispatched locally and sent to the core. init must run before release, and both
 * cast the context to Application.
 */
package cn.jiguang.ads.base.business.life;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import cn.jiguang.ads.base.global.JAdGlobal;
import cn.jiguang.ads.base.handler.JMessenger;
import cn.jiguang.ads.base.log.Logger;
import cn.jiguang.ads.core.JAdObserver;

public class JLifecycleBusiness {

    public final static String TAG = "JLifecycleBusiness";
    public static volatile JLifecycleBusiness instance = null;

    /**
     * Number of activities now started. It only changes in onLifecycleState and is kept at zero or
     * above.
     */
    public int flag = 0;
    /**
     * Set to true on each foreground or background change; nothing in this class clears it.
     */
    public boolean stateChanged = false;
    public JLifecycleListener lifecycleListener;

    /**
     * Double-checked locking. Because the field is volatile, the unsynchronized first check sees a
     * fully built instance.
     */
    public static JLifecycleBusiness getInstance() {
        if (instance == null) {
            synchronized (JLifecycleBusiness.class) {
                if (instance == null) {
                    instance = new JLifecycleBusiness();
                }
            }
        }
        return instance;
    }

    public void init(Context context) {
        lifecycleListener = new JLifecycleListener();
        ((Application) context).registerActivityLifecycleCallbacks(lifecycleListener);
    }

    public void release(Context context) {
        ((Application) context).unregisterActivityLifecycleCallbacks(lifecycleListener);
    }

    public void onLifecycleState(Context context, boolean visible) {
        if (visible) {
            if (flag == 0) {
                stateChanged = true;
                JAdGlobal.setForeground(true);
                if (JAdGlobal.isJAdInit()) {
                    Logger.d(TAG, "onForeground");
                    JMessenger.getInstance().dispatchMessage(context, 0x3F3, null, null);
                    Bundle data = new Bundle();
                    data.putInt("what", 0x3F3);
                    // The same code goes to the core process as "what" inside a 0x44F message.
                    JMessenger.getInstance().sendRemoteMessage(context, JAdObserver.FLAG_CORE, 0x44F, data,
                            null);
                }
            }
            // The increment comes after the zero check, so only the first start triggers
            // foreground. For example, two started activities give a count of 2 but only one
            // foreground message.
            flag += 1;
        } else {
            // The clamp keeps the count from going negative. A stop that arrives while the count
            // is already zero leaves it at zero and reports background again.
            if (flag > 0) {
                flag -= 1;
            }
            if (flag == 0) {
                stateChanged = true;
                JAdGlobal.setForeground(false);
                if (JAdGlobal.isJAdInit()) {
                    Logger.d(TAG, "onBackground");
                    JMessenger.getInstance().dispatchMessage(context, 0x3F4, null, null);
                    Bundle data = new Bundle();
                    data.putInt("what", 0x3F4);
                    JMessenger.getInstance().sendRemoteMessage(context, JAdObserver.FLAG_CORE, 0x44F, data,
                            null);
                }
            }
        }
    }
}
