/*
 * Holds one product row for the saved list: its name, code, group id and rate, each kept as the
 * string it was given.
 */
package com.calrelia.milmaagents;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

public class save_model {
    double f,f1=0.0,f2=0.0;
    DateFormat df = new SimpleDateFormat("dd/MM/yyyy");

    int slno;
    String prod_name, pcode, pgid,basic_rate,qty,tot_amt,gst_per;

    /**
     * Parameter order is name, code, group id, rate. savelist passes final_rate as the rate, and
     * saved_listview_adapter later parses it with Double.parseDouble.
     */
    public save_model(String prod_name, String pcode, String pgid, String basic_rate) {
        this.prod_name = prod_name;
        this.pgid = pgid;
        this.basic_rate = basic_rate;
        this.pcode = pcode;
    }

    public int getslno() {
        return slno;
    }

    public String getprod_name() {
        return prod_name;
    }

    public String getprod_code() {
        return pcode;
    }

    public String getpgid() {
        return pgid;
    }

    public String getqty() {
        return qty;
    }

    public String getbasic_rate() {
        return basic_rate;
    }

    public void setpgid(String pgid) {
        this.pgid = pgid;
    }

    public String getgst_per() { return gst_per; }

    public String gettot_amt(){
        return tot_amt;
    }
}
