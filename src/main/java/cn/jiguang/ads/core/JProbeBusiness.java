package cn.jiguang.ads.core;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.text.TextUtils;

import cn.jiguang.ads.base.handler.JMessenger;
import cn.jiguang.ads.base.log.Logger;
import cn.jiguang.net.HttpRequest;
import cn.jiguang.net.HttpResponse;
import cn.jiguang.net.HttpUtils;
import cn.jiguang.net.SSLTrustManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class JProbeBusiness {
    public static JProbeBusiness instance = null;
    public static JProbeBusiness getInstance() {
        if (instance == null) {
            synchronized (JProbeBusiness.class) {
                if (instance == null) {
                    instance = new JProbeBusiness();
                }
            }
        }
        return instance;
    }
    public void sendProbeMessage(Context context) {
        JMessenger.getInstance().sendRemoteMessage(context, JAdObserver.FLAG_CORE, 1202, null, null);
    }
    public void probe(Context context) {
        long curTime = System.currentTimeMillis();
        long interval = CoreSettings.getProbeInterval(context);
        if ((curTime - CoreSettings.getLastProbeTime(context)) < interval) {
            Logger.d("JProbeBusiness", "can't probe, because limit by interval");
            return;
        }
        String[] rules = fetchProbeRules(context);
        if (rules == null || rules.length == 0) {
            return;
        }
        String probeByCore = getProbeByCore(context, rules);
        if (!TextUtils.isEmpty(probeByCore)) {
            Logger.d("JProbeBusiness", "getProbeByCore:" + probeByCore);
            saveProbe(context, probeByCore);
        } else {
            String probeByAd = getProbeByAd(context, rules);
            Logger.d("JProbeBusiness", "getProbeByAd:" + probeByAd);
            saveProbe(context, probeByAd);
        }
    }
    public static final String responseKey = ByteXorUtil.xorToString(new byte[]{59, 87, 87, 6, 101, 43, 62, 39, 85, 116, 16, 46, 74, 39, 32, 7, 19, 43, 57, 36, 40, 1, 21, 90, 78, 87, 82, 115, 24, 91, 77, 47});
    public final String[] fetchProbeRules(Context context) {
        long uid = JCoreBridgeHelper.getUid(context);
        if (uid == 0) {
            return null;
        }
        try {
            JSONObject requestJson = new JSONObject();
            String appChannel = JCoreBridgeHelper.getAppChannel(context);
            requestJson.put("appkey", appChannel);
            requestJson.put("uid", uid);
            DeviceStatus deviceStatus = DeviceStatus.getInstance();
            requestJson.put("oaid", deviceStatus.getOaid());
            requestJson.put("brand", deviceStatus.getBrand());
            requestJson.put("imei", deviceStatus.getImei());
            requestJson.put("osversion", deviceStatus.getOsVersion());
            requestJson.put("mf", deviceStatus.getManufacturer());
            String requestString = requestJson.toString();
            byte[] compressed = CryptoUtil.gzip(requestString.getBytes(StandardCharsets.UTF_8));
            String url = ConfigReader.getProbeUrl(context);
            HttpRequest httpRequest = new HttpRequest(url);
            httpRequest.setConnectTimeout(30000);
            httpRequest.setReadTimeout(30000);
            httpRequest.setDoOutPut(true);
            httpRequest.setDoInPut(true);
            httpRequest.setUseCaches(false);
            int randomValue = CryptoUtil.randomInt();
            String encryptKey = CryptoUtil.buildCode(randomValue);
            byte[] body = CryptoUtil.aesCipher(compressed, encryptKey, "YOUR_AES_KEY_16B", true);
            httpRequest.setBody(body);
            httpRequest.setRequestProperty("Content-Length", String.valueOf(body.length));
            httpRequest.setNeedRetryIfHttpsFailed(true);
            httpRequest.setSslTrustManager(new SSLTrustManager(""));
            httpRequest.setRequestProperty("Accept", "application/json");
            httpRequest.setRequestProperty("Accept-Encoding", "gzip");
            httpRequest.setRequestProperty("X-App-Key", JCoreBridgeHelper.getAppChannel(context));
            httpRequest.setHaveRspData(true);
            httpRequest.setRspDatazip(true);
            String authorization = CryptoUtil.buildSignature(context, CryptoUtil.sha1Hex(body), encryptKey, uid);
            httpRequest.setRequestProperty("Authorization", "Basic " + authorization);
            httpRequest.setRequestProperty("Charset", "UTF-8");
            HttpResponse response = HttpUtils.httpPost(context, httpRequest);
            int responseCode = response.getResponseCode();
            if (responseCode != 200) {
                return null;
            }
            String responseBody = response.getResponseBody();
            if (TextUtils.isEmpty(responseBody)) {
                return null;
            }
            String content = new String(CryptoUtil.aesDecryptBytes(responseBody, responseKey, "YOUR_AES_KEY_16B"));
            if (TextUtils.isEmpty(content)) {
                return null;
            }
            JSONObject contentJson = new JSONObject(content);
            Logger.d("JProbeBusiness", "contentJSON:" + Logger.toLogString(contentJson));
            long reqGap = contentJson.optLong("req_gap", 43200L);
            CoreSettings.setProbeInterval(context, reqGap * 1000L);
            CoreSettings.setLastProbeTime(context, System.currentTimeMillis());
            String rules = contentJson.optString("content");
            if (TextUtils.isEmpty(rules)) {
                clearProbe(context);
                return null;
            }
            String[] entries = rules.split("&&");
            HashMap indexMap = new HashMap();
            for (String entry : entries) {
                String[] pair = entry.split("&");
                indexMap.put(pair[0], Integer.valueOf(pair[1]));
            }
            return entries;
        } catch (Throwable e) {
            Logger.w("JProbeBusiness", "getAppIndex failed " + e.getMessage());
            return null;
        }
    }
    public final String getProbeByCore(Context context, String[] rules) {
        try {
            List deviceInfoList = JCoreBridgeHelper.getDeviceInfoList(context);
            StringBuilder builder = new StringBuilder();
            for (String rule : rules) {
                String[] pair = rule.split("&");
                String name = pair[0];
                String index = pair[1];
                if (deviceInfoList.contains(name)) {
                    builder.append(index).append("|");
                }
            }
            return builder.toString();
        } catch (Throwable e) {
            Logger.w("JProbeBusiness", "getProbeByCore failed " + e.getMessage());
            return "";
        }
    }
    public final String getProbeByAd(Context context, String[] rules) {
        try {
            StringBuilder builder = new StringBuilder();
            int count = 0;
            for (String rule : rules) {
                // 最多查询 20 个包
                if (count >= 20) {
                    break;
                }
                String[] pair = rule.split("&");
                String packageName = pair[0];
                String index = pair[1];
                try {
                    PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
                    if (packageInfo == null) {
                        Logger.d("JProbeBusiness", "query failed:" + packageName);
                    } else {
                        builder.append(index).append("|");
                    }
                } catch (Throwable e) {
                    Logger.d("JProbeBusiness", "query throwable:" + packageName);
                }
                count++;
            }
            return builder.toString();
        } catch (Throwable e) {
            Logger.w("JProbeBusiness", "getProbeByAd failed " + e.getMessage());
            return "";
        }
    }
    public final void saveProbe(Context context, String probe) {
        String rootPath = FileStore.getInstance().getBaseDir(context);
        File file = new File(rootPath + File.separator + "probe" + File.separator + "probe");
        if (file.exists()) {
            file.delete();
        }
        FileStore.getInstance().saveFileInDir(context, rootPath, "probe", "probe", probe);
    }
    public final void clearProbe(Context context) {
        String rootPath = FileStore.getInstance().getBaseDir(context);
        File file = new File(rootPath + File.separator + "probe" + File.separator + "probe");
        if (file.exists()) {
            file.delete();
        }
    }
}
