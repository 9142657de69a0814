/*
 * Prepares a native ad's H5 template and image files, then hands the ad to the main thread for
 * rendering. JRun calls prepareResources. It reuses a template file listed in the tpl.cfg.cache
 * index under the MD5 of the template URL, or downloads that template and adds it to the index. It
 * then downloads the images and writes their local paths into the material's data JSON. On success
 * renderAd posts message 3200 with the render delay, and each failure that stops preparation posts
 * message -3201 with a "code" in a Bundle instead. Both steps change renderRequest's material
 * (load URL and data) before it reaches the main thread.
 */
package cn.jiguang.ads.core;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import cn.jiguang.ads.base.global.JAdGlobal;
import cn.jiguang.ads.base.handler.JMessenger;
import cn.jiguang.ads.base.handler.JRunnable;
import cn.jiguang.ads.base.log.JAdLogger;
import cn.jiguang.ads.base.log.Logger;
import cn.jiguang.union.ads.base.api.JAdImage;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each run does the disk and network work on the thread that executes it, and only the render step
 * is sent to the main thread.
 */
public class NativeAdRenderTask extends JRunnable {

    public final Context context;
    /**
     * The material of this ad is given a load URL and image paths before the ad is posted for
     * rendering.
     */
    public final NativeAdImpl renderRequest;

    public NativeAdRenderTask(Context appContext, NativeAdImpl renderRequest) {
        this.context = appContext;
        this.renderRequest = renderRequest;
    }

    /**
     * Posts message 3200 to the main thread after the delay from NativeAdRenderManager. A delay of 0 or
     * less is logged as a direct render, and the same value is still passed to sendMainMessage.
     */
    public static void renderAd(Context context, NativeAdImpl renderRequest) {
        String sequence = renderRequest.getSequence();
        // 计算渲染延时
        long delayTime = NativeAdRenderManager.getInstance().getRenderDelay(context, renderRequest, true);
        // Read once so that both log lines report the same page.
        String currentPage = JAdGlobal.getCurrentPage();
        if (delayTime > 0) {
            Logger.d("JNativeAdRenderHelper", "render delay after "
                    + delayTime + ", because first on " + currentPage
                    + ", sequence:" + sequence);
        } else {
            Logger.d("JNativeAdRenderHelper", "render directly, sequence:" + sequence);
        }
        JAdLogger.d("JNativeAdRenderHelper", "event: render\n"
                + "adType: native\n" + "renderType: sdk\n"
                + "sequence: " + sequence + "\n"
                + "status: start\n" + "delayTime:"
                + delayTime + "\n"
                + "adPosition:" + renderRequest.getAdPosition() + "\n"
                + "adPositionId:" + renderRequest.getAdInfo().getAdPositionId() + "\n"
                + "currentPage:" + currentPage + "\n"
                + "renderInfo:" + renderRequest.getMaterial().toString() + "\n"
                + "handle_class:" + NativeAdRenderTask.class.getCanonicalName());
        // 延迟delayTime毫秒后在主线程渲染View
        JMessenger.getInstance().sendMainMessage(JAdGlobal.getContext(),
                2, 3200,
                null, renderRequest, delayTime);
    }

    /**
     * Returns true when the template and images are ready. On false a -3201 message with the error
     * code has already been posted, so callers must not report the failure again. The template is
     * handled first and images are only fetched once a template load URL is set, so an image
     * failure never leaves a template step undone.
     */
    public static boolean prepareResources(Context context, NativeAdImpl renderRequest) {
        int errCode = 0;
        // This is the index key, and downloadTemplate uses the same MD5 as the template id and
        // file name.
        String templateUrl = CryptoUtil.md5Text(renderRequest.getMaterial().getTemplateUrl());
        String templatePath = "";
        LinkedHashMap<String, NativeAdTplInfo> map = readTemplateCache(context);
        NativeAdTplInfo tpl = map.get(templateUrl);
        // 本地已缓存模板文件
        if (tpl != null) {
            String path = tpl.getSavePath();
            // An index entry can point at a file that no longer exists, in which case the entry is
            // dropped and a download follows.
            if (IoUtils.isFileExists(path)) {
                templatePath = path;
                // 使用缓存H5模板创建WebView
                renderRequest.getMaterial().setLoadUrl("file://" + path);
                // Stamping the use time on both the entry and the file keeps this template among
                // the 20 that writeTemplateCache retains.
                tpl.setRecentUseTime(System.currentTimeMillis());
                // 更新文件修改时间
                new File(path).setLastModified(tpl.getRecentUseTime());
                // 使用缓存H5模板
                AdReporter.reportMsg(context, new ReportEvent().setAdInfo(renderRequest.getAdInfo())
                        .setEventCode(1283));
                Logger.d("JNativeAdRenderHelper", "render prepare use cache template");
            } else {
                map.remove(templateUrl);
            }
            // Rewritten on both branches so that the new use time or the removal is saved.
            writeTemplateCache(context, map);
        }
        // 下载H5模板文件
        if (TextUtils.isEmpty(templatePath)) {
            errCode = downloadTemplate(context, renderRequest, map);
        }
        if (errCode != 0) {
            Bundle bundle = new Bundle();
            bundle.putInt("code", errCode);
            Logger.w("JNativeAdRenderHelper", "downloadH5Template failed, errCode: " + errCode);
            // 直接失败
            JMessenger.getInstance().sendMainMessage(JAdGlobal.getContext(),
                    2,
                    -3201, bundle, renderRequest);
            return false;
        }
        // 下载资源文件
        errCode = downloadImages(context, renderRequest, 1048576);
        if (errCode != 0) {
            Bundle bundle = new Bundle();
            bundle.putInt("code", errCode);
            Logger.w("JNativeAdRenderHelper", "downloadImageResources failed, errCode: " + errCode);
            // 直接失败
            JMessenger.getInstance().sendMainMessage(JAdGlobal.getContext(),
                    2,
                    -3201, bundle, renderRequest);
            return false;
        }
        return true;
    }

