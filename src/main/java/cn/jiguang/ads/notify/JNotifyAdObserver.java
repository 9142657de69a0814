/*
 * Routes notify-ad messages by integer key under the flag FLAG_NOTIFY. dispatchMessage passes a
 * fixed set of keys on through JMessenger under that flag, handleMessage maps keys to the
 * NotifyAdLoader, NotifyAdBusiness and NotifyAdRenderer singletons, and
 * handleMessageOnRemoteProcess acts on key 2016 alone. JNotifyAdApi sends key 2000 from init and
 * key -2100 from loadNotifyAd, the latter carrying a slot and listener pair; handleMessage hands
 * these to NotifyAdBusiness.init and NotifyAdLoader.handleLoadMessage.
 */
package cn.jiguang.ads.notify;

import android.content.Context;
import android.os.Bundle;

import cn.jiguang.ads.base.global.JAdGlobal;
import cn.jiguang.ads.base.handler.JMessenger;
import cn.jiguang.ads.base.observer.JObserver;
import cn.jiguang.ads.core.AdInitializer;
import cn.jiguang.ads.core.NotifyAdBusiness;
import cn.jiguang.ads.core.NotifyAdLoader;
import cn.jiguang.ads.core.NotifyAdRenderer;

public class JNotifyAdObserver extends JObserver {
    /**
     * Returned by getFlag, and used as the flag on every message that this observer and
     * JNotifyAdApi send through JMessenger.
     */
    public static final int FLAG_NOTIFY = 0x00000001;

    @Override
    public int getFlag() {
        return FLAG_NOTIFY;
    }

    @Override
    public void dispatchMessage(Context context, int key, Bundle bundle, Object object) {
        // Only these messages are passed on through the messenger
        switch (key) {
            // Keys 34, 35 and 1012 are passed on here although handleMessage has no case for them.
            case 34:
            case 35:
            case 105:
            case 1011:
            case 1012:
            case 1013:
            case 1014:
            case 2014:
            case 2015:
            case 2016:
                // The bundle and object go on as they were received, with the key unchanged.
                JMessenger.getInstance().sendRemoteMessage(context, FLAG_NOTIFY, key, bundle, object);
                break;
            default:
                break;
        }
    }

    @Override
    public void handleMessage(Context context, int key, Bundle data, Object obj) {
        // There is no default case, so any key not listed here, such as 1012 or a forwarded 34, is
        // ignored.
        switch (key) {
            // Negative and positive keys lead to different calls: -2100 carries a load request
            // from loadNotifyAd into handleLoadMessage while 2100 goes to sendSdkRequest, and
            // -2101 reports a failed load while 2101 reports a successful one.
            case -2101:
                NotifyAdLoader.getInstance().onLoadFailed(context, data, obj);
                break;
            case -2100:
                NotifyAdLoader.getInstance().handleLoadMessage(context, obj);
                break;
            case 105:
                NotifyAdLoader.getInstance().onMessage(context, data);
                break;
            case 1011:
                NotifyAdBusiness.getInstance().onEnterForeground(context);
                break;
            case 1013:
                NotifyAdBusiness.getInstance().startTimer(context);
                break;
            case 1014:
                NotifyAdBusiness.getInstance().stopTimer(context);
                break;
            case 2000:
                NotifyAdBusiness.getInstance().init(context);
                break;
            case 2013:
                NotifyAdBusiness.getInstance().onTimer(context, data);
                break;
            case 2014:
                NotifyAdBusiness.getInstance().handleDelayNotify(context);
                break;
            case 2015:
                NotifyAdBusiness.getInstance().handleNotifyIntent(context, obj);
                break;
            case 2016:
                NotifyAdBusiness.getInstance().handleFbNotify(context, data);
                break;
            case 2100:
                NotifyAdLoader.getInstance().sendSdkRequest(context, obj);
                break;
            case 2101:
                NotifyAdLoader.getInstance().onLoadSuccess(context, data, obj);
                break;
            case 2200:
                NotifyAdRenderer.getInstance().onAdRenderedEvent(context, obj);
                break;
            case 2201:
                NotifyAdRenderer.getInstance().onAdRendered(context, obj);
                break;
            case 2202:
                NotifyAdRenderer.getInstance().notifyClicked(context, obj);
                break;
        }
    }

    /**
     * Only key 2016 is handled in the remote process, and the bundle must not be null. It is
     * changed in place and then sent twice, unless this process is also the main one.
     */
    @Override
    public void handleMessageOnRemoteProcess(Context context, int key, Bundle data, Object obj) {
        switch (key) {
            case 2016:
                // In one process the main process has handled it already; sending it there again
                // would come back here.
                if (JAdGlobal.isMainProcess(context)) {
                    break;
                }
                // The original key is kept under "what" because the message below travels under
                // key 1101, and AdInitializer then receives the same changed bundle.
                data.putInt("what", key);
                JMessenger.getInstance().sendRemoteMessage(context, FLAG_NOTIFY,
                        1101, data, null);
                AdInitializer.getInstance().sendToMainProcess(context, data);
                break;
        }
    }
}
