/*
 * Base callback for native ad events: subclasses must implement onAdExposed, while the click
 * callback and both error overloads do nothing by default.
 */
package cn.jiguang.ads.nativ.callback;

import android.view.View;

import cn.jiguang.ads.base.callback.OnAdListener;
import cn.jiguang.ads.nativ.api.JNativeAd;
import cn.jiguang.union.ads.base.api.JAdError;

public abstract class OnNativeAdEventListener implements OnAdListener {

    /**
     * 广告暴露监听
     *
     * @param nativeAd 原生广告数据
     */
    public abstract void onAdExposed(JNativeAd nativeAd);

    /**
     * 广告点击事件监听
     *
     * @param clickView 与广告发生交互的view
     */
    public void onAdClicked(View clickView) {
    }

    /**
     * 广告错误监听
     *
     * @param error 广告错误
     */
    @Override
    public void onError(JAdError error) {
    }

    /**
     * A separate overload, not an override; neither onError calls the other, so each must be
     * overridden on its own.
     */
    public void onError(JAdError error, JNativeAd nativeAd) {
    }
}
