/*
 * Static Android helpers for an SDK: they read package data (version, signing certificate, icon,
 * declared or granted permissions), device state (display metrics, status bar height, network
 * class, vendor ROM version, external storage), build and check intents, classify URLs by regular
 * expression, harden and configure WebViews, draw rounded bitmaps and limit calls per key to one
 * per hour. Calls into the package manager, system services and reflection are wrapped in
 * catch-all handlers that log and return a fallback such as an empty string, null, 0 or false.
 * Version code, ROM version, process name and per-key call times are cached in static fields
 * shared by every caller in the process. fixWebViewProcess has to run before any WebView is used
 * in a process; the other WebView helpers act on an existing WebView or its settings.
 */
package cn.jiguang.ads.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import cn.jiguang.ads.base.global.JAdGlobal;
import cn.jiguang.ads.base.log.Logger;
import cn.jiguang.ads.base.utils.ProcessUtil;

import java.lang.reflect.Method;
import java.net.URISyntaxException;
import java.util.Calendar;
import java.util.HashMap;

public class SystemUtil {
    /**
     * Decoded by ByteXorUtil at call time in enableHiddenWebSetting, together with
     * encodedMethodName.
     */
    public static final byte[] encodedClassName = {(byte)105, (byte)120, (byte)117, (byte)66, (byte)79, (byte)112, (byte)108, (byte)56, (byte)102, (byte)85, (byte)66, (byte)114, (byte)97, (byte)98, (byte)63, (byte)103, (byte)69, (byte)123, (byte)91, (byte)115, (byte)101, (byte)68, (byte)73, (byte)119, (byte)111, (byte)101};
    public static final byte[] encodedMethodName = {(byte)83, (byte)124, (byte)124, (byte)87, (byte)125, (byte)92, (byte)79, (byte)110, (byte)78, (byte)127, (byte)125, (byte)85, (byte)97, (byte)122, (byte)107, (byte)115, (byte)98, (byte)67};
    /**
     * Cached result of getCurrentProcessName; stays null or empty until a lookup succeeds, so the
     * lookup is retried until then.
     */
    public static String currentProcessName;
    /**
     * Maps each key passed to isFeatureEnabled to the time in milliseconds when that key last
     * returned true.
     */
    public static final HashMap<String, Long> lastCallTimes = new HashMap();
    /**
     * Paired with cachedVersionPackage: the version code is reused only while the requested
     * package matches, and 0 means nothing is cached.
     */
    public static int cachedVersionCode;
    public static String cachedVersionPackage;
    /**
     * Filled by getRomVersion; an empty value is treated as not cached, so the property lookup
     * runs again.
     */
    public static String cachedRomVersion;

    public SystemUtil() {
    }

