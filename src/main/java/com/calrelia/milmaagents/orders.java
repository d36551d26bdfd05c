/*
 * Shows the agent's orders over a date range. onCreateView reads the token and environment from
 * MyPrefs, builds a commonFn helper that receives every loading, request, header, toast and
 * navigation call, and at once posts a request for today's orders. Go turns the date buttons' text
 * into from_dt and to_dt, clears gList and posts again; each reply's myorders array is appended to
 * gList and shown through orders_listview_adapter. The cart, payment and order tabs, and the back
 * key, replace this screen with another fragment through fn.
 */
package com.calrelia.milmaagents;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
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
import android.widget.ExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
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

public class orders extends Fragment {

    ExpandableListAdapter listAdapter;
    /**
     * Order groups behind the list; the Go button clears it before reloading and each reply
     * appends to it, so without the clear a new range would be added after the old rows.
     */
    List<ExpandListGroup> gList;
    TextView order, vcart, payment;
    Button btnGO, fromdt, todt;
    String link,environment;
    HashMap<String, List<String>> listDataChild;
    List<String> listDataHeader;
    TextView end_date, txtfrom, txtclose;
    CalendarView calendarView;
    Dialog myDialog;
    Fragment fragment = null;
    private static ProgressDialog mProgressDialog;
    ListView Listview;
    /**
     * from_dt and to_dt are the yyyy-MM-dd range sent as startdate and enddate; both start as
     * today and only the Go button changes them.
     */
    String sdate,edate1,from_dt,end_date1;
    private final int jsoncode = 1;
    public static final String Name = "nameKey";
    public static final String Environment="envKey";
    private static String JSON_URL_ORDERDETAILS,JSON_URL_MYORDERS_SEARCH;
    SharedPreferences sharedpreferences;
    public static final String MyPREFERENCES = "MyPrefs";
    /**
     * spdt stays today's date and is passed as sel_dt to viewCart and show_products whatever range
     * is shown.
     */
    String token,fromdt2,fromdt1,to_dt,spdt;
    LinearLayout head;
    commonFn fn;
    ProgressDialog pdLoading;
    ImageView imgv;
    TextView supply_dt;
    View toastView;
    TextView tv_toast;
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        link = WebServiceConstants.MYORDERS_URL;
        JSON_URL_ORDERDETAILS = WebServiceConstants.ORDERDETAILS_URL;
        JSON_URL_MYORDERS_SEARCH = WebServiceConstants.ORDERSEARCH_URL;

        View view = inflater.inflate(R.layout.activity_orders, container, false);

