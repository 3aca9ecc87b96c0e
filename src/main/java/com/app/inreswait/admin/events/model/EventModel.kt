/*
 * Fetches the event list from the server, replaces the three events tables with it, and reloads
 * them into [events] for java.util.Observable observers. Every write and load is queued on
 * DatabaseThread, so a load queued after a replace reads the new rows. The list and status are
 * swapped on the main thread just before observers are told. A guest's reservation status is
 * written locally as unsynced, then sent, and is marked synced only when the reply comes back for
 * the value still stored.
 */
package com.app.inreswait.admin.events.model

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.SQLException
import android.os.Handler
import android.os.Looper
import android.util.Log

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyError
import com.app.inreswait.admin.common.InRestoJsonArrayRequest
import com.app.inreswait.admin.common.InRestoJsonObjectRequest
import com.app.inreswait.admin.common.manager.InRestoNetworkRequestManager
import com.app.inreswait.admin.database.DatabaseThread
import com.app.inreswait.admin.database.DatabaseWrapper
import com.app.inreswait.admin.events.data.EventsContract.EventsEntry
import com.app.inreswait.admin.events.data.EventsContract.GuestEntry
import com.app.inreswait.admin.events.data.EventsContract.OrderItemEntry
import com.app.inreswait.admin.events.listeners.EventErrorListener
import com.app.inreswait.admin.events.listeners.EventResponseListener
import com.app.inreswait.admin.orders.orderlist.view.OrderItems

import org.json.JSONObject

import java.util.Date
import java.util.Observable

/**
 * Keeps the events between the server, the events / Guests / guestorder tables and the
 * observers. Database work runs on DatabaseThread; observers are always notified on the main
 * thread with an IEventUpdateMessage code as the argument, and read the list from [events].
 */
class EventModel(context: Context) : Observable() {

    /**
     * LOADING from the start of getEventListFromDBAsync until its result is published on the main
     * thread.
     */
    enum class ModelStatus { IDLE, LOADING }

    @Volatile
    var status: ModelStatus = ModelStatus.IDLE

    /**
     * The list of the last finished database load. Replaced, never changed in place.
     */
    var events: ArrayList<Events> = ArrayList()
        /**
         * Assigned only in the main-thread post of getEventListFromDBAsync, so main-thread readers
         * never see a half-built list.
         */
        private set

    private val mContext: Context = context
    private val mMainHandler = Handler(Looper.getMainLooper())

    fun getDataFromServer() {
        val url = InRestoNetworkRequestManager.serverURL + "/admin/events"
        // A GET with no body; both listeners are given this model to hand the reply back.
        val request = InRestoJsonArrayRequest(Request.Method.GET, url, null,
            EventResponseListener(this), EventErrorListener(this))
        InRestoNetworkRequestManager.getInstance(mContext).sendRequest(request)
    }

    /**
     * Replaces every stored event, guest and guest order with the server's list, then reloads.
     */
    fun onEventListResponse(events: ArrayList<Events>) {
        // One queued block, so no load can run between the deletes and the inserts. On an
        // SQLException partway, the tables keep whatever was deleted and inserted before it, and
        // the reload still runs.
        DatabaseThread.execute {
            val db = DatabaseWrapper.getInstance(mContext)
            try {
                // Guest orders, guests and events are all cleared first, so rows the server no
                // longer lists do not survive.
                db.delete(OrderItemEntry.TABLE_NAME, null, null)
                db.delete(GuestEntry.TABLE_NAME, null, null)
                db.delete(EventsEntry.TABLE_NAME, null, null)
                for (event in events) {
                    val cv = ContentValues()
                    cv.put(EventsEntry._ID, event.id)
                    cv.put(EventsEntry.NAME, event.name)
                    cv.put(EventsEntry.STATUS, event.status)
                    cv.put(EventsEntry.DATE, event.date)
                    cv.put(EventsEntry.START_TIME, event.startTime)
                    cv.put(EventsEntry.END_TIME, event.endTime)
                    cv.put(EventsEntry.VENUE, event.venue)
                    cv.put(EventsEntry.DESCRIPTION, event.desc)
                    cv.put(EventsEntry.MANAGER_NAME, event.managerName)
                    cv.put(EventsEntry.MANAGER_PHONE_NUM, event.managerPhone)
                    cv.put(EventsEntry.MANAGER_EMAIL, event.managerEmail)
                    cv.put(EventsEntry.SYNCED, 1)
                    // Keyed by event id, so a repeated id later in the list overwrites the earlier
                    // row.
                    db.insertorreplace(EventsEntry.TABLE_NAME, null, cv)
                    for (guest in event.guests) {
                        storeGuest(guest, event.id)
                    }
                }
            } catch (e: SQLException) {
                e.printStackTrace()
            }
            // Called from inside the block, so the load is queued behind this block and reads the
            // rows just written.
            getEventListFromDBAsync()
        }
    }

