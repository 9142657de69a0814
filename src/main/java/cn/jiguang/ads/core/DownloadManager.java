/*
 * Routes download actions between callers and a common service. Callers pack an action and a
 * JSON-serialized DownloadEntry into an intent. The service side parses that bundle back and
 * dispatches to DownloadServiceHelper. Notification clicks and notifier action codes are decoded
 * the same way and lead to installing, opening the target app, cancelling, or a delete
 * confirmation dialog. Service-side handling, notification handling and app launching return early
 * when JAdGlobal.IG is set. The class itself keeps only the singleton reference; download state is
 * held by the helpers it calls.
 */
package cn.jiguang.ads.core;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.TextUtils;

import cn.jiguang.ads.base.global.JAdGlobal;
import cn.jiguang.ads.base.log.Logger;
import cn.jiguang.ads.base.utils.ProcessUtil;

import java.util.Locale;

public class DownloadManager {

    private static final String TAG = "JDownloadManager";
    /**
     * Volatile so that the double-checked locking in getInstance publishes a fully constructed
     * instance to other threads.
     */
    public static volatile DownloadManager instance;

    /**
     * Lazily creates the singleton; the second null check inside the lock stops two threads that
     * both saw null from each creating one.
     */
    public static DownloadManager getInstance() {
        if (instance == null) {
            synchronized (DownloadManager.class) {
                if (instance == null) {
                    instance = new DownloadManager();
                }
            }
        }
        return instance;
    }

    /**
     * 创建下载或其他动作intent
     *
     * @param action  动作
     * @param request 下载实体
     * @return intent
     */
    public Intent createDownloadIntent(Context context, String action, DownloadEntry request) {
        // Returns null when no common service class is configured or when building the intent
        // throws, for example when the class name cannot be loaded or request is null; callers
        // must check for null.
        try {
            String serviceClass = ProcessUtil.getCommonServiceClass(context);
            if (TextUtils.isEmpty(serviceClass)) {
                Logger.w(TAG, "download failed for no service");
                return null;
            }
            String downloadJSON = request.toJson();
            Bundle bundle = new Bundle();
            bundle.putString("sdk_type", "JAD");
            bundle.putString("internal_action", "JAD");
            // download_real and download_entity are the same keys that executeTaskOnService and
            // parseEntity read back, so renaming either one here needs the same change there.
            bundle.putString("download_real", action);
            bundle.putString("download_entity", downloadJSON);
            bundle.putInt("what", 9001);
            Intent intent = new Intent();
            // A ClassNotFoundException from Class.forName is caught below and yields null.
            intent.setClass(context, Class.forName(serviceClass));
            intent.setAction("a3");
            intent.putExtras(bundle);
            return intent;
        } catch (Throwable e) {
            Logger.w(TAG, "download failed for no service, " + e.getMessage());
        }
        return null;
    }

    /**
     * 保存安装任务数据
     *
     * @param mContext 上下文
     * @param bundle   任务数据
     */
    public void cacheInstallInfo(Context mContext, Bundle bundle) {
        // Both arguments must be non-null; otherwise nothing is saved and only a warning is
        // logged.
        if (mContext != null && bundle != null) {
            DownloadServiceHelper.getInstance().saveInstallPkgInfo(mContext, bundle);
        } else {
            Logger.w(TAG, "[cacheInstallInfo] param is null, context:" + mContext);
        }
    }

