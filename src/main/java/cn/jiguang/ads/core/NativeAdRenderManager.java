/*
 * Shows native ads as WebViews added to the current activity's decor view, and tracks each one
 * from the render check through to teardown. startRender hands a render task to JCoreBridgeHelper.
 * renderAd runs checkRenderable, builds the SwipeWebView with its JS bridge and enter animation,
 * then posts JMessenger messages: -3201 on failure, 3201 on success, and a delayed 3203 for auto
 * dismiss. Each on* handler first clears its own message code: onRenderFailed clears -3201,
 * onRenderAvailable 3202, onRenderDismiss 3203, onRenderFinish 3204 and onRenderUnavailable 3206.
 * Shared state lives in concurrent maps keyed by the ad's sequence string (views, listeners,
 * window managers), a per-page queue of shown ads, a queue of occupied positions and lastPage.
 * Render counts and times saved to NativePrefs in onRenderSuccess are read back by checkRenderable
 * before the next render.
 */
package cn.jiguang.ads.core;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.Notification;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

import cn.jiguang.ads.base.global.JAdGlobal;
import cn.jiguang.ads.base.handler.JMessenger;
import cn.jiguang.ads.base.log.JAdLogger;
import cn.jiguang.ads.base.log.Logger;
import cn.jiguang.ads.nativ.JNativeAdObserver;
import cn.jiguang.ads.nativ.callback.OnNativeAdEventListener;
import cn.jiguang.union.ads.base.api.JAd;
import cn.jiguang.union.ads.base.api.JAdError;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONObject;

/**
 * 原生广告渲染管理
 */
public class NativeAdRenderManager implements SwipeWebView.SwipeListener, AdActionListener {

    /**
     * Used as the tag for every log line here and as the tag passed to
     * JCoreBridgeHelper.dispatchEventByVersion in startRender.
     */
    private static final String TAG = "JNativeAdRenderSdk";

    /**
     * Kept volatile because getInstance uses double-checked locking, and a thread must not see a
     * half-built instance through this field.
     */
    public static volatile NativeAdRenderManager renderManager;

    /**
     * The outer null check skips the lock once the instance exists. The inner check stops two
     * threads that both passed the first check from each creating a manager.
     */
    public static NativeAdRenderManager getInstance() {
        if (renderManager == null) {
            synchronized (NativeAdRenderManager.class) {
                if (renderManager == null) {
                    renderManager = new NativeAdRenderManager();
                }
            }
        }
        return renderManager;
    }

    /**
     * 清楚当前已渲染的广告
     *
     * @param context 上下文
     * @param page    页面
     */
    public void stopBlockedRenders(Context context, String page) {
        // Clears lastPage so getResumeDelay can compute a page delay again. It then walks the
        // page's queue of shown ads and destroys, with its listener, each ad the page now rejects:
        // a blacklisted page, a page missing from the whitelist, or a non-empty limitPage that
        // differs from page. Ads that pass all three checks stay in the queue.
        lastPage = "";
        ConcurrentLinkedQueue<NativeAdImpl> pendingQueue = pendingQueuesByPage.get(page);
        if (pendingQueue == null) {
            return;
        }
        // ConcurrentLinkedQueue iterators are weakly consistent, so removing through the iterator
        // during the walk throws no ConcurrentModificationException.
        for (Iterator<NativeAdImpl> iterator = pendingQueue.iterator(); iterator.hasNext(); ) {
            NativeAdImpl nativeAd = iterator.next();
            String sequence = nativeAd.getSequence();
            AdMaterial info = nativeAd.getMaterial();
            // The black- and whitelist tests depend only on page, not on the ad. Within one call
            // they therefore drop either every queued ad or none, and only the limitPage test
            // differs from ad to ad.
            if (PageFilter.isInBlackList(context, page)) {
                Logger.d(TAG, "stop render, because limit blackList [" + page + "], sequence:" + sequence);
                destroyRender(context, nativeAd, true);
                iterator.remove();
                continue;
            }
            if (!PageFilter.isInWhiteList(context, page)) {
                Logger.d(TAG, "stop render, because limit whiteList [" + page + "], sequence:" + sequence);
                destroyRender(context, nativeAd, true);
                iterator.remove();
                continue;
            }
            String limitPage = info.getLimitPage();
            if (!TextUtils.isEmpty(limitPage) && !TextUtils.equals(page, limitPage)) {
                Logger.d(TAG, "stop render, because limit page [" + page + "], sequence:" + sequence);
                destroyRender(context, nativeAd, true);
                iterator.remove();
            }
        }
        // Removes the emptied queue so the map only keeps pages that still hold shown ads.
        // onRenderSuccess creates a new queue on the next success for that page.
        if (pendingQueue.isEmpty()) {
            pendingQueuesByPage.remove(page);
        }
    }

    /**
     * 重置全局最后浏览的页面
     *
     * @param context     上下文
     * @param currentPage 页面
     */
    public void resetLastPage(Context context, String currentPage) {
        // Both parameters are ignored. Clearing lastPage is the only effect, and it lets
        // getResumeDelay return a non-zero page delay again.
        lastPage = "";
    }

    /**
     * 启动渲染任务
     */
    public void startRender(Context context, NativeAdImpl nativeAd) {
        // Sets ad type 2 on the ad info before the report, so event 1446 carries it. The render
        // task is then dispatched under TAG.
        nativeAd.getAdInfo().setAdType(2);
        ReportEvent event = new ReportEvent().setAdInfo(nativeAd.getAdInfo()).setEventCode(1446);
        AdReporter.reportMsg(JAdGlobal.getContext(), event);
        NativeAdRenderTask task = new NativeAdRenderTask(context, nativeAd);
        JCoreBridgeHelper.dispatchEventByVersion(context, TAG, task);
    }

    /**
     * 获取渲染延时
     */
    public long getRenderDelay(Context context, NativeAdImpl nativeAd, boolean aimDelayReady) {
        // Chooses a single delay. A positive page-resume delay wins (event code 1475); otherwise
        // the delay since the app came to the foreground is used (code 1229). Example: resume time
        // 10 000, delayMillis 3 000 and now 11 000 give 2 000 ms with code 1475.
        long delayTime = getResumeDelay(context, nativeAd);
        int code = 0;
        if (delayTime > 0L) {
            Logger.d(TAG, "[getRenderDelay] aim page delay, delayTime: " + delayTime);
            code = 1475;
        }
        // getResumeDelay never returns a negative value, so testing for exactly 0 covers every
        // case where the resume delay does not apply.
        if (delayTime == 0) {
            delayTime = getForegroundDelay(context, nativeAd);
            if (delayTime > 0L) {
                Logger.d(TAG, "[getRenderDelay] change to foreground delay, delayTime: " + delayTime);
                code = 1229;
            }
        }

        // code stays 0 when both delays are 0, so an event is sent only when a delay was chosen
        // and the caller passes aimDelayReady.
        if (aimDelayReady && code > 0) {
            ReportEvent event = new ReportEvent().setAdInfo(nativeAd.getAdInfo())
                .setTag(JAdGlobal.getCurrentPage()).setEventCode(code);
            AdReporter.reportMsg(context, event);
        }
        return delayTime;
    }

