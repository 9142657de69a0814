/*
 * Tests express native ads, which arrive as ready-made JNativeExpressAdView views. renderFirst
 * loads a position, waits for the given number of views, adds the first to the activity's express
 * container, sets the shared listener and renders it. The listener turns each callback into a
 * string in events, so tests compare whole sequences. An exposure records true only when the
 * reported width is positive and the height is at least 160.
 */
package cn.jiguang.ads.nativ;

import static cn.jiguang.ads.SdkHarness.await;
import static cn.jiguang.ads.SdkHarness.logged;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.jiguang.ads.RunningApp;
import cn.jiguang.ads.nativ.api.JNativeAdApi;
import cn.jiguang.ads.nativ.api.JNativeAdSlot;
import cn.jiguang.ads.nativ.business.widget.JNativeExpressAdView;
import cn.jiguang.ads.nativ.callback.OnNativeExpressAdListener;
import cn.jiguang.ads.nativ.callback.OnNativeExpressAdLoadListener;
import cn.jiguang.union.ads.base.api.JAdError;
import cn.jiguang.union.ads.base.api.JAdSize;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class NativeExpressAdTest extends RunningApp {

    final List<JNativeExpressAdView> views = new CopyOnWriteArrayList<>();
    final List<String> events = new CopyOnWriteArrayList<>();

    final OnNativeExpressAdListener listener = new OnNativeExpressAdListener() {
        @Override
        public void onAdExposed(JNativeExpressAdView adView, int width, int height) {
            events.add("exposed " + (width > 0 && height >= 160));
        }

        @Override
        public void onAdClicked(JNativeExpressAdView adView) {
            events.add("clicked");
        }

        @Override
        public void onAdClose(JNativeExpressAdView adView) {
            events.add("closed");
        }

        @Override
        public void onError(JAdError error, JNativeExpressAdView adView) {
            events.add("error " + error.getCode());
        }
    };

    JNativeExpressAdView renderFirst(String position, int count) {
        JNativeAdApi.loadNativeExpressAd(activity, new JNativeAdSlot.Builder().setAdPosition(position).setAdCount(count).build(),
                new OnNativeExpressAdLoadListener() {
                    @Override
                    public void onLoaded(List<JNativeExpressAdView> adList) {
                        views.addAll(adList);
                    }
                });
        // Waits for exactly count views, so any other number from the server ends in a timeout.
        await("the views", () -> views.size() == count);
        JNativeExpressAdView view = views.get(0);
        activity.expressContainer.addView(view);
        // The listener is set before render, so callbacks raised by the render reach events.
        view.setNativeExpressAdListener(listener);
        view.render();
        return view;
    }

    /**
     * Collects the text of every TextView below the view, depth first, to check what the ad shows.
     */
    static List<String> texts(View view, List<String> into) {
        if (view instanceof TextView) {
            into.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), into);
            }
        }
        return into;
    }

    @Test
    public void renderShowsTheAdAndTapAndCloseReachTheListener() {
        JNativeExpressAdView view = renderFirst("feed", 2);
        await("exposure", () -> events.contains("exposed true"));
        List<String> shown = texts(view, new ArrayList<>());
        assertTrue(shown.toString(), shown.contains("Example ad title") && shown.contains("Example ad content"));
        assertTrue(view.findViewById(1003) != null);

        // A short tap on the view is a click: the listener hears it and the server logs a 1214
        // report.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 12, 12, 0));
        await("the click hand-off", () -> events.contains("clicked") && logged(server, "\"result\":1214"));

        // Clicking view 1002 closes the ad, which ends the sequence with closed and empties the
        // view.
        view.findViewById(1002).performClick();
        assertEquals(List.of("exposed true", "clicked", "closed"), events);
        assertEquals(0, view.getChildCount());
    }

    @Test
    public void setAdSizeResizesAndDestroyEmptiesTheView() {
        JNativeExpressAdView view = renderFirst("feed", 1);
        await("exposure", () -> events.contains("exposed true"));
        // After a 320 by 300 layout, a 300 by 200 JAdSize sets the layout height to 200.
        view.layout(0, 0, 320, 300);
        view.setAdSize(new JAdSize(300, 200));
        assertEquals(200, view.getLayoutParams().height);
        // destroy removes every child and hides the view with GONE.
        view.destroy();
        assertEquals(0, view.getChildCount());
        assertEquals(View.GONE, view.getVisibility());
    }

    @Test
    @Config(qualifiers = "ldpi")
    public void theContainerHeightIsCheckedInDp() {
        // 150 px is 200 dp at this density
        activity.expressContainer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 150));
        renderFirst("feed", 1);
        // The first event has to be an exposure that passed the height check.
        await("the exposure", () -> !events.isEmpty());
        assertEquals(List.of("exposed true"), events);
    }

    @Test
    public void aMissingImageGivesAnError() {
        // The example data for feed_missing_image ends in error 1232 with no exposure.
        renderFirst("feed_missing_image", 1);
        await("the error", () -> !events.isEmpty());
        assertEquals(List.of("error 1232"), events);
    }
}
