/*
 * Keeps the apk download directory and two JSON cache files in the app's files directory:
 * "dl.cfg.cache" for download entries and "pkg.cfg.cache" for install-package entries.
 * getDownloadPath picks the directory once per process and stores it in a static field, either
 * from the app's external files dir or from the FileProvider paths XML read by
 * resolveProviderPath. The read methods turn each cached JSON object back into a DownloadEntry,
 * keyed by the MD5 of its URL or package name. saveDownloadConfig keeps only the three newest
 * download entries, ordered by sortMapByTime, and deletes the apk files of the rest.
 */
package cn.jiguang.ads.core;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.res.XmlResourceParser;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;

import cn.jiguang.ads.base.global.JAdGlobal;
import cn.jiguang.ads.base.log.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

/**
 * Reads and writes the cached download and install-package configuration.
 */
public class DownloadConfig {
    /**
     * Cached result of getDownloadPath; it stays empty until a lookup finds a directory, so a
     * failed lookup is retried on the next call.
     */
    public static String downloadPath = "";

    /**
     * Get the directory used for downloaded apk files.
     */
    public static String getDownloadPath() {
        //If the download path has been read, reuse the previous path
        if (!TextUtils.isEmpty(downloadPath)) {
            return downloadPath;
        }

        String path = "";
        try {
            Context context = JAdGlobal.getContext();
            if (context != null) {
                // Below Android N, and when JAdGlobal.IG is false, the external files subfolder
                // "JAdDownload" is used directly and no provider is consulted.
                if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.N) && !JAdGlobal.IG) {
                    File file = context.getExternalFilesDir("JAdDownload");
                    if (file != null) {
                        path = file.getAbsolutePath();
                    }
                } else {
                    // Otherwise the FileProvider declared by the app decides the folder, so the
                    // apk path is one the provider can share.
                    ProviderInfo provider = InstallUtil.findProvider(context);
                    if (provider != null) {
                        path = resolveProviderPath(context, provider);
                    }
                    // Fallback when no provider was found or its XML gave nothing: the external
                    // "JAdDownload" folder, or the internal files dir when JAdGlobal.IG is true.
                    if (TextUtils.isEmpty(path)) {
                        if (provider != null) {
                            Logger.w("JDownloadConfig",
                                    "parse xml download file path failed, buildVersion: "
                                            + Build.VERSION.SDK_INT);
                        }
                        File file;
                        if (!JAdGlobal.IG) {
                            file = context.getExternalFilesDir("JAdDownload");
                        } else {
                            file = context.getFilesDir();
                        }

                        if (file != null) {
                            path = file.getAbsolutePath();
                        }
                    }
                }
            }
        } catch (Throwable t) {
        }

        // Any exception above is swallowed, so path keeps whatever was set before it and is often
        // empty; an empty value here means the next call searches again.
        Logger.d("JDownloadConfig", "download path: " + path);
        downloadPath = path;

        return downloadPath;
    }

    /**
     * Parse provider to get install path
     */
    public static String resolveProviderPath(Context context, ProviderInfo provider) {
        try {
            PackageManager pm = context.getPackageManager();
            if (pm == null) {
                Logger.w("JDownloadConfig",
                        "[parseXmlFileMetaData] getPackageManager pm is null");
                return "";
            }
            // The provider is resolved again by authority with GET_META_DATA because the metaData
            // bundle is only filled when that flag is passed.
            provider = pm.resolveContentProvider(provider.authority, PackageManager.GET_META_DATA);
            if (provider == null) {
                Logger.ww("JDownloadConfig",
                        "[resolveContentProvider] provider info is null");
                return "";
            }

            Bundle bundle = provider.metaData;
            if (bundle == null) {
                Logger.ww("JDownloadConfig",
                        "get metaData from resolveContentProvider is null");
                return "";
            }

            // Loads the XML resource named by the FILE_PROVIDER_PATHS meta-data entry; its child
            // tags list the folders the provider exposes.
            XmlResourceParser xmlPullParser =
                    provider.loadXmlMetaData(pm, "android.support.FILE_PROVIDER_PATHS");
            if (xmlPullParser == null) {
                Logger.ww("JDownloadConfig",
                        "Missing android.support.FILE_PROVIDER_PATHS meta-data");
                return "";
            }

            // dir is declared outside the loop, so a tag that sets no folder (the root paths
            // element, root-path or an unknown tag) reuses the folder from the previous matching
            // tag, and is skipped only while no tag has matched yet.
            File dir = null;
            Map<String, String> paths = new HashMap<>();
            while (true) {
                int eventType = xmlPullParser.next();
                if (eventType == XmlPullParser.END_DOCUMENT) {
                    break;
                }

                // Only start tags carry the folder attributes; text, end tags and other events are
                // passed over.
                if (eventType != XmlPullParser.START_TAG) {
                    continue;
                }

                boolean isAdsUserPath = true;
                String tag = xmlPullParser.getName();
                String name = xmlPullParser.getAttributeValue(null, "name");
                String userPath = xmlPullParser.getAttributeValue(null, "path");
                // A path may be left out, as the file provider allows: it stands for the folder itself.
                if (userPath == null) {
                    userPath = "";
                }
                // external-path and external-files-path are honoured only when JAdGlobal.IG is
                // false; otherwise those tags leave dir as it was.
                if (!"root-path".equals(tag)) {
                    if ("files-path".equals(tag)) {
                        dir = context.getFilesDir();
                    } else if ("cache-path".equals(tag)) {
                        dir = context.getCacheDir();
                    } else if ("external-path".equals(tag) && !JAdGlobal.IG) {
                        dir = Environment.getExternalStorageDirectory();
                    } else if ("external-files-path".equals(tag) && !JAdGlobal.IG) {
                        dir = context.getExternalFilesDir(userPath);
                        // getExternalFilesDir(userPath) already includes the user path, so it must
                        // not be appended a second time below.
                        isAdsUserPath = false;
                    }
                }

                if (dir != null) {
                    // Example: files-path with path "apk" gives "<filesDir>/apk", then
                    // "/JAdDownload" is added to give "<filesDir>/apk/JAdDownload"; with path
                    // "JAdDownload" the result stays "<filesDir>/JAdDownload".
                    String apkPath = isAdsUserPath ? dir.getAbsolutePath() + File.separator + userPath
                            : dir.getAbsolutePath();
                    if (!userPath.equals("JAdDownload")) {
                        apkPath = apkPath + File.separator + "JAdDownload";
                    }

                    Logger.d("JDownloadConfig",
                            "tag: " + tag + ", name: " + name + ", userPath: " + userPath
                                    + ", apkPath: " + apkPath);

                    // Keyed by tag name, so a later tag of the same kind replaces an earlier one.
                    paths.put(tag, apkPath);
                }
            }

            if (paths.size() > 0) {
                // Prefer app-specific directories, fall back to external storage last
                String apkDownloadPath = "";
                // Each lookup assigns and tests in one step; the first non-empty path in the order
                // external-files-path, files-path, cache-path, external-path wins.
                if (TextUtils.isEmpty(apkDownloadPath = paths.get("external-files-path"))) {
                    if (TextUtils.isEmpty(apkDownloadPath = paths.get("files-path"))) {
                        if (TextUtils.isEmpty(apkDownloadPath = paths.get("cache-path"))) {
                            apkDownloadPath = paths.get("external-path");
                        }
                    }
                }
                Logger.d("JDownloadConfig", "apk download path: " + apkDownloadPath);
                return apkDownloadPath;
            }
        } catch (Throwable t) {
            Logger.w("JDownloadConfig",
                    "parse provider meta-data failed, " + t.getMessage());
        }
        return "";
    }

    /**
     * Read the downloaded apk data information from the cache file
     */
    public static LinkedHashMap<String, DownloadEntry> readDownloadConfig(Context context) {

        // Returned empty, not null, when the context is missing, the file is absent or parsing
        // fails.
        LinkedHashMap<String, DownloadEntry> restoreObjects = new LinkedHashMap<>();

        if (context == null) {
            Logger.w("JDownloadConfig", "unexcepted , context is null");
            return restoreObjects;
        }

        FileInputStream in = null;
        try {
            File file = IoUtils
                    .getFileInFilesDir(context, "dl.cfg.cache");
            if (file != null && file.exists()) {
                in = new FileInputStream(file);
                byte[] inBytes = IoUtils.readStream(in);
                // If inBytes are empty, JSONObject construction will appear exception
                JSONObject jsonObject = new JSONObject(new String(inBytes));
                Iterator<String> it = jsonObject.keys();
                while (it.hasNext()) {
                    String link = it.next();
                    JSONObject item = jsonObject.getJSONObject(link);
                    DownloadEntry restoreObject = DownloadEntry.parse(item.toString());
                    if (restoreObject != null) {
                        // The map key is rebuilt from the entry's downloadUrl, not taken from the
                        // JSON key, so lookups by URL hash work whatever key the file was written
                        // with.
                        restoreObjects.put(CryptoUtil.md5Text(restoreObject.downloadUrl), restoreObject);
                    }
                }

                Logger.d("JDownloadConfig", "[readDownloadConfig] config json: " + jsonObject.toString());
            }
        } catch (Throwable t) {
            Logger.w("JDownloadConfig", "load objects error:" + t.getMessage());
        } finally {
            // Runs on success and failure; in is still null when the file does not exist.
            IoUtils.closeQuietly(in);
        }

        return restoreObjects;
    }

    /**
     * Rewrites "dl.cfg.cache" from the given map, writing at most three entries and deleting the
     * saved apk files of the others; the caller's map itself keeps every entry.
     */
    public static void saveDownloadConfig(
            Context context,
            LinkedHashMap<String, DownloadEntry> configMap) {
        try {
            File configFile = IoUtils.getFileInFilesDir(context, "dl.cfg.cache");
            if (configFile != null) {
                JSONObject jsonObject = new JSONObject();
                int i = 0;
                // At most 3 entries are kept; older apk files beyond that are deleted
                if (configMap.values().size() >= 3) {
                    configMap = sortMapByTime(configMap);
                }

                // Example: five entries with addTime 50, 40, 30, 20, 10 are sorted newest first,
                // so 50, 40 and 30 are written and the apk files of 20 and 10 are deleted.
                for (Map.Entry<String, DownloadEntry> entry : configMap.entrySet()) {
                    DownloadEntry object = entry.getValue();
                    if (i < 3) {
                        jsonObject.put(entry.getKey(), new JSONObject(object.toJson()));
                    } else {
                        // Only the file on disk is removed; the dropped entry simply does not
                        // appear in the written JSON.
                        String filePath = object.getSavePath();
                        File file = new File(filePath);
                        if (file.exists() && file.isFile()) {
                            file.delete();
                            Logger.d("JDownloadConfig",
                                    "exceed max template cache count, delete old template file: " +
                                            filePath +
                                            ", maxCacheCount: " + 3);
                        }
                    }
                    i++;
                }

                // The size logged is the whole map, which can exceed the three entries written.
                Logger.d("JDownloadConfig",
                        "[saveDownloadConfig] cache config info: " + jsonObject.toString()
                                + ", size: " + configMap.values().size());
                // The whole file is replaced, so an empty map leaves an empty JSON object on disk.
                IoUtils.writeString(configFile, jsonObject.toString());
            }
        } catch (Throwable t) {
            Logger.w("JDownloadConfig",
                    "save download config to file failed. error: " + t.getMessage());
        }
    }

    /**
     * Returns a new map ordered by descending addTime; if anything throws, the returned map holds
     * only the entries copied so far, usually none.
     */
    public static LinkedHashMap<String, DownloadEntry> sortMapByTime(
            LinkedHashMap<String, DownloadEntry> oldMap) {
        LinkedHashMap<String, DownloadEntry> newMap = new LinkedHashMap<>();
        try {
            Set<Map.Entry<String, DownloadEntry>> entrys = oldMap.entrySet();
            List<Map.Entry<String, DownloadEntry>> listMapEntry =
                    new ArrayList<>(entrys);
            //Sort newest first by add time
            Collections.sort(listMapEntry, new Comparator<Map.Entry<String, DownloadEntry>>() {
                @Override
                public int compare(Map.Entry<String, DownloadEntry> o1,
                                   Map.Entry<String, DownloadEntry> o2) {
                    // Plain comparisons avoid the overflow that subtracting two large addTime
                    // values could cause; equal times return 0, and Collections.sort is stable, so
                    // those keep their old relative order.
                    if (o2.getValue().addTime > o1.getValue().addTime) {
                        return 1;
                    }
                    if (o2.getValue().addTime < o1.getValue().addTime) {
                        return -1;
                    }
                    return 0;
                }
            });

            for (Map.Entry<String, DownloadEntry> e : listMapEntry) {
                newMap.put(e.getKey(), e.getValue());
            }
        } catch (Throwable t) {
            Logger.w("JDownloadConfig", "sort file map filed. error: " + t.getMessage());
        }

        return newMap;
    }

    /**
     * Writes every entry of maps to "pkg.cfg.cache" with no count limit, and returns a status code
     * rather than throwing.
     */
    public static int saveInstallPkgInfo(Context context,
                                         LinkedHashMap<String, DownloadEntry> maps) {

        try {
            File file = IoUtils.getFileInFilesDir(context, "pkg.cfg.cache");
            if (file == null) {
                Logger.w("JDownloadConfig",
                        "saveInstallPkgInfo failed, file create failed");
                // Returned when the cache file object could not be obtained.
                return 1465;
            }
            JSONObject jsonObject = new JSONObject();
            for (Map.Entry<String, DownloadEntry> entry : maps.entrySet()) {
                DownloadEntry object = entry.getValue();
                jsonObject.put(entry.getKey(), new JSONObject(object.toJson()));
            }
            Logger.d("JDownloadConfig",
                    "[saveInstallPkgInfo] install-pkg config info: " + jsonObject.toString());

            // 1463: written, 1473: write failed
            return IoUtils.writeString(file, jsonObject.toString()) ? 1463 : 1473;
        } catch (Throwable t) {
            Logger.w("JDownloadConfig",
                    "save install-pkg config to file failed. error: " + t.getMessage());
            // Returned when building the JSON or writing throws.
            return 1464;
        }
    }

    /**
     * Uses the global context instead of a parameter, so it only reads the file once JAdGlobal
     * holds a context; without one the lookup is expected to throw and an empty map is returned.
     */
    public static LinkedHashMap<String, DownloadEntry> readInstallPkgInfo() {
        LinkedHashMap<String, DownloadEntry> restoreObjects = new LinkedHashMap<>();
        FileInputStream in = null;
        try {
            File file =
                    IoUtils.getFileInFilesDir(JAdGlobal.getContext(), "pkg.cfg.cache");
            if (file != null && file.exists()) {

                in = new FileInputStream(file);
                byte[] inBytes = IoUtils.readStream(in);
                // If inBytes are empty, JSONObject construction will appear exception
                JSONObject jsonObject = new JSONObject(new String(inBytes));
                Iterator<String> it = jsonObject.keys();
                while (it.hasNext()) {
                    String pkgName = it.next();
                    JSONObject item = jsonObject.getJSONObject(pkgName);
                    DownloadEntry restoreObject = DownloadEntry.parse(item.toString());
                    // Entries that DownloadEntry.parse rejects are dropped while the rest are
                    // still loaded.
                    if (restoreObject == null) {
                        continue;
                    }
                    // Keyed by the MD5 of the package name, so an entry whose hash comes back
                    // empty is left out rather than stored under an empty key.
                    String key = CryptoUtil.md5Text(restoreObject.appPkgName);
                    if (!TextUtils.isEmpty(key)) {
                        restoreObjects.put(key, restoreObject);
                    }
                }
            }
        } catch (Throwable t) {
            Logger.w("JDownloadConfig",
                    "load install package info error:" + t.getMessage());
        } finally {
            IoUtils.closeQuietly(in);
        }

        return restoreObjects;
    }
}
