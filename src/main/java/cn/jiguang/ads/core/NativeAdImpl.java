/*
 * Implements JNativeAd over three parts set through chaining setters. AdInfo holds identity and
 * position, AdMaterial holds the title, content, images and app name, and the BaseEntry template's
 * type picks the button text and interaction type through PageFilter. Rendering, listener binding
 * and destruction are forwarded to NativeAdRenderManager, NativeAdRenderHandler or JMessenger,
 * using JAdGlobal.getContext rather than a caller's context. Material and template must be set
 * before their getters or isValid are used. Only getSequence and getAdPosition tolerate a null
 * AdInfo.
 */
package cn.jiguang.ads.core;

import android.os.Bundle;
import android.view.View;

import cn.jiguang.ads.base.global.JAdGlobal;
import cn.jiguang.ads.base.handler.JMessenger;
import cn.jiguang.ads.nativ.JNativeAdObserver;
import cn.jiguang.ads.nativ.api.JNativeAd;
import cn.jiguang.ads.nativ.callback.OnNativeAdEventListener;
import cn.jiguang.union.ads.base.api.JAdImage;

import java.util.List;

/**
 * 信息流广告数据
 */
public class NativeAdImpl implements JNativeAd {

    // 基础信息
    public AdInfo adInfo;
    // 广告素材
    public AdMaterial material;
    // 交互模板
    public BaseEntry template;

    @Override
    public String getTitle() {
        return material.getTitle();
    }

    @Override
    public String getContent() {
        return material.getContent();
    }

    @Override
    public List<JAdImage> getImageList() {
        return material.getImageList();
    }

    @Override
    public String getSource() {
        return material.getAppName();
    }

    @Override
    public String getButtonText() {
        // The template type alone decides the label, so ads with the same template type show the
        // same button text.
        return PageFilter.getButtonText(template.getType());
    }

    @Override
    public int getInteractionType() {
        return PageFilter.getInteractionType(template.getType());
    }

    @Override
    public boolean isValid() {
        // Creative type 4 is accepted without any render or transfer check.
        if (getMaterial().getCreativeType() == 4) {
            return true;
        } else {
            // Otherwise two checks run in order: renderability first, then transfer preparation.
            // The first nonzero code is sent with the sequence as message 3206 and makes the ad
            // invalid, so calling isValid has side effects beyond its answer.
            Bundle bundle = new Bundle();
            bundle.putString("sequence", getSequence());
            int errorCode = NativeAdRenderManager.getInstance().checkRenderable(JAdGlobal.getContext(), this);
            if (errorCode != 0) {
                bundle.putInt("code", errorCode);
                JMessenger.getInstance().sendRemoteMessage(JAdGlobal.getContext(), JNativeAdObserver.FLAG_NATIVE, 3206, bundle, this);
                return false;
            }
            int result = NativeAdTransfer.getInstance().prepareTransfer(JAdGlobal.getContext(), this);
            if (result != 0) {
                bundle.putInt("code", result);
                JMessenger.getInstance().sendRemoteMessage(JAdGlobal.getContext(), JNativeAdObserver.FLAG_NATIVE, 3206, bundle, this);
                return false;
            }
            return true;
        }
    }

    @Override
    public void render() {
        NativeAdRenderManager.getInstance().startRender(JAdGlobal.getContext(), this);
    }

    @Override
    public void setOnNativeAdEventListener(OnNativeAdEventListener listener) {
        NativeAdRenderManager.getInstance().setEventListener(JAdGlobal.getContext(), this, listener);
    }

    @Override
    public void setOnNativeAdEventListener(View container, List<View> touchViews, OnNativeAdEventListener listener) {
        NativeAdRenderHandler.getInstance().render(JAdGlobal.getContext(), this, container, touchViews, listener);
    }

    @Override
    public void destroy() {
        // Destruction is posted as message 3204 with this ad as the payload rather than done in
        // place.
        JMessenger.getInstance().sendMainMessage(JAdGlobal.getContext(), JNativeAdObserver.FLAG_NATIVE, 3204, null, this);
    }

    public AdInfo getAdInfo() {
        return adInfo;
    }

    public NativeAdImpl setAdInfo(AdInfo adInfo) {
        this.adInfo = adInfo;
        return this;
    }

    @Override
    public String getSequence() {
        return adInfo != null ? adInfo.getSequence() : null;
    }

    @Override
    public String getAdPosition() {
        return adInfo != null ? adInfo.getAdPosition() : null;
    }

    public AdMaterial getMaterial() {
        return material;
    }

    public NativeAdImpl setMaterial(AdMaterial material) {
        this.material = material;
        return this;
    }

    public BaseEntry getTemplate() {
        return template;
    }

    public NativeAdImpl setTemplate(BaseEntry template) {
        this.template = template;
        return this;
    }

    @Override
    public String toString() {
        try {
            StringBuilder sb = new StringBuilder();
            sb.append(adInfo.toString()).append("\n");
            sb.append(material.toString());
            // The template is cast to the class that matches its type. A mismatched class or any
            // null part throws, and the catch then falls back to Object.toString. Types outside 1
            // to 4 add nothing after the material.
            switch (template.getType()) {
                case 1:
                    DeepLinkTransferInfo deeplink = (DeepLinkTransferInfo) template;
                    sb.append(deeplink.toString());
                    break;
                case 2:
                    WechatTransferInfo wechat = (WechatTransferInfo) template;
                    sb.append(wechat.toString());
                    break;
                case 3:
                    HtmlTransferInfo html = (HtmlTransferInfo) template;
                    sb.append(html.toString());
                    break;
                case 4:
                    sb.append(template.toString());
                    break;
            }
            return sb.toString();
        } catch (Throwable ex) {
            return super.toString();
        }
    }
}
