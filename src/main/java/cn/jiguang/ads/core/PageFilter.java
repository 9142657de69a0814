/*
 * Checks a page name against the black and white lists read from CoreSettings, matching the whole
 * name or its part before '&'. It also maps a template type code to a button label and to a
 * JAdGlobal interaction type.
 */
package cn.jiguang.ads.core;

import android.content.Context;
import android.text.TextUtils;

import cn.jiguang.ads.base.global.JAdGlobal;

import java.util.Set;

/**
 * 页面黑白名单（AdListBusiness 保存），以及按模板类型给出的按钮文字和交互类型
 */
public class PageFilter {

    /**
     * 页面为 "Activity&页面名" 或 Activity 类名，两部分都可以命中名单
     */
    public static boolean matches(Set<String> list, String page) {
        if (TextUtils.isEmpty(page)) {
            return false;
        }
        // index > 0 requires a non-empty Activity part. Example: "MainActivity&home" matches a
        // list holding either "MainActivity&home" or "MainActivity". A page like "&home" can match
        // only in full.
        int index = page.indexOf('&');
        return list.contains(page) || (index > 0 && list.contains(page.substring(0, index)));
    }

    public static boolean isInBlackList(Context context, String page) {
        return matches(CoreSettings.getBlackList(context), page);
    }

    /**
     * 白名单为空时不限制
     */
    public static boolean isInWhiteList(Context context, String page) {
        Set<String> whiteList = CoreSettings.getWhiteList(context);
        // With an empty white list this is true for any page, including an empty one, whereas
        // isInBlackList is false for an empty page.
        return whiteList.isEmpty() || matches(whiteList, page);
    }

    public static String getButtonText(int templateType) {
        // Only type 4 gets the download label; every other code, including unknown ones, gets the
        // details label.
        return templateType == 4 ? "立即下载" : "查看详情";
    }

    /**
     * 模板类型 1 deeplink、2 微信小程序、3 网页、4 下载
     */
    public static int getInteractionType(int templateType) {
        switch (templateType) {
            // Types 1 and 2 fall through to the same deeplink result.
            case 1:
            case 2:
                return JAdGlobal.INTERACTION_TYPE_DEEPLINK;
            case 3:
                return JAdGlobal.INTERACTION_TYPE_H5;
            case 4:
                return JAdGlobal.INTERACTION_TYPE_DOWNLOAD;
            default:
                return JAdGlobal.INTERACTION_TYPE_UNKNOWN;
        }
    }
}
