/*
 * Keeps one Volley queue for the whole process and the static base URL every request is built
 * from.
 */
package com.app.inreswait.admin.common.manager

import android.content.Context

import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.toolbox.Volley
import com.app.inreswait.admin.InRestoWaitApplication

/**
 * Holds the one Volley queue of the app and the base URL of the server.
 */
class InRestoNetworkRequestManager private constructor(context: Context) {

    /**
     * Built from the application context, so the queue never holds an activity.
     */
    private val requestQueue: RequestQueue = Volley.newRequestQueue(context.applicationContext)

    fun <T> sendRequest(request: Request<T>) {
        requestQueue.add(request)
    }

    companion object {
        @JvmField
        var serverURL: String? = null
        private var sInstance: InRestoNetworkRequestManager? = null

        @JvmStatic
        @Synchronized
        fun getInstance(context: Context?): InRestoNetworkRequestManager {
            if (sInstance == null) {
                sInstance = InRestoNetworkRequestManager(context ?: InRestoWaitApplication.getInstance())
            }
            return sInstance!!
        }
    }
}