    fun onEventErrorResponse(error: VolleyError) {
        Log.i(TAG, "Event fetch failed: " + error)
        notifyOnMain(IEventUpdateMessage.EVENT_FETCH_ERROR)
    }

    /**
     * Loads every event with its guests on DatabaseThread; the list is set and observers told on
     * the main thread.
     */
    fun getEventListFromDBAsync() {
        status = ModelStatus.LOADING
        notifyOnMain(IEventUpdateMessage.LOADING_EVENTS)
        DatabaseThread.execute {
            // Runs after every write queued before it on DatabaseThread.
            val list = readEvents(null, null)
            mMainHandler.post {
                events = list
                status = ModelStatus.IDLE
                // Observable.notifyObservers does nothing unless setChanged was called first.
                setChanged()
                notifyObservers(IEventUpdateMessage.EVENT_LIST_UPDATED)
            }
        }
    }

    /**
     * Runs on the caller's thread: the event with this id and its guests (empty if none).
     */
    fun getEventDetailsFromDB(eventId: String): ArrayList<Events> {
        // Queries on the caller's thread without waiting for writes still queued on
        // DatabaseThread, so a status change just made may not be visible yet.
        return readEvents(EventsEntry._ID + " = ?", arrayOf(eventId))
    }

    /**
     * Stores the guest's current rsrvStatus as unsynced and sends it; a reply with status 200
     * marks the row synced (if the status was not changed again meanwhile). An error leaves it
     * unsynced.
     */
    fun onGuestReservationStatusChange(guest: Guest, eventId: String) {
        // Read once, so the local write, the request body and the synced check all use the same
        // value even if the guest object changes meanwhile.
        val rsrvStatus = guest.rsrvStatus
        val where = GuestEntry._ID + " = ? AND " + GuestEntry.EVENT_ID + " = ?"
        // The unsynced write is queued before the request is sent, and the reply's update is
        // queued later on the same thread, so the reply's update always runs after this write.
        DatabaseThread.execute {
            val cv = ContentValues()
            cv.put(GuestEntry.RSRV_STATUS, rsrvStatus)
            cv.put(GuestEntry.SYNCED, 0)
            DatabaseWrapper.getInstance(mContext).update(GuestEntry.TABLE_NAME, cv, where, arrayOf(guest.id, eventId))
        }

        val body = JSONObject()
        body.put("eventId", eventId)
        body.put("guestId", guest.id)
        body.put("rsrvStatus", rsrvStatus)
        val url = InRestoNetworkRequestManager.serverURL + "/admin/events/updateGuestStatus"
        val request = InRestoJsonObjectRequest(url, body,
            Response.Listener<JSONObject> { response ->
                if (response.optInt("status") == 200) {
                    DatabaseThread.execute {
                        val cv = ContentValues()
                        cv.put(GuestEntry.SYNCED, 1)
                        // The rsrvStatus condition skips rows changed since this request: sent 2,
                        // then set to 3, the row holds 3, matches nothing here, and stays
                        // unsynced.
                        DatabaseWrapper.getInstance(mContext).update(GuestEntry.TABLE_NAME, cv,
                            where + " AND " + GuestEntry.RSRV_STATUS + " = ?",
                            arrayOf(guest.id, eventId, rsrvStatus.toString()))
                        // Sent even when no row matched.
                        notifyOnMain(IEventUpdateMessage.EVENT_SYNC_DONE)
                    }
                }
            },
            Response.ErrorListener { error -> Log.i(TAG, "Guest status not synced: " + error) })
        InRestoNetworkRequestManager.getInstance(mContext).sendRequest(request)
    }

