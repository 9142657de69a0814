/*
 * Drives a native template ad through its lifecycle using main-thread messages on the
 * JNativeAdObserver.FLAG_NATIVE channel, each carrying the ad and a Bundle holding its sequence.
 * prepareRender validates the title, drawables and container, then downloads images in a
 * JCore-dispatched task and posts 3210 on success or -3211 with an error code on failure.
 * startRender lays out the ad and posts 3211 or -3211. The on* handlers record render frequency,
 * report events and monitor links, and pass outcomes to the caller's OnNativeExpressAdListener.
 * That listener sits in pendingListeners under its sequence from registerListener until a failure
 * or close removes it. The singleton is also the click callback handed to the layout helper.
 */
package cn.jiguang.ads.core;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import cn.jiguang.ads.base.global.JAdGlobal;
import cn.jiguang.ads.base.handler.JMessenger;
import cn.jiguang.ads.base.handler.JRunnable;
import cn.jiguang.ads.base.log.Logger;
import cn.jiguang.ads.nativ.JNativeAdObserver;
import cn.jiguang.ads.nativ.callback.OnNativeExpressAdListener;
import cn.jiguang.union.ads.base.api.JAdError;
import cn.jiguang.union.ads.base.api.JAdSize;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

/**
 *  原生模板广告渲染管理类，负责原生模板渲染前、渲染时、渲染后、点击时的逻辑处理控制。
 */
public class NativeExpressAdRender implements AdClickListener.AdClickCallback {

    /**
     * Lazily created singleton; volatile makes the double-checked locking in getInstance publish a
     * fully built object to other threads.
     */
    public static volatile NativeExpressAdRender instance;

    // 渲染前的、正在执行渲染动作的原生模板广告监听器列表，key为广告流水号
    public final ConcurrentHashMap<String, Pair<String, OnNativeExpressAdListener>> pendingListeners = new ConcurrentHashMap<>();
    /**
     * Set by every prepareRender call and read only for the cost in onRenderSuccess's log. With
     * several ads in flight, it holds the start of the most recent prepareRender, not necessarily
     * that of the ad being logged.
     */
    public long renderStartTime;

    /**
     * 获取管理类的单例
     *
     * @return 原生模板广告渲染管理类
     */
    public static NativeExpressAdRender getInstance() {
        // The unsynchronized check skips the lock once the instance exists. The second check
        // inside the lock stops two threads that both saw null from creating two instances.
        if (instance == null) {
            synchronized (NativeExpressAdRender.class) {
                if (instance == null) {
                    instance = new NativeExpressAdRender();
                }
            }
        }
        return instance;
    }

