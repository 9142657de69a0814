/*
 * Runs APK downloads one at a time and tracks the installs that follow them. addDownload either
 * starts a DownloadTask, registered in tasks under its download URL, or parks the entry in
 * waitQueue; tasks report back through messages to DownloadHandler, whose finish and install codes
 * pop the next waiting entry. A started install is recorded in installCache under the MD5 text of
 * its package name and persisted through DownloadConfig. The record is then closed out by
 * onApkInstalled or by the scan in checkTimeoutInstallTasks. When JAdGlobal.IG is set, init leaves
 * the collections and the handler null, and the methods that test IG return early.
 */
package cn.jiguang.ads.core;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import cn.jiguang.ads.base.global.JAdGlobal;
import cn.jiguang.ads.base.handler.JHandlerThread;
import cn.jiguang.ads.base.log.Logger;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONObject;

/**
 * 管理下载任务队列，并跟踪安装状态
 */
public class DownloadServiceHelper {

    /**
     * Volatile so the double-checked locking in getInstance never hands another thread a
     * half-built helper.
     */
    public static volatile DownloadServiceHelper instance;
    /**
     * 安装包，1天有效
     */
    private static final long TEST_INSTALL_VALIDITY_TIME = 24 * 60 * 60 * 1000;

    // 正在下载的任务
    public HashMap<String, DownloadTask> tasks;

    /**
     * Entries waiting for the single download slot, in FIFO order; addDownload marks each queued
     * entry with status 1.
     */
    public LinkedBlockingQueue<DownloadEntry> waitQueue;

    /**
     * Pending installs keyed by CryptoUtil.md5Text of the package name, loaded from DownloadConfig
     * at init so installs recorded before this instance existed can still be matched; every change
     * is written back in full.
     */
    public LinkedHashMap<String, DownloadEntry> installCache;

    /**
     * Receives every progress, finish and install message; it runs on the download thread, or on
     * the main looper when that thread could not be set up.
     */
    public Handler handler;

    /**
     * Wall-clock millis of the last foreground install scan; 0 makes the next onChangeToForeground
     * scan at once.
     */
    public long foregroundCheckTime = 0;

    public static DownloadServiceHelper getInstance() {
        if (instance == null) {
            synchronized (DownloadServiceHelper.class) {
                if (instance == null) {
                    instance = new DownloadServiceHelper();
                }
            }
        }

        return instance;
    }

    public DownloadServiceHelper() {
        init();
    }

    public final void init() {
        // Under IG nothing is allocated, so tasks, waitQueue, installCache and handler all stay
        // null.
        if (JAdGlobal.IG) {
            return;
        }

        tasks = new HashMap<>();
        waitQueue = new LinkedBlockingQueue<>();
        installCache = DownloadConfig.readInstallPkgInfo();
        initHandler();
    }

    public final void initHandler() {
        try {
            HandlerThread handlerThread = new JHandlerThread("jg_union_download");
            handlerThread.start();
            // getLooper returns null if the thread has already quit, so the main looper is used
            // then.
            handler = new DownloadHandler(handlerThread.getLooper() == null ? Looper.getMainLooper() : handlerThread.getLooper());
        } catch (Throwable e) {
            Logger.w("JDownloadServiceHelper", "create handler failed,error: " + e.getMessage());
            // Any failure building the thread still leaves a working handler on the main looper.
            handler = new DownloadHandler(Looper.getMainLooper());
        }
    }

    /**
     * Posts asynchronously, so the work happens later on the handler's looper; the context
     * argument is not used, and the message is dropped if the handler is null.
     */
    public void sendMessage(Context context, int action, DownloadEntry entry) {
        if (JAdGlobal.IG) {
            Logger.d("JDownloadServiceHelper", "google play not allowed");
            return;
        }

        if (handler != null) {
            Message message = handler.obtainMessage();
            message.what = action;
            message.obj = entry;
            handler.sendMessage(message);
        }
    }

