/*
 * Error value carrying a code and a message, plus a static code-to-message table used for lookups.
 */
package cn.jiguang.union.ads.base.api;

import android.text.TextUtils;
import android.util.SparseArray;

public class JAdError {

    /**
     * Nothing in this class fills the table. getMessage(int) returns "Unknown" for codes that are
     * absent or map to an empty string.
     */
    public static final SparseArray<String> map = new SparseArray<>();

    public static String getMessage(int code) {
        String msg = map.get(code);
        return TextUtils.isEmpty(msg) ? "Unknown" : msg;
    }

    public int code = -1;
    public String message = "";

    public JAdError() {
    }

    public JAdError(int code) {
        this.code = code;
        // Unlike getMessage(int), this constructor leaves message null for an unmapped code
        // instead of using "Unknown".
        message = map.get(code);
    }

    public int getCode() {
        return code;
    }

    public JAdError setCode(int code) {
        this.code = code;
        return this;
    }

    public String getMessage() {
        return message;
    }

    public JAdError setMessage(String message) {
        this.message = message;
        return this;
    }

}
