/*
 * Positive-button handler for the delete confirmation dialog: it sends a download_cancel request
 * for the task's entry through the task's manager, then dismisses the dialog.
 */
package cn.jiguang.ads.core;

import android.content.DialogInterface;

/**
 * 删除确认按钮监听
 */

public class DeleteConfirmListener implements DialogInterface.OnClickListener {

    public final DeleteConfirmTask task;

    public DeleteConfirmListener(DeleteConfirmTask task) {

        this.task = task;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        this.task.owner.addDownloadTask(this.task.context, "download_cancel", this.task.request);
        dialog.dismiss();
    }

}
