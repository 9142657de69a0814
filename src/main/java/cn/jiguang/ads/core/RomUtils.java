/*
 * Builds a ROM label from the lower-cased manufacturer and SystemUtil's version string, for
 * example "MIUI_V11", and caches it in a static field. The cache is filled the first time
 * getRomVersion runs.
 */
package cn.jiguang.ads.core;

import android.os.Build;
import android.text.TextUtils;

import cn.jiguang.ads.base.global.JAdGlobal;

/**
 * 系统 ROM 信息，如 "MIUI_V11"；识别不了时为 ""
 */
public class RomUtils {

    public static final String[][] ROM_NAMES = {{"huawei", "EMUI"}, {"honor", "MagicOS"}, {"xiaomi", "MIUI"},
            {"blackshark", "JoyUI"}, {"meizu", "Flyme"}, {"oppo", "ColorOS"}, {"realme", "realmeUI"},
            {"oneplus", "OxygenOS"}, {"vivo", "OriginOS"}};

    /**
     * null means detection has not run; "" means it ran and found no match.
     */
    public static String romVersion;

    public static void detect() {
        String manufacturer = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.toLowerCase();
        String version = SystemUtil.getRomVersion(JAdGlobal.getContext(), manufacturer);
        romVersion = "";
        for (String[] rom : ROM_NAMES) {
            // The match is exact after lower-casing, so a manufacturer like "Xiaomi" matches but a
            // sub-brand name not in the table does not. An empty version leaves the label "" even
            // for a known maker.
            if (rom[0].equals(manufacturer) && !TextUtils.isEmpty(version)) {
                romVersion = rom[1] + "_" + version;
            }
        }
    }

    public static String getRomVersion() {
        // Only null triggers detection, so a "" result is cached and never retried.
        if (romVersion == null) {
            detect();
        }
        return romVersion;
    }
}
