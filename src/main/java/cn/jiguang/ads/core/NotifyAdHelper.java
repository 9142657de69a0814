package cn.jiguang.ads.core;

import android.annotation.TargetApi;
import android.app.AppOpsManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;
import android.util.Pair;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import cn.jiguang.ads.base.component.JTransparentActivity;
import cn.jiguang.ads.base.global.JAdGlobal;
import cn.jiguang.ads.base.handler.JMessenger;
import cn.jiguang.ads.base.handler.JRunnable;
import cn.jiguang.ads.base.log.Logger;
import cn.jiguang.ads.notify.JNotifyAdObserver;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.zip.Adler32;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The class holds no fields besides TAG, and every method is static and receives its Context and
 * entity as arguments, so any of them can be called on its own.
 */
public class NotifyAdHelper {

    private static final String TAG = "JNotifyAdHelper";

    /**
     * Only showMode 0 is dispatched; any other mode is logged and the entity is dropped without a
     * report. Dispatch goes through JCoreBridgeHelper.dispatchJRunnable, which decides where and
     * when JRun executes.
     */
    public static void postNotifyAction(Context context, NotifyEntity data) {
        if (data.showMode == 0) {
            JCoreBridgeHelper.dispatchJRunnable(context, new NotifyAction(context, data));
        } else {
            Logger.w(TAG, "Unexpected: unknown show  mode - " + data.showMode);
        }
    }

    /**
     * Runnable that applies the entity's time window before showing it. The constructor sets its
     * two public fields once, and JRun reads them.
     */
    public static class NotifyAction extends JRunnable {

        public Context context;
        public NotifyEntity data;

        public NotifyAction(Context context, NotifyEntity data) {
            // mName, inherited from JRunnable, labels this task as JNotifyAdHelper#NotifyAction.
            mName = TAG + "#NotifyAction";
            this.context = context;
            this.data = data;
        }

        /**
         * Validates the time window, then either shows the ad now and schedules its end, or
         * schedules its begin.
         */
        @Override
        public void JRun() {
            try {
                // Both times come from DateUtils.parseTime and are compared with
                // System.currentTimeMillis(), so they share the same millisecond base; a value of
                // 0 or less counts as unset. A window whose begin equals its end, with the begin
                // set, is empty and is ignored without a report.
                long beginTime = DateUtils.parseTime(data.beginTime);
                long endTime = DateUtils.parseTime(data.endTime);
                if (beginTime > 0 && beginTime == endTime) {
                    Logger.ww(TAG, "the beginTime == endTime,not deal this notification");
                    return;
                }

                long nowTime = System.currentTimeMillis();
                // endCompare > 0 means an end time was given. Without an end time the entity can't
                // expire here, and no end task is scheduled.
                int endCompare = Long.compare(endTime, 0);
                if (endCompare > 0) {
                    // An end before the begin is rejected with no report, and an end already in
                    // the past reports 1034 and drops the entity. Example: begin 1000 and end 900
                    // is rejected; begin 0 and end 900 with now at 5000 reports 1034.
                    if (endTime < beginTime) {
                        Logger.e(TAG, "illegal argument, endTime earlier than beginTime");
                        return;
                    } else if (endTime < nowTime) {
                        Logger.w(TAG, data.messageId + " already end");
                        AdReporter.reportSimple(context, data.messageId, 1034, 3);
                        return;
                    }
                }
                // An unset begin (0) or one already passed shows at once; a begin equal to or
                // later than now is scheduled instead. Example: begin 0 and end 0 shows now and
                // schedules nothing.
                if (beginTime < nowTime) {
                    // checkSameInAppShown may itself schedule a delayed show, so returning here
                    // doesn't always mean the ad is lost.
                    if (checkSameInAppShown(context, data)) {
                        return;
                    }
                    notifyNow(context, data);
                    // The end task carries only the notification id, taken from getNotificationId
                    // so it matches the id showNotification posts under; shouldSkipShow's log
                    // calls this an auto cancel by end time.
                    if (endCompare > 0) {
                        DelayNotifyManager.ScheduledTask endTask = new DelayNotifyManager.ScheduledTask(endTime, getNotificationId(data));
                        DelayNotifyManager.getInstance().addTask(context, endTask, false);
                    }
                } else {
                    // The begin task carries the whole entity, with its last argument false here
                    // but true in shouldSkipShow's delayed task; DelayNotifyManager decides what
                    // that flag changes. Code 1035 is reported once the task is added.
                    DelayNotifyManager.ScheduledTask beginTask = new DelayNotifyManager.ScheduledTask(beginTime, data, false);
                    DelayNotifyManager.getInstance().addTask(context, beginTask, false);
                    AdReporter.reportSimple(context, data.messageId, 1035, 3);
                }
            } catch (Throwable e) {
                // Exceptions escaping the time handling land here and are only logged.
                // showNotification catches its own failures and reports 1080 itself.
                Logger.w(TAG, "run NotifyAction failed:" + e.getMessage());
            }
        }

        /**
         * 995 is reported before showNotification runs any of its gates, so it is sent even when a
         * later gate drops the ad.
         */
        public static void notifyNow(Context context, NotifyEntity data) {
            AdReporter.reportSimple(context, data.messageId, 995, 3);
            showNotification(context, data);
        }
    }

    /**
     * A non-empty overrideMessageId wins over messageId, so the new notification replaces whatever
     * is posted under the other message's id. Example: messageId "77" with overrideMessageId "42"
     * gives id 42.
     */
    public static int getNotificationId(NotifyEntity data) {
        String msgId = data.overrideMessageId;
        if (TextUtils.isEmpty(msgId)) {
            msgId = data.messageId;
        }
        return toNotificationId(msgId, 0);
    }

    /**
     * A numeric id string is used as its integer value; anything else is hashed with Adler32 and
     * folded to a non-negative int. Example: "123" gives 123, while "abc" gives the Adler32
     * checksum of its bytes in the default charset, cast to int. Null or an empty string returns
     * 0.
     */
    public static int toNotificationId(String msgId, int pushId) {
        if (TextUtils.isEmpty(msgId)) {
            Logger.d(TAG, "action:getNotificationID - empty messageId");
            return 0;
        }

        int notificationId;
        try {
            // Integer.valueOf accepts a leading sign, so "-5" yields -5. A number outside the int
            // range, such as "99999999999", throws and takes the checksum path.
            notificationId = Integer.valueOf(msgId);
        } catch (Exception e) {
            Logger.w(TAG, "Ths msgId is not a integer");
            Adler32 adlerInfo = new Adler32();
            adlerInfo.update(msgId.getBytes());
            // getValue returns the unsigned 32-bit checksum in a long. The cast keeps its low 32
            // bits, so a checksum of 2^31 or more becomes negative and is flipped by Math.abs
            // below.
            notificationId = (int) adlerInfo.getValue();
            if (notificationId < 0) {
                notificationId = Math.abs(notificationId);
            }
        }

        return notificationId;
    }

    public static Uri getSoundUri(Context context, String sound) {
        try {
            if (TextUtils.isEmpty(sound)) {
                return null;
            }

            // getIdentifier returns 0 when no raw resource has that name, and that is the only
            // not-found signal checked.
            int resId = context.getResources().getIdentifier(sound, "raw", context.getPackageName());
            if (resId == 0) {
                Logger.d(TAG, "not found sound=" + sound);
                return null;
            }

            Uri uri = Uri.parse("android.resource://" + context.getPackageName() + "/raw/" + sound);
            Logger.d(TAG, "found sound uri=" + uri);
            return uri;
        } catch (Throwable e) {
            Logger.w(TAG, "find sound e:" + e);
            return null;
        }
    }

