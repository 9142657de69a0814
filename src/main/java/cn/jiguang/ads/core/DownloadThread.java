/*
 * Downloads one URL into the entry's save path on a worker thread, reading over HttpURLConnection
 * and writing through a RandomAccessFile, optionally as a byte range from startPos to endPos. JRun
 * loops through connect, read and report, retrying up to five times with a five-second wait after
 * a failure or a pause. It ends on completion, cancel, server error or exhausted retries. Other
 * threads steer it through the volatile paused, cancelled and cancelledByError flags set by pause,
 * resume, cancel and cancelByError, and every outcome reaches the DownloadListener together with
 * this thread's index.
 */
package cn.jiguang.ads.core;

import android.content.Context;

import cn.jiguang.ads.base.handler.JRunnable;
import cn.jiguang.ads.base.log.Logger;

import java.io.Closeable;
import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Description : 单条下载任务的线程类
 */
public class DownloadThread extends JRunnable {

    public int state;//3 下载中，4 暂停，6 取消，7 完成，8 出错
    /**
     * Passed back in every listener call so the listener can tell which thread reported.
     */
    public int index;
    public int startPos;//线程下载起点
    public int endPos;//线程下载终点
    public String downloadUrl;//下载地址
    public String filePath;//下载文件的存储路径
    public DownloadListener listener;
    /**
     * Set in the constructor only when the entry both wants and supports ranges.
     */
    public volatile boolean useRange;
    public volatile boolean paused;
    public volatile boolean cancelled;
    public volatile boolean cancelledByError;

    /**
     * 暂停回调是否已通知
     */
    public volatile boolean pauseNotified = false;

    /**
     * 执行下载的线程，取消时中断它
     */
    public volatile Thread worker;

    public Context context;

    /**
     * filePath is fixed here from the entry's save path, so later changes to the entry do not move
     * this thread's output file.
     */
    public DownloadThread(Context context, DownloadEntry downloadEntry, int threadIndex, int startPos, int endPos, DownloadListener listener) {
        mName = "JDownloadThread";
        this.downloadUrl = downloadEntry.downloadUrl;
        this.index = threadIndex;
        this.startPos = startPos;
        this.endPos = endPos;
        this.context = context;
        downloadEntry.generateFileName();
        this.filePath = downloadEntry.getSavePath();
        this.listener = listener;
        this.useRange = (downloadEntry.isUseRange && downloadEntry.isSupportRange);
    }