    /**
     * 准备渲染原生模板广告，检查资源并下载图片资源
     *
     * @param context 上下文环境参数
     * @param ad      广告数据
     */
    public void prepareRender(Context context, final NativeExpressAdImpl ad) {
        renderStartTime = System.currentTimeMillis();
        final String sequence = ad.getSequence();
        Bundle bundle = new Bundle();
        bundle.putString("sequence", sequence);

        // Checks run before any download: title and drawables first, then the container. Any
        // non-zero code posts -3211 with that code and the sequence, and returns without starting
        // the image task.
        int errorCode = checkRenderResources(context, ad);
        if (errorCode != 0) {
            bundle.putInt("code", errorCode);
            JMessenger.getInstance().sendMainMessage(context, JNativeAdObserver.FLAG_NATIVE, -3211, bundle, ad);
            return;
        }

        errorCode = checkContainerSize(context, ad);
        if (errorCode != 0) {
            bundle.putInt("code", errorCode);
            JMessenger.getInstance().sendMainMessage(context, JNativeAdObserver.FLAG_NATIVE, -3211, bundle, ad);
            return;
        }

        // The image download runs in a task dispatched through JCore. If JCore is not initialised,
        // dispatchEventByVersion returns without running it, so neither 3210 nor -3211 is ever
        // posted for this ad.
        JCoreBridgeHelper.dispatchEventByVersion(context, "JNativeExpressAdRender", new JRunnable() {
            @Override
            public void JRun() {
                // A temporary NativeAdImpl wraps the ad's data, material and template, because
                // NativeAdRenderTask.downloadImages is called with that type.
                NativeAdImpl nativeInfo = new NativeAdImpl()
                        .setAdInfo(ad.getAdData())
                        .setMaterial(ad.getMaterial())
                        .setTemplate(ad.getTemplate());

                // 0 means every image downloaded. Any other value is forwarded unchanged as the
                // code of the -3211 message.
                int imageErrorCode = NativeAdRenderTask.downloadImages(context, nativeInfo,
                        307200);

                if (imageErrorCode == 0) {
                    Logger.d("JNativeExpressAdRender", "prepareRender download image resources succeed, data: "
                            + nativeInfo.getMaterial().getData());
                    // The material data read back after the download is written onto the ad's own
                    // material before 3210 is posted, so the later render works from it.
                    ad.getMaterial().setData(nativeInfo.getMaterial().getData());
                    JMessenger.getInstance().sendMainMessage(context, JNativeAdObserver.FLAG_NATIVE,
                            3210, null, ad);
                } else {
                    Logger.w("JNativeExpressAdRender", "native express render failed for download image resource");
                    // A new Bundle is built here; the Bundle from the enclosing method is not used
                    // inside the task.
                    Bundle bundle = new Bundle();
                    bundle.putString("sequence", ad.getSequence());
                    bundle.putInt("code", imageErrorCode);
                    JMessenger.getInstance().sendMainMessage(context, JNativeAdObserver.FLAG_NATIVE,
                            -3211, bundle, ad);
                }
            }
        });
    }

    /**
     * 开始渲染原生模板广告，将广告资源展示到视图上
     *
     * @param context 上下文环境参数
     * @param bundle  消息参数
     * @param object  广告数据
     */
    public void startRender(Context context, Bundle bundle, Object object) {
        NativeExpressAdImpl ad = (NativeExpressAdImpl) object;
        String sequence = ad.getSequence();
        // The current page name is stored on the material before layout; updateRenderFrequency
        // reads it back from there for its log.
        String pageName = JAdGlobal.getCurrentPage();

        Bundle rspBundle = new Bundle();
        rspBundle.putString("sequence", sequence);
        ad.getMaterial().setRenderPageName(pageName);

        // This object is passed as the AdClickListener.AdClickCallback whose onTap and
        // onButtonClick are implemented below. A zero result posts 3211 with code 1210; any other
        // result posts -3211 with that result as the code.
        int errorCode = ExpressAdLayoutHelper.renderExpressAd(context, ad, this);
        if (errorCode == 0) {
            rspBundle.putInt("code", 1210);
            JMessenger.getInstance().sendMainMessage(context, JNativeAdObserver.FLAG_NATIVE,
                    3211, rspBundle, ad);
        } else {
            rspBundle.putInt("code", errorCode);
            JMessenger.getInstance().sendMainMessage(context, JNativeAdObserver.FLAG_NATIVE,
                    -3211, rspBundle, ad);
        }
    }

    /**
     * 渲染前检查广告标题与资源文件是否存在
     *
     * @param context 上下文环境参数
     * @param ad      广告数据
     * @return 错误码，0为成功
     */
    public int checkRenderResources(Context context, NativeExpressAdImpl ad) {
        // An empty or null title fails first, with 1497, before any resource lookup.
        if (TextUtils.isEmpty(ad.getTitle())) {
            Logger.ww("JNativeExpressAdRender", "native express render failed, because no ad title");
            return 1497;
        }

        // getIdentifier returns 0 when no drawable of that name exists in the app's package, so
        // all three must be present or the check fails with 1228. For example, a missing jad_mark
        // gives imageAdId 0.
        int imageCloseId = context.getResources().getIdentifier(
                "jad_close_gray", "drawable", context.getPackageName());
        int imageAdId = context.getResources().getIdentifier(
                "jad_mark", "drawable", context.getPackageName());
        int imageAdPlusId = context.getResources().getIdentifier(
                "jad_double_right", "drawable", context.getPackageName());

        if (imageCloseId <= 0 || imageAdId <= 0 || imageAdPlusId <= 0) {
            Logger.ww("JNativeExpressAdRender", "native express render failed, because ad drawable resources not find"
                    + ", closeImageId: " + imageCloseId + ", adFlagImageId: " + imageAdId + ", doubleRightId: " + imageAdPlusId);
            return 1228;
        }

        return 0;
    }

