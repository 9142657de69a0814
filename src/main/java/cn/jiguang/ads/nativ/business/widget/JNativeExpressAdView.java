/*
 * Wraps a NativeExpressAdImpl core, built with this view and the given JNativeAd, and passes
 * validity checks, rendering, listener setup and destroy straight to it. setAdSize is the one call
 * that checks before forwarding: it turns away a null size, a positive height under
 * ExpressAdLayoutHelper.minHeightDp, and a view that is hidden or not yet laid out. Bind status is
 * kept apart from the core: setViewBindStatusListener wraps the caller's listener in
 * ViewBindStatusAdapter and registers it with setOnStatusListener, and getDuration reads the
 * visible time from that same adapter.
 */
package cn.jiguang.ads.nativ.business.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;

import cn.jiguang.ads.base.log.Logger;
import cn.jiguang.ads.core.NativeExpressAdImpl;
import cn.jiguang.ads.core.ExpressAdLayoutHelper;
import cn.jiguang.ads.core.JNativeAdView;
import cn.jiguang.ads.nativ.api.JNativeAd;
import cn.jiguang.ads.nativ.api.JNativeExpressAd;
import cn.jiguang.ads.nativ.callback.OnNativeExpressAdListener;
import cn.jiguang.union.ads.base.api.JAd;
import cn.jiguang.union.ads.base.api.JAdSize;

/**
 * Lint is silenced because the view has only a (Context, JNativeAd) constructor, so it can be
 * created in code but not inflated from XML.
 */
@SuppressLint("ViewConstructor")
public class JNativeExpressAdView extends JNativeAdView {
    public static final String TAG = "JNativeExpressAdView";

    public final NativeExpressAdImpl nativeExpressAdCore;
    /**
     * Null until setViewBindStatusListener runs; until then getDuration returns 0.
     */
    public StatusListener statusListener;

    public JNativeExpressAdView(Context context, JNativeAd jNativeAd) {
        super(context);
        nativeExpressAdCore = new NativeExpressAdImpl(this, jNativeAd);
    }

    public JAd getAdData() {
        return nativeExpressAdCore;
    }

    public void setAdSize(JAdSize adSize) {
        try {
            if (adSize == null) {
                Logger.ww(TAG, "set ad size failed, because adSize is null");
                return;
            }
            // Heights of 0 or less skip this check, so only a positive height below the minimum is
            // turned away: with a minimum of M, a height of M - 1 stops here while M goes on.
            int acceptMiniHeight = ExpressAdLayoutHelper.minHeightDp;
            if (adSize.getHeight() > 0 && adSize.getHeight() < acceptMiniHeight) {
                Logger.ee(TAG, "setAdSize failed, because express view accepted height should not less than "
                        + acceptMiniHeight + "dp, accept height: " + adSize.getHeight() + "dp");
                return;
            }
            // getWidth and getHeight stay 0 until layout, so a call made before the view is
            // measured, or while it is hidden, stops here.
            if (getVisibility() != View.VISIBLE || getWidth() <= 0 || getHeight() <= 0) {
                Logger.ee(TAG, "setAdSize failed, native express view is gone");
                return;
            }
            nativeExpressAdCore.setAdSize(adSize);
        } catch (Throwable e) {
            Logger.w(TAG, "setAdSize failed, error: " + e.getMessage());
        }
    }

    public boolean isValid() {
        return nativeExpressAdCore.isValid();
    }

    public void render() {
        nativeExpressAdCore.render();
    }

    public void setNativeExpressAdListener(OnNativeExpressAdListener listener) {
        nativeExpressAdCore.setNativeExpressAdListener(listener);
    }

    public void setViewBindStatusListener(JNativeExpressAd.ViewBindStatusListener viewBindStatusListener) {
        // Each call replaces the previous adapter; a null listener still yields an adapter, and
        // its callbacks then do nothing.
        statusListener = new ViewBindStatusAdapter(viewBindStatusListener);
        setOnStatusListener(statusListener);
    }

    public long getDuration() {
        return statusListener != null ? statusListener.getVisibleTime() : 0;
    }

    public void destroy() {
        nativeExpressAdCore.destroy();
    }


    /**
     * Forwards the view status callbacks to a ViewBindStatusListener.
     */
    public static class ViewBindStatusAdapter extends StatusListener {

        public final JNativeExpressAd.ViewBindStatusListener listener;

        public ViewBindStatusAdapter(JNativeExpressAd.ViewBindStatusListener listener) {
            this.listener = listener;
        }

        @Override
        public void onTemporaryDetach() {
            if (listener != null) {
                listener.onStartTemporaryDetach();
            }
        }

        @Override
        public void onAttached() {
            if (listener != null) {
                listener.onAttachedToWindow();
            }
        }

        @Override
        public void onDetached() {
            if (listener != null) {
                listener.onDetachedFromWindow();
            }
        }

        @Override
        public void onTemporaryReattach() {
            if (listener != null) {
                listener.onFinishTemporaryDetach();
            }
        }
    }
}
