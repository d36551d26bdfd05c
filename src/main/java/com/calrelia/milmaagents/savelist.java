/*
 * Lists today's products with their default rates so the user can check product groups.
 * onCreateView shows the activity's back button and calls send_data. That method reads the token
 * and environment from MyPrefs, shows a non-cancellable progress dialog and queues a Volley POST
 * through commonFn. On success, onTaskCompleted turns each element of proddefaultratetypedata into
 * a save_model and shows sList through saved_listview_adapter. On failure, a centred custom toast
 * names the error and the screen is replaced by SuccessActivity.
 */
package com.calrelia.milmaagents;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.calrelia.milmaagents.Settings.commonFn;
import com.calrelia.milmaagents.Webservices.WebServiceConstants;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class savelist extends Fragment {
    /**
     * Created fresh in onCreateView and filled by onTaskCompleted; the adapter holds this same
     * list.
     */
    List<save_model> sList;
    ListView listView;
    EditText search;
    TextView vcart, count, show;
    TextView showall;
    public static TextView supply_dt;
    public static String formattedDate,DbDate;
    String sdate;
    public static final String MyPREFERENCES = "MyPrefs";
    public static final String Name = "nameKey";
    public static final String Environment = "envKey";
    String link;
    String token,environment;
    SharedPreferences sharedpreferences;
    ProgressDialog pdLoading;
    double total, subtotal;

    JSONObject dataobj;

    private final int jsoncode = 1;

    private static String JSON_URL = WebServiceConstants.PRODUCTS_URL;
    private static ProgressDialog mProgressDialog;

    /**
     * The empty public constructor lets Android recreate the fragment, for example after a
     * configuration change.
     */
    public savelist() {
    }

    private productsAdapter pAdapter;

    @Override

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_savelist, container, false);

        ImageView imgv = (ImageView) getActivity().findViewById(R.id.backbtn);
        imgv.setVisibility(View.VISIBLE);

        listView = (ListView) view.findViewById(R.id.list);
        sList = new ArrayList<>();

        send_data();
        return view;
    }

    private void send_data() {
        // As in profile, token and environment stay null when no nameKey is stored, and they are
        // still sent in the headers.
        sharedpreferences = getActivity().getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE);
        if (sharedpreferences.contains(Name)) {
            token = sharedpreferences.getString("nameKey", "");
            environment = sharedpreferences.getString("envKey", "");
        }

        pdLoading = new ProgressDialog(getActivity());
        pdLoading.setMessage("\tLoading...");
        // Not cancellable, so it stays up until a response or an error hides it.
        pdLoading.setCancelable(false);
        pdLoading.show();

        StringRequest request = new StringRequest(Request.Method.POST, JSON_URL, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                // Hidden before the activity check, so the dialog does not stay up when the screen
                // has already been left.
                pdLoading.hide();
                // The screen may have been left before the reply arrived.
                if (getActivity() == null) {
                    return;
                }
                onTaskCompleted(response);


            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                String Error = "";
                // The order matters because Volley's NoConnectionError is a subclass of
                // NetworkError; checking NetworkError first would label a missing connection
                // "Network Error". Any other VolleyError leaves Error empty, so the toast reads "
                // Try Again".
                if (error instanceof TimeoutError) {

                    Log.d("error","error1");
                    Error ="Connection Timed Out";
                } else if (error instanceof NoConnectionError) {
                    Error="No Internet connection";
                } else if (error instanceof AuthFailureError) {
                    Log.d("error","error2");
                    Error="AuthFailure";
                } else if (error instanceof ServerError) {
                    Log.d("error","error3");
                    Error="Server Error";
                } else if (error instanceof NetworkError) {

                    Log.d("error","error4");
                    Error="Network Error";
                } else if (error instanceof ParseError) {

                    Log.d("error","error5");
                    Error= "Parse Error";
                }

                View toastView = getLayoutInflater().inflate(R.layout.activity_toast_custom_view, null);
                TextView textView = (TextView) toastView.findViewById(R.id.customToastText);
                textView.setText(Error+" Try Again");

                Toast toast = new Toast(getContext());
                toast.setView(toastView);
                toast.setDuration(Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();

                pdLoading.hide();

                // After any error the toast is followed by a switch to SuccessActivity in
                // content_frame, so the list screen is left.
                Fragment dfragment = new SuccessActivity();
                FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                fragmentTransaction.replace(R.id.content_frame, dfragment);
                fragmentTransaction.commit();

            }
        }) {
            // Volley asks for headers on each attempt, including retries; token and environment
            // are the values read at the start of send_data.
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<String, String>();

                params.put("Accept", "application/json");
                params.put("Authorization", "Bearer " + token);
                params.put("environment", environment);

                return params;

            }

            @Override
            protected Map<String, String> getParams() {
                // Volley calls getParams while building the body, so the date is the device's
                // current date in its default time zone, formatted year-month-day, at send time.
                // The parameters are sent as form fields.
                String date = new SimpleDateFormat("yyyy-MM-dd").format(new Date());

                Map<String, String> params = new HashMap<>();
                params.put("supplydate",date);
                params.put("searchkey", "");
                return params;
            }
        };
        // Sent as every other screen sends: commonFn sets the 15-second retry policy and adds the
        // request to the app-wide queue.
        new commonFn(getFragmentManager(), null, null, getActivity(), token, environment).setRequest(request);

    }


    /**
     * Runs only while the activity exists, as onResponse checks. Rows are appended to sList one by
     * one, so rows already added stay if a later element lacks a key and throws.
     */
    public void onTaskCompleted(String response) {
        Log.d("responsejson", response);

        try {
            JSONObject jObject = new JSONObject(response);
            // getJSONArray throws if the key is missing or is not an array; the catch below only
            // prints it, leaving the list empty.
            JSONArray jArray = jObject.getJSONArray("proddefaultratetypedata");
            // A new adapter over the whole sList is set after each element, so when the loop ends
            // the list shows every parsed row. An empty array sets no adapter, and the list stays
            // blank.
            for (int i = 0; i < jArray.length(); i++) {
                dataobj = jArray.getJSONObject(i);

                save_model save_model = new save_model(dataobj.getString("prod_name"), dataobj.getString("prod_code"), dataobj.getString("prod_gid"), dataobj.getString("final_rate"));
                sList.add(save_model);

                FragmentManager fragmentManager = getFragmentManager();
                // The adapter gets the application context, not the activity; it uses it to
                // inflate rows and to show its toasts.
                saved_listview_adapter adapter = new saved_listview_adapter(sList, getActivity().getApplicationContext(), fragmentManager);
                listView.setAdapter(adapter);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