    @Override
    public void JRun() {
        // Recorded so that cancel and cancelByError can interrupt the thread that is running the
        // download.
        worker = Thread.currentThread();
        // In range mode this is the absolute file offset, starting at startPos; otherwise it
        // counts bytes received since the file was last restarted from zero.
        int threadDownloadLength = 0;
        int retryCount = 0;
        if (useRange) {
            threadDownloadLength = startPos;
        }
        // Bytes reached before the last non-range failure, which lets later progress be classed as
        // repeated or new.
        int lastStartPos = 0;
        while (true) {
            try {
                File file = new File(filePath);
                state = 3;
                HttpURLConnection conn = null;
                RandomAccessFile threadfile = null;
                InputStream inStream = null;
                try {
                    Logger.d("JDownloadThread", "start downloadUrl: " + downloadUrl);
                    URL url = new URL(downloadUrl);
                    conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestMethod("GET");
                    conn.setConnectTimeout(15 * 1000);
                    conn.setReadTimeout(15 * 1000);
                    conn.setRequestProperty("Connection","Keep-Alive");
                    conn.setRequestProperty("Charset", "UTF-8");
                    // "identity" asks the server not to compress the body, so the bytes written
                    // are the file bytes themselves.
                    conn.setRequestProperty("Accept-Encoding", "identity");
                    int seekPos = 0;
                    if (useRange) {
                        // The range end is inclusive; for example, offset 5000 and endPos 9999
                        // send "bytes=5000-9999", which asks for 5000 bytes.
                        conn.setRequestProperty("Range", "bytes=" + threadDownloadLength + "-" + endPos);
                        Logger.v("JDownloadThread", "use range download, startPos: " + threadDownloadLength
                                + ", endPos: " + endPos);
                        seekPos = threadDownloadLength;
                    }
                    conn.connect();
                    // Mode "rwd" writes content through to storage on each write. Seeking to
                    // seekPos lets a resumed range continue at its offset, while a non-range
                    // download writes from the start of the file.
                    threadfile = new RandomAccessFile(file, "rwd");
                    threadfile.seek(seekPos);
                    int responseCode = conn.getResponseCode();
                    conn.getContentLength();
                    // Only status 200, or 206 for a range, is read. Every other status reports
                    // onError and returns without a retry.
                    if (responseCode == 200 || (useRange && responseCode == 206)) {
                        byte[] buffer = new byte[1024 * 10];
                        inStream = conn.getInputStream();
                        int len = 0;
                        while ((len = inStream.read(buffer)) != -1) {
                            // The flags are checked after each read and before the write. Either
                            // flag deletes the whole file and reports onCancel, including a cancel
                            // by error.
                            if (cancelled || cancelledByError) {
                                Logger.w("JDownloadThread", "user interrupt apk download task");
                                if (file.exists()) {
                                    file.delete();
                                }
                                if (listener != null) {
                                    listener.onCancel(context, index);
                                }
                                return;
                            }
                            threadfile.write(buffer, 0, len);
                            threadDownloadLength += len;
                            // True on the first attempt; after a retry, true only once the count
                            // reaches lastStartPos. For example, a non-range failure at 40000
                            // bytes restarts the count at 0, so chunks are reported as false until
                            // 40000 bytes have been fetched again.
                            boolean isNewTask = retryCount <= 0 || (threadDownloadLength >= lastStartPos);
                            if (listener != null) {
                                listener.onProgress(context, index, len, isNewTask);
                            }
                            // 暂停时在此等待，直到恢复或被取消
                            while (paused) {
                                state = 4;
                                try {
                                    // Polls every 30 ms. An interrupt from cancel ends the sleep
                                    // early, and the next pass sees the flag and breaks, after
                                    // which the next read meets the cancel check above unless the
                                    // stream has ended.
                                    Thread.sleep(30);
                                    if (cancelled || cancelledByError) {
                                        break;
                                    }
                                    // pauseNotified limits this to one onPause per pause. Clearing
                                    // paused through resume ends the wait, and reading continues
                                    // on the same connection.
                                    if (paused && listener != null && !pauseNotified) {
                                        listener.onPause(context, index);
                                        pauseNotified = true;
                                    }
                                } catch (InterruptedException e) {
                                    // 仍处于暂停状态时继续等待
                                }
                            }
                        }

                        // Completion, cancel and error return here. After a pause the flow falls
                        // through to the retry step below.
                        if (paused) {
                            Logger.d("JDownloadThread", "download thread -> pause");
                            state = 4;
                            if (listener != null) {
                                listener.onPause(context, index);
                            }
                        } else if (cancelled) {
                            Logger.d("JDownloadThread", "download thread -> cancel");
                            state = 6;
                            if (listener != null) {
                                listener.onCancel(context, index);
                            }
                            return;
                        } else if (cancelledByError) {
                            Logger.d("JDownloadThread", "download thread -> error");
                            state = 8;
                            if (listener != null) {
                                listener.onError(context, index, "cancel manually by error");
                            }
                            return;
                        } else {
                            Logger.d("JDownloadThread", "download thread -> completed");
                            state = 7;
                            if (listener != null) {
                                listener.onComplete(context, index);
                            }
                            return;
                        }
                    } else {
                        Logger.w("JDownloadThread", "download with server error, code: " + responseCode);
                        state = 8;
                        if (listener != null) {
                            listener.onError(context, index, "server error:" + responseCode);
                        }
                        return;
                    }
                } catch (Throwable t) {
                    Logger.w("JDownloadThread", "download apk, url: " + downloadUrl + " failed, " + t.getMessage());
                    // Without ranges the partial file is discarded and the next attempt starts
                    // from zero. With ranges the file and offset are kept; for example, a range
                    // from 1000 that fails after 3000 bytes retries with "bytes=4000-endPos".
                    if (!useRange && file.exists()) {
                        file.delete();
                        lastStartPos = threadDownloadLength;
                        threadDownloadLength = 0;
                    }
                    // A failure during a pause or cancel is reported as that. After a cancel the
                    // thread ends; otherwise the retry step runs afterwards.
                    if (paused) {
                        Logger.w("JDownloadThread", "user pause download task");
                        state = 4;
                        if (listener != null) {
                            listener.onPause(context, index);
                        }
                    } else if (cancelled) {
                        Logger.w("JDownloadThread", "user cancel download task");
                        state = 6;
                        if (listener != null) {
                            listener.onCancel(context, index);
                        }
                        return;
                    }
                } finally {
                    // Runs on every exit, including the returns above, so each attempt closes its
                    // connection, stream and file before the next one opens new ones.
                    if (conn != null) {
                        conn.disconnect();
                    }
                    if (inStream != null) {
                        IoUtils.closeQuietly((Closeable) inStream);
                    }
                    if (threadfile != null) {
                        IoUtils.closeQuietly(threadfile);
                    }
                }
            } catch (AssertionError assertionerr) {
                Logger.e("JDownloadThread", "Catch AssertionError to avoid http close crash - " + assertionerr.toString());
            } catch (Exception e) {
                Logger.d("JDownloadThread", "http client execute error:" + e.getMessage());
            }


            // Five retries are allowed; a sixth failure reports onError with "try 5 times". An
            // interrupt ends the five-second wait early, and the loop then starts a new attempt.
            if (retryCount < 5) {
                retryCount++;
                try {
                    Thread.sleep(5 * 1000L);
                } catch (InterruptedException e) {
                }
                if (listener != null) {
                    listener.onRetry(context, index);
                }
            } else {
                Logger.w("JDownloadThread", "try times: " + retryCount + " download apk failed.");
                state = 8;
                if (listener != null) {
                    listener.onError(context, index, "try " + retryCount + " times steal failed");
                }
                return;
            }

        }

    }

