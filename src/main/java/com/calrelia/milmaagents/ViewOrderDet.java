/*
 * Shows one line of an existing order in a pop-up dialog, where the user can change the quantity,
 * supply shift and supply date, then update or delete that line on the server. onCreateView reads
 * the line's values from the fragment arguments and builds the dialog through showpopup. The
 * dialog's listeners keep the shift, the quantity text and the date to post in fields, and
 * update_cart or del_cart sends them as Volley POST requests. Static fields carry the maximum-days
 * value and the chosen date between this fragment and the nested DatePickerFragment, so the picker
 * needs donext to have run first. Server replies are parsed to decide which screen to open next.
 */
package com.calrelia.milmaagents;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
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
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.calrelia.milmaagents.Settings.commonFn;
import com.calrelia.milmaagents.Webservices.WebServiceConstants;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ViewOrderDet extends Fragment {

    TextView shftcap;
    private final int jsoncode = 1;

    /**
     * Endpoints for the two POST requests; both requests send the same header map built by
     * fn.get_header_praams.
     */
    String JSON_URL_UPDATE = WebServiceConstants.UPDATEORDERDETAIL_URL;
    String JSON_URL_DELETE = WebServiceConstants.DELETEORDERDETAIL_URL;
    TextView update, del;
    EditText tqty;
    TextView tpname, trate;
    /**
     * Static so the static DatePickerFragment can write the chosen date back; it holds the view of
     * the most recently built dialog.
     */
    public static TextView tsupply_dt;
    /**
     * Static hidden carrier of the day limit: donext writes maxval into it and DatePickerFragment
     * parses it back, so it must hold a number before the picker opens.
     */
    public static TextView tvmax;
    TextView tv_toast;
    String sdate, dt, sft, pdtname, qty1, rate1, shift1cap,shift2cap,spdate;
    long qty;
    int maxval,flag;
    public String maxdt;
    public static int maxsupdate;
    Dialog myDialog;
    TextView txtclose,porderamt;
    RadioButton rd1;
    RadioButton rd2;
    RadioGroup radioshift;
    String shift;
    SharedPreferences sharedpreferences;
    public static final String MyPREFERENCES = "MyPrefs";
    public static final String Name = "nameKey";
    public static final String Environment = "envKey";
    commonFn fn;
    static commonFn fn1;
    String token, environment, name, total,remarks,uom;
    Fragment fragment = null;
    double rate, namout;
    long nqty;
    String sqty,gid,indgid;
    /**
     * DbDate is the supplydate value posted by update_cart. It starts as the order's own supply
     * date and is replaced by onDateSet, so it is shared by every instance of this fragment.
     */
    public static String DbDate, formattedDate;
    String link;
    TextView nos;
    View toastView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.activity_cancel_order, container, false);
        // Inflated without a parent and handed to both commonFn helpers for their toast messages.
        toastView = getLayoutInflater().inflate(R.layout.activity_toast_custom_view, null);
        ((ImageView) getActivity().findViewById(R.id.backbtn)).setVisibility(View.VISIBLE);

        // Argument keys must match what the caller put in the bundle; a missing "maxval" reads as
        // 0 from Bundle.getInt, while missing strings come back null.
        indgid=getArguments().getString("indgid");
        gid=getArguments().getString("gid");
        pdtname = getArguments().getString("pdtname");
        qty1 = getArguments().getString("qty");
        rate1 = getArguments().getString("rate");
        sft = getArguments().getString("shift");
        shift1cap =getArguments().getString("shift1cap");
        shift2cap =getArguments().getString("shift2cap");
        maxval=getArguments().getInt("maxval");
        spdate=getArguments().getString("supply_dt");
        total=getArguments().getString("total");
        remarks=getArguments().getString("remarks");
        uom=getArguments().getString("uom");
        Log.d("sft",sft);
        // shift starts as the stored shift and is only overwritten when a radio button changes, so
        // an unchanged update posts the original value.
        shift = sft;
        dt = spdate;
        sharedpreferences = getActivity().getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE);

        // token and environment stay null when no login name is stored, and are passed on to
        // commonFn as they are.
        if (sharedpreferences.contains(Name)) {
            token = (sharedpreferences.getString(Name, ""));
            environment = (sharedpreferences.getString(Environment, ""));
            Log.e("env-setings", environment);
        }
        fn = new commonFn(getFragmentManager(), fragment, toastView, getContext(), token, environment);
        // fn1 is a static copy so DatePickerFragment, which has no outer instance, can reach
        // changedateformat.
        fn1 = new commonFn(getFragmentManager(), fragment, toastView, getContext(), token, environment);

        myDialog = new Dialog(getActivity());
        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();
        myDialog.setOnKeyListener(new Dialog.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode,
                                 KeyEvent event) {
                // Reacting only on ACTION_UP handles one back press once instead of on both key
                // events; returning true consumes it so the dialog closes and the order detail
                // screen is reopened.
                if (keyCode == KeyEvent.KEYCODE_BACK
                        && event.getAction() == KeyEvent.ACTION_UP) {
                    myDialog.dismiss();
                    view_order_det();
                    return true;
                }
                return false;
            }
        });

        // The dialog is built and shown straight from onCreateView; the fragment's own layout
        // stays behind it.
        showpopup();

        return rootView;
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    public void showpopup() {

        myDialog.setContentView(R.layout.activity_view_cart_items);
        txtclose = (TextView) myDialog.findViewById(R.id.txtclose);
        tvmax = (TextView) myDialog.findViewById(R.id.maxdt);
        myDialog.setCanceledOnTouchOutside(false);
        del = (TextView) myDialog.findViewById(R.id.del);
        update = (TextView) myDialog.findViewById(R.id.update);
        nos = (TextView) myDialog.findViewById(R.id.nos);
        tpname = (TextView) myDialog.findViewById(R.id.pname);
        trate = (TextView) myDialog.findViewById(R.id.rate);
        shftcap= (TextView) myDialog.findViewById(R.id.shftcap);
        tqty = (EditText) myDialog.findViewById(R.id.qty);
        tsupply_dt = (TextView) myDialog.findViewById(R.id.supply_dt);
        porderamt = (TextView) myDialog.findViewById(R.id.order_amt);
        radioshift = (RadioGroup) myDialog.findViewById(R.id.radioshift);
        rd1 = (RadioButton) myDialog.findViewById(R.id.radio1);
        rd2 = (RadioButton) myDialog.findViewById(R.id.radio2);
        // BigDecimal parses the text exactly before formatting, e.g. total "125.5" shows as
        // "125.50"; a non-numeric or null total throws here.
        porderamt.setText(String.format("%.2f",new BigDecimal(total)));
        shftcap.setVisibility(View.VISIBLE);
        nos.setText(uom);
        sdate = fn.changedateformat(spdate, "yyyy-mm-dd", "dd/mm/yyyy");
        tsupply_dt.setText("Supply Date :" + sdate + "  ");
        tpname.setText(pdtname);
        trate.append(String.format("%.2f",new BigDecimal(rate1)));
        // "%.0f" drops the fraction for editing, e.g. qty "12.000" shows as "12"; this also fires
        // the quantity watcher below only if it is added first, which it is not, so the amount
        // keeps the passed total.
        tqty.setText(String.format("%.0f",new BigDecimal(qty1)));

        rd2.setVisibility(View.VISIBLE);
        rd1.setVisibility(View.VISIBLE);
        // Only "2" selects the second shift; any other value, including "1", falls back to the
        // first shift and its caption.
        if(sft.equals("2")) {
            rd2.setChecked(true);
            shftcap.setText("Time from "+shift2cap);
        }
        else
        {
            rd1.setChecked(true);
            shftcap.setText("Time from "+shift1cap);
        }

        // The first tap runs donext, which stores maxval in tvmax and swaps this listener for one
        // that only opens the picker, so later taps skip donext.
        tsupply_dt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                donext(maxval);
                DialogFragment newFragment = new DatePickerFragment();
                newFragment.show(getFragmentManager(), "Date Picker");
            }
        });
            // Recomputes the order amount on every edit: rate 24.5 and quantity 4 give 98.0, shown
            // as "98.00". Texts of 10 or more characters are refused with a toast so
            // Long.parseLong never sees more than nine digits; an empty field clears the amount.
            tqty.addTextChangedListener(new TextWatcher() {
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if (!s.equals("")) {
                        String qtyText = tqty.getText().toString();
                         rate = Double.parseDouble(rate1);
                        if (qtyText.length() >= 10) {
                            fn.toast_mesg("Too Big Quantity");
                        } else {
                            if (!qtyText.equals("")) {
                                nqty = Long.parseLong(tqty.getText().toString());
                                 namout = rate * nqty;
                                porderamt.setText(String.format("%.2f",new BigDecimal(namout)));
                            } else {
                                porderamt.setText("");
                            }

                        }
                    }
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });

        txtclose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                myDialog.dismiss();
                view_order_det();
            }
        });
        del.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is closed before the request, so the reply handler decides which
                // screen follows.
                myDialog.dismiss();
                del_cart();

            }
        });
        // Keeps shift and the time caption in step with the checked radio button; the value is
        // only read when update_cart builds its parameters.
        radioshift.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.radio1:
                        Log.d("click", "1");
                        shift = "1";
                        shftcap.setText("Time from "+shift1cap);
                        break;
                    case R.id.radio2:
                        Log.d("click", "2");
                        shift = "2";
                        shftcap.setText("Time from "+shift2cap);
                        break;
                }
            }
        });
        // Set before any date is picked so an update without touching the date posts the original
        // supply date.
        DbDate=dt;
        update.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                update_cart();
            }
        });
        myDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        myDialog.show();
    }

    /**
     * Reopens the order detail screen with the gid and remarks this fragment received.
     */
    public void view_order_det() {
        fragment = new cancel_order();
        Bundle bundle = new Bundle();
        bundle.putString("gid",gid);
        bundle.putString("remarks",remarks);
        fragment.setArguments(bundle);
        fn.make_fragment(fragment);
    }
    /**
     * Opens the orders list with an empty argument bundle.
     */
    public void view_orders() {
        fragment = new orders();
        Bundle bundle = new Bundle();
        fragment.setArguments(bundle);
        fn.make_fragment(fragment);
    }
    public void del_cart() {
        fn.loading();
        StringRequest stringRequest = new StringRequest(Request.Method.POST, JSON_URL_DELETE,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        fn.loadingHide();
                        onTaskCompleted_del(response);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                fn.set_error(error);
                fn.loadingHide();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                fn.get_header_praams(headers);
                return headers;
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("indentdetailgid", indgid);
                params.put("menu_name", "myorders");
                Log.d("indgid",indgid);
                return params;
            }
        };
        fn.setRequest(stringRequest);

    }
    public void onTaskCompleted_del(String response) {
        Log.d("responsejson-delorder", response);
        try {
            JSONObject obj = new JSONObject(response);
            // On success the reply must also carry "orderdeleted": "0" returns to the order detail
            // screen, any other value opens the orders list. A missing key throws JSONException,
            // which is only printed, so no screen change happens.
            if (obj.has("success")) {
                String sr=obj.getString("success");
                String res=obj.getString("orderdeleted");
                fn.toast_mesg(sr);
                myDialog.dismiss();
                if(res.equals("0"))
                     view_order_det();
                else
                    view_orders();
            } else {
                // Any reply without "success" is read as an error and its "error" text is shown
                // before returning to the detail screen.
                String err=obj.getString("error");
                fn.toast_mesg(err);
                myDialog.dismiss();
                view_order_det();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    public void update_cart() {
        // The quantity is captured when Update is tapped, so edits made while the request is
        // pending are not sent.
        sqty = tqty.getText().toString();
        fn.loading();
        StringRequest stringRequest = new StringRequest(Request.Method.POST, JSON_URL_UPDATE,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        fn.loadingHide();
                        onTaskCompleted(response, jsoncode);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                fn.set_error(error);
                fn.loadingHide();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                fn.get_header_praams(headers);
                return headers;
            }

            @Override
            protected Map<String, String> getParams() {
                Log.e("supdate", DbDate);
                Log.e("shift", shift);
                Log.e("indgid", indgid);
                Log.e("sqty", sqty);
                Map<String, String> params = new HashMap<>();
                params.put("supplydate", DbDate);
                params.put("indentdetailgid", indgid);
                params.put("quantity", sqty);
                params.put("supplyshift", shift);
                params.put("menu_name", "myorders");
                return params;
            }
        };
        fn.setRequest(stringRequest);

    }
    public void onTaskCompleted(String response, int jsoncode) {
        Log.d("responsejson", response);

        try {
            JSONObject obj = new JSONObject(response);
            // Only a successful update closes the dialog; on an error message the dialog stays
            // open so the user can change the values and try again.
            if (obj.has("success")) {
                fn.toast_mesg("Updated Successfully");
                myDialog.dismiss();
                view_order_det();
            } else {
                String err=obj.getString("error");
                fn.toast_mesg(err);
            }
        } catch (JSONException jsonexception) {
            jsonexception.printStackTrace();
        }
    }

    /**
     * Stores the day limit where DatePickerFragment can read it and replaces the date field's
     * click listener so donext runs only once per dialog.
     */
    public void donext(int maxdays) {
        tvmax.setText("" + maxdays);
        Log.d("tvmax",tvmax.getText().toString());
        tsupply_dt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogFragment newFragment = new DatePickerFragment();
                newFragment.show(getFragmentManager(), "Date Picker");
            }
        });
    }

   /**
    * Static nested class, so it shares state with the fragment only through the static tvmax,
    * tsupply_dt, DbDate, formattedDate and fn1.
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
            DatePickerDialog dialog = new DatePickerDialog(getActivity(), AlertDialog.THEME_HOLO_LIGHT, this, year, month, day);
            // Allow dates from today up to the given number of days ahead
            int maxval1 = Integer.parseInt(tvmax.getText().toString());
            // Example: with maxval1 = 3 and today as day 10, the maximum becomes day 13;
            // subtracting 3 again returns the same Calendar to today, which becomes the minimum.
            // Days before today can't be chosen.
            c.add(Calendar.DATE, maxval1);
            dialog.getDatePicker().setMaxDate(c.getTimeInMillis());
            c.add(Calendar.DATE, -maxval1);
            dialog.getDatePicker().setMinDate(c.getTimeInMillis());
            return dialog;
        }

        public void onDateSet(DatePicker view, int year, int month, int day) {

            Calendar calendar = Calendar.getInstance();

            // Calendar.set leaves the milliseconds of the current time untouched, so clearing the
            // time first makes the chosen date exactly midnight.
            calendar.setTimeInMillis(0);

            calendar.set(year, month, day, 0, 0, 0);

            Date chosenDate = calendar.getTime();

            // The UK short format yields day/month/year with two-digit day and month, e.g. day 5
            // with month index 2 gives "05/03/" followed by the year, since Calendar months start
            // at 0.
            DateFormat df_short_uk = DateFormat. getDateInstance(DateFormat. SHORT, Locale.UK);
            formattedDate = df_short_uk. format(chosenDate);
            // The converted date replaces DbDate for the next update, while the field shows the
            // day-first form.
            DbDate=fn1.changedateformat(formattedDate,"dd/mm/yyyy","yyyy-mm-dd");
            tsupply_dt.setText("Supply Date :" + formattedDate + "  ");
        }
    }
}
