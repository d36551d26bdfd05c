/*
 * Hosts the signed-in part of the app. It reads the saved token and environment from the MyPrefs
 * store and hands them, with the fragment manager and a toast view, to a commonFn helper that
 * places every screen in the content frame. The dashboard fragment goes in first. It goes in again
 * whenever backbtn is tapped, which then hides backbtn. Drawer items place their own fragment
 * through the same helper, except logout. Logout builds a POST to the logout address and, on a
 * reply, clears the signed-in flag and returns to the login activity.
 */
package com.calrelia.milmaagents;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.calrelia.milmaagents.Settings.commonFn;
import com.calrelia.milmaagents.Webservices.WebServiceConstants;

import java.util.HashMap;
import java.util.Map;

/**
 * Main screen. Every fragment is shown in content_frame, starting with the dashboard
 * (SuccessActivity). The navigation drawer opens the screens nothing else opens, and logs out.
 * backbtn (shown by the fragments) goes back to the dashboard.
 */
public class BaseActivity extends AppCompatActivity {
    /**
     * showInv declares the first three keys with the same names and values, so both screens read
     * one preferences store.
     */
    public static final String MyPREFERENCES = "MyPrefs" ;
    public static final String Name = "nameKey";
    public static final String Environment = "envKey";
    public static final String log_status = "logKey";
    private DrawerLayout dl;
    private ActionBarDrawerToggle t;
    private NavigationView nv;
    ImageView backbtn;
    /**
     * Handed to commonFn while still null; the drawer listener reuses it for the screen it picks.
     */
    Fragment fragment = null;
    SharedPreferences sharedpreferences;
    String token, environment;
    commonFn fn;
    View toastView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any fragment is added: SuccessActivity looks up backbtn.
        setContentView(R.layout.activity_base);
        dl = (DrawerLayout) findViewById(R.id.drawer_layout);
        // The two string ids are only the accessibility texts for opening and closing the drawer.
        // syncState then draws the toggle icon to match the drawer's current state.
        t = new ActionBarDrawerToggle(this, dl, R.string.app_name, R.string.app_name);
        dl.addDrawerListener(t);
        t.syncState();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        sharedpreferences = getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE);
        // Token and environment both stay null unless the name key was saved; the environment is
        // read under that same check.
        if (sharedpreferences.contains(Name)) {
            token = sharedpreferences.getString(Name, "");
            environment = sharedpreferences.getString(Environment, "");
        }
        toastView = getLayoutInflater().inflate(R.layout.activity_toast_custom_view, null);
        // fn must exist before any screen is made, since make_fragment, the back button and the
        // logout request all go through it.
        fn = new commonFn(getSupportFragmentManager(), fragment, toastView, this, token, environment);
        fn.make_fragment(new SuccessActivity());

        backbtn = (ImageView) findViewById(R.id.backbtn);
        backbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fn.make_fragment(new SuccessActivity());
                // Screens opened over the dashboard make backbtn visible (showInv does so in
                // onCreateView), so returning to the dashboard hides it again.
                backbtn.setVisibility(View.GONE);
            }
        });

        nv = (NavigationView) findViewById(R.id.nav_view);
        nv.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem item) {
                // Reset on every tap, so logout and any id not listed leave it null and no screen
                // is placed, while the drawer still closes below.
                fragment = null;
                switch (item.getItemId()) {
                    case R.id.nav_change_pwd: fragment = new change_pwd(); break;
                    case R.id.nav_indent: fragment = new Indent(); break;
                    case R.id.nav_orders: fragment = new orders(); break;
                    case R.id.nav_transactions: fragment = new Transactions(); break;
                    case R.id.nav_savelist: fragment = new savelist(); break;
                    case R.id.nav_complaint: fragment = new complaint(); break;
                    case R.id.nav_openpdf: fragment = new openpdf(); break;
                    case R.id.nav_logout: logout(); break;
                }
                if (fragment != null) {
                    fn.make_fragment(fragment);
                }
                dl.closeDrawers();
                // Returning true marks the tap as handled by this listener.
                return true;
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar's home button opens and closes the drawer.
        if (t.onOptionsItemSelected(item))
            return true;
        return super.onOptionsItemSelected(item);
    }

    /**
     * Tells the server, then marks the user as signed out and goes back to the login screen.
     */
    public void logout() {
        // The request sends no form fields, only the headers that commonFn adds; it is handed to
        // commonFn rather than sent here.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, WebServiceConstants.LOGOUT_URL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Only the signed-in flag is written. commit stores it synchronously, so
                        // it is saved before home1 starts and this activity finishes.
                        SharedPreferences.Editor editor = sharedpreferences.edit();
                        editor.putBoolean(log_status, false);
                        editor.commit();
                        startActivity(new Intent(BaseActivity.this, home1.class));
                        finish();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // On failure the flag is untouched and this screen stays open; reporting
                        // is left to commonFn.set_error.
                        fn.set_error(error);
                    }
                }) {
            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> params = new HashMap<String, String>();
                fn.get_header_praams(params);
                return params;
            }
        };
        fn.setRequest(stringRequest);
    }
}
