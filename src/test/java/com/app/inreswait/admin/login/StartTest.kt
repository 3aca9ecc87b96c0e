/*
 * Checks that the app starts on the login form, prints what that screen shows, and checks that the
 * sign-in button is enabled only once both fields have text. It then stores a master session,
 * clears only its id, and checks that the next launch fills the form from the saved account.
 */
package com.app.inreswait.admin.login

import android.widget.EditText
import android.widget.TextView

import com.app.inreswait.admin.StubServers
import com.app.inreswait.admin.common.manager.SessionManager
import com.app.inreswait.admin.launchApp
import com.app.inreswait.admin.screenText
import com.app.inrestowait.R

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 1, and the README's start command: the app starts and shows what its first screen shows. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule
    val servers = StubServers()

    @Test
    fun startsOnTheLoginFormWithTheSavedAccount() {
        val first = launchApp()
        // Prints the text of the whole view tree so the first screen can be read in the test
        // output.
        println("Screen of ${first.javaClass.simpleName}:\n" + screenText(first.window.decorView))
        assertTrue(first is LoginActivity)
        val signIn = first.findViewById<TextView>(R.id.login)
        // The button starts disabled and is enabled once both fields have text, even a one-letter
        // password.
        assertFalse(signIn.isEnabled)
        first.findViewById<EditText>(R.id.email).setText("one@inresto.test")
        first.findViewById<EditText>(R.id.password).setText("s")
        assertTrue(signIn.isEnabled)

        // a login that the server refused leaves the account saved and no session
        SessionManager.createMasterSession("secret", "one@inresto.test")
        // Only the session id is cleared, so the stored credentials remain for the next launch to
        // fill in.
        SessionManager.setSessionId(null)
        val again = launchApp()
        assertEquals("one@inresto.test", again.findViewById<EditText>(R.id.email).text.toString())
        assertEquals("secret", again.findViewById<EditText>(R.id.password).text.toString())
        assertTrue(again.findViewById<TextView>(R.id.login).isEnabled)
    }
}
