/*
 * Lists an agent's orders, one row per order with its date and total, and tapping a row opens a
 * details panel that is refilled from the server. getView builds the row and creates a commonFn
 * from the token and environment held in shared preferences. The tap handler wires the cancel link
 * and calls getdetails, which posts the order id and passes the reply to onTaskCompleted.
 * onTaskCompleted rebuilds the panel as header, one horizontal row of text views per product line,
 * then footer, and stores the order's remarks as the panel's tag so the cancel link can pass them
 * to cancel_order. The fn field and the view arrays are shared by all rows and are overwritten by
 * later calls.
 */
package com.calrelia.milmaagents;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.calrelia.milmaagents.Settings.commonFn;
import com.calrelia.milmaagents.Webservices.WebServiceConstants;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class orders_listview_adapter extends ArrayAdapter<ExpandListGroup> {
    Fragment fragment = null;
    View toastView;
    static double pbal1;
    private List<ExpandListGroup> gList;
    private Context mCtx;
    /**
     * Static, so every adapter instance shares it; getView sets it before any row can be tapped,
     * and getdetails posts to it.
     */
    private static String JSON_URL_ORDERDETAILS;
    String des;
    FragmentManager fragmentManager;
    /**
     * These arrays hold the text views of the most recently parsed details, indexed by each
     * product line's position in the reply; each load overwrites slots from 0 upward, so they only
     * reflect the last order loaded.
     */
    final TextView[] pnametv = new TextView[100];
    final TextView[] qtytv = new TextView[100];
    final TextView[] sdttv = new TextView[100];
    final TextView[] sfttv = new TextView[100];
    final TextView[] ratetv = new TextView[100];
    final TextView[] tottv = new TextView[100];
    private final int jsoncode = 1;
    StringBuilder str = new StringBuilder("");
    String remarks;
    private CartAdapter pAdapter;
    String link;
    /**
     * Keys into the private preference file, where the session token is stored under Name and the
     * environment under Environment.
     */
    public static final String MyPREFERENCES = "MyPrefs";
    public static final String Name = "nameKey";
    public static final String Environment = "envKey";
    SharedPreferences sharedpreferences;
    commonFn fn;
    String token,environment;
    ProgressDialog pdLoading;
    private static ProgressDialog mProgressDialog;
    AlertDialog alert;

    /**
     * Passing gList to ArrayAdapter makes the row count follow that list; the fragment manager is
     * kept for opening cancel_order and for building commonFn.
     */
    public orders_listview_adapter(List<ExpandListGroup> gList, Context mCtx, FragmentManager fragmentManager) {
        super(mCtx, R.layout.expand_grouplist, gList);
        this.gList = gList;
        this.mCtx = mCtx;
        this.fragmentManager = fragmentManager;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row is inflated on every call instead of reusing convertView, so no listener or
        // panel state from a recycled row carries over.
        LayoutInflater inflater = LayoutInflater.from(mCtx);
        JSON_URL_ORDERDETAILS = WebServiceConstants.ORDERDETAILS_URL;
        View listViewItem = inflater.inflate(R.layout.expand_grouplist, parent, false);
        final TextView tvDate = (TextView) listViewItem.findViewById(R.id.tvDate);
        TextView tvTot = (TextView) listViewItem.findViewById(R.id.tvTot);
        final LinearLayout llchild = (LinearLayout) listViewItem.findViewById(R.id.ll_child);
        LinearLayout llhead = (LinearLayout) listViewItem.findViewById(R.id.llhead);
        LinearLayout llink= (LinearLayout) listViewItem.findViewById(R.id.llink);
        final TextView cancel= (TextView) listViewItem.findViewById(R.id.cancel);
        final ExpandListGroup group = gList.get(position);
        sharedpreferences = mCtx.getSharedPreferences(MyPREFERENCES,
                Context.MODE_PRIVATE);
        // The token and environment are only refreshed when the token key exists; otherwise the
        // fields keep whatever an earlier call read.
        if (sharedpreferences.contains(Name)) {
            token = sharedpreferences.getString(Name, "");
            environment = sharedpreferences.getString(Environment, "");

        }
        final String gid = group.getgID();
        String Date = group.getiDate();
        toastView = inflater.inflate(R.layout.activity_toast_custom_view, null);
        // The new commonFn goes into the shared field, so any later request from any row goes
        // through the commonFn of the row bound most recently.
        fn = new commonFn(fragmentManager,fragment,toastView,getContext(),token, environment);
        // Converts the server's year-first date into day/month/year for the row heading.
        tvDate.setText(fn.changedateformat(Date, "yyyy-mm-dd", "dd/mm/yyyy"));
        // The total is parsed as a BigDecimal and shown with two decimals after a currency sign,
        // e.g. "1250.5" becomes "1250.50".
        tvTot.setText("\u20B9 " + String.format("%.2f", new BigDecimal(group.getTot())));


        // Tapping a row toggles its details; expanding reloads them from the server
        listViewItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only a GONE panel counts as closed, so a visible or invisible panel is collapsed
                // and no request is sent.
                if (llchild.getVisibility() != View.GONE) {
                    llchild.setVisibility(View.GONE);
                } else {
                    llchild.setVisibility(View.VISIBLE);

                    // The cancel listener is set again on each expand; setOnClickListener replaces
                    // the earlier one, so one handler stays active.
                    cancel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            Bundle bundle = new Bundle();
                            // The remarks of this row's order, kept on its details panel when its
                            // lines were parsed ("null" until they arrive, which means none).
                            bundle.putString("remarks", String.valueOf(llchild.getTag()));
                            bundle.putString("gid", gid);
                            bundle.putInt("flag", 0);

                            fragment = new cancel_order();
                            fragment.setArguments(bundle);
                            // Replacing content_frame and adding the transaction to the back stack
                            // lets the back key return to this list.
                            fragmentManager.beginTransaction().replace(R.id.content_frame, fragment).addToBackStack("cancel_order").commit();
                        }
                    });

                    // Passing this row's panel, header and footer lets the reply rebuild this row
                    // alone; each expand sends a fresh request.
                    getdetails(gid,llchild,llhead,llink);
                }
           }
        });
        return listViewItem;
    }

    /**
     * Builds a Volley POST for one order and hands it to fn.setRequest; Volley delivers the reply
     * on the main thread to onTaskCompleted, and a failure goes to fn.set_error, leaving the panel
     * as it was.
     */
    public void getdetails(final String gid, final LinearLayout llchild, final LinearLayout llhead, final LinearLayout llink) {
        StringRequest stringRequest = new StringRequest(Request.Method.POST, JSON_URL_ORDERDETAILS,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        onTaskCompleted(response,llchild,llhead,llink);

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        fn.set_error(error);
                    }
                }) {

            @Override
            public Map<String, String> getHeaders() {
                // The map is filled in place by fn.get_header_praams and then returned as the
                // request headers.
                Map<String, String> params = new HashMap<String, String>();
                fn. get_header_praams(params);
                return params;
            }
            @Override
            protected Map<String, String> getParams() {
                // Volley form-encodes this map as the POST body, so the order id is the only field
                // sent.
                Map<String, String> params = new HashMap<String, String>();
                params.put("gid", gid);
                return params;
            }

        };

        fn.setRequest(stringRequest);
    }
    /**
     * Expects a JSON object whose "orderdetails" array holds one object per product line, with
     * string fields prod_name, prod_code, ind_qty, total, supply_date, supply_shift, rate and
     * remarks. Any failure, such as a missing key or an amount BigDecimal cannot parse, is caught
     * and only logged, so lines added before it stay and the footer is not added again.
     */
    public void onTaskCompleted(String response,LinearLayout child,LinearLayout head,LinearLayout link) {
        Log.d("responsejson", response);
        try { String orderdetails = "orderdetails";
            JSONObject jsonObject = new JSONObject(response);
            JSONArray array = jsonObject.getJSONArray(orderdetails);
            cList.clear();
            str.setLength(0);
            // Rebuild the details: header, one row per product, then the footer
            child.removeAllViews();
            child.addView(head);
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);

                String prod_name = o.getString("prod_name");
                String prod = o.getString("prod_code");
                String indqty = o.getString("ind_qty");
                String tot = o.getString("total");
                String supdate = o.getString("supply_date");
                String suptime = o.getString("supply_shift");
                String rate = o.getString("rate");
               remarks = o.getString("remarks");
               // Each line overwrites the tag, so the panel keeps the last line's remarks; an
               // empty array leaves the tag from an earlier load, or null.
               child.setTag(remarks);




                // Each product line gets its own horizontal row, added to the panel before its
                // cells are filled.
                LinearLayout llHorizontal = new LinearLayout(getContext());
                llHorizontal.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                llHorizontal.setOrientation(LinearLayout.HORIZONTAL);
                llHorizontal.setPadding(0, 10, 0, 10);
                child.addView(llHorizontal);


                // Only the day of the month is shown in the first column.
                String date = fn.changedateformat(supdate,"yyyy-mm-dd","dd");
                final TextView sdt = new TextView(getContext());
                // The weights share out the space left after the small fixed widths in the ratio
                // 1:1:3:1.5:1.5:2 across date, shift, product, rate, quantity and total.
                sdt.setLayoutParams(new TableRow.LayoutParams(5, TableRow.LayoutParams.WRAP_CONTENT, 1f));
                sdt.setText(date);
                sdt.setTextColor(Color.BLACK);
                sdt.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources().getDimension(R.dimen.text_list_size));
                llHorizontal.addView(sdt);
                sdttv[i] = sdt;

                final TextView sft = new TextView(getContext());
                sft.setLayoutParams(new TableRow.LayoutParams(5, TableRow.LayoutParams.WRAP_CONTENT, 1f));
                sft.setText(suptime);
                sft.setTextColor(Color.BLACK);
                sft.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources().getDimension(R.dimen.text_list_size));
                llHorizontal.addView(sft);
                sfttv[i] = sft;

                final TextView pname = new TextView(getContext());
                pname.setLayoutParams(new TableRow.LayoutParams(150, TableRow.LayoutParams.WRAP_CONTENT, 3f));
                // Code and name are joined with a hyphen, e.g. "P1" and "Milk" show as "P1-Milk".
                pname.setText(prod + "-" + prod_name);
                pname.setTextColor(Color.BLACK);
                pname.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources().getDimension(R.dimen.text_list_size));
                llHorizontal.addView(pname);
                pnametv[i] = pname;

                final TextView tv = new TextView(getContext());
                tv.setLayoutParams(new TableRow.LayoutParams(35, TableRow.LayoutParams.WRAP_CONTENT, 1.5f));
                tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources().getDimension(R.dimen.text_list_size));
                tv.setTextColor(Color.BLACK);
                tv.setText(String.format("%.2f", new BigDecimal(rate)));
                // The numeric columns are right-aligned.
                tv.setGravity(Gravity.RIGHT);
                llHorizontal.addView(tv);
                ratetv[i] = tv;

                final TextView q = new TextView(getContext());
                q.setLayoutParams(new TableRow.LayoutParams(35, TableRow.LayoutParams.WRAP_CONTENT, 1.5f));
                q.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources().getDimension(R.dimen.text_list_size));
                q.setTextColor(Color.BLACK);
                // The quantity is shown with no decimals, rounding half up, e.g. "2.00" shows as
                // "2" and "2.5" as "3".
                q.setText(String.format("%.0f", new BigDecimal(indqty)));
                q.setGravity(Gravity.RIGHT);
                llHorizontal.addView(q);
                qtytv[i] = q;

                final TextView totv = new TextView(getContext());
                totv.setLayoutParams(new TableRow.LayoutParams(60, TableRow.LayoutParams.WRAP_CONTENT, 2f));
                totv.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources().getDimension(R.dimen.text_list_size));
                totv.setTextColor(Color.BLACK);
                // The line total gets two decimals, e.g. "45" shows as "45.00".
                totv.setText(String.format("%.2f", new BigDecimal(tot)));
                totv.setGravity(Gravity.RIGHT);
                llHorizontal.addView(totv);
                tottv[i] = totv;


            }
            // The footer is added only after every line has been parsed, so it always sits below
            // the product rows.
            child.addView(link);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Cleared on every reply in onTaskCompleted; it is initialised like any field before the
     * constructor body runs.
     */
    final List<orderchild_model> cList = new ArrayList<>();
}