    /**
     * Returns true only when a waiting entry was started. Reassigning entry changes just this
     * local, so the handler still updates the finished entry's notification, showing it on true
     * and cancelling it on false.
     */
    public final boolean onTaskFinished(Context context, DownloadEntry entry) {
        tasks.remove(entry.downloadUrl);
        // 仍有任务在下载时不开启等待任务
        if (!tasks.isEmpty()) {
            return false;
        }

        entry = waitQueue.poll();
        if (entry == null) {
            return false;
        }
        // 开启等待下载任务
        startDownloadTask(context, entry);
        return true;
    }

    /**
     * A no-op while any task is registered, which keeps downloads to one at a time.
     */
    public void startWaitingTask(Context context) {
        int currentSize = tasks.size();
        if (currentSize > 0) {
            Logger.d("JDownloadServiceHelper", "startWaitingTask current downloading");
            return;
        }
        DownloadEntry entry = waitQueue.poll();
        if (entry != null) {
            Logger.d("JDownloadServiceHelper", "start wait task, url: " + entry.downloadUrl);
            startDownloadTask(context, entry);
        }
    }

    /**
     * The task is registered before it starts, so isDuplicate sees it and onTaskFinished can
     * remove it by URL.
     */
    public final void startDownloadTask(Context context, DownloadEntry entry) {
        DownloadTask task = new DownloadTask(context, entry, handler);
        tasks.put(entry.downloadUrl, task);
        task.startTask();
    }
    /**
     * 取消下载
     * 取消后，重置状态，提供重新下载机会
     */
    public void cancelDownload(Context context, DownloadEntry entry) {
        // Removing first means the running task is gone from tasks before startWaitingTask checks
        // the slot.
        DownloadTask task = tasks.remove(entry.downloadUrl);
        if (task != null) { // 现下载任务被取消
            Logger.d("JDownloadServiceHelper", "cancel download task, start a waiting task");
            task.cancelDownload();
            startWaitingTask(context);
        } else { // 等待任务被取消
            // An entry that was only waiting is marked status 6 and sent as message 7, which the
            // handler treats as a finished task.
            waitQueue.remove(entry);
            entry.status = 6;
            sendMessage(context, 7, entry);

            // With nothing running, every other waiting entry is dropped too, with no message or
            // status change for them.
            int size = tasks.size();
            if (size == 0) {
                Iterator<DownloadEntry> iterator = waitQueue.iterator();
                while (iterator.hasNext()) {
                    iterator.next();
                    iterator.remove();
                }
            }

            // Event 1243 is reported only for this waiting-entry branch.
            AdReporter.reportMsg(context, new ReportEvent().setAdInfo(entry.getBaseInfo()).setEventCode(1243));
        }
    }

    /**
     * An entry not currently running goes back through addDownload, which queues it instead if its
     * status is still 1.
     */
    public void resumeDownload(Context context, DownloadEntry entry) {
        DownloadTask task = tasks.get(entry.downloadUrl);
        if (task != null) {
            task.resumeDownload();
        } else {
            addDownload(context, entry);
        }
    }

