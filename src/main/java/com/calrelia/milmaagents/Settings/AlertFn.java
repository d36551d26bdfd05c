/*
 * Builds a confirmation dialog on a caller-supplied activity that cannot be dismissed by tapping
 * outside it. Its "Yes" button ends every activity in the task and its "No" button closes only the
 * dialog. btn_color then shows the dialog and recolors both of its buttons.
 */
package com.calrelia.milmaagents.Settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.support.v4.app.ActivityCompat;

public class AlertFn extends Activity {
/**
 * Holds the most recent dialog shown by btn_color.
 */
AlertDialog alert;
AlertDialog.Builder builder ;
Activity activity ;
    /**
     * The stored activity is both the dialog's context and the target of finishAffinity.
     */
    public AlertFn(Activity activity) {
        this.activity = activity;
    }




    public void alert_message(String s)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setCancelable(false);
        builder.setMessage(s);

        // "Yes" sits in the negative slot and "No" in the positive slot, so each label gets the
        // color that btn_color applies to that slot.
        builder.setNegativeButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                ActivityCompat.finishAffinity(activity);
            }
        });

        builder.setPositiveButton("No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        btn_color(builder);
    }

    public void btn_color(AlertDialog.Builder builder)
    {
        // AlertDialog.getButton returns buttons only once the dialog has been shown, so create and
        // show must come before any recoloring.
        alert = builder.create();
        alert.show();
        // Buttons
        //Negative Button
        alert.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(Color.parseColor("#FFFFFF"));
        alert.getButton(DialogInterface.BUTTON_NEGATIVE).setBackgroundColor(Color.parseColor("#0b11ef"));

        //Positive Button
        alert.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.parseColor("#FFFFFF"));
        alert.getButton(DialogInterface.BUTTON_POSITIVE).setBackgroundColor(Color.parseColor("#09c6df"));


    }
}
