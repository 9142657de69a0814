/*
 * Carries one observer message (flag, type, extras and an extra object) as a task. When run, it
 * hands the message to JObserverManager: the remote-process handler runs if the current process is
 * the remote one, and the main-process handler runs if it is the main one.
 */
package cn.jiguang.ads.base.handler;

import android.content.Context;
import android.os.Bundle;

import cn.jiguang.ads.base.global.JAdGlobal;
import cn.jiguang.ads.base.observer.JObserverManager;

/**
 * sendRemoteMessage 交给 JCore 的任务：在 JCore 线程上交给 flag 相同的观察者
 */
public class JAdRunnable extends JRunnable {

    public final Context context;
    public final int flag;
    public final int type;
    public final Bundle extras;
    public final Object extra;

    public JAdRunnable(Context context, int flag, int type, Bundle extras, Object extra) {
        this.context = context;
        this.flag = flag;
        this.type = type;
        this.extras = extras;
        this.extra = extra;
        // Tag that JRunnable.run uses when it logs a thrown error.
        mName = "JAdRunnable";
    }

    @Override
    public void JRun() {
        // 单进程时既是 JCore 所在进程又是主进程，两者都要处理
        if (JAdGlobal.isRemoteProcess(context)) {
            JObserverManager.getInstance().handleMessageOnRemoteProcess(context, flag, type, extras, extra);
        }
        if (JAdGlobal.isMainProcess(context)) {
            JObserverManager.getInstance().handleMessage(context, flag, type, extras, extra);
        }
    }
}