    /**
     * Returns 0 when the template body was fetched, whether or not it could be saved locally, and
     * 1231 otherwise. An empty URL or an empty body counts as failure, and so does any exception
     * from downloading or decoding. When the file is saved, its entry is added to map and the
     * index is rewritten, so map must be the index the caller read.
     */
    public static int downloadTemplate(Context context, NativeAdImpl renderRequest, LinkedHashMap<String, NativeAdTplInfo> map) {
        try {
            String url = renderRequest.getMaterial().getTemplateUrl();
            boolean success = false;
            String html = "";
            Logger.d("JNativeAdRenderHelper", "no local template cache, start download template, url: " + url);
            if (!TextUtils.isEmpty(url)) {
                byte[] bytes = HttpClient.downloadBytes(url, 3,
                        1048576);
                html = new String(bytes, "UTF-8");
                success = !TextUtils.isEmpty(html);
                html = success ? html : "";
            } else {
                Logger.w("JNativeAdRenderHelper", "template url is empty! Give up to download!");
            }
            // This is the same MD5 key that prepareResources looks up, so the next render of this
            // URL finds the saved file.
            String tplId = CryptoUtil.md5Text(renderRequest.getMaterial().getTemplateUrl());
            if (success) {
                String path = IoUtils.getCacheDirPath(context, "h5_tpls", "",
                        20) + tplId + ".html";
                Logger.d("JNativeAdRenderHelper", "template download success, local path: " + path);
                int resultCode = 1273;
                // 缓存H5模板文件
                if (IoUtils.writeString(new File(path), html)) {
                    // 使用H5本地模板创建WebView
                    renderRequest.getMaterial().setLoadUrl("file://" + path);
                    Logger.d("JNativeAdRenderHelper", "template download success and cache it completed");
                    map.put(tplId, new NativeAdTplInfo().setTemplateId(tplId).setSavePath(path)
                            .setRecentUseTime(System.currentTimeMillis()));
                    writeTemplateCache(context, map);
                } else {
                    // The failed save is reported with a different event code, but the ad still
                    // renders from the remote URL and 0 is returned.
                    resultCode = 1233;
                    Logger.d("JNativeAdRenderHelper", "download template success, but cache it failed, use web url directly");
                    // 使用H5远程地址创建WebView
                    renderRequest.getMaterial().setLoadUrl(renderRequest.getMaterial().getTemplateUrl());
                }
                AdReporter.reportMsg(context, new ReportEvent().setAdInfo(renderRequest.getAdInfo())
                        .setEventCode(resultCode));
                return 0;
            } else {
                Logger.w("JNativeAdRenderHelper", "failed to download html page. Give up this.");
                return 1231;
            }
        } catch (Throwable e) {
            Logger.w("JNativeAdRenderHelper", "downloadH5Template failed: " + e.getMessage());
            return 1231;
        }
    }

