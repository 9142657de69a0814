/*
 * Tests notification ads from start to finish. It covers loading through JNotifyAdApi, rendering
 * as a system notification, taps routed through JTransparentActivity, feedback choices in the
 * custom layout, timed show and removal, and the timer that shows ads on connect. The shared load
 * listener adds ads to loaded and error codes to events, while the event listener adds exposed and
 * clicked. Tests that render their own ad give it message id 7100 and read its notification back
 * under that id; the timer's own notification is read under 7001.
 */
package cn.jiguang.ads.notify;

import static cn.jiguang.ads.SdkHarness.await;
import static cn.jiguang.ads.SdkHarness.logged;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.jiguang.ads.RunningApp;
import cn.jiguang.ads.base.component.JTransparentActivity;
import cn.jiguang.ads.core.AdPrefs;
import cn.jiguang.ads.core.NotifyAdBusiness;
import cn.jiguang.ads.core.NotifyEntity;
import cn.jiguang.ads.notify.api.JNotifyAd;
import cn.jiguang.ads.notify.api.JNotifyAdApi;
import cn.jiguang.ads.notify.api.JNotifyAdSlot;
import cn.jiguang.ads.notify.callback.OnNotifyAdEventListener;
import cn.jiguang.ads.notify.callback.OnNotifyAdLoadListener;
import cn.jiguang.union.ads.base.api.JAdApi;
import cn.jiguang.union.ads.base.api.JAdError;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class NotifyAdTest extends RunningApp {

    final List<JNotifyAd> loaded = new CopyOnWriteArrayList<>();
    final List<String> events = new CopyOnWriteArrayList<>();

    final OnNotifyAdLoadListener loadListener = new OnNotifyAdLoadListener() {
        @Override
        public void onLoaded(JNotifyAd ad) {
            loaded.add(ad);
        }

        @Override
        public void onError(JAdError error) {
            events.add("error " + error.getCode());
        }
    };

    final OnNotifyAdEventListener eventListener = new OnNotifyAdEventListener() {
        @Override
        public void onAdExposed() {
            events.add("exposed");
        }

        @Override
        public void onAdClicked() {
            events.add("clicked");
        }
    };

    NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    JNotifyAd load() {
        // Loads and errors are counted together, so the wait ends on whichever callback this call
        // produces; the result is the latest ad loaded in the test, or null if none has been.
        int before = loaded.size() + events.size();
        JNotifyAdApi.loadNotifyAd(activity, new JNotifyAdSlot.Builder().build(), loadListener);
        await("the load", () -> loaded.size() + events.size() > before);
        return loaded.isEmpty() ? null : loaded.get(loaded.size() - 1);
    }

    /** The ad loaded, under a message id of its own: the notify timer shows the same ad meanwhile. */
    NotifyEntity loadOwn() {
        NotifyEntity ad = (NotifyEntity) load();
        ad.messageId = "7100";
        return ad;
    }

    Notification shown() {
        return shadowOf(notifications()).getNotification(7100);
    }

    static void startTransparentActivity(PendingIntent pendingIntent) {
        // The content intent must point at JTransparentActivity, and creating that activity with
        // the saved intent plays the notification tap.
        Intent intent = shadowOf(pendingIntent).getSavedIntent();
        assertEquals(JTransparentActivity.class.getName(), intent.getComponent().getClassName());
        Robolectric.buildActivity(JTransparentActivity.class, intent).create();
    }

    /** The view of that name in the shown notification's layout, applied. */
    View shownView(String idName) {
        // The notification is fetched and its RemoteViews applied again on each call, so the views
        // show the notification as last posted.
        View root = shown().contentView.apply(app, new FrameLayout(app));
        return root.findViewById(app.getResources().getIdentifier(idName, "id", app.getPackageName()));
    }

    /** Clicks the view of that name in the shown notification. */
    void click(String idName) {
        shownView(idName).performClick();
        // The activity the click started is created by hand, because Robolectric only records the
        // start.
        Intent started = shadowOf(app).getNextStartedActivity();
        Robolectric.buildActivity(JTransparentActivity.class, started).create();
    }

    @Test
    public void loadGetsTheAdAndFailsWithoutLinkOrWhenSwitchedOff() throws Exception {
        JNotifyAd ad = load();
        assertEquals("Example notification", ad.getTitle());
        assertEquals("Tap to open the example page", ad.getContent());

        loaded.clear();
        // Switched off, the SDK fails the load with 7008; switched back on but without a link, it
        // fails with 7005.
        AdPrefs.setEnabled(app, false);
        load();
        AdPrefs.setEnabled(app, true);
        server.stop();
        await("the link down", () -> !JAdApi.isTcpConnected());
        load();
        assertEquals(List.of("error 7008", "error 7005"), events);
    }

    @Test
    public void renderPostsTheNotificationAndATapOpensTheLink() {
        JNotifyAd ad = loadOwn();
        ad.setOnNotifyAdEventListener(eventListener);
        ad.render();
        // Exposure comes with the posted notification, and the server later logs a 1018 report.
        await("the notification", () -> shown() != null && events.contains("exposed"));
        assertEquals("Example notification", shown().extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Tap to open the example page", shown().extras.getString(Notification.EXTRA_TEXT));
        await("the exposure report", () -> logged(server, "\"result\":1018"));

        startTransparentActivity(shown().contentIntent);
        await("the click", () -> events.contains("clicked") && logged(server, "\"result\":1000"));
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        // After the click callback and a 1000 report, the tap opens the ad's landing page as an
        // ACTION_VIEW intent.
        assertEquals("http://127.0.0.1:17601/files/landing.html", opened.getDataString());
        assertTrue(logged(server, "GET /monitor?event=notify_click&action=__ACTION_ID__"));
    }

    @Test
    @Config(qualifiers = "night")
    public void renderInDarkModePostsTheNotificationAsInLightMode() {
        JNotifyAd ad = loadOwn();
        ad.setOnNotifyAdEventListener(eventListener);
        ad.render();
        // Night-mode resources still have to give the same posted notification and title.
        await("the notification", () -> shown() != null && events.contains("exposed"));
        assertEquals("Example notification", shown().extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void feedbackOnAMiddleNotificationHidesTheMainPartWhileTheChoicesShow() throws Exception {
        NotifyEntity ad = loadOwn();
        // ssp_style 0x40 is set in the ad's extras JSON before render. With it, the main layout is
        // expected visible at first and gone once the choices show.
        ad.extras = new JSONObject(ad.extras).put("ssp_style", 0x40).toString();
        ad.render();
        await("the notification", () -> shown() != null && logged(server, "\"result\":1018"));
        assertEquals(View.VISIBLE, shownView("jad_notification_main_layout").getVisibility());

        // The header's expand control opens the feedback choices, read back from the updated
        // notification through shownView.
        click("jad_notification_header_expand");
        await("the choices", () -> shownView("jad_notification_fb_content").getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, shownView("jad_notification_main_layout").getVisibility());
    }

    @Test
    public void feedbackShowsTheChoicesAndAChoiceCancelsAndReports() {
        JNotifyAd ad = loadOwn();
        ad.render();
        await("the notification", () -> shown() != null && logged(server, "\"result\":1018"));

        click("jad_notification_header_expand");
        await("the choices", () -> shownView("jad_notification_fb_content").getVisibility() == View.VISIBLE);
        TextView first = (TextView) shownView("jad_notification_fb_content_no_like1");
        // This choice's text is what the feedback report carries later.
        assertEquals("不感兴趣", first.getText().toString());

        click("jad_notification_fb_content_no_like1");
        // Picking a choice cancels the notification and reports the choice's text as feedback.
        await("the cancel", () -> shown() == null);
        await("the feedback report", () -> logged(server, "\"feedback\":\"不感兴趣\""));
    }

    @Test
    public void beginAndEndTimesShowAndRemoveTheNotificationThen() {
        NotifyEntity ad = loadOwn();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        long now = System.currentTimeMillis();
        // Begin and end times are written as local yyyy-MM-dd HH:mm:ss strings, 2 and 5 seconds
        // ahead.
        ad.beginTime = format.format(new Date(now + 2000));
        ad.endTime = format.format(new Date(now + 5000));
        ad.render();
        // A 1035 report is logged while the notification is still held back.
        await("the delay report", () -> logged(server, "\"result\":1035"));
        assertNull(shown());
        await("the notification at its begin time", () -> shown() != null);
        // The formatted times drop milliseconds, so the show can come up to a second before now +
        // 2000, hence the 1 second bound, and likewise 4 seconds for the removal.
        assertTrue(System.currentTimeMillis() >= now + 1000);
        await("the removal at its end time", () -> shown() == null);
        assertTrue(System.currentTimeMillis() >= now + 4000);
    }

    @Test
    public void timerShowsAnAdOnConnectAndBacksOff() {
        // Once connected, the timer posts under id 7001 and counts one try with a 15000 ms delay;
        // after a second try the delay is 30000.
        await("the timer's notification", () -> timerShown() != null && NotifyAdBusiness.getInstance().retryCount == 1);
        assertEquals(15000, NotifyAdBusiness.getInstance().delayMillis);
        // Clearing the notifications lets the next tick's post be seen, and 15 seconds of looper
        // time make that tick due.
        notifications().cancelAll();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        await("the next tick", () -> timerShown() != null && NotifyAdBusiness.getInstance().retryCount == 2);
        assertEquals(30000, NotifyAdBusiness.getInstance().delayMillis);
    }

    Notification timerShown() {
        return shadowOf(notifications()).getNotification(7001);
    }
}
