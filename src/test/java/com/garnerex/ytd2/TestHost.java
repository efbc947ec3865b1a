package com.garnerex.ytd2;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import androidx.core.content.FileProvider;

import com.garnerex.ytd2.stubs.StubServer;
import com.squareup.picasso.PicassoProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Does the host's part that Robolectric leaves out, and routes the app's hosts to the stand-in server.
 */
final class TestHost {

    private static StubServer server;

    private TestHost() {
    }

    /** Starts the stand-in server once, routes the JVM to it and creates Picasso's provider. */
    static StubServer start() throws IOException {
        if (server == null)
            server = StubServer.start().routeJvm();
        Robolectric.setupContentProvider(PicassoProvider.class, "com.garnerex.ytd2.com.squareup.picasso");
        // a new process starts with no FileProvider roots cached; Robolectric keeps them from test to test
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        return server;
    }

    /** Stops the server but keeps the JVM routed to its port, so the hosts refuse connections. */
    static void hostsDown() {
        String port = System.getProperty("http.proxyPort");
        server.stop();
        server = null;
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("https.proxyHost", "localhost");
        System.setProperty("http.proxyPort", port);
        System.setProperty("https.proxyPort", port);
    }

    /** The next viewer the app started, past the screens started before it. */
    static Intent startedViewer() {
        Intent started;
        do {
            started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        } while (started != null && !Intent.ACTION_VIEW.equals(started.getAction()));
        return started;
    }

    /** Runs the main looper, its clock going with the wall clock, until the condition holds. */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                fail("timed out");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }
}
