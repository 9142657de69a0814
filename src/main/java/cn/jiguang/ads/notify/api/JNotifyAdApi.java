/*
 * Static entry point for notify ads. init requires JCore version 320 or later and a non-null
 * context, then initializes the base API, registers the core and notify observers through
 * JAdDynamic, and only after that posts key 2000 under the notify flag. loadNotifyAd runs only in
 * the main process and posts its slot and listener together as one Pair under key -2100, which
 * JNotifyAdObserver.handleMessage hands to NotifyAdLoader.handleLoadMessage.
 */
package cn.jiguang.ads.notify.api;

import android.content.Context;
import android.util.Pair;

import cn.jiguang.ads.base.global.JAdGlobal;
import cn.jiguang.ads.base.handler.JMessenger;
import cn.jiguang.ads.base.log.Logger;
import cn.jiguang.ads.base.d.JAdDynamic;
import cn.jiguang.ads.notify.JNotifyAdObserver;
import cn.jiguang.ads.notify.callback.OnNotifyAdLoadListener;
import cn.jiguang.internal.JConstants;
import cn.jiguang.union.ads.base.api.JAdApi;

public class JNotifyAdApi {
    public static final String TAG = "JNotifyAdApi";

    /**
     * 开启广告sdk
     */
    public static void init(Context context) {
        // The version check runs first, so an old JCore is reported even when the context is also
        // null.
        if (JConstants.SDK_VERSION_INT < 320) {
            Logger.ee(TAG, "The minimum support JCore SDK version is 320, current JCore version is "
                    + JConstants.SDK_VERSION_INT);
            return;
        }

        if (context == null) {
            Logger.ee(TAG, "init - context is null");
            return;
        }

        JAdApi.init(context);
        JAdDynamic.getInstance().observerCore(context);
        JAdDynamic.getInstance().observerNotify(context);
        // 通知SDK初始化
        JMessenger.getInstance().sendRemoteMessage(context, JNotifyAdObserver.FLAG_NOTIFY,
                2000, null, null);
    }

    /**
     * 加载通知广告。
     *
     * @param context   Context
     * @param notifySlot JNotifyAdSlot
     * @param listener  info listener
     */
    public static void loadNotifyAd(Context context, JNotifyAdSlot notifySlot,
                                       OnNotifyAdLoadListener listener) {
        if (!JAdGlobal.isMainProcess(context)) {
            Logger.ee(TAG, "loadNotifyAd failed, load ad must in main process");
            return;
        }

        // Neither the slot nor the listener is checked for null; both travel as the message
        // object, and no bundle is sent.
        Pair<JNotifyAdSlot, OnNotifyAdLoadListener> adLoadPair = new Pair<>(notifySlot, listener);
        JMessenger.getInstance().sendRemoteMessage(context, JNotifyAdObserver.FLAG_NOTIFY,
                -2100, null, adLoadPair);
    }
}