    /**
     * 注册原生模板广告监听器
     *
     * @param context  上下文环境参数
     * @param ad       广告数据
     * @param listener 原生模板广告监听器
     */
    public void registerListener(Context context, NativeExpressAdImpl ad, OnNativeExpressAdListener listener) {
        // A second registration with the same sequence replaces the earlier listener. The pair's
        // first element repeats the key.
        String sequence = ad.getSequence();
        Pair<String, OnNativeExpressAdListener> pair = new Pair<>(sequence, listener);
        pendingListeners.put(sequence, pair);
    }

    /**
     * 销毁广告视图，释放图片资源
     *
     * @param context 上下文环境参数
     * @param ad      广告数据
     */
    public void destroy(Context context, NativeExpressAdImpl ad) {
        try {
            FrameLayout adContainer = ad.getAdContainer();
            // The bitmap of the child with id 1003 is recycled before the container is cleared. If
            // that drawable is not a BitmapDrawable, the cast throws, removeAllViews and the hide
            // are skipped, and the catch only logs.
            ImageView imageAdPlus = adContainer.findViewById(1003);
            if (imageAdPlus != null && ((BitmapDrawable) imageAdPlus.getDrawable()).getBitmap() != null) {
                ((BitmapDrawable) imageAdPlus.getDrawable()).getBitmap().recycle();
            }
            // Clearing and hiding the container ends the ad's display; both onRenderFailed and
            // onButtonClick call this.
            adContainer.removeAllViews();
            adContainer.setVisibility(View.GONE);
        } catch (Throwable t) {
            Logger.w("JNativeExpressAdRender", "destroy failed, error: " + t.getMessage());
        }
    }

