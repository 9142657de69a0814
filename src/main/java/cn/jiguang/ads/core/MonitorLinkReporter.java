/*
 * Reports monitoring links in two steps. reportMonitorLink builds the final URL from an event and
 * passes it to JMessenger as a report message under the key "monitor_link". onReportResponse later
 * takes that URL from the bundle and requests it through HttpClient. Type 1 links are sent as
 * given, type 2 links have their placeholder tokens replaced with event values, and other types
 * send nothing.
 */
package cn.jiguang.ads.core;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import cn.jiguang.ads.base.handler.JMessenger;
import cn.jiguang.ads.base.log.Logger;

import java.util.ArrayList;

/**
 * Description : 监测链接上传
 */
public class MonitorLinkReporter {

    public static void reportLinks(Context context, ArrayList<MonitorLink> reportLinks) {
        // A null or empty list sends nothing; each link becomes an event that carries only its
        // link and type.
        if (reportLinks != null && !reportLinks.isEmpty()) {
            for (MonitorLink link : reportLinks) {
                reportMonitorLink(context, new MonitorEvent().setMonitorLink(link.getLink()).setLinkType(link.getType()));
            }
        }
    }

    /**
     * 事件上报
     */
    public static void reportMonitorLink(Context context, MonitorEvent event) {
        try {
            String link = event.getMonitorLink();
            int linkType = event.getLinkType();
            String reportData = "";
            if (linkType == 1) {
                reportData = link;
            } else if (linkType == 2) {
                String action_id = "__ACTION_ID__";
                // A transfer type of 0 or below leaves "__ACTION_ID__" unchanged, since the token
                // is replaced by itself; a transfer type of 3 turns it into "3".
                if(event.getTransferType()>0){
                    action_id = event.getTransferType()+"";
                }
                reportData = link.replace("__ACTION_ID__", action_id).
                        replace("__IMPRESSION_DURATION__", event.getExposureDuration() + "").
                        replace("__DOWN_X__", event.getTouchDownX() + "").
                        replace("__DOWN_Y__", event.getTouchDownY() + "").
                        replace("__UP_X__", event.getTouchUpX() + "").
                        replace("__UP_Y__", event.getTouchUpY() + "");
            }
            Logger.d("JAdMonitorLinkReporter", "monitor link report, link: " + link + ", type: " + linkType + ", reportLink: " + reportData);
            // An empty result, which comes from an unknown type or an empty type 1 link, sends no
            // message.
            if (!TextUtils.isEmpty(reportData)) {
                Bundle bundle = new Bundle();
                bundle.putString("monitor_link", reportData);
                JMessenger.getInstance().sendReportMessage(context, JAdObserver.FLAG_CORE, 1107, bundle, new Object());
            }
        } catch (Throwable t) {
            Logger.w("JAdMonitorLinkReporter", "report failed, error: " + t.getMessage());
        }
    }

    public static void onReportResponse(Context context, Bundle bundle, Object userData) {
        try {
            String reportLink = bundle.getString("monitor_link");
            // Any failure of the request, or a missing bundle, is logged and not rethrown.
            String response = HttpClient.request(reportLink, 3, 3000L);
            Logger.d("JAdMonitorLinkReporter", "onReport response: " + response);
        } catch (Throwable t) {
            Logger.w("JAdMonitorLinkReporter", "onReport failed, error: " + t.getMessage());
        }
    }

}
