/*
 * Tracks natively rendered ads by sequence and drives their render, click and visibility events.
 * render records the listener and container view under the current page in two maps. It posts a
 * start message (3201), or a failure message (-3201) when the view is missing or invisible. It
 * then binds touch-based click detection and posts 3205 with a code that says how clicks were
 * bound. onRenderSuccess updates counters, reports exposure, calls the listener and schedules a
 * 3202 check, which onRenderAvailable consumes. destroyPage drops every entry recorded for a page.
 */
package cn.jiguang.ads.core;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import cn.jiguang.ads.base.global.JAdGlobal;
import cn.jiguang.ads.base.handler.JMessenger;
import cn.jiguang.ads.base.log.JAdLogger;
import cn.jiguang.ads.base.log.Logger;
import cn.jiguang.ads.nativ.JNativeAdObserver;
import cn.jiguang.ads.nativ.callback.OnNativeAdEventListener;
import cn.jiguang.union.ads.base.api.JAdError;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Handles rendering, clicks and lifecycle of natively rendered ads.
 */
public class NativeAdRenderHandler {
    /**
     * volatile makes the double-checked creation in getInstance publish a fully built object to
     * other threads.
     */
    public static volatile NativeAdRenderHandler instance;

    public static NativeAdRenderHandler getInstance() {
        if (instance == null) {
            synchronized (NativeAdRenderHandler.class) {
                if (instance == null) {
                    instance = new NativeAdRenderHandler();
                }
            }
        }
        return instance;
    }

    // sequence -> (page, container view)
    public ConcurrentHashMap<String, Pair<String, View>> renderViews = new ConcurrentHashMap<>();
    // sequence -> (page, listener)
    public ConcurrentHashMap<String, Pair<String, OnNativeAdEventListener>> renderListeners = new ConcurrentHashMap<>();

    /**
     * Must run before the render callbacks below, because they look up the listener and view that
     * this method stores by sequence. A second render with the same sequence replaces the earlier
     * entries.
     */
    public void render(Context context, NativeAdImpl nativeAdImpl, View containerView, List<View> clickViews,
                       OnNativeAdEventListener listener) {
        String sequence = nativeAdImpl.getSequence();
        // The page is captured now. Later callbacks compare against it, not against whatever page
        // is current then.
        String currentPage = JAdGlobal.getCurrentPage();

        Pair<String, OnNativeAdEventListener> pair = new Pair<>(currentPage, listener);
        renderListeners.put(sequence, pair);

        Pair<String, View> viewPair = new Pair<>(currentPage, containerView);
        renderViews.put(sequence, viewPair);

        JAdLogger.d("JNativeAdRenderDev", "event: render" +
                "\nadType: native" +
                "\nrenderType: dev" +
                "\nsequence: " + sequence +
                "\nstatus: start" +
                "\nadPosition:" + nativeAdImpl.getAdPosition() +
                "\nadPositionId:" + nativeAdImpl.getAdInfo().getAdPositionId() +
                "\ncontainerView: " + containerView +
                "\nclickViews: " + clickViews +
                "\nlistener: " + listener +
                "\ncurrentPage:" + currentPage +
                "\nrenderInfo:" + nativeAdImpl.getMaterial().toString() +
                "\nhandle_class:" + NativeAdRenderHandler.class.getCanonicalName()
        );

        // This one Bundle instance is passed to every message this method posts, and "code" is set
        // on it along the way.
        Bundle bundle = new Bundle();
        bundle.putString("sequence", sequence);

        // Any visibility other than VISIBLE (INVISIBLE or GONE) counts as invisible. The code is
        // 1493 for a null view and 1492 for an invisible one. The map entries stored above remain
        // after this early return.
        if (containerView == null || containerView.getVisibility() != View.VISIBLE) {
            Logger.d("JNativeAdRenderDev", "setOnNativeAdEventListener, view is " + (containerView == null ? "null" : "invisible"));
            bundle.putInt("code", containerView == null ? 1493 : 1492);
            JMessenger.getInstance().sendMainMessage(context, JNativeAdObserver.FLAG_NATIVE, -3201, bundle, nativeAdImpl);
            return;
        }

        // onRenderSuccess later reads this page name back as the report tag.
        nativeAdImpl.getMaterial().setRenderPageName(currentPage);
        JMessenger.getInstance().sendMainMessage(context, JNativeAdObserver.FLAG_NATIVE, 3201, bundle, nativeAdImpl);

        // Bind click handling to the click views, or to the container if none were given
        if (clickViews == null || clickViews.isEmpty()) {
            // Code 1494 marks that no click views were given and the whole container detects
            // clicks.
            bundle.putInt("code", 1494);
            containerView.setOnTouchListener(new TouchClickListener(context, nativeAdImpl, listener));
        } else {
            // Null entries are skipped. If every entry is null, no touch listener is bound and
            // "code" is never set, so onRenderSetClick falls back to -1.
            boolean hasClick = false;
            for (View clickView : clickViews) {
                if (clickView != null) {
                    hasClick = true;
                    clickView.setOnTouchListener(new TouchClickListener(context, nativeAdImpl, listener));
                }
            }
            if (hasClick) {
                bundle.putInt("code", 1495);
            }
        }

        // Posted whichever way clicks were bound. onRenderSetClick clears any pending 3205 for the
        // ad before reporting this code.
        JMessenger.getInstance().sendMainMessage(context, JNativeAdObserver.FLAG_NATIVE, 3205, bundle, nativeAdImpl);
    }

