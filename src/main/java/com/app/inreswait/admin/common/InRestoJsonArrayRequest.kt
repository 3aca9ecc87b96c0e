/*
 * An array request that sends SessionManager's headers on every call. It hands each raw response
 * to keepSession before Volley parses the body, so the session is kept whether or not parsing
 * succeeds.
 */
package com.app.inreswait.admin.common

import com.android.volley.NetworkResponse
import com.android.volley.Response
import com.android.volley.toolbox.JsonArrayRequest
import com.app.inreswait.admin.common.manager.SessionManager

import org.json.JSONArray

/**
 * A JSON array request that carries the session to the server and keeps the one the server sets.
 */
class InRestoJsonArrayRequest(method: Int, url: String, body: JSONArray?,
                              listener: Response.Listener<JSONArray>, errorListener: Response.ErrorListener?)
    : JsonArrayRequest(method, url, body, listener, errorListener) {

    /**
     * Every header comes from SessionManager; none of Volley's defaults are merged in.
     */
    override fun getHeaders(): MutableMap<String, String> = SessionManager.sessionHeaders()

    override fun parseNetworkResponse(response: NetworkResponse): Response<JSONArray> {
        // Runs on Volley's worker thread, before the listener sees the result.
        SessionManager.keepSession(response)
        return super.parseNetworkResponse(response)
    }
}