    /**
     * Returns 0 when there are no images or all of them are local, and 1232 if any image failed.
     * The paths are stored in the material data in image-list order, so two images give the keys
     * in_pic_path1 and in_pic_path2. Data that is not valid JSON is reported with event 1266,
     * stays unchanged, and still returns 0.
     */
    public static int downloadImages(Context context, NativeAdImpl renderRequest, int maxSize) {
        List<JAdImage> list = renderRequest.getImageList();
        if (list == null || list.isEmpty()) {
            Logger.d("JNativeAdRenderHelper", "template no image resource");
            return 0;
        }
        String sourceUrl = renderRequest.getMaterial().getTemplateUrl();
        String urlPath = sourceUrl.substring(0, sourceUrl.lastIndexOf("/") + 1);
        ArrayList<String> images = downloadImageList(list, context, urlPath, maxSize);
        // A null result means at least one image failed, so no partial set of paths is written.
        if (images == null) {
            Logger.w("JNativeAdRenderHelper", "loads in-app message image resources failed, give up this in app!");
            return 1232;
        }
        Logger.d("JNativeAdRenderHelper", "Loads in-app message image succeed, webView will open cache!");
        String template = renderRequest.getMaterial().getData();
        try {
            JSONObject jsonObject = new JSONObject(template);
            int num = 1;
            for (int i = 0; i < images.size(); i++) {
                jsonObject.put("in_pic_path" + num, images.get(i));
                num++;
            }
            renderRequest.getMaterial().setData(jsonObject.toString());
        } catch (JSONException e) {
            Logger.w("JNativeAdRenderHelper", "replace template picture resource failed, " + e.getMessage());
            AdReporter.reportMsg(context, new ReportEvent().setAdInfo(renderRequest.getAdInfo())
                    .setEventCode(1266).setThrowable(e));
        }
        return 0;
    }

