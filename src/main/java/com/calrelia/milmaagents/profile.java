/*
 * Shows the signed-in agent's profile. onCreateView reads the bearer token and environment saved
 * under MyPrefs, builds a commonFn helper with them, shows the activity's back button and starts
 * SendPostRequest. That task POSTs an empty form body to the profile endpoint on a background
 * thread. It returns either the first line of the reply or a string that starts with "false" or
 * "Exception". onPostExecute then runs on the UI thread: it hides the loading indicator and drops
 * the result if the view is gone. It shows a toast on the failure markers and otherwise hands the
 * JSON to loaddata, which fills the profile text views.
 */
package com.calrelia.milmaagents;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.calrelia.milmaagents.Settings.commonFn;
import com.calrelia.milmaagents.Webservices.WebServiceConstants;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class profile extends Fragment {
    private DrawerLayout dl;
    private ActionBarDrawerToggle t;
    private NavigationView nv;
    Fragment fragment = null;

    ImageView imgv;
    public static final String MyPREFERENCES = "MyPrefs";
    public static final String Name = "nameKey";
    public static final String Environment = "envKey";

    SharedPreferences sharedpreferences;
    /**
     * These stay null when MyPrefs has no nameKey; the request is still sent, and the token then
     * goes out as "Bearer null".
     */
    String token,environment,link;

    commonFn fn;
    View toastView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.activity_profile, container, false);

        sharedpreferences = getActivity().getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE);
        // Both values are read only when the token key exists; the environment key is not checked
        // on its own.
        if (sharedpreferences.contains(Name))
        {
            token = sharedpreferences.getString("nameKey", "");
            environment = sharedpreferences.getString("envKey", "");
        }

        toastView = getLayoutInflater().inflate(R.layout.activity_toast_custom_view, null);
        // fragment is still null at this point, so commonFn receives null for it.
        fn = new commonFn(getFragmentManager(),fragment,toastView,getContext(),token,environment);

        imgv = (ImageView) getActivity().findViewById(R.id.backbtn);
        imgv.setVisibility(View.VISIBLE);

        // The task starts before the view is returned. Its result needs getView(), which
        // onPostExecute checks for null before loaddata runs.
        new SendPostRequest().execute();

        return view;
    }


    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getActivity().setTitle("Agents - Profile");

    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowHomeEnabled(true);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (t.onOptionsItemSelected(item))
            return true;

        return super.onOptionsItemSelected(item);
    }

    /**
     * Joins the object's entries into a form-urlencoded string, encoding keys and values as UTF-8;
     * {"a":"1","b":"x y"} becomes a=1&b=x+y. The first flag keeps a "&" off the front, and an
     * empty object gives an empty string.
     */
    public String getPostDataString(JSONObject params) throws Exception {
        StringBuilder result = new StringBuilder();
        boolean first = true;

        Iterator<String> itr = params.keys();

        while(itr.hasNext()){

            String key= itr.next();
            Object value = params.get(key);

            if (first)
                first = false;
            else
                result.append("&");

            result.append(URLEncoder.encode(key, "UTF-8"));
            result.append("=");
            // value.toString() sends a nested object or array as its JSON text, URL-encoded.
            result.append(URLEncoder.encode(value.toString(), "UTF-8"));

        }
        return result.toString();
    }

    public class SendPostRequest extends AsyncTask<String, Void, String> {

        protected void onPreExecute(){
            super.onPreExecute();
            // Paired with loadingHide, which onPostExecute calls first whatever the outcome.
            fn.loading();
        }

        protected String doInBackground(String... arg0) {
            try{

                link = WebServiceConstants.PROFILE_URL;
                URL url = new URL(link);
                // Left empty, so the body written below is an empty string and the request data
                // travels only in the headers.
                JSONObject jsonParam = new JSONObject();
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setReadTimeout(WebServiceConstants.READ_TIMEOUT);
                conn.setConnectTimeout(WebServiceConstants.CONNECTION_TIMEOUT);
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                // setDoOutput must be set before getOutputStream can send a body.
                conn.setDoOutput(true);

                conn.setRequestProperty("Authorization", "Bearer " + token);
                conn.setRequestProperty("Accept","application/json");
                conn.setRequestProperty("environment", environment);
                conn.setRequestProperty("menu_name", "profile");

                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                writer.write(getPostDataString(jsonParam));
                writer.flush();
                writer.close();
                os.close();

                // getResponseCode waits for the server's reply. Any status other than 200 returns
                // "false : " plus the code, for example "false : 401".
                int responseCode=conn.getResponseCode();

                if (responseCode == HttpURLConnection.HTTP_OK) {

                    BufferedReader in=new BufferedReader(
                            new InputStreamReader(conn.getInputStream()));

                    StringBuffer sb = new StringBuffer("");
                    String line="";

                    // only the first line of the response is read
                    while((line = in.readLine()) != null) {
                        sb.append(line);
                        break;
                    }

                    in.close();
                    return sb.toString();

                }
                else {
                    return "false : "+responseCode;
                }
            }
            catch(Exception e){
                // Any failure, such as a malformed URL, a timeout or an I/O error, is turned into
                // this string instead of being thrown, so onPostExecute always gets a non-null
                // result. A null message still gives a string starting with "Exception".
                return "Exception: " + e.getMessage();
            }

        }

        @Override
        protected void onPostExecute(String result) {
            fn.loadingHide();
            //this method will be running on UI thread
            super.onPostExecute(result);
            // The screen may have been left before the reply arrived.
            if (getView() == null) {
                return;
            }

            try {
                Log.d("result-profile",result);

                // Failure is detected by the markers that doInBackground puts at the start.
                if(result.startsWith("Exception") || result.startsWith("false")){
                    // A reply whose first line itself begins with "false" or "Exception" also
                    // lands here and is shown as a connection failure.
                    fn.toast_mesg("Something Went Wrong.Check your Internet");
                    return;
                }

                loaddata(result);

            } catch (JSONException e) {
                // Only JSONException from loaddata reaches here; it is printed, and the views keep
                // their layout defaults.
                e.printStackTrace();
            }

        }
    }

    /**
     * Needs the fragment's view, which onPostExecute has checked. Each getString throws
     * JSONException when its key is missing, and all lookups run before the first setText, so a
     * missing key leaves every field untouched.
     */
    public void loaddata(String result) throws JSONException {
        Log.d("profile",result);

        JSONObject jObject = new JSONObject(result);

        TextView idview = (TextView) getView().findViewById(R.id.id);
        TextView nameview = (TextView) getView().findViewById(R.id.agent_name);
        TextView codeview = (TextView) getView().findViewById(R.id.agent_code);
        TextView baddrview = (TextView) getView().findViewById(R.id.baddr);
        TextView phview = (TextView) getView().findViewById(R.id.ph);

        String agent_code = jObject.getString("agent_code");
        String agent_name = jObject.getString("agent_name");
        String addr = jObject.getString("billingaddress");
        String email = jObject.getString("lgin_email");
        // The value is discarded; the call only makes a missing unit_id throw like the other
        // required keys.
        jObject.getString("unit_id");
        String short_name = jObject.getString("short_name");
        String ph = jObject.getString("login_mobile");
        // Android's org.json returns the text "null" for a JSON null. These checks therefore keep
        // the layout's default text when the email, address or phone is null.
        if(!"null".equals(email)){
            idview.setText(email);
        }

        // Shown as short name, a dash, then agent code, for example "ABC-1042".
        codeview.setText(short_name);
        codeview.append("-");
        codeview.append(agent_code);

        nameview.setText(agent_name);

        if(!"null".equals(addr)) {
            // The line break under the name is added only when an address is shown.
            nameview.append("\n");
            baddrview.setText(addr);
        }

        if(!"null".equals(ph)){
            phview.setText(ph);
        }

    }
}
