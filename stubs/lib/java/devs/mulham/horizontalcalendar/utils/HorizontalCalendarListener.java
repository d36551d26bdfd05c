// A small stand-in for the HorizontalCalendar library (not the library's code), written from its
// caller in this app (Indent).
package devs.mulham.horizontalcalendar.utils;

import java.util.Calendar;

public abstract class HorizontalCalendarListener {
    public abstract void onDateSelected(Calendar date, int position);
}
