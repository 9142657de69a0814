/*
 * Routes ad SDK messages along three paths. The first goes straight to the observer manager. The
 * second wraps the message in a JAdRunnable and hands it to JCoreManager.onEvent. The third posts
 * it to a handler on the main looper, built on first use. One lazily created instance owns that
 * handler, and every instance method is synchronized, so building, posting to and clearing it
 * never overlap. The remote and report sends do nothing until JAdGlobal reports core init.
 */
package cn.jiguang.ads.base.handler;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;

import cn.jiguang.ads.base.global.JAdGlobal;
import cn.jiguang.ads.base.log.Logger;
import cn.jiguang.ads.base.observer.JObserverManager;
import cn.jiguang.api.JCoreManager;

/**
 * 消息信使
 */
public class JMessenger {
    public static final String TAG = "JMessenger";

    /**
     * Volatile so that the double-checked creation in getInstance hands other threads a fully
     * constructed object.
     */
    public static volatile JMessenger instance = null;

    /**
     * Created on first use by buildMainHandler; releaseMainHandler empties its queue but keeps the
     * handler, so later sends reuse it.
     */
    public JHandler mainHandler;

    public static JMessenger getInstance() {
        // The outer check skips the lock once the instance exists; the inner check stops two
        // threads that both saw null from creating two instances.
        if (instance == null) {
            synchronized (JMessenger.class) {
                if (instance == null) {
                    instance = new JMessenger();
                }
            }
        }
        return instance;
    }

    public synchronized void dispatchMessage(Context context, int type, Bundle extras, Object extra) {
        // No init check and no handler here, unlike the send methods.
        JObserverManager.getInstance().dispatchMessage(context, type, extras, extra);
    }

    public synchronized void sendRemoteMessage(Context context,
                                               int flag,
                                               int type,
                                               Bundle extras,
                                               Object extra) {
        // 未初始化
        if (!JAdGlobal.isJCoreInit()) {
            // The message is dropped after this warning, not queued for after init.
            Logger.w(TAG, "sendRemoteMessage failed, callInit is false");
            return;
        }

        JAdRunnable jAdRunnable = new JAdRunnable(context,
                flag,
                type,
                extras,
                extra);
        // Same wrapping as sendReportMessage; only the event code differs, 75 here and 77 there.
        JCoreManager.onEvent(context, "JAD", 75, null, null, jAdRunnable);
    }

    public synchronized void sendReportMessage(Context context, int flag, int type, Bundle extras, Object extra){
        // 未初始化
        if (!JAdGlobal.isJCoreInit()) {
            // Unlike sendRemoteMessage, this returns silently with no warning.
            return;
        }

        JAdRunnable jAdRunnable = new JAdRunnable(context,
                flag,
                type,
                extras,
                extra);
        JCoreManager.onEvent(context, "JAD", 77, null, null, jAdRunnable);
    }

    public synchronized JHandler buildMainHandler(Context context) {
        if (mainHandler == null) {
            // Bound to the main looper, so messages are handled on the UI thread whatever thread
            // sends them; only the context of the first call is kept, and later contexts are
            // ignored.
            mainHandler = new JHandler(context, Looper.getMainLooper());
        }
        return mainHandler;
    }

    public synchronized void sendMainMessage(Context context,
                                             int flag,
                                             int type) {
        // Posts with an empty Bundle and no extra.
        sendMainMessage(context, flag, type, new Bundle(), null);
    }

    public synchronized void sendMainMessage(Context context,
                                             int flag,
                                             int type,
                                             Bundle extras,
                                             Object extra) {
        // what carries the type, which removeMainMessage matches on; arg1 carries the flag and
        // obj the extra.
        Message msg = Message.obtain();
        msg.arg1 = flag;
        msg.what = type;
        msg.obj = extra;
        msg.setData(extras);
        buildMainHandler(context).sendMessage(msg);
    }

    public synchronized void sendMainMessage(Context context,
                                             int flag,
                                             int type,
                                             long delayToShow) {
        // Passes null extras rather than an empty Bundle, so peekData() on the received message
        // returns null.
        sendMainMessage(context, flag, type, null, null, delayToShow);
    }

    public synchronized void sendMainMessage(Context context,
                                             int flag,
                                             int type,
                                             Bundle extras,
                                             Object extra,
                                             long delayToShow) {
        Message msg = Message.obtain();
        msg.what = type;
        msg.arg1 = flag;
        msg.obj = extra;
        msg.setData(extras);
        // The delay is in milliseconds; for example, 3000 delivers about three seconds later
        // unless removeMainMessage drops it first.
        buildMainHandler(context).sendMessageDelayed(msg, delayToShow);

    }

    public synchronized void removeMainMessage(Context context, int type) {
        // Removes every pending message of this type, whatever its flag or extra.
        buildMainHandler(context).removeMessages(type);
    }

    public synchronized void removeMainMessage(Context context, int type, Object extra) {
        // Removes only pending messages of this type whose obj is this same object reference.
        buildMainHandler(context).removeMessages(type, extra);
    }

    public synchronized void releaseMainHandler(Context context) {
        // 移除消息队列中所有消息和回调
        if (mainHandler != null) {
            // A null token clears every message and callback.
            mainHandler.removeCallbacksAndMessages(null);
        }
    }

}
