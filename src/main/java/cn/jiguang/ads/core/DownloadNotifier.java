/*
 * Shows and removes an ongoing download notification for a DownloadEntry. showNotification loads
 * an optional large icon, asks DownloadNotifyHelper for a custom RemoteViews layout, builds the
 * notification along a path chosen by API level, attaches tap and dismiss intents through
 * bindIntents, and posts it under an id from parseNotifyId. cancelNotification derives the id the
 * same way, so it removes the notification posted for the same messageId. Unless the call is
 * silent, showNotification reports its outcome to AdReporter with an event code. One shared
 * instance is created lazily by getInstance.
 */
package cn.jiguang.ads.core;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;
import android.widget.RemoteViews;

import cn.jiguang.ads.base.log.Logger;

import java.util.Locale;
import java.util.zip.Adler32;

import org.json.JSONException;
import org.json.JSONObject;

public class DownloadNotifier {

    public static volatile DownloadNotifier instance;

    /**
     * Double-checked locking: the volatile field makes a fully built instance visible to other
     * threads, and the second null check inside the lock stops two racing callers from each
     * creating one.
     */
    public static DownloadNotifier getInstance() {
        if (instance == null) {
            synchronized (DownloadNotifier.class) {
                if (instance == null) {
                    instance = new DownloadNotifier();
                }
            }
        }
        return instance;
    }

    public void showNotification(Context context, DownloadEntry downloadEntity, boolean isSilent) {
        try {
            int notifyId = parseNotifyId(downloadEntity.messageId);
            IconResult largeIcon = null;
            if (!TextUtils.isEmpty(downloadEntity.appIcon)) {
                largeIcon = IconLoader.buildLargeIcon(context, downloadEntity.appIcon, 300 * 1024);
            }
            // The helper returns Object, so only a RemoteViews result is used; null or any other
            // type ends the call here, after reporting code 1484 unless silent.
            Object obj = DownloadNotifyHelper.buildDiyRemoteView(context, downloadEntity, largeIcon);
            if (!(obj instanceof RemoteViews)) {
                Logger.w("JDownloadNotification", "buildDiyRemoteView failed");
                if (!isSilent) {
                    AdReporter.reportMsg(context, new ReportEvent().setAdInfo(downloadEntity.getBaseInfo()).setEventCode(1484));
                }
                return;
            }
            Notification notification;
            if (Build.VERSION.SDK_INT >= 11) {
                Notification.Builder builder = new Notification.Builder(context);
                builder.setContentTitle(downloadEntity.appName)
                        .setTicker("")
                        .setDefaults(0)
                        .setVibrate(new long[]{0L})
                        .setSound(null);
                // setShowWhen exists only from API 17, so older builders skip it.
                if (Build.VERSION.SDK_INT >= 17) {
                    builder.setShowWhen(true);
                }
                builder.setContent((RemoteViews) obj);
                String string;
                if (Locale.getDefault().getLanguage().contains("zh")) {
                    // Chinese-language locales get this channel name, all others get the English
                    // one.
                    string = "\u4e91\u5e06\u4e0b\u8f7d";
                } else {
                    string = "JAdDownload";
                }
                // From API 26 a notification needs a channel. An existing channel with this id is
                // reused as it is, so the muted vibration and sound below only apply when the
                // channel is first created.
                if (Build.VERSION.SDK_INT >= 26) {
                    NotificationManager service = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    NotificationChannel channel = null;
                    if (service != null) {
                        channel = service.getNotificationChannel("junion_download_channel");
                    }
                    if (channel == null) {
                        channel = new NotificationChannel("junion_download_channel", string, NotificationManager.IMPORTANCE_DEFAULT);
                        channel.enableVibration(false);
                        channel.setSound(null, null);
                        if (service != null) {
                            service.createNotificationChannel(channel);
                        }
                    }
                    builder.setChannelId("junion_download_channel");
                } else {
                    builder.setPriority(Notification.PRIORITY_DEFAULT);
                }
                builder.setSmallIcon(context.getApplicationInfo().icon);
                notification = buildNotification(builder);
            } else {
                // Before API 11 there is no Builder, so the notification is constructed directly
                // and the layout is assigned to contentView.
                notification = new Notification(SystemUtil.getAppIconRes(context), "", System.currentTimeMillis());
                notification.contentView = (RemoteViews) obj;
            }
            if (notification != null) {
                // Assigning rather than OR-ing replaces any flags the builder set, leaving only
                // the ongoing flag, so the user cannot swipe it away.
                notification.flags = Notification.FLAG_ONGOING_EVENT;
                bindIntents(context, notification, downloadEntity);
                NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                // Posting again with the same id replaces the earlier notification for that
                // messageId instead of adding a second one.
                nm.notify(notifyId, notification);
            }
            if (!isSilent) {
                int code;
                // buildNotification returns null when building throws, so code 1259 marks that
                // case and 1485 a posted notification.
                if (notification != null) {
                    code = 1485;
                } else {
                    code = 1259;
                }
                AdReporter.reportMsg(context, new ReportEvent().setAdInfo(downloadEntity.getBaseInfo()).setEventCode(code));
            }
        } catch (Throwable e) {
            // Any failure above is reported with code 1258 and its message in extras unless
            // silent; a JSONException while filling extras drops the report.
            if (!isSilent) {
                try {
                    JSONObject extras = new JSONObject();
                    extras.put("install_errMsg", e.getMessage());
                    AdReporter.reportMsg(context, new ReportEvent().setAdInfo(downloadEntity.getBaseInfo()).setEventCode(1258).setExtras(extras));
                } catch (JSONException e1) {
                }
            }
            Logger.w("JDownloadNotification", "showDownloadNotification failed, " + e.getMessage());
        }
    }

