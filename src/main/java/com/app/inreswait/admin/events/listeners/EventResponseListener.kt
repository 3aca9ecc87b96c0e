/*
 * Volley success callback for a JSON array: it logs the raw response, turns it into an event list
 * through InRestaurantJSONParser, and hands that list to the EventModel given at construction.
 */
package com.app.inreswait.admin.events.listeners

import android.util.Log

import com.android.volley.Response
import com.app.inreswait.admin.common.InRestaurantJSONParser
import com.app.inreswait.admin.events.model.EventModel

import org.json.JSONArray

class EventResponseListener(private val mModel: EventModel) : Response.Listener<JSONArray> {

    override fun onResponse(response: JSONArray) {
        Log.i(TAG, "Response" + response)
        val events = InRestaurantJSONParser.parseEventList(response)
        mModel.onEventListResponse(events)
    }

    companion object {
        private val TAG = "EventResponseListener"
    }
}
