/*
 * Routes action codes under flag 9 to download, install and activity handlers. dispatchMessage
 * handles a set of negative codes locally: download notification actions go to DownloadManager,
 * APK installs go to DownloadServiceHelper, and -1001 to -1006 go to ActivityBusiness lifecycle
 * calls. Any other code is forwarded with the same flag to the remote process. There,
 * handleMessageOnRemoteProcess handles the listed positive codes through the download singletons.
 */
package cn.jiguang.ads.transfer;

import android.content.Context;
import android.os.Bundle;

import cn.jiguang.ads.base.handler.JMessenger;
import cn.jiguang.ads.base.observer.JObserver;
import cn.jiguang.ads.core.ActivityBusiness;
import cn.jiguang.ads.core.DownloadBusiness;
import cn.jiguang.ads.core.DownloadManager;
import cn.jiguang.ads.core.DownloadServiceHelper;

public class JTransferObserver extends JObserver {

    /**
     * Returned by getFlag and passed along when an unhandled action is forwarded to the remote
     * process, so the message keeps this observer's flag.
     */
    public static final int FLAG_TRANSFER = 9;

    @Override
    public int getFlag() {
        return FLAG_TRANSFER;
    }

    @Override
    public void dispatchMessage(Context context, int action, Bundle params, Object result) {
        switch (action) {
            // These four codes share one handler, so the action value itself is passed on for
            // DownloadManager to tell them apart.
            case -1202:
            case -1201:
            case -1103:
            case -1102:
                DownloadManager.getInstance().onDownloadNotifyAction(context, action, result);
                break;
            case -1101:
                DownloadServiceHelper.getInstance().onApkInstalled(context, result);
                break;
            // Codes -1001 to -1006 map one-to-one onto ActivityBusiness lifecycle callbacks, and
            // each callback gets both params and result.
            case -1001:
                ActivityBusiness.getInstance().onCreate(context, params, result);
                break;
            case -1002:
                ActivityBusiness.getInstance().onStart(context, params, result);
                break;
            case -1003:
                ActivityBusiness.getInstance().onResume(context, params, result);
                break;
            case -1004:
                ActivityBusiness.getInstance().onPause(context, params, result);
                break;
            case -1005:
                ActivityBusiness.getInstance().onBackPressed(context, params, result);
                break;
            case -1006:
                ActivityBusiness.getInstance().onDestroy(context, params, result);
                break;
            default:
                // Actions without a local handler are forwarded to the remote process
                JMessenger.getInstance().sendRemoteMessage(context, JTransferObserver.FLAG_TRANSFER, action, params, result);
        }
    }

    @Override
    public void handleMessageOnRemoteProcess(Context context, int action, Bundle params, Object result) {
        // There is no default branch here, so unlisted codes are dropped silently instead of being
        // forwarded the way dispatchMessage forwards them.
        switch (action) {
            case 1000:
                DownloadBusiness.getInstance().registerInstallReceiver(context);
                break;
            case 1011:
                DownloadServiceHelper.getInstance().onChangeToForeground(context);
                break;
            case 1015:
                DownloadBusiness.getInstance().handleMessage(context, result);
                break;
            case 1201:
                DownloadBusiness.getInstance().handleWebLoading(context, params);
                break;
            case 9001:
                DownloadManager.getInstance().executeTaskOnService(context, params);
                break;
            case 9002:
                DownloadManager.getInstance().cacheInstallInfo(context, params);
                break;
            case 9003:
                DownloadManager.getInstance().onNotificationClick(context, params);
                break;
        }
    }

}
