/*
 * Checks the SDK's startup through JAdApi against a fresh local ad server for each test.
 * Configuration plus a repeated init must register exactly one local observer, set the logger and
 * bring up the link with a login carrying the app key. A plain init must send the list and probe
 * HTTP requests. The harness is reset before each server start so that no test sees another's
 * state.
 */
package cn.jiguang.union.ads.base.api;

import static cn.jiguang.ads.SdkHarness.await;
import static cn.jiguang.ads.SdkHarness.logged;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import adserver.AdServer;
import cn.jiguang.ads.SdkHarness;
import cn.jiguang.ads.base.d.LoadedResource;
import cn.jiguang.ads.base.log.JAdLogger;
import cn.jiguang.ads.base.observer.JObserverManager;
import cn.jiguang.ads.core.AdInitializer;
import cn.jiguang.ads.core.JAdObserver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class JAdApiTest {

    AdServer server;

    @Before
    public void setUp() throws Exception {
        SdkHarness.reset();
        server = SdkHarness.startServer();
    }

    @After
    public void stopServer() throws Exception {
        server.stop();
    }

    @Test
    public void initRegistersTheLocalCoreObserverOnceAndConnects() {
        Application app = RuntimeEnvironment.getApplication();
        JAdApi.config(app, new JAdConfig.Builder().setLoggerEnable(true).build());
        // Configuration alone does not connect; the link only comes up after init.
        assertFalse(JAdApi.isTcpConnected());

        JAdApi.init(app);
        // Init is called twice so that the queue size asserted below shows the second call adds no
        // observer.
        JAdApi.init(app);

        // no dynamic package from the push core: the local observer
        assertTrue(LoadedResource.loadTried.get());
        assertNull(LoadedResource.loadedResource);
        assertEquals(1, JObserverManager.getInstance().observerQueue.size());
        assertSame(JAdObserver.class, JObserverManager.getInstance().observerQueue.peek().getClass());
        assertNotNull("logger planted by the config", JAdLogger.tree);
        // Both the main-process and remote-process flags must be set before the link is awaited.
        await("message 1000", () -> AdInitializer.getInstance().mainProcessInited && AdInitializer.getInstance().remoteProcessInited);
        await("the link", JAdApi::isTcpConnected);
        assertTrue(logged(server, "link login appKey=example-app-key"));
    }

    @Test
    public void listAndProbeRequestsReachTheServer() {
        Application app = RuntimeEnvironment.getApplication();
        JAdApi.init(app);
        await("the list request", () -> logged(server, "http list authorization=Basic "));
        // The probe must carry uid 10001 and a body that starts with the configured app key,
        // exactly as the server logs it.
        await("the probe request", () -> logged(server, "http probe uid=10001 {\"appkey\":\"example-app-key\""));
    }
}