    /**
     * 检测是否能渲染
     */
    public int checkRenderable(Context context, NativeAdImpl nativeAd) {
        // Returns 0 when the ad may render, otherwise the code of the first failed check. The
        // order is: feature disabled, app not in the foreground, landscape with ad style 5,
        // app-wide count and interval caps, per-position count and interval caps, position already
        // occupied, invalid activity, page black/whitelist, then limitPage mismatch. The activity
        // is only looked up after all stored caps pass.
        String sequence = nativeAd.getSequence();
        String adPositionId = nativeAd.getAdInfo().getAdPositionId();
        String adPosition = nativeAd.getAdPosition();
        if (!NativePrefs.isEnabled(context)) {
            Logger.ww(TAG, "can't render sequence:" + sequence + ", because native ad not enable");
            return 1206;
        }
        if (!JAdGlobal.isForeground()) {
            Logger.ww(TAG, "can't render sequence:" + sequence + ", because not foreground");
            return 1200;
        }
        // Only ad style 5 is refused in landscape; no other style is checked against orientation.
        Configuration configuration = context.getResources().getConfiguration();
        if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
            && nativeAd.getMaterial().getAdStyle() == 5) {
            Logger.ww(TAG, "native float can't render sequence: " + sequence
                + ", because current orientation is landscape");
            return 1487;
        }
        long currentTime = System.currentTimeMillis();
        int appKeyLimitCount = nativeAd.getMaterial().getLimitAppKeyCount();
        int appKeyRenderCount = NativePrefs.getRenderCount(context);
        // A limit of 0 or less means no cap. Otherwise a stored count that has reached the limit
        // blocks: with limit 3 and 3 stored renders, the method returns 1202.
        if (appKeyRenderCount >= appKeyLimitCount && appKeyLimitCount > 0) {
            Logger.ww(TAG, "can't render sequence:" + sequence + ", because today last render count:"
                + appKeyRenderCount + ", limitAppKeyCount:" + appKeyLimitCount);
            return 1202;
        }
        int appKeyLimitInterval = nativeAd.getMaterial().getLimitAppKeyInterval();
        // Elapsed milliseconds since the last app-wide render. With an interval of 60 000 and a
        // render 30 000 ms ago, 30 000 <= 60 000 blocks with 1203; an interval of 0 or less turns
        // this check off.
        long appKeyLastRenderTime = currentTime - NativePrefs.getRenderTime(context);
        if (appKeyLastRenderTime <= appKeyLimitInterval && appKeyLimitInterval > 0) {
            Logger.ww(TAG, "can't render sequence:" + sequence + ", because today last render before "
                + appKeyLastRenderTime + ", limitAppKeyInterval:" + appKeyLimitInterval);
            return 1203;
        }
        int adPositionLimitCount = nativeAd.getMaterial().getLimitPositionCount();
        // The same count and interval caps as above, but stored per adPositionId, so one position
        // can be capped while other positions still render.
        int adPositionRenderCount = NativePrefs.getRenderCountFor(context, adPositionId);
        if (adPositionRenderCount >= adPositionLimitCount && adPositionLimitCount > 0) {
            Logger.ww(TAG, "can't render sequence:" + sequence + ", because today [" + adPosition
                + "] last render count:" + adPositionRenderCount + ", limitAdPositionCount:" + adPositionLimitCount);
            return 1332;
        }
        int adPositionLimitInterval = nativeAd.getMaterial().getLimitPositionInterval();
        long adPositionLastRenderTime = currentTime - NativePrefs.getRenderTimeFor(context, adPositionId);
        if (adPositionLastRenderTime <= adPositionLimitInterval && adPositionLimitInterval > 0) {
            Logger.ww(TAG, "can't render sequence:" + sequence + ", because today [" + adPosition
                + "] last render before " + adPositionLastRenderTime + ", limitAdPositionInterval:"
                + adPositionLimitInterval);
            return 1333;
        }

        // 判断位置是否正在展示中
        AdMaterial material = nativeAd.getMaterial();
        // renderingPositions is filled in onRenderSuccess and emptied per position by
        // destroyRender. A second ad for a position already on screen is therefore refused with
        // 1338.
        if (isPositionRendering(context, nativeAd)) {
            return 1338;
        }

