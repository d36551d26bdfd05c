/*
 * Fills a list row for each transmodel with the payment amount, the transaction time reformatted
 * for display, bref and the status text. The status text is red for scode "0" and dark green for
 * "2". A new row view is inflated on every getView call, so no colour carries over from a reused
 * view.
 */
package com.calrelia.milmaagents;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class trans_listview_adapter extends ArrayAdapter<transmodel> {

    private Context mCtx;
    private List<transmodel> trList;
    ListView listview;

    FragmentManager fragmentManager;

    public trans_listview_adapter(List<transmodel> trList, Context mCtx, FragmentManager fragmentManager) {
        super(mCtx, R.layout.trans_list_items, trList);
        this.trList = trList;
        this.mCtx = mCtx;
        this.fragmentManager= fragmentManager;

    }

    @Override
    public View getView(int position, View convertView,ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(mCtx);
        View view = inflater.inflate(R.layout.trans_list_items, parent, false);

        TextView pamt =(TextView) view.findViewById(R.id.pamt);
        TextView trdate =(TextView) view.findViewById(R.id.trdate);
        TextView bref =(TextView) view.findViewById(R.id.bref);
        TextView pstatus =(TextView) view.findViewById(R.id.status);

        transmodel model = trList.get(position);
        String scode =model.getScode();
        
        // Turns a 24-hour "yyyy-MM-dd HH:mm:ss" stamp into day/month with 12-hour time and an
        // AM/PM marker. A stamp that does not parse shows as empty text.
        String trdt = changedateformat(model.getTrdate(), "yyyy-MM-dd HH:mm:ss","dd/MM hh:mm a");
        pamt.setText(model.getPayamt());
        trdate.setText(trdt);
        bref.setText(model.getBref());

        // Any other scode keeps the text colour set in the row layout. scode must be non-null,
        // since equals is called on it.
        if (scode.equals("0")){
            pstatus.setTextColor(Color.parseColor("#ff0000"));
        } else if ((scode.equals("2"))) {
                pstatus.setTextColor(Color.parseColor("#006400"));
        }
        
        pstatus.setText(model.getPstatus());

        return view;
    }

    /**
     * Parses with one pattern and formats with the other in the default locale. Any failure is
     * logged and returns "", so callers never get null.
     */
    public String changedateformat(String input_date, String in_format, String out_format) {
        String mDate ="";
        try {
            SimpleDateFormat s = new SimpleDateFormat(in_format);
            Date d = s.parse(input_date);
            SimpleDateFormat s2 = new SimpleDateFormat(out_format);
            mDate = s2.format(d);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return mDate;
    }

}
