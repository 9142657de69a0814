/*
 * Starts an AdServer on ports 17600 and 17601, loaded with the text of example/ads.json and the
 * example/files directory, and builds the example activity under Robolectric. It then asks for
 * native, express and notification ads in turn, waiting after each for the matching reports.
 * Finally it prints every line the app received and every line the server logged. The server is
 * stopped in a finally block, so it is stopped even when a step throws.
 */
package cn.jiguang.ads.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import adserver.AdServer;
import cn.jiguang.api.JCoreService;
import cn.jiguang.union.ads.base.api.JAdApi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Runs the example app under Robolectric against the ad server stand-in (the ports its manifest
 * names, example/ads.json, example/files) and prints what the app received and what the server
 * logged. See README.md for the command.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

    /**
     * Polls until the condition holds or the time runs out. It never fails on timeout: it just
     * returns, and the run goes on. Each round advances the main looper by 20 ms and drains the
     * services the app has started. It then sleeps 20 ms of real time so that work on other
     * threads can move forward.
     */
    static void waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            android.content.Intent service;
            while ((service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                // Robolectric only records startService calls. Every queued intent is therefore
                // run here by building JCoreService with it and delivering one start command,
                // whatever component the intent named.
                Robolectric.buildService(JCoreService.class, service).create().startCommand(0, 1);
            }
            Thread.sleep(20);
        }
    }

    /**
     * Passes if any received line contains the text anywhere in it.
     */
    static boolean received(MainActivity app, String text) {
        return app.received.stream().anyMatch(line -> line.contains(text));
    }

    @Test
    public void run() throws Exception {
        AdServer server = new AdServer(new String(Files.readAllBytes(new File("example/ads.json").toPath()), StandardCharsets.UTF_8),
                new File("example/files"));
        server.start(17600, 17601);
        try {
            MainActivity app = Robolectric.buildActivity(MainActivity.class).setup().get();
            waitFor(JAdApi::isTcpConnected, 10000);
            app.report("tcp connected: " + JAdApi.isTcpConnected());
            app.loadNativeAd("feed");
            // Both the developer-rendered ad and the SDK-rendered ad must report exposure before
            // the express ad is requested.
            waitFor(() -> received(app, "developer render: exposed") && received(app, "SDK render: exposed"), 10000);
            app.loadExpressAd("feed");
            waitFor(() -> received(app, "express ad: exposed"), 10000);
            app.loadNotifyAd();
            waitFor(() -> received(app, "notification posted"), 10000);
            // The condition is never true, so this always runs for the full second. Callbacks and
            // server log entries that arrive late still show up in the printout.
            waitFor(() -> false, 1000);

            System.out.println("\n==== what the example app received ====");
            app.received.forEach(System.out::println);
            System.out.println("\n==== what the ad server logged ====");
            server.log().forEach(System.out::println);
        } finally {
            server.stop();
        }
    }
}
