/*
 * Shared helpers for the Robolectric tests. reset wipes state the SDK keeps in static fields, and
 * startServer launches the local ad server with the example ad data and files. await polls a
 * condition while it advances the main looper and runs requested services. logged and nextStarted
 * build on the server log and on await to check what the SDK sent or launched.
 */
package cn.jiguang.ads;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;

import adserver.AdServer;
import cn.jiguang.api.JCoreService;
import cn.jiguang.ads.base.global.JAdGlobal;
import cn.jiguang.ads.core.DownloadConfig;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

/**
 * Test helpers: the ad server stand-in on the ports example/AndroidManifest.xml names, serving
 * example/ads.json and example/files; and waiting while the SDK's threads and the main looper work.
 */
public class SdkHarness {

    /**
     * Each test method runs with a new Application: forget what the SDK kept of the last one (its
     * singletons, cached preferences and global state).
     */
    public static void reset() throws Exception {
        // Visits every compiled SDK class, turning a path into a class name, e.g.
        // cn/jiguang/ads/core/AdPrefs.class becomes cn.jiguang.ads.core.AdPrefs.
        try (Stream<Path> files = Files.walk(Paths.get("target/classes/cn/jiguang/ads"))) {
            for (Path file : (Iterable<Path>) files::iterator) {
                String name = Paths.get("target/classes").relativize(file).toString();
                if (!name.endsWith(".class")) {
                    continue;
                }
                // Loaded without initialising, so static initialisers do not run just for this
                // scan.
                Class<?> type = Class.forName(name.replace(".class", "").replace('/', '.'), false, SdkHarness.class.getClassLoader());
                for (Field field : type.getDeclaredFields()) {
                    int modifiers = field.getModifiers();
                    // Only static, non-final fields typed as their own class or as
                    // SharedPreferences are nulled, so they stop pointing at the previous test's
                    // objects.
                    if (Modifier.isStatic(modifiers) && !Modifier.isFinal(modifiers)
                            && (field.getType() == type || field.getType() == SharedPreferences.class)) {
                        field.setAccessible(true);
                        field.set(null, null);
                    }
                }
            }
        }
        // The scan does not touch these globals, so they are set back to their starting values
        // here.
        JAdGlobal.init = false;
        JAdGlobal.context = null;
        JAdGlobal.bundle = new Bundle();
        JAdGlobal.isTcpConnecting = false;
        JAdGlobal.activity = null;
        JAdGlobal.currentPage = null;
        DownloadConfig.downloadPath = "";
    }

    public static AdServer startServer() throws Exception {
        AdServer server = new AdServer(new String(Files.readAllBytes(new File("example/ads.json").toPath()), StandardCharsets.UTF_8),
                new File("example/files"));
        server.start(17600, 17601);
        return server;
    }

    public static void await(String what, BooleanSupplier condition) {
        // Polls for up to 15 seconds, giving the main looper 20 ms and the real clock 20 ms on
        // each round, then fails naming what was awaited.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            // as the system would, start the services the SDK asked for (the push core's)
            Intent intent;
            while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                Robolectric.buildService(JCoreService.class, intent).create().startCommand(0, 1);
            }
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and keeps polling until the deadline.
                Thread.currentThread().interrupt();
            }
        }
        fail("timed out waiting for " + what);
    }

    /**
     * Matches fragments of the server's log lines, such as "result":1210 from a request body.
     */
    public static boolean logged(AdServer server, String text) {
        for (String line : server.log()) {
            if (line.contains(text)) {
                return true;
            }
        }
        return false;
    }

    /** The next activity started whose component class name, data or type is {@code what}. */
    public static Intent nextStarted(Application app, String what) {
        Intent[] found = new Intent[1];
        await(what, () -> {
            Intent intent;
            // Each intent taken here is consumed, so activities that do not match are lost for
            // later calls.
            while (found[0] == null && (intent = shadowOf(app).getNextStartedActivity()) != null) {
                if ((intent.getComponent() != null && intent.getComponent().getClassName().equals(what))
                        || what.equals(intent.getDataString()) || what.equals(intent.getType())) {
                    found[0] = intent;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }
}
