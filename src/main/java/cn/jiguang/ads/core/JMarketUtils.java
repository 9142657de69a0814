package cn.jiguang.ads.core;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import cn.jiguang.ads.base.log.Logger;

public class JMarketUtils {
    /**
     * Returns false when the brand is empty, when the brand has no store list, or when no listed
     * store is installed. Example: a brand reported as "Redmi" becomes "REDMI", maps to the single
     * entry com.xiaomi.market, and opens only if that package is installed.
     */
    public static boolean startMarket(Context context, String pkg) {
        String brand = Build.BRAND;
        if (TextUtils.isEmpty(brand)) {
            Logger.w("JMarketUtils", "startMarket failed, because not find device brand");
            return false;
        }

        // Uppercasing lets the brand match the uppercase case labels in getMarketPackages however
        // the device spells it.
        brand = brand.toUpperCase();

        Logger.d("JMarketUtils", "startMarket - brand[" + brand + "], packageName[" + pkg + "]");

        // for samsung
        if (TextUtils.equals(brand, "SAMSUNG")) {
            // This brand skips the installed-package check, so a missing store only shows up as an
            // exception caught inside openSamsungMarket.
            return openSamsungMarket(context, pkg);
        }

        // Null means the brand is absent from the table, which is logged differently from a known
        // brand whose stores are all missing.
        String[] availableMarketPackages = getMarketPackages(brand.toUpperCase());
        if (availableMarketPackages == null) {
            Logger.w("JMarketUtils", "startMarket failed, because market not exists");
            return false;
        }

        String specifiedMarketPkg = "";
        // Array order is priority: for OPPO, com.heytap.market is chosen over com.oppo.market when
        // both are installed.
        for (int i = 0, cnt = availableMarketPackages.length; i < cnt; i++) {
            String marketPkg = availableMarketPackages[i];
            if (!TextUtils.isEmpty(marketPkg)) {
                // Check whether the market exists
                boolean exist = SystemUtil.isPackageInstalled(context, marketPkg);
                if (exist) {
                    specifiedMarketPkg = marketPkg;
                    break;
                }
            }
        }
        // Open the first installed market
        return !TextUtils.isEmpty(specifiedMarketPkg) && openMarket(context, pkg, specifiedMarketPkg);
    }

    /**
     * Same arguments and result as launchMarket.
     */
    public static boolean openMarket(Context context, String pkg, String marketPackage) {
        return launchMarket(context, pkg, marketPackage);
    }

    public static boolean launchMarket(Context context, String packageName, String marketPkg) {
        Uri uri = null;
        String openUri = "market://details?id=" + packageName;
        try {
            uri = Uri.parse(openUri);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            // Sets a previously installed application store to be opened
            intent.setPackage(marketPkg);
            // NEW_TASK is needed so the activity can be started from a non-Activity context such
            // as the application context.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            Logger.d("JMarketUtils", "openMarket openUri: " + openUri + ", market: " + marketPkg);
            return true;
        } catch (Throwable e) {
            Logger.w("JMarketUtils", "openMarket failed, " + e.getMessage());

            try {
                uri = Uri.parse(openUri);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                return true;
            } catch (Throwable throwable) {
                Logger.w("JMarketUtils", "try openMarket again failed, " + throwable.getMessage());
            }
        }

        return false;
    }

    public static boolean openSamsungMarket(Context context, String packageName) {
        try {
            // 包名
            Uri uri = Uri.parse("http://apps.samsung.com/appquery/appDetail.as?appId=" + packageName);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.setPackage("com.sec.android.app.samsungapps");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            return true;
        } catch (Throwable throwable) {
            Logger.w("JMarketUtils", "openSamsungMarket failed, " + throwable.getMessage());
        }
        return false;
    }

    /**
     * Matching is exact and case-sensitive, so the brand must already be uppercase as startMarket
     * supplies it. A new array is built on each call, and unknown brands give null.
     */
    public static String[] getMarketPackages(String brand) {
        switch (brand) {
            case "HUAWEI":
            case "HONOR":
                return new String[]{
                        "com.huawei.appmarket"
                };
            case "ONEPLUS":
            case "OPPO":
            case "REALME":
                return new String[]{
                        "com.heytap.market",
                        "com.oppo.market",
                        "com.oneplus.market"
                };
            case "VIVO":
                return new String[]{
                        "com.bbk.appstore"
                };
            case "REDMI":
            case "XIAOMI":
                return new String[]{
                        "com.xiaomi.market"
                };
            case "MEIZU":
                return new String[]{
                        "com.meizu.mstore"
                };
            case "LENOVO":
                return new String[]{
                        "com.lenovo.leos.appstore"
                };
            case "ZTE":
                return new String[]{
                        "zte.com.market"
                };
            case "XIAOLAJIAO":
                return new String[]{
                        "com.zhuoyi.market"
                };
            case "360":
                return new String[]{
                        "com.qihoo.appstore"
                };
            case "NUBIA":
                return new String[]{
                        "com.nubia.neostore"
                };
            case "MEITU":
                return new String[]{
                        "com.android.mobile.appstore"
                };
            case "SONY":
            case "GOOGLE":
                return new String[]{
                        "com.android.vending"
                };
            default:
                return null;
        }
    }

}
