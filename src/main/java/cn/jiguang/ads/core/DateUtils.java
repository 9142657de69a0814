/*
 * Parses local-time timestamps into epoch milliseconds and turns any failure into 0.
 */
package cn.jiguang.ads.core;

import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class DateUtils {

    /**
     * "yyyy-MM-dd HH:mm:ss"（本地时区）转毫秒；为空或格式不对返回 0
     */
    public static long parseTime(String time) {
        if (TextUtils.isEmpty(time)) {
            return 0;
        }
        try {
            // Leading and trailing spaces are trimmed; a new formatter on each call means no
            // SimpleDateFormat is shared between threads.
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(time.trim()).getTime();
        } catch (Throwable e) {
            return 0;
        }
    }
}
