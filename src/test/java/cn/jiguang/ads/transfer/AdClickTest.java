package cn.jiguang.ads.transfer;

import static cn.jiguang.ads.SdkHarness.await;
import static cn.jiguang.ads.SdkHarness.logged;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import adserver.AdServer;
import cn.jiguang.ads.SdkHarness;
import cn.jiguang.ads.base.component.JAdActivity;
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
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * What a click on a native ad does, by the ad's action type: web page, deeplink, WeChat mini
 * program, market.
 */
@RunWith(RobolectricTestRunner.class)
public class AdClickTest {

    AdServer server;
    Application app;
    MainActivity activity;
    final List<JNativeAd> loaded = new CopyOnWriteArrayList<>();
    final List<Integer> errors = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        SdkHarness.reset();
        app = RuntimeEnvironment.getApplication();
        server = SdkHarness.startServer();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        await("the link", JAdApi::isTcpConnected);
    }

    @After
    public void stopServer() throws Exception {
        server.stop();
    }

    void load(String position) {
        JNativeAdApi.loadNativeAd(activity, new JNativeAdSlot.Builder().setAdPosition(position).build(), new OnNativeAdLoadListener() {
            @Override
            public void onLoaded(List<JNativeAd> ads) {
                loaded.addAll(ads);
            }

            @Override
            public void onError(JAdError error) {
                errors.add(error.getCode());
            }
        });
        await("the load", () -> !loaded.isEmpty() || !errors.isEmpty());
    }

    /** The developer's own render: a click on the bound view hands the ad to the transfer. */
    static void click(MainActivity activity, JNativeAd ad) {
        View view = new TextView(activity);
        activity.nativeContainer.addView(view);
        ad.setOnNativeAdEventListener(activity.nativeContainer, List.of(view), new OnNativeAdEventListener() {
            @Override
            public void onAdExposed(JNativeAd nativeAd) {
            }
        });
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    /** The next activity started whose component class name, data or type is {@code what}. */
    static Intent nextStarted(Application app, String what) {
        Intent[] found = new Intent[1];
        await(what, () -> {
            Intent intent;
            while (found[0] == null && (intent = shadowOf(app).getNextStartedActivity()) != null) {
                if ((intent.getComponent() != null && intent.getComponent().getClassName().equals(what))
                        || what.equals(intent.getDataString()) || what.equals(intent.getType())) {
                    found[0] = intent;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    static void install(Application app, String packageName, Intent handled) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(app.getPackageManager()).installPackage(info);
        if (handled != null) {
            ResolveInfo resolveInfo = new ResolveInfo();
            resolveInfo.activityInfo = new ActivityInfo();
            resolveInfo.activityInfo.packageName = packageName;
            resolveInfo.activityInfo.name = packageName + ".Main";
            shadowOf(app.getPackageManager()).addResolveInfoForIntent(handled, resolveInfo);
        }
    }

    @Test
    public void webPageOpensWithTitleAndProgressAndBackAndCloseFinishIt() {
        load("feed");
        click(activity, loaded.get(0));
        Intent intent = nextStarted(app, JAdActivity.class.getName());
        ActivityController<JAdActivity> controller = Robolectric.buildActivity(JAdActivity.class, intent).setup();
        Activity page = controller.get();
        FrameLayout view = page.findViewById(app.getResources().getIdentifier("jad_view", "id", app.getPackageName()));
        WebView webView = (WebView) view.getChildAt(0);
        assertEquals("http://127.0.0.1:17601/files/landing.html", shadowOf(webView).getLastLoadedUrl());

        // the page's title, as a loaded page would give it
        ReflectionHelpers.setField(shadowOf(webView), "originalUrl", "Example landing page");
        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 40);
        TextView title = page.findViewById(app.getResources().getIdentifier("jad_title", "id", app.getPackageName()));
        ProgressBar progress = page.findViewById(app.getResources().getIdentifier("jad_progressbar", "id", app.getPackageName()));
        assertEquals("Example landing page", title.getText().toString());
        assertEquals(40, progress.getProgress());
        await("the transfer report", () -> logged(server, "\"result\":1214"));

        shadowOf(webView).setCanGoBack(true);
        page.onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        shadowOf(webView).setCanGoBack(false);
        page.onBackPressed();
        assertTrue("no history: back finishes", page.isFinishing());
        Activity again = Robolectric.buildActivity(JAdActivity.class, intent).setup().get();
        again.findViewById(app.getResources().getIdentifier("jad_close", "id", app.getPackageName())).performClick();
        assertTrue(again.isFinishing());
    }

    @Test
    public void deeplinkStartsTheAppThatResolvesIt() {
        Intent open = new Intent(Intent.ACTION_VIEW, Uri.parse("example://open")).setPackage("com.example.target");
        install(app, "com.example.target", open);
        load("deeplink");
        click(activity, loaded.get(0));
        Intent started = nextStarted(app, "example://open");
        assertEquals("com.example.target", started.getPackage());
        await("the transfer report", () -> logged(server, "\"result\":1214"));
    }

    @Test
    public void deeplinkWithoutItsAppAndWeChatAbsentReportTheirChecks() {
        load("deeplink");
        assertEquals(List.of(1489), errors);
        await("the deeplink check", () -> logged(server, "\"id\":\"9004\"") && logged(server, "\"result\":1208"));
        errors.clear();
        load("wechat");
        assertEquals(List.of(1489), errors);
        await("the WeChat check", () -> logged(server, "\"result\":1221"));
    }

    @Test
    public void marketStartsTheStoreAndTracksTheInstall() {
        ShadowBuild.setBrand("Xiaomi");
        install(app, "com.xiaomi.market", null);
        load("market");
        click(activity, loaded.get(0));
        Intent store = nextStarted(app, "market://details?id=com.example.market.app");
        assertEquals("com.xiaomi.market", store.getPackage());
        await("the market report", () -> logged(server, "\"result\":1480"));

        install(app, "com.example.market.app", null);
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.market.app")));
        await("the install reports", () -> logged(server, "\"result\":1482") && logged(server, "\"result\":1467"));
    }
}