    /**
     * 渲染完成
     *
     * @param context 上下文环境参数
     * @param bundle  消息参数
     * @param object  广告数据
     */
    public void onRenderSuccess(Context context, Bundle bundle, Object object) {
        try {
            // Results for a sequence with no registered listener are dropped before any frequency
            // update or reporting, so an ad whose listener was already removed is not counted
            // again.
            String sequence = bundle.getString("sequence");
            if (!pendingListeners.containsKey(sequence)) {
                Logger.d("JNativeExpressAdRender", "onRenderSuccess not containKey: " + sequence);
                return;
            }
            // The event code comes from the message bundle and is reported unchanged.
            int eventCode = bundle.getInt("code");
            NativeExpressAdImpl ad = (NativeExpressAdImpl) object;
            updateRenderFrequency(context, ad);

            FrameLayout adContainer = ad.getAdContainer();
            // The container's laid-out pixel size feeds the log and, converted by
            // SystemUtil.pxToDp, the onAdExposed callback.
            int realWidth = adContainer.getWidth();
            int realHeight = adContainer.getHeight();

            JAdSize adSize = ad.getMaterial().getAdSize();
            int acceptedWidth;
            int acceptedHeight;
            // A non-positive requested width maps to MATCH_PARENT and a non-positive height to
            // WRAP_CONTENT; positive sizes are dp converted to px. These accepted values appear
            // only in the log.
            if (adSize.getWidth() <= 0) {
                acceptedWidth = ViewGroup.LayoutParams.MATCH_PARENT;
            } else {
                acceptedWidth = SystemUtil.dpToPx(context, adSize.getWidth());
            }
            if (adSize.getHeight() <= 0) {
                acceptedHeight = ViewGroup.LayoutParams.WRAP_CONTENT;
            } else {
                acceptedHeight = SystemUtil.dpToPx(context, adSize.getHeight());
            }

            Logger.d("JNativeExpressAdRender", "onRenderSuccess acceptedSize[" + acceptedWidth + "," + acceptedHeight
                    + "], realSize[" + realWidth + "," + realHeight + "], render cost time: "
                    + (System.currentTimeMillis() - renderStartTime));

            // getAvailableMillis is sent with message 3212 along with the incoming bundle, so the
            // sequence and code reach whatever handles that message.
            int millis = ad.getMaterial().getAvailableMillis();
            Logger.d("JNativeExpressAdRender", "render available after "
                    + millis + ", sequence:" + sequence);

            JMessenger.getInstance().sendMainMessage(context, JNativeAdObserver.FLAG_NATIVE,
                    3212, bundle, ad, millis);

            int retryCount = 0;
            // Monitor links under key 1 are reported here. If at least one exists, retryCount
            // becomes 1; otherwise the report carries 0.
            ArrayList<MonitorLink> renderLinks = ad.getMaterial().getMonitorLinkInfo().get(1);
            if (renderLinks != null && !renderLinks.isEmpty()) {
                retryCount = 1;
                MonitorLinkReporter.reportLinks(context, renderLinks);
            }

            // 渲染成功，数据上报
            AdReporter.reportMsg(context, new ReportEvent()
                    .setAdInfo(ad.getAdData())
                    .setTag(JAdGlobal.getCurrentPage())
                    .setRetryCount(retryCount)
                    .setEventCode(eventCode));

            // The listener is read without removal, so it stays registered for later click,
            // failure or close callbacks.
            OnNativeExpressAdListener expressAdListener = getExpressAdListener(sequence, false);
            if (expressAdListener != null) {
                expressAdListener.onAdExposed(ad.getAdContainer(), SystemUtil.pxToDp(context, realWidth),
                        SystemUtil.pxToDp(context, realHeight));
            }
        } catch (Throwable t) {
            Logger.ww("JNativeExpressAdRender", "onRenderSuccess failed, error: " + t.getMessage());
        }
    }

    /**
     * 渲染不可用
     *
     * @param context 上下文环境参数
     * @param bundle  消息参数
     * @param object  广告数据
     */
    public void onRenderUnavailable(Context context, Bundle bundle, Object object) {
        try {
            NativeExpressAdImpl ad = (NativeExpressAdImpl) object;
            // Any pending 3213 message for this ad is removed before reporting. The code defaults
            // to -1 when the bundle has none.
            JMessenger.getInstance().removeMainMessage(context, 3213, ad);
            String sequence = bundle.getString("sequence");
            int code = bundle.getInt("code", -1);
            AdReporter.reportMsg(context, new ReportEvent()
                    .setAdInfo(ad.getAdData())
                    .setEventCode(code));
            Logger.d("JNativeExpressAdRender", "onRenderUnavailable sequence:"
                    + sequence + ", code: " + code);
        } catch (Throwable t) {
            Logger.w("JNativeExpressAdRender", "onRenderUnavailable failed " + t.getMessage());
        }
    }

