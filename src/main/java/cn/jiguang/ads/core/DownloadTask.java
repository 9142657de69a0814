/*
 * Drives one file download for a DownloadEntry and reports each state change to a Handler as a
 * Message whose what is an action code and whose obj is the entry. startTask goes straight to
 * startDownload when the length is already known. Otherwise it first runs a UrlConnectTask, whose
 * onSuccess or onError(String) callback records the length and range support. startDownload either
 * reports a file already on disk or starts a single DownloadThread. Worker callbacks record
 * per-worker states in threadStates and act only once every worker has reached a matching state.
 * The pause, resume and cancel methods set volatile flags and forward to the connector and
 * workers, while the synchronized callbacks share info, threadStates and lastUpdateTime.
 */
package cn.jiguang.ads.core;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import cn.jiguang.ads.base.global.JAdGlobal;
import cn.jiguang.ads.base.log.Logger;

import java.io.File;
import java.util.LinkedHashMap;

/**
 * 下载任务
 *
 */
public class DownloadTask implements UrlConnectTask.ConnectListener, DownloadThread.DownloadListener {

    /**
     * The callbacks write status, lengths and percent here, and the same object is sent as
     * msg.obj, so the receiver reads the live entry rather than a copy made at send time.
     */
    public final DownloadEntry info; // 下载信息
    /**
     * Receives every notifyUpdate message; it is delivered on the handler's looper, whichever
     * thread sent it.
     */
    public final Handler handler;

    /**
     * Read by onError(String) to tell a stop requested through pause or cancel apart from a real
     * connection failure; volatile so a write on one thread is seen by callbacks on another.
     */
    public volatile boolean paused = false;
    public volatile boolean canceled = false;

    /**
     * Assigned only when startTask has to request the content length, so it may stay null for the
     * whole task.
     */
    public UrlConnectTask connector; // 文件连接
    /**
     * Created by startSingleThreadDownload with exactly one element and null before that, hence
     * the null checks in pause, resume and cancel.
     */
    public DownloadThread[] workers; // 下载器

    public Context context;


    public DownloadTask(Context context, DownloadEntry info, Handler handler) {
        this.info = info;
        this.handler = handler;
        this.context = context;
    }

    // 启 动
    public void startTask() {
        try {
            // A positive totalLength means the length is already known, so the connection request
            // is skipped.
            if (info.totalLength > 0) {
                Logger.d("JDownloadTask", "no need to request content length!");
                startDownload();
            } else {
                Logger.d("JDownloadTask", "start download, first to get download file length");
                // Status 2 is sent with action 6 before the length request is dispatched; the
                // download itself starts later from onSuccess.
                info.status = 2;
                notifyUpdate(info, 6);
                // 请求长度
                connector = new UrlConnectTask(context, info.downloadUrl, this);
                // The connector runs elsewhere and reports back through onSuccess or
                // onError(String).
                JCoreBridgeHelper.dispatchEventByVersion(context, "JDownloadTask", connector);
            }
        } catch (Throwable e) {
            // A failure while starting is only logged and sends no message, so the receiver keeps
            // the last state it saw.
            Logger.w("JDownloadTask", "start download task failed, " + e.getMessage());
        }
    }

    // 暂停下载
    public void pauseDownload() {
        // The flag is set before the connector is cancelled, so if the cancelled connector reports
        // through onError(String), that callback sends status 4 instead of the failure status 8.
        paused = true;
        if (connector != null && connector.isRunning()) {
            connector.cancel();
        }

        // Only workers that are currently downloading are paused; onPause sends the aggregate
        // paused status.
        if (workers != null && workers.length > 0) {
            for (DownloadThread worker : workers) {
                if (worker != null && worker.isDownloading()) {
                    worker.pause();
                }
            }
        }
    }

    // 恢复下载
    public void resumeDownload() {
        // Mirrors pauseDownload: only paused workers are resumed, and onResume sends the aggregate
        // status; a running connector is cancelled, not restarted.
        paused = false;
        if (connector != null && connector.isRunning()) {
            connector.cancel();
        }

        if (workers != null && workers.length > 0) {
            for (DownloadThread worker : workers) {
                if (worker != null && worker.isPaused()) {
                    worker.resume();
                }
            }
        }
    }

    // 停止下载
    public void cancelDownload() {
        // Unlike pause, cancel reaches workers that are paused as well as downloading; onCancel
        // resets the entry once all have stopped.
        canceled = true;
        if (connector != null && connector.isRunning()) {
            connector.cancel();
        }

        if (workers != null && workers.length > 0) {
            for (DownloadThread worker : workers) {
                if (worker != null && (worker.isDownloading() || worker.isPaused())) {
                    worker.cancel();
                }
            }
        }
    }

