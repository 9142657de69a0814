/*
 * Builds a native feed ad view inside the ad's container FrameLayout, and can later resize that
 * view. renderExpressAd gets the target size from getExpressSize and the centre image size from
 * calCenterAdImageSize, which itself relies on getOtherTotalHeight and getElementSpacing. It then
 * stacks a title block, the image, a bottom bar and a blank filler in a vertical LinearLayout, and
 * returns 0 on success or a nonzero status code. resizeAd only works after a successful render,
 * because it finds the image and the filler by the ids 1003 and 1004 set during rendering, then
 * reapplies the same size math. The static minHeightDp floor is shared by both paths.
 */
package cn.jiguang.ads.core;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.jiguang.ads.base.global.JAdGlobal;
import cn.jiguang.ads.base.log.JAdLogger;
import cn.jiguang.ads.base.log.Logger;
import cn.jiguang.union.ads.base.api.JAdSize;

import org.json.JSONObject;

public class ExpressAdLayoutHelper {
    /**
     * Minimum accepted ad height in dp. When the container height converts to fewer dp than this,
     * calCenterAdImageSize returns a zero image size; renderExpressAd then returns 1499 and
     * resizeAd returns without changing anything. Because the field is public and not final, any
     * caller can change it for all later renders.
     */
    public static int minHeightDp = 160;

