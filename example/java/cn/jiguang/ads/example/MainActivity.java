/*
 * Builds a single screen with a native-ad container, an express-ad container and a text log, then
 * configures and initialises the SDK in onCreate. Each lifecycle change is forwarded to JAdApi
 * under one fixed page name. Three public load methods request native, express and notification
 * ads. Every success, exposure, click and error callback goes through report, which appends to the
 * received list that the test reads and to the on-screen log.
 */
package cn.jiguang.ads.example;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.jiguang.ads.nativ.api.JNativeAd;
import cn.jiguang.ads.nativ.api.JNativeAdApi;
import cn.jiguang.ads.nativ.api.JNativeAdSlot;
import cn.jiguang.ads.nativ.business.widget.JNativeExpressAdView;
import cn.jiguang.ads.nativ.callback.OnNativeAdEventListener;
import cn.jiguang.ads.nativ.callback.OnNativeAdLoadListener;
import cn.jiguang.ads.nativ.callback.OnNativeExpressAdListener;
import cn.jiguang.ads.nativ.callback.OnNativeExpressAdLoadListener;
import cn.jiguang.ads.notify.api.JNotifyAd;
import cn.jiguang.ads.notify.api.JNotifyAdApi;
import cn.jiguang.ads.notify.api.JNotifyAdSlot;
import cn.jiguang.ads.notify.callback.OnNotifyAdEventListener;
import cn.jiguang.ads.notify.callback.OnNotifyAdLoadListener;
import cn.jiguang.union.ads.base.api.JAdApi;
import cn.jiguang.union.ads.base.api.JAdConfig;
import cn.jiguang.union.ads.base.api.JAdError;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The example host app's one screen: starts the SDK and shows what comes back.
 */
public class MainActivity extends Activity {

    public static final String TAG = "JAdExample";
    public static final String PAGE = "home";

