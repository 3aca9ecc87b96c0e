/*
 * Acts as a single shared entry point between the event screens and the event model: every data
 * request, from the server download to database reads and guest status changes, goes to one
 * EventModel built with the application context. It also holds the current EventBaseUI, created by
 * addView, and forwards searches to it, so search and stopSearch do nothing until addView has run.
 * Screens follow model changes by registering an Observer and should remove it with
 * removeObserver. The companion adds date helpers for deciding whether an event has ended and for
 * formatting event dates.
 */
package com.app.inreswait.admin.events.controller

import android.content.Context

import androidx.fragment.app.Fragment

import com.app.inreswait.admin.InRestoWaitApplication
import com.app.inreswait.admin.common.InResturantUtility
import com.app.inreswait.admin.events.data.EventsContract
import com.app.inreswait.admin.events.model.EventModel
import com.app.inreswait.admin.events.model.Events
import com.app.inreswait.admin.events.model.Guest
import com.app.inreswait.admin.events.view.EventBaseUI

import java.text.DateFormat
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.Observer

class EventsController private constructor(private val mContext: Context) : IEventController {
    private val mModel: EventModel
    /**
     * Replaced on each call to addView and null before the first one.
     */
    var view: EventBaseUI? = null

    private object Holder {
        val INSTANCE = EventsController(InRestoWaitApplication.getInstance())
    }

    override fun getEventDataFromServer() {
        mModel.getDataFromServer()
    }

    override fun addView(fragments: ArrayList<Fragment>) {
        view = EventBaseUI(this)
        view!!.addFragment(fragments)
    }

    fun addDataChangeObserver(observer: Observer) {
        mModel.addObserver(observer)
    }

    override fun fetchEventListFromDBAsync() {
        // A load starts only while the model reports IDLE, and calls made in any other status are
        // dropped rather than queued.
        if (mModel.status == EventModel.ModelStatus.IDLE) {
            mModel.getEventListFromDBAsync()
        }
    }

    override fun getEventDetails(eventId: String): ArrayList<Events> {
        return mModel.getEventDetailsFromDB(eventId)
    }

    override fun onGuestReservationStatusChange(guest: Guest, eventID: String) {
        mModel.onGuestReservationStatusChange(guest, eventID)
    }

    fun removeObserver(observer: Observer) {
        mModel.deleteObserver(observer)
    }

    override fun search(query: String) {
        if (view != null) {
            view!!.search(query)
        }
    }

    override fun stopSearch() {
        if (view != null) {
            view!!.stopSearch()
        }
    }

    override val eventView: EventBaseUI?
        get() = view

    companion object {
        /**
         * Holder.INSTANCE is built on the first read of instance, and that getter is synchronized
         * on the companion.
         */
        private val sInstance = lazy { Holder.INSTANCE }
        val instance: IEventController
            @Synchronized get() = sInstance.value

        val isEnabled: Boolean
            get() = InResturantUtility.isTabEnabled("event_list")

        /**
         * Check whether a given event is active or not.
         *
         * @param event   Event to be checked for
         * @param compare The date to compare against; the current date if null.
         * @return true if the event is active, false otherwise
         */
        fun isEventActive(event: Events, compare: Date?): Boolean {
            // With no compare date, the current time is used.
            var compare = compare
            if (compare == null) {
                val calendar = Calendar.getInstance()
                calendar.timeInMillis = System.currentTimeMillis()
                compare = calendar.time
            }
            val eventDate = Date(event.date)
            val format: DateFormat = SimpleDateFormat("hh:mm a", Locale.US)
            var eventEndTime: Date? = null
            try {
                eventEndTime = format.parse(event.endTime)
            } catch (e: ParseException) {
                e.printStackTrace()
            }

            // Combines the event's day with the hour, minute and AM/PM of its 12-hour end time.
            // For example, an end time of 10:30 PM moves the event's date to 22:30 on that day,
            // and the event stays active until compare passes that moment.
            if (eventEndTime != null) {
                val eventDateCal = Calendar.getInstance()
                val eventEndTimeCal = Calendar.getInstance()
                eventDateCal.time = eventDate
                eventEndTimeCal.time = eventEndTime
                eventDateCal[Calendar.HOUR] = eventEndTimeCal[Calendar.HOUR]
                eventDateCal[Calendar.MINUTE] = eventEndTimeCal[Calendar.MINUTE]
                eventDateCal[Calendar.AM_PM] = eventEndTimeCal[Calendar.AM_PM]
                return !eventDateCal.time.before(compare)
            }
            // If the end time could not be parsed, the bare event date is compared instead.
            return !eventDate.before(compare)
        }

        fun getDateToDisplay(date: Long): String {
            // Formats the millisecond value as day/month/two-digit year using the default locale.
            val dateFormat: DateFormat = SimpleDateFormat(EventsContract.DISPLAY_DATE_FORMAT)
            return dateFormat.format(date)
        }
    }

    init {
        mModel = EventModel(mContext)
    }
}
