/*
 * Binds a list of cart_model items to cart cards in a RecyclerView. Each card shows the name, the
 * quantity without decimals, the rate to two places with its shift beneath, the line amount as
 * quantity times rate, and the supply date when there is one. Tapping a card replaces the
 * activity's content_frame with ViewCartItems and passes that item's cart id, date, quantity,
 * name, rate and shift as arguments, without adding to the back stack.
 */
package com.calrelia.milmaagents;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.math.BigDecimal;
import java.util.ArrayList;

public class CartAdapter extends RecyclerView.Adapter<CartAdapter.MyViewHolder> {
    private LayoutInflater inflater;

    Context context;
    /**
     * The caller's list itself is kept, so the item count and contents follow changes to that list
     * once the adapter is notified.
     */
    private ArrayList<cart_model> pModelArrayList;

    public  CartAdapter(Context ctx, ArrayList<cart_model> pModelArrayList) {
        inflater = LayoutInflater.from(ctx);
        this.pModelArrayList = pModelArrayList;
    }

    @Override
    public CartAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.cart_items, parent, false);
        CartAdapter.MyViewHolder holder = new CartAdapter.MyViewHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(CartAdapter.MyViewHolder holder, int position) {
        final String name=pModelArrayList.get(position).getName();
        holder.name.setText(name);

        String shift=pModelArrayList.get(position).getShift();
        holder.qty.setText(String.format("%.0f", new BigDecimal(pModelArrayList.get(position).getqty())));

        // Html.fromHtml renders the shift on a second, smaller grey line under the rate.
        holder.rate.setText(Html.fromHtml( String.format("%.2f", new BigDecimal(pModelArrayList.get(position).getRate()))+"<small><font color=grey><br>(Shift:"+shift+")</font></small>"));

        final double rate=pModelArrayList.get(position).getRate();
        String cartid=pModelArrayList.get(position).getCartID();
        final String sdate=pModelArrayList.get(position).getSupplydtall();
        long qty=pModelArrayList.get(position).getqty();
        // The amount is computed here rather than stored: quantity 3 at rate 25.50 gives 76.50,
        // shown as ₹ 76.50.
        double amt=qty*rate;
        holder.amt.setText( "\u20B9"+" "+String.format("%.2f", new BigDecimal(amt)));

        String supdt=pModelArrayList.get(position).getSupplydt();
        // An empty supply date collapses the row with GONE so it takes no space; because holders
        // are recycled, both branches must set the visibility.
        if(!"".equals(supdt)) {
            holder.supply_dt.setVisibility(View.VISIBLE);

            holder.supply_dt.setText(supdt);
        }
        else
        holder.supply_dt.setVisibility(View.GONE);
        context=holder.name.getContext();

        // These copies are final so the click listener can capture them; a new listener is built
        // on each bind, so it carries the values of the item now at this position.
        final String cartid1=cartid;
        final long qty1=qty;
        final String shift1=shift;
        holder.cv.setOnClickListener( new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                ViewCartItems fragment = new ViewCartItems();
                Bundle bundle  = new Bundle();
                bundle.putString("cartid",cartid1);
                bundle.putString("sel_dt",sdate);
                bundle.putLong("qty",qty1);
                bundle.putString("name",name);
                bundle.putDouble("rate",rate);
                bundle.putString("shift",shift1);

                fragment.setArguments(bundle);
                // The cast needs the item's view to have an AppCompatActivity as its context; the
                // transaction replaces whatever fragment is in content_frame.
                FragmentTransaction transaction = ((AppCompatActivity)v.getContext()).getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.content_frame, fragment);
                transaction.commit();


            }
        });

    }


    @Override
    public int getItemCount() {
        return pModelArrayList.size();
    }

    class MyViewHolder extends RecyclerView.ViewHolder {
        TextView name, rate,qty,amt;TextView del;ImageView iv;TextView supply_dt;
        CardView cv;
        public MyViewHolder(View itemView) {
            super(itemView);
            rate = (TextView) itemView.findViewById(R.id.rate);
            name = (TextView) itemView.findViewById(R.id.name);
            qty=(TextView)itemView.findViewById(R.id.qty);
            amt=(TextView)itemView.findViewById(R.id.amt);
            supply_dt=(TextView) itemView.findViewById(R.id.supply_dt);
            iv=(ImageView) itemView.findViewById(R.id.iv);
            cv = (CardView) itemView.findViewById(R.id.card_view);
        }
    }


}
