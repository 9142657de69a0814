/*
 * Describes an ad click that downloads an app, and carries it out. parse builds it from the same
 * JSON keys that toJson writes, and checkBeforeTransfer rejects it early. transfer then tries the
 * app market for downloadType 1, runs a dialog flow for .apk URLs, and otherwise hands the JSON to
 * JAdActivity. The dialog flow either queues the download or asks the user through
 * WaitDownloadTask, whose listeners call back into enqueueDownload.
 */
package cn.jiguang.ads.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;

import cn.jiguang.ads.base.component.JAdActivity;
import cn.jiguang.ads.base.global.JAdGlobal;
import cn.jiguang.ads.base.log.Logger;

import java.lang.ref.WeakReference;
import java.util.Locale;

import org.json.JSONObject;

public class DownloadTransferInfo extends BaseEntry {
  private static final String TAG = "TransferInfoDownload";

  public String packageName; // 下载目标应用包名
  public String notifyIcon; // 下载通知栏图标
  public String notifyPkgName;
  public String url; // 下载链接
  public boolean canSwipeCancel;

  /**
   * Passed with failSysInstallType to AdInstallUtil.checkInstallType, whose (installType,
   * canInstall) pair decides whether transferByDialog downloads at all.
   */
  public boolean sysInstallType;

  public boolean failSysInstallType;

  public boolean allowPopWin;

  // 下载方式，1 为应用市场下载
  public int downloadType;

  /**
   * Returns null if jsonString isn't valid JSON or a setter throws. Missing keys take the opt
   * defaults (empty, false or 0), so a parsed object can still fail checkBeforeTransfer.
   */
  public static DownloadTransferInfo parse(String jsonString) {
    DownloadTransferInfo downloadTransferInfo = null;
    try {
      JSONObject json = new JSONObject(jsonString);
      downloadTransferInfo = (DownloadTransferInfo) new DownloadTransferInfo()
          .setUrl(json.optString("url"))
          .setNotifyIcon(json.optString("notifyIcon"))
          .setNotifyPkgName(json.optString("notifyPkgName"))
          .setPackageName(json.optString("packageName"))
          .setSysInstallType(json.optBoolean("sysInstallType"))
          .setFailSysInstallType(json.optBoolean("failSysInstallType"))
          .setCanSwipeCancel(json.optBoolean("canSwipeCancel"))
          .setAllowPopWin(json.optBoolean("allowPopWin"))
          .setDownloadType(json.optInt("downloadType"))
          .setTarget(AdInfo.fromJson(json.optString("baseInfo", "")))
          .setType(json.optInt("type"));
    } catch (Throwable t) {
      Logger.w(TAG, "parse transfer json failed, " + t.getMessage());
    }
    return downloadTransferInfo;
  }

  public static void enqueueTask(DownloadTransferInfo downloadTransferInfo, Context ctx, DownloadEntry downloadEntry,
      boolean wait) {
    downloadTransferInfo.enqueueDownload(ctx, downloadEntry, wait);
  }

  public DownloadTransferInfo setUrl(String url) {
    this.url = url;
    return this;
  }

  public DownloadTransferInfo setPackageName(String packageName) {
    this.packageName = packageName;
    return this;
  }

  public DownloadTransferInfo setNotifyPkgName(String notifyPkgName) {
    this.notifyPkgName = notifyPkgName;
    return this;
  }

  public DownloadTransferInfo setNotifyIcon(String notifyIcon) {
    this.notifyIcon = notifyIcon;
    return this;
  }

  public DownloadTransferInfo setCanSwipeCancel(boolean canSwipeCancel) {
    this.canSwipeCancel = canSwipeCancel;
    return this;
  }

  public DownloadTransferInfo setSysInstallType(boolean sysInstallType) {
    this.sysInstallType = sysInstallType;
    return this;
  }

  public DownloadTransferInfo setFailSysInstallType(boolean failSysInstallType) {
    this.failSysInstallType = failSysInstallType;
    return this;
  }

  public DownloadTransferInfo setAllowPopWin(boolean allowPopWin) {
    this.allowPopWin = allowPopWin;
    return this;
  }

