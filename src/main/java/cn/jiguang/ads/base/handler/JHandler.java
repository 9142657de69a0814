/*
 * Handler bound to a given Looper that turns each Message into an observer call: arg1 selects
 * observers by flag, what is the type, and the Bundle and obj travel as data and extra.
 */
package cn.jiguang.ads.base.handler;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import cn.jiguang.ads.base.observer.JObserverManager;

/**
 * 主线程消息：what 为消息类型，arg1 为观察者 flag
 */
public class JHandler extends Handler {

    public final Context context;

    public JHandler(Context context, Looper looper) {
        super(looper);
        this.context = context;
    }

    @Override
    public void handleMessage(Message msg) {
        // peekData returns null instead of creating an empty Bundle when the message carries none.
        JObserverManager.getInstance().handleMessage(context, msg.arg1, msg.what, msg.peekData(), msg.obj);
    }
}
