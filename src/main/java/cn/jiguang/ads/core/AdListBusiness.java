/*
 * Fetches a remote list configuration no more often than a stored interval allows, and saves what
 * the server returns. loadList checks the throttle, builds a JSON body, encrypts it with
 * RemoteConfigKeys.key1, signs it into a Basic Authorization header, and POSTs it through
 * sendListRequest to the configured URL or the default one. A 200 response is decrypted with the
 * same key and handed to receiveListResponse. That method writes the next interval, the black and
 * white lists, the UA flag and the last-request time into CoreSettings. Only a fully handled
 * response updates the last-request time, so a failure lets the next loadList call try again.
 */
package cn.jiguang.ads.core;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Pair;

import cn.jiguang.ads.base.global.JAdGlobal;
import cn.jiguang.ads.base.log.Logger;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class AdListBusiness {

    public static AdListBusiness instance;

    /**
     * Double-checked locking: the lock is taken only while no instance exists yet.
     */
    public static AdListBusiness getInstance() {
        if (instance == null) {
            synchronized (AdListBusiness.class) {
                if (instance == null) {
                    instance = new AdListBusiness();
                }
            }
        }
        return instance;
    }

    public void loadList(Context context) {
        try {
            long now = System.currentTimeMillis();
            long lastListTime = CoreSettings.getLastListTime(context);
            long listInterval = CoreSettings.getListInterval(context);
            // Throttle: with an interval of 86,400,000 ms and a last request 3,600,000 ms ago,
            // 3,600,000 < 86,400,000, so the request is skipped.
            if (now - lastListTime < listInterval) {
                Logger.d("JAdListBusiness", "can't request list, because last before " + (now - lastListTime) + ", limitInterval:" + listInterval);
                return;
            }

            // The value from getAppChannel is sent as the body's appkey, prefixed to the signature
            // input and placed before the colon in the Authorization value.
            String appKey = JCoreBridgeHelper.getAppChannel(context);

            JSONObject body = buildBody(context, appKey);
            if (body == null) {
                return;
            }
            // 加密
            String bodyData = CryptoUtil.aesEncryptString(body.toString(), RemoteConfigKeys.key1);
            // The encrypted string, not the JSON, is what gets hashed, sent as the request body
            // and counted in Content-Length.
            byte[] bytes = bodyData.getBytes(StandardCharsets.UTF_8);
            // 获取正文-sha1
            String bodySha1 = CryptoUtil.sha1HexOfString(bodyData);

            // The signature is sha1(appKey + key2 + sha1(encrypted body)), so any change to the
            // body bytes changes the signature.
            String signString = appKey + RemoteConfigKeys.key2 + bodySha1;
            String sign = CryptoUtil.sha1HexOfString(signString);

            String basic = appKey + ":" + sign;
            // URL-safe Base64 without line breaks keeps "appKey:sign" on a single header line.
            String basicBase64 = Base64.encodeToString(basic.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP);

            Map<String, String> headers = buildHeaders(context, basicBase64, bytes);
            if (headers == null || headers.isEmpty()) {
                return;
            }

            String defaultUrl = RemoteConfigKeys.RemoteConfigSubKeys.key1;
            // A non-empty configured URL overrides the built-in default.
            String configUrl = ConfigReader.getGlobalListUrl(context);
            if (TextUtils.isEmpty(configUrl)) {
                configUrl = defaultUrl;
            }

            Logger.d("JAdListBusiness", "sendListRequest url:" + configUrl + Logger.toLogString(body));
            sendListRequest(context, configUrl, headers, bytes);
        } catch (Throwable e) {
            // Failures are logged and swallowed; the last-request time stays as it was, so the
            // next call retries.
            Logger.w("JAdListBusiness", "onInit failed " + e.getMessage());
        }
    }

    /**
     * Returns null if building fails, and loadList then sends nothing. platform, manufacture and
     * animation_version appear both at top level and inside extra.
     */
    public final JSONObject buildBody(Context context, String appKey) {
        try {
            long uid = JCoreBridgeHelper.getUid(context);
            JSONObject extra = new JSONObject();
            extra.put("platform", "a");
            extra.put("manufacture", Build.MANUFACTURER);
            extra.put("animation_version", "V100");

            JSONObject body = new JSONObject();
            body.put("platform", "a");
            body.put("appkey", appKey);
            body.put("uid", uid);
            body.put("sdk_type", 1);
            body.put("sdk_ver", JAdGlobal.getSDKVersionName(context));
            body.put("manufacture", Build.MANUFACTURER);
            body.put("animation_version", "V100");
            body.put("extra", extra);
            return body;
        } catch (Throwable e) {
            Logger.d("JAdListBusiness", "packageBody failed " + e.getMessage());
        }
        return null;
    }

    /**
     * Content-Length is taken from the array passed in, so it must be the exact bytes later sent
     * as the body. Returns null only if an exception occurs.
     */
    public final Map<String, String> buildHeaders(Context context, String basic, byte[] bs) {
        try {
            Map<String, String> headers = new HashMap<>();
            headers.put("Accept-Encoding", "gzip");
            headers.put("Accept", "application/json");
            headers.put("Content-Type", "text/plain");
            headers.put("Charset", StandardCharsets.UTF_8.toString());
            headers.put("Content-Length", String.valueOf(bs.length));
            headers.put("Authorization", "Basic " + basic);
            return headers;
        } catch (Throwable e) {
            Logger.w("JAdListBusiness", "packageHeader failed " + e.getMessage());
        }
        return null;
    }

    public final void sendListRequest(Context context, String url, Map<String, String> headers, byte[] bs) {
        try {
            // The pair holds the HTTP status and the response text; null means no response was
            // obtained.
            Pair<Integer, String> result = new HttpClient().request(context, "POST", url, headers, bs);
            if (result == null) {
                Logger.d("JAdListBusiness", "sendListRequest failed");
                return;
            }
            int code = result.first;
            String message = result.second;
            if (code != 200) {
                Logger.d("JAdListBusiness", "sendListRequest failed code:" + code + ", message:" + message);
                return;
            }

            // A 200 body is decrypted with the same key1 used for the request; a decrypt or JSON
            // error is caught below and nothing is saved.
            message = CryptoUtil.aesDecryptString(message, RemoteConfigKeys.key1);
            JSONObject jsonObject = new JSONObject(message);
            receiveListResponse(context, jsonObject);
        } catch (Throwable e) {
            Logger.w("JAdListBusiness", "sendListRequest failed " + e.getMessage());
        }
    }

    public final void receiveListResponse(Context context, JSONObject jsonObject) {
        Logger.d("JAdListBusiness", "receiveListResponse " + Logger.toLogString(jsonObject));
        int nextTime = jsonObject.optInt("next_time", 86400);
        // 转换成毫秒
        nextTime = nextTime * 1000;
        // next_time is in seconds with a default of 86400, so a missing field gives 86,400,000 ms.
        // Values above 2,147,483 s overflow the int multiplication, and a zero or negative result
        // leaves the stored interval unchanged.
        if (nextTime > 0) {
            CoreSettings.setListInterval(context, nextTime);
        }

        String blackString = jsonObject.optString("black_list", "");
        Set<String> blackList = new HashSet<>();
        if (!TextUtils.isEmpty(blackString)) {
            // Items are separated by '&' and deduplicated by the set, so "a&b&a" stores {a, b}. An
            // empty or missing field stores an empty set, replacing the earlier list.
            blackList.addAll(Arrays.asList(blackString.split("&")));
        }
        CoreSettings.setBlackList(context, blackList);
        String whiteString = jsonObject.optString("white_list", "");
        Set<String> whiteList = new HashSet<>();
        if (!TextUtils.isEmpty(whiteString)) {
            whiteList.addAll(Arrays.asList(whiteString.split("&")));
        }
        CoreSettings.setWhiteList(context, whiteList);

        // Set only here, after a successful response; loadList's throttle measures against this
        // time.
        CoreSettings.setLastListTime(context, System.currentTimeMillis());

        JSONObject adConf = jsonObject.optJSONObject("ad_conf");
        boolean enableUa = true;
        if (adConf != null) {
            // UA collection stays enabled unless ad_conf.enable_ua is present and equal to 0;
            // DeviceStatus.getUserAgent checks this flag.
            int enableUaFlag = adConf.optInt("enable_ua", 1);
            enableUa = enableUaFlag != 0;
        }
        CoreSettings.setUaEnabled(context, enableUa);
    }

}
