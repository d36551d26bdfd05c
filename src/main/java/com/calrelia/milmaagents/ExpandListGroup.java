/*
 * Holds one header's date, total and id, which are set only through the three-argument
 * constructor, plus an optional list of child items attached with setItems.
 */
package com.calrelia.milmaagents;

import java.util.ArrayList;

public class ExpandListGroup {

    private String iDate;
    private String tot;
    private String gID;

    /**
     * Items stays null until setItems is called, so a freshly built group returns null here.
     */
    public ArrayList<ExpandListChild> getItems() {
        return Items;
    }

    public void setItems(ArrayList<ExpandListChild> items) {
        Items = items;
    }

    private ArrayList<ExpandListChild> Items;


    public void setTot(String tot) {
    }

    public void setgID(String gID) {
    }

    public void setiDate(String iDate) {
    }

    public ExpandListGroup() {
    }



    public ExpandListGroup(String iDate, String tot, String gID) {
        this.gID = gID;
        this.tot=tot;
        this.iDate=iDate;
    }


    public String getTot() {
        return tot;
    }

    public String getiDate() {
        return iDate;
    }

    public String getgID() {
        return gID;
    }


}
