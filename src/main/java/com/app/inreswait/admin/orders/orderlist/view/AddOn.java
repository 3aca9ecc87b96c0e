/*
 * Holds one add-on line as public mutable fields only, filled in directly by the code that builds
 * the order.
 */
package com.app.inreswait.admin.orders.orderlist.view;

/**
 * An add-on ordered with a menu item (menuAddOns rows).
 */
public class AddOn {
    public String mId;
    public String name;
    public int quantity;
    public double cost;
    public String posId;
}
