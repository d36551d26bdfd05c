/*
 * Shows a splash screen that warns with a toast when no network is connected, then waits 500 ms
 * and chooses the next screen from the shared "MyPrefs" preferences. Only a stored name entry
 * together with a true login flag leads to BaseActivity; a missing name or a false or missing flag
 * leads to home1. The splash finishes itself after starting the next screen.
 */
package com.calrelia.milmaagents;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.Toast;

public class Start extends AppCompatActivity {
    public static final String MyPREFERENCES = "MyPrefs" ;
    public static final String log_status = "logKey";
    public static final String Environment = "envKey";
    public static final String Name = "nameKey";

    SharedPreferences sharedpreferences;
    boolean check;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.activity_start );
        sharedpreferences = getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE);
        Handler ha = new Handler();
         // The result is ignored: the toast only warns, and routing goes ahead either way.
         checkInternetConnection();
         ha.postDelayed(new Runnable() {

             @Override
             public void run() {
                 if (sharedpreferences.contains(Name)) {
                     // logKey defaults to false when missing, which routes to home1.
                     check = sharedpreferences.getBoolean( log_status, false );
                     if (check) {
                         Intent open_Intent = new Intent(Start.this, BaseActivity.class);
                         startActivity(open_Intent);
                     } else {
                         Intent open_Intent = new Intent(Start.this, home1.class);
                         startActivity(open_Intent);
                     }
                 }else{
                     Intent open_Intent = new Intent(Start.this, home1.class);
                     startActivity(open_Intent);
                 }
                 // The splash is not kept behind the next screen.
                 finish();
             }
         }, 500);
     }

    //Checks whether internet is connected or not
    private boolean checkInternetConnection() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // Each condition calls getActiveNetworkInfo again; the null check first keeps the later
        // calls from running when there is no active network.
        if(cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isAvailable() && cm.getActiveNetworkInfo().isConnected()) {
            return true;
        }  else  {
            Log.v("TAG","Internet Connection Not Present");
            Toast.makeText(this, "No Internet Connection", Toast.LENGTH_LONG).show();
            return false;
        }
    }
}
