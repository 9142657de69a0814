/*
 * Holds the parameters for opening a mini program in the com.tencent.mm app and validates them
 * before the launch. Callers fill the fields through chained setters, call checkBeforeTransfer,
 * and on a result of 0 call transfer, which queries a content provider in that app with the target
 * IDs and path. The static helpers find the host app's own app ID for that platform by trying, in
 * order, three optional share SDKs through reflection, manifest meta-data and asset XML files.
 * Failures are logged and turned into integer codes or empty strings instead of exceptions.
 */
package cn.jiguang.ads.core;

import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import cn.jiguang.ads.base.log.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class WechatTransferInfo extends BaseEntry {

    /**
     * When true, checkBeforeTransfer requires appSignature and compares it case-insensitively with
     * the MD5 signature of the running package.
     */
    public boolean isSignatureEnable;
    public String appSignature;
    /**
     * When true, targetAppId must be set and must equal the host app ID found by getWxAppId, if
     * one is found.
     */
    public boolean isAppIdEnable;
    public String targetAppId;
    /**
     * Required by both checkBeforeTransfer and transfer, where it is the second selection
     * argument.
     */
    public String originalTargetAppId;
    public String targetPath;
    public int wechatType;

    /**
     * Returns true only when the installed app's integer meta-data value for the open SDK version
     * is at least 0x25010500. A missing package, absent metaData or any other exception gives
     * false.
     */
    public static boolean isWechatOpenSdkReady(Context context) {
        boolean is = false;
        int openSdkVersion = 0;
        try {
            PackageManager pm = context.getPackageManager();
            ApplicationInfo ai = pm.getApplicationInfo("com.tencent.mm", PackageManager.GET_META_DATA);
            openSdkVersion = ai.metaData.getInt("com.tencent.mm.BuildInfo.OPEN_SDK_VERSION", 0);
            if (openSdkVersion >= 0x25010500) {
                is = true;
            }
        } catch (Throwable e) {
            is = false;
        }
        return is;
    }

    /**
     * Stops at the first non-empty result from the three sources. Each source returns "" on
     * failure, but the reflective scan in getJiGuangWxAppId can return null, so callers should
     * test with TextUtils.isEmpty.
     */
    public static String getWxAppId(Context context) {
        String wxAppId = getUMengWxAppId();
        if (TextUtils.isEmpty(wxAppId)) {
            wxAppId = getOneKeyWxAppId(context);
        }

        if (TextUtils.isEmpty(wxAppId)) {
            wxAppId = getJiGuangWxAppId(context);
        }

        return wxAppId;
    }

    /**
     * Reads a static map from the SDK's config class, takes the entry keyed by its WEIXIN enum
     * constant and reads that entry's appId field. A missing class or field throws and is logged
     * at debug level, giving ""; a non-String appId also gives "".
     */
    public static String getUMengWxAppId() {
        try {
            Class configClass = Class.forName("com.umeng.socialize.PlatformConfig");
            if (configClass == null) {
                return "";
            }
            Field configsField = configClass.getDeclaredField("configs");
            configsField.setAccessible(true);
            // Passing the Class object as the instance works for a static field, because the
            // instance argument is ignored for static fields.
            Map<?, ?> configs = (Map<?, ?>) configsField.get(configClass);
            Class mediaClass = Class.forName("com.umeng.socialize.bean.SHARE_MEDIA");
            if (configs == null) {
                return "";
            }
            Field weiXinField = mediaClass.getDeclaredField("WEIXIN");
            weiXinField.setAccessible(true);
            Object platform = configs.get(weiXinField.get(mediaClass));
            Class platformClass = Class.forName("com.umeng.socialize.PlatformConfig$APPIDPlatform");
            Field appIdField = platformClass.getDeclaredField("appId");
            appIdField.setAccessible(true);
            Object value = appIdField.get(platform);
            if (value instanceof String) {
                return (String) value;
            }
        } catch (Throwable e) {
            Logger.d("TransferInfoWechat", "getWxAppIdByUMeng failed " + e.getMessage());
        }
        return "";
    }

    /**
     * The class lookup only tests that the SDK is present, since Class.forName throws when it is
     * absent. The value itself is the AppId attribute of the Wechat element in the ShareSDK.xml
     * asset.
     */
    public static String getOneKeyWxAppId(Context context) {
        try {
            Class configClass = Class.forName("cn.sharesdk.onekeyshare.OnekeyShare");
            if (configClass != null) {
                return getValueFromAssetFile(context, "ShareSDK.xml", "Wechat", "AppId");
            }
        } catch (Throwable e) {
            Logger.d("TransferInfoWechat", "getWxAppIdByOneKey failed " + e.getMessage());
        }

        return "";
    }

    /**
     * Lookup order: the manifest meta-data key wxAppId, then the JGShareSDK.xml asset, then
     * JGShareSDK.conf parsed as XML, then a reflective scan of the SDK's classes.
     */
    public static String getJiGuangWxAppId(Context context) {
        try {
            Class configClass = Class.forName("cn.jiguang.share.android.api.JShareInterface");
            if (configClass != null) {
                PackageManager pm = context.getPackageManager();
                ApplicationInfo ai = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                // metaData is null when the manifest declares no meta-data; the files are tried
                // then.
                String wxAppId = ai.metaData == null ? null : ai.metaData.getString("wxAppId");
                if (TextUtils.isEmpty(wxAppId)) {
                    wxAppId = getValueFromAssetFile(context, "JGShareSDK.xml", "Wechat", "AppId");
                }
                if (TextUtils.isEmpty(wxAppId)) {
                    wxAppId = getValueFromAssetFile(context, "JGShareSDK.conf", "Wechat", "AppId");
                }
                if (!TextUtils.isEmpty(wxAppId)) {
                    return wxAppId;
                }
                // For each field of the interface class, walks the fields of its value, looking
                // for a HashMap whose "Wechat" entry is itself a HashMap. The first hit returns
                // its "AppId" entry, which may be null. If a field is not static, reading it with
                // the Class as instance throws, which ends the whole lookup with "".
                Field[] declaredFields = configClass.getDeclaredFields();
                for (Field field : declaredFields) {
                    field.setAccessible(true);
                    Object config = field.get(configClass);
                    if (config != null) {
                        Field[] configFields = config.getClass().getDeclaredFields();
                        for (Field configField : configFields) {
                            configField.setAccessible(true);
                            Object params = configField.get(config);
                            if (params instanceof HashMap) {
                                Object wechat = ((HashMap) params).get("Wechat");
                                if (wechat instanceof HashMap) {
                                    wxAppId = (String) ((HashMap) wechat).get("AppId");
                                    return wxAppId;
                                }
                            }
                        }
                    }
                }
            }
        } catch (Throwable e) {
            Logger.d("TransferInfoWechat", "getWxAppIdByJiGuang failed " + e.getMessage());
        }
        return "";
    }

    /**
     * Streams the asset through a namespace-aware pull parser and returns the trimmed value of
     * targetAttribute from the first start tag named startWithSection that has it. Example:
     * <Wechat AppId=" wx1 "/> with the arguments Wechat and AppId yields "wx1". A missing file or
     * malformed XML is logged and gives "".
     */
    public static String getValueFromAssetFile(Context context, String path, String startWithSection, String targetAttribute) {
        InputStream inputStream = null;
        try {
            inputStream = context.getAssets().open(path);
            XmlPullParserFactory pullParserFactory = XmlPullParserFactory.newInstance();
            pullParserFactory.setNamespaceAware(true);
            XmlPullParser parser = pullParserFactory.newPullParser();
            parser.setInput(inputStream, StandardCharsets.UTF_8.toString());
            int type = parser.getEventType();
            while (type != XmlPullParser.END_DOCUMENT) {
                // Assigning inside the switch both advances the parser and updates the loop
                // condition, so the loop ends right after END_DOCUMENT is read.
                switch (type = parser.next()) {
                    case XmlPullParser.START_TAG:
                        String name = parser.getName();
                        if (TextUtils.equals(name, startWithSection)) {
                            int count = parser.getAttributeCount();
                            for (int i = 0; i < count; i++) {
                                String attributeName = parser.getAttributeName(i);
                                String value = parser.getAttributeValue(i).trim();
                                if (attributeName.equals(targetAttribute)) {
                                    return value;
                                }
                            }
                        }
                        break;
                }
            }
        } catch (Throwable e) {
            Logger.d("TransferInfoWechat", "getValueFromAssetFile failed " + e.getMessage());
        } finally {
            // The finally block closes the stream on every path, including the early return from
            // inside the loop.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    Logger.w("TransferInfoWechat", "getValueFromAssetFile failed " + e.getMessage());
                }
            }
        }
        return "";
    }

    /**
     * Each setter returns this, so a caller can chain them before calling checkBeforeTransfer.
     */
    public WechatTransferInfo setSignatureEnable(boolean signatureEnable) {
        isSignatureEnable = signatureEnable;
        return this;
    }

    public WechatTransferInfo setAppSignature(String appSignature) {
        this.appSignature = appSignature;
        return this;
    }

    public WechatTransferInfo setAppIdEnable(boolean appIdEnable) {
        isAppIdEnable = appIdEnable;
        return this;
    }

    public WechatTransferInfo setTargetAppId(String targetAppId) {
        this.targetAppId = targetAppId;
        return this;
    }

    public WechatTransferInfo setOriginalTargetAppId(String originalTargetAppId) {
        this.originalTargetAppId = originalTargetAppId;
        return this;
    }

    public WechatTransferInfo setTargetPath(String targetPath) {
        this.targetPath = targetPath;
        return this;
    }

    public WechatTransferInfo setWechatType(int wechatType) {
        this.wechatType = wechatType;
        return this;
    }

    /**
     * The first failed check decides the code: 1221 if com.tencent.mm is not installed, 1220 for
     * an empty required field, 1224 for a signature mismatch, 1223 for an app ID mismatch, and -1
     * if anything throws; otherwise the result is 0.
     */
    public int checkBeforeTransfer(Context context) {
        try {
            // 判断是否安装微信
            boolean isInstalled = SystemUtil.isPackageInstalled(context, "com.tencent.mm");
            if (!isInstalled) {
                Logger.ww("TransferInfoWechat", "can't transfer, because wechat is not installed");
                return 1221;
            }

            if (TextUtils.isEmpty(originalTargetAppId)) {
                Logger.ww("TransferInfoWechat", "can't transfer, because originalTargetAppId is empty");
                return 1220;
            }
            if (TextUtils.isEmpty(targetPath)) {
                Logger.ww("TransferInfoWechat", "can't transfer, because targetPath is empty");
                return 1220;
            }
            if (isSignatureEnable && TextUtils.isEmpty(appSignature)) {
                Logger.ww("TransferInfoWechat", "can't transfer, because appSignature is empty");
                return 1220;
            }
            if (isAppIdEnable && TextUtils.isEmpty(targetAppId)) {
                Logger.ww("TransferInfoWechat", "can't transfer, because targetAppId is empty");
                return 1220;
            }

            // The comparison is skipped when the package's MD5 comes back empty, so an unreadable
            // signature does not block the transfer. appSignature is non-empty here whenever
            // isSignatureEnable holds, because of the earlier check.
            String packageSign = SystemUtil.getAppSignMd5(context, context.getPackageName());
            if (isSignatureEnable && !TextUtils.isEmpty(packageSign)) {
                if (!appSignature.equalsIgnoreCase(packageSign)) {
                    Logger.ww("TransferInfoWechat", "can't transfer, because appSignature is not current");
                    return 1224;
                }
            }

            // An empty or null host ID passes, so the app ID rule applies only when some lookup
            // source finds an ID. targetAppId is non-empty here, because of the earlier check.
            String wxAppId = getWxAppId(context);
            if (!isAppIdEnable) {
                return 0;
            }
            if (TextUtils.isEmpty(wxAppId)) {
                return 0;
            }
            // Example: targetAppId "WX1" and a host ID of "wx1" match regardless of case and
            // return 0.
            if (targetAppId.equalsIgnoreCase(wxAppId)) {
                return 0;
            }
            Logger.ww("TransferInfoWechat", "can't transfer, because targetAppId is not current");
            return 1223;
        } catch (Throwable t) {
            Logger.w("TransferInfoWechat", "isTransferEnable failed " + t.getMessage());
            return -1;
        }
    }

    /**
     * Does not call checkBeforeTransfer itself. Returns 0 once the provider query returns,
     * whatever the provider did, and 1213 only when an exception is thrown.
     */
    public int transfer(Context context) {
        try {
            // On API 29 and above, first sends a PendingIntent wrapping the app's launch intent,
            // with request code 1 and result code 2, before querying the provider; the callback
            // only logs the result code.
            if (Build.VERSION.SDK_INT >= 29) {
                PendingIntent pendingIntent = PendingIntent.getActivity(
                        context, 1, context.getPackageManager().getLaunchIntentForPackage("com.tencent.mm"), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                pendingIntent.send(context, 2, null, new PendingIntent.OnFinished() {
                    @Override
                    public void onSendFinished(PendingIntent pendingIntent, Intent intent, int resultCode, String resultData, Bundle resultExtras) {
                        Logger.d("TransferInfoWechat", "resultCode:" + resultCode);
                    }
                }, null);
            }

            ContentResolver contentResolver = context.getContentResolver();
            Uri uri = Uri.parse("content://com.tencent.mm.sdk.comm.provider/launchWXMiniprogram");
            // The provider receives its parameters as selection arguments in a fixed order: target
            // app ID, original target app ID and path, followed by the literal "0" and an empty
            // string. The projection, selection and sort order are null.
            String[] mSelectionArgs = new String[5];
            mSelectionArgs[0] = targetAppId;
            mSelectionArgs[1] = originalTargetAppId;
            mSelectionArgs[2] = targetPath;
            mSelectionArgs[3] = "0";
            mSelectionArgs[4] = "";
            Cursor cursor = contentResolver.query(uri, null, null, mSelectionArgs, null);
            // The cursor is closed at once because the result rows are not read; a null cursor is
            // allowed.
            if (cursor != null) {
                cursor.close();
            }
            return 0;
        } catch (Throwable t) {
            Logger.w("TransferInfoWechat", "transfer failed " + t.getMessage());
            return 1213;
        }
    }

    /**
     * Prints every field on its own line for logging, including appSignature.
     */
    @Override
    public String toString() {
        return "\n{\n" +
                "  isSignatureEnable=" + isSignatureEnable +
                ",\n  appSignature=" + appSignature +
                ",\n  isAppIdEnable=" + isAppIdEnable +
                ",\n  targetAppId=" + targetAppId +
                ",\n  originalTargetAppId=" + originalTargetAppId +
                ",\n  targetPath=" + targetPath +
                ",\n  wechatType=" + wechatType +
                "\n}";
    }
}
