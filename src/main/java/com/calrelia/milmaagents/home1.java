/*
 * Login screen: it collects a mobile number and password, posts them to the login endpoint, and on
 * a good reply stores the access token, refresh token and environment before opening BaseActivity.
 * check_login reads the fields and starts AsyncLogin. Its onPreExecute calls loading(), which sets
 * pdLoading, and its onPostExecute dismisses that dialog and maps each outcome to a toast through
 * toast_mesg. The forgot and register links both open Signup, with the forgot link adding a flag
 * extra of 1.
 */
package com.calrelia.milmaagents;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.calrelia.milmaagents.Settings.AlertFn;
import com.calrelia.milmaagents.Webservices.WebServiceConstants;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class home1 extends AppCompatActivity {
    /**
     * These names must match the ones other screens read: change_pwd and complaint read "MyPrefs"
     * and "nameKey" to get the token.
     */
    public static final String MyPREFERENCES = "MyPrefs" ;
    public static final String Name = "nameKey";
    public static final String RefTOKEN = "RefKey";
    public static final String Environment = "envKey";
    /**
     * Stored as true only after a reply whose three tokens all parsed.
     */
    public static final String log_status = "logKey";
    WindowManager.LayoutParams lp;
    ProgressDialog pdLoading;
    SharedPreferences sharedpreferences;
    EditText logNameField;
    String link,auth_token,mobile;
    AlertDialog alert;
    View toastView;
    TextView tv_toast;

    Dialog dialog;
    AlertFn afn;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home1);
        setTitle(" ");
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setIcon(R.drawable.milmatitle_home);

        TextView forgot = (TextView) findViewById(R.id.forgot);
        Button signin = (Button) findViewById(R.id.loginbtn);
        signin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                check_login(view);
            }
        });
        forgot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                forgot();
            }
        });
        TextView register = (TextView) findViewById(R.id.register);
        register.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signup();
            }
        });
        // The toast view and its text are inflated once and reused by every toast_mesg call, so
        // each message replaces the text of the one before.
        toastView = getLayoutInflater().inflate(R.layout.activity_toast_custom_view, null);
        tv_toast = (TextView) toastView.findViewById(R.id.customToastText);
        afn = new AlertFn(home1.this);
        logNameField = findViewById(R.id.logname);
        logNameField.requestFocus();
    }

    /**
     * Replaces the default finish: the back key only passes this question to afn.alert_message.
     */
    @Override
    public void onBackPressed() {
        afn.alert_message("Do you want to Close the App?");
    }

    /**
     * No field check is made here, so empty values are posted as they are.
     */
    public void check_login(View v) {
        mobile = logNameField.getText().toString();
        EditText pwdField = (EditText) findViewById(R.id.pwd);
        String password = pwdField.getText().toString();
        new AsyncLogin().execute(mobile,password);
    }

    public void signup(){
        Intent register = new Intent(getApplicationContext(),Signup.class);
        startActivity(register);
    }

    public void forgot(){
        Intent fgt = new Intent(getApplicationContext(),Signup.class);
        // The "flag" extra set to 1 is the only difference from signup().
        fgt.putExtra("flag", 1);
        startActivity(fgt);
    }

    /**
     * Each call reuses the single toastView and shows it for the long duration, at the bottom of
     * the screen and offset 10 pixels up.
     */
    public void toast_mesg(String data){
        tv_toast.setText(data);
        Toast toast = new Toast(getApplicationContext());
        toast.setView(toastView); // Set the custom view
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setGravity(Gravity.BOTTOM, 0, 10);
        toast.show();
    }
    /**
     * pdLoading is replaced on each call and must exist before onPostExecute dismisses it; because
     * it is not cancelable, the user must wait for the reply.
     */
    public void loading() {
        pdLoading = new ProgressDialog(home1.this);
        pdLoading.setMessage("\tLoading...");
        pdLoading.setCancelable(false);
        pdLoading.show();

    }

    /**
     * Performs the login request off the UI thread, returning the raw body on status 200 and a
     * marker string otherwise; onPostExecute tests for the markers before it tries to parse JSON.
     */
    private class AsyncLogin extends AsyncTask<String, String, String> {
        HttpURLConnection conn;
        URL url = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loading();
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                link=WebServiceConstants.LOGIN_URL;
                url = new URL(link);
            } catch (MalformedURLException e) {
                e.printStackTrace();
                return "exception";
            }
            try {
                conn = (HttpURLConnection) url.openConnection();
                conn.setReadTimeout(WebServiceConstants.READ_TIMEOUT);
                conn.setConnectTimeout(WebServiceConstants.CONNECTION_TIMEOUT);
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);

                // The body is form-encoded as login_mobile and password, and no Authorization
                // header is sent on this request.
                Uri.Builder builder = new Uri.Builder()
                        .appendQueryParameter("login_mobile", params[0])
                        .appendQueryParameter("password", params[1]);
                String query = builder.build().getEncodedQuery();

                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(query);
                writer.flush();
                writer.close();
                os.close();
                conn.connect();
                try {
                    // Status 200 returns the body, 400 gives "BadRequestURL", 404 gives
                    // "BadRequest" and any other status gives "unsuccessful", while read errors
                    // give "exception". For example, a 401 ends as "unsuccessful", and the toast
                    // says the user name or password is invalid.
                    int response_code = conn.getResponseCode();
                    if(response_code == HttpURLConnection.HTTP_OK){
                        InputStream si = conn.getInputStream();
                        BufferedReader reader = new BufferedReader(new InputStreamReader(si));
                        StringBuilder result = new StringBuilder();
                        String line;
                        while ((line = reader.readLine()) != null) {
                            // Append server response in string
                            result.append(line);
                        }
                        // Pass data to onPostExecute method
                        return(result.toString());
                    }else if(response_code == HttpURLConnection.HTTP_BAD_REQUEST){
                        return "BadRequestURL";
                    }else if(response_code == HttpURLConnection.HTTP_NOT_FOUND){
                        return "BadRequest";
                    }else {
                        return("unsuccessful");
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    return "exception";
                } finally {
                    // Disconnects once the status and body have been handled, on both the return
                    // path and the IOException path of this inner block.
                    conn.disconnect();
                }
            } catch (Exception e) {
                e.printStackTrace();
                return "exception";
            }
        }
        @Override
        protected void onPostExecute(String result) {
            // The response carries the access and refresh tokens, so only its length is logged
            Log.d("result-login", "response length: " + (result == null ? 0 : result.length()));
            pdLoading.dismiss();
            // The marker strings are compared before any JSON parsing, and three of them lead to
            // the same "Server Error" text.
            if(result.equalsIgnoreCase("exception"))
            {
                toast_mesg("Server Error");
            }
            else if(result.equalsIgnoreCase("BadRequest"))
            {
                toast_mesg("Server Error");
            }
            else if(result.equalsIgnoreCase("BadRequestURL"))
            {
                toast_mesg("Server Error");
            }
            else if(result.equalsIgnoreCase("unsuccessful")) {
                toast_mesg("Invalid User Name or Password");
            } else if (result != null) {
                try {

                    // getString throws JSONException when any of the three keys is missing, so a
                    // reply carrying, say, only an error message stores nothing.
                    JSONObject Jobject = new JSONObject(result);
                    auth_token = Jobject.getString("access_token");
                    String refresh_token = Jobject.getString("refresh_token");
                    String environment = Jobject.getString("environment");

                    // commit writes synchronously, so the values are saved before the next
                    // activity starts.
                    sharedpreferences = getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedpreferences.edit();
                    editor.putString(Name, auth_token);
                    editor.putString(RefTOKEN, refresh_token);
                    editor.putString(Environment, environment);
                    editor.putBoolean(log_status, true);
                    editor.commit();
                } catch (JSONException e) {
                    e.printStackTrace();
                    // nothing was stored, so the user is not signed in
                    auth_token = null;
                }
                // auth_token is null unless this reply's three keys were all stored.
                if (auth_token != null) {
                    Intent go = new Intent(getApplicationContext(),BaseActivity.class);
                    // The token is also passed to BaseActivity as the "id" extra, and finish
                    // removes the login screen from the back stack.
                    go.putExtra("id", auth_token);
                    startActivity(go);
                    finish();
                } else {
                    toast_mesg("Invalid email or password");
                }
            }else {
                toast_mesg("Server Error");
            }
        }
    }
}
