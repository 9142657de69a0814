/*
 * Wraps JCore's generic JCoreManager.onEvent entry point and two JCoreInterface calls in typed
 * static helpers. These cover task dispatch, identity and device queries, data sending and
 * reporting. Each helper first checks JAdGlobal.isJCoreInit; when JCore is not initialised it does
 * nothing or returns a neutral default: an empty string, 0, an empty list, null or false. Requests
 * differ only by the integer code and the arguments passed to onEvent, and results come back as
 * Object, so each getter accepts only the type it expects. Some helpers catch any Throwable and
 * log a warning; the rest let exceptions from JCore reach the caller.
 */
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

/**
 * JCore相关接口方法桥接类。
 */
public class JCoreBridgeHelper {

    /**
     * 提交一个任务给JCore线程池
     *
     * @param context 上下文环境参数
     * @param key     任务方法标记
     * @param task    任务数据
     */
    public static void dispatchEvent(Context context, String key, Runnable task) {
        // Without an initialised JCore the task is dropped silently and never runs, so code
        // waiting on its result gets no callback.
        if (!JAdGlobal.isJCoreInit()) {
            return;
        }

        // Code 11 is the base dispatch path: the key travels as the string argument and the task
        // as the only element of the argument array. The version-aware dispatchers below fall back
        // to this call.
        JCoreManager.onEvent(context, "JAD", 11, key, null, new Object[]{task});
    }

    /**
     * 提交一个任务给JCore线程池
     *
     * @param context 上下文环境参数
     * @param key     任务方法标记
     * @param task    任务数据
     */
    public static void dispatchEventByVersion(Context context, String key, Runnable task) {
        if (!JAdGlobal.isJCoreInit()) {
            return;
        }

        // Routing depends on the JCore SDK version int. At 238 or above, code 76 is sent with no
        // key; below it, e.g. 237, the call falls back to dispatchEvent, which uses code 11 and
        // keeps the key.
        int version = JCoreInterface.getJCoreSDKVersionInt();
        if (version >= 238) {
            JCoreManager.onEvent(context, "JAD", 76, null, null, new Object[]{task});
        } else {
            dispatchEvent(context, key, task);
        }
    }

    /**
     * 提交一个任务给JCore线程池
     *
     * @param context  上下文环境参数
     * @param runnable 任务数据
     */
    public static void dispatchJRunnable(Context context, JRunnable runnable) {
        if (!JAdGlobal.isJCoreInit()) {
            return;
        }

        int version = JCoreInterface.getJCoreSDKVersionInt();
        if (version >= 238) {
            // The three version-aware dispatchers differ only in this code: 75 here for a
            // JRunnable, 78 in dispatchRunnable and 76 in dispatchEventByVersion.
            JCoreManager.onEvent(context, "JAD", 75, null, null, new Object[]{runnable});
        } else {
            // On older JCore versions the fixed key "JAD" is sent in place of a caller-supplied
            // key.
            dispatchEvent(context, "JAD", runnable);
        }
    }

    /**
     * 提交一个任务给JCore线程池
     *
     * @param context  上下文环境参数
     * @param runnable 任务数据
     */
    public static void dispatchRunnable(Context context, Runnable runnable) {
        if (!JAdGlobal.isJCoreInit()) {
            return;
        }

        int version = JCoreInterface.getJCoreSDKVersionInt();
        if (version >= 238) {
            JCoreManager.onEvent(context, "JAD", 78, null, null, new Object[]{runnable});
        } else {
            dispatchEvent(context, "JAD", runnable);
        }
    }

    /**
     * 获取JCore的版本信息
     *
     * @param context 上下文环境参数
     * @return Jcore版本号
     */
    public static String getCoreVersion(Context context) {
        try {
            if (!JAdGlobal.isJCoreInit()) {
                return "";
            }

            // Request code 92 takes no arguments. Any non-String result, including null, falls
            // through to the empty-string default.
            Object version = JCoreManager.onEvent(context, null, 92, null, null, null);
            if (version instanceof String) {
                return (String) version;
            }
        } catch (Throwable t) {
            Logger.w("JCoreBridgeHelper", "getCoreVersion failed " + t.getMessage());
        }

        return "";
    }

