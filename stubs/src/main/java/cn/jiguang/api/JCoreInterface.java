/*
 * Stand-in for the push core ("JCore"): its public entry points that the ad SDK calls.
 */
package cn.jiguang.api;

import android.content.Context;

import cn.jiguang.internal.JConstants;

public class JCoreInterface {

    public static void init(Context context, boolean initPush) {
        JCoreManager.init(context);
    }

    public static void setDebugMode(boolean debug) {
        JCoreManager.debugMode = debug;
    }

    public static boolean isTcpConnected() {
        return JCoreManager.link != null && JCoreManager.link.isConnected();
    }

    public static int getJCoreSDKVersionInt() {
        return JConstants.SDK_VERSION_INT;
    }

    public static String getRegistrationID(Context context) {
        return JCoreManager.link != null ? JCoreManager.link.registrationId : "";
    }
}
