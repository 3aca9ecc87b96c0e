/*
 * Keeps a local SQLite cache of catering orders in step with the server and hands it to an
 * ICateringUI. Server order lists passed to notifyDataFromServer are merged with unsynced local
 * edits by checkZombieListItems, shown on the UI, and then rewritten by saveToOrderDB into
 * orderList and its child tables: items, add-ons, customizations, customization items, taxes and
 * addresses. getDataFromDB reads the same rows back into Order objects through DatabaseThread and
 * posts them to the main thread. Status changes go to the server through updateOrderStatus, and
 * updateOrderSyncStatus marks a row synced in the live or history table. The shared
 * isStoreDataInProcess flag stops getDataFromDB from queuing a read while saveToOrderDB's rewrite
 * block is running.
 */
package com.app.inreswait.admin.catering.controller

import android.app.Activity
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.SQLException
import android.os.Handler
import android.util.Log

import androidx.fragment.app.FragmentActivity

import com.android.volley.Request
import com.app.inrestowait.R
import com.app.inreswait.admin.InRestoWaitApplication
import com.app.inreswait.admin.catering.view.ICateringUI
import com.app.inreswait.admin.common.InRestoJsonArrayRequest
import com.app.inreswait.admin.common.InRestoJsonObjectRequest
import com.app.inreswait.admin.common.InResturantUtility
import com.app.inreswait.admin.common.ToastHelper
import com.app.inreswait.admin.common.manager.InRestoNetworkRequestManager
import com.app.inreswait.admin.database.DatabaseNotifier
import com.app.inreswait.admin.database.DatabaseThread
import com.app.inreswait.admin.database.DatabaseUtils
import com.app.inreswait.admin.database.DatabaseWrapper
import com.app.inreswait.admin.orders.orderlist.controller.OrderErrorListener
import com.app.inreswait.admin.orders.orderlist.controller.OrderResponseListener
import com.app.inreswait.admin.orders.orderlist.controller.OrderStatusUpdateResponseListener
import com.app.inreswait.admin.orders.orderlist.view.Address
import com.app.inreswait.admin.orders.orderlist.view.Order
import com.app.inreswait.admin.orders.orderlist.view.OrderItems
import com.app.inreswait.admin.orders.orderlist.view.Taxes

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.TimeZone

import org.json.JSONException
import org.json.JSONObject

/**
 * mActivity supplies the database and network singletons and the main looper. iCateringUI receives
 * each list loaded from the cache or merged from the server.
 */
class CateringController(val mActivity: FragmentActivity?, val iCateringUI: ICateringUI) : ICateringController {

    /**
     * Only true while the block queued by saveToOrderDB is deleting and reinserting rows.
     * getDataFromDB checks it and skips its read rather than waiting, so the UI is not handed a
     * partly rewritten cache.
     */
    var isStoreDataInProcess: Boolean = false

