/*
 * Builds and handles the feedback actions of an ad notification. buildFeedbackIntent packs an
 * action, a notification id, an option message and the serialized NotifyEntity into an intent for
 * JTransparentActivity. handle later reads the "action", "message" and "msg_data" extras back, so
 * these keys must match in both methods. The action picks one of three paths: show the feedback
 * options, restore the real notification, or cancel it, remember the cancel check and report event
 * FEEDBACK_CODE.
 */
package cn.jiguang.ads.core;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import cn.jiguang.ads.base.component.JTransparentActivity;
import cn.jiguang.ads.base.log.Logger;

/**
 * 通知负反馈：关闭按钮展示反馈选项，选项取消通知并上报原因，取消按钮恢复通知
 */
public class FbNotifyHandler {

    public static final String TAG = "JFbNotifyHandler";

    public static final String ACTION_NO_LIKE = "cn.jpush.android.action.fb_no_like";
    public static final String ACTION_NO_LIKE_CANCEL = "cn.jpush.android.action.fb_no_like_cancle";

    /**
     * 反馈上报的事件码
     */
    public static final int FEEDBACK_CODE = 1040;

    /**
     * 交给 JTransparentActivity，以消息 2016 分发
     */
    public static PendingIntent buildFeedbackIntent(Context context, int notificationId, String action, String message, NotifyEntity data) {
        try {
            Intent intent = new Intent(action);
            intent.setClass(context, JTransparentActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            intent.putExtra("what", 2016);
            intent.putExtra("action", action);
            intent.putExtra("message", message);
            intent.putExtra("notification_id", notificationId);
            intent.putExtra("msg_data", data.toJson());
            // The request code hashes the id and action together, so each notification/action pair
            // gets its own PendingIntent. For example, id 5 with ACTION_NO_LIKE hashes
            // "5cn.jpush.android.action.fb_no_like". With FLAG_UPDATE_CURRENT, a second build for
            // the same pair replaces the extras of the first.
            return PendingIntent.getActivity(context, (notificationId + action).hashCode(), intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        } catch (Throwable e) {
            // Any failure, such as data being null at toJson, gives null, so callers must handle a
            // missing PendingIntent.
            Logger.w(TAG, "buildFeedbackIntent failed " + e.getMessage());
            return null;
        }
    }

    public static void handle(Context context, Bundle bundle) {
        // A missing action becomes "", which matches no branch below, so only the log line runs.
        String action = bundle.getString("action", "");
        NotifyEntity data = NotifyEntity.fromJson(bundle.getString("msg_data", ""));
        // An unparseable or missing entity ends handling before anything is logged or shown.
        if (data == null) {
            return;
        }
        Logger.d(TAG, "handle feedback action: " + action);
        // The two exact actions are checked before the prefix test. Neither of them starts with
        // ACTION_NO_LIKE + "_0", so the order does not hide a branch.
        if (ACTION_NO_LIKE.equals(action)) {
            NotifyAdHelper.buildFeedbackNotification(context, data);
        } else if (ACTION_NO_LIKE_CANCEL.equals(action)) {
            NotifyAdHelper.notifyRealNotificationLegacy(context, data);
        } else if (action.startsWith(ACTION_NO_LIKE + "_0")) {
            NotifyAdHelper.cancelNotification(context, data);
            if (!TextUtils.isEmpty(data.cancelCheckId)) {
                // The stored value has the form "id:key" and is written only when a check id
                // exists.
                AdPrefs.setNotifyCancel(context, data.cancelCheckId + ":" + data.cancelCheckKey);
            }
            ReportEvent event = new ReportEvent()
                    .setAdInfo(new AdInfo().setId(data.messageId).setAdPosition(data.reportExtra).setRender(3))
                    .setEventCode(FEEDBACK_CODE);
            // The detail is the option message that buildFeedbackIntent put into the intent.
            event.detail = bundle.getString("message", "");
            AdReporter.reportMsg(context, event);
        }
    }
}
