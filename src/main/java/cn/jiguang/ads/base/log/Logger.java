/*
 * Forwards log lines to JCoreManager.onEvent instead of android.util.Log, tagged "JAD" plus a
 * suffix from JAdGlobal. Single-letter methods pass immediate as true; iii uses the fixed "JPUSH"
 * tag and splits long text. The toLogString helpers turn a Bundle or JSONObject into text for
 * these calls. Nothing is sent before core init, and android.util.Log is used only when forwarding
 * throws.
 */
package cn.jiguang.ads.base.log;

import android.os.Bundle;
import android.util.Log;

import cn.jiguang.ads.base.global.JAdGlobal;
import cn.jiguang.api.JCoreManager;

import org.json.JSONObject;

/**
 * 日志打印类
 */
public class  Logger {

	/**
	 * Computed once at class load from whatever suffix JAdGlobal returns then; refreshTag must run
	 * to pick up a later change.
	 */
	public static String TAG = "JAD" + JAdGlobal.getLogSuffix(JAdGlobal.getContext());

	/**
	 * 更新日志tag
	 */
	public static void refreshTag() {
		TAG = "JAD" + JAdGlobal.getLogSuffix(JAdGlobal.getContext());
		// Keeps JAdLogger's prefix in step with TAG.
		JAdLogger.getLogConfig().configTagPrefix(TAG);
		d(TAG, "refresh logger tag: " + TAG);
	}

	public static void v(String subTag, String msg) {
		// The doubled names pass immediate as false.
		log(TAG, subTag, Log.VERBOSE, true, msg);
	}

	public static void vv(String subTag, String msg) {
		log(TAG, subTag, Log.VERBOSE, false, msg);
	}

	public static void d(String subTag, String msg) {
		log(TAG, subTag, Log.DEBUG, true, msg);
	}

	public static void dd(String subTag, String msg) {
		log(TAG, subTag, Log.DEBUG, false, msg);
	}

	public static void i(String subTag, String msg) {
		log(TAG, subTag, Log.INFO, true, msg);
	}

	public static void ii(String subTag, String msg) {
		log(TAG, subTag, Log.INFO, false, msg);
	}

	public static void iii(String subTag, String msg) {
		// A 7000-char message prints as 0–3072, 3072–6144, then the last 856 chars; a null msg
		// throws on the length check below.
		int segmentSize = 3 * 1024;
		if (msg.length() > segmentSize) {
			// 循环分段打印日志
			int end;
			for (int start = 0; start < msg.length(); start = end) {
				end = start + segmentSize;
				if (end < msg.length()) {
					log("JPUSH", subTag, Log.INFO, true, msg.substring(start, end));
				} else {
					// 打印剩余日志
					log("JPUSH", subTag, Log.INFO, true, msg.substring(start));
				}
			}
		} else {// 长度小于等于限制直接打印
			log("JPUSH", subTag, Log.INFO, true, msg);
		}
	}

	public static void w(String subTag, String msg) {
		log(TAG, subTag, Log.WARN, true, msg);
	}

	public static void ww(String subTag, String msg) {
		log(TAG, subTag, Log.WARN, false, msg);
	}

	public static void e(String subTag, String msg) {
		log(TAG, subTag, Log.ERROR, true, msg);
	}

	public static void ee(String subTag, String msg) {
		log(TAG, subTag, Log.ERROR, false, msg);
	}

	public static String toLogString(Bundle bundle) {
		if (bundle == null) {
			return "null";
		}
		// Any failure while reading keys or values falls back to bundle.toString().
		try {
			StringBuilder sb = new StringBuilder();
			sb.append("{ ");
			for (String key : bundle.keySet()) {
				sb.append(key).append(":");
				sb.append(bundle.get(key)).append(" ");
			}
			sb.append("}");
			return sb.toString();
		} catch (Throwable th) {
			return bundle.toString();
		}
	}

	public static String toLogString(JSONObject json) {
		if (json == null) {
			return "null";
		}
		try {
			// Indents by two spaces; the leading line separator puts the pretty JSON on its own
			// line after the message text.
			String jsonString = json.toString(2);
			return System.getProperty("line.separator") + jsonString;
		} catch (Throwable th) {
			return json.toString();
		}
	}

	public static void log(String fulltag, String subtag, int level, boolean immediate, String msg) {

		try {
			// Lines logged before init are dropped, not buffered.
			if (!JAdGlobal.isJCoreInit()) {
				return;
			}

			// Arguments reach onEvent as full tag, subtag, level, immediate flag and message, with
			// no context.
			JCoreManager.onEvent(null, fulltag, 18, subtag, null, level, immediate, msg, null);
		} catch (Throwable e) {
			Log.w(TAG, "log failed " + e.getMessage());
		}
	}
}
