/*
 * Presents one cart item in a dialog, where the user can change its quantity, supply date and
 * shift, update it or delete it. Arguments supply the date, cart id, name, quantity, rate and
 * unit. The getcart response then supplies the product id, the current shift, the allowed shifts
 * and the maximum days ahead. Editing the quantity recomputes the amount, and Update posts the
 * date, quantity, shift and product id, going back to the cart list on success. The static fields
 * tvmax, tsupply_dt, DbDate, formattedDate and fn1 are shared with the static DatePickerFragment,
 * so a later instance replaces what an earlier one set.
 */
package com.calrelia.milmaagents;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ViewCartItems extends Fragment {
 RadioGroup radioshift;
    RadioButton rd1, rd2;
    String dt, cartid, name, shift;
    double rate;
    String uom;
    long qty, nqty;

    String shft1cap, shft2cap;

    /**
     * Static so the static nested DatePickerFragment can convert dates; it is replaced each time
     * onCreateView runs.
     */
    static commonFn fn1;

    String JSON_URL_UPDATE = WebServiceConstants.UPDATECART_URL;
    private final int jsoncode = 1;
    Dialog myDialog;
    TextView del;
    TextView txtclose, tpname, trate, nos, shftcap;
    EditText tqty;

    /**
     * Static so DatePickerFragment can show the picked date here.
     */
    public static TextView tsupply_dt;
    /**
     * Holds the maximum days ahead as text; DatePickerFragment parses it to limit the picker.
     */
    public static  TextView tvmax;
    public String maxdt, fdate;
    /**
     * Supply date in yyyy-mm-dd form sent by update_cart; it starts as the sel_dt argument and is
     * replaced when a date is picked.
     */
    public  static String DbDate;
    public static String formattedDate;
    int maxval;

    double namout;
    TextView porderamt;
    String sdate, sqty;
    TextView update;

    String token, cart_shift;
    String environment;
    SharedPreferences sharedpreferences;
    String JSON_URL_GETCART = WebServiceConstants.GETCART_URL;
    String cart_sdate;
    String pgid;
    commonFn fn;

    View toastView;
    Fragment fragment = null;

    public static final String MyPREFERENCES = "MyPrefs";
    public static final String Name = "nameKey";
    public static final String Environment = "envKey";

    String linkSet,link;
    TextView vcart, tv_toast;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.activity_view_cart, container, false);
        toastView = getLayoutInflater().inflate(R.layout.activity_toast_custom_view, null);

        ImageView backbtn = (ImageView) getActivity().findViewById(R.id.backbtn);
        backbtn.setVisibility(View.VISIBLE);

        // getArguments() must be non-null here; a missing qty or rate comes back as 0 from Bundle.
        dt = getArguments().getString("sel_dt");
        cartid = getArguments().getString("cartid");
        name = getArguments().getString("name");
        qty = getArguments().getLong("qty");
        rate = getArguments().getDouble("rate");
        uom = getArguments().getString("uom");

        sharedpreferences = getActivity().getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE);
        if (sharedpreferences.contains(Name)) {
            token = sharedpreferences.getString(Name, "");
            environment = sharedpreferences.getString(Environment, "");
        }

        fn = new commonFn(getFragmentManager(), fragment, toastView, getContext(), token, environment);
        fn1 = new commonFn(getFragmentManager(), fragment, toastView, getContext(), token, environment);

        // Runs on fn before the dialog is built; the getcart response later reads
        // fn.getMaxsupdate() from the same instance.
        fn.getmax_cal();

        myDialog = new Dialog(getActivity());
        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();

        myDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {

                // Acting only on ACTION_UP handles each back press once; returning true keeps the
                // press from reaching the activity, which instead goes back to the cart list.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                    view_cart();
                    myDialog.dismiss();
                    return true;
                }
                return false;
            }
        });

        showpopup();

       sdate = fn.changedateformat(dt, "yyyy-mm-dd", "dd/mm/yyyy");

        return rootView;
    }

    /**
     * Builds the edit dialog, starts the getcart request and wires every control. The response is
     * delivered after this method has returned, so the radio buttons and the shift caption are
     * already bound when it arrives.
     */
    public void showpopup() {
        myDialog.setContentView(R.layout.activity_view_cart_items);
        txtclose = (TextView) myDialog.findViewById(R.id.txtclose);
        tvmax = (TextView) myDialog.findViewById(R.id.maxdt);
        // With outside touches ignored, the dialog closes only through X, back, delete or a
        // successful update.
        myDialog.setCanceledOnTouchOutside(false);

        del = (TextView) myDialog.findViewById(R.id.del);
        update = (TextView) myDialog.findViewById(R.id.update);
        tpname = (TextView) myDialog.findViewById(R.id.pname);
        trate = (TextView) myDialog.findViewById(R.id.rate);
        nos = (TextView) myDialog.findViewById(R.id.nos);
        tqty = (EditText) myDialog.findViewById(R.id.qty);
        tsupply_dt = (TextView) myDialog.findViewById(R.id.supply_dt);
        porderamt = (TextView) myDialog.findViewById(R.id.order_amt);
        shftcap = (TextView) myDialog.findViewById(R.id.shftcap);
        radioshift = (RadioGroup) myDialog.findViewById(R.id.radioshift);

        rd1 =  (RadioButton) myDialog.findViewById(R.id.radio1);
        rd2 =  (RadioButton) myDialog.findViewById(R.id.radio2);

        nos.setText(uom);

        shftcap.setVisibility(View.VISIBLE);

        getcart();

        tqty.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (!s.equals("")) {

                    String qtyText = tqty.getText().toString();

                    // Text of ten or more characters only shows a toast and leaves the amount as
                    // it was, so only up to nine digits reach Long.parseLong.
                    if(qtyText.length() >= 10){
                        fn.toast_mesg("Too Big Quantity");
                    }
                    else{

                        if (!qtyText.equals("")) {
                            nqty = Long.parseLong(tqty.getText().toString());

                            // For example, a rate of 25.5 and a quantity of 4 give 102.0, shown as
                            // "102.00".
                            namout = (rate * nqty);

                            porderamt.setText(String.format("%.2f", new BigDecimal(namout)));
                        } else {
                            // Clearing the field blanks the amount rather than showing zero.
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


        tpname.setText(name);
        // append keeps any text the layout already holds in front of the value.
        trate.append(String.format("%.2f", new BigDecimal(rate)));
        // The watcher is already attached, so this append also fills in the starting amount, e.g.
        // 4 units at 25.5 show "102.00" at once.
        tqty.append("" + qty);

        fdate = fn.changedateformat(dt, "yyyy-mm-dd", "dd/mm/yyyy");

        tsupply_dt.setText("Supply Date :" + fdate + "  ");
        txtclose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                myDialog.dismiss();
                view_cart();
            }
        });

        del.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is dismissed before DeleteCart opens with the cart id and the
                // original date.
                myDialog.dismiss();
                del_cart();
            }
        });

        radioshift.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                // Each check sets the shift code sent by update_cart and the caption from the
                // helper's shift texts; other ids change nothing.
                switch (i) {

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

        // Default supply date until the user picks another in DatePickerFragment.
        DbDate = dt;

        update.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                update_cart();
            }
        });

        myDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        myDialog.show();
    }

    /**
     * Always returns to viewCart with the original sel_dt, even if a new supply date was picked.
     */
    public void view_cart() {
        fragment = new viewCart();
        Bundle args = new Bundle();
        args.putString("sel_dt", dt);
        fragment.setArguments(args);

        fn.make_fragment(fragment);
    }

    public void del_cart() {
        fragment = new DeleteCart();
        Bundle args = new Bundle();
        args.putString("cartid", cartid);
        args.putString("sel_dt", dt);

        fragment.setArguments(args);

        fn.make_fragment(fragment);
    }

    /**
     * The quantity is read once at click time, but DbDate, shift and pgid are read when Volley
     * builds the body; pgid is only set by the getcart response.
     */
    public void update_cart() {
        sqty = tqty.getText().toString();

        fn.loading();
        StringRequest stringRequest = new StringRequest(Request.Method.POST, JSON_URL_UPDATE,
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
            protected Map<String, String> getParams() {

                Log.e("Dbdate", DbDate);

                Map<String, String> params = new HashMap<>();

                params.put("supplydate", DbDate);
                params.put("cartid", cartid);
                params.put("quantity", sqty);
                params.put("supplyshift", shift);
                params.put("productgid", pgid);
                params.put("menu_name", "mycart");

                return params;
            }

            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> header = new HashMap<>();
                fn.get_header_praams(header);
                return header;
            }
        };

        fn.setRequest(stringRequest);
    }

    /**
     * Any reply with a "success" key counts as success, whatever its value. Otherwise the "error"
     * text is shown; if that key is also missing, the JSONException is only printed and no toast
     * appears.
     */
    public void onTaskCompleted(String response, int jsoncode) {
        Log.d("responsejson", response);

        try {
            JSONObject obj = new JSONObject(response);

            if (obj.has("success")) {
                fn.toast_mesg("Updated Successfully");
                myDialog.dismiss();
                view_cart();
            } else {
                String err = obj.getString("error");
                fn.toast_mesg( err);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // Get Cart
    public void getcart() {
        fn.loading();
        StringRequest stringRequest = new StringRequest(Request.Method.POST, JSON_URL_GETCART,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        fn.loadingHide();
                        onTaskCompletedgetcart(response, jsoncode);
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
                HashMap<String, String> header = new HashMap<>();

                fn.get_header_praams(header);

                return header;
            }

            @Override
            protected Map<String, String> getParams() {

                Log.e("cartid1", cartid);
                Map<String, String> params = new HashMap<>();

                params.put("cartid", cartid);

                params.put("menu_name", "mycart");
                return params;
            }
        };

        fn.setRequest(stringRequest);

    }

    /**
     * Stores the product id and shift, passes the helper's maximum days to donext, then sets up
     * the shift radios. A JSON error part way through leaves the fields set so far and skips the
     * rest.
     */
    public void onTaskCompletedgetcart(String response, int jsoncode) {
        Log.d("responsejson", response);

        try {
            JSONObject obj = new JSONObject(response);

            JSONObject jProd = obj.getJSONObject("cart");

            pgid = jProd.getString("prod_gid");

            cart_sdate = jProd.getString("supply_date");

            cart_shift = jProd.getString("supply_shift");

            Log.d("cartshift-getcart", cart_shift);

            maxval =   fn.getMaxsupdate();

            Log.d("maxdate from package",""+maxval);


            donext(maxval);

            JSONArray allowed_shift = obj.getJSONArray("allowedshifts");

            // Becomes true only if shift 1 is in allowedshifts; otherwise radio2 is checked with
            // the second-shift caption.
            boolean firstshift = false;

            for (int i = 0; i < allowed_shift.length(); i++){
                int shno = allowed_shift.getInt(i);

                if(shno == 1){
                    rd1.setVisibility(View.VISIBLE);
                    firstshift = true;
                }
                if(shno == 2){
                    rd2.setVisibility(View.VISIBLE);
                }
            }

            if(firstshift != true){
                shftcap.setText("Time from "+fn.shft2cap);
                rd2.setChecked(true);
            }

            // This check runs last and decides shift: any cart_shift other than "2" checks radio1,
            // whatever allowedshifts held, which fires the radio listener.
            if(cart_shift.equals("2")){
                RadioButton rd22 = (RadioButton) myDialog.findViewById(R.id.radio2);
                rd22.setChecked(true);
            }
            else{
                RadioButton rd11 = (RadioButton) myDialog.findViewById(R.id.radio1);
                rd11.setChecked(true);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Publishes the day limit through tvmax and only now makes the supply date tappable, so the
     * picker cannot open before the getcart response.
     */
    public void donext(int maxdays) {

    tvmax.setText(""+maxdays);

        tsupply_dt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogFragment newFragment = new DatePickerFragment();
                newFragment.show(getFragmentManager(), "Date Picker");
            }
        });
    }

    /**
     * Date picker limited from today up to tvmax days ahead; it talks back to the fragment only
     * through the static fields.
     */
    public static class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            //Gets the current date
            Calendar cal = Calendar.getInstance();
            int year = cal.get(Calendar.YEAR);
            int month = cal.get(Calendar.MONTH);
            int day = cal.get(Calendar.DAY_OF_MONTH);

            //Creates a new instance of DatePickerDialog and return it
            DatePickerDialog dpd = new DatePickerDialog(getActivity(), DatePickerDialog.THEME_HOLO_LIGHT, this,
                    year, month, day);

            // Relies on donext having put a number in tvmax; other text makes parseInt throw.
            int maxvalue = Integer.parseInt(tvmax.getText().toString());

            // Moves forward to set the maximum, then back by the same amount to set the minimum to
            // now. For example, with 3 the range runs from today to three days ahead.
            cal.add(Calendar.DAY_OF_MONTH, maxvalue);

            dpd.getDatePicker().setMaxDate(cal.getTimeInMillis());
            cal.add(Calendar.DAY_OF_MONTH, -maxvalue);
            dpd.getDatePicker().setMinDate(cal.getTimeInMillis());

            return dpd;
        }

        @Override
        public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {

            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(0); // !!! the day of month is set to 1 after this call
            cal.set(year, month, dayOfMonth, 0, 0, 0);
            Date chosenDate = cal.getTime();

            // month is zero-based as DatePicker supplies it; the UK short form is then converted
            // to yyyy-mm-dd by the static helper and stored as the date update_cart sends.
            formattedDate = DateFormat.getDateInstance(DateFormat.SHORT, Locale.UK).format(chosenDate);

            DbDate = fn1.changedateformat(formattedDate, "dd/mm/yyyy", "yyyy-mm-dd");

            tsupply_dt.setText("Supply Date :" + formattedDate + "  ");
        }
    }

}
