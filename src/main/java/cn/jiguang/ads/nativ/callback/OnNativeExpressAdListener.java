package cn.jiguang.ads.nativ.callback;

import cn.jiguang.ads.base.callback.OnAdListener;
import cn.jiguang.ads.nativ.business.widget.JNativeExpressAdView;
import cn.jiguang.union.ads.base.api.JAdError;

/**
 * 模板原生广告回调监听类
 */
public abstract class OnNativeExpressAdListener implements OnAdListener {

    /**
     * 广告成功曝光后的回调
     *
     * @param adView 模板渲染view
     * @param width  模板view 渲染后的确切宽
     * @param height 模板view 渲染后的确切高
     */
    public abstract void onAdExposed(JNativeExpressAdView adView, int width, int height);

    /**
     * 点击广告后的回调
     *
     * @param adView 模板渲染view
     */
    public void onAdClicked(JNativeExpressAdView adView) {

    }

    /**
     * 关闭广告的回调
     */
    public void onAdClose(JNativeExpressAdView adView) {

    }

    /**
     * 广告错误监听
     *
     * @param error @JAdError
     */
    @Override
    public void onError(JAdError error) {
    }

    /**
     * This overload also carries the failing view. Like every callback here except onAdExposed, it
     * does nothing unless overridden.
     */
    public void onError(JAdError error, JNativeExpressAdView jNativeExpressAdView) {
    }
}
