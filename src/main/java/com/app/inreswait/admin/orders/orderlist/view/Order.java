/*
 * Holds one order as public fields: customer details, status with its timestamps, costs, delivery
 * details, and the ordered items and taxes. Two constructors serve two sources: the no-argument
 * one is for parsing, and the other is for building an order in code. The second sets only the
 * core fields and leaves the rest at their defaults.
 */
package com.app.inreswait.admin.orders.orderlist.view;

import java.util.ArrayList;
import java.util.Date;

/**
 * A delivery or catering order as the server sends it (Gson fills the fields by name) and as
 * CateringController stores it in orderList / orderHistoryList. Status: 0 new, 1 accepted,
 * 2 dispatched, 3 delivered, 4 cancelled.
 */
public class Order {
    public String _id;
    public String orderID;
    public String localId;
    public String userId;
    public String username;
    public String useremail;
    public String userphoneno;
    public int status;
    public int oldStatus;
    // Orders from the server are in sync with it; a local edit not yet sent is 0.
    public int synced = 1;
    public double cost;
    public int payment_type;
    public double delivery_cost;
    public double packaging_cost;
    public String addressId;
    public Address address;
    public int source;
    public int est_delv_time;
    public int cancel_reason;
    // 4 = catering pickup, 5 = catering delivery
    public int type;
    public Date time;
    public Date accepted_time;
    public Date dispatched_time;
    public Date delv_time;
    public Date cnl_time;
    // Epoch 0 until set; saveToOrderDB stamps such rows with the save time.
    public Date modified_time = new Date(0);
    public Date orderForLater;
    public String orderTakenBy;
    public String comments;
    public double prepaidAmount;
    public String driver_name;
    public String driver_phno;
    public String delivery_id;
    public String tracking_link;
    public int billPndg;
    public int state;
    public int vendor;
    public int etp;
    public String serviceable;
    public String outletName;
    /**
     * This list is initialised so an order from the no-argument constructor never has a null item
     * list; taxes has no such default and stays null until set.
     */
    public ArrayList<OrderItems> orderItems = new ArrayList<>();
    public ArrayList<Taxes> taxes;

    /** Used by Gson, so the defaults above apply to parsed orders too. */
    public Order() {
    }

    /**
     * Fields this constructor does not take keep their defaults: synced is 1, modified_time is
     * epoch 0, and the rest are zero or null.
     */
    public Order(String _id, String userId, String username, String useremail, Address address,
                 String addressId, Date time, ArrayList<OrderItems> orderItems, int status,
                 double cost, int payment_type, String userphoneno) {
        this._id = _id;
        this.userId = userId;
        this.username = username;
        this.useremail = useremail;
        this.address = address;
        this.addressId = addressId;
        this.time = time;
        // Never null: the item writers walk the list directly.
        this.orderItems = orderItems != null ? orderItems : new ArrayList<OrderItems>();
        this.status = status;
        this.cost = cost;
        this.payment_type = payment_type;
        this.userphoneno = userphoneno;
    }
}
