/*
 * Volley error callback that logs the failure under the "EventError" tag and then passes the same
 * error on to the EventModel it was built with.
 */
package com.app.inreswait.admin.events.listeners

import android.util.Log

import com.android.volley.Response
import com.android.volley.VolleyError
import com.app.inreswait.admin.events.model.EventModel

class EventErrorListener(private val mModel: EventModel) : Response.ErrorListener {

    override fun onErrorResponse(error: VolleyError) {
        Log.i("EventError", error.toString())
        mModel.onEventErrorResponse(error)
    }
}
