/*
 * Holds a tax line's name, amount and rate. The constructor sets all three, and nothing derives
 * one value from another.
 */
package com.app.inreswait.admin.orders.orderlist.view;

/**
 * A tax line of an order (orderTaxes rows).
 */
public class Taxes {
    public String name;
    public double amount;
    public double percent;

    public Taxes(String name, double amount, double percent) {
        this.name = name;
        this.amount = amount;
        this.percent = percent;
    }
}
