/*
 * Drives a self-rescheduling polling loop for notification ads, along with remote configuration
 * and routing of notification events. startTimer refreshes the config, checks the stored enable
 * and cmd35 switches, then posts message 2013. Each onTimer reposts that message with an
 * exponentially growing delay from computeDelay and asks NotifyAdLoader for an ad. The singleton's
 * retryCount and delayMillis are shared by the timer, the load callbacks, stopTimer and
 * onEnterForeground, which resets them once the backoff has grown large. requestConfig posts an
 * encrypted, signed request off the main thread, and applyConfig stores the returned switches and
 * intervals in AdPrefs, where computeDelay later reads them.
 */
package cn.jiguang.ads.core;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Pair;

import cn.jiguang.ads.base.global.JAdGlobal;
import cn.jiguang.ads.base.handler.JMessenger;
import cn.jiguang.ads.base.log.JAdLogger;
import cn.jiguang.ads.base.log.Logger;
import cn.jiguang.ads.notify.JNotifyAdObserver;
import cn.jiguang.ads.notify.api.JNotifyAd;
import cn.jiguang.ads.notify.api.JNotifyAdSlot;
import cn.jiguang.ads.notify.callback.OnNotifyAdLoadListener;
import cn.jiguang.union.ads.base.api.JAdError;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 通知推广业务
 */
public class NotifyAdBusiness {

    /**
     * Lazily created by getInstance; volatile so the double-checked locking there publishes a
     * fully built object to other threads.
     */
    public volatile static NotifyAdBusiness instance;
    /**
     * Set before any init work runs, so later calls to init return at once even if that work
     * throws.
     */
    public boolean initialized = false;
    /**
     * Backoff exponent for computeDelay; it is raised by load failures and successes, and zeroed
     * by start, stop and the foreground reset.
     */
    public int retryCount = 0;
    /**
     * Last delay computed, in milliseconds; once it reaches the max interval, computeDelay stops
     * recomputing and keeps returning it.
     */
    public long delayMillis = 0;
    /**
     * elapsedRealtime of the last foreground reset, used to avoid counting error 7006 within 10 s
     * of it.
     */
    public long lastForegroundTime = 0;

    public static NotifyAdBusiness getInstance() {
        if (instance == null) {
            synchronized (NotifyAdBusiness.class) {
                if (instance == null) {
                    instance = new NotifyAdBusiness();
                }
            }
        }
        return instance;
    }

    /**
     * 初始化通知推广，仅执行一次
     */
    public void init(Context context) {
        if (initialized) {
            return;
        }
        initialized = true;

        Logger.dd("JNotifyAdBusiness", "notify ad init");
        new NotifyAdInitializer();
        // Processes delayed notifications once at init, passing true where the timer-driven
        // handleDelayNotify passes false.
        DelayNotifyManager.getInstance().processDelayNotify(context, null, true);
    }

    /**
     * 启动定时器
     */
    public synchronized void startTimer(Context context) {
        // Config is refreshed first so the flags checked below reflect the latest server answer;
        // on the main thread or inside the config interval it returns early and the stored flags
        // stay as they were.
        requestConfig(context);

        boolean enable = AdPrefs.isEnabled(context);
        if (!enable) {
            Logger.d("JNotifyAdBusiness", "can't start timer, because notify ad not enable");
            return;
        }
        boolean hasCmd35 = AdPrefs.isCmd35Enabled(context);
        if (!hasCmd35) {
            Logger.w("JNotifyAdBusiness", "can't start timer, because notify ad cmd35 not enable");
            return;
        }
        Logger.d("JNotifyAdBusiness", "start timer, because tcp is connected");
        // Zeroing the counters makes the first delay computed after a restart fall back to the
        // minimum interval.
        retryCount = 0;
        delayMillis = 0;
        // A pending tick is removed before an immediate one is posted, so repeated starts leave a
        // single tick queued.
        JMessenger.getInstance().removeMainMessage(context, 2013);
        JMessenger.getInstance().sendMainMessage(context, JNotifyAdObserver.FLAG_NOTIFY, 2013);
    }