    @Synchronized override fun getDataFromDB() {
        // When a save is in progress nothing is queued, and this call produces no UI callback.
        if (!isStoreDataInProcess)
            DatabaseThread.execute {
                val orderList: ArrayList<Order> = ArrayList()
                var cur: Cursor? = null
                try {
                    // This reads only rows with iOrderType of 4 or more, which is the same set
                    // saveToOrderDB deletes and rewrites. The bound argument is passed as a
                    // string.
                    cur = DatabaseWrapper.getInstance(mActivity).query("orderList", null,
                        "iOrderType >= ?", arrayOf("4"), null)
                    // A null or empty cursor leaves orderList empty, and the UI is still posted
                    // that empty list.
                    if (cur != null && cur.count > 0) {
                        while (cur.moveToNext()) {
                            val id = cur.getString(cur.getColumnIndex("vID"))
                            val orderid = cur.getString(cur.getColumnIndex("vOrderID"))
                            val localid = cur.getString(cur.getColumnIndex("vLocalOrderID"))
                            val userid = cur.getString(cur.getColumnIndex("vUserId"))
                            val username = cur.getString(cur.getColumnIndex("vUserName"))
                            val userEmail = cur.getString(cur.getColumnIndex("vUserEmail"))
                            val status: Int = cur.getInt(cur.getColumnIndex("iStatus"))
                            val synced: Int = cur.getInt(cur.getColumnIndex("iSynced"))
                            val cost: Double = cur.getDouble(cur.getColumnIndex("iCost"))
                            val payment_type: Int = cur.getInt(cur.getColumnIndex("iPaymentType"))
                            cur.getInt(cur.getColumnIndex("iDeliveryCost"))
                            val time: Long = cur.getLong(cur.getColumnIndex("iOrderedTime"))
                            val acceptedTime: Long = cur.getLong(cur.getColumnIndex("iAcceptedTime"))
                            val deliveredTime: Long = cur.getLong(cur.getColumnIndex("iDeliveredTime"))
                            val cancelledTime: Long = cur.getLong(cur.getColumnIndex("iCancelledTime"))
                            val modifiedTime: Long = cur.getLong(cur.getColumnIndex("iModifiedTime"))
                            val dispatchedTime: Long = cur.getLong(cur.getColumnIndex("iDispatchedTime"))
                            val source: Int = cur.getInt(cur.getColumnIndex("iSource"))
                            val estTime: Int = cur.getInt(cur.getColumnIndex("iEstTime"))
                            val cancel_reason: Int = cur.getInt(cur.getColumnIndex("iCancelReason"))
                            // One Calendar is reused for every timestamp of the row. Each
                            // calendar.time call returns a new Date, so setting timeInMillis again
                            // does not change Dates already put on the order.
                            val calendar = Calendar.getInstance()
                            calendar.timeInMillis = time
                            val phno = cur.getString(cur.getColumnIndex("vPhonenumber"))
                            val takenBy = cur.getString(cur.getColumnIndex("vTakenBy"))
                            val comments = cur.getString(cur.getColumnIndex("vComments"))
                            val prepaidBill: Double = cur.getDouble(cur.getColumnIndex("iPrepaidBill"))
                            val addressId: String? = cur.getString(cur.getColumnIndex("vAddressId"))
                            val type: Int = cur.getInt(cur.getColumnIndex("iOrderType"))
                            val driverName = cur.getString(cur.getColumnIndex("vDriverName"))
                            val driverPhno = cur.getString(cur.getColumnIndex("vDriverPhno"))
                            val deliveryId = cur.getString(cur.getColumnIndex("vDeliveryID"))
                            val trackLink = cur.getString(cur.getColumnIndex("vTrackingLink"))
                            val billpending: Int = cur.getInt(cur.getColumnIndex("iBillPndg"))
                            val state: Int = cur.getInt(cur.getColumnIndex("iState"))
                            val vendor: Int = cur.getInt(cur.getColumnIndex("iVendor"))
                            val etp: Int = cur.getInt(cur.getColumnIndex("iETP"))
                            val serviceable = cur.getString(cur.getColumnIndex("vServiceable"))
                            val timeForLater: Long = cur.getLong(cur.getColumnIndex("orderForLaterTime"))

                            val outletName = cur.getString(cur.getColumnIndex("outletName"))
                            // Items are looked up by the local order id, which is the key that all
                            // of the order's child tables share.
                            val orderItems = DatabaseUtils.getOrderedItems(mActivity as Context, localid)
                            // Taxes are rebuilt from the orderTaxes rows written by
                            // storeTaxesItems. When there are no rows, taxes stays null rather
                            // than becoming an empty list.
                            val subCur = DatabaseWrapper.getInstance(mActivity).
                                query("orderTaxes", null,
                                    "vLocalOrderID = ?", arrayOf(localid), null)
                            var taxesList: ArrayList<Taxes>? = null
                            if (subCur != null && subCur.count > 0) {
                                taxesList = ArrayList()
                                while (subCur.moveToNext()) {
                                    val taxName = subCur.getString(subCur.getColumnIndex("vName"))
                                    val amt = subCur.getDouble(subCur.getColumnIndex("iAmount"))
                                    val per = subCur.getDouble(subCur.getColumnIndex("iPercent"))
                                    taxesList.add(Taxes(taxName,amt,per))
                                }
                            }
                            subCur?.close()

                            var address: Address? = null
                            // The address is loaded from the local table for every order type
                            // that saveToOrderDB stores one for, that is all but type 3.
                            if (type != 3) {
                                address = DatabaseUtils.getAddressFromDB(mActivity as Context, localid)
                            }
                            // The constructor takes the ordered time, and every other stored
                            // column is copied onto the object afterwards.
                            val order = Order(id, userid, username, userEmail, null, addressId,
                                calendar.time, orderItems, status, cost,
                                payment_type, phno)
                            order.synced = synced
                            order.source = source
                            order.localId = localid
                            order.est_delv_time = estTime
                            order.cancel_reason = cancel_reason
                            order.type = type
                            order.taxes = taxesList
                            // The accepted, delivered, modified and dispatched times are set even
                            // when stored as 0, which yields a Date at the epoch.
                            calendar.timeInMillis = acceptedTime
                            order.accepted_time = calendar.time
                            calendar.timeInMillis = deliveredTime
                            order.delv_time = calendar.time
                            // Only cancelled orders (status 4) get cnl_time from the stored
                            // cancelled time. Others keep whatever Order sets by default.
                            if(status == 4) {
                                calendar.timeInMillis = cancelledTime
                                order.cnl_time = calendar.time
                            }
                            calendar.timeInMillis = modifiedTime
                            order.modified_time = calendar.time
                            calendar.timeInMillis = dispatchedTime
                            order.dispatched_time = calendar.time
                            order.delivery_id = deliveryId
                            order.driver_name = driverName
                            order.driver_phno = driverPhno
                            order.orderTakenBy = takenBy
                            order.comments = comments
                            order.prepaidAmount = prepaidBill
                            order.tracking_link = trackLink
                            order.billPndg = billpending
                            order.state = state
                            order.vendor = vendor
                            order.etp = etp
                            order.orderID = orderid
                            order.serviceable = serviceable
                            order.address = address
                            // A stored value of 0 or less leaves orderForLater as Order sets it.
                            if (timeForLater > 0) {
                                calendar.timeInMillis = timeForLater
                                order.orderForLater = calendar.time
                            }
                            order.outletName = outletName
                            orderList.add(order)
                        }
                    }
                } catch (e: SQLException) {
                    // A failed query is only logged, and the rows built before the failure are
                    // still posted to the UI.
                    e.printStackTrace()
                } finally {
                    cur?.close()
                }

                // The list reaches the UI by posting to a Handler on the activity's main looper.
                // mActivity must be non-null at this point.
                val mainLooper = mActivity!!.mainLooper
                val runnable = Runnable {
                    iCateringUI.updateOrderList(orderList)
                }

                val mainHandler = Handler(mainLooper)
                mainHandler.post(runnable)
            }
    }

