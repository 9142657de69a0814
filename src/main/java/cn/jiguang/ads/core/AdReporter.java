/*
 * Funnels ad event reports through JMessenger as message 1106 under FLAG_CORE and tags each bundle
 * with a type: 0 flushes stored history, 1 carries a ReportEvent and 2 carries a JSON object.
 * dispatchReport reads that type back and hands the payload to BdsReporter and UnionReporter, or
 * starts UnionReporter's history flushes for type 0.
 */
package cn.jiguang.ads.core;

import android.content.Context;
import android.os.Bundle;

import cn.jiguang.ads.base.handler.JMessenger;

import org.json.JSONObject;

/**
 * 上报入口
 */
public class AdReporter {

    /**
     * Shorthand for reportDetailed with an empty position and tag and no extras.
     */
    public static void reportSimple(Context context, String sequence, int eventCode, int render) {
        reportDetailed(context, sequence, eventCode, "", render, "", null);
    }

    public static void reportDetailed(Context context, String sequence, int eventCode, String adposition, int render, String tag, JSONObject extras) {
        AdInfo adInfo = new AdInfo().setId(sequence).setAdPosition(adposition).setRender(render);
        ReportEvent reportEvent = new ReportEvent().setAdInfo(adInfo).setEventCode(eventCode).setPageName(tag).setExtras(extras);
        reportMsg(context, reportEvent);
    }

    public static void reportStart(Context context) {
        Bundle bundle = new Bundle();
        bundle.putInt("type", 0);
        sendReport(context, bundle, null);
    }

    public static void reportMsg(Context context, ReportEvent event) {
        // Events with a zero or negative code are dropped here, so a caller can pass an unset code
        // without anything being sent.
        if (event.getEventCode() <= 0) {
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putInt("type", 1);
        sendReport(context, bundle, event);
    }

    public static void reportJson(Context context, JSONObject jsonObject) {
        Bundle bundle = new Bundle();
        bundle.putInt("type", 2);
        sendReport(context, bundle, jsonObject);
    }

    public static void sendReport(Context context, Bundle bundle, Object obj) {
        JMessenger.getInstance().sendReportMessage(context, JAdObserver.FLAG_CORE, 1106, bundle, obj);
    }

    /**
     * A missing type key reads as 0, and types other than 0, 1 and 2 are ignored. The casts assume
     * obj matches the type set by the sending method.
     */
    public static void dispatchReport(Context context, Bundle bundle, Object obj) {
        int type = bundle.getInt("type", 0);
        switch (type) {
            case 0:
                UnionReporter.getInstance().reportEventHistoryAsync(context);
                UnionReporter.getInstance().reportAnalyticsHistoryAsync(context);
                break;
            case 1:
                ReportEvent reportEvent = (ReportEvent) obj;
                BdsReporter.getInstance().reportMsgStatus(context, reportEvent);
                UnionReporter.getInstance().reportEventAsync(context, reportEvent);
                break;
            case 2:
                JSONObject jsonObject = (JSONObject) obj;
                BdsReporter.getInstance().reportAdLoad(context, jsonObject);
                UnionReporter.getInstance().reportAnalyticsAsync(context, jsonObject);
                break;
        }
    }
}
