/*
 * Holds one order line; only the product name and quantity strings are set, by the constructor,
 * while the rate, GST, total and serial-number fields are not assigned in this class, so their
 * getters return null or 0.
 */
package com.calrelia.milmaagents;

import android.util.Log;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

public class orderchild_model {
    String prod_name,qty,basic_rate,gst_per,tot_amt;

    double f,f1=0.00,f2=0.00;
    int slno;
    DateFormat df=new SimpleDateFormat("dd/MM/yyyy");
    public orderchild_model( String prod_name, String qty) {

        this.prod_name=prod_name;
        this.qty=qty;
    }

    public int getslno() {
        return slno;
    }


    public String getprod_name() {
        Log.d("pdtname-child model",prod_name);
        return prod_name;
    }

    public String getqty() {
        return qty;
    }

    public String getbasic_rate() {
        return basic_rate;
    }
    public String getgst_per() {
        return gst_per;
    }
    public String gettot_amt() {
        return tot_amt;
    }

}