    /**
     * 渲染可用时，再次检查广告容器是否符合要求
     *
     * @param context 上下文环境参数
     * @param bundle  消息参数
     * @param object  广告数据
     */
    public void onRenderAvailable(Context context, Bundle bundle, Object object) {
        try {
            // The pending 3212 message for this object is removed first, before the listener
            // check, so the removal happens even when the sequence is no longer registered.
            JMessenger.getInstance().removeMainMessage(context, 3212, object);
            String sequence = bundle.getString("sequence");
            Logger.d("JNativeExpressAdRender", "onRenderAvailable sequence:" + sequence);
            if (!pendingListeners.containsKey(sequence)) {
                Logger.d("JNativeExpressAdRender", "onRenderAvailable not containKey: " + sequence);
                return;
            }

            NativeExpressAdImpl ad = (NativeExpressAdImpl) object;
            // The container is checked again, since it may have been hidden, detached or resized
            // after prepareRender. A failure writes its code into the incoming bundle and posts
            // -3211; a pass reports event 1496.
            int containerError = checkContainerSize(context, ad);
            if (containerError != 0) {
                bundle.putInt("code", containerError);
                JMessenger.getInstance().sendMainMessage(context, JNativeAdObserver.FLAG_NATIVE,
                        -3211, bundle, ad);
            } else {
                AdReporter.reportMsg(context, new ReportEvent()
                        .setAdInfo(ad.getAdData())
                        .setTag(JAdGlobal.getCurrentPage())
                        .setEventCode(1496));
            }
        } catch (Throwable t) {
            Logger.w("JNativeExpressAdRender", "onRenderAvailable failed " + t.getMessage());
        }
    }

    /**
     * 渲染失败
     *
     * @param context 上下文环境参数
     * @param bundle  消息参数
     * @param object  广告数据
     */
    public void onRenderFailed(Context context, Bundle bundle, Object object) {
        try {
            String sequence = bundle.getString("sequence");
            NativeExpressAdImpl ad = (NativeExpressAdImpl) object;
            // The view is destroyed before the listener is told. The listener is then removed, so
            // later success or available messages for this sequence are ignored.
            destroy(context, ad);

            String adPosition = ad.getAdPosition();
            // A bundle without a code reports -1 and passes -1 to JAdError.
            int code = bundle.getInt("code", -1);
            Logger.d("JNativeExpressAdRender", "onRenderFailed sequence:" + sequence + ", adPosition:"
                    + adPosition + ", code: " + code);
            AdReporter.reportMsg(context, new ReportEvent()
                    .setAdInfo(ad.getAdData())
                    .setEventCode(code));

            OnNativeExpressAdListener expressAdListener = getExpressAdListener(sequence, true);
            if (expressAdListener != null) {
                expressAdListener.onError(new JAdError(code), ad.getAdContainer());
            }
        } catch (Throwable t) {
            Logger.ww("JNativeExpressAdRender", "onRenderFailed failed, error: " + t.getMessage());
        }
    }

