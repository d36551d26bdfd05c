/*
 * Holds one transaction row, with every value kept as the string read from the JSON reply; bill
 * creates the rows and bill_listview_adapter reads them through the getters.
 */
package com.calrelia.milmaagents;

public class bill_model {
  String prod_name,invno,inv_date,iqty,rqty,gid,type,net_amt;
    double f1=0;


    /**
     * The parameter order differs from the field order. Because every parameter is a String,
     * passing values in the wrong position compiles without error and shows the values under the
     * wrong columns.
     */
    public bill_model(String inv_date,String invno,String prod_name,String iqty, String rqty,String net_amt,String gid,String type) {
            this.prod_name = prod_name;
            this.iqty = iqty;
            this.rqty = rqty;
            this.invno = invno;
            this.inv_date = inv_date;
            this.net_amt = net_amt;
            this.gid = gid;
            this.type = type;

    }

    public String getprod_name() {
        return prod_name;
    }

    public String getiqty() {
        return iqty;
    }

    public String getrqty() {
        return rqty;
    }

    public String getinvno() {
        return invno;
    }

    public String getNet_amt() { return net_amt; }

    public String getinvdate() { return inv_date; }

    public String getgid() { return gid; }

    public  String gettype() { return type; }
}
