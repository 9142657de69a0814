/*
 * Gives the notification display settings: fixed values for layout and style options, plus a daily
 * show limit kept in AdPrefs' notify preferences. checkFrequency reads the stored count and last
 * show time without changing them, and recordShow increments them. A show is therefore counted
 * only when recordShow is called after it.
 */
package cn.jiguang.ads.core;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

/**
 * 通知展示设置：SDK 自带布局的版本与样式，以及每日展示频次
 */
public class NotifySettings {

    /**
     * SDK 自带通知布局（res/layout/jad_notification*.xml）的版本
     */
    public static final int LAYOUT_VERSION = 1;

    /**
     * Ignores the context and always reports the built-in layout version.
     */
    public static int getLayoutVersion(Context context) {
        return LAYOUT_VERSION;
    }

    public static boolean isInBlackList() {
        return false;
    }

    /**
     * -1 系统样式，0 默认布局，n 使用 jad_notification_style_n
     */
    public static int getNotificationStyle() {
        return 0;
    }

    public static boolean isLargeStyleSupported() {
        return true;
    }

    public static boolean isBannerSupported() {
        return true;
    }

    public static boolean isFeedbackEnabled() {
        return true;
    }

    public static boolean isManualCancel() {
        return false;
    }

    public static boolean isOneLineContent() {
        return false;
    }

    /**
     * 按布局版本调整的边距，默认布局不需要
     */
    public static Map<String, Integer[]> getPaddingConfig(int layoutVersion) {
        return null;
    }

    /**
     * 0 可以展示，-1 超过当日次数，-2 距上次展示不足 gapMillis
     */
    public static int checkFrequency(Context context, int countLimit, long gapMillis) {
        // "show_last_time" is 0 when nothing has been recorded, so the gap check passes at once
        // for any realistic gapMillis.
        SharedPreferences prefs = AdPrefs.getNotifyPrefs(context);
        long lastShowTime = prefs.getLong("show_last_time", 0);
        // The stored count applies only while the last show was today; after a day change it
        // counts as 0 without a write.
        int todayCount = SystemUtil.isSameDay(lastShowTime) ? prefs.getInt("show_count", 0) : 0;
        // The count check runs first, so when both limits are hit the result is -1. A countLimit
        // of 0 or less turns this check off. Example: a limit of 3 with 3 shows today gives -1.
        if (countLimit > 0 && todayCount >= countLimit) {
            return -1;
        }
        // A gapMillis of 0 or less turns this check off. Example: a gap of 60000 with the last
        // show 30000 ms ago gives -2.
        if (gapMillis > 0 && System.currentTimeMillis() - lastShowTime < gapMillis) {
            return -2;
        }
        return 0;
    }

    public static void recordShow(Context context) {
        SharedPreferences prefs = AdPrefs.getNotifyPrefs(context);
        long lastShowTime = prefs.getLong("show_last_time", 0);
        int todayCount = SystemUtil.isSameDay(lastShowTime) ? prefs.getInt("show_count", 0) : 0;
        // The count reset uses the same same-day rule as checkFrequency, so the first show of a
        // new day stores 1. apply writes to disk asynchronously.
        prefs.edit().putInt("show_count", todayCount + 1).putLong("show_last_time", System.currentTimeMillis()).apply();
    }

    /**
     * 1 延迟展示，2 不展示，3 展示；本 SDK 不展示应用内消息，没有应用内展示记录
     */
    public static int checkInAppShown(Context context, String contentKey, int gapMillis) {
        // Always 3 (show), whatever arguments are given.
        return 3;
    }
}
