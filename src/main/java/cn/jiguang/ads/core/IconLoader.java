/*
 * Turns icon sources given as a URL, a drawable name or a package name into IconResult values for
 * notifications. A URL is first fetched into a per-URL cache file through downloadNetworkPicture
 * and downloadPictureToPath; a name is resolved to a drawable id in the calling app.
 * buildLargeIcon and buildSmallIcon then try their sources in a fixed order. A decoded Bitmap
 * (type 100) comes first, then an Icon on API 23 and up (type 102). The small icon can also fall
 * back to a resource id (type 101) or another app's icon. Negative statuses mark results with
 * nothing usable.
 */
package cn.jiguang.ads.core;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.AdaptiveIconDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.text.TextUtils;

import cn.jiguang.ads.base.log.Logger;

import java.io.File;
import java.util.UUID;

public class IconLoader {

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static IconResult buildLargeIcon(Context context, String largeIconUrl, int timeout) {
        IconResult result = new IconResult();
        Object largeObj = loadLargeIconObject(context, largeIconUrl, timeout);
        if (largeObj == null) {
            result.setStatus(-1);
        } else if (Build.VERSION.SDK_INT >= 23 && largeObj instanceof Icon) {
            result.setType(102);
            result.setExtra(largeObj);
        } else if (largeObj instanceof Bitmap) {
            result.setType(100);
            result.setIcon((Bitmap) largeObj);
        } else {
            result.setStatus(-1);
        }
        return result;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static IconResult buildSmallIcon(Context context, String resource, String targetApp, String smallIcon, String smallIconBit, String text) {
        IconResult result = new IconResult();
        int resId = 0;
        String filePath = "";
        try {
            if (!TextUtils.isEmpty(smallIcon)) {
                // A URL never sets resId, so if its download fails the drawable step is skipped
                // and the targetApp or own-icon fallbacks decide the result.
                if (SystemUtil.isUrl(smallIcon)) {
                    //网络资源，先下载到本地
                    filePath = downloadNetworkPicture(context, smallIcon, 307200);
                } else {
                    //应用资源
                    resId = context.getResources().getIdentifier(smallIcon, "drawable", context.getPackageName());
                }
            } else {
                Logger.d("NotifyUtil", "[buildSmallIcon] smallIcon is empty");
            }
        } catch (Throwable e) {
            Logger.d("NotifyUtil", "load small icon failed:" + e.getMessage());
        }
        //优先使用已下载到本地的图片
        if (!TextUtils.isEmpty(filePath)) {
            Bitmap smallIconBm = null;
            try {
                if (IoUtils.isFileExists(filePath)) {
                    smallIconBm = BitmapFactory.decodeFile(filePath);
                }
                if (smallIconBm != null) {
                    //设置bitmap
                    Logger.d("NotifyUtil", "set small icon with path bitmap:" + smallIconBm);
                    result.setType(100);
                    result.setIcon(smallIconBm);
                    return result;
                } else {
                    Logger.d("NotifyUtil", "not set small icon by bitmap");
                }
                //新的icon
                if (Build.VERSION.SDK_INT >= 23) {
                    Icon smallIconObj = createIconFromPath(filePath);
                    if (smallIconObj != null) {
                        Logger.d("NotifyUtil", "set small icon success by path:" + filePath);
                        result.setType(102);
                        result.setExtra(smallIconObj);
                        return result;
                    }
                }
            } catch (Throwable th) {
                Logger.w("NotifyUtil", "resource not found with sdcard path");
            }
        }
        //如果resId存在，优先选择resId
        if (resId != 0) {
            result.setType(101);
            result.setResId(resId);
            Logger.d("NotifyUtil", "set small icon success by resId:" + resId + ",resName:" + smallIcon);
            return result;
        }
        //如果smallIcon不存在，且targetApp存在，则使用目标应用的图标
        if (!TextUtils.isEmpty(targetApp) && !targetApp.equals(context.getPackageName())) {
            try {
                //判断目标应用是否安装
                if (!SystemUtil.isPackageInstalled(context, targetApp)) {
                    Logger.w("NotifyUtil", "targetApp ：" + targetApp + " is not install,will give up notify the msg");
                    result.setStatus(-1);
                    return result;
                }
                //获取到目标资源Bitmap
                Bitmap targetAppBitmap = loadTargetAppIcon(context, targetApp);
                if (targetAppBitmap != null) {
                    result.setType(100);
                    result.setIcon(targetAppBitmap);
                    Logger.d("NotifyUtil", "set small icon success by targetAppBitmap");
                } else {
                    Logger.w("NotifyUtil", "not found targetApp small icon bitmap,will give up notify the msg");
                    result.setStatus(-2);
                    return result;
                }
                return result;
            } catch (Throwable th) {
                Logger.w("NotifyUtil", "set small icon by targetApp icon bitmap failed:" + th.getMessage());
                result.setStatus(-2);
                return result;
            }
        }
        //当前应用
        if ((resId = SystemUtil.getAppIconRes(context)) != 0) {
            result.setType(101);
            result.setResId(resId);
            Logger.d("NotifyUtil", "set small icon success by mine icon resId:" + resId);
            return result;
        }
        result.setStatus(-2);
        return result;
    }

    //获取targetApp 的图标
    public static synchronized Bitmap loadTargetAppIcon(Context context, String targetApp) {
        Bitmap bitmap = null;
        try {
            PackageManager packageManager = context.getApplicationContext().getPackageManager();
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(targetApp, 0);
            Drawable drawable = packageManager.getApplicationIcon(applicationInfo);
            if (drawable == null) {
                return null;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // An adaptive icon is not a BitmapDrawable, so on API 26 and up it is drawn at its
                // intrinsic size onto a new ARGB_8888 bitmap.
                if (drawable instanceof AdaptiveIconDrawable) {
                    bitmap = Bitmap.createBitmap(
                            drawable.getIntrinsicWidth(),
                            drawable.getIntrinsicHeight(),
                            Bitmap.Config.ARGB_8888
                    );
                    Canvas canvas = new Canvas(bitmap);
                    drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                    drawable.draw(canvas);
                    Logger.d("NotifyUtil", "adaptive-icon to bitmap");
                    return bitmap;
                }
            }
            // Every other drawable is cast directly. A drawable of another kind throws
            // ClassCastException, which the catch turns into null.
            bitmap = ((BitmapDrawable) drawable).getBitmap();
        } catch (Throwable th) {
            Logger.w("NotifyUtil", "getTargetAppBitmap failed:" + th.getMessage());
            return null;
        }
        return bitmap;
    }


    /**
     * Returns a Bitmap when one can be decoded from a drawable id or a downloaded file. Otherwise,
     * on API 23 and up only, it returns an Icon built from the same resource or file path, and
     * failing that, null. The timeout applies only to the download.
     */
    public static Object loadLargeIconObject(Context context, String largeIcon, int timeout) {
        if (TextUtils.isEmpty(largeIcon)) {
            Logger.d("NotifyUtil", "large icon is empty");
            return null;
        }
        int resId = 0;
        String filePath = "";
        try {
            if (!TextUtils.isEmpty(largeIcon)) {
                if (SystemUtil.isUrl(largeIcon)) {
                    //网络资源，先下载到本地
                    filePath = downloadNetworkPicture(context, largeIcon, timeout);
                } else {
                    //应用资源
                    resId = context.getResources().getIdentifier(largeIcon, "drawable", context.getPackageName());
                }
            }
        } catch (Throwable e) {
            Logger.d("NotifyUtil", "load large icon failed:" + e.getMessage());
        }
        Object iconObject = null;
        try {
            //获取bitmap
            if (resId != 0) {
                iconObject = BitmapFactory.decodeResource(context.getResources(), resId);
                Logger.d("NotifyUtil", "set large icon with res bitmap:" + resId);
            } else if (!TextUtils.isEmpty(filePath) && new File(filePath).exists()) {
                iconObject = BitmapFactory.decodeFile(filePath);
                Logger.d("NotifyUtil", "set large icon with path bitmap:" + filePath);
            }
            //存在，就返回。不存在就把目光放到Icon上
            if (iconObject != null) {
                return iconObject;
            }
            // Below API 23 a failed decode ends here, and the method returns null.
            if (Build.VERSION.SDK_INT >= 23) {
                iconObject = null;
                if (resId != 0) {
                    iconObject = Icon.createWithResource(context, resId);
                    Logger.d("NotifyUtil", "set large icon with res:" + resId);
                } else if (!TextUtils.isEmpty(filePath)) {
                    //通过路径获取
                    Icon pathIcon = createIconFromPath(filePath);
                    if (pathIcon != null) {
                        iconObject = pathIcon;
                        Logger.d("NotifyUtil", "set large icon with path:" + filePath);
                    }
                }
                if (iconObject != null) {
                    return iconObject;
                }
                Logger.d("NotifyUtil", "not set large icon");
            } else {
                Logger.d("NotifyUtil", "not set large icon by bitmap");
            }
        } catch (Throwable th) {
            Logger.w("NotifyUtil", "setLargeIcon failed:" + th.getMessage());
            return null;
        }
        return iconObject;
    }

    /**
     * Returns the cached file path, or an empty string when the URL is not an image URL or the
     * download or write fails. The file name is the MD5 text of the URL plus its extension, so the
     * same URL maps to the same file and an existing file is returned without downloading again.
     * When MD5 yields nothing, a random UUID is used, so that URL gets a new file each time.
     */
    public static String downloadPictureToPath(Context context, String pictureUrl, int timeoutMs) {
        if (SystemUtil.isImageUrl(pictureUrl)) {
            Logger.i("NotifyUtil", "The url is a picture resources.");
        } else {
            Logger.i("NotifyUtil", "The url is not a picture resources.");
            return "";
        }
        String urlMD5 = CryptoUtil.md5Text(pictureUrl);
        if (TextUtils.isEmpty(urlMD5)) {
            urlMD5 = UUID.randomUUID().toString();
        }
        String fileName = urlMD5 + NativeAdRenderTask.getFileExtension(pictureUrl);
        //获取通知图片资源缓存文件夹路径
        String filePath = IoUtils.getCacheDirPath(context, "notify", "noti_res", 10) + fileName;
        Logger.i("NotifyUtil", "picture notification resource path: " + filePath);
        File file = new File(filePath);
        if (file.exists()) {
            Logger.d("NotifyUtil", "need not download again with same url:" + pictureUrl);
            return filePath;
        }
        byte[] bufs = HttpClient.downloadBytes(pictureUrl, 2, timeoutMs);
        if (bufs != null) {
            boolean save = IoUtils.writeBytes(file, bufs);
            if (save) {
                return filePath;
            }
        }
        return "";
    }

    //下载网络图片
    public static String downloadNetworkPicture(Context context, String pictureUrl, int timeoutMs) {
        if (!SystemUtil.isHttpUrl(pictureUrl)) {
            return null;
        }
        String notifyFile = downloadPictureToPath(context, pictureUrl, timeoutMs);
        if (!TextUtils.isEmpty(notifyFile)) {
            return notifyFile;
        } else {
            Logger.ww("NotifyUtil", "Get network picture failed.");
        }
        return null;
    }

    @TargetApi(Build.VERSION_CODES.M)
    public static Icon createIconFromPath(String strPic) {
        try {
            File file = new File(strPic);
            if (file.exists()) {
                return Icon.createWithFilePath(strPic);
            } else {
                Logger.w("NotifyUtil", "icon file doesn't exist, path=" + strPic);
            }
        } catch (Throwable th) {
            Logger.w("NotifyUtil", "createIcon err:" + th);
        }
        return null;
    }
}
