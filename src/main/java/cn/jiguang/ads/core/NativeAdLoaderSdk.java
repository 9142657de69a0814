/*
 * Drives native ad loads for the SDK render path and routes each outcome back to the caller's
 * listener by request sequence. loadAd stores the listener in loadListeners and runs the
 * loadability and cmd35 checks. It then queues a -3101 message carrying code 7006, tagged with the
 * sequence and given the timeout in milliseconds, and sends a remote 3100 message with the slot.
 * sendSdkRequest builds the cmd 35 packet, sends it as a 1103 core message and reports event 22
 * whether it succeeds or fails. onLoadSuccess and onLoadFailed cancel the pending -3101 message,
 * take the listener out of the map and call it, so the first outcome for a sequence consumes its
 * listener.
 */
package cn.jiguang.ads.core;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import cn.jiguang.ads.base.callback.OnAdListener;
import cn.jiguang.ads.base.global.JAdGlobal;
import cn.jiguang.ads.base.handler.JMessenger;
import cn.jiguang.ads.base.log.JAdLogger;
import cn.jiguang.ads.base.log.Logger;
import cn.jiguang.ads.nativ.JNativeAdObserver;
import cn.jiguang.ads.nativ.api.JNativeAd;
import cn.jiguang.ads.nativ.api.JNativeAdSlot;
import cn.jiguang.ads.nativ.callback.OnNativeAdLoadListener;
import cn.jiguang.union.ads.base.api.JAdError;