    /**
     * Callback when connect success.
     *
     * @param isSupportRange 是否支持Range
     * @param fileSize       添加文件下载长度
     */
    @Override
    public void onSuccess(boolean isSupportRange, int fileSize) {
        try {
            Logger.d("JDownloadTask", "connect success to start download, fileSize: " + fileSize);
            // Event 1261 is reported once the length request succeeds.
            AdReporter.reportMsg(JAdGlobal.getContext(),
                    new ReportEvent().setAdInfo(info.getBaseInfo()).setEventCode(1261));
            // Stored before startDownload because checkApkDownloadAlready compares the file size
            // on disk with totalLength, and the worker receives totalLength.
            info.totalLength = fileSize;
            info.isSupportRange = isSupportRange;
            startDownload();
        } catch (Throwable e) {
            Logger.w("JDownloadTask", "[onConnectSuccess] failed, " + e.getMessage());
        }
    }

    /**
     * Callback when connect failed.
     *
     * @param errorMsg 错误信息
     */
    @Override
    public void onError(String errorMsg) {
        try {
            // paused takes precedence when both flags are set, giving status 4; both stop cases
            // use action 7, while a real failure sends status 8 with action 5.
            if (paused || canceled) {
                info.status = paused ? 4 : 6;
                notifyUpdate(info, 7);
                Logger.d("JDownloadTask", "user pause or cancel download, isPause: " + paused + ", isCanceled: " + canceled);
            } else {
                info.status = 8;
                notifyUpdate(info, 5);
                Logger.w("JDownloadTask", "connect failed, error: " + errorMsg);
            }

            // Event 1260 is reported for both stopped and failed connections.
            AdReporter.reportMsg(JAdGlobal.getContext(),
                    new ReportEvent().setAdInfo(info.getBaseInfo()).setEventCode(1260));
        } catch (Throwable e) {
            Logger.w("JDownloadTask", "[onConnectFailed] failed, " + e.getMessage());
        }
    }

    /**
     * Callback when download is in progress.
     *
     * @param context      Context
     * @param index        下载线程的index
     * @param completed    添加新下载的increment
     * @param notifyChange 是否通知更新
     */
    @Override
    public synchronized void onProgress(Context context, int index, int completed, boolean notifyChange) {
        try {
            // Each increment is added even when the notice below is throttled, so currentLength
            // stays exact for the length check in onComplete.
            info.currentLength += completed;
            long currentTime = System.currentTimeMillis();
            // 限制通知频率
            if (currentTime - lastUpdateTime > 1000) {
                lastUpdateTime = currentTime;
                // Multiplying by 100L before dividing keeps precision. For example, 512 of 2048
                // bytes gives 51200 / 2048 = 25; an unknown length gives 0. The last chunk may
                // fall inside the 1000 ms window, so onComplete sets 100 itself.
                info.percent = info.totalLength > 0 ? (int) (info.currentLength * 100L / info.totalLength) : 0;
                // With notifyChange false, percent is still updated but no message is sent.
                if (notifyChange) {
                    notifyUpdate(info, 2);
                }
            }
        } catch (Throwable e) {
            Logger.w("JDownloadTask", "[onProgressChanged] failed, " + e.getMessage());
        }
    }

    /**
     * Time of the last throttled progress update; starting at 0 makes the first onProgress call
     * always pass the check.
     */
    public long lastUpdateTime = 0;

    /**
     * 完成。
     *
     * @param context  Context
     * @param threadID 下载线程的index
     */
    @Override
    public synchronized void onComplete(Context context, int threadID) {
        try {
            Logger.d("JDownloadTask", "download completed");
            // threadID indexes threadStates, which startSingleThreadDownload must already have
            // allocated; an out-of-range id throws and is only logged.
            threadStates[threadID] = 7;
            // Returns early until every worker has state 7; with the single worker created here,
            // its first completion finishes the task.
            for (int i = 0; i < threadStates.length; ++i) {
                if (threadStates[i] != 7) {
                    return;
                }
            }
            // 所有下载均完成
            if (info.totalLength > 0 && info.currentLength != info.totalLength) {
                info.status = 8;
                info.reset();
                notifyUpdate(info, 5);
                Logger.w("JDownloadTask", "download completed, file is error, reset it");
                AdReporter.reportMsg(JAdGlobal.getContext(),
                        new ReportEvent().setAdInfo(info.getBaseInfo()).setEventCode(1244));
            } else {
                info.status = 7;
                info.percent = 100;
                notifyUpdate(info, 4);
                AdReporter.reportMsg(JAdGlobal.getContext(),
                        new ReportEvent().setAdInfo(info.getBaseInfo()).setEventCode(1245));
                Logger.d("JDownloadTask", "download completed, file is ok");

                // A good download is recorded in the saved config under the MD5 of its URL, and an
                // existing key is left untouched. checkApkDownloadAlready reads this record later.
                LinkedHashMap<String, DownloadEntry> downloadConfig = DownloadConfig.readDownloadConfig(context);
                String keyUrl = CryptoUtil.md5Text(info.downloadUrl);
                if (!downloadConfig.containsKey(keyUrl)) {
                    downloadConfig.put(keyUrl, info);
                    DownloadConfig.saveDownloadConfig(context, downloadConfig);
                }
            }
        } catch (Throwable e) {
            Logger.w("JDownloadTask", "[onDownloadCompleted] failed, " + e.getMessage());
        }
    }

