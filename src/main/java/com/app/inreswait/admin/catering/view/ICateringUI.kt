/*
 * Callbacks by which CateringController shows orders and triggers the day's server fetch.
 */
package com.app.inreswait.admin.catering.view

import com.app.inreswait.admin.orders.orderlist.view.Order

/**
 * The catering order list that CateringController feeds.
 */
interface ICateringUI {
    fun updateOrderList(orders: ArrayList<Order>)
    // Asks the controller for the day's orders from the server
    fun getDataFromServer()
}
