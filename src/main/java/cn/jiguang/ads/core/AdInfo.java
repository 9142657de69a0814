package cn.jiguang.ads.core;

import org.json.JSONObject;

/**
 * Identifies an ad in reports. Serialized with toJson and read back with fromJson.
 */
public class AdInfo {

    /**
     * 渲染类型
     */
    public int render = -1;

    /**
     * 广告位信息
     */
    public String adPositionId;

    /**
     * 自定义广告位信息
     */
    public String adPosition;

    /**
     * 操作形式
     */
    public int operation = 0;

    public String sequence;

    public String id;

    /**
     * 渲染方式：2 为 SDK 渲染
     */
    public int adType;

    /**
     * 状态：3 为已点击跳转
     */
    public int state;

    /**
     * Never returns null. Absent keys give "", -1 and 0. Unparseable input leaves the strings null
     * while render keeps -1 and operation keeps 0.
     */
    public static AdInfo fromJson(String adInfoJsonStr) {
        AdInfo info = new AdInfo();
        try {
            JSONObject obj = new JSONObject(adInfoJsonStr);
            info.setId(obj.optString("id", ""))
                    .setSequence(obj.optString("sequence", ""))
                    .setRender(obj.optInt("render", -1))
                    .setOperation(obj.optInt("operation", 0))
                    .setAdPosition(obj.optString("adPosition", ""))
                    .setAdPositionId(obj.optString("adPositionId", ""));
        } catch (Throwable ignore) {
        }
        return info;
    }

    public String getId() {
        return id;
    }

    public AdInfo setId(String id) {
        this.id = id;
        return this;
    }

    public String getSequence() {
        return sequence;
    }

    public AdInfo setSequence(String sequence) {
        this.sequence = sequence;
        return this;
    }

    public int getRender() {
        return render;
    }

    public AdInfo setRender(int render) {
        this.render = render;
        return this;
    }

    public String getAdPosition() {
        return adPosition;
    }

    public AdInfo setAdPosition(String adPosition) {
        this.adPosition = adPosition;
        return this;
    }

    public String getAdPositionId() {
        return adPositionId;
    }

    public AdInfo setAdPositionId(String adPositionId) {
        this.adPositionId = adPositionId;
        return this;
    }

    public AdInfo setAdType(int adType) {
        this.adType = adType;
        return this;
    }

    public AdInfo setState(int state) {
        this.state = state;
        return this;
    }

    public int getOperation() {
        return operation;
    }

    public AdInfo setOperation(int operation) {
        this.operation = operation;
        return this;
    }

    /**
     * org.json's put with a null value removes the key, so null fields are left out. Returns "" if
     * building the JSON fails.
     */
    public String toJson() {
        String result = "";
        try {
            JSONObject obj = new JSONObject();
            obj.put("id", id);
            obj.put("sequence", sequence);
            obj.put("render", render);
            obj.put("operation", operation);
            obj.put("adPositionId", adPositionId);
            obj.put("adPosition", adPosition);
            result = obj.toString();
        } catch (Throwable ignore) {
        }
        return result;
    }

    /**
     * Multi-line form for log output.
     */
    @Override
    public String toString() {
        return "\n{"
                + "\n  id=" + id + ","
                + "\n  sequence=" + sequence + ","
                + "\n  render=" + render + ","
                + "\n  operation=" + operation + ","
                + "\n  adPositionId=" + adPositionId + ","
                + "\n  adPosition=" + adPosition
                + "\n}";
    }
}