    /**
     * Rebuilds the template index from the JSON object stored in tpl.cfg.cache. Entries are keyed
     * by each info's template id rather than by the JSON key, and entries that fromJSON rejects
     * are skipped. A missing file gives an empty map, and a read or parse error is logged and
     * returns the entries added before it.
     */
    public static LinkedHashMap<String, NativeAdTplInfo> readTemplateCache(Context context) {
        FileInputStream fis = null;
        LinkedHashMap<String, NativeAdTplInfo> list = new LinkedHashMap<>();
        try {
            File file = IoUtils.getFileInFilesDir(context, "tpl.cfg.cache");
            if (file == null || !file.exists()) {
                return list;
            }
            fis = new FileInputStream(file);
            byte[] ba = IoUtils.readStream(fis);
            JSONObject jo = new JSONObject(new String(ba));
            Iterator<String> keys = jo.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                NativeAdTplInfo info = NativeAdTplInfo.fromJSON(jo.getJSONObject(key));
                if (info == null) {
                    continue;
                }
                list.put(info.getTemplateId(), info);
            }
        } catch (Throwable e) {
            Logger.w("JNativeAdRenderHelper", "readTemplateList failed, " + e.getMessage());
        } finally {
            IoUtils.closeQuietly(fis);
        }
        return list;
    }

    /**
     * Writes the index back as a JSON object holding at most 20 entries. With more than 20, the
     * entries are first ordered by recent use time, newest first, and each entry past the 20th is
     * left out and has its template file deleted; for example, 22 entries lose the 2 least
     * recently used. With 20 or fewer the order is kept and nothing is deleted. Only the local
     * reference is reordered, and the caller's map keeps its entries.
     */
    public static void writeTemplateCache(Context context, LinkedHashMap<String, NativeAdTplInfo> list) {
        try {
            File file = IoUtils.getFileInFilesDir(context, "tpl.cfg.cache");
            if (file == null) {
                return;
            }
            JSONObject jo = new JSONObject();
            if (list.size() > 20) {
                list = sortByTime(list);
            }
            int index = 0;
            for (Map.Entry<String, NativeAdTplInfo> entry : list.entrySet()) {
                NativeAdTplInfo value = entry.getValue();
                if (index < 20) {
                    jo.put(entry.getKey(), value.toJSON());
                } else {
                    String path = value.getSavePath();
                    File pFile = new File(path);
                    if (pFile.exists() && pFile.isFile()) {
                        pFile.delete();
                        Logger.d("JNativeAdRenderHelper", "cache template number large than 20, start to remote old one");
                    }
                }
                index++;
            }
            IoUtils.writeString(file, jo.toString());
        } catch (Throwable e) {
            Logger.w("JNativeAdRenderHelper", "save template config to file failed. error: " + e.getMessage());
        }
    }

    /**
     * Maps each image to a file under h5_images named by the MD5 of its URL plus its extension,
     * and downloads it only when that file does not exist yet. The loop keeps going past failures.
     * It returns the paths in list order only when every image succeeded, and null if any URL was
     * neither http nor file, a download returned null, a write failed or an exception occurred.
     */
    public static ArrayList<String> downloadImageList(List<JAdImage> list,
                                                      Context context, String host, int maxSize) {
        ArrayList<String> images = new ArrayList<>();
        if (list.isEmpty()) return images;
        boolean isSuss = true;
        for (JAdImage image : list) {
            String url = image.getUrl();
            if (!SystemUtil.isHttpUrl(url)
                    && !SystemUtil.isFileUrl(url)) {
                Logger.w("JNativeAdRenderHelper", "image can't download, because invalid image url, " + url);
                isSuss = false;
                continue;
            }
            try {
                String resId = CryptoUtil.md5Text(url);
                // A random name is used when hashing gives nothing, and a file with that name is
                // not found by the existence check on a later run.
                if (TextUtils.isEmpty(resId)) {
                    resId = UUID.randomUUID().toString();
                }
                String suffix = getFileExtension(url);
                String name = resId + suffix;
                String localPath = IoUtils.getCacheDirPath(context, "h5_images", "",
                        20) + name;
                // An existing file counts as cached and skips the network.
                boolean success = new File(localPath).exists();
                if (!success) {
                    Logger.d("JNativeAdRenderHelper", "no image cache, start download image resource, url: " + url);
                    byte[] bytes = HttpClient.downloadBytes(url, 3, maxSize);
                    if (bytes == null) {
                        // 图片下载失败
                        isSuss = false;
                        continue;
                    }
                    success = IoUtils.writeBytes(new File(localPath), bytes);
                    isSuss = isSuss && success;
                }
                // 下载成功，修改文件路径
                if (success) {
                    images.add(localPath);
                    Logger.d("JNativeAdRenderHelper", "succeed use cache image, path: " + localPath);
                }
            } catch (Throwable t) {
                isSuss = false;
                Logger.ww("JNativeAdRenderHelper", "loadTemplateImageResources failed: " + t.getMessage());
            }
        }
        return isSuss ? images : null;
    }

    /**
     * "a/b.png?x=1" gives ".png". With no "." in the last path segment "" is returned. A "?" at
     * index 0 is not stripped.
     */
    public static String getFileExtension(String url) {
        if (TextUtils.isEmpty(url)) return "";
        String suffix = "";
        try {
            // 去掉参数
            int index = url.indexOf("?");
            if (index > 0) {
                url = url.substring(0, index);
                if (TextUtils.isEmpty(url)) return "";
            }
            int dot = url.lastIndexOf(".");
            suffix = dot > url.lastIndexOf("/") ? url.substring(dot) : "";
        } catch (Throwable ignore) {
        }
        return suffix;
    }

    /**
     * Returns a new map ordered by recent use time, newest first; for example, times 5, 9, 7 come
     * out as 9, 7, 5. Entries with equal times keep their earlier relative order because
     * Collections.sort is stable.
     */
    public static LinkedHashMap<String, NativeAdTplInfo> sortByTime(LinkedHashMap<String, NativeAdTplInfo> map) {
        LinkedHashMap<String, NativeAdTplInfo> result = new LinkedHashMap<>();
        try {
            Set<Map.Entry<String, NativeAdTplInfo>> entrySet = map.entrySet();
            List<Map.Entry<String, NativeAdTplInfo>> list = new ArrayList<>(entrySet);
            // 按最近使用时间降序排列
            Collections.sort(list, new Comparator<Map.Entry<String, NativeAdTplInfo>>() {
                public int compare(Map.Entry<String, NativeAdTplInfo> entry1, Map.Entry<String, NativeAdTplInfo> entry2) {
                    if (entry2.getValue().getRecentUseTime() > entry1.getValue().getRecentUseTime()) {
                        return 1;
                    } else if (entry2.getValue().getRecentUseTime() < entry1.getValue().getRecentUseTime()) {
                        return -1;
                    } else {
                        return 0;
                    }
                }
            });
            for (Map.Entry<String, NativeAdTplInfo> mapping : list) {
                result.put(mapping.getKey(), mapping.getValue());
            }
        } catch (Throwable e) {
            Logger.w("JNativeAdRenderHelper", "template list sort failed: " + e.getMessage());
        }
        return result;
    }

    /**
     * A false result needs no handling here because prepareResources has already posted the
     * failure. Any exception from preparation or from scheduling is posted as -3201 with code 1268
     * and the exception message.
     */
    @Override
    public void JRun() {
        boolean prepareResult = false;
        try {
            prepareResult = NativeAdRenderTask.prepareResources(context, renderRequest);
            if (prepareResult) {
                Logger.d("JNativeAdRenderHelper", "handle template success, start handle render delay");
                // 处理渲染延时
                NativeAdRenderTask.renderAd(context, renderRequest);
            }
        } catch (Throwable e) {
            Logger.w("JNativeAdRenderHelper", "renderPrepare failed, " + e.getMessage());
            Bundle bundle = new Bundle();
            bundle.putInt("code", 1268);
            bundle.putString("error_message", e.getMessage());
            JMessenger.getInstance().sendMainMessage(JAdGlobal.getContext(),
                    2,
                    -3201, bundle, renderRequest);
        }
    }
}
