/*
 * Checks a one-time password for an agent and can request a new one. Runs in one of two modes:
 * flag 0, or flag 1, which adds forgotpassword=1 to each request. The agent code, mobile,
 * environment and flag come from the launching intent and are read by both AsyncTask subclasses,
 * which post form-encoded fields with HttpURLConnection off the main thread and hand the reply
 * body, or a plain marker, to onPostExecute. A reply with a success key from the check opens
 * set_pwd with the server's otp. A successful resend starts a fresh copy of this screen with the
 * same extras.
 */
package com.calrelia.milmaagents;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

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

public class otp extends AppCompatActivity {
    EditText otp;
    TextView tv, res, mob;
    Button sbtn;
    /**
     * link is written by whichever task runs, from its background thread, just before the URL is
     * built.
     */
    String otp1, acode, mob1, mob_last, link, environment;
    /**
     * Read by both tasks to pick the request fields; for any value other than 0 or 1 neither
     * branch writes a body.
     */
    int flag;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_otp);
        this.setTitle(" ");
        this.getSupportActionBar().setDisplayShowHomeEnabled(true);
        this.getSupportActionBar().setIcon(R.drawable.milmatitle_home);
        otp = (EditText) findViewById(R.id.otp);
        sbtn = (Button) findViewById(R.id.btn);
        res = (TextView) findViewById(R.id.resend_otp);
        tv = (TextView) findViewById(R.id.customToastText);
        mob = (TextView) findViewById(R.id.msg);
        // Hidden until loaddata or loaddata_resend gets a reply it does not recognise.
        tv.setVisibility(TextView.INVISIBLE);
        Intent intent = getIntent();
        acode = intent.getStringExtra("acode");
        mob1 = intent.getStringExtra("mob");
        environment = intent.getStringExtra("environment");
        // Keeps the last four characters, e.g. a mobile ending 4321 is shown as XXXXXX4321 after
        // the layout's text; a null mobile or one shorter than four characters makes this line
        // throw.
        mob_last= mob1.substring(mob1.length()-4);
        mob.append("XXXXXX" + mob_last);
        // Defaults to 0 when the intent carries no flag.
        flag = intent.getIntExtra("flag", 0);

        otp.requestFocus();
        sbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                check_otp();

            }
        });
        res.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resend_otp();

            }
        });
    }

    @Override
    public void onBackPressed() {
        finish();
        startActivity(new Intent(this, home1.class));
    }

    public void resend_otp() {

        // A new task is created on each tap, since an AsyncTask instance can only be executed
        // once; params[0] is the agent code and params[1] the mobile.
        new AsyncLogin_resend().execute(acode, mob1);
    }

    public void check_otp() {

        otp1 = otp.getText().toString();
        // The order matters: doInBackground reads params[0] as agent code, params[1] as the OTP
        // and params[2] as the mobile.
        new AsyncLogin().execute(acode, otp1, mob1);
    }

    /**
     * Verifies the OTP. The result is either the response body on HTTP 200 or one of the plain
     * markers "URL NOT FOUND", "unsuccessful" or "exception". The markers are not JSON, so
     * loaddata throws on them and onPostExecute shows "Server Error".
     */
    private class AsyncLogin extends AsyncTask<String, String, String> {
        HttpURLConnection conn;
        URL url = null;
        /**
         * Created with the task, so each request has its own dialog tied to this activity.
         */
        ProgressDialog pdLoading = new ProgressDialog(otp.this);

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pdLoading.setMessage("\tLoading...");
            // Not cancelable, so the dialog stays until onPostExecute dismisses it whatever the
            // reply.
            pdLoading.setCancelable(false);
            pdLoading.show();

        }

        @Override
        protected String doInBackground(String... params) {

            try {
                link = WebServiceConstants.OTP_URL;
                url = new URL(link);
            } catch (MalformedURLException e) {
                e.printStackTrace();
                return "exception";
            }

            try {
                // Setup HttpURLConnection class to send and receive data
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");

                // setDoInput and setDoOutput to true as we send and recieve data
                conn.setDoInput(true);
                conn.setDoOutput(true);

                // write the parameters as the form-encoded request body
                if (flag == 0) {
                    Log.d("environment-otp-signup", environment);
                    Uri.Builder builder = new Uri.Builder()
                            .appendQueryParameter("agentcode", params[0])
                            .appendQueryParameter("otp", params[1])
                            .appendQueryParameter("registered_mobile", params[2]);
                    // Produces a percent-encoded form body such as
                    // "agentcode=A1&otp=1234&registered_mobile=98765".
                    String query = builder.build().getEncodedQuery();

                    // Opening the output stream starts the request, so the later connect call has
                    // no further effect.
                    OutputStream os = conn.getOutputStream();
                    BufferedWriter writer = new BufferedWriter(
                            new OutputStreamWriter(os, "UTF-8"));
                    writer.write(query);
                    writer.flush();
                    writer.close();
                    os.close();
                    conn.connect();
                } else if (flag == 1) {
                    Log.d("environment-otp-forgot", environment);
                    Uri.Builder builder = new Uri.Builder()
                            .appendQueryParameter("agentcode", params[0])
                            .appendQueryParameter("otp", params[1])
                            .appendQueryParameter("forgotpassword", "1")
                            .appendQueryParameter("registered_mobile", params[2]);

                    String query = builder.build().getEncodedQuery();

                    OutputStream os = conn.getOutputStream();
                    BufferedWriter writer = new BufferedWriter(
                            new OutputStreamWriter(os, "UTF-8"));
                    writer.write(query);
                    writer.flush();
                    writer.close();
                    os.close();
                    conn.connect();
                }

            } catch (Exception e) {
                e.printStackTrace();
                return "exception";
            }

            try {

                // Only 200 returns the body; 404 and every other code become plain markers that
                // loaddata cannot parse.
                int response_code = conn.getResponseCode();

                // Check if successful connection made
                if (response_code == HttpURLConnection.HTTP_OK) {

                    // Read data sent from server
                    InputStream input = conn.getInputStream();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(input));
                    StringBuilder result = new StringBuilder();
                    String line;

                    // readLine drops line breaks, so the body is joined into one string before
                    // JSON parsing.
                    while ((line = reader.readLine()) != null) {
                        result.append(line);
                    }

                    // Pass data to onPostExecute method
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
                // Runs on every path once the connection exists, including after the returns
                // above.
                conn.disconnect();
            }
        }

        @Override
        protected void onPostExecute(String result) {
            // The dialog is dismissed before parsing, so it closes even when the reply is a
            // marker.
            pdLoading.dismiss();
            try {
                loaddata(result);
            } catch (JSONException e) {
                e.printStackTrace();
                tv.setVisibility(TextView.VISIBLE);
                tv.setText("Server Error");
            }
        }
    }

    public void loaddata(String json_result) throws JSONException {
        JSONObject jsonObject = new JSONObject(json_result);
        // Only the presence of the success key is checked, not its value; if the otp key is then
        // missing, getString throws and onPostExecute shows "Server Error".
        if (jsonObject.has("success"))
        {
            String serverOtp = jsonObject.getString("otp");
            Intent i = new Intent(this, set_pwd.class);
            i.putExtra("acode", acode);
            i.putExtra("otp", serverOtp);
            i.putExtra("mob1", mob1);
            i.putExtra("flag", flag);
            // This screen is not finished, so it stays on the back stack under set_pwd.
            startActivity(i);
        }
         else {
            tv.setVisibility(TextView.VISIBLE);
            tv.setBackgroundColor(Color.parseColor("#DEDCDC"));

            // Any other JSON reply is shown raw in the error text view.
            tv.setText(json_result);
        }
    }
    /**
     * Asks the server to send a new OTP by posting the agent code and mobile, with
     * forgotpassword=1 when flag is 1, and returns the body or the same markers as AsyncLogin.
     */
    private class AsyncLogin_resend extends AsyncTask<String, String, String> {
        HttpURLConnection conn;
        URL url = null;
        ProgressDialog pdLoading = new ProgressDialog(otp.this);

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pdLoading.setMessage("\tLoading...");
            pdLoading.setCancelable(false);
            pdLoading.show();

        }

        @Override
        protected String doInBackground(String... params) {

            try {
                // The resend goes to the signup address, not the OTP check address.
                link = WebServiceConstants.SIGNUP_URL;
                url = new URL(link);
            } catch (MalformedURLException e) {
                e.printStackTrace();
                return "exception";
            }

            try {
                // Setup HttpURLConnection class to send and receive data
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");

                // setDoInput and setDoOutput to true as we send and recieve data
                conn.setDoInput(true);
                conn.setDoOutput(true);

                // write the parameters as the form-encoded request body
                if (flag == 0) {

                    Uri.Builder builder = new Uri.Builder()
                            .appendQueryParameter("agentcode", params[0])
                            .appendQueryParameter("registered_mobile", params[1]);
                    String query = builder.build().getEncodedQuery();

                    OutputStream os = conn.getOutputStream();
                    BufferedWriter writer = new BufferedWriter(
                            new OutputStreamWriter(os, "UTF-8"));
                    writer.write(query);
                    writer.flush();
                    writer.close();
                    os.close();
                    conn.connect();
                } else if (flag == 1) {
                    Uri.Builder builder = new Uri.Builder()
                            .appendQueryParameter("agentcode", params[0])
                            .appendQueryParameter("registered_mobile", params[1])
                            .appendQueryParameter("forgotpassword", "1");

                    String query = builder.build().getEncodedQuery();

                    OutputStream os = conn.getOutputStream();
                    BufferedWriter writer = new BufferedWriter(
                            new OutputStreamWriter(os, "UTF-8"));
                    writer.write(query);
                    writer.flush();
                    writer.close();
                    os.close();
                    conn.connect();
                }

            } catch (Exception e) {
                e.printStackTrace();
                return "exception";
            }

            try {

                int response_code = conn.getResponseCode();

                // Check if successful connection made
                if (response_code == HttpURLConnection.HTTP_OK) {

                    // Read data sent from server
                    InputStream input = conn.getInputStream();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(input));
                    StringBuilder result = new StringBuilder();
                    String line;

                    while ((line = reader.readLine()) != null) {
                        result.append(line);
                    }

                    // Pass data to onPostExecute method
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
                conn.disconnect();
            }
        }

        @Override
        protected void onPostExecute(String result) {
            pdLoading.dismiss();
            try {
                // A marker or other non-JSON reply makes loaddata_resend throw, which shows
                // "Server Error".
                loaddata_resend(result);
            } catch (JSONException e) {
                e.printStackTrace();
                tv.setVisibility(TextView.VISIBLE);
                tv.setText("Server Error");
            }
        }
    }

    public void loaddata_resend(String json_result) throws JSONException {
        LayoutInflater inflater = getLayoutInflater();
        // The toast view is inflated on each call but only shown when the reply has the
        // alreadyregistered key.
        View customToastroot = inflater.inflate(R.layout.activity_toast_custom_view, null);

        TextView customToastText = (TextView) customToastroot.findViewById(R.id.customToastText);
        JSONObject jsonObject = new JSONObject(json_result);

        // The success key is checked before alreadyregistered, so a reply carrying both starts a
        // new OTP screen.
        if (jsonObject.has("success"))
        {
            Intent i = new Intent(this, otp.class);
            i.putExtra("acode", acode);
            i.putExtra("mob", mob1);
            i.putExtra("environment", environment);
            i.putExtra("flag", flag);
            // Starts a fresh copy of this screen on top of the current one, with the same agent
            // code, mobile, environment and flag.
            startActivity(i);
}
        else if (jsonObject.has("alreadyregistered")){
            customToastText.setText("Already Registered. Login to continue");
            Toast toast = new Toast(getApplicationContext());
            // A custom view replaces the standard toast text, so its message is set on
            // customToastText beforehand.
            toast.setView(customToastroot);
            toast.setDuration(Toast.LENGTH_LONG);
            toast.setGravity(Gravity.BOTTOM, 0, 0);
            toast.show();
            // home1 is started without finishing this screen.
            startActivity(new Intent(this,home1.class));

        }
        else {
            tv.setVisibility(TextView.VISIBLE);
            // Any other JSON reply is shown raw in the error text view.
            tv.setText(json_result);
        }
    }

}