    /**
     * Reads every orderList row on the calling thread and returns the list directly, with no
     * order-type filter. notifyDataFromServer uses it as the client side of the merge. Unlike
     * getDataFromDB, it loads items with their add-ons and customizations itself and loads an
     * address for every order type.
     */
    @Synchronized private fun getDataFromDBSynchronously(): ArrayList<Order>  {
        val orderList : ArrayList<Order> = ArrayList()
        var cur : Cursor? = null
        try {
            cur = DatabaseWrapper.getInstance(mActivity).query("orderList", null, null, null, null)
            if(cur != null && cur.count > 0){
                while (cur.moveToNext()){
                    val id = cur.getString(cur.getColumnIndex("vID"))
                    val orderid = cur.getString(cur.getColumnIndex("vOrderID"))
                    val localid = cur.getString(cur.getColumnIndex("vLocalOrderID"))
                    val userid = cur.getString(cur.getColumnIndex("vUserId"))
                    val username = cur.getString(cur.getColumnIndex("vUserName"))
                    val userEmail = cur.getString(cur.getColumnIndex("vUserEmail"))
                    val status: Int = cur.getInt(cur.getColumnIndex("iStatus"))
                    val synced : Int = cur.getInt(cur.getColumnIndex("iSynced"))
                    val cost: Double = cur.getDouble(cur.getColumnIndex("iCost"))
                    val payment_type: Int = cur.getInt(cur.getColumnIndex("iPaymentType"))
                    cur.getInt(cur.getColumnIndex("iDeliveryCost"))
                    val time: Long = cur.getLong(cur.getColumnIndex("iOrderedTime"))
                    val acceptedTime: Long = cur.getLong(cur.getColumnIndex("iAcceptedTime"))
                    val deliveredTime: Long = cur.getLong(cur.getColumnIndex("iDeliveredTime"))
                    val dispatchedTime: Long = cur.getLong(cur.getColumnIndex("iDispatchedTime"))
                    val modifiedTime: Long = cur.getLong(cur.getColumnIndex("iModifiedTime"))
                    val source: Int = cur.getInt(cur.getColumnIndex("iSource"))
                    val estTime: Int = cur.getInt(cur.getColumnIndex("iEstTime"))
                    val cancel_reason: Int = cur.getInt(cur.getColumnIndex("iCancelReason"))
                    val calendar : Calendar = Calendar.getInstance()
                    calendar.timeInMillis = time
                    val phno = cur.getString(cur.getColumnIndex("vPhonenumber"))
                    val addressId = cur.getString(cur.getColumnIndex("vAddressId"))
                    val type: Int = cur.getInt(cur.getColumnIndex("iOrderType"))
                    val driverName = cur.getString(cur.getColumnIndex("vDriverName"))
                    val driverPhno = cur.getString(cur.getColumnIndex("vDriverPhno"))
                    val deliveryId = cur.getString(cur.getColumnIndex("vDeliveryID"))
                    val trackLink = cur.getString(cur.getColumnIndex("vTrackingLink"))
                    val billpending: Int = cur.getInt(cur.getColumnIndex("iBillPndg"))
                    val state: Int = cur.getInt(cur.getColumnIndex("iState"))
                    val vendor: Int = cur.getInt(cur.getColumnIndex("iVendor"))
                    val etp: Int = cur.getInt(cur.getColumnIndex("iETP"))
                    val serviceable = cur.getString(cur.getColumnIndex("vServiceable"))
                    val timeForLater: Long = cur.getLong(cur.getColumnIndex("orderForLaterTime"))
                    val outletName = cur.getString(cur.getColumnIndex("outletName"))
                    val takenBy = cur.getString(cur.getColumnIndex("vTakenBy"))
                    val comments = cur.getString(cur.getColumnIndex("vComments"))
                    val prepaidBill: Double = cur.getDouble(cur.getColumnIndex("iPrepaidBill"))

                    // Items read here carry their add-ons and customizations, so that saveToOrderDB
                    // writes them back when this order replaces the server copy.
                    val subCur = DatabaseWrapper.getInstance(mActivity).query("orderedItemList",
                        null, "vLocalOrderID = ?", arrayOf(localid), null)
                    // Stays null when the order has no item rows, and that null is passed to the
                    // Order constructor.
                    var itemList : ArrayList<OrderItems>? = null
                    if(subCur != null && subCur.count > 0) {
                        itemList = ArrayList()
                        while (subCur.moveToNext()) {
                            // Items are built with 0 and two nulls for the last constructor
                            // arguments. POS ids, add-ons and customizations are then set from
                            // their own tables, keyed by local order id and item id.
                            val order_item = OrderItems(
                                subCur.getString(subCur.getColumnIndex("vID")),
                                subCur.getString(subCur.getColumnIndex("vTitle")),
                                subCur.getDouble(subCur.getColumnIndex("iCost")),
                                subCur.getInt(subCur.getColumnIndex("iQuantity")),
                                0,null,null)
                            order_item.setPosId(subCur.getString(subCur.getColumnIndex("vPosId")))
                            order_item.setIdineSitemId(subCur.getString(subCur.getColumnIndex("vPosSId")))
                            order_item.setIdineUOM(subCur.getString(subCur.getColumnIndex("vPosUOM")))
                            order_item.addons = DatabaseUtils.getAddOns(mActivity as Context, localid, order_item._id)
                            order_item.customizations = DatabaseUtils.getCustomizations(mActivity as Context, localid, order_item._id)
                            itemList.add(order_item)
                        }
                    }
                    subCur?.close()

                    val subCur2 = DatabaseWrapper.getInstance(mActivity).
                        query("orderTaxes", null,
                            "vLocalOrderID = ?", arrayOf(localid), null)
                    var taxesList: ArrayList<Taxes>? = null
                    if (subCur2 != null && subCur2.count > 0) {
                        taxesList = ArrayList()
                        while (subCur2.moveToNext()) {
                            val taxName = subCur2.getString(subCur2.getColumnIndex("vName"))
                            val amt = subCur2.getDouble(subCur2.getColumnIndex("iAmount"))
                            val per = subCur2.getDouble(subCur2.getColumnIndex("iPercent"))
                            taxesList.add(Taxes(taxName,amt,per))
                        }
                    }
                    subCur2?.close()

                    // The fields set below match those in getDataFromDB, except that cnl_time is
                    // not set from a stored cancelled time.
                    val order = Order(id,userid,username,userEmail, null, addressId,
                        calendar.time, itemList, status, cost,
                        payment_type, phno)
                    order.localId = localid
                    order.synced = synced
                    order.source = source
                    order.est_delv_time = estTime
                    order.cancel_reason = cancel_reason
                    order.type = type
                    order.taxes = taxesList
                    order.serviceable = serviceable
                    calendar.timeInMillis = acceptedTime
                    order.accepted_time = calendar.time
                    calendar.timeInMillis = deliveredTime
                    order.delv_time = calendar.time
                    calendar.timeInMillis = modifiedTime
                    order.modified_time = calendar.time
                    calendar.timeInMillis = dispatchedTime
                    order.dispatched_time = calendar.time
                    order.delivery_id = deliveryId
                    order.driver_name = driverName
                    order.driver_phno = driverPhno
                    order.tracking_link = trackLink
                    order.billPndg = billpending
                    order.state = state
                    order.vendor = vendor
                    order.etp = etp
                    order.orderID = orderid
                    order.orderTakenBy = takenBy
                    order.comments = comments
                    order.prepaidAmount = prepaidBill
                    // Loaded regardless of type, so type 3 orders get whatever address row exists
                    // under their local id, which may be none.
                    order.address = DatabaseUtils.getAddressFromDB(mActivity as Context, localid)
                    if (timeForLater > 0) {
                        calendar.timeInMillis = timeForLater
                        order.orderForLater = calendar.time
                    }
                    order.outletName = outletName
                    orderList.add(order)
                }
            }
        } catch (e:SQLException) {
            e.printStackTrace()
        } finally {
            if (cur != null)
                cur.close()
            // Whatever went wrong, the rows read so far are returned
            return orderList
        }
    }

