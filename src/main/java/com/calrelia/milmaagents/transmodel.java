/*
 * Holds the six strings of one payment transaction, as given to the constructor, for
 * trans_listview_adapter to show in one list row; scode is the value that chooses the status
 * colour.
 */
package com.calrelia.milmaagents;

public class transmodel {

    /**
     * Values are stored exactly as passed, with no checks or conversion; trdate must match the
     * adapter's input pattern to be shown.
     */
    String payid,payamt,pstatus,trdate,bref,scode;
    public transmodel(String payid, String payamt, String pstatus, String trdate, String bref,String scode) {
        this.payid        = payid;
        this.payamt       = payamt;
        this.pstatus      = pstatus;
        this.trdate       = trdate  ;
        this.bref         = bref  ;
        this.scode        = scode  ;
    }

    public String getPayid() {
        return payid;
    }
    public String getPayamt() {
        return payamt;
    }
    public String getPstatus() {
        return pstatus;
    }
    public String getBref() {
        return bref;
    }

    public String getTrdate() {
        return trdate;
    }

    public String getScode() {
        return scode;
    }

}
