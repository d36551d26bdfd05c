/*
 * Holds one cart line: product name, image address, unit name, shift, supply dates and cart id as
 * text, plus rate and quantity, with an amount derived from those two.
 */
package com.calrelia.milmaagents;

public class cart_model {
    /**
     * Stays 0.0 until setamount runs, and is not recomputed when rate or qty are set again later.
     */
    double amt;
    long qty;
    double rate;
    private String name;
    private String dt;
    private String cartid;
    private String shift;
    private String sdateall;
    private String imgURL;
    private String uom_name;
    public String getImgURL(){return imgURL;}
    public void setImgURL(String imgURL){this.imgURL = imgURL;}
    public String getName(){return name;}
    public void setName(String p){this.name = p;}
    public String getShift(){
        return shift;
    }
    public void setShift(String s){
        this.shift = s;
    }
    public String getCartID(){
        return cartid;
    }
    public void setCartID(String s){
        this.cartid = s;
    }
    public Double getRate(){
        return rate;
    }
    public void setRate(double r){
        this.rate = r;
    }
    public long getqty(){
        return qty;
    }
    public void setqty(long q){
        this.qty = q;
    }
    public void setSupplydtall(String s){
        this.sdateall = s;
    }
    public void setUom_name(String uom){this.uom_name=uom;}
    public String getUom_name(){return uom_name;}
    public String getSupplydtall(){
        return sdateall;
    }
    public void setSupplydt(String m){
        this.dt = m;
    }
    public String getSupplydt(){
        return dt;
    }
    /**
     * Multiplies rate by qty at the moment of the call, so call it after both setters; for example
     * rate 24.5 and qty 4 give amt 98.0, with qty widened from long to double.
     */
    public void setamount(){
        this.amt = this.rate * this.qty;
    }
    public Double getamt(){
        return amt;
    }
}