    /**
     * Shows the could-not-connect toast through the application instance rather than mActivity.
     */
    override fun setNetworkErrorMessage() {
        ToastHelper.showFailToast(InRestoWaitApplication.getInstance(), R.string.could_not_connect)
    }

    /**
     * from and to are epoch milliseconds, sent as UTC ISO-8601 strings; for example, from = 0
     * becomes 1970-01-01T00:00:00.000Z. With no network the call does nothing and no callback
     * follows.
     */
    override fun getDataFromServer(from: Long, to: Long) {
        if (InResturantUtility.isNetworkAvailable()) {
            // The Z is a quoted literal, so the UTC time zone set on the next line is what makes
            // it correct.
            val formatter = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
            formatter.timeZone = TimeZone.getTimeZone("UTC")
            // Format.format accepts a Number and treats it as epoch milliseconds, so from and to
            // are formatted directly.
            val start : String = formatter.format(from)
            val end : String = formatter.format(to)
            val url = InRestoNetworkRequestManager.serverURL + "/admin/catering/getliveOrders?start=" + start + "&end=" + end
            // The response goes to OrderResponseListener and errors go to OrderErrorListener, both
            // bound to this controller.
            val orderRequest = InRestoJsonArrayRequest(Request.Method.GET, url, null, OrderResponseListener(this), OrderErrorListener(mActivity, this))
            InRestoNetworkRequestManager.getInstance(mActivity).sendRequest(orderRequest)
        }
    }

    /**
     * Shows the list first and then hands it to saveToOrderDB, whose work is queued on
     * DatabaseThread.
     */
    override fun updateOrderList(orderList: ArrayList<Order>) {
        iCateringUI.updateOrderList(orderList)
        // The list passed to the UI is the same object that saveToOrderDB writes from.
        saveToOrderDB(orderList)
    }

