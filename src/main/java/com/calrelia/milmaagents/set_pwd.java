/*
 * Final step of the password flow. The screen takes the agent code, OTP, mobile and flag from its
 * launching intent and checks that both password boxes hold a non-blank character. It then posts
 * them form-encoded on an AsyncTask while a blocking progress dialog shows. The reply reaches
 * loaddata on the main thread. A JSON object with a success key shows a toast and reopens the
 * login screen; anything else is written into the message view. The two passwords are not compared
 * here; both go to the server.
 */
package com.calrelia.milmaagents;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.basgeekball.awesomevalidation.AwesomeValidation;
import com.basgeekball.awesomevalidation.ValidationStyle;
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

/**
 * Sets the password after the OTP was verified (signup, or forgot password when flag is 1). It
 * sends the agent code, the OTP and the mobile that otp passed on, with the new password twice.
 */
public class set_pwd extends AppCompatActivity {
    EditText pwd1, pwd2;
    Button sbtn;
    TextView tv;
    /**
     * link is written by the background task; otp1 and mob1 hold exactly what the previous screen
     * put in the intent.
     */
    String acode, otp1, mob1, link;
    /**
     * Defaults to 0 when the intent carries no flag extra; only the value 1 adds the
     * forgot-password field.
     */
    int flag;
    private AwesomeValidation awesomeValidation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_pwd);
        setTitle(" ");
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setIcon(R.drawable.milmatitle_home);
        pwd1 = (EditText) findViewById(R.id.pwd1);
        pwd2 = (EditText) findViewById(R.id.pwd2);
        sbtn = (Button) findViewById(R.id.setbtn);
        tv = (TextView) findViewById(R.id.msg);
        Intent intent = getIntent();
        acode = intent.getStringExtra("acode");
        otp1 = intent.getStringExtra("otp");
        mob1 = intent.getStringExtra("mob1");
        flag = intent.getIntExtra("flag", 0);

        awesomeValidation = new AwesomeValidation(ValidationStyle.BASIC);
        // The pattern needs one non-whitespace character anywhere, so " a " passes while "   " or
        // an empty box fails; no length rule is applied.
        awesomeValidation.addValidation(this, R.id.pwd1, ".*\\S+.*", R.string.error_field_required);
        awesomeValidation.addValidation(this, R.id.pwd2, ".*\\S+.*", R.string.error_field_required);
        pwd1.requestFocus();
        sbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // validate marks the failing fields and returns false, so nothing is sent until
                // both boxes pass.
                if (awesomeValidation.validate()) {
                    // Order matters: agent code, otp, mobile, password, confirmation.
                    new AsyncLogin().execute(acode, otp1, mob1, pwd1.getText().toString(), pwd2.getText().toString());
                }
            }
        });
    }

    /**
     * Posts to OTPPWD_URL. Returns the body on HTTP 200, else "URL NOT FOUND", "unsuccessful" or
     * "exception", which are not JSON, so loaddata throws on them and "Server Error" is shown.
     */
    private class AsyncLogin extends AsyncTask<String, String, String> {
        /**
         * Kept as a field so the finally block after the response can reach the connection opened
         * earlier.
         */
        HttpURLConnection conn;
        URL url = null;
        ProgressDialog pdLoading = new ProgressDialog(set_pwd.this);

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pdLoading.setMessage("\tLoading...");
            // Not cancelable, so back cannot close it while the request runs; onPostExecute
            // dismisses it on every result, including the error strings.
            pdLoading.setCancelable(false);
            pdLoading.show();
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                link = WebServiceConstants.OTPPWD_URL;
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
                // Uri.Builder percent-encodes each value, and getEncodedQuery returns the body
                // without a leading "?", in the form
                // agentcode=A1&otp=123456&registered_mobile=...&password=...&password_confirmation=....
                Uri.Builder builder = new Uri.Builder()
                        .appendQueryParameter("agentcode", params[0])
                        .appendQueryParameter("otp", params[1])
                        .appendQueryParameter("registered_mobile", params[2])
                        .appendQueryParameter("password", params[3])
                        .appendQueryParameter("password_confirmation", params[4]);
                // The extra field is appended last and only when flag is exactly 1.
                if (flag == 1) {
                    builder.appendQueryParameter("forgotpassword", "1");
                }
                String query = builder.build().getEncodedQuery();
                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(query);
                writer.flush();
                writer.close();
                os.close();
                // getOutputStream has already opened the connection to write the body, so this
                // connect call has no further effect.
                conn.connect();
            } catch (Exception e) {
                e.printStackTrace();
                return "exception";
            }
            try {
                // getResponseCode reads the status line. Only 200 leads to reading the body; 404
                // and every other code map to fixed strings.
                int response_code = conn.getResponseCode();
                if (response_code == HttpURLConnection.HTTP_OK) {
                    InputStream input = conn.getInputStream();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(input));
                    StringBuilder result = new StringBuilder();
                    String line;
                    // readLine drops the line breaks, so a multi-line reply is joined into one
                    // line; this does not change how it parses as JSON.
                    while ((line = reader.readLine()) != null) {
                        result.append(line);
                    }
                    return (result.toString());
                } else if (response_code == HttpURLConnection.HTTP_NOT_FOUND) {
                    return ("URL NOT FOUND");
                } else {
                    return ("unsuccessful");
                }
            } catch (IOException e) {
                e.printStackTrace();
                return "exception";
            } finally {
                // finally runs after each return above too, so the connection is closed on all
                // three status paths and after a read failure.
                conn.disconnect();
            }
        }

        @Override
        protected void onPostExecute(String result) {
            // Dismissed before parsing so the dialog closes even when loaddata throws.
            pdLoading.dismiss();
            try {
                loaddata(result);
            } catch (JSONException e) {
                e.printStackTrace();
                tv.setBackgroundColor(Color.parseColor("#DEDCDC"));
                tv.setText("Server Error");
            }
        }
    }

    /**
     * "success" (presence only) leads to the login screen; any other JSON reply is shown raw.
     */
    public void loaddata(String json_result) throws JSONException {
        // Throws for the three marker strings and also for a reply that is a JSON array, both of
        // which onPostExecute turns into "Server Error".
        JSONObject jsonObject = new JSONObject(json_result);
        // Only the key's presence is tested, so {"success": false} still counts as success.
        if (jsonObject.has("success")) {
            View customToastroot = getLayoutInflater().inflate(R.layout.activity_toast_custom_view, null);
            TextView customToastText = (TextView) customToastroot.findViewById(R.id.customToastText);
            customToastText.setText("Password Set Successfully. Login to Continue");
            Toast toast = new Toast(getApplicationContext());
            toast.setView(customToastroot);
            toast.setDuration(Toast.LENGTH_LONG);
            toast.setGravity(Gravity.BOTTOM, 0, 0);
            toast.show();
            // finish drops this form from the back stack, so back from the login screen does not
            // return to it.
            startActivity(new Intent(this, home1.class));
            finish();
        } else {
            tv.setBackgroundColor(Color.parseColor("#DEDCDC"));
            // The whole JSON reply, such as an error object, is shown as received.
            tv.setText(json_result);
        }
    }
}
