/*
 * Forwards the app's Activity lifecycle callbacks to the SDK. Start and stop feed the foreground
 * counter in JLifecycleBusiness whether or not the SDK is initialized. Resume and pause record
 * timestamps, and resume also records the current activity and page, in JAdGlobal. Once the SDK is
 * initialized, each callback except saving instance state dispatches a message coded 0x3E9 to
 * 0x3EE, with the activity's class name as payload.
 */
package cn.jiguang.ads.base.business.life;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import cn.jiguang.ads.base.global.JAdGlobal;
import cn.jiguang.ads.base.handler.JMessenger;
import cn.jiguang.ads.base.log.Logger;

/**
 * ActivityLifecycleCallbacks first appeared in API level 14.
 */
@TargetApi(14)
public class JLifecycleListener implements Application.ActivityLifecycleCallbacks {

    public final static String TAG = "JLifecycleListener";

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
        if (JAdGlobal.isJAdInit()) {
            String routine = activity.getComponentName().getClassName();
            JMessenger.getInstance().dispatchMessage(activity.getApplicationContext(), 0x3E9, null, routine);
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // The counter is updated before the init check, so foreground state is already correct by
        // the time the SDK initializes.
        JLifecycleBusiness.getInstance().onLifecycleState(activity, true);
        if (JAdGlobal.isJAdInit()) {
            String routine = activity.getComponentName().getClassName();
            JMessenger.getInstance().dispatchMessage(activity.getApplicationContext(), 0x3EA, null, routine);
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // The timestamp and the current activity and page are stored even before init, so
        // JAdGlobal always holds the latest resumed activity.
        long resumeTime = System.currentTimeMillis();
        JAdGlobal.setResumeTime(resumeTime);
        JAdGlobal.setCurrentActivity(activity);
        JAdGlobal.setCurrentPage(activity.getComponentName().getClassName());
        if (JAdGlobal.isJAdInit()) {
            Logger.d(TAG, "onActivityResumed time:" + resumeTime);
            String routine = activity.getComponentName().getClassName();
            JMessenger.getInstance().dispatchMessage(activity.getApplicationContext(), 0x3EB, null, routine);
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // The pause time is stored before the init check, just like the resume time.
        long pauseTime = System.currentTimeMillis();
        JAdGlobal.setPauseTime(pauseTime);
        if (JAdGlobal.isJAdInit()) {
            Logger.d(TAG, "onActivityPaused time:" + pauseTime);
            String routine = activity.getComponentName().getClassName();
            JMessenger.getInstance().dispatchMessage(activity.getApplicationContext(), 0x3EC, null, routine);
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // This passes the application context, while onActivityStarted passes the activity itself.
        JLifecycleBusiness.getInstance().onLifecycleState(activity.getApplicationContext(), false);
        if (JAdGlobal.isJAdInit()) {
            String routine = activity.getComponentName().getClassName();
            JMessenger.getInstance().dispatchMessage(activity.getApplicationContext(), 0x3ED, null, routine);
        }
    }

    /**
     * Nothing is reported for state saving.
     */
    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        if (JAdGlobal.isJAdInit()) {
            String routine = activity.getComponentName().getClassName();
            JMessenger.getInstance().dispatchMessage(activity.getApplicationContext(), 0x3EE, null, routine);
        }
    }
}
