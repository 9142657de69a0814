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
import android.content.Context;
import android.os.Bundle;

import adserver.AdServer;
import cn.jiguang.ads.SdkHarness;
import cn.jiguang.ads.base.d.LoadedResource;
import cn.jiguang.ads.base.global.JAdGlobal;
import cn.jiguang.ads.base.log.JAdLogger;
import cn.jiguang.ads.base.observer.JObserver;
import cn.jiguang.ads.base.observer.JObserverManager;
import cn.jiguang.ads.core.AdInitializer;
import cn.jiguang.ads.core.CoreSettings;
import cn.jiguang.ads.core.FileStore;
import cn.jiguang.ads.core.JAdObserver;
import cn.jiguang.ads.example.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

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
        assertFalse(JAdApi.isTcpConnected());

        JAdApi.init(app);
        JAdApi.init(app);

        // no dynamic package from the push core: the local observer
        assertTrue(LoadedResource.atomicBoolean.get());
        assertNull(LoadedResource.loadedResource);
        assertEquals(1, JObserverManager.getInstance().observerQueue.size());
        assertSame(JAdObserver.class, JObserverManager.getInstance().observerQueue.peek().getClass());
        assertNotNull("logger planted by the config", JAdLogger.tree);
        await("message 1000", () -> AdInitializer.getInstance().mainProcessInited && AdInitializer.getInstance().remoteProcessInited);
        await("the link", JAdApi::isTcpConnected);
        assertTrue(logged(server, "link login appKey=example-app-key"));
    }

    @Test
    public void pageEventsReachTheNativeObserverWithTheActivityName() {
        List<String> seen = new CopyOnWriteArrayList<>();
        JObserverManager.getInstance().observer(new JObserver() {
            @Override
            public int getFlag() {
                return 2;
            }

            @Override
            public void dispatchMessage(Context context, int type, Bundle data, Object extra) {
                seen.add(type + " " + extra);
            }
        });
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        String page = MainActivity.class.getCanonicalName() + "&home";
        assertEquals(page, JAdGlobal.getCurrentPage());
        MainActivity activity = controller.get();
        JAdApi.onFragmentCreated(activity, "home");
        JAdApi.onFragmentStarted(activity, "home");
        JAdApi.onFragmentStopped(activity, "home");
        controller.pause().stop().destroy();

        assertTrue(seen.toString(), seen.containsAll(List.of("1001 " + page, "1003 " + page, "1002 " + page, "1005 " + page, "1004 " + page, "1006 " + page)));
    }

    @Test
    public void listAndProbeRequestsReachTheServerButTheirAnswersCantBeRead() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        JAdApi.init(app);
        await("the list request", () -> logged(server, "http list authorization=Basic "));
        await("the probe request", () -> logged(server, "http probe uid=10001 {\"appkey\":\"example-app-key\""));
        Thread.sleep(300);
        // the answers are encrypted with the SDK's hidden keys, which are left empty: nothing is kept
        assertEquals(0, CoreSettings.getLastListTime(app));
        assertEquals(0, CoreSettings.getLastProbeTime(app));
        assertFalse(new File(FileStore.getInstance().getBaseDir(app), "probe/probe").exists());
    }
}
