/*
 * Sends ad event and analytics records to report URLs from ConfigReader, with a file-backed retry.
 * Each record is first saved through FileStore under the event or analysis folder name and then
 * posted; the file is deleted only when the post succeeds, so failures stay on disk for
 * reportHistory to batch and resend. Every async entry point runs on one lazily created handler
 * thread. postReport wraps records with device and app fields, gzips, encrypts and signs them, and
 * tries the POST up to three times.
 */
package cn.jiguang.ads.core;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Pair;

import cn.jiguang.ads.base.global.JAdGlobal;
import cn.jiguang.ads.base.handler.JHandler;
import cn.jiguang.ads.base.handler.JHandlerThread;
import cn.jiguang.ads.base.handler.JRunnable;
import cn.jiguang.ads.base.log.JAdLogger;
import cn.jiguang.ads.base.log.Logger;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class UnionReporter {

    public JHandlerThread reporterThread;
    public JHandler reporterHandler;

    public static UnionReporter instance;

    public static UnionReporter getInstance() {

        if (instance == null) {
            synchronized (UnionReporter.class) {
                if (instance == null) {
                    instance = new UnionReporter();
                }
            }
        }
        return instance;
    }

    /**
     * Runs reportEvent on the reporter thread. Errors while posting the task and errors inside it
     * are both only logged, so callers never see a failure.
     */
    public void reportEventAsync(final Context context, final ReportEvent report) {

        try {
            getHandler(context).post(new JRunnable() {
                @Override
                public void JRun() {
                    try {
                        reportEvent(context, report);
                    } catch (Throwable throwable) {
                        Logger.w("JUnionReporter", "reportEventByThread failed, error: " + throwable.getMessage());
                    }
                }
            });
        } catch (Throwable throwable) {
            Logger.w("JUnionReporter", "reportEventByThread failed, error: " + throwable.getMessage());
        }
    }

    public void reportAnalyticsAsync(final Context context, final JSONObject data) {

        try {
            getHandler(context).post(new JRunnable() {
                @Override
                public void JRun() {
                    try {
                        reportAnalytics(context, data);
                    } catch (Throwable throwable) {
                        Logger.w("JUnionReporter", "reportAnalytics failed, error: " + throwable.getMessage());
                    }
                }
            });
        } catch (Throwable throwable) {
            Logger.w("JUnionReporter", "reportAnalytics failed, error: " + throwable.getMessage());
        }
    }

    /**
     * Resends whatever remains in the event folder, using the same URL as reportEvent.
     */
    public void reportEventHistoryAsync(final Context context) {

        try {
            getHandler(context).post(new JRunnable() {
                @Override
                public void JRun() {
                    try {
                        reportHistory(context, "event", ConfigReader.getEventUrl(context));
                    } catch (Throwable throwable) {
                        Logger.w("JUnionReporter", "reportEventHistory failed, error: " + throwable.getMessage());
                    }
                }
            });
        } catch (Throwable throwable) {
            Logger.w("JUnionReporter", "reportEventHistory failed, error: " + throwable.getMessage());
        }
    }

    /**
     * Resends whatever remains in the analysis folder, using the analytics URL.
     */
    public void reportAnalyticsHistoryAsync(final Context context) {

        try {
            getHandler(context).post(new JRunnable() {
                @Override
                public void JRun() {
                    try {
                        reportHistory(context, "analysis", ConfigReader.getAnalyticsUrl(context));
                    } catch (Throwable throwable) {
                        Logger.w("JUnionReporter", "reportAnalyticsHistory failed, error: " + throwable.getMessage());
                    }
                }
            });
        } catch (Throwable throwable) {
            Logger.w("JUnionReporter", "reportAnalyticsHistory failed, error: " + throwable.getMessage());
        }
    }

    /**
     * Synchronized, so concurrent callers share one thread. A missing or terminated thread is
     * replaced and started, and the handler is cleared whenever a thread is started, so a handler
     * bound to an old looper is never reused.
     */
    public final synchronized JHandler getHandler(Context context) {

        if (reporterThread == null || reporterThread.getState() == Thread.State.TERMINATED) {
            reporterThread = new JHandlerThread("J-AD_REPORTER");
        }
        if (reporterThread.getState() == Thread.State.NEW) {
            reporterThread.start();
            reporterHandler = null;
        }
        if (reporterHandler == null) {
            reporterHandler = new JHandler(context, reporterThread.getLooper());
        }
        return reporterHandler;
    }

    /**
     * The record is written to disk before posting, so a failed post or a crash mid-send leaves it
     * for reportHistory; a non-zero result keeps the file.
     */
    public final void reportEvent(Context context, ReportEvent report) {

        String reportUrl = ConfigReader.getEventUrl(context);

        JSONObject content = packageEvent(context, report);

        // packageEvent returns null on any exception, and that event is dropped here without
        // writing anything.
        if (content == null || content.length() == 0) {
            Logger.d("JUnionReporter", "reportEvent failed, because content is empty");
            return;
        }

        String eventDir = FileStore.getInstance().getBaseDir(context);
        String fileName = UUID.randomUUID().toString();

        File file = FileStore.getInstance().saveFileInDir(context, eventDir, "event", fileName, content.toString());
        // If the file cannot be written, the event is neither stored nor posted.
        if (file == null) {
            return;
        }
        Logger.d("JUnionReporter", "write to file:" + file.getAbsolutePath());

        int result = postSingleReport(context, reportUrl, content);
        if (result != 0) {
            Logger.w("JUnionReporter", "reportEvent failed, result: " + result);
        } else {
            Logger.d("JUnionReporter", "delete file:" + file.getAbsolutePath());
            file.delete();
        }
    }

    /**
     * Same persist-then-post flow as reportEvent, but the caller supplies the JSON and it is
     * stored under the analysis name.
     */
    public final void reportAnalytics(Context context, JSONObject content) {

        String reportUrl = ConfigReader.getAnalyticsUrl(context);

        if (content == null || content.length() == 0) {
            Logger.d("JUnionReporter", "reportAnalytics failed, because content is empty");
            return;
        }

        String eventDir = FileStore.getInstance().getBaseDir(context);
        String fileName = UUID.randomUUID().toString();

        File file = FileStore.getInstance().saveFileInDir(context, eventDir, "analysis", fileName, content.toString());
        if (file == null) {
            return;
        }
        Logger.d("JUnionReporter", "write to file:" + file.getAbsolutePath());

        int result = postSingleReport(context, reportUrl, content);
        if (result != 0) {
            Logger.w("JUnionReporter", "reportAnalytics failed, result: " + result);
        } else {
            Logger.d("JUnionReporter", "delete file:" + file.getAbsolutePath());
            file.delete();
        }
    }

    /**
     * Synchronized so two passes cannot read and delete the same files. Files are taken in
     * listFiles order; empty ones or ones that do not parse as a JSON object are skipped and left
     * on disk.
     */
    public final synchronized void reportHistory(Context context, String dirName, String reportUrl) {

        String eventDir = FileStore.getInstance().getBaseDir(context) + File.separator + dirName;
        File dir = new File(eventDir);
        if (!dir.exists()) {
            Logger.d("JUnionReporter", "reportHistory failed, because " + dirName + " folder is empty");
            return;
        }
        File[] files = dir.listFiles();
        if (files == null || files.length == 0) {
            Logger.d("JUnionReporter", "reportHistory failed, because " + dirName + " files is empty");
            return;
        }

        int length = 0;
        JSONArray contents = new JSONArray();
        List<File> readedFiles = new ArrayList<>();
        for (int i = 0; i < files.length; i++) {
            File file = files[i];
            // An entry named analysis is never read or posted here.
            if (TextUtils.equals(file.getName(), "analysis")) {
                continue;
            }

            String fileContent = FileStore.getInstance().readFile(context, file);
            if (TextUtils.isEmpty(fileContent)) {
                continue;
            }

            JSONObject contentJSON;
            try {
                contentJSON = new JSONObject(fileContent);
            } catch (Throwable throwable) {
                contentJSON = null;
            }

            if (contentJSON == null) {
                continue;
            }

            readedFiles.add(file);
            // length sums on-disk file sizes, not JSON text size. With files of 50 KB each, the
            // third file brings length to 150 KB, which is at least 131072, so those three are
            // posted as one batch.
            length += file.length();
            contents.put(contentJSON);

            // send a batch once it reaches 128 KB; the rest goes after the loop
            if (length >= 131072) {
                boolean reportSucc = postReport(context, reportUrl, contents) == 0;
                length = 0;
                contents = new JSONArray();
                if (!reportSucc) {
                    // A failed batch's files are only forgotten, not deleted, so they stay for a
                    // later pass.
                    readedFiles.clear();
                } else {
                    for (File writedFile : readedFiles) {
                        writedFile.delete();
                    }
                    readedFiles.clear();
                }
            }
        }
        // what is left after the last full batch
        if (contents.length() > 0 && postReport(context, reportUrl, contents) == 0) {
            // The remaining files are deleted only when this final post returns 0; otherwise they
            // stay on disk.
            for (File writedFile : readedFiles) {
                writedFile.delete();
            }
        }
    }

    /**
     * Builds one event record. Optional fields are added only when set: duration when the result
     * code is above 0, url and url_result when the page name is non-empty, and feedback when the
     * detail is non-empty. Any exception, such as getAdInfo returning null, yields null.
     */
    public final JSONObject packageEvent(Context context, ReportEvent report) {

        try {
            JSONObject contentJSON = new JSONObject();
            contentJSON.put("id", report.getAdInfo().getId());

            // Seconds since the epoch, truncated by integer division of the milliseconds.
            contentJSON.put("time", System.currentTimeMillis() / 1000);

            contentJSON.put("version", JAdGlobal.getSDKVersionName(context));
            contentJSON.put("l_version", JAdGlobal.getLocalSdkVersionName());

            contentJSON.put("sequence", report.getAdInfo().getSequence());
            contentJSON.put("render", report.getAdInfo().getRender());
            contentJSON.put("result", report.getEventCode());
            contentJSON.put("page", report.getTag());

            contentJSON.put("ad_code_name", report.getAdInfo().getAdPosition());
            contentJSON.put("ad_code_id", report.getAdInfo().getAdPositionId());

            contentJSON.put("sdk_type", 1);

            if (report.getResultCode() > 0) {
                contentJSON.put("duration", report.getResultCode());
            }

            if (!TextUtils.isEmpty(report.getPageName())) {
                contentJSON.put("url", report.getPageName());
                contentJSON.put("url_result", report.getPageIndex());
            }

            if (!TextUtils.isEmpty(report.getDetail())) {
                contentJSON.put("feedback", report.getDetail());
            }

            // use_queue is written only for render 0 and is otherwise absent, not 0.
            if (report.getAdInfo().getRender() == 0) {
                contentJSON.put("use_queue", 1);
            }

            JSONObject sdkInfoJSON = new JSONObject();
            sdkInfoJSON.put("core_version", JCoreBridgeHelper.getCoreVersion(context));
            contentJSON.put("sdk_info", sdkInfoJSON);

            // A pair is written only when both values are non-negative, so a touch down at (-1,
            // 20) omits touch_down entirely.
            if (report.getTouchDownX() >= 0 && report.getTouchDownY() >= 0) {
                JSONArray touchDown = new JSONArray();
                touchDown.put(report.getTouchDownX());
                touchDown.put(report.getTouchDownY());
                contentJSON.put("touch_down", touchDown);
            }

            if (report.getTouchUpX() >= 0 && report.getTouchUpY() >= 0) {
                JSONArray touchUp = new JSONArray();
                touchUp.put(report.getTouchUpX());
                touchUp.put(report.getTouchUpY());
                contentJSON.put("touch_up", touchUp);
            }

            // Any positive retry count just sets the flag to 1; the count itself is not sent.
            if (report.getRetryCount() > 0) {
                contentJSON.put("use_monitor_link", 1);
            }

            return contentJSON;
        } catch (Throwable throwable) {
            Logger.w("JUnionReporter", "packageEvent failed " + throwable.getMessage());
            return null;
        }
    }

    /**
     * Envelope around the record array: platform is fixed to "a", app_key holds getAppChannel and
     * app_channel holds getAppChannelName. Returns null on failure.
     */
    public final JSONObject wrapReport(Context context, JSONArray content) {

        try {
            JSONObject realContent = new JSONObject();
            realContent.put("platform", "a");
            realContent.put("platform_version", Build.VERSION.RELEASE);
            realContent.put("uid", JCoreBridgeHelper.getUid(context));
            realContent.put("brand", Build.BRAND);
            realContent.put("product", Build.PRODUCT);
            realContent.put("app_id", context.getPackageName());
            realContent.put("app_key", JCoreBridgeHelper.getAppChannel(context));
            realContent.put("app_channel", JCoreBridgeHelper.getAppChannelName(context));
            realContent.put("app_version", AppInfoCache.getInstance().getVersionName(context));

            realContent.put("content", content);
            return realContent;
        } catch (Throwable throwable) {
            Logger.w("JUnionReporter", "wrap failed " + throwable.getMessage());
            return null;
        }
    }

    /**
     * Wraps one record in a one-element array, so single and batch sends share postReport and the
     * same payload shape.
     */
    public final int postSingleReport(Context context, String url, JSONObject content) {

        JSONArray contents = new JSONArray();
        contents.put(content);
        return postReport(context, url, contents);
    }

    /**
     * Returns 0 only when a response has HTTP 200 and a body that parses to the integer 0, and -1
     * otherwise. That includes three failed attempts and any exception: a null from wrapReport
     * makes data.toString throw and so returns -1.
     */
    public final int postReport(Context context, String url, JSONArray content) {

        try {

            String aesKey = "AES_KEY_16_BYTES";
            String aesIv = "AES_KEY_16_BYTES";  // 也用同一个

            // 这个是加密前的原始内容
            JSONObject data = wrapReport(context, content);
            // Logs the plain envelope before it is compressed and encrypted.
            JAdLogger.i("JUnionReporter", "request url:" + url + ", reportJSON:" + Logger.toLogString(data));

            // 原始数据
            byte[] raw = data.toString().getBytes();

            // Compression comes before encryption, so the encrypted bytes are what is sent and
            // signed.
            byte[] compressed = CryptoUtil.gzip(raw);

            byte[] encrypted = CryptoUtil.aesEncrypt(compressed, aesKey, aesIv);

            // One seconds-based timestamp is used in both the header and the signature.
            String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
            // The signature is md5Text of "timestamp:md5Hex(encrypted)", so it is tied to the
            // exact bytes sent.
            String signature = CryptoUtil.md5Text(timestamp + ":" + CryptoUtil.md5Hex(encrypted));
            String jPushId = JCoreBridgeHelper.getAppChannel(context);
            // The authorization header is URL-safe Base64 with no line breaks of
            // "appChannel:signature".
            String auth = Base64.encodeToString((jPushId + ":" + signature).getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_WRAP);

            Map<String, String> headers = new HashMap<>();
            headers.put("timestamp", timestamp);
            headers.put("authorization", auth);
            headers.put("content-type", "application/octet-stream");

            HttpClient client = new HttpClient();

            // Up to 3 attempts with no delay between them; a null result or a non-success response
            // moves to the next attempt.
            for (int retry = 0; retry < 3; retry++) {
                Pair<Integer, String> result = client.request(context, "POST", url, (HashMap<String, String>) headers, encrypted);

                if (result != null) {
                    Logger.d("JUnionReporter", "response code:" + result.first + ", message:" + result.second);
                    // A body that is not an integer throws NumberFormatException, which leaves the
                    // loop through the catch and returns -1 with no further attempts.
                    if (result.first == 200 && Integer.parseInt(result.second) == 0) {
                        return 0;
                    }
                }
            }

            return -1;
        } catch (Throwable throwable) {
            Logger.w("JUnionReporter", "report failed " + throwable.getMessage());
            return -1;
        }
    }
}
