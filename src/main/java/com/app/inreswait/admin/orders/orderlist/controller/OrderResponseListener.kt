/*
 * Volley success callback for order list requests. InRestaurantJSONParser turns the JSON array
 * into orders, and the result is passed to the controller unchanged.
 */
package com.app.inreswait.admin.orders.orderlist.controller

import com.android.volley.Response
import com.app.inreswait.admin.catering.controller.ICateringController
import com.app.inreswait.admin.common.InRestaurantJSONParser

import org.json.JSONArray

/**
 * Parses the server's order array and hands the orders to the controller.
 */
class OrderResponseListener(private val controller: ICateringController) : Response.Listener<JSONArray> {

    override fun onResponse(response: JSONArray) {
        val orders = InRestaurantJSONParser.parseOrderList(response)
        controller.notifyDataFromServer(orders)
    }
}
