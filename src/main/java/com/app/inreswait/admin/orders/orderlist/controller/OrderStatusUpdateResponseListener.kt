/*
 * Volley callback for an order status update. It carries the order id, the table flag and the
 * notify flag through to the controller.
 */
package com.app.inreswait.admin.orders.orderlist.controller

import com.android.volley.Response
import com.app.inreswait.admin.catering.controller.ICateringController

import org.json.JSONObject

/**
 * On a status 200 reply to /client/updateOrderStatus, marks the order synced in the live
 * (isHistory 0) or history (1) table.
 */
class OrderStatusUpdateResponseListener(private val controller: ICateringController, private val id: String,
                                        private val isHistory: Int, private val notify: Boolean) :
    Response.Listener<JSONObject> {

    override fun onResponse(response: JSONObject) {
        // optInt gives 0 when status is missing, so a reply without it changes nothing.
        if (response.optInt("status") == 200)
            controller.updateOrderSyncStatus(id, isHistory, notify)
    }
}
