/*
 * Handles the Download button of the no-WiFi prompt: it queues the download to start at once on
 * the current network, closes the dialog and shows the start toast.
 */
package cn.jiguang.ads.core;

import android.content.DialogInterface;

import cn.jiguang.ads.base.log.Logger;

public class ContinueDownloadListener implements DialogInterface.OnClickListener {
  private static final String TAG = "TransferInfoDownload";

  public final WaitDownloadTask task;

  public ContinueDownloadListener(WaitDownloadTask task) {
    this.task = task;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    Logger.d(TAG, "start download in no wifi, netType: " + task.netType);
    try {
      // Passing false gives status 0, so the download does not wait for WiFi.
      DownloadTransferInfo.enqueueTask(task.transferInfo, task.context, task.entry, false);
      dialog.dismiss();
      SystemUtil.showToast(task.reference.get(), task.startToast);
    } catch (Throwable t) {
      Logger.w(TAG, "start download in no wifi failed, " + t.getMessage());
    }
  }
}
