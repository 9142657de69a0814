/*
 * Builds the custom notification view for an app download, along with the intents behind its
 * button. buildDiyRemoteView looks up a fixed set of layout and view ids by name through
 * getResourceId and returns null if any are missing. Otherwise it fills a RemoteViews from a
 * DownloadEntry and an IconResult, choosing texts, visibility and the button's PendingIntent by
 * the entry's status. Pause and resume clicks go to a service intent from DownloadManager, while
 * install and open clicks go to an activity intent from buildDownloadIntent. getDownloadStatusText
 * and formatSize turn byte counts into the size texts shown in the view.
 */
package cn.jiguang.ads.core;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import cn.jiguang.ads.base.component.JTransparentActivity;
import cn.jiguang.ads.base.global.JAdGlobal;
import cn.jiguang.ads.base.log.Logger;

import java.text.DecimalFormat;
import java.util.Locale;

/**
 * 下载通知栏帮助类
 */
public class DownloadNotifyHelper {

    /**
     * Resolves a resource by name in the calling app's own package. getIdentifier yields 0 when
     * nothing matches, which is why callers treat values <= 0 as missing.
     */
    public static int getResourceId(Context context, String name, String type) {
        String packageName = context.getPackageName();
        return context.getResources().getIdentifier(name, type, packageName);
    }

    /**
     * Targets JTransparentActivity with a fixed action string and an int code under "what". The
     * entry is attached as JSON only when it is non-null. This file passes -1102 for the
     * finished-download state and -1103 for the installed state.
     */
    public static Intent buildDownloadIntent(Context context, int action, DownloadEntry request) {
        Intent intent = new Intent("download_notify_action");
        intent.setClass(context, JTransparentActivity.class);
        intent.setFlags(8388608);
        if (request != null) {
            intent.putExtra("download_entity", request.toJson());
        }
        intent.putExtra("what", action);
        return intent;
    }