    /** What the app received, one line each. */
    public final List<String> received = new CopyOnWriteArrayList<>();
    public TextView log;
    public FrameLayout nativeContainer;
    public FrameLayout expressContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        nativeContainer = new FrameLayout(this);
        expressContainer = new FrameLayout(this);
        log = new TextView(this);
        // The native container has a fixed height of 300; the express container wraps its content,
        // so it takes the size of the view it is given.
        root.addView(nativeContainer, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 300));
        root.addView(expressContainer, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        root.addView(log);
        setContentView(root);

        // The configuration, with logging on, is passed before any init call, and the base JAdApi
        // is initialised before the native and notification modules.
        JAdApi.config(this, new JAdConfig.Builder().setLoggerEnable(true).build());
        JAdApi.init(this);
        JNativeAdApi.init(this);
        JNotifyAdApi.init(this);
        // Records the connection state at this moment; the test waits for the connection
        // separately.
        report("init done, tcp connected: " + JAdApi.isTcpConnected());
    }

    @Override
    protected void onResume() {
        super.onResume();
        JAdApi.onFragmentResumed(this, PAGE);
    }

    @Override
    protected void onPause() {
        // Pause and destroy are reported before the superclass call, and resume after it.
        JAdApi.onFragmentPaused(this, PAGE);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        JAdApi.onFragmentDestroyed(this, PAGE);
        super.onDestroy();
    }

    /** Loads native ads of the position and renders the first the developer's way, the second by the SDK. */
    public void loadNativeAd(String position) {
        // Asks for two ads so that both rendering paths can be exercised from one load.
        JNativeAdApi.loadNativeAd(this, new JNativeAdSlot.Builder().setAdPosition(position).setAdCount(2).build(), new OnNativeAdLoadListener() {
            @Override
            public void onLoaded(List<JNativeAd> ads) {
                for (JNativeAd ad : ads) {
                    // Expects every ad to carry at least one image; if the image list is empty,
                    // this line throws inside the callback.
                    report("native ad: " + ad.getTitle() + " / " + ad.getContent() + " / " + ad.getImageList().get(0).getUrl()
                            + " / button " + ad.getButtonText() + " / interaction " + ad.getInteractionType());
                }
                TextView title = new TextView(MainActivity.this);
                // The list is assumed to be non-empty; the first ad is always rendered the
                // developer's way.
                title.setText(ads.get(0).getTitle());
                nativeContainer.addView(title);
                // The container and the app's own title view are registered with the ad, so the
                // SDK knows which view on screen stands for this ad.
                ads.get(0).setOnNativeAdEventListener(nativeContainer, Collections.singletonList(title), new NativeEvents("developer render"));
                // The second ad is rendered by the SDK only if the server returned more than one
                // ad; otherwise only the developer path reports.
                if (ads.size() > 1) {
                    ads.get(1).setOnNativeAdEventListener(new NativeEvents("SDK render"));
                    ads.get(1).render();
                }
            }

            @Override
            public void onError(JAdError error) {
                report("native ad error " + error.getCode());
            }
        });
    }

    /**
     * Tags each event with the name of the rendering path, so the test can tell "developer render:
     * exposed" from "SDK render: exposed".
     */
    class NativeEvents extends OnNativeAdEventListener {
        final String way;

        NativeEvents(String way) {
            this.way = way;
        }

        @Override
        public void onAdExposed(JNativeAd nativeAd) {
            report(way + ": exposed " + nativeAd.getTitle());
        }

        @Override
        public void onAdClicked(View clickView) {
            report(way + ": clicked");
        }

        @Override
        public void onError(JAdError error, JNativeAd nativeAd) {
            report(way + ": error " + error.getCode());
        }
    }

    public void loadExpressAd(String position) {
        JNativeAdApi.loadNativeExpressAd(this, new JNativeAdSlot.Builder().setAdPosition(position).build(), new OnNativeExpressAdLoadListener() {
            @Override
            public void onLoaded(List<JNativeExpressAdView> views) {
                report("express ads: " + views.size());
                // Only the first express view is added and rendered; any further views are counted
                // in the report and then ignored.
                JNativeExpressAdView view = views.get(0);
                expressContainer.addView(view);
                view.setNativeExpressAdListener(new OnNativeExpressAdListener() {
                    @Override
                    public void onAdExposed(JNativeExpressAdView adView, int width, int height) {
                        report("express ad: exposed " + width + "x" + height + "dp");
                    }

                    @Override
                    public void onError(JAdError error, JNativeExpressAdView adView) {
                        report("express ad: error " + error.getCode());
                    }
                });
                // Render is called only after the view is in the container and its listener is
                // attached, the same order the native and notification paths use.
                view.render();
            }

            @Override
            public void onError(JAdError error) {
                report("express ad error " + error.getCode());
            }
        });
    }

    public void loadNotifyAd() {
        // The slot is built with no position or count set.
        JNotifyAdApi.loadNotifyAd(this, new JNotifyAdSlot.Builder().build(), new OnNotifyAdLoadListener() {
            @Override
            public void onLoaded(JNotifyAd ad) {
                report("notify ad: " + ad.getTitle() + " / " + ad.getContent());
                ad.setOnNotifyAdEventListener(new OnNotifyAdEventListener() {
                    @Override
                    public void onAdExposed() {
                        // Reports the title of every notification this app currently has active,
                        // not only this ad's. If none is active, nothing is reported and the
                        // test's wait times out.
                        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                        for (StatusBarNotification posted : manager.getActiveNotifications()) {
                            report("notification posted: " + posted.getNotification().extras.getString(Notification.EXTRA_TITLE));
                        }
                    }

                    @Override
                    public void onAdClicked() {
                        report("notify ad: clicked");
                    }
                });
                ad.render();
            }

            @Override
            public void onError(JAdError error) {
                report("notify ad error " + error.getCode());
            }
        });
    }

    /**
     * Callbacks may arrive off the main thread. The copy-on-write list lets the test thread read
     * while lines are added, and the TextView update is posted to the UI thread. The log view must
     * exist, so this can only be called after onCreate.
     */
    public void report(String line) {
        received.add(line);
        Log.i(TAG, line);
        runOnUiThread(() -> log.append(line + "\n"));
    }
}