    /**
     * service中处理下载任务
     *
     * @param mContext    service上下文
     * @param dlTaskInfos 任务数据
     */
    public void executeTaskOnService(Context mContext, Bundle dlTaskInfos) {
        try {
            if (JAdGlobal.IG) {
                Logger.d(TAG, "google play not allowed");
                return;
            }
            if (mContext != null && dlTaskInfos != null) {
                String action = dlTaskInfos.getString("download_real");
                Logger.d(TAG, "executeTaskOnService - action: " + action);
                // parseEntity returns null when download_entity is missing or empty or when
                // parsing throws, and that case lands in the warning branch below.
                DownloadEntry entry = this.parseEntity(mContext, dlTaskInfos);
                if (entry != null && action != null) {
                    // An unknown action falls into the empty default and is ignored.
                    switch (action) {
                        case "download_add":
                            DownloadServiceHelper.getInstance().addDownload(mContext, entry);
                            break;
                        case "download_pause":
                            DownloadServiceHelper.getInstance().pauseDownload(mContext, entry);
                            break;
                        case "download_resume":
                            // A resume request for an entry with status 1 does not resume that
                            // entry; the helper starts its waiting tasks instead.
                            if (entry.status == 1) {
                                DownloadServiceHelper.getInstance().startWaitingTask(mContext);
                            } else {
                                DownloadServiceHelper.getInstance().resumeDownload(mContext, entry);
                            }
                            break;
                        case "download_cancel":
                            DownloadServiceHelper.getInstance().cancelDownload(mContext, entry);
                            break;
                        default:
                    }
                } else {
                    Logger.w(TAG, "executeTaskOnService param is null, entry=" + entry);
                }
            } else {
                Logger.w(TAG, "executeTaskOnService param is null, context=" + mContext);
            }
        } catch (Throwable e) {
            Logger.w(TAG, "executeTaskOnService failed, " + e.getMessage());
        }

    }

    /**
     * Reads the networkInfo extra of the connectivity broadcast. Only an available Wi-Fi network
     * triggers startWaitingTask; other available types are just logged, and a missing or
     * unavailable network logs that there is none.
     */
    public void onNetworkChanged(Context context, Intent intent) {
        try {
            NetworkInfo networkInfo = intent.getParcelableExtra("networkInfo");
            if (networkInfo != null && networkInfo.isAvailable()) {
                int type = networkInfo.getType();
                String typeName = networkInfo.getTypeName();
                Logger.d(TAG, "network change, " + type + "--" + typeName);
                if (type == ConnectivityManager.TYPE_WIFI) {
                    DownloadServiceHelper.getInstance().startWaitingTask(context);
                }
            } else {
                Logger.d(TAG, "network change, current no network");
            }
        } catch (Throwable e) {
            Logger.w(TAG, "onConnectReceive failed, " + e.getMessage());
        }

    }

    /**
     * 发送下载动作到service
     *
     * @param context 上下文
     * @param request    安装请求
     */
    public void addDownloadTask(Context context, String action, DownloadEntry request) {
        Logger.d(TAG, "download action: " + action);
        // A null context or request stops here before any intent is built; a null intent from
        // createDownloadIntent has already logged its reason, so nothing is sent.
        if (context == null || request == null) {
            Logger.w(TAG, "download add task failed for param is null, context=" + context);
            return;
        }
        Intent intent = createDownloadIntent(context, action, request);
        if (intent != null) {
            // startService only delivers the intent, so the action is carried out by the receiving
            // service after this method returns.
            context.startService(intent);
            Logger.d(TAG, "send download task to service success");
        }
    }

    /**
     * 处理动作
     */
    public void onDownloadNotifyAction(Context context, int action, Object dataInfo) {
        if (JAdGlobal.IG) {
            Logger.d(TAG, "google play not allowed");
            return;
        }
        // The empty defaults mean that a dataInfo which is not an Intent leaves downloadJSON
        // empty, so the method logs and returns without acting.
        String downloadJSON = "";
        String realAction = "";
        try {
            if (dataInfo instanceof Intent) {
                // getExtras() can be null for an intent without extras; the resulting exception is
                // caught at the end and only logged.
                downloadJSON = ((Intent) dataInfo).getExtras().getString("download_entity");
                realAction = ((Intent) dataInfo).getAction();
            }
            Logger.d(TAG, "onDownloadNotifyAction what: " + action + ", action: " + realAction + ", downloadJSON: " + downloadJSON);
            if (TextUtils.isEmpty(downloadJSON)) {
                return;
            }
            DownloadEntry entry = DownloadEntry.parse(downloadJSON);
            if (entry == null) {
                Logger.w(TAG, "onNotificationClick parse entity failed");
                return;
            }
            // -1201 routes by the entry's status, -1102 and -1103 open the installed app or report
            // it removed, and -1202 sends a cancel; any other code does nothing.
            switch (action) {
                case -1201:
                    this.handleEntityStatus(context, entry);
                    break;
                case -1103:
                case -1102:
                    if (SystemUtil.isPackageInstalled(context, entry.appPkgName)) {
                        this.jumpToApp(context, entry.appPkgName, true);
                        // Message 10 is sent only after the app has been opened; when the app is
                        // not installed, a 9003 bundle goes to the remote process instead.
                        DownloadServiceHelper.getInstance().sendMessage(context, 10, entry);
                    } else {
                        this.notifyRemoved(context, entry);
                    }
                    break;
                case -1202:
                    this.addDownloadTask(context, "download_cancel", entry);
                    break;
            }
        } catch (Throwable e) {
            Logger.w(TAG, "deal dl notify action failed, error: " + e.getMessage());
        }
    }

