/*
 * Binds a list of orderchild_model items to list rows inflated from the expand_child layout,
 * filling only the pdtname text view with each item's product name and logging it; every getView
 * call inflates a new row instead of reusing convertView.
 */
package com.calrelia.milmaagents;

import android.content.Context;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

public class orderchild_listview_adapter extends ArrayAdapter<orderchild_model> {
    private Context mCtx;
    static double pbal1;
    private List<orderchild_model> cList;
    ListView listview;
    String gid, des;
    FragmentManager fragmentManager;


    public orderchild_listview_adapter(List<orderchild_model> cList, Context mCtx)
    {
        super(mCtx, R.layout.expand_child, cList);
        this.cList = cList;
        this.mCtx = mCtx;
    }



    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // Passing parent with attachToRoot false gives the row the list's layout params while
        // leaving the attaching to the ListView.
        View ListItem = LayoutInflater.from(mCtx).inflate(R.layout.expand_child, parent, false);

        TextView product_name=(TextView)ListItem.findViewById(R.id.pdtname);
        String pdtname=cList.get(position).getprod_name();
        product_name.setText(pdtname);
        Log.d("2nd dapter",pdtname);
        return ListItem;
    }

}
