/*
 * Feeds an ExpandableListView from two parallel lists: each header row shows the date and total of
 * the groups entry at that index, and expanding it shows exactly one child row with the product
 * name from the childItems entry at the same index. Both view methods reuse convertView when the
 * list recycles a row and inflate their layout only when none is given, then rebind the text every
 * time. Tapping a child row only shows a short toast.
 */
package com.calrelia.milmaagents;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public class ExpandListAdapter extends BaseExpandableListAdapter {

    public Activity activity;
    private Context mcontext;


    /**
     * Header data, one entry per group row.
     */
    private ArrayList<ExpandListGroup> groups;
    /**
     * Indexed in step with groups rather than by child position.
     */
    private ArrayList<ExpandListChild> childItems;
    private LayoutInflater layoutInflater;
    private ArrayList<String> schild;

    private ExpandListChild MatchList;
    String str, str1, title;
    String[] temp;

    String strgoala, strgoalb;
    Activity act;
    ExpandableListView ExpandList;
    LayoutInflater inflate;

    public ExpandListAdapter(Context context, ArrayList<ExpandListGroup> groups,
                                                                          ArrayList<ExpandListChild> childItems)
    {
        mcontext = context;
        this.groups = groups;
        this.childItems = childItems;
        layoutInflater = LayoutInflater.from(context);


    }


    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return null;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return 0;
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {





        // Inflate only for a fresh row; a recycled row already holds the expand_child layout, so
        // its text is simply overwritten below.
        if (convertView == null)
        {
            convertView = ((LayoutInflater) mcontext
                    .getSystemService(Activity.LAYOUT_INFLATER_SERVICE))
                    .inflate(R.layout.expand_child, null);
        }


        // childItems must hold at least groups.size() entries, or expanding a later group throws
        // IndexOutOfBoundsException.
        TextView time = (TextView) convertView.findViewById(R.id.time);
        TextView pdtname = (TextView) convertView.findViewById(R.id.pdtname);


        // Each group has a single child, taken from the child list at the group's position
        String prodName=childItems.get(groupPosition).getprod_name();
        Log.d("pdt-adapter",prodName);



        pdtname.setText(prodName);


        // A new listener is set on every bind, replacing the one a recycled row carried; it
        // ignores the positions and only shows a toast.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Toast.makeText(mcontext, "selected ", Toast.LENGTH_SHORT).show();

            }
        });







        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Because the count is one, getChildView is only ever asked for childPosition 0 of each
        // group.
        return 1;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return null;
    }

    @Override
    public int getGroupCount() {
        Log.e("group",""+groups.size());
        // This count decides how many group rows are drawn, and childItems must keep up with it.
        return groups.size();
    }

    @Override
    public void onGroupCollapsed(int groupPosition) {
        super.onGroupCollapsed(groupPosition);
    }

    @Override
    public void onGroupExpanded(int groupPosition) {
        super.onGroupExpanded(groupPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return 0;
    }

    @Override
    public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

        // Same recycling as child rows: inflate once, then rebind date and total on every call.
        if (convertView == null) {
            LayoutInflater inf = (LayoutInflater) mcontext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inf.inflate(R.layout.expand_grouplist, null);
        }




        TextView dateView=(TextView) convertView.findViewById(R.id.tvDate);
        dateView.setText(groups.get(groupPosition).getiDate());

        TextView  lblTot_c=(TextView) convertView.findViewById(R.id.tvTot);
        lblTot_c.setText(groups.get(groupPosition).getTot());




        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        // Ids are reported as unstable, consistent with both id methods returning 0.
        return false;
    }

    @Override
    public boolean isChildSelectable(int arg0, int arg1) {
        // Children report as not selectable; taps on them are handled by the listener that
        // getChildView sets on each child row.
        return false;
    }


}
