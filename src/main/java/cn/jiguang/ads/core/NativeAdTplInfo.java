/*
 * Holds one native-ad template record (its id, saved path and last-use time) and converts it to
 * and from a JSON object with keys tpl_id, tpl_save_path and tpl_use_time. Setters return this, so
 * calls can be chained.
 */
package cn.jiguang.ads.core;

import cn.jiguang.ads.base.log.Logger;

import org.json.JSONObject;

public class NativeAdTplInfo {

    public String templateId;
    public String savePath;
    public long recentUseTime;

    /**
     * Returns null instead of throwing when any key is missing or has the wrong type, or when json
     * is null, because every Throwable is caught; callers must null-check.
     */
    public static NativeAdTplInfo fromJSON(JSONObject json) {
        try {
            NativeAdTplInfo tplInfo = new NativeAdTplInfo();
            tplInfo.setTemplateId(json.getString("tpl_id"));
            tplInfo.setSavePath(json.getString("tpl_save_path"));
            tplInfo.setRecentUseTime(json.getLong("tpl_use_time"));
            return tplInfo;
        } catch (Throwable e) {
            return null;
        }
    }

    public String getTemplateId() {

        return templateId;
    }

    public NativeAdTplInfo setTemplateId(String templateId) {

        this.templateId = templateId;
        return this;
    }

    public String getSavePath() {

        return savePath;
    }

    public NativeAdTplInfo setSavePath(String savePath) {

        this.savePath = savePath;
        return this;
    }

    public long getRecentUseTime() {

        return recentUseTime;
    }

    public NativeAdTplInfo setRecentUseTime(long recentUseTime) {

        this.recentUseTime = recentUseTime;
        return this;
    }

    /**
     * Uses the same three keys as fromJSON. If templateId or savePath is null, put drops that key,
     * so fromJSON on the result returns null. A failure logs and returns null.
     */
    public JSONObject toJSON() {
        try {
            JSONObject obj = new JSONObject();
            obj.put("tpl_id", templateId);
            obj.put("tpl_save_path", savePath);
            obj.put("tpl_use_time", recentUseTime);
            return obj;
        } catch (Throwable throwable) {
            Logger.w("JNativeAdTplInfo", "native ad template to toJSON " + throwable.getMessage());
            return null;
        }
    }

    @Override
    public String toString() {

        return "\n{\n  templateId=" + templateId + ",\n" +
                "  savePath=" + savePath + ",\n" +
                "  recentUseTime=" + recentUseTime + "\n}";
    }
}
