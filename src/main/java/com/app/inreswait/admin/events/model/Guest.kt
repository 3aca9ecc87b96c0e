/*
 * Mutable record of one guest, fixed by id and name at construction. Its registration,
 * reservation, seating and arrival dates start as null, and its counts and flags start at zero or
 * false until the caller sets them.
 */
package com.app.inreswait.admin.events.model

import com.app.inreswait.admin.orders.orderlist.view.OrderItems

import java.util.Date

class Guest(val id: String, val name: String) {
    var registerTime: Date? = null
    var reservedTime: Date? = null
    var seatedTime: Date? = null
    var arrivalTime: Date? = null
    var guestCount: Int = 0
    var confirmedCount: Int = 0
    var _v: Int = 0
    var phoneNumber: String? = null
    var type: Int = 0
    /**
     * Held as a Long, while the other times on this class are nullable Dates.
     */
    var modifiedTime: Long = 0
    var eventId: String? = null
    var email: String? = null
    var prepaidBill: Double = 0.0
    var rsrvStatus: Int = 0
    var tableId: Int = 0
    var tableName: String? = null
    var tysent: Int = 0
    var imported: Int = 0
    var emailSubscription: Int = 0
    var autoConfirmed: Int = 0
    /**
     * Stays null until a list is assigned, so readers must handle null rather than an empty list.
     */
    var orderedItems: ArrayList<OrderItems>? = null
    private var synced: Boolean = false
    var invited: Boolean = false
}
