/*
 * Drives the catering list on the tab screen under Robolectric, with the StubServers rule running.
 * Before each test it signs in and waits until three live orders and one fetched delivery address
 * are in the local database. The helpers read rows straight from DatabaseWrapper tables as
 * column-to-string maps, so the assertions check what was cached and not only what is shown.
 * update stages local edits on orderList rows. Refetches go through the controller's
 * handleGCMNotifier, and waitUntil polls for the result because fetches finish off the main
 * thread.
 */
package com.app.inreswait.admin.catering

import android.content.ContentValues
import android.content.Context
import android.net.ConnectivityManager
import android.widget.ListView

import com.app.inreswait.admin.InRestoWaitApplication
import com.app.inreswait.admin.StubServers
import com.app.inreswait.admin.catering.controller.CateringController
import com.app.inreswait.admin.catering.view.CateringFragment
import com.app.inreswait.admin.catering.view.ICateringUI
import com.app.inreswait.admin.database.DatabaseWrapper
import com.app.inreswait.admin.followStartedActivity
import com.app.inreswait.admin.orders.orderlist.view.Order
import com.app.inreswait.admin.signIn
import com.app.inreswait.admin.waitUntil
import com.app.inrestowait.R

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

import java.util.TimeZone

/** Jobs 8 to 10 on the tab screen's catering list, and the rules they rest on. */
@RunWith(RobolectricTestRunner::class)
class CateringTest {
    /**
     * The rule starts the servers around each test; tests call after() themselves to make the
     * servers unreachable partway through.
     */
    @get:Rule
    val servers = StubServers()

    /**
     * openTheTabScreen sets both before every test; reading either earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var list: ListView
    private lateinit var fragment: CateringFragment

    /**
     * Returns every matching row of a table, each as a map from column name to value; with no
     * where clause the args array is empty, and the !! makes a null cursor fail the test at once.
     */
    private fun rows(table: String, where: String? = null, vararg args: String): List<Map<String, String?>> {
        val cursor = DatabaseWrapper.getInstance(InRestoWaitApplication.getInstance()).query(table, null, where, arrayOf(*args), null)!!
        val result = ArrayList<Map<String, String?>>()
        // getString is used for every column, so numbers come back as text, which is why
        // assertions compare with "1" or "617.5".
        while (cursor.moveToNext()) result.add(cursor.columnNames.associateWith { cursor.getString(cursor.getColumnIndex(it)) })
        cursor.close()
        return result
    }

    /**
     * singleOrNull gives null when the order is gone, which tests use to assert a deletion, and
     * also when two rows share the id.
     */
    private fun order(localId: String) = rows("orderList", "vLocalOrderID = ?", localId).singleOrNull()

    /**
     * Sets Long columns of one orderList row, e.g. iSynced 0 with a later iModifiedTime, to look
     * like an unsent local edit.
     */
    private fun update(localId: String, vararg values: Pair<String, Long>) {
        val cv = ContentValues()
        values.forEach { cv.put(it.first, it.second) }
        DatabaseWrapper.getInstance(InRestoWaitApplication.getInstance()).update("orderList", cv, "vLocalOrderID = ?", arrayOf(localId))
    }

    /**
     * Clicks the first adapter position whose item text contains the order number; first throws
     * NoSuchElementException if no row matches, failing the test.
     */
    private fun tap(orderID: String) =
        shadowOf(list).performItemClick((0 until list.adapter.count).first { list.adapter.getItem(it).toString().contains(orderID) })

    /**
     * Each choice first idles the main looper so the dialog opened by the previous tap or choice
     * is showing, then clicks that index in the newest AlertDialog; choose(0, 2) clicks item 0 in
     * one dialog and item 2 in the next.
     */
    private fun choose(vararg items: Int) = items.forEach {
        shadowOf(android.os.Looper.getMainLooper()).idle()
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(it)
    }

    /**
     * Finds the one attached CateringFragment; single throws if there is none or more than one.
     */
    @Before
    fun openTheTabScreen() {
        val tab = followStartedActivity(signIn("one@inresto.test"))
        list = tab.findViewById(R.id.order_list)
        fragment = (tab as androidx.fragment.app.FragmentActivity).supportFragmentManager.fragments
            .filterIsInstance<CateringFragment>().single()
        // Every test starts only once the list shows three orders and the L1002 address row
        // exists, so all begin from the same cached state.
        waitUntil("the live orders and the fetched address") {
            list.adapter.count == 3 && rows("deliveryAddress", "vLocalOrderID = ?", "L1002").isNotEmpty()
        }
    }

