/*
 * Shows the products a user can order for one supply date, with a product-group spinner, a search
 * box and a cart count. On creation it reads the saved token from preferences and posts the date
 * and search key to the products URL. onTaskCompleted then rebuilds the spinner (first load only),
 * the cart product codes, the recycler list and the cart count from that one JSON reply. getInfo
 * filters rows by the selected group id pgid. Changing the date, pressing show-all or opening the
 * cart each builds a new fragment with a sel_dt argument instead of reloading this one, and the
 * static DatePickerFragment works through the static DbDate, supply_dt, tvmax and fn1 fields that
 * onCreateView sets.
 */
package com.calrelia.milmaagents;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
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
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class show_products extends Fragment {

    /**
     * sdate1 is the display form of dt, and searchKey is posted as the searchkey parameter with
     * every product request.
     */
    String sdate,sdate1, dt, searchKey,environment;
    /**
     * DbDate is the supply date sent with every request; it is static so the static
     * DatePickerFragment can overwrite it when a new date is picked.
     */
    public static String DbDate,formattedDate;
    View itemView, toastView;
    commonFn fn;
    String token;
    /**
     * Static so the static nested DatePickerFragment, which has no outer instance, can call it.
     */
    static commonFn fn1;

    private productsAdapter pAdapter;
    private RecyclerView recyclerView;
    JSONObject dataobj;
    Spinner spinner;
    String link;
    ProgressDialog pdLoading;
    private static String JSON_URL;
    private static String JSON_SAVED_URL;
    ArrayList<products_model> pModelArrayList;
    public static final String MyPREFERENCES = "MyPrefs" ;
    public static final String Name = "nameKey";
    public static final String Environment = "envKey";

    SharedPreferences sharedpreferences;
    TextView vcart ,count,show,showall,tv_toast;
    /**
     * Static for the same reason as fn1: the picker reads tvmax for its range and writes the
     * chosen date into supply_dt.
     */
    public static TextView supply_dt,tvmax;
    /**
     * Parallel lists: spinner position i shows prdGrp[i] and stands for group id prdGid[i].
     * Position 0 is always the "Select Group" placeholder with id "0".
     */
    ArrayList<String> prdGrp,prdGid;

    private static ProgressDialog mProgressDialog;
    /**
     * pgid "0" means no group filter in getInfo. cartarray holds the reply's cartproductcodes and
     * stays null until the first reply is parsed.
     */
    String pgid = "0",cartarray[]=null;
    private final int jsoncode =1;
    double total;
    double subtotal;
    CardView card_view;
    EditText search;

    Fragment fragment;
    int maxval;

    /**
     * spgrp is the spinner position passed in as "spinner_grp". 0 means there is nothing to
     * restore after the first load.
     */
    int all =0, spgrp =0;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {


        View v = inflater.inflate(R.layout.activity_show_products, container, false);
       final ImageView back = (ImageView) getActivity().findViewById(R.id.backbtn);

         toastView = getLayoutInflater().inflate(R.layout.activity_toast_custom_view, null);
         tv_toast = (TextView) toastView.findViewById(R.id.customToastText);
        back.setVisibility(View.VISIBLE);
        supply_dt = (TextView) v.findViewById(R.id.supply_dt);
        recyclerView = (RecyclerView) v.findViewById(R.id.recycler);
        tvmax = (TextView) v.findViewById(R.id.maxdt);
        sharedpreferences = getActivity().getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE);

        // Token and environment are read only when the name key exists; otherwise both stay null
        // when passed on below.
        if (sharedpreferences.contains(Name)) {
            token = sharedpreferences.getString(Name, "");
            environment = sharedpreferences.getString(Environment, "");
        }

        // fragment is still null at this point; it is assigned only when the cart or show-all
        // buttons build a new screen.
        fn = new commonFn(getFragmentManager(),fragment, toastView,getContext(),token,environment);
        fn1 = new commonFn(getFragmentManager(),fragment, toastView,getContext(),token,environment);
        fn.getmax_cal();
        link = WebServiceConstants.PRODUCTS_URL;
        JSON_SAVED_URL = WebServiceConstants.SAVEDPROD_URL;
        JSON_URL = link;

        itemView = inflater.inflate(R.layout.products_item, container, false);
        card_view = (CardView) itemView.findViewById(R.id.card_view);

        prdGrp = new ArrayList<>();
        prdGid = new ArrayList<>();

        spinner = (Spinner) v.findViewById(R.id.sprdgrp);
        search = (EditText) v.findViewById(R.id.searchKey);
        vcart = (TextView) v.findViewById(R.id.vcart);
        count = (TextView) v.findViewById(R.id.count);
        show = (TextView) v.findViewById(R.id.show);
        showall = (TextView) v.findViewById(R.id.showall);


        // Every caller in this file puts sel_dt in yyyy-MM-dd form: show_products formats today
        // that way, and onDateSet converts the picked date to it.
        dt = getArguments().getString("sel_dt");
        Bundle args = getArguments();
        if (args != null) {
            if (args.containsKey("spinner_grp")) {
                spgrp = getArguments().getInt("spinner_grp");
            }
        }
        // Copying into the static DbDate makes this date the one that send_data, the cart button
        // and the picker all use.
        DbDate = dt;

        search.requestFocus();
        searchKey = "";

        MyFocusChangeListener listener = new MyFocusChangeListener();
        search.setOnFocusChangeListener(listener);

        sdate1 = fn.changedateformat(dt,"yyyy-mm-dd", "dd-mm-yyyy");
        supply_dt.setText(sdate1);

        // Searching reloads with position 0, which rebuilds the spinner and resets pgid to "0", so
        // search results are not limited to the previously chosen group.
        show.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                search.clearFocus();
                searchKey = search.getText().toString();
                send_data(0);

            }
        });
        // Show-all replaces the screen with one dated today, which drops the search key, the group
        // and any picked date.
        showall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                show_products();
            }
        });


        // The allowed number of days ahead is written into tvmax as text because
        // DatePickerFragment, being static, parses it back from there to bound its calendar.
        supply_dt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                maxval =fn.getMaxsupdate();
                Log.d("maxdate from package", String.valueOf(maxval));
                tvmax.setText(""+maxval);
                DialogFragment datePicker = new DatePickerFragment();
                datePicker.show(getFragmentManager(), "Date Picker");
            }
        });

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // pgid follows every selection, including the placeholder. Only a real group clears
            // the search and fetches again, so choosing the placeholder changes the filter without
            // reloading.
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                pgid = prdGid.get(position);
                Log.d("pgid", pgid);
                if (position != 0) {
                    searchKey="";
                    search.setText("");
                    // Passing the position, not 0, makes onTaskCompleted skip rebuilding the
                    // spinner and instead reselect this position, and getInfo filters by the pgid
                    // just set.
                    send_data(position);
                }
            }
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        vcart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Bundle bundle = new Bundle();
                bundle.putString("sel_dt", DbDate);
               fragment = new viewCart();
                fragment.setArguments(bundle);
                fn.make_fragment(fragment);
            }
        });

        // First load uses position 0 so the reply fills the group spinner.
        send_data(0);
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getActivity().setTitle("  ");
    }

    /**
     * spinnerPosition is captured by the listener so the reply can tell a first load or search (0)
     * from a group reload (non-zero).
     */
    private void send_data(final int spinnerPosition)
    {
        fn.loading();
        StringRequest stringRequest = new StringRequest(Request.Method.POST, JSON_URL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Hidden before the activity check so the indicator is dismissed even when
                        // the user has already left.
                        fn.loadingHide();
                        // The screen may have been left before the reply arrived.
                        if (getActivity() == null) {
                            return;
                        }
                        onTaskCompleted(response,jsoncode, spinnerPosition);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        fn.set_error(error);
                        fn.loadingHide();
                    }
                })
        {
            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> params = new HashMap<>();
                fn.get_header_praams(params);
                return params;
            }
            // Volley calls getParams when it builds the body, so DbDate and searchKey are read
            // then, not when this request object is created.
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("supplydate",DbDate);
                params.put("searchkey",searchKey);
                params.put("menu_name","neworder");
                return params;
            }
        };
        fn.setRequest(stringRequest);
    }

    /**
     * Three separate try blocks parse the same reply, so a missing key in one part leaves the
     * others working. For example, a reply without productsubgroups still fills the list and the
     * count.
     */
    public void onTaskCompleted(String response, int jsoncode,int position){

        Log.d("responsejson", response);
        try {
            if (position == 0)
            {
                JSONObject j1 = new JSONObject(response);
                JSONArray jsonArray = j1.getJSONArray("productsubgroups");
                // rebuild the group list so repeated searches don't duplicate entries
                prdGrp.clear();
                prdGid.clear();
                prdGrp.add("Select Group");
                prdGid.add("0");
                // The rebuilt spinner shows the placeholder, so the list below is not filtered.
                pgid = "0";
                for (int i = 0; i < jsonArray.length(); i++)
                {
                    dataobj = jsonArray.getJSONObject(i);
                    String subgrpName = dataobj.getString("subgrp_name");
                    String subgrpGid = dataobj.getString("subgrp_gid");
                    prdGrp.add(subgrpName);
                    prdGid.add(subgrpGid);

                }

                ArrayAdapter arrayAdapter = new ArrayAdapter(getActivity(), android.R.layout.simple_spinner_dropdown_item, prdGrp);
                spinner.setAdapter(arrayAdapter);

                // Selecting a stored position fires the spinner listener, which sets pgid from
                // prdGid and calls send_data with that position, so a restored group leads to a
                // second, filtered fetch.
                if(spgrp!=0) {
                    spinner.setSelection(spgrp);
                }
            }

            // Reselecting the position that is already selected does not fire onItemSelected
            // again, so a group reload does not start another fetch.
            if (position != 0) {
                Log.d("spinnerPosition", "" + position);
                Log.d("spinnerGRP", "" + spgrp);
                spinner.setSelection(position);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            JSONObject jObj2 = new JSONObject(response);
            JSONArray carray = jObj2.getJSONArray("cartproductcodes");
            // Filled before getInfo runs so each model built below receives the current cart
            // codes.
            cartarray = getStringArray(carray);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        removeSimpleProgressDialog();  //will remove progress dialog
        pModelArrayList = getInfo(response, position);
        // A new adapter is built for every reply, replacing the previous list.
        pAdapter=new productsAdapter(getActivity(), pModelArrayList);

        recyclerView.setAdapter(pAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        try {
            JSONObject jObj = new JSONObject(response);
            // The count text changes only when the reply carries cartcount; otherwise the earlier
            // value stays on screen.
            if (jObj.has("cartcount")) {
                count.setText(jObj.getString("cartcount"));
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * A null array gives null back; otherwise the result has one entry per element, read with
     * optString.
     */
    public static String[] getStringArray(JSONArray array) {
        String[] strings = null;
        // Do some null checks.
        if (array != null) {
            strings = new String[array.length()];
            for (int i= 0; i < strings.length; i++) {
                strings[i] = array.optString(i);
            }
        }
        return strings;
    }


    /**
     * Builds one model per proddefaultratetypedata row, stamped with DbDate, the spinner position
     * and cartarray. With pgid "12", a row with subgrp_gid "12" is kept and one with "7" is
     * dropped; with pgid "0" all rows are kept. A row missing any read key throws, which ends the
     * loop, and the models collected so far are returned.
     */
    public ArrayList<products_model> getInfo(String response, int spinnerItem) {
        products_model pModel ;
        ArrayList<products_model> pModelArrayList = new ArrayList<products_model>();

        try {
            JSONObject j1 = new JSONObject(response);
            JSONArray jsonArray = j1.getJSONArray("proddefaultratetypedata");
            Log.d("Dbdate-prd",DbDate);
            Log.d("dataArray", "" + jsonArray);
            for (int i = 0; i < jsonArray.length(); i++) {
                pModel = new products_model();
                dataobj = jsonArray.getJSONObject(i);
                String code = dataobj.getString("prod_code");
                pModel.setName(dataobj.getString("prod_name"));
                pModel.setRate(dataobj.getString("final_rate"));
                pModel.setCode(code);
                pModel.setSupplydt(DbDate);
                pModel.setSub_grp(dataobj.getString("subgrp_name"));
                pModel.setSpinnerGrp(spinnerItem);
                String imgurl =dataobj.getString("imagepath");
                Log.d("imagepath", ""+imgurl);
                pModel.setImgURL(imgurl);
                Log.d("pgid-model",pgid);
                String groupid =dataobj.getString("subgrp_gid");
                pModel.setCartarray(cartarray);
                if (!pgid.equals(("0"))) {
                    if (pgid.equals(groupid)) {
                        Log.d("position", "" + spinnerItem);
                        pModelArrayList.add(pModel);
                    }
                    }else{
                    pModelArrayList.add(pModel);
                }

            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return pModelArrayList;
    }

    /**
     * The field is cleared only after a showing dialog is dismissed; a dialog that exists but is
     * not showing is left in place.
     */
    public  static void removeSimpleProgressDialog() {
        try {
            if (mProgressDialog != null) {
                if (mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                    mProgressDialog = null;
                }
            }
        } catch (IllegalArgumentException ie) {
            ie.printStackTrace();

        } catch (RuntimeException re) {
            re.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Static, so it reaches the screen only through the outer class's static fields, which
     * onCreateView must have set before the picker is shown.
     */
    public static class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final Calendar c = Calendar.getInstance();
            int year = c.get(Calendar.YEAR);
            int month = c.get(Calendar.MONTH);
            int day = c.get(Calendar.DAY_OF_MONTH);

            DatePickerDialog dialog = new DatePickerDialog(getActivity(), DatePickerDialog.THEME_HOLO_LIGHT, this, year, month, day);

            // Adding maxdt days sets the upper bound, and subtracting the same days brings c back
            // to now for the lower bound. With tvmax "5", the user can pick from today to five
            // days ahead. Text that is not an integer throws NumberFormatException.
            int maxdt =Integer.parseInt(tvmax.getText().toString());
            c.add(Calendar.DATE, maxdt);
            dialog.getDatePicker().setMaxDate(c.getTimeInMillis());
            c.add(Calendar.DATE, -maxdt);
            dialog.getDatePicker().setMinDate(c.getTimeInMillis());

            return dialog;
        }


        public void onDateSet(DatePicker view, int year, int month, int day) {

            Calendar c = Calendar.getInstance();
            // Zeroing first clears the milliseconds, which set(year, month, day, h, m, s) leaves
            // untouched, so the chosen date falls at exact midnight.
            c.setTimeInMillis(0);
            c.set(year, month, day, 0, 0, 0);
            Date chosenDate = c.getTime();

            formattedDate = DateFormat.getDateInstance(DateFormat.SHORT, Locale.UK).format(chosenDate);
            // Converted back to the request form and stored in the static DbDate before the new
            // screen is built from it.
            DbDate = fn1.changedateformat(formattedDate,"dd/mm/yyyy","yyyy-mm-dd");

            try {
                // Opens a fresh products screen for the picked date, which reloads the products
                // and spinner for that date.
                Fragment fragment = new show_products();
                Bundle bundle = new Bundle();
                bundle.putString("sel_dt", DbDate);
                fragment.setArguments(bundle);
                fn1.make_fragment(fragment);
            } catch (Exception e) {
                e.printStackTrace();
            }
            supply_dt.setText(formattedDate + "  ");
        }

    }

    public void show_products()
    {
        // Today in the default time zone, in the yyyy-MM-dd form that onCreateView expects for
        // sel_dt.
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        fragment = new show_products();
        Bundle bundle = new Bundle();
        bundle.putString("sel_dt", today);
        fragment.setArguments(bundle);
        fn.make_fragment(fragment);
    }

    /**
     * Posts the same three parameters as send_data, but to the saved-products URL;
     * onTaskCompleted_saved only logs the reply.
     */
    private void show_saved_products()
    {
        fn.loading();
        StringRequest stringRequest = new StringRequest(Request.Method.POST, JSON_SAVED_URL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        fn.loadingHide();
                        onTaskCompleted_saved(response,jsoncode);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        fn.set_error(error);
                        fn.loadingHide();
                    }
                })
        {
            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> params = new HashMap<>();
                fn.get_header_praams(params);
                return params;
            }
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("supplydate",DbDate);
                params.put("searchkey",searchKey);
                params.put("menu_name","neworder");
                return params;
            }
        };
        fn.setRequest(stringRequest);
    }

    public void onTaskCompleted_saved(String response, int jsoncode){

        Log.d("responsejson", response);

    }

    /**
     * Hides the soft keyboard when the search box loses focus, as it does when the show button
     * calls clearFocus.
     */
    private class MyFocusChangeListener implements View.OnFocusChangeListener {
        public void onFocusChange(View v, boolean hasFocus){

            if (v.getId() == R.id.searchKey && !hasFocus) {
                InputMethodManager imm =  (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

            }
        }
    }
}
