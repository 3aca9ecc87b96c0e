/*
 * Has public fields only and no constructor, so parsers fill it by field name; every part is text,
 * including pincode.
 */
package com.app.inreswait.admin.orders.orderlist.view;

/**
 * A delivery address as GET /admin/getDeliveryAddress and the order JSON send it (deliveryAddress rows).
 */
public class Address {
    public String _id;
    public String flatNo;
    public String street;
    public String landmark;
    public String city;
    public String pincode;
}
