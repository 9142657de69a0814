/*
 * Looks up interval values in milliseconds by key from a static map, falling back to 24 hours.
 */
package cn.jiguang.ads.core;

import android.util.ArrayMap;

import java.util.Map;

public class AdTimeoutConfig {

    public static volatile AdTimeoutConfig instance;
    public static Map<String, Integer> defaultIntervals = new ArrayMap<>();
    public static Map<String, Integer> intervals = new ArrayMap<>();

    /**
     * Lazy singleton using the same double-checked locking on a volatile field.
     */
    public static AdTimeoutConfig getInstance() {
        if (instance == null) {
            synchronized (AdTimeoutConfig.class) {
                if (instance == null) {
                    instance = new AdTimeoutConfig();
                }
            }
        }
        return instance;
    }

    static {
        defaultIntervals.put("JUnionAdLoad", 60 * 1000);
        // JUnionAdLoad maps to 3,600,000 ms, one hour.
        intervals.put("JUnionAdLoad", 60 * 60 * 1000);
    }

    public int getInterval(String key) {
        if (intervals != null) {
            Integer value = intervals.get(key);
            if (value != null) {
                return value;
            }
        }
        // Keys missing from intervals get 86,400,000 ms, 24 hours.
        return 24 * 60 * 60 * 1000;
    }
}
