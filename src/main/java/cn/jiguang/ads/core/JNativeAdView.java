/*
 * Ad container view that turns Android attach, detach, focus and visibility callbacks into calls
 * on one StatusListener, which also totals how long the ad has been shown. The view only forwards
 * events. The listener's final setVisible and getVisibleTime keep the timing, and subclasses
 * supply the attach and detach reactions. A listener set after the view has already attached or
 * detached is brought up to date at once.
 */
package cn.jiguang.ads.core;

import android.content.Context;
import android.content.res.Configuration;
import android.os.SystemClock;
import android.view.View;
import android.widget.FrameLayout;

import cn.jiguang.ads.base.log.Logger;

import java.util.concurrent.atomic.AtomicLong;

/**
 * description: 信息流广告容器
 */

public class JNativeAdView extends FrameLayout {

    public static final String TAG = "JNativeAdView";
    public StatusListener mListener;
    /**
     * Boxed so that null can mean neither attach nor detach has happened yet; setOnStatusListener
     * relies on that to skip the replay.
     */
    public Boolean isAttached;

    public JNativeAdView(Context context) {
        super(context);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        isAttached = true;
        Logger.d(TAG, "onAttachedToWindow");
        if (mListener != null) {
            mListener.onAttached();
            mListener.setVisible(true);
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        Logger.d(TAG, "onDetachedFromWindow");
        // Visibility is closed before onDetached runs, so the listener's time total is final by
        // then.
        if (isAttached && mListener != null) {
            mListener.setVisible(false);
            mListener.onDetached();
        }
        isAttached = false;
    }

    @Override
    public void onStartTemporaryDetach() {
        super.onStartTemporaryDetach();
        Logger.d(TAG, "onStartTemporaryDetach");
        if (mListener != null) {
            mListener.onTemporaryDetach();
        }
    }

    @Override
    public void onFinishTemporaryDetach() {
        super.onFinishTemporaryDetach();
        Logger.d(TAG, "onFinishTemporaryDetach");
        if (mListener != null) {
            mListener.onTemporaryReattach();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (mListener != null) {
            mListener.onConfigChanged(newConfig);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        Logger.d(TAG, "onWindowFocusChanged, isChanged: " + hasWindowFocus);
        if (mListener != null) {
            // Counts as shown only while the window has focus and this view is VISIBLE; losing
            // either one stops the clock.
            mListener.setVisible(hasWindowFocus && getVisibility() == View.VISIBLE);
        }
    }

    @Override
    public void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        Logger.d(TAG, "onVisibilityChanged, visible: " + visibility);
        if (mListener != null) {
            // visibility belongs to changedView, which may be this view or an ancestor, so the
            // reported value is used rather than getVisibility().
            mListener.setVisible(hasWindowFocus() && visibility == View.VISIBLE);
        }
    }

    @Override
    public void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        Logger.d(TAG, "onWindowVisibilityChanged, visible: " + visibility);
        if (mListener != null) {
            mListener.setVisible(hasWindowFocus() && visibility == View.VISIBLE);
        }
    }

    /**
     * 获取当前广告容器状态监听器
     */
    public StatusListener getOnStatusListener() {
        return mListener;
    }

    /**
     * 注册广告容器状态监听
     */
    public void setOnStatusListener(StatusListener listener) {
        mListener = listener;
        //扩展功能，当之前未监听到的状态，在注册监听后再补充一次
        if (listener != null && isAttached != null) {
            // Replays the last known state in the same order the callbacks use: onAttached then
            // setVisible(true), or setVisible(false) then onDetached.
            if (isAttached) {
                listener.onAttached();
                listener.setVisible(true);
            } else {
                listener.setVisible(false);
                listener.onDetached();
            }
        }
    }

    public static abstract class StatusListener {

        /**
         * -1 means not currently visible. Otherwise it holds the elapsedRealtime at which the
         * current visible stretch began.
         */
        public final AtomicLong visibleStart = new AtomicLong(-1);
        public final AtomicLong accumulatedTime = new AtomicLong(0);
        public boolean visible = false;

        public final void setVisible(boolean show) {
            // A repeated value returns early, so the many overlapping callbacks cannot restart a
            // stretch or count it twice.
            if (visible == show) {
                return;
            }
            visible = show;
            if (show) {
                if (visibleStart.get() == -1) {
                    visibleStart.set(SystemClock.elapsedRealtime());
                }
            } else {
                if (visibleStart.get() != -1) {
                    // Example: shown at 1000 ms and hidden at 4000 ms adds 3000 ms.
                    // elapsedRealtime keeps counting through deep sleep and ignores wall-clock
                    // changes.
                    accumulatedTime.set(accumulatedTime.get() + (SystemClock.elapsedRealtime() - visibleStart.get()));
                }
                visibleStart.set(-1);
            }
        }

        /**
         * 当广告容器被添加到 window 的时候
         */
        public abstract void onAttached();

        /**
         * 当广告容器脱离 window 的时候
         */
        public abstract void onDetached();

        /**
         * 当广告容器临时脱离 window 的时候
         */
        public abstract void onTemporaryDetach();

        /**
         * 当广告容器临时脱离后重新回到 window 的时候
         */
        public abstract void onTemporaryReattach();

        /**
         * 当广告容器配置变化的时候
         */
        public void onConfigChanged(Configuration newConfig){}

        /**
         * 获取广告容器在前台展示时长
         * @return 单位毫秒
         */
        public final long getVisibleTime() {
            // Adds the open stretch, if any, to the closed total. With 3000 ms stored and a
            // stretch begun at 5000, a call at 6000 returns 4000.
            long result = accumulatedTime.get();
            if (visibleStart.get() != -1) {
                result += (SystemClock.elapsedRealtime() - visibleStart.get());
            }
            return result;
        }
    }
}