    /**
     * 错误获取。
     *
     * @param context  Context
     * @param threadID 下载线程的index
     * @param errMsg   错误信息
     */
    @Override
    public synchronized void onError(Context context, int threadID, String errMsg) {
        try {
            Logger.w("JDownloadTask", "[onDownloadError] failed, errMsg:" + errMsg);
            // 错误
            threadStates[threadID] = 8;

            // The first worker that is neither complete nor failed is told to cancelByError, and
            // the method returns. The failure status is sent only when no such worker is left, so
            // with one worker it is reported at once.
            for (int i = 0; i < threadStates.length; ++i) {
                if (threadStates[i] == 7
                        || threadStates[i] == 8) {
                    continue;
                }
                // still have other thread
                workers[i].cancelByError();
                return;
            }

            // no workers alive
            info.status = 8;
            notifyUpdate(info, 5);
            AdReporter.reportMsg(JAdGlobal.getContext(),
                    new ReportEvent().setAdInfo(info.getBaseInfo()).setEventCode(1244));
        } catch (Throwable e) {
            Logger.w("JDownloadTask", "[onDownloadError] failed: " + e.getMessage());
        }
    }

    /**
     * 恢复。
     *
     * @param context  Context
     * @param threadID 下载线程的index
     */
    @Override
    public synchronized void onResume(Context context, int threadID) {
        try {
            Logger.d("JDownloadTask", "onDownloadResume ...");
            // Status 3 with action 8 is sent only when every worker is either resumed or complete.
            threadStates[threadID] = 3;

            for (int i = 0; i < threadStates.length; ++i) {
                if (!(threadStates[i] == 7
                        || threadStates[i] == 3)) {
                    return;
                }
            }

            // all workers
            Logger.i("JDownloadTask", "download resume, index: " + threadID);
            info.status = 3;
            notifyUpdate(info, 8);
        } catch (Throwable e) {
            Logger.w("JDownloadTask", "[onDownloadResume] failed, " + e.getMessage());
        }
    }

    /**
     * 暂停。
     *
     * @param context  Context
     * @param threadID 下载线程的index
     */
    @Override
    public synchronized void onPause(Context context, int threadID) {
        try {
            threadStates[threadID] = 4;
            // Status 4 with action 3 is sent only when every worker is either paused or complete.
            for (int i = 0; i < threadStates.length; ++i) {
                if (!(threadStates[i] == 7
                        || threadStates[i] == 4)) {
                    return;
                }
            }

            // all workers
            Logger.i("JDownloadTask", "download pause, index: " + threadID);
            info.status = 4;
            notifyUpdate(info, 3);
        } catch (Throwable e) {
            Logger.w("JDownloadTask", "[onDownloadPaused] failed, " + e.getMessage());
        }
    }

    /**
     * 取消。
     *
     * @param context  Context
     * @param threadID 下载线程的index
     */
    @Override
    public synchronized void onCancel(Context context, int threadID) {
        try {
            // Complete workers count as stopped. Once all workers are cancelled or complete, the
            // entry is reset before the message is sent, so the receiver sees the reset values;
            // event 1243 is then reported.
            threadStates[threadID] = 6;
            for (int i = 0; i < threadStates.length; ++i) {
                if (!(threadStates[i] == 7
                        || threadStates[i] == 6)) {
                    return;
                }
            }

            // all workers
            Logger.i("JDownloadTask", "download cancel, index: " + threadID);
            info.status = 6;
            info.reset();
            notifyUpdate(info, 7);
            AdReporter.reportMsg(JAdGlobal.getContext(),
                    new ReportEvent().setAdInfo(info.getBaseInfo()).setEventCode(1243));
        } catch (Throwable e) {
            Logger.w("JDownloadTask", "[onDownloadCanceled] failed, " + e.getMessage());
        }
    }

