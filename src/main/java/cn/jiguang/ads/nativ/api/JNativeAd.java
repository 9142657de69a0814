/*
 * A native ad object. Callers attach an event listener, optionally with a container view and the
 * views that count as clicks, then call render, check isValid and finally destroy it; the content
 * getters are redeclared from JAd.
 */
package cn.jiguang.ads.nativ.api;

import android.view.View;

import cn.jiguang.ads.nativ.callback.OnNativeAdEventListener;
import cn.jiguang.union.ads.base.api.JAd;
import cn.jiguang.union.ads.base.api.JAdImage;

import java.util.List;

public interface JNativeAd extends JAd {

    void setOnNativeAdEventListener(OnNativeAdEventListener listener);

    void setOnNativeAdEventListener(View containerView, List<View> clickViews, OnNativeAdEventListener listener);

    void render();

    boolean isValid();

    void destroy();

    @Override
    String getTitle();

    @Override
    String getContent();

    @Override
    List<JAdImage> getImageList();

    @Override
    String getSource();

    @Override
    String getButtonText();

    @Override
    int getInteractionType();
}
