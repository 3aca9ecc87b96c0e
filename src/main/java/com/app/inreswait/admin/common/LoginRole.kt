/*
 * Stores the role under loginRole (null for the master account), then calls the callback at once.
 * apply() may finish the disk write later, but reads through the same preferences already see the
 * new value.
 */
package com.app.inreswait.admin.common

import com.app.inreswait.admin.InRestoWaitApplication

/**
 * The role of whoever is signed in: an employee's role, or none for the master account.
 */
object LoginRole {
    private const val LOGIN_ROLE = "loginRole"

    fun setLoginRole(role: String?, callback: () -> Unit) {
        InRestoWaitApplication.getInstance().setSharedPreferenceItem(LOGIN_ROLE, role)
        callback()
    }
}