    public void pauseDownload(Context context, DownloadEntry entry) {
        DownloadTask task = tasks.get(entry.downloadUrl);
        if (task != null) {
            task.pauseDownload();
        } else {
            // A waiting entry is taken out of the queue and marked 4 without any message, so its
            // notification is not refreshed here.
            waitQueue.remove(entry);
            entry.status = 4;
        }
    }
    /**
     * 添加下载
     */
    public void addDownload(Context context, DownloadEntry entry) {
        // Ignored if the URL is already running or an equal entry is already waiting.
        if (isDuplicate(entry)) {
            return;
        }
        int currentSize = tasks.size();
        // Starts at once only when the slot is free and the entry is not already marked waiting.
        // For example, with no task running, a status 4 entry starts, but a status 1 entry is
        // queued.
        if (currentSize < 1 && entry.status != 1) {
            // 直接开启下载
            startDownloadTask(context, entry);
        } else {
            // 加入等待队列
            waitQueue.offer(entry);
            entry.status = 1;
            // 只有在现有下载任务为0，等待队列个数小余2的时候，会主动更新状态
            if (tasks.size() == 0 && waitQueue.size() < 2) {
                sendMessage(context, 0, entry);
            }
            Logger.d("JDownloadServiceHelper", "[addDownload] add task to waiting queue, waitQueueSize: " + waitQueue.size());
        }
    }
    /**
     * 安装apk
     */
    public void installApk(Context context, DownloadEntry entry) {
        // Stays Integer.MIN_VALUE unless AdInstallUtil.installApk is reached.
        int code = Integer.MIN_VALUE;
        boolean isSuccess = false;
        JSONObject obj = new JSONObject();
        try {
            if (JAdGlobal.IG) {
                Logger.d("JDownloadServiceHelper", "google play not allowed");
                return;
            }
            // A missing entry gives nothing to report; a missing context is replaced with the
            // global one so event 1448 can still be sent.
            if (context == null || entry == null) {
                Logger.w("JDownloadServiceHelper", "installAPK param is null, context: " + context);
                if (entry != null) {
                    context = JAdGlobal.getContext();
                    obj.put("install_errMsg", "context is null, state: " + (context == null));
                    AdReporter.reportMsg(context, new ReportEvent().setAdInfo(entry.getBaseInfo()).setExtras(obj).setEventCode(1448));
                }
                // Each early return skips the final 1255/1246 report below.
                return;
            }
            // The APK must already exist at the entry's save path; otherwise event 1449 is
            // reported and nothing is installed.
            File file = new File(entry.getSavePath());
            if (!file.exists()) {
                Logger.w("JDownloadServiceHelper", "installAPK file not exists, path: " + entry.getSavePath());
                AdReporter.reportMsg(context, new ReportEvent().setAdInfo(entry.getBaseInfo()).setEventCode(1449));
                return;
            }
            // 检查是否有延时状态的任务
            checkTimeoutInstallTasks(context);

            Logger.d("JDownloadServiceHelper", "start install apk, path: " + file.getAbsolutePath());

            code = AdInstallUtil.installApk(context, file.getAbsolutePath());
            // Zero means the installer was started, not that the package is installed; any other
            // code is reported as the event code itself.
            if (code == 0) {
                isSuccess = true;
                boolean isForeground = JAdGlobal.isForeground(); // 是否处于前台
                AdReporter.reportMsg(context, new ReportEvent().setAdInfo(entry.getBaseInfo()).setEventCode(isForeground ? 1460 : 1461));
                Logger.dd("JDownloadServiceHelper", "start install success, isForeground: " + isForeground);

                // Resetting to 0 makes the next switch to foreground scan the cache at once.
                setForegroundCheckTime(0);
                // addTime starts the 10-minute and 24-hour windows used by onApkInstalled and
                // checkTimeoutInstallTasks.
                entry.addTime = System.currentTimeMillis();
                String newSign = CryptoUtil.md5Text(entry.appPkgName);
                if (TextUtils.isEmpty(newSign)) {
                    Logger.w("JDownloadServiceHelper", "start install md5 package name failed, pkgName: " + entry.appPkgName + ", md5: " + newSign);
                    AdReporter.reportMsg(context, new ReportEvent().setAdInfo(entry.getBaseInfo()).setEventCode(1466));
                } else {
                    // 保存数据
                    installCache.put(newSign, entry);
                    // The save result is itself sent as the event code.
                    int result = DownloadConfig.saveInstallPkgInfo(context, installCache);
                    AdReporter.reportMsg(context, new ReportEvent().setAdInfo(entry.getBaseInfo()).setEventCode(result));
                    Logger.d("JDownloadServiceHelper", "start install cache package info completed, code: " + result + ", packName: " + newSign);
                }
            } else {
                AdReporter.reportMsg(context, new ReportEvent().setAdInfo(entry.getBaseInfo()).setEventCode(code));
            }
        } catch (Throwable e) {
            isSuccess = false;
            Logger.w("JDownloadServiceHelper", "install apk error, " + e.getMessage());
            // The catch reports 1462 and then falls through to report 1246.
            AdReporter.reportMsg(context, new ReportEvent().setAdInfo(entry.getBaseInfo()).setEventCode(1462).setThrowable(e));
        }
        // Reached only when the try finished without returning or threw, so each such call ends
        // with exactly one of 1255 or 1246.
        if (isSuccess) {
            AdReporter.reportMsg(context, new ReportEvent().setAdInfo(entry.getBaseInfo()).setEventCode(1255));
        } else {
            AdReporter.reportMsg(context, new ReportEvent().setAdInfo(entry.getBaseInfo()).setEventCode(1246));
        }
    }

