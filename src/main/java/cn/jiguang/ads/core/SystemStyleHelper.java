/*
 * Reads the text size and color of the platform's Material notification title and body styles into
 * static fields, so that custom layouts can match system notifications. The getters return the
 * defaults until loadSystemStyle has run with a context.
 */
package cn.jiguang.ads.core;

import android.content.Context;
import android.content.res.TypedArray;

import cn.jiguang.ads.base.log.Logger;

/**
 * 系统通知的标题、内容文字样式，自定义通知布局用它与系统通知保持一致
 */
public class SystemStyleHelper {

    /**
     * ARGB defaults: black at alpha 0xDE for titles and 0x8A for content, kept if the theme gives
     * no color.
     */
    public static int titleColor = 0xDE000000;
    public static int contentColor = 0x8A000000;
    /**
     * -1 means no size is known; getDimension also writes -1 back when the style lacks a size.
     */
    public static float titleTextSize = -1;
    public static float contentTextSize = -1;

    public static void loadSystemStyle(Context context) {
        try {
            int[] attrs = {android.R.attr.textSize, android.R.attr.textColor};
            TypedArray title = context.obtainStyledAttributes(android.R.style.TextAppearance_Material_Notification_Title, attrs);
            // Indexes 0 and 1 follow the order of attrs: textSize, then textColor. The size is in
            // pixels.
            titleTextSize = title.getDimension(0, -1);
            titleColor = title.getColor(1, titleColor);
            title.recycle();
            TypedArray text = context.obtainStyledAttributes(android.R.style.TextAppearance_Material_Notification, attrs);
            contentTextSize = text.getDimension(0, -1);
            contentColor = text.getColor(1, contentColor);
            text.recycle();
        } catch (Throwable e) {
            // On a throw, any field already set in this call keeps its new value and the rest keep
            // their earlier values.
            Logger.w("SystemStyleHelper", "loadSystemStyle failed " + e.getMessage());
        }
    }

    public static int getTitleColor() {
        return titleColor;
    }

    public static int getContentColor() {
        return contentColor;
    }

    public static float getTitleTextSize() {
        return titleTextSize;
    }

    public static float getContentTextSize() {
        return contentTextSize;
    }
}
