/*
 * Acts as a host that configures the SDK and initialises only the native-ad module. It then checks
 * that a store ad's click, followed by the install of the promoted app, still produces the install
 * reports. It starts its own ad server after resetting the harness, loads only once the SDK's link
 * is up, and reuses the click and install helpers from the ad click test.
 */
package cn.jiguang.ads.transfer;

import static cn.jiguang.ads.SdkHarness.await;
import static cn.jiguang.ads.SdkHarness.logged;
import static cn.jiguang.ads.SdkHarness.nextStarted;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.widget.FrameLayout;

import adserver.AdServer;
import cn.jiguang.ads.SdkHarness;
import cn.jiguang.ads.base.global.JAdGlobal;
import cn.jiguang.ads.nativ.api.JNativeAd;
import cn.jiguang.ads.nativ.api.JNativeAdApi;
import cn.jiguang.ads.nativ.api.JNativeAdSlot;
import cn.jiguang.ads.nativ.callback.OnNativeAdLoadListener;
import cn.jiguang.union.ads.base.api.JAdApi;
import cn.jiguang.union.ads.base.api.JAdConfig;
import cn.jiguang.union.ads.base.api.JAdError;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A host that shows native ads only: it calls JAdApi.config and JNativeAdApi.init and nothing else.
 */
@RunWith(RobolectricTestRunner.class)
public class NativeOnlyHostTest {

    @Test
    public void theInstallOfAnAppThatANativeAdBroughtIsReported() throws Exception {
        // This class does not extend RunningApp, so it resets the harness and starts the server
        // itself.
        SdkHarness.reset();
        Application app = RuntimeEnvironment.getApplication();
        AdServer server = SdkHarness.startServer();
        try {
            JAdApi.config(app, new JAdConfig.Builder().build());
            JNativeAdApi.init(app);
            Activity host = Robolectric.buildActivity(Activity.class).setup().get();
            FrameLayout container = new FrameLayout(host);
            host.setContentView(container);
            // The load is issued only once the SDK reports a connected link.
            await("the link", JAdApi::isTcpConnected);

            // onError does nothing, so a failed load leaves this list empty and the wait for the
            // load never succeeds.
            List<JNativeAd> loaded = new CopyOnWriteArrayList<>();
            JNativeAdApi.loadNativeAd(host, new JNativeAdSlot.Builder().setAdPosition("market").setAdCount(1).build(), new OnNativeAdLoadListener() {
                @Override
                public void onLoaded(List<JNativeAd> ads) {
                    loaded.addAll(ads);
                }

                @Override
                public void onError(JAdError error) {
                }
            });
            await("the load", () -> !loaded.isEmpty());
            // Same store setup as in the store click test: the Xiaomi brand plus the
            // com.xiaomi.market package, so that the click starts the store with the details URI.
            ShadowBuild.setBrand("Xiaomi");
            AdClickTest.install(app, "com.xiaomi.market", null);
            AdClickTest.click(container, loaded.get(0));
            nextStarted(app, "market://details?id=com.example.market.app");

            AdClickTest.install(app, "com.example.market.app", null);
            app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.market.app")), JAdGlobal.getReceiverPermission(app));
            // The awaited pair is 1247 and 1467, the same pair as after the APK download.
            await("the install reports", () -> logged(server, "\"result\":1247") && logged(server, "\"result\":1467"));
        } finally {
            // Stops the server even if a wait or a step fails.
            server.stop();
        }
    }
}