    /**
     * 尝试再次下载。
     *
     * @param context  Context
     * @param threadID 下载线程的index
     */
    @Override
    public synchronized void onRetry(Context context, int threadID) {
        try {
            // Retry reuses state 6, so it waits on the same all-stopped condition as onCancel.
            threadStates[threadID] = 6;
            for (int i = 0; i < threadStates.length; ++i) {
                if (!(threadStates[i] == 7
                        || threadStates[i] == 6)) {
                    return;
                }
            }

            Logger.i("JDownloadTask", "connect error, try download again, index: " + threadID);
            info.status = 3;
            // 是否支持
            boolean isSupported = info.isSupportRange && info.isUseRange;
            if (!isSupported) {
                info.reset();
            } else {
                notifyUpdate(info, 2);
            }
        } catch (Throwable e) {
            Logger.w("JDownloadTask", "[onDownloadTryAgain] failed, " + e.getMessage());
        }
    }

    /**
     * Sends the action as msg.what and info as msg.obj, then sleeps 5 ms on the caller's thread;
     * when called from the synchronized callbacks, the task's lock is held during that sleep. Any
     * failure, including an interrupted sleep, is only logged.
     */
    public final void notifyUpdate(DownloadEntry info, int action) {
        try {
            Message msg = handler.obtainMessage();
            msg.what = action;
            msg.obj = info;
            handler.sendMessage(msg);
            Thread.sleep(5);
        } catch (Throwable e) {
            Logger.w("JDownloadTask", "[notifyUpdate] failed, " + e.getMessage());
        }
    }

    // 开启下载
    public final void startSingleThreadDownload() {
        try {
            info.status = 3;
            notifyUpdate(info, 1);

            // The single worker receives currentLength and totalLength, so a partial download
            // passes its stored offset.
            workers = new DownloadThread[1];
            workers[0] = new DownloadThread(context, info, 0, info.currentLength, info.totalLength, this);
            // Sized to match workers and allocated before the worker is dispatched, because the
            // callbacks index it as soon as the worker reports; 0 means no report yet.
            threadStates = new int[1]; // 初始化下载状态
            JCoreBridgeHelper.dispatchEventByVersion(context, "JDownloadTask", workers[0]);

            // Event 1239 marks the worker start.
            AdReporter.reportMsg(JAdGlobal.getContext(),
                    new ReportEvent().setAdInfo(info.getBaseInfo()).setEventCode(1239));
        } catch (Throwable e) {
            Logger.w("JDownloadTask", "[startSingleThreadDownload] download failed, error: " + e.getMessage());
        }
    }

    // 开启下载
    public final void startDownload() {
        // A file already on disk with the expected size and a matching saved record counts as
        // finished: status 7, percent 100 and action 9 are sent, and no worker is created.
        boolean isApkDownloadAlready = checkApkDownloadAlready(info);
        if (isApkDownloadAlready) {
            info.status = 7;
            info.percent = 100;
            AdReporter.reportMsg(JAdGlobal.getContext(),
                    new ReportEvent().setAdInfo(info.getBaseInfo()).setEventCode(1264));
            notifyUpdate(info, 9);
            Logger.d("JDownloadTask", "apk download already, install directory");
        } else {
            startSingleThreadDownload();
        }
    }

    /**
     * Last reported state of each worker, indexed by worker id, as written by onComplete (7),
     * onError (8), onResume (3), onPause (4), and onCancel or onRetry (6).
     */
    public int[] threadStates; // 下载状态

    public final boolean checkApkDownloadAlready(DownloadEntry entry) {
        String downloadPath = entry.getSavePath();
        File file = new File(downloadPath);
        // A missing file, or one whose length differs from totalLength, is not a finished
        // download; with an unknown length of 0, only an empty file passes this check.
        if (!file.exists() || file.length() != entry.totalLength) {
            return false;
        }

        String keyUrl = CryptoUtil.md5Text(entry.downloadUrl);
        DownloadEntry cacheEntry = DownloadConfig.readDownloadConfig(context).get(keyUrl);
        if (cacheEntry != null) {
            String cacheDownloadPath = cacheEntry.getSavePath();
            Logger.d("JDownloadTask", "[checkApkDownloadAlready] keyURL(md5): " + keyUrl + ", cacheDownloadPath: " + cacheDownloadPath);
            // The saved record must point at the same save path; a record for the same URL saved
            // under another path does not count.
            return downloadPath.equals(cacheDownloadPath);
        }
        return false;
    }
}
