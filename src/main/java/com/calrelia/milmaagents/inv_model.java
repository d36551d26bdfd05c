/*
 * Holds one invoice line as received, keeping quantity, rate, GST percentage and total as strings
 * that inv_listview_adapter formats later.
 */
package com.calrelia.milmaagents;

public class inv_model {
    double rawValue, extraCharge = 0.0, adjustment = 0.0;
    String prod_name;
    String qty;
    String basic_rate;
    String gst_per;
    String tot_amt;
    int slno;
    /**
     * Arguments are stored exactly as given; none is parsed or checked here.
     */
    public inv_model(String pname,String q,String brate,String gstper,String totamt,int s) {
        this.prod_name = pname;
        this.qty = q;
        this.basic_rate = brate;
        this.gst_per = gstper;
        this.tot_amt = totamt;
        this.slno=s;
    }

    public int getslno(){ return slno;}
    public String getprod_name() {
        return prod_name;
    }

    public String getqty() { return qty; }
    public String getbasic_rate() { return basic_rate; }
    public String getgst_per() { return gst_per; }
    public String gettot_amt() { return tot_amt; }

}
