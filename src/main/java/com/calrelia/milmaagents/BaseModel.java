/*
 * Holds one ledger row's fields as strings and formats them when they are read. getcr, getdr and
 * getbal parse the value, round it to two places and store that text back in the field. gettr_date
 * reduces the date to its day of the month.
 */
package com.calrelia.milmaagents;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class BaseModel {
    String descn;String acode;String tr_date;String bal;String mgrp; String grp; String cr; String dr;String gid;
    double parsedBal;double parsedCr=0.0;double parsedDr=0.0;
    String trDay;    DateFormat df=new SimpleDateFormat("dd/MM/yyyy");

    public BaseModel(String mgrp, String grp, String tr_date,String descn,String cr,String dr,String gid, String balance) {
        this.tr_date= tr_date;
        this.bal = balance;
        this.mgrp = mgrp;
        this.grp = grp;
        this.cr = cr;
        this.dr = dr;
        this.descn=descn;
        this.gid=gid;
    }
    public String getdescn(){return descn;}

    public String gettr_date(){
        try {

            // If parsing fails, the error is only logged and the last trDay is returned, which is
            // null before any parse has succeeded.
            Date date = new SimpleDateFormat("yyyy-mm-dd").parse(tr_date);
            trDay = new SimpleDateFormat("dd").format(date);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return trDay;
    }
    public String getbal(){
        // Formatting again gives the same text: 130.00 parses back and gives 130.00, so repeated
        // calls return the same value.
        parsedBal=Double.parseDouble (bal);
        bal=String.format("%.2f", new BigDecimal(parsedBal));
        return bal;
    }
    public String getgrp(){
        return grp;
    }

    public String getcr(){
        parsedCr=Double.parseDouble (cr);
        cr=String.format("%.2f", new BigDecimal(parsedCr));
        return cr;
    }

    public String getdr(){
        parsedDr=Double.parseDouble (dr);
        dr=String.format("%.2f", new BigDecimal(parsedDr));
        return dr;
    }

    public String getgid(){
        return gid;
    }
}
