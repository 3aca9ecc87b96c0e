/*
 * Holds one ordered menu item. The constructor takes the core fields, and the three POS codes are
 * set afterwards through their setters; they stay null until then.
 */
package com.app.inreswait.admin.orders.orderlist.view;

import java.util.ArrayList;

/**
 * One ordered menu item with its add-ons and customizations; posId, idineSitemId and UOM are the
 * item's codes in the iDine POS.
 */
public class OrderItems {
    public String _id;
    public String menuItem;
    public double cost;
    public int quantity;
    public int status;
    public ArrayList<AddOn> addons;
    public ArrayList<Customization> customizations;
    public String posId;
    public String idineSitemId;
    public String UOM;

    public OrderItems(String _id, String menuItem, double cost, int quantity, int status,
                      ArrayList<AddOn> addons, ArrayList<Customization> customizations) {
        this._id = _id;
        this.menuItem = menuItem;
        this.cost = cost;
        this.quantity = quantity;
        this.status = status;
        // Both lists are stored as given and may be null.
        this.addons = addons;
        this.customizations = customizations;
    }

    public void setPosId(String posId) {
        this.posId = posId;
    }

    public void setIdineSitemId(String idineSitemId) {
        this.idineSitemId = idineSitemId;
    }

    /**
     * The setter's name differs from the field it writes, which is UOM.
     */
    public void setIdineUOM(String uom) {
        this.UOM = uom;
    }
}
