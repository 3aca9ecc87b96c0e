/*
 * Covers the login screen under Robolectric, with the StubServers rule running: form checks, what
 * each kind of account leads to, resuming a saved session, the dashboard for several restaurants,
 * employee sign-in and picking another server. Tests drive activities through the shared helpers
 * launchApp, fillAndSubmit, signIn and followStartedActivity. They then check which activity
 * starts next, the SessionManager flags, and what the app stored in preferences and in its
 * restaurant repository. Server replies arrive off the main thread, so alerts are awaited, and
 * each one is dismissed before the next submit so the next wait needs a new dialog.
 */
package com.app.inreswait.admin.login

import android.content.Context
import android.net.ConnectivityManager
import android.os.SystemClock
import android.view.MotionEvent
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView

import com.app.inreswait.admin.InRestoWaitApplication
import com.app.inreswait.admin.StubServers
import com.app.inreswait.admin.fillAndSubmit
import com.app.inreswait.admin.common.InRestaurantCommonResultData
import com.app.inreswait.admin.common.RestaurantPrefrence
import com.app.inreswait.admin.common.manager.InRestoNetworkRequestManager
import com.app.inreswait.admin.common.manager.SessionManager
import com.app.inreswait.admin.followStartedActivity
import com.app.inreswait.admin.launchApp
import com.app.inreswait.admin.signIn
import com.app.inreswait.admin.tab.InRestoWaitTabActivity
import com.app.inreswait.admin.waitUntil
import com.app.inreswait.roomdatabase.repository.RestaurantListRepository
import com.app.inrestowait.R

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

import kotlin.concurrent.thread

/** Jobs 2 to 7: the login form, the login paths, a resumed session, the server choice, the dashboard. */
@RunWith(RobolectricTestRunner::class)
class LoginTest {
    @get:Rule
    val servers = StubServers()

    private val app: InRestoWaitApplication
        get() = InRestoWaitApplication.getInstance()

    /**
     * Waits until the latest dialog is showing, then returns its message text.
     */
    private fun alertMessage(): String {
        waitUntil("an alert") { ShadowDialog.getLatestDialog()?.isShowing == true }
        return ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.toString()
    }

    /**
     * Launches the app again and returns the class name of the activity it starts, or null if it
     * starts none, to show where a saved session resumes.
     */
    private fun resumedAt() = shadowOf(launchApp()).nextStartedActivity?.component?.className

    @Test
    fun formChecksSendNothingAndOfflineShowsTheNetworkAlert() {
        val login = launchApp()
        // An empty email or password puts an error on that field and sends nothing, so no session
        // is created.
        fillAndSubmit(login, "", "secret")
        assertEquals(app.getString(R.string.email_empty), login.findViewById<EditText>(R.id.email).error)
        fillAndSubmit(login, "one@inresto.test", "")
        assertEquals(app.getString(R.string.password_empty), login.findViewById<EditText>(R.id.password).error)
        assertFalse(SessionManager.isLoggedIn)

        val connectivity = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // With no active network the form shows the network alert and does not send.
        shadowOf(connectivity).setActiveNetworkInfo(null)
        fillAndSubmit(login, "one@inresto.test", "secret")
        assertEquals(app.getString(R.string.network_error_message), alertMessage())
        assertFalse(SessionManager.isLoggedIn)
    }

    @Test
    fun oneRestaurantOpensTheTabScreenAndAResumedSessionGoesStraightThere() {
        val login = signIn("one@inresto.test")
        // One restaurant skips the dashboard: the login screen starts the tab screen and finishes
        // itself.
        assertEquals(InRestoWaitTabActivity::class.java.name, shadowOf(login).nextStartedActivity.component!!.className)
        assertTrue(login.isFinishing)
        assertEquals("r1", app.getResid())
        assertEquals("#3F51B5", app.getSharedPreferenceItem(InRestaurantCommonResultData.GUEST_PREF_ACTION_BAR_COLOR))
        var saved: List<String>? = null
        // Room refuses queries on the main thread by default, so the list is read on a thread that
        // is joined before the assertion.
        thread { saved = RestaurantListRepository(app).getRestaurantList().map { it._id } }.join()
        assertEquals(listOf("r1"), saved)
        assertEquals("one@inresto.test", app.getSharedPreferenceItem(InRestaurantCommonResultData.USERNAME))

        // A second launch with the session kept goes straight to the tab screen.
        val again = launchApp()
        assertEquals(InRestoWaitTabActivity::class.java.name, shadowOf(again).nextStartedActivity.component!!.className)
        assertTrue(again.isFinishing)
        assertFalse(app.isAppUpdated())
    }

    @Test
    fun severalRestaurantsOpenTheDashboardWhereAPickOpensItsTabScreen() {
        // Two restaurants open the dashboard and set the multi-restaurant preference; picking the
        // second one stores r2 and its colour before the tab screen starts.
        val login = signIn("multi@inresto.test")
        val dashboard = followStartedActivity(login)
        assertTrue(dashboard is DashboardActivity)
        assertTrue(RestaurantPrefrence(app).isMultiRestaurant)
        val list = dashboard.findViewById<ListView>(R.id.list)
        waitUntil("the restaurants") { list.adapter?.count == 2 }
        shadowOf(list).performItemClick(1)
        waitUntil("the tab screen") { shadowOf(dashboard).peekNextStartedActivity() != null }
        assertTrue(followStartedActivity(dashboard) is InRestoWaitTabActivity)
        assertEquals("r2", app.getResid())
        assertEquals("#009688", app.getSharedPreferenceItem(InRestaurantCommonResultData.GUEST_PREF_ACTION_BAR_COLOR))
    }