import java.io.File;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class NativeAdLoaderSdk {

    /**
     * Volatile for the double-checked lock in getInstance.
     */
    public static volatile NativeAdLoaderSdk instance;

    public static NativeAdLoaderSdk getInstance() {
        if (instance == null) {
            synchronized (NativeAdLoaderSdk.class) {
                if (instance == null) {
                    instance = new NativeAdLoaderSdk();
                }
            }
        }
        return instance;
    }

    public void init(Context context) {

    }

    public void release(Context context) {

    }

    /**
     * 使用sdk接口加载原生广告
     */
    public void loadAd(Context context, JNativeAdSlot adSlot, OnAdListener listener) {
        String sequence = adSlot.getSequence();
        // Registered before any check so the failure messages sent below can find the listener by
        // sequence; a reused sequence replaces the earlier listener.
        loadListeners.put(sequence, listener);

        Bundle bundle = new Bundle();
        bundle.putString("sequence", sequence);
        bundle.putInt("load_type", 0);

        // A non-zero code from checkLoadable is forwarded unchanged as the failure code.
        int code = NativeAdLoader.getInstance().checkLoadable(context, adSlot);
        if (code != 0) {
            bundle.putInt("code", code);
            JMessenger.getInstance().sendMainMessage(context, JNativeAdObserver.FLAG_NATIVE, -3101, bundle, null);
            return;
        }

        // A disabled cmd35 fails the load with code 7009.
        boolean cmd35Enable = NativePrefs.isCmd35Enabled(context);
        if (!cmd35Enable) {
            String format = "can't load, because native ad cmd35 not enable";
            Logger.w("JNativeAdLoaderSdk", format);
            bundle.putInt("code", 7009);
            JMessenger.getInstance().sendMainMessage(context, JNativeAdObserver.FLAG_NATIVE, -3101, bundle, null);
            return;
        }

        int timeoutSecond = ConfigReader.getNativeLoadTimeout(context);
        // The configured timeout is in seconds and wins when positive; otherwise the slot's own
        // timeout is used, so 5 gives 5000 ms.
        if (timeoutSecond <= 0) {
            timeoutSecond = adSlot.getTimeout();
        }

        long timeout = 1000L * timeoutSecond;
        Logger.d("JNativeAdLoaderSdk", "load timeout after " + timeout + ", sequence:" + sequence);

        bundle.putInt("code", 7006);
        // Queued with the sequence as its tag and the timeout in ms. onLoadSuccess and
        // onLoadFailed remove it by that tag, and onLoadFailed treats a String tag equal to the
        // sequence as a timeout.
        JMessenger.getInstance().sendMainMessage(context, JNativeAdObserver.FLAG_NATIVE, -3101, bundle, sequence, timeout);

        // Hands the slot on through a remote 3100 message; the request itself is not built here.
        JMessenger.getInstance().sendRemoteMessage(context, JNativeAdObserver.FLAG_NATIVE, 3100, null, adSlot);
    }

    public void onMessage(Context context, Bundle message) {

    }

    /**
     * 使用sdk发送广告请求
     */
    public void sendSdkRequest(Context context, JNativeAdSlot adSlot) {
        String sequence = adSlot.getSequence();
        String subEvent = "";

        int controlStyle = adSlot.getAdStyle();
        int adCount = adSlot.getAdCount();
        int adTimeout = adSlot.getTimeout();
        String eventKey = adSlot.getAdEvent();

        try {
            long rid = JAdGlobal.getRid();
            boolean canInstallApk = InstallUtil.canInstallApk(context);
            int supportInstall = canInstallApk ? 1 : 0;

            int layoutVersion = 0;

            int supportNativeAd = 0;
            int supportNotifyAd = 0;

            // packageIndex first holds the base directory, used only to locate probe/probe, and is
            // then replaced with that file's contents, which go into the packet.
            String packageIndex = FileStore.getInstance().getBaseDir(context);
            File cacheFile = new File(packageIndex + File.separator + "probe" + File.separator + "probe");
            packageIndex = FileStore.getInstance().readFile(context, cacheFile);

            String deviceInfo = AdProtocol.getInstance().buildDeviceInfo(context);
            String adInfo = AdProtocol.getInstance().buildAdKey(context, 2, sequence, subEvent, eventKey);

            // Product 2 and the render type go into the extra JSON. The install flag and the
            // layout and native/notify values fill fixed packet fields, with the last three set to
            // 0.
            int product = 2;

            int renderType = adSlot.getRender();

            JSONObject jsonObject = AdProtocol.getInstance().buildExtraJson(context, renderType, product, adCount, adTimeout);
            byte[] data = AdProtocol.getInstance().buildDetailPacket(context, supportInstall, layoutVersion, supportNativeAd, supportNotifyAd, packageIndex, deviceInfo, adInfo, jsonObject.toString());

            Bundle bundle = new Bundle();
            // Envelope for the core channel: what 1105, cmd 35, version 6, the request id, and the
            // packet as body.
            bundle.putInt("what", 1105);
            bundle.putInt("cmd", 35);
            bundle.putInt("ver", 6);
            bundle.putLong("rid", rid);
            bundle.putByteArray("body", data);

            JMessenger.getInstance().sendRemoteMessage(context, JAdObserver.FLAG_CORE, 1103, bundle, null);

            // Event 22 is reported with code 0 once the message is sent, or with 105 from the
            // catch block.
            AdReportHelper.report(context, 22, 0, subEvent);

            JAdLogger.d("JNativeAdLoaderSdk", "event: load" + "\nadType: native" + "\nrenderType: sdk" + "\nappKey: " + AppInfoCache.getInstance().getAppKey(context) + "\nuid: " + AppInfoCache.getInstance().getUid(context) + "\nregisterId: " + AppInfoCache.getInstance().getRegisterId(context) + "\nsequence: " + sequence + "\nstatus: start" + "\nrid:" + rid + "\nsupportInstall:" + supportInstall + "\nlayoutVersion:" + layoutVersion + "\nsupportNativeAd:" + supportNativeAd + "\nsupportNotifyAd:" + supportNotifyAd + "\npackageIndex:" + packageIndex + "\ndeviceInfo:" + deviceInfo + "\nadInfo:" + adInfo + "\nextraJSON:" + Logger.toLogString(jsonObject) + "\nhandle_class:" + getClass().getCanonicalName());
        } catch (Throwable e) {
            AdReportHelper.report(context, 22, 105, subEvent);

            Logger.w("JNativeAdLoaderSdk", "sendSdkRequest failed " + e.getMessage());
            Bundle bundle = new Bundle();
            bundle.putString("sequence", sequence);
            // A build or send failure reaches the listener as code 7002, through the same -3101
            // path as the other failures.
            bundle.putInt("code", 7002);
            bundle.putInt("load_type", 0);
            JMessenger.getInstance().sendMainMessage(context, JNativeAdObserver.FLAG_NATIVE, -3101, bundle, null);
        }
    }

    /**
     * 本地广告加载成功后的回调，包含多条广告
     */
    public void onLoadSuccess(Context context, Bundle bundle, List<JNativeAd> jNativeAds) {
        String sequence = bundle.getString("sequence");

        // Cancels the pending timeout message for this sequence before delivering the ads.
        JMessenger.getInstance().removeMainMessage(context, -3101, sequence);

        // No entry means the load already ended through timeout or failure, or was never
        // registered here; each ad is then reported with event 1490.
        if (!loadListeners.containsKey(sequence)) {
            Logger.d("JNativeAdLoaderSdk", "onLoadSuccess  not contains key - " + sequence);
            for (JNativeAd nativeAd : jNativeAds) {
                ReportEvent reportEvent = new ReportEvent().setAdInfo(((NativeAdImpl) nativeAd).getAdInfo()).setEventCode(1490);
                AdReporter.reportMsg(JAdGlobal.getContext(), reportEvent);
            }
            return;
        }

        OnAdListener loadListener = loadListeners.get(sequence);
        loadListeners.remove(sequence);
        // ConcurrentHashMap holds no null values, so null here means another thread removed the
        // entry between containsKey and get; the ads are then reported with 1491.
        if (loadListener == null) {
            for (JNativeAd nativeAd : jNativeAds) {
                ReportEvent reportEvent = new ReportEvent().setAdInfo(((NativeAdImpl) nativeAd).getAdInfo()).setEventCode(1491);
                AdReporter.reportMsg(JAdGlobal.getContext(), reportEvent);
            }
            Logger.d("JNativeAdLoaderSdk", "onLoadSuccess loadListener is null");
            return;
        }

        NativeAdImpl nativeAdImpl = (NativeAdImpl) jNativeAds.get(0);
        Logger.d("JNativeAdLoaderSdk", "onLoadSuccess nativeAd:" + nativeAdImpl.toString());
        // Only an OnNativeAdLoadListener receives the ads; any other listener type has already
        // been removed from the map and gets no call.
        if (loadListener instanceof OnNativeAdLoadListener) {
            ((OnNativeAdLoadListener) loadListener).onLoaded(jNativeAds);
        }
    }

    /**
     * 本地广告加载回调超时或者加载错误的回调，这两种情况处理方式一致
     */
    public void onLoadFailed(Context context, Bundle bundle, Object timeoutTag) {
        String sequence = bundle.getString("sequence");
        // -1 is passed on when the bundle carries no code.
        int code = bundle.getInt("code", -1);

        JMessenger.getInstance().removeMainMessage(context, -3101, sequence);

        if (!loadListeners.containsKey(sequence)) {
            return;
        }

        OnAdListener loadListener = loadListeners.get(sequence);
        loadListeners.remove(sequence);
        if (loadListener == null) {
            Logger.d("JNativeAdLoaderSdk", "onLoadFailed loadListener is null");
            return;
        }

        // The tag only changes the log line; a timeout and an error both end in onError with the
        // bundle's code.
        if (timeoutTag instanceof String) {
            if (TextUtils.equals(sequence, (String) timeoutTag)) {
                Logger.d("JNativeAdLoaderSdk", "onLoadTimeout " +
                        "sequence:" + sequence);
            }
        } else {
            Logger.d("JNativeAdLoaderSdk", "onLoadFailed " +
                    "sequence:" + sequence);
        }
        loadListener.onError(new JAdError(code));
    }

    /**
     * Maps each request sequence to its listener; loadAd adds entries, and whichever outcome for a
     * sequence arrives first removes its entry.
     */
    public final ConcurrentHashMap<String, OnAdListener> loadListeners = new ConcurrentHashMap<>();
}