    /**
     * 获取uid
     *
     * @param context 上下文环境参数
     * @return uid
     */
    public static long getUid(Context context) {
        try {
            if (!JAdGlobal.isJCoreInit()) {
                return 0;
            }

            // The argument array holds one null element rather than being empty. Only a boxed Long
            // is unwrapped, so a missing or differently typed result yields 0.
            Object uid = JCoreManager.onEvent(context, null, 20, null, null, new Object[]{null});
            if (uid instanceof Long) {
                return (long) uid;
            }
        } catch (Throwable t) {
            Logger.w("JCoreBridgeHelper", "getUid failed " + t.getMessage());
        }

        return 0;
    }

    /**
     * 获取注册ID
     *
     * @param context 上下文环境参数
     * @return 注册ID
     */
    public static String getRegistrationId(Context context) {
        try {
            if (!JAdGlobal.isJCoreInit()) {
                return "";
            }

            // The value from JCoreInterface is returned as is, without the type check the other
            // getters apply; only a thrown Throwable leads to the empty-string default.
            String registerId = JCoreInterface.getRegistrationID(context);

            return registerId;
        } catch (Throwable t) {
            Logger.w("JCoreBridgeHelper", "getRegisterId failed " + t.getMessage());
        }

        return "";
    }

    /**
     * 获取应用渠道标识符
     *
     * @param context 上下文环境参数
     * @return 应用渠道标识符
     */
    public static String getAppChannel(Context context) {
        try {
            if (!JAdGlobal.isJCoreInit()) {
                return "";
            }

            // Code 7 is used here and code 6 in getAppChannelName; otherwise the two requests are
            // identical, each with an empty string tag and an empty argument array.
            Object channel = JCoreManager.onEvent(context, "", 7, null, null, new Object[]{});
            if (channel instanceof String) {
                return (String) channel;
            }
        } catch (Throwable t) {
            Logger.w("JCoreBridgeHelper", "getAppChannel failed " + t.getMessage());
        }

        return "";
    }

    /**
     * 获取应用渠道名称
     *
     * @param context 上下文环境参数
     * @return 应用渠道名称
     */
    public static String getAppChannelName(Context context) {
        try {
            if (!JAdGlobal.isJCoreInit()) {
                return "";
            }

            Object result = JCoreManager.onEvent(context, "", 6, null, null, new Object[]{});
            if (result instanceof String) {
                return (String) result;
            }
        } catch (Throwable t) {
            // The warning text reads getAppChannel, so failures from both channel getters log the
            // same message.
            Logger.w("JCoreBridgeHelper", "getAppChannel failed " + t.getMessage());
        }

        return "";
    }

    /**
     * 获取设备信息列表
     *
     * @param context 上下文环境参数
     * @return 设备信息列表，获取失败时为空列表
     */
    public static List<String> getDeviceInfoList(Context context) {
        try {
            if (!JAdGlobal.isJCoreInit()) {
                return new ArrayList<>();
            }

            // A non-List result throws ClassCastException, which the catch turns into an empty
            // list; element types are not checked. A null or empty list from JCore is also
            // replaced by a new empty list, so callers never receive null.
            List<String> list = (List<String>) JCoreManager.onEvent(context, "", 97, null, null, new Object[]{});
            if (list != null && !list.isEmpty()) {
                return list;
            }
        } catch (Throwable t) {
            Logger.w("JCoreBridgeHelper", "getDeviceInfo failed " + t.getMessage());
        }

        return new ArrayList<>();
    }

    /**
     * 获取设备信息
     *
     * @param context 上下文环境参数
     * @return 设备信息
     */
    public static JSONObject getDeviceInfoJson(Context context) {
        try {
            if (!JAdGlobal.isJCoreInit()) {
                return null;
            }

            // Code 86 is expected to answer with a JSONObject. Unlike getDeviceInfoList, the
            // fallback here is null, so callers must null-check.
            Object result = JCoreManager.onEvent(context, "", 86, null, null, new Object[]{});
            if (result instanceof JSONObject) {
                return (JSONObject) result;
            }
        } catch (Throwable t) {
            Logger.w("JCoreBridgeHelper", "getDeviceInfo failed " + t.getMessage());
        }

        return null;
    }

    /**
     * 向JCore发送上报事件
     *
     * @param context 上下文环境参数
     */
    public static void reportInit(Context context) {
        if (!JAdGlobal.isJCoreInit()) {
            return;
        }

        // Code 29 carries a single Integer 3 as its only argument.
        JCoreManager.onEvent(context, "JAD", 29, null, null, new Object[]{3});
    }

