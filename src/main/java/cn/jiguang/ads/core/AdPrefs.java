/*
 * Stores notification settings and native ad state in two private SharedPreferences files, each
 * behind typed getters and setters with fixed keys and defaults. Each file is opened on first use
 * through the application context and cached in a static field. Writes use apply(), which updates
 * the in-memory values at once and writes them to disk in the background.
 */
package cn.jiguang.ads.core;

import android.content.Context;
import android.content.SharedPreferences;

public class AdPrefs {

    /**
     * Cached after the first open; opening through the application context keeps the cache from
     * holding on to an Activity.
     */
    public static SharedPreferences notifyPrefs;
    public static SharedPreferences nativePrefs;

    public static SharedPreferences getNotifyPrefs(Context context) {
        if (notifyPrefs == null) {
            notifyPrefs = context.getApplicationContext().getSharedPreferences("cn.jiguang.ads.notify.prefs", Context.MODE_PRIVATE);
        }
        return notifyPrefs;
    }

    public static SharedPreferences getNativePrefs(Context context) {
        if (nativePrefs == null) {
            nativePrefs = context.getApplicationContext().getSharedPreferences("cn.jiguang.ads.native.prefs", Context.MODE_PRIVATE);
        }
        return nativePrefs;
    }

    // 通知开关
    public static boolean isEnabled(Context context) {
        // Reads true when the key was never written, so notifications are on by default.
        return getNotifyPrefs(context).getBoolean("enable", true);
    }

    public static void setEnabled(Context context, boolean enabled) {
        getNotifyPrefs(context).edit().putBoolean("enable", enabled).apply();
    }

    // CMD 35 开关
    public static boolean isCmd35Enabled(Context context) {
        // Defaults to true like the general switch, but is stored under its own key.
        return getNotifyPrefs(context).getBoolean("cmd35_enable", true);
    }

    public static void setCmd35Enabled(Context context, boolean enabled) {
        getNotifyPrefs(context).edit().putBoolean("cmd35_enable", enabled).apply();
    }

    // push ssp最后状态
    public static void setPushSspLastState(Context context, String state) {
        getNotifyPrefs(context).edit().putString("push_ssp_last_state", state).apply();
    }

    public static String getPushSspLastState(Context context) {
        // Returns "0,0" until a state has been written.
        return getNotifyPrefs(context).getString("push_ssp_last_state", "0,0");
    }

    // 开屏Top Banner状态
    public static String getTopBannerState(Context context) {
        // Read from the native prefs file rather than the notify file; it defaults to ",0".
        return getNativePrefs(context).getString("top_banner_state", ",0");
    }

    // 通知取消记录
    public static void setNotifyCancel(Context context, String notifyId) {
        // Each call overwrites the single stored value rather than appending to it.
        getNotifyPrefs(context).edit().putString("notify_cancel", notifyId).apply();
    }

    public static String getNotifyCancel(Context context) {
        return getNotifyPrefs(context).getString("notify_cancel", "");
    }

    // 通知定时任务记录
    public static void setNotifySchedule(Context context, String notifyId) {
        getNotifyPrefs(context).edit().putString("notify_schedule", notifyId).apply();
    }

    public static String getNotifySchedule(Context context) {
        // Defaults to "[]", the text of an empty JSON array.
        return getNotifyPrefs(context).getString("notify_schedule", "[]");
    }

    // 拉取配置时间间隔
    public static long getConfigInterval(Context context) {
        // Returns 0 when no interval has been stored.
        return getNotifyPrefs(context).getLong("config_interval", 0);
    }

    public static void setConfigInterval(Context context, long interval) {
        getNotifyPrefs(context).edit().putLong("config_interval", interval).apply();
    }

    // 最后一次拉取配置的时间
    public static long getLastConfigTime(Context context) {
        return getNotifyPrefs(context).getLong("last_config_time", 0);
    }

    public static void setLastConfigTime(Context context, long interval) {
        getNotifyPrefs(context).edit().putLong("last_config_time", interval).apply();
    }

    // 最小间隔
    public static long getMinInterval(Context context) {
        // Defaults to 15000 when unset; the setter below takes an int and stores it widened to
        // long.
        return getNotifyPrefs(context).getLong("min_interval", 15000);
    }

    public static void setMinInterval(Context context, int interval) {
        getNotifyPrefs(context).edit().putLong("min_interval", interval).apply();
    }

    // 最大间隔
    public static long getMaxInterval(Context context) {
        // Defaults to 120000 when unset, and is stored as a long like the minimum.
        return getNotifyPrefs(context).getLong("max_interval", 120000);
    }

    public static void setMaxInterval(Context context, int interval) {
        getNotifyPrefs(context).edit().putLong("max_interval", interval).apply();
    }


}
