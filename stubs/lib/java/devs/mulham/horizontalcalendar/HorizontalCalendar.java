// A small stand-in for the HorizontalCalendar library (not the library's code), written from its
// caller in this app (Indent). build() fills the ViewGroup with the given id (a
// HorizontalScrollView in activity_indent) with one tappable day per date of the range; tapping a
// day marks it and tells the listener.
package devs.mulham.horizontalcalendar;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import devs.mulham.horizontalcalendar.utils.HorizontalCalendarListener;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class HorizontalCalendar {
    private HorizontalCalendarListener listener;
    private TextView selected;

    public void setCalendarListener(HorizontalCalendarListener listener) {
        this.listener = listener;
    }

    public static class Builder {
        private final Activity activity;
        private final int viewId;
        private Calendar start, end;
        private int onScreen = 5;

        public Builder(Activity activity, int viewId) {
            this.activity = activity;
            this.viewId = viewId;
        }

        public Builder range(Calendar startDate, Calendar endDate) {
            start = startDate;
            end = endDate;
            return this;
        }

        public Builder datesNumberOnScreen(int n) {
            onScreen = n;
            return this;
        }

        public HorizontalCalendar build() {
            final HorizontalCalendar hc = new HorizontalCalendar();
            // Any ViewGroup at this id is filled with plain TextViews, one per day. The library
            // instead expects its own HorizontalCalendarView there.
            ViewGroup host = (ViewGroup) activity.findViewById(viewId);
            host.removeAllViews();
            LinearLayout row = new LinearLayout(activity);
            row.setOrientation(LinearLayout.HORIZONTAL);
            host.addView(row);
            int width = activity.getResources().getDisplayMetrics().widthPixels / onScreen;
            SimpleDateFormat fmt = new SimpleDateFormat("EEE\ndd\nMMM");
            SimpleDateFormat day = new SimpleDateFormat("yyyyMMdd");
            Calendar c = (Calendar) start.clone();
            for (int i = 0; day.format(c.getTime()).compareTo(day.format(end.getTime())) <= 0; i++) {
                final Calendar date = (Calendar) c.clone();
                final int position = i;
                TextView tv = new TextView(activity);
                tv.setText(fmt.format(date.getTime()));
                tv.setGravity(Gravity.CENTER);
                tv.setClickable(true);
                tv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (hc.selected != null) hc.selected.setBackgroundColor(Color.TRANSPARENT);
                        hc.selected = (TextView) v;
                        v.setBackgroundColor(Color.parseColor("#BBDEFB"));
                        hc.listener.onDateSelected(date, position);
                    }
                });
                row.addView(tv, new LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT));
                c.add(Calendar.DATE, 1);
            }
            return hc;
        }
    }
}
