package cn.jiguang.union.ads.base.api;

import static cn.jiguang.ads.SdkHarness.await;
import static cn.jiguang.ads.SdkHarness.logged;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import adserver.AdServer;
import cn.jiguang.ads.SdkHarness;
import cn.jiguang.ads.base.log.JAdLogger;
import cn.jiguang.ads.base.observer.JObserverManager;
import cn.jiguang.ads.core.AdInitializer;
import cn.jiguang.ads.core.JAdObserver;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class JAdApiTest {

    AdServer server;

    @After
    public void stopServer() throws Exception {
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void initRegistersTheCoreObserverOnceAndConnects() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        server = SdkHarness.startServer();
        JAdApi.config(app, new JAdConfig.Builder().setLoggerEnable(true).build());
        assertFalse(JAdApi.isTcpConnected());

        JAdApi.init(app);
        JAdApi.init(app);

        assertEquals(1, JObserverManager.getInstance().observerQueue.size());
        assertTrue(JObserverManager.getInstance().observerQueue.peek() instanceof JAdObserver);
        assertNotNull("logger planted by the config", JAdLogger.tree);
        await("message 1000", () -> AdInitializer.getInstance().mainProcessInited && AdInitializer.getInstance().remoteProcessInited);
        await("the link", JAdApi::isTcpConnected);
        assertTrue(logged(server, "link login appKey=example-app-key"));
    }
}
