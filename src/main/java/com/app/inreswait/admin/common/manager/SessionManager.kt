/*
 * Stores the account's email and password, an employee flag and a session id as text items in the
 * application's shared preferences, going to the current application instance on every read and
 * write. createMasterSession writes the account and a random placeholder id. keepSession later
 * overwrites that id with the cookie from a server reply, and sessionHeaders sends the stored
 * value back as the Cookie header.
 */
package com.app.inreswait.admin.common.manager

import com.android.volley.NetworkResponse
import com.app.inreswait.admin.InRestoWaitApplication

import java.util.UUID

/**
 * The signed-in account and the server's session cookie, kept in the application's preferences.
 */
object SessionManager {
    private const val SESSION_ID = "sessionId"
    private const val EMAIL = "email"
    private const val PASSWORD = "password"
    private const val EMPLOYEE_LOGGED_IN = "employeeLoggedIn"

    private val application: InRestoWaitApplication
        get() = InRestoWaitApplication.getInstance()

    val isLoggedIn: Boolean
        get() = getSessionId().isNotEmpty()

    /**
     * Stored as the text "true" or "false"; toBoolean reads any other stored text as false.
     */
    var isEmployeeLoggedIn: Boolean
        get() = application.getSharedPreferenceItem(EMPLOYEE_LOGGED_IN).toBoolean()
        set(value) = application.setSharedPreferenceItem(EMPLOYEE_LOGGED_IN, value.toString())

    /**
     * Keeps the account and opens a session; the server's cookie replaces the local id once it answers.
     */
    fun createMasterSession(password: String, email: String) {
        application.setSharedPreferenceItem(EMAIL, email)
        application.setSharedPreferenceItem(PASSWORD, password)
        isEmployeeLoggedIn = false
        setSessionId(UUID.randomUUID().toString())
    }

    fun setSessionId(id: String?) {
        application.setSharedPreferenceItem(SESSION_ID, id)
    }

    fun getSessionId(): String = application.getSharedPreferenceItem(SESSION_ID)

    fun getUserDetails(): HashMap<String, String> =
        hashMapOf(EMAIL to application.getSharedPreferenceItem(EMAIL),
            PASSWORD to application.getSharedPreferenceItem(PASSWORD))

    fun sessionHeaders(): MutableMap<String, String> = hashMapOf("Cookie" to getSessionId())

    /** Keeps the session cookie that a server reply sets. */
    fun keepSession(response: NetworkResponse) {
        // Only the first Set-Cookie header counts, and only its part before the first ';', e.g.
        // "sid=ab12; Path=/" keeps "sid=ab12". A reply without one leaves the stored id unchanged.
        response.allHeaders?.firstOrNull { it.name.equals("Set-Cookie", ignoreCase = true) }
            ?.let { setSessionId(it.value.substringBefore(';')) }
    }
}
