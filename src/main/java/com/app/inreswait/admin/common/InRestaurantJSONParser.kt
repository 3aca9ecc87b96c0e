/*
 * Orders are mapped by Gson, which reads each Date from a JSON number. Events are built by hand
 * into nested Events, Guest and OrderItems objects. Array entries that are not objects are
 * skipped, and missing fields fall back to "", 0, 0.0 or null instead of throwing.
 */
package com.app.inreswait.admin.common

import com.app.inreswait.admin.events.data.EventsContract.EventsEntry
import com.app.inreswait.admin.events.data.EventsContract.GuestEntry
import com.app.inreswait.admin.events.data.EventsContract.OrderItemEntry
import com.app.inreswait.admin.events.model.Events
import com.app.inreswait.admin.events.model.Guest
import com.app.inreswait.admin.orders.orderlist.view.Order
import com.app.inreswait.admin.orders.orderlist.view.OrderItems
import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializer

import org.json.JSONArray
import org.json.JSONObject

import java.util.Date

/**
 * Turns the server's JSON into the app's models. The server names its fields as the models do and
 * sends dates as epoch milliseconds.
 */
object InRestaurantJSONParser {

    /**
     * Only Date is customised. A date field that is not a number makes fromJson throw.
     */
    private val gson = GsonBuilder()
        .registerTypeAdapter(Date::class.java, JsonDeserializer { json, _, _ -> Date(json.asLong) })
        .create()

    /**
     * An empty array gives an empty list. Field names must match the Order properties.
     */
    fun parseOrderList(response: JSONArray): ArrayList<Order> =
        ArrayList(gson.fromJson(response.toString(), Array<Order>::class.java).toList())

    /**
     * Events of GET /admin/events with their guests (key "guests") and each guest's "orders". Keys
     * are the EventsContract column names; dates are epoch milliseconds (absent -> null).
     */
    fun parseEventList(response: JSONArray): ArrayList<Events> {
        // JSON null or absent reads as null (not "null"); a boolean reads as 1 or 0.
        fun text(obj: JSONObject, key: String): String? = if (obj.isNull(key)) null else obj.optString(key)
        // true gives 1 and false gives 0. A missing or non-numeric value gives 0 through optInt,
        // while a numeric string such as "3" gives 3.
        fun number(obj: JSONObject, key: String): Int {
            val value = obj.opt(key)
            return if (value is Boolean) (if (value) 1 else 0) else obj.optInt(key)
        }
        // Only null or absent gives null; 0 becomes the epoch start, not null.
        fun date(obj: JSONObject, key: String): Date? = if (obj.isNull(key)) null else Date(obj.optLong(key))

        val events = ArrayList<Events>()
        for (i in 0 until response.length()) {
            val item = response.optJSONObject(i) ?: continue
            // A missing id or name becomes "", so every event is still built.
            val event = Events(text(item, EventsEntry._ID) ?: "", text(item, EventsEntry.NAME) ?: "")
            event.status = number(item, EventsEntry.STATUS)
            // Unlike the guest dates, a missing event date reads as 0, not null.
            event.date = item.optLong(EventsEntry.DATE)
            event.startTime = text(item, EventsEntry.START_TIME) ?: ""
            event.endTime = text(item, EventsEntry.END_TIME) ?: ""
            event.venue = text(item, EventsEntry.VENUE)
            event.desc = text(item, EventsEntry.DESCRIPTION)
            event.managerName = text(item, EventsEntry.MANAGER_NAME)
            event.managerPhone = text(item, EventsEntry.MANAGER_PHONE_NUM)
            event.managerEmail = text(item, EventsEntry.MANAGER_EMAIL)

            val guests = item.optJSONArray("guests") ?: JSONArray()
            for (j in 0 until guests.length()) {
                val g = guests.optJSONObject(j) ?: continue
                val guest = Guest(text(g, GuestEntry._ID) ?: "", text(g, GuestEntry.NAME) ?: "")
                // Links each guest back to its event's id.
                guest.eventId = event.id
                guest.phoneNumber = text(g, GuestEntry.PHONE_NUMBER)
                guest.email = text(g, GuestEntry.EMAIL)
                guest.guestCount = number(g, GuestEntry.GUEST_COUNT)
                guest.confirmedCount = number(g, GuestEntry.CONFIRMED_COUNT)
                guest.rsrvStatus = number(g, GuestEntry.RSRV_STATUS)
                guest.type = number(g, GuestEntry.TYPE)
                guest._v = number(g, GuestEntry._VID)
                guest.autoConfirmed = number(g, GuestEntry.AUTO_CONFIRMED)
                guest.arrivalTime = date(g, GuestEntry.ARRIVAL_TIME)
                guest.modifiedTime = g.optLong(GuestEntry.MODIFIED_TIME)
                guest.prepaidBill = g.optDouble(GuestEntry.PREPAID_BILL, 0.0)
                guest.imported = number(g, GuestEntry.IMPORTED)
                guest.tysent = number(g, GuestEntry.TYSENT)
                guest.tableName = text(g, GuestEntry.TABLE)
                guest.tableId = number(g, GuestEntry.TABLE_ID)
                guest.seatedTime = date(g, GuestEntry.SEATED_TIME)
                guest.reservedTime = date(g, GuestEntry.RESERVED_TIME)
                guest.registerTime = date(g, GuestEntry.REGISTERED_TIME)
                guest.emailSubscription = number(g, GuestEntry.EMAIL_SUBSCRIPTION)
                // Any nonzero number, or JSON true, counts as invited.
                guest.invited = number(g, GuestEntry.INVITED) != 0

                // Without an "orders" array, orderedItems is left unchanged. An empty array sets
                // an empty list.
                val orders = g.optJSONArray("orders")
                if (orders != null) {
                    val items = ArrayList<OrderItems>()
                    for (k in 0 until orders.length()) {
                        val o = orders.optJSONObject(k) ?: continue
                        // A missing cost reads as 0.0 and a missing quantity as 0. The last three
                        // arguments are always 0, null and null.
                        items.add(OrderItems(text(o, OrderItemEntry._ID), text(o, OrderItemEntry.MENU_ID),
                            o.optDouble(OrderItemEntry.COST, 0.0), o.optInt(OrderItemEntry.QUANTITY), 0, null, null))
                    }
                    guest.orderedItems = items
                }
                event.guests.add(guest)
            }
            events.add(event)
        }
        return events
    }
}