    /**
     * Builds the whole view tree into the container. Returns 0 on success, 1499 when the height
     * check rejects the size, 1232 when no usable local image path exists, and 1498 when the image
     * cannot be loaded or rounded. Returns 1211 for any other throwable, such as a colour string
     * that Color.parseColor cannot parse. The suppression covers the touch listener set on the
     * container.
     */
    @SuppressLint("ClickableViewAccessibility")
    public static int renderExpressAd(Context context, NativeExpressAdImpl expressAd, NativeExpressAdRender adRender) {
        try {
            // 基础参数
            String sequence = expressAd.getSequence();
            String currentPage = JAdGlobal.getCurrentPage();
            FrameLayout containerView = expressAd.getContainerView();
            AdMaterial adMaterial = expressAd.getMaterial();
            int closeImageId = context.getResources().getIdentifier("jad_close_gray", "drawable", context.getPackageName());
            int adFlagImageId = context.getResources().getIdentifier("jad_mark", "drawable", context.getPackageName());
            int doubleRightId = context.getResources().getIdentifier("jad_double_right", "drawable", context.getPackageName());
            // 计算
            Pair<Integer, Integer> currSize = getExpressSize(context, expressAd);
            // The height can still be WRAP_CONTENT (-2) when the material has no positive height;
            // calCenterAdImageSize then derives a height from the image instead.
            int acceptedWidth = currSize.first;
            int acceptedHeight = currSize.second;
            Pair<Integer, Integer> centerAdImageSize = calCenterAdImageSize(context, acceptedWidth, acceptedHeight, expressAd);
            int centerAdImageWidth = centerAdImageSize.first;
            int centerAdImageHeight = centerAdImageSize.second;
            // A zero size means the height fell below minHeightDp, so rendering stops before the
            // container is modified.
            if (centerAdImageWidth == 0 || centerAdImageHeight == 0) {
                return 1499;
            }
            // This fixed allowance covers the text block, the bottom bar and all spacing. The
            // filler view at the end compares against it.
            int otherHeight = getOtherTotalHeight(context, expressAd);
            JAdLogger.d("JNativeExpressAdLayoutHelper", "event: render\nadType: native\nrenderType: feed\nsequence: " + sequence + "\nstatus: start" + "\nadPosition:" + expressAd.getAdPosition() + "\nadPositionId:" + expressAd.getAdData().getAdPositionId() + "\ncontainerView: " + containerView + "\nadSize: [" + acceptedWidth + "," + acceptedHeight + "]\ncloseImageId: " + closeImageId + "\nadFlagImageId: " + adFlagImageId + "\ndoubleRightId: " + doubleRightId + "\ncurrentPage:" + currentPage + "\nrenderInfo:" + expressAd.getMaterial().toString() + "\nhandle_class:" + ExpressAdLayoutHelper.class.getCanonicalName());
            // Turning off clipping lets child views draw beyond their own bounds and into the
            // padding area.
            containerView.setClipChildren(false);
            containerView.setClipToPadding(false);
            containerView.setClickable(true);
            containerView.setBackgroundColor(Color.parseColor(adMaterial.getBackgroundColor()));
            // The container takes the computed size and is centred in its parent. With a
            // WRAP_CONTENT height it sizes to the stacked children.
            FrameLayout.LayoutParams containerViewParams = new FrameLayout.LayoutParams(acceptedWidth, acceptedHeight);
            containerViewParams.gravity = Gravity.CENTER;
            containerView.setLayoutParams(containerViewParams);
            containerView.setId(1001);
            containerView.setOnTouchListener(new AdClickListener(context, expressAd, adRender));
            // 如果content有值，说明有title和content
            boolean hasContent = !TextUtils.isEmpty(adMaterial.getContent());
            // Container padding is 12dp left and right, 14dp top and 8dp bottom. It is read
            // through getElementSpacing so that getOtherTotalHeight counts the same values.
            int containerPx = getElementSpacing(context, 1001, 1, hasContent);
            int containerPy = getElementSpacing(context, 1001, 2, hasContent);
            int containerPb = getElementSpacing(context, 1001, 4, hasContent);
            // 自己new一个LinearLayout，放图片、底部信息
            LinearLayout mainLayout = new LinearLayout(context);
            mainLayout.setPadding(containerPx, containerPy, containerPx, containerPb);
            mainLayout.setOrientation(LinearLayout.VERTICAL);
            mainLayout.setGravity(Gravity.CENTER_VERTICAL);
            LinearLayout.LayoutParams mainLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            mainLayout.setLayoutParams(mainLayoutParams);
            containerView.addView(mainLayout);
            // 自己new的LinearLayout，标题和内容部分
            LinearLayout titleLayout = new LinearLayout(context);
            // This wrap-content vertical block holds the title and, optionally, one content line.
            titleLayout.setOrientation(LinearLayout.VERTICAL);
            titleLayout.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams titleLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            titleLayout.setLayoutParams(titleLayoutParams);
            mainLayout.addView(titleLayout);
            // title
            TextView titleTextView = new TextView(context);
            ViewGroup.LayoutParams titleLayoutParams1 = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            titleTextView.setLayoutParams(titleLayoutParams1);
            titleTextView.setGravity(Gravity.CENTER_VERTICAL);
            // getOtherTotalHeight reserves a fixed 36dp or 60dp without measuring the text, so the
            // title is held to one ellipsized line.
            titleTextView.setSingleLine();
            titleTextView.setLines(1);
            titleTextView.setEllipsize(TextUtils.TruncateAt.END);
            titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, adMaterial.getTitleTextSize());
            titleTextView.setTextColor(Color.parseColor(adMaterial.getTitleColor()));
            titleTextView.setText(adMaterial.getTitle());
            titleTextView.setTypeface(null, Typeface.BOLD);
            titleTextView.setAlpha(1f);
            titleLayout.addView(titleTextView);
            // content
            if (hasContent) {
                TextView contentTextView = new TextView(context);
                LinearLayout.LayoutParams contentTextViewParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                contentTextViewParams.topMargin = SystemUtil.dpToPx(context, 1);
                contentTextView.setLayoutParams(contentTextViewParams);
                contentTextView.setGravity(Gravity.CENTER_VERTICAL);
                contentTextView.setSingleLine();
                contentTextView.setLines(1);
                contentTextView.setEllipsize(TextUtils.TruncateAt.END);
                contentTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, adMaterial.getContentTextSize());
                contentTextView.setTextColor(Color.parseColor(adMaterial.getContentColor()));
                contentTextView.setText(adMaterial.getContent());
                contentTextView.setAlpha(0.72f);
                titleLayout.addView(contentTextView);
            }
            // 中部广告图
            GifImageView adImage = new GifImageView(context);
            // resizeAd finds this image view again by id 1003.
            adImage.setId(1003);
            // The image gets the exact size computed by calCenterAdImageSize, with a top margin of
            // 7dp (6dp with content) and a bottom margin of 8dp.
            LinearLayout.LayoutParams adImageParams = new LinearLayout.LayoutParams(centerAdImageWidth, centerAdImageHeight);
            adImageParams.gravity = Gravity.CENTER_VERTICAL;
            adImageParams.topMargin = getElementSpacing(context, 1003, 2, hasContent);
            adImageParams.bottomMargin = getElementSpacing(context, 1003, 4, hasContent);
            adImage.setLayoutParams(adImageParams);
            adImage.setScaleType(ImageView.ScaleType.FIT_START);
            // The path comes from the in_pic_path1 key of the material data. Null means the path
            // was empty, rejected or pointed to a missing file.
            String imagePath = getImagePath(context, expressAd);
            if (TextUtils.isEmpty(imagePath)) {
                return 1232;
            }
            try {
                // isGifUrl is called with "http" prepended to the local path. A GIF is passed to
                // loadGif as the file path; any other file is decoded into a bitmap and given
                // rounded corners.
                if (SystemUtil.isGifUrl("http" + imagePath)) {
                    adImage.loadGif(imagePath, null);
                } else {
                    int adImageRadius = hasContent ? 3 : 2;
                    int adImageRadiusPx = SystemUtil.dpToPx(context, adImageRadius);
                    // Turning a null bitmap into an exception sends the flow to the catch below,
                    // which returns 1498 instead of showing an empty image.
                    Bitmap roundBitmap = SystemUtil.getRoundBitmap(BitmapFactory.decodeFile(imagePath), centerAdImageWidth, centerAdImageHeight, adImageRadiusPx, 0);
                    if (roundBitmap == null) {
                        throw new Exception("render ad get round bitmap is null");
                    }
                    adImage.setImageBitmap(roundBitmap);
                }
            } catch (Throwable e) {
                Logger.w("JNativeExpressAdLayoutHelper", "GifImageView render image failed, error: " + e.getMessage());
                return 1498;
            }
            // The image is added only after loading succeeds, so on a 1498 return the main layout
            // holds only the title block.
            mainLayout.addView(adImage);
            // 底部信息
            LinearLayout bottomInfoLayout = new LinearLayout(context);
            // The row runs, in order: optional ad mark, optional app name, button text, arrow, a
            // flexible spacer, then the close button.
            bottomInfoLayout.setOrientation(LinearLayout.HORIZONTAL);
            bottomInfoLayout.setGravity(Gravity.CENTER_VERTICAL);
            LinearLayout.LayoutParams bottomInfoLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            bottomInfoLayout.setLayoutParams(bottomInfoLayoutParams);
            mainLayout.addView(bottomInfoLayout);
            // 底部广告标识
            if (isInShowAdFlag(expressAd)) {
                // The mark is shown unless the material data parses and sets in_show_ad_flag to a
                // value other than 1.
                ImageView adMarkView = new ImageView(context);
                int width = SystemUtil.dpToPx(context, 28);
                int height = SystemUtil.dpToPx(context, 13);
                LinearLayout.LayoutParams adMarkViewParams = new LinearLayout.LayoutParams(width, height);
                adMarkViewParams.gravity = Gravity.CENTER_VERTICAL;
                adMarkView.setLayoutParams(adMarkViewParams);
                adMarkView.setScaleType(ImageView.ScaleType.FIT_XY);
                adMarkView.setImageResource(adFlagImageId);
                bottomInfoLayout.addView(adMarkView);
            }
            // 底部的应用名称
            if (!TextUtils.isEmpty(adMaterial.getAppName())) {
                TextView appNameTv = new TextView(context);
                LinearLayout.LayoutParams appNameTvLayoutParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                appNameTvLayoutParam.leftMargin = SystemUtil.dpToPx(context, 5);
                appNameTv.setLayoutParams(appNameTvLayoutParam);
                appNameTv.setGravity(Gravity.CENTER_VERTICAL);
                appNameTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11f);
                appNameTv.setTextColor(Color.parseColor("#000000"));
                appNameTv.setText(adMaterial.getAppName());
                appNameTv.setAlpha(0.32f);
                bottomInfoLayout.addView(appNameTv);
            }
            // 底部button
            TextView buttonTextView = new TextView(context);
            // The button text is always added, even when getButtonText returns empty.
            LinearLayout.LayoutParams buttonTextLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            buttonTextLayoutParams.leftMargin = SystemUtil.dpToPx(context, 8);
            buttonTextView.setLayoutParams(buttonTextLayoutParams);
            buttonTextView.setGravity(Gravity.CENTER_VERTICAL);
            buttonTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11f);
            buttonTextView.setTextColor(Color.parseColor("#000000"));
            buttonTextView.setText(expressAd.getButtonText());
            buttonTextView.setAlpha(0.68f);
            bottomInfoLayout.addView(buttonTextView);
            // 底部button的双箭头
            ImageView doubleRight = new ImageView(context);
            int doubleRightWidth = SystemUtil.dpToPx(context, 10);
            int doubleRightHeight = SystemUtil.dpToPx(context, 8);
            LinearLayout.LayoutParams doubleRightViewParams = new LinearLayout.LayoutParams(doubleRightWidth, doubleRightHeight);
            doubleRightViewParams.gravity = Gravity.CENTER;
            doubleRight.setLayoutParams(doubleRightViewParams);
            doubleRight.setScaleType(ImageView.ScaleType.FIT_XY);
            doubleRight.setImageResource(doubleRightId);
            doubleRight.setAlpha(0.68f);
            bottomInfoLayout.addView(doubleRight);
            // 底部填充
            View spaceView = new View(context);
            // Zero width with weight 1 makes this spacer take all leftover width, which pushes the
            // close button to the right end of the row.
            LinearLayout.LayoutParams spaceViewParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
            spaceViewParams.weight = 1f;
            spaceView.setLayoutParams(spaceViewParams);
            bottomInfoLayout.addView(spaceView);
            // 底部关闭按钮
            ImageView closeView = new ImageView(context);
            // A 20dp box with 4dp padding on every side leaves a 12dp icon area while keeping the
            // larger view as the tap target.
            int closeWidth = SystemUtil.dpToPx(context, 20);
            int closeHeight = SystemUtil.dpToPx(context, 20);
            LinearLayout.LayoutParams closeViewParams = new LinearLayout.LayoutParams(closeWidth, closeHeight);
            closeViewParams.gravity = Gravity.CENTER;
            int padding = SystemUtil.dpToPx(context, 4);
            closeView.setPadding(padding, padding, padding, padding);
            closeView.setLayoutParams(closeViewParams);
            closeView.setScaleType(ImageView.ScaleType.FIT_XY);
            closeView.setImageResource(closeImageId);
            // The close view gets its own id, 1002, and its own AdClickListener instance, separate
            // from the one on the container.
            closeView.setId(1002);
            closeView.setOnClickListener(new AdClickListener(context, expressAd, adRender));
            bottomInfoLayout.addView(closeView);
            // 当广告高度大于内容所需高度时，填充一下多出的高
            View bottomBlankView = new View(context);
            // resizeAd finds this filler again by id 1004 to toggle it.
            bottomBlankView.setId(1004);
            // Zero height with weight 1 lets the filler absorb leftover vertical space below the
            // bottom bar. For example, at density 1 with content, width 360 and height 400, the
            // image is 336x189 and the allowance is 96. Since 285 < 400, the filler shows and
            // takes the remaining 115. With a WRAP_CONTENT height of -2, the condition is false
            // and the filler is GONE.
            LinearLayout.LayoutParams bottomBlankParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);
            bottomBlankParams.weight = 1f;
            bottomBlankView.setLayoutParams(bottomBlankParams);
            bottomBlankView.setVisibility(acceptedHeight > otherHeight + centerAdImageHeight ? View.VISIBLE : View.GONE);
            mainLayout.addView(bottomBlankView);
            return 0;
        } catch (Throwable throwable) {
            Logger.ww("JNativeExpressAdLayoutHelper", "native express ad render failed, error: " + throwable.getMessage());
            return 1211;
        }
    }

    /**
     * Recomputes the size and reapplies the image layout params, the filler visibility and the
     * container layout params on the existing views. If either id lookup fails or the image size
     * comes out zero, it returns without changes. Errors are logged and swallowed.
     */
    public static void resizeAd(Context context, NativeExpressAdImpl expressAd) {
        try {
            FrameLayout containerView = expressAd.getContainerView();
            Pair<Integer, Integer> expressSize = ExpressAdLayoutHelper.getExpressSize(context, expressAd);
            // The current measured size is used only for the log line below.
            int currWidth = containerView.getWidth();
            int currHeight = containerView.getHeight();
            int exWidth = expressSize.first;
            int exHeight = expressSize.second;
            boolean hasContent = !TextUtils.isEmpty(expressAd.getContent());
            View centerAdImage = containerView.findViewById(1003);
            View bottomBlankView = containerView.findViewById(1004);
            if (centerAdImage == null || bottomBlankView == null) {
                Logger.ww("JNativeExpressAdLayoutHelper", "resizeAd express view failed, because can't find express image view, centerAdImage=" + centerAdImage + ", bottomBlankView=" + bottomBlankView);
                return;
            }
            Pair<Integer, Integer> imageSize = ExpressAdLayoutHelper.calCenterAdImageSize(context, exWidth, exHeight, expressAd);
            int imageWidth = imageSize.first;
            int imageHeight = imageSize.second;
            // A zero size leaves every view untouched, including the container's own size.
            if (imageWidth == 0 || imageHeight == 0) {
                return;
            }
            // This is the same filler rule renderExpressAd uses, so a resize keeps the same layout
            // decisions.
            int visible = exHeight > ExpressAdLayoutHelper.getOtherTotalHeight(context, expressAd) + imageHeight ? View.VISIBLE : View.GONE;
            bottomBlankView.setVisibility(visible);
            Logger.d("JNativeExpressAdLayoutHelper", "resizeAd express view success, acceptedSize[" + exWidth + ',' + exHeight + "], currentSize[" + currWidth + "," + currHeight + "], bottom blank view visible: " + visible);
            // A fresh params object replaces the old one, so both margins are rebuilt here with
            // the same spacing as at render time.
            LinearLayout.LayoutParams centerAdImageLayoutParams = new LinearLayout.LayoutParams(imageWidth, imageHeight);
            centerAdImageLayoutParams.gravity = Gravity.CENTER_VERTICAL;
            centerAdImageLayoutParams.topMargin = ExpressAdLayoutHelper.getElementSpacing(context, 1003, 2, hasContent);
            centerAdImageLayoutParams.bottomMargin = ExpressAdLayoutHelper.getElementSpacing(context, 1003, 4, hasContent);
            centerAdImage.setLayoutParams(centerAdImageLayoutParams);
            Logger.d("JNativeExpressAdLayoutHelper", "resizeAd express image success, size[" + imageWidth + ',' + imageHeight + "]");
            // The container size is applied last, after its children already have their new sizes.
            FrameLayout.LayoutParams containerViewParams = new FrameLayout.LayoutParams(exWidth, exHeight);
            containerViewParams.gravity = Gravity.CENTER;
            containerView.setLayoutParams(containerViewParams);
        } catch (Throwable throwable) {
            Logger.w("JNativeExpressAdLayoutHelper", "resize ad failed, error: " + throwable.getMessage());
        }
    }

    /**
     * Returns true unless the data parses and in_show_ad_flag is present with a value other than
     * 1. A missing key defaults to 1, and a parse failure also yields true.
     */
    public static boolean isInShowAdFlag(NativeExpressAdImpl expressAd) {
        try {
            JSONObject extObject = new JSONObject(expressAd.getMaterial().getData());
            int showAdFlag = extObject.optInt("in_show_ad_flag", 1);
            return showAdFlag == 1;
        } catch (Throwable ignored) {
        }
        return true;
    }

    /**
     * Returns the local image path from in_pic_path1, or null when the value is empty, rejected by
     * isInvalidPath, not an existing file, or the data fails to parse. renderExpressAd treats null
     * as status 1232.
     */
    public static String getImagePath(Context context, NativeExpressAdImpl expressAd) {
        try {
            JSONObject extObject = new JSONObject(expressAd.getMaterial().getData());
            String imagePath = extObject.optString("in_pic_path1", "");
            if (TextUtils.isEmpty(imagePath) || SystemUtil.isInvalidPath(imagePath) || !IoUtils.isFileExists(imagePath)) {
                Logger.w("JNativeExpressAdLayoutHelper", "native express render failed, because ad image is invalid, path: " + imagePath);
                return null;
            }
            return imagePath;
        } catch (Throwable throwable) {
            Logger.w("JNativeExpressAdLayoutHelper", "native express render failed, error: " + throwable.getMessage());
        }
        return null;
    }

    /**
     * Returns spacing in px for two view ids. For the container (1001), codes 1 and 3 give 12dp, 2
     * gives 14dp and 4 gives 8dp. For the image (1003), code 2 gives 7dp (6dp with content) and
     * code 4 gives 8dp. Every other id/code pair returns 0, including codes 1 and 3 for the image.
     */
    public static int getElementSpacing(Context context, int viewId, int padding, boolean hasContent) {
        if (viewId == 1001) {
            switch (padding) {
                case 1:
                case 3:
                    return SystemUtil.dpToPx(context, 12);
                case 2:
                    return SystemUtil.dpToPx(context, 14);
                case 4:
                    return SystemUtil.dpToPx(context, 8);
                default:
                    return 0;
            }
        } else if (viewId == 1003) {
            if (padding == 2) {
                return SystemUtil.dpToPx(context, hasContent ? 6 : 7);
            } else if (padding == 4) {
                return SystemUtil.dpToPx(context, 8);
            }
        }
        return 0;
    }

    public static int getOtherTotalHeight(Context context, NativeExpressAdImpl expressAd) {
        boolean hasContent = !TextUtils.isEmpty(expressAd.getContent());
        // The fixed text and bottom bar allowance is 60dp with content and 36dp without, before
        // spacing is added.
        int height = hasContent ? SystemUtil.dpToPx(context, 60) : SystemUtil.dpToPx(context, 36);
        // This adds the container's top and bottom padding plus the image's top and bottom
        // margins, each converted separately. At density 1 the total is 60+14+8+6+8=96 with
        // content, or 36+14+8+7+8=73 without.
        height += getElementSpacing(context, 1001, 2, hasContent)
                + getElementSpacing(context, 1001, 4, hasContent)
                + getElementSpacing(context, 1003, 2, hasContent)
                + getElementSpacing(context, 1003, 4, hasContent);
        Logger.d("JNativeExpressAdLayoutHelper", "getOtherTotalHeight - height: " + height);
        return height;
    }

    /**
     * Parent bounds come from the parent's declared layout params when it is a ViewGroup, so they
     * may be -1 or -2, which the >0 checks below then ignore; otherwise they come from the
     * parent's measured size. A non-positive ad width becomes the parent width or the screen
     * width. A non-positive height stays WRAP_CONTENT, since the min calls keep -2. For example,
     * at density 3 with an ad size of 400x250, a parent of -1x600 and a 1080x2340 screen, the
     * width goes 1200, then 1080 from the screen clamp, and the height is clamped from 750 to 600.
     */
    public static Pair<Integer, Integer> getExpressSize(Context context, NativeExpressAdImpl expressAd) {
        // 宽或高为-1、-2时，获取后默认为match_parent和wrap_content
        FrameLayout containerView = expressAd.getContainerView();
        int width, height;
        if (containerView.getParent() instanceof ViewGroup) {
            ViewGroup parent = (ViewGroup) containerView.getParent();
            ViewGroup.LayoutParams parentLayoutParams = parent.getLayoutParams();
            width = parentLayoutParams.width;
            height = parentLayoutParams.height;
        } else {
            View parent = (View) containerView.getParent();
            width = parent.getWidth();
            height = parent.getHeight();
        }
        DisplayMetrics displayMetrics = SystemUtil.getDisplayMetrics(context);
        JAdSize adSize = expressAd.getMaterial().getAdSize();
        int newWidth;
        int newHeight;
        // 处理-1
        newWidth = adSize.getWidth() <= 0 ? ViewGroup.LayoutParams.MATCH_PARENT : SystemUtil.dpToPx(context, adSize.getWidth());
        // 处理-2
        newHeight = adSize.getHeight() <= 0 ? ViewGroup.LayoutParams.WRAP_CONTENT : SystemUtil.dpToPx(context, adSize.getHeight());
        int originWidth = newWidth;
        int originHeight = newHeight;

        if (newWidth == ViewGroup.LayoutParams.MATCH_PARENT) {
            newWidth = width > 0 ? width : displayMetrics.widthPixels;
            Logger.d("JNativeExpressAdLayoutHelper", "fixExpressViewSize width: " + originWidth + ", newWidth: " + newWidth);
        }
        int parentWidth = width;
        int parentHeight = height;
        // Only a positive parent bound limits the size, so MATCH_PARENT and WRAP_CONTENT parents
        // leave it unchanged here.
        if (parentWidth > 0 && newWidth > parentWidth) {
            newWidth = parentWidth;
        }
        if (parentHeight > 0 && newHeight > parentHeight) {
            newHeight = parentHeight;
        }
        // 若未配置广告大小，则广告height为 ViewGroup.LayoutParams.WRAP_CONTENT;
        // 宽度不超过屏幕宽度
        newWidth = Math.min(newWidth, displayMetrics.widthPixels);
        // 高度不超过屏幕高度
        newHeight = Math.min(newHeight, displayMetrics.heightPixels);
        // 返回fixedWidth和 fixedHeight
        Logger.d("JNativeExpressAdLayoutHelper", "fixExpressViewSize, size[" + newWidth + ',' + newHeight + "], originSize[" + originWidth + "," + originHeight + "], screenSize[" + displayMetrics.widthPixels + "," + displayMetrics.heightPixels + "]");
        return new Pair<>(newWidth, newHeight);
    }

    /**
     * Starts from a 16:9 image as wide as the container minus 12dp on each side. It then shrinks
     * the image to fit the height left after the fixed allowance. For example, at density 1 with
     * content, width 360 and height 250, the image starts at 336x189; because 250-96=154 < 189, it
     * becomes 154 high and 154*16/9=273 wide.
     */
    public static Pair<Integer, Integer> calCenterAdImageSize(Context context, int acceptedWidth, int acceptedHeight, NativeExpressAdImpl expressAd) {
        boolean hasContent = !TextUtils.isEmpty(expressAd.getContent());
        // 其余部分总高度
        int adImageTotalHeight = getOtherTotalHeight(context, expressAd);
        // 中部广告图宽度
        int adImageWidth = acceptedWidth - getElementSpacing(context, 1001, 1, hasContent) * 2;
        // 中部广告图真实高度
        int adImageRealHeight = adImageWidth * 9 / 16;
        int expressHeight = acceptedHeight;
        // A WRAP_CONTENT or otherwise non-positive height is replaced by the height the full-width
        // image needs, for example 189+96=285 at density 1 with content.
        if (expressHeight <= 0) {
            expressHeight = adImageRealHeight + adImageTotalHeight;
        }
        // 父容器高度
        int parentViewHeight = expressAd.getContainerView().getParent() instanceof ViewGroup ? ((ViewGroup) expressAd.getContainerView().getParent()).getLayoutParams().height : ((View) expressAd.getContainerView().getParent()).getWidth();
        // A positive parent bound caps the height; negative layout values skip the cap.
        if (parentViewHeight > 0 && expressHeight > parentViewHeight) {
            Logger.d("JNativeExpressAdLayoutHelper", "calCenterAdImageSize express view parent view layout height limit, expressHeight: " + expressHeight + ", parentLayoutHeight: " + parentViewHeight);
            expressHeight = parentViewHeight;
        }
        int expressDpHeight = SystemUtil.pxToDp(context, expressHeight);
        // The floor is checked in dp, so the same limit holds at any screen density.
        if (expressDpHeight < minHeightDp) {
            Logger.ww("JNativeExpressAdLayoutHelper", "render express ad failed, because express view accepted height should not less than " + minHeightDp + "dp, current is " + expressDpHeight + "dp");
            return new Pair<>(0, 0);
        }
        // When the image does not fit, its height becomes the leftover space and its width follows
        // at 16:9. Integer division truncates the width.
        if (expressHeight - adImageTotalHeight < adImageRealHeight) {
            adImageRealHeight = expressHeight - adImageTotalHeight;
            adImageWidth = adImageRealHeight * 16 / 9;
        }
        Logger.d("JNativeExpressAdLayoutHelper", "calCenterAdImageSize image size[" + adImageWidth + "," + adImageRealHeight + "], expressSize[" + acceptedWidth + ',' + expressHeight + "], otherHeight: " + adImageTotalHeight);
        return new Pair<>(adImageWidth, adImageRealHeight);
    }
}
