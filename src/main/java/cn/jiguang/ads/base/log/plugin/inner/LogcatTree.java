/*
 * Default tree that writes each message to logcat through Log.println at the given priority.
 */
package cn.jiguang.ads.base.log.plugin.inner;

import android.util.Log;

/**
 * 输出到 logcat
 */
public class LogcatTree {

    public void log(int priority, String tag, String message) {
        Log.println(priority, tag, message);
    }
}
