/*
 * Tests AdReporter and MonitorLinkReporter against the local ad server after a fresh SDK init.
 * Each reported event is saved as a file in the event directory under FileStore's base directory.
 * The file is deleted once the server has the event; while the server is unreachable it stays
 * until the next connection uploads it. Monitor links are fetched with their __NAME__ macros
 * filled from the event.
 */
package cn.jiguang.ads.core;

import static cn.jiguang.ads.SdkHarness.await;
import static cn.jiguang.ads.SdkHarness.logged;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import adserver.AdServer;
import cn.jiguang.ads.SdkHarness;
import cn.jiguang.union.ads.base.api.JAdApi;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class AdReporterTest {

    Application app;
    AdServer server;

    @Before
    public void setUp() throws Exception {
        SdkHarness.reset();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void stopServer() throws Exception {
        if (server != null) {
            server.stop();
        }
    }

    int savedEvents() {
        // list returns null while the directory does not exist yet, which counts as no saved
        // events.
        String[] names = new File(FileStore.getInstance().getBaseDir(app), "event").list();
        return names == null ? 0 : names.length;
    }

    static ReportEvent event(int code) {
        // The server logs the ad position, here feed, as ad_code_name.
        return new ReportEvent().setAdInfo(new AdInfo().setId("9001").setSequence("seq-1").setAdPosition("feed")).setTag("home").setEventCode(code);
    }

    @Test
    public void eventReachesTheServerAndItsFileIsDeleted() throws Exception {
        server = SdkHarness.startServer();
        JAdApi.init(app);
        await("the link", JAdApi::isTcpConnected);

        AdReporter.reportMsg(app, event(1210));
        AdReporter.reportDetailed(app, "9002", 1219, "banner", 1, "home", null);

        await("the upload", () -> logged(server, "\"result\":1210") && logged(server, "\"result\":1219"));
        assertTrue(logged(server, "http event app_key=example-app-key"));
        assertTrue(logged(server, "\"ad_code_name\":\"feed\""));
        assertTrue(logged(server, "\"ad_code_name\":\"banner\""));
        await("the saved event deleted", () -> savedEvents() == 0);
    }

    @Test
    public void eventIsKeptWhileTheServerIsDownAndSentOnTheNextConnect() throws Exception {
        // No server is running yet, so the upload cannot succeed and the event has to stay on
        // disk.
        JAdApi.init(app);
        AdReporter.reportMsg(app, event(1219));
        await("the event saved", () -> savedEvents() == 1);
        // Half a second gives the failed upload attempt time to finish before the file count is
        // checked again.
        Thread.sleep(500);
        assertEquals("kept after the failed upload", 1, savedEvents());

        server = SdkHarness.startServer();
        await("the link", JAdApi::isTcpConnected);
        await("the history upload", () -> logged(server, "\"result\":1219"));
        await("the saved event deleted", () -> savedEvents() == 0);
    }

    @Test
    public void monitorLinkGetsItsMacrosFilled() throws Exception {
        server = SdkHarness.startServer();
        JAdApi.init(app);
        MonitorLinkReporter.reportMonitorLink(app, new MonitorEvent().setLinkType(2)
                .setMonitorLink("http://127.0.0.1:17601/monitor?action=__ACTION_ID__&duration=__IMPRESSION_DURATION__&down=__DOWN_X__,__DOWN_Y__&up=__UP_X__,__UP_Y__")
                .setTransferType(1480).setExposureDuration(3000).setTouchDownX(1).setTouchDownY(2).setTouchUpX(3).setTouchUpY(4));
        await("the monitor GET", () -> logged(server, "GET /monitor?action=1480&duration=3000&down=1,2&up=3,4"));
    }
}
