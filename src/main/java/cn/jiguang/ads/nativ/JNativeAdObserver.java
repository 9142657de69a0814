/*
 * Routes native-ad messages, identified by an integer type, for the component whose flag is 2.
 * dispatchMessage picks a channel: some types go to the remote side and others to the main side
 * through JMessenger, each tagged with FLAG_NATIVE. handleMessage maps each type to one call on a
 * singleton in the core package, covering loading, template loading, rendering, action dispatch,
 * transfer, or the NativeAdBusiness timer and config. Every type that dispatchMessage forwards
 * also has a case in handleMessage. Types with no case in a switch are dropped without a log.
 */
package cn.jiguang.ads.nativ;

import android.content.Context;
import android.os.Bundle;

import cn.jiguang.ads.base.handler.JMessenger;
import cn.jiguang.ads.base.observer.JObserver;
import cn.jiguang.ads.core.ActionDispatcher;
import cn.jiguang.ads.core.NativeAdBusiness;
import cn.jiguang.ads.core.NativeAdLoader;
import cn.jiguang.ads.core.NativeAdLoaderDev;
import cn.jiguang.ads.core.NativeAdLoaderSdk;
import cn.jiguang.ads.core.NativeAdTransfer;
import cn.jiguang.ads.core.NativeExpressAdLoader;
import cn.jiguang.ads.core.NativeExpressAdRender;

public class JNativeAdObserver extends JObserver {

    /**
     * getFlag reports this value and every forwarded message carries it; JNativeAdApi sends its
     * messages with the same value 2.
     */
    public static final int FLAG_NATIVE = 2;

    @Override
    public int getFlag() {
        return FLAG_NATIVE;
    }

    @Override
    public void dispatchMessage(Context context, int type, Bundle option, Object extra) {
        switch (type) {
            // message to remote
            case 34:
            case 35:
            case 105:
            case 1013:
            case 1014:
                JMessenger.getInstance().sendRemoteMessage(context, FLAG_NATIVE, type, option, extra);
                break;
            case 1001:
            case 1003:
            case 1004:
            case 1006:
                // message to main
                JMessenger.getInstance().sendMainMessage(context, FLAG_NATIVE, type, option, extra);
                break;
            default:
                // can't handle
                break;
        }
    }

    @Override
    public void handleMessage(Context context, int type, Bundle option, Object extra) {
        // Negative types go to failure callbacks, except -3100, which JNativeAdApi uses for load
        // requests with a Pair of slot and listener in extra. -3101, -3201, -3211 and -3301 each
        // mirror the positive type that reaches the same object's success callback. Positive 3xxx
        // types carry the start, success and state steps, such as 3000 from JNativeAdApi.init.
        switch (type) {
            case -3301:
                NativeAdTransfer.getInstance().onTransferFailed(context, option, extra);
                break;
            case -3211:
                NativeExpressAdRender.getInstance().onRenderFailed(context, option, extra);
                break;
            case -3201:
                ActionDispatcher.getInstance().onRenderFailed(context, option, extra);
                break;
            case -3101:
                NativeAdLoader.getInstance().onLoadFailed(context, option, extra);
                break;
            case -3100:
                // Only extra is passed on; option is not used for a load request.
                NativeAdLoader.getInstance().handleLoadMessage(context, extra);
                break;
            case 34:
                // 34, 35 and 105 are the types that dispatchMessage sends to the remote side. Each
                // goes to a different loader: the dev loader, the sdk loader and NativeAdLoader.
                NativeAdLoaderDev.getInstance().receiveDevResponse(context, option);
                break;
            case 35:
                NativeAdLoaderSdk.getInstance().onMessage(context, option);
                break;
            case 105:
                NativeAdLoader.getInstance().onMessage(context, option);
                break;
            case 1001:
                NativeAdBusiness.getInstance().onAttach(context);
                break;
            // 1003 and 1004 are a pair. One starts the timer, stops the renders the page blocks and
            // pauses loading; the other stops the timer, resets the last page and resumes, in the
            // same order.
            case 1003:
                NativeAdBusiness.getInstance().startTimer(context, type);
                ActionDispatcher.getInstance().onPageResume(context, extra);
                NativeAdLoader.getInstance().pause(context);
                break;
            case 1004:
                NativeAdBusiness.getInstance().stopTimer(context, type);
                ActionDispatcher.getInstance().onPagePause(context, extra);
                NativeAdLoader.getInstance().resume(context);
                break;
            case 1006:
                NativeAdBusiness.getInstance().dispatchEvent(context, extra);
                break;
            case 1013:
                // Each timer call receives the message type, so NativeAdBusiness gets 1013 here
                // where the same startTimer call above gets 1003.
                NativeAdBusiness.getInstance().startTimer(context, type);
                break;
            case 1014:
                NativeAdBusiness.getInstance().stopTimer(context, type);
                break;
            case 3000:
                NativeAdBusiness.getInstance().initConfig(context);
                break;
            case 3013:
                // Timer ticks arrive as 3013, with their data in option rather than extra.
                NativeAdBusiness.getInstance().onTimerTick(context, option);
                break;
            case 3100:
                NativeAdLoader.getInstance().sendRequest(context, extra);
                break;
            case 3101:
                NativeAdLoader.getInstance().onLoadSuccess(context, option, extra);
                break;
            case 3102:
                // 3102 goes to the template loader, while 3101 goes to NativeAdLoader.
                NativeExpressAdLoader.getInstance().onLoadSuccess(context, option, extra);
                break;
            case 3200:
                ActionDispatcher.getInstance().onRenderStart(context, extra);
                break;
            case 3201:
                ActionDispatcher.getInstance().onRenderSuccess(context, extra);
                break;
            case 3202:
                ActionDispatcher.getInstance().onRenderAvailable(context, extra);
                break;
            case 3203:
                ActionDispatcher.getInstance().onRenderDismiss(context, option, extra);
                break;
            case 3204:
                ActionDispatcher.getInstance().onRenderFinish(context, option, extra);
                break;
            case 3205:
                ActionDispatcher.getInstance().onRenderSetClick(context, option, extra);
                break;
            case 3206:
                ActionDispatcher.getInstance().onRenderUnavailable(context, option, extra);
                break;
            case 3210:
                // 3210 to 3213 are the template render steps on NativeExpressAdRender, separate
                // from the 3200 to 3206 render events handled by ActionDispatcher.
                NativeExpressAdRender.getInstance().startRender(context, option, extra);
                break;
            case 3211:
                NativeExpressAdRender.getInstance().onRenderSuccess(context, option, extra);
                break;
            case 3212:
                NativeExpressAdRender.getInstance().onRenderAvailable(context, option, extra);
                break;
            case 3213:
                NativeExpressAdRender.getInstance().onRenderUnavailable(context, option, extra);
                break;
            case 3300:
                NativeAdTransfer.getInstance().transfer(context, extra);
                break;
            case 3301:
                NativeAdTransfer.getInstance().onTransferSuccess(context, option, extra);
                break;
            default:
                // can't handle
                break;
        }
    }
}
