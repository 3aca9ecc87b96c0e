/*
 * Navigation for the login flow: it opens the ServerSelection screen, passes the current server
 * URL as the "url" extra, and asks the login activity for a result under SERVER_SELECTION_REQUEST.
 */
package com.app.inreswait.admin.login

import android.content.Intent

import com.app.inreswait.admin.InRestoWaitApplication
import com.app.inreswait.admin.baseriblet.Router
import com.app.inreswait.admin.common.manager.InRestoNetworkRequestManager

class LoginRouter : Router() {
    fun showServerSetting(activity: LoginActivity) {
        val intent = Intent(InRestoWaitApplication.getInstance(), ServerSelection::class.java)
        intent.putExtra("url", InRestoNetworkRequestManager.serverURL)
        activity.startActivityForResult(intent, LoginActivity.SERVER_SELECTION_REQUEST)
    }
}
