/*
 * Binds a list of product records to card rows in a RecyclerView. onCreateViewHolder inflates a
 * products_item card and MyViewHolder looks up its views once, then onBindViewHolder fills them
 * for one position of the shared list. A card whose product code appears in that product's cart
 * array gets the #DCDCDC background, and every other card gets #ffffff. Tapping a card replaces
 * the content_frame fragment with PrdDetailView, passing the product code, supply date and spinner
 * group as arguments.
 */
package com.calrelia.milmaagents;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class productsAdapter extends RecyclerView.Adapter<productsAdapter.MyViewHolder> {
    /**
     * Held by reference from the constructor, so the caller's list and this adapter see the same
     * items; getItemCount and every bind read it directly.
     */
    private ArrayList<products_model> pModelArrayList;
    private LayoutInflater inflater;
    /**
     * Set on each bind from the row's own view; the constructor's context is used only to build
     * the inflater.
     */
    Context context;

    public productsAdapter(Context context, ArrayList<products_model> pm) {
        inflater = LayoutInflater.from(context);
        this.pModelArrayList = pm;
    }

    @Override
    public productsAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView attaches the row itself.
        View view = inflater.inflate(R.layout.products_item, parent, false);
        MyViewHolder holder = new MyViewHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(productsAdapter.MyViewHolder holder, int position) {
        
        // Raw list over this product's cart array, used below only for a contains check against
        // the product code.
        List list = Arrays.asList(pModelArrayList.get(position).getCartarray());

        String pName = pModelArrayList.get(position).getName();
        final String pcode = pModelArrayList.get(position).getCode();

        String imgurl = pModelArrayList.get(position).getImgURL();

        Picasso.get().load(imgurl).into(holder.iv);
        holder.name.setText(pName);
        holder.sub_name.setText(pModelArrayList.get(position).getSub_grp());

        // The rate string is parsed into a BigDecimal so it prints with two decimals; a rate of
        // "32.5" shows as "Price: ₹ 32.50". A rate that is not a decimal number makes the
        // BigDecimal constructor throw NumberFormatException.
        String rate = "Price: \u20B9 "+String.format("%.2f",(new BigDecimal(pModelArrayList.get(position).getRate())));
        holder.rate.setText(rate);
        holder.code.setText("Code : " + pModelArrayList.get(position).getCode());

        final String dt = pModelArrayList.get(position).getSupplydt();
        final int spinnerGrp = pModelArrayList.get(position).getSpinnerGrp();
        context = holder.name.getContext();

        // Both branches set a color because holders are reused; without the else a recycled card
        // would keep the highlight of an earlier product.
        if(list.contains(pModelArrayList.get(position).getCode())){
            holder.cv.setCardBackgroundColor(Color.parseColor("#DCDCDC"));
        }else{
            holder.cv.setCardBackgroundColor(Color.parseColor("#ffffff"));
        }

        // A new listener is set on every bind, replacing the previous one, and it captures this
        // position's code, supply date and spinner group from the final locals above.
        holder.cv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Fragment fragment = new PrdDetailView();
                Bundle args = new Bundle();
                args.putString("pcode",pcode);
                args.putString("sel_dt",dt);
                args.putInt("spinner_grp",spinnerGrp);
                fragment.setArguments(args);
                // The cast requires the card's context to be an AppCompatActivity. The transaction
                // is committed without addToBackStack.
                FragmentTransaction fragmentTransaction = ((AppCompatActivity) view.getContext()).getSupportFragmentManager().beginTransaction();
                fragmentTransaction.replace(R.id.content_frame, fragment);
                fragmentTransaction.commit();
            }
        });
    }

    @Override
    public int getItemCount() {
        return pModelArrayList.size();
    }

    class MyViewHolder extends RecyclerView.ViewHolder {
        TextView name;
        TextView sub_name;
        TextView code;
        TextView rate;
        ImageView iv;
        CardView cv;

        public MyViewHolder(View itemView) {
            super(itemView);
            rate = itemView.findViewById(R.id.rate);
            name = itemView.findViewById(R.id.name);
            sub_name = itemView.findViewById(R.id.sub_name);
            code = itemView.findViewById(R.id.code);
            iv = itemView.findViewById(R.id.iv);
            cv = itemView.findViewById(R.id.card_view);
        }
    }
}
