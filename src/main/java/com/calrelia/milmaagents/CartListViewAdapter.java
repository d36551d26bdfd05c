/*
 * Adapts a list of cart_model items for a ListView using the cart_items row layout. getView
 * inflates a fresh row on every call and fills in the name, the whole-number quantity with its
 * unit of measure, the rate to two places with its shift, the amount as quantity times rate, and
 * the supply date when present. Clicking a row opens ViewCartItems in content_frame with the
 * item's cart id, date, quantity, name, rate and unit. The change goes onto the back stack as
 * CartView, so Back returns to the list.
 */
package com.calrelia.milmaagents;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.math.BigDecimal;
import java.util.List;

public class CartListViewAdapter extends ArrayAdapter<cart_model> {

    private List<cart_model> cList;
    String gid;
    String des;
    private Context mCtx;
    ListView listview;
    FragmentManager fragmentManager;
    static double pbal1;
    /**
     * Click transactions run on the given fragment manager, so it must belong to the host that
     * owns content_frame.
     */
    public CartListViewAdapter(List<cart_model> cList, Context mCtx, FragmentManager f) {
        super(mCtx, R.layout.cart_items, cList);
        this.cList = cList;
        this.mCtx = mCtx;
        this.fragmentManager=f;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(mCtx);
        View listViewItem = inflater.inflate(R.layout.cart_items, parent, false);
        View view=inflater.inflate(R.layout.activity_view_cart,parent, false);
        listview=(ListView)view.findViewById(R.id.listview);

        TextView name = (TextView)listViewItem.findViewById(R.id.name);
        TextView rate = (TextView)listViewItem.findViewById(R.id.rate);
        TextView qty=(TextView)listViewItem.findViewById(R.id.qty);
        TextView amt=(TextView)listViewItem.findViewById(R.id.amt);
        TextView supply_dt=(TextView) listViewItem.findViewById(R.id.supply_dt);
        cart_model cmodel = cList.get(position);
        final String shift= cmodel.getShift();
        final String uom= cmodel.getUom_name();
        name.setText(cmodel.getName());
        // The unit of measure sits in brackets on a small grey second line below the quantity, so
        // quantity 2 shows 2 with its unit beneath.
        qty.setText(Html.fromHtml( String.format("%.0f", new BigDecimal(cmodel.getqty()))+"<small><font color=grey><br>("+uom+")</font></small>"));
        rate.setText(Html.fromHtml(String.format("%.2f", new BigDecimal(cmodel.getRate()))+"<small><font color=grey><br>(Shift:"+shift+")</font></small>"));
        final String sdate=cmodel.getSupplydtall();
        final String cartID=cmodel.getCartID();
        final String supdt=cmodel.getSupplydt();

        // Example: quantity 4 at rate 22.75 gives 91.00, shown after the rupee sign.
        double amt1=cmodel.getqty()*cmodel.getRate();
        amt.setText( "\u20B9"+" "+String.format("%.2f", new BigDecimal(amt1)));
        // An empty supply date hides the line entirely with GONE instead of leaving a blank gap.
        if(!"".equals(supdt)) {
            supply_dt.setVisibility(View.VISIBLE);
            supply_dt.setText(supdt);
        }
        else
            supply_dt.setVisibility(View.GONE);
        listViewItem.setOnClickListener(new View.OnClickListener() {
                                 @Override
                                 public void onClick(View view) {
                                     ViewCartItems fragment = new ViewCartItems();
                                     Bundle bundle  = new Bundle();
                                     bundle.putString("cartid",cartID);
                                     bundle.putString("sel_dt",sdate);
                                     bundle.putLong("qty",cmodel.getqty());
                                     bundle.putString("name",cmodel.getName());
                                     bundle.putDouble("rate",cmodel.getRate());
                                     bundle.putString("uom",uom);

                                     fragment.setArguments(bundle);
                                     // Unlike a plain replace, addToBackStack lets Back undo the
                                     // swap and show the cart list again.
                                     fragmentManager.beginTransaction()
                                             .replace(R.id.content_frame, fragment)
                                             .addToBackStack("CartView")
                                             .commit();
                                 }
        });
        return listViewItem;
    }
}
