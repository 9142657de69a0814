/*
 * Runs a timer, active only in the foreground, that periodically loads native ads and renders them
 * one style at a time. startTimer asks for remote config, resets the backoff counters and posts
 * message 3013. onTimerTick reposts 3013 with a backoff delay from computeInterval, then loads
 * ads. A successful load renders the first ad, queues the rest by style and reschedules using the
 * ad's interval plus a render delay. As the ads' event listener, this class renders the next
 * queued ad of that style on a render error, and on an exposure it reports and drops the rest.
 * timerCount and currentInterval are the backoff state shared by these paths.
 */
package cn.jiguang.ads.core;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Pair;

import cn.jiguang.ads.base.global.JAdGlobal;
import cn.jiguang.ads.base.handler.JMessenger;
import cn.jiguang.ads.base.log.JAdLogger;
import cn.jiguang.ads.base.log.Logger;
import cn.jiguang.ads.nativ.JNativeAdObserver;
import cn.jiguang.ads.nativ.api.JNativeAd;
import cn.jiguang.ads.nativ.api.JNativeAdSlot;
import cn.jiguang.ads.nativ.callback.OnNativeAdEventListener;
import cn.jiguang.ads.nativ.callback.OnNativeAdLoadListener;
import cn.jiguang.union.ads.base.api.JAdError;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * 原生广告定时业务模块。
 *
 */
public class NativeAdBusiness extends OnNativeAdEventListener {

    /**
     * Double-checked singleton; the field is volatile so a thread that sees a non-null instance
     * also sees it fully constructed.
     */
    public static volatile NativeAdBusiness instance;
    //列表中曝光等待的广告
    public final ConcurrentHashMap<Integer, List<JNativeAd>> adQueues = new ConcurrentHashMap<Integer, List<JNativeAd>>();
    //定时计数，用于计算间隔
    public int timerCount = 0;
    //当前定时时间间隔
    public long currentInterval = 0;

    public static NativeAdBusiness getInstance() {
        if (instance == null) {
            synchronized (NativeAdBusiness.class) {
                if (instance == null) {
                    instance = new NativeAdBusiness();
                }
            }
        }
        return instance;
    }

    //初始化
    public void initConfig(Context context) {
        try {
            // 今天已请求过 忽略
            if (!SystemUtil.isSameDay(NativePrefs.getConfigTime(context))) {
                NativePrefs.clearRenderCounts(context);
                NativePrefs.clearRenderTimes(context);
                NativePrefs.setConfigTime(context, System.currentTimeMillis());
            }
        }catch (Throwable e){
            Logger.w("JNativeAdBusiness","init failed " + e.getMessage());
        }


    }

    //开始定时
    public synchronized void startTimer(Context context, int type) {
        // 请求配置
        requestConfig(context);

        //触发 开启倒计时
        String remark = "";
        // Only 1013 and 1003 get a log remark; any other type still starts the timer.
        switch (type) {
            case 1013:
                remark = "tcp is connected";
                break;
            case 1003:
                remark = "page is resumed";
                break;
            default:
                break;
        }
        Logger.d("JNativeAdBusiness", "start timer, because " + remark);

        // The enabled flag comes from preferences written by applyConfig; requestConfig above may
        // just have refreshed it, but only when it ran off the main thread.
        if (!NativePrefs.isEnabled(context)) {
            Logger.d("JNativeAdBusiness", "can't start timer, because native ad not enable");
            return;
        }

        //提交次数重置为0
        timerCount = 0;
        // Resetting both counters restarts the backoff, so the next tick waits minInterval.
        currentInterval = 0;

        //取消之前的
        JMessenger.getInstance().removeMainMessage(context, 3013);
        //发送消息
        JMessenger.getInstance().sendMainMessage(context, JNativeAdObserver.FLAG_NATIVE, 3013);

    }

    //停止定时
    public synchronized void stopTimer(Context context, int type) {
        String remark = "";
        // Types 1014 and 1004 only change the log text.
        switch (type) {
            case 1014:
                remark = "tcp is disconnected";
                break;
            case 1004:
                remark = "page is paused";
                break;
            default:
                break;
        }
        Logger.d("JNativeAdBusiness", "stop timer, because " + remark);

        //提交次数重置为0
        timerCount = 0;
        // Stopping needs no enabled or foreground check: both counters are reset and the pending
        // 3013 message is removed.
        currentInterval = 0;

        //取消之前的
        JMessenger.getInstance().removeMainMessage(context, 3013);
    }

