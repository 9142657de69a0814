/*
 * Estimates an activity's navigation bar height in pixels. The result is 0 when a brand-specific
 * Settings.Global flag is non-zero, or when the window's navigationBarBackground view is absent,
 * gone or invisible. Otherwise the height comes from the framework's navigation_bar_height
 * dimension.
 */
package cn.jiguang.ads.core;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;

public class NavigationBarUtil {

    public static int getNavBarHeight(Activity activity) {
        return isNavBarHidden(activity) ? 0 : getVisibleNavBarHeight(activity);
    }

    public static boolean isNavBarHidden(Context context) {
        String hideSettingKey = getHideSettingKey();
        // A missing setting reads as the default 0, which counts as not hidden.
        return Settings.Global.getInt(context.getContentResolver(), hideSettingKey, 0) != 0;
    }

    public static int getVisibleNavBarHeight(Activity activity) {
        return isNavBarViewVisible(activity) ? getNavBarResourceHeight(activity) : 0;
    }

    /**
     * Picks the Settings.Global key by Build.BRAND, compared case-insensitively; an empty or
     * unlisted brand uses the same key as HUAWEI.
     */
    public static String getHideSettingKey() {
        String brand = Build.BRAND;
        if (TextUtils.isEmpty(brand)) {
            return "navigationbar_is_min";
        } else if (brand.equalsIgnoreCase("HUAWEI")) {
            return "navigationbar_is_min";
        } else if (brand.equalsIgnoreCase("XIAOMI")) {
            return "force_fsg_nav_bar";
        } else if (brand.equalsIgnoreCase("VIVO")) {
            return "navigation_gesture_on";
        } else if (brand.equalsIgnoreCase("OPPO")) {
            return "navigation_gesture_on";
        } else {
            return "navigationbar_is_min";
        }
    }

    public static boolean isNavBarViewVisible(Activity activity) {
        View navBarView = activity.findViewById(android.R.id.navigationBarBackground);
        if (navBarView == null) {
            return false;
        } else {
            int visibility = navBarView.getVisibility();
            switch (visibility) {
                case View.GONE:
                case View.INVISIBLE:
                    return false;
                default:
                    return true;
            }
        }
    }

    public static int getNavBarResourceHeight(Context context) {
        try {
            // Looks up the framework dimension by name; an id of 0 means not found and yields
            // height 0, as does any exception.
            int resourceId = context.getResources().getIdentifier("navigation_bar_height", "dimen", "android");
            if (resourceId > 0) {
                int navHeight = context.getResources().getDimensionPixelSize(resourceId);
                return navHeight;
            } else {
                return 0;
            }
        } catch (Throwable ignored) {

        }
        return 0;
    }
}
