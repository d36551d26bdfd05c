/*
 * Loads one day's ledger rows for the agent and shows them as a list with a running balance, plus
 * buttons that open the order and payment screens. onCreateView reads the stored token and
 * environment, builds the commonFn helper that every later step goes through, wires the buttons
 * and then calls loadbut. loadbut posts the day to the balance service and, in its response
 * callback, walks the returned JSON array twice: once to count grouped rows, then to build the
 * running balance and the rows kept in hList. The final balance stays in subtotal, which the
 * balance label passes to the payment screen.
 */
package com.calrelia.milmaagents;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CalendarView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.calrelia.milmaagents.Settings.commonFn;
import com.calrelia.milmaagents.Webservices.WebServiceConstants;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Indents extends Fragment {
    ListView listView;
    TextView tdate, tot_bal, dr, cr, bal, opb, acode, aname, grp;
    TextView end_date, title, txtclose, sub1, sub2, dsc;
    Button btn, porder, cal, report, back, secondFragment;
    String agent_code, agent_name, email,p_date1,v_date1,nts_date1;
    List<BaseModel> hList;
    Dialog myDialog;
    LinearLayout ll_det, ll_det1, btnview, ll;
    FrameLayout fl;
    Fragment fragment = null;
    CalendarView calendarView;
    View toastView;

    /**
     * subtotal holds the running balance after the last processed row; it stays 0 until a response
     * arrives, so tapping the balance label earlier passes 0 to the payment screen.
     */
    double subtotal, subtotal1, subtotal2, total;

    private static String JSON_URL;
    String link, v_date, nts_date, s_date, s_date1, edate1, edate2, end_date1, to_date;
    SharedPreferences sharedpreferences;
    public static final String MyPREFERENCES = "MyPrefs";
    public static final String Name = "nameKey";
    public static final String Environment = "envKey";
    ProgressBar progressBar;

    // To access utility functions
    commonFn fn;

    // access token and environment values
    String token,environment,p_sdate;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.activity_indents, container, false);

        ImageView back = (ImageView) getActivity().findViewById(R.id.backbtn);
        back.setVisibility(View.VISIBLE);

        // JSON_URL must be set before loadbut runs, because the request is built from it.
        link = WebServiceConstants.BALANCE_URL;
        JSON_URL = link;

        // access token and environment from storage
        sharedpreferences = getActivity().getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE);
        // Both values are read only when the Name key exists; otherwise token and environment stay
        // null and are handed to commonFn as null.
        if (sharedpreferences.contains(Name)) {
            token = sharedpreferences.getString(Name, "");
            environment = sharedpreferences.getString(Environment, "");

        }

        toastView = getLayoutInflater().inflate(R.layout.activity_toast_custom_view, null);

        // make commonFn instace to use utilityfunctions
        fn = new commonFn(getFragmentManager(), fragment, toastView, getContext(), token, environment);

        listView = (ListView) view.findViewById(R.id.listView);
        tot_bal = (TextView) view.findViewById(R.id.tot_bal);
        acode = (TextView) view.findViewById(R.id.acode);
        aname = (TextView) view.findViewById(R.id.aname);
        opb = (TextView) view.findViewById(R.id.opb);
        ll_det = (LinearLayout) view.findViewById(R.id.ll_det);
        ll_det1 = (LinearLayout) view.findViewById(R.id.ll_det1);
        btnview = (LinearLayout) view.findViewById(R.id.btnview);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        dsc = (TextView) view.findViewById(R.id.dsc);
        cr = (TextView) view.findViewById(R.id.c);
        title = (TextView) view.findViewById(R.id.title);
        dr = (TextView) view.findViewById(R.id.d);
        bal = (TextView) view.findViewById(R.id.bal);
        tdate = (TextView) view.findViewById(R.id.trdate);
        ll = (LinearLayout) view.findViewById(R.id.ll);
        // hList is the list handed to each ListViewAdapter, so rows added to it are the rows the
        // list shows.
        hList = new ArrayList<>();
        porder = (Button) view.findViewById(R.id.porder);

        myDialog = new Dialog(getActivity());

        // Opens the product screen for today, passed as "sel_dt" in yyyy-MM-dd form.
        porder.setOnClickListener(new View.OnClickListener() {
            @Override

            public void onClick(View v) {
                DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
                String today = df.format(new Date());
                fragment = new show_products();
                Bundle bundle = new Bundle();
                bundle.putString("sel_dt",today);
                fragment.setArguments(bundle);
                fn.make_fragment( fragment);
            }

        });

        // Opens the payment screen with payflag "1" and the current subtotal as "balance".
        tot_bal.setOnClickListener(new View.OnClickListener() {
            @Override

            public void onClick(View v) {
                fragment = new pay();
                Bundle bundle = new Bundle();
                bundle.putString("payflag", "1");
                bundle.putDouble("balance", subtotal);
                fragment.setArguments(bundle);
                fn.make_fragment( fragment);
            }

        });

        // Called last so that every view the response handler writes into has already been found.
        loadbut();

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getActivity().setTitle("    Agents - Ledger               ");
    }

    private void loadbut() {

        // With arguments present the date comes from "p_sdate" and is null if that key is absent;
        // with no arguments it falls back to today as yyyy-MM-dd.
        if (getArguments() != null) {
            p_sdate = getArguments().getString("p_sdate");
        }
        else{
            DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
            p_sdate = df.format(new Date());
        }


        ll_det.setBackgroundColor(Color.parseColor("#FFFFFF"));



        // Each derived date is made by fn.get_date from p_sdate with an offset of -3, 7 or 1, then
        // turned into a display string by parsing with dbFormat and formatting with displayFormat;
        // an exception stops the remaining steps and leaves those fields as they were.
        try {
            DateFormat displayFormat = new SimpleDateFormat("dd-mm-yyyy");
            String out_format="yyyy-mm-dd";
            DateFormat dbFormat=new SimpleDateFormat(out_format);

            s_date = fn.get_date(p_sdate,out_format,-3);
            s_date1 = displayFormat.format(dbFormat.parse(s_date));

            p_date1 = displayFormat.format(dbFormat.parse(p_sdate));

            v_date = fn.get_date(p_sdate,out_format,7);
            v_date1 = displayFormat.format(dbFormat.parse(v_date));

            nts_date = fn.get_date(p_sdate,out_format,1);
            nts_date1 = displayFormat.format(dbFormat.parse(nts_date));

        } catch (Exception e) {
            e.printStackTrace();
        }


        // The loading indicator shown here is hidden by both the success and the error callback.
        fn.loading();

        StringRequest stringRequest = new StringRequest(Request.Method.POST, JSON_URL,


                new Response.Listener<String>() {

                    @Override

                    public void onResponse(String response) {
                        fn.loadingHide();
                        // The screen may have been left before the reply arrived.
                        if (getActivity() == null) {
                            return;
                        }
                        // Reset per response so the total never carries over from an earlier
                        // reply.
                        subtotal=0.0;
                        try {
                            JSONArray jsonArray = new JSONArray(response);
                            // The first pass only counts rows whose grp is not "0", so the second
                            // pass can tell which grouped row is the last one.
                            int cnt=0;
                            int cnt1=0;

                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject o1 = jsonArray.getJSONObject(i);

                                String grpno =o1.getString("grp");
                                if(!grpno.equals("0")){
                                    cnt++;
                                }

                            }
                            // Row 0 seeds the balance from its own "balance" field and each later
                            // row adds its cr and subtracts its dr, whatever its group; e.g. row 0
                            // balance 100, row 1 cr 50 and dr 20 gives 130.
                            double balance=0.0;
                            for (int i = 0; i < jsonArray.length(); i++) {

                                JSONObject o = jsonArray.getJSONObject(i);
                                String mgrp =o.getString("mgrp");

                                String grpno =o.getString("grp");
                                if(i==0){
                                    balance=Double.parseDouble(o.getString("balance"));
                                }else{
                                    String cramt=o.getString("cr");
                                    String dramt=o.getString("dr");
                                    balance=balance+Double.parseDouble(cramt)-Double.parseDouble(dramt);
                                }

                                subtotal=balance;
                                BaseModel bm=null;
                                // A grouped row becomes an "Opening Balance" entry with group "3",
                                // the running balance in the position other rows use for cr, and
                                // "0.00" for dr.
                                if(!grpno.equals("0")){
                                    cnt1++;

                                    // BigDecimal keeps the double's exact value and the format
                                    // rounds it to two places, so 130.0 becomes "130.00".
                                    String balanceText = String.format("%.2f", new BigDecimal(balance));

                                    bm = new BaseModel(
                                            o.getString("mgrp"),
                                            "3",
                                            o.getString("tr_date"),
                                            "Opening Balance",
                                            balanceText,
                                            "0.00",
                                            o.getString("gid"),
                                            balanceText);

                                }  else{
                                    String balanceText = String.format("%.2f", new BigDecimal(balance));
                                    bm = new BaseModel(
                                            o.getString("mgrp"),
                                            o.getString("grp"),
                                            o.getString("tr_date"),
                                            o.getString("descn"),
                                            o.getString("cr"),
                                            o.getString("dr"),
                                            o.getString("gid"),
                                            balanceText);
                                }
                                // With grouped rows at index 0 and 1, cnt is 2, so only index 1's
                                // entry, carrying the balance after both rows, is added.
                                if(!grpno.equals("0")){
                                    double balanceamt = Double.parseDouble(o.getString("balance"));

                                    // only the last grouped row is shown as the opening balance
                                    if(cnt1==cnt){
                                        hList.add(bm);
                                    }

                                }
                                // Ungrouped rows are listed only when mgrp is "2"; other ungrouped
                                // rows still change the balance but are not shown.
                                if(mgrp.equals("2") && grpno.equals("0")){

                                    hList.add(bm);
                                }
                                // A new adapter is set on every iteration; the one set for the
                                // last row shows the full list, and if a later row throws, the
                                // rows added so far stay visible.
                                FragmentManager fragmentManager=getFragmentManager();
                                ListViewAdapter adapter = new ListViewAdapter(hList, getActivity().getApplicationContext(), fragmentManager);

                                listView.setAdapter(adapter);

                                // Overwritten per row, so the headers show the values from the
                                // last row.
                                agent_code = o.getString("agent_code");
                                agent_name = o.getString("agent_name");

                            }
                            // append adds to whatever text the label already holds rather than
                            // replacing it.
                            tot_bal.append(" Balance : "+String.format("%.2f",subtotal));
                            title.setText("Pending Orders as on "+p_date1);
                            acode.setText("Dealer Code : " + agent_code);
                            aname.setText("Dealer Name : " + agent_name);
                            ll.setBackgroundColor(Color.parseColor("#EEEEEE"));
                            cr.setText("Cr");
                            dr.setText("Dr");
                            bal.setText("Balance");
                            tdate.setText("Date");
                            dsc.setText("Description");

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }


                },


                new Response.ErrorListener() {


                    @Override

                    public void onErrorResponse(VolleyError volleyError) {
                        // Errors are passed to commonFn for reporting before the loading indicator
                        // is hidden.
                        fn.set_error(volleyError);
                        fn.loadingHide();
                    }


                }) {
            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<>();
                // Headers are filled in by commonFn from the token and environment it was built
                // with.
                fn.get_header_praams(headers);
                return headers;
            }
            @Override
            protected Map<String, String> getParams()

            {

                Map<String, String> params = new HashMap<String, String>();
                // The same date is sent as both start and end, so the request covers a single day.
                params.put("p_sdate", p_sdate);
                params.put("p_edate", p_sdate);
                params.put("menu_name", "orders");

                // Returning parameters to Volley Request Queue.
                return params;
            }

        };


        //Adding the string request to the queue
        fn.setRequest(stringRequest);
    }

}
