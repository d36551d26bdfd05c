/*
 * Shows the agent's payment transactions for a chosen date range in a list, and lets the user open
 * a balance screen. On creation it reads the saved token and environment, builds a shared commonFn
 * helper, puts the helper's dates into the two date buttons and requests today's transactions. The
 * date buttons open a calendar dialog, and GO reads the button text back, converts it, clears the
 * list and requests again. loadbut posts the range fields from_dt and to_dt, turns each JSON row
 * into a transmodel and shows them through trans_listview_adapter, or shows "No Data Found" when
 * the array is empty.
 */
package com.calrelia.milmaagents;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CalendarView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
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

public class Transactions extends Fragment {
    /**
     * Same preference file and keys that ViewCartItems reads, so both screens get one saved token
     * and environment.
     */
    public static final String MyPREFERENCES = "MyPrefs";
    public static final String Name = "nameKey";
    public static final String Environment = "envKey";
    private static String JSON_URL = WebServiceConstants.PAY_TRANSACTIONS;
    ListView listView;
    List<transmodel> trList;
    commonFn fn;
    String token;
    String environment;
    SharedPreferences sharedpreferences;
    Fragment fragment = null;
    LinearLayout ll, ll_det;
    Button fromdt, todt, btnGO;
    TextView bal, title, title_msg;
    String fromdt1, todt1, from_dt, to_dt;
    String spdt;
    View toastView;
    CalendarView calendarView;
    TextView end_date, txtfrom, txtclose;
    Dialog myDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.activity_transactions, container, false);
        ImageView backbtn = (ImageView) getActivity().findViewById(R.id.backbtn);
        backbtn.setVisibility(View.VISIBLE);

        sharedpreferences = getActivity().getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE);

        // If the token key is absent, token and environment stay null and are passed to the helper
        // that way.
        if (sharedpreferences.contains(Name)) {
            token = sharedpreferences.getString(Name, "");
            environment = sharedpreferences.getString(Environment, "");
        }
        toastView = getLayoutInflater().inflate(R.layout.activity_toast_custom_view, null);

        listView = (ListView) rootView.findViewById(R.id.listView);
        trList = new ArrayList<>();

        fromdt = (Button) rootView.findViewById(R.id.fromdt);
        todt = (Button) rootView.findViewById(R.id.todt);

        btnGO = (Button) rootView.findViewById(R.id.btnGO);

        title = (TextView) rootView.findViewById(R.id.title);
        title_msg = (TextView) rootView.findViewById(R.id.title_msg);
        bal = (TextView) rootView.findViewById(R.id.bal);

        ll = (LinearLayout) rootView.findViewById(R.id.ll);
        ll_det = (LinearLayout) rootView.findViewById(R.id.ll_det);

        // fragment is still null here; it is only set when the balance text is tapped.
        fn = new commonFn(getFragmentManager(), fragment, toastView, getContext(), token, environment);

        fn.get_current_date(fromdt, todt);

        // Both ends of the first query are the current day in yyyy-MM-dd form, so the initial load
        // covers only today.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        spdt = sdf.format(new Date());
        from_dt = sdf.format( new Date());
        to_dt = sdf.format( new Date());

        // Read right after the helper has filled the buttons, so the first result title shows the
        // helper's text rather than the yyyy-MM-dd values sent.
        fromdt1 = fromdt.getText().toString();
        todt1 = todt.getText().toString();

        // One dialog is shared by both date buttons; ShowPopup replaces its content each time it
        // opens.
        myDialog = new Dialog(getActivity());

        fromdt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShowPopup(v);
            }
        });

        todt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShowPopup(v);
            }
        });

        btnGO.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button text is read only at click time, so a date picked in the calendar
                // takes effect only when GO is pressed.
                fromdt1 = fromdt.getText().toString();
                todt1 = todt.getText().toString();

                from_dt = fn.changedateformat(fromdt1, "dd-mm-yyyy", "yyyy-mm-dd");
                to_dt = fn.changedateformat(todt1, "dd-mm-yyyy", "yyyy-mm-dd");

                // loadbut only appends to trList, so clearing it first makes the new range replace
                // the old rows instead of adding to them.
                trList.clear();
                loadbut();
            }
        });

        bal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragment = new Balance2();
                fn.make_fragment(fragment);
            }
        });

        // Initial request for today's range, made before the view is returned.
        loadbut();

        return rootView;
    }

    /**
     * Rebuilds the shared dialog as a calendar and hides its start-date and "from" text views. It
     * hands the tapped view and both date buttons to the helper, which handles the chosen date.
     */
    public void ShowPopup(View v) {
        myDialog.setContentView(R.layout.activity_balance1);

        txtclose = (TextView) myDialog.findViewById(R.id.txtclose);
        calendarView = (CalendarView) myDialog.findViewById(R.id.calendarView);
        txtclose.setText("X");
        end_date = (TextView) myDialog.findViewById(R.id.p_sdate);
        end_date.setVisibility(View.INVISIBLE);
        txtfrom = (TextView) myDialog.findViewById(R.id.txtfrom);
        txtfrom.setVisibility(View.INVISIBLE);

        txtclose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                myDialog.dismiss();
            }
        });

        fn.minmax_date("yyyy-MM-dd", 30, 30+7, calendarView);
        fn.show_calendar(v, fromdt, todt, calendarView, myDialog);

        // A transparent window background lets only the layout's own drawing show around the
        // dialog.
        myDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        myDialog.show();
    }

    /**
     * Shows the loading indicator, then posts the range to the transactions service. The indicator
     * is hidden in both the success and the error callback, before any parsing.
     */
    private void loadbut() {
        fn.loading();
        StringRequest stringRequest = new StringRequest(Request.Method.POST, JSON_URL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        fn.loadingHide();

                        Log.d("response-transac", response);

                        try {
                            JSONObject obj = new JSONObject(response);

                            JSONArray dataArray = obj.getJSONArray("transactions");

                            // fromdt1 and todt1 hold the button text from the last GO press, or
                            // from creation, not the yyyy-MM-dd values that were sent.
                            title.setText("Payment From " + fromdt1 + " to " + todt1);

                            if (dataArray != null && dataArray.length() > 0) {
                                ll.setVisibility(View.VISIBLE);
                                // A missing key in any row throws JSONException, which ends the
                                // loop; rows added before it stay in trList.
                                for (int i = 0; i < dataArray.length(); i++) {
                                    JSONObject dataobj = dataArray.getJSONObject(i);
                                    transmodel dlist = new transmodel(dataobj.getString("paymentorderid"),
                                            dataobj.getString("paymentamount"),
                                            dataobj.getString("transactionstatus"),
                                            dataobj.getString("tr_date"),
                                            dataobj.getString("bank_reference"),
                                            dataobj.getString("statuscode"));

                                    trList.add(dlist);

                                    // A new adapter over the whole list is set on each pass, so
                                    // after the last pass the ListView shows every row.
                                    FragmentManager manager = getFragmentManager();
                                    trans_listview_adapter adapter1 = new trans_listview_adapter(trList, getActivity().getApplicationContext(), manager);
                                    listView.setAdapter(adapter1);
                                }
                                title_msg.setVisibility(View.GONE);
                                ll_det.setVisibility(View.VISIBLE);
                            } else {
                                // ll becomes INVISIBLE and keeps its space, while ll_det becomes
                                // GONE and takes none.
                                title_msg.setVisibility(View.VISIBLE);
                                title_msg.setText("No Data Found");
                                ll.setVisibility(View.INVISIBLE);
                                ll_det.setVisibility(View.GONE);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // The helper reports the error first, then the loading indicator is
                        // hidden.
                        fn.set_error(error);
                        fn.loadingHide();

                    }
                }) {

            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> header = new HashMap<>();

                fn.get_header_praams(header);

                return header;
            }

            @Override
            protected Map<String, String> getParams() {

                Map<String, String> params = new HashMap<>();

                params.put("startdate", from_dt);
                params.put("enddate", to_dt);
                params.put("menu_name", "cashtransactions");

                return params;
            }
        };

        // The request is handed to the helper; the callbacks above run when it completes.
        fn.setRequest(stringRequest);
    }
}
