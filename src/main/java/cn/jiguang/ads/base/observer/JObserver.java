/*
 * Base for message receivers keyed by getFlag; JObserverManager keeps one per flag and calls the
 * three hooks, each of which does nothing unless overridden.
 */
package cn.jiguang.ads.base.observer;

import android.content.Context;
import android.os.Bundle;

/**
 * 观察者：按 flag 接收消息。dispatchMessage 决定消息去向，handleMessage 在主进程处理，
 * handleMessageOnRemoteProcess 在 JCore 所在进程处理。
 */
public abstract class JObserver {

    public abstract int getFlag();

    public void dispatchMessage(Context context, int type, Bundle data, Object extra) {
    }

    public void handleMessage(Context context, int type, Bundle data, Object extra) {
    }

    public void handleMessageOnRemoteProcess(Context context, int type, Bundle data, Object extra) {
    }
}
