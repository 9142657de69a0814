/*
 * Keeps per-key timestamps in a private SharedPreferences file, opened lazily and held statically.
 * shouldReport compares the stored time with the interval AdTimeoutConfig gives for that key. Both
 * update methods store the current time under that same key.
 */
package cn.jiguang.ads.core;

import android.content.Context;
import android.content.SharedPreferences;

import cn.jiguang.ads.base.log.Logger;

public class RemoteSpCache {
  public static SharedPreferences sharedPrefs;

  public static SharedPreferences getPrefs(Context ctx) {
    if (sharedPrefs == null) {
      // The application context keeps the cached preferences from holding an Activity.
      sharedPrefs = ctx.getApplicationContext().getSharedPreferences("cn.jiguang.ads.core.common.prefs.remote",
          Context.MODE_PRIVATE);
    }
    return sharedPrefs;
  }

  // 距上次上报时间超过上报间隔时返回 true
  public static boolean shouldReport(Context ctx, String keyStr) {
    long curTime = System.currentTimeMillis();
    long lastReportTime = getLastReportTime(ctx, keyStr);
    long reportInterval = AdTimeoutConfig.getInstance().getInterval(keyStr);
    // Strictly greater: with a 60000 ms interval, a time stored at 1000 is due from 61001. A
    // missing key reads as 0, so it is due at once.
    boolean reportTime = (curTime - lastReportTime) > reportInterval;
    Logger.i("JRemoteSpCache",
        "" + keyStr + " reportTime:" + reportTime + ",curTime:" + curTime + ",lastReportTime:" + lastReportTime +
          ",reportInterval:" + reportInterval);
    return reportTime;
  }

  public static long getLastReportTime(Context ctx, String keyStr) {
    String key = joinKey(keyStr, "");
    return getPrefs(ctx).getLong(key, 0);
  }

  public static void updateBusinessTime(Context ctx, String keyStr) {
    Logger.i("JRemoteSpCache", "update " + keyStr + " lastBusinessTime");
    String key = joinKey(keyStr, "");
    long time = System.currentTimeMillis();
    getPrefs(ctx).edit().putLong(key, time).apply();
  }

  public static void updateReportTime(Context ctx, String keyStr) {
    Logger.i("JRemoteSpCache", "update " + keyStr + " lastReportTime");
    long curTime = System.currentTimeMillis();
    String key = joinKey(keyStr, "");
    getPrefs(ctx).edit().putLong(key, curTime).apply();
  }

  public static String joinKey(String key, String suffix) {
    return key + suffix;
  }
}
