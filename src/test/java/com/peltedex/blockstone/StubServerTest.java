package com.peltedex.blockstone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.junit.BeforeClass;

/**
 * Starts the API stand-in in stubs/ once for the whole run, points the app at it, and drives the
 * screens as a user does, waiting on the main looper for each API answer.
 */
public abstract class StubServerTest {

    static final String PASSWORD = "secret";

    @BeforeClass
    public static void startStub() throws Exception {
        FakeAndroidKeyStore.install();
        if (System.getProperty("blockstone.url") != null) return;
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "stubs/BlockstoneServer.java", String.valueOf(port)).redirectErrorStream(true).start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        assertTrue("stub did not start: " + line, line != null && line.contains("listening"));
        System.setProperty("blockstone.url", "http://127.0.0.1:" + port + "/BlockStone/app.php");
    }

    /** Runs the main looper until BlockstoneAPI has handled an answer, and any request it led to. */
    static void awaitResult() throws InterruptedException {
        BlockstoneAPI api = BlockstoneAPI.getInstance();
        long deadline = System.nanoTime() + 10_000_000_000L;
        while (!api.isUsed() && System.nanoTime() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("no answer from the API", api.isUsed());
    }

    /** Registers a new user and signs it in through the API; returns its name. */
    static String signedInUser() throws InterruptedException {
        String user = "user" + System.nanoTime();
        BlockstoneAPI api = BlockstoneAPI.getInstance();
        api.setCallback((type, success, fail, result) -> { });
        api.register(user, PASSWORD, PASSWORD, user + "@example.com");
        awaitResult();
        api.login(user, PASSWORD);
        awaitResult();
        assertTrue(BlockstoneAPI.loggedIn());
        return user;
    }

    static void saveBlock(String name, String content) throws InterruptedException {
        BlockstoneAPI.getInstance().setBlock(name, content);
        awaitResult();
        assertTrue(BlockstoneAPI.getInstance().isSuccess());
    }

    /** Posts a form straight to the stand-in, as another client of the same server would. */
    static String post(String form) throws Exception {
        HttpURLConnection con = (HttpURLConnection) new URL(System.getProperty("blockstone.url")).openConnection();
        con.setDoOutput(true);
        try (OutputStream out = con.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        return new String(con.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    static String text(Activity activity, int id) {
        return ((android.widget.TextView) activity.findViewById(id)).getText().toString();
    }

    /** Clicks the button that shows the given string. */
    static void click(Activity activity, int textId) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, activity.getString(textId), View.FIND_VIEWS_WITH_TEXT);
        for (View view : found) {
            if (view instanceof Button) {
                assertTrue(view.performClick());
                return;
            }
        }
        throw new AssertionError("no button " + activity.getString(textId));
    }

    /** The intent that the activity started last, checked to open the given screen. */
    static Intent next(Activity activity, Class<? extends Activity> screen) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertNotNull("no screen started", intent);
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }
}
