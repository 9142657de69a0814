/*
 * Wraps task bodies so that any Throwable from JRun is caught and logged under mName instead of
 * reaching the calling thread.
 */
package cn.jiguang.ads.base.handler;

import cn.jiguang.ads.base.log.Logger;

/**
 * 交给 JCore 线程或 Handler 执行的任务
 */
public abstract class JRunnable implements Runnable {

    protected String mName = "JRunnable";

    public abstract void JRun();

    @Override
    public void run() {
        try {
            JRun();
        } catch (Throwable e) {
            Logger.w(mName, "run failed " + e.getMessage());
        }
    }
}
