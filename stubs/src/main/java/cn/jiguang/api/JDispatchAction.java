/*
 * Stand-in for the push core ("JCore"): the callback class an SDK registers with
 * JCoreManager.addDispatchAction. JCore creates it by name and calls it back.
 */
package cn.jiguang.api;

import android.content.Context;
import android.os.Bundle;

import java.nio.ByteBuffer;

public abstract class JDispatchAction {

    public abstract boolean isSupportedCMD(String sdkType, int cmd);

    /** A packet that the server sent on the link. */
    public abstract void dispatchMessage(Context context, String sdkType, int cmd, int version, long rid, long msgId, ByteBuffer body);

    /** A bundle handed to JCore's process (event 3 or the common service's "a3" intent). */
    public abstract void onActionRun(Context context, String sdkType, String action, Bundle bundle);

    /** System broadcasts that JCore listens to (connectivity changes). */
    public abstract void handleMessage(Context context, String sdkType, Object extra);

    /** Link state: 1 connected, -1 disconnected. */
    public abstract void onEvent(Context context, String sdkType, int event, int code, String message);

    public abstract String getSdkVersion(String sdkType);

    public abstract String getReportVersionKey(String sdkType);

    public abstract short getRegFlag(String sdkType);

    public abstract short getLoginFlag(String sdkType);

    public abstract short getRegPriority(String sdkType);

    public abstract short getLogPriority(String sdkType);

    public abstract short getUserCtrlProperty(String sdkType);

    public abstract Bundle getPInfo(String sdkType);
}
