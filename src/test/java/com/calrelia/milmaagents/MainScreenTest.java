package com.calrelia.milmaagents;

import android.content.Context;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Launch (job 1) and the main screen's drawer, which starts the screens nothing else starts. */
public class MainScreenTest extends AppTestBase {

    @Test
    public void launchWithoutSessionOpensLogin() throws Exception {
        follow(Robolectric.buildActivity(Start.class).setup().get(), home1.class);
    }

    @Test
    public void launchWhenSignedInOpensDashboard() throws Exception {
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
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        NavigationView nav = main.findViewById(R.id.nav_view);
        for (int i = 0; i < items.length; i++) {
            drawer.openDrawer(Gravity.START, false);
            nav.getMenu().performIdentifierAction(items[i], 0);
            final Class<?> screen = screens[i];
            waitFor(() -> screen.isInstance(current(main)));
            Fragment shown = current(main);
            assertEquals(screen, shown.getClass());
        }
    }
}
