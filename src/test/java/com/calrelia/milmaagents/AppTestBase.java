package com.calrelia.milmaagents;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import stubserver.StubServer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Shared test plumbing: a fresh in-process stand-in server for every test on one loopback port
 * (the app reads its base URL once), and the host's part of running screens under Robolectric's
 * paused looper.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    static final int PORT;
    static StubServer server;

    static {
        StubServer first = StubServer.start(0);
        PORT = first.port();
        first.stop();
        System.setProperty("milma.baseUrl", "http://127.0.0.1:" + PORT + "/api/");
    }

    /** The registered agent of the seed data, with every access flag "1". */
    static final String MOBILE = "9847000001", PASSWORD = "agent123";

    @Before
    public void startServer() {
        server = StubServer.start(PORT);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs the main looper until the condition holds, giving background threads time to answer. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 400; i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.call()) return;
            Thread.sleep(10);
        }
        fail("timed out waiting");
    }

    static void waitForToast(final String text) throws Exception {
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Starts the activity that the given activity asked for, as Android would. */
    static <T extends Activity> T follow(Activity from, Class<T> expected) throws Exception {
        Intent next = null;
        for (int i = 0; i < 400 && next == null; i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(10));
            next = shadowOf(from).getNextStartedActivity();
            if (next == null) Thread.sleep(10);
        }
        assertNotNull("no activity started", next);
        if (!next.getComponent().getClassName().equals(expected.getName())) {
            fail("started " + next.getComponent().getClassName());
        }
        return Robolectric.buildActivity(expected, next).setup().get();
    }

    /** Signs in through the login screen and returns the main screen it opens. */
    static BaseActivity signIn(String mobile, String password) throws Exception {
        home1 login = Robolectric.buildActivity(home1.class).setup().get();
        ((TextView) login.findViewById(R.id.logname)).setText(mobile);
        ((TextView) login.findViewById(R.id.pwd)).setText(password);
        login.findViewById(R.id.loginbtn).performClick();
        BaseActivity main = follow(login, BaseActivity.class);
        waitFor(() -> current(main) instanceof SuccessActivity);
        return main;
    }

    static BaseActivity signIn() throws Exception {
        return signIn(MOBILE, PASSWORD);
    }

    /** The fragment shown in the host's content_frame. */
    static Fragment current(AppCompatActivity host) {
        return host.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    static void click(View root, int id) {
        View view = root.findViewById(id);
        assertNotNull("no view " + id, view);
        view.performClick();
    }

    static void type(View root, int id, String text) {
        ((TextView) root.findViewById(id)).setText(text);
    }

    /** Every shown text below the view, in layout order. */
    static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
        }
    }
}
