/*
 * Drives the sign-in, registration, forgotten-password, OTP resend, dashboard and logout screens
 * under Robolectric against a stub server. It checks widgets, toasts, dialogs and the "MyPrefs"
 * shared preferences. Registration and reset use one chain: submit on Signup, press Continue on
 * the confirm dialog (requestOtp), type the code the server last issued (verify), then set a
 * matching password on set_pwd (setPassword), which returns to the login screen. The server field
 * is shared state: tests read issued codes from it, and one test stops it and must start it again
 * on PORT before it ends.
 */
package com.calrelia.milmaagents;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.net.HttpURLConnection;
import java.net.URL;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sign in, register, forgot password, resend OTP, dashboard cards and logout (jobs 2-6, 24). */
public class AuthTest extends AppTestBase {
    /** The seed's agent without a password. */
    static final String NEW_CODE = "1002", NEW_MOBILE = "9847000002";
    /**
     * Must equal the confirm dialog's message exactly, because requestOtp waits for this string
     * before pressing Continue; any change in wording stalls that wait.
     */
    static final String CONFIRM = "An OTP will be sent to your Registered Mobile Number. Continue only if you are ready with your mobile..";
    static final String BAD_LOGIN = "Invalid User Name or Password";

    @Test
    public void signInStoresSessionAndWrongPasswordStaysOnLogin() throws Exception {
        home1 login = Robolectric.buildActivity(home1.class).setup().get();
        // A wrong password comes first: the app must show the error toast and must neither start
        // another activity nor finish the login screen.
        login(login, MOBILE, "agent12");
        waitForToast(BAD_LOGIN);
        assertNull(shadowOf(login).getNextStartedActivity());
        assertFalse(login.isFinishing());

        login(login, MOBILE, PASSWORD);
        // With the right password, the login screen starts BaseActivity, whose first fragment must
        // become the dashboard.
        BaseActivity main = follow(login, BaseActivity.class);
        waitFor(() -> current(main) instanceof SuccessActivity);
        SharedPreferences prefs = prefs(main);
        // Both stored tokens must be exactly 40 characters; the empty default has length 0, so a
        // missing key fails here with a clear length mismatch.
        assertEquals(40, prefs.getString("nameKey", "").length());
        assertEquals(40, prefs.getString("RefKey", "").length());
        assertEquals("production", prefs.getString("envKey", null));
        // logKey is the signed-in flag; the logout test checks that it is cleared again.
        assertTrue(prefs.getBoolean("logKey", false));
    }

    @Test
    public void registerSetsPasswordThatSignsIn() throws Exception {
        home1 login = Robolectric.buildActivity(home1.class).setup().get();
        click(root(login), R.id.register);
        // NEW_CODE is the seed's agent with no password, so the server allows this agent to
        // register.
        otp code = requestOtp(follow(login, Signup.class), NEW_CODE, NEW_MOBILE);
        // The mask keeps the last four digits of NEW_MOBILE: 9847000002 is shown as XXXXXX0002.
        assertEquals("OTP sent to XXXXXX0002", text(code, R.id.msg));
        // The code is read from the server's own record, so no SMS is needed.
        set_pwd set = verify(code, server.lastOtp(NEW_CODE));
        // Mismatched entries must keep set_pwd open with an error in msg before the matching pair
        // is tried.
        type(root(set), R.id.pwd1, "milma42");
        type(root(set), R.id.pwd2, "milma43");
        click(root(set), R.id.setbtn);
        waitFor(() -> text(set, R.id.msg).contains("Passwords do not match"));

        // setPassword ends on the login screen; signing in with the new password proves it was
        // stored.
        home1 again = setPassword(set, "milma42");
        login(again, NEW_MOBILE, "milma42");
        follow(again, BaseActivity.class);
    }