    /**
     * Returns versionName as the package manager reports it (which may be null), or an empty
     * string if the package is not found or the lookup fails.
     */
    public static String getAppVersionName(Context context, String packageName) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
            return packageInfo.versionName;
        } catch (Throwable e) {
            Logger.w("SystemUtil", "getAppVersionName error: " + e.getMessage());
            return "";
        }
    }

    /**
     * The last nonzero result is cached with its package name, and returned for that package. A
     * failure or a real versionCode of 0 is not cached, so the lookup runs again next time.
     */
    public static int getAppVersionCode(Context context, String packageName) {
        int versionCode = cachedVersionCode;
        if (versionCode != 0 && TextUtils.equals(packageName, cachedVersionPackage)) {
            return versionCode;
        } else {
            try {
                PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
                cachedVersionCode = packageInfo.versionCode;
                cachedVersionPackage = packageName;
                return packageInfo.versionCode;
            } catch (Throwable e) {
                Logger.w("SystemUtil", "getAppVersionCode error: " + e.getMessage());
                return 0;
            }
        }
    }

    /**
     * The manufacturer must exactly match one of the lowercase case labels, or an empty string is
     * returned and nothing is cached. Each ROM type reads its own system property keys; types 0
     * and 7 try several keys in order and keep the first non-empty value. For example, type 7
     * checks three keys one after another and falls through to the last one only if the first two
     * are both empty.
     */
    public static String getRomVersion(Context context, String manufacturer) {
        if (!TextUtils.isEmpty(cachedRomVersion)) {
            return cachedRomVersion;
        } else {
            int romType = -1;
            switch (manufacturer) {
                case "blackshark":
                    romType = 3;
                    break;
                case "oneplus":
                    romType = 7;
                    break;
                case "huawei":
                    romType = 0;
                    break;
                case "realme":
                    romType = 6;
                    break;
                case "xiaomi":
                    romType = 2;
                    break;
                case "oppo":
                    romType = 5;
                    break;
                case "vivo":
                    romType = 8;
                    break;
                case "honor":
                    romType = 1;
                    break;
                case "meizu":
                    romType = 4;
                    break;
                default:
                    break;
            }

            String version;
            switch (romType) {
                case 0:
                    version = getSystemProperty(context, "ro.build.version.emui");
                    if (TextUtils.isEmpty(version)) {
                        version = getSystemProperty(context, "hw_sc.build.platform.version");
                    }

                    cachedRomVersion = version;
                    return version;
                case 1:
                    return cachedRomVersion = getSystemProperty(context, "ro.build.version.magic");
                case 2:
                    return cachedRomVersion = getSystemProperty(context, "ro.miui.ui.version.name");
                case 3:
                    return cachedRomVersion = getSystemProperty(context, "ro.joyui.ui.version.code");
                case 4:
                    return cachedRomVersion = getSystemProperty(context, "ro.flyme.version.id");
                case 5:
                    return cachedRomVersion = getSystemProperty(context, "ro.build.version.opporom");
                case 6:
                    return cachedRomVersion = getSystemProperty(context, "ro.build.version.realmeui");
                case 7:
                    version = getSystemProperty(context, "ro.rom.version");
                    if (TextUtils.isEmpty(version)) {
                        version = getSystemProperty(context, "ro.oxygen.version");
                    }

                    if (TextUtils.isEmpty(version)) {
                        version = getSystemProperty(context, "ro.build.version.opporom");
                    }

                    cachedRomVersion = version;
                    return version;
                case 8:
                    return cachedRomVersion = getSystemProperty(context, "ro.vivo.os.build.display.id");
                default:
                    return "";
            }
        }
    }

    /**
     * Loads android.os.SystemProperties by reflection and calls its static get(String), so the
     * receiver passed to invoke is ignored. Any failure, such as the class or method being
     * unreachable, yields an empty string, which callers treat the same as an unset property.
     */
    public static String getSystemProperty(Context context, String key) {
        try {
            Class propertiesClass = context.getClassLoader().loadClass("android.os.SystemProperties");
            Method getMethod = propertiesClass.getMethod("get", new Class[]{String.class});
            Object value = getMethod.invoke(propertiesClass, key);
            return (String)value;
        } catch (Throwable e) {
            Logger.w("SystemUtil", "getPropertiesStringValue failed " + e.getMessage());
            return "";
        }
    }

    /**
     * Fills the metrics with the real display size, including system decorations. If there is no
     * window manager, the metrics are returned with their default zero fields; null is returned
     * only when an exception is thrown.
     */
    public static DisplayMetrics getDisplayMetrics(Context context) {
        try {
            DisplayMetrics metrics = new DisplayMetrics();
            WindowManager windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
            if (windowManager != null) {
                windowManager.getDefaultDisplay().getRealMetrics(metrics);
            }

            return metrics;
        } catch (Throwable e) {
            Logger.w("SystemUtil", "getDisplayMetrics failed " + e.getMessage());
            return null;
        }
    }

    /**
     * A null context returns dp unchanged. Otherwise the float result is truncated, not rounded:
     * 10 dp at density 2.75 gives 27.5, which becomes 27.
     */
    public static int dpToPx(Context context, int dp) {
        return context == null ? dp : (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (float)dp, context.getResources().getDisplayMetrics());
    }

    /**
     * Truncates toward zero: 100 px at density 2.75 gives 36.36, which becomes 36.
     */
    public static int pxToDp(Context context, int px) {
        return (int)((float)px / context.getResources().getDisplayMetrics().density);
    }

    /**
     * If the resource is missing, getIdentifier returns 0 and getDimensionPixelSize then throws,
     * so the fixed 96 px fallback is used.
     */
    public static int getStatusBarHeight(Context context) {
        try {
            int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
            return context.getResources().getDimensionPixelSize(resourceId);
        } catch (Throwable e) {
            return 96;
        }
    }

    /**
     * When checkGranted is true and the API level is 23 or higher, the runtime grant state decides
     * the result. Below API 23, or when checkGranted is false, the method only checks that the
     * permission is listed in this app's manifest. A null requested-permissions array throws
     * inside the try and yields false.
     */
    public static boolean hasPermission(Context context, String permission, boolean checkGranted) {
        if (checkGranted) {
            try {
                if (Build.VERSION.SDK_INT >= 23) {
                    return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
                }
            } catch (Throwable e) {
                return false;
            }
        }

        try {
            String[] requestedPermissions = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
            int length = requestedPermissions.length;

            for(int i = 0; i < length; ++i) {
                if (TextUtils.equals(permission, requestedPermissions[i])) {
                    return true;
                }
            }

            return false;
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * Returns true as soon as the package is installed. Otherwise it falls back to asking whether
     * the given URI resolves to an activity in that package.
     */
    public static boolean canOpenApp(Context context, String packageName, String uri) {
        try {
            if (isPackageInstalled(context, packageName)) {
                return true;
            } else {
                Logger.d("SystemUtil", "p not: " + packageName);
                return canResolveIntent(context, uri, packageName);
            }
        } catch (Throwable e) {
            return false;
        }
    }

    public static boolean isPackageInstalled(Context context, String packageName) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
            return packageInfo != null;
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * Passes the bytes of only the first signing certificate to CryptoUtil.md5Hex. It returns null
     * if no package info is returned and an empty string on any failure, so callers must handle
     * both.
     */
    public static String getAppSignMd5(Context context, String packageName) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            return packageInfo == null ? null : CryptoUtil.md5Hex(packageInfo.signatures[0].toByteArray());
        } catch (Throwable e) {
            Logger.d("SystemUtil", "[getAppSignMD5] failed :" + e.getMessage());
            return "";
        }
    }

    /**
     * A URI that begins with "#Intent" or "intent:#Intent" is parsed as a serialized intent; any
     * other URI becomes an ACTION_VIEW intent with that URI as data. The intent is restricted to
     * the package before resolution, so only that app's activities count. A null uri throws inside
     * the try and gives false.
     */
    public static boolean canResolveIntent(Context context, String uri, String packageName) {
        try {
            Intent intent;
            if (!uri.startsWith("#Intent") && !uri.startsWith("intent:#Intent")) {
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
            } else {
                intent = Intent.parseUri(uri, 0);
            }

            intent.setPackage(packageName);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            return context.getPackageManager().resolveActivity(intent, 0) != null;
        } catch (Throwable e) {
            return false;
        }
    }

    public static boolean isUrl(String url) {
        return isHttpUrl(url);
    }

    /**
     * A BitmapDrawable hands back its own backing bitmap. Any other drawable is rendered at its
     * intrinsic size into a new ARGB_8888 bitmap. A drawable without an intrinsic size reports -1,
     * createBitmap then throws, and the method returns null.
     */
    public static Bitmap getAppIconBitmap(Context context, String packageName) {
        try {
            PackageManager packageManager = context.getApplicationContext().getPackageManager();
            Drawable icon = packageManager.getApplicationIcon(packageManager.getApplicationInfo(packageName, 0));
            if (icon == null) {
                return null;
            } else if (!(icon instanceof BitmapDrawable)) {
                Bitmap bitmap = Bitmap.createBitmap(icon.getIntrinsicWidth(), icon.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                icon.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                icon.draw(canvas);
                return bitmap;
            } else {
                BitmapDrawable bitmapDrawable = (BitmapDrawable)icon;
                return bitmapDrawable.getBitmap();
            }
        } catch (Throwable e) {
            Logger.w("SystemUtil", "getTargetAppBitmap failed " + e.getMessage());
            return null;
        }
    }

    /**
     * Empty input returns null, and a malformed URI propagates URISyntaxException to the caller.
     * The parsed intent is copied and given the BROWSABLE category, and its explicit component and
     * selector are cleared. As a result, the intent can only resolve through intent filters, not
     * to a named component.
     */
    public static Intent parseUri(String uri, int flags) throws URISyntaxException {
        if (TextUtils.isEmpty(uri)) {
            return null;
        } else {
            Intent parsed = Intent.parseUri(uri, flags);
            Intent result = new Intent(parsed);
            result.addCategory(Intent.CATEGORY_BROWSABLE);
            result.setComponent(null);
            if (Build.VERSION.SDK_INT >= 15) {
                result.setSelector(null);
            }

            return result;
        }
    }

    /**
     * Same manifest check as the non-granted path of hasPermission, but it rejects a null context
     * or an empty permission up front and logs every outcome.
     */
    public static boolean hasDefinedPermission(Context context, String permission) {
        if (context != null && !TextUtils.isEmpty(permission)) {
            try {
                PackageManager packageManager = context.getPackageManager();
                if (packageManager != null) {
                    String[] requestedPermissions = packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
                    int length = requestedPermissions.length;

                    for(int i = 0; i < length; ++i) {
                        if (permission.equals(requestedPermissions[i])) {
                            Logger.d("SystemUtil", "find permission: " + permission);
                            return true;
                        }
                    }
                }
            } catch (Throwable e) {
                Logger.ww("SystemUtil", "hasPermissionDefined error:" + e.getMessage());
            }

            Logger.w("SystemUtil", "not find permission: " + permission);
            return false;
        } else {
            Logger.w("SystemUtil", "[hasPermissionDefined] unexpected error, context: " + context + ", thePermission: " + permission);
            return false;
        }
    }

    public static boolean isTranslucentTheme(Activity activity) {
        if (activity == null) {
            return false;
        } else {
            try {
                int[] attrs = new int[]{android.R.attr.windowNoTitle, android.R.attr.windowContentOverlay, android.R.attr.windowBackground,
                        android.R.attr.windowIsTranslucent, android.R.attr.colorBackgroundCacheHint};
                // All five attributes are read into locals before recycle, because the TypedArray
                // must not be used after it is recycled.
                TypedArray array = activity.getTheme().obtainStyledAttributes(attrs);
                boolean noTitle = array.getBoolean(0, false);
                Drawable contentOverlay = array.getDrawable(1);
                int backgroundColor = array.getColor(2, -1);
                boolean translucent = array.getBoolean(3, false);
                Drawable backgroundCacheHint = array.getDrawable(4);
                array.recycle();
                // Counts as translucent only when there is no title, the window is translucent,
                // there is no content overlay or cache hint, and the background colour equals
                // android.R.color.transparent.
                if (noTitle && translucent && contentOverlay == null && backgroundCacheHint == null) {
                    if (backgroundColor != activity.getResources().getColor(android.R.color.transparent)) {
                        return false;
                    } else {
                        Logger.d("SystemUtil", "activity is Translucent theme");
                        return true;
                    }
                } else {
                    return false;
                }
            } catch (Throwable e) {
                Logger.d("SystemUtil", "check TranslucentNotitleTheme failed: " + e.getMessage());
                return false;
            }
        }
    }

    /**
     * Shows nothing outside the main process, when the context is not an Activity, or when the
     * activity is finishing. Posting through runOnUiThread lets the method be called from any
     * thread.
     */
    public static void showToast(final Context context, final String message) {
        if (JAdGlobal.isMainProcess(context)) {
            if (context instanceof Activity) {
                final Activity activity = (Activity)context;
                if (!activity.isFinishing()) {
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            try {
                                Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                            } catch (Throwable ignored) {
                            }

                        }
                    });
                }
            }

        }
    }

    /**
     * The inputs are TelephonyManager network-type constants, grouped by generation; for example,
     * 13 (LTE) gives "4g" and 20 (NR) gives "5g". Any value not listed, including 0, gives
     * "unknown".
     */
    public static String getNetworkClass(int networkType) {
        Logger.v("SystemUtil", "getNetworkClass networkType:" + networkType);
        switch(networkType) {
            case 16:
                return "2g";
            case 1:
            case 2:
            case 4:
            case 7:
            case 11:
                return "2g";
            case 3:
            case 5:
            case 6:
            case 8:
            case 9:
            case 10:
            case 12:
            case 14:
            case 15:
                return "3g";
            case 13:
            case 18:
            case 19:
                return "4g";
            case 17:
                return "3g";
            case 20:
                return "5g";
            default:
                return "unknown";
        }
    }

    /**
     * No active network, a connection type other than Wi-Fi or mobile, or an exception (for
     * example, a missing network-state permission) all give "unknown". For mobile connections, the
     * label comes from getNetworkClass applied to the subtype.
     */
    public static String getNetworkType(Context context) {
        String networkType = "unknown";

        try {
            ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            if (networkInfo == null) {
                return networkType;
            } else if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                return "wifi";
            } else {
                if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                    networkType = getNetworkClass(networkInfo.getSubtype());
                }

                return networkType;
            }
        } catch (Throwable e) {
            Logger.w("SystemUtil", "get current net type no permission, " + e.getMessage());
            return networkType;
        }
    }

    /**
     * Maps the label to a code: wifi 1, 2g 2, 3g 3, 4g 4, 5g 5. "unknown" and any other string
     * give 0.
     */
    public static int getNetworkTypeCode(Context context) {
        String networkType = getNetworkType(context);
        if (TextUtils.isEmpty(networkType)) {
            return 0;
        } else if ("wifi".equals(networkType)) {
            return 1;
        } else if ("2g".equals(networkType)) {
            return 2;
        } else if ("3g".equals(networkType)) {
            return 3;
        } else if ("4g".equals(networkType)) {
            return 4;
        } else {
            return "5g".equals(networkType) ? 5 : 0;
        }
    }

    /**
     * From API 28, WebView refuses to share its data directory between processes of one app. Every
     * process whose name differs from the package name therefore gets its own directory suffix.
     * The suffix can only be set before the first WebView use in the process; later calls throw,
     * and the exception is caught and logged here.
     */
    public static void fixWebViewProcess(Context context) {
        try {
            if (Build.VERSION.SDK_INT >= 28) {
                String processName = getCurrentProcessName(context);
                String packageName = context.getPackageName();
                if (processName != null && packageName != null && !packageName.equals(processName)) {
                    WebView.setDataDirectorySuffix(processName);
                    Logger.d("SystemUtil", "setDataDirectorySuffix =" + processName);
                }
            }
        } catch (Throwable e) {
            Logger.e("SystemUtil", "fixWebViewProcess e:" + e);
        }

    }

    /**
     * Both the class name and the method name are decoded with ByteXorUtil.xorToString at call
     * time. The method is looked up as a public method that takes a primitive boolean and is
     * invoked on settings with true. Any failure is logged and ignored.
     */
    public static void enableHiddenWebSetting(WebSettings settings) {
        try {
            Class settingsClass = Class.forName(ByteXorUtil.xorToString(encodedClassName));
            Method method = settingsClass.getMethod(ByteXorUtil.xorToString(encodedMethodName), Boolean.TYPE);
            method.invoke(settings, true);
        } catch (Throwable e) {
            Logger.w("SystemUtil", "something is wrong:" + e.getMessage());
        }
    }

    /**
     * Removes three named JavaScript interfaces and, from API 21, blocks mixed HTTP content. If
     * this throws, on API 12 and later an attach listener retries only the interface removal, by
     * reflection, each time the view is attached. The mixed-content setting is not retried.
     */
    public static void fixWebViewSecurity(final WebView webView) {
        try {
            if (Build.VERSION.SDK_INT >= 11) {
                webView.removeJavascriptInterface("searchBoxJavaBridge_");
                webView.removeJavascriptInterface("accessibility");
                webView.removeJavascriptInterface("accessibilityTraversal");
            }

            if (Build.VERSION.SDK_INT >= 21) {
                webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
            }
        } catch (Throwable e) {
            Logger.e("SystemUtil", "fixSecure failed, error:" + e);
            if (Build.VERSION.SDK_INT >= 12) {
                webView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                    public void onViewAttachedToWindow(View view) {
                        WebSettings settings = webView.getSettings();
                        if (settings != null) {
                            try {
                                Method method = webView.getClass().getMethod("removeJavascriptInterface", new Class[]{String.class});
                                if (method != null) {
                                    method.invoke(webView, new Object[]{"searchBoxJavaBridge_"});
                                    method.invoke(webView, new Object[]{"accessibility"});
                                    method.invoke(webView, new Object[]{"accessibilityTraversal"});
                                }
                            } catch (Throwable e1) {
                                Logger.e("SystemUtil", "removeJavascriptInterface failed, error:" + e1);
                            }

                        }
                    }

                    public void onViewDetachedFromWindow(View view) {
                    }
                });
            }
        }

    }

    /**
     * JavaScript and DOM storage are enabled while file access, form-data saving and password
     * saving are off. Pages are laid out with a wide viewport and zoomed out to fit. Zooming by
     * gesture works but the on-screen controls are hidden from API 11, and LOAD_NO_CACHE makes
     * every load go to the network.
     */
    public static void configureWebSettings(WebSettings settings) {
        settings.setAllowFileAccess(false);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setDomStorageEnabled(true);
        settings.setJavaScriptEnabled(true);
        settings.setDefaultTextEncodingName("UTF-8");
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        if (Build.VERSION.SDK_INT >= 11) {
            settings.setDisplayZoomControls(false);
        }

        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setSaveFormData(false);
        settings.setSavePassword(false);
    }

    /**
     * The first non-empty name from ProcessUtil is cached for the life of the process. A failed
     * lookup leaves the field as it was, so the lookup is retried on the next call.
     */
    public static String getCurrentProcessName(Context context) {
        if (!TextUtils.isEmpty(currentProcessName)) {
            return currentProcessName;
        } else {
            try {
                currentProcessName = ProcessUtil.getCurrentProcessName(context);
            } catch (Throwable e) {
                Logger.ww("SystemUtil", "#unexcepted - getCurProcessName failed:" + e.getMessage());
            }

            return currentProcessName;
        }
    }

    /**
     * Compares year and day of year in the default time zone and locale. It works for past and
     * future times: yesterday at 23:59 and any time today give false.
     */
    public static boolean isSameDay(long timeMillis) {
        Calendar now = Calendar.getInstance();
        Calendar other = Calendar.getInstance();
        other.setTimeInMillis(timeMillis);
        if (now.get(Calendar.YEAR) != other.get(Calendar.YEAR)) {
            return false;
        } else {
            return now.get(Calendar.DAY_OF_YEAR) == other.get(Calendar.DAY_OF_YEAR);
        }
    }

    /**
     * When JAdGlobal.IG is true, the method returns false without checking. Otherwise a storage
     * state of MEDIA_MOUNTED gives true, and an exception or any other state gives false.
     */
    public static boolean isSdcardMounted() {
        boolean mounted = false;
        if (JAdGlobal.IG) {
            return false;
        } else {
            try {
                mounted = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
            } catch (Throwable e) {
                Logger.w("SystemUtil", "isSdcardExist exception: " + e);
            }

            if (!mounted) {
                Logger.d("SystemUtil", "SDCard is not mounted");
            }

            return mounted;
        }
    }

    public static boolean isImageUrl(String url) {
        return matchesPattern(url, "^https?(.*)\\.(png|jpg|jpeg)(\\?.*)?$");
    }

    public static boolean isGifUrl(String url) {
        return matchesPattern(url, "^https?(.*)\\.(gif)(\\?.*)?$");
    }

    public static boolean isHttpUrl(String url) {
        return matchesPattern(url, "^(http|https)://.*");
    }

    /**
     * An empty url gives false and an empty pattern gives true. Otherwise the trimmed url must
     * match the whole pattern, as String.matches requires. An invalid pattern is swallowed and
     * gives false.
     */
    public static boolean matchesPattern(String url, String pattern) {
        if (TextUtils.isEmpty(url)) {
            return false;
        } else if (TextUtils.isEmpty(pattern)) {
            return true;
        } else {
            boolean matches = false;

            try {
                url = url.trim();
                matches = url.matches(pattern);
                if (!matches) {
                    Logger.d("SystemUtil", "Invalid url - " + url + ", pattern: " + pattern);
                }
            } catch (Throwable e) {
            }

            return matches;
        }
    }

    /**
     * Both API branches add the same NEW_TASK flag so that the launch intent can start from a
     * non-activity context. It returns null when the package has no launcher activity, the package
     * name is empty, or the lookup fails.
     */
    public static Intent getLaunchIntent(Context context) {
        Intent intent = null;

        try {
            PackageManager packageManager = context.getPackageManager();
            String packageName = context.getApplicationContext().getPackageName();
            if (!TextUtils.isEmpty(packageName)) {
                intent = packageManager.getLaunchIntentForPackage(packageName);
                if (intent == null) {
                    Logger.ww("SystemUtil", "Can't get launch intent for this package!");
                    return null;
                }

                if (Build.VERSION.SDK_INT >= 15) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                } else {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }

                return intent;
            }

            Logger.ww("SystemUtil", "The package with the given name cannot be found!");
        } catch (Throwable e) {
            Logger.w("SystemUtil", "getLaunchIntent error:" + e.getMessage());
        }

        return intent;
    }

    /**
     * The shader matrix scales each axis on its own, so the aspect ratio is not kept. For example,
     * a 200x100 source drawn at 100x100 gets scaleX 0.5 and scaleY 1.0. The rounded rect is inset
     * by borderWidth on every side: width 100, height 100 and border 4 give the rect (4, 4, 96,
     * 96). A zero width or height makes createBitmap throw, and the method returns null.
     */
    public static Bitmap getRoundBitmap(Bitmap source, int width, int height, int radius, int borderWidth) {
        if (source == null) {
            return null;
        } else {
            try {
                int sourceHeight = source.getHeight();
                float scaleX = (float)width * 1.0F / (float)source.getWidth();
                float scaleY = (float)height * 1.0F / (float)sourceHeight;
                Matrix matrix = new Matrix();
                matrix.setScale(scaleX, scaleY);
                Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(result);
                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                BitmapShader shader = new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
                shader.setLocalMatrix(matrix);
                paint.setShader(shader);
                float border = (float)borderWidth;
                RectF rect = new RectF(border, border, (float)(width - borderWidth), (float)(height - borderWidth));
                float cornerRadius = (float)radius;
                canvas.drawRoundRect(rect, cornerRadius, cornerRadius, paint);
                if (borderWidth > 0) {
                    Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                    // The stroke is centred on the rect edge, so half of it lies inside the image.
                    borderPaint.setColor(Color.GREEN);
                    borderPaint.setStyle(Paint.Style.STROKE);
                    borderPaint.setStrokeWidth(border);
                    canvas.drawRoundRect(rect, cornerRadius, cornerRadius, borderPaint);
                }

                return result;
            } catch (Throwable e) {
                Logger.w("SystemUtil", "getRoundBitmapByShader failed, error: " + e.getMessage());
                return null;
            }
        }
    }

    /**
     * Returns this app's icon resource id from its ApplicationInfo; 0 means no icon is declared or
     * the lookup failed.
     */
    public static int getAppIconRes(Context context) {
        try {
            PackageManager packageManager = context.getPackageManager();
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), 0);
            int icon = applicationInfo.icon;
            Logger.i("SystemUtil", "JAd.mPackageInconId == 0 ?, get icon from application info.");
            return icon;
        } catch (Throwable e) {
            Logger.ee("SystemUtil", "failed to get application info and icon. error: " + e.getMessage());
            return 0;
        }
    }

    /**
     * Allows each key through at most once per hour. For example, a call at minute 0 returns true,
     * a call at minute 30 returns false and leaves the stored time alone, and a call at minute 61
     * returns true and stores the new time. Math.abs makes a clock that has moved back by an hour
     * or more also count as elapsed. A key stored with a null value is stamped with the current
     * time and returns false.
     */
    public static boolean isFeatureEnabled(String key) {
        try {
            long now = System.currentTimeMillis();
            if (lastCallTimes.containsKey(key)) {
                Long lastTime = lastCallTimes.get(key);
                if (lastTime == null) {
                    lastCallTimes.put(key, now);
                    return false;
                }

                long elapsed = Math.abs(now - lastTime);
                if (elapsed < 3600000L) {
                    return false;
                }
            }

            lastCallTimes.put(key, now);
            return true;
        } catch (Throwable e) {
            Logger.w("SystemUtil", "check interface call frequency failed, error: " + e.getMessage());
            return false;
        }
    }

    /**
     * isDestroyed exists only from API 17, so on older versions just null and isFinishing are
     * checked.
     */
    public static boolean isActivityUnavailable(Activity activity) {
        return activity == null || activity.isFinishing() || (Build.VERSION.SDK_INT >= 17 && activity.isDestroyed());
    }

    public static boolean isFileUrl(String url) {
        return matchesPattern(url, "^file://.*");
    }

    /**
     * Only the path syntax is checked, not whether the file exists: "data/x" and the empty string
     * give true, "/data/x" gives false, and a null path throws from the File constructor.
     */
    public static boolean isInvalidPath(String path) {
        return !new java.io.File(path).isAbsolute();
    }
}