    /**
     * 停止定时器
     */
    public synchronized void stopTimer(Context context) {
        Logger.d("JNotifyAdBusiness", "stop timer, because tcp is disconnected");
        retryCount = 0;
        delayMillis = 0;
        // Removing message 2013 ends the loop, since in this class only start, onTimer, onLoaded
        // and the foreground reset post it again.
        JMessenger.getInstance().removeMainMessage(context, 2013);
    }

    /**
     * 定时器钩子
     */
    public void onTimer(final Context context, Bundle bundle) {
        //计算延迟时长
        final long delay = computeDelay(context, false);
        // Passing false leaves retryCount unchanged here; the count only moves in the load
        // callbacks below, so the next tick's delay reflects this tick's result.
        Logger.d("JNotifyAdBusiness", "onTimer prepare after " + delay);

        //每次onTimer都发延迟消息，保证下一次onTimer一定会被触发
        JMessenger.getInstance().removeMainMessage(context, 2013);
        JMessenger.getInstance().sendMainMessage(context, JNotifyAdObserver.FLAG_NOTIFY, 2013, null, null, delay);

        // Builds a slot with loader and render both 0 and hands the outcome to the listener below.
        JNotifyAdSlot slot = new JNotifyAdSlot.Builder()
                .setLoader(0)
                .setRender(0).build();
        NotifyAdLoader.getInstance().loadSlot(context, slot, new OnNotifyAdLoadListener() {
            @Override
            public void onError(JAdError err) {
                // By default every failure raises the backoff exponent, so the next onTimer waits
                // twice as long, up to the max interval.
                boolean increase = true;
                //单独处理前台定时心跳频繁的情形
                if (err.getCode() == 7006) {
                    // 定时心跳时间间隔小于10s不累计
                    increase = (SystemClock.elapsedRealtime() - lastForegroundTime) >= 10000;
                    if (!increase) {
                        Logger.d("JNotifyAdBusiness", "onTimer - heartbeat count not increase, because foreground timeout interval less 10s");
                    }
                }
                retryCount = increase ? ++retryCount : retryCount;
                Logger.d("JNotifyAdBusiness", "onTimer - load notify ad failed, count: " + retryCount + ", errCode: " + err.getCode());
            }

            @Override
            public void onLoaded(JNotifyAd notifyAd) {
                try {
                    // Passing true raises retryCount after the delay is computed, so this delay
                    // uses the current count; for example, min 15 s with count 1 gives 30 s, and
                    // the next tick then uses 60 s.
                    long delay = computeDelay(context, true);
                    //加载成功后按新的次数重新计算下次轮询延迟
                    JMessenger.getInstance().removeMainMessage(context, 2013);
                    JMessenger.getInstance().sendMainMessage(context, JNotifyAdObserver.FLAG_NOTIFY, 2013, null, null, delay);
                    // Rendering runs after the next tick is scheduled, so a render exception does
                    // not stop the loop; the catch only logs it.
                    notifyAd.render();
                } catch (Throwable e) {
                    Logger.w("JNotifyAdBusiness", "onLoaded failed, " + e.getMessage());
                }
            }
        });
    }

    /**
     * 处理延迟通知
     */
    public void handleDelayNotify(Context context) {
        try {
            // Exceptions are logged and swallowed so a failing delayed-notification pass does not
            // propagate to the caller.
            DelayNotifyManager.getInstance().processDelayNotify(context, null, false);
        } catch (Throwable e) {
            Logger.w("JNotifyAdBusiness", "handleDelayNotify failed, " + e.getMessage());
        }
    }

    /**
     * 处理FB通知
     */
    public void handleFbNotify(Context context, Bundle bundle) {
        try {
            FbNotifyHandler.handle(context, bundle);
        } catch (Throwable e) {
            Logger.w("JNotifyAdBusiness", "handleFBNotify failed, " + e.getMessage());
        }
    }