  public DownloadTransferInfo setDownloadType(int downloadType) {
    this.downloadType = downloadType;
    return this;
  }

  @Override
  public int checkBeforeTransfer(Context context) {
    if (JAdGlobal.IG) {
      Logger.ww(TAG, "google play not allowed");
      return 1238;
    }
    if (TextUtils.isEmpty(url)) {
      Logger.ww(TAG, "can't transfer, because url is empty");
      return 1238;
    }
    if (TextUtils.isEmpty(packageName)) {
      Logger.ww(TAG, "can't transfer, because packageName is empty");
      return 1238;
    }
    if (SystemUtil.isPackageInstalled(context, packageName)) {
      Logger.ww(TAG, "can't transfer, because [" + packageName + "] is installed");
      return 1237;
    }
    return 0;
  }

  /**
   * Expects checkBeforeTransfer to have passed: a null url makes endsWith throw, and that, like
   * any other exception here, returns 1299.
   */
  public int transfer(Context ctx) {
    try {
      DownloadEntry downloadEntry = new DownloadEntry()
          .setBaseInfo(getTarget())
          .setAppIcon(notifyIcon)
          .setAppName(notifyPkgName)
          .setDownloadUrl(url)
          .setAppPkgName(packageName)
          .setCanSwipeCancel(canSwipeCancel)
          .setDownloadType(downloadType);
      downloadEntry.messageId = getTarget().getId();

      // If the store page can't be opened, control falls through to the URL routes below.
      if (downloadType == 1 && transferByMarket(ctx, downloadEntry)) {
        Logger.d(TAG, "transfer by market success");
        return 0;
      }
      // endsWith is case-sensitive, so a URL ending in .APK is opened in JAdActivity with this
      // object's JSON rather than going through the install checks and WiFi prompt.
      if (url.endsWith(".apk")) {
        return transferByDialog(ctx, downloadEntry);
      } else {
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setClass(ctx, JAdActivity.class);
        Bundle extras = new Bundle();
        extras.putString("url", url);
        extras.putString("download_entity", toJson());
        intent.putExtras(extras);
        ctx.startActivity(intent);
        return 0;
      }
    } catch (Throwable t) {
      Logger.w(TAG, "start download failed, " + t.getMessage());
    }
    return 1299;
  }

  @Override
  public String toString() {
    final StringBuilder sb = new StringBuilder();
    sb.append("\n{\n");
    sb.append("  type=").append(type).append(",\n");
    sb.append("  url=").append(url).append(",\n");
    sb.append("  packageName=").append(packageName).append("\n");
    sb.append('}');
    return sb.toString();
  }

  /**
   * Writes the keys parse reads, so parse(toJson()) rebuilds the fields. Returns an empty string
   * if serialising throws, as it does when getTarget() is null.
   */
  public String toJson() {
    try {
      JSONObject json = new JSONObject();
      json.put("baseInfo", getTarget().toJson());

      json.put("type", getType());
      json.put("url", url);
      json.put("notifyIcon", notifyIcon);
      json.put("notifyPkgName", notifyPkgName);
      json.put("packageName", packageName);
      json.put("sysInstallType", sysInstallType);
      json.put("failSysInstallType", failSysInstallType);
      json.put("canSwipeCancel", canSwipeCancel);
      json.put("allowPopWin", allowPopWin);
      json.put("downloadType", downloadType);
      return json.toString();
    } catch (Throwable t) {
      return "";
    }
  }

  /**
   * On success, reports 1480 and sends message 9002 with the ad, package and entry JSON to the
   * remote process; on failure, reports 1481. The result tells transfer whether to fall back.
   */
  public final boolean transferByMarket(Context ctx, DownloadEntry downloadEntry) {
    boolean isShow = JMarketUtils.startMarket(ctx, packageName);
    if (isShow) {
      AdReporter.reportMsg(ctx, new ReportEvent()
          .setAdInfo(getTarget())
          .setEventCode(1480));
      Bundle bundle = new Bundle();
      bundle.putInt("what", 9002);
      bundle.putString("base_info", getTarget().toJson());
      bundle.putString("package_name", packageName);
      bundle.putString("download_entity", downloadEntry.toJson());
      AdInitializer.getInstance().sendToRemoteProcess(ctx, bundle);
    } else {
      AdReporter.reportMsg(ctx, new ReportEvent()
          .setAdInfo(getTarget())
          .setEventCode(1481));
      Logger.d(TAG, "transfer by market failed");
    }
    return isShow;
  }