    @Test
    public void signupRefusesBadInputUnknownPairAndRegisteredAgent() throws Exception {
        Signup signup = Robolectric.buildActivity(Signup.class).setup().get();
        // 10O2 contains a letter O, so the agent-code check fails; the nine-digit mobile next
        // exercises the mobile check.
        submit(signup, "10O2", NEW_MOBILE);
        assertEquals("Enter a valid agent code", ((TextView) signup.findViewById(R.id.acode)).getError().toString());
        submit(signup, NEW_CODE, "984700000");
        assertEquals("Enter a valid 10-digit mobile number", ((TextView) signup.findViewById(R.id.phno)).getError().toString());
        // Local validation must stop before any dialog or request: no confirm dialog is shown and
        // no OTP is issued.
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(server.lastOtp(NEW_CODE));

        // A registered mobile paired with the wrong agent code: the server's refusal appears in
        // Signup's own customToastText view, not as a system toast.
        submit(signup, NEW_CODE, MOBILE);
        TextView reply = signup.findViewById(R.id.customToastText);
        waitFor(() -> reply.getVisibility() == View.VISIBLE
                && reply.getText().toString().contains("do not match"));

        // Agent 1001 already has a password, so the app shows a toast, returns to login and issues
        // no OTP.
        submit(signup, "1001", MOBILE);
        waitForToast("You are already Registered.Login to Continue");
        follow(signup, home1.class);
        assertNull(server.lastOtp("1001"));

        // With the server down the request gets no reply at all, which must surface as the Server
        // Error toast.
        server.stop(); // no reply at all
        submit(signup, NEW_CODE, NEW_MOBILE);
        waitForToast("Server Error");
        // Restarted on the same port and stored back in the shared field, so later tests reach a
        // live server.
        server = StubServer.start(PORT);
    }

    @Test
    public void forgotPasswordReplacesPasswordAndShowsWrongOtp() throws Exception {
        home1 login = Robolectric.buildActivity(home1.class).setup().get();
        click(root(login), R.id.forgot);
        // 1001 with MOBILE is the registered agent, so this runs the password reset through the
        // same OTP screens as registration.
        otp code = requestOtp(follow(login, Signup.class), "1001", MOBILE);
        String sent = server.lastOtp("1001");
        // Picks a code that always differs from the sent one: if the server sent 000000 the test
        // types 111111, otherwise it types 000000.
        type(root(code), R.id.otp, sent.equals("000000") ? "111111" : "000000");
        click(root(code), R.id.btn);
        TextView reply = code.findViewById(R.id.customToastText);
        waitFor(() -> reply.getVisibility() == View.VISIBLE && reply.getText().toString().contains("Invalid OTP"));
        // A wrong OTP must show the error and must not move on to set_pwd.
        assertNull(shadowOf(code).getNextStartedActivity());

        // The correct code must still be accepted after a failed attempt.
        home1 again = setPassword(verify(code, sent), "fresh99");
        // The old PASSWORD must now be refused, which shows the reset replaced it.
        login(again, MOBILE, PASSWORD);
        waitForToast(BAD_LOGIN);
        login(again, MOBILE, "fresh99");
        follow(again, BaseActivity.class);
    }

    @Test
    public void resendIssuesNewCodeAndOnlyNewestVerifies() throws Exception {
        home1 login = Robolectric.buildActivity(home1.class).setup().get();
        click(root(login), R.id.register);
        otp first = requestOtp(follow(login, Signup.class), NEW_CODE, NEW_MOBILE);
        String old = server.lastOtp(NEW_CODE);
        // Resend starts a new otp activity, so the test follows it instead of reusing the first
        // one.
        click(root(first), R.id.resend_otp);
        otp second = follow(first, otp.class);
        String fresh = server.lastOtp(NEW_CODE);
        // The server must issue a different code on resend.
        assertNotEquals(old, fresh);
        assertEquals("OTP sent to XXXXXX0002", text(second, R.id.msg));

        // The replaced code is refused; only the newest one reaches set_pwd.
        type(root(second), R.id.otp, old);
        click(root(second), R.id.btn);
        waitFor(() -> text(second, R.id.customToastText).contains("Invalid OTP"));
        verify(second, fresh);
    }

