/*
 * Turns each ledger entry into a list row showing date, description, credit, debit and balance.
 * Entries in group "4" with a positive gid get a blue description that, when tapped, opens the
 * showInv screen for that entry in the main content frame.
 */
package com.calrelia.milmaagents;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

public class ListViewAdapter extends ArrayAdapter<BaseModel> {

    private List<BaseModel> bList;
    String des, gid;
    private Context mCtx;
    FragmentManager fragmentManager;

    ListView listview;

    public ListViewAdapter(List<BaseModel> bList, Context mCtx, FragmentManager fragmentManager) {

        // bList is the same list passed to the superclass, so both read the caller's list
        // directly.
        super(mCtx, R.layout.list_items, bList);
        this.bList = bList;
        this.mCtx = mCtx;
        this.fragmentManager = fragmentManager;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        LayoutInflater layoutInflater = LayoutInflater.from(mCtx);

        // A fresh row is inflated on every call and convertView is ignored, so a text size changed
        // below never carries over to another row.
        View listViewItem = layoutInflater.inflate(R.layout.list_items, parent, false);
        View toastRoot = layoutInflater.inflate(R.layout.activity_balance2, null, true);
        listview = (ListView) toastRoot.findViewById(R.id.listView);


        TextView tr_descn = (TextView) listViewItem.findViewById(R.id.descn);
        TextView tr_cr = (TextView) listViewItem.findViewById(R.id.cr);
        TextView tr_dr = (TextView) listViewItem.findViewById(R.id.dr);
        TextView tr_date = (TextView) listViewItem.findViewById(R.id.tr_date);
        TextView tr_bal = (TextView) listViewItem.findViewById(R.id.balance);

        final BaseModel bm = bList.get(position);

        tr_date.setText(bm.gettr_date());
        tr_descn.setText(bm.getdescn());
        String cr1 = bm.getcr();
        int clen = cr1.length();
        des = bm.getdescn();
        String grp = bm.getgrp();
        // des and gid are shared fields overwritten for each row; the click listener reads from
        // the captured bm, so every row opens its own entry.
        gid = bm.getgid();

        if(grp.equals("4")) {
            // gid is parsed as a number here, so a group-4 row needs a numeric gid.
            if(Double.parseDouble(gid)>0) {
                tr_descn.setTextColor(Color.parseColor("#2985ec"));
            tr_descn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Fragment fragment = new showInv();
                    Bundle bundle = new Bundle();
                    bundle.putString("desc", bm.getdescn());
                    bundle.putString("gid", bm.getgid());
                    fragment.setArguments(bundle);

                    // The invoice screen replaces the content frame and is put on the back stack
                    // under "showInv", so going back returns to the ledger.
                    fragmentManager.beginTransaction()
                            .replace(R.id.content_frame, fragment)
                            .addToBackStack("showInv")
                            .commit();
                }
            });
            }
        }

        // Credit text longer than nine characters, such as "123456.789" (ten), is drawn at the
        // smaller text_list_size_shrt size.
        if (clen > 9) {
            tr_cr.setTextSize(TypedValue.COMPLEX_UNIT_PX,getContext().getResources().getDimension(R.dimen.text_list_size_shrt));
        }
        tr_cr.setText(cr1);
        tr_dr.setText(bm.getdr());
        tr_bal.setText(bm.getbal());


        return listViewItem;
    }
}
