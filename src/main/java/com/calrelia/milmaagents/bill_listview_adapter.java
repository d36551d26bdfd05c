/*
 * Shows each bill_model as a list row with its product, day, number and amount, inflating a new
 * bill_list_items view for every position. Rows whose type is "invoice" get a coloured, clickable
 * number. Clicking it puts showInv into content_frame, passing the row's gid and an empty desc in
 * a Bundle, and adds the change to the back stack.
 */
package com.calrelia.milmaagents;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.math.BigDecimal;
import java.util.List;

public class bill_listview_adapter extends ArrayAdapter<bill_model> {
    private List<bill_model> bList;
    private Context mCtx;
    static double pbal1;
    ListView listview;
    String gid;
    FragmentManager fragmentManager;

    /**
     * The same list is stored here and given to ArrayAdapter, so getCount and the rows read by
     * getView come from one list.
     */
    public bill_listview_adapter(List<bill_model> bList, Context mCtx,FragmentManager fragmentManager) {
        super(mCtx, R.layout.bill_list_items, bList);
        this.bList = bList;
        this.mCtx = mCtx;
        this.fragmentManager = fragmentManager;

    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // convertView is not reused; every call inflates a new row view.
        View listViewItem = LayoutInflater.from(mCtx).inflate(R.layout.bill_list_items, parent, false);

        TextView prod_name = (TextView) listViewItem.findViewById(R.id.prod_name);

        TextView invno = (TextView) listViewItem.findViewById(R.id.invno);
        TextView namt = (TextView) listViewItem.findViewById(R.id.namt);
        TextView idate = (TextView) listViewItem.findViewById(R.id.inv_date);
        bill_model invm = bList.get(position);

        prod_name.setText(invm.getprod_name());
        idate.setText(invm.getinvdate());
        invno.setText(invm.getinvno());

        String rqty = invm.getrqty();
        final String gid = invm.getgid();
        String type = invm.gettype();
        if(rqty.equals("0")) {

        }

        // The type is compared to "invoice" with case taken into account; other rows keep a plain
        // number with no click listener.
        if(type.equals("invoice"))
        {
            invno.setTextColor(Color.parseColor("#2985ec"));
            invno.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Fragment fragment = new showInv();
                    Bundle bundle = new Bundle();
                    bundle.putString("desc", "");
                    bundle.putString("gid", invm.getgid());


                     fragment.setArguments(bundle);

                    // addToBackStack lets the back key return from showInv to this list.
                    fragmentManager.beginTransaction()
                            .replace(R.id.content_frame, fragment)
                            .addToBackStack("showInv")
                            .commit();
                }
            });

        }

       // net_amt is parsed as a BigDecimal and shown with two decimals, rounded half up: "12.5"
       // becomes 12.50 and "12.345" becomes 12.35. Text that is not a number throws
       // NumberFormatException.
       namt.setText(String.format("%.2f",new BigDecimal(invm.getNet_amt())));

        return listViewItem;

    }
}
