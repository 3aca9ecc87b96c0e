/*
 * Stateless helpers that read the application's preferences through its singleton, each with a
 * resource default where a value may be unset. setServerUrl writes the request manager's static
 * base URL, which every request builder reads. The delivery address path goes from the network to
 * Gson, then a database write on DatabaseThread, then the callback on the UI thread.
 */
package com.app.inreswait.admin.common

import android.app.Activity
import android.content.Context
import android.content.pm.ShortcutManager
import android.net.ConnectivityManager

import com.android.volley.Request
import com.android.volley.Response
import com.app.inreswait.admin.InRestoWaitApplication
import com.app.inreswait.admin.common.manager.InRestoNetworkRequestManager
import com.app.inreswait.admin.database.DatabaseThread
import com.app.inreswait.admin.database.DatabaseUtils
import com.app.inreswait.admin.orders.orderlist.view.Address
import com.app.inrestowait.R
import com.google.gson.Gson

import org.json.JSONObject

object InResturantUtility {

    /** The preference that holds the POS's base URL; the pos_url resource is its default. */
    private const val POS_URL = "localIpUrl"
    private const val API_DELIVERY_ADDRESS = "/admin/getDeliveryAddress?addressId="

    fun isNetworkAvailable(): Boolean {
        val manager = InRestoWaitApplication.getInstance()
            .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // No active network gives null, which reads as false.
        return manager.activeNetworkInfo?.isConnected == true
    }

    fun getLocalIpUrl(): String {
        val application = InRestoWaitApplication.getInstance()
        // An empty or missing preference falls back to the pos_url resource.
        return application.getSharedPreferenceItem(POS_URL).ifEmpty { application.getString(R.string.pos_url) }
    }

    /**
     * Points the request manager at the server saved under "url" (chosen in ServerSelection), else the default.
     */
    fun setServerUrl() {
        val application = InRestoWaitApplication.getInstance()
        // Application.onCreate calls this once. It must run again after "url" changes, because
        // later requests read only the static field.
        InRestoNetworkRequestManager.serverURL =
            application.getSharedPreferenceItem("url").ifEmpty { application.getString(R.string.server_url) }
    }

    fun isTabEnabled(name: String): Boolean =
        InRestoWaitApplication.getInstance().getSharedPreferenceItem(InRestaurantCommonResultData.ENABLED_TABS)
            .split(",").contains(name)

    fun removeDynamicShortcuts(activity: Activity) {
        // getSystemService returns null where ShortcutManager does not exist, and then nothing
        // happens.
        activity.getSystemService(ShortcutManager::class.java)?.removeAllDynamicShortcuts()
    }

    /**
     * Fetches a delivery address, stores it for the order with localId, then hands it to the callback.
     */
    fun getDeliveryAddressFromServer(activity: Activity, addressId: String?, localId: String,
                                     errorListener: Response.ErrorListener, callback: ((Address) -> Unit)?,
                                     isLive: Int) {
        val url = InRestoNetworkRequestManager.serverURL + API_DELIVERY_ADDRESS + addressId
        val request = InRestoJsonObjectRequest(Request.Method.GET, url, null, Response.Listener { response: JSONObject ->
            val address = Gson().fromJson(response.toString(), Address::class.java)
            DatabaseThread.execute {
                DatabaseUtils.addAddressToDB(activity, address, localId, isLive, 1)
                // The callback runs only after the address row is written, and on the UI thread.
                // Failures go only to the caller's errorListener.
                activity.runOnUiThread { callback?.invoke(address) }
            }
        }, errorListener)
        InRestoNetworkRequestManager.getInstance(activity).sendRequest(request)
    }
}
