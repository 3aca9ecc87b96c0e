/*
 * Helpers for Robolectric tests that drive the app as a user would. A JUnit rule runs two node
 * scripts as local servers for each test. launchApp and followStartedActivity bring activities up
 * from intents, and waitUntil pumps the main looper while background work finishes. screenText
 * flattens a view tree into readable lines.
 */
package com.app.inreswait.admin

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView

import com.app.inreswait.admin.pos.POSLogger
import com.app.inrestowait.R

import org.junit.Assert.fail
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader

/** Starts the stand-in servers of stubs/ on the ports that the app's settings name, fresh for each test. */
class StubServers(private val inrestoPort: String = "8765", private val posData: String? = null) : ExternalResource() {
    private val processes = ArrayList<Process>()

    public override fun before() {
        start("inresto-server.js", inrestoPort, null)
        // The POS script always gets port 8766; only the other port can be configured, and the
        // optional data goes in as an extra argument.
        start("pos-server.js", "8766", posData)
    }

    public override fun after() {
        // Calling waitFor after destroy makes sure each process has exited before the next test
        // starts servers on the same ports.
        processes.forEach { it.destroy(); it.waitFor() }
        processes.clear()
    }

    private fun start(script: String, port: String, data: String?) {
        val command = arrayListOf("node", "stubs/$script", port)
        if (data != null) command.add(data)
        // stderr is merged into stdout, so the readiness line below is found whichever stream the
        // script writes to.
        val process = ProcessBuilder(command).redirectErrorStream(true).start()
        processes.add(process)
        // This blocks until the script prints its first line. A crash closes the stream, which
        // gives null and fails the test.
        val line = BufferedReader(InputStreamReader(process.inputStream)).readLine()
        if (line == null || !line.contains("listening")) fail("$script did not start: $line")
    }
}

/** Idles the main looper until the condition holds: Volley, then worker threads, then Main each post. */
fun waitUntil(what: String, timeoutMs: Long = 10000, condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + timeoutMs
    // Each pass runs the queued main-thread tasks and then checks the condition; the short sleep
    // gives background threads time to post their results.
    while (System.currentTimeMillis() < deadline) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        Thread.sleep(10)
    }
    fail("timed out waiting for $what")
}

/** Launches the activity that the manifest gives the launcher, as Android does, up to resumed. */
fun launchApp(): Activity {
    val app = InRestoWaitApplication.getInstance()
    val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
    // single throws unless exactly one activity answers the launcher intent.
    val info = app.packageManager.queryIntentActivities(intent, 0).single().activityInfo
    intent.setClassName(app, info.name)
    @Suppress("UNCHECKED_CAST")
    return Robolectric.buildActivity(Class.forName(info.name) as Class<Activity>, intent).setup().get()
}

/** Starts the activity that the given one asked Android to start. */
fun followStartedActivity(from: Activity): Activity {
    val intent = shadowOf(from).nextStartedActivity ?: throw AssertionError("no activity was started")
    @Suppress("UNCHECKED_CAST")
    return Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get()
}

/** Types the account into the login form and taps the login button. */
fun fillAndSubmit(login: Activity, email: String, password: String) {
    login.findViewById<EditText>(R.id.email).setText(email)
    login.findViewById<EditText>(R.id.password).setText(password)
    login.findViewById<TextView>(R.id.login).performClick()
}

/** Signs in through the login form of the launched app and waits until it opens the next screen. */
fun signIn(email: String, password: String = "secret"): Activity {
    val login = launchApp()
    fillAndSubmit(login, email, password)
    // This only peeks, so the started intent stays queued for followStartedActivity to take.
    waitUntil("the next screen") { shadowOf(login).peekNextStartedActivity() != null }
    return login
}

/** The texts a person sees on the screen, one line a visible view. */
fun screenText(view: View, indent: String = ""): String {
    // A hidden or gone view adds nothing, and neither does any view below it.
    if (view.visibility != View.VISIBLE) return ""
    // EditText is matched before TextView because it is a subclass of it, so input fields show as
    // [hint: text].
    val own = when (view) {
        is EditText -> "$indent[${view.hint}: ${view.text}]\n"
        is TextView -> "$indent${view.text}${if (view.isEnabled) "" else " (disabled)"}\n"
        else -> ""
    }
    val children = if (view is ViewGroup) (0 until view.childCount).joinToString("") {
        screenText(view.getChildAt(it), "$indent  ")
    } else ""
    return own + children
}

val posLog: File
    get() = File(InRestoWaitApplication.getInstance().filesDir, POSLogger.LOG_FILE)
