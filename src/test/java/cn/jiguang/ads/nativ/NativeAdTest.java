package cn.jiguang.ads.nativ;

import static cn.jiguang.ads.SdkHarness.await;
import static cn.jiguang.ads.SdkHarness.logged;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;


import adserver.AdServer;
import cn.jiguang.ads.SdkHarness;
import cn.jiguang.ads.base.component.JAdActivity;
import cn.jiguang.ads.base.handler.JMessenger;
import cn.jiguang.ads.core.NativeAdRenderManager;
import cn.jiguang.ads.core.WebJsBridge;
import cn.jiguang.ads.example.MainActivity;
import cn.jiguang.ads.nativ.api.JNativeAd;
import cn.jiguang.ads.nativ.api.JNativeAdApi;
import cn.jiguang.ads.nativ.api.JNativeAdSlot;
import cn.jiguang.ads.nativ.callback.OnNativeAdEventListener;
import cn.jiguang.ads.nativ.callback.OnNativeAdLoadListener;
import cn.jiguang.union.ads.base.api.JAdApi;
import cn.jiguang.union.ads.base.api.JAdError;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class NativeAdTest {

    AdServer server;
    ActivityController<MainActivity> controller;
    MainActivity activity;
    final List<JNativeAd> loaded = new CopyOnWriteArrayList<>();
    final List<Integer> errors = new CopyOnWriteArrayList<>();

    final OnNativeAdLoadListener listener = new OnNativeAdLoadListener() {
        @Override
        public void onLoaded(List<JNativeAd> ads) {
            loaded.addAll(ads);
        }

        @Override
        public void onError(JAdError error) {
            errors.add(error.getCode());
        }
    };

    @Before
    public void setUp() throws Exception {
        SdkHarness.reset();
        server = SdkHarness.startServer();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        await("the link", JAdApi::isTcpConnected);
    }

    @After
    public void stopServer() throws Exception {
        server.stop();
    }

    @Test
    public void developerLoaderGetsTheAdsOfThePosition() {
        JNativeAdApi.loadNativeAd(activity, new JNativeAdSlot.Builder().setAdPosition("feed").setAdCount(2).build(), listener);
        await("the ads", () -> loaded.size() == 2 || !errors.isEmpty());
        assertEquals(List.of(), errors);
        JNativeAd ad = loaded.get(0);
        assertEquals("Example ad title", ad.getTitle());
        assertEquals("Example ad content", ad.getContent());
        assertEquals("http://127.0.0.1:17601/files/ad.png", ad.getImageList().get(0).getUrl());
        assertEquals("Example source", ad.getSource());
        assertEquals("查看详情", ad.getButtonText());
        assertEquals(2, ad.getInteractionType());
        assertEquals("立即下载", loaded.get(1).getButtonText());
        assertEquals(3, loaded.get(1).getInteractionType());
    }

    List<JNativeAd> load(String position) {
        JNativeAdApi.loadNativeAd(activity, new JNativeAdSlot.Builder().setAdPosition(position).build(), listener);
        await("the load", () -> !loaded.isEmpty() || !errors.isEmpty());
        return loaded;
    }

    @Test
    public void refusedPositionAndMissingLinkGiveTheirErrors() throws Exception {
        load("unknown");
        assertEquals(List.of(AdServer.NO_AD), errors);

        errors.clear();
        server.stop();
        await("the link down", () -> !JAdApi.isTcpConnected());
        load("feed");
        assertEquals(List.of(7005), errors);
    }

    @Test
    public void developerRenderExposesAndAClickHandsOff() {
        JNativeAd ad = load("feed").get(0);
        TextView title = new TextView(activity);
        activity.nativeContainer.addView(title);
        List<String> events = new CopyOnWriteArrayList<>();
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

        title.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        title.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 6, 6, 0));
        assertEquals(List.of("exposed", "clicked"), events);
        await("the landing page", () -> nextStarted(JAdActivity.class) != null);
        await("the click and transfer reports", () -> logged(server, "\"result\":1219") && logged(server, "\"result\":1214"));
        assertTrue(logged(server, "GET /monitor?event=click&action=__ACTION_ID__&duration="));
        assertTrue(logged(server, "&down=5,5&up=6,6"));
    }

    Intent started;

    Intent nextStarted(Class<?> activityClass) {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(activityClass.getName())) {
                started = intent;
            }
        }
        return started;
    }

    @Test
    public void sdkRenderPutsTheTemplateOnTheWindowAndTheBridgeReportsActions() {
        JNativeAd ad = load("feed").get(0);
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
        ad.render();
        await("exposure", () -> events.contains("exposed"));
        WebView webView = (WebView) NativeAdRenderManager.getInstance().renderedViews.get(ad.getSequence());
        assertSame(activity.getWindow().getDecorView(), webView.getParent());
        assertTrue(shadowOf(webView).getLastLoadedUrl().startsWith("file://"));
        WebJsBridge bridge = (WebJsBridge) shadowOf(webView).getJavascriptInterface("JPushWeb");
        assertTrue(bridge.getData().contains("Example ad title"));

        bridge.onAction(1, 1, 2, 3, 4);
        await("the click", () -> events.contains("clicked") && logged(server, "\"result\":1219"));
        bridge.onAction(0, 0, 0, 0, 0);
        await("the dismiss", () -> logged(server, "\"result\":1249") && webView.getParent() == null);
        assertTrue(logged(server, "\"result\":1210"));
    }

    @Test
    public void destroyRemovesTheRenderedAd() {
        JNativeAd ad = load("feed").get(0);
        ad.render();
        await("the render", () -> NativeAdRenderManager.getInstance().renderedViews.containsKey(ad.getSequence()));
        View webView = NativeAdRenderManager.getInstance().renderedViews.get(ad.getSequence());

        ad.destroy();
        await("the destroy", () -> !NativeAdRenderManager.getInstance().renderedViews.containsKey(ad.getSequence()));
        assertNull(webView.getParent());
    }

    @Test
    public void timerRendersAnSdkAdOnConnectAndAPausedPageStopsIt() {
        await("the timer ad", () -> logged(server, "link cmd35 native") && logged(server, "\"id\":\"9101\"") && logged(server, "\"result\":1210"));
        assertTrue("the next tick", JMessenger.getInstance().mainHandler.hasMessages(3013));
        controller.pause();
        await("the timer stopped", () -> !JMessenger.getInstance().mainHandler.hasMessages(3013));
    }
}