    public void onChangeToForeground(Context context) {
        if (JAdGlobal.IG) {
            Logger.d("JDownloadServiceHelper", "google play not allowed");
            return;
        }

        // 检查结束安装结果
        long diffTime = System.currentTimeMillis() - foregroundCheckTime;
        Logger.d("JDownloadServiceHelper", "onChangeToForeground to check install status, diffTime: " + diffTime / 1000 + ", internal:600s");
        if (diffTime >= 600000L) {
            checkTimeoutInstallTasks(context);
            setForegroundCheckTime(System.currentTimeMillis());
        }
    }
    /**
     * 保存待安装包信息
     */
    public void saveInstallPkgInfo(Context context, Bundle data) {
        try {
            if (JAdGlobal.IG) {
                Logger.d("JDownloadServiceHelper", "google play not allowed");
                return;
            }

            Bundle bundle = data;
            AdInfo baseInfo = AdInfo.fromJson(bundle.getString("base_info"));
            String md5PkgName = bundle.getString("package_name");
            String downloadEntity = bundle.getString("download_entity");

            Logger.d("JDownloadServiceHelper", "save package info, messageId: " + baseInfo.getId() + ", md5PkgName: " + md5PkgName);
            // Keyed by the hash of package_name, the same key installApk and onApkInstalled use.
            String newSign = CryptoUtil.md5Text(md5PkgName);
            if (!TextUtils.isEmpty(newSign)) {
                DownloadEntry newEntity = new DownloadEntry().setBaseInfo(baseInfo).setAppPkgName(md5PkgName);
                if (!TextUtils.isEmpty(downloadEntity)) {
                    // A non-empty download_entity replaces the entry built from base_info and
                    // package_name.
                    newEntity = DownloadEntry.parse(downloadEntity);
                }
                installCache.put(newSign, newEntity);
                DownloadConfig.saveInstallPkgInfo(context, installCache);
            }
        } catch (Throwable e) {
            Logger.w("JDownloadServiceHelper", "[saveInstallPkgInfo] failed, " + e.getMessage());
        }
    }
    /**
     * 安装apk callback
     */
    public synchronized void onApkInstalled(Context context, Object extra) {
        // Any extra that is not a String throws here, outside the try.
        String content = (String) extra;
        String packageName = "";
        JSONObject obj = new JSONObject();
        try {
            if (JAdGlobal.IG) {
                Logger.d("JDownloadServiceHelper", "google play not allowed");
                return;
            }
            // The package name is the text after the first colon, e.g. "package:com.example.app"
            // gives "com.example.app"; text without a colon leaves it empty and returns.
            String[] split = content.split(":");
            if (split.length > 1) {
                packageName = split[1];
            }
            obj.put("install_errMsg", packageName);
            if (TextUtils.isEmpty(packageName)) {
                Logger.w("JDownloadServiceHelper", "apk install callback, split packageName is null, " + content);
                return;
            }

            String newSign = CryptoUtil.md5Text(packageName);
            DownloadEntry entry = installCache.get(newSign);
            if (entry != null) {
                long addTime = entry.addTime;
                // The status is set even for an expired record, which is not removed here.
                entry.status = 9;
                Logger.d("JDownloadServiceHelper", "new apk installed, installPkgName: " + packageName);
                // Older than 86,400,000 ms: only 1468 is reported and the record stays for
                // checkTimeoutInstallTasks to remove.
                if (System.currentTimeMillis() - addTime > TEST_INSTALL_VALIDITY_TIME) {
                    // 该安装包不在安装检查有效时间内
                    AdReporter.reportMsg(context, new ReportEvent().setAdInfo(entry.getBaseInfo()).setEventCode(1468));
                } else {
                    // Event 1247 marks an install within 10 minutes of the install start.
                    if (System.currentTimeMillis() - addTime <= 600000) {
                        // 十分钟内安装成功上报
                        AdReporter.reportMsg(context, new ReportEvent().setAdInfo(entry.getBaseInfo()).setEventCode(1247));
                    }
                    if (entry.downloadType == 1) {
                        AdReporter.reportMsg(context, new ReportEvent().setAdInfo(entry.getBaseInfo()).setEventCode(1482));
                    }
                    // 移除对应的记录
                    installCache.remove(newSign);
                    String apkPath = entry.getSavePath();
                    if (!TextUtils.isEmpty(apkPath) && new File(apkPath).exists()) {
                        new File(apkPath).delete();
                        Logger.d("JDownloadServiceHelper", "p: " + packageName + " installed, d cache, path: " + apkPath);
                    }
                    DownloadConfig.saveInstallPkgInfo(context, installCache);
                    AdReporter.reportMsg(context, new ReportEvent().setAdInfo(entry.getBaseInfo()).setEventCode(1467));
                }
            }
        } catch (Throwable e) {
            Logger.w("JDownloadServiceHelper", "[onApkInstalledCallback] install apk packageName: " + content + " success, failed, " + e.getMessage());
        }
    }
    /**
     * 检查延时安装的apk是否成功
     */
    public final void checkTimeoutInstallTasks(Context context) {
        try {
            if (JAdGlobal.IG) {
                Logger.d("JDownloadServiceHelper", "google play not allowed");
                return;
            }

            // Removal goes through the iterator so the loop can drop entries without a
            // ConcurrentModificationException.
            Iterator<Map.Entry<String, DownloadEntry>> it = installCache.entrySet().iterator();

            while (it.hasNext()) {
                Map.Entry<String, DownloadEntry> entry = it.next();
                DownloadEntry cacheObj = entry.getValue();
                String packageName = entry.getKey();
                // Skipped records stay in the cache untouched.
                if (cacheObj == null || TextUtils.isEmpty(packageName) || context == null) {
                    continue;
                }
                boolean isContain = false;
                boolean isInstalled = SystemUtil.isPackageInstalled(context, cacheObj.appPkgName);
                // Expired records are closed out whether or not the package is installed: 1468 if
                // installed, 1469 if not, then 1483 for download type 1, and 1246.
                if (System.currentTimeMillis() - cacheObj.addTime > TEST_INSTALL_VALIDITY_TIME) {
                    isContain = true;
                    // 已超时的安装包也做检查结束处理，上报安装成功或失败内容
                    AdReporter.reportMsg(context, new ReportEvent().setAdInfo(cacheObj.getBaseInfo()).setEventCode(isInstalled ? 1468 : 1469));

                    if (cacheObj.downloadType == 1) {
                        AdReporter.reportMsg(context, new ReportEvent().setAdInfo(cacheObj.getBaseInfo()).setEventCode(1483));
                    }
                    AdReporter.reportMsg(context, new ReportEvent().setAdInfo(cacheObj.getBaseInfo()).setEventCode(1246));
                } else {
                    // Within 24 hours only an installed package is closed out, with the same 1247,
                    // 1482 and 1467 events as onApkInstalled plus an installed notification; an
                    // uninstalled one waits for a later scan.
                    if (isInstalled) {
                        isContain = true;
                        if (System.currentTimeMillis() - cacheObj.addTime <= 600000) {
                            AdReporter.reportMsg(context, new ReportEvent().setAdInfo(cacheObj.getBaseInfo()).setEventCode(1247));
                        }
                        if (cacheObj.downloadType == 1) {
                            AdReporter.reportMsg(context, new ReportEvent().setAdInfo(cacheObj.getBaseInfo()).setEventCode(1482));
                        }
                        AdReporter.reportMsg(context, new ReportEvent().setAdInfo(cacheObj.getBaseInfo()).setEventCode(1467));

                        Logger.d("JDownloadServiceHelper", "check package[" + cacheObj.appPkgName + "] installed by change to foreground");

                        cacheObj.status = 9;
                        DownloadNotifier.getInstance().showNotification(context, cacheObj, false);
                    }
                }
                // The cache is persisted after each removal, and the APK file is deleted once its
                // record is gone.
                if (isContain) {
                    it.remove();
                    DownloadConfig.saveInstallPkgInfo(context, installCache);
                    String path = cacheObj.getSavePath();
                    if (!TextUtils.isEmpty(path) && new File(path).exists()) {
                        new File(path).delete();
                        Logger.d("JDownloadServiceHelper", "p: " + cacheObj.appPkgName + ", d cache, path: " + path);
                    }
                }
            }
        } catch (Throwable e) {
            Logger.w("JDownloadServiceHelper", "check timeout install task failed, " + e.getMessage());
        }
    }

