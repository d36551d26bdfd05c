/*
 * Lets an agent register by posting an agent code and mobile number to the signup web service,
 * then routes the user by the server's reply. Submitting first runs the validation rules set up in
 * onCreate; only if they pass does signup() capture the two field values into acode1 and mob1 and
 * start AsyncLogin. AsyncLogin posts them on a background thread and hands the reply text back to
 * loaddata on the UI thread. A success reply stores the returned environment, and the user then
 * confirms in a dialog before call_otp forwards flag, acode1, environment and mob1 to the OTP
 * screen. A reply marking the agent as already registered sends the user to home1 instead.
 */
package com.calrelia.milmaagents;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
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

public class Signup extends AppCompatActivity implements View.OnClickListener {
    Spinner spin;
    Spinner key;
    String spinn_text;
    String token;
    /**
     * Empty until a success reply sets it in loaddata; call_otp forwards whatever it holds at that
     * moment.
     */
    String environment;
    public static final String MyPREFERENCES = "MyPrefs" ;
    public static final String Environment = "envKey";
    SharedPreferences sharedpreferences;
    /**
     * Read from the launching intent; 0 posts a plain signup, 1 adds the forgotpassword parameter,
     * and the value is passed on to the OTP screen.
     */
    int flag;
    private AwesomeValidation awesomeValidation;
    Dialog myDialog;
    TextView txtclose;
    String link;
    TextView info;
    EditText acode;
    EditText mob;
    String mob1;
    EditText uid;
    String uid1;
    Button sbtn;
    View toastView;
    TextView tv_toast;
    TextView tv;
    EditText pwd,cpwd;
    /**
     * acode1 and mob1 are snapshots taken in signup(), so the OTP screen gets the values that were
     * posted even if the fields are edited afterwards.
     */
    String pwd1,cpwd1,acode1;


