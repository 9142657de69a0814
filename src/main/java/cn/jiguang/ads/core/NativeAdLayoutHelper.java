/*
 * Turns an ad's configured placement (position code, margin unit, four margins, size and aspect
 * ratio) into concrete pixel margins, size and ratio for the current screen and orientation.
 * getLayoutInfo first measures the status bar height, the navigation bar height, the current
 * activity's visible display frame and the display metrics. It then branches on the position code
 * to compute each edge. The static helpers turn configured values into pixels, either as
 * ten-thousandths of a base length or as dp, apply defaults and floors, and derive a height from a
 * ratio. Unknown positions, missing metrics and any thrown error all give an empty AdLayoutParams.
 */
package cn.jiguang.ads.core;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.util.DisplayMetrics;

import cn.jiguang.ads.base.global.JAdGlobal;
import cn.jiguang.ads.base.log.Logger;

public class NativeAdLayoutHelper {
    /**
     * The input is only read and a new AdLayoutParams is returned. autoWidth only matters for
     * positions 11 and 12 in portrait. There, together with a negative marginLeft and a negative
     * ratio, it makes the box take the full available width, and it also stops a non-positive
     * ratio from being derived from the box.
     */
    public static AdLayoutParams getLayoutInfo(Context context, AdLayoutParams layoutParams, boolean autoWidth) {
        try {
            int type = layoutParams.getPosition();
            double aspectRatio = layoutParams.getRatio();
            int unit = layoutParams.getMarginType();
            int marginLeft = layoutParams.getMarginLeft();
            int marginTop = layoutParams.getMarginTop();
            int marginRight = layoutParams.getMarginRight();
            int marginBottom = layoutParams.getMarginBottom();
            int widthDp = layoutParams.getWidth();
            int heightDp = layoutParams.getHeight();

            // 获取状态栏
            int statusBarHeight = SystemUtil.getStatusBarHeight(context);
            // 判断是否存在虚拟按键
            int navigationBarHeight = NavigationBarUtil.getNavBarHeight(JAdGlobal.getCurrentActivity());

            // outRect is the visible display frame of the current activity's window. Several
            // branches use its left, right and bottom edges instead of the raw screen size.
            Rect outRect = new Rect();
            JAdGlobal.getCurrentActivity().getWindow().getDecorView().getWindowVisibleDisplayFrame(outRect);

            DisplayMetrics displayMetrics = SystemUtil.getDisplayMetrics(context);
            // Without metrics no branch can size anything, so the method returns an empty result
            // before reaching the switch.
            if (displayMetrics == null){
                return new AdLayoutParams();
            }

            int screenWidth = displayMetrics.widthPixels;
            int screenHeight = displayMetrics.heightPixels;
            int orientation = context.getResources().getConfiguration().orientation;

            Logger.d("JNativeAdRectHelper", "getLayoutInfo orientation:" + orientation + ", statusBarHeight:"+statusBarHeight
                    + ", navigationBarHeight:" + navigationBarHeight + ", rect:" + outRect.toString());

            // A branch leaves any value it does not set at 0. For positions 32, 11, 12 and 2, an
            // orientation other than portrait or landscape leaves every edge and size at 0, and
            // position 5 does the same for any orientation other than portrait.
            int left = 0, top = 0, right = 0, bottom = 0, width = 0, height = 0;

            switch (type) {
                // Left and top come from the margins, defaulting to 6dp and 60% of the screen
                // height, and the size defaults to 60x120dp. Right and bottom are the screen space
                // that remains, e.g. a 2000 px tall screen with no top margin gives top = 1200.
                case 31: // 左下角
                    left = resolveDimension(context, screenWidth, unit, marginLeft, SystemUtil.dpToPx(context, 6));
                    top = resolveDimension(context, screenHeight, unit, marginTop, (int) (screenHeight * 0.6));
                    width = dpOrDefault(context, widthDp, SystemUtil.dpToPx(context, 60));
                    height = dpOrDefault(context, heightDp, SystemUtil.dpToPx(context, 120));
                    right = screenWidth - left - width;
                    bottom = screenHeight - top - height;
                    // A non-positive configured ratio is replaced by the box's own width/height,
                    // e.g. a 180x360 px box gives 0.5.
                    if (aspectRatio <= 0.0) {
                        aspectRatio = (double) width / height;
                    }
                    break;

                case 32: // 右下角
                    // In landscape the navigation bar height is added to the right margin. The
                    // frame's left inset is also subtracted when placing the left edge.
                    if (orientation == Configuration.ORIENTATION_LANDSCAPE){
                        right = resolveDimension(context, screenWidth, unit, marginRight, SystemUtil.dpToPx(context, 6)) + navigationBarHeight;
                        top = resolveDimension(context, screenHeight, unit, marginTop, (int) (screenHeight * 0.6));
                        width = dpOrDefault(context, widthDp, SystemUtil.dpToPx(context, 60));
                        height = dpOrDefault(context, heightDp, SystemUtil.dpToPx(context, 120));
                        left = screenWidth - width - right - outRect.left;
                        bottom = screenHeight - top - height;
                        if (aspectRatio <= 0.0) {
                            aspectRatio = (double) width / height;
                        }
                    }else if (orientation == Configuration.ORIENTATION_PORTRAIT){
                        right = resolveDimension(context, screenWidth, unit, marginRight, SystemUtil.dpToPx(context, 6));
                        top = resolveDimension(context, screenHeight, unit, marginTop, (int) (screenHeight * 0.6));
                        width = dpOrDefault(context, widthDp, SystemUtil.dpToPx(context, 60));
                        height = dpOrDefault(context, heightDp, SystemUtil.dpToPx(context, 120));
                        left = screenWidth - width - right;
                        bottom = screenHeight - top - height;
                        if (aspectRatio <= 0.0) {
                            aspectRatio = (double) width / height;
                        }
                    }

                    break;

                // Position 12 anchors the box to the bottom. Width comes from the side margins,
                // height from the ratio, and top is whatever remains above the box and its bottom
                // margin.
                case 12:
                    if (orientation == Configuration.ORIENTATION_LANDSCAPE) { // 横屏
                        int availableWidth = outRect.right - outRect.left;
                        int availableHeight = outRect.bottom;
                        int contentWidth, contentHeight;

                        // Both side margins at -1 mean a box as wide as the available height,
                        // centred horizontally. For example, 2000 wide and 1000 high gives left =
                        // right = 500 and a content width of 1000.
                        if (marginLeft == -1 && marginRight == -1) {
                            int diff = availableWidth - availableHeight;
                            left = diff/2;
                            right = diff/2;
                            contentWidth = availableHeight;
                        } else {
                            left = resolveOffset(context, availableWidth, unit, marginLeft);
                            right = resolveOffset(context, availableWidth, unit, marginRight);
                            contentWidth = availableWidth - left - right;
                        }

                        // When there is no navigation bar, a fixed floor of 96 is used as a pixel
                        // value without dp conversion. A configured bottom margin can raise the
                        // bottom edge above this floor but never lower it below.
                        int adjustedBottomMargin = navigationBarHeight == 0 ? 96 : navigationBarHeight;
                        bottom = Math.max(adjustedBottomMargin, resolveDimension(context,availableHeight, unit, marginBottom, adjustedBottomMargin));

                        // With a non-positive ratio the height falls back to 85dp, and the ratio
                        // is then derived from the resulting box.
                        contentHeight = heightFromRatio(context, aspectRatio, contentWidth);
                        height = contentHeight;
                        width = contentWidth;
                        top = availableHeight - contentHeight - bottom;

                        if (aspectRatio <= 0.0) {
                            aspectRatio = (double) contentWidth / contentHeight;
                        }
                    }else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                        // Portrait uses the frame's right edge as the width and adds the
                        // navigation bar height to the frame bottom. Top is therefore measured
                        // against that extended height.
                        int availableWidth = outRect.right;
                        int availableHeight = outRect.bottom + navigationBarHeight;

                        left = resolveOffset(context, availableWidth, unit, marginLeft);
                        right = resolveOffset(context, availableWidth, unit, marginRight);
                        int adjustedBottomMargin = navigationBarHeight == 0 ? 96 : navigationBarHeight;
                        bottom = Math.max(adjustedBottomMargin, resolveDimension(context,availableHeight, unit, marginBottom, adjustedBottomMargin));

                        int contentWidth;
                        // The full available width is used only when autoWidth is set, marginLeft
                        // is negative and the ratio is strictly negative. A ratio of exactly 0
                        // still goes through computeSpace.
                        if (!autoWidth || marginLeft >= 0 || !(aspectRatio < 0.0)) {
                            contentWidth = computeSpace(context, availableWidth, availableHeight, left, right);
                        } else {
                            contentWidth = availableWidth;
                        }
                        int contentHeight = heightFromRatio(context, aspectRatio, contentWidth);

                        width = contentWidth;
                        height = contentHeight;
                        top = availableHeight - height - bottom;

                        // With autoWidth set, a non-positive ratio is returned unchanged instead
                        // of being derived from the computed box.
                        if (!autoWidth && aspectRatio <= 0.0) {
                            aspectRatio = (double) contentWidth / contentHeight;
                        }
                    }
                    break;

                // Position 11 mirrors 12 but anchors the box to the top. Top is at least the
                // status bar height, and bottom is the space left under the box.
                case 11:
                    if (orientation == Configuration.ORIENTATION_LANDSCAPE) { // 横屏
                        int availableWidth = outRect.right - outRect.left;
                        int availableHeight = outRect.bottom;
                        int contentWidth, contentHeight;

                        if (marginLeft == -1 && marginRight == -1) {
                            int diff = availableWidth - availableHeight;
                            left = diff/2;
                            right = diff/2;
                            contentWidth = availableHeight;
                        } else {
                            left = resolveOffset(context, availableWidth, unit, marginLeft);
                            right = resolveOffset(context, availableWidth, unit, marginRight);
                            contentWidth = availableWidth - left - right;
                        }

                        contentHeight = heightFromRatio(context, aspectRatio, contentWidth);
                        // The top margin defaults to the status bar height and is never allowed
                        // below it.
                        int adjustedTopMargin = Math.max(statusBarHeight, resolveDimension(context,availableHeight, unit, marginTop, statusBarHeight));

                        width = contentWidth;
                        height = contentHeight;
                        top = adjustedTopMargin;
                        bottom = availableHeight - adjustedTopMargin - contentHeight;

                        if (aspectRatio <= 0.0) {
                            aspectRatio = (double) contentWidth / contentHeight;
                        }
                    } else if (orientation == Configuration.ORIENTATION_PORTRAIT) { // 竖屏
                        int availableWidth = outRect.right;
                        // Unlike position 12, portrait here subtracts the navigation bar height
                        // from the frame bottom rather than adding it.
                        int availableHeight = outRect.bottom - navigationBarHeight;

                        left = resolveOffset(context, availableWidth, unit, marginLeft);
                        right = resolveOffset(context, availableWidth, unit, marginRight);
                        top =  Math.max(statusBarHeight, resolveDimension(context, availableHeight, unit, marginTop, statusBarHeight));

                        int contentWidth;

                        if (!autoWidth || marginLeft >= 0 || !(aspectRatio < 0.0)) {
                            contentWidth = computeSpace(context, availableWidth, availableHeight, left, right);
                        } else {
                            contentWidth = availableWidth;
                        }

                        int contentHeight = heightFromRatio(context, aspectRatio, contentWidth);
                        bottom = availableHeight - top - contentHeight;

                        width = contentWidth;
                        height = contentHeight;

                        if (!autoWidth && aspectRatio <= 0.0) {
                            aspectRatio = (double) contentWidth / contentHeight;
                        }
                    }
                    break;

                // Position 5 is sized only in portrait, and the input ratio passes through
                // unchanged. Width is the screen width minus the side margins. Height is
                // nine-sixteenths of the screen width plus 78dp, e.g. 1080 px gives 607.5 plus
                // 78dp in pixels, truncated.
                case 5:
                    if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                        left = resolveDimension(context, screenWidth, unit, marginLeft, 0);
                        right = resolveDimension(context, screenWidth, unit, marginRight, 0);
                        int availableHeight = outRect.bottom + navigationBarHeight;
                        // The bottom margin defaults to the navigation bar height and is never
                        // allowed below it.
                        bottom = Math.max(navigationBarHeight, resolveDimension(context, availableHeight, unit, marginBottom, navigationBarHeight));

                        width = screenWidth - left - right;
                        height = (int) (screenWidth * 0.5625F + SystemUtil.dpToPx(context, 78));
                        top = availableHeight - height - bottom;
                    }
                    break;

                // Margins default to 0, top defaults to the status bar height, and in portrait
                // bottom defaults to the navigation bar height. The box fills whatever space is
                // left.
                case 2: // 全屏样式, 横竖屏适配
                    if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                        left = resolveDimension(context, screenWidth, unit, marginLeft, 0);
                        right = resolveDimension(context, screenWidth, unit, marginRight, 0);
                        top = resolveDimension(context, screenHeight, unit, marginTop, statusBarHeight);
                        bottom = resolveDimension(context, screenHeight, unit, marginBottom, navigationBarHeight);
                        width = screenWidth - left - right;
                        height = screenHeight - top - bottom;
                    } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        left = resolveDimension(context, screenWidth, unit, marginLeft, 0);
                        right = resolveDimension(context, screenWidth, unit, marginRight, 0);
                        top = resolveDimension(context, screenHeight, unit, marginTop, statusBarHeight);
                        bottom = resolveDimension(context, screenHeight, unit, marginBottom, 0);
                        // In landscape the width also loses the frame's left inset and the
                        // navigation bar height.
                        width = screenWidth - left - right - outRect.left - navigationBarHeight;
                        height = screenHeight - top - bottom;
                    }
                    // The full-screen position always reports a ratio of -1, whatever was
                    // configured.
                    aspectRatio = -1;
                    break;

                default:
                    return new AdLayoutParams();
            }

            return new AdLayoutParams().
                    setMarginLeft(left).
                    setMarginTop(top).
                    setMarginRight(right).
                    setMarginBottom(bottom).
                    setWidth(width).
                    setHeight(height).
                    setRatio(aspectRatio);

        } catch (Throwable e) {
            // Any Throwable raised while measuring or computing is logged with its message. The
            // method then falls through to the empty result below.
            Logger.w("JNativeAdRectHelper", "getLayoutInfo failed "+e.getMessage());
        }

        return new AdLayoutParams();
    }

    /**
     * A negative configured value, or a unit other than 0 or 1, returns fallback unchanged. Unit 0
     * treats the value as ten-thousandths of base, e.g. 5000 with base 1080 gives 0.5 * 1080 =
     * 540. Unit 1 treats it as dp.
     */
    public static int resolveDimension(Context context, int base, int unit, int configured, int fallback) {
        if (configured < 0) return fallback;
        switch (unit) {
            case 0:
                return (int) ((float) (configured * 0.0001) * base);
            case 1:
                return SystemUtil.dpToPx(context, configured);
            default:
                return fallback;
        }
    }

    /**
     * Resolves a side margin with a 10dp default and clamps it at 0. Any result of at least 5 is
     * then reduced by 5, e.g. 200 ten-thousandths of 1000 gives 20, then 15. Results from 1 to 4
     * are kept as they are.
     */
    public static int resolveOffset(Context context, int base, int unit, int configured) {
        int resolved = Math.max(0, resolveDimension(context, base, unit, configured, SystemUtil.dpToPx(context, 10)));
        if (resolved != 0 && resolved >= 5) {
            resolved -= 5;
        }
        return resolved;
    }

    /**
     * Returns the width minus both margins, except when the area is wider than it is tall and both
     * margins are 0. In that case the height is used, e.g. 2000x1000 with no margins gives 1000.
     */
    public static int computeSpace(Context context, int width, int height, int left, int right) {
        return width <= height || left != 0 || right != 0 ? width - left - right : height;
    }

    /**
     * A non-positive ratio gives a fixed 85dp. Otherwise the height is (width - 10) / ratio
     * truncated, plus 15, e.g. width 1010 and ratio 2.0 give 500 + 15 = 515.
     */
    public static int heightFromRatio(Context context, double ratio, int width) {
        return ratio <= 0 ? SystemUtil.dpToPx(context, 85) : (int) ((width - 10) / ratio) + 15;
    }

    /**
     * A positive dp value is converted to pixels. Zero or a negative value returns defVal as
     * given, so callers pass defVal already in pixels.
     */
    public static int dpOrDefault(Context context, int dp, int defVal) {
        return dp <= 0 ? defVal : SystemUtil.dpToPx(context, dp);
    }
}
