/*
 * Plain data holder for one catalogue product: six text fields, a spinner group number and an
 * optional cart array. The fields stay null or zero until their setters are called.
 */
package com.calrelia.milmaagents;

/**
 * One product card of the catalogue, filled by show_products and shown by productsAdapter.
 * getCartarray never returns null, because the adapter passes it to Arrays.asList.
 */
public class products_model {
    private String name, rate, code, supplydt, sub_grp, imgURL;
    private int spinnerGrp;
    private String[] cartarray;

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getRate() { return rate; }
    public void setRate(String rate) { this.rate = rate; }
    public String getCode() { return code; }
    public void setCode(String code) { this.code = code; }
    public String getSupplydt() { return supplydt; }
    public void setSupplydt(String supplydt) { this.supplydt = supplydt; }
    public String getSub_grp() { return sub_grp; }
    public void setSub_grp(String sub_grp) { this.sub_grp = sub_grp; }
    public String getImgURL() { return imgURL; }
    public void setImgURL(String imgURL) { this.imgURL = imgURL; }
    public int getSpinnerGrp() { return spinnerGrp; }
    public void setSpinnerGrp(int spinnerGrp) { this.spinnerGrp = spinnerGrp; }
    /**
     * When no array was set, a new empty array is returned on each call while the field itself
     * stays null, so callers can iterate or take the length without a check.
     */
    public String[] getCartarray() { return cartarray == null ? new String[0] : cartarray; }
    public void setCartarray(String[] cartarray) { this.cartarray = cartarray; }
}
