/*
 * Exposes an ad to a template WebView: the page reads the ad's material data through getData and
 * reports user actions through onAction. onAction forwards them, with this bridge's context and
 * ad, to the AdActionListener.
 */
package cn.jiguang.ads.core;

import android.content.Context;
import android.webkit.JavascriptInterface;

/**
 * 模板页面的 JS 接口（"JPushWeb"）：getData 给出模板数据（图片为本地路径），onAction 回传交互：
 * 0 关闭，1 点击并保留，2 点击并关闭
 */
public class WebJsBridge {

    public final Context context;
    public final NativeAdImpl nativeAd;
    public final AdActionListener listener;

    public WebJsBridge(Context context, NativeAdImpl nativeAd, AdActionListener listener) {
        this.context = context;
        this.nativeAd = nativeAd;
        this.listener = listener;
    }

    /**
     * Only methods marked with this annotation can be called from page script.
     */
    @JavascriptInterface
    public String getData() {
        return nativeAd.getMaterial().getData();
    }

    @JavascriptInterface
    public void onAction(int action, int downX, int downY, int upX, int upY) {
        // Passes the action code with the touch-down and touch-up coordinates reported by the
        // page.
        listener.onAdAction(context, action, nativeAd, downX, downY, upX, upY);
    }
}
