/*
 * Fetches and lists the user's transactions for a chosen date range from a web service.
 * onCreateView wires the from and to date buttons, reads a token and environment from shared
 * preferences, fills in default dates and posts a first request; the GO button repeats the request
 * for the range now shown. convert_date turns the button texts into the sdate and edate fields
 * that getParams reads when the request is sent, so it has to run before loadpgm. onTaskCompleted
 * turns the JSON array reply into bill_model rows for bill_listview_adapter and fills the header
 * row above the list.
 */
package com.calrelia.milmaagents;

import android.annotation.SuppressLint;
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

public class bill extends Fragment {

    public static final String MyPREFERENCES = "MyPrefs" ;
    public static final String Name = "nameKey";
    public static final String Environment = "envKey";
    SharedPreferences sharedpreferences;


    /**
     * Static, so every instance shares it; it is set again from WebServiceConstants.BILL_URL on
     * each onCreateView before any request is built.
     */
    static private String JSON_URL = null;
    JSONObject dataobj;
    ListView listView;
    Fragment fragment = null;
    TextView pname,iqty,rqty,idate,ino;
    TextView title,txtclose,namt,txtfrom,end_date;
    ProgressDialog pdLoading;
    Button fromdt,todt;
    Dialog myDialog;
    CalendarView calendarView;
    Button btnGO;
    List<bill_model> bList;
    /**
     * idate1 holds the day text of the last parsed row; sdate1 holds the from date in the display
     * format written back to the button.
     */
    String idate1,sdate1,edate1;
    commonFn fn;
    String token,environment;
    View toastView;
    LinearLayout ll;
    ImageView imgv;
    String link;
    /**
     * Date range in yyyy-mm-dd form that is sent as p_sdate and p_edate; written by convert_date
     * and get_load_data, and read later, when the request is sent.
     */
    String sdate,edate;
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.activity_bill, container, false);

        // The back button belongs to the host activity's layout, not to this fragment's view, so
        // it is looked up through getActivity().
        imgv = getActivity().findViewById(R.id.backbtn);
        imgv.setVisibility(View.VISIBLE);
        fromdt = v.findViewById(R.id.fromdt);
        todt = v.findViewById(R.id.todt);


        myDialog = new Dialog(getActivity());

        btnGO = v.findViewById(R.id.btnGO);
        listView =  v.findViewById(R.id.listView);
        idate = v.findViewById(R.id.idate);
        ino = v.findViewById(R.id.ino);
        title = v.findViewById(R.id.title);
        pname = v.findViewById(R.id.pname);
        namt = v.findViewById(R.id.namt);
        ll = v.findViewById(R.id.ll);

        JSON_URL = WebServiceConstants.BILL_URL;

        sharedpreferences = getActivity().getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE);

        // When the key is missing, token and environment stay null and are passed to commonFn as
        // null.
        if (sharedpreferences.contains(Name))
        {
            token = sharedpreferences.getString(Name,"");
            environment = sharedpreferences.getString(Environment,"");
        }
        toastView = getLayoutInflater().inflate(R.layout.activity_toast_custom_view,null);
        // fragment is still null at this point; the same commonFn instance handles loading,
        // toasts, dates, requests and fragment switching for the whole screen.
        fn = new commonFn(getFragmentManager(),fragment,toastView,getContext(),token,environment);

        // Both buttons must hold text before get_load_data runs, because convert_date reads them
        // back.
        fn.get_current_date(fromdt,todt);
        bList = new ArrayList<>();

        fromdt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                set_val(view);
            }
        });

        // get_load_data sets sdate and the from text, and loadpgm then posts with that range, so
        // results appear without pressing GO.
        get_load_data();
         loadpgm();

        v.setFocusableInTouchMode(true);
        v.requestFocus();
         // Acts only on the release of the back key: it closes the calendar dialog and replaces
         // the screen with a new bill through make_fragment, as the X label does. Other keys
         // return false so the dialog handles them itself.
         myDialog.setOnKeyListener(new Dialog.OnKeyListener() {
             @Override
             public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
                    if(keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP)
                     {
                         myDialog.dismiss();
                         fragment = new bill();
                         fn.make_fragment(fragment);
                         return true;
                     } else {
                     return false;
                 }
             }
         });

        todt.setOnClickListener( new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                set_val(view);
            }
        });

        btnGO.setOnClickListener( new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Picking a date only changes the button text, so the texts are parsed again
                // before the request reads sdate and edate.
                convert_date();
                loadpgm();
            }
        });
        return v;
    }


    /**
     * convert_date fills edate from the to button; sdate is then replaced by fn.get_date applied
     * to edate with an offset of -2, and the result is reformatted and shown on the from button.
     */
    public void get_load_data()
    {
       convert_date();
       sdate = fn.get_date(edate,"yyyy-MM-dd",-2);
        Log.d("fdtback2",sdate);
       sdate1 = fn.changedateformat(sdate,"yyyy-mm-dd","dd-mm-yyyy");
       fromdt.setText(sdate1);
    }

    /**
     * The local sdate and edate hide the fields of the same names; only the converted values are
     * stored in this.sdate and this.edate.
     */
    public void convert_date()
    {
        String sdate = fromdt.getText().toString();
        String edate = todt.getText().toString();

        this.sdate = fn.changedateformat(sdate,"dd-mm-yyyy","yyyy-mm-dd");
        this.edate = fn.changedateformat(edate,"dd-mm-yyyy","yyyy-mm-dd");

    }
    /**
     * Hides the list, title and header row before the picker opens, so old results are not left on
     * screen while the range is being changed.
     */
    public void set_val(View view)
    {
        listView.setVisibility(View.INVISIBLE);
        title.setText("");
        ll.setVisibility(View.INVISIBLE);

        ShowPopup(view);
    }
    /**
     * Reuses the one myDialog, setting its content view on every open so that the views and
     * listeners are bound again. The p_sdate and txtfrom views of that layout are hidden. The
     * clicked view is passed to fn.show_calendar together with both buttons and the dialog.
     */
    public void ShowPopup(View v) {

        myDialog.setContentView(R.layout.activity_balance1);
        txtclose =(TextView) myDialog.findViewById(R.id.txtclose);
        calendarView = (CalendarView) myDialog.findViewById(R.id.calendarView);
        txtclose.setText("X");
        end_date = (TextView) myDialog.findViewById(R.id.p_sdate);
        end_date.setVisibility(View.INVISIBLE);
        txtfrom = (TextView) myDialog.findViewById(R.id.txtfrom);
        txtfrom.setVisibility(View.INVISIBLE);

        txtclose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                myDialog.dismiss();
                fragment = new bill();
                fn.make_fragment(fragment);
            }
        });

        fn.minmax_date("yyyy-MM-dd",15,15,calendarView);
        fn.show_calendar(v,fromdt,todt,calendarView,myDialog);

        // The transparent window background leaves only the layout's own drawing visible around
        // the popup.
        myDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        myDialog.show();
    }

    /**
     * Shows the loading indicator and builds a POST StringRequest that fn.setRequest sends. Both
     * the success and the error listener hide the indicator. Volley calls getParams when it sends
     * the request, so the sdate and edate values at that moment are used, not the values at the
     * time of this call.
     */
    public void loadpgm()
    {
        Log.d("sdate-load",this.sdate);
        fn.loading();
        StringRequest stringRequest = new StringRequest(Request.Method.POST, JSON_URL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        //In this method we will get the response from the request
                         fn.loadingHide();
                        // The screen may have been left before the reply arrived.
                        if (getActivity() == null) {
                            // onTaskCompleted calls getActivity() to build the adapter, so the
                            // reply is dropped once the fragment is detached.
                            return;
                        }
                        onTaskCompleted(response);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        //This code is executed if there is an error.
                        fn.set_error(error);
                        fn.loadingHide();
                    }
                }) {
            @Override
            public Map<String, String> getHeaders() {
                //Adding headers to request
                HashMap<String, String> params = new HashMap<String, String>();
                // fn.get_header_praams puts the request headers into the map passed to it.
                fn.get_header_praams(params);
                return params;
            }


            @Override
            protected Map<String, String> getParams() {
                Log.e("sdate Map",sdate);
                Map<String, String> params = new HashMap<>();
                params.put("p_sdate",sdate);
                params.put("p_edate",edate);
                // menu_name is always sent as "transaction".
                params.put("menu_name","transaction");

                return params;
            }


        };
        fn.setRequest(stringRequest);

    }


    /**
     * Expects a top-level JSON array whose objects each have inv_date, inv_no, prod_name, inv_qty,
     * ret_qty, net_amt, gid and type. A reply that is not an array, or a missing key, raises a
     * JSONException that is only printed. In that case the header row stays unset, and any rows
     * parsed before the failure stay in the list.
     */
    @SuppressLint("SetTextI18n")
    public void onTaskCompleted(String response) {

        Log.d("responsejson",response);

        try {
            JSONArray array = new JSONArray(response);
            // Cleared so that each reload replaces the earlier results instead of adding to them.
            bList.clear();

            title.setText("Transactions for the Period\n From "+fromdt.getText().toString() + " To " + todt.getText().toString());
            if (array.length() > 0) {
                for (int i = 0; i < array.length(); i++) {
                    dataobj = array.getJSONObject(i);
                    String idate = dataobj.getString("inv_date");
                    // Only the day part of the invoice date is kept for the Date column.
                    idate1 = fn.changedateformat(idate, "yyyy-mm-dd", "dd");
                    // The arguments follow the constructor's order: date, number, product, issued
                    // qty, returned qty, amount, gid, type.
                    bill_model bF = new bill_model(idate1, dataobj.getString("inv_no"), dataobj.getString("prod_name"),
                            dataobj.getString("inv_qty"), dataobj.getString("ret_qty"), dataobj.getString("net_amt"),dataobj.getString("gid"),dataobj.getString("type"));

                    listView.setVisibility(View.VISIBLE);
                    bList.add(bF);
                    FragmentManager fm = getFragmentManager();
                    // The adapter wraps bList itself and gets the fragment manager so that invoice
                    // rows can open showInv.
                    bill_listview_adapter billadapter = new bill_listview_adapter(bList, getActivity().getApplicationContext(),fm);
                    listView.setAdapter(billadapter);
                }
                // The header row is shown and labelled only when the reply has at least one row.
                ll.setVisibility(View.VISIBLE);
                ll.setBackgroundColor(Color.parseColor("#EEEEEE"));
                pname.setText("Description");
                idate.setText("Date");
                ino.setText("ID");
                namt.setText("Amount");
            } else {
                // An empty array hides both the list and the header row and shows a "No Data
                // Found" toast.
                listView.setVisibility(View.INVISIBLE);
                fn.toast_mesg("No Data Found");
                ll.setVisibility(View.INVISIBLE);
            }
        }  catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