    /**
     * Copies the channel id (API 26+, and only when useChannel is set), then the priority,
     * defaults and sound (API 16+) from the config onto the builder. A null config leaves the
     * builder unchanged. Any exception is swallowed, so the config can end up only partly applied.
     */
    public static void applyBuilderSettings(Context context, Notification.Builder builder, NotifyConfig.ChannelConfig config) {
        try {
            if (config == null) {
                return;
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && config.useChannel) {
                Logger.d(TAG, "setChannelId =" + config.channelId);
                // The return value is discarded; the call only logs whether the channel is usable.
                // buildNotification runs the same check again to report 1037.
                isChannelOpen(context, config.channelId);
                builder.setChannelId(config.channelId);
            }

            // Below API 16 these values are written straight onto the Notification fields by
            // applyLegacySettings.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                builder.setPriority(config.priority);
                builder.setDefaults(config.defaults);
                builder.setSound(config.sound);
            }
        } catch (Throwable e) {
            //ignore
        }
    }

    /**
     * Returns false only on API 26+ with a non-empty id, when the channel is missing, the
     * NotificationManager is null, or the channel importance is 0
     * (NotificationManager.IMPORTANCE_NONE). Older systems, an empty id and any exception all
     * return true.
     */
    public static boolean isChannelOpen(Context context, String cid) {
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                return true;
            }

            if (TextUtils.isEmpty(cid)) {
                return true;
            }

            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel systemChannel = null;
            if (manager != null) {
                systemChannel = manager.getNotificationChannel(cid);
            }
            if (systemChannel != null && systemChannel.getImportance() != 0) {
                Logger.dd(TAG, cid + " channel is opened,will use it");
                return true;
            }
            Logger.ww(TAG, cid + " channel maybe closed,please check it");
            return false;
        } catch (Throwable e) {
            return true;
        }
    }

    /**
     * Pre-API-16 counterpart of applyBuilderSettings: writes defaults and sound directly onto the
     * Notification fields. On API 16 and later it does nothing, because the builder already
     * carries these values.
     */
    public static void applyLegacySettings(Notification builder, NotifyConfig.ChannelConfig config) {
        try {
            if (config == null) {
                return;
            }
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                builder.defaults = config.defaults;
                builder.sound = config.sound;
            }
        } catch (Throwable e) {
            //ignore
        }
    }

    /**
     * Gates run in a fixed order, and the first failure reports its code and returns: global IG
     * flag 1054, source other than "ssp" 975, blacklisted device 974, missing or non-http link
     * without a target package 985, target not installed with failHandleType 0 or 2 981, adType
     * other than 1001 1050, empty content 1051. Icon, frequency and layout checks follow. Only
     * after all of them pass is the notification posted; for non-local, thirdType 0 messages it is
     * then reported as 1018.
     */
    public static void showNotification(Context context, NotifyEntity data) {
        Logger.d(TAG, "showNotification start");
        // reportInit runs before any gate, so it is called even for ads that are dropped.
        JCoreBridgeHelper.reportInit(context);
        try {
            if (JAdGlobal.IG) {
                Logger.d(TAG, "won't show ssp at gp");
                AdReporter.reportSimple(context, data.messageId, 1054, 3);
                return;
            }

            if (!TextUtils.equals(data.source, "ssp")) {
                Logger.d(TAG, "not ssp notificatin, source:" + data.source);
                AdReporter.reportSimple(context, data.messageId, 975, 3);
                return;
            }

            if (NotifySettings.isInBlackList()) {
                Logger.d(TAG, "the device is in black list");
                AdReporter.reportSimple(context, data.messageId, 974, 3);
                return;
            }

            // deepLinkEmpty is true when there is no target package. Without a target package the
            // link must start with "http" to go on; with one, whether that package is installed
            // decides.
            boolean deepLinkEmpty = TextUtils.isEmpty(data.targetPkgName);
            if (deepLinkEmpty) {
                if (TextUtils.isEmpty(data.deepLink) || !data.deepLink.startsWith("http")) {
                    Logger.d(TAG, "deeplink is empty or not a http/https url");
                    AdReporter.reportSimple(context, data.messageId, 985, 3);
                    return;
                }
            } else {
                boolean appInstalled = SystemUtil.isPackageInstalled(context, data.targetPkgName);
                if (!appInstalled) {
                    // failHandleType 0 or 2 drops the ad when the target app is missing. Any other
                    // value reports 980 and carries on, and resolveDeepLink later picks the
                    // fallback on click by the same field.
                    if (data.failHandleType == 0 || data.failHandleType == 2) {
                        Logger.d(TAG, "targetPkgname:" + data.targetPkgName + " not installed and failed type:" + data.failHandleType + ",need not show notification");
                        AdReporter.reportSimple(context, data.messageId, 981, 3);
                        return;
                    } else {
                        AdReporter.reportSimple(context, data.messageId, 980, 3);
                    }
                }
            }

            // sspAd is true for every entity past this check, so the later uses of sspAd in this
            // method, including the argument to buildNotification, are always true.
            boolean sspAd = data.adType == 1001;
            if (!sspAd) {
                AdReporter.reportSimple(context, data.messageId, 1050, 3);
                return;
            }

            if (TextUtils.isEmpty(data.content)) {
                AdReporter.reportSimple(context, data.messageId, 1051, 3);
                return;
            }

            String sspTag = "";
            // source equals "ssp" at this point, so the ssp small-icon URL is the one passed to
            // the loader.
            String src = !TextUtils.isEmpty(data.source) ? data.sspSmallIconUrl : data.smallIconUrl;
            IconResult smallIcon = IconLoader.buildSmallIcon(JAdGlobal.getContext(), data.source, data.targetPkgName, src, data.messageId, data.deepLink);
            if (smallIcon.getErrorCode() != 0) {
                // Loader error -1 maps to 993 and -2 to 972; any other non-zero error is reported
                // unchanged. Example: error -2 reports 972, and error 1200 reports 1200.
                int errCode = smallIcon.getErrorCode() == -1 ? 993 : (smallIcon.getErrorCode() == -2 ? 972 : smallIcon.getErrorCode());
                AdReporter.reportSimple(context, data.messageId, errCode, 3);
                Logger.ww(TAG, "build small icon failed,will not notify this notification");
                return;
            }

            IconResult largeIcon = new IconResult();
            if (!TextUtils.isEmpty(data.largeIconUrl)) {
                // The large icon is loaded only when a URL is given, with a limit argument of 300
                // * 1024 = 307200. Without a URL the empty IconResult stays in place and no large
                // icon is set.
                largeIcon = IconLoader.buildLargeIcon(JAdGlobal.getContext(), data.largeIconUrl, 300 * 1024);
                if (largeIcon.getErrorCode() != 0) {
                    // Large-icon error -1 maps to 973 and other codes pass through unchanged; the
                    // ad is then dropped.
                    if (!(JAdGlobal.IG) && sspAd) {
                        int errCode = largeIcon.getErrorCode() == -1 ? 973 : largeIcon.getErrorCode();
                        AdReporter.reportSimple(context, data.messageId, errCode, 3);
                        Logger.ww(TAG, "build large icon failed,will not notify this notification");
                        return;
                    }

                    largeIcon = new IconResult();
                }
            }

            // Computed once here and used both for notify and for data.notificationId, so the
            // stored id matches the one that cancelNotification later computes from the entity.
            int notificationId = getNotificationId(data);

            int errCode = 0;
            // checkFrequencyLimit returns 0 to allow and -1 or -2 to deny; the two denials report
            // 1052 and 1053, and any other value is treated as allowed.
            int limitCheck = checkFrequencyLimit(context, data);
            if (limitCheck == -1) {
                errCode = 1052;
            } else if (limitCheck == -2) {
                errCode = 1053;
            }

            if (errCode > 0) {
                Logger.ww(TAG, "notify ad not show, because frequency limit, errCode: " + errCode);
                AdReporter.reportSimple(context, data.messageId, errCode, 3);
                return;
            }

            // Both values are stored on the entity before buildIntent serializes it, so the click
            // path sees the mini-program decision made here.
            data.isWxMini = checkWxMini(context, data);
            data.showFlag = 0;

            Notification builderNotification;
            // Style -1 uses the system template with no custom view. Every other style needs
            // buildRemoteViews, whose result is a RemoteViews, null (reported here as 983), or an
            // Integer code.
            if (NotifySettings.getNotificationStyle() == -1) {
                builderNotification = buildNotification(context, data, null, sspAd, smallIcon, largeIcon);
            } else {
                Object builderResObj = buildRemoteViews(context, data, smallIcon, largeIcon);
                if (builderResObj == null) {
                    AdReporter.reportSimple(context, data.messageId, 983, 3);
                    return;
                }
                // Only 984 and 1096 are reported here; the other Integer results, 1 and 2, were
                // already reported inside buildRemoteViews. Any result that is not a RemoteViews
                // stops the show at the next check.
                if (builderResObj instanceof Integer
                        && (((Integer) builderResObj).intValue() == 984 || ((Integer) builderResObj).intValue() == 1096)) {
                    AdReporter.reportSimple(context, data.messageId, ((Integer) builderResObj).intValue(), 3);
                }

                if (!(builderResObj instanceof RemoteViews)) {
                    return;
                }

                builderNotification = buildNotification(context, data, ((RemoteViews) builderResObj), sspAd, smallIcon, largeIcon);
            }

            Logger.d(TAG, "source is :" + data.source + ",use " + "DefaultPushNotificationBuilder");
            data.notificationId = notificationId;
            // sspTag is always the empty string set earlier in this method.
            data.sspTag = sspTag;
            // showTime is stamped before buildIntent copies the entity, so reportClick can measure
            // the time from show to click.
            data.showTime = System.currentTimeMillis();

            // The intent holds a JSON snapshot of the entity taken at this call. localFlag, which
            // is set below, is therefore not part of it.
            Intent notificationIntent = buildIntent(context, "cn.jpush.android.intent.NOTIFICATION_OPENED", data);
            if (builderNotification != null) {
                // The request code is the current time in milliseconds truncated to int, which
                // keeps the PendingIntents of successive notifications distinct, so one
                // FLAG_ONE_SHOT intent doesn't stand in for another.
                builderNotification.contentIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), notificationIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
            } else {
                Logger.ww(TAG, "showNotification - notification is null");
            }

            if (data.messageKind == 1) {
                data.localFlag = 1;
            }

            // Unless manual cancel is configured, the notification clears itself when tapped and
            // may flash the light. This assignment replaces any flags the builder had set.
            if (builderNotification != null && !NotifySettings.isManualCancel()) {
                builderNotification.flags = Notification.FLAG_AUTO_CANCEL | Notification.FLAG_SHOW_LIGHTS;
            }

            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) {
                Logger.dd(TAG, "notify:" + " id=" + notificationId + " messageId=" + data.messageId + " overmessageid=" + data.overrideMessageId);
                // notify with an id that is already posted replaces that notification;
                // overrideMessageId and the feedback views rely on this to take over an earlier
                // one.
                nm.notify(notificationId, builderNotification);
                // recordShow runs only after notify is issued. isNotificationShown only logs
                // whether the id is active, and its result is not used.
                NotifySettings.recordShow(context);
                isNotificationShown(context, notificationId);
            } else {
                Logger.w(TAG, "NotificationManager is null");
            }

            // Local messages (messageKind 1) skip every post-show report. For the rest, only
            // thirdType 0 gets the permission check, the impression monitor links and event 1018.
            if (data.messageKind == 1) {
                Logger.d(TAG, "local notification not offer to notification queue");
            } else {
                if (data.thirdType == 0) {
                    // isNotificationEnabled returns -1 when it can't tell, and that counts as
                    // allowed here; only a definite 0 reports 1036.
                    boolean reportAllow = isNotificationEnabled(context) != 0;
                    if (!reportAllow) {
                        AdReporter.reportSimple(context, data.messageId, 1036, 3);
                    }

                    boolean hasMonitorLinks = false;
                    // Monitor links of type 1 are sent on show, and reportClick sends type 2.
                    // retryCount is 1 only when at least one link was sent.
                    ArrayList<MonitorLink> monitorLinks = getMonitorLinks(1, data);
                    if (monitorLinks != null && !monitorLinks.isEmpty()) {
                        hasMonitorLinks = true;
                        MonitorLinkReporter.reportLinks(context, monitorLinks);
                    }

                    // Render is set to 3, the same value reportClick passes to setRender.
                    AdInfo adInfo = new AdInfo()
                            .setId(data.messageId)
                            .setAdPosition(data.reportExtra)
                            .setRender(3);
                    AdReporter.reportMsg(context, new ReportEvent()
                            .setAdInfo(adInfo)
                            .setRetryCount(hasMonitorLinks ? 1 : 0)
                            .setEventCode(1018));
                } else {
                    Logger.d(TAG, "Third notification:" + data.thirdType);
                }
            }

            Logger.d(TAG, "custom deep link need not send receiver to user");

            // Observers of JNotifyAdObserver.FLAG_NOTIFY receive message 2201 with the entity
            // whenever the method reaches this point. That includes local and third-party messages
            // and the case where no NotificationManager was available.
            JMessenger.getInstance().sendMainMessage(context, JNotifyAdObserver.FLAG_NOTIFY, 2201, new Bundle(), data);
        } catch (Throwable e) {
            // Any throwable after the gates, from building or posting, reports 1080, and the
            // observer message is then not sent.
            AdReporter.reportSimple(context, data.messageId, 1080, 3);
            Logger.e(TAG, "showNotification failed:" + e.getMessage());
        }
        return;
    }

    /**
     * Reads the count limit (default 5) and the minimum gap (default 1800 seconds) from extras and
     * lets NotifySettings.checkFrequency decide. The gap is converted to milliseconds only when
     * positive, so 1800 becomes 1,800,000 while 0 or a negative value passes through unchanged. If
     * extras can't be parsed, or checkFrequency throws, the result stays 0 and the show is
     * allowed.
     */
    public static int checkFrequencyLimit(Context context, NotifyEntity data) {
        int limitResult = 0;
        try {
            JSONObject extraObject = new JSONObject(data.extras);
            int countLimit = extraObject.optInt("ssp_msgcount_limit", 5);
            long silentPeriod = extraObject.optLong("ssp_msg_gap", 1800);

            if (countLimit > 0) {
                Logger.d(TAG, "setSSPLimitCount:" + countLimit);
            }
            if (silentPeriod > 0) {
                silentPeriod *= 1000;
                Logger.d(TAG, "setSSPLimitInterval:" + silentPeriod);
            }

            limitResult = NotifySettings.checkFrequency(context, countLimit, silentPeriod);

        } catch (Throwable e) {
            Logger.w(TAG, "parse ssp notificationExtra of frequency failed, error:" + e.getMessage());
        }
        return limitResult;
    }

    /**
     * Decides whether the link should open as a mini program inside the app with package
     * com.tencent.mm. It needs a non-empty wxOriginId, then a wxAppId and an app_singed_md5 value
     * (1074 if either is missing), that app installed (1070),
     * WechatTransferInfo.isWechatOpenSdkReady true (1073), the app id check (1072) and the
     * signature check (1071). Any failure or parse error returns false.
     */
    public static boolean checkWxMini(Context context, NotifyEntity data) {
        boolean result = false;
        try {
            JSONObject extraObject = new JSONObject(data.extras);
            String appSignMd5 = extraObject.optString("app_singed_md5", "");

            // The installed version code selects which wx_limits entry applies. Both checks stay
            // on when no entry matches.
            int version = SystemUtil.getAppVersionCode(context, "com.tencent.mm");
            JSONArray wxLimitArray = extraObject.optJSONArray("wx_limits");

            boolean checkAppId = true;
            boolean checkMd5 = true;

            if (wxLimitArray != null) {
                int maxVersionCode = 0;
                // Picks the entry with the largest vcode that the installed version has reached.
                // Example: installed version 2000 with entries of vcode 1000, 1800 and 2500 uses
                // the 1800 entry. An entry with vcode 0 or no vcode never wins, because vcode must
                // exceed the running maximum, which starts at 0.
                for (int index = 0; index < wxLimitArray.length(); index++) {
                    JSONObject wxJson = wxLimitArray.optJSONObject(index);
                    if (wxJson != null) {
                        int vcode = wxJson.optInt("vcode", 0);
                        if (vcode > maxVersionCode && version >= vcode) {
                            checkAppId = wxJson.optBoolean("check_appid", true);
                            checkMd5 = wxJson.optBoolean("check_md5", true);
                            maxVersionCode = vcode;
                        }
                    }
                }
            }

            Logger.d(TAG, "sspWxAppId=" + data.wxAppId + ",sspWmOriginId=" + data.wxOriginId + ",sspAppSign=" +
                    appSignMd5 + ",checkappid=" + checkAppId + ", checkMd5=" + checkMd5);

            if (TextUtils.isEmpty(data.wxOriginId)) {
                Logger.d(TAG, "ssp deeplink is not wx miniprogram ,sspWmOriginId is empty");
            } else if (TextUtils.isEmpty(data.wxAppId) || TextUtils.isEmpty(appSignMd5)) {
                AdReporter.reportSimple(context, data.messageId, 1074, 3);
            } else {
                if (SystemUtil.isPackageInstalled(context, "com.tencent.mm")) {
                    if (WechatTransferInfo.isWechatOpenSdkReady(context)) {
                        String localWxId = WechatTransferInfo.getWxAppId(context);
                        Logger.d(TAG, "localWxId=" + localWxId);
                        if (!checkAppId) {
                            result = true;
                        } else {
                            // An empty local app id passes just like an exact match, so only a
                            // known, different id fails.
                            if (TextUtils.isEmpty(localWxId) || data.wxAppId.equals(localWxId)) {
                                result = true;
                            } else {
                                AdReporter.reportSimple(context, data.messageId, 1072, 3);
                            }
                        }

                        // Compares the configured MD5 with the host app's own signing MD5,
                        // ignoring case; a mismatch turns an earlier pass into a failure.
                        if (result && checkMd5) {
                            if (appSignMd5.equalsIgnoreCase(SystemUtil.getAppSignMd5(context, context.getPackageName()))) {
                                result = true;
                            } else {
                                result = false;
                                AdReporter.reportSimple(context, data.messageId, 1071, 3);
                            }
                        }
                    } else {
                        AdReporter.reportSimple(context, data.messageId, 1073, 3);
                    }
                } else {
                    AdReporter.reportSimple(context, data.messageId, 1070, 3);
                }
            }
        } catch (Throwable e) {
            Logger.w(TAG, "parse ssp notificationExtra of wx failed, error:" + e.getMessage());
        }

        Logger.d(TAG, "is wx mini type=" + result);

        return result;
    }

    /**
     * Returns true when the ad must not be shown now, either because it was rescheduled (1098) or
     * dropped as a repeat of recent in-app content (1097). Only ssp entries, with a non-empty
     * source and adType 1001, are checked. A null context, an empty hash, ssp_filter_msg 0 or any
     * exception lets the show go ahead.
     */
    public static boolean shouldSkipShow(Context context, NotifyEntity data) {
        String contentKey;
        try {
            if (context == null) {
                Logger.d(TAG, "[checkSameSSPAlreadyExists] context is null return false");
                return false;
            }
            boolean ssp = !TextUtils.isEmpty(data.source) && data.adType == 1001;

            if (!ssp) {
                Logger.d(TAG, "not ssp notification, need not check in-app content of showing recently.");
                return false;
            }

            String adMsgTitle = data.title;
            String adMsgText = data.content;

            // The duplicate key is the MD5 of the title followed by the content. A null title or
            // content is joined in as the text "null".
            contentKey = CryptoUtil.md5Text(adMsgTitle + adMsgText);
            if (TextUtils.isEmpty(contentKey)) {
                return false;
            }

            JSONObject jsonObject = new JSONObject(data.extras);

            // The gap defaults to 180 seconds and is converted to milliseconds only if positive,
            // so 180 becomes 180000.
            int interval = jsonObject.optInt("ssp_in_app_gap", 180);

            int type = jsonObject.optInt("ssp_filter_msg", 1);
            if (type == 0) {
                return false;
            }

            if (interval > 0) {
                interval *= 1000;
                Logger.d(TAG, "ssp_in_app_gap: " + interval);
            }

            // checkInAppShown returns 1 to delay, 2 to drop, and 3 or any other value to show now.
            int filter = NotifySettings.checkInAppShown(context, contentKey, interval);

            switch (filter) {
                case 1:
                    Logger.w(TAG, "in-app message display recently, spp notification delay to show, delay time: " + interval / 1000 + "s");
                    // The delayed show fires one gap after now. Example: a gap of 180000 ms at
                    // time T schedules the show at T + 180000. This entity task is created with
                    // its flag set to true, unlike the begin task in JRun.
                    long notifyTime = System.currentTimeMillis() + interval;
                    DelayNotifyManager.ScheduledTask task = new DelayNotifyManager.ScheduledTask(notifyTime, data, true);
                    DelayNotifyManager.getInstance().addTask(context, task, false);

                    long endTime = DateUtils.parseTime(data.endTime);
                    // An end task is added only when the end comes after the delayed show time;
                    // otherwise none is scheduled, since JRun returns before adding its own.
                    if (endTime > 0 && endTime > notifyTime) {
                        Logger.d(TAG, "delay to show ssp, and it will auto cancel by end time, showTime: " + notifyTime + ", endTime: " + endTime);
                        DelayNotifyManager.ScheduledTask endTask = new DelayNotifyManager.ScheduledTask(endTime, getNotificationId(data));
                        DelayNotifyManager.getInstance().addTask(context, endTask, false);
                    }
                    AdReporter.reportSimple(context, data.messageId, 1098, 3);
                    return true;
                case 2:
                    Logger.d(TAG, "same content in-app message display recently, ssp notification not display");
                    AdReporter.reportSimple(context, data.messageId, 1097, 3);
                    return true;
                case 3:
                default:
                    break;
            }

        } catch (Throwable e) {
            Logger.w(TAG, "check same in-app show already error， err:" + e.getMessage());
        }
        return false;
    }

    /**
     * Maps the ssp_style bits in extras to a layout kind: 3 (middle) for bit 0x40, 4 (large) for
     * 0x80, 2 (banner) for 0x20, and 1 (default) otherwise; 0 comes back only for null input. 0x40
     * is tested first, so style 0xC0 gives 3. When a large kind is unsupported or its resources
     * are missing, the result falls back to 1 without trying the next bit.
     */
    public static int chooseLayoutType(Context context, NotifyEntity data) {
        if (data == null || context == null) {
            return 0;
        }
        int layoutId = context.getResources().getIdentifier(
                "jad_notification", "layout", context.getPackageName());
        int largeLayout = context.getResources().getIdentifier(
                "jad_notification_large", "layout", context.getPackageName());
        int bannerLayout = context.getResources().getIdentifier(
                "jad_notification_middle", "layout", context.getPackageName());
        int bannerId = context.getResources().getIdentifier(
                "jad_notification_banner_img", "id", context.getPackageName());
        int notificationStyle = NotifySettings.getNotificationStyle();

        String nameFix = "";
        if (notificationStyle != 0) {
            nameFix = "style_" + notificationStyle + "_";
        }
        // The banner icon id includes the style infix: jad_notification_style_2_banner_icon for
        // style 2, and jad_notification_banner_icon for style 0.
        int bannerLayoutIcon = context.getResources().getIdentifier(
                "jad_notification_" + nameFix + "banner_icon", "id", context.getPackageName());

        try {
            JSONObject object = new JSONObject(data.extras);
            int style = object.optInt("ssp_style");

            if ((style & 0x40) != 0) {
                if (NotifySettings.isLargeStyleSupported() && bannerLayout > 0 && bannerLayoutIcon > 0) {
                    Logger.d(TAG, "choseLayoutType : use middle layout");
                    return 3;//bannerLayout
                }
                return 1;
            }

            if ((style & 0x80) != 0) {
                if (NotifySettings.isLargeStyleSupported() && largeLayout > 0 && bannerLayoutIcon > 0) {
                    Logger.d(TAG, "choseLayoutType : use large layout");
                    return 4;//largeLayout
                }
                return 1;
            }

            // The banner kind needs both the base layout and the banner image id, and unlike the
            // large kinds it doesn't consult NotifySettings.
            if ((style & 0x20) != 0 && layoutId > 0 && bannerId > 0) {
                Logger.d(TAG, "choseLayoutType : use banner layout");
                return 2;//layoutId
            }

            //layoutId
            return 1;
        } catch (Throwable e) {
            return 1;
        }
    }

    /**
     * Reposts the ad under the same notification id with the feedback panel shown and the ad body
     * hidden, in whichever layout chooseLayoutType picks. Each option view gets a label and a
     * PendingIntent from FbNotifyHandler, and the header button gets the cancel action.
     * notifyRealNotificationLegacy builds the reverse view. The method stops silently when the
     * layout or the numbered style container is missing.
     */
    public static void buildFeedbackNotification(Context context, NotifyEntity data) {
        int layoutType = chooseLayoutType(context, data);

        String layoutName;
        if (layoutType == 3) {
            layoutName = "jad_notification_middle";
        } else if (layoutType == 4) {
            layoutName = "jad_notification_large";
        } else {
            layoutName = "jad_notification";
        }
        int layoutId = context.getResources().getIdentifier(
                layoutName, "layout", context.getPackageName());
        Logger.d(TAG, "layoutType:" + layoutType + ",layoutId:" + layoutId);
        // getIdentifier returns 0 for a missing layout; nothing is reposted and the current
        // notification stays as it is.
        if (layoutId <= 0) {
            return;
        }

        int notificationStyle = NotifySettings.getNotificationStyle();
        Logger.d(TAG, "use notification style :" + notificationStyle);

        int defaultId = context.getResources().getIdentifier(
                "jad_notification_style_default", "id", context.getPackageName());
        int useStyleId = 0;
        if (notificationStyle != 0) {
            useStyleId = context.getResources().getIdentifier(
                    "jad_notification_style_" + notificationStyle, "id", context.getPackageName());

            if (useStyleId <= 0) {
                Logger.ww(TAG, "not found jad_notification_style_" + notificationStyle + " in layout");
                return;
            }
        }

        String nameFix = "";
        if (notificationStyle != 0) {
            nameFix = "style_" + notificationStyle + "_";
        }


        int fbContentId = context.getResources().getIdentifier(
                "jad_notification_fb_content", "id", context.getPackageName());
        int fbCloseId = context.getResources().getIdentifier(
                "jad_notification_header_expand", "id", context.getPackageName());
        int cancelId = context.getResources().getIdentifier(
                "jad_cancle", "drawable", context.getPackageName());
        int fbHeadId = context.getResources().getIdentifier("jad_notification_header_neg_fb", "id", context.getPackageName());
        int mainLayoutId = context.getResources().getIdentifier("jad_notification_" + nameFix + "main_layout", "id", context.getPackageName());
        int openLayoutId = context.getResources().getIdentifier("jad_notification_layout_lefttop", "id", context.getPackageName());
        int bannaerImgId = context.getResources().getIdentifier(
                "jad_notification_banner_img", "id", context.getPackageName());

        int cancelLikeId1 = context.getResources().getIdentifier(
                "jad_notification_fb_content_no_like1", "id", context.getPackageName());
        int cancelLikeId2 = context.getResources().getIdentifier(
                "jad_notification_fb_content_no_like2", "id", context.getPackageName());
        int cancelLikeId3 = context.getResources().getIdentifier(
                "jad_notification_fb_content_no_like3", "id", context.getPackageName());
        int cancelLikeId4 = context.getResources().getIdentifier(
                "jad_notification_fb_content_no_like4", "id", context.getPackageName());
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
                layoutId);

        remoteViews.setViewVisibility(fbContentId, View.VISIBLE);
        remoteViews.setImageViewResource(fbCloseId, cancelId);
        // What gets hidden depends on the layout kind. Banners hide the banner image. Middle and
        // large layouts show the feedback header and hide the main body, the banner image and the
        // top-left open view. The default layout hides the style containers.
        if (layoutType == 2 && NotifySettings.isBannerSupported()) {
            remoteViews.setViewVisibility(bannaerImgId, View.GONE);
        } else if ((layoutType == 3 || layoutType == 4) && NotifySettings.isLargeStyleSupported()) {
            remoteViews.setViewVisibility(fbHeadId, View.VISIBLE);
            remoteViews.setViewVisibility(mainLayoutId, View.GONE);
            remoteViews.setViewVisibility(bannaerImgId, View.GONE);
            remoteViews.setViewVisibility(openLayoutId, View.INVISIBLE);

        } else {
            remoteViews.setViewVisibility(defaultId, View.GONE);
            remoteViews.setViewVisibility(useStyleId, View.GONE);

        }

        // When RomUtils reports the version prefix tested here and the system is API 16+, the
        // feedback panel gets 2 dp of top padding.
        if (RomUtils.getRomVersion().startsWith("MIUI_V11") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            remoteViews.setViewPadding(fbContentId, 0, SystemUtil.dpToPx(context, 2), 0, 0);
        }
        // 将反馈消息和id做映射
        List<Integer> fbIds = new ArrayList<>();
        // fbIds collects the option view ids that exist, in order, and fbMsgMap holds the built-in
        // label for each option position, keyed 0 to 3.
        Map<Integer, String> fbMsgMap = new HashMap<>();

        if (cancelLikeId1 > 0) {
            fbIds.add(cancelLikeId1);
            fbMsgMap.put(0, "不感兴趣");
        }

        if (cancelLikeId2 > 0) {
            fbIds.add(cancelLikeId2);
            fbMsgMap.put(1, "重复收到");
        }
        if (cancelLikeId3 > 0) {
            fbIds.add(cancelLikeId3);
            fbMsgMap.put(2, "内容低质");
        }
        if (cancelLikeId4 > 0) {
            fbIds.add(cancelLikeId4);
            fbMsgMap.put(3, "内容不宜");
        }

        // 将服务端配置的反馈文案加载
        try {
            JSONObject sspObj = new JSONObject(data.extras);
            // ssp_fb_list is an "&"-separated list of labels applied to the option views in order.
            // An empty entry keeps the built-in label, entries beyond the views are ignored, and
            // views beyond the list are hidden. Example: "A&&B" with four views sets view 1 to A,
            // gives view 2 its built-in label, sets view 3 to B and hides view 4. String.split
            // drops trailing empty entries, so "A&B&" counts as two. Without the key no label is
            // set, and the layout's own text stays.
            String fbStrList = sspObj.optString("ssp_fb_list");
            if (!TextUtils.isEmpty(fbStrList)) {
                String[] fbStrs = fbStrList.split("&");
                for (int i = 0; i < fbStrs.length; i++) {
                    if (i < fbIds.size()) {
                        String msg = fbStrs[i];
                        Integer fdId = fbIds.get(i);
                        if (fdId != null) {
                            if (!TextUtils.isEmpty(msg)) {
                                remoteViews.setTextViewText(fdId, msg);
                                fbMsgMap.put(i, msg);
                            } else {
                                // 加载本地sdk的配置
                                String localMsg = fbMsgMap.get(i);
                                remoteViews.setTextViewText(fdId, localMsg);
                            }
                        }
                    }

                }
                // A value made only of separators, such as "&&", splits into an empty array, and
                // then no view is hidden.
                int goneCount = fbIds.size() - fbStrs.length;
                if (fbStrs.length > 0 && goneCount > 0) {
                    for (int j = fbStrs.length; j < fbIds.size(); j++) {
                        int viewId = fbIds.get(j);
                        remoteViews.setViewVisibility(viewId, View.GONE);
                    }
                }
            }

        } catch (Throwable e) {
            Logger.w(TAG, " getServiceIntent parse fblist error:" + e);
        }

        // When FbNotifyHandler returns no PendingIntent for the cancel action, the header button
        // is hidden rather than left with no target.
        PendingIntent holdPendingIntent = FbNotifyHandler.buildFeedbackIntent(context, getNotificationId(data), "cn.jpush.android.action.fb_no_like_cancle", "cancel", data);
        if (holdPendingIntent != null) {
            remoteViews.setOnClickPendingIntent(fbCloseId, holdPendingIntent);
        } else {
            remoteViews.setViewVisibility(fbCloseId, View.GONE);
        }

        // Option i gets the action ending in fb_no_like_0 followed by i + 1 (01 to 04), with its
        // current label as the feedback text. Options without an intent are hidden.
        for (int i = 0; i < fbMsgMap.size(); i++) {
            // 建议使用输出的index +1
            PendingIntent intent = FbNotifyHandler.buildFeedbackIntent(context, getNotificationId(data), "cn.jpush.android.action.fb_no_like_0" + (i + 1), fbMsgMap.get(i), data);
            if (fbIds.get(i) > 0) {
                if (intent != null) {
                    remoteViews.setOnClickPendingIntent(fbIds.get(i), intent);
                } else {
                    remoteViews.setViewVisibility(fbIds.get(i), View.GONE);
                }
            }
        }

        Notification notification;
        // The repost is silent: defaults 0, a zero vibration pattern, no sound, an empty ticker,
        // and a channel config with defaults 0 under the tag fb_ssp.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            Notification.Builder builder = new Notification.Builder(context)
                    .setContentTitle(data.title)
                    .setContentText(data.content)
                    .setTicker("")
                    .setSmallIcon(getSmallIconRes(context, data))
                    .setDefaults(0)
                    .setVibrate(new long[]{0})
                    .setSound(null);
            if (Build.VERSION.SDK_INT >= 17) {
                builder.setShowWhen(true);
            }
            builder.setContent(remoteViews);
            NotifyConfig.ChannelConfig config = new NotifyConfig.ChannelConfig(data.channelId, "", data.priority, 0, "fb_ssp");
            NotifyConfig.initChannel(context, config);
            applyBuilderSettings(context, builder, config);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
                // With manual cancel, each notification becomes the summary of its own randomly
                // named group, so each sits in a separate group. Otherwise they all share the
                // group named "group".
                if (NotifySettings.isManualCancel()) {
                    builder.setGroupSummary(true);
                    int groupId = new Random(System.currentTimeMillis()).nextInt();
                    builder.setGroup("group" + groupId);
                } else {
                    builder.setGroupSummary(false);
                    builder.setGroup("group");
                }
            }

            notification = buildNotificationCompat(builder);

        } else {
            notification = new Notification(SystemUtil.getAppIconRes(context),
                    data.content, System.currentTimeMillis());
            notification.contentView = remoteViews;
        }
        // Reusing getNotificationId(data) makes this notify replace the ad currently posted under
        // that id.
        int notificationId = getNotificationId(data);
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.notify(notificationId, notification); //override
    }

    /**
     * Restores the normal ad view after the feedback panel, under the same id. It hides the
     * feedback panel, shows the containers that buildFeedbackNotification hid, reapplies the close
     * icon from ssp_style, and attaches new content and dismiss intents. It sets no title, content
     * or icon views on the RemoteViews; the builder carries the title and text.
     */
    public static void notifyRealNotificationLegacy(Context context, NotifyEntity data) {
        int layoutType = chooseLayoutType(context, data);

        String layoutName;
        if (layoutType == 3) {
            layoutName = "jad_notification_middle";
        } else if (layoutType == 4) {
            layoutName = "jad_notification_large";
        } else {
            layoutName = "jad_notification";
        }
        int layoutId = context.getResources().getIdentifier(
                layoutName, "layout", context.getPackageName());
        Logger.d(TAG, "layoutId:" + layoutId);
        if (layoutId <= 0) {
            return;
        }

        int notificationStyle = NotifySettings.getNotificationStyle();
        Logger.d(TAG, "use notification style :" + notificationStyle);

        int defaultId = context.getResources().getIdentifier(
                "jad_notification_style_default", "id", context.getPackageName());
        int useStyleId = 0;
        if (notificationStyle != 0) {
            useStyleId = context.getResources().getIdentifier(
                    "jad_notification_style_" + notificationStyle, "id", context.getPackageName());

            if (useStyleId <= 0) {
                Logger.ww(TAG, "not found jad_notification_style_" + notificationStyle + " in layout");
                return;
            }
        }

        int fbContentId = context.getResources().getIdentifier(
                "jad_notification_fb_content", "id", context.getPackageName());
        int mainLayoutId = context.getResources().getIdentifier(
                "jad_notification_main_layout", "id", context.getPackageName());
        int openLayoutId = context.getResources().getIdentifier(
                "jad_notification_layout_lefttop", "id", context.getPackageName());
        int bannaerImgId = context.getResources().getIdentifier(
                "jad_notification_banner_img", "id", context.getPackageName());
        int fbCloseId = context.getResources().getIdentifier(
                "jad_notification_header_expand", "id", context.getPackageName());
        int closeId = context.getResources().getIdentifier(
                "jad_close", "drawable", context.getPackageName());
        int closeGrayId = context.getResources().getIdentifier(
                "jad_close_gray", "drawable", context.getPackageName());
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
                layoutId);

        // The feedback panel is hidden, and the container matching the layout kind and style is
        // made visible again.
        remoteViews.setViewVisibility(fbContentId, View.GONE);
        if (layoutType == 2 && NotifySettings.isBannerSupported()) {
            remoteViews.setViewVisibility(bannaerImgId, View.VISIBLE);
        } else if ((layoutType == 3 || layoutType == 4) && NotifySettings.isLargeStyleSupported()) {
            remoteViews.setViewVisibility(mainLayoutId, View.VISIBLE);
            remoteViews.setViewVisibility(openLayoutId, View.VISIBLE);
        } else {
            if (notificationStyle == 0) {
                remoteViews.setViewVisibility(defaultId, View.VISIBLE);
            } else {
                remoteViews.setViewVisibility(useStyleId, View.VISIBLE);
            }
        }
        int sspStyle = 0;
        try {
            JSONObject jextra = new JSONObject(data.extras);
            sspStyle = jextra.optInt("ssp_style");
        } catch (Throwable e) {
            //ignore
        }
        Logger.d(TAG, "showRealNotification ssp style:" + sspStyle);
        // Bit 0x08 selects the normal close icon and 0x10 the gray one. With both set, the gray
        // icon wins because it is applied last.
        if ((sspStyle & 0x00000008) != 0) {
            remoteViews.setImageViewResource(fbCloseId, closeId);
        }

        if ((sspStyle & 0x00000010) != 0) {
            remoteViews.setImageViewResource(fbCloseId, closeGrayId);
        }
        // The close button gets the fb_no_like action with empty text, the same action and text
        // buildRemoteViews attaches.
        PendingIntent holdPendingIntent = FbNotifyHandler.buildFeedbackIntent(context, getNotificationId(data), "cn.jpush.android.action.fb_no_like", "", data);
        remoteViews.setOnClickPendingIntent(fbCloseId, holdPendingIntent);

        Notification notification;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            Notification.Builder builder = new Notification.Builder(context)
                    .setContentTitle(data.title)
                    .setContentText(data.content)
                    .setTicker("")
                    .setSmallIcon(getSmallIconRes(context, data))
                    .setDefaults(0)
                    .setVibrate(new long[]{0})
                    .setSound(null);
            if (Build.VERSION.SDK_INT >= 17) {
                builder.setShowWhen(true);
            }
            builder.setContent(remoteViews);
            NotifyConfig.ChannelConfig config = new NotifyConfig.ChannelConfig(data.channelId, "", data.priority, 0, "fb_ssp");
            NotifyConfig.initChannel(context, config);
            applyBuilderSettings(context, builder, config);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
                if (NotifySettings.isManualCancel()) {
                    builder.setGroupSummary(true);
                    int groupId = new Random(System.currentTimeMillis()).nextInt();
                    builder.setGroup("group" + groupId);
                } else {
                    builder.setGroupSummary(false);
                    builder.setGroup("group");
                }
            }

            notification = buildNotificationCompat(builder);
        } else {
            notification = new Notification(
                    SystemUtil.getAppIconRes(context),
                    data.content, System.currentTimeMillis());
            notification.contentView = remoteViews;
        }
        Intent intent = null;
        // With noClickIntent set, contentIntent stays null and tapping the body starts nothing.
        if (!data.noClickIntent) {
            intent = buildIntent(context, "cn.jpush.android.intent.NOTIFICATION_OPENED", data);
        }
        if (notification != null) {
            notification.contentIntent = intent == null ? null : PendingIntent.getActivity(context, (int) System.currentTimeMillis(), intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

            Intent dismissIntent = buildIntent(context, "cn.jpush.android.intent.NOTIFICATION_DISMISS", data);
            // The dismiss intent uses now + 1 as its request code, so it differs from the content
            // intent's code created in the same millisecond.
            notification.deleteIntent = PendingIntent.getActivity(context, (int) (System.currentTimeMillis() + 1), dismissIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

            int notificationId = getNotificationId(data);
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (!NotifySettings.isManualCancel()) {
                notification.flags = Notification.FLAG_AUTO_CANCEL | Notification.FLAG_SHOW_LIGHTS;
            }
            if (nm != null) {
                nm.notify(notificationId, notification);
            }
        }
        return;
    }

    /**
     * Only API 23+ can list active notifications; on older systems the result is always false. The
     * result only drives a log line, and showNotification ignores it.
     */
    public static boolean isNotificationShown(Context context, int notificationId) {
        boolean result = false;
        try {
            if (Build.VERSION.SDK_INT >= 23) {
                NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                StatusBarNotification[] notifications = manager.getActiveNotifications();
                Logger.d(TAG, "active size:" + notifications.length);
                if (notifications != null) {
                    for (StatusBarNotification notification : notifications) {
                        if (notification.getId() == notificationId) {
                            result = true;
                            break;
                        }

                    }
                }
            }

            if (result) {
                Logger.dd(TAG, "show  notification success:" + notificationId);
            } else {
                Logger.dd(TAG, "show  notification maybe failed:" + notificationId);
            }
        } catch (Throwable e) {
            Logger.ww(TAG, "[checkNotficationShow] failed:" + e.getMessage());
        }
        return result;
    }

    /**
     * Builds the custom notification view or returns why it can't. On success it returns a
     * RemoteViews. It returns null when the layout, the style container or a required view id is
     * missing, and Integer 984 in night mode (API 29+) without a v21 layout. It returns 1096 when
     * the host layout version is below ssp_layout_version, 1 when no small icon could be set
     * (reported as 972), and 2 when style 1 has no large icon (reported as 973).
     */
    public static Object buildRemoteViews(Context context, NotifyEntity data, IconResult smallIcon, IconResult largeIcon) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // loadSystemStyle runs before the SystemStyleHelper size and color getters used
            // further down.
            SystemStyleHelper.loadSystemStyle(context);
        }

        int layoutId = context.getResources().getIdentifier("jad_notification", "layout", context.getPackageName());
        int largeLayout = context.getResources().getIdentifier("jad_notification_large", "layout", context.getPackageName());
        int bannerLayout = context.getResources().getIdentifier("jad_notification_middle", "layout", context.getPackageName());
        Logger.d(TAG, "layoutId:" + layoutId);
        if (layoutId <= 0) {
            return null;
        }

        int vId = context.getResources().getIdentifier("jad_v", "id", context.getPackageName());
        int v21Id = context.getResources().getIdentifier("jad_v21", "id", context.getPackageName());
        Logger.d(TAG, "targetVersion:" + Build.VERSION.SDK_INT + ",vId:" + vId + ",v21Id:" + v21Id);
        boolean isNightMode = false;
        // On API 29+, night mode needs the v21 variant of the layout, detected through the jad_v21
        // id; without it the caller reports 984 and nothing is shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            int mode = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
            if (mode == Configuration.UI_MODE_NIGHT_YES) {
                isNightMode = true;
            }
            if (v21Id <= 0 && isNightMode) {
                Logger.d(TAG, "device is night mode style, and v21ID = " + v21Id + ", please check your v21/jad_notification.xml");
                return 984;
            }
        }
        // closeTextStyle decides whether the system title and content colors are forced onto the
        // text views. It is off when a v21 layout is present on API 21+, and padding key 110 can
        // override it either way.
        boolean closeTextStyle = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && v21Id > 0) {
            closeTextStyle = false;
        }

        int notificationId = context.getResources().getIdentifier("jad_root_view", "id", context.getPackageName());
        int layoutVersion = NotifySettings.getLayoutVersion(context);
        int notificationStyle = NotifySettings.getNotificationStyle();
        Logger.d(TAG, "use a notification style :" + notificationStyle);
        int defaultId = context.getResources().getIdentifier(
                "jad_notification_style_default", "id", context.getPackageName());
        int useStyleId = 0;
        if (notificationStyle != 0) {
            useStyleId = context.getResources().getIdentifier(
                    "jad_notification_style_" + notificationStyle, "id", context.getPackageName());

            if (useStyleId <= 0) {
                Logger.ww(TAG, "not found jad_notification_style_" + notificationStyle + " in layout");
                return null;
            }
        }
        String nameFix = "";
        if (notificationStyle != 0) {
            nameFix = "style_" + notificationStyle + "_";
        }

        int diyTitleId = context.getResources().getIdentifier("jad_notification_" + nameFix + "title", "id", context.getPackageName());
        int diyContentId = context.getResources().getIdentifier("jad_notification_" + nameFix + "content", "id", context.getPackageName());
        int diyLargeId = context.getResources().getIdentifier("jad_notification_" + nameFix + "big_icon", "id", context.getPackageName());
        int diyDateId = context.getResources().getIdentifier("jad_notification_" + nameFix + "date", "id", context.getPackageName());
        int diyOneLineId = context.getResources().getIdentifier("jad_notification_content_one_line", "id", context.getPackageName());
        int openLayoutId = context.getResources().getIdentifier("jad_notification_layout_lefttop", "id", context.getPackageName());
        int fbHeadId = context.getResources().getIdentifier("jad_notification_header_neg_fb", "id", context.getPackageName());
        int fbCloseId = context.getResources().getIdentifier("jad_notification_header_expand", "id", context.getPackageName());
        int fbConentId = context.getResources().getIdentifier("jad_notification_fb_content", "id", context.getPackageName());
        int closeId = context.getResources().getIdentifier("jad_close", "drawable", context.getPackageName());
        int closeGrayId = context.getResources().getIdentifier("jad_close_gray", "drawable", context.getPackageName());
        int nullId = context.getResources().getIdentifier("jad_notification_null", "id", context.getPackageName());
        int bannerIconId = context.getResources().getIdentifier("jad_notification_" + nameFix + "banner_icon", "id", context.getPackageName());
        int bannerImgId = context.getResources().getIdentifier("jad_notification_banner_img", "id", context.getPackageName());
        int diySubTitleId = context.getResources().getIdentifier("jad_notification_sub_title", "id", context.getPackageName());
        int diyDotId = context.getResources().getIdentifier("jad_notification_dot", "id", context.getPackageName());
        int diySmallId = context.getResources().getIdentifier("jad_notification_small_icon", "id", context.getPackageName());

        if (notificationStyle == 0) {
            Logger.d(TAG, "buildDiyLayout layoutId:" + layoutId + ",defaultStyleId:" + defaultId + ",largeId:" + diyLargeId + ","
                    + "appNameId:" + diyTitleId + ",contentId:" + diyContentId
                    + ",smallId:" + diySmallId + ",dateId:" + diyDateId + ",dotId:" + diyDotId + ",titleId:" +
                    diySubTitleId + ",oneLinecontentId:" + diyOneLineId);

            // The default style needs every view it writes to. A numbered style needs only the
            // root, its container, and the title, content, large icon and date views.
            if (layoutId <= 0 || notificationId <= 0 || defaultId <= 0 || diyTitleId <= 0
                    || diyContentId <= 0 || diyLargeId <= 0 || diySmallId <= 0 || diyDateId <= 0 || diyDotId <= 0 ||
                    diySubTitleId <= 0 || diyOneLineId <= 0) {
                Logger.ww(TAG, "not found valid jad_notification in layout");
                return null;
            }
        } else {
            Logger.d(TAG, "buildDiyLayout layoutId:" + layoutId + ",useStyleId:" + useStyleId + ",appNameId:" + diyTitleId + ","
                    + "contentId:" + diyContentId + ",largeId:" + diyLargeId
                    + ",dateId:" + diyDateId
            );
            if (layoutId <= 0 || notificationId <= 0 || useStyleId <= 0 || diyTitleId <= 0
                    || diyContentId <= 0 || diyLargeId <= 0 || diyDateId <= 0) {
                Logger.ww(TAG, "not found valid jad_notification in layout");
                return null;
            }
        }

        boolean useLargeLayout = false;
        int sspStyle = 0;
        int sspLayoutVersion = 0;
        int targetLayoutId = layoutId;
        String sspAppName = "";
        int sspUseAppTitle = 0;
        try {
            JSONObject jextra = new JSONObject(data.extras);
            sspAppName = jextra.optString("ssp_appname");
            sspUseAppTitle = jextra.optInt("ssp_use_title");
            sspStyle = jextra.optInt("ssp_style");
            sspLayoutVersion = jextra.optInt("ssp_layout_version");
        } catch (Throwable e) {
            //ignore
        }

        // Bit 0x40 (middle) takes precedence over 0x80 (large). A large kind is used only when
        // NotifySettings supports it (otherwise 1102) and its layout and banner icon exist
        // (otherwise 1100 or 1101). In those failure cases the base layout is kept and building
        // goes on.
        if ((sspStyle & 0x40) != 0) {
            if (!NotifySettings.isLargeStyleSupported()) {
                AdReporter.reportSimple(context, data.messageId, 1102, 3);
            } else if (bannerLayout > 0 && bannerIconId > 0) {
                targetLayoutId = bannerLayout;
                useLargeLayout = true;
            } else {
                AdReporter.reportSimple(context, data.messageId, 1100, 3);
            }
        } else if ((sspStyle & 0x80) != 0) {
            if (!NotifySettings.isLargeStyleSupported()) {
                AdReporter.reportSimple(context, data.messageId, 1102, 3);
            } else if (largeLayout > 0 && bannerIconId > 0) {
                targetLayoutId = largeLayout;
                useLargeLayout = true;
            } else {
                AdReporter.reportSimple(context, data.messageId, 1101, 3);
            }
        }

        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), targetLayoutId);

        float contentTextSize = SystemStyleHelper.getContentTextSize();
        // A size of -1 leaves the layout's own content text size.
        if (contentTextSize != -1) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                remoteViews.setTextViewTextSize(diyContentId, TypedValue.COMPLEX_UNIT_PX, contentTextSize);
                remoteViews.setTextViewTextSize(diyOneLineId, TypedValue.COMPLEX_UNIT_PX, contentTextSize);
            }
        }

        String finalTitle = data.appName;
        // This check runs after the RemoteViews is created but before anything else is applied, so
        // a layout that is too old returns 1096 with nothing else reported. Example: host layout
        // version 2 with ssp_layout_version 3 returns 1096. An absent key parses as 0 and passes
        // for any layout version of 0 or more.
        if (layoutVersion < sspLayoutVersion) {
            Logger.w(TAG, "minSspLayoutVersion is :" + sspLayoutVersion + "  , current layoutversion is :" +
                    layoutVersion + ", will not show ssp notification !");
            return 1096;
        }
        int closeStyle = 0;
        // Bits 0x01, 0x02 and 0x04 hide the small icon, the title, and the dot with the date, but
        // only in the default style. closeStyle adds up the hidden parts (1 + 2 + 4), so 7 means
        // all three are gone.
        if ((sspStyle & 0x00000001) != 0) {
            if (notificationStyle == 0) {
                remoteViews.setViewVisibility(diySmallId, View.GONE);
                closeStyle = closeStyle + 1;
            }
        }

        if ((sspStyle & 0x00000002) != 0) {
            if (notificationStyle == 0) {
                remoteViews.setViewVisibility(diyTitleId, View.GONE);
                closeStyle = closeStyle + 2;
            }
        }

        if ((sspStyle & 0x00000004) != 0) {
            if (notificationStyle == 0) {
                remoteViews.setViewVisibility(diyDotId, View.GONE);
                remoteViews.setViewVisibility(diyDateId, View.GONE);
                closeStyle = closeStyle + 4;
            }
        }
        // Bits 0x08 and 0x10 show the feedback header with the normal or the gray close icon and,
        // on API 16+, make the jad_notification_null view visible. With both bits set the gray
        // icon wins, because it is applied last.
        if ((sspStyle & 0x00000008) != 0) {
            if (fbHeadId > 0) {
                Logger.d(TAG, "show feedback , close is :" + closeId);
                remoteViews.setViewVisibility(fbHeadId, View.VISIBLE);
                remoteViews.setImageViewResource(fbCloseId, closeId);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    if (nullId > 0) {
                        remoteViews.setViewVisibility(nullId, View.VISIBLE);
                    }
                }
            }
        }

        if ((sspStyle & 0x00000010) != 0) {
            if (fbHeadId > 0) {
                remoteViews.setViewVisibility(fbHeadId, View.VISIBLE);
                remoteViews.setImageViewResource(fbCloseId, closeGrayId);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    if (nullId > 0) {
                        remoteViews.setViewVisibility(nullId, View.VISIBLE);
                    }
                }
            }
        }
        // With feedback disabled the header is hidden whatever the style bits say; padding key 118
        // below can still change its visibility.
        if (!NotifySettings.isFeedbackEnabled()) {
            remoteViews.setViewVisibility(fbHeadId, View.GONE);
        }

        Logger.d(TAG, "notification layoutVersion = " + layoutVersion);
        // Layout version 1 with style 1 gives the title 6 dp of left padding.
        if (layoutVersion == 1 && notificationStyle == 1 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            remoteViews.setViewPadding(diyTitleId, SystemUtil.dpToPx(context, 6), 0, 0, 0);
        }

        // Per-view overrides keyed by view code, applied on API 16+. A four-element value gives
        // left, top, right and bottom in dp, converted to pixels. A one-element value is a
        // max-lines count (107), a text size in sp (115), a raw View visibility constant (108,
        // 111, 113, 118, where 0 is VISIBLE, 4 INVISIBLE and 8 GONE), an on/off switch (110 for
        // forced colors, 117 for the jad_v and jad_v21 views), or nothing (114). Entries with the
        // wrong length or a missing target view are skipped, and unknown keys are ignored.
        Map<String, Integer[]> paddingMap = NotifySettings.getPaddingConfig(layoutVersion);
        if (paddingMap != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                Set<String> keys = paddingMap.keySet();
                for (String key : keys) {
                    Logger.d(TAG, "find key to set =" + key);
                    Integer[] directions = paddingMap.get(key);
                    if (key.equals("100")) {
                        if (notificationId > 0 && directions.length == 4) {
                            remoteViews.setViewPadding(notificationId, SystemUtil.dpToPx(context, directions[0]), SystemUtil.dpToPx(context, directions[1]), SystemUtil.dpToPx(context, directions[2]), SystemUtil.dpToPx(context, directions[3]));
                        }
                    } else if (key.equals("107")) {
                        if (diyContentId > 0 && directions.length == 1) {
                            // setMaxLines is called by name through RemoteViews.setInt, so this
                            // value is a line count, not dp.
                            remoteViews.setInt(diyContentId, "setMaxLines", directions[0]);
                        }
                    } else if (key.equals("101")) {
                        if (diySmallId > 0 && directions.length == 4) {
                            remoteViews.setViewPadding(diySmallId, SystemUtil.dpToPx(context, directions[0]), SystemUtil.dpToPx(context, directions[1]), SystemUtil.dpToPx(context, directions[2]), SystemUtil.dpToPx(context, directions[3]));
                        }
                    } else if (key.equals("102")) {
                        if (diyTitleId > 0 && directions.length == 4) {
                            remoteViews.setViewPadding(diyTitleId, SystemUtil.dpToPx(context, directions[0]), SystemUtil.dpToPx(context, directions[1]), SystemUtil.dpToPx(context, directions[2]), SystemUtil.dpToPx(context, directions[3]));
                        }
                    } else if (key.equals("103")) {
                        if (diyDateId > 0 && directions.length == 4) {
                            remoteViews.setViewPadding(diyDateId, SystemUtil.dpToPx(context, directions[0]), SystemUtil.dpToPx(context, directions[1]), SystemUtil.dpToPx(context, directions[2]), SystemUtil.dpToPx(context, directions[3]));
                        }
                    } else if (key.equals("104")) {
                        if (diySubTitleId > 0 && directions.length == 4) {
                            remoteViews.setViewPadding(diySubTitleId, SystemUtil.dpToPx(context, directions[0]), SystemUtil.dpToPx(context, directions[1]), SystemUtil.dpToPx(context, directions[2]), SystemUtil.dpToPx(context, directions[3]));
                        }
                    } else if (key.equals("105")) {
                        if (diyContentId > 0 && directions.length == 4) {
                            remoteViews.setViewPadding(diyContentId, SystemUtil.dpToPx(context, directions[0]), SystemUtil.dpToPx(context, directions[1]), SystemUtil.dpToPx(context, directions[2]), SystemUtil.dpToPx(context, directions[3]));
                        }
                    } else if (key.equals("108")) {
                        if (diyDotId > 0 && directions.length == 1) {
                            remoteViews.setViewVisibility(diyDotId, directions[0]);
                        }
                    } else if (key.equals("111")) {
                        if (diyDateId > 0 && directions.length == 1) {
                            remoteViews.setViewVisibility(diyDateId, directions[0]);
                        }
                    } else if (key.equals("106")) {
                        if (diyLargeId > 0 && directions.length == 4) {
                            remoteViews.setViewPadding(diyLargeId, SystemUtil.dpToPx(context, directions[0]), SystemUtil.dpToPx(context, directions[1]), SystemUtil.dpToPx(context, directions[2]), SystemUtil.dpToPx(context, directions[3]));
                        }
                    } else if (key.equals("109")) {
                        if (fbCloseId > 0 && directions.length == 4) {
                            remoteViews.setViewPadding(fbCloseId, SystemUtil.dpToPx(context, directions[0]), SystemUtil.dpToPx(context, directions[1]), SystemUtil.dpToPx(context, directions[2]), SystemUtil.dpToPx(context, directions[3]));
                        }
                    } else if (key.equals("110")) {
                        if (directions.length == 1) {
                            if (directions[0] != 0) {
                                closeTextStyle = true;
                            } else {
                                closeTextStyle = false;
                            }
                        }
                    } else if (key.equals("112")) {
                        if (openLayoutId > 0 && directions.length == 4) {
                            remoteViews.setViewPadding(openLayoutId, SystemUtil.dpToPx(context, directions[0]), SystemUtil.dpToPx(context, directions[1]), SystemUtil.dpToPx(context, directions[2]), SystemUtil.dpToPx(context, directions[3]));
                        }
                    } else if (key.equals("113")) {
                        if (diyLargeId > 0 && directions.length == 1) {
                            remoteViews.setViewVisibility(diyLargeId, directions[0]);
                        }
                    } else if (key.equals("114")) {
                        if (diyDateId > 0 && directions.length == 1) {
                            //不实现
                        }
                    } else if (key.equals("115")) {
                        if (directions.length == 1 && diyDateId > 0) {
                            Logger.d(TAG, "set data text size = " + directions[0]);
                            remoteViews.setTextViewTextSize(diyDateId, TypedValue.COMPLEX_UNIT_SP, directions[0]);
                        }
                    } else if (key.equals("116")) {
                        if (fbHeadId > 0 && directions.length == 4) {
                            remoteViews.setViewPadding(fbHeadId, SystemUtil.dpToPx(context, directions[0]), SystemUtil.dpToPx(context, directions[1]), SystemUtil.dpToPx(context, directions[2]), SystemUtil.dpToPx(context, directions[3]));
                        }
                    } else if (key.equals("117")) {
                        if (directions.length == 1) {
                            // Any non-zero value shows both the jad_v and jad_v21 views, and 0
                            // hides them.
                            int visible = directions[0] == 0 ? View.GONE : View.VISIBLE;
                            if (vId > 0) {
                                remoteViews.setViewVisibility(vId, visible);
                            }

                            if (v21Id > 0) {
                                remoteViews.setViewVisibility(v21Id, visible);
                            }
                        }
                    } else if (key.equals("118")) {
                        if (fbHeadId > 0 && directions.length == 1) {
                            remoteViews.setViewVisibility(fbHeadId, directions[0]);
                        }
                    }

                }
            }
        }

        // Colors come from SystemStyleHelper. In the default style the dot and sub title take the
        // title color and the date takes the content color. A failure is only logged and leaves
        // the layout's colors.
        if (closeTextStyle) {
            try {
                int titleColor = SystemStyleHelper.getTitleColor();
                int contentColor = SystemStyleHelper.getContentColor();
                Logger.d(TAG, "system notification title color=" + titleColor + " , content color = " + contentColor);
                remoteViews.setTextColor(diyTitleId, titleColor);
                if (notificationStyle == 0) {
                    remoteViews.setTextColor(diyDateId, contentColor);
                    remoteViews.setTextColor(diyDotId, titleColor);
                    remoteViews.setTextColor(diySubTitleId, titleColor);
                } else {
                    remoteViews.setTextColor(diyDateId, contentColor);
                }
                remoteViews.setTextColor(diyOneLineId, contentColor);
                remoteViews.setTextColor(diyContentId, contentColor);
            } catch (Throwable e) {
                Logger.d(TAG, "set diy color error:" + e.getMessage());
            }
        }

        // The close button posts the fb_no_like action with empty text; buildFeedbackNotification
        // attaches the separate per-option actions.
        PendingIntent holdPendingIntent = FbNotifyHandler.buildFeedbackIntent(context, getNotificationId(data), "cn.jpush.android.action.fb_no_like", "", data);
        remoteViews.setOnClickPendingIntent(fbCloseId, holdPendingIntent);

        remoteViews.setViewVisibility(fbConentId, View.GONE);
        // The title prefers data.appName and falls back to ssp_appname; if both are empty,
        // finalTitle stays empty.
        if ((TextUtils.isEmpty(finalTitle)) && !TextUtils.isEmpty(sspAppName)) {
            finalTitle = sspAppName;
        }
        boolean useLargeIcon = false;

        // With no app name, the ad title goes in the title view and the sub title is hidden. With
        // one, hosts targeting below API 24 on a non-large layout still show only the ad title.
        // Otherwise the app name becomes the title, the ad title moves to the sub title, and
        // isOneLineContent switches the content to the single-line view.
        if (notificationStyle == 0) {
            remoteViews.setViewVisibility(defaultId, View.VISIBLE);

            if (TextUtils.isEmpty(finalTitle)) {
                remoteViews.setTextViewText(diyTitleId, data.title);
                remoteViews.setViewVisibility(diySubTitleId, View.GONE);
            } else {
                if (context.getApplicationInfo().targetSdkVersion < Build.VERSION_CODES.N && !useLargeLayout) {
                    // no append sspAppName
                    remoteViews.setTextViewText(diyTitleId, data.title);
                    remoteViews.setViewVisibility(diySubTitleId, View.GONE);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        remoteViews.setViewPadding(diyLargeId, 0, 0, 0, 0);
                    }
                } else {
                    remoteViews.setTextViewText(diyTitleId, finalTitle);
                    remoteViews.setTextViewText(diySubTitleId, data.title);
                    remoteViews.setViewVisibility(diySubTitleId, View.VISIBLE);
                    if (NotifySettings.isOneLineContent()) {
                        remoteViews.setViewVisibility(diyContentId, View.GONE);
                        remoteViews.setTextViewText(diyOneLineId, data.content);
                        remoteViews.setViewVisibility(diyOneLineId, View.VISIBLE);
                    }

                    float textSize = SystemStyleHelper.getTitleTextSize();
                    if (textSize != -1) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            remoteViews.setTextViewTextSize(diySubTitleId, TypedValue.COMPLEX_UNIT_PX, textSize);
                        }
                    }
                }
            }

        } else {

            remoteViews.setViewVisibility(defaultId, View.GONE);
            remoteViews.setViewVisibility(useStyleId, View.VISIBLE);
            // In numbered styles a non-empty app name replaces the title unless ssp_use_title is
            // 1. In that case useLargeIcon puts the small icon into the large icon slot.
            if (!TextUtils.isEmpty(finalTitle) && !(sspUseAppTitle == 1)) {
                useLargeIcon = true;
            } else {
                finalTitle = data.title;
            }
            remoteViews.setTextViewText(diyTitleId, finalTitle);
            float textSize = SystemStyleHelper.getTitleTextSize();
            if (textSize != -1) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    remoteViews.setTextViewTextSize(diyTitleId, TypedValue.COMPLEX_UNIT_PX, textSize);
                }
            }
        }

        remoteViews.setTextViewText(diyContentId, data.content);
        // The date view shows the local time at build, formatted HH:mm, for example 09:05.
        remoteViews.setTextViewText(diyDateId, new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date(System.currentTimeMillis())));

        Logger.d(TAG, "notificationStyle:" + notificationStyle + ",noUseLargeIcon:" + useLargeIcon);

        // Two content lines are allowed only when the small icon, title and date were all hidden
        // (closeStyle 7); otherwise middle and large layouts limit the content to one line.
        int lineCount = 1;
        if (closeStyle == 7) {
            lineCount = 2;
        }

        // The banner look needs bit 0x20, the banner image view and NotifySettings support. It
        // hides both style containers and the large icon and strips the root padding. Otherwise, a
        // middle or large layout chosen above shows the banner icon in place of the large icon.
        if ((sspStyle & 0x00000020) != 0 && bannerImgId > 0 && NotifySettings.isBannerSupported()) {
            Logger.d(TAG, "ssp style : BANNER_STYLE");
            remoteViews.setViewVisibility(bannerImgId, View.VISIBLE);
            remoteViews.setViewVisibility(defaultId, View.GONE);
            remoteViews.setViewVisibility(useStyleId, View.GONE);
            remoteViews.setViewVisibility(bannerIconId, View.VISIBLE);
            remoteViews.setViewVisibility(diyLargeId, View.GONE);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                remoteViews.setViewPadding(notificationId, 0, 0, 0, 0);
            }
        } else if (((sspStyle & 0x00000040) != 0 || (sspStyle & 0x00000080) != 0)
                && useLargeLayout) {
            remoteViews.setViewVisibility(bannerIconId, View.VISIBLE);
            remoteViews.setViewVisibility(diyLargeId, View.GONE);
            remoteViews.setInt(diyContentId, "setMaxLines", lineCount);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && closeStyle == 7) {
                remoteViews.setViewPadding(openLayoutId, 0, 0, 0, 0);
            }
        }

        // A small icon is needed when the default style shows it or when useLargeIcon puts it in
        // the large slot. Type 102 carries an Icon in getExtra and needs API 23; type 100 carries
        // a bitmap; type 101 carries a resource id that is probed with getDrawable first. If none
        // of them applies, 972 is reported and Integer 1 is returned, which the caller treats as
        // no view.
        if (notificationStyle == 0 || (useLargeIcon)) {
            boolean smallSet = false;
            int smallType = smallIcon.getType();
            if (smallType == 102) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (notificationStyle == 0) {
                        remoteViews.setImageViewIcon(diySmallId, (Icon) smallIcon.getExtra());
                    }
                    if (useLargeIcon) {
                        remoteViews.setImageViewIcon(diyLargeId, (Icon) smallIcon.getExtra());
                    }
                    smallSet = true;
                    Logger.d(TAG, "diy set small icon by icon obj");
                }
            } else if (smallType == 100) {
                if (notificationStyle == 0) {
                    remoteViews.setImageViewBitmap(diySmallId, smallIcon.getBitmap());
                }
                if (useLargeIcon) {
                    remoteViews.setImageViewBitmap(diyLargeId, smallIcon.getBitmap());
                }
                Logger.d(TAG, "diy set small icon by bitmap");
                smallSet = true;
            } else if (smallType == 101) {
                boolean found = true;
                try {
                    context.getResources().getDrawable(smallIcon.getResId());
                } catch (Throwable e) {
                    Logger.w(TAG, "diy resource not found with local app");
                    found = false;
                }

                if (found) {
                    Logger.d(TAG, "diy set small icon by local resId:" + smallIcon.getResId());
                    if (notificationStyle == 0) {
                        remoteViews.setImageViewResource(diySmallId, smallIcon.getResId());
                    }
                    if (useLargeIcon) {
                        remoteViews.setImageViewResource(diyLargeId, smallIcon.getResId());
                    }
                    smallSet = true;
                }
            }
            if (!smallSet) {
                AdReporter.reportSimple(context, data.messageId, 972, 3);
                return 1;
            }
        }
        // With the small icon already placed in the large slot, there is no separate large icon to
        // set.
        if (useLargeIcon) {
            return remoteViews;
        }

        // large
        int largeType = largeIcon.getType();
        // The large icon goes into the large icon, banner icon and banner image views at once, and
        // whichever of them is visible shows it. When no large icon was set, only style 1 fails,
        // with 973 and Integer 2.
        if (largeType == 102) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                remoteViews.setImageViewIcon(diyLargeId, (Icon) largeIcon.getExtra());
                remoteViews.setImageViewIcon(bannerIconId, (Icon) largeIcon.getExtra());
                remoteViews.setImageViewIcon(bannerImgId, (Icon) largeIcon.getExtra());
            }
        } else if (largeType == 100) {
            remoteViews.setImageViewBitmap(diyLargeId, largeIcon.getBitmap());
            remoteViews.setImageViewBitmap(bannerIconId, largeIcon.getBitmap());
            remoteViews.setImageViewBitmap(bannerImgId, largeIcon.getBitmap());
        } else {
            Logger.d(TAG, "diy not set large icon");
            if (notificationStyle == 1) {
                AdReporter.reportSimple(context, data.messageId, 973, 3);
                return 2;
            }
        }

        return remoteViews;
    }

    /**
     * True, meaning a transparent small icon, unless extras set ssp_use_app_icon to a non-zero
     * value. Null data or extras that can't be parsed keep the result true.
     */
    public static boolean useTransparentIcon(Context context, NotifyEntity data) {
        boolean useTransparentIcon = true;
        try {
            if (data == null) {
                return true;
            }

            JSONObject jextras = new JSONObject(data.extras);
            int appIcon = jextras.optInt("ssp_use_app_icon", 0);
            useTransparentIcon = appIcon == 0;
            Logger.d(TAG, "ssp use transparent icon: " + useTransparentIcon + ", extras: " + data.extras);
        } catch (Throwable e) {
        }
        return useTransparentIcon;
    }

    /**
     * android.R.color.transparent gives a transparent status bar icon; otherwise the host app's
     * icon resource is used.
     */
    public static int getSmallIconRes(Context context, NotifyEntity data) {
        return useTransparentIcon(context, data) ? android.R.color.transparent : SystemUtil.getAppIconRes(context);
    }

    /**
     * Creates the channel from the entity's channel id, priority, defaults and channel tag, then
     * builds the Notification. For ssp ads the small icon comes from getSmallIconRes, and a large
     * icon is set only in system style -1; other ads go through applyIcons, whose result isn't
     * checked. A non-null contentView replaces the template body. Below API 11 the legacy
     * constructor is used and, without a content view, the title and text are set by reflection.
     */
    public static Notification buildNotification(
            Context context, NotifyEntity data, RemoteViews contentView, boolean sspAd,
            IconResult smallIcon, IconResult largeIcon) {
        Notification notification = null;
        NotifyConfig.ChannelConfig config = new NotifyConfig.ChannelConfig(data.channelId, "", data.priority, data.defaults, data.channelTag);
        NotifyConfig.initChannel(context, config);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            Notification.Builder nb = new Notification.Builder(context)
                    .setContentTitle(data.title)
                    .setContentText(data.content)
                    .setTicker(data.content);
            // The grouping rules match buildFeedbackNotification: with manual cancel each
            // notification gets its own random group, otherwise they share "group".
            if (sspAd && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
                if (NotifySettings.isManualCancel()) {
                    nb.setGroupSummary(true);
                    int groupId = new Random(System.currentTimeMillis()).nextInt();
                    nb.setGroup("group" + groupId);
                } else {
                    nb.setGroupSummary(false);
                    nb.setGroup("group");
                }
            }

            if (sspAd) {
                nb.setSmallIcon(getSmallIconRes(context, data));
                if (NotifySettings.getNotificationStyle() == -1) {
                    int largeType = largeIcon.getType();
                    if (largeType == 102) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            nb.setLargeIcon((Icon) largeIcon.getExtra());
                        }
                    } else if (largeType == 100) {
                        nb.setLargeIcon(largeIcon.getBitmap());
                    } else {
                        Logger.d(TAG, "not set large icon");
                    }
                }
            } else {
                applyIcons(context, nb, smallIcon, largeIcon);
            }

            if (Build.VERSION.SDK_INT >= 17) {
                nb.setShowWhen(true);
            }
            applyBuilderSettings(context, nb, config);

            // Reports 1037 when the channel looks blocked, but still returns the notification;
            // posting stays the caller's decision.
            boolean isChannelOpen = isChannelOpen(context, config.channelId);
            if (!isChannelOpen) {
                AdReporter.reportSimple(context, data.messageId, 1037, 3);
            }

            // The category is set only on API 21+, even though the outer check admits API 16.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && !TextUtils.isEmpty(data.category)) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    nb.setCategory(data.category);
                }
            }
            if (contentView != null) {
                nb.setContent(contentView);
            }

            notification = buildNotificationCompat(nb);
        } else {
            notification = new Notification(SystemUtil.getAppIconRes(context),
                    data.content, System.currentTimeMillis());
            applyLegacySettings(notification, config);
            // On the legacy path a missing title is filled with ApplicationInfo.name and written
            // back into the entity.
            if (data.title == null) {
                data.title = context.getApplicationInfo().name;
            }
            if (contentView != null) {
                notification.contentView = contentView;
            } else {
                setLegacyEventInfo(notification, context, data.title, data.content,
                        null);
            }
        }
        return notification;
    }

    /**
     * Sets the small icon from the first match: an Icon (API 23+), a bitmap wrapped with
     * Icon.createWithBitmap (API 23+), or a resource id that getDrawable can load. When none
     * matches it returns false without touching the large icon, so below API 23 only resource
     * icons succeed. The large icon is optional and never changes the result.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static boolean applyIcons(Context context, Notification.Builder builder, IconResult smallIcon, IconResult largeIcon) {
        boolean succ = false;
        int smallType = smallIcon.getType();
        if (smallType == 102) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                builder.setSmallIcon((Icon) smallIcon.getExtra());
                succ = true;
            }
        }

        if (!succ) {
            if (smallType == 100) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    builder.setSmallIcon(Icon.createWithBitmap(smallIcon.getBitmap()));
                    succ = true;
                }
            }
        }

        if (!succ) {
            if (smallType == 101) {
                boolean found = true;
                try {
                    context.getResources().getDrawable(smallIcon.getResId());
                } catch (Throwable e) {
                    Logger.w(TAG, "resource not found with local app");
                    found = false;
                }
                if (found) {
                    Logger.d(TAG, "set small icon by local resId:" + smallIcon.getResId());
                    builder.setSmallIcon(Integer.valueOf(smallIcon.getResId()));
                    succ = true;
                }
            }
        }
        if (!succ) {
            return false;
        }

        int largeType = largeIcon.getType();
        if (largeType == 102) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                builder.setLargeIcon((Icon) largeIcon.getExtra());
            }
        } else if (largeType == 100) {
            builder.setLargeIcon(largeIcon.getBitmap());
        } else {
            Logger.d(TAG, "not set large icon");
        }

        return true;
    }

    /**
     * build() exists from API 16, and older builders only offer getNotification(). Returns null if
     * building throws, and callers pass that null on.
     */
    public static Notification buildNotificationCompat(Notification.Builder nb) {
        try {
            Notification n = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                n = nb.build();
            } else {
                n = nb.getNotification();
            }
            return n;
        } catch (Throwable e) {
            Logger.ww(TAG, "Build notification error:" + e.getMessage());
        }
        return null;
    }

    /**
     * Cancels by the same id getNotificationId gives at show time, so an entity with an override
     * id cancels the notification posted under that override. Null data does nothing.
     */
    public static void cancelNotification(Context context, NotifyEntity data) {
        if (data != null) {
            int id = getNotificationId(data);
            removeNotification(context, id);
        }
    }

    /**
     * Failures, including a null NotificationManager, are only logged.
     */
    public static void removeNotification(Context context, int nid) {
        try {
            Logger.d(TAG, "action:cleanNotification - notificationId:" + nid);
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            nm.cancel(nid);
        } catch (Throwable e) {
            Logger.w(TAG, "cancelNotification failed:" + e.getMessage());
        }
    }

    /**
     * The intent targets JTransparentActivity explicitly, is kept out of recents, and carries the
     * entity as JSON under msg_data along with what = 2015. Its content is fixed at this call, and
     * parseMessage reads it back.
     */
    public static Intent buildIntent(Context context, String action, NotifyEntity data) {
        Intent intent = new Intent(action);
        intent.setClass(context, JTransparentActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

        if (data != null) {
            intent.putExtra("msg_data", data.toJson());
        }
        intent.putExtra("what", 2015);
        return intent;
    }

    /**
     * Returns null when msg_data is missing or empty; otherwise returns whatever
     * NotifyEntity.fromJson yields.
     */
    public static NotifyEntity parseMessage(Context context, Intent intent) {
        String s = intent.getStringExtra("msg_data");
        if (TextUtils.isEmpty(s)) {
            return null;
        }
        NotifyEntity data = NotifyEntity.fromJson(s);
        return data;
    }

    /**
     * setLatestEventInfo is looked up and called by reflection, so no compile-time reference to it
     * is needed. Any failure is ignored and leaves the notification without title and text.
     */
    public static void setLegacyEventInfo(Notification notification,
                                          Context context, String title, String text, PendingIntent intent) {
        try {
            Class<?> notiCls = Class.forName("android.app.Notification");
            Method m = notiCls.getDeclaredMethod("setLatestEventInfo",
                    new Class[]{Context.class, CharSequence.class,
                            CharSequence.class, PendingIntent.class});
            m.invoke(notification, context, title, text, intent);
        } catch (Exception e) {
            //ignore
        }
    }

    /**
     * Measures the milliseconds since showTime, opens the target through resolveDeepLink, sends
     * the click monitor links, and reports event 1000 with the delay in whole seconds. Example: a
     * click 12,500 ms after the show reports result code 12.
     */
    public static void reportClick(Context context, NotifyEntity data) {
        long clickInterval = System.currentTimeMillis() - data.showTime;

        Pair<Integer, Integer> deeplinkResult = resolveDeepLink(context, data);
        Logger.d(TAG, "is deep link:" + deeplinkResult.second + ", deepLink message: " + deeplinkResult.first);

        // monitor_links 点击链接
        boolean hasMonitorLinks = false;
        // first is 2 for every entity that passes resolveDeepLink's guard, so the click monitor
        // links go with an attempted open. Entities that fail the guard get first 0, skip them,
        // and still report 1000.
        if (deeplinkResult.first == 2) {
            // With manual cancel the notification doesn't clear itself on tap, so a handled click
            // removes it here.
            if (NotifySettings.isManualCancel()) {
                cancelNotification(context, data);
            }

            ArrayList<MonitorLink> monitorLinks = getMonitorLinks(2, data);
            if (monitorLinks != null && !monitorLinks.isEmpty()) {
                hasMonitorLinks = true;
                for (MonitorLink monitorLink : monitorLinks) {
                    MonitorLinkReporter.reportMonitorLink(context,
                            new MonitorEvent()
                                    .setLinkType(2)
                                    .setMonitorLink(monitorLink.getLink())
                                    .setExposureDuration(clickInterval)
                                    .setTransferType(deeplinkResult.second));
                }
            }
        }

        AdInfo adInfo = new AdInfo().setId(data.messageId).setAdPosition(data.reportExtra).setRender(3);
        AdReporter.reportMsg(context, new ReportEvent()
                .setAdInfo(adInfo)
                .setRetryCount(hasMonitorLinks ? 1 : 0)
                .setResultCode((int) (clickInterval / 1000))
                .setEventCode(1000));

    }

    /**
     * Returns a pair (first, second). It is (0, -1) when the entity is not an ssp ad or has
     * neither a link nor a mini-program flag. Past that guard source is "ssp", so first is always
     * 2. second becomes 1480 when, with no target package, the link is non-empty and not http;
     * when the target app is installed; or when a fallback URL exists and the link is not http.
     * These hold whether or not opening succeeded; otherwise second stays -1.
     */
    public static Pair<Integer, Integer> resolveDeepLink(Context context, NotifyEntity data) {
        if (data == null || (TextUtils.isEmpty(data.deepLink) && !data.isWxMini) || !TextUtils.equals(data.source, "ssp")) {
            Logger.d(TAG, "is not deep link notification");
            return new Pair<>(0, -1);
        }

        int deepLinObj;

        int resultType = -1;

        if (TextUtils.isEmpty(data.source) && TextUtils.isEmpty(data.targetPkgName)) {
            Logger.d(TAG, "source is empty and targetPkgName is empty,will use mine pkgname replace targetPkgName");
            data.targetPkgName = context.getPackageName();
        }
        try {
            Logger.d(TAG, "open deeplink notification,source:" + data.source + ",targetPkg:" + data.targetPkgName);
            // With no target package any app may handle the link, and 976 or 977 reports whether
            // opening succeeded.
            if (TextUtils.isEmpty(data.targetPkgName)) {
                boolean result = openLink(context, data.deepLink);
                if (result == true) {
                    AdReporter.reportSimple(context, data.messageId, 976, 3);
                } else {
                    AdReporter.reportSimple(context, data.messageId, 977, 3);
                }
                if (!SystemUtil.isHttpUrl(data.deepLink) && !TextUtils.isEmpty(data.deepLink)) {
                    resultType = 1480;
                }

            } else {
                boolean result = false;
                boolean appInstalled = SystemUtil.isPackageInstalled(context, data.targetPkgName);
                if (appInstalled) {
                    // The mini-program launch is used only when checkWxMini approved it at show
                    // time. A failed launch adds 1075 before the usual 977.
                    if (data.isWxMini) {
                        result = launchWxMini(context, data.wxAppId, data.wxOriginId, data.deepLink, data.wxMiniType);
                        if (!result) {
                            AdReporter.reportSimple(context, data.messageId, 1075, 3);
                        }
                    } else {
                        result = handleLink(context, data.deepLink, data.targetPkgName);
                    }

                    if (result == true) {
                        AdReporter.reportSimple(context, data.messageId, 976, 3);
                    } else {
                        AdReporter.reportSimple(context, data.messageId, 977, 3);
                    }
                    resultType = 1480;
                } else {
                    // The target app is missing, so 988 is reported and failHandleType picks the
                    // fallback. 0 starts the host's own launch activity; 1 and 2 open
                    // failHandleUrl through handleLink, reporting 978 on success and 979 on
                    // failure; any other value does nothing more.
                    AdReporter.reportSimple(context, data.messageId, 988, 3);
                    Logger.d(TAG, "app not installed,fail_handle_type:" + data.failHandleType + ",fail_handle_url:" + data.failHandleUrl);
                    switch (data.failHandleType) {
                        case 0:
                            //start main;
                            Intent mainIntent = SystemUtil.getLaunchIntent(context);
                            if (mainIntent == null) {
                                break;
                            }
                            try {
                                context.startActivity(mainIntent);
                            } catch (Throwable e) {
                                Logger.d(TAG, "start main intent error:" + e.getMessage());
                            }
                            break;
                        case 1:
                        case 2://web_handle
                            if (TextUtils.isEmpty(data.failHandleUrl)) {
                                Logger.d(TAG, "fail_handle_url is empty");
                                break;
                            }

                            result = handleLink(context, data.failHandleUrl, data.targetPkgName);
                            if (result) {
                                AdReporter.reportSimple(context, data.messageId, 978, 3);
                            } else {
                                AdReporter.reportSimple(context, data.messageId, 979, 3);
                            }

                            if (!SystemUtil.isHttpUrl(data.deepLink)) {
                                resultType = 1480;
                            }
                            break;
                    }
                }

            }

        } catch (Throwable e) {
            Logger.w(TAG, "url failed:" + e.getMessage());
        }

        if (TextUtils.isEmpty(data.source)) {
            deepLinObj = 1;
        } else {
            deepLinObj = 2;
        }
        return new Pair<Integer, Integer>(deepLinObj, resultType);
    }

    /**
     * Adds the infoProvider extra only when the host package name equals the literal tested here;
     * for any other host the intent is unchanged.
     */
    public static void addInfoProvider(Context context, Intent intent) {
        if ("com.example.partnerapp".equals(context.getPackageName())) {
            intent.putExtra("infoProvider", "JPush");
        }
    }

    /**
     * Links starting with "http", which includes https, go to openWebUri, which ignores pkg.
     * Anything else is parsed as an intent URI limited to pkg. An empty link or an exception
     * returns false.
     */
    public static boolean handleLink(Context context, String link, String pkg) {
        if (TextUtils.isEmpty(link)) {
            Logger.d(TAG, "link uri is empty");
            return false;
        }

        try {
            Logger.d(TAG, "url:" + link);

            boolean ret = false;
            if (link.startsWith("http")) {
                ret = openWebUri(context, link);
            } else {
                Logger.d(TAG, "jump intent:" + link);
                ret = openIntentUri(context, link, pkg);
            }
            return ret;

        } catch (Throwable e) {
            Logger.d(TAG, "[handleSSP] start fail uri error:" + e.getMessage());
            return false;
        }
    }

    /**
     * Same as handleLink, but intent URIs are not limited to any package.
     */
    public static boolean openLink(Context context, String link) {
        if (TextUtils.isEmpty(link)) {
            Logger.d(TAG, "link uri is empty");
            return false;
        }

        try {
            Logger.d(TAG, "url:" + link);

            boolean ret = false;
            if (link.startsWith("http")) {
                ret = openWebUri(context, link);
            } else {
                Logger.d(TAG, "jump intent:" + link);
                ret = openIntentUri(context, link, "");
            }
            return ret;

        } catch (Throwable e) {
            Logger.d(TAG, "[handleSSP] start fail uri error:" + e.getMessage());
            return false;
        }
    }

    /**
     * Returns true only when the parsed intent resolves to an activity and startActivity returns
     * normally. An intent that resolves to a non-exported activity of the host app is refused and
     * returns false.
     */
    public static boolean openIntentUri(Context context, String strUri, String pkg) {
        try {
            Intent intent = SystemUtil.parseUri(strUri, 0);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (!TextUtils.isEmpty(pkg)) {
                intent.setPackage(pkg);
            }
            if (targetsPrivateActivity(context, intent)) {
                Logger.d(TAG, "deeplink targets a non-exported activity, " + strUri);
                return false;
            }
            // A link that no activity handles returns false, and no start is attempted.
            if (context.getPackageManager().resolveActivity(intent, 0) != null) {
                addInfoProvider(context, intent);
                context.startActivity(intent);
            } else {
                Logger.d(TAG, "deeplink is wrong, " + strUri);
                return false;
            }
            return true;
        } catch (Throwable throwable) {
            return false;
        }
    }

    /**
     * True only when the intent resolves to an activity in this same package that is not exported.
     * Activities in other packages and intents that don't resolve give false.
     */
    private static boolean targetsPrivateActivity(Context context, Intent intent) {
        ResolveInfo info = context.getPackageManager().resolveActivity(intent, 0);
        if (info == null || info.activityInfo == null) {
            return false;
        }
        ActivityInfo activityInfo = info.activityInfo;
        return !activityInfo.exported && context.getPackageName().equals(activityInfo.packageName);
    }

    /**
     * On API 29+ it first sends the launch intent of the app com.tencent.mm through a
     * PendingIntent (request code 1, send code 2), and an error there returns false. It then
     * queries that app's content provider, passing the app id, origin id, path, type as text and
     * an empty string. Returns true whenever the query doesn't throw, even when no cursor comes
     * back.
     */
    public static boolean launchWxMini(Context context, String wxappid, String wmoriginid, String wmpath, int miniType) {
        Logger.d(TAG, "[handleWxMini] appid=" + wxappid + ",originid=" + wmoriginid + ",path=" + wmpath + ", type=" + miniType);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                Logger.d(TAG, "launchWXUsingPendingIntent");
                Intent wxIntent = context.getPackageManager().getLaunchIntentForPackage("com.tencent.mm");  // 最终用户的当前在用微信
                PendingIntent pendingIntent = PendingIntent.getActivity(context, 1, wxIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                pendingIntent.send(context, 2, null, new PendingIntent.OnFinished() {
                    @Override
                    public void onSendFinished(PendingIntent pendingIntent, Intent intent, int resultCode, String resultData, Bundle resultExtras) {
                        Logger.d(TAG, "onSendFinished resultCode: " + resultCode + ", resultData: " + resultData);
                    }
                }, null);
            }
        } catch (Throwable throwable) {
            Logger.w(TAG, "launchWXUsingPendingIntent pendingIntent send failed: " + throwable.getMessage());
            return false;
        }
        try {
            ContentResolver resolver = context.getContentResolver();
            Uri launchuri = Uri.parse("content://com.tencent.mm.sdk.comm.provider/launchWXMiniprogram");
            String[] projection = {wxappid, wmoriginid, wmpath, miniType + "", ""};
            // The array named projection is passed in the selection-arguments position, while
            // projection, selection and sort order are null.
            Cursor cursor = resolver.query(launchuri, null, null, projection, null);
            if (cursor != null) {
                cursor.close();
            }

            return true;

        } catch (Throwable throwable) {
            Logger.d(TAG, "[handleWxMini] open wx mini failed,e:" + throwable.getMessage());
            return false;
        }
    }

    /**
     * Prefers the explicit component com.android.browser/.BrowserActivity. If that package is
     * missing or the start fails, control drops into the catch, and the URI is parsed and started
     * generically, still refusing the host's non-exported activities. Returns true if either start
     * went through.
     */
    public static boolean openWebUri(Context context, String strUri) {
        if (TextUtils.isEmpty(strUri)) {
            Logger.d(TAG, "link uri is empty");
            return false;
        }

        Logger.d(TAG, "[openWebUri]:" + strUri);
        try {
            boolean installBrowser = SystemUtil.isPackageInstalled(context, "com.android.browser");
            if (!installBrowser) {
                Logger.dd(TAG, "not found com.android.browser,user will choose other browser");
                // Throwing here is the jump into the generic fallback below, not an error exit.
                throw new Throwable("not found com.android.browser,user will choose other browser");
            }

            // just open in system browser
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(strUri));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            ComponentName cn = new ComponentName("com.android.browser",
                    "com.android.browser.BrowserActivity");
            intent.setComponent(cn);

            addInfoProvider(context, intent);
            context.startActivity(intent);
        } catch (Throwable throwable) {
            Logger.d(TAG, "start android default browser failed");
            try {
                Intent intent = SystemUtil.parseUri(strUri, 0);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                if (targetsPrivateActivity(context, intent)) {
                    Logger.d(TAG, "[openWebUri] uri targets a non-exported activity");
                    return false;
                }

                addInfoProvider(context, intent);
                context.startActivity(intent);
            } catch (Throwable e) {
                Logger.d(TAG, "[openWebUri] start fail uri error:" + e.getMessage());
                return false;
            }
        }

        return true;
    }

    /**
     * Returns 1 for enabled, 0 for disabled and -1 for unknown. A true flag from
     * JCoreBridgeHelper.getBooleanFlag forces 0, and the log calls the SDK banned. API 24+ asks
     * NotificationManager.areNotificationsEnabled; API 19 to 23 call AppOpsManager.checkOpNoThrow
     * with OP_POST_NOTIFICATION by reflection; older systems are assumed enabled.
     */
    public static int isNotificationEnabled(Context context) {
        if (JCoreBridgeHelper.getBooleanFlag(context)) {
            // sdk is ban
            Logger.ww(TAG, "sdk is banned, call failed");
            return 0;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                NotificationManager mgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                if (mgr == null) {
                    return -1;
                }
                boolean enable = mgr.areNotificationsEnabled();
                Logger.d(TAG, "from NotificationManager enable=" + enable);
                return enable == true ? 1 : 0;
            } catch (Throwable e) {
                Logger.w(TAG, "isNotificationEnabled e:" + e);
                return -1;
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
                ApplicationInfo appInfo = context.getApplicationInfo();
                String pkg = context.getApplicationContext().getPackageName();
                int uid = appInfo.uid;
                Class<?> appOpsCls = Class.forName(AppOpsManager.class.getName());
                Method checkOpNoThrowMethod = appOpsCls.getMethod("checkOpNoThrow", Integer.TYPE, Integer.TYPE, String.class);
                Field opPostNotificationValue = appOpsCls.getDeclaredField("OP_POST_NOTIFICATION");
                // OP_POST_NOTIFICATION is a static field, so Field.get ignores its argument; the
                // value read is the op code passed to checkOpNoThrow.
                int value = (int) opPostNotificationValue.get(Integer.class);

                int result = (int) checkOpNoThrowMethod.invoke(appOps, value, uid, pkg);
                // Only MODE_ALLOWED counts as enabled; every other mode returns 0.
                boolean enable = result == AppOpsManager.MODE_ALLOWED;
                Logger.d(TAG, "from AppOpsManager enable=" + enable);
                return enable == true ? 1 : 0;

            } catch (Throwable e) {
                Logger.w(TAG, "appOps check e:" + e);
                return -1;
            }
        }
        Logger.d(TAG, "below 19 return true");
        return 1;
    }

    /**
     * Returns the monitor links of the requested type from extras, in array order. It returns null
     * when monitor_links is absent or parsing fails, and an empty list when no entry matches.
     * Entries with link_type 0 or below, or an empty monitor_link, are skipped with a warning. An
     * element that is not an object makes getJSONObject throw, so the whole call returns null.
     */
    public static ArrayList<MonitorLink> getMonitorLinks(int type, NotifyEntity data) {
        try {
            JSONArray array = new JSONObject(data.extras).optJSONArray("monitor_links");
            if (array == null) {
                Logger.d(TAG, "getMonitorLink monitorLinkArray is null");
                return null;
            }

            ArrayList<MonitorLink> links = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                if (object == null) {
                    continue;
                }

                int linkType = object.optInt("link_type");
                String link = object.optString("monitor_link");

                if (linkType <= 0 || TextUtils.isEmpty(link)) {
                    Logger.w(TAG, "monitor link is invalid, type: " + linkType + ", link: " + link);
                    continue;
                }

                if (linkType == type) {
                    links.add(new MonitorLink().setType(type).setLink(link));
                }
            }
            return links;
        } catch (Throwable e) {
            Logger.w(TAG, "getMonitorLink failed, error: " + e.getMessage());
        }
        return null;
    }

    /**
     * Delegates to shouldSkipShow; true means the caller must not show the ad now.
     */
    public static boolean checkSameInAppShown(Context context, NotifyEntity data) {
        return shouldSkipShow(context, data);
    }
}
