package cn.jiguang.ads;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import adserver.AdServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

/**
 * Test helpers: the ad server stand-in on the ports example/AndroidManifest.xml names, serving
 * example/ads.json and example/files; and waiting while the SDK's threads and the main looper work.
 */
public class SdkHarness {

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
