/*
 * Turns a ReportEvent into a msg_status record for the backend. Top-level fields carry the ad id,
 * event code and position, while optional details go into a nested data object that is sent as a
 * JSON string. JCoreBridgeHelper.processJson prepares the record and JCoreBridgeHelper.report
 * sends it, and reportAdLoad passes JSON through the same two calls. One lazily created instance
 * is shared through getInstance.
 */
package cn.jiguang.ads.core;

import android.content.Context;
import android.text.TextUtils;

import cn.jiguang.ads.base.global.JAdGlobal;
import cn.jiguang.ads.base.log.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 后台上报(技术侧)
 */
public class BdsReporter {

    public static BdsReporter instance;

    /**
     * Takes the lock only while the instance is still null and checks again inside it before
     * creating one.
     */
    public static BdsReporter getInstance() {
        if (instance == null) {
            synchronized (BdsReporter.class) {
                if (instance == null) {
                    instance = new BdsReporter();
                }
            }
        }
        return instance;
    }

    /**
     * Any exception, such as one from a null ad info, is caught and logged, so a failed report
     * never reaches the caller.
     */
    public void reportMsgStatus(Context context, ReportEvent reportEvent) {
        try {
            JSONObject json = new JSONObject();
            json.put("msg_id", reportEvent.getAdInfo().getId());
            json.put("result", reportEvent.getEventCode());
            json.put("position", reportEvent.getAdInfo().getAdPosition());
            json.put("position_id", reportEvent.getAdInfo().getAdPositionId());

            JSONObject data = new JSONObject();
            if (!TextUtils.isEmpty(reportEvent.getPageName())) {
                data.put("url", reportEvent.getPageName());
                // err_code is filled from the page index and is sent only alongside a non-empty
                // page name.
                data.put("err_code", reportEvent.getPageIndex());
            }
            // A render of -1 means no render type is sent, and a render of 0 also adds use_queue
            // 1.
            if (reportEvent.getAdInfo().getRender() != -1) {
                data.put("render_type", reportEvent.getAdInfo().getRender());
            }
            if (!TextUtils.isEmpty(reportEvent.getAdInfo().getSequence())) {
                data.put("sequence", reportEvent.getAdInfo().getSequence());
            }
            if (reportEvent.getAdInfo().getRender() == 0) {
                data.put("use_queue", 1);
            }
            // Each pair is sent only when both values are non-negative. For example, a touch down
            // at x 2 and y 0 gives touch_down [2,0].
            if (reportEvent.getTouchDownX() >= 0 && reportEvent.getTouchDownY() >= 0) {
                JSONArray touchDown = new JSONArray();
                touchDown.put(reportEvent.getTouchDownX());
                touchDown.put(reportEvent.getTouchDownY());
                data.put("touch_down", touchDown);
            }
            if (reportEvent.getTouchUpX() >= 0 && reportEvent.getTouchUpY() >= 0) {
                JSONArray touchUp = new JSONArray();
                touchUp.put(reportEvent.getTouchUpX());
                touchUp.put(reportEvent.getTouchUpY());
                data.put("touch_up", touchUp);
            }

            JSONObject extraJo = reportEvent.getExtras();
            // The throwable's message is merged into the extras, and an extras object is created
            // when there is none. An event that has only a throwable therefore still sends an
            // extra holding error_message.
            if (reportEvent.getThrowable() != null) {
                if (extraJo == null) {
                    extraJo = new JSONObject();
                }
                extraJo.put("error_message", reportEvent.getThrowable().getMessage());
            }
            if (extraJo != null) {
                data.put("extra", extraJo.toString());
            }
            data.put("page_name", reportEvent.getTag());
            data.put("sdk_type", 1);
            if (reportEvent.getRetryCount() > 0) {
                data.put("use_monitor_link", 1);
            }
            data.put("jad_version", JAdGlobal.getSDKVersionName(context));
            data.put("l_jad_version", JAdGlobal.getLocalSdkVersionName());
            json.put("data", data.toString());
            JSONObject reportJO = JCoreBridgeHelper.processJson(context, json, "msg_status");
            // A null result from processJson stops the report with a warning. Otherwise the result
            // is marked with type msg_status before it is sent.
            if (reportJO != null) {
                reportJO.put("type", "msg_status");
            } else {
                Logger.ww("JBdsReporter", "report msg json is null, code: " + reportEvent.getEventCode());
                return;
            }
            JCoreBridgeHelper.report(context, reportJO);
        } catch (Throwable ex) {
            Logger.w("JBdsReporter", "report failed " + ex.getMessage());
        }
    }

    /**
     * The return value of processJson is not used, and the passed object itself is reported.
     */
    public void reportAdLoad(Context context, JSONObject json) {
        JCoreBridgeHelper.processJson(context, json, "ad_load");
        JCoreBridgeHelper.report(context, json);
    }
}