    @Test
    fun refusedDisabledAndUnreachableLoginsSayWhy() {
        val login = launchApp()
        // Each refused login shows its reason in an alert and leaves no session.
        fillAndSubmit(login, "one@inresto.test", "wrong")
        assertEquals("Invalid username or password", alertMessage())
        assertFalse(SessionManager.isLoggedIn)

        ShadowDialog.getLatestDialog().dismiss()
        fillAndSubmit(login, "disabled@inresto.test", "secret")
        assertEquals("Your account is not enabled", alertMessage())
        assertFalse(SessionManager.isLoggedIn)

        ShadowDialog.getLatestDialog().dismiss()
        fillAndSubmit(login, "nooutlet@inresto.test", "secret")
        assertEquals("No outlet is linked to this account", alertMessage())
        assertFalse(SessionManager.isLoggedIn)

        ShadowDialog.getLatestDialog().dismiss()
        fillAndSubmit(login, "norest@inresto.test", "secret")
        assertEquals(app.getString(R.string.no_restaurants), alertMessage())
        assertFalse(SessionManager.isLoggedIn)

        ShadowDialog.getLatestDialog().dismiss()
        // With the servers stopped the request fails, and the incorrect_pass text is shown.
        servers.after()
        fillAndSubmit(login, "one@inresto.test", "secret")
        assertEquals(app.getString(R.string.incorrect_pass), alertMessage())
        assertFalse(SessionManager.isLoggedIn)
    }

    @Test
    fun migratedOutletsSignInAnEmployeeOrFallBackToTheRestaurantList() {
        // A migrated outlet leads to an employee list; picking the second employee opens the tab
        // screen with an employee session on r3.
        val login = signIn("migrated@inresto.test")
        val employees = followStartedActivity(login)
        assertTrue(employees is EmployeeLoginActivity)
        val list = employees.findViewById<ListView>(R.id.list)
        assertEquals("Ben", list.adapter.getItem(1))
        shadowOf(list).performItemClick(1)
        waitUntil("the tab screen") { shadowOf(employees).peekNextStartedActivity() != null }
        assertTrue(followStartedActivity(employees) is InRestoWaitTabActivity)
        assertTrue(SessionManager.isEmployeeLoggedIn)
        assertEquals("r3", app.getResid())

        // a resumed session that lost its restaurant picks an employee again; one without a
        // master opens its restaurant; one with neither signs in again
        val prefs = RestaurantPrefrence(app)
        // Where a saved session resumes: with no restaurant but a master restaurant, the employee
        // list; with no master but a restaurant, the tab screen; with neither, the login screen,
        // with the session dropped.
        prefs.restId = ""
        assertEquals(EmployeeLoginActivity::class.java.name, resumedAt())
        prefs.setMasterRestId("")
        prefs.restId = "r3"
        assertEquals(InRestoWaitTabActivity::class.java.name, resumedAt())
        prefs.restId = ""
        assertEquals(LoginActivity::class.java.name, resumedAt())
        assertFalse(SessionManager.isLoggedIn)

        // Clearing the session and the restaurant lets signIn start from a fresh login; an outlet
        // with no employees goes straight to the tab screen.
        SessionManager.setSessionId(null)
        RestaurantPrefrence(app).restId = ""
        val noEmployees = signIn("noemp@inresto.test")
        assertTrue(followStartedActivity(noEmployees) is InRestoWaitTabActivity)
        assertEquals("r4", app.getResid())
    }

    @Test
    fun aDoubleTapOnTheLogoChoosesTheServerOfTheNextLogin() {
        // A second server set, not yet started, on the port the new choice will point at.
        val other = StubServers(inrestoPort = "8775")
        val login = launchApp()
        val logo = login.findViewById<android.view.View>(R.id.mainlogo)
        val t = SystemClock.uptimeMillis()
        // Two taps 80 ms apart, each 20 ms long, make a double tap on the logo, which opens the
        // server choice for a result with the current url as its extra.
        for ((offset, action) in listOf(0 to MotionEvent.ACTION_DOWN, 20 to MotionEvent.ACTION_UP,
                80 to MotionEvent.ACTION_DOWN, 100 to MotionEvent.ACTION_UP)) {
            logo.dispatchTouchEvent(MotionEvent.obtain(t, t + offset, action, 10f, 10f, 0))
        }
        val choice = shadowOf(login).peekNextStartedActivityForResult()
        assertEquals("http://127.0.0.1:8765", choice.intent.getStringExtra("url"))
        val selection = followStartedActivity(login)
        // Saving a new url and handing the result back to the login screen stores it in the url
        // preference.
        selection.findViewById<EditText>(R.id.server_url).setText("http://127.0.0.1:8775")
        selection.findViewById<Button>(R.id.save).performClick()
        shadowOf(login).receiveResult(choice.intent, shadowOf(selection).resultCode, shadowOf(selection).resultIntent)
        assertEquals("http://127.0.0.1:8775", app.getSharedPreferenceItem("url"))

        // With the default servers stopped and the other ones started, the login succeeds only if
        // it goes to the chosen url; finally stops them even when an assertion fails.
        servers.after()
        other.before()
        try {
            fillAndSubmit(login, "one@inresto.test", "secret")
            waitUntil("the tab screen") { shadowOf(login).peekNextStartedActivity() != null }
            assertEquals("http://127.0.0.1:8775", InRestoNetworkRequestManager.serverURL)
            assertNull(ShadowDialog.getLatestDialog())
        } finally {
            other.after()
        }
    }
}