    @Test
    fun liveOrdersAreShownAndCachedWithTheirDetails() {
        // All three cached orders have iOrderType of at least 4, unlike the type-2 row added in a
        // later test, which stays off the list.
        assertEquals(3, rows("orderList", "iOrderType >= ?", "4").size)
        assertEquals("a1", rows("deliveryAddress", "vLocalOrderID = ?", "L1002").single()["vID"])
        assertEquals(listOf("ad1"), rows("menuAddOns", "vLocalOrderID = ?", "L1001").map { it["vItemId"] })
        assertEquals(listOf("ci1"), rows("custItems", "vLocalOrderID = ?", "L1001").map { it["vItemId"] })
        assertEquals(1, rows("menuCustomizations", "vLocalOrderID = ?", "L1001").size)
        assertEquals(2, rows("orderedItemList", "vLocalOrderID = ?", "L1001").size)
        assertEquals(setOf("CGST", "SGST"), rows("orderTaxes", "vLocalOrderID = ?", "L1001").map { it["vName"] }.toSet())

        // read back from the cache, an order has its stored address
        var cached = ArrayList<Order>()
        // A second controller with its own ICateringUI collects what getDataFromDB delivers,
        // showing that the orders, address included, can be rebuilt from the cache alone; the
        // callback comes later, hence the wait.
        CateringController(fragment.requireActivity(), object : ICateringUI {
            override fun updateOrderList(orders: ArrayList<Order>) { cached = orders }
            override fun getDataFromServer() {}
        }).getDataFromDB()
        waitUntil("the cached orders") { cached.size == 3 }
        assertEquals("a1", cached.single { it.localId == "L1002" }.address?._id)
    }

    @Test
    fun aRangeIsAskedForInUtcWhateverTheDeviceZone() {
        // Emptying the list first means the wait for three rows can pass only after this fetch
        // returns.
        fragment.updateOrderList(ArrayList())
        val zone = TimeZone.getDefault()
        // GMT+14:00 is the zone farthest ahead, so a range left in local time would be off by
        // fourteen hours; finally restores the old default so later tests are unaffected.
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+14:00"))
        try {
            val now = System.currentTimeMillis()
            // The range runs from 7200000 ms (two hours) before now to 60000 ms after.
            fragment.controller.getDataFromServer(now - 7200000, now + 60000)
            waitUntil("the orders of the last two hours") { list.adapter.count == 3 }
        } finally {
            TimeZone.setDefault(zone)
        }
    }

    @Test
    fun acceptAndCancelReachTheServerAndMarkTheirRowsSynced() {
        tap("ORD-1001")
        choose(0, 2) // accept, in the third estimate slot
        // Both conditions must hold, so the wait covers the status written locally and the row
        // marked as synced after the send.
        waitUntil("the accepted order synced") { order("L1001")?.get("iSynced") == "1" && order("L1001")?.get("iStatus") == "1" }

        tap("ORD-1003")
        choose(1, 0) // cancel, for the first reason
        // A cancelled order moves: it shows up in orderHistoryList with its items in
        // orderedHistoryItemList and leaves orderList.
        waitUntil("the cancelled order synced in history") {
            rows("orderHistoryList", "vLocalOrderID = ? AND iSynced = 1", "L1003").isNotEmpty()
        }
        // Here the first reason, dialog position 0, is stored as iCancelReason 1.
        assertEquals("1", rows("orderHistoryList", "vLocalOrderID = ?", "L1003").single()["iCancelReason"])
        assertEquals(1, rows("orderedHistoryItemList", "vLocalOrderID = ?", "L1003").size)
        assertNull(order("L1003"))

        // a push refetches: the server lists the cancelled order no more and gives the accepted one 60 minutes
        fragment.controller.handleGCMNotifier()
        waitUntil("the refetched list") { list.adapter.count == 2 && order("L1001")?.get("iEstTime") == "60" }
    }