        sharedpreferences = getActivity().getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE);

        // The environment is read only when the token key exists; otherwise both stay null and
        // commonFn is built with nulls.
        if (sharedpreferences.contains(Name)) {
            token = sharedpreferences.getString(Name, "");
            environment= sharedpreferences.getString(Environment, "");

        }  toastView = getLayoutInflater().inflate(R.layout.activity_toast_custom_view, null);
        // The fragment field is still null here, so fn is handed null for it; later navigation
        // passes each new fragment to make_fragment directly.
        fn=new commonFn(getFragmentManager(),fragment,toastView,getContext(),token,environment);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        // The back button lives in the hosting activity's layout, not in this fragment's view.
        imgv = (ImageView)  getActivity().findViewById(R.id.backbtn);
        imgv.setVisibility(View.VISIBLE);
        myDialog = new Dialog(getActivity());
        fromdt = (Button) view.findViewById(R.id.fromdt);
        todt = (Button) view.findViewById(R.id.todt);
        btnGO = (Button) view.findViewById(R.id.btnGO);
        order = (TextView) view.findViewById(R.id.order);
        payment = (TextView) view.findViewById(R.id.payment);
        vcart = (TextView) view.findViewById(R.id.vcart);
        head = (LinearLayout) view.findViewById(R.id.heading);

        fn.get_current_date(fromdt,todt);
        spdt = sdf.format(new Date());
        from_dt=sdf.format(new Date());
        to_dt=sdf.format(new Date());
        // The first load uses today for both ends; gList is only created at the end of this
        // method, so the reply must arrive after onCreateView returns for onTaskCompleted_cart to
        // append to it.
        loaddata_dtwise();

        // The root view must be focusable in touch mode and hold focus, or the key listener below
        // never receives the back key.
        view.setFocusableInTouchMode(true);
        view.requestFocus();
        view.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only ACTION_UP is handled so one press navigates once; returning true consumes
                // the back key, so show_products opens instead of the default back navigation.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP)
                {


                    show_products();
                    return true;

                }
                return false;
            }
        });



        // Both date buttons open the same popup, and the clicked view is passed to show_calendar
        // along with both buttons.
        fromdt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShowPopup(v);
            }
        });

        vcart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Bundle args = new Bundle();
                args.putString("sel_dt", spdt);
                fragment = new viewCart();
                fragment.setArguments(args);
                fn.make_fragment(fragment);

            }
        });

        payment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fragment = new pay();
                fn.make_fragment(fragment);

            }
        });
        todt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShowPopup(v);
            }
        });

        order.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                show_products();
            }
        });



        // Go reads the dates shown on the buttons and converts them into from_dt and to_dt, which
        // getParams reads when the request is sent, then clears gList and reloads.
        btnGO.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String fromdt1=fromdt.getText().toString();
                String todt1=todt.getText().toString();
                from_dt=fn.changedateformat(fromdt1,"dd-mm-yyyy","yyyy-mm-dd");
                to_dt=fn.changedateformat(todt1,"dd-mm-yyyy","yyyy-mm-dd");
                Log.d("from",from_dt);
                Log.d("to",to_dt);
                gList.clear();
                loaddata_dtwise();

            }
        });
        gList = new ArrayList<>();
        Listview=(ListView)view.findViewById(R.id.list);




        return view;
    }


    public void show_products()
    {
        Bundle args = new Bundle();
        args.putString("sel_dt", spdt);
        fragment = new show_products();
        fragment.setArguments(args);
        fn.make_fragment(fragment);

    }

    /**
     * The single myDialog is reused: setContentView replaces its content on each call, so the
     * close handler and calendar setup are redone every time and the txtfrom and p_sdate labels
     * hidden again.
     */
    public void ShowPopup(View v) {
        myDialog.setContentView(R.layout.activity_balance1);
        txtclose = (TextView) myDialog.findViewById(R.id.txtclose);
        calendarView = (CalendarView) myDialog.findViewById(R.id.calendarView);
        txtclose.setText("X");
        txtfrom = (TextView) myDialog.findViewById(R.id.txtfrom);
        txtfrom.setVisibility(View.INVISIBLE);

        end_date = (TextView) myDialog.findViewById(R.id.p_sdate);
        end_date.setVisibility(View.INVISIBLE);
        txtclose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                myDialog.dismiss();
            }
        });
        fn.minmax_date("yyyy-MM-dd",15,15,calendarView);
        fn.show_calendar(v,fromdt,todt,calendarView,myDialog);
        myDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        myDialog.show();


    }

    /**
     * Shows the loader and POSTs the range to the myorders endpoint with headers filled by
     * fn.get_header_praams; success hides the loader and parses the reply, failure hands the error
     * to fn.set_error and hides the loader.
     */
    public void loaddata_dtwise() {

        fn.loading();
        StringRequest stringRequest =new StringRequest(Request.Method.POST, link,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // The loader is hidden before the activity check so it is cleared even
                        // when the fragment has been left.
                        fn.loadingHide();
                        // The screen may have been left before the reply arrived.
                        if (getActivity() == null) {
                            return;
                        }
                        onTaskCompleted_cart(response,jsoncode);


                    }

                },new Response.ErrorListener(){
            @Override
            public void onErrorResponse(VolleyError error) {
                fn.set_error(error);
                fn.loadingHide();
            }
        })

        {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                fn.get_header_praams(headers);
                return headers;
            }

            @Override
            protected Map<String, String> getParams() {
                // getParams runs when the request body is built, so it sends whatever from_dt and
                // to_dt hold at that moment.
                Log.d("det",from_dt +" to "+to_dt);
                Map<String, String> params = new HashMap<String, String>();

                params.put("startdate",from_dt );
                params.put("enddate",to_dt);
                params.put("menu_name","myorders");

                return params;
            }
        };
        fn.setRequest(stringRequest);

    }

    /**
     * Expects an object whose myorders array holds gid, ind_date and ordertotal for each order. A
     * missing key or malformed JSON throws JSONException, which is only printed, leaving the list
     * as it was. The list is hidden first and shown again only when the array has rows; head is
     * shown but never hidden here.
     */
    public void onTaskCompleted_cart(String response,int rcode) {
        Log.d("responsejson", response);

        try {
            JSONObject jsonObject = new JSONObject(response);
            JSONArray JA=jsonObject.getJSONArray("myorders");
            Listview.setVisibility(View.INVISIBLE);
            if (JA != null && JA.length() > 0) {
                head.setVisibility(View.VISIBLE);
                Listview.setVisibility(View.VISIBLE);
                // Each row appends one group and sets a new adapter over the whole gList; with two
                // rows the second adapter shows both groups.
                for (int i = 0; i < JA.length(); i++) {
                    JSONObject det = JA.getJSONObject(i);

                            String gid=det.getString("gid");
                        ExpandListGroup item = new ExpandListGroup(det.getString("ind_date"), det.getString("ordertotal"),gid);
                        gList.add(item);
                        FragmentManager fragmentManager = getFragmentManager();
                        orders_listview_adapter adapter = new orders_listview_adapter(gList, getActivity().getApplicationContext(),fragmentManager);
                        Listview.setAdapter(adapter);

                }
            }
            else
            {

              // An empty array leaves the list hidden and only shows a toast.
              fn.toast_mesg("No Orders found.");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }
}
