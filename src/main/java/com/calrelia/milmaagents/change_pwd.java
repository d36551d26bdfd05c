/*
 * Fragment that lets a signed-in user change the password. onCreateView inflates the form and
 * reveals the host activity's back button, and onActivityCreated adds non-blank rules for the
 * three fields and wires the submit button, so changepwd runs only when all three pass. changepwd
 * reads the fields and starts AsyncLogin, which posts them with the stored bearer token and hands
 * the reply string to loaddata on the UI thread. loaddata either shows a toast and returns to
 * BaseActivity, or writes a message into tv.
 */
package com.calrelia.milmaagents;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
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
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class change_pwd extends Fragment {

    /**
     * o_pwd holds the current password, and pwd1 and pwd2 hold the new password and its
     * confirmation; this order is the order of the execute arguments and of the posted fields.
     */
    EditText o_pwd,pwd1,pwd2;
    Button sbtn;
    /**
     * Created in onCreateView and given its rules in onActivityCreated, which runs after the view
     * exists; the rules take the activity and the view ids.
     */
    private AwesomeValidation awesomeValidation;
    TextView txtclose,info,tv,data;
    String link;
    Dialog myDialog;
    /**
     * token is filled on the background thread from the "nameKey" entry; when that entry is absent
     * it keeps whatever value it had before.
     */
    String token,spwd1,spwd2,sopwd;
    SharedPreferences sharedpreferences;
    /**
     * These are the same preferences file and key that the login screen writes the access token
     * to.
     */
    public static final String MyPREFERENCES = "MyPrefs" ;
    public static final String Name = "nameKey";
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.activity_change_pwd, container, false);
        // The back button belongs to the host activity's layout, not this fragment's, so it is
        // looked up through getActivity().
        ImageView back = getActivity().findViewById(R.id.backbtn);
        back.setVisibility(View.VISIBLE);

        o_pwd = (EditText) rootView.findViewById(R.id.opwd);
        pwd1=(EditText) rootView.findViewById(R.id.pwd1);
        pwd2 =(EditText) rootView.findViewById(R.id.pwd2);
        sbtn = (Button) rootView.findViewById(R.id.cpwdbtn);

        awesomeValidation = new AwesomeValidation(ValidationStyle.BASIC);
        // tv is the failure message line; it is looked up in the fragment's own layout, under the
        // same id that the toast layout uses.
        tv=(TextView)rootView.findViewById(R.id.customToastText);
        myDialog = new Dialog(getActivity());
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The pattern ".*\\S+.*" accepts any text with at least one non-whitespace character, so "
        // a " passes and "   " fails; length and whether the two new passwords match are not
        // checked here.
        awesomeValidation.addValidation(getActivity(), R.id.opwd, ".*\\S+.*", R.string.error_field_required);
        awesomeValidation.addValidation(getActivity(), R.id.pwd1, ".*\\S+.*", R.string.error_field_required);
        awesomeValidation.addValidation(getActivity(), R.id.pwd2, ".*\\S+.*", R.string.error_field_required);
        sbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(awesomeValidation.validate()){
                    changepwd();
                }
            }
        });
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        getActivity().setTitle("Change Password");
    }
    /**
     * Fills the shared myDialog with the signup_info layout and appends three hint lines, wires
     * the X label to dismiss it, and shows it with a transparent window background.
     */
    public void ShowPopup(View v) {
        myDialog.setContentView(R.layout.signup_info);
        txtclose =(TextView) myDialog.findViewById(R.id.txtclose);
        txtclose.setText("X");
        data = (TextView)myDialog.findViewById(R.id.data);
        data.append("\n 1.Password must be 6 to 12 characters long.\n");
        data.append("\n 2.Contact dairy to update your mobile number if needed.\n");
        data.append("\n 3.Enter 10 digit mobile number.\n");
        txtclose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                myDialog.dismiss();
            }
        });
        myDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        myDialog.show();
    }
    /**
     * The text is read here on the UI thread and travels to doInBackground as params[0], params[1]
     * and params[2], so the background code never touches the views.
     */
    public void changepwd() {
        sopwd = o_pwd.getText().toString();
        spwd1 =pwd1.getText().toString();
        spwd2=pwd2.getText().toString();
        new AsyncLogin().execute(sopwd,spwd1,spwd2);
    }

    /**
     * The outcome is named by a key of the reply object, not a value. With several keys, the last
     * one iterated decides. Non-JSON results such as "exception" or "unsuccessful" throw here
     * before tv changes. An empty object leaves lastKey "" and shows the raw reply.
     */
    public void loaddata(String result) throws JSONException {
        View toastView = getLayoutInflater().inflate(R.layout.activity_toast_custom_view,null);
        TextView tv_toast = (TextView)toastView.findViewById(R.id.customToastText);
        JSONObject Jobject = new JSONObject(result);
        Iterator<String> iterator = Jobject.keys();
        // The colour is reset to black before any branch, so both failure messages are drawn in
        // black on the grey background.
        tv.setTextColor(Color.parseColor("#000000"));
        String lastKey = "";
        while (iterator.hasNext()) {
            lastKey = iterator.next();
        }
        if(lastKey.equals("success")){
            tv_toast.setText("Successfully Changed your Password");
            Toast toast1 = new Toast(getContext());
            toast1.setView(toastView); // Set the custom view
            toast1.setDuration(Toast.LENGTH_LONG);
            toast1.setGravity(Gravity.CENTER, 0, 0);
            toast1.show();
            // On success the app goes to BaseActivity and finishes the current activity, so
            // pressing back does not lead to the form again.
            Intent backtomain = new Intent(getActivity(),BaseActivity.class);
            startActivity(backtomain);
            getActivity().finish();
        }else if(lastKey.equals("invalidexistingpassword")){
            tv.setBackgroundColor(Color.parseColor("#DEDCDC"));
            tv.setText("Existing Password Wrong");
        }else{
            tv.setBackgroundColor(Color.parseColor("#DEDCDC"));
            tv.setText(result);
        }
    }
    /**
     * Runs one change request: onPreExecute shows a modal progress dialog, doInBackground posts
     * the form and returns the body or a marker string, and onPostExecute dismisses the dialog and
     * parses the result.
     */
    private class AsyncLogin extends AsyncTask<String, String, String> {
        ProgressDialog pdLoading;
        HttpURLConnection conn;
        URL url = null;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pdLoading = new ProgressDialog(getContext());
            pdLoading.setMessage("\tLoading...");
            pdLoading.setCancelable(false);
            pdLoading.show();
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                //---------sharedpreference-----------------------------
                sharedpreferences = getActivity().getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE);
                if (sharedpreferences.contains(Name)) {
                    token = sharedpreferences.getString(Name,"");
                }
                link=WebServiceConstants.CHANGEPWD_URL;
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
                // The stored access token goes in a bearer Authorization header, and the Accept
                // header asks for JSON, which loaddata needs in order to parse the reply.
                conn.setRequestProperty("Authorization","Bearer " + token);
                conn.setRequestProperty("Accept", "application/json");
                conn.setDoInput(true);
                conn.setDoOutput(true);
                // The fields are sent form-encoded in the body, in the order of the execute
                // arguments, together with a fixed menu_name value.
                Uri.Builder builder = new Uri.Builder()
                        .appendQueryParameter("existingpassword", params[0])
                        .appendQueryParameter("password", params[1])
                        .appendQueryParameter("password_confirmation", params[2])
                        .appendQueryParameter("menu_name","changepassword");
                // getEncodedQuery yields text such as "a=1&b=2", with each value percent-encoded;
                // this text is the body written below.
                String query = builder.build().getEncodedQuery();
                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.write(query);
                writer.flush();
                writer.close();
                os.close();
                // The body has already gone out through getOutputStream, which opens the
                // connection, so this call starts no new request.
                conn.connect();
            } catch (Exception e) {
                e.printStackTrace();
                return "exception";
            }
            try {
                // Only status 200 returns the body; any other status, such as 400 or 500, comes
                // back as the marker "unsuccessful" and ends as "Server Error".
                int response_code = conn.getResponseCode();
                if(response_code == HttpURLConnection.HTTP_OK) {
                    InputStream si = conn.getInputStream();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(si));
                    StringBuilder result = new StringBuilder();
                    String line;
                    // Lines are joined without their line breaks, which JSON parsing tolerates.
                    while ((line = reader.readLine()) != null) {
                        // Append server response in string
                        result.append(line);
                    }
                    // Pass data to onPostExecute method
                    return(result.toString());
                }else{
                    return("unsuccessful");
                }
            } catch (IOException e) {
                e.printStackTrace();
                return "exception";
            } finally {
                // Runs on every exit from this block, including both returns and the IOException
                // path.
                conn.disconnect();
            }
        }

        @Override
        protected void onPostExecute(String result) {
            //this method will be running on UI thread
            pdLoading.dismiss();
            try {
                loaddata(result);
            } catch (JSONException e) {
                e.printStackTrace();
                // "exception" or "unsuccessful" instead of a JSON reply
                tv.setBackgroundColor(Color.parseColor("#DEDCDC"));
                tv.setText("Server Error");
            }
        }
    }

}
