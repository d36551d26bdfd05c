package com.calrelia.milmaagents;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CalendarView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import stubserver.StubServer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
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
        // The host's part, as on a device: the framework clock (read by the date widgets) shows the wall
        // clock that the app's Calendar reads; Robolectric's starts in 1970 and, idled in 10 ms steps, runs
        // slower than the wall clock, so it starts a minute ahead.
        SystemClock.setCurrentTimeMillis(Instant.now().toEpochMilli() + 60_000);
        runTasksAtOnce();
        server = StubServer.start(PORT);
    }

    /**
     * Screens start the settings AsyncTask before their Volley request and read its reply in the Volley
     * callback; let each AsyncTask's background part end before execute() returns, so that it comes first.
     */
    static void runTasksAtOnce() {
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            Thread t = new Thread(task);
            t.start();
            try {
                t.join();
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    /**
     * Opens a screen and goes back to the dashboard before its replies arrive (the server and the background
     * tasks wait meanwhile), then lets the replies reach the screen that was left.
     */
    static void leaveBeforeReplies(BaseActivity main, Callable<? extends Fragment> open) throws Exception {
        List<Runnable> held = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        synchronized (server) {
            Fragment left = open.call();
            main.findViewById(R.id.backbtn).performClick();
            waitFor(() -> current(main) instanceof SuccessActivity && left.getActivity() == null);
        }
        runTasksAtOnce();
        held.forEach(Runnable::run);
        settle();
    }

    @After
    public void stopServer() throws Exception {
        try {
            settle();
        } finally {
            server.stop();
        }
    }

    /** Lets replies still in flight arrive and be handled (about 300 ms). */
    static void settle() throws Exception {
        for (int i = 0; i < 15; i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(20);
        }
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
        waitFor(() -> text.equals(toastText()));
    }

    /** The latest toast's text, also for the app's custom-view toasts (customToastText). */
    static String toastText() {
        if (ShadowToast.getTextOfLatestToast() != null || ShadowToast.getLatestToast() == null) {
            return ShadowToast.getTextOfLatestToast();
        }
        TextView custom = ShadowToast.getLatestToast().getView().findViewById(R.id.customToastText);
        return custom == null ? null : custom.getText().toString();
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

    static void drawer(BaseActivity main, int item) {
        ((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(Gravity.START, false);
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
    }

    /** Opens a drawer item and waits for its screen. */
    static <T extends Fragment> T fromDrawer(BaseActivity main, int item, Class<T> screen) throws Exception {
        drawer(main, item);
        waitFor(() -> screen.isInstance(current(main)) && current(main).getView() != null);
        return screen.cast(current(main));
    }

    /** Picks a day in the calendar dialog that is showing (commonFn.show_calendar's listener). */
    static void pick(int offset) {
        LocalDate d = LocalDate.now().plusDays(offset);
        CalendarView cal = ShadowDialog.getLatestDialog().findViewById(R.id.calendarView);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        CalendarView.OnDateChangeListener l = ReflectionHelpers.getField(ReflectionHelpers.getField(cal, "mDelegate"), "mOnDateChangeListener");
        l.onSelectedDayChange(cal, d.getYear(), d.getMonthValue() - 1, d.getDayOfMonth());
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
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
