/*
 * ListView adapter that turns each inv_model into one invoice row showing name, serial number,
 * quantity, rate, GST percentage and total. getView inflates a new row on every call instead of
 * reusing convertView, then formats the model's string fields for display.
 */
package com.calrelia.milmaagents;

import android.content.Context;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

public class inv_listview_adapter extends ArrayAdapter<inv_model> {

    private Context mCtx;
    String des,gid;
    /**
     * Static, so a single value is shared by all instances of this adapter.
     */
    static double pbal1;
    private List<inv_model> invList;
    FragmentManager fragmentManager;
    ListView listview;
    public inv_listview_adapter(List<inv_model> invList, Context mCtx,FragmentManager fragmentManager) {
        super(mCtx, R.layout.inv_list_items, invList);
        this.invList = invList;
        this.mCtx = mCtx;
        this.fragmentManager=fragmentManager;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        LayoutInflater inflater = LayoutInflater.from(mCtx);
        View listViewItem = inflater.inflate(R.layout.inv_list_items, parent, false);
        final TextView pname = (TextView)listViewItem.findViewById(R.id.prdname);
        TextView slno = (TextView)listViewItem.findViewById(R.id.slno);
        TextView tqty = (TextView)listViewItem.findViewById(R.id.qty);
        TextView rate = (TextView)listViewItem.findViewById(R.id.rate);
        TextView btax = (TextView)listViewItem.findViewById(R.id.g);
        TextView tot = (TextView)listViewItem.findViewById(R.id.grand);
        final inv_model inv_data = invList.get(position);
        pname.setText(inv_data.getprod_name());
        // Keeps only the whole part of the quantity text: "12.000" shows as "12", while "5" stays
        // "5".
        tqty.setText(inv_data.getqty().split("\\.")[0]);
        // Parses the rate and prints it as a double, so "24" shows as "24.0" and "24.50" as
        // "24.5"; a non-numeric rate throws NumberFormatException.
        rate.setText(""+Double.parseDouble(inv_data.getbasic_rate()));
        String gstper = inv_data.getgst_per();
        // A literal "null" string stands for no GST value and is shown as 0.
        if(gstper.equals("null")){
            btax.setText("0");
        }else {
            btax.setText(gstper);
        }
        tot.setText(inv_data.gettot_amt());
        slno.setText(""+inv_data.getslno());
        return listViewItem;
    }
}
