/*
 * The contract by which CateringController serves the catering screen: cache reads, server fetches
 * for a time range, and status changes. It also covers syncing and history storage for orders that
 * leave the live list.
 */
package com.app.inreswait.admin.catering.controller

import com.app.inreswait.admin.orders.orderlist.view.Order
import com.app.inreswait.admin.orders.orderlist.view.OrderItems

import org.json.JSONObject

/**
 * What the catering screen and the order listeners ask of CateringController.
 */
interface ICateringController {
    fun onCreate()
    // Reads the cached catering orders and posts them to the UI
    fun getDataFromDB()
    fun getDataFromServer(from: Long, to: Long)
    fun notifyDataFromServer(orderList: ArrayList<Order>)
    fun updateOrderList(orderList: ArrayList<Order>)
    /**
     * CateringFragment passes the estimate slot and cancel reason here (0 when unused), with
     * manualTimeEntry false and toSendUINotification true.
     */
    fun updateOrderStatus(id: String, status: Int, cancel_reason: Int, est_time: Int, manualTimeEntry: Boolean,
                          toSendUINotification: Boolean)
    fun updateOrderStatus(requestBody: JSONObject)
    fun updateOrderSyncStatus(mId: String, mIsHistory: Int, toSendUINotification: Boolean)
    fun saveToHistoryOrderDB(orderList: ArrayList<Order>)
    fun storeHistoryOrderItems(orderItems: ArrayList<OrderItems>, id: String)
    fun handleGCMNotifier()
    fun setNetworkErrorMessage()
}
