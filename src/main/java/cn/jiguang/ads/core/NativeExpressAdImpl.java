/*
 * Presents a native ad and its view container as a template ad. Content getters pass straight
 * through to the wrapped NativeAdImpl. Rendering, listener registration and destruction are handed
 * to the NativeExpressAdRender singleton, always with the global application context. isValid
 * first checks render resources and then prepares the transfer, and it reports the first nonzero
 * code as main message 3213. The material object is shared with the wrapped ad, so a size set here
 * changes that ad too.
 */
package cn.jiguang.ads.core;

import android.content.Context;
import android.os.Bundle;
import android.widget.FrameLayout;

import cn.jiguang.ads.base.global.JAdGlobal;
import cn.jiguang.ads.base.handler.JMessenger;
import cn.jiguang.ads.nativ.JNativeAdObserver;
import cn.jiguang.ads.nativ.api.JNativeAd;
import cn.jiguang.ads.nativ.api.JNativeExpressAd;
import cn.jiguang.ads.nativ.business.widget.JNativeExpressAdView;
import cn.jiguang.ads.nativ.callback.OnNativeExpressAdListener;
import cn.jiguang.union.ads.base.api.JAdImage;
import cn.jiguang.union.ads.base.api.JAdSize;

import java.util.List;

/**
 * 原生模板广告：广告视图与其信息流广告数据，渲染交给 NativeExpressAdRender
 */
public class NativeExpressAdImpl implements JNativeExpressAd {

    public final JNativeExpressAdView adContainer;
    public final NativeAdImpl nativeAd;

    public NativeExpressAdImpl(JNativeExpressAdView adContainer, JNativeAd nativeAd) {
        this.adContainer = adContainer;
        // The cast throws ClassCastException when given any JNativeAd that is not a NativeAdImpl.
        // A null passes through the cast unchanged.
        this.nativeAd = (NativeAdImpl) nativeAd;
    }

    public Context getContext() {
        // Every call into the render and transfer helpers gets this global context, not the
        // container view's own context.
        return JAdGlobal.getContext();
    }

    @Override
    public void render() {
        NativeExpressAdRender.getInstance().prepareRender(getContext(), this);
    }

    @Override
    public void setNativeExpressAdListener(OnNativeExpressAdListener adListener) {
        NativeExpressAdRender.getInstance().registerListener(getContext(), this, adListener);
    }

    /**
     * 检查失败时发送 3213（sequence、code）
     */
    @Override
    public boolean isValid() {
        int code = NativeExpressAdRender.getInstance().checkRenderResources(getContext(), this);
        if (code == 0) {
            // Transfer preparation runs only when the resource check returned 0, so a resource
            // failure's code is the one that gets reported.
            code = NativeAdTransfer.getInstance().prepareTransfer(getContext(), nativeAd);
        }
        if (code != 0) {
            Bundle bundle = new Bundle();
            bundle.putString("sequence", getSequence());
            bundle.putInt("code", code);
            // The message carries this ad as its object alongside the sequence and code, and it is
            // sent before false is returned.
            JMessenger.getInstance().sendMainMessage(getContext(), JNativeAdObserver.FLAG_NATIVE, 3213, bundle, this);
            return false;
        }
        return true;
    }

    @Override
    public void destroy() {
        NativeExpressAdRender.getInstance().destroy(getContext(), this);
    }

    public void setAdSize(JAdSize adSize) {
        // The size is stored in the shared material before the layout is resized, so the resize
        // step runs after the new size is in place.
        getMaterial().setAdSize(adSize);
        ExpressAdLayoutHelper.resizeAd(getContext(), this);
    }

    public JNativeExpressAdView getAdContainer() {
        return adContainer;
    }

    public FrameLayout getContainerView() {
        // This is the same object that getAdContainer returns, only typed as a FrameLayout.
        return adContainer;
    }

    public AdInfo getAdData() {
        return nativeAd.getAdInfo();
    }

    public AdMaterial getMaterial() {
        return nativeAd.getMaterial();
    }

    public void setMaterial(AdMaterial material) {
        nativeAd.setMaterial(material);
    }

    public BaseEntry getTemplate() {
        return nativeAd.getTemplate();
    }

    @Override
    public String getSequence() {
        return nativeAd.getSequence();
    }

    @Override
    public String getAdPosition() {
        return nativeAd.getAdPosition();
    }

    @Override
    public String getTitle() {
        return nativeAd.getTitle();
    }

    @Override
    public String getContent() {
        return nativeAd.getContent();
    }

    @Override
    public List<JAdImage> getImageList() {
        return nativeAd.getImageList();
    }

    @Override
    public String getSource() {
        return nativeAd.getSource();
    }

    @Override
    public String getButtonText() {
        return nativeAd.getButtonText();
    }

    @Override
    public int getInteractionType() {
        return nativeAd.getInteractionType();
    }
}