    /**
     * 通知栏点击事件
     */
    public void onNotificationClick(Context context, Bundle bundle) {
        if (JAdGlobal.IG) {
            Logger.d(TAG, "google play not allowed");
            return;
        }
        // bundle is not null-checked here, and this method has no try block, so callers must pass
        // a non-null bundle.
        String downloadJSON = bundle.getString("download_entity");
        if (!TextUtils.isEmpty(downloadJSON)) {
            DownloadEntry entry = DownloadEntry.parse(downloadJSON);
            if (entry != null) {
                // Installs the entry's APK and then removes its notification; an empty or
                // unparsable download_entity does neither.
                DownloadServiceHelper.getInstance().installApk(context, entry);
                DownloadNotifier.getInstance().cancelNotification(context, entry);
            }
        }
    }

    /**
     * 解析下载实体
     */
    public final DownloadEntry parseEntity(Context context, Bundle dlTaskInfos) {
        try {
            if (dlTaskInfos == null) {
                return null;
            }
            String downloadJSON = dlTaskInfos.getString("download_entity");
            if (TextUtils.isEmpty(downloadJSON)) {
                Logger.w(TAG, "parse downloadJSON failed, " + downloadJSON);
                return null;
            }
            return DownloadEntry.parse(downloadJSON);
        } catch (Throwable e) {
            Logger.w(TAG, "parseDownloadEntityFromIntent failed, " + e.getMessage());
        }
        return null;
    }

    /**
     * 跳转到app
     */
    public final void jumpToApp(Context mContext, String targetPkgName, boolean fromNot) {
        // Holds the exception from the try block so the single warning at the end can report it;
        // each normal path, including the early returns, exits before that log.
        Throwable oldPIException = null;
        try {

            if (JAdGlobal.IG) {
                Logger.d(TAG, "google play not allowed");
                return;
            }
            // 1. 获取目标应用的包名
            String targetAppPkgName = targetPkgName;

            // 2. 获取包信息
            PackageInfo pInfo = null;
            // A package that is not installed makes getPackageInfo throw; the exception is
            // swallowed and pInfo stays null.
            try {
                pInfo = mContext.getPackageManager().getPackageInfo(targetAppPkgName, 0);
            } catch (Throwable ignored) {
            }
            if (pInfo == null) {
                Logger.w(TAG, "Jump2App target app[" + targetAppPkgName + "] not install already");
                return;
            }
            // With fromNot true the launcher lookup is skipped and the launch intent is used
            // directly; with false, isFailed is set and is cleared only if a launcher activity is
            // found and started.
            boolean isFailed = fromNot;

            // 优先调起当前APP
            if (!fromNot) {
                isFailed = true;
                // 2. 获取入口Activity
                Intent intentToResolve = new Intent(Intent.ACTION_MAIN, null);
                intentToResolve.addCategory(Intent.CATEGORY_LAUNCHER);
                intentToResolve.setPackage(pInfo.packageName);
                PackageManager pm = mContext.getPackageManager();
                // Resolves the package's MAIN/LAUNCHER activity; a null result leaves isFailed
                // true, so the code falls through to the launch intent.
                ResolveInfo ri = pm.resolveActivity(intentToResolve, 0);
                // 4. 实例化Intent对象，设置Action、FLag、ClassName
                if (ri != null) {
                    String packageName = ri.activityInfo.packageName;
                    String className = ri.activityInfo.name;

                    Intent intent = new Intent(Intent.ACTION_MAIN);
                    intent.addCategory(Intent.CATEGORY_LAUNCHER);
                    // FLAG_ACTIVITY_NEW_TASK is required when mContext is not an Activity, such as
                    // a service or application context.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    ComponentName cn = new ComponentName(packageName, className);
                    intent.setComponent(cn);
                    mContext.startActivity(intent);
                    Logger.d(TAG, "start activity, className: " + className + ", packageName: " + packageName + ", old: " + targetAppPkgName);
                    isFailed = false;
                    targetAppPkgName = packageName;
                }
            }
            if (!isFailed) {
                return;
            }
            // getLaunchIntentForPackage can return null; the calls that follow then throw, and the
            // failure is logged at the end.
            Intent intent = mContext.getPackageManager().getLaunchIntentForPackage(targetAppPkgName);
            mContext.startActivity(intent);
            Logger.d(TAG, "start app by launch intent, " + intent.getAction());
            return;

        } catch (Throwable e) {
            oldPIException = e;
        }
        Logger.w(TAG, "Jump2App failed, " + oldPIException.getMessage());
    }

