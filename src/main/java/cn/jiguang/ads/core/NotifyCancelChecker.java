/*
 * Reports a notify ad as cancelled only when the single stored record equals "cancelId:cancelKey".
 * An empty or null cancelId is never cancelled.
 */
package cn.jiguang.ads.core;

import android.content.Context;
import android.text.TextUtils;

/**
 * 通知广告取消记录（FbNotifyHandler 在用户反馈不感兴趣时写入 "id:key"）
 */
public class NotifyCancelChecker {

    public static boolean isCancelled(Context context, String cancelId, String cancelKey) {
        return !TextUtils.isEmpty(cancelId) && TextUtils.equals(AdPrefs.getNotifyCancel(context), cancelId + ":" + cancelKey);
    }
}
