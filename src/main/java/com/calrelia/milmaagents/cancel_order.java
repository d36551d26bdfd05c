/*
 * Shows one existing order's lines for editing. It loads the order's detail rows into a list and
 * lets the user cancel the whole order, add a product line through a popup, update the order's
 * remarks, or move on to the orders or products screens. Each server call is a Volley POST built
 * here and handed to the commonFn helper, which adds the headers, shows and hides the loading
 * indicator and reports network errors. Each response goes to a matching onTaskCompleted method
 * that parses the JSON and then updates views or navigates. The popup and the nested
 * DatePickerFragment share static fields (tvmax, tsupply_dt, DbDate, fn1), so the popup has to be
 * built before the picker can open; a successful add reloads this screen with the same arguments.
 */
package com.calrelia.milmaagents;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.calrelia.milmaagents.Settings.commonFn;
import com.calrelia.milmaagents.Webservices.WebServiceConstants;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Needs arguments holding "gid" (the order id sent with every request) and "remarks"; onCreateView
 * reads both without a null check.
 */
public class cancel_order extends Fragment {

    /**
     * Static so the static DatePickerFragment can rewrite the supply-date label after a date is
     * picked.
     */
    public static TextView tsupply_dt;
    AlertDialog alert;
    public static Spinner spinner;
    double rate;
    long qty;
    int maxval;
    TextView prod_btn,trate;
    /**
     * Static because DatePickerFragment parses its text as the number of days the picker may reach
     * ahead of today.
     */
    public static TextView tvmax;
    TextView cancel;
    JSONObject dataobj;
    String environment;
    TextView txtclose,tadd;
    ListView listView;
    EditText tqty;
    int flag=0;
    Fragment fragment;
    TextView add,upd_rmk;
    Dialog myDialog;
    String pgid;
    /**
     * Supply date in yyyy-MM-dd form, sent with the product-list and add-product requests.
     * showpopup resets it to today and onDateSet replaces it with the picked date.
     */
    public static String DbDate;
    String gid;
    ImageView imgv;
    EditText rmk;
    TextView backbtn;
    View toastView;
    TextView tv_toast;
    String dt;
    String sdate;
    public static int maxsupdate;
    public String maxdt;
    String name,remarks;
    TextView shift;
    TextView shftcap;
    RadioGroup radioshift;
    RadioButton rd1, rd2;

    commonFn fn;
    /**
     * Second helper kept static so the static DatePickerFragment can call changedateformat without
     * a fragment instance.
     */
    static commonFn fn1;
    FragmentManager manager;

    // url to get data
    private static String JSON_URL_ORDERDETAILS ;
    private static String JSON_URL_CANCELORDERS ;
    private static String JSON_URL_UPDATE_REMARKS = WebServiceConstants.UPDATE_REMARKS_URL;
    /**
     * Passed only to the two-argument handlers, where it picks the overload rather than changing
     * any behaviour.
     */
    private final int jsoncode = 1;
    SharedPreferences sharedpreferences;
    public static final String MyPREFERENCES = "MyPrefs";
    /**
     * Preference key for the stored token; its presence also decides whether the environment value
     * is read.
     */
    public static final String Name = "nameKey";
    public static final String Environment = "envKey";
    private static ProgressDialog mProgressDialog;
    String link;
    List<ExpandListChild> ordList;
    String token;
    orders_listviewChild_adapter adapter;
    String fdate;
    String shft1cap;
    String shft2cap;
    String linkSet;
    /**
     * Last picked date in the display form shown on the popup label.
     */
    public static String formattedDate;
    /**
     * Shift sent with an added product, "1" or "2", switched by the popup's radio group.
     */
    String shifts = "1";
    /**
     * prdGrp holds spinner labels and prdGid the matching product ids; both are filled in the same
     * loop, so a spinner position indexes both lists.
     */
    ArrayList<String> prdGrp;
    ArrayList<String> prdGid;
    String JSON_URL = WebServiceConstants.PRODUCTS_URL;
    /**
     * Sent unchanged as the product-list search key; nothing in this class assigns it another
     * value.
     */
    String searchKey = "";