    /**
     * 获取一个全局标记值
     *
     * @param context 上下文环境参数
     * @return 标记值，未获取到时为false
     */
    public static Boolean getBooleanFlag(Context context) {
        if (!JAdGlobal.isJCoreInit()) {
            return false;
        }

        // The boxed Boolean returned is never null, since both fallbacks are false. No try block
        // surrounds this call.
        Object result = JCoreManager.onEvent(context, "JAD", 82, null, null, new Object[]{});
        if (result instanceof Boolean) {
            return (Boolean) result;
        }

        return false;
    }

    /**
     * 获取一个通用属性
     *
     * @param context 上下文环境参数
     * @return 通用属性
     */
    public static Object getBundleData(Context context) {
        if (!JAdGlobal.isJCoreInit()) {
            return null;
        }

        // Only a Bundle result is passed through, though the declared return type is Object;
        // anything else becomes null.
        Object result = JCoreManager.onEvent(context, "JAD", 91, null, null, new Object[]{});
        if (result instanceof Bundle) {
            return result;
        }

        return null;
    }

    /**
     * 发送数据给远端进程
     *
     * @param context 上下文环境参数
     * @param bundle  发给远端进程数据
     */
    public static void sendToRemoteProcess(Context context, Bundle bundle) {
        try {
            if (!JAdGlobal.isJCoreInit()) {
                return;
            }
            // Code 3 is the only request here that passes "JAD" as the string argument alongside
            // the Bundle; sendData sends its Bundle with code 16 and a null string argument.
            JCoreManager.onEvent(context, "JAD", 3, "JAD", bundle, new Object[]{});
        } catch (Throwable t) {
            Logger.w("JCoreBridgeHelper", "sendToRemoteProcess failed " + t.getMessage());
        }
    }

    /**
     * 发送数据
     *
     * @param context 上下文环境参数
     * @param bundle  数据
     */
    public static void sendData(Context context, Bundle bundle) {
        try {
            if (!JAdGlobal.isJCoreInit()) {
                return;
            }
            JCoreManager.onEvent(context, "JAD", 16, null, bundle, new Object[]{});
        } catch (Throwable t) {
            Logger.w("JCoreBridgeHelper", "sendData failed, " + t.getMessage());
        }
    }

    /**
     * 上报数据
     *
     * @param context 上下文环境参数
     * @param jo      要上报的参数
     */
    public static void report(final Context context, JSONObject jo) {
        try {
            if (!JAdGlobal.isJCoreInit()) {
                return;
            }

            // The JSON object travels in the argument array, not in the Bundle slot.
            JCoreManager.onEvent(context, "JAD", 14, null, null, new Object[]{jo});
        } catch (Throwable t) {
            Logger.w("JCoreBridgeHelper", "report failed " + t.getMessage());
        }
    }

    /**
     * 交由JCore处理JSON数据
     *
     * @param context 上下文环境参数
     * @param jo      要处理的数据
     * @param message 附加参数
     * @return 处理结果，失败时为null
     */
    public static JSONObject processJson(Context context, JSONObject jo, String message) {
        if (!JAdGlobal.isJCoreInit()) {
            return null;
        }

        // The JSON object and the message go in the argument array in that order, with an empty
        // string argument. A result of any other type maps to null.
        Object result = JCoreManager.onEvent(context, "JAD", 26, "", null, new Object[]{jo, message});
        if (result instanceof JSONObject) {
            return (JSONObject) result;
        }

        return null;
    }

    /**
     * 向JCore发送统计数据
     *
     * @param context   上下文环境参数
     * @param errorType 第一个统计参数
     * @param errorCode 第二个统计参数
     * @param size      第三个统计参数
     */
    public static void sendCoreStat(Context context, int errorType, int errorCode, int size) {
        if (!JAdGlobal.isJCoreInit()) {
            return;
        }

        // Uses the onEvent overload with an extra boolean (true) and targets "JCore" instead of
        // "JAD". The "JAD" tag moves to the first array element, followed by the three int
        // statistics.
        JCoreManager.onEvent(context, "JCore", 72, true, null, null,
                new Object[]{"JAD", errorType, errorCode, size});
    }

    /**
     * 向JCore发送事件
     *
     * @param context 上下文环境参数
     */
    public static void reportCoreEvent(Context context) {
        if (!JAdGlobal.isJCoreInit()) {
            return;
        }

        // Uses the same boolean overload as sendCoreStat but is tagged "JAD", with an empty string
        // argument and the single Integer 23.
        JCoreManager.onEvent(context, "JAD", 65, true, "",
                null, new Object[]{23});
    }
}
