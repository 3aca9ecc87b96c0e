/*
 * Lists the day's catering orders and lets staff move them through their statuses. On view
 * creation it builds the controller, registers with DatabaseNotifier and asks for the cached list.
 * Only after that read has been queued does it ask the server. The controller feeds both lists
 * back through updateOrderList. A status change is written on DatabaseThread, followed by a notify
 * that re-reads the cache and then the server call. The view's lifetime is tracked by whether
 * adapter is null.
 */
package com.app.inreswait.admin.catering.view

import android.app.AlertDialog
import android.content.ContentValues
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView

import androidx.fragment.app.Fragment

import com.app.inrestowait.R
import com.app.inreswait.admin.catering.controller.CateringController
import com.app.inreswait.admin.database.DatabaseNotifier
import com.app.inreswait.admin.database.DatabaseThread
import com.app.inreswait.admin.database.DatabaseWrapper
import com.app.inreswait.admin.orders.orderlist.view.Order

import java.util.Calendar
import java.util.Locale

/**
 * The catering tab: today's catering orders, the cached ones first and then the server's. A tap
 * on an order offers its next statuses (accept, dispatch, deliver, or cancel); the change is kept
 * locally as an unsynced edit, then sent through the controller.
 */
class CateringFragment : Fragment(), ICateringUI, DatabaseNotifier.Observer {