    String JSON_URL_ADD_PRODUCT = WebServiceConstants.ADDPRODUCT_URL;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflates the screen and wires its views. It also starts the order-details request, so
        // the list fills in when the response arrives, after this method returns.
        View view = inflater.inflate(R.layout.activity_cancel_order, container, false);
        toastView = getLayoutInflater().inflate(R.layout.activity_toast_custom_view, null);
        // The back button lives in the host activity's layout, so it is looked up through
        // getActivity() rather than this view.
        imgv = (ImageView) getActivity().findViewById(R.id.backbtn);
        imgv.setVisibility(View.VISIBLE);
        // The static request URLs are assigned here, before getdetails and cancel_orders can use
        // them.
        JSON_URL_ORDERDETAILS = WebServiceConstants.ORDERDETAILS_URL;
        JSON_URL_CANCELORDERS = WebServiceConstants.DELETEORDER_URL;
        sharedpreferences = getActivity().getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE);
        // Without the token key, token and environment both stay null and are passed that way to
        // the helpers.
        if (sharedpreferences.contains(Name)) {
            token = sharedpreferences.getString(Name, "");
            environment = sharedpreferences.getString(Environment, "");
        }

        // Both helpers get the same setup. fn serves this instance, and fn1 is the static copy
        // DatePickerFragment reaches.
        fn = new commonFn(getFragmentManager(), fragment, toastView, getContext(), token, environment);
        fn1 = new commonFn(getFragmentManager(), fragment, toastView, getContext(), token, environment);
        fn.getmax_cal();

        gid = getArguments().getString("gid");
        remarks = getArguments().getString("remarks");
        Log.d("remarks", remarks);

        ordList = new ArrayList<>();
        listView = (ListView) view.findViewById(R.id.listview);

        cancel = (TextView) view.findViewById(R.id.cancel);
        backbtn = (TextView) view.findViewById(R.id.backbtn);
        prod_btn = (TextView) view.findViewById(R.id.prodbtn);
        add = (TextView) view.findViewById(R.id.add);
        rmk = (EditText) view.findViewById(R.id.remarks);
        upd_rmk = (TextView) view.findViewById(R.id.upd_remarks);

        myDialog = new Dialog(getActivity());

        // Remarks can arrive as the literal text "null"; in that case the field is left empty
        // instead of showing that word.
        if(!remarks.equals("null")) {
            rmk.setText(remarks);
        }
        View.OnFocusChangeListener ofcListener = new MyFocusChangeListener();
        rmk.setOnFocusChangeListener(ofcListener);

        // The root view has to be focusable and focused for its key listener to receive the
        // hardware back key.
        view.setFocusableInTouchMode(true);
        view.requestFocus();
        view.setOnKeyListener( new View.OnKeyListener()
        {
            @Override
            public boolean onKey( View v, int keyCode, KeyEvent event )
            {
                // Acting only on ACTION_UP handles each press once, since a press also delivers an
                // ACTION_DOWN event.
                if( keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP)
                {
                    view_orders();
                    return true;
                }
                return false;
            }
        } );

        fn.getmax_cal();
        getdetails();


        // Today's date in yyyy-MM-dd form; showpopup uses it as the starting supply date and
        // label.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        dt = df.format(new Date());


        prdGrp = new ArrayList<>();
        prdGid = new ArrayList<>();


        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                show_dialog();
            }
        });


        add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showpopup();
            }
        });


        // One listener serves both header buttons and dispatches on the clicked view's id.
        View.OnClickListener closeListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                switch (view.getId()) {
                    case R.id.backbtn:
                        view_orders();
                        break;
                    case R.id.prodbtn:
                        show_products();
                        break;
                }
            }
        };

        rmk.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The update button appears as soon as the remarks text is non-empty. Clearing the
                // text does not hide it again; only a click on it does.
                if (!s.toString().equals("")) {
                    upd_rmk.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });


        // Back and products button click events
        backbtn.setOnClickListener(closeListener);
        prod_btn.setOnClickListener(closeListener);


        upd_rmk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty remarks field only gets a toast and sends no request. Either way the
                // button is hidden and the keyboard is dismissed.
                rmk.requestFocus();
                if(!rmk.getText().toString().equals(""))
                    update_remarks();
                else
                    fn.toast_mesg("Enter Any Remarks to Update ");
                upd_rmk.setVisibility(View.INVISIBLE);
                // Passes the clicked update button, not the remarks field, so the listener's
                // upd_remarks branch hides the keyboard.
                ofcListener.onFocusChange(view,false);
            }
        });

        return view;
    }


    /**
     * Asks for confirmation before cancelling the whole order. The dialog cannot be dismissed by
     * touching outside or pressing back, so the user must choose a button.
     */
    public void show_dialog() {

        final AlertDialog.Builder dialog = new AlertDialog.Builder(getContext());
        dialog.setCancelable(false);
        dialog.setMessage("Do you want to cancel the order completely??");


        // The "Yes" label sits on the negative button, and that button is the one that sends the
        // cancel request.
        dialog.setNegativeButton("Yes",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        cancel_orders();
                    }
                });

        // "No" only closes the dialog; nothing is sent.
        dialog.setPositiveButton("No",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                        dialog.cancel();
                    }
                });

        alert = dialog.create();

        alert.show();
    }






    /**
     * Builds and shows the add-product popup. setContentView replaces the dialog's layout, so
     * every view reference and listener is looked up and attached again on each open.
     */
    public void showpopup() {
        myDialog.setContentView(R.layout.activity_add_items);
        txtclose = (TextView) myDialog.findViewById(R.id.txtclose);
        tvmax=(TextView) myDialog.findViewById(R.id.maxdt);
        spinner = (Spinner) myDialog.findViewById(R.id.pname);
        myDialog.setCanceledOnTouchOutside(false);
        tadd = (TextView) myDialog.findViewById(R.id.add);
        trate = (TextView) myDialog.findViewById(R.id.rate);
        shftcap = (TextView) myDialog.findViewById(R.id.shftcap);


        tqty = (EditText) myDialog.findViewById(R.id.qty);

        tsupply_dt = (TextView) myDialog.findViewById(R.id.supply_dt);


        radioshift = (RadioGroup) myDialog.findViewById(R.id.radioshift);
        rd1 = (RadioButton) myDialog.findViewById(R.id.radio1);
        rd2 = (RadioButton) myDialog.findViewById(R.id.radio2);


        // Converts today's date into day-first form for the label.
        sdate = fn.changedateformat(dt, "yyyy-mm-dd", "dd/mm/yyyy");
        tsupply_dt.setText("Supply Date : " + sdate + "  ");
        shftcap.setText("Time from "+fn.shft1cap);


        // Both shifts are offered, and shift 1 is checked before the radio listener is attached,
        // so this call does not itself run that listener.
        rd2.setVisibility(View.VISIBLE);
        rd1.setVisibility(View.VISIBLE);
        rd1.setChecked(true);

        // Number of days ahead a supply date may be set, taken from the helper.
        maxval=fn.getMaxsupdate();

        Log.d("maxdate from package", maxval +"");




        // Writes maxval into tvmax, where DatePickerFragment reads it back, and attaches the
        // date-picker click listener.
        donext(maxval);

        tsupply_dt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DatePickerFragment date = new DatePickerFragment();
                date.show(getFragmentManager(), "Date Picker");
            }
        });


        tqty.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if(!s.equals("")) {
                    // Only warns; from ten characters on, each further edit shows the toast again,
                    // and the text is left as typed.
                    if(tqty.getText().toString().length()>=10){
                        fn.toast_mesg("Too Big Quantity");
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });


        txtclose.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                myDialog.dismiss();
            }
        });


        radioshift.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioshift, int i) {
                // Keeps shifts and the time caption in step with the checked button.
                switch (i)
                {
                    case R.id.radio1:
                        Log.d("click", "1");
                        shifts = "1";
                        shftcap.setText("Time from "+fn.shft1cap);
                        break;

                    case R.id.radio2:
                        Log.d("click", "2");
                        shifts = "2";
                        shftcap.setText("Time from "+fn.shft2cap);
                        break;

                }
            }
        });




        // Starts the supply date at today before the product list is requested. Picking another
        // date later changes DbDate but does not reload the list.
        DbDate = dt;
        send_data();


        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> arg0,
                                       View arg1, int position, long id) {
                // Valid because prdGid was filled in the same order as the labels shown by the
                // spinner.
                pgid = prdGid.get(position);    // Here u get desired position
            }

            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });


        tadd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                add_data();
            }
        });


        // Transparent window background so only the popup layout's own drawing shows.
        myDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        myDialog.show();
    }



    /**
     * Requests the products available for the supply date in DbDate; the response is handled by
     * the one-argument onTaskCompleted.
     */
    private void send_data() {
        final StringRequest stringRequest = new StringRequest(Request.Method.POST, JSON_URL,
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
                params.put("supplydate",DbDate);
                params.put("searchkey",searchKey);
                params.put("menu_name","myorders");
                return params;
            }
        };
        fn.setRequest(stringRequest);

    }



    /**
     * Rebuilds the spinner from the "proddefaultratetypedata" array, keeping labels and ids in
     * parallel lists.
     */
    public void onTaskCompleted(String response) {

        Log.d("responsejson", response);
        try {
            //getting the whole json object from the response
            JSONObject jObjmain = new JSONObject(response);
            JSONArray jsonArray = jObjmain.getJSONArray("proddefaultratetypedata");

            // the popup reloads the product list each time it opens
            prdGrp.clear();
            // Clearing both lists together keeps their indexes aligned.
            prdGid.clear();

            for (int i = 0; i < jsonArray.length(); i++) {
                //getting product object from json array
                dataobj = jsonArray.getJSONObject(i);

                String prodname = dataobj.getString("prod_name");
                String prodid = dataobj.getString("prod_gid");
                String prodcode = dataobj.getString("prod_code");
                String uomname = dataobj.getString("uom_name");

                // Label example: code "P1", name "Milk" and unit "L" give "P1-Milk (L)".
                prdGrp.add(prodcode + "-" + prodname + " (" + uomname + ")");
                prdGid.add(prodid);


            }

            // A new adapter each time, built from the refreshed label list.
            spinner.setAdapter(new ArrayAdapter(getActivity(),
                    android.R.layout.simple_spinner_dropdown_item,
                    prdGrp));


        } catch (JSONException e) {
            // A malformed response or a missing key stops the parse; the error is only logged.
            e.printStackTrace();
        }
    }





    /**
     * Fetches the lines of order gid; the response goes to the two-argument onTaskCompleted.
     */
    public void getdetails() {
        fn.loading();
        final StringRequest stringRequest = new StringRequest(Request.Method.POST, JSON_URL_ORDERDETAILS,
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
                HashMap<String, String> params = new HashMap<String, String>();
                fn.get_header_praams(params);
                return params;
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("gid", gid);
                params.put("menu_name","myorders");
                return params;
            }
        };
        fn.setRequest(stringRequest);
    }

    /**
     * Turns each "orderdetails" entry into an ExpandListChild and appends it to ordList. ordList
     * is never cleared here, so each call adds to whatever earlier calls left in it.
     */
    public void onTaskCompleted(String response, int i) {
        Log.d("response-cancelorder", response);
        try {
            //getting the whole json object from the response
            JSONObject jObjmain = new JSONObject(response);
            JSONArray jsonArray = jObjmain.getJSONArray("orderdetails");

            for (int i1 = 0; i1 < jsonArray.length(); i1++) {
                //getting product object from json array
                dataobj = jsonArray.getJSONObject(i1);

                String prodname = dataobj.getString("prod_name");
                String qty = dataobj.getString("ind_qty");
                String total = dataobj.getString("total");
                String rate = dataobj.getString("rate");
                String inddetgid = dataobj.getString("inddet_gid");
                String indent = dataobj.getString("supply_date");
                String ind_shifts = dataobj.getString("supply_shift");
                String code = dataobj.getString("prod_code");
                String uomname = dataobj.getString("uom_name");


                // Each row also carries the order id, its remarks, both shift captions and the
                // max-days value, so the row adapter has what it needs to work on that line.
                ExpandListChild ob = new ExpandListChild(prodname, code, qty, inddetgid, rate, total,
                        indent,ind_shifts,gid,remarks,fn.shft1cap,fn.shft2cap,fn.getMaxsupdate(),uomname);

                ordList.add(ob);


                // The adapter is rebuilt after every appended row. The one left after the loop
                // covers all rows; an empty array leaves the list without an adapter.
                manager = getFragmentManager();
                adapter = new orders_listviewChild_adapter(ordList, getActivity().getApplicationContext(), manager);
                listView.setAdapter(adapter);
            }



        } catch (JSONException e) {
            e.printStackTrace();
        }
    }





    /**
     * Sends the order id as "indentgid" to delete the whole order; the result goes to
     * onTaskCompleted_cancelorders.
     */
    public void cancel_orders() {
        fn.loading();
        final StringRequest stringRequest = new StringRequest(Request.Method.POST, JSON_URL_CANCELORDERS,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        fn.loadingHide();
                        onTaskCompleted_cancelorders(response, jsoncode);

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
                params.put("indentgid", gid);
                params.put("menu_name","myorders");
                return params;
            }
        };
        fn.setRequest(stringRequest);
    }




    /**
     * A "success" key counts as success and returns to the orders screen. Otherwise the "error"
     * text is shown in the err view; if that key is also missing, getString throws and the
     * exception is only logged.
     */
    public void onTaskCompleted_cancelorders(String response, int i) {
        Log.d("response-cancelorder", response);
        try {
            JSONObject jObjmain = new JSONObject(response);
            if(jObjmain.has("success")) {
                fn.toast_mesg("Your Order Cancelled Successfully");
                view_orders();
            }
            else{
                String keyValue = jObjmain.getString("error");
                TextView edt = (TextView)getView().findViewById(R.id.err);
                edt.setVisibility(View.VISIBLE);
                edt.setText(keyValue);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }



    /**
     * Replaces this screen with the orders list, passing an empty bundle.
     */
    public void view_orders()
    {
        fragment = new orders();
        Bundle bundle = new Bundle();
        fragment.setArguments(bundle);

        fn.make_fragment(fragment);
    }

    /**
     * Opens the products screen for today's date, passed as "sel_dt" in yyyy-MM-dd form.
     */
    public void show_products()
    {
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        String sdt = df.format(new Date());


        fragment = new show_products();
        Bundle bundle = new Bundle();
        bundle.putString("sel_dt", sdt);

        fragment.setArguments(bundle);

        fn.make_fragment(fragment);
    }








    /**
     * Adds the selected product to this order for the chosen date and shift. Quantity "" or "0"
     * shows "Invalid Qty"; "5" sends the request.
     */
    private void add_data() {
        final String quantity = tqty.getText().toString();

        Log.d("indgid",gid);
        Log.d("pgid",""+pgid);
        Log.d("qty",quantity);
        Log.d("supplydate",DbDate);
        Log.d("shift",shifts);
        // Only those two exact strings are rejected, so for example "00" still gets through to the
        // server.
        if(!quantity.equals("") && !quantity.equals("0")) {

            fn.loading();
            final StringRequest stringRequest = new StringRequest(Request.Method.POST, JSON_URL_ADD_PRODUCT,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            fn.loadingHide();
                            onTaskCompleted_addproduct(response);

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
                protected Map<String, String> getParams()
                {
                    //creating parameters
                    Map<String, String> params = new HashMap<>();
                    //adding parameters
                    params.put("indentgid",gid);
                    // pgid is the id tied to the spinner's last reported selection.
                    params.put("productgid",pgid);
                    params.put("supplydate",DbDate);
                    params.put("supplyshift",shifts);
                    // Re-reads the field when the request is built rather than using the value
                    // checked earlier.
                    params.put("quantity",tqty.getText().toString());
                    params.put("menu_name","myorders");
                    //returning parameters
                    return params;
                }
            };
            fn.setRequest(stringRequest);
        }
        else{
            fn.toast_mesg("Invalid Qty");
        }

    }

    /**
     * On success it closes the popup and reloads this screen so the new line is fetched; on
     * failure the server's "error" text is toasted.
     */
    public void onTaskCompleted_addproduct(String response) {
        Log.d("response-cancelorder", response);

        try {
            JSONObject jObjmain = new JSONObject(response);
            if(jObjmain.has("success")) {
                fn.toast_mesg("Product Added Successfully");
                myDialog.dismiss();
                cancel_order_call();
            }
            else{
                String keyValue = jObjmain.getString("error");
                fn.toast_mesg(keyValue);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Recreates this fragment with the same gid and remarks, which runs onCreateView again and
     * refetches the order lines.
     */
    public void cancel_order_call()
    {
        Bundle bundle = new Bundle();
        bundle.putString("gid", gid);
        bundle.putString("remarks", remarks);
        fragment = new cancel_order();
        fragment.setArguments(bundle);

        fn.make_fragment(fragment);
    }















    /**
     * Sends the remarks text for order gid; the result goes to onTaskCompleted_remarks.
     */
    private void update_remarks() {
        fn.loading();
        final StringRequest stringRequest = new StringRequest(Request.Method.POST, JSON_URL_UPDATE_REMARKS,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        fn.loadingHide();
                        onTaskCompleted_remarks(response);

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
                params.put("gid",gid);
                params.put("remarks",rmk.getText().toString());
                params.put("menu_name","myorders");
                return params;
            }
        };
        fn.setRequest(stringRequest);
    }




    /**
     * Same success and error handling as the cancel result: success returns to the orders screen,
     * and an error is shown in the err view.
     */
    public void onTaskCompleted_remarks(String response) {

        Log.d("responsejson", response);

        try {
            JSONObject jObjmain = new JSONObject(response);
            if(jObjmain.has("success")) {
                fn.toast_mesg("Remarks updated Successfully");
                view_orders();
            }
            else{
                String keyValue = jObjmain.getString("error");
                TextView edt = (TextView)getView().findViewById(R.id.err);
                edt.setVisibility(View.VISIBLE);
                edt.setText(keyValue);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }














    /**
     * Stores maxval as text in tvmax for DatePickerFragment to read, then points the supply-date
     * label at the picker.
     */
    public void donext(int maxval) {
        tvmax.setText(""+maxval);
        Log.d("tvmax",tvmax.getText().toString());
        tsupply_dt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DatePickerFragment date = new DatePickerFragment();
                date.show(getFragmentManager(), "Date Picker");


            }
        });
    }


    /**
     * Static nested dialog with no reference to the fragment, so it works only through the static
     * fields tvmax, tsupply_dt, DbDate and fn1; these must already be set by showpopup.
     */
    public static class DatePickerFragment extends DialogFragment
            implements DatePickerDialog.OnDateSetListener {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Starts the picker on today's date.
            final Calendar c = Calendar.getInstance();
            int year = c.get(Calendar.YEAR);
            int month = c.get(Calendar.MONTH);
            int day = c.get(Calendar.DAY_OF_MONTH);


            DatePickerDialog dialog = new DatePickerDialog(getActivity(), AlertDialog.THEME_HOLO_LIGHT,  this, year, month, day);

            // selectable range is limited by the max supply days shown in the popup
            int maxval = Integer.parseInt(tvmax.getText().toString());
            // With maxval 3, the latest selectable date is today plus three days.
            c.add(Calendar.DATE, maxval);
            dialog.getDatePicker().setMaxDate(c.getTimeInMillis());
            // Moving back by the same number of days returns to now, so the earliest selectable
            // date is today.
            c.add(Calendar.DATE, -maxval);
            dialog.getDatePicker().setMinDate(c.getTimeInMillis());

            return dialog;
        }

        /**
         * Turns the picked day into the display label and into DbDate for the add request. The
         * month is zero-based from the picker, and Calendar.set also expects zero-based months.
         */
        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {

            Calendar calendarSelected = Calendar.getInstance();
            // Zeroing the time first also clears milliseconds, which set(...) does not touch.
            calendarSelected.setTimeInMillis(0);
            calendarSelected.set(year, month, day, 0, 0, 0);

            Date date = calendarSelected.getTime();

            // The UK short date style puts the day before the month, matching the day-first
            // pattern converted on the next lines.
            DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.SHORT, Locale.UK);
            String reportDate = dateFormat.format(date);
            formattedDate=reportDate;
            // Converts the display date back into the request format stored in DbDate.
            DbDate = fn1.changedateformat(formattedDate, "dd/mm/yyyy", "yyyy-mm-dd");
            tsupply_dt.setText("Supply Date : " + formattedDate + "  ");
            Log.d("dbdt", DbDate);
        }

    }







        /**
         * Hides the soft keyboard when either the remarks field or the update button loses focus.
         */
        private class MyFocusChangeListener implements View.OnFocusChangeListener {

            public void onFocusChange(View v, boolean hasFocus){

                // The window token of the view losing focus is used to dismiss the keyboard.
                if (v.getId() == R.id.remarks && !hasFocus) {
                    InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

                }
                if (v.getId() == R.id.upd_remarks && !hasFocus) {
                    InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

                }
            }
        }



}