  /**
   * Returns 0 when the download starts, the prompt is scheduled, or installType is 1002 with
   * install allowed. Returns 1287 when offline. Returns -1 when there is no activity or the
   * install checks fail.
   */
  public final int transferByDialog(Context ctx, DownloadEntry downloadEntry) {
    Pair<Integer, Boolean> pair = AdInstallUtil.checkInstallType(ctx, sysInstallType, failSysInstallType,
      downloadEntry);
    int installType = pair.first;
    boolean isCanInstall = pair.second;
    // Continues unless installType is 1002, or it is 1001 with canInstall false. For example,
    // (1001, true) continues, while (1001, false) and (1002, true) go to the else branch.
    if (installType != 1002 && (installType != 1001 || isCanInstall)) {
      // The page may be gone before the toast or dialog runs; WaitDownloadTask checks again before
      // building the dialog.
      WeakReference<Activity> activityWR = new WeakReference(JAdGlobal.getCurrentActivity());
      String waitToast, startToast, title, message, negativeText, positiveText;
      // Any language code containing zh gets the Chinese texts; every other gets English.
      boolean flag = Locale.getDefault().getLanguage().contains("zh");
      waitToast = flag ? "下载任务已同步到通知栏，连接WiFi后将自动下载" : "The download task is synchronized to the notification bar,"
          + " and it will be automatically downloaded after WiFi connection";
      // 没有网络连接
      if (!JAdGlobal.isNetworkConnecting(ctx)) {
        Logger.w(TAG, "network is disconnected, add wait download task");
        // Offline: the download is queued as waiting before the network type is even read.
        enqueueDownload(ctx, downloadEntry, true);
        SystemUtil.showToast(activityWR.get(), waitToast);
        return 1287;
      }
      int netType = SystemUtil.getNetworkTypeCode(ctx);
      startToast = flag ? "已开始下载，可在通知栏查看管理" : "The download has started, you can view and manage it in the notification bar";
      // wifi 情况直接下载
      if (netType == 1) {
        Logger.d(TAG, "start download success");
        enqueueDownload(ctx, downloadEntry, false);
        SystemUtil.showToast(activityWR.get(), startToast);
        return 0;
      }

      // Any non-WiFi network prompts the user, but only if a live activity can host the dialog;
      // runOnUiThread builds it on that activity's UI thread.
      if (activityWR.get() != null && !activityWR.get().isFinishing()) {
        title = "提示";
        negativeText = "取消";
        positiveText = "下载";
        message = "当前未连接WiFi，是否继续下载？";
        if (!flag) {
          title = "prompt";
          negativeText = "cancel";
          positiveText = "download";
          message = "You are not currently connected to WI-FI. Do you want to continue downloading?";
        }
        activityWR.get().runOnUiThread(
          new WaitDownloadTask(this, activityWR, title, message, negativeText, netType, ctx, downloadEntry, waitToast,
            positiveText, startToast));
        // Returns as soon as the prompt is scheduled; the listeners act on the choice later.
        return 0;
      } else {
        enqueueDownload(ctx, downloadEntry, true);
        Logger.d(TAG, "start download add wait task, because current activity is null");
        return -1;
      }
    } else {
      if (!isCanInstall) {
        Logger.w(TAG, "can't transfer, because failed to meet the condition of system install");
      }
      return (installType == 1002 && isCanInstall) ? 0 : -1;
    }

  }

  /**
   * Status 1 marks a waiting task and 0 one that starts. The entry is changed in place, then
   * handed to DownloadManager as download_add.
   */
  public final void enqueueDownload(Context ctx, DownloadEntry downloadEntry, boolean isWait) {
    downloadEntry.status = isWait ? 1 : 0;
    DownloadManager.getInstance().addDownloadTask(ctx, "download_add", downloadEntry);
  }
}
