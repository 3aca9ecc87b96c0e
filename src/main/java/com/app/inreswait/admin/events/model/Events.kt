/*
 * Holds one event row and its guest list, as EventModel fills them from the database. Fields stay
 * 0, empty text or null until set.
 */
package com.app.inreswait.admin.events.model

/**
 * One event: the EventsContract.EventsEntry columns and its guests. date is epoch milliseconds;
 * startTime and endTime are "hh:mm a" texts ("" when unknown, which isEventActive cannot parse).
 */
class Events(val id: String, val name: String) {
    var status: Int = 0
    var date: Long = 0
    var startTime: String = ""
    var endTime: String = ""
    var venue: String? = null
    var desc: String? = null
    var managerName: String? = null
    var managerPhone: String? = null
    var managerEmail: String? = null
    var guests: ArrayList<Guest> = ArrayList()
}
