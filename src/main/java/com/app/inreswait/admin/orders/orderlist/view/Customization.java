/*
 * The two flags describe the group's rules. custItems holds the options picked and stays null
 * until something sets it.
 */
package com.app.inreswait.admin.orders.orderlist.view;

import java.util.ArrayList;

/**
 * A customization group of a menu item (menuCustomizations rows) with the choices taken.
 */
public class Customization {
    public String mId;
    public String cust_name;
    public boolean isMandatory;
    public boolean isMultiselect;
    public ArrayList<CustItem> custItems;
}