    TextView data;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup);
        setTitle(" ");
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setIcon(R.drawable.milmatitle_home);
        // Inflated once and reused by every toast_mesg call; tv_toast is the text view inside it.
        toastView = getLayoutInflater().inflate(R.layout.activity_toast_custom_view, null);
        tv_toast = (TextView) toastView.findViewById(R.id.customToastText);
        acode=(EditText)findViewById(R.id.acode);
        mob= (EditText) findViewById(R.id.phno);
        sbtn=(Button)findViewById(R.id.regbtn);
        info=(TextView)findViewById(R.id.info) ;
        // Hidden at start; loaddata makes it visible only to show a reply that has neither
        // expected key.
        tv=(TextView) findViewById(R.id.customToastText);

        acode.requestFocus();
        tv.setVisibility(View.INVISIBLE);
        // Defaults to 0, a plain signup, when the caller sets no "flag" extra.
        flag=getIntent().getIntExtra("flag",0);

        //These all are for validation
        awesomeValidation = new AwesomeValidation(ValidationStyle.BASIC);
        // Agent code must be digits only, and the mobile number ten digits, so an entry such as
        // "98765 43210" with a space is rejected.
        awesomeValidation.addValidation(this, R.id.acode, "[0-9]+",R.string.error_valid_acode);
        awesomeValidation.addValidation(this, R.id.phno, "[0-9]{10}",R.string.mobileerror);


        // One dialog is kept for the activity; ShowPopup sets its content again on each call.
        myDialog = new Dialog(this);
        info.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ShowPopup(view);
            }
        });





        sbtn.setOnClickListener(this);
        }
    @Override
    public void onBackPressed() {
        this.finish();
    }

        /**
         * An AsyncTask instance can execute only once, so every valid submit builds a new
         * AsyncLogin.
         */
        public void signup(){//Asyntask for signup
            acode1=acode.getText().toString();
            mob1=mob.getText().toString();
                new AsyncLogin().execute(acode1, mob1);
        }

    public void ShowPopup(View view) { //Dialog box with instructions to register
        // Re-setting the layout on each call gives fresh views, so the close listener is bound
        // again each time.
        myDialog.setContentView(R.layout.signup_info);
        txtclose =(TextView) myDialog.findViewById(R.id.txtclose);
        txtclose.setText("X");
        data=(TextView) myDialog.findViewById(R.id.data);
        txtclose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                myDialog.dismiss();
            }
        });
        // The transparent window background lets only the layout's own drawing show around the
        // content.
        myDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        myDialog.show();
    }



    @Override
    public void onClick(View v) {
        // Only the register button is routed through here; the info text has its own listener.
        if(v==sbtn){
            submitForm();
        }
    }

    private void submitForm() {//checks whether all validations are satisfied
        // validate() checks every rule added in onCreate; if any fails, no request is sent.
        if (awesomeValidation.validate()){
                signup();
            }
        }
    /**
     * The reply is routed by which key it has: "success", then "alreadyregistered", else the raw
     * text. Strings from AsyncLogin such as "exception", "unsuccessful" or "URL NOT FOUND" are not
     * JSON. They throw here, and onPostExecute shows "Server Error" for them.
     */
    public void loaddata(String json) throws JSONException { //Handles the signup response from server
        JSONObject jsonObject = new JSONObject( json );
        if (jsonObject.has( "success" )) {
            Log.d( "result-signup",json );
            // A success reply without "environment" throws here, and onPostExecute turns that into
            // the "Server Error" toast.
            environment=jsonObject.getString("environment");
            Log.d("environment",environment);

            final AlertDialog.Builder Hide_ConfirmDialog = new AlertDialog.Builder(Signup.this);

            // Not cancelable, so the dialog stays until one of its two buttons is pressed.
            Hide_ConfirmDialog.setCancelable( false );
            Hide_ConfirmDialog.setMessage("An OTP will be sent to your Registered Mobile Number. Continue only if you are ready with your mobile..");
            // The button labelled "Continue" is the negative button and leads to the OTP screen;
            // the one labelled "Cancel" is the positive button and leads home.
            Hide_ConfirmDialog.setNegativeButton("Continue ",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                           call_otp();

                        }

                    });

            Hide_ConfirmDialog.setPositiveButton("Cancel",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            call_home();

                        }

                    });
            Hide_ConfirmDialog.create().show();
        }else if (jsonObject.has( "alreadyregistered" )) {
           toast_mesg( "You are already Registered.Login to Continue" );
            // This screen is not finished here, so it stays beneath home1 on the back stack.
            Intent open_Intent = new Intent(Signup.this, home1.class);
            startActivity(open_Intent);
        }
        else  {
            // Any other JSON object is shown verbatim as text, for example a reply carrying only
            // an error message.
            tv.setVisibility( View.VISIBLE );
            tv.setText(json) ;
            }

        }

    private class AsyncLogin extends AsyncTask<String, String, String> //Leads to connection between server and app
    {
        HttpURLConnection conn;
        URL url = null;
        /**
         * Created with the task; shown in onPreExecute and dismissed in onPostExecute before the
         * reply is parsed.
         */
        ProgressDialog pdLoading = new ProgressDialog( Signup.this );

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            //this method will be running on UI thread
            pdLoading.setMessage( "\tLoading..." );
            pdLoading.setCancelable( false );
            pdLoading.show();
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                // Writes the outer activity's link field from the background thread.
                link = WebServiceConstants.SIGNUP_URL;
                url = new URL(link);
            } catch (MalformedURLException e) {
                e.printStackTrace();
                return "exception";
            }
            try {
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);
                // The body is form-encoded, e.g. agentcode=123&registered_mobile=9876543210. Flag
                // 1 appends &forgotpassword=1. Any other flag writes no body, but getResponseCode
                // below still sends the request.
                if(flag==0) {
                    Uri.Builder builder = new Uri.Builder()
                            .appendQueryParameter("agentcode", params[0])
                            .appendQueryParameter("registered_mobile", params[1]);
                    String query = builder.build().getEncodedQuery();
                    OutputStream os;
                    os = conn.getOutputStream();
                    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                    writer.write(query);
                    writer.flush();
                    writer.close();
                    os.close();
                    // getOutputStream has already opened the connection, so this connect() call
                    // has no further effect.
                    conn.connect();
                }else if(flag==1){
                    Uri.Builder builder = new Uri.Builder()
                            .appendQueryParameter("agentcode", params[0])
                            .appendQueryParameter("registered_mobile", params[1])
                            .appendQueryParameter("forgotpassword", "1");

                    String query = builder.build().getEncodedQuery();
                    OutputStream os;
                    os = conn.getOutputStream();
                    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                    writer.write(query);
                    writer.flush();
                    writer.close();
                    os.close();

                    conn.connect();
                }

            } catch (Exception e1) {
                e1.printStackTrace();
                return "exception";
            }

            try {

                // Sends the request if it is not already sent and blocks until the status line is
                // read.
                int response_code = conn.getResponseCode();

                // Check if successful connection made
                if (response_code == HttpURLConnection.HTTP_OK) {

                    // Read data sent from server
                    InputStream input = conn.getInputStream();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(input));
                    StringBuilder result = new StringBuilder();
                    String line = null;
                    while ((line = reader.readLine()) != null)
                    {
                        // readLine strips line breaks, so a multi-line body is joined into a
                        // single line, which still parses as JSON.
                        result.append(line);
                    }
                    return result.toString();

                }
                else {
                    // A 404 gives "URL NOT FOUND"; any other non-200 status gives "unsuccessful".
                    if (response_code == HttpURLConnection.HTTP_NOT_FOUND) {
                        return "URL NOT FOUND";
                    }

                    return "unsuccessful";
                }

            } catch (IOException e) {
                e.printStackTrace();
                return "exception";
            } finally {
                // Runs on each return from this try block, including after a read failure.
                conn.disconnect();
            }
        }
        @Override
        protected void onPostExecute(String result) {
            //this method will be running on UI thread
            pdLoading.dismiss();
            try {
                // Runs on the UI thread, so loaddata may show dialogs and start activities
                // directly.
                loaddata(result);
            } catch (JSONException e) {
                e.printStackTrace();
                // "exception", "unsuccessful" or "URL NOT FOUND" instead of a JSON reply
                toast_mesg("Server Error");
            }

    }

    }
    /**
     * Passes along the flag and the snapshots taken in signup(), plus the environment from the
     * success reply.
     */
    public void call_otp(){
        Intent open_Intent = new Intent(Signup.this, otp.class);
        open_Intent.putExtra("flag",flag);
         open_Intent.putExtra("acode",acode1);
         open_Intent.putExtra("environment",environment);
        open_Intent.putExtra("mob",mob1);
        startActivity(open_Intent);
    }

    public void call_home(){
        Intent open_Intent = new Intent(Signup.this, home1.class);
        startActivity(open_Intent);
    }
    //Reusable Toasts.
    public void toast_mesg(String mesg) {
        // The view is shared, so a new message also replaces the text of a toast still on screen.
        tv_toast.setText(mesg);
        Toast toast = new Toast(getApplicationContext());
        toast.setView(toastView);
        toast.setDuration( Toast.LENGTH_LONG );
        toast.setGravity( Gravity.BOTTOM, 0, 0 );
        toast.show();

    }
}
