/*
 * Static debug logger. Each message passes through log, which drops it when no LogcatTree has been
 * planted, when allowLog is false, or when the priority is below the configured level. A message
 * that passes may be framed with borders and gets the tag prefix before it goes to the tree. All
 * settings live in one shared LogConfig whose setters return itself for chaining.
 */
package cn.jiguang.ads.base.log;

import android.util.Log;

import cn.jiguang.ads.base.log.plugin.inner.LogcatTree;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 调试日志：plant 之后按配置输出
 */
public class JAdLogger {

    public static class LogConfig {
        public boolean allowLog;
        public int level = Log.VERBOSE;
        public boolean showBorders;
        public String tagPrefix = "";

        public LogConfig configAllowLog(boolean allowLog) {
            this.allowLog = allowLog;
            return this;
        }

        public LogConfig configLevel(int level) {
            this.level = level;
            return this;
        }

        public LogConfig configShowBorders(boolean showBorders) {
            this.showBorders = showBorders;
            return this;
        }

        public LogConfig configTagPrefix(String tagPrefix) {
            this.tagPrefix = tagPrefix;
            return this;
        }
    }

    public static final LogConfig logConfig = new LogConfig();

    /**
     * volatile so a tree planted on one thread is seen by loggers on others; log copies it to a
     * local so a concurrent plant cannot change it between the null check and the call.
     */
    public static volatile LogcatTree tree;

    public static LogConfig getLogConfig() {
        return logConfig;
    }

    public static void plant(LogcatTree logcatTree) {
        tree = logcatTree;
    }

    public static void d(String tag, String message) {
        log(Log.DEBUG, tag, message);
    }

    public static void i(String tag, String message) {
        log(Log.INFO, tag, message);
    }

    /**
     * Pretty-prints with a two-space indent: text starting with [ is parsed as an array and
     * anything else as an object; if parsing fails, the raw input is logged unchanged.
     */
    public static void json(String tag, String json) {
        try {
            String text = json.trim();
            log(Log.DEBUG, tag, text.startsWith("[") ? new JSONArray(text).toString(2) : new JSONObject(text).toString(2));
        } catch (Throwable e) {
            log(Log.DEBUG, tag, json);
        }
    }

    public static void log(int priority, String tag, String message) {
        LogcatTree logcatTree = tree;
        if (logcatTree == null || !logConfig.allowLog || priority < logConfig.level) {
            return;
        }
        if (logConfig.showBorders) {
            message = "┌────────\n" + message + "\n└────────";
        }
        // With the default prefix "" and tag "Ad", the final tag is "-Ad".
        logcatTree.log(priority, logConfig.tagPrefix + "-" + tag, message);
    }
}
