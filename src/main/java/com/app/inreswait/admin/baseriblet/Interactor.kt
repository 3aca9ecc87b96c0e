/*
 * Base of a screen's logic, typed by the Router it navigates with. Subclasses supply getRouter and
 * may override the two hooks. Each fetch builds its URL from
 * InRestoNetworkRequestManager.serverURL plus an id from RestaurantPrefrence, sends it on the
 * shared queue, and stores the result in the application's preferences. It then reports back by
 * navigating, or by calling onNoEmployees or onFetchPreferenceResponse. Every network failure is
 * logged and shown as a long toast.
 */
package com.app.inreswait.admin.baseriblet

import android.app.Activity
import android.util.Log

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyError
import com.app.inreswait.admin.InRestoWaitApplication
import com.app.inreswait.admin.common.InRestaurantCommonResultData
import com.app.inreswait.admin.common.InRestoJsonArrayRequest
import com.app.inreswait.admin.common.InRestoJsonObjectRequest
import com.app.inreswait.admin.common.RestaurantPrefrence
import com.app.inreswait.admin.common.ToastHelper
import com.app.inreswait.admin.common.manager.InRestoNetworkRequestManager
import com.app.inrestowait.R

import org.json.JSONArray
import org.json.JSONObject

/** The logic of a screen; shared server calls of the login flow live here. */
abstract class Interactor<R : Router>(router: R) {

    /**
     * Subclasses return their own router; the employee fetch opens the employee login through it.
     */
    abstract fun getRouter(): R

    /**
     * Called only when the employee list comes back empty; the default does nothing.
     */
    open fun onNoEmployees() {}

    open fun onFetchPreferenceResponse(value: Boolean) {}

    /** Fetches the outlet's employees: some are kept for the employee login, none go on without them. */
    fun getEmployees(activity: Activity) {
        val outletId = RestaurantPrefrence(InRestoWaitApplication.getInstance()).masterRestId
        // For example, base + "/admin/getEmployees?outletId=" + "42" gives a GET of that outlet's
        // employees.
        val url = InRestoNetworkRequestManager.serverURL + API_EMPLOYEES + outletId
        val request = InRestoJsonArrayRequest(Request.Method.GET, url, null, Response.Listener { response: JSONArray ->
            if (response.length() > 0) {
                // Saved as the raw JSON array text, which the employee login reads back under
                // EMPLOYEES.
                InRestoWaitApplication.getInstance().setSharedPreferenceItem(EMPLOYEES, response.toString())
                getRouter().showEmployeeLogin(activity)
            } else {
                onNoEmployees()
            }
        }, Response.ErrorListener { error -> handleVolleyErrorResponse(error, activity) })
        InRestoNetworkRequestManager.getInstance(activity).sendRequest(request)
    }

    /** Fetches the config of the chosen restaurant and keeps what the app reads from it. */
    fun fetchRestaurantConfig(activity: Activity) {
        val restId = RestaurantPrefrence(InRestoWaitApplication.getInstance()).restId
        val url = InRestoNetworkRequestManager.serverURL + API_CONFIG + restId
        val request = InRestoJsonObjectRequest(Request.Method.GET, url, null, Response.Listener { response: JSONObject ->
            val config = response.optJSONObject("config")
            // A reply without a "config" object reports false and saves nothing.
            if (config == null) {
                onFetchPreferenceResponse(false)
                return@Listener
            }
            val application = InRestoWaitApplication.getInstance()
            // A missing "tabs" array saves "", and isTabEnabled then finds no tab. For example,
            // ["orders","catering"] is saved as "orders,catering".
            val tabs = config.optJSONArray("tabs") ?: JSONArray()
            application.setSharedPreferenceItem(InRestaurantCommonResultData.ENABLED_TABS,
                (0 until tabs.length()).joinToString(",") { tabs.getString(it) })
            // A missing colour is saved as "", which ReserveActivity.setStatusBarColor treats as
            // no tint.
            application.setSharedPreferenceItem(InRestaurantCommonResultData.GUEST_PREF_ACTION_BAR_COLOR,
                config.optString("actionBarColor"))
            // the POS order's shortcode and cashier code (IDinePosRequest.openOrderInPos)
            application.setSharedPreferenceItem("idineInfSC", config.optString("idineInfSC"))
            application.setSharedPreferenceItem("idineCashCd", config.optString("idineCashCd"))
            // Reports true only after every value above has been written.
            onFetchPreferenceResponse(true)
        }, Response.ErrorListener { error ->
            handleVolleyErrorResponse(error, activity)
            // A network failure shows the toast and also reports false, so the screen can always
            // leave its waiting state.
            onFetchPreferenceResponse(false)
        })
        InRestoNetworkRequestManager.getInstance(activity).sendRequest(request)
    }

    /**
     * The error may be null; it is only logged, and the same connection-failure toast is shown for
     * every cause.
     */
    fun handleVolleyErrorResponse(error: VolleyError?, activity: Activity) {
        Log.e("Interactor", "request failed", error)
        ToastHelper.showFailToast(activity, R.string.could_not_connect)
    }

    companion object {
        /** Preference that keeps the fetched employees (a JSON array) for the employee login. */
        const val EMPLOYEES = "employees"
        private const val API_EMPLOYEES = "/admin/getEmployees?outletId="
        private const val API_CONFIG = "/admin/getRestaurantConfig?restId="
    }
}
