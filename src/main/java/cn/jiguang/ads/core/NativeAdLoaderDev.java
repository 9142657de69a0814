/*
 * Runs the developer-rendered native ad load and tracks each request by its slot's sequence
 * string. loadAd stores the listener and checks whether loading is allowed. It then sends 3100
 * with the slot to the remote side and schedules a delayed -3101 with code 7006, tagged with the
 * sequence, as a timeout. sendDevRequest builds an AdProtocol packet and wraps it in core message
 * 1103. receiveDevResponse parses the reply, updates serverReqInterval and turns nonzero codes
 * into -3101. onLoadSuccess and onLoadFailed cancel the timeout, clear loadListeners and adSizes
 * for the sequence, and call the listener.
 */
package cn.jiguang.ads.core;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;

import cn.jiguang.ads.base.callback.OnAdListener;
import cn.jiguang.ads.base.global.JAdGlobal;
import cn.jiguang.ads.base.handler.JMessenger;
import cn.jiguang.ads.base.log.JAdLogger;
import cn.jiguang.ads.base.log.Logger;
import cn.jiguang.ads.nativ.JNativeAdObserver;
import cn.jiguang.ads.nativ.api.JNativeAd;
import cn.jiguang.ads.nativ.api.JNativeAdSlot;
import cn.jiguang.ads.nativ.callback.OnNativeAdLoadListener;
import cn.jiguang.ads.nativ.callback.OnNativeExpressAdLoadListener;
import cn.jiguang.union.ads.base.api.JAdError;
import cn.jiguang.union.ads.base.api.JAdSize;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class NativeAdLoaderDev {

    public static volatile NativeAdLoaderDev instance;

    public static NativeAdLoaderDev getInstance() {
        if (instance == null) {
            synchronized (NativeAdLoaderDev.class) {
                if (instance == null) {
                    instance = new NativeAdLoaderDev();
                }
            }
        }
        return instance;
    }

    /**
     * Keyed by sequence. Entries are added in loadAd and removed on delivered success or in
     * onLoadFailed; rejected successes leave them in place.
     */
    public final ConcurrentHashMap<String, OnAdListener> loadListeners = new ConcurrentHashMap<>();
    /**
     * 保存sequence对应的bannerSize
     */
    public final ConcurrentHashMap<String, JAdSize> adSizes = new ConcurrentHashMap<>();

    /**
     * Set on every onLoadSuccess call, even one that ends rejected. Together with
     * serverReqInterval, in milliseconds, it gates checkLoadLimit.
     */
    public long lastLoadTime; // 最后一次加载成功时间
    public long serverReqInterval;

    /**
     * 加载广告
     */
    public void loadAd(Context context, JNativeAdSlot adSlot, OnAdListener listener) {
        final String sequence = adSlot.getSequence();
        // The listener is registered before the checks, so even a load that fails a check already
        // has a listener under its sequence.
        loadListeners.put(sequence, listener);

        final Bundle data = new Bundle();
        data.putString("sequence", sequence);
        data.putInt("load_type", 1);


        // 检查加载条件
        int code = NativeAdLoader.getInstance().checkLoadable(context, adSlot);
        // A nonzero checkLoadable code is posted right away as -3101, with no delay and no request
        // sent.
        if (code != 0) {
            data.putInt("code", code);
            JMessenger.getInstance().sendMainMessage(context, JNativeAdObserver.FLAG_NATIVE, -3101, data, null);
            return;
        }
        // 检查允许加载条件
        code = checkLoadLimit(context, adSlot);
        if (code != 0) {
            data.putInt("code", code);
            JMessenger.getInstance().sendMainMessage(context, JNativeAdObserver.FLAG_NATIVE, -3101, data, null);
            return;
        }

        // 设置加载超时消息
        final String TAG_TIMEOUT = sequence; //消息TAG可以用来判断超时数据
        // 优先用服务器配置的超时时间
        final long realTimeout;
        final int serverTimeout = ConfigReader.getNativeLoadTimeout(context);
        // The server timeout is in seconds and wins when positive. Example: server 5 gives 5000
        // ms; server 0 with a slot timeout of 3 gives 3000 ms.
        if (serverTimeout > 0) {
            realTimeout = serverTimeout * 1000L;
        } else {
            realTimeout = adSlot.getTimeout() * 1000L;
        }
        Logger.d("JNativeAdLoaderDev", "load timeout after " + realTimeout + ", sequence:" + sequence);

        // The slot object travels as the message extra, not inside a Bundle.
        JMessenger.getInstance().sendRemoteMessage(context, JNativeAdObserver.FLAG_NATIVE,
                3100, null, adSlot);
        // The delayed failure carries code 7006 and the sequence as its tag. onLoadSuccess and
        // onLoadFailed remove it by that tag; if neither runs within realTimeout, it fires as the
        // timeout.
        data.putInt("code", 7006);
        JMessenger.getInstance().sendMainMessage(context, JNativeAdObserver.FLAG_NATIVE, -3101,
                data, TAG_TIMEOUT, realTimeout);
    }

    public void sendDevRequest(Context context, JNativeAdSlot adSlot) {
        final String sequence = adSlot.getSequence();
        final String adPos = adSlot.getAdPosition(); // 广告位
        final int adStyle = adSlot.getAdStyle();
        final int reqNum = adSlot.getAdCount();
        final int timeout = adSlot.getTimeout();
        final String cstmInfo = adSlot.getAdEvent();
        final int render = adSlot.getRender(); // 渲染类型：0-普通，1-模版
        final JAdSize adSize = adSlot.getAdSize();
        // The size is kept only when the slot has one; the express path later falls back to
        // FULL_WIDTH and AUTO_HEIGHT.
        if (adSize != null) {
            adSizes.put(sequence, adSize);
        }

        try {
            final long rid = JAdGlobal.getRid();
            final String adKey = AdProtocol.getInstance().buildAdKey(context,
                    3, sequence, adPos, cstmInfo);
            final String platform = AdProtocol.getInstance().buildDeviceInfo(context);
            final JSONObject extra = AdProtocol.getInstance().buildExtraJson(
                    context, render, 2, reqNum, timeout);
            final byte[] body = AdProtocol.getInstance().buildBasicPacket(
                    context, adStyle, adKey, platform, extra.toString());
            // 发送
            final Bundle data = new Bundle();
            // The inner what is 1105, with cmd 34, ver 5, the rid and the packet body. The whole
            // Bundle rides inside outer core message 1103.
            data.putInt("what", 1105);
            data.putInt("cmd", 34);
            data.putInt("ver", 5);
            data.putLong("rid", rid);
            data.putByteArray("body", body);
            JMessenger.getInstance().sendRemoteMessage(context, JAdObserver.FLAG_CORE,
                    1103, data, null);
            // Reports 12 for SDK rendering and 13 otherwise, with status 0 here and 105 in the
            // catch.
            AdReportHelper.report(context, adSlot.getRender() == JNativeAdSlot.RENDER_SDK ? 12 : 13, 0, adPos);

            final String adInfo = "event: load" +
                    "\nadType: native" +
                    "\nrenderType: dev" +
                    "\nappKey: " + AppInfoCache.getInstance().getAppKey(context) +
                    "\nuid: " + AppInfoCache.getInstance().getUid(context) +
                    "\nregisterId: " + AppInfoCache.getInstance().getRegisterId(context) +
                    "\nsequence: " + sequence +
                    "\nstatus: start" +
                    "\nrid:" + rid +
                    "\nadStyle:" + adStyle +
                    "\nadSize:" + (adSize != null ? adSize.toString() : null) +
                    "\ndeviceInfo:" + platform +
                    "\nadInfo:" + adKey +
                    "\nextraJSON:" + Logger.toLogString(extra) +
                    "\nhandle_class:" + getClass().getCanonicalName();
            JAdLogger.d("JNativeAdLoaderDev", adInfo);
        } catch (Throwable e) {
            AdReportHelper.report(context, render == JNativeAdSlot.RENDER_SDK ? 12 : 13, 105, adPos);

            Logger.w("JNativeAdLoaderDev", "sendDevRequest failed " + e.getMessage());
            // Any failure while building or sending is posted straight away as -3101 with code
            // 7002.
            Bundle data = new Bundle();
            data.putString("sequence", sequence);
            data.putInt("code", 7002);
            data.putInt("load_type", 1);
            JMessenger.getInstance().sendMainMessage(context, JNativeAdObserver.FLAG_NATIVE,
                    -3101, data, null);
        }
    }

    public void receiveDevResponse(Context context, Bundle bundle) {
        try {
            final byte[] body = bundle.getByteArray("body");
            // The body is a 2-byte big-endian length, ByteBuffer's default order, followed by that
            // many UTF-8 bytes of JSON. A negative length or a short buffer throws and ends in the
            // catch.
            final ByteBuffer buffer = ByteBuffer.wrap(body);
            final short adKeyLen = buffer.getShort();
            byte[] adKeyByteArray = new byte[adKeyLen];
            buffer.get(adKeyByteArray);
            final String adKey = new String(adKeyByteArray, StandardCharsets.UTF_8);
            final JSONObject respObj = new JSONObject(adKey);
            Logger.d("JNativeAdLoaderDev", "receiveDevResponse" + Logger.toLogString(respObj));
            final int code = respObj.optInt("code");
            final int timeInterval = respObj.optInt("timeInterval");
            final int limitCount = respObj.optInt("limitCount");
            final String extra = respObj.optString("extra");
            // An empty extra returns before serverReqInterval or any listener is touched.
            if (TextUtils.isEmpty(extra)) {
                return;
            }
            final JSONObject extraObj = new JSONObject(extra);
            // Converts seconds to milliseconds, so 30 becomes 30000. A missing key gives 0, which
            // lets checkLoadLimit pass at any time. This runs even when the sequence has no
            // listener.
            serverReqInterval = extraObj.optLong("reqInterval") * 1000L; // 单位：毫秒
            // 回调结果
            final String sequence = extraObj.optString("sequence");
            final OnAdListener loadListener = loadListeners.get(sequence);
            if (loadListener == null) {
                return;
            }
            // Under the internal config the response is only logged, and no failure is posted.
            if (ConfigReader.isInternal(context)) {
                Logger.i("JNativeAdLoaderDev", "internal test");
                return;
            }
            // 加载失败回调到主线程处理
            if (code != 0) {
                Bundle data = new Bundle();
                data.putString("sequence", sequence);
                data.putInt("code", code);
                data.putInt("load_type", 1);
                JMessenger.getInstance().sendMainMessage(context, JNativeAdObserver.FLAG_NATIVE,
                        -3101, data, null);
            }
        } catch (Throwable e) {
            Logger.w("JNativeAdLoaderDev", "receiveDevResponse failed " + e.getMessage());
        }
    }

    public void onLoadSuccess(Context applicationContext, Bundle data, List<JNativeAd> nativeAds) {
        // Recorded before any check, so even a rejected delivery restarts the checkLoadLimit
        // interval.
        lastLoadTime = System.currentTimeMillis();
        final String sequence = data.getString("sequence");
        //移除超时消息
        JMessenger.getInstance().removeMainMessage(applicationContext, -3101, sequence);

        // A sequence with no entry has already finished or been failed; each ad is reported with
        // event 1490 and no callback is made.
        if (!loadListeners.containsKey(sequence)) {
            Logger.d("JNativeAdLoaderDev", "onLoadSuccess not contains key, sequence: " + sequence);
            for (JNativeAd nativeAd : nativeAds) {
                ReportEvent msg = new ReportEvent().
                        setAdInfo(((NativeAdImpl) nativeAd).getAdInfo()).setEventCode(1490);
                AdReporter.reportMsg(JAdGlobal.getContext(), msg);
            }
            return;
        }

        OnAdListener loadListener = loadListeners.get(sequence);
        // ConcurrentHashMap holds no null values, so null here means another thread removed the
        // entry between containsKey and get.
        if (loadListener == null) {
            loadListeners.remove(sequence);

            Logger.d("JNativeAdLoaderDev", "onLoadSuccess loadListener is null");
            for (JNativeAd nativeAd : nativeAds) {
                ReportEvent msg = new ReportEvent().
                        setAdInfo(((NativeAdImpl) nativeAd).getAdInfo()).setEventCode(1491);
                AdReporter.reportMsg(JAdGlobal.getContext(), msg);
            }
            return;
        }

        Bundle bundle = new Bundle();
        bundle.putString("sequence", sequence);
        bundle.putInt("load_type", 1);

        // 检查是否允许获取、渲染广告
        NativeAdImpl adImpl = (NativeAdImpl) nativeAds.get(0);
        String pageName = JAdGlobal.getCurrentPage();
        String adPositionId = adImpl.getAdInfo().getAdPositionId();
        AdMaterial adMaterial = adImpl.getMaterial();

        int limitAdPositionCount = adMaterial.getLimitPositionCount();
        int count = NativePrefs.getRenderCountFor(applicationContext, adPositionId);
        // The count limit applies only when positive. Example: limit 3 with 3 renders today gives
        // code 1332; the listener stays in loadListeners.
        if (count >= limitAdPositionCount && limitAdPositionCount > 0) {
            Logger.w("JNativeAdLoaderDev", "can't render sequence:" + sequence + ", because today [" + pageName
                    + "] last render count:" + count
                    + ", limitAdPositionCount:" + limitAdPositionCount);
            bundle.putInt("code", 1332);
            for (JNativeAd nativeAd : nativeAds) {
                AdReporter.reportMsg(applicationContext, new ReportEvent().setAdInfo(((NativeAdImpl) nativeAd).getAdInfo()).
                        setEventCode(1332));
            }
            JMessenger.getInstance().sendMainMessage(applicationContext, JNativeAdObserver.FLAG_NATIVE, -3101,
                    bundle, null);
            return;
        }

        long currentTime = System.currentTimeMillis();
        int limitPositionInterval = adMaterial.getLimitPositionInterval();
        long aDevRenderTime = NativePrefs.getRenderTimeFor(applicationContext, adPositionId);
        // Times are in milliseconds. Example: last render 10000 ms ago with a limit of 30000 gives
        // code 1333.
        if ((currentTime - aDevRenderTime) <= limitPositionInterval) {
            Logger.w("JNativeAdLoaderDev", "can't render sequence:" + sequence + ", because today [" + pageName
                    + "] last render before" + (currentTime - aDevRenderTime)
                    + ", limitPositionInterval:" + limitPositionInterval);
            bundle.putInt("code", 1333);
            for (JNativeAd nativeAd : nativeAds) {
                AdReporter.reportMsg(applicationContext, new ReportEvent().setAdInfo(((NativeAdImpl) nativeAd).getAdInfo()).
                        setEventCode(1333));
            }
            JMessenger.getInstance().sendMainMessage(applicationContext, JNativeAdObserver.FLAG_NATIVE, -3101,
                    bundle, null);
            return;
        }

        // The listener is removed only after both render checks pass.
        loadListeners.remove(sequence);
        // 自渲染广告
        if (loadListener instanceof OnNativeAdLoadListener) {
            ((OnNativeAdLoadListener) loadListener).onLoaded(nativeAds);
            Logger.d("JNativeAdLoaderDev", "onLoadSuccess nativeAd:" + adImpl.toString());
        }
        // 模版广告
        else if (loadListener instanceof OnNativeExpressAdLoadListener) {
            // The stored size is used once and removed. The ads and listener go out as a Pair in
            // message 3102 with the width and height.
            JAdSize adSize = adSizes.get(sequence);
            adSizes.remove(sequence);
            bundle.putInt("width", adSize != null ? adSize.getWidth() : JAdSize.FULL_WIDTH);
            bundle.putInt("height", adSize != null ? adSize.getHeight() : JAdSize.AUTO_HEIGHT);
            Pair<List<JNativeAd>, OnAdListener> listenerPair = new Pair<>(nativeAds, loadListener);
            JMessenger.getInstance().sendMainMessage(applicationContext, JNativeAdObserver.FLAG_NATIVE,
                    3102, bundle, listenerPair);
        }
    }

    public void onLoadFailed(Context applicationContext, Bundle data, Object tag) {
        final String sequence = data.getString("sequence");
        // Reads -1 when the bundle has no code.
        final int code = data.getInt("code", -1);
        //移除超时消息
        JMessenger.getInstance().removeMainMessage(applicationContext, -3101, sequence);

        if (!loadListeners.containsKey(sequence)) {
            return;
        }
        OnAdListener loadListener = loadListeners.get(sequence);
        // The listener and size are both cleared before the null check, so no entry is left for
        // this sequence.
        loadListeners.remove(sequence);
        adSizes.remove(sequence);

        if (loadListener == null) {
            Logger.d("JNativeAdLoaderDev", "onLoadFailed loadListener is null");
            return;
        }

        // The tag only changes the log line; a String tag equal to the sequence marks a timeout,
        // and the callback is the same in every case.
        if (tag instanceof String) {
            final String TAG = (String) tag;
            if (TextUtils.equals(sequence, TAG)) {
                Logger.d("JNativeAdLoaderDev", "onLoadTimeout sequence:" + sequence);
            }
        } else {
            Logger.d("JNativeAdLoaderDev", "onLoadFailed sequence:" + sequence);
        }
        loadListener.onError(new JAdError(code));
    }

    // 检查是否可以加载
    public final int checkLoadLimit(Context context, JNativeAdSlot adSlot) {
        long currentTime = System.currentTimeMillis();
        // Example: last load 10000 ms ago with serverReqInterval 30000 returns 7003 and reports
        // 102. While lastLoadTime is 0 this check passes.
        if (currentTime - lastLoadTime < serverReqInterval) {
            Logger.d("JNativeAdLoaderDev", "can't load, because load before " + (currentTime - lastLoadTime)
                    + ", limitServerInterval:" + serverReqInterval);
            AdReportHelper.report(context, adSlot.getRender() == JNativeAdSlot.RENDER_SDK ? 12 : 13, 102, adSlot.getAdPosition());
            return 7003;
        }
        // Returns 7013 when the express loader refuses the slot.
        if (!NativeExpressAdLoader.getInstance().isLoadEnable(context, adSlot)) {
            return 7013;
        }
        return 0;
    }

    /**
     * 该sequence是否有添加加载监听
     */
    public boolean hasLoadListener(String sequence) {
        // Null or empty maps to "" because ConcurrentHashMap.containsKey throws on null.
        return loadListeners.containsKey(TextUtils.isEmpty(sequence) ? "" : sequence);
    }
}
