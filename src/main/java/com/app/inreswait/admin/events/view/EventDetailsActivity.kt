/*
 * Shows one event's name, date, time and guests, looked up once by id in onCreate. The loaded
 * event is shared state: the adapter reads its guest list on every draw, and the click handler
 * changes a guest in place before passing it to the controller. Because of that, the list redraws
 * from the same object without reloading anything.
 */
package com.app.inreswait.admin.events.view

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.ListView
import android.widget.TextView

import com.app.inrestowait.R
import com.app.inreswait.admin.common.ReserveActivity
import com.app.inreswait.admin.events.controller.EventsController
import com.app.inreswait.admin.events.data.EventsContract
import com.app.inreswait.admin.events.model.Events
import com.app.inreswait.admin.events.model.Guest

/**
 * One event (extra EventsContract.EventsEntry._ID) and its guests. A tap on a guest switches it
 * between pending and confirmed, sends that through the controller and sets RESULT_OK so the
 * events list reloads on return.
 */
class EventDetailsActivity : ReserveActivity() {

    private lateinit var event: Events
    private lateinit var guestAdapter: GuestAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_event_details)

        val eventId = intent.getStringExtra(EventsContract.EventsEntry._ID)
        // A missing id skips the lookup and gives an empty list, so a missing extra and an unknown
        // id both end in the finish below.
        val events = if (eventId == null) ArrayList() else EventsController.instance.getEventDetails(eventId)
        if (events.isEmpty()) {
            // The return right after finish matters: event is still uninitialised, and any later
            // line that read it would throw.
            finish()
            return
        }
        // Only the first match is used; any further events the lookup returns are ignored.
        event = events[0]

        findViewById<TextView>(R.id.event_name).text = event.name
        findViewById<TextView>(R.id.event_date).text = EventsController.getDateToDisplay(event.date)
        findViewById<TextView>(R.id.event_time).text = event.startTime + " - " + event.endTime

        guestAdapter = GuestAdapter()
        val guestList = findViewById<ListView>(R.id.guest_list)
        guestList.adapter = guestAdapter
        guestList.onItemClickListener = AdapterView.OnItemClickListener { _, _, position, _ ->
            val guest = guestAdapter.getItem(position)
            // Any status other than confirmed, including values outside these two, becomes
            // confirmed; confirmed goes back to pending.
            guest.rsrvStatus = if (guest.rsrvStatus == EventsContract.GUEST_CONFIRMED)
                EventsContract.GUEST_CONFIRMATION_PENDING else EventsContract.GUEST_CONFIRMED
            EventsController.instance.onGuestReservationStatusChange(guest, event.id)
            guestAdapter.notifyDataSetChanged()
            // This is set on every tap, even when a second tap restores the earlier status, so the
            // caller reloads whenever any change was sent.
            setResult(RESULT_OK)
        }
    }

    private inner class GuestAdapter : BaseAdapter() {
        override fun getCount(): Int = event.guests.size

        override fun getItem(position: Int): Guest = event.guests[position]

        override fun getItemId(position: Int): Long = position.toLong()

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val guest = event.guests[position]
            val view = convertView ?: LayoutInflater.from(parent.context)
                .inflate(android.R.layout.simple_list_item_2, parent, false)
            val status = getString(if (guest.rsrvStatus == EventsContract.GUEST_CONFIRMED)
                R.string.event_guest_confirmed else R.string.event_guest_pending)
            view.findViewById<TextView>(android.R.id.text1).text = guest.name
            view.findViewById<TextView>(android.R.id.text2).text =
                getString(R.string.event_guest_detail, guest.guestCount, status)
            return view
        }
    }
}