    /**
     * 处理通知Intent对象
     */
    public void handleNotifyIntent(Context context, Object object) {
        Logger.d("JNotifyAdBusiness", "handleNotifyIntent start, object: " + object);
        // Non-Intent objects, including null, are ignored.
        if (!(object instanceof Intent)) {
            return;
        }
        Intent intent = (Intent) object;
        NotifyEntity entity = NotifyAdHelper.parseMessage(context, intent);
        if (entity == null) {
            Logger.w("JNotifyAdBusiness", "handleNotifyIntent parse entity is null");
            return;
        }
        // 处理点击
        String action = intent.getAction();
        // Only the opened action is treated as a click; any other action is parsed and then
        // dropped.
        if ("cn.jpush.android.intent.NOTIFICATION_OPENED".equals(action)) {
            NotifyAdRenderer.getInstance().onAdClick(context, entity);
        }
    }

    /**
     * 监听进入前台
     */
    public void onEnterForeground(Context context) {
        long maxInterval = AdPrefs.getMaxInterval(context);
        // Resets only when the backoff has reached half the max, so the next tick fires at once;
        // for example, with a 120 s max, a 60 s or 120 s delay resets but a 30 s delay does not.
        if (delayMillis >= maxInterval / 2) {
            Logger.d("JNotifyAdBusiness", "reset timer, because change to foreground");
            retryCount = 0;
            delayMillis = 0;
            lastForegroundTime = SystemClock.elapsedRealtime();
            JMessenger.getInstance().removeMainMessage(context, 2013);
            JMessenger.getInstance().sendMainMessage(context, JNotifyAdObserver.FLAG_NOTIFY, 2013);
        }
    }

    //------------------------------------------------------------------------------------------------------

