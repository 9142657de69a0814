/*
 * Persists native-ad settings and counters in one private SharedPreferences file. It holds an
 * enable flag, config fetch timing and bounds, a second enable flag, render counts and render
 * times (global and per key), and a top-banner state string. Every setter writes with apply(), so
 * the value is visible in memory at once and reaches disk in the background. The clear methods
 * find entries by substring, so they remove both the global value and every prefixed per-key
 * value.
 */
package cn.jiguang.ads.core;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

public class NativePrefs {

    private static final String KEY_NATIVE_ENABLE = "enable";

    /**
     * The config time is stored under the key "data", not under a name that matches its getter.
     */
    private static final String KEY_CONFIG_TIME = "data";

    private static final String KEY_RENDER_COUNT = "render_count";

    private static final String KEY_RENDER_TIME = "render_time";

    /**
     * Cached after the first call and reused for the rest of the process. It is built from the
     * application context so that no Activity is held.
     */
    public static SharedPreferences prefs;

    public static SharedPreferences getPrefs(Context context) {
        if (prefs == null) {
            prefs = context.getApplicationContext().getSharedPreferences("cn.jiguang.ads.native.prefs", Context.MODE_PRIVATE);
        }
        return prefs;
    }

    public static boolean isEnabled(Context context) {
        // Defaults to true, so native ads count as enabled until something writes false.
        return getPrefs(context).getBoolean(KEY_NATIVE_ENABLE, true);
    }

    public static void setEnabled(Context context, boolean value) {
        getPrefs(context).edit().putBoolean(KEY_NATIVE_ENABLE, value).apply();
    }

    private static final String KEY_CONFIG_INTERVAL = "config_interval";

    public static long getConfigInterval(Context context) {
        return getPrefs(context).getLong(KEY_CONFIG_INTERVAL, 0);
    }
    public static void setConfigInterval(Context context, long value) {
        getPrefs(context).edit().putLong(KEY_CONFIG_INTERVAL, value).apply();
    }

    private static final String KEY_LAST_CONFIG_TIME = "last_config_time";

    public static long getLastConfigTime(Context context) {
        return getPrefs(context).getLong(KEY_LAST_CONFIG_TIME, 0);
    }

    public static void setLastConfigTime(Context context, long value) {
        getPrefs(context).edit().putLong(KEY_LAST_CONFIG_TIME, value).apply();
    }

    private static final String KEY_MIN_CONFIG_INTERVAL = "min_interval";

    public static long getMinInterval(Context context) {
        // Defaults to 15000 when never written. The setter takes an int but stores a long, so
        // getLong reads it back.
        return getPrefs(context).getLong(KEY_MIN_CONFIG_INTERVAL, 15 * 1000);
    }

    public static void setMinInterval(Context context, int value) {
        getPrefs(context).edit().putLong(KEY_MIN_CONFIG_INTERVAL, value).apply();
    }

    private static final String KEY_MAX_CONFIG_INTERVAL = "max_interval";

    public static long getMaxInterval(Context context) {
        // Defaults to 120000, stored as a long in the same way as the minimum.
        return getPrefs(context).getLong(KEY_MAX_CONFIG_INTERVAL, 120 * 1000);
    }

    public static void setMaxInterval(Context context, int value) {
        getPrefs(context).edit().putLong(KEY_MAX_CONFIG_INTERVAL, value).apply();
    }

    private static final String KEY_CMD35_NATIVE_ENABLE = "cmd35_enable";

    public static boolean isCmd35Enabled(Context context) {
        // Like the main flag, this defaults to true when never written.
        return getPrefs(context).getBoolean(KEY_CMD35_NATIVE_ENABLE, true);
    }

    public static void setCmd35Enabled(Context context, boolean value) {
        getPrefs(context).edit().putBoolean(KEY_CMD35_NATIVE_ENABLE, value).apply();
    }


    public static long getConfigTime(Context ctx) {
        return getPrefs(ctx).getLong(KEY_CONFIG_TIME, 0L);
    }

    public static void setConfigTime(Context ctx, long value) {
        getPrefs(ctx).edit().putLong(KEY_CONFIG_TIME, value).apply();
    }

    public static int getRenderCount(Context ctx) {
        return getPrefs(ctx).getInt(KEY_RENDER_COUNT, 0);
    }

    public static void setRenderCount(Context ctx, int value) {
        getPrefs(ctx).edit().putInt(KEY_RENDER_COUNT, value).apply();
    }

    public static int getRenderCountFor(Context ctx, String appKey) {
        // Per-key counts live under "<appKey>_render_count"; for example, appKey "a1" uses
        // "a1_render_count". This is separate from the global count under "render_count".
        return getPrefs(ctx).getInt(appKey + "_" + KEY_RENDER_COUNT, 0);
    }

    public static void setRenderCountFor(Context ctx, String appKey, int value) {
        getPrefs(ctx).edit().putInt(appKey + "_" + KEY_RENDER_COUNT, value).apply();
    }

    public static void clearRenderCounts(Context ctx) {
        Map<String, ?> all = getPrefs(ctx).getAll();
        if (all == null || all.isEmpty()) {
            return;
        }
        for (Map.Entry<String, ?> entry : all.entrySet()) {
            String key = entry.getKey();
            // Matching is by substring, so the global render_count entry and every prefixed one
            // are removed, along with any other key that contains render_count.
            if (!key.contains(KEY_RENDER_COUNT)) {
                continue;
            }
            // Each removal opens and applies its own editor.
            getPrefs(ctx).edit().remove(key).apply();
        }
    }

    public static long getRenderTime(Context ctx) {
        return getPrefs(ctx).getLong(KEY_RENDER_TIME, 0L);
    }

    public static void setRenderTime(Context ctx, long value) {
        getPrefs(ctx).edit().putLong(KEY_RENDER_TIME, value).apply();
    }

    public static long getRenderTimeFor(Context ctx, String placementId) {
        // Render times are keyed by placement id; for example, "p9" uses "p9_render_time".
        return getPrefs(ctx).getLong(placementId + "_" + KEY_RENDER_TIME, 0L);
    }

    public static void setRenderTimeFor(Context ctx, String placementId, long value) {
        getPrefs(ctx).edit().putLong(placementId + "_" + KEY_RENDER_TIME, value).apply();
    }

    public static void clearRenderTimes(Context ctx) {
        Map<String, ?> all = getPrefs(ctx).getAll();
        if (all == null || all.isEmpty()) {
            return;
        }
        for (Map.Entry<String, ?> entry : all.entrySet()) {
            String key = entry.getKey();
            // Same substring rule as clearRenderCounts, applied to render_time keys.
            if (!key.contains(KEY_RENDER_TIME)) {
                continue;
            }
            getPrefs(ctx).edit().remove(key).apply();
        }
    }

    private static final String ETF = "top_banner_state";

    public static void setTopBannerState(Context ctx, String value) {
        // Stores the string as given. A null value removes the key, as
        // SharedPreferences.Editor.putString does.
        getPrefs(ctx).edit().putString(ETF, value).apply();
    }
}
