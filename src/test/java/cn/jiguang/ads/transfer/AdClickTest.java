/*
 * Drives a click on a loaded native ad through each action type and checks what the SDK starts and
 * reports. The web page case covers the SDK's page activity with its title, progress, back and
 * close handling. The deeplink case checks that an installed app resolves the link, and another
 * test checks the deeplink and mini-program results at load time when their apps are absent. The
 * store case covers the jump to the store and the install tracking that follows it. The static
 * helpers click and install bind an ad to a view and fake an installed package, and the download
 * and native-only host tests reuse them.
 */
package cn.jiguang.ads.transfer;

import static cn.jiguang.ads.SdkHarness.await;
import static cn.jiguang.ads.SdkHarness.logged;
import static cn.jiguang.ads.SdkHarness.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.jiguang.ads.RunningApp;
import cn.jiguang.ads.base.component.JAdActivity;
import cn.jiguang.ads.base.global.JAdGlobal;
import cn.jiguang.ads.core.WechatTransferInfo;
import cn.jiguang.ads.example.MainActivity;
import cn.jiguang.ads.nativ.api.JNativeAd;
import cn.jiguang.ads.nativ.callback.OnNativeAdEventListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/**
 * What a click on a native ad does, by the ad's action type: web page, deeplink, WeChat mini
 * program, market.
 */
@RunWith(RobolectricTestRunner.class)
public class AdClickTest extends RunningApp {

    /** The developer's own render: a click on the bound view hands the ad to the transfer. */
    static void click(MainActivity activity, JNativeAd ad) {
        // Binds to the example activity's native container, so the touch lands on a view that the
        // activity is showing.
        click(activity.nativeContainer, ad);
    }