    public final void requestConfig(final Context context) {
        try {
            //判断当前线程是否是主线程
            if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
                Logger.d("JNotifyAdBusiness", "can't request config, because current in main thread");
                return;
            }
            String appKey = JCoreBridgeHelper.getAppChannel(context);
            long uid = JCoreBridgeHelper.getUid(context);
            JSONObject innerObject = new JSONObject();
            innerObject.put("appkey", appKey);
            innerObject.put("uid", uid);
            innerObject.put("manufacture", DeviceStatus.getInstance().getManufacturer());
            innerObject.put("platform", "a");   //手机平台：android：a
            innerObject.put("sdk_type", 1);
            innerObject.put("sdk_ver", JAdGlobal.getSDKVersionName(context));

            // The body is the JSON encrypted by CryptoUtil with key1, and the response is
            // decrypted with the same key.
            String postDataStr = CryptoUtil.aesEncryptString(innerObject.toString(), RemoteConfigKeys.key1);
            byte[] postData = postDataStr.getBytes(StandardCharsets.UTF_8);
            //签名
            String conHash = CryptoUtil.sha1HexOfString(postDataStr);
            // The signature is the SHA-1 hex of appKey, key2 and the SHA-1 of the encrypted body,
            // sent as Basic auth of appKey:signature in URL-safe Base64 without line wraps.
            String sha1Hex = CryptoUtil.sha1HexOfString(appKey + RemoteConfigKeys.key2 + conHash);
            String authValue = Base64.encodeToString((appKey + ":" + sha1Hex).getBytes(), Base64.URL_SAFE | Base64.NO_WRAP);
            //request header
            Map<String, String> requestHeader = new HashMap<>();
            requestHeader.put("Accept-Encoding", "gzip");
            requestHeader.put("Accept", "application/json");
            requestHeader.put("Content-Type", "text/plain");
            requestHeader.put("Charset", StandardCharsets.UTF_8.toString());
            requestHeader.put("Content-Length", String.valueOf(postData.length));
            requestHeader.put("Authorization", "Basic " + authValue);

            HttpClient http = new HttpClient();
            long currentTime = System.currentTimeMillis();
            String urlStr = ConfigReader.getNotifyConfigUrl(context);
            // A request is sent only once the configured interval has passed since the last
            // applied config; the timestamp is written only by applyConfig, so non-200 or
            // undecryptable answers do not delay the next attempt.
            long lastTime = AdPrefs.getLastConfigTime(context);
            long interval = AdPrefs.getConfigInterval(context);
            long before = currentTime - lastTime;
            if (before < interval) {
                Logger.d("JNotifyAdBusiness", "can't request config, because last before:" + before + ", limitInterval:" + interval);
                return;
            }
            Logger.d("JNotifyAdBusiness", "sendConfigRequest url:" + urlStr + Logger.toLogString(innerObject));
            Pair<Integer, String> result = http.request(context, "POST", urlStr, requestHeader, postData);
            int responseCode = result.first;
            String responseData = result.second;
            String response = CryptoUtil.aesDecryptString(responseData, RemoteConfigKeys.key1);

            if (TextUtils.isEmpty(response)) {
                Logger.d("JNotifyAdBusiness", "can't decrypt response data, responseData: " + responseData + ", code: " + responseCode);
                return;
            }

            JSONObject responseJson = new JSONObject(response);
            // Only a 200 answer is applied; other codes are still decrypted and logged.
            if (responseCode == 200) {
                applyConfig(context, responseJson);
            }

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("responseCode: ", responseCode);
            jsonObject.put("content: ", responseJson.toString());
            JAdLogger.json("JNotifyAdBusiness", jsonObject.toString());
        } catch (Throwable e) {
            Logger.w("JNotifyAdBusiness", "requestConfig failed " + e.getMessage());
        }
    }

    public final void applyConfig(Context context, JSONObject json) {
        try {
            int now = json.optInt("server_time", (int) (System.currentTimeMillis() / 1000));
            // Missing switches default to on, and only the value 1 counts as enabled.
            boolean enable = (json.optInt("enable", 1) == 1);
            AdPrefs.setEnabled(context, enable);
            boolean cmd35_switch = (json.optInt("cmd35_switch", 1) == 1);
            AdPrefs.setCmd35Enabled(context, cmd35_switch);
            // Server intervals arrive in seconds and are stored in milliseconds; a zero or
            // negative value falls back to the default, so an interval of 0 becomes 86,400,000 ms.
            int interval = json.optInt("interval", 24 * 60 * 60) * 1000;
            if (interval <= 0) {
                AdPrefs.setConfigInterval(context, 24 * 60 * 60 * 1000L);
            } else {
                AdPrefs.setConfigInterval(context, (long) interval);
            }
            int minInterval = json.optInt("min_interval", 15) * 1000;
            if (minInterval <= 0) {
                AdPrefs.setMinInterval(context, 15 * 1000);
            } else {
                AdPrefs.setMinInterval(context, minInterval);
            }
            int maxInterval = json.optInt("max_interval", 120) * 1000;
            if (maxInterval <= 0) {
                AdPrefs.setMaxInterval(context, 120 * 1000);
            } else {
                AdPrefs.setMaxInterval(context, maxInterval);
            }
            // Stamped with the local clock, which requestConfig compares against its config
            // interval.
            AdPrefs.setLastConfigTime(context, System.currentTimeMillis());
        } catch (Throwable e) {
            Logger.w("JNotifyAdBusiness", "onConfig failed " + e.getMessage());
        }
    }

    /**
     * 计算下次延迟时长
     *
     * @param context  上下文信息
     * @param increase 是否增加次数
     * @return 下次定时器延迟时长
     */
    public final long computeDelay(Context context, boolean increase) {
        long min = AdPrefs.getMinInterval(context);
        long max = AdPrefs.getMaxInterval(context);
        try {
            // Below max, the delay is min times 2 to the power of retryCount, capped at max; with
            // 15 s and 120 s, counts 0 to 3 give 15, 30, 60 and 120 s, after which the value stays
            // frozen.
            if (delayMillis < max) {
                long delta = (long) (min * Math.pow(2, retryCount));
                delayMillis = Math.min(delta, max);
            }
            retryCount = increase ? ++retryCount : retryCount;
            // Falls back to min while delayMillis is still zero.
            return delayMillis != 0 ? delayMillis : min;
        } catch (Throwable e) {
            // Any exception yields the max interval as the delay.
            return max;
        }
    }
}
