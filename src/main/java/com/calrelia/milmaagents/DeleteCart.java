/*
 * Deletes one cart entry as soon as its screen is shown, then returns to the cart view.
 * onCreateView loads the saved token and environment, builds the commonFn helper used for the
 * loading indicator, error display, request queueing and fragment switching, and then calls
 * send_data, which POSTs the cart id from the fragment arguments. On success onTaskCompleted opens
 * viewCart with the same selected date; on failure the Volley error is handed to commonFn.
 */
package com.calrelia.milmaagents;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.calrelia.milmaagents.Settings.commonFn;
import com.calrelia.milmaagents.Webservices.WebServiceConstants;

import java.util.HashMap;
import java.util.Map;

public class DeleteCart extends Fragment {
    SharedPreferences sharedpreferences;
    View toastView;
    /**
     * JSON_URL is fixed by the constructor; cartid and dt come from the arguments in send_data,
     * and dt is later passed on to viewCart.
     */
    String JSON_URL, cartid, dt, token, environment, link;
    /**
     * Still null when handed to commonFn; onTaskCompleted assigns it only afterwards.
     */
    Fragment fragment = null;
    TextView tv_toast;
    /**
     * Request code passed to onTaskCompleted, which does not read it.
     */
    private final int jsoncode = 1;
    commonFn fn;

    public DeleteCart() {
        JSON_URL = WebServiceConstants.DELETECART_URL;
    }

    public static final String MyPREFERENCES = "MyPrefs" ;
    public static final String Name = "nameKey";
    public static final String Environment = "envKey";


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.activity_view_cart, container, false);

        sharedpreferences = getActivity().getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE);
        // Both values are read only when a token is saved; otherwise they stay null and commonFn
        // is built with nulls.
        if (sharedpreferences.contains(Name)) {
            token = sharedpreferences.getString(Name, "");
            environment = sharedpreferences.getString(Environment, "");
        }

        toastView = getLayoutInflater().inflate(R.layout.activity_toast_custom_view, null);

        // Must be built before send_data runs, because send_data relies on fn for the loading
        // indicator, the headers and queueing the request.
        fn=new commonFn(getFragmentManager(),fragment,toastView,getContext(),token, environment);

        send_data();




        return rootView;
    }


    private void send_data() {

        // The arguments must carry cartid and sel_dt; both are kept in fields because getParams
        // and onTaskCompleted read them later, after this method has returned.
        cartid = getArguments().getString("cartid");
        dt = getArguments().getString("sel_dt");


        fn.loading();
        StringRequest stringRequest = new StringRequest(Request.Method.POST, JSON_URL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        //Dismissing the progress dialog

                        fn.loadingHide();
                        // Runs for any successful response, whatever its body says.
                        onTaskCompleted(response, jsoncode);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        fn.set_error(volleyError);
                        fn.loadingHide();
                    }
                }) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {

                Map<String, String> params = new HashMap<String, String>();
                // commonFn fills the headers, so the token and environment it was built with
                // travel with this request.
                fn.get_header_praams(params);

                return params;
            }

            @Override
            protected Map<String, String> getParams() {
                //Creating parameters
                Map<String, String> params = new HashMap<String, String>();

                //Adding parameters
                params.put("cartid", cartid);
                // Sent as form fields in the POST body together with the cart id; menu_name is
                // always mycart.
                params.put("menu_name","mycart");

                //returning parameters
                return params;
            }
        };

        //Adding request to the queue
        fn.setRequest(stringRequest);
    }

    /**
     * Uses neither parameter: it hands commonFn a new viewCart carrying the same sel_dt this
     * screen was opened with.
     */
    public void onTaskCompleted(String response, int requestCode) {
        Bundle args = new Bundle();
        args.putString("sel_dt", dt);
        fragment = new viewCart();
        fragment.setArguments(args);
        fn.make_fragment(fragment);
    }
}