    public void onAttach(Context context) {
    }

    /**
     * Passes the raw data on to ActionDispatcher's page-destroy handling.
     */
    public void dispatchEvent(Context context, Object data) {
        ActionDispatcher.getInstance().onPageDestroy(context, data);
    }


    /**
     * 定时通知
     */
    public void onTimerTick(final Context context, Bundle data) {
        Logger.d("JNativeAdBusiness", "onTimer");
        // In the background the tick returns without reposting 3013, so the timer stays stopped
        // until startTimer runs again.
        if (!JAdGlobal.isForeground()) { // 为其它应用前台
            Logger.d("JNativeAdBusiness", "can't timer, because not foreground");
            return;
        }

        final JNativeAdSlot adSlot = new JNativeAdSlot.Builder()
                .setLoader(0)
                .setRender(0)
                .build();

        //先发下一次ad通知
        long nextInterval = computeInterval(context, 0L, false);
        // The next tick is posted before loading, so the timer keeps going even if the load never
        // calls back; a successful load replaces this message in scheduleNextAdTimer. For example,
        // with a 15000 ms minimum and a 120000 ms maximum, timerCount 0 gives 15000, 2 gives
        // 60000, and 3 or more gives 120000.
        Logger.d("JNativeAdBusiness", "onTimer prepare after " + nextInterval);
        JMessenger.getInstance().removeMainMessage(context, 3013);
        JMessenger.getInstance().sendMainMessage(context, JNativeAdObserver.FLAG_NATIVE, 3013, null, null, nextInterval);

        //加载广告
        NativeAdLoader.getInstance().loadAd(context, adSlot, new OnNativeAdLoadListener() {
            @Override
            public void onLoaded(List<JNativeAd> list) {
                // onLoaded needs a non-empty list; the first ad is read here because
                // queueAdsForRender removes it from the list.
                final JNativeAd nativeAd = list.get(0);
                //顺序排队
                queueAdsForRender(context, list);
                // 加载成功，安排下一次定时
                scheduleNextAdTimer(context, (NativeAdImpl) nativeAd);
            }

            // A failed load only raises timerCount, which doubles the delay computed at the next
            // tick.
            @Override
            public void onError(JAdError adError) {
                //timerCount + 1 次数增加
                timerCount++;
            }
        });
    }

    /**
     * 广告渲染失败，取队列中下一个渲染
     */
    @Override
    public void onError(JAdError error, JNativeAd ad) {
        // Only ads with operation 2 move the queue forward on a render error; other ads are just
        // logged.
        NativeAdImpl nativeAdImpl = (NativeAdImpl) ad;
        int operation = nativeAdImpl.getAdInfo().getOperation();
        if (operation != 2) {
            Logger.d("JNativeAdBusiness", "onError - operation: " + operation);
            return;
        }

        int style = nativeAdImpl.getMaterial().getAdStyle();
        // Holds the ads of the failed ad's style that have not yet been rendered.
        List<JNativeAd> nativeAdList = this.adQueues.get(style);

        //如果当前队列为空，则无法渲染，返回
        if (nativeAdList == null || nativeAdList.isEmpty()) {
            Logger.d("JNativeAdBusiness", "ad render failed, no ad left to render");
            this.adQueues.remove(style);
            return;
        }

        //当前元素出队，去下一个队列中取出并渲染
        NativeAdImpl nextAd = (NativeAdImpl) nativeAdList.get(0);
        // nextAd 渲染
        nativeAdList.remove(0);
        // Once the queue is drained, its style key is removed, which lets queueAdsForRender accept
        // a new batch of that style.
        if (nativeAdList.size() <= 0) {
            Logger.d("JNativeAdBusiness", "ad queue dealt completed, remove it");
            this.adQueues.remove(style);
        }

        //渲染上报与任务
        nextAd.render();
        // Registering this class as listener sends the next ad's failure or exposure back into
        // this same queue.
        nextAd.setOnNativeAdEventListener(this);

        Logger.d("JNativeAdBusiness", "ad render failed, start use next ad to render");
    }