    public final void setForegroundCheckTime(long time) {
        Logger.d("JDownloadServiceHelper", "setForegroundCheckTime time: " + time);
        foregroundCheckTime = time;
    }
    /**
     * 检查是否重复包含该下载任务
     */
    public final boolean isDuplicate(DownloadEntry entry) {
        // Running tasks match by URL, while waiting entries match through DownloadEntry equality.
        if (tasks.get(entry.downloadUrl) != null) {
            Logger.d("JDownloadServiceHelper", "download task find the downloadUrl: " + entry.downloadUrl);
            return true;
        }
        if (waitQueue.contains(entry)) {
            Logger.w("JDownloadServiceHelper", "download queue find the same download task, url: " + entry.downloadUrl);
            return true;
        }
        return false;
    }

    /**
     * Inner class so it can call the helper's onTaskFinished and installApk directly.
     */
    public class DownloadHandler extends Handler {

        public DownloadHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);
            try {
                // Uses the global context, since messages carry only the entry.
                Context context = JAdGlobal.getContext();
                if (JAdGlobal.IG) {
                    Logger.d("JDownloadServiceHelper", "google play not allowed");
                    return;
                }
                boolean isUpdateNotify = true;

                DownloadEntry entry = (DownloadEntry) message.obj;
                if (entry == null) {
                    Logger.w("JDownloadServiceHelper", "update notify status failed, entry is null");
                    return;
                }
                switch (message.what) {
                    // Codes 5 and 7 free the slot; the entry's notification stays only if a
                    // waiting entry was started.
                    case 5:
                    case 7:
                        // 获取等待队列的下一个任务
                        isUpdateNotify = DownloadServiceHelper.this.onTaskFinished(context, entry);
                        break;
                    case 2:
                    case 3:
                    // Codes 2, 3 and 8 only refresh the notification, and only code 2 passes true
                    // to showNotification.
                    case 8:
                        break;
                    case 4:
                    // Codes 4 and 9 install the APK, then free the slot; the notification is
                    // refreshed afterwards.
                    case 9:
                        // 开始安装程序，并获取等待队列的下一个任务
                        DownloadServiceHelper.this.installApk(context, entry);
                        DownloadServiceHelper.this.onTaskFinished(context, entry);
                        break;
                    // Code 10 cancels the notification instead of updating it; any unlisted code,
                    // such as 0, just refreshes it.
                    case 10:
                        // 不用更新下载状态
                        isUpdateNotify = false;
                        break;
                }
                if (isUpdateNotify) {
                    DownloadNotifier.getInstance().showNotification(context, entry, message.what == 2);
                } else {
                    DownloadNotifier.getInstance().cancelNotification(context, entry);
                }
            } catch (Throwable e) {
                Logger.w("JDownloadServiceHelper", "handle notify action failed, " + e.getMessage());
            }
        }
    }
}
