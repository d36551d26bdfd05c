/*
 * Shows an agent's account ledger for a date range. On creation it reads the saved token and
 * environment and builds a commonFn helper. loadbut then takes the range from the fragment
 * arguments, or sets both ends to today, and posts it with the menu name "balance" to the balance
 * URL. The reply's rows are turned into a running balance; rows whose mgrp is "1" are listed, and
 * the last such row's balance becomes the total. Picking dates opens a calendar dialog through
 * commonFn, and GO, X or Back replaces this fragment with a new Balance2, so every range change
 * reloads the whole screen.
 */
package com.calrelia.milmaagents;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CalendarView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.calrelia.milmaagents.Settings.commonFn;
import com.calrelia.milmaagents.Webservices.WebServiceConstants;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Balance2 extends Fragment {
    /**
     * Static, so every instance shares it; onCreateView sets it to the balance URL before loadbut
     * posts to it.
     */
    private static String JSON_URL;
    /**
     * Holds the listed rows, which are only those with mgrp "1"; it is created afresh in each
     * onCreateView, so a rebuilt screen starts with no old rows.
     */
    List<BaseModel> hList;
    ListView listView;
    SharedPreferences sharedpreferences;
    public static final String MyPREFERENCES = "MyPrefs" ;
    public static final String Name = "nameKey";
    public static final String Environment = "envKey";
    String token;String environment;
    String link;
    String fromdt2;
    String edate1;
    Button fromdt;
    TextView txtfrom;
    LinearLayout fromll;
    Button todt;
    TextView title;
    TextView cr;TextView dr;TextView bal;TextView tdate;TextView dsc;
    TextView aname; TextView end_date;
    LinearLayout endll;Button report;
    TextView tot_bal; LinearLayout ll_det; LinearLayout ll_det1;
    LinearLayout btnview;
    String fromdt1; String s_date1;String p_date1;String v_date1; String nts_date1; String end_date1;String nts_date;
    ProgressDialog pdLoading;
    ProgressBar progressBar;
    /**
     * s_date is the range start shown on the from button and p_sdate the end shown on the to
     * button, both as yyyy-MM-dd; subtotal is the balance printed as the total.
     */
    String s_date; String p_sdate; String v_date; double subtotal;
    Fragment fragment = null;LinearLayout ll;
    String agent_name; String agent_code;
    commonFn fn;
    View toastView;
    Button btnGO;
    Dialog myDialog;TextView txtclose;CalendarView calendarView;TextView tv_toast;
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view= inflater.inflate(R.layout.activity_balance2, container, false);
        sharedpreferences = getActivity().getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE);
        // Token and environment are read only when the Name key exists; otherwise both stay null
        // and are handed to commonFn as null.
        if (sharedpreferences.contains(Name)) {
            token=sharedpreferences.getString(Name,"");
            environment=sharedpreferences.getString(Environment,"");
        }
        ((ImageView)getActivity().findViewById(R.id.backbtn)).setVisibility(View.VISIBLE);
        link= WebServiceConstants.BALANCE_URL;
        JSON_URL=link;
        toastView = getLayoutInflater().inflate(R.layout.activity_toast_custom_view, null);
        // The helper gets the fragment manager, the toast view and the credentials, and the code
        // below uses it for dialogs, date formatting, loading indicators and the request.
        fn =new commonFn(getFragmentManager(),fragment,toastView,getContext(),token,environment);
        listView = (ListView)view. findViewById(R.id.listView);
        tot_bal=(TextView) view.findViewById(R.id.tot_bal);
        aname = (TextView)view.findViewById(R.id.aname);
        ll_det=(LinearLayout)view. findViewById(R.id.ll_det);
        ll_det1=(LinearLayout) view.findViewById(R.id.ll_det1);
        btnview=(LinearLayout) view.findViewById(R.id.btnview);
        progressBar=(ProgressBar)view. findViewById(R.id.progressBar);
        dsc=(TextView)view. findViewById(R.id.dsc);cr=(TextView)view. findViewById(R.id.c);
        title=(TextView)view. findViewById(R.id.title); dr=(TextView)view.  findViewById(R.id.d);bal=(TextView)view. findViewById(R.id.bal);
        tdate=(TextView)view. findViewById(R.id.trdate);ll=(LinearLayout)view. findViewById(R.id.ll);
        hList = new ArrayList<>();
        todt=(Button)view. findViewById(R.id.todt);btnGO=(Button) view.findViewById(R.id.btnGO);
        fromdt=(Button) view.findViewById(R.id.fromdt);report=(Button) view.findViewById(R.id.report);
        fromll=(LinearLayout)view. findViewById(R.id.fromll);
        endll=(LinearLayout) view.findViewById(R.id.endll);
        // endll is made visible again by loadbut, which runs before this method returns.
        report.setVisibility(View.INVISIBLE);
        endll.setVisibility(View.INVISIBLE);

        // One dialog is kept per view and reused by ShowPopup, which sets its content each time it
        // opens.
        myDialog = new Dialog(getActivity());
        view.setFocusableInTouchMode(true);
        view.requestFocus();
        myDialog.setOnKeyListener( new Dialog.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface arg0, int keyCode,
                                 KeyEvent event) {


                // Acts only on the key-up of Back, and returning true consumes it; the screen is
                // then replaced by a Balance2 with no arguments, which loadbut reads as today to
                // today.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                    myDialog.dismiss();
                    fragment = new Balance2();
                    fn.make_fragment(fragment);
                    return true;
                }
                return false;
            }
        });
        // Both date buttons go through set_val, and the clicked view is passed down to
        // commonFn.show_calendar together with both buttons.
        fromdt.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                set_val(v);
            }
        });
        // GO rebuilds the fragment with the chosen range; see get_fragment.
        btnGO.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                get_fragment();
            }
        });
        todt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                set_val(v);
            }
        });

        loadbut();
        return view;
    }
    /**
     * Hides the list and header row and blanks the title before the calendar opens.
     */
    public void set_val(View v){
        listView.setVisibility(View.INVISIBLE);
        title.setText("");
        ll.setVisibility(View.INVISIBLE);

        ShowPopup(v);
    }
    public void ShowPopup(View view) {

        // Content is set on every open, so the views looked up below are the new ones each time.
        myDialog.setContentView(R.layout.activity_balance1);

        txtclose = (TextView) myDialog.findViewById(R.id.txtclose);
        calendarView=(CalendarView) myDialog.findViewById(R.id.calendarView);
        txtclose.setText("X");
        end_date=(TextView) myDialog.findViewById(R.id.p_sdate);
        end_date.setVisibility(View.INVISIBLE);
        txtfrom=(TextView) myDialog.findViewById(R.id.txtfrom);
        txtfrom.setVisibility(View.INVISIBLE);

        // Closing with X works like Back: it drops the popup and reloads this screen with no
        // arguments, so the range falls back to today.
        txtclose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                myDialog.dismiss();
                fragment = new Balance2();
                fn.make_fragment(fragment);

            }
        });
        // Restricts which dates the calendar offers; commonFn works out the bounds from these
        // arguments.
        fn.minmax_date("yyyy-MM-dd",30,30,calendarView);

        fn.show_calendar(view,fromdt,todt,calendarView,myDialog);

        // A transparent window background lets the layout's own shape show instead of the default
        // dialog frame.
        myDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        myDialog.show();

    }
    /**
     * Passes the range to a new Balance2 through its arguments. A date picked in the calendar wins
     * over the current one: commonFn's edate1 stands in for the end and fromdt2 for the start.
     * Otherwise the current p_sdate and s_date carry over unchanged. The bundle key p_sdate holds
     * the end date and p_edate the start date, which is how loadbut reads them back.
     */
    public void get_fragment() {
        fromdt.setText(s_date1);
        todt.setText(p_date1);

        Bundle bundle = new Bundle();
        fragment = new Balance2();
        Log.d("Nextfromdate1", s_date);
        Log.d("Nextedt", p_sdate);
        if(fn.edate1!=null) {
            bundle.putString("p_sdate", fn.edate1);
            Log.d("edate1",fn.edate1);
        }

        else{
            bundle.putString("p_sdate", p_sdate);
        }
        if(fn.fromdt2!=null){
            Log.d("fromdt",fn.fromdt2);
            bundle.putString("p_edate",fn.fromdt2);

        }
        else{
            bundle.putString("p_edate", s_date);
        }

        fragment.setArguments(bundle);

        fn.make_fragment(fragment);
    }
    /**
     * Sets the range, wires the report button, then posts the ledger request. With arguments it
     * uses their dates; without them both ends are today, so a fresh open shows today to today.
     * The dd-mm-yyyy copies fill the buttons and titles.
     */
    private void loadbut() {
        if (getArguments() != null) {
            p_sdate = getArguments().getString("p_sdate");
            s_date=getArguments().getString("p_edate");
        }

        else {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
            p_sdate = simpleDateFormat.format(new Date());
            s_date = simpleDateFormat.format(new Date());
        }


        ll_det.setBackgroundColor(Color.parseColor("#FFFFFF"));
        s_date1 = fn.changedateformat(s_date, "yyyy-mm-dd", "dd-mm-yyyy");

        p_date1 = fn.changedateformat(p_sdate, "yyyy-mm-dd", "dd-mm-yyyy");
        v_date = fn.get_date(p_sdate, "yyyy-MM-dd", 7);
        v_date1 = fn.changedateformat(v_date, "yyyy-mm-dd", "dd-mm-yyyy");
        nts_date = fn.get_date(p_sdate, "yyyy-MM-dd", 1);
        nts_date1 = fn.changedateformat(nts_date, "yyyy-mm-dd", "dd-mm-yyyy");
        todt.setText(p_date1);
        fromdt.setText(s_date1);
        endll.setVisibility(View.VISIBLE);
        // Report moves the list into ll_det and the total into ll_det1, sets a statement title,
        // and puts GO into btnview in place of whatever was there.
        report.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ll_det.removeAllViews();
                ll_det.addView(listView);
                ll_det1.addView(tot_bal);
                title.setText("Statement for the Period\n From "+s_date1+" To "+ p_date1);
                listView.setVisibility(View.VISIBLE);
                endll.setVisibility(View.VISIBLE);
                fromll.setVisibility(View.VISIBLE);
                btnGO.setVisibility(View.VISIBLE);
                report.setVisibility(View.INVISIBLE);
                btnview.removeAllViews();
                btnview.addView(btnGO);
            }

        });

        // The loading indicator is hidden again in both the success and the error listener.
        fn.loading();
        StringRequest stringRequest = new StringRequest(Request.Method.POST, JSON_URL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d("response-Balance",response);
                        fn.loadingHide();
                        // Reset for each reply, so a reply with no mgrp "1" row prints a total of
                        // 0.00.
                        subtotal=0;

                        try {
                            // Any body containing the text error is shown raw as a toast and is
                            // not parsed.
                            if(response.contains("error")) {
                                fn.toast_mesg(response);
                            }


                            else{
                            JSONArray bArray = new JSONArray(response);
                            double pbal=0;
                            for (int i = 0; i < bArray.length(); i++) {

                                JSONObject listItem = bArray.getJSONObject(i);
                                // The first row carries the opening balance; later rows add cr and subtract dr
                                if (i==0)
                                   pbal=Double.parseDouble (listItem.getString("balance"));
                                else
                                { String parsedCr = listItem.getString("cr");
                                String parsedDr = listItem.getString("dr");
                                // Example: an opening balance of 100, then a row with cr 50 and dr
                                // 20, gives 130; a following row with cr 0 and dr 30 gives 100.
                                // The first row's own cr and dr are not applied.
                                pbal = (pbal+Double.parseDouble (parsedCr)-Double.parseDouble (parsedDr)) ;
                                }

                                 // Every row moves the running balance, but only mgrp "1" rows set
                                 // the total, so the total is the balance at the last such row.
                                 if(listItem.getString("mgrp").equals("1"))
                                 { subtotal=pbal;
                                 }
                                 // BigDecimal keeps the double's exact binary value and %.2f
                                 // rounds it to two places, so 130.0 gives 130.00.
                                 String balanceText=String.format("%.2f", new BigDecimal(pbal));


                                BaseModel base = new BaseModel(listItem.getString("mgrp"),
                                        listItem.getString("grp"),
                                        listItem.getString("tr_date"),
                                        listItem.getString("descn"),
                                        listItem.getString("cr"),
                                        listItem.getString("dr"),
                                        listItem.getString("gid"),
                                        balanceText
                                );
                                // Only mgrp "1" rows are listed. A new adapter over the whole of
                                // hList is set after each one, so the list ends up showing all of
                                // them.
                                if(listItem.getString("mgrp").equals("1"))
                                {hList.add(base);
                                    FragmentManager fm= getFragmentManager();
                                    ListViewAdapter adapter = new ListViewAdapter(hList, getActivity().getApplicationContext(),fm);

                                    listView.setAdapter(adapter);}
                                // These are overwritten on each row, so the dealer line shows the
                                // last row's code and name.
                                agent_code=listItem.getString("agent_code");
                                agent_name=listItem.getString("agent_name");

                            }
                                // Headings and totals are filled only after the whole array
                                // parses; an empty array still shows the headings with a total of
                                // 0.00.
                                tot_bal.setText(" Balance : "+String.format("%.2f",subtotal));
                                title.setText("Ledger for the Period\n From "+s_date1+" To "+ p_date1);

                                aname.setText("Dealer : "+agent_code+" - "+agent_name);
                            ll.setBackgroundColor(Color.parseColor("#EEEEEE"));
                            cr.setText("Cr");
                            dr.setText("Dr");
                            bal.setText("Balance");
                            tdate.setText("Date");
                            dsc.setText("Description");
                            }
                        }catch (JSONException e) {
                            // A malformed reply is only logged, and the headings and total keep
                            // what they had.
                            e.printStackTrace();
                        }}
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        fn.set_error(error);

                        fn.loadingHide();
                    }
                }
        ){
            // commonFn fills the header map, and it is built each time the request is sent.
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> map = new HashMap<String, String>();
                fn.get_header_praams(map);
                return map;
            }

            // The start date goes out as p_sdate and the end date as p_edate, the opposite pairing
            // from the bundle keys built in get_fragment.
            protected Map<String, String> getParams(){
                Map<String, String> params = new HashMap<String, String>();

                params.put("p_sdate", s_date);
                params.put("p_edate",p_sdate);
                params.put("menu_name", "balance");

                return params;
            }
        };
        // The request is passed to commonFn; nothing more happens here until one of the listeners
        // above is called.
        fn.setRequest(stringRequest);
    }
    }
