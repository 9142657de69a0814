/*
 * Handles notification ad render and click events and forwards them to per-ad listeners, kept in a
 * map keyed by the ad's sequence. setEventListener registers a listener. onAdRendered calls its
 * exposure callback and leaves it registered, while notifyClicked calls its click callback and
 * then removes it, so a later click finds no listener. onRenderStart sets renderState and posts
 * the entity through NotifyAdHelper. onAdClick posts 2202 and reports the click only when type is
 * not 1 and clickState is 0.
 */
package cn.jiguang.ads.core;

import android.content.Context;

import cn.jiguang.ads.base.handler.JMessenger;
import cn.jiguang.ads.base.log.JAdLogger;
import cn.jiguang.ads.base.log.Logger;
import cn.jiguang.ads.notify.JNotifyAdObserver;
import cn.jiguang.ads.notify.callback.OnNotifyAdEventListener;

import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class NotifyAdRenderer {

    public static NotifyAdRenderer getInstance() {
        if (instance == null) {
            synchronized (NotifyAdRenderer.class) {
                if (instance == null) {
                    instance = new NotifyAdRenderer();
                }
            }
        }
        return instance;
    }

    public void onAdRenderedEvent(Context context, Object data) {
        NotifyEntity notifyAd = (NotifyEntity) data;
        onRenderStart(context, notifyAd);
    }

    /**
     * extras is parsed only for the log line, with defaults of 5 for the count and 1800 for the
     * gap. Any Throwable, such as a wrong data type or invalid JSON, is ignored.
     */
    public void onAdRendered(Context context, Object data) {
        try {
            NotifyEntity notifyAd = (NotifyEntity) data;
            String sequence = notifyAd.getSequence();
            OnNotifyAdEventListener listener = listeners.get(sequence);
            if (listener != null) {
                listener.onAdExposed();
            }
            JSONObject jsonObject = new JSONObject(notifyAd.extras);
            int dailyFrequencyCount = jsonObject.optInt("ssp_msgcount_limit", 5);
            long dailyFrequencyInterval = jsonObject.optLong("ssp_msg_gap", 1800L);
            JAdLogger.d(TAG, "event: render\nadType: notify\nstatus: success\nsequence: " + sequence + "\nmessageId: " + notifyAd.messageId + "\ndaily_frequency_count: " + dailyFrequencyCount + "\ndaily_frequency_interval: " + dailyFrequencyInterval + "\n" + "handle_class:" + NotifyAdHelper.class.getCanonicalName());
        } catch (Throwable ignored) {
        }
    }

    /**
     * ConcurrentHashMap rejects null keys and values, so a null sequence or listener throws; the
     * error is logged and nothing is registered. A second listener for the same sequence replaces
     * the first.
     */
    public void setEventListener(Context context, NotifyEntity notifyAd, OnNotifyAdEventListener listener) {
        try {
            String sequence = notifyAd.getSequence();
            Logger.d(TAG, "setOnNativeAdEventListener sequence:" + sequence);
            listeners.put(sequence, listener);
        } catch (Throwable e) {
            Logger.w(TAG, "setOnNativeAdEventListener failed " + e.getMessage());
        }
    }

    /**
     * This method has no try block, so a wrong data type, or a null sequence rejected by the map,
     * throws to the caller.
     */
    public void notifyClicked(Context context, Object data) {
        NotifyEntity notifyAd = (NotifyEntity) data;
        String sequence = notifyAd.getSequence();
        OnNotifyAdEventListener listener = listeners.get(sequence);
        if (listener != null) {
            listener.onAdClicked();
            listeners.remove(sequence);
        }
    }

    public void onAdClick(Context context, NotifyEntity notifyAd) {
        if (notifyAd.type != 1 && notifyAd.clickState == 0) {
            JAdLogger.d(TAG, "event: click\nadType: notify\nstatus: start\nsequence: " + notifyAd.sequence + "\nmessageId: " + notifyAd.messageId + "\nurl: " + notifyAd.deepLink + "\npackageName: " + notifyAd.targetPkgName + "\n" + "handle_class:" + NotifyAdRenderer.class.getCanonicalName());
            JMessenger.getInstance().sendMainMessage(context, JNotifyAdObserver.FLAG_NOTIFY, 2202, null, notifyAd);
            NotifyAdHelper.reportClick(context, notifyAd);
        }
    }

    public final void onRenderStart(Context context, NotifyEntity notifyAd) {
        // renderState is set to 1 and the action is posted before the logging try block, so a
        // logging failure cannot undo either step.
        notifyAd.renderState = 1;
        NotifyAdHelper.postNotifyAction(context, notifyAd);
        try {
            JSONObject jsonObject = new JSONObject(notifyAd.extras);
            int dailyFrequencyCount = jsonObject.optInt("ssp_msgcount_limit", 5);
            long dailyFrequencyInterval = jsonObject.optLong("ssp_msg_gap", 1800L);
            JAdLogger.d(TAG, "event: render\nadType: notify\nstatus: start\nsequence: " + notifyAd.sequence + "\nmessageId: " + notifyAd.messageId + "\ndaily_frequency_count: " + dailyFrequencyCount + "\ndaily_frequency_interval: " + dailyFrequencyInterval + "\n" + "handle_class:" + getClass().getCanonicalName());
        } catch (Throwable ignored) {
        }
    }

    private static final String TAG = "JNotifyAdRender";

    /**
     * Shared by every caller of the singleton. Entries are removed only on click, so sequences
     * that are never clicked stay in the map.
     */
    public ConcurrentHashMap<String, OnNotifyAdEventListener> listeners = new ConcurrentHashMap<>();

    public static volatile NotifyAdRenderer instance;

}
