/*
 * Turns clicks and touches on an express ad's views into calls on an AdClickCallback, passing
 * along the context and ad given at construction. Touch handling records the press position on
 * down and the release position on up, and judges a tap from the two. A null callback still lets
 * coordinates be recorded, but nothing is forwarded.
 */
package cn.jiguang.ads.core;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

/**
 * One instance serves as both click and touch listener for several views; the view id decides the
 * path: 1002 goes to onButtonClick, 1001 to onTap.
 */
public class AdClickListener implements View.OnClickListener, View.OnTouchListener {
    public Context mContext;
    /**
     * The down coordinates persist until the next ACTION_DOWN, so each up is compared against the
     * most recent press.
     */
    public int mDownX;
    public int mDownY;
    public int mUpX;
    public int mUpY;
    public NativeExpressAdImpl mExpressAd;
    public AdClickCallback mAdClickCallback;

    public AdClickListener(Context context, NativeExpressAdImpl expressAd, AdClickCallback callback) {
        this.mContext = context;
        this.mExpressAd = expressAd;
        this.mAdClickCallback = callback;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == 1002) {
            if (mAdClickCallback != null) {
                mAdClickCallback.onButtonClick(mContext, mExpressAd);
            }
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            mDownX = (int) event.getX();
            mDownY = (int) event.getY();
        }
        if (event.getAction() == MotionEvent.ACTION_UP) {
            mUpX = (int) event.getX();
            mUpY = (int) event.getY();
            if (mAdClickCallback != null) {
                // Each axis must move less than 10 pixels: down (100,200) and up (108,205) is a
                // tap, but up (110,200) is not.
                if (v.getId() == 1001) {
                    // 按下与抬起位置相近时视为点击
                    if (Math.abs(mUpX - mDownX) < 10 && Math.abs(mUpY - mDownY) < 10) {
                        mAdClickCallback.onTap(mContext, mExpressAd, mDownX, mDownY, mUpX, mUpY);
                    }
                }
            }
        }
        // Returning true consumes every touch event, so the view's own touch handling never sees
        // it.
        return true;
    }

    /**
     * onTap receives the raw down and up coordinates.
     */
    public interface AdClickCallback {
        void onButtonClick(Context context, NativeExpressAdImpl expressAd);
        void onTap(Context context, NativeExpressAdImpl expressAd, int downX, int downY, int upX, int upY);
    }

}
