/*
 * Builds the string fields and byte packets of ad requests and forwards a request to the core
 * through JMessenger. buildAdKey and buildDeviceInfo each join their fields with "$$" in a fixed
 * order. buildExtraJson gathers SDK, location and device state into JSON. buildBasicPacket and
 * buildDetailPacket write such values into a ByteWriter in a fixed order. The singleton keeps one
 * piece of shared state, deviceInfo, which updateDeviceInfo sets and buildDeviceInfo reads, so an
 * update must come first for the identifier fields to be filled rather than left as spaces.
 */
package cn.jiguang.ads.core;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import cn.jiguang.ads.base.global.JAdGlobal;
import cn.jiguang.ads.base.handler.JMessenger;
import cn.jiguang.ads.base.log.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdProtocol {
    /**
     * Last device-info JSON string accepted by updateDeviceInfo; null until then, in which case
     * buildDeviceInfo falls back to single-space placeholders.
     */
    public String deviceInfo;
    public static volatile AdProtocol instance;

    /**
     * Double-checked locking: the volatile field lets the unsynchronized first check see a fully
     * built instance, and the second check inside the lock stops two threads from each creating
     * one.
     */
    public static AdProtocol getInstance() {
        if (instance == null) {
            synchronized (AdProtocol.class) {
                if (instance == null) {
                    instance = new AdProtocol();
                }
            }
        }
        return instance;
    }

    public void updateDeviceInfo(Context context, Bundle bundle) {
        String info = bundle.getString("dev_info", "");
        // Empty strings and the empty object "{}" are ignored, so a missing or blank dev_info
        // never wipes an earlier value.
        if (!TextUtils.isEmpty(info) && !info.equals("{}")) {
            // Only a changed value is stored and logged; passing the same string again does
            // nothing.
            if (!TextUtils.equals(deviceInfo, info)) {
                deviceInfo = info;
                Logger.d("JAdProtocol", "update device info: " + info);
            }
        }
    }

    public void sendRequest(Context context, long rid, byte cmd, long sessionId) {
        // The header, built with total size 0, is the whole body; the cmd argument goes into the
        // header, while the bundle's own "cmd" entry is fixed.
        byte[] packet = buildHeader(0, cmd, sessionId);

        Bundle bundle = new Bundle();
        bundle.putInt("what", 1105);
        bundle.putInt("cmd", 106);
        bundle.putInt("ver", 1);
        bundle.putLong("rid", rid);
        bundle.putByteArray("body", packet);
        JMessenger.getInstance().sendRemoteMessage(context, JAdObserver.FLAG_CORE, 1103, bundle, null);
    }

    public byte[] buildBasicPacket(Context context, int adStyle, String adKey, String deviceInfo, String extra) {
        // Field order here is the wire layout: one byte for the style, then three strings, which a
        // reader must consume in the same order.
        ByteWriter writer = new ByteWriter(128);
        writer.writeByte(adStyle);
        writer.writeString(adKey);
        writer.writeString(deviceInfo);
        writer.writeString(extra);
        return writer.toByteArray();
    }

    public byte[] buildDetailPacket(Context context, int supportInstall, int layoutVersion, int supportNativeAd, int supportNotifyAd, String packageInfo, String deviceInfo, String adKey, String extra) {
        ByteWriter writer = new ByteWriter(128);
        // Two constant bytes of 1 sit at offsets 0 and 2, around the install flag; changing them
        // or the write order shifts every later field for the reader.
        writer.writeByte(1);
        writer.writeByte(supportInstall);
        writer.writeByte(1);
        writer.writeByte(layoutVersion);
        writer.writeByte(supportNativeAd);
        writer.writeByte(supportNotifyAd);
        writer.writeString(packageInfo);
        writer.writeString(deviceInfo);
        writer.writeString(adKey);
        writer.writeString(extra);
        return writer.toByteArray();
    }

    public String buildAdKey(Context context, int adType, String sequence, String adPosition, String adEvent) {
        String currPage = JAdGlobal.getCurrentPage();
        // An empty page or event is replaced by a single space so each of the five "$$"-separated
        // slots is non-empty. For example, position "p1", no page, no event, sequence "s1" and
        // type 2 give "p1$$ $$ $$s1$$2".
        if (TextUtils.isEmpty(currPage)) {
            currPage = " ";
        }
        if (TextUtils.isEmpty(adEvent)) {
            adEvent = " ";
        }
        return adPosition + "$$" + currPage + "$$" + adEvent + "$$" + sequence + "$$" + adType;
    }

    public String buildDeviceInfo(Context context) {
        JSONObject object = null;
        try {
            if (!TextUtils.isEmpty(deviceInfo)) {
                object = new JSONObject(deviceInfo);
            }
        } catch (Throwable ignored) {
        }
        // A null, empty or unparseable deviceInfo leaves object null, and the empty object then
        // makes every optString below return its " " default.
        if (object == null) {
            object = new JSONObject();
        }
        String imei1 = object.optString("imei1", " ");
        String imei2 = object.optString("imei2", " ");
        String joad = object.optString("joad", " ");
        String androidId = object.optString("android_id", " ");
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        String romVersion = SystemUtil.getRomVersion(context, manufacturer);
        String osVersion = Build.VERSION.RELEASE;
        String lang = context.getResources().getConfiguration().locale.toString();
        DisplayMetrics metrics = SystemUtil.getDisplayMetrics(context);
        int screenWidth = metrics.widthPixels;
        int screenHeight = metrics.heightPixels;
        String brand = Build.BRAND;
        String appVersion = AppInfoCache.getInstance().getVersionName(context);
        StringBuilder builder = new StringBuilder();
        // Thirteen fields in a fixed order, separated by "$$"; the first four come from the cached
        // device info, the rest from the live device and app.
        builder.append(imei1).append("$$")
                .append(imei2).append("$$")
                .append(joad).append("$$")
                .append(androidId).append("$$")
                .append(manufacturer).append("$$")
                .append(model).append("$$")
                .append(romVersion).append("$$")
                .append(osVersion).append("$$")
                .append(lang).append("$$")
                .append(screenWidth).append("$$")
                .append(screenHeight).append("$$")
                .append(brand).append("$$")
                .append(appVersion);
        return builder.toString();
    }

    /**
     * Returns null, not a partial object, when any step throws, for example if getLocation returns
     * fewer than two entries, so callers must handle null.
     */
    public JSONObject buildExtraJson(Context context, int renderType, int adType, int adCount, int expTime) {
        JSONObject extra;
        try {
            extra = new JSONObject();
            extra.put("union_version", JAdGlobal.getSDKVersionName(context));
            extra.put("l_union_version", JAdGlobal.getLocalSdkVersionName());
            extra.put("ad_type", adType);
            extra.put("user_type", JAdGlobal.isForeground() ? 1 : 0);
            extra.put("sdk_type", JAdGlobal.IG ? 1 : 0);
            extra.put("render_type", renderType);
            // ad_queue is 1 only for adType 2 and 0 for every other type.
            extra.put("ad_queue", (adType == 2 ? 1 : 0));
            Double[] longLatArr = DeviceStatus.getInstance().getLocation();
            JSONArray longLat = new JSONArray();
            longLat.put(longLatArr[0]);
            longLat.put(longLatArr[1]);
            extra.put("long_lat", longLat);
            extra.put("req_source", 1);
            extra.put("app_version", AppInfoCache.getInstance().getVersionName(context));
            extra.put("use_monitor_link", 1);
            JSONObject content = new JSONObject();
            content.put("ad_count", adCount);
            content.put("exp_time", expTime);
            // content is stored as a JSON string inside extra, whereas dev_info below is a nested
            // object.
            extra.put("content", content.toString());
            JSONObject devInfo = new JSONObject();
            devInfo.put("dev_type", DeviceStatus.getInstance().getScreenType(context));
            devInfo.put("dpi", DeviceStatus.getInstance().getDensityDpi());
            devInfo.put("carrier", DeviceStatus.getInstance().getCarrier(context));
            devInfo.put("avs", DeviceStatus.getInstance().getAppMarketVersion(context));
            devInfo.put("book_mark", DeviceStatus.getInstance().getBootMark(context));
            devInfo.put("update_mark", DeviceStatus.getInstance().getTimestamp(context));
            devInfo.put("ua", DeviceStatus.getInstance().getUserAgent(context));
            extra.put("dev_info", devInfo);
            return extra;
        } catch (Throwable e) {
            Logger.w("JAdProtocol", "getExtraJSON failed " + e.getMessage());
        }
        return null;
    }

    // header: total size, command, session id
    public final byte[] buildHeader(int totalSize, byte cmd, long sessionId) {
        // Widths in order: a short for the total size, a byte for the command, a long for the
        // session id.
        ByteWriter writer = new ByteWriter(128);
        writer.writeShort(totalSize);
        writer.writeByte(cmd);
        writer.writeLong(sessionId);
        return writer.toByteArray();
    }
}
