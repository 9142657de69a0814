/*
 * Exercises native ads of the example app end to end. It covers loading by position and its error
 * codes, rendering by the developer into their own views or by the SDK as a WebView template on
 * the window, and click hand-off. It also checks the reports seen in the server log, release on
 * page or ad destroy, per-page blocking and the timer-driven ad. Each test starts from a connected
 * SDK, loads ads through loadNative, then drives views or SDK internals such as
 * NativeAdRenderManager's maps and JMessenger's main handler and waits on their state.
 */
package cn.jiguang.ads.nativ;

import static cn.jiguang.ads.SdkHarness.await;
import static cn.jiguang.ads.SdkHarness.logged;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import adserver.AdServer;
import cn.jiguang.ads.RunningApp;
import cn.jiguang.ads.example.MainActivity;
import cn.jiguang.ads.SdkHarness;
import cn.jiguang.ads.base.component.JAdActivity;
import cn.jiguang.ads.base.handler.JMessenger;
import cn.jiguang.ads.core.AdMaterial;
import cn.jiguang.ads.core.CoreSettings;
import cn.jiguang.ads.core.NativeAdImpl;
import cn.jiguang.ads.core.NativeAdRenderHandler;
import cn.jiguang.ads.core.NativeAdRenderManager;
import cn.jiguang.ads.core.WebJsBridge;
import cn.jiguang.ads.nativ.api.JNativeAd;
import cn.jiguang.ads.nativ.callback.OnNativeAdEventListener;
import cn.jiguang.union.ads.base.api.JAdApi;
import cn.jiguang.union.ads.base.api.JAdError;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class NativeAdTest extends RunningApp {

    @Test
    public void developerLoaderGetsTheAdsOfThePosition() {
        // The feed position yields two ads that differ in button text and interaction type, 2 and
        // 3.
        List<JNativeAd> loaded = loadNative("feed", 2);
        assertEquals(List.of(), errors);
        assertEquals(2, loaded.size());
        JNativeAd ad = loaded.get(0);
        assertEquals("Example ad title", ad.getTitle());
        assertEquals("Example ad content", ad.getContent());
        assertEquals("http://127.0.0.1:17601/files/ad.png", ad.getImageList().get(0).getUrl());
        assertEquals("Example source", ad.getSource());
        assertEquals("查看详情", ad.getButtonText());
        assertEquals(2, ad.getInteractionType());
        assertEquals("立即下载", loaded.get(1).getButtonText());
        assertEquals(3, loaded.get(1).getInteractionType());
        // a material logged before its layout and images are set
        assertTrue(new AdMaterial().toString().contains("imageList=null"));
    }

    @Test
    public void refusedPositionAndMissingLinkGiveTheirErrors() throws Exception {
        // A position the server does not serve gives no ads and the server's NO_AD code.
        loadNative("unknown", 1);
        assertEquals(List.of(AdServer.NO_AD), errors);

        errors.clear();
        server.stop();
        // Once the SDK sees the link down, a load fails with 7005.
        await("the link down", () -> !JAdApi.isTcpConnected());
        loadNative("feed", 1);
        assertEquals(List.of(7005), errors);
    }

    @Test
    public void developerRenderExposesAndAClickHandsOff() {
        JNativeAd ad = loadNative("feed", 1).get(0);
        TextView title = new TextView(activity);
        activity.nativeContainer.addView(title);
        List<String> events = new CopyOnWriteArrayList<>();
        // The title is the only view passed as clickable, so the click callback can tell it apart
        // from the rest of the container.
        ad.setOnNativeAdEventListener(activity.nativeContainer, List.of(title), new OnNativeAdEventListener() {
            @Override
            public void onAdExposed(JNativeAd nativeAd) {
                events.add("exposed");
            }

            @Override
            public void onAdClicked(View clickView) {
                events.add(clickView == title ? "clicked" : "clicked elsewhere");
            }
        });
        await("exposure", () -> events.contains("exposed"));

        // A down at 5,5 and an up at 6,6 make one click, and the same points reappear as down=5,5
        // and up=6,6 in the monitor GET.
        title.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        title.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 6, 6, 0));
        assertEquals(List.of("exposed", "clicked"), events);
        // The hand-off shows up as a started JAdActivity.
        SdkHarness.nextStarted(app, JAdActivity.class.getName());
        await("the click and transfer reports", () -> logged(server, "\"result\":1219") && logged(server, "\"result\":1214"));
        assertTrue(logged(server, "GET /monitor?event=click&action=__ACTION_ID__&duration="));
        assertTrue(logged(server, "&down=5,5&up=6,6"));

        // the page destroyed lets go of the developer's container
        controller.pause().stop().destroy();
        // renderViews is keyed by the ad's sequence, and its entry goes once the destroyed page
        // has been handled.
        await("the page released", () -> !NativeAdRenderHandler.getInstance().renderViews.containsKey(ad.getSequence()));
    }

    @Test
    public void sdkRenderPutsTheTemplateOnTheWindowAndTheBridgeReportsActions() {
        JNativeAd ad = loadNative("feed", 1).get(0);
        assertTrue(ad.isValid());
        List<String> events = new CopyOnWriteArrayList<>();
        ad.setOnNativeAdEventListener(new OnNativeAdEventListener() {
            @Override
            public void onAdExposed(JNativeAd nativeAd) {
                events.add("exposed");
            }

            @Override
            public void onAdClicked(View clickView) {
                events.add("clicked");
            }
        });
        // render is given no container, so the SDK puts its own WebView on the activity's decor
        // view.
        ad.render();
        await("exposure", () -> events.contains("exposed"));
        WebView webView = (WebView) NativeAdRenderManager.getInstance().renderedViews.get(ad.getSequence());
        assertSame(activity.getWindow().getDecorView(), webView.getParent());
        assertTrue(shadowOf(webView).getLastLoadedUrl().startsWith("file://"));
        // The template page reaches the SDK through the JavaScript interface named JPushWeb, whose
        // getData carries the ad's content.
        WebJsBridge bridge = (WebJsBridge) shadowOf(webView).getJavascriptInterface("JPushWeb");
        assertTrue(bridge.getData().contains("Example ad title"));

        // An action with first argument 1 gives the click callback and a 1219 report. An action
        // with 0 then takes the WebView off the window with a 1249 report.
        bridge.onAction(1, 1, 2, 3, 4);
        await("the click", () -> events.contains("clicked") && logged(server, "\"result\":1219"));
        bridge.onAction(0, 0, 0, 0, 0);
        await("the dismiss", () -> logged(server, "\"result\":1249") && webView.getParent() == null);
        assertTrue(logged(server, "\"result\":1210"));
    }

    @Test
    public void anAdRefusedForAShownPositionLeavesThePositionTaken() {
        // Two separate loads give two ads for the same feed position.
        List<JNativeAd> ads = List.of(loadNative("feed", 1).get(0), loadNative("feed", 1).get(0));
        List<Integer> codes = new CopyOnWriteArrayList<>();
        OnNativeAdEventListener listener = new OnNativeAdEventListener() {
            @Override
            public void onAdExposed(JNativeAd nativeAd) {
                codes.add(0);
            }

            @Override
            public void onError(JAdError error, JNativeAd nativeAd) {
                codes.add(error.getCode());
            }
        };
        ads.get(0).setOnNativeAdEventListener(listener);
        ads.get(0).render();
        await("exposure", () -> codes.size() == 1);
        ads.get(1).setOnNativeAdEventListener(listener);
        // While the first ad is shown, rendering the second fails with 1338, and rendering it
        // again fails the same way, so a refused render does not free the position.
        ads.get(1).render();
        await("the refusal", () -> codes.size() == 2);
        ads.get(1).render();
        await("the second refusal", () -> codes.size() == 3);
        assertEquals(List.of(0, 1338, 1338), codes);
    }

    @Test
    public void aResumedPageOnTheBlackListAndOffTheWhiteListDropsAllItsAds() {
        List<JNativeAd> ads = loadNative("feed", 2);
        String page = "cn.jiguang.ads.example.Blocked";
        // Both ads are queued by hand under the page name, without any render.
        NativeAdRenderManager.getInstance().pendingQueuesByPage.put(page, new ConcurrentLinkedQueue<>(List.of((NativeAdImpl) ads.get(0), (NativeAdImpl) ads.get(1))));
        CoreSettings.setBlackList(app, Set.of(page));
        CoreSettings.setWhiteList(app, Set.of(MainActivity.class.getName()));
        // Message 1003 with the page name as extra is handled as that page resuming. The page is
        // on the black list and off the white list, so its whole queue is dropped.
        JMessenger.getInstance().dispatchMessage(app, 1003, null, page);
        await("the queue emptied", () -> !NativeAdRenderManager.getInstance().pendingQueuesByPage.containsKey(page));
    }

    @Test
    public void destroyRemovesTheRenderedAd() {
        JNativeAd ad = loadNative("feed", 1).get(0);
        ad.render();
        await("the render", () -> NativeAdRenderManager.getInstance().renderedViews.containsKey(ad.getSequence()));
        View webView = NativeAdRenderManager.getInstance().renderedViews.get(ad.getSequence());

        // destroy takes the SDK-rendered WebView off the window as well as out of renderedViews.
        ad.destroy();
        await("the destroy", () -> !NativeAdRenderManager.getInstance().renderedViews.containsKey(ad.getSequence()));
        assertNull(webView.getParent());
    }

    @Test
    public void timerRendersAnSdkAdOnConnectAndAPausedPageStopsIt() {
        // With no call from the test, the SDK's timer asks for a native ad once connected, renders
        // ad 9101 and reports 1210.
        await("the timer ad", () -> logged(server, "link cmd35 native") && logged(server, "\"id\":\"9101\"") && logged(server, "\"result\":1210"));
        // Message 3013 on the main handler is the timer's next tick, pending while the page is
        // resumed.
        assertTrue("the next tick", JMessenger.getInstance().mainHandler.hasMessages(3013));
        // The request's ad key wraps the page's class name and the tag home between $$ marks.
        assertTrue("the page", logged(server, "link cmd35 native adKey=$$" + MainActivity.class.getCanonicalName() + "&home$$"));
        // Pausing the activity removes the pending tick.
        controller.pause();
        await("the timer stopped", () -> !JMessenger.getInstance().mainHandler.hasMessages(3013));
    }
}
