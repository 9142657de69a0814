/*
 * Holds one download task's URL, app details, byte counts, status and flags, and converts it to
 * and from a JSON string so it can be stored and rebuilt later. parse reads each key with defaults
 * and returns null on any failure, while toJson writes the same keys and returns an empty string
 * on failure. generateFileName derives a file name from the MD5 text of the URL plus the extension
 * of its last path segment, and getSavePath joins that name to the configured download directory,
 * creating the directory if it is absent. Equality and hashing both follow the download URL.
 */
package cn.jiguang.ads.core;

import android.text.TextUtils;

import cn.jiguang.ads.base.log.Logger;

import java.io.File;
import java.io.Serializable;
import java.util.UUID;

import org.json.JSONObject;

/**
 * 下载任务实体类
 */
public class DownloadEntry implements Serializable {

    public String messageId;
    public String downloadUrl;
    public String appIcon;
    public String appName;
    public String appPkgName;
    public int currentLength = 0;
    public int totalLength = 0;
    public int status = 0;
    public int percent = 0;
    public boolean canSwipeCancel = true;
    public boolean isSupportRange = false;
    public boolean isUseRange = false;
    /**
     * Creation time in milliseconds, set by the constructor and replaced by the stored value in
     * parse.
     */
    public long addTime;
    public int downloadType = 0;
    public AdInfo baseInfo;

    public DownloadEntry() {
        addTime = System.currentTimeMillis();
    }

    /**
     * Returns null when data cannot be parsed as a JSON object. Missing keys fall back to empty
     * strings, 0 and false, so a stored entry without canSwipeCancel comes back as false even
     * though a new entry starts as true.
     */
    public static DownloadEntry parse(String data) {

        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(data);
            DownloadEntry downloadEntry = new DownloadEntry();
            downloadEntry.messageId = jsonObject.optString("messageId");
            downloadEntry.downloadUrl = jsonObject.optString("downloadUrl");
            downloadEntry.appIcon = jsonObject.optString("appIcon");
            downloadEntry.appName = jsonObject.optString("appName");
            downloadEntry.appPkgName = jsonObject.optString("appPkgName");
            downloadEntry.currentLength = jsonObject.optInt("currentLength");
            downloadEntry.totalLength = jsonObject.optInt("totalLength");
            downloadEntry.status = jsonObject.optInt("status");
            downloadEntry.percent = jsonObject.optInt("percent");
            downloadEntry.canSwipeCancel = jsonObject.optBoolean("canSwipeCancel");
            downloadEntry.isSupportRange = jsonObject.optBoolean("isSupportRange");
            downloadEntry.isUseRange = jsonObject.optBoolean("isUseRange");
            // A missing addTime gives 0 here, overwriting the constructor's timestamp.
            downloadEntry.addTime = jsonObject.optLong("addTime");
            downloadEntry.downloadType = jsonObject.optInt("downloadType", 0);
            // baseInfo is stored as a nested JSON string (see toJson), so it is read back as a
            // string before AdInfo.fromJson rebuilds it.
            String baseInfo = jsonObject.optString("baseInfo", "");
            downloadEntry.setBaseInfo(AdInfo.fromJson(baseInfo));
            return downloadEntry;
        } catch (Throwable t) {
            Logger.w("JDownloadEntry", "parse download json error, " + t.getMessage());
            return null;
        }
    }

    public AdInfo getBaseInfo() {
        return baseInfo;
    }

    public DownloadEntry setBaseInfo(AdInfo baseInfo) {
        this.baseInfo = baseInfo;
        return this;
    }

    public DownloadEntry setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
        return this;
    }

    public DownloadEntry setAppName(String appName) {
        this.appName = appName;
        return this;
    }

    public DownloadEntry setAppIcon(String appIcon) {
        this.appIcon = appIcon;
        return this;
    }

    public DownloadEntry setAppPkgName(String appPkgName) {
        this.appPkgName = appPkgName;
        return this;
    }

    public DownloadEntry setCanSwipeCancel(boolean canSwipeCancel) {
        this.canSwipeCancel = canSwipeCancel;
        return this;
    }

    public DownloadEntry setDownloadType(int downloadType) {
        this.downloadType = downloadType;
        return this;
    }


    /**
     * When status is 7 the full length is shown instead of the current one; for example,
     * currentLength 900 and totalLength 1000 give "1000 / 1000", and any other status gives "900 /
     * 1000".
     */
    @Override
    public String toString() {
        int downloadLength = currentLength;
        if (status == 7) {
            downloadLength = totalLength;
        }
        return downloadLength + " / " + totalLength;
    }


    /**
     * Two entries are equal exactly when their hash codes match, which means entries with the same
     * downloadUrl count as the same task.
     */
    @Override
    public boolean equals(Object o) {
        return o.hashCode() == this.hashCode();
    }

    /**
     * downloadUrl must be set before an entry is hashed or compared.
     */
    @Override
    public int hashCode() {
        return downloadUrl.hashCode();
    }

    /**
     * 获取下载文件名称
     */
    public String generateFileName() {
        try {
            if (!TextUtils.isEmpty(downloadUrl)) {
                String fileName = CryptoUtil.md5Text(downloadUrl);
                if (TextUtils.isEmpty(fileName)) {
                    fileName = UUID.randomUUID().toString();
                }
                // The extension is taken only from the last path segment; a URL whose last "." is
                // before the last "/" (in the host, say) gives a name without one.
                int dot = downloadUrl.lastIndexOf(".");
                fileName = fileName + "" + (dot > downloadUrl.lastIndexOf("/") ? downloadUrl.substring(dot) : "");
                return fileName;
            }
            return UUID.randomUUID().toString();
        } catch (Throwable t) {
            return "";
        }
    }

    /**
     * 获取下载文件路径
     */
    public String getSavePath() {
        // Returns an empty path when the directory is empty, creating it throws, or the file name
        // is empty; for example, directory "/d" and name "x.apk" give "/d/x.apk".
        String downloadDir = DownloadConfig.getDownloadPath();
        try {
            if (!TextUtils.isEmpty(downloadDir)) {
                File downloadFolder = new File(downloadDir);
                if (!downloadFolder.exists()) {
                    downloadFolder.mkdirs();
                }
            }
        } catch (Throwable t) {
            downloadDir = "";
        }
        String fileName = generateFileName();
        if (!TextUtils.isEmpty(downloadDir) && !TextUtils.isEmpty(fileName)) {
            return downloadDir + File.separator + fileName;
        }
        return "";
    }

    /**
     * 清空记录
     */
    public void reset() {
        this.currentLength = 0;
        this.percent = 0;
    }

    /**
     * 保存任务实体记录
     */
    public String toJson() {
        // The keys written here are the ones parse reads, so parse(toJson()) rebuilds the same
        // field values. Any exception leaves the result empty.
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("messageId", messageId);
            jsonObject.put("downloadUrl", downloadUrl);
            jsonObject.put("appName", appName);
            jsonObject.put("appIcon", appIcon);
            jsonObject.put("appPkgName", appPkgName);
            jsonObject.put("currentLength", currentLength);
            jsonObject.put("totalLength", totalLength);
            jsonObject.put("status", status);
            jsonObject.put("percent", percent);
            jsonObject.put("canSwipeCancel", canSwipeCancel);
            jsonObject.put("isSupportRange", isSupportRange);
            jsonObject.put("isUseRange", isUseRange);
            jsonObject.put("addTime", addTime);
            jsonObject.put("downloadType", downloadType);
            jsonObject.put("baseInfo", baseInfo.toJson());
            return jsonObject.toString();
        } catch (Throwable t) {

        }
        return "";
    }
}
