/*
 * Builds one load-statistics JSON object (load type, status, ad position and call time) and passes
 * it to AdReporter; failures are logged, not thrown.
 */
package cn.jiguang.ads.core;

import android.content.Context;

import cn.jiguang.ads.base.log.Logger;

import org.json.JSONObject;

/**
 * 广告加载统计：类型 12/13 开发者渲染，21 通知，22 SDK 渲染；状态 0 成功，102 间隔限制，
 * 104 长连接未连接，105 异常，106 黑名单
 */
public class AdReportHelper {

    public static void report(Context context, int loadType, int loadStatus, String adPosition) {
        try {
            JSONObject json = new JSONObject();
            json.put("load_type", loadType);
            json.put("load_status", loadStatus);
            json.put("ad_position", adPosition);
            // Whole seconds, truncated: 1700000000999 ms becomes 1700000000.
            json.put("call_time", System.currentTimeMillis() / 1000);
            AdReporter.reportJson(context, json);
        } catch (Throwable e) {
            Logger.w("AdReportHelper", "report failed " + e.getMessage());
        }
    }
}