    /**
     * Builds the body for one order's status change. Status 1 adds est_delv_time in minutes,
     * status 4 adds cancel_reason, and every body carries the restaurant id. With no network
     * nothing is sent, and the row keeps its current iSynced value.
     */
    override fun updateOrderStatus(id: String, status : Int,cancel_reason: Int,est_time: Int, manualTimeEntry: Boolean, toSendUINotification: Boolean) {
        if(InResturantUtility.isNetworkAvailable()) {
            val requestBody: JSONObject = JSONObject()
            try {
                requestBody.put("_id", id)
                requestBody.put("status", status)
                if (status == 1) {
                    // Unless entered manually, est_time is a preset slot index mapped to minutes
                    var time: Int = 30
                    if (manualTimeEntry)
                        time = est_time
                    else if (est_time != 0) {
                        // For example, est_time 3 gives 75 minutes. A value of 0, or any slot
                        // outside 1 to 5, falls back to 30. With manualTimeEntry, the value is
                        // sent as given.
                        time =
                            if (est_time == 1) 45
                            else if(est_time == 2) 60
                            else if(est_time == 3) 75
                            else if(est_time == 4) 90
                            else if(est_time == 5) 105
                            else 30
                    }
                    requestBody.put("est_delv_time", time)
                }
                if(status == 4){
                    requestBody.put("cancel_reason", cancel_reason)
                }
                requestBody.put("restoUqId", InRestoWaitApplication.getInstance().getResid())
            } catch (e: JSONException) {
                e.printStackTrace()
            }
            val url = InRestoNetworkRequestManager.serverURL + "/client/updateOrderStatus"
            // The listener receives the order id, a third argument of 1 for status 3 and above or
            // 0 below, and whether to notify the UI.
            val request = InRestoJsonObjectRequest(url, requestBody, OrderStatusUpdateResponseListener(this,id,if(status >= 3) 1 else 0, toSendUINotification),
                OrderErrorListener(mActivity, this))
            InRestoNetworkRequestManager.getInstance(mActivity).sendRequest(request)
        }
    }

    /**
     * Sends a ready-made body unchanged. The listener always gets 0 as its third argument and true
     * for notification, whatever status the body holds.
     */
    override fun updateOrderStatus(requestBody: JSONObject) {
        val url = InRestoNetworkRequestManager.serverURL + "/client/updateOrderStatus"
        val request = InRestoJsonObjectRequest(url, requestBody, OrderStatusUpdateResponseListener(this,requestBody.optString("_id"),0,true),
            OrderErrorListener(mActivity, this))
        InRestoNetworkRequestManager.getInstance(mActivity).sendRequest(request)
    }

    /**
     * Marks the row whose vID is mId as synced. An mIsHistory of 0 targets orderList, and any
     * other value targets orderHistoryList.
     */
    override fun updateOrderSyncStatus(mId: String, mIsHistory: Int, toSendUINotification: Boolean) {
        val cv = ContentValues()
        // Only iSynced changes; all other columns of the row are left as stored.
        cv.put("iSynced", 1)
        // Queued on DatabaseThread behind any pending save, so a rewrite of the cache that was
        // queued before the server's reply cannot put the unsynced row back over this update.
        DatabaseThread.execute {
            if(mIsHistory == 0) {
                val returnValue = DatabaseWrapper.getInstance(mActivity).update("orderList",
                    cv, "vID = ?", arrayOf(mId))
                Log.i("", " updated id :" + returnValue)
                // Notification is optional for the live table, while the history branch below
                // always notifies.
                if (toSendUINotification)
                    DatabaseNotifier.getInstance().notifyLiveCateringData()
            } else {
                DatabaseWrapper.getInstance(mActivity).update("orderHistoryList",
                    cv, "vID = ?", arrayOf(mId))
                DatabaseNotifier.getInstance().notifyHistoryNewData()
            }
        }
    }

    /**
     * Writes one order's items and their child rows under localid. Every row carries is_catering =
     * 1, which is the only key saveToOrderDB uses to clear these tables, so the next rewrite
     * removes them along with every other catering item.
     */
    private fun storeOrderItems(orderItems: ArrayList<OrderItems>, localid: String) {
        for (i in orderItems.indices) {
            val cv = ContentValues()
            cv.put("vID", orderItems[i]._id)
            cv.put("vTitle", orderItems[i].menuItem)
            cv.put("iCost", orderItems[i].cost)
            cv.put("iQuantity", orderItems[i].quantity)
            cv.put("is_catering", 1)
            cv.put("vLocalOrderID", localid)
            cv.put("iSynced", 1)
            cv.put("vPosId", orderItems[i].posId)
            cv.put("vPosSId", orderItems[i].idineSitemId)
            cv.put("vPosUOM", orderItems[i].UOM)
            val addOns = orderItems[i].addons
            // A null or empty add-on list writes nothing. Each add-on row links to its item
            // through vMenuId and to its order through vLocalOrderID.
            if (addOns != null && addOns.size > 0) {
                for (item in addOns) {
                    val cv2 = ContentValues()
                    cv2.put("vMenuId", orderItems[i]._id)
                    cv2.put("vItemId", item.mId)
                    cv2.put("vMenuitem", item.name)
                    cv2.put("iQuantity", item.quantity)
                    cv2.put("iCost", item.cost)
                    cv2.put("is_catering", 1)
                    cv2.put("vLocalOrderID", localid)
                    cv2.put("pos_itemId", item.posId)
                    Log.e("DebugTag","addonValue :::::::::: "+cv2);
                    DatabaseWrapper.getInstance(mActivity).insertorreplace("menuAddOns", null, cv2)
                }
            }
            val customizations = orderItems[i].customizations
            if (customizations != null && customizations.size > 0) {
                for (customization in customizations) {
                    val cv3 = ContentValues()
                    cv3.put("vMenuId", orderItems[i]._id)
                    cv3.put("vItemId", customization.mId)
                    cv3.put("vMenuitem", customization.cust_name)
                    cv3.put("bMandatory", customization.isMandatory)
                    cv3.put("vLocalOrderID", localid)
                    cv3.put("iSelect", customization.isMultiselect)
                    cv3.put("is_catering", 1)
                    // Customization items are written before their parent customization row. They
                    // are linked to the customization by vCustId and to the item by vMenuId.
                    val custItems = customization.custItems
                    if (custItems != null && custItems.size > 0) {
                        for (custItem in custItems) {
                            val cv4 = ContentValues()
                            cv4.put("vCustId", customization.mId)
                            cv4.put("vItemId", custItem.mId)
                            cv4.put("vMenuId", orderItems[i]._id)
                            cv4.put("vMenuitem", custItem.name)
                            cv4.put("iQuantity", custItem.quantity)
                            cv4.put("vLocalOrderID", localid)
                            cv4.put("iCost", custItem.cost)
                            cv4.put("is_catering", 1)
                            DatabaseWrapper.getInstance(mActivity).insertorreplace("custItems", null, cv4)
                        }
                    }
                    DatabaseWrapper.getInstance(mActivity).insertorreplace("menuCustomizations", null, cv3)
                }
            }
            // The item row itself is written last, after all of its child rows.
            DatabaseWrapper.getInstance(mActivity).insertorreplace("orderedItemList",null,cv)
        }
    }

