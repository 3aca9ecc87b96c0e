/*
 * Volley error callback for order requests. The error is logged under the OrderError tag, and the
 * controller, if one was given, is told to show its network error.
 */
package com.app.inreswait.admin.orders.orderlist.controller

import android.app.Activity
import android.util.Log

import com.android.volley.Response
import com.android.volley.VolleyError
import com.app.inreswait.admin.catering.controller.ICateringController

/**
 * Logs a failed order request and, when a controller is given, lets it show the network error.
 */
class OrderErrorListener(val activity: Activity?, private val controller: ICateringController?) :
    Response.ErrorListener {

    override fun onErrorResponse(error: VolleyError?) {
        Log.i("OrderError", error.toString())
        controller?.setNetworkErrorMessage()
    }
}
