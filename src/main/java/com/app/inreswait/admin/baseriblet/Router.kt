/*
 * Each method starts one screen on top of the given activity and does not finish the caller, so
 * the back stack keeps the earlier screen. showLogin clears the session id first.
 */
package com.app.inreswait.admin.baseriblet

import android.app.Activity
import android.content.Intent

import com.app.inreswait.admin.common.manager.SessionManager
import com.app.inreswait.admin.login.DashboardActivity
import com.app.inreswait.admin.login.EmployeeLoginActivity
import com.app.inreswait.admin.login.LoginActivity
import com.app.inreswait.admin.tab.InRestoWaitTabActivity

/** Opens the app's screens. */
open class Router {

    fun showDashboard(activity: Activity) {
        activity.startActivity(Intent(activity, DashboardActivity::class.java))
    }

    fun showEmployeeLogin(activity: Activity) {
        activity.startActivity(Intent(activity, EmployeeLoginActivity::class.java))
    }

    fun showMasterActivity(activity: Activity) {
        activity.startActivity(Intent(activity, InRestoWaitTabActivity::class.java))
    }

    /** Back to the login form, which shows only without a session. */
    fun showLogin(activity: Activity) {
        // Cleared before the start, so the login screen already sees no session when it is
        // created.
        SessionManager.setSessionId(null)
        activity.startActivity(Intent(activity, LoginActivity::class.java))
    }
}
