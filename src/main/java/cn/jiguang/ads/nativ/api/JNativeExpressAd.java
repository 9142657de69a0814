/*
 * A template-style native ad. Callers set an OnNativeExpressAdListener, render, check isValid and
 * destroy it, with title, content and images redeclared from JAd; ViewBindStatusListener declares
 * attach, detach and temporary-detach callbacks.
 */
package cn.jiguang.ads.nativ.api;

import cn.jiguang.ads.nativ.callback.OnNativeExpressAdListener;
import cn.jiguang.union.ads.base.api.JAd;
import cn.jiguang.union.ads.base.api.JAdImage;

import java.util.List;

public interface JNativeExpressAd extends JAd {

    void render();

    void setNativeExpressAdListener(OnNativeExpressAdListener adListener);

    boolean isValid();

    void destroy();

    @Override
    String getTitle();

    @Override
    String getContent();

    @Override
    List<JAdImage> getImageList();

    interface ViewBindStatusListener {
        void onAttachedToWindow();

        void onDetachedFromWindow();

        void onStartTemporaryDetach();

        void onFinishTemporaryDetach();
    }
}
