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
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONObject;

public class DeviceStatus {
    @SuppressLint("StaticFieldLeak")
    public static volatile DeviceStatus instance = null;
    public final String manufacturer;
    public final String osVersion;
    public final String brand;
    public int densityDpi;
    public int screenType;

    public String oaid;
    public String imei;

    public TelephonyManager telephonyManager;
    public String carrier;
    public final AtomicLong carrierTime = new AtomicLong(0);

    public String marketVersion;

    public String userAgent;
    public String bootMark;

    public static final long baseWallNanos = System.currentTimeMillis() * 1_000_000L; // 基准墙钟纳秒
    public static final long baseNanoTime = System.nanoTime();                      // 基准 monotonic 纳秒
    public static final long nanoOffset = baseWallNanos - baseNanoTime;             // 偏移量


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

    public DeviceStatus() {
        Context context = JAdGlobal.getContext();
        this.osVersion = Build.VERSION.RELEASE;
        RomUtil.init();
        this.brand = Build.BRAND;
        String model = Build.MODEL;
        this.manufacturer = Build.MANUFACTURER;
        String product = Build.PRODUCT;
        DisplayMetrics metrics = SystemUtil.getDisplayMetrics(context);
        if (metrics != null) {
            int width = metrics.widthPixels;
            int height = metrics.heightPixels;
            this.densityDpi = metrics.densityDpi;
        }
        this.screenType = 0; // 未获取

        JSONObject deviceInfoJson = JCoreBridgeHelper.getDeviceInfoJson(context);
        if (deviceInfoJson == null) {
            return;
        }
        this.imei = deviceInfoJson.optString("imei1");
        String imei2 = deviceInfoJson.optString("imei2");
        this.oaid = deviceInfoJson.optString("joaid");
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
     * 获取定位参数
     *
     * @return 无定位时为 200.0
     */
    public Double[] getLocation() {
        Context context = JAdGlobal.getContext();
        double lot = 200.0;
        double lat = 200.0;
        Bundle bundle = (Bundle) JCoreBridgeHelper.getRemoteBundle(context);
        if (bundle != null) {
            lot = bundle.getDouble("lot");
            lat = bundle.getDouble("lat");
            if (lot == 0.0d && lat == 0.0d) {
                lot = 200.0d;
                lat = 200.0d;
            }
        }
        return new Double[]{lot, lat};
    }

    public String getImei() {
        return imei;
    }

    public String getOaid() {
        return oaid;
    }

    public int getScreenType(Context context) {
        try {
            if (screenType == 0) {
                boolean isTabletBySize = (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
                screenType = isTabletBySize ? 1 : 0;
                if (screenType == 0) {
                    DisplayMetrics metrics = new DisplayMetrics();
                    ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
                    double screenInches = Math.sqrt(Math.pow(metrics.widthPixels / metrics.xdpi, 2) + Math.pow(metrics.heightPixels / metrics.ydpi, 2));
                    boolean isTabletByScreenInches = screenInches >= 7.0; // 7英寸以上
                    screenType = isTabletByScreenInches ? 1 : 2;
                }
            }
        } catch (Throwable e) {
            screenType = 0;
        }
        return screenType;
    }

    public String getCarrier(Context context) {
        try {
            if (TextUtils.isEmpty(carrier) && SystemUtil.isCallAllowed("getCarrier")) {

                if (telephonyManager == null) {
                    telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                }

                if (telephonyManager != null) {
                    carrier = telephonyManager.getNetworkOperatorName();
                    carrierTime.set(System.currentTimeMillis());

                    Logger.d("DeviceStatus", "getCarrier" + " carrier: " + carrier + ", time: " + carrierTime.get());
                }
            }
        } catch (Throwable e) {
        }
        return carrier;
    }


    public String getMarketVersion(Context context) {
        if (!TextUtils.isEmpty(marketVersion)) {
            return marketVersion;
        }
        // 如果是被允许的方法调用
        if (SystemUtil.isCallAllowed("getAppMarketVersion")) {
            // 按品牌取对应的应用市场包名
            String[] packageNames = AppMarketUtil.getMarketPackages(brand.toUpperCase());
            if (packageNames != null && packageNames.length > 0) {
                for (String packageName : packageNames) {
                    String version = SystemUtil.getAppVersionName(context, packageName);
                    Logger.d("DeviceStatus", "getAppMarketVersion" + " packageName: " + packageName + ", version: " + version);
                    if (!TextUtils.isEmpty(version)) {
                        marketVersion = version;
                        break;
                    }
                }
            }
        }
        return marketVersion;
    }

    public String getBootMark(Context context) {
        try {
            if (TextUtils.isEmpty(bootMark) && SystemUtil.isCallAllowed("getBookMark")) {
                File deviceUuidFile = new File("/proc/sys/kernel/random/boot_id");
                String line = "";
                if (deviceUuidFile.exists()) {
                    try (BufferedReader reader = new BufferedReader(new FileReader(deviceUuidFile))) {
                        line = reader.readLine();
                    }
                }
                bootMark = line;
            }
        } catch (Throwable e) {
            bootMark = "";
            Logger.w("DeviceStatus", "getBootMark failed, error: " + e);
        }
        return bootMark;
    }

    public String getTimestamp(Context context) {
        long realNanos = System.nanoTime() + nanoOffset; // 转换为墙钟纳秒
        long epochSeconds = realNanos / 1_000_000_000L; // 秒
        long fractionalNanos = realNanos % 1_000_000_000L; // 纳秒小数部分
        String string = epochSeconds + "." + fractionalNanos;
        return string;
    }

    public String getUserAgent(Context context) {
        try {
            if (SpHelper.isCollectEnabled(context)) {
                if (!TextUtils.isEmpty(userAgent)) {
                    return userAgent;
                }
                if (SystemUtil.isCallAllowed("getUserAgent")) {
                    try {
                        userAgent = WebSettings.getDefaultUserAgent(context);
                    } catch (Throwable e) {
                    }
                    if (TextUtils.isEmpty(userAgent)) {
                        userAgent = System.getProperty("http.agent");
                    }
                }
            }
        } catch (Throwable e) {
            Logger.w("DeviceStatus", "get ua failed, error: " + e.getMessage());
        }
        return userAgent;
    }


}
