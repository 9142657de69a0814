/*
 * Process-wide registry of observers, at most one per flag, held in a concurrent queue so delivery
 * can iterate while registration runs. Main-process registrations are mirrored to the remote
 * process as class names in a what=999 bundle, and the remote side recreates and registers each
 * one by reflection. dispatchMessage offers a message to every observer, while handleMessage and
 * handleMessageOnRemoteProcess deliver only to observers whose flag matches. Each call is wrapped
 * so that one failing observer does not stop the rest.
 */
package cn.jiguang.ads.base.observer;

import android.content.Context;
import android.os.Bundle;

import cn.jiguang.ads.base.global.JAdGlobal;
import cn.jiguang.ads.base.log.Logger;
import cn.jiguang.ads.core.JCoreBridgeHelper;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * 观察者管理：每个 flag 只保留一个观察者
 */
public class JObserverManager {

    public static final String TAG = "JObserverManager";

    /**
     * Created lazily with double-checked locking; volatile makes the fully built instance visible
     * to other threads.
     */
    public static volatile JObserverManager instance;

    public final ConcurrentLinkedQueue<JObserver> observerQueue = new ConcurrentLinkedQueue<>();

    public static JObserverManager getInstance() {
        if (instance == null) {
            synchronized (JObserverManager.class) {
                if (instance == null) {
                    instance = new JObserverManager();
                }
            }
        }
        return instance;
    }

    /**
     * synchronized so two callers cannot both pass the duplicate check for the same flag; the
     * first registration for a flag wins, and later ones are ignored, not swapped in.
     */
    public synchronized void observer(JObserver observer) {
        if (observer == null) {
            return;
        }
        for (JObserver registered : observerQueue) {
            if (registered.getFlag() == observer.getFlag()) {
                Logger.d(TAG, "observer of flag " + observer.getFlag() + " is already registered");
                return;
            }
        }
        observerQueue.add(observer);
    }

    /**
     * 远程进程收到 what=999：注册主进程已注册的观察者
     */
    public void observer(Context context, Bundle bundle) {
        ArrayList<String> classNames = bundle.getStringArrayList("observers");
        if (classNames == null) {
            return;
        }
        for (String className : classNames) {
            try {
                // Each class needs a public no-argument constructor; a missing class, a failed
                // construction or a wrong type is logged and skipped, and the rest still register.
                observer((JObserver) Class.forName(className).newInstance());
            } catch (Throwable e) {
                Logger.w(TAG, "observer " + className + " failed " + e.getMessage());
            }
        }
    }

    /**
     * 把主进程的观察者告诉远程进程
     */
    public void observerAllForRemote() {
        ArrayList<String> classNames = new ArrayList<>();
        for (JObserver observer : observerQueue) {
            classNames.add(observer.getClass().getName());
        }
        Bundle bundle = new Bundle();
        bundle.putInt("what", 999);
        bundle.putStringArrayList("observers", classNames);
        // Only class names are sent, so observer state does not travel; the remote process builds
        // fresh instances.
        JCoreBridgeHelper.sendToRemoteProcess(JAdGlobal.getContext(), bundle);
    }

    public void dispatchMessage(Context context, int type, Bundle data, Object extra) {
        for (JObserver observer : observerQueue) {
            try {
                observer.dispatchMessage(context, type, data, extra);
            } catch (Throwable e) {
                Logger.w(TAG, "dispatchMessage " + type + " failed " + e.getMessage());
            }
        }
    }

    public void handleMessage(Context context, int flag, int type, Bundle data, Object extra) {
        for (JObserver observer : observerQueue) {
            if (observer.getFlag() != flag) {
                continue;
            }
            try {
                observer.handleMessage(context, type, data, extra);
            } catch (Throwable e) {
                Logger.w(TAG, "handleMessage " + type + " failed " + e.getMessage());
            }
        }
    }

    public void handleMessageOnRemoteProcess(Context context, int flag, int type, Bundle data, Object extra) {
        for (JObserver observer : observerQueue) {
            if (observer.getFlag() != flag) {
                continue;
            }
            try {
                observer.handleMessageOnRemoteProcess(context, type, data, extra);
            } catch (Throwable e) {
                Logger.w(TAG, "handleMessageOnRemoteProcess " + type + " failed " + e.getMessage());
            }
        }
    }
}