    @Test
    public void dashboardShowsCardsByAccessFlagsAndExitAsks() throws Exception {
        // Waiting for the exit card to become visible means the access flags have been applied to
        // the cards before any visibility is checked.
        View dash = current(signIn("9847000003", "agent456")).getView(); // view "1", indent and payment "0"
        waitFor(() -> dash.findViewById(R.id.cexit).getVisibility() == View.VISIBLE);
        for (int id : new int[] {R.id.btnprof, R.id.acc, R.id.bill}) {
            assertEquals(View.VISIBLE, dash.findViewById(id).getVisibility());
        }
        // With indent and payment flags at "0", the ppp and pay cards must be GONE rather than
        // merely disabled.
        assertEquals(View.GONE, dash.findViewById(R.id.ppp).getVisibility());
        assertEquals(View.GONE, dash.findViewById(R.id.pay).getVisibility());
        // Exit asks for confirmation instead of closing the app at once.
        click(dash, R.id.cexit);
        assertEquals("Do you want to Close the App?", dialogMessage());
    }

    @Test
    public void logoutRevokesTokenAndRelaunchOpensLogin() throws Exception {
        BaseActivity main = signIn();
        // The stored token is sent as the bearer credential in direct server calls.
        String token = prefs(main).getString("nameKey", null);
        // Checked against the server itself, not the app: 200 while signed in and 401 once logout
        // has revoked the token.
        assertEquals(200, userStatus(token));
        ((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(Gravity.START, false);
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_logout, 0);
        // Logging out from the drawer returns to the login screen.
        follow(main, home1.class);
        assertFalse(prefs(main).getBoolean("logKey", true));
        assertEquals(401, userStatus(token));
        // With logKey cleared, a fresh launch must open login again.
        follow(Robolectric.buildActivity(Start.class).setup().get(), home1.class);
    }

    /**
     * The decor view spans the whole window, so lookups by id reach any view in the activity.
     */
    private static View root(Activity a) {
        return a.getWindow().getDecorView();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * The preferences file and mode under which the session keys asserted here are read.
     */
    private static SharedPreferences prefs(Activity a) {
        return a.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
    }

    /**
     * Returns null when no alert has been shown; String.valueOf turns the message CharSequence
     * into a String for equality checks.
     */
    private static String dialogMessage() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d == null ? null : String.valueOf(shadowOf(d).getMessage());
    }

    private static void login(home1 screen, String mobile, String password) {
        type(root(screen), R.id.logname, mobile);
        type(root(screen), R.id.pwd, password);
        click(root(screen), R.id.loginbtn);
    }

    private static void submit(Signup screen, String code, String mobile) {
        type(root(screen), R.id.acode, code);
        type(root(screen), R.id.phno, mobile);
        click(root(screen), R.id.regbtn);
    }

    /** Submits the agent code and mobile, taps Continue on the confirm dialog and returns the OTP screen. */
    private static otp requestOtp(Signup screen, String code, String mobile) throws Exception {
        submit(screen, code, mobile);
        waitFor(() -> CONFIRM.equals(dialogMessage()));
        // In this dialog, Continue is the negative button.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        return follow(screen, otp.class);
    }

    /**
     * Works only for a code the server accepts, because a wrong code never reaches set_pwd.
     */
    private static set_pwd verify(otp screen, String code) throws Exception {
        type(root(screen), R.id.otp, code);
        click(root(screen), R.id.btn);
        return follow(screen, set_pwd.class);
    }

    /**
     * The same password goes into both fields, so the match check passes.
     */
    private static home1 setPassword(set_pwd screen, String password) throws Exception {
        type(root(screen), R.id.pwd1, password);
        type(root(screen), R.id.pwd2, password);
        click(root(screen), R.id.setbtn);
        return follow(screen, home1.class);
    }

    /** The HTTP status of a dashboard call to the server with the given token. */
    private static int userStatus(String token) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + "user?ver=2.4").openConnection();
        // Sends the token as a Bearer credential, so the status depends only on whether the server
        // still accepts that token.
        c.setRequestProperty("Authorization", "Bearer " + token);
        try {
            // HttpURLConnection returns a 401 as a status code instead of throwing, which lets the
            // logout test compare it.
            return c.getResponseCode();
        } finally {
            // Disconnecting in finally releases the connection even when reading the status
            // throws.
            c.disconnect();
        }
    }
}
