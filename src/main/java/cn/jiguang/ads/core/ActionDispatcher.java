/*
 * Routes native-ad render events. For events that apply to both kinds, ads whose AdInfo adType is
 * 2 go to NativeAdRenderManager and the others go to NativeAdRenderHandler. Page events carry the
 * page as a String, and render events carry the ad as a NativeAdImpl in the Object argument.
 * Callers must pass exactly those types, or the casts throw ClassCastException.
 */
package cn.jiguang.ads.core;

import android.content.Context;
import android.os.Bundle;

/**
 * 信息流渲染消息分发：SDK 渲染（adType 为 2）交给 NativeAdRenderManager，开发者渲染交给
 * NativeAdRenderHandler
 */
public class ActionDispatcher {

    public static volatile ActionDispatcher instance;

    public static ActionDispatcher getInstance() {
        if (instance == null) {
            synchronized (ActionDispatcher.class) {
                if (instance == null) {
                    instance = new ActionDispatcher();
                }
            }
        }
        return instance;
    }

    /**
     * Throws NullPointerException if the ad or its AdInfo is null; any adType other than 2,
     * including the default 0, counts as developer rendering.
     */
    public static boolean isSdkRender(NativeAdImpl nativeAd) {
        return nativeAd.getAdInfo().adType == 2;
    }

    // -3201 渲染失败
    public void onRenderFailed(Context context, Bundle bundle, Object obj) {
        NativeAdImpl nativeAd = (NativeAdImpl) obj;
        if (isSdkRender(nativeAd)) {
            NativeAdRenderManager.getInstance().onRenderFailed(context, bundle, nativeAd);
        } else {
            NativeAdRenderHandler.getInstance().onRenderFailed(context, bundle, nativeAd);
        }
    }

    // 1003 页面恢复
    public void onPageResume(Context context, Object page) {
        NativeAdRenderManager.getInstance().stopBlockedRenders(context, (String) page);
    }

    // 1004 页面暂停
    public void onPagePause(Context context, Object page) {
        NativeAdRenderManager.getInstance().resetLastPage(context, (String) page);
    }

    // 1006 页面销毁
    public void onPageDestroy(Context context, Object page) {
        // Destroy is the only page event sent to both handlers, so each one clears its own state
        // for the page.
        NativeAdRenderManager.getInstance().destroyAllRenders(context, (String) page);
        NativeAdRenderHandler.getInstance().destroyPage(context, (String) page);
    }

    // 3200 开始渲染
    public void onRenderStart(Context context, Object obj) {
        // Render start always goes to NativeAdRenderManager, whatever the ad's adType.
        NativeAdRenderManager.getInstance().renderAd(context, (NativeAdImpl) obj);
    }

    // 3201 渲染成功
    public void onRenderSuccess(Context context, Object obj) {
        NativeAdImpl nativeAd = (NativeAdImpl) obj;
        if (isSdkRender(nativeAd)) {
            NativeAdRenderManager.getInstance().onRenderSuccess(context, nativeAd);
        } else {
            NativeAdRenderHandler.getInstance().onRenderSuccess(context, nativeAd);
        }
    }

    // 3202 渲染可见
    public void onRenderAvailable(Context context, Object obj) {
        NativeAdImpl nativeAd = (NativeAdImpl) obj;
        if (isSdkRender(nativeAd)) {
            NativeAdRenderManager.getInstance().onRenderAvailable(context, nativeAd);
        } else {
            NativeAdRenderHandler.getInstance().onRenderAvailable(context, nativeAd);
        }
    }

    // 3203 渲染消失
    public void onRenderDismiss(Context context, Bundle bundle, Object obj) {
        // Dismiss goes only to NativeAdRenderManager, with no adType check.
        NativeAdRenderManager.getInstance().onRenderDismiss(context, bundle, (NativeAdImpl) obj);
    }

    // 3204 渲染结束；不带参数时（destroy）直接销毁
    public void onRenderFinish(Context context, Bundle bundle, Object obj) {
        NativeAdImpl nativeAd = (NativeAdImpl) obj;
        // Developer-rendered ads ignore the finish event entirely.
        if (!isSdkRender(nativeAd)) {
            return;
        }
        // A null bundle selects destroyRender with true; any non-null bundle, even an empty one,
        // goes to onRenderFinish.
        if (bundle == null) {
            NativeAdRenderManager.getInstance().destroyRender(context, nativeAd, true);
        } else {
            NativeAdRenderManager.getInstance().onRenderFinish(context, bundle, nativeAd);
        }
    }

    // 3205 开发者渲染绑定点击
    public void onRenderSetClick(Context context, Bundle bundle, Object obj) {
        // Click binding always goes to NativeAdRenderHandler, with no adType check.
        NativeAdRenderHandler.getInstance().onRenderSetClick(context, bundle, (NativeAdImpl) obj);
    }

    // 3206 广告不可用
    public void onRenderUnavailable(Context context, Bundle bundle, Object obj) {
        // Like dismiss, unavailable is sent only to NativeAdRenderManager, whatever the adType.
        NativeAdRenderManager.getInstance().onRenderUnavailable(context, bundle, (NativeAdImpl) obj);
    }

    public boolean isPositionRendering(Context context, NativeAdImpl nativeAd) {
        // The answer comes entirely from NativeAdRenderManager, even for developer-rendered ads.
        return NativeAdRenderManager.getInstance().isPositionRendering(context, nativeAd);
    }
}
