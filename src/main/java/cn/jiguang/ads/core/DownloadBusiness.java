/*
 * Routes download-related system events into the SDK. It registers one package-install receiver,
 * forwards connectivity-change intents to DownloadManager, and starts APK downloads requested from
 * a web container. Receiver registration and web loading catch failures and only log them. When
 * JAdGlobal.IG is set, both receiver registration and network-change handling are skipped.
 */
package cn.jiguang.ads.core;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.text.TextUtils;

import cn.jiguang.ads.base.component.JInstallReceiver;
import cn.jiguang.ads.base.global.JAdGlobal;
import cn.jiguang.ads.base.log.Logger;

/**
 * description: 下载业务处理器
 */

public class DownloadBusiness {

    public JInstallReceiver installReceiver;
    public static DownloadBusiness instance;
    /**
     * Lazily creates the shared instance, checking again inside the class lock so that concurrent
     * first calls build only one object.
     */
    public static DownloadBusiness getInstance(){
        if(instance == null){
            synchronized (DownloadBusiness.class){
                if(instance == null){
                    instance = new DownloadBusiness();
                }
            }
        }
        return instance;
    }

    /**
     * 注册安装广播
     */
    public void registerInstallReceiver(Context context) {
        try {
            if (JAdGlobal.IG) {
                Logger.d("JDownloadBusiness", "google play not register ir");
                return;
            }
            // installReceiver is assigned before registration, so calls after the first attempt do
            // nothing.
            if (context != null && installReceiver == null) {
                installReceiver = new JInstallReceiver();
                IntentFilter packageFilter = new IntentFilter();
                packageFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
                // Package broadcasts carry a package: URI as their data, so the filter needs this
                // scheme to match them.
                packageFilter.addDataScheme("package");
                ReceiverRegistrar.registerReceiver(context, installReceiver, packageFilter,
                        JAdGlobal.getReceiverPermission(context), null);
                Logger.d("JDownloadBusiness", "register apk install receiver");
            }
        } catch (Throwable e) {
            Logger.w("JDownloadBusiness", "register apk install receiver failed, " + e.getMessage());
        }
    }

    /**
     * 处理消息
     */
    public void handleMessage(Context context, Object message) {
        // Both arguments must be non-null; otherwise the call only logs and returns.
        if (context == null || message == null) {
            Logger.w("JDownloadBusiness", "handleMessageOnService failed, because param is null"
                    + ", context: " + context);
            return;
        }

        if (message instanceof Intent) {
            Intent intent = (Intent) message;
            String action = intent.getAction();
            Logger.d("JDownloadBusiness", "handleMessage - action: " + action);
            // Only connectivity intents are acted on; other actions and non-Intent messages are
            // ignored.
            if (ConnectivityManager.CONNECTIVITY_ACTION.equalsIgnoreCase(action)) {
                if (JAdGlobal.IG) {
                    Logger.d("JDownloadBusiness", "ig not dealt network change");
                    return;
                }
                DownloadManager.getInstance().onNetworkChanged(context, intent);
            }
        }

    }

    /**
     * 处理web容器下载
     */
    public void handleWebLoading(Context activity, Bundle extras) {
        try {
            final String url = extras.getString("url");
            String downloadEntityJson = extras.getString("download_entity");

            // Only URLs ending in .apk are handled. A null extras or url throws inside the try and
            // is only logged.
            if (url.endsWith(".apk")) {
                if (TextUtils.isEmpty(downloadEntityJson)) {
                    Logger.w("JDownloadBusiness", "try to download but download entry is null");
                    return;
                }
                DownloadTransferInfo downloadEntity = DownloadTransferInfo.parse(downloadEntityJson);
                if (downloadEntity == null) {
                    return;
                }
                // The web container's URL replaces the URL from the parsed JSON before transfer
                // runs.
                downloadEntity.setUrl(url);
                final int result = downloadEntity.transfer(activity);
                // A non-zero result is treated as an event code and reported with the ad target
                // and the current page; 0 reports nothing.
                if (result != 0) {
                    AdReporter.reportMsg(activity, new ReportEvent().setAdInfo(downloadEntity.getTarget())
                            .setPageName(JAdGlobal.getCurrentPage()).setEventCode(result));
                }
            }
        } catch (Throwable e) {
            Logger.w("JDownloadBusiness", "webLoading failed " + e.getMessage());
        }
    }

}
