/*
 * Static accessors over one SharedPreferences file holding the black and white lists, the UA
 * switch, and two interval and last-time pairs for listing and probing. Reads return defaults when
 * a key is absent: 0 for times and intervals, an empty set for lists and true for UA. Writes use
 * apply, so they reach disk asynchronously but are visible to later reads at once.
 */
package cn.jiguang.ads.core;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

/**
 * 公共配置：黑白名单、UA 开关与请求间隔
 */
public class CoreSettings {

    /**
     * Cached on the first call from the application context, so later calls ignore the context
     * they pass.
     */
    public static SharedPreferences prefs;

    public static SharedPreferences getPrefs(Context context) {
        if (prefs == null) {
            prefs = context.getApplicationContext().getSharedPreferences("cn.jiguang.ads.core.common.prefs.remote", Context.MODE_PRIVATE);
        }
        return prefs;
    }

    public static long getLastListTime(Context context) {
        return getPrefs(context).getLong("list_last_time", 0);
    }

    public static void setLastListTime(Context context, long time) {
        getPrefs(context).edit().putLong("list_last_time", time).apply();
    }

    public static long getListInterval(Context context) {
        return getPrefs(context).getLong("list_interval", 0);
    }

    public static void setListInterval(Context context, long interval) {
        getPrefs(context).edit().putLong("list_interval", interval).apply();
    }

    public static Set<String> getBlackList(Context context) {
        // The default is a new empty HashSet on each read, so a missing key never yields null.
        return getPrefs(context).getStringSet("black_list", new HashSet<String>());
    }

    public static void setBlackList(Context context, Set<String> list) {
        // Stores the given set as the whole list, replacing any earlier one instead of merging
        // with it.
        getPrefs(context).edit().putStringSet("black_list", list).apply();
    }

    public static Set<String> getWhiteList(Context context) {
        return getPrefs(context).getStringSet("white_list", new HashSet<String>());
    }

    public static void setWhiteList(Context context, Set<String> list) {
        getPrefs(context).edit().putStringSet("white_list", list).apply();
    }

    public static boolean isUaEnabled(Context context) {
        // UA stays on unless it has been explicitly turned off.
        return getPrefs(context).getBoolean("ua_enable", true);
    }

    public static void setUaEnabled(Context context, boolean enabled) {
        getPrefs(context).edit().putBoolean("ua_enable", enabled).apply();
    }

    public static long getProbeInterval(Context context) {
        return getPrefs(context).getLong("probe_interval", 0);
    }

    public static void setProbeInterval(Context context, long interval) {
        getPrefs(context).edit().putLong("probe_interval", interval).apply();
    }

    public static long getLastProbeTime(Context context) {
        return getPrefs(context).getLong("probe_last_time", 0);
    }

    public static void setLastProbeTime(Context context, long time) {
        getPrefs(context).edit().putLong("probe_last_time", time).apply();
    }
}
