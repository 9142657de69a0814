/*
 * Checks whether a native express ad request may load and, on load success, turns the loaded
 * native ads into express views for the caller's listener. isLoadEnable gates requests by style
 * and requested height. onLoadSuccess reads width and height from the message bundle and applies
 * them to each ad's material. It then wraps each ad in a JNativeExpressAdView and passes the list
 * to an OnNativeExpressAdLoadListener.
 */
package cn.jiguang.ads.core;

import android.content.Context;
import android.os.Bundle;
import android.util.Pair;

import cn.jiguang.ads.base.callback.OnAdListener;
import cn.jiguang.ads.base.log.Logger;
import cn.jiguang.ads.nativ.api.JNativeAd;
import cn.jiguang.ads.nativ.api.JNativeAdSlot;
import cn.jiguang.ads.nativ.business.widget.JNativeExpressAdView;
import cn.jiguang.ads.nativ.callback.OnNativeExpressAdLoadListener;
import cn.jiguang.union.ads.base.api.JAdSize;

import java.util.ArrayList;
import java.util.List;

public class NativeExpressAdLoader {

    public static volatile NativeExpressAdLoader instance;

    public static NativeExpressAdLoader getInstance() {
        if (instance == null) {
            synchronized (NativeExpressAdLoader.class) {
                if (instance == null) {
                    instance = new NativeExpressAdLoader();
                }
            }
        }
        return instance;
    }

    public boolean isLoadEnable(Context context, JNativeAdSlot adSlot) {
        try {
            int adStyle = adSlot.getAdStyle();
            // Only style 6 is height-checked; every other style is allowed.
            if (adStyle != 6) {
                return true;
            }
            int acceptedHeight = adSlot.getAdSize().getHeight();
            int minHeight = ExpressAdLayoutHelper.minHeightDp;
            // A non-positive height passes, as does one at or above minHeightDp; only a positive
            // height below the minimum is logged and rejected.
            if (acceptedHeight <= 0 || acceptedHeight >= minHeight) {
                return true;
            }
            Logger.ee("JNativeExpressAdLoader",
                    "native express load failed, because express view accepted height should not less than " + minHeight
                            + "dp, current is " + acceptedHeight + "dp");
            return false;
        } catch (Throwable e) {
            Logger.w("JNativeExpressAdLoader", "isLoadEnable failed, error: " + e.getMessage());
            return true;
        }
    }

    @SuppressWarnings("unchecked")
    public void onLoadSuccess(Context context, Bundle msgData, Object data) {
        try {
            msgData.getString("sequence");
            // Missing sizes default to -1 for width and -2 for height, and those values are then
            // set on every ad.
            int expressWidth = msgData.getInt("width", -1);
            int expressHeight = msgData.getInt("height", -2);

            // data must be a Pair of the ad list and its listener, and each ad must be a
            // NativeAdImpl; a wrong type throws and is caught below, so the listener is never
            // called.
            Pair<List<JNativeAd>, OnAdListener> result = (Pair<List<JNativeAd>, OnAdListener>) data;
            List<JNativeAd> nativeDataList = result.first;
            OnAdListener listener = result.second;

            List<JNativeExpressAdView> expressAdViews = new ArrayList<>();
            for (JNativeAd nativeData : nativeDataList) {
                NativeAdImpl adData = (NativeAdImpl) nativeData;
                adData.getMaterial().setAdSize(new JAdSize(expressWidth, expressHeight));
                JNativeExpressAdView adView = new JNativeExpressAdView(context, adData);
                expressAdViews.add(adView);
            }
            // Listeners of any other type get no callback, though the success log still runs.
            if (listener instanceof OnNativeExpressAdLoadListener) {
                ((OnNativeExpressAdLoadListener) listener).onLoaded(expressAdViews);
            }
            Logger.dd("JNativeExpressAdLoader", "native express ad load success, adSize[" + expressWidth + "," + expressHeight
                    + "], dataSize: " + nativeDataList.size());

        } catch (Throwable e) {
            Logger.w("JNativeExpressAdLoader", "onLoadSuccess deal failed, error: " + e.getMessage());
        }
    }
}