    /**
     * Returns a RemoteViews typed as Object, or null when JAdGlobal.IG is set or when the layout
     * or any of the ten view ids cannot be found, so callers must handle null. request is
     * dereferenced without a check, so it must not be null.
     */
    public static Object buildDiyRemoteView(Context context, DownloadEntry request, IconResult result) {
        if (JAdGlobal.IG) {
            Logger.d("JDlNotifyHelper", "google play not allowed");
            return null;
        }
        int layout = getResourceId(context, "jad_download_notification_layout", "layout");
        if (layout <= 0) {
            Logger.ww("JDlNotifyHelper", "buildDiyRemoteView failed, because not find jd_download_notification_layout.xml");
            return null;
        }
        int rootId = getResourceId(context, "jad_root_view", "id");
        int iconId = getResourceId(context, "jad_icon", "id");
        int descId = getResourceId(context, "jad_desc", "id");
        int successId = getResourceId(context, "jad_download_success", "id");
        int successSizeId = getResourceId(context, "jad_download_success_size", "id");
        int successStatusId = getResourceId(context, "jad_download_success_status", "id");
        int progressId = getResourceId(context, "jad_download_text", "id");
        int sizeId = getResourceId(context, "jad_download_size", "id");
        int statusId = getResourceId(context, "jad_download_status", "id");
        int actionId = getResourceId(context, "jad_action", "id");
        // All ten ids must resolve. A single missing view makes the method return null instead of
        // building a partial view.
        if (rootId <= 0 || iconId <= 0 || descId <= 0 || successId <= 0 || successStatusId <= 0 || successSizeId <= 0
                || progressId <= 0 || sizeId <= 0 || statusId <= 0 || actionId <= 0) {
            Logger.ww("JDlNotifyHelper", "buildDiyRemoteView failed, because not find some view in jad_download_notification_layout.xml");
            return null;
        }
        RemoteViews rv = new RemoteViews(context.getPackageName(), layout);
        //构造icon
        if (result != null && result.getErrorCode() == 0) {
            try {
                int type = result.getType();
                if (type == 102) {
                    if (Build.VERSION.SDK_INT >= 23) {
                        rv.setInt(iconId, "setBackgroundColor", 0);
                        rv.setImageViewIcon(iconId, (Icon) result.getExtra());
                    }
                } else if (type == 100) {
                    if (Build.VERSION.SDK_INT >= 23) {
                        rv.setInt(iconId, "setBackgroundColor", 0);
                        rv.setImageViewBitmap(iconId, result.getBitmap());
                    }
                }
            } catch (Throwable th) {
                Logger.w("JDlNotifyHelper", "buildDiyRemoteView set large icon failed, " + th.getMessage());
            }
        }
        String desc;
        // The app name is preferred, and an empty name falls back to the file name generated from
        // the entry.
        if (!TextUtils.isEmpty(request.appName)) {
            desc = request.appName;
        } else {
            desc = request.generateFileName();
        }
        // Any locale whose language code contains "zh" gets the Chinese texts; every other locale
        // gets English.
        boolean isZn = Locale.getDefault().getLanguage().contains("zh");
        //desc
        rv.setTextViewText(descId, desc);
        //progress layout
        rv.setViewVisibility(progressId, View.VISIBLE);
        rv.setViewVisibility(statusId, View.VISIBLE);
        rv.setViewVisibility(successId, View.GONE);
        //action text
        rv.setTextViewText(actionId, isZn ? "暂停" : "Pause");
        //status text
        rv.setTextViewText(statusId, isZn ? "下载中" : "Downloading");
        //点击事件
        PendingIntent actionPi = null;
        switch (request.status) {
            case 1:
            case 4:
                //button text
                rv.setTextViewText(actionId, isZn ? "继续" : "Resume");
                rv.setTextViewText(statusId, isZn ? "暂停中" : "Pause");
                Intent intent = DownloadManager.getInstance().createDownloadIntent(context, "download_resume", request);
                // Service intents use request code 0 with FLAG_CANCEL_CURRENT, so each rebuild
                // cancels the previously issued pause or resume intent and replaces it.
                actionPi = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                break;
            case 3:
            case 5:
                //size text
                rv.setTextViewText(sizeId, getDownloadStatusText(request));
                //调用服务flag传暂停
                Intent intent2 = DownloadManager.getInstance().createDownloadIntent(context, "download_pause", request);
                actionPi = PendingIntent.getService(context, 0, intent2, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                break;
            case 7:
                //progress layout
                rv.setViewVisibility(progressId, View.GONE);
                rv.setViewVisibility(statusId, View.GONE);
                rv.setViewVisibility(successId, View.VISIBLE);
                //button text
                rv.setTextViewText(actionId, isZn ? "安装" : "Install");
                rv.setTextViewText(successSizeId, formatSize(request.totalLength));
                rv.setTextViewText(successStatusId, isZn ? "下载完成，点击安装。" : "After downloading, click Install.");
                Intent intent3 = buildDownloadIntent(context, -1102, request);
                // The request code comes from the current time cut to an int, so each built view
                // gets a distinct activity PendingIntent. FLAG_ONE_SHOT lets it fire only once.
                actionPi = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), intent3, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
                break;
            case 9:
                rv.setViewVisibility(progressId, View.GONE);
                rv.setViewVisibility(statusId, View.GONE);
                // Unlike the finished-download case, the size line is hidden here and only the
                // status text shows in the success block.
                rv.setViewVisibility(successSizeId, View.GONE);
                rv.setViewVisibility(successId, View.VISIBLE);
                //button text
                rv.setTextViewText(actionId, isZn ? "打开" : "Open");
                rv.setTextViewText(successStatusId, isZn ? "安装完成，点击打开。" : "After install, click Open.");
                Intent intent4 = buildDownloadIntent(context, -1103, request);
                actionPi = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), intent4, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
                break;
        }
        // button clickPendingIntent
        if (actionPi != null) {
            rv.setOnClickPendingIntent(actionId, actionPi);
        }
        return rv;
    }


    /**
     * Returns the plain status label while nothing is downloaded, and otherwise a "current/total"
     * pair in whole units cut by integer division. Totals under 5 MB (5,242,880 bytes) use KB, so
     * 3,000,000 total with 1,500,000 done gives "1464KB/2929KB  " with two trailing spaces. A 20
     * MB total with 8 MB done gives "8MB/20MB  ".
     */
    public static String getDownloadStatusText(DownloadEntry request) {
        int totalLength = request.totalLength;
        int downloadedLength = request.currentLength;
        int progress = request.percent;
        String groupContent;
        boolean isZh = Locale.getDefault().getLanguage().contains("zh");
        if (isZh) {
            groupContent = "下载中";
        } else {
            groupContent = "Downloading";
        }
        if (downloadedLength > 0) {
            String unit = "MB";
            int max = totalLength / (1024 * 1024);
            int current = downloadedLength / (1024 * 1024);
            if (totalLength < 5 * 1024 * 1024) {
                //小于5MB
                unit = "KB";
                max = totalLength / (1024);
                current = downloadedLength / (1024);
            }
            groupContent = current + unit + "/" + max + unit + "  ";
        }
        return groupContent;
    }

    /**
     * Format the bytes
     *
     * @param bytes Byte size
     * @return e.g. 16.0MB
     */
    public static String formatSize(long bytes) {
        String suffix;
        long size;
        DecimalFormat df = new DecimalFormat("###.0");
        // Each tier divides as an integer before formatting, so the fraction is lost and "###.0"
        // prints ".0". For example, 1,610,612,736 bytes gives "1.0GB" and 5,000 bytes gives
        // "4.0KB".
        if ((size = (bytes / (1024 * 1024 * 1024))) >= 1) {
            //more than G
            return df.format(size) + "GB";
        } else if ((size = (bytes / (1024 * 1024))) >= 1) {
            //more than M
            return df.format(size) + "MB";
        } else if ((size = (bytes / (1024))) >= 1) {
            //more than K
            return df.format(size) + "KB";
        } else {
            // Values under 1024, including zero and negatives, bypass DecimalFormat and print as
            // the plain number plus "B", so 500 gives "500B".
            suffix = "B";
            size = bytes;
        }

        return size + suffix;
    }
}
