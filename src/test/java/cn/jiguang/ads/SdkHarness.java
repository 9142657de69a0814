package cn.jiguang.ads;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;

import adserver.AdServer;
import cn.jiguang.ads.base.business.life.JLifecycleBusiness;
import cn.jiguang.ads.base.global.JAdGlobal;
import cn.jiguang.ads.base.handler.JMessenger;
import cn.jiguang.ads.base.observer.JObserverManager;
import cn.jiguang.ads.core.AdInitializer;
import cn.jiguang.ads.core.AdPrefs;
import cn.jiguang.ads.core.CoreSettings;
import cn.jiguang.ads.core.NativePrefs;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

/**
 * Test helpers: the ad server stand-in on the ports example/AndroidManifest.xml names, serving
 * example/ads.json and example/files; and waiting while the SDK's threads and the main looper work.
 */
public class SdkHarness {

    /**
     * Each test method runs with a new Application: forget what the SDK kept of the last one.
     */
    public static void reset() {
        JAdGlobal.init = false;
        JAdGlobal.context = null;
        JAdGlobal.bundle = new Bundle();
        JAdGlobal.isTcpConnecting = false;
        JAdGlobal.activity = null;
        JAdGlobal.currentPage = null;
        JObserverManager.instance = null;
        JMessenger.instance = null;
        JLifecycleBusiness.instance = null;
        AdInitializer.instance = null;
        AdPrefs.notifyPrefs = null;
        AdPrefs.nativePrefs = null;
        NativePrefs.prefs = null;
        CoreSettings.prefs = null;
    }

    public static AdServer startServer() throws Exception {
        AdServer server = new AdServer(new String(Files.readAllBytes(new File("example/ads.json").toPath()), StandardCharsets.UTF_8),
                new File("example/files"));
        server.start(17600, 17601);
        return server;
    }

    public static void await(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        fail("timed out waiting for " + what);
    }

    public static boolean logged(AdServer server, String text) {
        for (String line : server.log()) {
            if (line.contains(text)) {
                return true;
            }
        }
        return false;
    }
}
