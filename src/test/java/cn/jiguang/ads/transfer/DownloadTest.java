/*
 * Exercises the APK download that a click on the second feed ad starts. It covers the
 * notification's Pause, Resume and Install actions, the dialog on a mobile network, waiting with
 * no network until Wi-Fi comes up, cancelling by swipe, the hand-off to the installer, and the
 * reports. Before each test a package installer that takes content URIs of the APK type is
 * registered and the ad is loaded. The helpers set the active network and read the notification
 * under its fixed id. A last test runs a DownloadThread against a local HTTP server to check a
 * ranged resume.
 */
package cn.jiguang.ads.transfer;

import static cn.jiguang.ads.SdkHarness.await;
import static cn.jiguang.ads.SdkHarness.logged;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.jiguang.ads.RunningApp;
import cn.jiguang.ads.SdkHarness;
import cn.jiguang.ads.base.component.JTransparentActivity;
import cn.jiguang.ads.base.global.JAdGlobal;
import cn.jiguang.ads.core.DownloadConfig;
import cn.jiguang.ads.core.DownloadEntry;
import cn.jiguang.ads.core.DownloadThread;
import cn.jiguang.ads.core.UrlConnectTask;
import cn.jiguang.ads.nativ.api.JNativeAd;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPOutputStream;

/**
 * The APK download that a click on a download ad starts, its notification and its install.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest extends RunningApp {

    /**
     * MIME type of an APK. The installer filter accepts it, and installIntent matches started
     * intents by it.
     */
    static final String APK_TYPE = "application/vnd.android.package-archive";

    JNativeAd downloadAd;

    @Before
    public void loadTheDownloadAd() throws Exception {
        // a package installer the install intent resolves to
        ComponentName installer = new ComponentName("com.android.packageinstaller", "com.android.packageinstaller.InstallStart");
        // The install intent needs an activity that takes a VIEW of a content URI with the APK
        // type. Registration adds both the component and its filter.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(installer);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addDataScheme("content");
        filter.addDataType(APK_TYPE);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(installer, filter);
        // The second feed ad is the download ad; the first one opens a web page.
        downloadAd = loadNative("feed", 2).get(1);
    }

    /**
     * A negative type means no active network. Any other value installs a connected network of
     * that type, such as TYPE_WIFI or TYPE_MOBILE.
     */
    void network(int type) {
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(type < 0 ? null
                : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    Notification notification() {
        // Returns null when nothing is posted under that id, which is how the tests see that the
        // notification was cleared.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(9002);
    }

    /** The text of the notification's view of that name. */
    String text(String idName) {
        // The RemoteViews are applied to a new view on each call, so repeated reads inside await
        // see updates posted since the last read.
        View view = notification().contentView.apply(app, new FrameLayout(app));
        return ((TextView) view.findViewById(app.getResources().getIdentifier(idName, "id", app.getPackageName()))).getText().toString();
    }

    void clickAction() {
        View view = notification().contentView.apply(app, new FrameLayout(app));
        // Clicks the inflated jad_action button of the current notification; the label read by
        // text shows which action that is.
        view.findViewById(app.getResources().getIdentifier("jad_action", "id", app.getPackageName())).performClick();
    }

    static void open(PendingIntent pendingIntent) {
        // The pending intent is not sent. Its saved intent is replayed into the SDK's transparent
        // activity, which is only created, to act out a tap or a swipe.
        Robolectric.buildActivity(JTransparentActivity.class, shadowOf(pendingIntent).getSavedIntent()).create();
    }

    Intent installIntent() {
        // The next started intent with the APK type, that is, the hand-off to the installer.
        return SdkHarness.nextStarted(app, APK_TYPE);
    }

    @Test
    public void onWifiTheApkDownloadsPausesResumesAndGoesToTheInstaller() {
        network(ConnectivityManager.TYPE_WIFI);
        // On Wi-Fi the click starts downloading at once, and the notification first offers Pause.
        AdClickTest.click(activity, downloadAd);
        await("the progress notification", () -> notification() != null && "Pause".equals(text("jad_action")));
        assertEquals("Example download", text("jad_desc"));

        // The first click pauses the download and the label turns to Resume. The second click
        // resumes it, after which the download finishes and the installer is started.
        clickAction();
        await("the pause", () -> "Resume".equals(text("jad_action")));
        clickAction();
        Intent install = installIntent();
        // Only the prefix is really checked here: the file provider authority and the jad_download
        // path. The last segment is taken from the URI itself.
        assertEquals("content://cn.jiguang.ads.example.JAdFileProvider/jad_download/" + Uri.parse(install.getDataString()).getLastPathSegment(),
                install.getDataString());
        await("the install notification", () -> "Install".equals(text("jad_action")));
        await("the download and install reports", () -> logged(server, "\"result\":1245") && logged(server, "\"result\":1255"));

        // The package-added broadcast goes out with the SDK's receiver permission, so only
        // receivers that hold that permission get it.
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.download")), JAdGlobal.getReceiverPermission(app));
        await("the installed report", () -> logged(server, "\"result\":1247") && logged(server, "\"result\":1467"));
    }

    @Test
    public void onAMobileNetworkTheConfirmDialogAsksAndDeleteCancels() {
        network(ConnectivityManager.TYPE_MOBILE);
        AdClickTest.click(activity, downloadAd);
        // The dialog appears asynchronously, so the test polls for the latest dialog before
        // reading its message and buttons.
        await("the dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("You are not currently connected to WI-FI. Do you want to continue downloading?", shadowOf(dialog).getMessage().toString());
        assertEquals("cancel", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        assertEquals("download", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // Confirming starts the download just as on Wi-Fi.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await("the download", () -> notification() != null && "Pause".equals(text("jad_action")));

        // the notification swiped away (-1202): the download is cancelled
        open(notification().deleteIntent);
        // The cancel must both remove the notification and report its result.
        await("the cancel", () -> notification() == null && logged(server, "\"result\":1243"));
    }

    @Test
    public void aWaitingDownloadStartsOnWifiAndTheNotificationActionsWork() {
        // With no network the download waits, and its notification offers Resume instead of Pause.
        network(-1);
        AdClickTest.click(activity, downloadAd);
        await("the waiting notification", () -> notification() != null && "Resume".equals(text("jad_action")));

        network(ConnectivityManager.TYPE_WIFI);
        // The broadcast carries the same Wi-Fi info as the network just made active. After it, the
        // waiting download runs through to the installer.
        Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        change.putExtra(ConnectivityManager.EXTRA_NETWORK_INFO,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(change);
        // This first installer start comes from the finished download; the one checked after the
        // Install click is a second start.
        installIntent();
        await("the install button", () -> "Install".equals(text("jad_action")));
        // The finished notification is kept because its contentIntent is used after the
        // notification has been cleared.
        Notification done = notification();

        // Install (-1102) with the app not there yet: installs again and clears the notification
        clickAction();
        // The Install action starts the transparent activity, and its intent is turned into an
        // activity by hand so that the action runs.
        Robolectric.buildActivity(JTransparentActivity.class, SdkHarness.nextStarted(app, JTransparentActivity.class.getName())).create();
        installIntent();
        await("the notification cleared", () -> notification() == null);

        // a tap on it (-1201) once the app is there: the app opens
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.example.download");
        // A launcher intent makes the package present and launchable, resolving to
        // com.example.download.Main.
        AdClickTest.install(app, "com.example.download", launcher);
        open(done.contentIntent);
        assertEquals("com.example.download", SdkHarness.nextStarted(app, "com.example.download.Main").getComponent().getPackageName());
    }

    /**
     * A download that resumes by range, from a URL with no extension: the server's 206 is read,
     * and the bytes are stored as sent, not compressed; a stop from another thread interrupts
     * only the download's thread.
     */
    @Test
    public void aRangedDownloadResumesWithThePlainBytes() throws Exception {
        // The payload is 30000 bytes of 'a'. The first 1000 are written to the file beforehand,
        // which leaves 29000 for the thread to fetch.
        byte[] apk = new byte[30000];
        Arrays.fill(apk, (byte) 'a');
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/app", exchange -> {
            String range = exchange.getRequestHeaders().getFirst("Range");
            // The start offset is cut from a header such as bytes=1000-29999, which gives a body
            // running from index 1000 to the end.
            byte[] body = Arrays.copyOfRange(apk, range == null ? 0 : Integer.parseInt(range.replaceAll("bytes=(\\d+)-.*", "$1")), apk.length);
            // String.valueOf turns a missing header into the text null, so a request without
            // Accept-Encoding gets plain bytes. A request with gzip gets a compressed body
            // labelled with Content-Encoding.
            if (String.valueOf(exchange.getRequestHeaders().getFirst("Accept-Encoding")).contains("gzip")) {
                ByteArrayOutputStream zipped = new ByteArrayOutputStream();
                try (GZIPOutputStream out = new GZIPOutputStream(zipped)) {
                    out.write(body);
                }
                body = zipped.toByteArray();
                exchange.getResponseHeaders().add("Content-Encoding", "gzip");
            }
            // 206 answers a ranged request and 200 a full one. The declared length is that of the
            // body as sent, compressed or not.
            exchange.sendResponseHeaders(range == null ? 200 : 206, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        http.start();
        try {
            // Downloads are written under the app's cache directory.
            DownloadConfig.downloadPath = app.getCacheDir().getPath();
            DownloadEntry entry = new DownloadEntry();
            entry.downloadUrl = "http://127.0.0.1:" + http.getAddress().getPort() + "/app";
            // Both range flags are set, marking the entry as resumable.
            entry.isUseRange = entry.isSupportRange = true;
            File file = new File(entry.getSavePath());
            Files.write(file.toPath(), Arrays.copyOf(apk, 1000));
            List<String> events = new CopyOnWriteArrayList<>();
            // Index 0, with 1000 and apk.length - 1 (29999) matching the bytes already on disk and
            // the last byte's index. Only complete and error events are recorded, in a concurrent
            // list written from the worker thread.
            DownloadThread thread = new DownloadThread(app, entry, 0, 1000, apk.length - 1, new DownloadThread.DownloadListener() {
                public void onProgress(Context context, int index, int progress, boolean newProgress) {
                }

                public void onPause(Context context, int index) {
                }

                public void onResume(Context context, int index) {
                }

                public void onCancel(Context context, int index) {
                }

                public void onComplete(Context context, int index) {
                    events.add("complete");
                }

                public void onError(Context context, int index, String message) {
                    events.add(message);
                }

                public void onRetry(Context context, int index) {
                }
            });
            Thread worker = new Thread(thread);
            worker.start();
            // Joining the worker ensures every listener call has happened before the assertions
            // run.
            worker.join();
            assertEquals(List.of("complete"), events);
            // The file must equal the original bytes: the 1000 kept plus the 29000 appended.
            assertArrayEquals(apk, Files.readAllBytes(file.toPath()));

            thread.cancel();
            new UrlConnectTask(app, entry.downloadUrl, null).cancel();
            // Thread.interrupted also clears the flag, so a stray interrupt of the test thread
            // fails here instead of reaching later tests.
            assertFalse(Thread.interrupted());
        } finally {
            // Stops the server at once, whether or not the test passed.
            http.stop(0);
        }
    }
}
