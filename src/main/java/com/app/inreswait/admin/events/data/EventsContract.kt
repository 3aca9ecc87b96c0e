/*
 * Holds the SQLite schema constants for events, their guests and the guests' order items, together
 * with the SQL type fragments and date patterns used with them. Each type string starts with a
 * space and COMMA_SEP separates columns, so statements can be built by simply joining column name,
 * type and separator.
 */
package com.app.inreswait.admin.events.data

import android.provider.BaseColumns

object EventsContract {
    /**
     * These are reservation status codes: 0 marks a pending guest confirmation and 4
     * (GUEST_CONFIRMED) a confirmed one.
     */
    val GUEST_CONFIRMATION_PENDING = 0
    val TEXT_TYPE = " TEXT"
    val INTEGER_TYPE = " INTEGER"
    val REAL_TYPE = " REAL"
    val COMMA_SEP = ","
    /**
     * The trailing Z is a quoted literal, so it is matched as text and not read as a time zone.
     */
    val JSON_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"
    val PARSE_DATE_FORMAT = "EEE MMM d HH:mm:ss zzz yyyy"
    /**
     * Used by EventsController.getDateToDisplay.
     */
    val DISPLAY_DATE_FORMAT = "dd/MM/yy"
    val GUEST_CONFIRMED = 4

    internal class EventsEntry : BaseColumns {
        companion object {
            val _ID = "_id"
            val TABLE_NAME = "events"
            val NAME = "name"
            val STATUS = "status"
            val DATE = "date"
            val START_TIME = "startTime"
            val END_TIME = "endTime"
            val VENUE = "venue"
            val DESCRIPTION = "desc"
            val MANAGER_NAME = "evtMgrName"
            val MANAGER_PHONE_NUM = "evtMgrPhno"
            val MANAGER_EMAIL = "evtMgrEmail"
            val SYNCED: String = "synced"
        }
    }

    /**
     * Each guest row has an event_id column and each guestorder row has a guest_id column. _ID
     * uses the same "_id" name as BaseColumns._ID.
     */
    internal class GuestEntry : BaseColumns {
        companion object {
            val _ID = "_id"
            val TABLE_NAME = "Guests"
            val EVENT_ID = "event_id"
            val NAME = "guestname"
            val PHONE_NUMBER = "guestphoneno"
            val EMAIL = "email"
            val GUEST_COUNT = "guestcount"
            val CONFIRMED_COUNT = "adultCount"
            val RSRV_STATUS = "rsrvStatus"
            val TYPE = "type"
            val _VID = "__v"
            val AUTO_CONFIRMED = "autoCnfrmd"
            val ARRIVAL_TIME = "arrivedTime"
            val MODIFIED_TIME = "modifiedtime"
            val PREPAID_BILL = "prepaidBill"
            val IMPORTED = "imported"
            val TYSENT = "tysent"
            val TABLE = "tableName"
            val TABLE_ID = "tableId"
            val SEATED_TIME = "seatedTime"
            val RESERVED_TIME = "reservedTime"
            val REGISTERED_TIME = "registerTime"
            val EMAIL_SUBSCRIPTION = "emailSubscription"
            val INVITED: String = "invited"
            val SYNCED: String = "synced"
        }
    }

    internal class OrderItemEntry : BaseColumns {
        companion object {
            val _ID = "_id"
            val TABLE_NAME = "guestorder"
            val GUEST_ID = "guest_id"
            val MENU_ID = "menu_id"
            val QUANTITY = "quantity"
            val COST = "cost"
        }
    }
}