    /**
     * 暂停下载
     */
    public void pause() {
        // Takes effect at the next chunk boundary of the read loop. Clearing pauseNotified lets
        // the wait loop send onPause again for this pause.
        Logger.d("JDownloadThread", "[pause], index: " + index);
        paused = true;
        pauseNotified = false;
    }

    /**
     * 重新开始下载
     */
    public void resume() {
        Logger.d("JDownloadThread", "[resume], index: " + index);
        // The flag is cleared and onResume is sent only when the thread is paused and a listener
        // is set.
        if (paused) {
            if (listener != null) {
                paused = false;
                state = 3;
                listener.onResume(context, index);
            }
        }
        pauseNotified = false;
    }

    /**
     * 取消下载
     */
    public void cancel() {
        Logger.d("JDownloadThread", "[cancel], index: " + index);
        // The flag is seen after the next read or during the pause wait. The interrupt cuts short
        // a pause sleep or the retry wait.
        this.cancelled = true;
        if (worker != null) {
            worker.interrupt();
        }
    }

    /**
     * 下载状态回调
     */
    public interface DownloadListener {

        /**
         * progress is the byte count of the chunk just written, not a running total, and
         * newProgress carries the isNewTask value.
         */
        void onProgress(Context context, int index, int progress, boolean newProgress);

        void onPause(Context context, int index);

        void onResume(Context context, int index);

        void onCancel(Context context, int index);

        void onComplete(Context context, int index);

        void onError(Context context, int index, String message);

        void onRetry(Context context, int index);
    }

    /**
     * 是否在下载
     */
    public boolean isDownloading() {
        // Reads state, which the worker sets to 3 at the start of every attempt.
        return this.state == 3;
    }

    /**
     * 是否在暂停
     */
    public boolean isPaused() {
        return this.state == 4;
    }

    /**
     * 异常情况取消
     */
    public void cancelByError() {
        // During reading this is reported through onCancel. After the read loop ends it is
        // reported as onError with "cancel manually by error".
        Logger.d("JDownloadThread", "[cancelByError], index: " + index);
        this.cancelledByError = true;
        if (worker != null) {
            worker.interrupt();
        }
    }
}
