/*
 * Fetches the agent's cart from the cart web service on a background task. It flattens the nested
 * JSON (date, then shift, then a further level, then products) into cart_model rows for a list
 * adapter and sums rate times quantity into the order and grand-total views. Date and shift pairs
 * listed by the server as not indentable are shown in a blocking dialog. An empty cart, the back
 * key and the products button all return to the product screen with the selected date, while the
 * place-order button passes the remarks text on. Token and environment come from shared
 * preferences and go into commonFn, which performs the request and the fragment switches.
 */
package com.calrelia.milmaagents;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.calrelia.milmaagents.Settings.commonFn;
import com.calrelia.milmaagents.Webservices.WebServiceConstants;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class viewCart extends Fragment {
    long qty;
    double rate;
    /**
     * Several of these are reused as scratch values while parsing, so they hold whatever the last
     * parsed entry left.
     */
    String pdtname,pdtcode,cartid,sdate,dt,shift,shft,environment,token;
    JSONObject jobjpdtlist,dataobj;
    TextView prd,order,porder,gtot,supply_dt;
    EditText remarks;
    private RecyclerView recyclerView;
    ArrayList<cart_model> pModelArrayList;
    commonFn fn;
    private static ProgressDialog mProgressDialog;
    /**
     * Starts null and is handed to commonFn in that state; every click and back action assigns a
     * new fragment before calling make_fragment.
     */
    Fragment fragment = null;
    private final int jsoncode = 1;
    private static String JSON_URL;
    int flag = 0;
    String link;
    AlertDialog alert;
    List<cart_model> cList;
    ListView listview;
    public static final String MyPREFERENCES = "MyPrefs";
    public static final String Name = "nameKey";
    public static final String Environment = "envKey";
    SharedPreferences sharedpreferences;
    View toastView;
    TextView tv_toast;

    public static final String REQUEST_METHOD = "GET";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.activity_view_cart, container, false);
        // The caller must supply arguments holding "sel_dt", otherwise getArguments returns null
        // and this line throws. The date is carried back to the product screen.
        dt = getArguments().getString("sel_dt");



        ((ImageView) getActivity().findViewById(R.id.backbtn)).setVisibility(View.VISIBLE);
        sharedpreferences = getActivity().getSharedPreferences(MyPREFERENCES, Context.MODE_PRIVATE);
        // Token and environment are read only when the name key exists; otherwise both stay null
        // when passed to commonFn.
        if (sharedpreferences.contains(Name)) {
            token = sharedpreferences.getString(Name, "");
            environment = sharedpreferences.getString(Environment,"");
        }
        toastView = getLayoutInflater().inflate(R.layout.activity_toast_custom_view, null);
        // fn must exist before the request starts, because doInBackground calls fn.Connect.
        fn = new commonFn(getFragmentManager(),fragment,toastView,getContext(),token,environment);
        link = WebServiceConstants.VIEWCART_URL;
        JSON_URL = link;
        listview = (ListView) v.findViewById(R.id.listview);
        order = (TextView) v.findViewById(R.id.order);
        porder = (TextView) v.findViewById(R.id.porder);
        gtot = (TextView) v.findViewById(R.id.gtot);
        remarks = (EditText) v.findViewById(R.id.remarks);
        MyFocusChangeListener myFocusChangeListener = new MyFocusChangeListener();
        remarks.setOnFocusChangeListener(myFocusChangeListener);
        // onPostExecute is posted to the main thread, so it runs only after onCreateView has
        // returned and every view below is bound.
        new SendGETRequest().execute();


        prd = v.findViewById(R.id.prd);
        // The root view needs focus to receive the key events handled below.
        v.setFocusableInTouchMode(true);
        v.requestFocus();
        // single back key action
        v.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if( keyCode == KeyEvent.KEYCODE_BACK )
                {
                    // Only the key release is consumed, so one back press opens the product screen
                    // once; the press itself returns false.
                    if(event.getAction() == KeyEvent.ACTION_UP) {
                        show_products();
                        return true;
                    }
                }
                return false;
            }
        });

        // Onclick listeners

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(final View view) {


                dt = getArguments().getString("sel_dt");

                // Compares view identity against the looked-up views to tell the two registered
                // buttons apart.
                if(view==v.findViewById(R.id.prd)){
                    fragment = new show_products();
                    Bundle bundle1 = new Bundle();
                    bundle1.putString("sel_dt",dt);
                    fragment.setArguments(bundle1);

                }
                else if(view==v.findViewById(R.id.porder)){
                    // The order screen receives only the remarks, not the selected date.
                    fragment= new place_order();
                    Bundle bundle = new Bundle();
                    bundle.putString("remarks" , remarks.getText().toString());

                    fragment.setArguments(bundle);
                }
                fn.make_fragment(fragment);

            }

        };

        prd.setOnClickListener(listener);

        porder.setOnClickListener(listener);

        return v;
    }

    public class SendGETRequest extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {

            // Runs off the main thread with the cart link set in onCreateView.
            return fn.Connect(link);
        }

        @Override
        protected void onPostExecute(String result) {

            super.onPostExecute(result);
            // A failed request (null) or a screen already left has nothing to show.
            if (result == null || getActivity() == null) {
                return;
            }
            loaddata(result);

        }
    }
    public void loaddata(final String result) {

        Log.d("result",result);
        try {
            JSONObject responseObject = new JSONObject(result);

            // The mere presence of the "cartempty" key counts as empty, whatever its value.
            if(responseObject.has("cartempty"))
            {
                fn.toast_mesg("Cart is Empty. Add Products to cart");
                show_products();
            }
            else {
                // getInfo also writes the totals and may show the blocking dialog before the
                // adapter is set.
                pModelArrayList = getInfo(result);
                FragmentManager fragmentM = getFragmentManager();
                CartListViewAdapter adapter = new CartListViewAdapter(pModelArrayList, getActivity().getApplicationContext(),fragmentM);
               listview.setAdapter(adapter);
            }



        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // get information
    public ArrayList<cart_model> getInfo(String result) {
        // Each product object found under a date, shift and third-level key becomes one row.
        // Values at any level that are not JSON objects are skipped.
        final ArrayList<cart_model> list = new ArrayList<>();
        double total = 0;

        try {
            JSONObject object = new JSONObject(result);


            JSONObject output = object.getJSONObject("output");

            JSONObject datelevel_obj ;
            JSONObject shiftlevel_obj;
            JSONObject productlevel_obj;
            Iterator<String> iterator = output.keys();
            Iterator<String> iterator1 ;

            Iterator<String> iterator2;

            Iterator<String> iterator3 ;

            while (iterator.hasNext()) {

                Object keyvalue = iterator.next();
                if (output.get(keyvalue.toString()) instanceof JSONObject)
                {
                    Log.d("sup",keyvalue.toString());
                    // The display date is set once per date key and cleared after the first
                    // product row. Only the first row of each date carries it, while every row
                    // keeps the raw key through setSupplydtall.
                    sdate = fn.changedateformat(keyvalue.toString(),"yyyy-mm-dd","dd-mm-yyyy");
                    datelevel_obj = output.getJSONObject(keyvalue.toString());

                    iterator1 = datelevel_obj.keys();
                    while (iterator1.hasNext())
                    {
                        Object key = iterator1.next();
                        if (datelevel_obj.get(key.toString()) instanceof JSONObject)
                        {
                            shift = key.toString();
                            shiftlevel_obj = datelevel_obj.getJSONObject(key.toString());
                            iterator2 = shiftlevel_obj.keys();
                            while(iterator2.hasNext())
                            {
                                Object object1 = iterator2.next();
                                if (shiftlevel_obj.get(object1.toString()) instanceof JSONObject)
                                {
                                    productlevel_obj = shiftlevel_obj.getJSONObject(object1.toString());
                                    iterator3 = productlevel_obj.keys();
                                    while(iterator3.hasNext())
                                    {

                                        Object pdt = iterator3.next();
                                        if (productlevel_obj.get(pdt.toString()) instanceof JSONObject) {
                                            jobjpdtlist = productlevel_obj.getJSONObject(pdt.toString());
                                            pdtname = jobjpdtlist.getString("productname");
                                            pdtcode = jobjpdtlist.getString("code");
                                            cart_model c_mdl = new cart_model();
                                            c_mdl.setSupplydt(sdate);
                                            c_mdl.setSupplydtall(keyvalue.toString());
                                            c_mdl.setShift(shift);
                                            // The row title is the code and name joined by a
                                            // hyphen.
                                            c_mdl.setName(pdtcode+"-"+pdtname);
                                            rate = jobjpdtlist.getDouble("rate");
                                            // A missing rate, quantity, cartid or uom_name makes
                                            // getDouble, getLong or getString throw. Control then
                                            // jumps to the catch, skipping the totals and the
                                            // dialog, and the rows collected so far are returned.
                                            qty = jobjpdtlist.getLong("quantity");

                                            c_mdl.setRate(rate);
                                            c_mdl.setqty(qty);

                                            cartid = jobjpdtlist.getString("cartid");

                                            c_mdl.setCartID(cartid);

                                            c_mdl.setUom_name(jobjpdtlist.getString("uom_name"));

                                            list.add(c_mdl);
                                            sdate="";
                                            // For example, rate 22.5 and quantity 4 add 90.0 to
                                            // the running total.
                                            total = total+ (rate*qty);
                                        }
                                    }
                                }

                            }
                        }
                    }
                }
            }

                // getJSONArray throws when this key is absent, so the totals below are then never
                // shown.
                JSONArray nonindentabledateshiftcombination = object.getJSONArray("nonindentabledateshiftcombination");

            final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setCancelable(false);
            builder.setTitle("Information: The following indent with date and shift not Possible. Update your Indent.");
            StringBuilder str = new StringBuilder();
            str.append("Indent for the below date and shifts are not allowed \n\n");
            // The dialog appears only when the server lists at least one date and shift pair; each
            // pair becomes one line with its date reformatted.
            if(nonindentabledateshiftcombination != null && nonindentabledateshiftcombination.length()>0)
            {
                for(int i = 0;i<nonindentabledateshiftcombination.length();i++)
                {
                    dataobj = nonindentabledateshiftcombination.getJSONObject(i);

                    String ddte = dataobj.getString("supply_date");
                    shft = dataobj.getString("shift");
                    sdate = fn.changedateformat(ddte,"yyyy-mm-dd","dd-mm-yyyy");
                    str.append("\t\t\t\t" + sdate+" - "+shft+"\n");

                }
                builder.setMessage(str+"\nUpdate your Indent before Placing Order.");
                builder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // Dismisses through the field, which holds the dialog created just below.
                        alert.dismiss();
                    }
                });

                alert = builder.create();
                alert.show();


            }
        Log.d("Amount",""+total);
        // append adds to the order label's existing text, while the grand total is replaced. The
        // exact BigDecimal value is rounded to two places in the default locale; for example, a
        // total of 90.0 becomes "90.00".
        order.append(" \u20b9 "+String.format("%.2f",new BigDecimal(total)));
        gtot.setText("\u20b9 "+String.format("%.2f",new BigDecimal(total)));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return list;
    }

    // go back to show products

    public void show_products()
    {
        // Shared by the back key and the empty-cart path; it keeps the selected date for the
        // product screen.
        fragment = new show_products();
        Bundle bundle1 = new Bundle();
        bundle1.putString("sel_dt",dt);
        fragment.setArguments(bundle1);
        fn.make_fragment(fragment);
    }

    // Remarks closing keyboard by focus change listener
    private class MyFocusChangeListener  implements View.OnFocusChangeListener {

        @Override
        public void onFocusChange(View view, boolean hasFocus) {
            // Hides the soft keyboard once the remarks field loses focus.
            if (view.getId() == R.id.remarks && !hasFocus) {
                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }

    }

}