    @Override
    public void onAdExposed(JNativeAd ad) {
        NativeAdImpl nativeAdImpl = (NativeAdImpl) ad;
        int style = nativeAdImpl.getMaterial().getAdStyle();

        // An exposure ends the style's batch. If the shown ad was the last one, it is reported
        // with 1478; otherwise every ad still queued is reported with 1444 and dropped.
        List<JNativeAd> nativeAdList = this.adQueues.get(style);

        //如果当前队列为空，单上报此idea
        if (nativeAdList == null || nativeAdList.isEmpty()) {
            Logger.d("JNativeAdBusiness", "ad exposure success of the queue last one idea");
            ReportEvent event = new ReportEvent().setAdInfo(nativeAdImpl.getAdInfo()).setEventCode(1478);
            AdReporter.reportMsg(JAdGlobal.getContext(), event);
            this.adQueues.remove(style);
            return;
        }

        Logger.d("JNativeAdBusiness", "ad exposure success, report left not dealt ideas, count: " + nativeAdList.size());
        for (JNativeAd leftAd : nativeAdList) {
            // 当前主题的广告就不在展示了 直接dropped
            // 上报广告渲染结果
            ReportEvent event = new ReportEvent().setAdInfo(((NativeAdImpl) leftAd).getAdInfo()).setEventCode(1444);
            AdReporter.reportMsg(JAdGlobal.getContext(), event);
        }

        // Removing the key frees the style for the next batch.
        this.adQueues.remove(style);
    }

