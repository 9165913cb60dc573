/*
 * Helpers shared by the Robolectric tests. They start a local Python panel process on a free
 * loopback port and point Global.server at it, and they set Global's static fields to a logged-in
 * state. They also follow started intents into newly built activities and pump the main looper
 * while background work finishes. usePanel keeps one panel in defaultServer for the whole JVM,
 * while startPanel and startEditedPanel start an extra panel on every call for tests that need
 * other data. The stubs paths are relative, so the tests must run with the project root as the
 * working directory.
 */
package com.syrerix.matador;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;
import java.util.function.UnaryOperator;

/** The panel stand-in (stubs/panel.py) on a free port of this machine, and Global as a login leaves it. */
public final class TestSupport {

    /**
     * The shared panel's address, null until the first usePanel call. Because usePanel is
     * synchronized, only one shared panel is ever started.
     */
    private static String defaultServer;

    /** Points Global.server at a panel serving stubs/panel.json, started once for the whole run. */
    public static synchronized void usePanel() throws Exception {
        if (defaultServer == null)
            defaultServer = startPanel(null);
        Global.server = defaultServer;
    }

    /** Starts a panel on a free port of 127.0.0.1 (dataFile null: stubs/panel.json); returns its address. */
    public static String startPanel(String dataFile) throws Exception {
        int port;
        // Binding port 0 makes the system pick a free port. The socket is closed before the panel
        // starts so that panel.py can bind that port itself.
        try (ServerSocket socket = new ServerSocket(0, 0, InetAddress.getByName("127.0.0.1"))) {
            port = socket.getLocalPort();
        }
        ProcessBuilder builder = dataFile == null
                ? new ProcessBuilder("python3", "stubs/panel.py", String.valueOf(port))
                : new ProcessBuilder("python3", "stubs/panel.py", String.valueOf(port), dataFile);
        // Stderr is merged into stdout so that a Python error becomes the first line read and
        // shows up in the failure message.
        Process process = builder.redirectErrorStream(true).start();
        // The hook kills the panel when the JVM exits; without it the process would outlive the
        // test run.
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        // This blocks until the panel prints its first line, or returns null if the process ends
        // first.
        String line = new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
        // fail throws, so the address is returned only after the "panel ready" line.
        if (line == null || !line.startsWith("panel ready"))
            fail("panel stand-in did not start: " + line);
        // The trailing slash lets callers append relative paths such as "files/update.apk".
        return "http://127.0.0.1:" + port + "/";
    }

    /** Starts a panel serving stubs/panel.json as edit changes it; returns its address. */
    public static String startEditedPanel(UnaryOperator<String> edit) throws Exception {
        // The edited JSON goes into a temporary file that is deleted when the JVM exits. The
        // unedited panel.json is only read.
        File data = File.createTempFile("panel", ".json");
        data.deleteOnExit();
        // The file is read and written as UTF-8. If edit leaves the text unchanged, the panel
        // serves the same data as panel.json.
        Files.write(data.toPath(), edit.apply(new String(Files.readAllBytes(Paths.get("stubs/panel.json")),
                StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8));
        return startPanel(data.getPath());
    }

    /** Global's state as a successful LoginTask leaves it; MainActivity then opens the database. */
    public static void loggedIn() throws Exception {
        // This sets Global.server first, so anything built afterwards talks to the shared panel.
        usePanel();
        Context context = RuntimeEnvironment.getApplication();
        // "user_info" is the same preferences file the tests seed with mode 0, which is
        // MODE_PRIVATE.
        Global.spGlobal = context.getSharedPreferences("user_info", Context.MODE_PRIVATE);
        Global.edGlobal = Global.spGlobal.edit();
        Global.code = "12345678";
        Global.mac = "02:00:00:00:00:00";
        Global.sn = "serial-1";
        Global.token = "session-token";
        // Epoch seconds as a string. Tests that check the displayed expiry set their own value
        // after this call.
        Global.expire = "1893456000";
        Global.status = 1;
        // With defaults of 5 columns and player 0, a test changes these only by writing the
        // preferences before calling loggedIn.
        Global.spanCount = Global.spGlobal.getInt("spanCount", 5);
        Global.player = Global.spGlobal.getInt("player", 0);
        // Backgrounds default to none; a test that wants one sets it after this call.
        Global.bg_main = Global.bg_live = Global.bg_movies = Global.bg_series = Global.bg_settings = null;
        // The lists are emptied and db is set to null so that nothing loaded by an earlier test
        // leaks into the next one. MainActivity opens the database again.
        Global.liveList.clear();
        Global.movieList.clear();
        Global.serieList.clear();
        Global.db = null;
    }

    /** The intent the activity started last, which must open cls. */
    public static Intent started(Activity from, Class<?> cls) {
        // Taking the intent removes it from the shadow's record. If nothing was started, intent is
        // null and the next line throws a NullPointerException.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** The activity that intent opens, built and set up. */
    public static <T extends Activity> T next(Activity from, Class<T> cls) {
        // setup() takes the new activity through create, start and resume before it is returned.
        return Robolectric.buildActivity(cls, started(from, cls)).setup().get();
    }

    /** Runs the main looper until the condition holds: AsyncTasks work on real threads. */
    public static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // The deadline is 15 seconds of wall-clock time, measured from the call.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            // Idling runs everything posted to the main thread, such as an AsyncTask's
            // onPostExecute, before the condition is checked.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            if (System.currentTimeMillis() > end)
                fail("condition not reached in time");
            // Sleeping 20 ms gives the background threads time to post their results before the
            // next check.
            Thread.sleep(20);
        }
    }
}
