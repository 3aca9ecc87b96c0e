package com.app.inreswait.admin.events.controller

import androidx.fragment.app.Fragment

import com.app.inreswait.admin.events.model.Events
import com.app.inreswait.admin.events.model.Guest
import com.app.inreswait.admin.events.view.EventBaseUI

/**
 * Callers get EventsController's single instance through this interface. eventView returns the
 * view most recently set by addView.
 */
interface IEventController {
    fun getEventDataFromServer()
    fun addView(fragments: ArrayList<Fragment>)
    val eventView: EventBaseUI?

    // Asynchronously fetches the list of events from DB
    fun fetchEventListFromDBAsync()
    // Get the event detail
    fun getEventDetails(eventId: String): ArrayList<Events>
    // Change a guest's reservation status
    fun onGuestReservationStatusChange(guest: Guest, eventID: String)
    // Search an event
    fun search(query: String)
    // Stop the search event
    fun stopSearch()
}
