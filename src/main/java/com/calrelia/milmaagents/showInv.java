/*
 * Loads and lists the lines of one invoice. onCreateView reads the title and invoice id from its
 * arguments and builds a commonFn from the saved token and environment. It then posts the id, with
 * a loading indicator shown until the reply or the error arrives. The reply is parsed into
 * numbered inv_model rows and handed to inv_listview_adapter. The host activity must contain a
 * view with id backbtn, which this screen makes visible.
 */
package com.calrelia.milmaagents;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.calrelia.milmaagents.Settings.commonFn;
import com.calrelia.milmaagents.Webservices.WebServiceConstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lines of one invoice. Opened from the ledger and the bills list with the arguments "desc"
 * (shown as the title) and "gid" (the invoice, posted to INVOICE_URL).
 */
public class showInv extends Fragment {
    public static final String MyPREFERENCES = "MyPrefs" ;
    public static final String Name = "nameKey";
    public static final String Environment = "envKey";
    SharedPreferences sharedpreferences;
    /**
     * token and environment stay null when no name key is saved; gid is whatever the "gid"
     * argument held.
     */
    String token, environment, gid;
    ListView listView;
    TextView title;
    /**
     * Recreated with each new view, and only appended to by onTaskCompleted.
     */
    List<inv_model> iList;
    Fragment fragment = null;
    commonFn fn;
    View toastView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.activity_show_inv, container, false);
        ((ImageView) getActivity().findViewById(R.id.backbtn)).setVisibility(View.VISIBLE);
        title = v.findViewById(R.id.title);
        listView = v.findViewById(R.id.listView);
        // Arguments must be set before the screen is shown; a missing "desc" or "gid" key yields
        // null.
        title.setText(getArguments().getString("desc"));
        gid = getArguments().getString("gid");

        sharedpreferences = getActivity().getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE);
        if (sharedpreferences.contains(Name)) {
            token = sharedpreferences.getString(Name, "");
            environment = sharedpreferences.getString(Environment, "");
        }
        toastView = getLayoutInflater().inflate(R.layout.activity_toast_custom_view, null);
        // Uses getFragmentManager and getContext, which need the fragment to be attached, as it is
        // during onCreateView.
        fn = new commonFn(getFragmentManager(), fragment, toastView, getContext(), token, environment);
        iList = new ArrayList<>();
        // The request starts before the view is returned; its reply is delivered later on the main
        // thread and only then fills listView.
        loaddata();
        return v;
    }

    public void loaddata() {
        // Each loading call is paired with loadingHide, in the reply path and in the error path
        // alike.
        fn.loading();
        StringRequest stringRequest = new StringRequest(Request.Method.POST, WebServiceConstants.INVOICE_URL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        fn.loadingHide();
                        onTaskCompleted(response);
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
                HashMap<String, String> params = new HashMap<String, String>();
                fn.get_header_praams(params);
                return params;
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // The invoice id is the only form field posted; the session goes in the headers
                // from commonFn.
                params.put("gid", gid);
                return params;
            }
        };
        fn.setRequest(stringRequest);
    }

    /**
     * The reply is a bare array of {prod_name, qty, basic_rate, gst_per, tot_amt}; rows are
     * numbered from 1.
     */
    public void onTaskCompleted(String response) {
        try {
            // A reply that is not a bare array, or a row missing any of the five keys, throws here
            // and is only logged. Rows added before that stay in iList, and no adapter is set.
            JSONArray array = new JSONArray(response);
            for (int i = 0; i < array.length(); i++) {
                JSONObject dataobj = array.getJSONObject(i);
                iList.add(new inv_model(dataobj.getString("prod_name"), dataobj.getString("qty"),
                        dataobj.getString("basic_rate"), dataobj.getString("gst_per"), dataobj.getString("tot_amt"), i + 1));
            }
            // The adapter is set once, after every row has been added, so the list is drawn from
            // the complete invoice.
            listView.setAdapter(new inv_listview_adapter(iList, getActivity().getApplicationContext(), getFragmentManager()));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
