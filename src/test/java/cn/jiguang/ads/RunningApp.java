/*
 * Base for tests that need the example app running against the local ad server. Before each test
 * it clears the SDK's retained state, starts the server, builds and sets up MainActivity through
 * Robolectric, and waits until the SDK reports its TCP link. After each test it stops the server.
 * Subclasses load native ads through loadNative, which returns once a load succeeds or a new error
 * code lands in the shared errors list.
 */
package cn.jiguang.ads;

import static cn.jiguang.ads.SdkHarness.await;

import android.app.Application;

import adserver.AdServer;
import cn.jiguang.ads.example.MainActivity;
import cn.jiguang.ads.nativ.api.JNativeAd;
import cn.jiguang.ads.nativ.api.JNativeAdApi;
import cn.jiguang.ads.nativ.api.JNativeAdSlot;
import cn.jiguang.ads.nativ.callback.OnNativeAdLoadListener;
import cn.jiguang.union.ads.base.api.JAdApi;
import cn.jiguang.union.ads.base.api.JAdError;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tests that run the example app, started and linked to the ad server stand-in.
 */
public abstract class RunningApp {

    protected AdServer server;
    protected Application app;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;
    /**
     * Collects the error codes of every loadNative call in one test and is never cleared here, so
     * tests that expect a fresh list clear it themselves.
     */
    protected final List<Integer> errors = new CopyOnWriteArrayList<>();

    @Before
    public void startApp() throws Exception {
        // Reset comes first so that nothing the SDK kept from an earlier test's Application is
        // reused.
        SdkHarness.reset();
        app = RuntimeEnvironment.getApplication();
        server = SdkHarness.startServer();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        await("the link", JAdApi::isTcpConnected);
    }

    @After
    public void stopServer() throws Exception {
        server.stop();
    }

    /** Native ads of the position; a failed load leaves its code in {@link #errors}. */
    protected List<JNativeAd> loadNative(String position, int count) {
        List<JNativeAd> loaded = new CopyOnWriteArrayList<>();
        // The wait below compares against this count, so it ends on this call's own failure and
        // not on codes left by earlier loads.
        int before = errors.size();
        JNativeAdApi.loadNativeAd(activity, new JNativeAdSlot.Builder().setAdPosition(position).setAdCount(count).build(), new OnNativeAdLoadListener() {
            @Override
            public void onLoaded(List<JNativeAd> ads) {
                loaded.addAll(ads);
            }

            @Override
            public void onError(JAdError error) {
                errors.add(error.getCode());
            }
        });
        await("the load", () -> !loaded.isEmpty() || errors.size() > before);
        return loaded;
    }
}
