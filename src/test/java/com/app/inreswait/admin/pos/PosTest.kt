/*
 * Drives IDinePosRequest against the StubServers POS and checks the outcome through the POS log
 * file, the toasts and the logcat lines tagged request. log gives an empty string until posLog
 * exists, and tests delete the file to look only at what follows. The token has to come first:
 * only with one does the sequence go on to GetShiftMenuNumber and the menu upload, and opening an
 * order waits for that. The refusal cases change the POS address or the POS data file and restore
 * them in finally.
 */
package com.app.inreswait.admin.pos

import android.app.Activity

import com.app.inreswait.admin.InRestoWaitApplication
import com.app.inreswait.admin.StubServers
import com.app.inreswait.admin.orders.orderlist.view.OrderItems
import com.app.inreswait.admin.posLog
import com.app.inreswait.admin.signIn
import com.app.inreswait.admin.waitUntil

import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

import java.io.File

/** Jobs 15 and 16: the POS menu sync, seating, the table states and orders. */
@RunWith(RobolectricTestRunner::class)
class PosTest {
    @get:Rule
    val servers = StubServers()

    private val app: InRestoWaitApplication
        get() = InRestoWaitApplication.getInstance()

    private fun log() = if (posLog.exists()) posLog.readText() else ""

    /**
     * Polls until the newest toast has exactly this text.
     */
    private fun waitForToast(text: String) = waitUntil("the toast $text") { ShadowToast.getTextOfLatestToast() == text }

    @Test
    fun menuSyncUploadsThePosMenuAndARefusedLoginStopsAtTheToast() {
        signIn("one@inresto.test")
        IDinePosRequest(app).getAuthToken()
        // A token leads to the menu upload, which the log records with a count of 3.
        waitUntil("the menu upload") { log().contains("\"count\":3") }

        // a reply without the result, here from a server that is no POS, is no token either
        posLog.delete()
        // The POS address is pointed at the app's own server and set back afterwards; no menu
        // request follows the refused token.
        app.setSharedPreferenceItem("localIpUrl", "http://127.0.0.1:8765")
        IDinePosRequest(app).getAuthToken()
        waitForToast("INVALID TOKEN FROM POS")
        assertFalse(log().contains("GetShiftMenuNumber"))
        app.setSharedPreferenceItem("localIpUrl", "")
        // Clears the toast record so the next wait cannot match the toast just shown.
        ShadowToast.reset()

        servers.after()
        val data = File.createTempFile("pos-data", ".json")
        // A copy of the POS data with its password changed makes a POS that refuses the login; the
        // copy is deleted in finally.
        data.writeText(File("stubs/pos-data.json").readText().replace("YOUR_POS_PASSWORD", "CHANGED"))
        val refusing = StubServers(posData = data.path)
        refusing.before()
        try {
            posLog.delete()
            IDinePosRequest(app).getAuthToken()
            waitForToast("INVALID TOKEN FROM POS")
            assertFalse(log().contains("GetShiftMenuNumber"))
        } finally {
            refusing.after()
            data.delete()
        }
    }

    @Test
    fun aSeatedCustomerShowsOnTheTableOfThePos() {
        // sendSeatedInfoToPos takes an activity, and a bare activity set up by Robolectric serves,
        // with no sign-in.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val pos = IDinePosRequest(app)
        pos.sendSeatedInfoToPos(activity, "r1", "9800000001", "Asha Rao", 2, "T1", 0, "", 1, false)
        waitUntil("the seat reply") { log().contains("Success: T1 seated") }

        pos.getAllTableDataFromPos()
        // The table reply is taken from the request log tag, and the JSON array between the
        // GetAllTableDetailResult tags is parsed.
        waitUntil("the table states") { ShadowLog.getLogsForTag("request").any { it.msg.contains("GetAllTableDetailResult") } }
        val reply = ShadowLog.getLogsForTag("request").map { it.msg }.first { it.contains("GetAllTableDetailResult") }
        val tables = JSONArray(reply.substringAfter("<GetAllTableDetailResult>").substringBefore("</GetAllTableDetailResult>"))
        val t1 = (0 until tables.length()).map { tables.getJSONObject(it) }.single { it.getString("TableName") == "T1" }
        assertEquals("Occupied", t1.getString("Status"))
        assertEquals("Asha Rao", t1.getString("CustomerName"))
    }

    @Test
    fun anOrderOpensInThePosAndAnUnreachablePosToastsTheError() {
        signIn("one@inresto.test")
        // The item gets its POS id, item id and unit before the order is sent.
        val item = OrderItems("i1", "Paneer Tikka", 220.0, 2, 0, null, null)
        item.setPosId("1001")
        item.setIdineSitemId("S1001")
        item.setIdineUOM("PLT")
        val pos = IDinePosRequest(app)
        pos.getAuthToken()
        // The order is opened only after the token, which the shift-menu request in the log shows.
        waitUntil("the token") { log().contains("GetShiftMenuNumber") }

        pos.openOrderInPos("Asha", "9800000001", "1 Main St", arrayListOf(item), 0.0, "")
        waitForToast("ORDER OPEND IN POS")
        assertTrue(log().contains("<CreateOrderResult>5001</CreateOrderResult>"))
        // with the shortcode and cashier code of the restaurant's config
        assertTrue(log().contains("<infshortcode>SG</infshortcode> <cashierCode>2</cashierCode>"))

        // With the servers stopped, the same order ends in the ERROR IN ORDER toast.
        servers.after()
        pos.openOrderInPos("Asha", "9800000001", "1 Main St", arrayListOf(item), 0.0, "")
        waitForToast("ERROR IN ORDER")
    }
}