    /**
     * On the main thread observers are called before this returns; from any other thread the call
     * is posted and runs later.
     */
    private fun notifyOnMain(code: Int) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            setChanged()
            notifyObservers(code)
        } else {
            mMainHandler.post {
                setChanged()
                notifyObservers(code)
            }
        }
    }

    /**
     * Runs on DatabaseThread inside onEventListResponse's block. Dates are stored as epoch
     * milliseconds (NULL when absent), and invited is stored as 1 or 0.
     */
    private fun storeGuest(guest: Guest, eventId: String) {
        val db = DatabaseWrapper.getInstance(mContext)
        val cv = ContentValues()
        cv.put(GuestEntry._ID, guest.id)
        cv.put(GuestEntry.EVENT_ID, eventId)
        cv.put(GuestEntry.NAME, guest.name)
        cv.put(GuestEntry.PHONE_NUMBER, guest.phoneNumber)
        cv.put(GuestEntry.EMAIL, guest.email)
        cv.put(GuestEntry.GUEST_COUNT, guest.guestCount)
        cv.put(GuestEntry.CONFIRMED_COUNT, guest.confirmedCount)
        cv.put(GuestEntry.RSRV_STATUS, guest.rsrvStatus)
        cv.put(GuestEntry.TYPE, guest.type)
        cv.put(GuestEntry._VID, guest._v)
        cv.put(GuestEntry.AUTO_CONFIRMED, guest.autoConfirmed)
        cv.put(GuestEntry.ARRIVAL_TIME, guest.arrivalTime?.time)
        cv.put(GuestEntry.MODIFIED_TIME, guest.modifiedTime)
        cv.put(GuestEntry.PREPAID_BILL, guest.prepaidBill)
        cv.put(GuestEntry.IMPORTED, guest.imported)
        cv.put(GuestEntry.TYSENT, guest.tysent)
        cv.put(GuestEntry.TABLE, guest.tableName)
        cv.put(GuestEntry.TABLE_ID, guest.tableId)
        cv.put(GuestEntry.SEATED_TIME, guest.seatedTime?.time)
        cv.put(GuestEntry.RESERVED_TIME, guest.reservedTime?.time)
        cv.put(GuestEntry.REGISTERED_TIME, guest.registerTime?.time)
        cv.put(GuestEntry.EMAIL_SUBSCRIPTION, guest.emailSubscription)
        cv.put(GuestEntry.INVITED, if (guest.invited) 1 else 0)
        cv.put(GuestEntry.SYNCED, 1)
        db.insertorreplace(GuestEntry.TABLE_NAME, null, cv)

        // A guest with no order list stores no order rows.
        val items = guest.orderedItems ?: return
        for (item in items) {
            val itemCv = ContentValues()
            // Order rows are keyed by the item's own _id, so a repeated id overwrites the earlier
            // row, even one stored for another guest.
            itemCv.put(OrderItemEntry._ID, item._id)
            itemCv.put(OrderItemEntry.GUEST_ID, guest.id)
            itemCv.put(OrderItemEntry.MENU_ID, item.menuItem)
            itemCv.put(OrderItemEntry.QUANTITY, item.quantity)
            itemCv.put(OrderItemEntry.COST, item.cost)
            db.insertorreplace(OrderItemEntry.TABLE_NAME, null, itemCv)
        }
    }

    /**
     * Events matching the selection (all when null), by date, each with its guests and their
     * orders. On SQLException returns what was read before it.
     */
    private fun readEvents(selection: String?, args: Array<String>?): ArrayList<Events> {
        val list = ArrayList<Events>()
        var cur: Cursor? = null
        try {
            // Sorted by the DATE column, ascending; a null selection returns every event.
            cur = DatabaseWrapper.getInstance(mContext).query(EventsEntry.TABLE_NAME, null,
                selection, args, EventsEntry.DATE)
            while (cur != null && cur.moveToNext()) {
                val event = Events(cur.text(EventsEntry._ID) ?: "", cur.text(EventsEntry.NAME) ?: "")
                event.status = cur.number(EventsEntry.STATUS).toInt()
                event.date = cur.number(EventsEntry.DATE)
                event.startTime = cur.text(EventsEntry.START_TIME) ?: ""
                event.endTime = cur.text(EventsEntry.END_TIME) ?: ""
                event.venue = cur.text(EventsEntry.VENUE)
                event.desc = cur.text(EventsEntry.DESCRIPTION)
                event.managerName = cur.text(EventsEntry.MANAGER_NAME)
                event.managerPhone = cur.text(EventsEntry.MANAGER_PHONE_NUM)
                event.managerEmail = cur.text(EventsEntry.MANAGER_EMAIL)
                // Guests are read per event while this cursor stays open: 3 events with 10 guests
                // each cost 1 + 3 + 30 = 34 queries.
                event.guests = readGuests(event.id)
                list.add(event)
            }
        } catch (e: SQLException) {
            e.printStackTrace()
        } finally {
            cur?.close()
        }
        return list
    }

    private fun readGuests(eventId: String): ArrayList<Guest> {
        val guests = ArrayList<Guest>()
        var cur: Cursor? = null
        try {
            cur = DatabaseWrapper.getInstance(mContext).query(GuestEntry.TABLE_NAME, null,
                GuestEntry.EVENT_ID + " = ?", arrayOf(eventId), null)
            while (cur != null && cur.moveToNext()) {
                val guest = Guest(cur.text(GuestEntry._ID) ?: "", cur.text(GuestEntry.NAME) ?: "")
                guest.eventId = eventId
                guest.phoneNumber = cur.text(GuestEntry.PHONE_NUMBER)
                guest.email = cur.text(GuestEntry.EMAIL)
                guest.guestCount = cur.number(GuestEntry.GUEST_COUNT).toInt()
                guest.confirmedCount = cur.number(GuestEntry.CONFIRMED_COUNT).toInt()
                guest.rsrvStatus = cur.number(GuestEntry.RSRV_STATUS).toInt()
                guest.type = cur.number(GuestEntry.TYPE).toInt()
                guest._v = cur.number(GuestEntry._VID).toInt()
                guest.autoConfirmed = cur.number(GuestEntry.AUTO_CONFIRMED).toInt()
                guest.arrivalTime = cur.date(GuestEntry.ARRIVAL_TIME)
                guest.modifiedTime = cur.number(GuestEntry.MODIFIED_TIME)
                guest.prepaidBill = cur.real(GuestEntry.PREPAID_BILL)
                guest.imported = cur.number(GuestEntry.IMPORTED).toInt()
                guest.tysent = cur.number(GuestEntry.TYSENT).toInt()
                guest.tableName = cur.text(GuestEntry.TABLE)
                guest.tableId = cur.number(GuestEntry.TABLE_ID).toInt()
                guest.seatedTime = cur.date(GuestEntry.SEATED_TIME)
                guest.reservedTime = cur.date(GuestEntry.RESERVED_TIME)
                guest.registerTime = cur.date(GuestEntry.REGISTERED_TIME)
                guest.emailSubscription = cur.number(GuestEntry.EMAIL_SUBSCRIPTION).toInt()
                // Any nonzero value reads as invited.
                guest.invited = cur.number(GuestEntry.INVITED) != 0L
                guest.orderedItems = readGuestOrders(guest.id)
                guests.add(guest)
            }
        } finally {
            // Closes the cursor even when a nested read throws; the exception itself goes on to
            // readEvents.
            cur?.close()
        }
        return guests
    }

    private fun readGuestOrders(guestId: String): ArrayList<OrderItems> {
        val items = ArrayList<OrderItems>()
        var cur: Cursor? = null
        try {
            cur = DatabaseWrapper.getInstance(mContext).query(OrderItemEntry.TABLE_NAME, null,
                OrderItemEntry.GUEST_ID + " = ?", arrayOf(guestId), null)
            while (cur != null && cur.moveToNext()) {
                // Cost and quantity read as 0 when NULL, and the add-on and customization lists
                // are null for guest orders.
                items.add(OrderItems(cur.text(OrderItemEntry._ID), cur.text(OrderItemEntry.MENU_ID),
                    cur.real(OrderItemEntry.COST), cur.number(OrderItemEntry.QUANTITY).toInt(), 0, null, null))
            }
        } finally {
            cur?.close()
        }
        return items
    }

    companion object {
        private val TAG = "EventModel"

        // Column readers: a missing column or a NULL reads as null / 0.
        private fun Cursor.text(column: String): String? {
            // getColumnIndex returns -1 for an unknown column instead of throwing, so a column the
            // query did not return reads as null or 0.
            val index = getColumnIndex(column)
            return if (index < 0 || isNull(index)) null else getString(index)
        }

        /**
         * Read as Long so one reader serves millisecond times and small codes; callers narrow
         * codes with toInt().
         */
        private fun Cursor.number(column: String): Long {
            val index = getColumnIndex(column)
            return if (index < 0 || isNull(index)) 0 else getLong(index)
        }

        private fun Cursor.real(column: String): Double {
            val index = getColumnIndex(column)
            return if (index < 0 || isNull(index)) 0.0 else getDouble(index)
        }

        private fun Cursor.date(column: String): Date? {
            val index = getColumnIndex(column)
            return if (index < 0 || isNull(index)) null else Date(getLong(index))
        }
    }
}
