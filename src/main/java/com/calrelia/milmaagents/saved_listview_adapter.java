/*
 * Shows save_model rows as checkable product lines and keeps one list, shared by all rows, of the
 * group ids the user has checked. getView builds a fresh row on every call without reusing
 * convertView. It labels the row as code-name, shows the rate parsed as a double, and attaches a
 * click listener that toggles the row. Checking adds the row's group id to Gid and str; unchecking
 * removes it from Gid only.
 */
package com.calrelia.milmaagents;

import android.content.Context;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class saved_listview_adapter extends ArrayAdapter<save_model> {

    private List<save_model> saveList;
    private Context mCtx;
    FragmentManager fragmentManager;
    /**
     * Public so the owner can read the checked group ids; the contains check before adding keeps
     * each id at most once.
     */
    public ArrayList<String> Gid = new ArrayList<String>();
    ListView listview;
    String gid;
    String value;
    /**
     * Only ever appended to, so it records every time an id is added to Gid. Checking g1,
     * unchecking it and checking it again leaves Gid as [g1] but str as "g1g1".
     */
    StringBuilder str = new StringBuilder();
    int i = 0;

    int[] intArray = new int[120];


    public saved_listview_adapter(List<save_model> saveList, Context mCtx, FragmentManager fragmentManager) {
        super(mCtx, R.layout.saved_item, saveList);
        this.saveList = saveList;
        this.mCtx = mCtx;
        this.fragmentManager = fragmentManager;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        LayoutInflater layoutInflater = LayoutInflater.from(mCtx);
        // A new row always starts unchecked with its rate shown, whatever Gid holds for its group
        // id.
        final View listViewItem = layoutInflater.inflate(R.layout.saved_item, parent, false);
        // Gid and str are created once with the adapter and shared by every row, so the checked
        // ids survive redraws and scrolling.
        final CheckedTextView name = listViewItem.findViewById(R.id.name);
        final TextView rate = listViewItem.findViewById(R.id.rate);

        //getting the item for the specified position
        final save_model save_model = saveList.get(position);

        final String value = save_model.getpgid();

        name.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (name.isChecked()) {

                    // Rows that share a group id share one Gid entry. Unchecking either row
                    // removes the entry while the other row still shows its check mark.
                    boolean b = Gid.contains(value);
                    Log.d("value_check",""+b);
                    if(b){
                        Gid.remove(value);
                    }

                    name.setCheckMarkDrawable(0);
                    name.setChecked(false);
                    // Restores the rate text the row was bound with; a rate of "25" shows as
                    // "25.0", and a non-numeric rate throws NumberFormatException.
                    rate.setText("" + Double.parseDouble(save_model.getbasic_rate()));
                }

                else {
                    if (!Gid.contains(value)) {
                        Gid.add(value);
                        str.append(value);

                    }
                    // While a row is checked, its rate text is replaced by the group id.
                    rate.setText(value);
                    name.setCheckMarkDrawable(R.drawable.downarrowblue);
                    name.setChecked(true);
                }
                Toast.makeText(mCtx, ""+Gid, Toast.LENGTH_SHORT).show();
                Log.d("gid",""+Gid);
                Log.d("str",""+str);
            }
        });

        //binding the data with the views
        name.setText(save_model.getprod_code() + "-" + save_model.getprod_name());
        rate.setText("" + Double.parseDouble(save_model.getbasic_rate()));


        return listViewItem;
    }
}
