package cn.jiguang.ads.core;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.TextUtils;

import cn.jiguang.ads.base.global.JAdGlobal;
import cn.jiguang.ads.base.log.Logger;
import cn.jiguang.ads.base.utils.ProcessUtil;

import java.util.Locale;

/**
 * Singleton entry point for download actions. The caller-side methods package an action into a
 * service Intent, and the service-side methods unpack that Intent's extras and hand the entity to
 * DownloadTaskHandler.
 */
public class DownloadManager {

    public DownloadManager() {
    }

    /**
     * Double-checked locking; this is correct only because instance is volatile, so no thread sees
     * a partly built object.
     */
    public static DownloadManager getInstance() {
        if(instance == null) {
            synchronized(DownloadManager.class) {
                if(instance == null) {
                    instance = new DownloadManager();
                }
            }
        }

        return instance;
    }

    /**
     * Returns null when no service class is configured, the class cannot be loaded, or serialising
     * fails, so callers must check for null before starting it.
     */
    public Intent buildDownloadIntent(Context context, String action, DownloadEntity entity) {
        try {
            String serviceClassName = ProcessUtil.getCommonServiceClass(context);
            if(TextUtils.isEmpty(serviceClassName)) {
                Logger.w("JDownloadManager", "download failed for no service");
                return null;
            } else {
                entity.toJson();
                Bundle bundle = new Bundle();
                bundle.putString("sdk_type", "JAD");
                bundle.putString("internal_action", "JAD");
                // The action under "download_real" and the JSON under "download_entity" are the
                // keys executeTaskOnService and parseEntityFromBundle read back, so both sides
                // must change together.
                bundle.putString("download_real", action);
                bundle.putString("download_entity", entity.toJson());
                bundle.putInt("what", 9001);
                Intent intent = new Intent();
                intent.setClass(context, Class.forName(serviceClassName));
                intent.setAction("a3");
                intent.putExtras(bundle);
                return intent;
            }
        } catch (Throwable e) {
            Logger.w("JDownloadManager", "download failed for no service, " + e.getMessage());
            return null;
        }
    }

    public void cacheInstallInfo(Context context, Bundle bundle) {
        if(context != null && bundle != null) {
            DownloadTaskHandler.getInstance().cacheInstallInfo(context, bundle);
        } else {
            Logger.w("JDownloadManager", "[cacheInstallInfo] param is null, context:" + context);
        }

    }

    public void executeTaskOnService(Context context, Bundle bundle) {
        try {
            // When JAdGlobal.IG is set, this and the other guarded methods only log and return.
            if(JAdGlobal.IG) {
                Logger.d("JDownloadManager", "google play not allowed");
                return;
            }

            if(context == null || bundle == null) {
                Logger.w("JDownloadManager", "executeTaskOnService param is null, context=" + context);
                return;
            }

            String action = bundle.getString("download_real");
            Logger.d("JDownloadManager", "executeTaskOnService - action: " + action);
            DownloadEntity entry = this.parseEntityFromBundle(context, bundle);
            // Unknown action strings fall through every branch below and are ignored without a
            // log.
            if(entry == null || action == null) {
                Logger.w("JDownloadManager", "executeTaskOnService param is null, entry=" + entry);
                return;
            }

            if(action.equals("download_add")) {
                DownloadTaskHandler.getInstance().addTask(context, entry);
            } else if(action.equals("download_cancel")) {
                DownloadTaskHandler.getInstance().cancelTask(context, entry);
            } else if(action.equals("download_resume")) {
                // An entity with status 1 resumes every task rather than just this one.
                if(entry.status == 1) {
                    DownloadTaskHandler.getInstance().resumeAllTasks(context);
                } else {
                    DownloadTaskHandler.getInstance().resumeTask(context, entry);
                }
            } else if(action.equals("download_pause")) {
                DownloadTaskHandler.getInstance().pauseTask(context, entry);
            }
        } catch (Throwable e) {
            Logger.w("JDownloadManager", "executeTaskOnService failed, " + e.getMessage());
        }

    }

    public void onNetworkChanged(Context context, Intent intent) {
        try {
            // A missing or unavailable NetworkInfo only logs; tasks are never paused here, just
            // not resumed.
            NetworkInfo info = (NetworkInfo)intent.getParcelableExtra("networkInfo");
            if(info != null && info.isAvailable()) {
                int type = info.getType();
                String typeName = info.getTypeName();
                Logger.d("JDownloadManager", "network change, " + type + "--" + typeName);
                // type 1 is Wi-Fi
                if(type == 1) {
                    DownloadTaskHandler.getInstance().resumeAllTasks(context);
                }
            } else {
                Logger.d("JDownloadManager", "network change, current no network");
            }
        } catch (Throwable e) {
            Logger.w("JDownloadManager", "onConnectReceive failed, " + e.getMessage());
        }

    }

