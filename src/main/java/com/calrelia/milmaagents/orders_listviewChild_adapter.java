/*
 * Binds ExpandListChild order lines to expand_child rows showing product code and name, a
 * whole-number quantity with its unit in grey below, supply date, shift, total and rate. Tapping a
 * row replaces content_frame with ViewOrderDet, passing the line's details as arguments and adding
 * the change to the back stack under CartView so back returns to this list.
 */
package com.calrelia.milmaagents;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.math.BigDecimal;
import java.util.List;

public class orders_listviewChild_adapter extends ArrayAdapter<ExpandListChild> {
    private Context mCtx;
    static double pbal1;
    private List<ExpandListChild> cList;
    String gid, des;
    FragmentManager fragmentManager;


    public orders_listviewChild_adapter(List<ExpandListChild> cList, Context mCtx, FragmentManager fragmentManager) {
        super(mCtx, R.layout.expand_child, cList);
        this.cList = cList;
        this.mCtx = mCtx;
        this.fragmentManager = fragmentManager;
    }



    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        // A new row is inflated on every call; convertView is not reused.
        View ListItem = LayoutInflater.from(mCtx).inflate(R.layout.expand_child, parent, false);

        TextView product_name=(TextView)ListItem.findViewById(R.id.pdtname);
        TextView qty=(TextView)ListItem.findViewById(R.id.qty);
        TextView amt=(TextView)ListItem.findViewById(R.id.total);
        TextView rate=(TextView)ListItem.findViewById(R.id.rate);
        TextView supply_dt=(TextView)ListItem.findViewById(R.id.supply_dt);
        TextView shift=(TextView)ListItem.findViewById(R.id.shift);
        final ExpandListChild item=cList.get(position);
        String uom=item.getUom();
        String tot_qty=item.getind_qty();
        String pdtname=item.getprod_code()+"-"+item.getprod_name();
        // %.0f on a BigDecimal rounds half up, so a quantity of 12.50 with unit L becomes 13
        // followed by (L) on a new grey line; a non-numeric quantity throws NumberFormatException
        // here.
        String qtyText=String.format("%.0f",new BigDecimal(tot_qty))+"<font color=grey size=2><br>("+uom+")</font>";
        product_name.setText(pdtname);
        qty.setText(Html.fromHtml(qtyText));
        // Supply date and shift are parsed as numbers and shown as whole numbers; the detail
        // screen gets the full supply date from getSdt_full instead.
        supply_dt.setText(String.format("%.0f",new BigDecimal(item.getSdt())));
        shift.setText(String.format("%.0f",new BigDecimal(item.getSft())));
        // Two decimals, rounded half up: 150.5 shows as 150.50.
        amt.setText(String.format("%.2f", new BigDecimal(item.getTot())));
        rate.setText(String.format("%.2f", new BigDecimal(item.getRate())));

        // item and indgid are final so the click listener can capture this row's values.
        final String indgid=item.getIndgid();

        ListItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Fragment f = new ViewOrderDet();
                Bundle args = new Bundle();
                args.putString("gid", item.getGid());
                args.putString("indgid", indgid);
                args.putString("pdtname", item.getprod_code()+"-"+item.getprod_name());
                args.putString("qty", item.getind_qty());
                args.putString("supply_dt", item.getSdt_full());
                args.putString("rate", item.getRate());
                args.putString("shift", item.getSft());
                args.putString("shift1cap", item.getS1());
                args.putString("shift2cap", item.getS2());
                args.putInt("maxval", item.getMaxval());
                args.putString("remarks", item.getRemark());
                args.putString("total", item.getTot());
                args.putString("uom", item.getUom());
                
                f.setArguments(args);
                fragmentManager.beginTransaction().replace(R.id.content_frame, f).addToBackStack("CartView").commit();

            }
        });
        return ListItem;
    }
}
