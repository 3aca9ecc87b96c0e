/*
 * Holds one chosen option, with its own quantity and cost, as public fields.
 */
package com.app.inreswait.admin.orders.orderlist.view;

/**
 * One choice taken inside a Customization (custItems rows).
 */
public class CustItem {
    public String mId;
    public String name;
    public int quantity;
    public double cost;
}