    /**
     * Queues a full rewrite of the catering part of the cache: old rows are deleted, then each
     * order is inserted together with its items, taxes and address.
     */
    @Synchronized private fun saveToOrderDB(orderList: ArrayList<Order>) {
        DatabaseThread.execute {
            // Set inside the queued block, so getDataFromDB is only held off once this block has
            // started.
            isStoreDataInProcess = true
            //Clear the previously stored values
            val returnVal = DatabaseWrapper.getInstance(mActivity).delete("orderList"
                , "iOrderType >= ?", arrayOf("4"))
            // Child tables are cleared only when at least one catering order row was deleted. They
            // are cleared by flag rather than by order, so every catering child row goes at once;
            // when no catering order existed, they are left as they are.
            if(returnVal > 0) {
                DatabaseWrapper.getInstance(mActivity).delete("orderedItemList",
                    "is_catering = ?", arrayOf("1"))
                DatabaseWrapper.getInstance(mActivity).delete("menuAddOns",
                    "is_catering = ?", arrayOf("1"))
                DatabaseWrapper.getInstance(mActivity).delete("menuCustomizations",
                    "is_catering = ?", arrayOf("1"))
                DatabaseWrapper.getInstance(mActivity).delete("custItems",
                    "is_catering = ?", arrayOf("1"))
                // Only addresses still marked as belonging to live orders are removed.
                // updateAddressToHistoryDB clears that mark for addresses used by history orders,
                // so those rows are kept.
                DatabaseWrapper.getInstance(mActivity).delete("deliveryAddress",
                    "iIsLiveOrder = ?", arrayOf("1"))
            }
            //Insert all the orderlist, item status in local db
            for (i in orderList.indices) {
                val cv = ContentValues()
                cv.put("vID", orderList[i]._id)
                cv.put("vOrderID", orderList[i].orderID)
                cv.put("vLocalOrderID", orderList[i].localId)
                cv.put("vUserId", orderList[i].userId)
                cv.put("vUserName", orderList[i].username)
                cv.put("vUserEmail", orderList[i].useremail)
                cv.put("iStatus", orderList[i].status)
                cv.put("iCost", orderList[i].cost)
                cv.put("iPaymentType", orderList[i].payment_type)
                cv.put("iDeliveryCost", orderList[i].delivery_cost)
                cv.put("iPackagingCost", orderList[i].packaging_cost)
                cv.put("vAddressId", orderList[i].addressId)
                cv.put("iSource", orderList[i].source)
                cv.put("iEstTime", orderList[i].est_delv_time)
                cv.put("iCancelReason", orderList[i].cancel_reason)
                cv.put("iSynced", orderList[i].synced)
                // Times are stored as epoch milliseconds. iDeliveredTime and iCancelledTime are
                // never written here, and accepted and dispatched times are written only when the
                // order has them.
                cv.put("iOrderedTime", orderList[i].time.time)
                if (orderList[i].accepted_time != null)
                    cv.put("iAcceptedTime", orderList[i].accepted_time.time)
                if (orderList[i].dispatched_time != null)
                    cv.put("iDispatchedTime", orderList[i].dispatched_time.time)
                val calendar = Calendar.getInstance()
                // A modified time of 0 is replaced by the current time, so every stored row has a
                // nonzero iModifiedTime. For example, a server copy with 0 is stored with the
                // moment of this write.
                if (orderList[i].modified_time.time == 0L)
                    calendar.timeInMillis = Date().time
                else
                    calendar.timeInMillis = orderList[i].modified_time.time
                cv.put("iModifiedTime", calendar.timeInMillis)

                cv.put("vPhonenumber", orderList[i].userphoneno)
                cv.put("vTakenBy", orderList[i].orderTakenBy)
                cv.put("vComments", orderList[i].comments)
                cv.put("iPrepaidBill", orderList[i].prepaidAmount)
                cv.put("iOrderType", orderList[i].type)
                cv.put("vDriverName", orderList[i].driver_name)
                cv.put("vDriverPhno", orderList[i].driver_phno)
                cv.put("vDeliveryID", orderList[i].delivery_id)
                cv.put("vTrackingLink", orderList[i].tracking_link)
                cv.put("iBillPndg", orderList[i].billPndg)
                cv.put("iState", orderList[i].state)
                cv.put("iVendor", orderList[i].vendor)
                cv.put("iETP", orderList[i].etp)
                // A null orderForLater leaves the column out of the insert.
                val date : Date? = orderList[i].orderForLater
                if(date != null)
                    cv.put("orderForLaterTime", date.time)
                cv.put("vServiceable", orderList[i].serviceable)
                cv.put("outletName", orderList[i].outletName)
                DatabaseWrapper.getInstance(mActivity).insertorreplace("orderList",null,cv)
                val item_arr = orderList[i].orderItems
                // Child rows are keyed by the order's local id, the same key that getDataFromDB
                // and getDataFromDBSynchronously use to read them back.
                storeOrderItems(item_arr, orderList[i].localId)
                storeTaxesItems(orderList[i].taxes, orderList[i].localId)

                // Type 3 orders store no address. Other orders store the address they carry, or
                // ask getDeliveryAddressFromServer to fetch it by addressId under this local id.
                if (orderList[i].type != 3) {
                    if(orderList[i].address != null)
                        DatabaseUtils.addAddressToDB(mActivity as Context, orderList[i].address,
                            orderList[i].localId, 1, 1)
                    else
                        InResturantUtility.getDeliveryAddressFromServer(mActivity as Activity,orderList[i].addressId,orderList[i].localId,OrderErrorListener(mActivity,null),null,1)
                }
            }
            // Cleared only after the last order is written, which lets getDataFromDB queue reads
            // again.
            isStoreDataInProcess = false
        }
    }

