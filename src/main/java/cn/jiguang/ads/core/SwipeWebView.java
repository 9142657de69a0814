/*
 * A WebView that shows an ad page and reports the direction of each finger swipe to a listener
 * along with the ad. ACTION_DOWN stores the start point, and ACTION_UP classifies the movement as
 * 1 up, 2 down, 3 left, 4 right or 0 none. The listener is called on every release, even with 0,
 * and the event is then passed on to WebView.
 */
package cn.jiguang.ads.core;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.view.MotionEvent;
import android.webkit.WebSettings;
import android.webkit.WebView;

import cn.jiguang.union.ads.base.api.JAd;

@SuppressLint("SetJavaScriptEnabled")
public class SwipeWebView extends WebView {

    public interface SwipeListener {
        void onSwipe(Context context, int dir, JAd ad);
    }

    public final Context context;
    public final JAd ad;
    public final SwipeListener listener;
    public float downX = 0f;
    public float upX = 0f;
    public float downY = 0f;
    public float upY = 0f;

    /**
     * With no ad, no listener and default settings, swipes are tracked but never reported.
     */
    public SwipeWebView(Context context) {
        super(context);
        this.context = context;
        this.ad = null;
        this.listener = null;
    }

    public SwipeWebView(Context context, JAd ad, SwipeListener listener) {
        super(context);
        this.context = context;
        this.ad = ad;
        this.listener = listener;
        setBackgroundColor(Color.TRANSPARENT);
        WebSettings settings = getSettings();
        // Set web view setting
        settings.setSavePassword(false);
        settings.setAllowFileAccess(true);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setJavaScriptEnabled(true);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
            downY = event.getY();
        }
        int swipeDir = 0;
        if (event.getAction() == MotionEvent.ACTION_UP) {
            upX = event.getX();
            upY = event.getY();
            // Vertical moves over 50 px are tested first and need an angle from vertical under 45
            // degrees. For example, down (100,300) to up (120,200) is 100 up and 20 across, and
            // atan2(20,100) is about 11 degrees, so the result is 1. A move of 60 up and 100
            // across gives about 59 degrees and stays 0, because the horizontal branches are then
            // skipped.
            if (downY - upY > 50) {
                double theta = Math.atan2(Math.abs(upX - downX), Math.abs(upY - downY)) * 180 / Math.PI;
                if (theta < 45) {
                    swipeDir = 1;
                }
            } else if (upY - downY > 50) {
                double theta = Math.atan2(Math.abs(upX - downX), Math.abs(upY - downY)) * 180 / Math.PI;
                if (theta < 45) {
                    swipeDir = 2;
                }
            } else if (downX - upX > 50) {
                swipeDir = 3;
            } else if (upX - downX > 50) {
                swipeDir = 4;
            }
            if (listener != null) {
                listener.onSwipe(context, swipeDir, ad);
            }
        }
        return super.onTouchEvent(event);
    }
}
