/*
 * Collects device attributes and caches them in one process-wide instance. Build fields, display
 * density and the identifiers from JCoreBridgeHelper are read once in the constructor. Carrier,
 * app market version, boot id, screen type and user agent are fetched on first call and kept once
 * non-empty or non-zero, so an empty result is tried again on the next call. Every lazy getter
 * except getScreenType first asks SystemUtil.isFeatureEnabled, and getUserAgent also needs the UA
 * flag that AdListBusiness stores from the server. Timestamps combine a wall-clock reading taken
 * at class load with System.nanoTime.
 */
package cn.jiguang.ads.core;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.webkit.WebSettings;

import cn.jiguang.ads.base.global.JAdGlobal;
import cn.jiguang.ads.base.log.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONObject;

public class DeviceStatus {

    /**
     * Volatile so that the double-checked lock in getInstance hands out a fully built instance.
     */
    @SuppressLint("StaticFieldLeak")
    public static volatile DeviceStatus instance;

    public static DeviceStatus getInstance() {
        if (instance == null) {
            synchronized (DeviceStatus.class) {
                if (instance == null) {
                    instance = new DeviceStatus();
                }
            }
        }
        return instance;
    }

    public final String manufacturer;
    public final String osVersion;
    public final String brand;

    public int densityDpi;
    public int screenType;

    public String imei1;
    public String joaid;

    public TelephonyManager telephonyManager;
    public String carrier;
    public String appMarketVersion;
    public final AtomicLong carrierTime = new AtomicLong(0);
    public String bootMark;
    public String userAgent;