    /**
     * A null tax list writes nothing. Each tax becomes one orderTaxes row keyed by the local order
     * id.
     */
    private fun storeTaxesItems(taxList: ArrayList<Taxes>?, localid: String) {
        if(taxList != null){
            for (i in taxList.indices) {
                val cv = ContentValues()
                cv.put("vName", taxList[i].name)
                cv.put("iAmount", taxList[i].amount)
                cv.put("iPercent", taxList[i].percent)
                cv.put("vLocalOrderID", localid)
                DatabaseWrapper.getInstance(mActivity).insertorreplace("orderTaxes",null,cv)
            }
        }
    }

    /**
     * Writes history items with only id, title, cost and quantity, marked as synced. Unlike
     * storeOrderItems, it stores no add-ons, customizations, POS fields or is_catering flag.
     */
    override fun storeHistoryOrderItems(orderItems: ArrayList<OrderItems>,id : String) {
        for (i in orderItems.indices) {
            val cv = ContentValues()
            cv.put("vID", orderItems[i]._id)
            cv.put("vTitle", orderItems[i].menuItem)
            cv.put("iCost", orderItems[i].cost)
            cv.put("iQuantity", orderItems[i].quantity)
            cv.put("vLocalOrderID", id)
            cv.put("iSynced", 1)
            DatabaseWrapper.getInstance(mActivity).insertorreplace("orderedHistoryItemList",null,cv)
        }
    }

    /**
     * Queues one insert-or-replace per order into orderHistoryList. Nothing here deletes the live
     * orderList row or its children.
     */
    override fun saveToHistoryOrderDB(orderList: ArrayList<Order>) {
        DatabaseThread.execute {
            for (i in orderList.indices) {
                val localId = orderList[i].localId
                val cv = ContentValues()
                cv.put("vID", orderList[i]._id)
                cv.put("vOrderID", orderList[i].orderID)
                cv.put("vLocalOrderID", orderList[i].localId)
                cv.put("vUserId", orderList[i].userId)
                cv.put("vUserName", orderList[i].username)
                cv.put("vUserEmail", orderList[i].useremail)
                cv.put("iStatus", orderList[i].status)
                cv.put("iCost", orderList[i].cost)
                cv.put("iCancelReason", orderList[i].cancel_reason)
                cv.put("iPaymentType", orderList[i].payment_type)
                cv.put("iDeliveryCost", orderList[i].delivery_cost)
                cv.put("iPackagingCost", orderList[i].packaging_cost)
                cv.put("vAddressId", orderList[i].addressId)
                // History rows go in unsynced, while storeHistoryOrderItems marks their items as
                // synced.
                cv.put("iSynced", 0)
                cv.put("iSource", orderList[i].source)
                cv.put("iOldStatus", orderList[i].oldStatus)
                cv.put("iOrderedTime", orderList[i].time.time)
                if (orderList[i].accepted_time != null)
                    cv.put("iAcceptedTime", orderList[i].accepted_time.time)
                if (orderList[i].dispatched_time != null)
                    cv.put("iDispatchedTime", orderList[i].dispatched_time.time)

                val calendar = Calendar.getInstance()
                // The modified and delivered times, plus the cancelled time for status 4, are set
                // to the moment of the write rather than taken from the order.
                calendar.timeInMillis = Date().time
                cv.put("iModifiedTime", calendar.timeInMillis)
                cv.put("iDeliveredTime", calendar.timeInMillis)
                if(orderList[i].status == 4)
                    cv.put("iCancelledTime", calendar.timeInMillis)

                cv.put("vPhonenumber", orderList[i].userphoneno)
                cv.put("iOrderType", orderList[i].type)
                cv.put("vDriverName", orderList[i].driver_name)
                cv.put("vDriverPhno", orderList[i].driver_phno)
                cv.put("vDeliveryID", orderList[i].delivery_id)
                cv.put("vTrackingLink", orderList[i].tracking_link)
                cv.put("iBillPndg", orderList[i].billPndg)
                cv.put("iState", orderList[i].state)
                cv.put("iVendor", orderList[i].vendor)
                cv.put("iETP", orderList[i].etp)
                cv.put("vServiceable", orderList[i].serviceable)
                cv.put("vTakenBy", orderList[i].orderTakenBy)
                cv.put("vComments", orderList[i].comments)
                cv.put("iPrepaidBill", orderList[i].prepaidAmount)
                val date : Date? = orderList[i].orderForLater
                if(date != null)
                    cv.put("orderForLaterTime", date.time)
                cv.put("outletName", orderList[i].outletName)
                DatabaseWrapper.getInstance(mActivity).insertorreplace("orderHistoryList",null,cv)

                if (orderList[i].type != 3) {
                    val address = DatabaseUtils.getAddressFromDB(mActivity as Context, localId)
                    // The server is asked for the address only when neither the local table nor
                    // the order has one. Otherwise, the deliveryAddress row whose vID equals
                    // addressId is unmarked as live, so saveToOrderDB's next clear keeps it.
                    if (address == null && orderList[i].address == null)
                        InResturantUtility.getDeliveryAddressFromServer(mActivity as Activity,orderList[i].addressId,localId,OrderErrorListener(mActivity,null),null,1)
                    else
                        updateAddressToHistoryDB(orderList[i].addressId)
                }
                // This sits inside the loop, so a list of three orders sends three notifications,
                // and an empty list sends none.
                DatabaseNotifier.getInstance().notifyHistoryNewData()
            }
        }
    }

