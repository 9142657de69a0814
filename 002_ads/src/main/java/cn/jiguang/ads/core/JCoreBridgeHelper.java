package cn.jiguang.ads.core;

import android.content.Context;
import android.os.Bundle;

import cn.jiguang.ads.base.global.JAdGlobal;
import cn.jiguang.ads.base.handler.JRunnable;
import cn.jiguang.ads.base.log.Logger;
import cn.jiguang.api.JCoreInterface;
import cn.jiguang.api.JCoreManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class JCoreBridgeHelper {


    /**
     * 调用 JCoreManager,执行方法
     *
     * @param appKey   传递的业务
     * @param runnable 执行时调用
     */
    public static void dispatchRunnable(Context context, String appKey, Runnable runnable) {
        if (!JAdGlobal.isJCoreInit()) {
            return;
        }
        Object[] params = new Object[1];
        params[0] = runnable;
        JCoreManager.onEvent(context, "JAD", 11, appKey, null, params);
    }

    /**
     * 调用 JCoreManager,执行方法;
     * 高版本时使用
     *
     * @param runnable 执行时调用
     */
    public static void dispatchRunnableByVersion(Context context, String appKey, Runnable runnable) {
        if (!JAdGlobal.isJCoreInit()) {
            return;
        }
        if (JCoreInterface.getJCoreSDKVersionInt() >= 238) {
            Object[] params = new Object[1];
            params[0] = runnable;
            JCoreManager.onEvent(context, "JAD", 76, null, null, params);
        } else {
            dispatchRunnable(context, appKey, runnable);
        }
    }


    public static void dispatchJRunnable(Context context, JRunnable runnable) {
        if (!JAdGlobal.isJCoreInit()) {
            return;
        }
        if (JCoreInterface.getJCoreSDKVersionInt() < 238) {
            dispatchRunnable(context, "JAD", runnable);
            return;
        }
        Object[] params = new Object[1];
        params[0] = runnable;
        JCoreManager.onEvent(context, "JAD", 75, null, null, params);
    }

    /**
     * 调用 JCoreManager,执行runnable方法
     *
     * @param runnable 执行时调用
     */
    public static void dispatchRunnableWithCode(Context context, Runnable runnable) {
        if (!JAdGlobal.isJCoreInit()) {
            return;
        }
        if (JCoreInterface.getJCoreSDKVersionInt() < 238) {
            dispatchRunnable(context, "JAD", runnable);
            return;
        }
        Object[] params = new Object[1];
        params[0] = runnable;
        JCoreManager.onEvent(context, "JAD", 78, null, null, params);
    }


    /**
     * 调用 JCoreManager,执行方法,获取JCore 版本
     */
    public static String getCoreVersion(Context context) {
        try {
            if (!JAdGlobal.isJCoreInit()) {
                return "";
            }
            Object obj = JCoreManager.onEvent(context, (String) null, 92, null, null, (Object[]) null);
            if (!(obj instanceof String)) {
                return "";
            }
            return (String) obj;
        } catch (Throwable e) {
            Logger.w("JCoreBridgeHelper", "getCoreVersion failed " + e.getMessage());
            return "";
        }
    }

    public static long getUid(Context context) {
        try {
            if (!JAdGlobal.isJCoreInit()) {
                return 0;
            }
            Object obj = JCoreManager.onEvent(context, null, 20, null, null, new Object[]{null});
            if (!(obj instanceof Long)) {
                return 0;
            }
            return (Long) obj;
        } catch (Throwable e) {
            Logger.w("JCoreBridgeHelper", "getUid failed " + e.getMessage());
            return 0L;
        }
    }

    /**
     * 获取注册Id
     */
    public static String getRegistrationId(Context context) {
        try {
            if (!JAdGlobal.isJCoreInit()) {
                return "";
            }
            return JCoreInterface.getRegistrationID(context);
        } catch (Throwable e) {
            Logger.w("JCoreBridgeHelper", "getRegisterId failed " + e.getMessage());
            return "";
        }
    }

    public static String getAppChannel(Context context) {
        try {
            if (!JAdGlobal.isJCoreInit()) {
                return "";
            }
            Object obj = JCoreManager.onEvent(context, "", 7, null, null, new Object[0]);
            if (!(obj instanceof String)) {
                return "";
            }
            return (String) obj;
        } catch (Throwable e) {
            Logger.w("JCoreBridgeHelper", "getAppChannel failed " + e.getMessage());
            return "";
        }
    }

    public static String getAppChannelName(Context context) {
        try {
            if (!JAdGlobal.isJCoreInit()) {
                return "";
            }
            Object obj = JCoreManager.onEvent(context, "", 6, null, null, new Object[0]);
            if (!(obj instanceof String)) {
                return "";
            }
            return (String) obj;
        } catch (Throwable e) {
            Logger.w("JCoreBridgeHelper", "getAppChannel failed " + e.getMessage());
            return "";
        }
    }

    /**
     * 获取 Jcore 中采集到的设备信息
     */
    public static List<String> getDeviceInfoList(Context context) {
        try {
            if (!JAdGlobal.isJCoreInit()) {
                return new ArrayList<>();
            }
            List<String> obj = (List<String>) JCoreManager.onEvent(context, "", 97, null, null, new Object[0]);
            if (obj == null || obj.isEmpty()) {
                return new ArrayList<>();
            }
            return obj;
        } catch (Throwable e) {
            Logger.w("JCoreBridgeHelper", "getDeviceInfo failed " + e.getMessage());
            return new ArrayList<>();
        }
    }

    /**
     * 获取 Jcore 中采集到的设备信息
     */
    public static JSONObject getDeviceInfoJson(Context context) {
        try {
            if (!JAdGlobal.isJCoreInit()) {
                return null;
            }
            Object obj = JCoreManager.onEvent(context, "", 86, null, null, new Object[0]);
            if (!(obj instanceof JSONObject)) {
                return null;
            }
            return (JSONObject) obj;
        } catch (Throwable e) {
            Logger.w("JCoreBridgeHelper", "getDeviceInfo failed " + e.getMessage());
            return null;
        }
    }

    /**
     * 通知 JCore 执行指定动作
     */
    public static void triggerCoreAction(Context context) {
        if (!JAdGlobal.isJCoreInit()) {
            return;
        }
        Object[] params = new Object[1];
        params[0] = 3;
        JCoreManager.onEvent(context, "JAD", 29, null, null, params);
    }

    /**
     * 发送数据
     *
     * @param data
     */
    public static void sendToRemoteProcess(Context context, Bundle data) {
        try {
            if (!JAdGlobal.isJCoreInit()) {
                return;
            }
            JCoreManager.onEvent(context, "JAD", 3, "JAD", data, new Object[0]);
        } catch (Throwable e) {
            Logger.w("JCoreBridgeHelper", "sendToRemoteProcess failed " + e.getMessage());
        }
    }

    /**
     * jcore 数据交换
     */
    public static void sendData(Context context, Bundle data) {
        try {
            if (!JAdGlobal.isJCoreInit()) {
                return;
            }
            JCoreManager.onEvent(context, "JAD", 16, null, data, new Object[0]);
        } catch (Throwable e) {
            Logger.w("JCoreBridgeHelper", "sendData failed, " + e.getMessage());
        }
    }

    /**
     * 数据传 Jcore sdk 内部上报
     */
    public static void report(Context context, JSONObject event) {
        try {
            if (!JAdGlobal.isJCoreInit()) {
                return;
            }
            JCoreManager.onEvent(context, "JAD", 14, null, null, new Object[]{event});
        } catch (Throwable e) {
            Logger.w("JCoreBridgeHelper", "report failed " + e.getMessage());
        }
    }

    /**
     * 通过 JCore SDK 发送请求
     */
    public static JSONObject requestJson(Context context, JSONObject jsonObject, String url) {
        if (!JAdGlobal.isJCoreInit()) {
            return null;
        }
        Object[] params = new Object[2];
        params[0] = jsonObject;
        params[1] = url;
        Object obj = JCoreManager.onEvent(context, "JAD", 26, "", null, params);
        if (obj instanceof JSONObject) {
            return (JSONObject) obj;
        }
        return null;
    }

    /**
     * sdk 状态上报
     */
    public static void reportIntStats(Context context, int command, int key, int value) {
        if (!JAdGlobal.isJCoreInit()) {
            return;
        }
        JCoreManager.onEvent(context, "JCore", 72, true, null, null, "JAD", command, key, value);
    }


    public static void reportStartup(Context context) {
        if (!JAdGlobal.isJCoreInit()) {
            return;
        }
        JCoreManager.onEvent(context, "JAD", 65, true, "", null, 23);
    }

    /**
     * 获取 JCore 提供的 Bundle
     */
    public static Object getRemoteBundle(Context context) {
        if (!JAdGlobal.isJCoreInit()) {
            return null;
        }
        Object obj = JCoreManager.onEvent(context, "JAD", 91, null, null, new Object[0]);
        if (obj instanceof Bundle) {
            return obj;
        }
        return null;
    }

    public static Boolean isFeatureEnabled(Context context) {
        if (!JAdGlobal.isJCoreInit()) {
            return false;
        }
        Object obj = JCoreManager.onEvent(context, "JAD", 82, null, null, new Object[0]);
        if (obj instanceof Boolean) {
            return (Boolean) obj;
        }
        return false;
    }

}
