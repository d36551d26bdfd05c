/*
 * Dashboard fragment that shows menu cards according to the access rights returned by the user web
 * service. When its view is built it reads the token and environment from "MyPrefs" and starts
 * SendPostRequest, a GET to the user URL with a version parameter and token and environment
 * headers. The reply goes to loaddata on the UI thread, which makes visible only the cards whose
 * access flag is "1". A card click swaps the content frame to the matching fragment, while the
 * back key and the exit card both open a close-app prompt through AlertFn.
 */
package com.calrelia.milmaagents;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.CardView;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.calrelia.milmaagents.Settings.AlertFn;
import com.calrelia.milmaagents.Settings.commonFn;
import com.calrelia.milmaagents.Webservices.WebServiceConstants;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class SuccessActivity extends Fragment {
    ImageView imgv;
    TextView title;
    CardView cv;
    CardView btn;
    CardView bill;
    CardView cexit;
    CardView cvind;
    CardView cvpay;
    String appaccessview;
    String appaccessindent;
    String appaccesspayment;

    AlertFn afn;
    public static final String Name = "nameKey";
    public static final String Environment = "envKey";
    public static final String MyPREFERENCES = "MyPrefs" ;
    String appaccessuse;
    SharedPreferences sharedpreferences;
    /**
     * Stays null until a card is clicked; commonFn is built with this null value.
     */
    Fragment fragment = null;
    String token;
    String environment;
    String link;
    commonFn fn;
    View toastView;
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate( savedInstanceState );
        // onCreate runs before this fragment's view exists, so the lookup searches the hosting
        // activity's layout.
        imgv = (ImageView)getActivity().findViewById(R.id.backbtn);
        afn=new AlertFn(getActivity());


    }
    public  void exit_app(){
        afn.alert_message("Do you want to Close the App?" );
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate( R.layout.activity_success, container, false );
        cv = (CardView) view.findViewById(R.id.acc);
        cvind = (CardView) view.findViewById(R.id.ppp);
        btn = (CardView) view.findViewById(R.id.btnprof);
        cexit = (CardView) view.findViewById(R.id.cexit);
        bill = (CardView) view.findViewById(R.id.bill);
        cvpay = (CardView) view.findViewById(R.id.pay);
        toastView = getLayoutInflater().inflate(R.layout.activity_toast_custom_view, null);
        // Taking focus lets this view receive the key events handled by the back-key listener
        // below.
        view.setFocusableInTouchMode(true);
        view.requestFocus();
        link = WebServiceConstants.USER_URL;
        sharedpreferences = getActivity().getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE);
        // Without a stored name both stay null; "Bearer " + token then yields the text "Bearer
        // null".
        if (sharedpreferences.contains(Name)) {
            // The token is kept under the same nameKey whose presence Start checks before routing.
            token=sharedpreferences.getString( "nameKey","" );
            environment=sharedpreferences.getString( "envKey","" );
        }
        fn=new commonFn(getFragmentManager(),fragment,toastView,getContext(),token,environment);
        // A new request is sent each time the view is created, so the cards are shown again from a
        // fresh reply.
        new SendPostRequest().execute();


        view.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Acting only on ACTION_UP opens one prompt per press instead of two.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                    exit_app();
                    return true;
                } else return false;
            }
        });

        View.OnClickListener listener1 = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // View.findViewById returns the view itself when its own id matches, so each test
                // is true only for the clicked card.
                if (v == v.findViewById(R.id.btnprof)){
                    fragment = new profile();
                }
                if (v == v.findViewById(R.id.acc)){
                    fragment = new Balance2();
                }
                if (v == v.findViewById(R.id.ppp)){
                    fragment = new Indents();
                }
                if (v == v.findViewById(R.id.bill)){
                    fragment = new bill();
                }
                if (v == v.findViewById(R.id.pay)){
                    fragment = new pay();
                }

                FragmentManager fragmentManager = getFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

                // The transaction is not added to the back stack, so the back key does not reverse
                // this swap.
                fragmentTransaction.replace(R.id.content_frame, fragment);
                fragmentTransaction.commit();
            }

        };

        btn.setOnClickListener(listener1);
        cv.setOnClickListener(listener1);
        cvind.setOnClickListener(listener1);
        bill.setOnClickListener(listener1);
        cvpay.setOnClickListener(listener1);
        cexit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                exit_app();
            }
        });

        return view;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }




    public void loaddata(String json) throws JSONException {
        Log.d( "json-user",json );
        JSONObject jsonObject = new JSONObject( json);
        // A reply without "appaccess" changes nothing; if it has the object but lacks one of the
        // four keys, getString throws and onPostExecute only logs the error.
        if (jsonObject.has( "appaccess" )) {
            appaccessuse = jsonObject.getJSONObject("appaccess").getString("use");
            appaccessview = jsonObject.getJSONObject("appaccess").getString("view");
            appaccessindent = jsonObject.getJSONObject("appaccess").getString("indent");
            appaccesspayment = jsonObject.getJSONObject("appaccess").getString("payment");
            Log.d( "json-appaccessuse",appaccessuse );
            // Flags are compared as the string "1"; the view right controls four cards at once:
            // account, profile, bill and exit.
            if(appaccessview.equals( "1" )){
                cv.setVisibility(View.VISIBLE);
                btn.setVisibility( View.VISIBLE);
                bill.setVisibility( View.VISIBLE);
                cexit.setVisibility( View.VISIBLE);
            }
            // Cards are only ever made visible here, never hidden, so a flag other than "1" leaves
            // the layout's visibility unchanged.
            if(appaccessindent.equals( "1" )){
                cvind.setVisibility( View.VISIBLE);
            }

            if(appaccesspayment.equals( "1" )){
                cvpay.setVisibility( View.VISIBLE);
            }

        }
    }



    public class SendPostRequest extends AsyncTask<String, Void, String> {
        /**
         * A GET carries no body, which is why output is disabled below.
         */
        public static final String REQUEST_METHOD = "GET"; //Request method

        @Override
        protected String doInBackground(String... params) {
            String result = "";
            String inputLine;

            try {
                //Create a URL object holding our url
                URL myUrl = new URL(addVersionToUrl(link));
                //Create a connection
                HttpURLConnection connection =
                        (HttpURLConnection) myUrl.openConnection();
                //Set methods and timeouts

                connection.setRequestMethod(REQUEST_METHOD);
                // Both limits come from WebServiceConstants; exceeding either throws an
                // IOException, handled as a failed request.
                connection.setReadTimeout(WebServiceConstants.READ_TIMEOUT);
                connection.setConnectTimeout(WebServiceConstants.CONNECTION_TIMEOUT);
                connection.setDoInput(true);
                connection.setDoOutput(false);
                connection.setRequestProperty("Authorization", "Bearer " + token );
                connection.setRequestProperty("Accept", "application/json");
                connection.setRequestProperty("environment", environment);

                //Connect to our url
                connection.connect();

                int responseCode = connection.getResponseCode();
                // Any other status leaves result as "", and new JSONObject("") then throws in
                // loaddata, where the error is only logged.
                if (responseCode == HttpURLConnection.HTTP_OK) {

                    //Create a new InputStreamReader
                    InputStreamReader streamReader = new
                            InputStreamReader(connection.getInputStream());
                    //Create a new buffered reader and String Builder
                    BufferedReader reader = new BufferedReader(streamReader);
                    StringBuilder stringBuilder = new StringBuilder();
                    //Check if the line we are reading is not null
                    while ((inputLine = reader.readLine()) != null) {
                        stringBuilder.append(inputLine);

                    }
                    //Close our InputStream and Buffered reader
                    reader.close();
                    streamReader.close();
                    //Set our result equal to our stringBuilder
                    result = stringBuilder.toString();

                }
            } catch (IOException e) {
                e.printStackTrace();
                // null marks a network failure, so onPostExecute returns without parsing.
                result = null;
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (result == null) {
                return;
            }
            try {
                loaddata(result);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

    }

    //Appends the app version parameter to the GET request link

    protected String addVersionToUrl(String url){
        // Adds "?" if the URL does not end with one, so ".../user" becomes ".../user?ver=2.4".
        if(!url.endsWith("?"))
            url += "?";

        List<NameValuePair> params = new LinkedList<NameValuePair>();
        params.add(new BasicNameValuePair("ver", "2.4"));

        // Formats the pairs as URL-encoded name=value text joined by "&"; with the single pair
        // here that is "ver=2.4".
        String paramString = URLEncodedUtils.format(params, "utf-8");

        url += paramString;
        return url;
    }

}
