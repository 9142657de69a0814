/*
 * Handles the Cancel button of the no-WiFi download prompt. The download is not dropped: it is
 * queued as waiting, event 1240 is reported for the ad, and the wait toast is shown.
 */
package cn.jiguang.ads.core;

import android.content.DialogInterface;

import cn.jiguang.ads.base.log.Logger;

public class CancelDownloadListener implements DialogInterface.OnClickListener {
  private static final String TAG = "TransferInfoDownload";

  public final WaitDownloadTask task;

  public CancelDownloadListener(WaitDownloadTask task) {
    this.task = task;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    Logger.w(TAG, "user cancel download apk, no wifi network, netType: " + task.netType);
    try {
      // Passing true sets the entry's status to 1, the waiting state, instead of starting the
      // download now.
      DownloadTransferInfo.enqueueTask(task.transferInfo, task.context, task.entry, true);
      dialog.dismiss();
      ReportEvent event = new ReportEvent()
          .setAdInfo(task.entry.getBaseInfo())
          .setEventCode(1240);
      AdReporter.reportMsg(task.context, event);
      SystemUtil.showToast(task.reference.get(), task.waitToast);
    } catch (Throwable t) {
      Logger.w(TAG, "cancel download with data network faiiled, " + t.getMessage());
    }
  }
}
