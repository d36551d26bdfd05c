/*
 * Shows one product's details for a supply date and lets the agent choose a shift, a supply date
 * and a quantity before posting the item to the cart. onCreateView reads the pcode, sel_dt and
 * optional spinner_grp arguments, wires the views and calls send_data. The server's reply fills in
 * the name, rate, unit, image and offers, and shows the radio buttons for the allowed shifts. The
 * static nested DatePickerFragment shares state with this fragment only through static fields
 * (supply_dt, tvmax, DbDate, formattedDate, fn1). The cart button checks the quantity and calls
 * addtocart, and a successful reply returns to the product list with the same date and group.
 */
package com.calrelia.milmaagents;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CalendarView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.calrelia.milmaagents.Settings.commonFn;
import com.calrelia.milmaagents.Webservices.WebServiceConstants;
import com.squareup.picasso.Picasso;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PrdDetailView extends Fragment {

    TextView pname,nos;
    TextView rate;
    TextView mrp;
    TextView tvp;
    TextView offers,offer;
    TextView order;
    LinearLayout lloffer;
    ImageView iv;
    TextView txtfrom ;
    TextView Dpname ;
    TextView Drate ;
    TextView Dqty ;
    TextView Dorderamt ;
    TextView txtclose ;
    /**
     * Public and static so the static DatePickerFragment can write the chosen date into it; each
     * onCreateView overwrites it, so it always points at the most recently created instance's
     * view.
     */
    public static TextView supply_dt ;
    TextView sup_dt;
    TextView vcart;
    TextView backbtn;
    commonFn fn;
    /**
     * Static copy of commonFn, because DatePickerFragment.onDateSet runs in a static nested class
     * and cannot reach the instance field fn.
     */
    static commonFn fn1;
    /**
     * Set by DatePickerFragment.onDateSet to the chosen date in the UK short date format, with the
     * day before the month.
     */
    public static String formattedDate ;
    private final int jsoncode = 1;
    private static String JSON_URL,JSON_URL_CART;
    Fragment fragment = null;
    Button cancel,cart;
    String IMGLINK;
    JSONObject dataobj;
    Dialog myDialog;
    EditText qty;
    TextView prd;
    String dt,dtYear,frate,maxdt;
    String qty1,pcode,link,link_Settings;
    private static ProgressDialog mProgressDialog;

    SharedPreferences sharedpreferences;
    public static final String MyPREFERENCES = "MyPrefs" ;
    public static final String Name = "nameKey";
    public static final String Environment = "envKey";
    String token,environment;

    /**
     * Its text carries the maximum number of days ahead from this fragment to DatePickerFragment,
     * which parses it with Integer.parseInt, so it must hold an integer before the picker opens.
     */
    public static TextView tvmax ;
    /**
     * Supply date sent with the cart request. It starts equal to the sel_dt argument and is
     * replaced with a yyyy-mm-dd value whenever a date is picked.
     */
    public  static String DbDate;
    /**
     * spgrp is passed back to the product list so it reopens in the same group; it stays 0 when
     * the spinner_grp argument is absent.
     */
    int maxval = 0,spgrp ;
    int maxsupdate = 0;
    String shft1cap,shft2cap;
    RadioGroup radioshift;
    RadioButton radioButton,rd1,rd2;
    /**
     * Holds "1" or "2" and is posted as supplyshift.
     */
    String shift;
    TextView shftcap;
    View toastView ;
    TextView tv_toast;
    String sdate ;

    CalendarView calendarView;
    ProgressDialog pdLoading ;
    Toast mToastToShow;

    public PrdDetailView() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        final View rootView = inflater.inflate(R.layout.activity_prd_detail_view, container, false);

        ImageView backmenu = (ImageView)getActivity().findViewById(R.id.backbtn);
        backmenu.setVisibility(View.VISIBLE);

        // pcode and sel_dt are read straight from the arguments, so the fragment must be created
        // with them set.
        pcode = getArguments().getString("pcode");
        dt = getArguments().getString("sel_dt");
        Bundle bundle = this.getArguments();
        if(bundle != null) {
            if(bundle.containsKey("spinner_grp")){
                spgrp = getArguments().getInt("spinner_grp");
                Log.d("PrdDetailViewSpinnerGrp", spgrp +"");
            }
        }

        // sel_dt is later converted from the pattern yyyy-mm-dd, so it is expected in that form.
        // DbDate starts with the same value, so a cart add without touching the picker uses the
        // list's date.
        dtYear = dt;
        DbDate = dt;
        pname = (TextView)rootView.findViewById(R.id.pname);
        rate =  (TextView)rootView.findViewById(R.id.rate);
        shftcap =  (TextView)rootView.findViewById(R.id.shftcap);
        offers =  (TextView)rootView.findViewById(R.id.offers);
        offer =  (TextView)rootView.findViewById(R.id.offer);
        iv =  (ImageView)rootView.findViewById(R.id.iv);
        nos =  (TextView)rootView.findViewById(R.id.nos);
        supply_dt =  (TextView)rootView.findViewById(R.id.supply_dt);
        tvmax =  (TextView)rootView.findViewById(R.id.maxdt);
        backbtn = (TextView)rootView.findViewById(R.id.backbtn);
        qty = (EditText)rootView.findViewById(R.id.qty);


        qty.requestFocus();

        link = WebServiceConstants.PRDDETAILS_URL;

        JSON_URL = link;

        JSON_URL_CART = WebServiceConstants.ADDCART_URL;

        radioshift = (RadioGroup)rootView.findViewById(R.id.radioshift);
        rd1 = (RadioButton)rootView.findViewById(R.id.radio1);
        rd2 = (RadioButton)rootView.findViewById(R.id.radio2);
        lloffer = (LinearLayout)rootView.findViewById(R.id.lloffer);
        myDialog = new Dialog(getActivity());
        // Defaults to shift 1 until the details reply arrives; onTaskCompleted switches to shift 2
        // when shift 1 is not allowed.
        shift = "1";
        shftcap.setVisibility(View.VISIBLE);

        toastView  = getLayoutInflater().inflate(R.layout.activity_toast_custom_view, null);
        tv_toast   = (TextView) toastView.findViewById(R.id.customToastText);

        sharedpreferences = getActivity().getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE);
        if (sharedpreferences.contains(Name)) {
            token = sharedpreferences.getString(Name, "");
            environment = sharedpreferences.getString(Environment, "");
        }
        // Both objects get the same arguments: fn serves this instance, while fn1 is kept in a
        // static field for the date picker.
        fn = new commonFn(getFragmentManager(), fragment,toastView,getContext(),token,environment);
        fn1 = new commonFn(getFragmentManager(), fragment,toastView,getContext(),token,environment);

        fn.getmax_cal();

        radioshift.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
        {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId)
            {
                // checkedId is the RadioButton selected

                switch (checkedId)
                {
                    // The caption text is read from fn at the moment the shift changes.
                    case R.id.radio1:
                        shift = "1";
                        shftcap.setText("Time from "+ fn.shft1cap);
                        break;
                    case R.id.radio2:
                        shift = "2";
                        shftcap.setText("Time from "+ fn.shft2cap);
                        break;
                }
            }
        });

        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();
        rootView.setOnKeyListener( new View.OnKeyListener() {

            @Override
            public boolean onKey( View v, int keyCode, KeyEvent event ) {

                // Only ACTION_UP navigates, so a single back press switches fragments once; the
                // DOWN event returns false. The listener only fires while rootView holds focus,
                // which is why focus is requested above.
                if( keyCode == KeyEvent.KEYCODE_BACK ) {
                    if( event.getAction() == KeyEvent.ACTION_UP ) {
                        show_products1(spgrp);

                        return true;
                    }
                }
                return false;
            }
        } );

        MyFocusChangeListener myFocusChangeListener = new MyFocusChangeListener();
        qty.setOnFocusChangeListener(myFocusChangeListener);

        // Converts the date to a slash-separated form for the supply date label.
        sdate = fn.changedateformat(dt,"yyyy-mm-dd","dd/mm/yyyy");
        qty.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                if (!s.equals("")) {
                    // The warning is shown on every keystroke once the text reaches 10 characters;
                    // the cart button enforces the same limit.
                    if (qty.getText().toString().length() >= 10){
                        Toast.makeText(getActivity(), "Too Big Quantity", Toast.LENGTH_LONG).show();
                    }
                }
            }
        });

        supply_dt.setText (sdate + "  ");
        supply_dt.setOnClickListener(new View.OnClickListener() {
           @Override
            public void onClick(View view) {
               // Read on every tap and copied into tvmax, because the picker can only see static
               // fields and takes its day limit from that text.
               maxval =  fn.getMaxsupdate();
                Log.d("maxdate from package",""+ maxval);
               tvmax.setText("" + maxval);

                // The picker's range is worked out from tvmax inside
                // DatePickerFragment.onCreateDialog.
                new DatePickerFragment().show(getFragmentManager(), "Date Picker");
            }
        });
        cart=(Button)rootView.findViewById(R.id.cart);
        cancel=(Button)rootView.findViewById(R.id.cancel);
        vcart=(TextView) rootView.findViewById(R.id.vcart);


        View.OnClickListener oclBtn = new View.OnClickListener() {


            @Override
            public void onClick(View v) {

                // qy stays 0 when the field is empty or 10 or more characters long, so those cases
                // also reach the "Enter a Valid Quantity" toast; text that is too long shows both
                // toasts. For example, "000" parses to 0 and is rejected, while "025" parses to 25
                // and passes, but qty1 is still posted as the typed "025".
                long qy = 0;
                // findViewById on the clicked view returns the view itself when its id matches
                if (v  ==  v.findViewById(R.id.backbtn))  {
                    show_products1(spgrp);
                }
                else if (v  ==  v.findViewById(R.id.cart))  {
                    qty1 = qty.getText().toString();
                    if(qty1.length() >= 10)
                    {
                        Toast.makeText(getActivity(), "Quantity Too Big", Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        if(!qty1.equals("")){
                             qy = Long.parseLong(qty1);
                        }
                    }
                    if(qy <= 0){
                        Toast.makeText(getActivity(), "Enter a Valid Quantity", Toast.LENGTH_LONG).show();
                    }
                    else {
                        addtocart();
                    }
                }
                else if (v  ==  v.findViewById(R.id.vcart)) {
                    view_cart();
                }
                else if (v == v.findViewById(R.id.cancel)){
                    show_products1(spgrp);
                }
            }
        };
        // One listener serves all four views and tells them apart by identity.
        backbtn.setOnClickListener(oclBtn);
        cart.setOnClickListener(oclBtn);
        vcart.setOnClickListener(oclBtn);
        cancel.setOnClickListener(oclBtn);

        // Starts the details request; the view is returned at once and its fields are filled when
        // the reply arrives.
        send_data();

        return rootView;
    }

    /**
     * Opens the product list for the same date without a spinner group.
     */
    public void show_products(){
        fragment = new show_products();
        Bundle bundle = new Bundle();
        bundle.putString("sel_dt",dt);

        fragment.setArguments(bundle);
        fn.make_fragment(fragment);
    }

    /**
     * Like show_products but also passes the spinner group; every call builds a new fragment and
     * hands it to fn.make_fragment.
     */
    public void show_products1(int sp){
        fragment = new show_products();
        Bundle bundle = new Bundle();
        bundle.putString("sel_dt", dt);
        bundle.putInt("spinner_grp",sp);

        fragment.setArguments(bundle);
        fn.make_fragment(fragment);
    }

    public void view_cart(){
        fragment = new viewCart();
        Bundle bundle = new Bundle();
        bundle.putString("sel_dt",dt);

        fragment.setArguments(bundle);
        fn.make_fragment(fragment);
    }

    /**
     * Volley calls getParams when it builds the request body, so qty1, shift and DbDate are read
     * at send time. fn.loading and fn.loadingHide bracket the request on both the success and the
     * error path.
     */
    public  void addtocart(){
        fn.loading();
        StringRequest stringRequest = new StringRequest(Request.Method.POST,
                JSON_URL_CART,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        fn.loadingHide();
                        onTaskCompleted_cart(response, jsoncode);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        fn.set_error(error);
                        fn.loadingHide();
                    }
                }
        ) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {

                HashMap<String, String> headers = new HashMap < String, String> ();
                fn.get_header_praams(headers);
                return headers;
            }

            @Override
            protected Map<String, String> getParams()
            {
                Log.d("det",dt+"code "+pcode+"Qty "+qty1+ "shift "+shift);
                Map<String, String>  params = new HashMap<String, String>();
                params.put("supplydate",DbDate);
                params.put("productcode",pcode);
                params.put("quantity",qty1);
                params.put("supplyshift",shift);
                params.put("menu_name","neworder");            return params;
            }
        };
        fn.setRequest(stringRequest);
    }

    /**
     * Success is judged only by the presence of a "success" key, not its value. Otherwise the
     * "error" string is shown in the err view, and a reply with neither key throws JSONException,
     * which is only logged.
     */
    public void onTaskCompleted_cart(String response, int jsoncode) {
        Log.d("responsejson",response);
        try {
            JSONObject jsnobject = new JSONObject(response);

            if (jsnobject.has("success")) {
                fn.toast_mesg("Item Added to Cart Successfully");
                show_products1(spgrp);
            }
            else
            {
                String value = jsnobject.getString("error");
                TextView err = (TextView)getView().findViewById(R.id.err);
                err.setText(value);
                err.setBackgroundColor(Color.parseColor("#DCDCDC"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    private void send_data()  {

        // Reassigns sdate in a dash-separated form; the request itself posts dt.
        sdate = fn.changedateformat(dt,"yyyy-mm-dd","dd-mm-yyyy");
        fn.loading();
        StringRequest stringRequest = new StringRequest(Request.Method.POST,
                JSON_URL,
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
                }
        ) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {

                HashMap<String, String> headers = new HashMap < String, String> ();
                fn.get_header_praams(headers);
                return headers;
            }

            @Override
            protected Map<String, String> getParams()
            {
                Map<String, String>  params = new HashMap<String, String>();
                // Details are requested once, for the date the fragment was opened with.
                params.put("supplydate",dt);
                params.put("productcode",pcode);
                params.put("menu_name","neworder");
                return params;
            }
        };

        fn.setRequest(stringRequest);
    }


    public void onTaskCompleted(String response, int jsoncode) {
        Log.d("responsejson",response);
        try {
            JSONObject jsonObjectnew = new JSONObject(response);

            JSONArray productdetails = jsonObjectnew.getJSONArray("productdetails");

            // Each element overwrites the name, unit and image, but the rate is appended, so every
            // element adds another value to the rate text. For example, final_rate "12.5" goes
            // through BigDecimal and "%.2f" and becomes "12.50".
            for (int i = 0; i < productdetails.length(); i++) {
                dataobj = productdetails.getJSONObject(i);
                frate = dataobj.getString("final_rate");
                String imgPath = dataobj.getString("imagepath");
                BigDecimal bg = new BigDecimal(dataobj.getString("final_rate"));
                rate.append(String.format("%.2f", bg));
                pname.setText(pcode +"-"+ dataobj.getString("prod_name"));
                nos.setText(dataobj.getString("uom_name"));
                Picasso.get().load(imgPath).into(iv);
            }

                // A missing offers key throws here and skips the shift handling below, because
                // both sit in one try block.
                JSONArray offers = jsonObjectnew.getJSONArray("offers");

            if (offers != null && offers.length() > 0){
                this.offers.setText("");
                for (int i = 0; i < offers.length(); i++) {
                    String s = offers.getString(i);
                    // The first offer is appended bare and later ones get a leading newline,
                    // giving one offer per line.
                    if(i==0){
                        this.offers.append(s);
                    }
                    else{
                        this.offers.append("\n"+s);
                    }
                }
                Log.d("Offers", "Offers");
            }
            else {
                lloffer.setVisibility(View.GONE);
            }

            // The caption defaults to shift 1 and is switched to shift 2 below if shift 1 is not
            // allowed.
            shftcap.setText("Time from "+ fn.shft1cap);

            // flag records whether shift 1 is allowed. If it is not, rd2 is checked, which fires
            // the group listener and sets shift to "2"; this also happens when the list is empty.
            // For example, [2] shows only rd2 and selects shift 2, while [1,2] shows both buttons
            // and leaves shift as "1".
            JSONArray allowedshifts = jsonObjectnew.getJSONArray("allowedshifts");
            int flag = 0;
            for (int j = 0; j < allowedshifts.length(); j++) {
                int ashift = allowedshifts.getInt(j);
                if(ashift == 1){
                    rd1.setVisibility(View.VISIBLE);
                    flag = 1;
                }
                if(ashift == 2){
                    rd2.setVisibility(View.VISIBLE);
                }

            }
            if(flag != 1){
                shftcap.setText("Time from "+ fn.shft2cap);
                rd2.setChecked(true);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads its day limit from tvmax and writes its result into supply_dt, DbDate and
     * formattedDate, all of them static fields of the outer class.
     */
    public static class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the current date as the default date in the picker
            final Calendar c = Calendar.getInstance();
            int year = c.get(Calendar.YEAR);
            int month = c.get(Calendar.MONTH);
            int day = c.get(Calendar.DAY_OF_MONTH);

            // Create a new instance of DatePickerDialog and return it
            DatePickerDialog dialog = new DatePickerDialog(getActivity(), DatePickerDialog.THEME_HOLO_LIGHT, this, year, month, day);
            int maxdays = Integer.parseInt(tvmax.getText().toString());

            // Adding maxdays sets the upper bound, and subtracting it again restores today as the
            // lower bound. For example, with maxdays 3 the range is today through today plus three
            // days. The time of day is kept in both bounds.
            c.add(Calendar.DATE, maxdays);
            dialog.getDatePicker().setMaxDate(c.getTimeInMillis());
            c.add(Calendar.DATE, -maxdays);
            dialog.getDatePicker().setMinDate(c.getTimeInMillis());
            return dialog;
        }

        public void onDateSet(DatePicker view, int year, int month, int day) {
            Calendar cal = Calendar.getInstance();
            // Zeroing the time first clears the milliseconds, which set(year, month, day, h, m, s)
            // leaves untouched, so chosenDate is exactly local midnight.
            cal.setTimeInMillis(0);
            cal.set(year, month, day, 0, 0, 0);

            Date chosenDate = cal.getTime();

            DateFormat df_short_uk = DateFormat.getDateInstance(DateFormat.SHORT, Locale.UK);
            formattedDate= df_short_uk.format(chosenDate);


            // Converts the displayed day-first date back to yyyy-mm-dd for the cart request.
            DbDate = fn1.changedateformat(formattedDate,"dd/mm/yyyy","yyyy-mm-dd");
            supply_dt.setText (formattedDate + "  ");
        }
    }

    /**
     * Hides the soft keyboard when the quantity field loses focus; focus changes on other views
     * are ignored.
     */
    private class MyFocusChangeListener implements View.OnFocusChangeListener {

        public void onFocusChange(View v, boolean hasFocus) {

            if(v.getId()==R.id.qty && !hasFocus) {

                InputMethodManager imm =  (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }
        }
    }
}
