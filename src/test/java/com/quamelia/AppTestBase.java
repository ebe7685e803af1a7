/*
 * Shared setup for Robolectric tests. The test server and its temporary data folder are created
 * once and kept in static fields, with NetUtils.getBaseURL pointed at them. Before each test,
 * recorded registrations are cleared, notification permission is granted and Screen's shared
 * settings are reset. Helpers rewrite served files, pump the main looper until a condition holds,
 * and read ListView rows.
 */
package com.quamelia;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.quamelia.entity.Screen;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import vendor.VendorServer;

// Runs the app under Robolectric against the stub vendor server, which serves a fresh copy of stubs/data each test.
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    static Path data;
    static VendorServer server;

    @Before
    public void startServer() throws IOException {
        // Created only when none exists yet, so later tests reuse the same server, folder and base
        // URL.
        if (server == null) {
            data = Files.createTempDirectory("vendor");
            server = new VendorServer(0, data);
            System.setProperty("quamelia.baseUrl", server.baseUrl());
        }
        Path stubData = Paths.get("stubs/data");
        try (Stream<Path> files = Files.walk(stubData)) {
            // Files.walk lists each directory before its contents, so folders exist before files
            // are copied into them; REPLACE_EXISTING undoes edits that an earlier test made with
            // serve.
            for (Path file : (Iterable<Path>) files::iterator) {
                Path copy = data.resolve(stubData.relativize(file).toString());
                if (Files.isDirectory(file)) {
                    Files.createDirectories(copy);
                } else {
                    Files.copy(file, copy, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        // Cleared so each test sees only the registrations it caused.
        server.registrations.clear();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // a new process: no settings read from home.plist yet
        Screen.setSettings(null, null, null, null, null);
    }

    // changes a file that the server serves
    static void serve(String file, String from, String to) throws IOException {
        Path path = data.resolve(file);
        // Replaces every occurrence; when from is absent the file is left unchanged and nothing
        // fails.
        Files.writeString(path, Files.readString(path).replace(from, to));
    }

    // runs the main looper until the condition holds, within 10 seconds
    static void waitFor(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10_000;
        // The condition is checked first, so the method returns at once when it already holds;
        // each round advances the main looper by 20 ms and sleeps 20 ms so background threads can
        // deliver.
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static HomeActivity startHome() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ListView list = home.findViewById(R.id.listView);
        waitFor(() -> list.getAdapter() != null);
        return home;
    }

    static View row(ListView list, int position) {
        // Builds a fresh row view with nothing to reuse, rather than reading one already on
        // screen.
        return list.getAdapter().getView(position, null, list);
    }

    static String rowTitle(ListView list, int position) {
        return ((TextView) row(list, position).findViewById(R.id.tvTitle)).getText().toString();
    }
}
