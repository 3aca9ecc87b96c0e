/*
 * Exercises the events tab and the event details screen under Robolectric, with the StubServers
 * rule running. eventsTab signs in, opens the tab, waits for the four lines of the server's
 * events, then observes the controller's view and records every change code into codes. Tests
 * assert on that sequence to see what the controller reported. lines renders each adapter row and
 * reads its text1, so headers and events are compared as shown. The date test calls the static
 * helpers of EventsController directly, with no screen.
 */
package com.app.inreswait.admin.events

import android.app.Activity
import android.widget.ListView
import android.widget.TextView

import com.app.inreswait.admin.InRestoWaitApplication
import com.app.inreswait.admin.StubServers
import com.app.inreswait.admin.database.DatabaseWrapper
import com.app.inreswait.admin.events.controller.EventsController
import com.app.inreswait.admin.events.model.Events
import com.app.inreswait.admin.events.model.IEventUpdateMessage
import com.app.inreswait.admin.events.view.EventDetailsActivity
import com.app.inreswait.admin.followStartedActivity
import com.app.inreswait.admin.signIn
import com.app.inreswait.admin.waitUntil
import com.app.inrestowait.R

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

import java.util.Calendar
import java.util.Observer

/** Jobs 11 to 13: the events tab, an event's guests, and the event date rules. */
@RunWith(RobolectricTestRunner::class)
class EventsTest {
    @get:Rule
    val servers = StubServers()

    /**
     * Two section headers, each followed by its one event.
     */
    private val all = listOf("Active events", "Summer Tasting Night", "Past events", "Wine Pairing Dinner")
    /**
     * Filled by the observer in eventsTab with each argument the model passes, in arrival order;
     * tests clear it to look at one step at a time.
     */
    private val codes = ArrayList<Any?>()

    /**
     * Builds a new row view for each position, with a null convertView, so each text is read from
     * a view made for that row.
     */
    private fun lines(list: ListView) = (0 until list.adapter.count).map {
        list.adapter.getView(it, null, list).findViewById<TextView>(android.R.id.text1).text.toString()
    }

    /** Signs one@ in, opens the events tab, waits for the server's events, and observes the model. */
    private fun eventsTab(): Pair<Activity, ListView> {
        val tab = followStartedActivity(signIn("one@inresto.test"))
        tab.findViewById<TextView>(R.id.tab_events).performClick()
        val list = tab.findViewById<ListView>(R.id.event_list)
        waitUntil("the server's events") { lines(list) == all }
        // The observer is added only after the first load, so codes holds only what follows; the
        // !! fails the test if eventView is not set.
        EventsController.instance.eventView!!.addDataChangeObserver(Observer { _, arg -> codes.add(arg) })
        return tab to list
    }

    /**
     * Returns rsrvStatus and synced of the first matching Guests row; the row must exist, and use
     * closes the cursor.
     */
    private fun guest(id: String): Pair<Int, Int> {
        val cur = DatabaseWrapper.getInstance(InRestoWaitApplication.getInstance())
            .query("Guests", arrayOf("rsrvStatus", "synced"), "_id = ?", arrayOf(id), null)!!
        return cur.use { it.moveToFirst(); it.getInt(0) to it.getInt(1) }
    }

    @Test
    fun theEventsTabListsFoldsSearchesAndReportsAFetchError() {
        val (_, list) = eventsTab()
        // Clicking the first header folds the active section and hides its event; a second click
        // shows it again.
        shadowOf(list).performItemClick(0)
        assertEquals(listOf("Active events", "Past events", "Wine Pairing Dinner"), lines(list))
        shadowOf(list).performItemClick(0)
        assertEquals(all, lines(list))

        // The search keeps both headers and hides the events that do not match.
        EventsController.instance.search("wine")
        assertEquals(listOf("Active events", "Past events", "Wine Pairing Dinner"), lines(list))
        EventsController.instance.stopSearch()
        assertEquals(all, lines(list))

        // With the servers stopped, the fetch reports EVENT_FETCH_ERROR and the list keeps what it
        // showed.
        servers.after()
        EventsController.instance.getEventDataFromServer()
        waitUntil("the fetch error") { IEventUpdateMessage.EVENT_FETCH_ERROR in codes }
        assertEquals(all, lines(list))
    }

