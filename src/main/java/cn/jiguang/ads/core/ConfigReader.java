/*
 * Reads SDK settings from the bundle held by JAdGlobal, and gives each setting a fallback so
 * callers never see an exception or an empty endpoint. Flags and timeouts fall back to false or 0.
 * Each URL getter falls back to its own RemoteConfigKeys.RemoteConfigSubKeys constant when the
 * bundle value is missing or empty, or when the read fails.
 */
package cn.jiguang.ads.core;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import cn.jiguang.ads.base.global.JAdGlobal;

public class ConfigReader implements ConfigSource {

    /**
     * The context argument is not read. Every getter here goes through this one call, so the
     * shared global bundle is the single source for all settings.
     */
    public static Bundle getConfigBundle(Context context) {
        return JAdGlobal.getBundle();
    }

    public static boolean isInternal(Context context) {
        try {
            // A null bundle makes this call throw, and the catch turns that into false, the same
            // result as an absent key.
            return getConfigBundle(context).getBoolean("internal", false);
        } catch (Throwable e) {
            return false;
        }
    }

    public static String getGlobalListUrl(Context context) {
        try {
            String globalListUrl = getConfigBundle(context).getString("global_list_url", "");
            // TextUtils.isEmpty treats null and "" alike, so a key that is set to an empty string
            // still yields the key1 fallback.
            if (!TextUtils.isEmpty(globalListUrl)) {
                return globalListUrl;
            } else {
                return RemoteConfigKeys.RemoteConfigSubKeys.key1;
            }
        } catch (Throwable e) {
            // Reached when the bundle is null or the stored value cannot be read as a string. The
            // result matches the empty case.
            return RemoteConfigKeys.RemoteConfigSubKeys.key1;
        }
    }

    public static int getNativeLoadTimeout(Context context) {
        try {
            // 0 comes back both for an absent key and for a failed read, so callers cannot tell
            // the two apart.
            return getConfigBundle(context).getInt("native_load_timeout", 0);
        } catch (Throwable e) {
            return 0;
        }
    }

    public static int getNotifyLoadTimeout(Context context) {
        try {
            return getConfigBundle(context).getInt("notify_load_timeout", 0);
        } catch (Throwable e) {
            return 0;
        }
    }

    public static String getEventUrl(Context context) {
        try {
            // Same pattern as the global list URL: the bundle value comes first, and key2 covers
            // empty, missing or failed reads.
            String eventUrl = getConfigBundle(context).getString("global_event_url", "");
            if (!TextUtils.isEmpty(eventUrl)) {
                return eventUrl;
            } else {
                return RemoteConfigKeys.RemoteConfigSubKeys.key2;
            }
        } catch (Throwable e) {
            return RemoteConfigKeys.RemoteConfigSubKeys.key2;
        }
    }

    public static String getProbeUrl(Context context) {
        try {
            String probeUrl = getConfigBundle(context).getString("global_probe_url", "");
            if (!TextUtils.isEmpty(probeUrl)) {
                return probeUrl;
            } else {
                return RemoteConfigKeys.RemoteConfigSubKeys.key3;
            }
        } catch (Throwable e) {
            return RemoteConfigKeys.RemoteConfigSubKeys.key3;
        }
    }

    public static String getAnalyticsUrl(Context context) {
        try {
            String analyticsUrl = getConfigBundle(context).getString("global_analytics_url", "");
            if (!TextUtils.isEmpty(analyticsUrl)) {
                return analyticsUrl;
            } else {
                return RemoteConfigKeys.RemoteConfigSubKeys.key4;
            }
        } catch (Throwable e) {
            return RemoteConfigKeys.RemoteConfigSubKeys.key4;
        }
    }

    /**
     * Native and notify config URLs use separate keys and separate fallbacks (key5 and key6), so
     * one can be overridden without the other.
     */
    public static String getNativeConfigUrl(Context context) {
        try {
            String configUrl = getConfigBundle(context).getString("native_config_url", "");
            if (!TextUtils.isEmpty(configUrl)) {
                return configUrl;
            } else {
                return RemoteConfigKeys.RemoteConfigSubKeys.key5;
            }
        } catch (Throwable e) {
            return RemoteConfigKeys.RemoteConfigSubKeys.key5;
        }
    }

    public static String getNotifyConfigUrl(Context context) {
        try {
            String configUrl = getConfigBundle(context).getString("notify_config_url", "");
            if (!TextUtils.isEmpty(configUrl)) {
                return configUrl;
            } else {
                return RemoteConfigKeys.RemoteConfigSubKeys.key6;
            }
        } catch (Throwable e) {
            return RemoteConfigKeys.RemoteConfigSubKeys.key6;
        }
    }
}