    /**
     * 广告点击
     *
     * @param context 上下文环境参数
     * @param ad      点击广告数据
     * @param dx      TouchDown x轴点击位置
     * @param dy      TouchDown y轴点击位置
     * @param ux      TouchUp x轴点击位置
     * @param uy      TouchUp y轴点击位置
     */
    @Override
    public void onTap(Context context, NativeExpressAdImpl ad, int dx, int dy, int ux, int uy) {
        try {
            String sequence = ad.getSequence();
            // getDuration is divided by 1000 for the log and for the report's result code. Integer
            // division truncates, e.g. 4500 becomes 4.
            long time = ad.getAdContainer().getDuration();
            Logger.d("JNativeExpressAdRender", "onRenderClick sequence:" + sequence
                    + ", touchDown[" + dx + "," + dy + "], , touchUp[" + ux + "," + uy
                    + "], exposureTime: " + time / 1000);
            AdMaterial material = ad.getMaterial();
            int linkEvent = -1;
            // The template type selects the transfer type sent with each click link: 1 or 2 give
            // 1480, 4 gives 1239, and any other type, e.g. 3, leaves -1.
            int linkTransferType = ad.getTemplate().getType();
            if (linkTransferType == 1 || linkTransferType == 2) {
                linkEvent = 1480;
            } else if (linkTransferType == 4) {
                linkEvent = 1239;
            }

            int retryCount = 0;
            // 点击监控链接上报
            ArrayList<MonitorLink> clickLinks = material.getMonitorLinkInfo().get(2);
            // Each link under key 2 is reported with the exposure time and both touch points.
            // retryCount becomes 1 once at least one link is sent and stays 0 for a null or empty
            // list.
            if (clickLinks != null) {
                for (MonitorLink monitorLink : clickLinks) {
                    MonitorLinkReporter.reportMonitorLink(context, new MonitorEvent()
                            .setMonitorLink(monitorLink.getLink())
                            .setLinkType(monitorLink.getType())
                            .setExposureDuration(time)
                            .setTransferType(linkEvent)
                            .setTouchDownX(dx)
                            .setTouchDownY(dy)
                            .setTouchUpX(ux)
                            .setTouchUpY(uy));
                    retryCount = 1;
                }
            }

            // 点击数据上报
            AdReporter.reportMsg(context, new ReportEvent()
                    .setAdInfo(ad.getAdData())
                    .setTag(JAdGlobal.getCurrentPage())
                    .setTouchDownX(dx)
                    .setTouchDownY(dy)
                    .setTouchUpX(ux)
                    .setTouchUpY(uy)
                    .setResultCode((int) (time / 1000))
                    .setRetryCount(retryCount)
                    .setEventCode(1219));

            // 行为数据上报
            NativeAdImpl nativeInfo = new NativeAdImpl()
                    .setAdInfo(ad.getAdData())
                    .setMaterial(ad.getMaterial())
                    .setTemplate(ad.getTemplate());
            // This message goes out through sendRemoteMessage with code 3300, unlike every other
            // message here, which uses sendMainMessage.
            JMessenger.getInstance().sendRemoteMessage(context, JNativeAdObserver.FLAG_NATIVE,
                    3300, null, nativeInfo);

            // The listener is read without removal, so it can still receive a later close or
            // failure. All reports above are sent before this lookup.
            OnNativeExpressAdListener expressAdListener = getExpressAdListener(sequence, false);
            expressAdListener.onAdClicked(ad.getAdContainer());
        } catch (Throwable t) {
            Logger.ww("JNativeExpressAdRender", "native express ad click failed, error: " + t.getMessage());
        }
    }

    /**
     * 广告关闭
     *
     * @param context 上下文环境参数
     * @param ad      关闭的广告数据
     */
    @Override
    public void onButtonClick(Context context, NativeExpressAdImpl ad) {
        try {
            String sequence = ad.getSequence();
            // Dividing by 1000L truncates before the value is logged and reported as the result
            // code, e.g. 2999 becomes 2.
            long time = ad.getAdContainer().getDuration() / 1000L;
            Logger.d("JNativeExpressAdRender", "onRenderClose sequence:" + sequence + ", exposureTime: " + time);
            AdReporter.reportMsg(context, new ReportEvent()
                    .setAdInfo(ad.getAdData())
                    .setTag(JAdGlobal.getCurrentPage())
                    .setResultCode((int) time)
                    .setEventCode(1249));

            // The container is destroyed before the listener lookup, so onAdClose receives a
            // container that is already empty and hidden. The lookup also removes the listener,
            // ending tracking for this sequence.
            destroy(context, ad);
            OnNativeExpressAdListener expressAdListener = getExpressAdListener(sequence, true);
            if (expressAdListener != null) {
                expressAdListener.onAdClose(ad.getAdContainer());
            }
        } catch (Throwable t) {
            Logger.w("JNativeExpressAdRender", "native express ad close failed, error: " + t.getMessage());
        }
    }