    /**
     * Adds a fresh TextView to the container and registers it as the ad's only clickable view. It
     * then feeds the view a down and an up event at (1, 1), which together make the full gesture
     * of a click. The exposure callback is left empty because these tests look only at what the
     * click starts.
     */
    static void click(ViewGroup container, JNativeAd ad) {
        View view = new TextView(container.getContext());
        container.addView(view);
        ad.setOnNativeAdEventListener(container, List.of(view), new OnNativeAdEventListener() {
            @Override
            public void onAdExposed(JNativeAd nativeAd) {
            }
        });
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    /**
     * Fakes an installed package in the shadow package manager. When handled is given, that exact
     * intent also resolves to an activity named after the package plus .Main, so
     * com.example.target resolves to com.example.target.Main. Passing null only makes the package
     * known.
     */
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
        // The first feed ad opens a web page. The SDK's activity intent is picked from the started
        // intents and replayed through a full activity lifecycle.
        click(activity, loadNative("feed", 1).get(0));
        Intent intent = nextStarted(app, JAdActivity.class.getName());
        ActivityController<JAdActivity> controller = Robolectric.buildActivity(JAdActivity.class, intent).setup();
        Activity page = controller.get();
        // Widgets are looked up by resource name because their ids come from the SDK's resources
        // in the app package. jad_view holds the WebView as its first child.
        FrameLayout view = page.findViewById(app.getResources().getIdentifier("jad_view", "id", app.getPackageName()));
        WebView webView = (WebView) view.getChildAt(0);
        assertEquals("http://127.0.0.1:17601/files/landing.html", shadowOf(webView).getLastLoadedUrl());
        // Mixed content must be refused even though the landing page itself is plain http on the
        // local server.
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, webView.getSettings().getMixedContentMode());
        // progress while the page has no title yet
        ReflectionHelpers.setField(shadowOf(webView), "originalUrl", null);
        // This first callback only exercises the no-title path; nothing is asserted until the next
        // update.
        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 10);

        // the page's title, as a loaded page would give it
        ReflectionHelpers.setField(shadowOf(webView), "originalUrl", "Example landing page");
        // At 40 the title view must show the page title and the bar must show exactly the reported
        // progress.
        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 40);
        TextView title = page.findViewById(app.getResources().getIdentifier("jad_title", "id", app.getPackageName()));
        ProgressBar progress = page.findViewById(app.getResources().getIdentifier("jad_progressbar", "id", app.getPackageName()));
        assertEquals("Example landing page", title.getText().toString());
        assertEquals(40, progress.getProgress());
        await("the transfer report", () -> logged(server, "\"result\":1214"));

        // another ad opened on top of the page takes its place
        controller.newIntent(intent);
        // The replaced WebView must be destroyed. The lookup is repeated because the container now
        // holds a new WebView.
        assertTrue(shadowOf(webView).wasDestroyCalled());
        view = page.findViewById(app.getResources().getIdentifier("jad_view", "id", app.getPackageName()));
        webView = (WebView) view.getChildAt(0);

        // Back first steps back in the WebView history (one goBack call) and finishes the activity
        // only once there is no history left.
        shadowOf(webView).setCanGoBack(true);
        page.onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        shadowOf(webView).setCanGoBack(false);
        page.onBackPressed();
        assertTrue("no history: back finishes", page.isFinishing());
        // A second activity built from the same intent tests the close button on its own, since
        // the first page is already finishing.
        Activity again = Robolectric.buildActivity(JAdActivity.class, intent).setup().get();
        again.findViewById(app.getResources().getIdentifier("jad_close", "id", app.getPackageName())).performClick();
        assertTrue(again.isFinishing());
    }

    @Test
    public void deeplinkStartsTheAppThatResolvesIt() {
        // The intent carries the target package, and install registers this exact intent as
        // resolvable to that package.
        Intent open = new Intent(Intent.ACTION_VIEW, Uri.parse("example://open")).setPackage("com.example.target");
        install(app, "com.example.target", open);
        click(activity, loadNative("deeplink", 1).get(0));
        Intent started = nextStarted(app, "example://open");
        assertEquals("com.example.target", started.getPackage());
        await("the transfer report", () -> logged(server, "\"result\":1214"));
    }

    @Test
    public void deeplinkWithoutItsAppAndWeChatAbsentReportTheirChecks() {
        // Nothing is installed, so loading a deeplink ad records error 1489 in the shared error
        // list. The server log must then show event id 9004 with result 1208.
        loadNative("deeplink", 1);
        assertEquals(List.of(1489), errors);
        await("the deeplink check", () -> logged(server, "\"id\":\"9004\"") && logged(server, "\"result\":1208"));
        // The list is cleared so that the error from the WeChat load is checked on its own.
        errors.clear();
        loadNative("wechat", 1);
        assertEquals(List.of(1489), errors);
        await("the WeChat check", () -> logged(server, "\"result\":1221"));

        // WeChat there, with an open SDK too old for mini programs
        PackageInfo weChat = new PackageInfo();
        weChat.packageName = "com.tencent.mm";
        weChat.applicationInfo = new ApplicationInfo();
        weChat.applicationInfo.packageName = weChat.packageName;
        weChat.applicationInfo.metaData = new Bundle();
        weChat.applicationInfo.metaData.putInt("com.tencent.mm.BuildInfo.OPEN_SDK_VERSION", 0x25010000);
        shadowOf(app.getPackageManager()).installPackage(weChat);
        // The package is present and its meta-data carries an open SDK version, yet the readiness
        // check must still return false for that value.
        assertFalse(WechatTransferInfo.isWechatOpenSdkReady(app));
    }

    @Test
    public void marketStartsTheStoreAndTracksTheInstall() {
        ShadowBuild.setBrand("Xiaomi");
        install(app, "com.xiaomi.market", null);
        click(activity, loadNative("market", 1).get(0));
        Intent store = nextStarted(app, "market://details?id=com.example.market.app");
        assertEquals("com.xiaomi.market", store.getPackage());
        await("the market report", () -> logged(server, "\"result\":1480"));

        install(app, "com.example.market.app", null);
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.market.app")), JAdGlobal.getReceiverPermission(app));
        await("the install reports", () -> logged(server, "\"result\":1482") && logged(server, "\"result\":1467"));
    }
}
