/*
 * Checks where the Start activity sends the user with and without a stored session. It also checks
 * that each drawer item on the main screen replaces the current fragment with its own screen.
 */
package com.calrelia.milmaagents;

import android.content.Context;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Launch (job 1) and the main screen's drawer, which starts the screens nothing else starts. */
public class MainScreenTest extends AppTestBase {

    @Test
    public void launchWithoutSessionOpensLogin() throws Exception {
        // With no session in preferences, launch must open the login screen.
        follow(Robolectric.buildActivity(Start.class).setup().get(), home1.class);
    }

    @Test
    public void launchWhenSignedInOpensDashboard() throws Exception {
        // A token string plus logKey true is enough for launch to skip login; the token's value is
        // never checked on this path.
        RuntimeEnvironment.getApplication().getSharedPreferences("MyPrefs", Context.MODE_PRIVATE).edit()
                .putString("nameKey", "token").putBoolean("logKey", true).commit();
        BaseActivity main = follow(Robolectric.buildActivity(Start.class).setup().get(), BaseActivity.class);
        assertTrue(current(main) instanceof SuccessActivity);
    }

    @Test
    public void drawerItemsOpenTheirScreens() throws Exception {
        BaseActivity main = signIn();
        int[] items = {R.id.nav_change_pwd, R.id.nav_indent, R.id.nav_orders, R.id.nav_transactions,
                R.id.nav_savelist, R.id.nav_complaint, R.id.nav_openpdf};
        Class<?>[] screens = {change_pwd.class, Indent.class, orders.class, Transactions.class,
                savelist.class, complaint.class, openpdf.class};
        // items and screens are parallel arrays: entry i of one must match entry i of the other.
        for (int i = 0; i < items.length; i++) {
            drawer(main, items[i]);
            final Class<?> screen = screens[i];
            // The test waits for a match, then settles and compares the exact class, so a screen
            // that appears and is then replaced still fails.
            waitFor(() -> screen.isInstance(current(main)));
            settle();
            assertEquals(screen, current(main).getClass());
        }
    }
}
