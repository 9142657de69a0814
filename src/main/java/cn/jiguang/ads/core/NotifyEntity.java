/*
 * Holds one notification ad: parse turns the pushed JSON into public fields, toJson writes the
 * same layout back, and that layout carries extra local display state (flags, notification id,
 * show time, click and render state) at the root beside "m_content". The JNotifyAd getters read
 * these fields directly or derive values from them. render and setOnNotifyAdEventListener pass
 * this entity to JMessenger and NotifyAdRenderer. Both use getContext, which prefers the context
 * given to init and falls back to JAdGlobal's.
 */
package cn.jiguang.ads.core;

import android.content.Context;
import android.text.TextUtils;

import cn.jiguang.ads.base.global.JAdGlobal;
import cn.jiguang.ads.base.handler.JMessenger;
import cn.jiguang.ads.base.log.Logger;
import cn.jiguang.ads.notify.JNotifyAdObserver;
import cn.jiguang.ads.notify.api.JNotifyAd;
import cn.jiguang.ads.notify.callback.OnNotifyAdEventListener;
import cn.jiguang.union.ads.base.api.JAdImage;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * 通知广告。服务端下发格式：{"msg_id", "override_msg_id", "sequence_id", "m_content": {"n_source", "n_title", ...}}，
 * toJson/fromJson 用同一格式，并带上展示后的本地状态（点击时读回）
 */
public class NotifyEntity implements JNotifyAd {

    public static final String TAG = "JNotifyEntity";

    /**
     * Taken from "msg_id"; when that key is absent, parse uses its msgId argument instead.
     */
    public String messageId;
    public String overrideMessageId;
    public String sequence;
    public String title;
    public String content;
    public String appName;
    public String source;
    public String targetPkgName;
    public String deepLink;
    public String failHandleUrl;
    /**
     * Starts as "{}" so that toJson can parse it even when parse never ran; toJson rebuilds a
     * JSONObject from this text.
     */
    public String extras = "{}";
    public String reportExtra;
    public String largeIconUrl;
    public String smallIconUrl;
    public String sspSmallIconUrl;
    public String channelId;
    public String channelTag;
    public String category;
    public String beginTime;
    public String endTime;
    public String wxAppId;
    public String wxOriginId;
    public String sspTag;
    public String cancelCheckId;
    public String cancelCheckKey;
    public int adType;
    public int failHandleType;
    public int priority;
    public int defaults;
    public int showMode;
    public int messageKind;
    public int thirdType;
    public int localFlag;
    public int showFlag;
    public int notificationId;
    public int wxMiniType;
    public int type;
    public int clickState;
    public int renderState;
    public boolean isWxMini;
    public boolean noClickIntent;
    public long showTime;
    /**
     * Set only by init; getContext falls back to the global context while this is null.
     */
    public Context context;

    /**
     * appId and appKey are not read. Missing string keys read as "" and missing numbers as 0,
     * except n_ad_type. Bad JSON, or any other throw, is logged and gives null.
     */
    public static NotifyEntity parse(String json, String appId, String appKey, long msgId) {
        try {
            JSONObject root = new JSONObject(json);
            JSONObject m = root.optJSONObject("m_content");
            // Without an "m_content" object there is no ad to show, so the whole message is
            // rejected with null.
            if (m == null) {
                return null;
            }
            NotifyEntity entity = new NotifyEntity();
            entity.messageId = root.optString("msg_id", String.valueOf(msgId));
            entity.overrideMessageId = root.optString("override_msg_id");
            entity.sequence = root.optString("sequence_id");
            entity.source = m.optString("n_source");
            entity.title = m.optString("n_title");
            entity.content = m.optString("n_content");
            entity.appName = m.optString("n_app_name");
            entity.targetPkgName = m.optString("n_package_name");
            entity.deepLink = m.optString("n_url");
            entity.failHandleType = m.optInt("n_fail_handle_type");
            entity.failHandleUrl = m.optString("n_fail_handle_url");
            JSONObject extrasJson = m.optJSONObject("n_extras");
            // Kept as JSON text; an absent or non-object "n_extras" becomes "{}".
            entity.extras = extrasJson != null ? extrasJson.toString() : "{}";
            entity.reportExtra = m.optString("n_report_extra");
            entity.largeIconUrl = m.optString("n_large_icon");
            entity.smallIconUrl = m.optString("n_small_icon");
            entity.sspSmallIconUrl = m.optString("n_ssp_small_icon");
            entity.channelId = m.optString("n_channel_id");
            entity.channelTag = m.optString("n_channel_tag");
            entity.category = m.optString("n_category");
            entity.priority = m.optInt("n_priority");
            entity.defaults = m.optInt("n_defaults");
            entity.beginTime = m.optString("n_begin_time");
            entity.endTime = m.optString("n_end_time");
            entity.wxAppId = m.optString("n_wx_app_id");
            entity.wxOriginId = m.optString("n_wx_origin_id");
            entity.wxMiniType = m.optInt("n_wx_mini_type");
            // An absent "n_ad_type" gives 1001 rather than 0.
            entity.adType = m.optInt("n_ad_type", 1001);
            entity.showMode = m.optInt("n_show_mode");
            entity.messageKind = m.optInt("n_kind");
            entity.thirdType = m.optInt("n_third_type");
            entity.cancelCheckId = m.optString("n_cancel_id");
            entity.cancelCheckKey = m.optString("n_cancel_key");
            entity.noClickIntent = m.optBoolean("n_no_click_intent");
            // 展示后的本地状态
            entity.sspTag = root.optString("ssp_tag");
            // These root-level keys are absent in a fresh push, so they read as 0, false or ""
            // until a toJson round trip has stored them.
            entity.localFlag = root.optInt("local_flag");
            entity.showFlag = root.optInt("show_flag");
            entity.notificationId = root.optInt("notification_id");
            entity.isWxMini = root.optBoolean("is_wx_mini");
            entity.showTime = root.optLong("show_time");
            entity.type = root.optInt("type");
            entity.clickState = root.optInt("click_state");
            entity.renderState = root.optInt("render_state");
            return entity;
        } catch (Throwable e) {
            Logger.w(TAG, "parse failed " + e.getMessage());
            return null;
        }
    }