        // renderAd adds the view to this activity's decor view, so a null or finishing activity
        // cannot host the ad.
        Activity currentActivity = JAdGlobal.getCurrentActivity();
        if (currentActivity == null || currentActivity.isFinishing()) {
            Logger.ww(TAG, "can't render sequence:" + sequence
                + ", because current activity is invalid, activity: " + currentActivity);
            return 1253;
        }
        // Refreshes the global activity and page from the activity in front before filtering. The
        // page filters below and renderAd's getCurrentPage then use this class name.
        JAdGlobal.setCurrentActivity(currentActivity);
        String componentName = currentActivity.getComponentName().getClassName();
        JAdGlobal.setCurrentPage(componentName);
        String currentPage = JAdGlobal.getCurrentPage();
        // Both list rejections return 1324; only the log line tells which list caused it.
        if (PageFilter.isInBlackList(context, currentPage)) {
            Logger.ww(TAG, "can't render sequence:" + sequence + ", because limit blackList [" + currentPage + "]");
            return 1324;
        } else if (!PageFilter.isInWhiteList(context, currentPage)) {
            Logger.ww(TAG, "can't render sequence:" + sequence + ", because limit whiteList [" + currentPage + "]");
            return 1324;
        }
        String limitPage = material.getLimitPage();
        // An empty limitPage lets the ad show on any page that passed the lists.
        if (!TextUtils.isEmpty(limitPage) && !TextUtils.equals(limitPage, currentPage)) {
            Logger.ww(TAG, "can't render sequence:" + sequence + ", because limit page [" + limitPage + "]");
            return 1329;
        }
        return 0;
    }

    /**
     * 开始渲染广告
     */
    @SuppressWarnings("AddJavascriptInterface")
    public void renderAd(Context context, NativeAdImpl nativeAd) {
        // Holds the enter animation length, so the auto dismiss for style 1 also waits for the
        // slide-in to finish.
        long renderDuration = 0;
        WebView webView = null;
        try {
            String sequence = nativeAd.getSequence();
            // A refusal is posted as message -3201 with the reason under "code", the key
            // onRenderFailed reads, instead of throwing.
            int code = checkRenderable(context, nativeAd);
            if (code != 0) {
                Bundle data = new Bundle();
                data.putInt("code", code);
                JMessenger.getInstance().sendMainMessage(context, JNativeAdObserver.FLAG_NATIVE, -3201, data, nativeAd);
                return;
            }
            // 广告信息转换
            code = NativeAdTransfer.getInstance().prepareTransfer(context, nativeAd);
            // A non-zero result from prepareTransfer is passed on unchanged as the failure reason.
            if (code != 0) {
                Bundle data = new Bundle();
                data.putInt("code", code);
                JMessenger.getInstance().sendMainMessage(context, JNativeAdObserver.FLAG_NATIVE, -3201, data, nativeAd);
                return;
            }

            AdMaterial material = nativeAd.getMaterial();
            // The computed sizes and margins are stored on the material as adExtra.
            // prepareWebEnterAnimation, prepareViewExitAnimation and animateDismiss all read
            // adExtra, so this step must come first.
            AdLayoutParams layoutInfo = NativeAdLayoutHelper.getLayoutInfo(context, material.getCoordinateInfo(), false);
            material.setAdExtra(layoutInfo);

            Logger.d(TAG, "render sequence:" + sequence + ", layoutInfo:" + layoutInfo.toString()
                + ", renderByWindow: " + false);
            int width = layoutInfo.getWidth();
            int height = layoutInfo.getHeight();
            // Fails with 1440 before any WebView is created if either dimension is 0.
            if (width == 0 || height == 0) {
                Logger.d(TAG, "can't render sequence:" + sequence + ", because width and height is 0");
                Bundle data = new Bundle();
                data.putInt("code", 1440);
                JMessenger.getInstance().sendMainMessage(context, JNativeAdObserver.FLAG_NATIVE, -3201, data, nativeAd);
                return;
            }

            String currentPage = JAdGlobal.getCurrentPage();
            Activity currentActivity = JAdGlobal.getCurrentActivity();
            // Once lastPage is set, getResumeDelay returns 0 for later ads until
            // stopBlockedRenders or resetLastPage clears it. renderPageName ties the ad to this
            // page for the queue lookups in onRenderSuccess and destroyRender.
            lastPage = currentPage;
            material.setRenderPageName(currentPage);
            nativeAd.setMaterial(material);
            Logger.d(TAG, "render on " + currentPage + ", sequence:" + sequence);

            // The view goes straight into the decor view, not through a WindowManager. No
            // windowManagers entry is made, so destroyWebView later takes the branch that removes
            // the view from its parent.
            ViewGroup rootView = (ViewGroup) currentActivity.getWindow().getDecorView();
            SwipeWebView swipeWebView = new SwipeWebView(currentActivity, nativeAd, this);
            webView = swipeWebView;
            AdWebViewClient webViewClient = new AdWebViewClient(context, sequence);
            // The bridge is exposed to page script under the name "JPushWeb" and is given the ad
            // and this manager.
            webView.addJavascriptInterface(new WebJsBridge(context, nativeAd, this), "JPushWeb");
            webView.setWebViewClient(webViewClient);
            String localWebUrl = material.getLocalWebUrl();
            Logger.d(TAG, "real render url: " + localWebUrl);
            webView.loadUrl(localWebUrl);

            // prepareWebEnterAnimation writes the margins into webParams, so the params are set on
            // the view after that call and before addView.
            FrameLayout.LayoutParams webParams = new FrameLayout.LayoutParams(width, height);
            ViewPropertyAnimator enterAnimator = prepareWebEnterAnimation(context, webView, webParams, nativeAd);
            webView.setLayoutParams(webParams);
            Logger.d(TAG, "addView by decorView");
            rootView.addView(webView);
            // With no enter animation, renderDuration stays 0. If reading the duration throws,
            // 1000 ms is assumed.
            if (enterAnimator != null) {
                try {
                    renderDuration = enterAnimator.getDuration();
                } catch (Throwable ignored) {
                    renderDuration = 1000;
                }
                enterAnimator.start();
            }
            // 渲染成功
            renderedViews.put(sequence, webView);
            // 震动
            if ((material.getDefaults() & Notification.DEFAULT_VIBRATE) == Notification.DEFAULT_VIBRATE &&
                SystemUtil.hasPermission(context, android.Manifest.permission.VIBRATE, false)) {
                // Vibrates for 300 ms only when the DEFAULT_VIBRATE bit is set in the material's
                // defaults and the VIBRATE permission is held.
                Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                vibrator.vibrate(300);
            }
            // Posted only after the view is registered in renderedViews, so any handler that looks
            // the view up by sequence finds it.
            JMessenger.getInstance().sendMainMessage(context, JNativeAdObserver.FLAG_NATIVE, 3201, null, nativeAd);

            // 定时触发消失
            if ((byte) material.getAdStyle() == 1) {
                // Only style 1 ads dismiss on a timer. Message 3203 with code 1316 is delayed by
                // renderMillis plus the enter duration; for example, renderMillis 5 000 and a 1
                // 000 ms slide-in give 6 000 ms.
                Logger.d(TAG, "render dismiss after "
                    + (nativeAd.getMaterial().getRenderMillis() + renderDuration)
                    + ", sequence:" + nativeAd.getSequence());
                Bundle data = new Bundle();
                data.putInt("code", 1316);
                JMessenger.getInstance().sendMainMessage(context, JNativeAdObserver.FLAG_NATIVE, 3203, data, nativeAd,
                    nativeAd.getMaterial().getRenderMillis() + renderDuration);
            }
        } catch (Throwable e) {
            // Any exception while building or attaching the view is reported as -3201 with code
            // 1254 and the exception message.
            Logger.w(TAG, "render failed " + e.getMessage());
            Bundle data = new Bundle();
            data.putInt("code", 1254);
            data.putString("error_message", e.getMessage());
            JMessenger.getInstance().sendMainMessage(context, JNativeAdObserver.FLAG_NATIVE, -3201, data, nativeAd);
        }
    }

    /**
     * 设置广告监听，用于SDK结果反馈
     */
    public void setEventListener(Context context, NativeAdImpl nativeAd, OnNativeAdEventListener listener) {
        // Stores the listener by sequence and replaces any earlier listener for that sequence.
        // onRenderSuccess, onRenderFailed, onRenderFinish and onAdAction look it up, and
        // destroyListener removes it.
        try {
            String sequence = nativeAd.getSequence();
            String currentPage = JAdGlobal.getCurrentPage();
            Logger.d(TAG, "setOnNativeAdEventListener sequence:" + sequence);
            eventListeners.put(sequence, listener);
        } catch (Throwable e) {
            Logger.w(TAG, "setOnNativeAdEventListener failed " + e.getMessage());
        }
    }

    /**
     * 销毁渲染view
     */
    public void destroyRender(Context context, NativeAdImpl nativeAd, boolean removeListener) {
        // Tears down everything tied to this ad: its WebView, its transparent view, its listener
        // when removeListener is true, its position slot if it was shown, its entry in the page
        // queue, and pending messages 3202, 3203, 3204 and -3201. Passing false keeps the
        // listener, so onRenderFailed can still call onError afterwards.
        try {
            String sequence = nativeAd.getSequence();
            String renderPageName = nativeAd.getMaterial().getRenderPageName();
            Logger.d(TAG, "render destroy sequence:" + sequence + ", page: " + renderPageName);
            // Only a shown ad holds its position; a refused ad for the same position leaves it.
            boolean shown = renderedViews.containsKey(sequence);
            // shown must be read on the line above, because destroyWebView removes the sequence
            // from renderedViews.
            destroyWebView(context, sequence, renderPageName);
            // 销毁透明层view
            destroyTransparentView(context, sequence, renderPageName);
            if (removeListener) {
                destroyListener(context, sequence);
            }
            int adPosition = nativeAd.getMaterial().getCoordinateInfo().getPosition();
            if (shown) {
                renderingPositions.remove(adPosition);
            }

            // The queue is found by the page the ad was rendered on, not by the page currently in
            // front.
            ConcurrentLinkedQueue<NativeAdImpl> pendingQueue = pendingQueuesByPage.get(renderPageName);
            if (pendingQueue != null && !pendingQueue.isEmpty()) {
                pendingQueue.remove(nativeAd);
            }
            // Clearing these messages keeps a delayed availability, dismiss or finish message from
            // reaching an ad that has already been torn down.
            JMessenger.getInstance().removeMainMessage(context, 3202, nativeAd);
            JMessenger.getInstance().removeMainMessage(context, 3203, nativeAd);
            JMessenger.getInstance().removeMainMessage(context, 3204, nativeAd);
            JMessenger.getInstance().removeMainMessage(context, -3201, nativeAd);
        } catch (Throwable e) {
            Logger.w(TAG, "destroy failed, error: " + e.getMessage());
        }
    }

    /**
     * 销毁当前页面所有广告
     */
    public void destroyAllRenders(Context context, String page) {
        // Does not remove views itself. It posts 3204 with code 1317 for each queued ad and
        // empties the queue, so each view stays until its 3204 message is handled (onRenderFinish
        // clears that code).
        try {
            ConcurrentLinkedQueue<NativeAdImpl> pendingQueue = pendingQueuesByPage.get(page);
            if (pendingQueue == null) {
                return;
            }
            Logger.d(TAG, "render destroyAll on " + page);
            for (Iterator<NativeAdImpl> iterator = pendingQueue.iterator(); iterator.hasNext(); ) {
                NativeAdImpl nativeAd = iterator.next();
                Bundle data = new Bundle();
                data.putInt("code", 1317);
                JMessenger.getInstance().sendMainMessage(context, JNativeAdObserver.FLAG_NATIVE, 3204, data, nativeAd);
                iterator.remove();
            }
            // The loop removes every element it sees, so the queue is only non-empty here if
            // another thread added an ad during the walk.
            if (pendingQueue.isEmpty()) {
                pendingQueuesByPage.remove(page);
            }
        } catch (Throwable e) {
            Logger.d(TAG, "render destroy all failed " + e.getMessage());
        }
    }

    /**
     * 判断位置是否正在展示广告
     */
    public boolean isPositionRendering(Context context, NativeAdImpl nativeAd) {
        // Only the position number is compared, not the sequence. The switch only names positions
        // for the log; any other occupied position logs an empty name but is still refused.
        int adPosition = nativeAd.getMaterial().getCoordinateInfo().getPosition();
        String sequence = nativeAd.getSequence();
        if (renderingPositions.contains(adPosition)) {
            String name = "";
            switch (adPosition) {
                case 2:
                    name = "modal";
                    break;
                case 11:
                    name = "top banner";
                    break;
                case 12:
                    name = "bottom banner";
                    break;
                case 31:
                    name = "left float";
                    break;
                case 32:
                    name = "right float";
                    break;
            }
            Logger.ww(TAG, "can't render sequence:" + sequence + ", because " + name + "  is rendering");
            return true;
        }
        return false;
    }

    /**
     * 广告渲染成功后的状态处理
     */
    public void onRenderSuccess(Context context, NativeAdImpl nativeAd) {
        // Records a shown ad. It marks the position occupied, appends the ad to its render page's
        // queue, and increments and timestamps both the per-position and the app-wide counters
        // that checkRenderable reads. It then schedules 3202 after availableMillis, fires the
        // exposure monitor links, reports 1210 and calls onAdExposed.
        try {
            String sequence = nativeAd.getSequence();
            String adPointTag = nativeAd.getAdPosition();
            String adPositionId = nativeAd.getAdInfo().getAdPositionId();
            AdMaterial material = nativeAd.getMaterial();
            int adPosition = material.getCoordinateInfo().getPosition();
            renderingPositions.offer(adPosition);
            String currentPage = material.getRenderPageName();
            ConcurrentLinkedQueue<NativeAdImpl> pendingQueue = pendingQueuesByPage.get(currentPage);
            // get followed by put is not atomic, so two successes at once on the same page could
            // each create a queue and one would replace the other.
            if (pendingQueue == null) {
                pendingQueue = new ConcurrentLinkedQueue<>();
            }
            pendingQueue.offer(nativeAd);
            pendingQueuesByPage.put(currentPage, pendingQueue);
            long currentTime = System.currentTimeMillis();
            // Example: 2 stored renders for this position become 3 and the time is set to now, so
            // the next checkRenderable sees an elapsed time near 0 against the interval caps.
            int adPositionCount = NativePrefs.getRenderCountFor(context, adPositionId) + 1;
            NativePrefs.setRenderCountFor(context, adPositionId, adPositionCount);
            NativePrefs.setRenderTimeFor(context, adPositionId, currentTime);
            int appKeyCount = NativePrefs.getRenderCount(context) + 1;
            NativePrefs.setRenderCount(context, appKeyCount);
            NativePrefs.setRenderTime(context, currentTime);
            Logger.d(TAG, "onRenderSuccess, sequence:" + sequence + ", adPosition:" + adPointTag
                + ", renderTime:" + currentTime + ", renderPositionCount:" + adPositionCount
                + ", renderAppKeyCount:" + appKeyCount);

            recordRenderTime(context, material);
            // updateTime marks the start of exposure. onRenderFinish and onAdAction subtract it
            // from the current time to get how long the ad was shown.
            material.setUpdateTime(System.currentTimeMillis());
            nativeAd.setMaterial(material);
            int duration = material.getAvailableMillis();
            Logger.d(TAG, "render available after " + duration + ", sequence:" + sequence);
            JMessenger.getInstance().sendMainMessage(context, JNativeAdObserver.FLAG_NATIVE, 3202, null, nativeAd, duration);
            boolean retry = false;
            // Monitor links under key 1 are sent on exposure; the report's retry count is 1 only
            // when such links existed.
            ArrayList<MonitorLink> exposeLinks = material.getMonitorLinkInfo().get(1);
            if (exposeLinks != null && !exposeLinks.isEmpty()) {
                retry = true;
                MonitorLinkReporter.reportLinks(context, exposeLinks);
            }
            // 上报
            ReportEvent exposeEvent = new ReportEvent().setAdInfo(nativeAd.getAdInfo())
                .setTag(currentPage).setRetryCount(retry ? 1 : 0).setEventCode(1210);
            AdReporter.reportMsg(context, exposeEvent);
            OnNativeAdEventListener listener = eventListeners.get(sequence);
            if (listener != null) {
                listener.onAdExposed(nativeAd);
            }
            JAdLogger.d(TAG, "event: render\n" +
                "adType: native\n" +
                "renderType: sdk\n" +
                "sequence: " + sequence + "\n" +
                "status: success\n" +
                "adPosition:" + adPointTag + "\n" +
                "adPositionId:" + adPositionId + "\n" +
                "currentPage:" + currentPage + "\n" +
                "renderInfo:" + nativeAd.getMaterial().toString() + "\n" +
                "handle_class:" + getClass().getCanonicalName());
        } catch (Throwable e) {
            Logger.w(TAG, "onRenderSuccess failed " + e.getMessage());
        }
    }

    /**
     * 广告渲染失败后的状态处理
     */
    public void onRenderFailed(Context context, Bundle data, NativeAdImpl nativeAd) {
        try {
            // Tears down first with removeListener false, so the listener lookup below still
            // succeeds; this method never removes the listener.
            destroyRender(context, nativeAd, false);
            JMessenger.getInstance().removeMainMessage(context, -3201, nativeAd);

            String sequence = nativeAd.getSequence();
            String adPosition = nativeAd.getAdPosition();
            Logger.d(TAG, "onRenderFailed sequence:" + sequence + ", adPosition:" + adPosition);
            // A missing code defaults to 1211 and a missing message to an empty string. With an
            // empty message, no extras are attached.
            int code = data.getInt("code", 1211);
            String error_message = data.getString("error_message", "");
            ReportEvent event = new ReportEvent().setAdInfo(nativeAd.getAdInfo())
                .setTag(nativeAd.getMaterial().getRenderPageName()).setEventCode(code);
            if (!TextUtils.isEmpty(error_message)) {
                JSONObject extras = new JSONObject();
                extras.put("error_message", error_message);
                event.setExtras(extras);
            }
            AdReporter.reportMsg(context, event);
            OnNativeAdEventListener listener = eventListeners.get(sequence);
            // Without a listener, the failure is still reported and only the callback is skipped.
            if (listener == null) {
                Logger.d(TAG, "onRenderFailed-listener is removed already, sequence: " + sequence);
                return;
            }
            listener.onError(new JAdError(code), nativeAd);
        } catch (Throwable e) {
            Logger.w(TAG, "onRenderFailed failed " + e.getMessage());
        }
    }

    /**
     * 广告渲染可见后的状态处理
     */
    public void onRenderAvailable(Context context, NativeAdImpl nativeAd) {
        try {
            // Only reports 1496; nothing on screen changes.
            JMessenger.getInstance().removeMainMessage(context, 3202, nativeAd);
            String sequence = nativeAd.getSequence();
            Logger.d(TAG, "onRenderAvailable sequence:" + sequence);
            ReportEvent event = new ReportEvent().setAdInfo(nativeAd.getAdInfo())
                .setTag(JAdGlobal.getCurrentPage()).setEventCode(1496);
            AdReporter.reportMsg(context, event);
        } catch (Throwable e) {
            Logger.w(TAG, "onRenderAvailable failed " + e.getMessage());
        }
    }

    /**
     * 广告渲染消失后的状态处理
     */
    public void onRenderDismiss(Context context, Bundle data, NativeAdImpl nativeAd) {
        // Starts the exit and defers teardown by posting 3204 with the same data bundle, so
        // onRenderFinish receives the original code. With no view, 3204 goes out at once. A
        // window-managed view runs animateDismiss and waits 1000 ms. A decor-view ad waits 2000 ms
        // after its exit animation starts, or not at all when its position has no exit animation.
        JMessenger.getInstance().removeMainMessage(context, 3203, nativeAd);
        String sequence = nativeAd.getSequence();
        View view = renderedViews.get(sequence);
        Logger.d(TAG, "onRenderDismiss sequence:" + sequence);
        if (view == null) {
            JMessenger.getInstance().sendMainMessage(context, JNativeAdObserver.FLAG_NATIVE, 3204, data, nativeAd);
            return;
        }
        WindowManager windowManager = windowManagers.get(sequence);
        if (windowManager != null) {
            animateDismiss(context, view, data, nativeAd);
            JMessenger.getInstance().sendMainMessage(context, JNativeAdObserver.FLAG_NATIVE, 3204, data, nativeAd, 1000);
        } else {
            ViewPropertyAnimator exitAnimator = prepareViewExitAnimation(context, view, nativeAd);
            if (exitAnimator != null) {
                exitAnimator.start();
                JMessenger.getInstance().sendMainMessage(context, JNativeAdObserver.FLAG_NATIVE, 3204, data, nativeAd, 2000);
            } else {
                JMessenger.getInstance().sendMainMessage(context, JNativeAdObserver.FLAG_NATIVE, 3204, data, nativeAd);
            }
        }
    }

    /**
     * 广告渲染完成后的状态处理
     */
    public void onRenderFinish(Context context,Bundle data, NativeAdImpl nativeAd) {
        try {
            JMessenger.getInstance().removeMainMessage(context, 3204, nativeAd);
            String sequence = nativeAd.getSequence();
            AdMaterial info = nativeAd.getMaterial();
            String currentPage = info.getRenderPageName();
            int code = data.getInt("code", -1);
            // The cast applies to the millisecond difference, then integer division gives whole
            // seconds: 12 500 ms gives 12. The value is sent as the event's result code.
            int exposeDuration = (int) (System.currentTimeMillis() - info.getUpdateTime()) / 1000;
            Logger.d(TAG, "onRenderFinish sequence:" + sequence + ", page: " + currentPage
                + ", duration: " + exposeDuration + ", code: " + code);
            ReportEvent event = new ReportEvent().setAdInfo(nativeAd.getAdInfo()).setTag(currentPage)
                .setEventCode(code).setResultCode(exposeDuration);
            // The view is read before destroyRender removes it from renderedViews, so onAdClicked
            // can still be given the view.
            View view = renderedViews.get(sequence);
            OnNativeAdEventListener listener = null;
            // Only code 1219, posted by onAdAction for action 2, copies the touch points and
            // triggers onAdClicked. Other finish codes just report and destroy.
            if (code == 1219) {
                int downX = data.getInt("down_x", -1);
                int downY = data.getInt("down_y", -1);
                int upX = data.getInt("up_x", -1);
                int upY = data.getInt("up_y", -1);
                event.setTouchDownX(downX).setTouchDownY(downY).setTouchUpX(upX).setTouchUpY(upY);
                event.setRetryCount(nativeAd.getMaterial().getMonitorLinkInfo().get(2) != null ? 1 : 0);
                listener = eventListeners.get(sequence);
            }
            AdReporter.reportMsg(context, event);
            // The listener was fetched before this call removes it, so the click callback below
            // still runs after teardown.
            destroyRender(context, nativeAd, true);
            if (listener != null) {
                listener.onAdClicked(view);
            }
        } catch (Throwable e) {
            Logger.w(TAG, "onRenderFinish failed " + e.getMessage());
        }
    }

    @Override
    public void onSwipe(Context context, final int action, JAd ad) {
        // A swipe dismisses only when slide-cancel is on and the ad is style 1. Action 1 dismisses
        // a top-gravity ad and action 2 a bottom-gravity ad, each by posting 3203 with code 1315,
        // the path onRenderDismiss handles. Any other action, gravity or style does nothing.
        NativeAdImpl nativeAd = (NativeAdImpl) ad;
        try {
            String sequence = nativeAd.getSequence();
            AdMaterial info = nativeAd.getMaterial();
            int adStyle = info.getAdStyle();
            int gravity = info.getGravity();
            boolean isSlideCancel = info.isSlideCancelEnable();
            Logger.d(TAG, "onRenderMotion motion:" + action + ", sequence:" + sequence
                + ", isSlideCancel:" + isSlideCancel);
            if (!isSlideCancel) {
                return;
            }
            Bundle data = new Bundle();
            data.putInt("code", 1315);
            switch (action) {
                case 1:
                    if (adStyle == 1
                        && gravity == Gravity.TOP) {
                        JMessenger.getInstance().sendMainMessage(context, JNativeAdObserver.FLAG_NATIVE, 3203, data, nativeAd);
                    }
                    break;
                case 2:
                    if (adStyle == 1
                        && gravity == Gravity.BOTTOM) {
                        JMessenger.getInstance().sendMainMessage(context, JNativeAdObserver.FLAG_NATIVE, 3203, data, nativeAd);
                    }
                    break;
            }
        } catch (Throwable e) {
            Logger.w(TAG, "onRenderMotion failed " + e.getMessage());
            JMessenger.getInstance().sendMainMessage(context, JNativeAdObserver.FLAG_NATIVE, 3204, null, nativeAd);
        }
    }

    /**
     * 广告渲染不可见处理
     */
    public void onRenderUnavailable(Context context,Bundle data, NativeAdImpl nativeAd) {
        try {
            // The sequence comes from the bundle, not from nativeAd, and is only used in the log.
            JMessenger.getInstance().removeMainMessage(context, 3206, nativeAd);
            String sequence = data.getString("sequence", "");
            int code = data.getInt("code", -1);
            ReportEvent event = new ReportEvent().setAdInfo(nativeAd.getAdInfo()).setEventCode(code);
            AdReporter.reportMsg(context, event);
            Logger.d(TAG, "onRenderUnavailable sequence:" + sequence + ", code: " + code);
        } catch (Throwable e) {
            Logger.w(TAG, "onRenderUnavailable failed " + e.getMessage());
        }
    }

    @Override
    public void onAdAction(Context context, final int action, JAd data, int downX, int downY, int upX, int upY) {
        // Action 0 closes the ad with code 1249. Action 2 closes it with code 1219 and the touch
        // points, and sends a remote 3300 message; the click report and onAdClicked then happen in
        // onRenderFinish. Action 1 reports the click and calls onAdClicked directly while the ad
        // stays on screen, then sends 3300 with an empty bundle. Actions 1 and 2 also fire the
        // click monitor links below.
        NativeAdImpl nativeAd = (NativeAdImpl) data;
        try {
            String sequence = nativeAd.getSequence();
            Logger.d(TAG, "onRenderClick action:" + action + ", sequence:" + sequence
                + ", down[" + downX + "," + downY + "], up[" + upX + "," + upY + "]");
            Bundle bundle = new Bundle();
            switch (action) {
                case 0:
                    bundle.putInt("code", 1249);
                    JMessenger.getInstance().sendMainMessage(context, JNativeAdObserver.FLAG_NATIVE, 3204, bundle, nativeAd);
                    break;
                case 2:
                    bundle.putInt("code", 1219);
                    bundle.putInt("down_x", downX);
                    bundle.putInt("down_y", downY);
                    bundle.putInt("up_x", upX);
                    bundle.putInt("up_y", upY);
                    JMessenger.getInstance().sendMainMessage(context, JNativeAdObserver.FLAG_NATIVE, 3204, bundle, nativeAd);
                    JMessenger.getInstance().sendRemoteMessage(context, JNativeAdObserver.FLAG_NATIVE,
                            3300, bundle, nativeAd);
                    break;
                case 1:
                    ReportEvent event = new ReportEvent().setAdInfo(nativeAd.getAdInfo())
                        .setTag(JAdGlobal.getCurrentPage())
                        .setTouchDownX(downX)
                        .setTouchDownY(downY)
                        .setTouchUpX(upX)
                        .setTouchUpY(upY)
                        .setRetryCount(nativeAd.getMaterial().getMonitorLinkInfo().get(2) != null ? 1 : 0)
                        .setEventCode(1219);
                    AdReporter.reportMsg(context, event);
                    OnNativeAdEventListener listener = eventListeners.get(sequence);
                    if (listener != null) {
                        listener.onAdClicked(renderedViews.get(sequence));
                    }
                    JMessenger.getInstance().sendRemoteMessage(context, JNativeAdObserver.FLAG_NATIVE, 3300, bundle, nativeAd);
                    break;
            }
            if (action == 1
                || action == 2) {
                AdMaterial info = nativeAd.getMaterial();
                // location stays -1 for any template type other than 1, 2 or 4.
                int location = -1;
                int templateType = nativeAd.getTemplate().getType();
                if (templateType == 1 ||
                    templateType == 2) {
                    location = 1480;
                } else if (templateType == 4) {
                    location = 1239;
                }
                ArrayList<MonitorLink> clickLinks = info.getMonitorLinkInfo().get(2);
                if (clickLinks != null) {
                    // Milliseconds since onRenderSuccess set updateTime; every click link gets the
                    // same value.
                    long exposeTime = System.currentTimeMillis() - info.getUpdateTime();
                    for (MonitorLink link : clickLinks) {
                        MonitorEvent event = new MonitorEvent().setMonitorLink(link.getLink()).setLinkType(link.getType())
                            .setExposureDuration(exposeTime).setTransferType(location)
                            .setTouchDownX(downX).setTouchDownY(downY).setTouchUpX(upX).setTouchUpY(upY);
                        MonitorLinkReporter.reportMonitorLink(context, event);
                    }
                }
            }
        } catch (Throwable e) {
            Logger.w(TAG, "onRenderClick failed " + e.getMessage());
            JMessenger.getInstance().sendMainMessage(context, JNativeAdObserver.FLAG_NATIVE, 3204, null, nativeAd);
        }
    }

    /**
     * Returns the wait left until foregroundTime plus delayMillis, clamped at 0. Example:
     * foreground at 1 000, delay 5 000 and now 4 000 give 2 000 ms; at now 7 000 it gives 0.
     */
    public final long getForegroundDelay(Context context, NativeAdImpl nativeAd) {
        int adDuration = nativeAd.getMaterial().getDelayMillis();
        long currentTime = System.currentTimeMillis();
        long startDelayTime = JAdGlobal.getForegroundTime() + adDuration;
        return startDelayTime >= currentTime ? startDelayTime - currentTime : 0L;
    }

    public final long getResumeDelay(Context context, NativeAdImpl nativeAd) {
        // Returns 0 while lastPage is set, which is from a render until it is cleared. Otherwise a
        // delay applies only when the ad's limitPage equals the current page and delayMillis is
        // positive. The delay is then measured from the resume time in the same way
        // getForegroundDelay measures from the foreground time.
        if (!TextUtils.isEmpty(lastPage)) {
            return 0L;
        }
        AdMaterial info = nativeAd.getMaterial();
        String limitPage = info.getLimitPage();
        int delayTime = info.getDelayMillis();
        if (TextUtils.isEmpty(limitPage)) {
            return 0L;
        }
        if (!TextUtils.equals(limitPage, JAdGlobal.getCurrentPage())) {
            return 0L;
        }
        if (delayTime <= 0) {
            return 0L;
        }
        long currentTime = System.currentTimeMillis();
        long startDelayTime = JAdGlobal.getResumeTime() + delayTime;
        return startDelayTime >= currentTime ? startDelayTime - currentTime : 0L;
    }

    /**
     * 处理广告消失的动画
     */
    public final void animateDismiss(final Context context, final View view, final Bundle data, final NativeAdImpl nativeAd) {
        // Moves a top (11) ad up by its height and a bottom (12) ad down by its height, fading
        // both to 0; any other position only fades in place. The duration equals the height in ms
        // with a floor of 1000, so a height of 1 200 gives 1 200 ms. The listener only calls
        // super.
        int position = nativeAd.getMaterial().getCoordinateInfo().getPosition();
        int offsetY = nativeAd.getMaterial().getAdExtra().getHeight();
        Point destinationPoint = new Point(0, 0);
        switch (position) {
            case 11:
                // 顶部动画
                destinationPoint.y = -offsetY;
                break;
            case 12:
                // 底部消失动画
                destinationPoint.y = offsetY;
                break;
        }
        long duration = Math.max(offsetY, 1000);
        view.animate()
            .translationY(destinationPoint.y)
            .alpha(0)
            .setDuration(duration)
            .setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                }
            });
    }

    /**
     * 销毁webView
     */
    public final void destroyWebView(Context context, String sequence, String renderPageName) {
        // Removes the sequence from renderedViews and windowManagers before detaching, so a
        // repeated call returns early. A window-managed view is removed only if it is shown; a
        // decor-view ad is removed from its parent.
        View view = null;
        WebView webView = null;
        try {
            // The entry is dropped even when the stored view is not a WebView, and in that case
            // nothing is destroyed.
            view = renderedViews.get(sequence);
            renderedViews.remove(sequence);
            if (view == null) {
                return;
            }
            if (!(view instanceof WebView)) {
                return;
            }
            webView = (WebView) view;
            // 是否需要移除window里的view
            WindowManager windowManager = windowManagers.get(sequence);
            windowManagers.remove(sequence);
            if (windowManager != null) {
                try {
                    if (webView.isShown()) {
                        windowManager.removeViewImmediate(webView);
                    }
                } catch (Throwable e) {
                    Logger.d(TAG, "window manage remove view failed, error: " + e.getMessage());
                }
            } else {
                ((ViewGroup) webView.getParent()).removeView(webView);
            }
            // The WebView was detached in the branch above; JavaScript is turned off and child
            // views cleared before destroy() is called.
            WebSettings webSettings = webView.getSettings();
            webSettings.setJavaScriptEnabled(false);

            webView.removeAllViews();
            webView.destroy();
            Logger.d(TAG, "render destroy view, sequence:" + sequence + ", on page:" + renderPageName);
        } catch (Throwable e) {
            Logger.d(TAG, "render destroy view failed " + e.getMessage());
        }
    }

    /**
     * 销毁透明层view
     */
    public final void destroyTransparentView(Context context, String sequence, String renderPageName) {
        View view = null;
        try {
            // Same take-and-remove pattern as destroyWebView: the map entry goes first, then the
            // view is detached from its parent if one was stored.
            view = transparentViews.get(sequence);
            transparentViews.remove(sequence);
            if (view == null) {
                return;
            }
            ((ViewGroup) view.getParent()).removeView(view);
            Logger.d(TAG, "render destroy transparent view, sequence:" + sequence + ", on page:" + renderPageName);
        } catch (Throwable e) {
            Logger.d(TAG, "render destroy transparent view failed " + e.getMessage());
        }
    }

    /**
     * 销毁目前已绑定的listener
     */
    public final void destroyListener(Context context, String sequence) {
        try {
            // The entry is removed whether or not a listener was stored; the log line only appears
            // when one existed.
            OnNativeAdEventListener listener = eventListeners.get(sequence);
            eventListeners.remove(sequence);
            if (listener == null) {
                return;
            }
            String currentPage = JAdGlobal.getCurrentPage();
            Logger.d(TAG, "render destroy listener, sequence:" + sequence + ", on page:"
                + currentPage);
        } catch (Throwable e) {
            Logger.w(TAG, "render destroy listener failed " + e.getMessage());
        }
    }

    /**
     * 记录部分广告的展示时间
     *
     * @param material 广告信息
     */
    public final void recordRenderTime(Context context, AdMaterial material) {
        // Only top banners (position 11) are recorded: NativePrefs gets the MD5 text of title plus
        // content, a comma, and the current time. An empty hash skips the write, and other
        // positions write nothing.
        int code = material.getCoordinateInfo().getPosition();
        switch (code) {
            case 11:
                String adCodeBody = material.getTitle() + material.getContent();
                adCodeBody = CryptoUtil.md5Text(adCodeBody);
                if (!TextUtils.isEmpty(adCodeBody)) {
                    String adState = adCodeBody + "," + System.currentTimeMillis();
                    NativePrefs.setTopBannerState(context, adState);
                }
                break;
            default:
                break;
        }
    }

    /**
     * 准备进入动画
     */
    public final ViewPropertyAnimator prepareWebEnterAnimation
        (final Context context, WebView webView,
         FrameLayout.LayoutParams webParams, NativeAdImpl nativeAd) {
        // A top ad (11) starts one height above its spot (topMargin -height) and slides down by
        // marginTop + height, landing at marginTop. With marginTop 50 and height 200 it starts at
        // -200 and travels 250, over max(250, 1000) = 1000 ms. A bottom ad (12) starts at
        // marginTop + height + marginBottom and slides up by marginBottom + height. Any other
        // position gets topMargin marginTop and a null animator, so it appears without animation.
        ViewPropertyAnimator animator;
        AdMaterial material = nativeAd.getMaterial();
        AdLayoutParams adExtra = material.getAdExtra();
        int marginLeft = adExtra.getMarginLeft();
        int marginTop = adExtra.getMarginTop();
        int marginRight = adExtra.getMarginRight();
        int marginBottom = adExtra.getMarginBottom();
        int width = adExtra.getWidth();
        int height = adExtra.getHeight();

        animator = webView.animate();
        webParams.leftMargin = marginLeft;
        int position = material.getCoordinateInfo().getPosition();
        long duration = 0;

        switch (position) {
            case 11:
                // 顶部在控件外面，这里要附加一个Y轴的偏移量
                webParams.topMargin = -height;
                // 顶部面部动画，动画到直接上面的偏移
                int toY = marginTop + height;
                animator.translationY(toY);
                duration = toY;
                Logger.d(TAG, "render translationY:" + toY + ",duration:" + duration);
                break;
            case 12:
                // 处理到顶部动画的margin问题
                webParams.topMargin = marginTop + height + marginBottom;
                // 底部动画，动画到比实际更靠上的Y轴测
                int toNegativeY = marginBottom + height;
                animator.translationY(-toNegativeY);
                duration = toNegativeY;
                Logger.d(TAG, "render translationY:" + toNegativeY + ",duration:" + duration);
                break;
            default:
                webParams.topMargin = marginTop;
                animator = null;
                break;
        }
        if (animator == null) {
            return null;
        }
        animator.setInterpolator(new DecelerateInterpolator());
        // The duration equals the travel distance in ms, with a floor of 1000.
        animator.setDuration(Math.max(duration, 1000));
        return animator;
    }

    /**
     * 准备消失动画
     */
    public final ViewPropertyAnimator prepareViewExitAnimation(Context context, View view, NativeAdImpl nativeAd) {
        // A top ad (11) moves up by twice marginTop and a bottom ad (12) moves down by
        // marginBottom plus its height; both fade to 0 over at least 1000 ms. For marginTop 300
        // the top ad moves -600 over 1000 ms. Any other position returns null, and onRenderDismiss
        // then posts 3204 immediately.
        String sequence = nativeAd.getSequence();
        long duration = 0;
        ViewPropertyAnimator animator = view.animate();
        AdMaterial material = nativeAd.getMaterial();
        AdLayoutParams adExtra = material.getAdExtra();
        int clickAbleWidth = adExtra.getWidth();
        int clickAbleHeight = adExtra.getHeight();
        int marginLeft = adExtra.getMarginLeft();
        int marginTop = adExtra.getMarginTop();
        int marginRight = adExtra.getMarginRight();
        int marginBottom = adExtra.getMarginBottom();

        int position = material.getCoordinateInfo().getPosition();
        switch (position) {
            case 11:
                int toY = -marginTop - marginTop;
                animator.translationY(toY);
                duration = marginTop + marginTop;
                break;
            case 12:
                int toNegativeY = marginBottom + clickAbleHeight;
                animator.translationY(toNegativeY);
                duration = toNegativeY;
                break;
            default:
                animator = null;
                break;
        }
        if (animator == null) {
            return null;
        }
        animator.setInterpolator(new AccelerateInterpolator());
        animator.setDuration(Math.max(duration, 1000));
        animator.alpha(0f);
        return animator;
    }

    /**
     * 已渲染的View
     */
    public final ConcurrentHashMap<String, View> renderedViews = new ConcurrentHashMap<>();
    /**
     * 透明层View
     */
    public final ConcurrentHashMap<String, View> transparentViews = new ConcurrentHashMap<>();
    /**
     * 广告状态监听器缓存
     */
    public final ConcurrentHashMap<String, OnNativeAdEventListener> eventListeners = new ConcurrentHashMap<>();
    /**
     * windowManager缓存
     */
    public final ConcurrentHashMap<String, WindowManager> windowManagers = new ConcurrentHashMap<>();
    /**
     * 页面已渲染广告队列缓存
     */
    public final ConcurrentHashMap<String, ConcurrentLinkedQueue<NativeAdImpl>> pendingQueuesByPage = new ConcurrentHashMap<>();
    /**
     * 当前正在展示的位置缓存
     */
    public final ConcurrentLinkedQueue<Integer> renderingPositions = new ConcurrentLinkedQueue<>();
    /**
     * 最近一次渲染所在的页面
     */
    public String lastPage = "";
}
