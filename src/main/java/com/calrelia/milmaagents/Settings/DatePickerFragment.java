/*
 * Shows a date picker that opens on today and limits choices to a window whose length in days is
 * read from a text view. When the user picks a date, it writes the date in UK short format into a
 * second text view. It also keeps that text in formattedDate and a commonFn-converted copy in
 * DbDate; both are public fields. The views and strings must be supplied through the same-named
 * setup method before the dialog is created.
 */
package com.calrelia.milmaagents.Settings;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.DatePicker;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DatePickerFragment extends DialogFragment
        implements DatePickerDialog.OnDateSetListener {
TextView tvmax;

/**
 * Declared void, so this is an ordinary method and not a constructor; it must be called before
 * onCreateDialog runs, because both dialog callbacks read the views it stores.
 */
public void DatePickerFragment(TextView txtmaxddate , TextView supply_dt , String dateformat,String formdate){
    tvmax=txtmaxddate;
    tsupply_dt =  supply_dt;
    formattedDate =dateformat;
    DbDate = formdate;

}

    commonFn fn ;
    TextView tsupply_dt;
    public String formattedDate,DbDate;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {


        final Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);



        DatePickerDialog dialog = new DatePickerDialog(getActivity()  ,DatePickerDialog.THEME_HOLO_LIGHT, this, year, month ,day );
        // The text must parse as an integer, or Integer.parseInt throws NumberFormatException
        // before any dialog is returned.
        int days_max = Integer.parseInt(tvmax.getText().toString());
        Calendar maxdate = Calendar.getInstance();
        maxdate.add(Calendar.DAY_OF_MONTH,days_max);
        dialog.getDatePicker().setMaxDate(maxdate.getTimeInMillis());
        int mindays_max = (-1)*days_max;

        // Adding the negated count to the same calendar returns it to the present moment. For
        // example, 7 sets the maximum to now plus 7 days and the minimum back to now.
        maxdate.add(Calendar.DAY_OF_MONTH,mindays_max);


        dialog.getDatePicker().setMinDate(maxdate.getTimeInMillis());





        // Create a new instance of DatePickerDialog and return it
        return dialog;

    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {


        Calendar cal = Calendar.getInstance();
        // Zeroing first clears the milliseconds, which the six-argument set leaves untouched. The
        // chosen date is then exactly midnight.
        cal.setTimeInMillis(0);
        cal.set(year, month, day, 0, 0, 0);
        Date chosenDate = cal.getTime();
        // Display Selected date in TextView

        DateFormat df_short_uk = DateFormat.getDateInstance(DateFormat.SHORT, Locale.UK);
        // UK short format yields day/month/year with two-digit day and month.
        formattedDate = df_short_uk.format(chosenDate);

        fn = new commonFn();
        // DbDate holds commonFn's conversion of the displayed text, so holders can read both forms
        // after a selection.
        DbDate = fn.changedateformat(formattedDate,"dd/mm/yyyy","yyyy-mm-dd");


        tsupply_dt.setText("Supply Date :"+formattedDate+"  ");

    }
}