    public void addDownloadTask(Context context, String action, DownloadEntity entity) {
        Logger.d("JDownloadManager", "download action: " + action);
        if(context != null && entity != null) {
            Intent intent = this.buildDownloadIntent(context, action, entity);
            if(intent != null) {
                // Nothing is started when the intent is null; buildDownloadIntent has already
                // logged why.
                context.startService(intent);
                Logger.d("JDownloadManager", "send download task to service success");
            }
        } else {
            Logger.w("JDownloadManager", "download add task failed for param is null, context=" + context);
        }
    }

    public void onDownloadNotifyAction(Context context, int what, Object obj) {
        if(JAdGlobal.IG) {
            Logger.d("JDownloadManager", "google play not allowed");
        } else {
            String downloadJson = "";
            String action = "";

            try {
                // Only an Intent carries the entity; any other obj leaves downloadJson empty and
                // the method returns silently.
                if(obj instanceof Intent) {
                    downloadJson = ((Intent)obj).getExtras().getString("download_entity");
                    action = ((Intent)obj).getAction();
                }

                Logger.d("JDownloadManager", "onDownloadNotifyAction what: " + what + ", action: " + action + ", downloadJSON: " + downloadJson);
                if(TextUtils.isEmpty(downloadJson)) {
                    return;
                }

                DownloadEntity entity = DownloadEntity.fromJson(downloadJson);
                if(entity == null) {
                    Logger.w("JDownloadManager", "onNotificationClick parse entity failed");
                    return;
                }

                // What values other than the listed ones are parsed but ignored.
                switch(what) {
                case -1202:
                    this.addDownloadTask(context, "download_cancel", entity);
                    break;
                case -1201:
                    this.handleDownloadStatus(context, entity);
                    break;
                case -1103:
                case -1102:
                    // If the package was removed after install, the task is deleted instead of
                    // trying to open a missing app.
                    if(SystemUtil.isPackageInstalled(context, entity.packageName)) {
                        this.jumpToApp(context, entity.packageName, true);
                        DownloadTaskHandler.getInstance().onTaskEvent(context, 10, entity);
                    } else {
                        this.notifyTaskDelete(context, entity);
                    }
                }
            } catch (Throwable e) {
                Logger.w("JDownloadManager", "deal dl notify action failed, error: " + e.getMessage());
            }

        }
    }

    public void removeDownloadTask(Context context, Bundle bundle) {
        if(JAdGlobal.IG) {
            Logger.d("JDownloadManager", "google play not allowed");
        } else {
            String downloadJson = bundle.getString("download_entity");
            if(!TextUtils.isEmpty(downloadJson)) {
                DownloadEntity entity = DownloadEntity.fromJson(downloadJson);
                if(entity != null) {
                    // The task is removed before the removal is reported, so the report follows
                    // the removal rather than a live task.
                    DownloadTaskHandler.getInstance().removeTask(context, entity);
                    DownloadReporter.getInstance().onTaskRemoved(context, entity);
                }
            }

        }
    }

    /**
     * Returns null for a null bundle, a missing or empty JSON string, or a parse failure; it never
     * throws.
     */
    public final DownloadEntity parseEntityFromBundle(Context context, Bundle bundle) {
        try {
            if(bundle != null) {
                String json = bundle.getString("download_entity");
                if(TextUtils.isEmpty(json)) {
                    Logger.w("JDownloadManager", "parse downloadJSON failed, " + json);
                    return null;
                } else {
                    return DownloadEntity.fromJson(json);
                }
            }
        } catch (Throwable e) {
            Logger.w("JDownloadManager", "parseDownloadEntityFromIntent failed, " + e.getMessage());
        }

        return null;
    }

