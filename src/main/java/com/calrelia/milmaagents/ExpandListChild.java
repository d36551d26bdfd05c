/*
 * Carries one product line as a set of strings plus an integer maximum, filled once through the
 * full constructor and read back through getters. Only getSdt derives anything: it reformats the
 * stored sdt into a two-digit day, while getSdt_full returns the raw stored value.
 */
package com.calrelia.milmaagents;

import java.text.SimpleDateFormat;

public class ExpandListChild {

    private String prod_name;
    private String prod_code;
    private String indgid;
    private String rate;
    private String tot;
    private String sdt;
    private String sft;
    private String gid;
    private String remark;
    private String s1;
    private String s2;
    private String ind_qty;
    private String uom;
    private int maxval;



    public ExpandListChild() {
    }



    /**
     * The argument order differs from the field order (ind_qty comes third, maxval comes before
     * uom), so callers must follow this signature, not the field list.
     */
    public ExpandListChild(String prod_name, String prod_code,String ind_qty,String indgid,String rate,String tot,String sdt,String sft,String gid,String remark,String s1,String s2,int maxval,String uom) {
        this.prod_name = prod_name;

        this.prod_code=prod_code;
        this.ind_qty=ind_qty;
        this.indgid=indgid;
        this.rate=rate;
        this.tot=tot;
        this.sdt=sdt;
        this.sft=sft;
        this.gid=gid;
        this.remark=remark;
        this.s1=s1;
        this.s2=s2;
        this.maxval=maxval;
        this.uom=uom;

    }


    public String getprod_name() {
        return prod_name;
    }

    public String getprod_code() {
        return prod_code;
    }
    public String getind_qty() {
        return ind_qty;
    }

    public String getIndgid() {
        return indgid;
    }

    public String getRemark() {
        return remark;
    }
    public String getGid() {
        return gid;
    }
    public String getRate() {
        return rate;
    }
    public String getTot() {
        return tot;
    }

    public String getSft() {
        return sft;
    }
    public String getSdt_full() {
        return sdt;
    }

    public String getS1() {
        return s1;
    }
    public String getS2() {
        return s2;
    }
    public int getMaxval() {
        return maxval;
    }
    public String getUom() {
        return uom;
    }
    /**
     * Parses sdt with the input pattern and formats only the day-of-month field as two digits; any
     * exception, such as a string that doesn't fit the pattern, yields an empty string instead of
     * failing the caller.
     */
    public String getSdt() {
        String dayOfMonth = "";
        try {
            SimpleDateFormat input = new SimpleDateFormat("yyyy-mm-dd");
            SimpleDateFormat output = new SimpleDateFormat("dd");
            dayOfMonth = output.format(input.parse(sdt));
        }catch (Exception e)
         {
             e.printStackTrace();
             dayOfMonth = "";
         }
         return dayOfMonth;
    }


}