    /**
     * Sets iIsLiveOrder to 0 on the deliveryAddress row with vID addrId, which takes it out of the
     * set that saveToOrderDB deletes.
     */
    fun updateAddressToHistoryDB(addrId : String) {
        DatabaseThread.execute {
            val cv = ContentValues()
            cv.put("iIsLiveOrder", 0)
            DatabaseWrapper.getInstance(mActivity).update("deliveryAddress", cv,
                "vID = ?", arrayOf(addrId))
        }
    }


    /**
     * Handles a push by asking the UI to request fresh data from the server; no orders are read
     * here.
     */
    override fun handleGCMNotifier() {
        iCateringUI.getDataFromServer()
    }

    /**
     * Reads the whole local cache synchronously on the calling thread, merges it with the server
     * list, and then shows and saves the result.
     */
    override fun notifyDataFromServer(orderList: ArrayList<Order>) {
        var checkedList = checkZombieListItems(getDataFromDBSynchronously(),orderList)
        // The merge returns null only when one of its lists is null. getDataFromDBSynchronously
        // always returns a list and orderList is non-null, so !! holds.
        this.updateOrderList(checkedList!!)
    }

    // Unsynced local orders modified more than a minute after the server copy replace it and are pushed again
    fun checkZombieListItems(clientList : ArrayList<Order>?,serverList : ArrayList<Order>?): ArrayList<Order>? {
        // If either side is null, null is returned without touching the other list.
        if(clientList == null || serverList == null)
            return null
        // Only orders with synced 0 are checked. A synced local order never overrides the server
        // copy.
        for (i in clientList.indices) if(clientList.get(i).synced == 0) {
            for (j in serverList.indices) {
                // Orders are matched by local order id, ignoring case. After the first match the
                // inner loop stops, whether or not the local copy wins.
                if (clientList.get(i).localId.equals(serverList.get(j).localId, ignoreCase = true)) {
                    // For example, with the server modified at 1,000,000 ms and the client at
                    // 1,060,001 ms, the client is 60,001 ms newer and wins. At exactly 1,060,000
                    // ms the server copy is kept.
                    if (clientList.get(i).modified_time.time > serverList.get(j).modified_time.time + 60000) {
                        // A local order that was never given a server order id takes the server's
                        // _id and orderID in the database.
                        if(clientList.get(i).orderID == null)
                            updateOrderIDs(clientList.get(i).localId,serverList.get(j)._id, serverList.get(j).orderID)
                        // The client's status is sent under the server's _id. Because
                        // manualTimeEntry is false, est_delv_time is treated as a slot index, and
                        // toSendUINotification is true.
                        this.updateOrderStatus(serverList.get(j)._id,
                            clientList.get(i).status, clientList.get(i).cancel_reason,
                            clientList.get(i).est_delv_time, false, true)
                        // The local order takes the server order's place at the same index, so the
                        // list keeps its order and length.
                        serverList.removeAt(j)
                        serverList.add(j,clientList.get(i))
                    }
                    break
                }
            }
        }

        // serverList is changed in place and returned, so the caller's list also holds the merged
        // result.
        return serverList
    }

    /**
     * Writes the server's _id and orderID into the orderList row with this local id, queued
     * through DatabaseThread.
     */
    private fun updateOrderIDs(localId: String, id: String, orderID: String) {
        DatabaseThread.execute {
            val cv = ContentValues()
            cv.put("vID", id)
            cv.put("vOrderID", orderID)
            val returnValue = DatabaseWrapper.getInstance(mActivity).update("orderList",
                cv, "vLocalOrderID = ?", arrayOf(localId))
            Log.i("", "Zombie update " + returnValue)
        }
    }

    /**
     * Required by ICateringController. The controller has no setup beyond its constructor.
     */
    override fun onCreate() {

    }
}