    @Test
    fun aGuestConfirmedOnTheDetailsScreenIsStoredSentAndReloadsTheList() {
        val started = System.currentTimeMillis()
        val (tab, list) = eventsTab()
        // Position 1 is the active event; clicking it starts the details screen for a result, with
        // the event's id as the _id extra.
        shadowOf(list).performItemClick(1)
        val request = shadowOf(tab).peekNextStartedActivityForResult()
        assertEquals("ev1", request.intent.getStringExtra("_id"))
        val details = followStartedActivity(tab) as EventDetailsActivity
        val guests = details.findViewById<ListView>(R.id.guest_list)
        assertEquals(listOf("Kiran Shah", "Lena Fernandes", "Mohan Das"), lines(guests))

        // Clicking the first guest confirms it: the Guests row gets rsrvStatus 4 and synced 1, and
        // EVENT_SYNC_DONE is reported.
        shadowOf(guests).performItemClick(0)
        waitUntil("the guest synced") { guest("g1") == (4 to 1) && IEventUpdateMessage.EVENT_SYNC_DONE in codes }
        assertEquals("2 guests · Confirmed", guests.adapter.getView(0, null, guests)
            .findViewById<TextView>(android.R.id.text2).text.toString())
        // The details screen sets RESULT_OK, which the tab answers by reloading.
        assertEquals(Activity.RESULT_OK, shadowOf(details).resultCode)

        codes.clear()
        // Delivering that result to the tab reports LOADING_EVENTS, then EVENT_LIST_UPDATED, and
        // nothing else.
        shadowOf(tab).receiveResult(request.intent, shadowOf(details).resultCode, shadowOf(details).resultIntent)
        waitUntil("the list reloaded") { codes == listOf(IEventUpdateMessage.LOADING_EVENTS, IEventUpdateMessage.EVENT_LIST_UPDATED) }

        codes.clear()
        // A new fetch keeps the confirmation: the server's copy now has status 4 and a
        // modifiedTime no earlier than the test's start, which shows the send carried the change.
        EventsController.instance.getEventDataFromServer()
        waitUntil("the server's events again") { IEventUpdateMessage.EVENT_LIST_UPDATED in codes }
        val g1 = EventsController.instance.getEventDetails("ev1")[0].guests.first { it.id == "g1" }
        assertEquals(4, g1.rsrvStatus)
        assertTrue(g1.modifiedTime >= started)
        assertEquals(4 to 1, guest("g1"))
    }

    @Test
    fun anEventIsActiveUpToItsEndTimeAndDatesShowAsDayMonthYear() {
        // clear leaves every unset field at zero, so the calendar holds midnight of 5 March 2026
        // in the default zone.
        val day = Calendar.getInstance().apply { clear(); set(2026, Calendar.MARCH, 5) }
        fun at(hour: Int, minute: Int) = (day.clone() as Calendar).apply {
            set(Calendar.HOUR_OF_DAY, hour); set(Calendar.MINUTE, minute) }.time
        // endTime is read as a 12-hour time on the event's day: with 07:30 PM the event is active
        // at 19:30 and not at 19:31.
        val event = Events("e", "Gala").apply { date = day.timeInMillis; endTime = "07:30 PM" }
        assertTrue(EventsController.isEventActive(event, at(19, 30)))
        assertFalse(EventsController.isEventActive(event, at(19, 31)))
        // With an endTime that does not parse, the end falls at the day's start, so the event is
        // active at 00:00 and not at 00:01.
        event.endTime = "late"
        assertTrue(EventsController.isEventActive(event, at(0, 0)))
        assertFalse(EventsController.isEventActive(event, at(0, 1)))
        // Shown as day/month/two-digit year, so 5 March 2026 gives 05/03/26.
        assertEquals("05/03/26", EventsController.getDateToDisplay(day.timeInMillis))
    }
}
