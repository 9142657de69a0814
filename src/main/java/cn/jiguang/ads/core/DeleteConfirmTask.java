/*
 * Runnable that builds and shows a confirmation dialog for deleting a download task, and carries
 * every value that the dialog and its confirm handler need. The manager posts it to the activity's
 * UI thread. The negative button only dismisses the dialog. The positive button hands this task to
 * DeleteConfirmListener, which reads owner, context and request to send the cancel.
 */
package cn.jiguang.ads.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class DeleteConfirmTask implements Runnable {

    public final DownloadManager owner;
    public final Activity activity;
    public final String title;
    public final String message;
    public final String cancelText;
    public final String confirmText;
    public final Context context;
    public final DownloadEntry request;

    public DeleteConfirmTask(DownloadManager owner, Activity activity, String title, String message,
                             String cancelText, String confirmText, Context context, DownloadEntry request) {
        this.owner = owner;
        this.activity = activity;
        this.title = title;
        this.message = message;
        this.cancelText = cancelText;
        this.confirmText = confirmText;
        this.context = context;
        this.request = request;
    }

    @Override
    public void run() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
        builder.setTitle(this.title);
        builder.setMessage(this.message);
        builder.setNegativeButton(this.cancelText, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setPositiveButton(this.confirmText, new DeleteConfirmListener(this));
        // Back presses and outside taps cannot dismiss the dialog, so it closes only through one
        // of its two buttons.
        builder.setCancelable(false);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

}