    /**
     * Reports the click-binding code from render. A bundle without "code" reports -1, and a null
     * bundle throws and is only logged.
     */
    public void onRenderSetClick(Context context, Bundle bundle, NativeAdImpl nativeAdImpl) {
        try {
            JMessenger.getInstance().removeMainMessage(context, 3205, nativeAdImpl);
            String sequence = nativeAdImpl.getSequence();
            String adPosition = nativeAdImpl.getAdPosition();
            int code = bundle.getInt("code", -1);
            Logger.d("JNativeAdRenderDev", "onRenderSetClick sequence:" + sequence + ", adPosition:" + adPosition + ", code: " + code);

            ReportEvent reportEvent = new ReportEvent()
                    .setAdInfo(nativeAdImpl.getAdInfo())
                    .setEventCode(code);
            AdReporter.reportMsg(context, reportEvent);
        } catch (Throwable e) {
            Logger.w("JNativeAdRenderDev", "onRenderSetClick failed, error: " + e.getMessage());
        }
    }

    /**
     * Each bound view gets its own instance, so down and up coordinates are tracked per view. The
     * fields hold the last gesture's values and are read by reportClick.
     */
    public class TouchClickListener implements View.OnTouchListener {
        public int downX;
        public int downY;
        public int upX;
        public int upY;
        public Context context;
        public NativeAdImpl nativeAd;
        public OnNativeAdEventListener listener;

        public TouchClickListener(Context context, NativeAdImpl nativeAd, OnNativeAdEventListener listener) {
            this.context = context;
            this.nativeAd = nativeAd;
            this.listener = listener;
        }

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View v, MotionEvent event) {

            // Coordinates are relative to the touched view and truncated to whole pixels.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                downX = (int) event.getX();
                downY = (int) event.getY();
            }

            if (event.getAction() == MotionEvent.ACTION_UP) {
                upX = (int) event.getX();
                upY = (int) event.getY();

                // Count as a click only if the pointer moved less than 10 px
                if (Math.abs(upX - downX) < 10 && Math.abs(upY - downY) < 10) {
                    // Example: down (100,200) and up (108,195) differ by 8 and 5 and count as a
                    // click. Up at (110,200) differs by 10 and does not count.
                    reportClick(v);
                }
            }