    //请求远程配置
    public final void requestConfig(Context context) {
        try {
            // Network work is refused on the main thread, so the config is fetched only when
            // startTimer is called from another thread.
            if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
                Logger.d("JNativeAdBusiness", "can't request config, because current in main thread");
                return;
            }

            String appId = JCoreBridgeHelper.getAppChannel(context);
            long uid = JCoreBridgeHelper.getUid(context);
            JSONObject tExtra = new JSONObject();
            tExtra.put("platform", "a");
            tExtra.put("manufacture", DeviceStatus.getInstance().getManufacturer());
            tExtra.put("animation_version", "V100");
            JSONObject tParams = new JSONObject();
            tParams.put("platform", "a");
            tParams.put("appkey", appId);
            tParams.put("uid", uid);
            tParams.put("manufacture", DeviceStatus.getInstance().getManufacturer());
            tParams.put("animation_version", "V100");
            tParams.put("extra", tExtra);
            tParams.put("sdk_type", 1);
            tParams.put("sdk_ver", JAdGlobal.getSDKVersionName(context));

            // The JSON body is AES-encrypted with a shared key. The request is signed with SHA-1
            // over appId, a second key and the SHA-1 of the encrypted body, then sent as Basic
            // auth of appId:signature in URL-safe Base64 with no line breaks.
            String jsonDataString = CryptoUtil.aesEncryptString(tParams.toString(), RemoteConfigKeys.key1);
            byte[] bodyData = jsonDataString.getBytes(StandardCharsets.UTF_8);

            String sha1 = CryptoUtil.sha1HexOfString(jsonDataString);
            String signStr = appId + RemoteConfigKeys.key2 + sha1;
            String signVal = CryptoUtil.sha1HexOfString(signStr);
            String authInfo = appId + ":" + signVal;
            String authCode = Base64.encodeToString(authInfo.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP);

            HashMap<String, String> headers = new HashMap<String, String>();
            headers.put("Accept-Encoding", "gzip");
            headers.put("Accept", "application/json");
            headers.put("Content-Type", "text/plain");
            headers.put("Charset", StandardCharsets.UTF_8.toString());
            // Content-Length is the UTF-8 byte count of the encrypted body.
            headers.put("Content-Length", String.valueOf(bodyData.length));
            headers.put("Authorization", "Basic " + authCode);

            //提交请求
            HttpClient httpClient = new HttpClient();

            // 上次请求时间比较，小于本次不请求
            long currentTime = System.currentTimeMillis();
            String url = ConfigReader.getNativeConfigUrl(context);
            long lastConfigTime = NativePrefs.getLastConfigTime(context);
            long limitInterval = NativePrefs.getConfigInterval(context);

            // The throttle is checked only after the body is built. The request is skipped while
            // less than the stored interval has passed since the last applied config; applyConfig
            // stores one day when the server sends no interval.
            long lastBeforeRequest = currentTime - lastConfigTime;
            if (lastBeforeRequest < limitInterval) {
                Logger.d("JNativeAdBusiness", "can't request config, because last before:" + lastBeforeRequest + ", limitInterval:" + limitInterval);
                return;
            }

            Logger.d("JNativeAdBusiness", "sendConfigRequest url:" + url + Logger.toLogString(tParams));
            Pair<Integer, String> result = httpClient.request(context, "POST", url, headers, bodyData);

            // The body is decrypted whatever the status, but config is applied only on 200; an
            // empty decryption is just logged.
            int responseCode = result.first;
            String responseData = result.second;
            String decryptRespData = CryptoUtil.aesDecryptString(responseData, RemoteConfigKeys.key1);
            if (!TextUtils.isEmpty(decryptRespData)) {
                JSONObject respDataObj = new JSONObject(decryptRespData);
                // 正常
                if (responseCode == 200) {
                    applyConfig(context, respDataObj);
                }

                // Built only for logging; its keys include a trailing colon and space.
                JSONObject resp = new JSONObject();
                resp.put("responseCode: ", responseCode);
                resp.put("content: ", respDataObj.toString());
                JAdLogger.json("JNativeAdBusiness", resp.toString());
            } else {
                Logger.d("JNativeAdBusiness", "can't decrypt response data, responseData: " + responseData + ", code: " + responseCode);
            }
        } catch (Throwable e) {
            Logger.w("JNativeAdBusiness","requestConfig failed " + e.getMessage());
        }
    }

    /**
     * 获取广告远程配置下来后处理。
     *
     * @param context Context
     * @param jObj    JSONObject
     */
    public final void applyConfig(Context context, JSONObject jObj) {
        try {
            // server time
            int serverTime = jObj.optInt("server_time", (int) (System.currentTimeMillis() / 1000));
            // resource md5
            String resourceMd5 = jObj.optString("animation_md5", "");
            // ad is enable
            boolean enable = jObj.optInt("enable", 1) == 1;
            // cmd 35 switch
            boolean cmd35Switch = jObj.optInt("cmd35_switch", 1) == 1;
            // The server sends seconds, converted here to milliseconds in int arithmetic: 86400
            // becomes 86400000. A value above about 2147483 seconds overflows, and a result of 0
            // or less falls back to the defaults below.
            int intervalSeconds = jObj.optInt("interval", 86400) * 1000;
            int minIntervalSeconds = jObj.optInt("min_interval", 15) * 1000; // in milliseconds
            int maxIntervalSeconds = jObj.optInt("max_interval", 120) * 1000; // in milliseconds


            NativePrefs.setEnabled(context, enable);
            NativePrefs.setCmd35Enabled(context, cmd35Switch);
            // Values of 0 or less fall back to one day, 15 s and 120 s, the same as the defaults
            // for missing keys.
            if (intervalSeconds <= 0) {
                NativePrefs.setConfigInterval(context, 86400 * 1000L);
            } else {
                NativePrefs.setConfigInterval(context, (long) intervalSeconds);
            }

            // save min/max interval seconds
            if (minIntervalSeconds <= 0) {
                NativePrefs.setMinInterval(context, 15 * 1000);
            } else {
                NativePrefs.setMinInterval(context, minIntervalSeconds);
            }
            if (maxIntervalSeconds <= 0) {
                NativePrefs.setMaxInterval(context, 2 * 60 * 1000);
            } else {
                NativePrefs.setMaxInterval(context, maxIntervalSeconds);
            }

            // save this time
            NativePrefs.setLastConfigTime(context, System.currentTimeMillis());
        } catch (Throwable e) {
            // Any parse or storage failure is logged, and the last config time is then not
            // updated, so the next requestConfig is not throttled by this attempt.
            Logger.w("JNativeAdBusiness","onConfig failed " + e.getMessage());
        }
    }

    /**
     * 广告加载成功后，间隔时间处理
     */
    public final void scheduleNextAdTimer(Context context, NativeAdImpl nativeAdImpl) {
        // In the background rescheduling stops, but the message onTimerTick already posted stays
        // pending.
        if (!JAdGlobal.isForeground()) { // 为其它应用前台
            Logger.d("JNativeAdBusiness", "can't timer, because not foreground");
            return;
        }

        // A positive ad interval is used directly as the delay and resets the backoff; 0 or less
        // falls back to doubling.
        long intervalSeconds = nativeAdImpl.getMaterial().getInterval();
        long nextInterval = computeInterval(context, intervalSeconds, true);
        // The render delay is added on top, so an interval of 30000 with a delay of 5000 waits
        // 35000 ms.
        long delay = NativeAdRenderManager.getInstance().getRenderDelay(context, nativeAdImpl, false);
        if (delay > 0) {
            Logger.d("JNativeAdBusiness", "onTimer next after " + nextInterval + ", and delay " + delay + ", count:" + timerCount);
        } else {
            Logger.d("JNativeAdBusiness", "onTimer next after " + nextInterval + ", count:" + timerCount);
        }

        //先删除所有消息
        JMessenger.getInstance().removeMainMessage(context, 3013);
        // Replaces any pending 3013, including the one posted by onTimerTick.
        JMessenger.getInstance().sendMainMessage(context, JNativeAdObserver.FLAG_NATIVE, 3013, null, null, nextInterval + delay);
    }

    /**
     * 计算请求广告间隔
     */
    public final long computeInterval(Context context, long intervalSeconds, boolean reset) {
        // Both bounds come from preferences written by applyConfig.
        long minInterval = NativePrefs.getMinInterval(context);
        long maxInterval = NativePrefs.getMaxInterval(context);
        // 指数退避算法：
        // minInterval表示初始请求等待时间(此值由云端下发)
        // interval = Math.min(minInterval * 2^timerCount, maxInterval)

        //定时触发
        if (!reset) {
            //当前真实等待自增
            if (currentInterval < maxInterval) {
                // The tick path recomputes without raising timerCount, which only a failed load
                // raises. Once currentInterval reaches maxInterval it is not recomputed until
                // startTimer or stopTimer reset it.
                currentInterval = Math.min((long) (minInterval * Math.pow(2, timerCount)), maxInterval);
            }
            long interval = currentInterval;
            // Covers a currentInterval left at 0, for example when maxInterval is 0 or less, by
            // falling back to minInterval.
            if (interval == 0) {
                interval = minInterval;
            }
            return interval;
        }

        //加载成功
        try {
            //广告指定了间隔
            if (intervalSeconds > 0) {
                // An interval given by the ad takes priority and restarts the backoff.
                timerCount = 0;
                currentInterval = intervalSeconds;
                return currentInterval;
            }

            //start loading ad, interval++
            //当前真实等待自增
            if (currentInterval < maxInterval) {
                // The success path computes from the current count and then raises it, so
                // successive loads with a 15000 ms minimum give 15000, 30000, 60000 ms and so on,
                // capped at maxInterval.
                currentInterval = Math.min((long) (minInterval * Math.pow(2, timerCount)), maxInterval);
            }
            timerCount++;
            return currentInterval;
        } catch (Throwable e) {

        }

        // Reached only when the try block throws.
        return maxInterval;
    }

    //加入可用广告队列
    public final void queueAdsForRender(Context context, List<JNativeAd> nativeAdList) {
        // Expects a non-empty list whose first ad decides the style; the list is changed in place
        // and then stored as the queue.
        JNativeAd currentAd = nativeAdList.get(0);
        NativeAdImpl currentAdImpl = (NativeAdImpl) currentAd;
        int currentStyle = currentAdImpl.getMaterial().getAdStyle();

        // 上一个主题的广告还在展示，所以不能开启下一个主题广告了
        if (adQueues.containsKey(currentStyle)) {
            Logger.w("JNativeAdBusiness", "drop current ads, because same style ad dealt now");
            for (JNativeAd leftAd : nativeAdList) {
                // 当前主题的广告就不在展示了 直接dropped
                // 上报广告渲染结果
                ReportEvent event = new ReportEvent().setAdInfo(((NativeAdImpl) leftAd).getAdInfo()).setEventCode(1445);
                AdReporter.reportMsg(context, event);
            }
            return;
        }

        // The batch is also dropped when the dispatcher reports the ad's position as already
        // rendering.
        boolean isPositionRendering = ActionDispatcher.getInstance().isPositionRendering(context, currentAdImpl);
        if (isPositionRendering) {
            Logger.w("JNativeAdBusiness", "drop current ads, because same style ad dealt now");
            for (JNativeAd leftAd : nativeAdList) {
                // 当前主题的广告就不在展示了 直接dropped
                // 上报广告渲染结果
                ReportEvent event = new ReportEvent().setAdInfo(((NativeAdImpl) leftAd).getAdInfo()).setEventCode(1445);
                AdReporter.reportMsg(context, event);
            }
            return;
        }

        // The first ad is removed before the list is stored, so the queue holds only the waiting
        // ads; for example, [A, B, C] renders A and queues [B, C] under A's style.
        nativeAdList.remove(0);

        //当前广告渲染
        currentAdImpl.render();
        // An empty remainder is still stored, and onError or onAdExposed remove that key later.
        currentAdImpl.setOnNativeAdEventListener(this);
        //将剩余广告加入队列，等待渲染
        adQueues.put(currentStyle, nativeAdList);
    }
}