    @Test
    fun onlyALocalEditOverAMinuteNewerThanTheServerCopyIsKeptAndPushed() {
        // The server copy's modification time as cached by the first fetch.
        val server = order("L1002")!!["iModifiedTime"]!!.toLong()
        // L1002 gets a local edit 61000 ms newer than the server copy and L1001 one exactly 60000
        // ms newer; only the first is over a minute, so only it should be kept and pushed.
        update("L1002", "iStatus" to 2, "iSynced" to 0, "iModifiedTime" to server + 61000)
        update("L1001", "iStatus" to 1, "iSynced" to 0, "iModifiedTime" to order("L1001")!!["iModifiedTime"]!!.toLong() + 60000)
        fragment.controller.handleGCMNotifier()
        // Besides status and sync flag, the wait checks that the kept row still has its other
        // fields and child rows: taken-by, prepaid bill, the add-on and two customisations.
        waitUntil("the kept edit pushed and synced, with all that it had") {
            order("L1002")?.get("iStatus") == "2" && order("L1002")?.get("iSynced") == "1" &&
                order("L1002")?.get("vTakenBy") == "online" && order("L1002")?.get("iPrepaidBill") == "617.5" &&
                rows("menuAddOns", "vLocalOrderID = ?", "L1002").map { it["vItemId"] } == listOf("ad2") &&
                rows("custItems", "vLocalOrderID = ?", "L1002").size == 2
        }
        // L1001's edit, at exactly 60000 ms, is not over a minute, so the server's status 0
        // replaced it.
        assertEquals("0", order("L1001")!!["iStatus"])

        // Now that the edit is synced, a second refetch takes the server's copy, with a new
        // modified time; the status staying 2 shows the push reached the server.
        fragment.controller.handleGCMNotifier()
        waitUntil("the server's copy") { order("L1002")?.get("iModifiedTime")?.let { it.toLong() != server + 61000 } == true }
        assertEquals("2", order("L1002")!!["iStatus"])
    }

    @Test
    fun otherOrderTypesStayOutOfTheCateringListAndItsRewrite() {
        // Adds D1, an order of type 2 with a non-catering item, and deletes L1003 so the cache
        // differs from the server.
        val database = DatabaseWrapper.getInstance(InRestoWaitApplication.getInstance())
        val cv = ContentValues()
        cv.put("vLocalOrderID", "D1")
        cv.put("iOrderType", 2)
        database.insertorreplace("orderList", null, cv)
        val item = ContentValues()
        item.put("vLocalOrderID", "D1")
        item.put("is_catering", 0)
        database.insertorreplace("orderedItemList", null, item)
        database.delete("orderList", "vLocalOrderID = ?", arrayOf("L1003"))
        // Reloading from the database shows only L1001 and L1002; D1 is left out by its type.
        fragment.controller.getDataFromDB()
        waitUntil("the cached catering orders") { list.adapter.count == 2 }

        // After the refetch rewrites the cache, L1003 is back while D1 and its item row are
        // untouched, so the rewrite leaves other order types alone.
        fragment.controller.handleGCMNotifier()
        waitUntil("the rewritten cache") { order("L1003") != null }
        assertEquals("2", order("D1")!!["iOrderType"])
        assertEquals(1, rows("orderedItemList", "vLocalOrderID = ?", "D1").size)
    }

    @Test
    fun offlineNothingIsSentAndAnUnreachableServerSaysSo() {
        // The servers are stopped first, so any request that went out would fail and toast; with
        // no active network no toast appears.
        servers.after()
        val connectivity = InRestoWaitApplication.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = connectivity.activeNetworkInfo
        shadowOf(connectivity).setActiveNetworkInfo(null)
        fragment.controller.handleGCMNotifier()
        // Nothing can be awaited for an event that must not happen, so the test sleeps and then
        // drains the main looper, which would show any toast posted by then.
        Thread.sleep(500)
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertNull(ShadowToast.getLatestToast())

        // With the network back but the servers still down, the request goes out, fails and shows
        // the could_not_connect toast.
        shadowOf(connectivity).setActiveNetworkInfo(network)
        fragment.controller.handleGCMNotifier()
        waitUntil("the error toast") { ShadowToast.getLatestToast() != null }
        assertEquals(InRestoWaitApplication.getInstance().getString(R.string.could_not_connect), ShadowToast.getTextOfLatestToast())
    }
}
