/*
 * Submits the cart as an order as soon as the screen opens and shows the outcome. onCreateView
 * reads the remarks argument and stored credentials, builds commonFn, and wires the back key and
 * back button to the cart and prd to the product list. It then calls send_data, which posts the
 * remarks with menu_name mycart through Volley. onTaskCompleted turns the reply into either a move
 * to the orders screen or an error message in the err view. Today's date as yyyy-MM-dd is passed
 * as sel_dt to both the cart and product screens.
 */
package com.calrelia.milmaagents;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.calrelia.milmaagents.Settings.commonFn;
import com.calrelia.milmaagents.Webservices.WebServiceConstants;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class place_order extends Fragment {
    String sdate,sdate1;
    String remarks,DbDate;
    private static String JSON_URL;
    public static final String MyPREFERENCES = "MyPrefs";
    public static final String Name = "nameKey";
    public static final String Environment = "envKey";
    private final int jsoncode = 1;
    Button vo;
    View toastView;
    Fragment fragment = null;
    String token;
    String environment;
    SharedPreferences sharedpreferences;
    private static ProgressDialog mProgressDialog;
    ProgressDialog pdLoading;
    commonFn fn;
    TextView backbtn,supply_dt,prd;
    String link;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The URL is set on each view creation, before send_data uses it.
        JSON_URL = WebServiceConstants.PLACE_ORDER_URL;
        View v = inflater.inflate(R.layout.activity_place_order, container, false);

        // Fragment arguments are required here; opening the screen without them throws.
        remarks = getArguments().getString("remarks");

        backbtn = (TextView) v.findViewById(R.id.backbtn);
        prd = (TextView) v.findViewById(R.id.prd);
        sharedpreferences = getActivity().getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE);
        if (sharedpreferences.contains(Name)) {
            token = sharedpreferences.getString(Name, "");
            environment = sharedpreferences.getString(Environment, "");
        }

        toastView = getLayoutInflater().inflate(R.layout.activity_toast_custom_view, null);
        // Built after the credentials are read, since the helper receives token and environment.
        fn = new commonFn(getFragmentManager(), fragment, toastView, getContext(), token, environment);

        // Uses the device clock and default time zone, with four-digit year and two-digit month
        // and day.
        DbDate = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        // The root view must be focusable and focused to receive key events for the listener
        // below.
        v.setFocusableInTouchMode(true);
        v.requestFocus();

        v.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Acts only on the back key's release and consumes it; the press and other keys
                // return false and pass on.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {

                    view_cart();
                    return true;
                }
                return false;
            }
        });

        backbtn.setOnClickListener(new View.OnClickListener() {



            @Override
            public void onClick(View view) {
                view_cart();
            }
        });
        prd.setOnClickListener(new View.OnClickListener() {



            @Override
            public void onClick(View view) {
                // Opens the product list for today's date, the same sel_dt the cart receives.
                fragment = new show_products();
                Bundle args = new Bundle();
                args.putString("sel_dt",DbDate);
                fragment.setArguments(args);
                fn.make_fragment(fragment);
            }
        });

        send_data();



        return v;
    }

    /**
     * Both the back key and back button land here, so they always open the cart for today's date.
     */
    public void view_cart() {
        Bundle args = new Bundle();
        args.putString("sel_dt",DbDate);
        fragment = new viewCart();
        fragment.setArguments(args);
        fn.make_fragment(fragment);
    }



    private void send_data() {

        // The loading indicator is hidden in both the success and error listeners.
        fn.loading();
        StringRequest stringRequest = new StringRequest(Request.Method.POST, JSON_URL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        fn.loadingHide();
                        onTaskCompleted(response, jsoncode);

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        fn.set_error(error);
                        fn.loadingHide();
                    }
                }) {
            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<String, String>();
                // Headers are filled by fn, so the request carries whatever credentials the helper
                // adds.
                fn.get_header_praams(headers);
                return headers;
            }
            @Override
            protected Map<String, String> getParams() {
                Map<String,String> params = new HashMap<String, String>();
                params.put("remarks",remarks);
                // menu_name is always mycart; only remarks varies.
                params.put("menu_name","mycart");
                return params;
            }
        };
        // fn.setRequest receives the request, and its results arrive through the listeners above.
        fn.setRequest(stringRequest);
    }
    public void onTaskCompleted(String response, int code) {
        Log.d("responsejson",  response);
        // Checked on the raw text before parsing: any reply containing ERROR is shown verbatim in
        // the err view, even if it is valid JSON.
        if (response.contains("ERROR")){
            TextView tv = (TextView) getView().findViewById(R.id.err);
            tv.setVisibility(View.VISIBLE);
            tv.setText(response);
        }
        else {
            try {
                JSONObject json = new JSONObject(response);
                // Only the presence of a success key matters, not its value.
                if (json.has("success")) {
                    fn.toast_mesg(  "Thank you for Placing Order");

                    fragment = new orders();
                    fn.make_fragment(fragment);

                } else {
                    // If the reply has neither success nor error, getString throws and the catch
                    // below leaves the screen unchanged.
                    String err = json.getString("error");
                    TextView tv = (TextView) getView().findViewById(R.id.err);
                    tv.setVisibility(View.VISIBLE);
                    tv.setText(err);
                }
            } catch (JSONException e) {
                // A reply that is not JSON is only printed; the loading indicator was already
                // hidden.
                e.printStackTrace();
            }
        }

    }


}