    /**
     * Reads back toJson output: with msgId 0, a record lacking "msg_id" gets messageId "0".
     */
    public static NotifyEntity fromJson(String json) {
        return parse(json, "", "", 0);
    }

    /**
     * Writes the layout that parse reads. In org.json, putting a null value removes the key, so
     * null string fields come back from parse as "".
     */
    public String toJson() {
        try {
            JSONObject m = new JSONObject();
            m.put("n_source", source);
            m.put("n_title", title);
            m.put("n_content", content);
            m.put("n_app_name", appName);
            m.put("n_package_name", targetPkgName);
            m.put("n_url", deepLink);
            m.put("n_fail_handle_type", failHandleType);
            m.put("n_fail_handle_url", failHandleUrl);
            // If extras is not valid JSON object text, this throws and the whole method returns
            // "".
            m.put("n_extras", new JSONObject(extras));
            m.put("n_report_extra", reportExtra);
            m.put("n_large_icon", largeIconUrl);
            m.put("n_small_icon", smallIconUrl);
            m.put("n_ssp_small_icon", sspSmallIconUrl);
            m.put("n_channel_id", channelId);
            m.put("n_channel_tag", channelTag);
            m.put("n_category", category);
            m.put("n_priority", priority);
            m.put("n_defaults", defaults);
            m.put("n_begin_time", beginTime);
            m.put("n_end_time", endTime);
            m.put("n_wx_app_id", wxAppId);
            m.put("n_wx_origin_id", wxOriginId);
            m.put("n_wx_mini_type", wxMiniType);
            m.put("n_ad_type", adType);
            m.put("n_show_mode", showMode);
            m.put("n_kind", messageKind);
            m.put("n_third_type", thirdType);
            m.put("n_cancel_id", cancelCheckId);
            m.put("n_cancel_key", cancelCheckKey);
            m.put("n_no_click_intent", noClickIntent);
            JSONObject root = new JSONObject();
            root.put("msg_id", messageId);
            root.put("override_msg_id", overrideMessageId);
            root.put("sequence_id", sequence);
            root.put("m_content", m);
            root.put("ssp_tag", sspTag);
            root.put("local_flag", localFlag);
            root.put("show_flag", showFlag);
            root.put("notification_id", notificationId);
            root.put("is_wx_mini", isWxMini);
            root.put("show_time", showTime);
            root.put("type", type);
            root.put("click_state", clickState);
            root.put("render_state", renderState);
            return root.toString();
        } catch (Throwable e) {
            Logger.w(TAG, "toJson failed " + e.getMessage());
            // Callers get "" on failure, never null; toString inherits this.
            return "";
        }
    }

    public void init(Context context) {
        this.context = context;
    }

    public Context getContext() {
        // The context is resolved on every call, so calling init later changes where later render
        // and listener calls go.
        return context != null ? context : JAdGlobal.getContext();
    }

    @Override
    public void render() {
        // Does not render here: it posts this entity to the main-thread messenger under
        // JNotifyAdObserver.FLAG_NOTIFY with code 2200.
        JMessenger.getInstance().sendMainMessage(getContext(), JNotifyAdObserver.FLAG_NOTIFY, 2200, null, this);
    }

    @Override
    public void setOnNotifyAdEventListener(OnNotifyAdEventListener listener) {
        // The listener is held by NotifyAdRenderer, keyed with this entity, not stored on the
        // entity.
        NotifyAdRenderer.getInstance().setEventListener(getContext(), this, listener);
    }

    @Override
    public String getSequence() {
        return sequence;
    }

    @Override
    public String getAdPosition() {
        return "";
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public String getContent() {
        return content;
    }

    @Override
    public List<JAdImage> getImageList() {
        // Builds a fresh list on every call with at most one image, the large icon; it is empty
        // when largeIconUrl is empty or null.
        List<JAdImage> images = new ArrayList<>();
        if (!TextUtils.isEmpty(largeIconUrl)) {
            JAdImage image = new JAdImage();
            image.setUrl(largeIconUrl);
            images.add(image);
        }
        return images;
    }

    @Override
    public String getSource() {
        return source;
    }

    @Override
    public String getButtonText() {
        return "";
    }

    @Override
    public int getInteractionType() {
        // Gives H5 only when deepLink passes SystemUtil.isHttpUrl and no target package is set. An
        // http link with a package name, or a non-http deepLink, gives DEEPLINK.
        return SystemUtil.isHttpUrl(deepLink) && TextUtils.isEmpty(targetPkgName)
                ? JAdGlobal.INTERACTION_TYPE_H5 : JAdGlobal.INTERACTION_TYPE_DEEPLINK;
    }

    @Override
    public String toString() {
        // Logging an entity serializes it fully, so it can print "" if serialization fails.
        return toJson();
    }
}