    public void cancelNotification(Context context, DownloadEntry downloadEntity) {
        int notifyId = parseNotifyId(downloadEntity.messageId);
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(notifyId);
        Logger.d("JDownloadNotification", "cancel notification, notifyId: " + notifyId);
    }

    public final void bindIntents(Context context, Notification suc, DownloadEntry downloadEntity) {
        Intent intent = DownloadNotifyHelper.buildDownloadIntent(context, -1201, downloadEntity);
        // The current time, truncated to int, gives each content PendingIntent its own request
        // code, so an earlier one is not reused with stale extras.
        int requestCode = (int) System.currentTimeMillis();
        suc.contentIntent = PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
        // The delete intent always uses request code 0 with FLAG_CANCEL_CURRENT, so each call
        // cancels the previous delete PendingIntent and installs a fresh one.
        suc.deleteIntent = PendingIntent.getActivity(context, 0, DownloadNotifyHelper.buildDownloadIntent(context, -1202, downloadEntity), PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT);
    }

    // Numeric ids are used directly; other ids fall back to a non-negative Adler-32 checksum.
    public final int parseNotifyId(String messageId) {
        if (TextUtils.isEmpty(messageId)) {
            return 0;
        }
        try {
            // A numeric id is returned as is, e.g. "12345" gives 12345 and "-5" gives -5;
            // non-numeric or out-of-range text throws and falls to the checksum.
            return Integer.valueOf(messageId);
        } catch (Exception e) {
            Adler32 magic = new Adler32();
            magic.update(messageId.getBytes());
            // getValue holds the checksum as an unsigned 32-bit long, so the cast can turn values
            // at or above 2^31 negative.
            int result = (int) magic.getValue();
            return result < 0 ? Math.abs(result) : result;
        }
    }

    public static Notification buildNotification(Notification.Builder builder) {
        try {
            // build() exists from API 16; older versions use the deprecated getNotification().
            if (Build.VERSION.SDK_INT >= 16) {
                return builder.build();
            } else {
                return builder.getNotification();
            }
        } catch (Throwable throwable) {
            Logger.ww("JDownloadNotification", "Build notification error:" + throwable.getMessage());
            return null;
        }
    }
}
