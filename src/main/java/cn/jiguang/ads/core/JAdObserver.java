/*
 * Routes numeric message codes to ad subsystems across a main and a remote process.
 * dispatchMessage hands each message to JMessenger tagged with FLAG_CORE, and handleMessage or
 * handleMessageOnRemoteProcess then acts on it on the matching side. Both handlers update the
 * foreground and TCP-connecting flags in JAdGlobal and drive AdInitializer steps. On the main
 * side, code 1013 (logged as ON_TCP_CONNECTED) starts list loading, probing and reporting, then
 * sends a bundle holding what=1013 as message 1103. Codes neither switch lists are ignored.
 */
package cn.jiguang.ads.core;

import android.content.Context;
import android.os.Bundle;

import cn.jiguang.ads.base.global.JAdGlobal;
import cn.jiguang.ads.base.handler.JMessenger;
import cn.jiguang.ads.base.log.Logger;
import cn.jiguang.ads.base.observer.JObserver;
import cn.jiguang.ads.base.observer.JObserverManager;

public class JAdObserver extends JObserver {

    public static final String TAG = "JAdObserver";
    /**
     * Returned by getFlag and attached to every message this observer sends, so it identifies this
     * observer to the messaging layer.
     */
    public static final int FLAG_CORE = 0;

    @Override
    public int getFlag() {

        return FLAG_CORE;
    }

    @Override
    public void dispatchMessage(Context context, int msgType, Bundle data, Object object) {

        // Delivery is left entirely to JMessenger; this observer only adds its flag.
        JMessenger.getInstance().sendRemoteMessage(context, FLAG_CORE, msgType, data, object);
    }

    @Override
    public void handleMessage(Context context, int msgType, Bundle data, Object object) {

        // Main-process side: each listed code maps to one action, and any other code falls through
        // and is dropped.
        switch (msgType) {
            case 1013:
                handleForTcpConnected(context);
                break;
            case 1011:
                // The foreground time is taken when the message is handled here, not when it was
                // sent.
                JAdGlobal.setForeground(true);
                JAdGlobal.setForegroundTime(System.currentTimeMillis());
                break;
            case 1012:
                JAdGlobal.setForeground(false);
                break;
            case 1014:
                JAdGlobal.setTcpConnecting(false);
                break;
            case 1000:
                AdInitializer.getInstance().initOnMainProcess(context);
                // When JAdGlobal reports no separate remote process, the remote-side
                // initialisation also runs here, right after the main-side one.
                if (!JAdGlobal.hasRemoteProcess(context)) {
                    AdInitializer.getInstance().initOnRemoteProcess(context, object);
                }
                break;
            case 1202:
                JProbeBusiness.getInstance().probe(context);
                break;
            case 1102:
                AdInitializer.getInstance().receiveOnMainProcess(context, data, object);
                break;
            case 1103:
                AdInitializer.getInstance().sendToRemoteProcess(context, data);
                break;
            case 1106:
                AdReporter.dispatchReport(context, data, object);
                break;
            case 1107:
                MonitorLinkReporter.onReportResponse(context, data, object);
                break;
            case 1203:
                AdProtocol.getInstance().updateDeviceInfo(context, data);
                break;
        }
    }

    @Override
    public void handleMessageOnRemoteProcess(Context context, int msgType, Bundle data, Object object) {

        // Remote-process side. It shares the foreground and connecting-flag handling with the main
        // side but uses a different set of AdInitializer calls.
        switch (msgType) {
            case 1013:
                Logger.d(TAG, "ON_TCP_CONNECTED - Remote observerNameQueue:"
                        + JObserverManager.getInstance().observerQueue);

                JAdGlobal.setTcpConnecting(true);
                AdInitializer.getInstance().initOnRemoteProcess(context, object);
                break;
            case 1011:
                JAdGlobal.setForeground(true);
                JAdGlobal.setForegroundTime(System.currentTimeMillis());
                break;
            case 1012:
                JAdGlobal.setForeground(false);
                break;
            case 1014:
                JAdGlobal.setTcpConnecting(false);
                break;
            case 1101:
                AdInitializer.getInstance().sendToMainProcess(context, data);
                break;
            case 1105:
                AdInitializer.getInstance().forwardBundle(context, data);
                break;
            case 1000:
                // Here initOnRemoteProcess is given the Bundle, whereas case 1013 and the
                // main-side fallback pass the Object argument.
                AdInitializer.getInstance().initOnRemoteProcess(context, data);
                break;
            case 1104:
                AdInitializer.getInstance().receiveOnRemoteProcess(context, data, object);
                // Device info is sent only after receiveOnRemoteProcess has returned.
                AdInitializer.getInstance().sendDeviceInfo(context);
                break;
        }
    }

    /**
     * Main-side work for code 1013. Observers are registered for the remote side first, then the
     * connecting flag is set, then loading, probing and the start report run.
     */
    private void handleForTcpConnected(Context context) {

        Logger.d(TAG, "ON_TCP_CONNECTED - Main observerNameQueue:"
                + JObserverManager.getInstance().observerQueue);

        JObserverManager.getInstance().observerAllForRemote();

        JAdGlobal.setTcpConnecting(true);

        AdListBusiness.getInstance().loadList(context);
        JProbeBusiness.getInstance().sendProbeMessage(context);

        AdReporter.reportStart(context);

        // The remote side learns of the connection through message 1103, whose bundle carries the
        // original code under "what", with no object attached.
        Bundle data = new Bundle();
        data.putInt("what", 1013);
        JMessenger.getInstance().sendRemoteMessage(context, FLAG_CORE, 1103, data, null);
    }
}