    /**
     * 更新广告投放频次
     *
     * @param context 上下文环境参数
     * @param ad      广告数据
     */
    public final void updateRenderFrequency(Context context, NativeExpressAdImpl ad) {
        String sequence = ad.getSequence();
        String adPosition = ad.getAdPosition();
        String appKey = ad.getAdData().getAdPositionId();
        AdMaterial material = ad.getMaterial();
        String pageName = material.getRenderPageName();

        long time = System.currentTimeMillis();
        // The first counter counts renders across all app keys. The second counter and the render
        // time are stored per ad position id.
        int renderCount = NativePrefs.getRenderCount(context);
        // Each count is read, incremented and written back by separate calls: a stored global
        // count of 5 becomes 6, and a per-id count of 2 becomes 3.
        renderCount += 1;
        NativePrefs.setRenderCount(context, renderCount);

        int appKeyCount = NativePrefs.getRenderCountFor(context, appKey);
        appKeyCount += 1;
        NativePrefs.setRenderCountFor(context, appKey, appKeyCount);

        // The same timestamp is saved to prefs and on the material, which is then set back on the
        // ad.
        NativePrefs.setRenderTimeFor(context, appKey, time);
        material.setUpdateTime(time);
        ad.setMaterial(material);
        Logger.d("JNativeExpressAdRender", "updateRenderFrequency, sequence:" + sequence
                + ", adPosition:" + adPosition + ", renderTime:" + time
                + ", renderCount:" + appKeyCount + ", renderAppKeyCount:" + renderCount + "pageName: " + pageName);
    }

    /**
     * 检查模板渲染时，开发者传入的广告容器是否符合要求
     *
     * @param context 上下文环境参数
     * @param ad      广告数据
     * @return 错误码，0为成功
     */
    public final int checkContainerSize(Context context, NativeExpressAdImpl ad) {
        FrameLayout adContainer = ad.getAdContainer();
        // A detached container, or a parent that is INVISIBLE or GONE, fails with 1492.
        if (adContainer.getParent() == null || ((View) adContainer.getParent()).getVisibility() != View.VISIBLE) {
            Logger.ww("JNativeExpressAdRender", "express ad render failed, because express container view is invisible");
            return 1492;
        }

        if (adContainer.getParent() instanceof ViewGroup) {
            // The parent's layout params are checked, not its measured size. A width or height of
            // exactly 0 fails with 1440, while MATCH_PARENT (-1) and WRAP_CONTENT (-2) pass both
            // this test and the minimum-height test below.
            ViewGroup.LayoutParams params = ((ViewGroup) adContainer.getParent()).getLayoutParams();
            int parentWidth = params.width;
            int parentHeight = params.height;
            if (parentWidth == 0 || parentHeight == 0) {
                Logger.ww("JNativeExpressAdRender", "express ad render failed, because express container view size is 0"
                        + ", 0width: " + parentWidth + ", height: " + parentHeight);
                return 1440;
            }

            // Only a positive height below ExpressAdLayoutHelper.minHeightDp fails with 1499. The
            // px height is converted to dp for the check and the log.
            if (parentHeight > 0 && SystemUtil.pxToDp(context, parentHeight) < ExpressAdLayoutHelper.minHeightDp) {
                Logger.ww("JNativeExpressAdRender", "render express ad failed, because express view accepted " +
                        "height should not less than " + ExpressAdLayoutHelper.minHeightDp + "dp, current is " +
                        SystemUtil.pxToDp(context, parentHeight) + "dp");
                return 1499;
            }
        }

        return 0;
    }

    /**
     * 获取渲染期间的原生模板广告监听器，渲染成功、失败、点击、关闭时均有调用
     *
     * @param sequence 广告流水号
     * @param remove   是否同时移除该监听器
     * @return 原生模板广告监听器
     */
    public final OnNativeExpressAdListener getExpressAdListener(String sequence, boolean remove) {
        // An unknown sequence yields null.
        Pair<String, OnNativeExpressAdListener> pair = pendingListeners.get(sequence);
        OnNativeExpressAdListener listener = null;
        if (pair != null) {
            listener = pair.second;
        }

        // Removal happens whether or not a listener was found, so a second removal for the same
        // sequence has no effect.
        if (remove) {
            pendingListeners.remove(sequence);
        }

        Logger.d("JNativeExpressAdRender", "getExpressAdListener, sequence: " + sequence + ", listener: " + listener);
        return listener;
    }
}
