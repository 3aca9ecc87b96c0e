/*
 * Links the event list screen to EventsController. It creates the EventFragment and acts as that
 * fragment's interaction listener. Observer registration and load requests go on to the
 * controller, while header clicks and search calls go back to the fragment. addFragment must run
 * before any method that touches eventFragment, because that lateinit property throws on access
 * until it is set.
 */
package com.app.inreswait.admin.events.view

import android.content.Intent

import androidx.fragment.app.Fragment

import com.app.inreswait.admin.common.InRestoWaitConstants
import com.app.inreswait.admin.events.controller.EventsController
import com.app.inreswait.admin.events.data.EventsContract
import com.app.inreswait.admin.events.model.Events

import java.util.Observer

class EventBaseUI(internal var controller: EventsController) : EventFragment.OnListFragmentInteractionListener {
    internal lateinit var eventFragment: EventFragment

    fun addFragment(fragments: ArrayList<Fragment>) {
        eventFragment = EventFragment.newInstance()
        fragments.add(eventFragment)
    }

    override fun addDataChangeObserver(observer: Observer) {
        controller.addDataChangeObserver(observer)
    }

    override fun removeDataChangeObserver(observer: Observer) {
        controller.removeObserver(observer)
    }

    override fun fetchEventListFromDB() {
        controller.fetchEventListFromDBAsync()
    }

    override fun getDataFromServer() {
        controller.getEventDataFromServer()
    }

    override fun onListFragmentInteraction(item: Events) {
        // Opens EventDetailsActivity with the chosen event's id under the events table _ID key.
        // The result comes back to the fragment's host activity under the guest-list update
        // request code.
        val intent = Intent(eventFragment.activity, EventDetailsActivity::class.java)
        intent.putExtra(EventsContract.EventsEntry._ID, item.id)
        eventFragment.activity?.startActivityForResult(intent, InRestoWaitConstants.REQUEST_CODE_UPDATE_GUEST_LIST)

    }

    override fun onHeaderClick(itemViewType: Int) {
        eventFragment.onHeaderClick(itemViewType)
    }

    fun search(query: String) {
        eventFragment.search(query)
    }

    fun stopSearch() {
        eventFragment.stopSearch()
    }
}
