/*
 * Shows events split into an active and a past section, each under a header row that can fold it.
 * Data comes in through the Observer update: EVENT_LIST_UPDATED replaces allEvents from the
 * EventModel. Every change of data, fold state or search text ends in EventAdapter.rebuild, which
 * recomputes the flat row list from scratch. Header taps go to the listener's onHeaderClick rather
 * than straight to this fragment's own onHeaderClick, which is what toggles a fold. The observer
 * is registered in onViewCreated and removed in onDestroyView.
 */
package com.app.inreswait.admin.events.view

import android.graphics.Typeface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.ListView
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.app.inrestowait.R
import com.app.inreswait.admin.common.ToastHelper
import com.app.inreswait.admin.events.controller.EventsController
import com.app.inreswait.admin.events.model.EventModel
import com.app.inreswait.admin.events.model.Events
import com.app.inreswait.admin.events.model.IEventUpdateMessage

import java.util.Observable
import java.util.Observer

/**
 * The events tab: the events in an "Active events" and a "Past events" section, each under a
 * header row that folds or unfolds it. It talks to the controller only through
 * EventsController.instance.eventView, and observes the model for IEventUpdateMessage codes.
 */
class EventFragment : Fragment(), Observer {

    interface OnListFragmentInteractionListener {
        fun addDataChangeObserver(observer: Observer)
        fun removeDataChangeObserver(observer: Observer)
        fun fetchEventListFromDB()
        fun getDataFromServer()
        fun onListFragmentInteraction(item: Events)
        fun onHeaderClick(itemViewType: Int)
    }

    private var listener: OnListFragmentInteractionListener? = null
    private var adapter: EventAdapter? = null
    /**
     * This list is replaced as a whole on each list update. It starts empty, so a rebuild before
     * the first update shows just the two headers.
     */
    private var allEvents: ArrayList<Events> = ArrayList()
    private var searchQuery: String? = null
    /**
     * The fold flags live on the fragment, not the adapter, so they persist across rebuilds and
     * searches.
     */
    private var activeFolded = false
    private var pastFolded = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_event, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val eventAdapter = EventAdapter()
        adapter = eventAdapter
        val listView = view.findViewById<ListView>(R.id.event_list)
        listView.adapter = eventAdapter
        listView.onItemClickListener = AdapterView.OnItemClickListener { _, _, position, _ ->
            val row = eventAdapter.getItem(position)
            // Header rows are the only rows without an event, so a null event identifies a header.
            if (row.event == null) {
                listener?.onHeaderClick(row.type)
            } else {
                listener?.onListFragmentInteraction(row.event)
            }
        }
        // Rebuilding before the listener is attached shows the two headers at once, even while
        // nothing has loaded.
        eventAdapter.rebuild()

        // The observer is added before the fetches start, so any update they trigger finds this
        // fragment registered.
        listener = EventsController.instance.eventView
        listener?.addDataChangeObserver(this)
        // The cached list first, then the server's.
        listener?.fetchEventListFromDB()
        listener?.getDataFromServer()
    }

    override fun onDestroyView() {
        listener?.removeDataChangeObserver(this)
        listener = null
        adapter = null
        super.onDestroyView()
    }

    override fun update(o: Observable?, arg: Any?) {
        when (arg) {
            IEventUpdateMessage.EVENT_LIST_UPDATED -> {
                // An update from anything other than an EventModel is ignored.
                val model = o as? EventModel ?: return
                allEvents = model.events
                adapter?.rebuild()
            }
            IEventUpdateMessage.EVENT_FETCH_ERROR -> {
                // A detached fragment has no context, so the error toast is skipped.
                val ctx = context ?: return
                ToastHelper.showFailToast(ctx, R.string.could_not_connect)
            }
        }
    }

    /**
     * Folds the section of the header row of this view type, or unfolds it if folded.
     */
    fun onHeaderClick(type: Int) {
        // Any type other than the two header types leaves both flags as they are; the list is
        // rebuilt either way.
        if (type == TYPE_ACTIVE_HEADER) {
            activeFolded = !activeFolded
        } else if (type == TYPE_PAST_HEADER) {
            pastFolded = !pastFolded
        }
        adapter?.rebuild()
    }

    fun search(query: String) {
        searchQuery = query
        adapter?.rebuild()
    }

    fun stopSearch() {
        searchQuery = null
        adapter?.rebuild()
    }

    private class Row(val type: Int, val event: Events?)

    private inner class EventAdapter : BaseAdapter() {
        private val rows = ArrayList<Row>()

        /**
         * Rows from allEvents: the search filter, then active / past sections, folded ones
         * showing only their header.
         */
        fun rebuild() {
            val query = searchQuery
            // An empty query counts as no search. Matching is a case-insensitive substring test on
            // the name, so "gala" matches "Spring Gala".
            val shown = if (query.isNullOrEmpty()) allEvents
                else allEvents.filter { it.name.contains(query, ignoreCase = true) }
            // The controller decides whether an event is active, called with a null second
            // argument; both sections keep the order of allEvents.
            val (active, past) = shown.partition { EventsController.isEventActive(it, null) }
            rows.clear()
            // Headers are always added, even when a section is empty or folded, so a folded
            // section can still be unfolded.
            rows.add(Row(TYPE_ACTIVE_HEADER, null))
            if (!activeFolded) active.forEach { rows.add(Row(TYPE_EVENT, it)) }
            rows.add(Row(TYPE_PAST_HEADER, null))
            if (!pastFolded) past.forEach { rows.add(Row(TYPE_EVENT, it)) }
            notifyDataSetChanged()
        }

        override fun getCount(): Int = rows.size

        override fun getItem(position: Int): Row = rows[position]

        override fun getItemId(position: Int): Long = position.toLong()

        /**
         * Three view types let ListView recycle header and event rows separately, so getView never
         * receives a two-line view for a header row.
         */
        override fun getViewTypeCount(): Int = 3

        override fun getItemViewType(position: Int): Int = rows[position].type

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val row = rows[position]
            val event = row.event
            if (event == null) {
                val view = convertView ?: LayoutInflater.from(parent.context)
                    .inflate(android.R.layout.simple_list_item_1, parent, false)
                val title = view.findViewById<TextView>(android.R.id.text1)
                title.setTypeface(null, Typeface.BOLD)
                title.setText(if (row.type == TYPE_ACTIVE_HEADER) R.string.events_active else R.string.events_past)
                return view
            }
            val view = convertView ?: LayoutInflater.from(parent.context)
                .inflate(android.R.layout.simple_list_item_2, parent, false)
            view.findViewById<TextView>(android.R.id.text1).text = event.name
            view.findViewById<TextView>(android.R.id.text2).text = EventsController.getDateToDisplay(event.date) +
                "  " + event.startTime + " - " + event.endTime
            return view
        }
    }

    companion object {
        // Row view types; a header's type is what onHeaderClick receives.
        private const val TYPE_ACTIVE_HEADER = 0
        private const val TYPE_PAST_HEADER = 1
        private const val TYPE_EVENT = 2

        fun newInstance(): EventFragment {
            return EventFragment()
        }
    }
}