            // Returning true consumes every touch event, so the view's own onClick and long-press
            // handling never receive them.
            return true;
        }

        /**
         * Reports one click to the monitor links, the ad reporter, the listener and the remote
         * side, in that order.
         */
        public final void reportClick(View v) {
            String sequence = nativeAd.getSequence();
            Logger.d("JNativeAdRenderDev", "onRenderClick sequence:" + sequence + ", down[" + downX + "," + downY + "], up[" + upX + "," + upY + "]");

            AdMaterial material = nativeAd.getMaterial();
            // The duration is measured from the material's update time, which onRenderSuccess sets
            // when the ad renders.
            long exposureDuration = System.currentTimeMillis() - material.getUpdateTime();
            int transferType = -1;
            int adStyle = nativeAd.getTemplate().getType();
            // Template types 1 and 2 map to 1480 and type 4 maps to 1239. Every other type keeps
            // -1.
            if (adStyle == 1 || adStyle == 2) {
                transferType = 1480;
            } else if (adStyle == 4) {
                transferType = 1239;
            }
            boolean isMonitorLinkEnable = false;
            // Entry 2 of the monitor link info holds the click links, and each one is reported
            // with the gesture coordinates.
            ArrayList<MonitorLink> monitorClickLinks = material.getMonitorLinkInfo().get(2);
            if (monitorClickLinks != null) {
                for (MonitorLink link : monitorClickLinks) {
                    // Set only when the list has at least one link, since the loop body does not
                    // run for an empty list.
                    isMonitorLinkEnable = true;
                    MonitorEvent event = new MonitorEvent()
                            .setMonitorLink(link.getLink())
                            .setLinkType(link.getType())
                            .setExposureDuration(exposureDuration)
                            .setTransferType(transferType)
                            .setTouchDownX(downX)
                            .setTouchDownY(downY)
                            .setTouchUpX(upX)
                            .setTouchUpY(upY);
                    MonitorLinkReporter.reportMonitorLink(context, event);
                }
            }

            // The result code carries the exposure time in whole seconds, so 2500 ms becomes 2.
            // The retry count field holds 1 when any click monitor link was reported and 0
            // otherwise.
            ReportEvent adEvent = new ReportEvent()
                    .setAdInfo(nativeAd.getAdInfo())
                    .setTag(JAdGlobal.getCurrentPage())
                    .setResultCode((int) (exposureDuration / 1000))
                    .setTouchDownX(downX)
                    .setTouchDownY(downY)
                    .setTouchUpX(upX)
                    .setTouchUpY(upY)
                    .setRetryCount(isMonitorLinkEnable ? 1 : 0)
                    .setEventCode(1219);

            AdReporter.reportMsg(context, adEvent);

            if (listener != null) {
                listener.onAdClicked(v);
            }
            // Unlike the other events, this one goes out as a remote message with no bundle.
            JMessenger.getInstance().sendRemoteMessage(context, JNativeAdObserver.FLAG_NATIVE, 3300, null, nativeAd);
        }
    }

    /**
     * Removes every listener entry and view entry recorded under pageName. A null pageName matches
     * entries recorded with a null page, because TextUtils.equals treats two nulls as equal.
     */
    public void destroyPage(Context context, String pageName) {
        // release listener
        Iterator<Map.Entry<String, Pair<String, OnNativeAdEventListener>>> iterator =
                renderListeners.entrySet().iterator();

        while (iterator.hasNext()) {
            Map.Entry<String, Pair<String, OnNativeAdEventListener>> entry =
                    iterator.next();
            String sequence = entry.getKey();
            // ConcurrentHashMap rejects null keys, so only empty sequences need skipping here.
            if (TextUtils.isEmpty(sequence)) {
                continue;
            }

            Pair<String, OnNativeAdEventListener> pair = entry.getValue();
            if (pair == null) {
                continue;
            }

            String page = pair.first;
            OnNativeAdEventListener listener = pair.second;

            if (!TextUtils.equals(page, pageName)) {
                continue;
            }

            Logger.d("JNativeAdRenderDev", "render destroy listener sequence:" + sequence + ", on page:" + page);
            // Removing through the entry-set iterator is supported by ConcurrentHashMap and does
            // not throw ConcurrentModificationException.
            iterator.remove();
        }

        // release view
        Iterator<Map.Entry<String, Pair<String, View>>> viewIterator =
                renderViews.entrySet().iterator();

        while (viewIterator.hasNext()) {
            Map.Entry<String, Pair<String, View>> entry =
                    viewIterator.next();

            String sequence = entry.getKey();
            if (TextUtils.isEmpty(sequence)) {
                continue;
            }

            Pair<String, View> pair = entry.getValue();
            if (pair == null) {
                continue;
            }
            String page = pair.first;
            View dynamicView = pair.second;

            if (!TextUtils.equals(page, pageName)) {
                continue;
            }

            // Only WebView containers are torn down. Other view types are just dropped from the
            // map.
            if (dynamicView instanceof WebView) {
                Logger.d("JNativeAdRenderDev", "render destroy view sequence:" + sequence + ", on page:" + page);
                WebView webView = (WebView) dynamicView;
                // The WebView is detached from its parent before destroy, so the layout does not
                // keep a destroyed view.
                ViewGroup parent = (ViewGroup) dynamicView.getParent();
                if (parent != null) {
                    parent.removeView(webView);
                }
                webView.getSettings().setJavaScriptEnabled(false);
                webView.removeAllViews();
                webView.destroy();
            }
            // Runs for every matching entry, WebView or not.
            viewIterator.remove();
        }
    }

    /**
     * Called after the ad is shown. It updates the counters, reports the exposure, notifies the
     * listener and schedules the availability check, in that order.
     */
    public void onRenderSuccess(Context context, NativeAdImpl nativeAdImpl) {
        String sequence = nativeAdImpl.getSequence();
        String adPosition = nativeAdImpl.getAdPosition();
        String adPositionId = nativeAdImpl.getAdInfo().getAdPositionId();
        AdMaterial adInfo3 = nativeAdImpl.getMaterial();

        String currentPage = adInfo3.getRenderPageName();

        // For counter
        long renderTime = System.currentTimeMillis();
        // This app-wide render counter is a read-increment-write sequence, so two concurrent calls
        // can both store the same value.
        int renderCountAllAppKey = NativePrefs.getRenderCount(context);
        renderCountAllAppKey++;
        NativePrefs.setRenderCount(context, renderCountAllAppKey);

        // The per-position count and the last render time are stored under the ad position id.
        int renderCount = NativePrefs.getRenderCountFor(context, adPositionId);
        renderCount++;
        NativePrefs.setRenderCountFor(context, adPositionId, renderCount);
        NativePrefs.setRenderTimeFor(context, adPositionId, renderTime);

        // This timestamp is the start of the exposure duration that reportClick measures.
        adInfo3.setUpdateTime(System.currentTimeMillis());
        nativeAdImpl.setMaterial(adInfo3);

        Logger.d("JNativeAdRenderDev", "onRenderSuccess, sequence:" + sequence + ", adPosition:" + adPosition +
                ", renderTime:" + renderTime +
                ", renderCount:" + renderCount +
                ", renderAppKeyCount:" + renderCountAllAppKey + "pageName: " + currentPage);

        // For Monitor Link
        boolean isMonitorLinkEnable = false;
        // Entry 1 of the monitor link info holds the exposure links, reported together in one
        // call.
        ArrayList<MonitorLink> monitorEffectLinks = adInfo3.getMonitorLinkInfo().get(1);
        if (monitorEffectLinks != null && !monitorEffectLinks.isEmpty()) {
            isMonitorLinkEnable = true;
            MonitorLinkReporter.reportLinks(context, monitorEffectLinks);
        }

        ReportEvent reportEvent = new ReportEvent()
                .setAdInfo(nativeAdImpl.getAdInfo())
                .setTag(currentPage)
                .setRetryCount(isMonitorLinkEnable ? 1 : 0)
                .setEventCode(1210);

        AdReporter.reportMsg(context, reportEvent);

        // Callback Start
        JMessenger.getInstance().sendMainMessage(context, JNativeAdObserver.FLAG_NATIVE, 3204, null, nativeAdImpl, adInfo3.getAvailableMillis());

        // Expose
        Pair<String, OnNativeAdEventListener> pair = renderListeners.get(sequence);
        // A missing entry, for example after destroyPage or onRenderFailed removed it, means no
        // exposure callback.
        OnNativeAdEventListener listener = pair != null ? pair.second : null;

        // Callback
        if (listener != null) {
            listener.onAdExposed(nativeAdImpl);
        }

        JAdLogger.d("JNativeAdRenderDev", "event: render" +
                "\nadType: native" +
                "\nrenderType: dev" +
                "\nsequence: " + sequence +
                "\nstatus: success" +
                "\nadPosition:" + adPosition +
                "\nadPositionId:" + adPositionId +
                "\ncurrentPage:" + currentPage +
                "\nrenderInfo:" + nativeAdImpl.getMaterial().toString() +
                "\nhandle_class:" + NativeAdRenderHandler.class.getCanonicalName()
        );

        // Schedule the availability check after the configured delay
        int delayMillis = adInfo3.getAvailableMillis();
        Logger.d("JNativeAdRenderDev", "render available after " + delayMillis + ", sequence:" + sequence);
        // The check fires after getAvailableMillis milliseconds. The 3204 message above is posted
        // with the same value.
        JMessenger.getInstance().sendMainMessage(context, JNativeAdObserver.FLAG_NATIVE, 3202, new Bundle(), nativeAdImpl, delayMillis);
    }

    /**
     * Reports the failure code, which is -1 when the bundle has none, and hands it to the listener
     * as a JAdError. The listener entry is removed, so it is notified once, but the view entry
     * stays until destroyPage.
     */
    public void onRenderFailed(Context context, Bundle bundle, NativeAdImpl nativeAdImpl) {

        try {
            String sequence = nativeAdImpl.getSequence();
            String adPosition = nativeAdImpl.getAdPosition();

            int code = bundle.getInt("code", -1);
            Logger.d("JNativeAdRenderDev", "onRenderFailed sequence:" + sequence + ", adPosition:" + adPosition + ", code: " + code);

            ReportEvent reportEvent = new ReportEvent()
                    .setAdInfo(nativeAdImpl.getAdInfo())
                    .setEventCode(code);
            AdReporter.reportMsg(context, reportEvent);

            // Callback Start
            Pair<String, OnNativeAdEventListener> pair = renderListeners.get(sequence);
            renderListeners.remove(sequence);
            OnNativeAdEventListener listener = pair != null ? pair.second : null;

            // Callback
            if (listener != null) {
                listener.onError(new JAdError(code));
            }
        } catch (Throwable e) {
            Logger.ww("JNativeAdRenderDev", "onRenderFailed failed, error: " + e.getMessage());
        }
    }

    public void onRenderAvailable(Context context, NativeAdImpl nativeAdImpl) {

        try {
            // Clears any remaining 3202 for this ad, so only one availability check runs per
            // scheduling.
            JMessenger.getInstance().removeMainMessage(context, 3202, nativeAdImpl);

            String sequence = nativeAdImpl.getSequence();
            String currentPage = JAdGlobal.getCurrentPage();
            Pair<String, View> pair = renderViews.get(sequence);
            String renderPage = pair != null ? pair.first : null;
            View renderView = pair != null ? pair.second : null;

            Logger.d("JNativeAdRenderDev", "onRenderAvailable sequence:" + sequence +
                    ", renderPage: " + renderPage +
                    ", currentPage: " + currentPage +
                    ", renderView: " + renderView);

            // Report when the render view is still on the current page but not visible
            if (renderView != null) {

                // Reports 1496 only when the recorded view is no longer VISIBLE and the user is
                // still on the page where it rendered. Views already removed by destroyPage
                // produce no report.
                if (renderView.getVisibility() != View.VISIBLE &&
                        TextUtils.equals(currentPage, renderPage)) {
                    ReportEvent reportEvent = new ReportEvent()
                            .setAdInfo(nativeAdImpl.getAdInfo())
                            .setTag(JAdGlobal.getCurrentPage())
                            .setEventCode(1496);
                    AdReporter.reportMsg(context, reportEvent);
                }
            }
        } catch (Throwable e) {
            Logger.w("JNativeAdRenderDev", "onRenderAvailable failed, error: " + e.getMessage());
        }
    }

}
