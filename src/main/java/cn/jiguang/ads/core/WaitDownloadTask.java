/*
 * Holds everything the no-WiFi prompt needs. When run on the UI thread, it shows a dialog whose
 * buttons are handled by CancelDownloadListener and ContinueDownloadListener. Both listeners read
 * its fields, including the weak activity reference for their toasts, and call back into
 * transferInfo to queue the entry.
 */
package cn.jiguang.ads.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;

import java.lang.ref.WeakReference;

public class WaitDownloadTask implements Runnable {
  public final WeakReference<Activity> reference;
  public final String title, message, negativeText, waitToast, positiveText, startToast;
  public final Context context;
  /**
   * Network type code read when the prompt was built; used only in the listeners' log lines.
   */
  public final int netType;
  public final DownloadEntry entry;
  public final DownloadTransferInfo transferInfo;

  public WaitDownloadTask(DownloadTransferInfo downloadTransferInfo, WeakReference<Activity> activityWR, String title,
      String message, String negativeText, int netType, Context context, DownloadEntry downloadEntry, String waitToast,
      String positiveText, String startToast) {
    this.transferInfo = downloadTransferInfo;
    this.reference = activityWR;
    this.title = title;
    this.message = message;
    this.negativeText = negativeText;
    this.netType = netType;
    this.context = context;
    this.entry = downloadEntry;
    this.waitToast = waitToast;
    this.positiveText = positiveText;
    this.startToast = startToast;
  }

  @Override
  public void run() {
    Activity activity = reference.get();
    // A page gone before this runs can't show the dialog: the download waits for WiFi instead.
    if (activity == null || activity.isFinishing()) {
      transferInfo.enqueueDownload(context, entry, true);
      return;
    }
    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
    builder.setTitle(title);
    builder.setMessage(message);
    builder.setNegativeButton(negativeText, new CancelDownloadListener(this));
    builder.setPositiveButton(positiveText, new ContinueDownloadListener(this));
    // Back or an outside tap can't close the dialog, so the entry is queued only once a button is
    // pressed.
    builder.setCancelable(false);
    builder.create().show();
  }
}
