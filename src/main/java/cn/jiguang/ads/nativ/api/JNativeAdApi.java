/*
 * Public entry point for native ads. init stops early on a JCore version below 320 or a null
 * context. It then initializes the base API and registers the transfer and native observers in
 * every process, but only the main process sends type 3000, which the observer turns into
 * NativeAdBusiness.initConfig. Both load methods run only in the main process, validate the slot,
 * and send a Pair of slot and listener as type -3100, which reaches
 * NativeAdLoader.handleLoadMessage.
 */
package cn.jiguang.ads.nativ.api;

import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;

import cn.jiguang.ads.base.global.JAdGlobal;
import cn.jiguang.ads.base.handler.JMessenger;
import cn.jiguang.ads.base.log.Logger;
import cn.jiguang.ads.base.d.JAdDynamic;
import cn.jiguang.ads.nativ.callback.OnNativeAdLoadListener;
import cn.jiguang.ads.nativ.callback.OnNativeExpressAdLoadListener;
import cn.jiguang.internal.JConstants;
import cn.jiguang.union.ads.base.api.JAdApi;

/**
 * 原生广告API
 */
public class JNativeAdApi {

    public static final String TAG = "JNativeAdApi";

    /**
     * Same value as JNativeAdObserver.FLAG_NATIVE, whose getFlag returns it.
     */
    public static final int FLAG_NATIVE = 2;

    /**
     * 初始化
     *
     * @param context
     */
    public static void init(Context context) {
        if (JConstants.SDK_VERSION_INT < 320) {
            Logger.ee(TAG, "The minimum support JCore SDK version is 320, current JCore version is " + JConstants.SDK_VERSION_INT);
            return;
        }
        if (context == null) {
            Logger.ww(TAG, "init - context is null");
            return;
        }
        JAdApi.init(context);
        JAdDynamic.getInstance().observerTransfer(context);
        JAdDynamic.getInstance().observerNative(context);

        // Observers are registered in every process, but the config message is sent from the main
        // process only.
        if (!JAdGlobal.isMainProcess(context)) {
            return;
        }
        JMessenger.getInstance().sendRemoteMessage(context, FLAG_NATIVE, 3000, null, null);
    }

    /****
     * 原生广告加载
     *
     * @param context
     * @param adSlot   广告位数据
     * @param adLoader 广告加载回调监听
     */
    public static void loadNativeAd(Context context, JNativeAdSlot adSlot, OnNativeAdLoadListener adLoader) {
        // In any other process the call returns silently, and nothing here invokes the listener.
        if (!JAdGlobal.isMainProcess(context)) {
            return;
        }
        if (adSlot == null) {
            Logger.ee(TAG, "loadNativeAd - adSlot is null");
            return;
        }
        // Only a LOADER_DEV slot needs a position, and both null and empty fail. The Builder
        // defaults to LOADER_DEV, so a slot built without setAdPosition stops here.
        if (JNativeAdSlot.LOADER_DEV == adSlot.getLoader() && TextUtils.isEmpty(adSlot.getAdPosition())) {
            Logger.ee(TAG, "loadNativeAd - ad position is null");
            return;
        }
        // The listener is not checked, so a null one is sent as is.
        Pair requestPair = new Pair(adSlot, adLoader);
        JMessenger.getInstance().sendRemoteMessage(context, FLAG_NATIVE, -3100, null, requestPair);
    }

    /**
     * 原生模板广告
     *
     * @param context
     * @param adSlot   广告位数据
     * @param adLoader 广告加载回调监听
     */
    public static void loadNativeExpressAd(Context context, JNativeAdSlot adSlot, OnNativeExpressAdLoadListener adLoader) {
        if (!JAdGlobal.isMainProcess(context)) {
            return;
        }
        if (adSlot == null) {
            Logger.ee(TAG, "loadNativeExpressAd failed - adSlot is null");
            return;
        }
        if (JNativeAdSlot.LOADER_DEV == adSlot.getLoader() &&TextUtils.isEmpty(adSlot.getAdPosition())) {
            Logger.ee(TAG, "loadNativeExpressAd failed - ad position is null");
            return;
        }

        Pair requestPair = new Pair(adSlot, adLoader);
        // Uses the same type -3100 as loadNativeAd, so both requests reach
        // NativeAdLoader.handleLoadMessage; only the listener type inside the Pair differs.
        JMessenger.getInstance().sendRemoteMessage(context, FLAG_NATIVE, -3100, null, requestPair);
    }

}
