/*
 * An object request that sends SessionManager's headers on every call. It passes each raw response
 * to keepSession before Volley parses the body, so the session is kept even when parsing fails.
 */
package com.app.inreswait.admin.common

import com.android.volley.NetworkResponse
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.app.inreswait.admin.common.manager.SessionManager

import org.json.JSONObject

/**
 * A JSON object request that carries the session to the server and keeps the one the server sets.
 */
class InRestoJsonObjectRequest(method: Int, url: String, body: JSONObject?,
                               listener: Response.Listener<JSONObject>, errorListener: Response.ErrorListener?)
    : JsonObjectRequest(method, url, body, listener, errorListener) {

    /**
     * The shorter constructor always uses POST; fetches such as the restaurant config pass GET
     * through the full one.
     */
    constructor(url: String, body: JSONObject?, listener: Response.Listener<JSONObject>,
                errorListener: Response.ErrorListener?) : this(Request.Method.POST, url, body, listener, errorListener)

    override fun getHeaders(): MutableMap<String, String> = SessionManager.sessionHeaders()

    /**
     * Called on Volley's worker thread, before the listener or error listener runs.
     */
    override fun parseNetworkResponse(response: NetworkResponse): Response<JSONObject> {
        SessionManager.keepSession(response)
        return super.parseNetworkResponse(response)
    }
}