    // When isLaunched is false, the launcher activity is resolved and started first;
    // otherwise (or if that fails to resolve) the package's launch intent is used.
    public final void jumpToApp(Context context, String packageName, boolean isLaunched) {
        try {
            if(JAdGlobal.IG) {
                Logger.d("JDownloadManager", "google play not allowed");
                return;
            }

            PackageInfo packageInfo = null;

            try {
                packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
            } catch (Throwable ignored) {
            }

            if(packageInfo == null) {
                Logger.w("JDownloadManager", "Jump2App target app[" + packageName + "] not install already");
                return;
            }

            String packName = packageName;
            // isLaunched is reused as a flag. It is set true before resolving and cleared only
            // after an explicit launcher activity was started, so the launch-intent path below
            // runs only when no launcher activity resolved.
            if(!isLaunched) {
                isLaunched = true;
                Intent mainIntent = new Intent("android.intent.action.MAIN", null);
                mainIntent.addCategory("android.intent.category.LAUNCHER");
                mainIntent.setPackage(packageInfo.packageName);
                ResolveInfo resolveInfo = context.getPackageManager().resolveActivity(mainIntent, 0);
                if(resolveInfo != null) {
                    packName = resolveInfo.activityInfo.packageName;
                    String clsName = resolveInfo.activityInfo.name;
                    Intent intent = new Intent("android.intent.action.MAIN");
                    intent.addCategory("android.intent.category.LAUNCHER");
                    // FLAG_ACTIVITY_NEW_TASK
                    intent.setFlags(268435456);
                    intent.setComponent(new ComponentName(packName, clsName));
                    context.startActivity(intent);
                    Logger.d("JDownloadManager", "start activity, className: " + clsName + ", packageName: " + packName + ", old: " + packageName);
                    isLaunched = false;
                }
            }

            if(isLaunched) {
                Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(packName);
                context.startActivity(launchIntent);
                Logger.d("JDownloadManager", "start app by launch intent, " + launchIntent.getAction());
            }
        } catch (Throwable e) {
            Logger.w("JDownloadManager", "Jump2App failed, " + e.getMessage());
        }

    }

    public final void handleDownloadStatus(Context context, DownloadEntity entity) {
        if(JAdGlobal.IG) {
            Logger.d("JDownloadManager", "google play not allowed");
        } else {
            // Statuses 2, 6, 8 and any unlisted value do nothing.
            switch(entity.status) {
            case 1:
            case 3:
            case 4:
            case 5:
                // Passing false brings the host app (not the downloaded one) to the front so the
                // confirm dialog has a visible activity, then task event 2 is recorded.
                this.jumpToApp(context, context.getPackageName(), false);
                this.showDeleteConfirm(context, entity);
                DownloadTaskHandler.getInstance().onTaskEvent(context, 2, entity);
                break;
            case 2:
            case 6:
            case 8:
            default:
                break;
            case 7:
            case 9:
                // Statuses 7 and 9 open the installed app and record event 10, matching the
                // -1103/-1102 notification branch.
                if(SystemUtil.isPackageInstalled(context, entity.packageName)) {
                    this.jumpToApp(context, entity.packageName, true);
                    DownloadTaskHandler.getInstance().onTaskEvent(context, 10, entity);
                } else {
                    this.notifyTaskDelete(context, entity);
                }
            }

        }
    }

    public final void notifyTaskDelete(Context context, DownloadEntity entity) {
        Bundle bundle = new Bundle();
        bundle.putInt("what", 9003);
        bundle.putString("download_entity", entity.toJson());
        DownloadEventDispatcher.getInstance().dispatch(context, bundle);
    }

    public final void showDeleteConfirm(Context ctx, DownloadEntity entity) {
        if(JAdGlobal.IG) {
            Logger.d("JDownloadManager", "google play not allowed");
        } else {
            Activity activity = JAdGlobal.getCurrentActivity();
            // A finishing activity cannot host a dialog, so the prompt is skipped and only a
            // warning is logged.
            if(activity != null && !activity.isFinishing()) {
                Logger.d("JDownloadManager", "activity: " + activity.getComponentName().getClassName());
                String language = Locale.getDefault().getLanguage();
                // Any language code containing "zh" keeps the Chinese strings; every other locale
                // gets the English ones.
                boolean isChinese = language.contains("zh");
                String title = "提示";
                String cancel = "取消";
                String ok = "确定";
                String appName = "";
                if(!TextUtils.isEmpty(entity.title)) {
                    appName = entity.title;
                } else {
                    // Falls back to the entity's default title when no title is set, so the
                    // message never names an empty app.
                    appName = entity.getDefaultTitle();
                }

                String msg = "确定要删除" + appName + "的下载任务吗？";
                if(!isChinese) {
                    title = "prompt";
                    cancel = "cancel";
                    ok = "confirm";
                    msg = "Are you sure you want to delete the download task for " + appName + "?";
                }

                // The dialog is posted to the UI thread because this method may be called from a
                // background thread.
                activity.runOnUiThread(new ConfirmDeleteRunnable(this, activity, title, msg, cancel, ok, ctx, entity));
            } else {
                Logger.w("JDownloadManager", "shouldDeleteDownloadTask get current activity is null");
            }

        }
    }

    public static volatile DownloadManager instance;

}