    /**
     * Created in onViewCreated; touching it earlier throws.
     */
    lateinit var controller: CateringController
        private set
    /**
     * Holds the orders in the same order as the adapter's rows, so a clicked position indexes
     * straight into it.
     */
    private val orders = ArrayList<Order>()
    /**
     * Non-null only between onViewCreated and onDestroyView; updates and queued posts check it.
     */
    private var adapter: ArrayAdapter<String>? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_catering, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        controller = CateringController(requireActivity(), this)
        val listView = view.findViewById<ListView>(R.id.order_list)
        listView.emptyView = view.findViewById(R.id.order_list_empty)
        adapter = ArrayAdapter(requireContext(), android.R.layout.simple_list_item_1, ArrayList<String>())
        listView.adapter = adapter
        listView.setOnItemClickListener { _, _, position, _ -> showNextStatuses(orders[position]) }
        // Registration is undone in onDestroyView, so cache notifications stop with the view.
        DatabaseNotifier.getInstance().register(this)
        controller.getDataFromDB()
        // Asked once the cache read has posted its list, so the cached list cannot land after the server's.
        DatabaseThread.execute {
            // Skips the fetch when the view was destroyed before this post ran.
            Handler(Looper.getMainLooper()).post { if (adapter != null) getDataFromServer() }
        }
    }

    override fun onDestroyView() {
        DatabaseNotifier.getInstance().unregister(this)
        // Nulling the adapter makes late list posts and the pending server request do nothing.
        adapter = null
        super.onDestroyView()
    }

    /**
     * Called by DatabaseNotifier after cache changes, including the notify sent from changeStatus,
     * so the list is re-read from the cache.
     */
    override fun onLiveCateringData() {
        controller.getDataFromDB()
    }

    override fun updateOrderList(orders: ArrayList<Order>) {
        // A list posted after the view is gone has nowhere to go.
        val adapter = adapter ?: return
        // A status outside the array shows as "", via getOrElse.
        val statusWords = resources.getStringArray(R.array.catering_status)
        this.orders.clear()
        this.orders.addAll(orders)
        adapter.clear()
        // Rows look like "#<orderID or localId>  <username>  <status word>  <cost>". For example,
        // a null orderID falls back to localId, and a cost of 12.5 shows as "12.50".
        adapter.addAll(orders.map { order ->
            String.format(Locale.US, "#%s  %s  %s  %.2f", order.orderID ?: order.localId, order.username ?: "",
                statusWords.getOrElse(order.status) { "" }, order.cost)
        })
    }

    /** Asks the server for the orders of the local day. */
    override fun getDataFromServer() {
        // Midnight of the local day is the start. The end is the next midnight minus 1 ms, so for
        // any day the range runs 00:00:00.000 to 23:59:59.999. Adding a calendar day keeps this
        // right on days with a clock change.
        val start = Calendar.getInstance()
        start.set(Calendar.HOUR_OF_DAY, 0)
        start.set(Calendar.MINUTE, 0)
        start.set(Calendar.SECOND, 0)
        start.set(Calendar.MILLISECOND, 0)
        val end = start.clone() as Calendar
        end.add(Calendar.DAY_OF_MONTH, 1)
        controller.getDataFromServer(start.timeInMillis, end.timeInMillis - 1)
    }

    /** New (0) -> accept or cancel, accepted (1) -> dispatch or cancel, dispatched (2) -> deliver or cancel. */
    private fun showNextStatuses(order: Order) {
        // Statuses 3 (delivered) and 4 (cancelled) offer no further step.
        if (order.status > 2) return
        // The first choice is always the next status and the second is cancel. catering_actions is
        // indexed by status minus one, so status 0 gives [1, 4], which reads actions[0] and
        // actions[3].
        val next = intArrayOf(order.status + 1, 4)
        val actions = resources.getStringArray(R.array.catering_actions)
        AlertDialog.Builder(requireContext())
            .setTitle(getString(R.string.catering_order_title, order.orderID ?: order.localId))
            .setItems(next.map { actions[it - 1] }.toTypedArray()) { _, which ->
                when (next[which]) {
                    // Accepting asks for an estimate. The chosen row index becomes the estimate
                    // slot.
                    1 -> choose(R.string.catering_estimate_title, R.array.catering_estimates) { slot ->
                        changeStatus(order, 1, slot, 0)
                    }
                    // Reasons are sent from 1 up, so the first reason gives 1. The other paths
                    // pass 0 when there is no reason.
                    4 -> choose(R.string.catering_cancel_title, R.array.catering_cancel_reasons) { reason ->
                        changeStatus(order, 4, 0, reason + 1)
                    }
                    else -> changeStatus(order, next[which], 0, 0)
                }
            }
            .show()
    }

    private fun choose(title: Int, items: Int, onChosen: (Int) -> Unit) {
        AlertDialog.Builder(requireContext())
            .setTitle(title)
            .setItems(items) { _, which -> onChosen(which) }
            .show()
    }

    /**
     * Stores the new status first (an unsynced edit of the live row, or for delivered and
     * cancelled the move to history), then sends it.
     */
    private fun changeStatus(order: Order, status: Int, estSlot: Int, cancelReason: Int) {
        // The application context is captured so the queued database work does not hold the
        // fragment's activity.
        val context = requireContext().applicationContext
        // A local copy means the queued work uses the controller of this change, even if the view
        // is recreated meanwhile.
        val controller = controller
        // The previous status is kept on the order before it is overwritten.
        order.oldStatus = order.status
        order.status = status
        // Delivered and cancelled orders leave the live table. The history row is saved first,
        // then the items are stored and the live row is deleted, in that order on DatabaseThread.
        if (status >= 3) {
            order.cancel_reason = cancelReason
            controller.saveToHistoryOrderDB(arrayListOf(order))
            DatabaseThread.execute {
                controller.storeHistoryOrderItems(order.orderItems ?: ArrayList(), order.localId)
                DatabaseWrapper.getInstance(context).delete("orderList", "vLocalOrderID = ?", arrayOf(order.localId))
            }
        } else {
            val cv = ContentValues()
            cv.put("iStatus", status)
            // 0 marks the row as edited locally and not yet confirmed by the server.
            cv.put("iSynced", 0)
            cv.put("iModifiedTime", System.currentTimeMillis())
            if (status == 1) {
                order.est_delv_time = estSlot
                // Only acceptance carries an estimate; other statuses leave iEstTime untouched.
                cv.put("iEstTime", estSlot)
            }
            DatabaseThread.execute {
                DatabaseWrapper.getInstance(context).update("orderList", cv, "vLocalOrderID = ?", arrayOf(order.localId))
            }
        }
        // Queued after the writes above, so the reply finds the row that it marks synced.
        DatabaseThread.execute {
            DatabaseNotifier.getInstance().notifyLiveCateringData()
            Handler(Looper.getMainLooper()).post {
                // The server call runs on the main thread once the local write and the cache
                // re-read have been queued.
                controller.updateOrderStatus(order._id, status, cancelReason, estSlot, false, true)
            }
        }
    }
}
