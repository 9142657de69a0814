/*
 * Coordinates notify-ad loads between the calling process and a remote process through JMessenger
 * messages keyed by each slot's sequence string. loadSlot stores the listener in pendingListeners,
 * checks preconditions, schedules a delayed -2101 timeout message on the main side and asks the
 * remote side to start with 2100. sendSdkRequest builds and sends the command 35 request packet.
 * onMessage decodes the reply, keeps only SSP messages of type 105 and forwards the parsed entity
 * to the main side as 2101. onLoadSuccess and onLoadFailed cancel the pending timeout and take the
 * listener out of the map before calling it.
 */
package cn.jiguang.ads.core;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;

import cn.jiguang.ads.base.global.JAdGlobal;
import cn.jiguang.ads.base.handler.JMessenger;
import cn.jiguang.ads.base.log.JAdLogger;
import cn.jiguang.ads.base.log.Logger;
import cn.jiguang.ads.notify.JNotifyAdObserver;
import cn.jiguang.ads.notify.api.JNotifyAdSlot;
import cn.jiguang.ads.notify.callback.OnNotifyAdLoadListener;
import cn.jiguang.union.ads.base.api.JAdError;

import java.io.File;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class NotifyAdLoader {

    /**
     * Volatile so that the double-checked locking in getInstance publishes a fully constructed
     * instance.
     */
    public static volatile NotifyAdLoader instance;

    public static NotifyAdLoader getInstance() {
        if (instance == null) {
            synchronized (NotifyAdLoader.class) {
                if (instance == null) {
                    instance = new NotifyAdLoader();
                }
            }
        }
        return instance;
    }

    /**
     * Expects data to be a Pair of slot and listener; any other shape throws ClassCastException,
     * which is caught and logged, so no load starts.
     */
    public void handleLoadMessage(Context context, Object data) {
        try {
            Pair pair = (Pair) data;
            loadSlot(context, (JNotifyAdSlot) pair.first, (OnNotifyAdLoadListener) pair.second);
        } catch (Throwable e) {
            Logger.w("JNotifyAdLoader", "_load failed " + e.getMessage());
        }
    }

    /**
     * Listeners for loads still in flight, keyed by sequence; an entry is removed when a success
     * or failure for that sequence is handled, and a second load with the same sequence replaces
     * the earlier listener.
     */
    public final ConcurrentHashMap<String, OnNotifyAdLoadListener> pendingListeners = new ConcurrentHashMap<>();

    public void loadSlot(final Context context, final JNotifyAdSlot notifyAdSlot, final OnNotifyAdLoadListener loadListener) {
        try {
            Bundle bundle = new Bundle();
            String sequence = notifyAdSlot.getSequence();
            bundle.putString("sequence", sequence);

            // Registered before the precondition check so the immediate failure message sent below
            // can still find and notify this listener.
            pendingListeners.put(sequence, loadListener);

            // 检查环境是否可以加载
            int checkLoadCode = checkLoadable(context);
            if (checkLoadCode != 0) {
                Logger.d("JNotifyAdLoader", "can't load, errorCode: " + checkLoadCode);
                Bundle failBundle = new Bundle();
                failBundle.putString("sequence", sequence);
                failBundle.putInt("code", checkLoadCode);
                // The failure goes through the same -2101 message the timeout uses, but with a
                // code in the bundle and null data, so onLoadFailed reports that code instead of
                // 7006.
                JMessenger.getInstance().sendMainMessage(
                        context, JNotifyAdObserver.FLAG_NOTIFY, -2101, failBundle, null);
                return;
            }

            // 优先使用服务端下发的超时时间，无效时使用本地的超时时间
            int timeoutInSeconds = ConfigReader.getNotifyLoadTimeout(context);
            // A non-positive server value falls back to the slot's own timeout; for example, a
            // server value of 0 and a slot value of 5 give 5000 ms.
            if (timeoutInSeconds <= 0) {
                timeoutInSeconds = notifyAdSlot.getTimeout();
            }
            int loadTimeoutMs = timeoutInSeconds * 1000;

            // The delayed -2101 message carries the sequence as its data, which is how
            // onLoadFailed recognises a timeout; success or failure removes it by the same what
            // and sequence.
            Logger.d("JNotifyAdLoader", "load timeout after " + loadTimeoutMs / 1000 + "s, sequence:" + sequence);
            // 通知主进程，超时后取消广告拉取
            JMessenger.getInstance().sendMainMessage(
                    context, JNotifyAdObserver.FLAG_NOTIFY, -2101, bundle, sequence, loadTimeoutMs);

            // 通知远程进程开始加载
            JMessenger.getInstance().sendRemoteMessage(context, JNotifyAdObserver.FLAG_NOTIFY, 2100, null, sequence);
        } catch (Throwable e) {
            Logger.w("JNotifyAdLoader", "load ad failed, " + e.getMessage());
        }
    }

    /**
     * Expects the sequence string as data, the same value loadSlot passes with message 2100.
     */
    public void sendSdkRequest(Context context, Object sequence) {
        try {
            String required_sequence = (String) sequence;
            long rid = JAdGlobal.getRid();
            int supportInstall = InstallUtil.canInstallApk(context) ? 1 : 0;
            JAdGlobal.getConfig();
            int layoutVersion = NotifySettings.getLayoutVersion(context);
            // Both support flags are sent as fixed zeros in the packet and in the log.
            int supportNativeAd = 0;
            int supportNotifyAd = 0;
            String rootPath = FileStore.getInstance().getBaseDir(context);
            // The package information is the text of the file probe/probe under the store's base
            // directory, passed unchanged into the packet.
            File sdkFile = new File(rootPath + File.separator + "probe" + File.separator + "probe");
            String packageInfo = FileStore.getInstance().readFile(context, sdkFile);
            String productInfo = AdProtocol.getInstance().buildDeviceInfo(context);
            String adInfo = AdProtocol.getInstance().buildAdKey(context,
                    2,
                    required_sequence,
                    "",
                    ""
            );
            JSONObject extraJson = AdProtocol.getInstance().buildExtraJson(context, 0x3, 1, 1, 10);

            byte[] body = AdProtocol.getInstance().buildDetailPacket(context,
                    supportInstall,
                    layoutVersion,
                    supportNativeAd,
                    supportNotifyAd,
                    packageInfo,
                    productInfo,
                    adInfo,
                    extraJson.toString());

            // The request goes to the core channel as message 1103 carrying what 1105, command 35
            // and version 6, with the rid kept next to the body.
            Bundle bundle = new Bundle();
            bundle.putInt("what", 1105);
            bundle.putInt("cmd", 35);
            bundle.putInt("ver", 6);
            bundle.putLong("rid", rid);
            bundle.putByteArray("body", body);

            JMessenger.getInstance().sendRemoteMessage(context, JAdObserver.FLAG_CORE, 1103, bundle, null);
            // Event 21 is reported with 0 after the send, and with 105 from the catch block when
            // any step above throws.
            AdReportHelper.report(context, 21, 0, "");
            JAdLogger.d("JNotifyAdLoader",
                    "event: load\n" +
                            "adType: notify\n" +
                            "appKey: " + AppInfoCache.getInstance().getAppKey(context) + "\n" +
                            "uid: " + AppInfoCache.getInstance().getUid(context) + "\n" +
                            "registerId: " + AppInfoCache.getInstance().getRegisterId(context) + "\n" +
                            "sequence: " + required_sequence + "\n" +
                            "status: start\n" +
                            "rid:" + rid + "\n" +
                            "supportInstall:" + supportInstall + "\n" +
                            "layoutVersion:" + layoutVersion + "\n" +
                            "supportNativeAd:" + supportNativeAd + "\n" +
                            "supportNotifyAd:" + supportNotifyAd + "\n" +
                            "packageIndex:" + packageInfo + "\n" +
                            "deviceInfo:" + productInfo + "\n" +
                            "adInfo:" + adInfo + "\n" +
                            "extraJSON:" + Logger.toLogString(extraJson) + "\n" +
                            "handle_class:" + getClass().getCanonicalName() + "\n");
        } catch (Throwable e) {
            AdReportHelper.report(context, 21, 105, "");
            Logger.w("JNotifyAdLoader", "sendSdkRequest failed " + e.getMessage());
        }
    }

    public void onMessage(Context context, Bundle bundle) {
        // 收到远程下发的信息，转换为对象
        try {
            long rid = bundle.getLong("rid");
            byte[] body = bundle.getByteArray("body");
            // The body holds one type byte, an eight-byte message id and a two-byte length,
            // followed by that many UTF-8 bytes: an appId line, an appKey line, then the JSON
            // content.
            ByteBuffer buffer = ByteBuffer.wrap(body);
            byte messageType = buffer.get();
            long messageId = buffer.getLong();
            String appId, appKey;
            String content;
            int len = buffer.getShort();
            {
                byte[] b = new byte[len];
                buffer.get(b);
                String packetInfo = new String(b, StandardCharsets.UTF_8);

                StringReader stringReader = new StringReader(packetInfo);
                LineNumberReader reader = new LineNumberReader(stringReader);
                appId = reader.readLine();
                appKey = reader.readLine();
                // Skips both lines plus one terminator each; for "a1\nk2\n{}" that is 2+2+2 = 6,
                // leaving "{}". A missing line gives null here, which throws and drops the
                // message.
                content = packetInfo.substring(appId.length() + appKey.length() + 2);

                // 校验内容是否为合法 JSON
                new JSONObject(content);
            }
            // check ad msg from SSP
            if (!checkSspMessage(context, messageType, content)) {
                return;
            }
            JAdLogger.json("JNotifyAdLoader", content);
            // Runs only for messages that passed the SSP check and before the entity is parsed, so
            // it is still sent when parsing or the cancel check later drops the message.
            AdProtocol.getInstance().sendRequest(context, rid, messageType, messageId);
            // 通过对应信息解析出对象
            NotifyEntity entity = NotifyEntity.parse(content, appId, appKey, messageId);
            if (entity == null) {
                Logger.w("JNotifyAdLoader", "onMessage - parse entity is null");
                return;
            }
            if (NotifyCancelChecker.isCancelled(context, entity.cancelCheckId, entity.cancelCheckKey)) {  // 广告已被取消
                Logger.w("JNotifyAdLoader", "onMessage - notify ad is already cancel");
                return;
            }
            Bundle returnBundle = new Bundle();
            // Only the sequence goes in the bundle; the entity itself travels as the message data
            // and reaches onLoadSuccess.
            returnBundle.putString("sequence", entity.sequence);

            // 发送给主进程处理
            JMessenger.getInstance().sendMainMessage(context, JNotifyAdObserver.FLAG_NOTIFY, 2101,
                    returnBundle, entity);
            JAdLogger.d("JNotifyAdLoader",
                    "event: load\n" +
                            "adType: notify\n" +
                            "status: success\n" +
                            "rid: " + rid + "\n" +
                            "sequence: " + entity.sequence + "\n" +
                            "messageId: " + messageId + "\n" +
                            "messageType: " + messageType + "\n" +
                            "appId: " + appId + "\n" +
                            "appKey: " + appKey + "\n" +
                            "dateLength: " + content.length() + "\n" +
                            "handle_class:" + getClass().getCanonicalName());

        } catch (Throwable e) {
            Logger.w("JNotifyAdLoader", "onMessage failed, " + e.getMessage());
        }
    }

    public void onLoadSuccess(Context context, Bundle extra, Object data) {
        // 拉取成功，分发给上层调用，并移除超时处理
        try {
            String sequence = extra.getString("sequence");
            // Cancels the timeout before the listener lookup, so the timer is cleared even for a
            // sequence that has no listener.
            JMessenger.getInstance().removeMainMessage(context, -2101, sequence);

            if (!pendingListeners.containsKey(sequence)) {
                return;
            }

            OnNotifyAdLoadListener loadListener = pendingListeners.get(sequence);
            pendingListeners.remove(sequence);

            if (loadListener == null) {
                Logger.d("JNotifyAdLoader", "onLoadSuccess loadListener is null");
                return;
            }
            NotifyEntity notifyAd = (NotifyEntity) data;
            Logger.d("JNotifyAdLoader", "onLoadSuccess notifyAd:" + notifyAd.toString());
            // The entity is initialised with the context before the listener receives it.
            notifyAd.init(context);

            loadListener.onLoaded(notifyAd);
        } catch (Throwable e) {
            Logger.w("JNotifyAdLoader", "onLoadSuccess failed, " + e.getMessage());
        }
    }

    public void onLoadFailed(Context context, Bundle extra, Object data) {
        // 拉取失败，分发给上层调用，并移除超时处理
        try {
            String sequence = extra.getString("sequence");
            // Defaults to -1 when the bundle carries no code, as with the delayed timeout message,
            // whose bundle holds only the sequence.
            int code = extra.getInt("code", -1);

            JMessenger.getInstance().removeMainMessage(context, -2101, sequence);

            if (!pendingListeners.containsKey(sequence)) {
                return;
            }

            OnNotifyAdLoadListener loadListener = pendingListeners.get(sequence);
            pendingListeners.remove(sequence);
            if (loadListener == null) {
                Logger.d("JNotifyAdLoader", "onLoadFailed loadListener is null");
                return;
            }
            boolean timeout = false;
            // Only String data equal to this sequence counts as a timeout, which turns the code
            // into 7006; otherwise the bundle code, or -1, is kept.
            if (data instanceof String) {  // message by time out
                String timeoutSequence = ((String) data);
                if (TextUtils.equals(sequence, timeoutSequence)) {
                    timeout = true;
                    Logger.d("JNotifyAdLoader", "onLoadTimeout sequence:" + sequence);
                }
            } else {
                Logger.d("JNotifyAdLoader", "onLoadFailed sequence:" + sequence);
            }

            JAdError adError = new JAdError(code);
            adError.setCode(timeout ? 7006 : adError.getCode());

            loadListener.onError(adError);
        } catch (Throwable e) {
            Logger.w("JNotifyAdLoader", "onLoadFailed error, " + e.getMessage());
        }
    }

    /**
     * Returns 0 when loading may go ahead, otherwise the code of the first failing check: 7008
     * when notify ads are disabled, 7009 when command 35 is disabled, and 7005 when
     * JAdGlobal.isTcpConnecting is false. Only the last case also reports event 21 with code 104.
     */
    public final int checkLoadable(Context context) {
        if (!AdPrefs.isEnabled(context)) {
            Logger.w("JNotifyAdLoader", "can't load, because notify ad not enable");
            return 7008;
        }
        if (!AdPrefs.isCmd35Enabled(context)) {
            Logger.w("JNotifyAdLoader", "can't load, because notify ad cmd35 not enable");
            return 7009;
        }
        if (!JAdGlobal.isTcpConnecting()) {
            Logger.w("JNotifyAdLoader", "can't load, because tcp not connecting");
            AdReportHelper.report(context, 21, 104, "");
            return 7005;
        }
        return 0;
    }

    public final boolean checkSspMessage(final Context context, final int messageType, final String content) {
        // 0x69 is 105, the only type accepted; empty content is rejected the same way.
        if (TextUtils.isEmpty(content) || messageType != 0x69) {
            Logger.d("JNotifyAdLoader", "message type not match 105, current message type is " + messageType);
            return false;
        }
        String nSource = "";
        try {
            JSONObject contentObj = new JSONObject(content);
            JSONObject mContent = contentObj.optJSONObject("m_content");
            if (mContent != null) {
                // The message is accepted only when m_content.n_source equals "ssp"; a parse
                // failure or a missing m_content leaves nSource empty, so the message is rejected.
                nSource = mContent.optString("n_source", "");
            }
        } catch (Throwable e) {
        }
        return TextUtils.equals(nSource, "ssp");
    }

}