    /**
     * Chooses by entry status. Statuses 1, 3, 4 and 5 open this app's own launcher activity, ask
     * to confirm deleting the task and send message 2. Statuses 7 and 9 open the downloaded app
     * and send message 10, or report it removed. Any other status does nothing.
     */
    public final void handleEntityStatus(Context context, DownloadEntry request) {
        if (JAdGlobal.IG) {
            Logger.d(TAG, "google play not allowed");
            return;
        }
        switch (request.status) {
            case 1:
            case 3:
            case 4:
            case 5:
                // confirmDeleteTask shows its dialog only if JAdGlobal reports a current,
                // non-finishing activity; otherwise it only logs a warning.
                this.jumpToApp(context, context.getPackageName(), false);
                this.confirmDeleteTask(context, request);
                DownloadServiceHelper.getInstance().sendMessage(context, 2, request);
                return;
            case 7:
            case 9:
                if (SystemUtil.isPackageInstalled(context, request.appPkgName)) {
                    this.jumpToApp(context, request.appPkgName, true);
                    DownloadServiceHelper.getInstance().sendMessage(context, 10, request);
                } else {
                    this.notifyRemoved(context, request);
                }

                return;
            default:
        }
    }

    /**
     * Sends a what=9003 bundle with the entry JSON to the remote process through AdInitializer
     * instead of acting locally; request must be non-null.
     */
    public final void notifyRemoved(Context context, DownloadEntry request) {
        Bundle bundle = new Bundle();
        bundle.putInt("what", 9003);
        bundle.putString("download_entity", request.toJson());
        AdInitializer.getInstance().sendToRemoteProcess(context, bundle);
    }

    public final void confirmDeleteTask(Context context, DownloadEntry request) {
        if (JAdGlobal.IG) {
            Logger.d(TAG, "google play not allowed");
            return;
        }
        // The dialog needs a live Activity rather than the passed context; if the activity is null
        // or finishing, no prompt is shown.
        Activity activity = JAdGlobal.getCurrentActivity();
        if (activity != null && !activity.isFinishing()) {
            Logger.d(TAG, "activity: " + activity.getComponentName().getClassName());
            String language = Locale.getDefault().getLanguage();
            // Any language code containing zh selects the Chinese strings; every other locale gets
            // the English ones.
            boolean isChinese = language.contains("zh");
            String title = "提示";
            String negativeBtn = "取消";
            String positiveBtn = "确定";
            // Uses the generated file name when the entry has no app name.
            String appName = !TextUtils.isEmpty(request.appName) ? request.appName : request.generateFileName();
            String contents = "确定要删除" + appName + "的下载任务吗？";
            if (!isChinese) {
                title = "prompt";
                negativeBtn = "cancel";
                positiveBtn = "confirm";
                contents = "Are you sure you want to delete the download task for " + appName + "?";
            }

            DeleteConfirmTask task = new DeleteConfirmTask(this, activity, title, contents, negativeBtn, positiveBtn, context, request);
            // AlertDialog must be built and shown on the main thread; runOnUiThread runs the task
            // immediately if the caller is already on that thread, and posts it otherwise.
            activity.runOnUiThread(task);
        } else {
            Logger.w(TAG, "shouldDeleteDownloadTask get current activity is null");
        }
    }

}