    public DeviceStatus() {
        // Takes the context from JAdGlobal instead of a parameter; this runs on the first
        // getInstance call.
        Context context = JAdGlobal.getContext();

        this.osVersion = Build.VERSION.RELEASE;

        RomUtils.detect();

        this.brand = Build.BRAND;
        this.manufacturer = Build.MANUFACTURER;
        DisplayMetrics displayMetrics = SystemUtil.getDisplayMetrics(context);
        if (displayMetrics != null) {
            this.densityDpi = displayMetrics.densityDpi;
        }

        // 0 marks the screen type as not yet computed; getScreenType fills it in on demand.
        this.screenType = 0;

        JSONObject data = JCoreBridgeHelper.getDeviceInfoJson(context);
        // Without device info both identifiers stay null; when info is present, optString gives an
        // empty string for a missing key.
        if (data == null) {
            return;
        }
        this.imei1 = data.optString("imei1");
        this.joaid = data.optString("joaid");
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public String getBrand() {
        return brand;
    }

    public int getDensityDpi() {
        return densityDpi;
    }

    /**
     * Returns {lot, lat}. Both are 200 when no bundle is available or both read as 0;
     * Bundle.getDouble returns 0 for a missing key, so a bundle without coordinates also yields
     * 200, 200.
     */
    public Double[] getLocation() {
        double lot = 200;
        double lat = 200;
        Bundle bundleData = (Bundle) JCoreBridgeHelper.getBundleData(JAdGlobal.getContext());
        if (bundleData != null) {
            lot = bundleData.getDouble("lot");
            lat = bundleData.getDouble("lat");
            if (lot == 0 && lat == 0) {
                lot = 200;
                lat = 200;
            }
        }
        return new Double[]{lot, lat};
    }

    public String getImei() {
        return imei1;
    }

    public String getOaid() {
        return joaid;
    }

    /**
     * Returns 1 when the screen layout is LARGE or bigger or the diagonal is at least 7 inches, 2
     * for a smaller diagonal, and 0 on error. A 1080 x 2340 px screen at 400 dpi gives sqrt(2.7² +
     * 5.85²) ≈ 6.44 inches, so 2. A non-zero result is cached; an exception resets it to 0 so the
     * next call computes again.
     */
    public int getScreenType(Context context) {
        try {
            if (this.screenType == 0) {
                int screenLayout = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
                boolean isTablet = screenLayout >= Configuration.SCREENLAYOUT_SIZE_LARGE;
                this.screenType = isTablet ? 1 : 0;
                if (this.screenType == 0) {
                    WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                    DisplayMetrics displayMetrics = new DisplayMetrics();
                    windowManager.getDefaultDisplay().getMetrics(displayMetrics);
                    double x = Math.pow(displayMetrics.widthPixels / displayMetrics.xdpi, 2);
                    double y = Math.pow(displayMetrics.heightPixels / displayMetrics.ydpi, 2);
                    double screenInches = Math.sqrt(x + y);
                    this.screenType = screenInches >= 7 ? 1 : 2;
                }
            }
        } catch (Throwable e) {
            this.screenType = 0;
        }
        return this.screenType;
    }

    public String getCarrier(Context context) {
        try {
            // Queried only while the cached value is empty; an empty operator name leaves it
            // empty, so a later call asks again. carrierTime records when the last query ran, and
            // errors are ignored so the previous value is returned.
            if (TextUtils.isEmpty(carrier) && SystemUtil.isFeatureEnabled("getCarrier")) {
                if (telephonyManager == null) {
                    telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                }
                if (telephonyManager != null) {
                    carrier = telephonyManager.getNetworkOperatorName();
                    carrierTime.set(System.currentTimeMillis());
                    Logger.d("DeviceStatus", "getCarrier carrier: " + carrier + ", time: " + carrierTime.get());
                }
            }
        } catch (Throwable e) {
        }
        return carrier;
    }

    public String getAppMarketVersion(Context context) {
        if (TextUtils.isEmpty(appMarketVersion) && SystemUtil.isFeatureEnabled("getAppMarketVersion")) {
            // Market packages are chosen by the upper-cased brand. The first package with a
            // non-empty version name wins; if none has one, the field stays empty and is looked up
            // again next time.
            String[] marketPackages = JMarketUtils.getMarketPackages(brand.toUpperCase());
            if (marketPackages != null && marketPackages.length > 0) {
                for (String packageName : marketPackages) {
                    String version = SystemUtil.getAppVersionName(context, packageName);
                    Logger.d("DeviceStatus", "getAppMarketVersion packageName: " + packageName + ", version: " + version);
                    if (!TextUtils.isEmpty(version)) {
                        appMarketVersion = version;
                        break;
                    }
                }
            }
        }
        return appMarketVersion;
    }

    public String getBootMark(Context context) {
        try {
            // Returns the cached boot id when present, or the current value without reading the
            // file when the feature is off.
            if (!TextUtils.isEmpty(bootMark) || !SystemUtil.isFeatureEnabled("getBookMark")) {
                return bootMark;
            }
            String bootId = "";
            File bootIdFile = new File("/proc/sys/kernel/random/boot_id");
            if (bootIdFile.exists()) {
                // Only the first line of the kernel boot id file is kept; a missing file stores an
                // empty string, which is retried on the next call.
                try (BufferedReader reader = new BufferedReader(new FileReader(bootIdFile))) {
                    bootId = reader.readLine();
                }
            }
            bootMark = bootId;
        } catch (Throwable e) {
            // Resetting to empty on failure makes the next call read the file again.
            bootMark = "";
            Logger.w("DeviceStatus", "getBootMark failed, error: " + e);
        }
        return bootMark;
    }

    /**
     * Computed once at class load: the wall clock in ms scaled to ns, minus nanoTime at that same
     * moment.
     */
    public static final long wallClockNanos = System.currentTimeMillis() * 1000000;
    public static final long bootNanoTime = System.nanoTime();
    public static final long nanoOffset = wallClockNanos - bootNanoTime;

    /**
     * 时间戳
     */
    public String getTimestamp(Context context) {
        // Adding the current nanoTime to the offset gives a wall-clock-based nanosecond count that
        // advances with the monotonic timer, so later changes to the system clock do not affect
        // it.
        long now = nanoOffset + System.nanoTime();
        // The fraction is zero-padded to nine digits: now = 12,000,000,005 gives "12.000000005".
        long s = now / 1000000000;
        long n = now % 1000000000;
        return s + "." + String.format(Locale.US, "%09d", n);
    }

    public String getUserAgent(Context context) {
        try {
            // When the UA flag is off, no lookup happens and the field is returned as it is, which
            // may still hold a value cached earlier.
            if (CoreSettings.isUaEnabled(context)) {
                if (!TextUtils.isEmpty(userAgent)) {
                    return userAgent;
                }

                if (!SystemUtil.isFeatureEnabled("getUserAgent")) {
                    return userAgent;
                }

                String ua = null;
                try {
                    // A failure here is ignored; a null or empty result falls back to the
                    // http.agent system property.
                    ua = WebSettings.getDefaultUserAgent(context);
                } catch (Throwable e) {
                }
                if (TextUtils.isEmpty(ua)) {
                    ua = System.getProperty("http.agent");
                }
                userAgent = ua;
            }
        } catch (Throwable e) {
            Logger.w("DeviceStatus", "get ua failed, error: " + e.getMessage());
        }
        return userAgent;
    }

}
